package aiai.core.domain;

import aiai.core.Definitions;
import aiai.core.MglCompliant;
import aiai.core.action.ActionInstance;
import aiai.core.action.OptionOptions;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.GifSequenceWriter;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.logging.GameLogger;
import aiai.core.logging.LearnedOpenings;
import aiai.core.logging.PlayedGameHistory;
import aiai.core.logging.StatsLogger;
import aiai.core.skin.DisplayFlag;
import aiai.core.statistics.ELO;
import aiai.core.utility.DomainNotifier;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FileUtils;
import aiai.core.utility.ReflectionHelper;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.utility.random.FastRandom;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JOptionPane;

/**
 * Wraps a game domain together with its configuration, move history, annotations and result.
 */
public class DomainWrapper {


  // Initial capacity for the move histories
  private final static int INITIAL_CAPACITY = 16;

  // Config settings
  private final static String CURRENT_MOVE_INDEX = "currentMoveIndex";
  private final static String SAVED_PARAMETER_VALUES = "savedParameterValues";

  private Domain initialState;
  private final String fileName;
  private final Map<String, Object> domConfig;

  // If present, the user's parameter choices to save back to the mgs file
  private Map<String, Object> savedParameterValues;
  
  // The current game domain
  private Domain domain;
  // Past domain game states
  private Domain[] domHistory = new Domain[INITIAL_CAPACITY];
  
  private String[] moves = new String[INITIAL_CAPACITY];
  private int[] moveIndices = new int[INITIAL_CAPACITY];
  private String[] annotation = new String[INITIAL_CAPACITY];
  
  private int histCount; // number of moves played (may be less than the number of moves attempted)
  private int maxMoves = 0; // maximum moves played, kept after an undo (for redos)

  private Result gameResult;
  private int gameResultPlayer;
  private String gameResultReason = "";

  private int resignOffers = 0;

  private PlayedGameHistory playedGameHistory;
  
  /**
   * Copy constructor that optionally resets the board size
   * @param src
   * @param dstBoardSize
   * @param dstSeed
   * @throws FactoryException 
   */
  public DomainWrapper(DomainWrapper src, int dstBoardSize, long dstSeed, DomainNotifier notifier) throws FactoryException
  {
    domConfig = JSONUtilities.deepCopy(src.domConfig);
    savedParameterValues = src.savedParameterValues;

    // Figure out the board size
    if (dstBoardSize > 0)
    {
      JSONUtilities.setParameter(domConfig, "size", dstBoardSize);
    }
    
    // Use the given seed unless it is 0 or -1
    if (!(dstSeed == 0L || dstSeed == -1L))
      domConfig.put("randomSeed", dstSeed);
    
    domain = (Domain) GenericFactory.instance(this, domConfig, null);
    initialState = domain.deepCopy();
 
    // This can be blank but never null.
    fileName = JSONUtilities.findString(domConfig, "file", "");    
    
    if(notifier != null) {
      notifier.domainChange(fileName);
    }
  }



  /**
   * Builds a domain from a provided MGL definition.
   * @param map The mgl definition
   * @param showParameters If true, displays the parameter entry dialog if required (false = no).
   * @throws FactoryException 
   */
  public DomainWrapper(Map<String, Object> map, boolean showParameters) throws FactoryException
  {
    // Set up config from the given definition
    domConfig = JSONUtilities.deepCopy(map);
    JSONUtilities.merge(domConfig, map);

    // Ask for parameters if needed
    if (JSONUtilities.containsKey(domConfig, "parameters") && showParameters)
    {
      savedParameterValues = requestParameters();
    }
    
    domain = (Domain) GenericFactory.instance(this, domConfig, null);
    initialState = domain.deepCopy();
 
    // This can be blank but never null.
    fileName = JSONUtilities.findString(domConfig, "file", "");
  }



  /**
   * Copy constructor for cleaning. 
   * @param src
   * @throws FactoryException 
   */
  public static DomainWrapper cleanCopy(DomainWrapper src) throws FactoryException
  {
    // -1 keeps the current board size
    return new DomainWrapper(src, -1 , src.domain().getSeed(), null);
  }
  
  public DomainWrapper(DomainWrapper src, DomainNotifier notifier) throws FactoryException
  {
    this(src, -1 , src.domain().getSeed(), notifier);
  }
  
  /**
   * Copies the object.
   * @param initialState
   * @param fileName
   * @param domConfig
   * @param savedParameterValues
   * @param domain
   * @param domHistory
   * @param moves
   * @param moveIndices
   * @param annotation
   * @param histCount
   * @param maxMoves
   * @param gameResult
   * @param gameResultPlayer
   * @param gameResultReason
   * @param resignOffers
   * @param playedGameHistory
   */
  private DomainWrapper(Domain initialState, String fileName, Map<String, Object> domConfig,
                        Map<String, Object> savedParameterValues, Domain domain, Domain[] domHistory, 
                        String[] moves, int[] moveIndices, String[] annotation, int histCount, 
                        int maxMoves, Result gameResult, int gameResultPlayer, String gameResultReason, 
                        int resignOffers, PlayedGameHistory playedGameHistory)
  {
    this.initialState = initialState;
    this.fileName = fileName;

    // Deep copy the JSON config
    this.domConfig = JSONUtilities.deepCopy(domConfig);
    
    // Copy the parameter values if present
    this.savedParameterValues = savedParameterValues == null ? null : new HashMap<>(savedParameterValues);
    this.domain = domain.deepCopy();
    
    // The history states themselves are shared with the original; only the array is copied.
    this.domHistory = domHistory.clone();
    
    this.moves = moves.clone();
    this.moveIndices = moveIndices.clone();
    this.annotation = annotation.clone();
    this.histCount = histCount;
    this.maxMoves = maxMoves;
    this.gameResult = gameResult;
    this.gameResultPlayer = gameResultPlayer;
    this.gameResultReason = gameResultReason;
    this.resignOffers = resignOffers;
    this.playedGameHistory = playedGameHistory;
  }
  
  
  
  private DomainWrapper (DomainWrapper src)
  {
    this(src.initialState, src.fileName, src.domConfig, src.savedParameterValues, src.domain, src.domHistory, 
         src.moves, src.moveIndices, src.annotation, src.histCount, src.maxMoves, src.gameResult, src.gameResultPlayer,
         src.gameResultReason, src.resignOffers, src.playedGameHistory);
  }
  
  /**
   * Makes a safe copy.
   * @return
   */
  public DomainWrapper deepCopy() 
  {
    return new DomainWrapper(this);    
  }
  
  
  /**
   * Copies a DomainWrapper with an alternate history to try. That is it applies the moves in moves to
   * create the final state.
   * @param dw
   * @param moves
   * @throws FactoryException 
   */
  public static DomainWrapper copyWithAltHistory(DomainWrapper dw, int[] moves) throws FactoryException
  {
    DomainWrapper ret = cleanCopy(dw);
    
    if (moves == null)
      return ret;
    
    for (int id: moves)
    {
      ret.applyAction(id);
    }
    return ret;
  }

  /**
   * Copies a DomainWrapper with an alternate history to try. That is it applies the moves in moves to
   * create the final state.
   * @param dw
   * @param moves
   * @throws FactoryException 
   */
  public static DomainWrapper copyWithAltHistory(DomainWrapper dw, String[] moves) throws FactoryException
  {
    DomainWrapper ret = cleanCopy(dw);
    
    if (moves == null)
      return ret;
    
    for (String mv: moves)
    {
      ret.applyAction(mv);
    }
    return ret;
  }

  
  /**
   * Returns a DomainWrapper for the given MGL file, with the board size and random seed
   * initialised according to the MGL.
   * @param mglFile
   * @return
   * @throws FactoryException
   * @throws IOException 
   */
  public static DomainWrapper defaultForTesting(String mglFile) throws FactoryException, IOException
  {
    return new DomainWrapper(mglFile, -1, -1, null, false);
  }
  
  
  /**
   * Returns a DomainWrapper for the given MGL file, with the board size initialised
   * according to the MGL and the given random seed.
   * @param mglFile
   * @param seed
   * @return
   * @throws FactoryException
   * @throws IOException 
   */
  public static DomainWrapper defaultForTesting(String mglFile, long seed) throws FactoryException, IOException
  {
    return new DomainWrapper(mglFile, -1, seed, null, false);
  }

  
  
  /**
   * Constructor. Also prompts for parameters if needed
   * @param filename the game file to load and initialise
   * @param hasParameters if true, applies the saved parameter values from the config
   * @param boardSizeOverride board size to use. Omitted (or -ve) to use MGL value.
   * @param seed the random seed to use. Omitted (or -ve) to use MGL value.
   * @param notifier listens for domain changes. Can be null if no listening required 
   * @param enableParameter if parameters are present, should they be queried? (false if not)
   * @throws FactoryException if anythign goes wrong
   */
  public DomainWrapper(Map<String, Object> mglJson, String filename, boolean hasParameters, int boardSizeOverride, long seed, DomainNotifier notifier, boolean enableParameter) throws FactoryException {
    // Get the game map
    domConfig = mglJson;
    
    // Check if this is a save game or loading normaly
    boolean isSaveGame = isSaveGame(filename);
    
    // Override board size / holes / etc...
    updateWithBoardSizeOverride(boardSizeOverride);

    //Check for parameters
    updateWithParametersOrAsk(hasParameters, enableParameter);
    
    // The save game should have "file" filled, otherwise we have a mgl file
    fileName = isSaveGame ? JSONUtilities.findString(domConfig, "file", "") : filename;
    
    // Update random seed
    updateRandomSeed(seed);
    
    domain = (Domain) GenericFactory.instance(this, domConfig, null);
    initialState = domain.deepCopy();
    
    // Populate the actual moves
    Map<String, Object> defMap = new HashMap<>();
    defMap.put("actions", Collections.emptyList());
    defMap.put("annotations", Collections.emptyList());
    
    // Updates with recorded actions
    updateWithActions(JSONUtilities.findList(domConfig, "actions", defMap));
    updateWithAnnotations(JSONUtilities.findList(domConfig, "annotations", defMap));
    updateWithResults(JSONUtilities.findString(domConfig, "gameResult", ""));
    
    if (notifier != null) {
      notifier.domainChange(filename);
    }

  }

  /**
   * Builds from a game file.
   * @param string
   * @param boardSize
   * @param seed
   * @param notifier
   * @param enableParameter
   * @throws FactoryException 
   * @throws IOException 
   */
  public DomainWrapper(String string, int boardSize, long seed, DomainNotifier notifier, boolean enableParameter) throws FactoryException, IOException
  {
    this(fromFile(string), string, isSaveGame(string), boardSize, seed, notifier, enableParameter);
  }
  

  /**
   * Builds from an online game file and its instance overrides.
   */
  public DomainWrapper(String filename, Map<String, Object> instance) throws JSONParserException, IOException, Exception {
    this (expandOnlineGameConfig(filename, instance), filename, true, -1, -1, null, true);
  }

  
  /**
   * Update game definition to include instance overrides.
   * 
   * @param instance the additional definitions
   */
  public static Map<String, Object> expandOnlineGameConfig(String onlineGameFile, Map<String, Object> instance) throws IOException, JSONParserException
  {
    Set<String> filesLoaded = new HashSet<>();
    
    Map<String, Object> defMap = new HashMap<>();
    defMap.put("file", null);

    Map<String, Object> domConfig = new HashMap<>(instance);
    
    String gameFile = onlineGameFile;
    String lastFile = null;
    
    // The extends chain is followed until it ends, becomes empty, or reaches a file already
    // loaded. The filesLoaded set stops cyclic extends chains.
    while (gameFile != null && !gameFile.isEmpty())
    {
      // A "./" prefix is resolved against the folder of the file that declared the extends.
      if (gameFile.startsWith("./") && lastFile != null)
      {
        File f = new File(lastFile);
        String current = f.getParent().toString();
        gameFile = gameFile.replace("./", current + "/");
      }
      if (!filesLoaded.add(gameFile)) break;
      
      try
      {
        String mglDefinitionString = FileUtils.loadResFile(gameFile);
        Map<String, Object> json = JSONUtilities.stringToMap(mglDefinitionString);
        lastFile = gameFile;
        gameFile = JSONUtilities.findString(json, "extends", "");
        // The child config is passed as the second argument of merge, so its values override those
        // of the parent being loaded.
        domConfig = JSONUtilities.merge(json, domConfig);
      }
      catch (JSONParserException parseError)
      {
        System.out.println("error parsing " + gameFile + ": " + parseError.getMessage());
        JOptionPane.showMessageDialog(null, "Error loading " + gameFile + ":\n" + parseError.getMessage(), "Dialog", JOptionPane.ERROR_MESSAGE);
        throw parseError;
      }
      catch (Exception loadError)
      {
        System.out.println("error loading " + gameFile + ": " + loadError.getMessage());
        JOptionPane.showMessageDialog(null, 
                                      "Can't load " + gameFile + "\nCheck you have the latest version of Ai Ai and/or the challenger has shared this file with you.", 
                                      "Dialog", JOptionPane.ERROR_MESSAGE);
        throw loadError;
      }
    }

    return domConfig;
  }


  private void updateRandomSeed(long seed) {
    // Figure out the randomSeed to use, using the recorded one in the MGL config
    // if it exists. 
    long confSeed = JSONUtilities.findLong(domConfig, "randomSeed", -1);
    // A seed already recorded in the config wins over the argument. The values 0 and -1 both mean
    // that no seed was given.
    if (confSeed == 0L || confSeed == -1L)
      confSeed = seed;
    
    // Only store a usable seed
    if (!(confSeed == 0L || confSeed == -1L))
      domConfig.put("randomSeed", confSeed);
  }



  /**
   * If the MGL file defines parameters, either applies the saved parameter values
   * (saveParams == true) or shows the parameters dialog and receives choices.
   */
  private void updateWithParametersOrAsk(boolean saveParams, boolean showParameters) {
    
    if (JSONUtilities.containsKey(domConfig, "parameters") )
    {
      // savedParameterValues is either taken from the map, or read in from the dialog
      if (saveParams) {
        // Each saved value is written into the config by its path. Paths that fail are logged and
        // skipped.
        savedParameterValues = (Map<String, Object>)JSONUtilities.searchValueForKey(domConfig, SAVED_PARAMETER_VALUES);
        
        // If there are saved parameters, then apply them. Otherwise we silently ignore this and accept
        // the values defined in the main body of the file.
        if (savedParameterValues != null) {
          for (Map.Entry<String, Object> override : savedParameterValues.entrySet()) {
            boolean couldSet = JSONUtilities.setOjectByPath(domConfig, override.getKey(), override.getValue());
            System.out.println("Parameter overrrides. Set " + override.getKey() + " to " + override.getValue() + (couldSet ? " succeeded" : " failed"));
          }
        }
      }
      else
        if (showParameters) {
          savedParameterValues = requestParameters();
        }
    }
    
  }



  /**
   * Sets the board size from "sizeOverride" in the config, and then from overrideSize if given.
   * 
   * @param overrideSize The new size, or 0 (or -ve) to use the config value.
   */
  private void updateWithBoardSizeOverride(int overrideSize) {

    // The sizeOverride value from a save is applied first, so an explicit positive overrideSize
    // argument wins over it. A saved -1 means the game has no board size.
    if (JSONUtilities.findInt(domConfig, "sizeOverride", -1) > 0)
    {
      Map<String, Object> tops = (Map<String, Object>) JSONUtilities.searchValueForKey(domConfig, "topology");
      if (tops != null)
        tops.put("size", JSONUtilities.findInt(domConfig,"sizeOverride", 8));
    }

    if (overrideSize > 0)
    {
      Map<String, Object> tops = (Map<String, Object>) JSONUtilities.searchValueForKey(domConfig, "topology");
      tops.put("size", overrideSize);
    }
  }

  private void updateWithResults(String resultStr) {
    if (resultStr != null && !resultStr.isEmpty())
    {
      gameResult = Result.valueOf(resultStr);
      gameResultPlayer = JSONUtilities.findInt(domConfig, "gameResult.player", 0);
      gameResultReason = JSONUtilities.findString(domConfig, "gameResult.reason", "");
    }
  }



  /**
   * Updates with the list of annotations.
   * Annotations are the text hints/comments typer after each move.
   * Leading blank annotations are allowed (use if you want to have a comment after
   * the Nth move - just use Nth+1 empty string).
   * @param annotations
   */
  private void updateWithAnnotations(List<Object> annotations) {
    
    if (annotations != null)
    {
      for (int i=0; i<annotations.size(); i++)
      {
        Object node = annotations.get(i);
        if (node instanceof String)
        {
          String text = (String)node;
          if (!text.isEmpty())
          {
            System.out.println("Annotating move#"+ i + ": " + text);
            annotate(i, text);
          }
        }
        else 
        if (node != null)
        {
          int index = JSONUtilities.findInt(node, "annotationIndex", -1);
          String value= JSONUtilities.findString(node, "annotationValue", "");
          if (index >= 0)
          {
            System.out.println("Annotating move#"+ index + ": " + value);
            annotate(index, value);
          }
        }
      }
    }
  }



  private void updateWithActions(List<String> actions) {
    if (actions != null)
    {
      try {
        
        for (String act : actions)
          applyAction(act);
        
        // Applies undos to level of the state. -1 = play all moves
        int currentMove = JSONUtilities.findInt(domConfig, CURRENT_MOVE_INDEX, -1);
        // An undo is applied for each move beyond the saved move index, so the loaded game reopens
        // at the move where it was saved. All moves stay available for redo, because undo does not
        // lower maxMoves.
        while (currentMove >= 0 && historyCount() > currentMove)
          undoMove();
      }
      catch(Exception e) 
      {
        // Stops at the first move that cannot be applied. The moves applied before it are kept,
        // and loading continues.
        System.out.println("Not all moves could be applied.  Applied " + historyCount() + "/" + actions.size() + ", full: " + actions);
        e.printStackTrace();
      }
    }
  }



  /**
   * Brings up the parameter selection dialog.
   * Assumes constructor has already been called.
   */
  private Map<String, Object> requestParameters() {
    
    // Look for a "parameter" section
    ParametersDialog pd = new ParametersDialog(domConfig, JSONUtilities.findList(domConfig, "parameters", null));
    
    pd.setVisible(true);

    return pd.selections;
  }

  @Deprecated
  private void resetTo (Domain newDom, Map<String, Object> paramsValues) {
    
    domain = newDom.deepCopy();
    initialState = newDom.deepCopy();
    
    moves = new String[INITIAL_CAPACITY];
    moveIndices = new int[INITIAL_CAPACITY];
    domHistory = new Domain[INITIAL_CAPACITY];
    histCount = 0;
    maxMoves = 0;
    annotation = new String[INITIAL_CAPACITY];
    
    gameResult = null;
    gameResultPlayer = 0;
    gameResultReason = "";
    resignOffers = 0;
    
    playedGameHistory = null;
    
    savedParameterValues = paramsValues;
  }
  
  
  /**
   * Re-asks the parameters.
   * @throws FactoryException 
   */
  public void updateParameters() throws FactoryException
  {
    Map<String, Object> parameters = requestParameters();

    resetTo((Domain) GenericFactory.instance(this, domConfig, null), parameters);    
  }

  private static boolean isSaveGame(String filename) {
    String title = filename.toLowerCase();
    return title.endsWith("mgs");
  }
  
  public boolean isParameterised() {
    return JSONUtilities.containsKey(domConfig, "parameters");
  }
  
  
  
  /**
   * Constructs a domain from a file.
   * 
   * @param filename the filename of the .mgl or .mgs 
   * @return the config or null on error
   * @throws IOException
   */
  private static Map<String, Object> fromFile(String filename) throws IOException {
    
    // Read the document
    // If we are loading a savegame, then get the original mgl before we apply the overrides
    String gameFile = filename;
    Map<String, Object> defMap = new HashMap<>();
    defMap.put("file", null);

    Map<String, Object> domConfig = null;
    
    // For a save game, the .mgs content is the first layer, and its "file" key names the mgl file
    // whose chain is merged underneath it. If parsing fails, gameFile stays as the .mgs name.
    if (isSaveGame(filename))
    {
      try
      {
        String mglDefinitionString = FileUtils.loadResFile(filename);
        domConfig = JSONUtilities.stringToMap(mglDefinitionString);
        gameFile = JSONUtilities.findString(domConfig, "file", defMap);
      }
      catch (JSONParserException parseError)
      {
        System.out.println("error parsing " + filename + ": " + parseError.getMessage());
        JOptionPane.showMessageDialog(null, "Error loading " + gameFile + ":\n" + parseError.getMessage(), "Dialog", JOptionPane.ERROR_MESSAGE);
      }
    }

    Set<String> filesLoaded = new HashSet<>();
    String lastFile = null;    

    while (gameFile != null && !gameFile.isEmpty())
    {
      if (gameFile.startsWith("./") && lastFile != null)
      {
        File f = new File(lastFile);
        String current = f.getParent().toString();
        gameFile = gameFile.replace("./", current + "/");
      }
      if (!filesLoaded.add(gameFile)) break;

      // Read in the local mgl. 
      String mglDefinitionString = FileUtils.loadResFile(gameFile);

      try
      {
        Map<String, Object> json = JSONUtilities.stringToMap(mglDefinitionString);
        lastFile = gameFile;
        gameFile = JSONUtilities.findString(json, "extends", "");
        domConfig = JSONUtilities.merge(json, domConfig);
      }
      catch (JSONParserException parseError)
      {
        System.out.println("error parsing " + gameFile + ": " + parseError.getMessage());
        JOptionPane.showMessageDialog(null, "Error loading " + gameFile + ":\n" + parseError.getMessage(), "Dialog", JOptionPane.ERROR_MESSAGE);
      }

    }
    
    return domConfig;
  }


  
  /**
   * Retrieves the board size -1 if n/a.
   * @return
   */
  public int boardSize() {
    Object size = JSONUtilities.searchValueForKey(domConfig, "size");
    if (size instanceof Number)
      return ((Number)size).intValue();
    else
      return -1;
  }

  
  /**
   * Game manually ended. Game stops even if not in terminal state.
   * @param result
   * @param player
   * @param reason possibly empty or null.
   */
  public void endGame(Result result, int player, String reason)
  {
    gameResultPlayer = player;
    gameResult = result;
    gameResultReason = reason;
    
    System.out.println("ending game prematurely: " + gameResult +
                       ", player=" + gameResultPlayer + ", reason="  +gameResultReason);
  }
  
  /**
   * Increases resignOffers counter by 1.
   */
  public void logOfferMade()
  {
    ++resignOffers;
  }

  
  public boolean canOfferToResign()
  {
    if (!isTerminal() && resignOffers == 0)
      return true;
    return false;
  }
  

  public boolean isTerminal() {
    if (domain.isTerminal())
      return true;
    
    if (gameResult != null)
      return true;

    return false;
  }


  /**
   * The state description
   */
  public String stateDescription() {
    
    if (gameResult != null) 
    {
      return gameResult.description() + "\n" + gameResultReason;  
    }
    else
    {
      return domain.stateDescription();
    }

  }

  
  /**
   * Annotates the domain at the moveNumber with a comment
   * @param moveNumber
   * @param comment
   */
  public void annotate(int moveNumber, String comment) {
    if (moveNumber >= annotation.length)
      annotation = Arrays.copyOf(annotation, moveNumber << 1);
    annotation[moveNumber] = comment;
  }




  /**
   * Changes the board size 
   * @param size
   * @throws FactoryException 
   */
  public void setBoardSize(int size) throws FactoryException {

    if (size > 0) 
    {
      Map<String, Object> tops = (Map<String, Object>) JSONUtilities.searchValueForKey(domConfig, "topology");
      tops.put("size", size);
    }
    
    // Starts a fresh new domain
    resetTo((Domain) GenericFactory.instance(this, domConfig, null), null);
  }
  


  /**
   * The active domain. Do not clone, do not store, do not truncate. 
   */
  public Domain domain() {
    return domain;
  }

  /**
   * The JSON configuration of the domain.
   * @return
   */
  public Map<String, Object> domConfig() {
    return domConfig;
  }
  

  /**
   * The initial state
   * @return
   */
  public Domain initialState() 
  {
    return initialState;
  }

  
  /**
   * Apply the action to the domain with the specified name
   * @param action the description
   * @return whether successful
   * @throws IllegalArgumentException if the action can't be found
   */
  public boolean applyAction(String action) {

    //  the nearest index, spot, direction that matches this description
    int n = DomainUtils.actionIndex(domain, action);
    
    if (n == -1) 
      throw new IllegalArgumentException("Can't find move " + action + ", history: " + Arrays.toString(movesSoFar()) + ", state: " + ReflectionHelper.dumpDomain(domain));
    
    return applyAction(action, n);
  }
  
  
  
  private boolean applyAction(String action, int n) {
      
    if (domain.isTerminal())
      throw new UnsupportedOperationException("Tried to make move in terminal state!");

    if (domain.numActions() == 0)
      throw new UnsupportedOperationException("No legal moves!");
    
    domain.applyNthAction(n);
    updateHistory(action, n, domain);
    
    domain.numActions();
    
    if (domain.isTerminal())
    {
      System.out.println("Domain now in terminal state");
    }
    
    // Any new move truncates the redo tail: maxMoves drops to the current count, even after an
    // undo. Callers that replay history (undo, redo, playForward) save maxMoves before replaying
    // and restore it afterwards.
    maxMoves = histCount;
  
    return true;
  }
  




  /**
   * Returns the notation for an option.
   * @param n
   * @return
   */
  public String optionToNotation(int n) {
    for(ActionInstance ai : domain.generateActions())
    {
      if (ai instanceof OptionOptions)
      {
        OptionOptions opt = (OptionOptions)ai;
        if (opt.choice() == n)
        {
          return opt.notation(domain);
        }
      }
    }
    
    throw new IllegalArgumentException("Option does not exist: " + n);
  }


  /**
   * Apply the action to the domain
   * @param action
   */
  public boolean applyAction(int n) {
    
    String action = domain.actionDescription(n);
    
    return applyAction(action, n);
  }
  

    
  private void updateHistory(String desc, int idx, Domain dom) {
    if(histCount >= moves.length) {
      // The capacity doubles from histCount, so the four parallel arrays always keep the same
      // length. For example, when a 16-move game reaches its 17th move, the arrays grow to 32.
      moves = Arrays.copyOf(moves, histCount << 1);
      moveIndices = Arrays.copyOf(moveIndices, histCount << 1);
      domHistory = Arrays.copyOf(domHistory, histCount << 1);
      annotation = Arrays.copyOf(annotation, histCount << 1);
    }
    moves[histCount] = desc;
    moveIndices[histCount] = idx;
    domHistory[histCount] = dom.deepCopy();
    histCount++;    
  }


  /**
   * Returns the full configuration, so that later we can recreate.
   *  - whether to include the history in the MGL 
   * @return
   */
  public Map<String, Object> fullMglDescription(boolean includeHistory) 
  {
    // We are saving a bog-standard game with a history of the moves
    Map<String, Object> save = new HashMap<>();
    
    // If we have a filename, then save that, otherwise save the whole lot
    if (fileName != null && !fileName.isEmpty())
    {
      // When the game came from a file, only the reference and the overrides are saved. Otherwise
      // the whole config is embedded.
      save.put("file", FileUtils.relativeFilename(fileName));
    }
    else
    {
      save.putAll(domConfig);
    }

    // Board size is the single parameter that we always save
    save.put("sizeOverride", boardSize());                

    if (includeHistory)
    {
      // Random seed is now set in the MGL
      save.put("randomSeed", domain.getSeed());
      
      // And the runtime seed used by randomForOnline
      if (JSONUtilities.containsKey(domConfig, "runtimeRandomSeed"))
        save.put("runtimeRandomSeed", domConfig.get("runtimeRandomSeed"));
      
      // Saves all attempted moves up to maxMoves, including undone ones. CURRENT_MOVE_INDEX
      // records where play stood, so redo works again after loading.
      List<String> actual = Arrays.asList(Arrays.copyOf(moves, maxMoves));
      save.put("actions", actual);
      
      List<Map<String, Object>> ann = new ArrayList<>();
      // Goes up to maxMoves inclusive, because the annotation array has one slot per position,
      // which is one more than the number of moves.
      for (int i=0; i<annotation.length && i <= maxMoves; i++) {
        if (annotation[i] != null && !annotation[i].isEmpty()) {
          Map<String, Object> map = new HashMap<>();
          map.put("annotationIndex", i);
          map.put("annotationValue", annotation[i]);
          ann.add(map);
        }
      }
      save.put("annotations", ann);
      
      if (gameResult != null) {
        save.put("gameResult", gameResult.name());
        save.put("gameResult.player", gameResultPlayer);
        save.put("gameResult.reason", gameResultReason);
      }
      
      // Save the chosen parameter values
      if (savedParameterValues != null) {
        save.put(SAVED_PARAMETER_VALUES, savedParameterValues);
      }
      
      // Also save back the current move number
      save.put(CURRENT_MOVE_INDEX, historyCount());
    }

    
    return save;
  }

  /**
   * Save the mgl to a file.
   * 
   * @param dest The saved game file to write
   * @param includeHistory if true, includes (past) moves and annotations
   * @param callback If not null, notified of the saved file's path
   * @throws IOException 
   */
  
  public void save(File dest, boolean includeHistory, DomainNotifier callback) throws IOException
  {
    Map<String, Object> save = fullMglDescription(includeHistory);

    // Convert to string
    String result = JSONUtilities.objectToString(save);
                    
    // Write to file
    try (PrintWriter out = new PrintWriter(dest))
    {
      out.print(result);
      out.flush();
    }
    
    if (callback != null)
    {
      callback.savedFile(dest.getAbsolutePath());
    }
  }
  
    
  
  /**
   * Saves a backup to the mgs/log folder.
   * @throws IOException
   */
  public void saveToLogFile() throws IOException {
    
    String baseFolder = FileUtils.getAppLocation(); 

    String saveFolder = baseFolder + "mgs/logs/" + domain.name() + "/";
    File folder = new File(saveFolder);
    if (!folder.exists())
    {
      java.nio.file.Files.createDirectories(folder.toPath());
    }
        
    // A temporary-file name is used, so each log gets a unique file in the game's log folder.
    File destination = File.createTempFile("log", ".mgs", folder);

    save(destination, true, null);
  }


  /**
   * @param destination The saved game file to write
   * @param callback If not null, notified of the saved file's path
   * @throws IOException
   */
  public void save(String destination, boolean includeHistory, DomainNotifier callback) throws IOException {
    File dest = new File(destination);
    File saveFolder = dest.getParentFile();
    
    if (saveFolder != null && !saveFolder.exists())
    {
      java.nio.file.Files.createDirectories(saveFolder.toPath());
    }
    save(dest, includeHistory, callback);
  }
  


  /**
   * Returns a list of all savegames derived from this file.
   *  
   * @param subpath Filter for savegames with a specific filter or "" to return all.  
   *        Examples:
   *         "logs" = mgs/logs/<game-name>/...
   *         "" = mgs/<game-name>/...
   * @return all the .mgs files in the folder
   * @throws IOException
   */
  public List<String> listLogs(String subpath) throws IOException {
    List<String> logfiles = new ArrayList<>();
    
    String baseFolder = FileUtils.getAppLocation(); 
    
    String listPath = baseFolder + "mgs/" +
                      (!subpath.isEmpty() ? subpath + "/" : "") + 
                      domain.name();
    
    File folder = new File(listPath);
    System.out.println("Looking for files in " + listPath);  

    if (folder.exists())
    {
      File[] files = folder.listFiles();
      if (files != null) {
        for (final File fileEntry : files) {
          if (fileEntry != null &&
              !fileEntry.isDirectory() && 
               fileEntry.getName().endsWith(".mgs")) 
          {              
            logfiles.add(fileEntry.getCanonicalPath());
          }
        }
      }
    }
    
    return logfiles;
  }



  /**
   * Getter
   * @return the original game file from which this instance was loaded (can be null)
   */
  public String getFileName() {
    return FileUtils.relativeFilename(fileName);
  }

  public boolean hasFileName() {
    if (fileName != null && !fileName.isEmpty())
      return true;

    return false;
  }

  
  /**
   * Retrieves all the moves indexes made during play out 
   * @return
   */
  public int[] actionHistory() {
    return Arrays.copyOf(moveIndices, historyCount());
  }
  
  public int historyCount() {
    return histCount;
  }
  
  
  /**
   * List of moves made (so far excluding undone moves)
   * @return
   */
  public String[] movesSoFar() {
    return Arrays.copyOf(moves, historyCount());
  }
  

  /**
   * Gets all moves, including past ones.
   * @return
   */
  public String[] pastAndFutureMoves()
  {
    return Arrays.copyOf(moves, maxMoves);    
  }


  /**
   * Retrieves annotations made during play out
   * @return
   */
  public String[] annotation() {
    // There is one more slot than moves played, because annotation i belongs to the position after
    // move i, and slot 0 is the starting position.
    return Arrays.copyOf(annotation, historyCount()+1);
  }
  
  
  /**
   * Undo the last moves
   */
  public String undoMove() {
    
    if(histCount == 0) 
      return "Start of game reached. Move " + histCount + " of " + maxMoves + ".";  

    // One move undone reaches the start, so the domain is rebuilt from initialState and no history
    // slot is needed.
    if(histCount == 1) { //reset
      histCount = 0;
      domain = initialState.deepCopy(); 
      return "Start of game reached. Move " + histCount + " of " + maxMoves + ".";  
    }
    
    // History slots can be null, because the copy constructors used by cleanCopy and the reset by
    // resetTo leave domHistory empty. In that case the game is replayed from initialState up to
    // the move before the last one, and maxMoves is put back afterwards because applyAction
    // overwrites it.
    if (domHistory[histCount-2] == null)
    {
      int[] moves = actionHistory();
      int oldMax = maxMoves;
      
      histCount = 0;
      domain = initialState.deepCopy();
      
      for (int i=0; i<moves.length-1; i++)
      {
        applyAction(moves[i]);
      }
      
      // Reset (after applying the actions, which also set it)
      maxMoves = oldMax;
    }
    else
    {
      // The decrement comes first, so histCount-1 then refers to the state after the new last
      // move. For example, going from 3 moves to 2 restores domHistory[1].
      histCount--;
      domain = domHistory[histCount-1].deepCopy();
    }
    
    // Reset
    gameResult = null;
    gameResultPlayer = 0;
    gameResultReason = "";

    return "Undo successful. Move " + histCount + " of " + maxMoves + ".";  
  }
  public Domain previousState () {
    // With fewer than two moves, the previous state is the initial state. Otherwise, a null
    // history slot is rebuilt by replaying all but the last move.
    if (histCount < 2) {
      return initialState.deepCopy();
    }
    else if (domHistory[histCount-2] != null) {
      return domHistory[histCount-2].deepCopy();
    }
    else {
      int[] moves = Arrays.copyOf(moveIndices, histCount);
      Domain copy = initialState.deepCopy();
      for (int i=0; i<moves.length-1; i++)
      {
        copy.applyNthAction(moves[i]);
      }
      return copy;
    }
  }

  
  
  /**
   * Redoes the last move (if one exists) 
   * @return success message, or null if no more redos to apply
   */
  public String redoMove() {
    if (!canRedo())
      return null;
    
    // domHistory[histCount] holds the state after the move being redone. If it is null, the move
    // is replayed from its stored description instead, and maxMoves is kept so that later redos
    // stay available.
    if (domHistory[histCount] != null)
    {
      domain = domHistory[histCount].deepCopy();
      histCount++;
    }
    else
    {
      int oldMax = maxMoves;
      applyAction(moves[histCount]);
      maxMoves = oldMax;
    }

    return "Redo successful. Move " + histCount + " of " + maxMoves + ".";  
  }
  

  public boolean canRedo() {
    return (maxMoves > histCount);
  }


  /**
   * Replays the given moves from the start up to the provided move index 
   * @param moveIndex
   */
  public void playForward(String[] moves, int moveIndex) {
    
    // The history count is reset without clearing the arrays, so applyAction overwrites the
    // earlier entries as the moves are replayed.
    histCount = 0;
    domain = initialState.deepCopy();

    for (int i=0; i<moveIndex; i++)
    {
      String midx = moves[i];
      applyAction(midx);
    }
  }
  
  public String playForward(int moveIndex)
  {
    int oldMax = maxMoves;
    
    histCount = 0;
    domain = initialState.deepCopy();

    // Can't ever apply more moves than maximum attempted
    for (int i=0; i<moveIndex && i<oldMax; i++)
    {
      int midx = moveIndices[i];
      applyAction(midx);
    }
    maxMoves = oldMax;

    return "Move " + moveIndex + " of " + maxMoves;
  }
  
  /**
   * Replays the given moves from the start up to the provided move index 
   * @param moveIndex
   */
  public void playForward(int[] moves, int moveIndex) {
    
    histCount = 0;
    domain = initialState.deepCopy();

    for (int i=0; i<moveIndex; i++)
    {
      int spotIndex = moves[i];
      applyAction(spotIndex);
    }
  }


  /**
   * Summary of the state description at this current time
   * @return player number and label
   */
  public String summary() {
    
    StringBuilder summary = new StringBuilder();
    
    summary.append(histCount+1); // won't include last move, so bump up for consistency
    summary.append(". ");
    
    // Who made this move
    summary.append(domain.getOwnerName());
    summary.append(' ');

    return summary.toString();
  }  
  
  
  /**
   * Returns a title string containing the game name, author and filename.
   * 
   * @return
   */
  public String titleDescription() {
    
    StringBuilder summary = new StringBuilder();
    
    Object details = JSONUtilities.valueForKey(domConfig, "detail");
    String gname = domain().name();
    String auth = JSONUtilities.findString(details, "author", "");
    
    summary.append(gname);
    
    if (!auth.isEmpty())
      summary.append(" by ").append(auth);
    
    summary.append(" (").append(fileName).append(')');
    
    return summary.toString();
  }
  

  /**
   * Returns just the metadata as html, for dislay. 
   * Font colour and size can't adjust.
   * 
   * @param width the (word) wrapping width
   * @return the HTML
   */
  public String metadataAsHtml(int width) {
    return metadataAsHtml(width, false);  
  }    

  /**
   * Returns just the metadata as html, for dislay. 
   * Font colour and size can't adjust.
   * 
   * @param width the (word) wrapping width
   * @return the HTML
   */
  public String metadataAsHtml(int width, boolean includeStyle) {

    System.out.println("Generating html description with maximum width " + width);
    
    Object details = JSONUtilities.valueForKey(domConfig, "detail");
    String gname = JSONUtilities.findString(details, "name", domain().name());
    String auth = JSONUtilities.findString(details, "author", "");
    String desc = JSONUtilities.findString(details, "description", "");
    String instructions = JSONUtilities.findString(details, "instructions", "");

    String url = JSONUtilities.findString(details, "url", "");
    String bggurl = JSONUtilities.findString(details, "bgg_url", "");

    String impurl = JSONUtilities.findString(details, "implementor_url", "");
    String imp = JSONUtilities.findString(details, "implementor", "");
    String impemail = JSONUtilities.findString(details, "implementor_email", "");

    String history = JSONUtilities.findString(details, "history", "");
    String controls = JSONUtilities.findString(details, "controls", "");
    String notes= JSONUtilities.findString(details, "implementationDetails", "");
    
    String artist = JSONUtilities.findString(details, "artist", "");
    String artist_url = JSONUtilities.findString(details, "artist_url", "");
    String publisher = JSONUtilities.findString(details, "publisher", "");
    String publisher_url = JSONUtilities.findString(details, "publisher_url", "");
    
    StringBuilder sb = new StringBuilder();
    sb.append("<HTML>");

    sb.append("<HEAD>");
    if (includeStyle) {
      sb.append("<STYLE>");
      sb.append("* { overflow-wrap: break-word; word-wrap: break-word; -ms-word-break: break-all; word-break: break-all; word-break: break-word; -ms-hyphens: auto; -moz-hyphens: auto; -webkit-hyphens: auto; hyphens: auto;}");
      sb.append("body { font-size: ").append(Definitions.twodp.format(16.0)).append("pt; }");
      sb.append("div.content { font-size: ").append(Definitions.twodp.format(16.0)).append("pt; }");
      sb.append("p { font-size: ").append(Definitions.twodp.format(16.0)).append("pt; }");
      sb.append("h1 { font-size: ").append(Definitions.twodp.format(32.0)).append("pt; }");
      sb.append("h2 { font-size: ").append(Definitions.twodp.format(28.0)).append("pt; }");
      sb.append("h3 { font-size: ").append(Definitions.twodp.format(24.0)).append("pt; }");
      sb.append("</STYLE>");
    }
    sb.append("</HEAD>");
    
    sb.append("<BODY>");
    
    sb.append("<div class=\"content\">");

    if (!gname.isEmpty())
      sb.append("<H1>").append(gname).append("</H1>"); 

    sb.append("<h2>Summary</h2>");
    
    sb.append("<TABLE RULES=\"all\">");
    
    sb.append(nameOrHyperlink("Author", auth, "Author's web site", url));    
    sb.append(nameOrHyperlink("Artist", artist, "Artist's web site", artist_url));    
    sb.append(nameOrHyperlink("Publisher", publisher, "Publisher's web site", publisher_url));    
    
    sb.append(nameOrHyperlink("BGG Entry", "", gname, bggurl));   
    
    sb.append("</TABLE>");
    
    // Use merely: Short description of game focusing on other aspects than rules.
    if (!desc.isEmpty())
      if (desc.toLowerCase().startsWith("<"))
        sb.append(desc);
      else
        sb.append("<P><EM>").append(desc).append("</EM></P>");
    
    if (!instructions.isEmpty())
      if (instructions.startsWith("<"))
        sb.append(instructions);
      else
        sb.append("<H2>How to Play</H2><P>").append(instructions).append("</P>");
    
    if (!controls.isEmpty())
      sb.append("<P>").append(controls).append("</P>");
      
    if (!history.isEmpty())
      sb.append("<H2>History</H2><P>").append(history).append("</P>"); 

    if (!notes.isEmpty())
      sb.append("<H2>Notes</H2><P>").append(notes).append("</P>"); 

    if (!imp.isEmpty() || !impurl.isEmpty() || !impemail.isEmpty()) {
      sb.append("<H2>Implementation details</H2>");
      sb.append("<TABLE RULES=\"all\">");
      if (!imp.isEmpty())
        sb.append("<tr><th align=\"left\">Implemented by</th><td>").append(imp).append("</td></tr>");
      if (!impurl.isEmpty())
        sb.append("<tr><th align=\"left\">Web site</th><td>").append(wrapUrl("Implementor's Web Site", impurl)).append("</td></tr>");
      if (!impemail.isEmpty())
        sb.append("<tr><th align=\"left\">Feedback to</th><td>").append(wrapEmail(impemail)).append("</td></tr>");
      sb.append("</TABLE>");
    }

    
    try {
      Map<String, Object> stats = StatsLogger.readStats(domain);
      sb.append("<H2>Stats</H2>");
      sb.append("<TABLE RULES=\"all\">");
   
      double ratio = StatsLogger.getMean(stats, "gameLength");
      if (ratio > 0)
      {
        sb.append("<tr><th align=\"left\">Mean Game Length</th><td>").append(Definitions.twodp.format(ratio)).append("</td></tr>");              
      }
      ratio = StatsLogger.getMean(stats, "actionCount");    
      if (ratio > 0)
      {
        sb.append("<tr><th align=\"left\">Mean number of moves</th><td>").append(Definitions.twodp.format(ratio)).append("</td></tr>");              
      }

      double sspace = StatsLogger.getMean(stats, "stateSpaceEstimate");
      if (sspace > 0)
      {
        sb.append("<tr><th align=\"left\">State space estimate</th><td>10^").append(Definitions.twodp.format(sspace)).append("</td></tr>");              
      }
      
      // Looks for search performance data
      for (Map.Entry<String, Object> e: stats.entrySet())
      {
        if (e.getKey().contains("search."))
        {
          Object sstats = e.getValue();
          double secs = StatsLogger.getMean(sstats, "secs");
          double its = StatsLogger.getMean(sstats, "its");
          
          // A zero secs value gives infinity or NaN. NaN fails the test below, so the row is
          // skipped. The strength value is log10 of the speed, scaled by 100 over the log10
          // state-space estimate.
          ratio = its/secs;
          if (ratio > 0)
          {
            sb.append("<tr><th align=\"left\">").append(e.getKey()).append(" speed</th><td>").append(Definitions.twodp.format(ratio)).append(" its/sec</td></tr>");              
            sb.append("<tr><th align=\"left\">").append(e.getKey()).append(" strength</th><td>").append(Definitions.twodp.format(Math.log10(ratio) * 100.0/sspace)).append("</td></tr>");              
          }
        }
      }
    
      sb.append("</TABLE>");
    }
    catch(Exception e) {
      
    }
    
    
    sb.append("</div></BODY></HTML>");
    return sb.toString();
  }
  

  
  private static String nameOrHyperlink(String title, String name, String alt, String url) {
    
    if (name.isEmpty() && url.isEmpty())
      return "";
    
    String val = (name.isEmpty() ? alt : name);
    
    if (url.isEmpty())
      return "<tr><th align=\"left\">"+ title +"</th><td>"+ val +"</td></tr>"; 
    
    return "<tr><th align=\"left\">"+ title +"</th><td>"+ wrapUrl(val, url) + "</td></tr>";     
  }

  

  
  public static String wrapUrl(String name, String url) {
    StringBuilder sb = new StringBuilder();
    sb.append("<A href=\"").append(url).append("\">").append(name).append("</A>");
    
    return sb.toString();
  }
  

  /**
   * Adds spaces after "/" to allow a long url to wrapper automatically
   * to multiple lines. JLabels don't do this.
   * @param url
   * @return
   */
  public static String chopUrl(String url) {
    return url.replace("/", "/ ").replace("/ / ", "// ");
  }
  
  /**
   * Converts an email to a mailto: protocol
   * @param emailaddr
   * @return
   */
  public static String wrapEmail(String emailaddr) {
    StringBuilder sb = new StringBuilder();
    sb.append("<A href=\"mailto:").append(emailaddr).append("\">");
    sb.append(emailaddr);
    sb.append("</A>");
    return sb.toString();
  }

  
  /**
   * Returns the cells in each move that are key to the move (playing it, or notable effect of the move)  
   * @return
   */
  public int[][] keyCellHistory()
  {
    int[] moveHistory = actionHistory();
    
    int[][] results = new int[moveHistory.length][];
    int resultsCt = 0;

    // Ensure we use the history from the very beginning
    Domain domCopy = initialState.deepCopy();
    
    for (int n : moveHistory) 
    {
      ActionInstance ai = domCopy.generateActions().get(n);
      results[resultsCt++] = ai.keyCells(domCopy);
      
      domCopy.applyNthAction(n);
    }
    
    return results;
  }
  
  
  /**
   * Writes a gif sequence for the game.
   * @param outfile
   * @param w width of the image.
   * @param h height of the board image. Expanded to allow for the annotation text.
   * @param flags
   * @param aniSpeedMs
   * @param repeat whether to loop
   * @param showMovenumbers
   * @param compress 
   * @param includeAnnotation whether to include annotations.
   * @param prelude textual description of the game to prepend (optional).
   * @param afterword textual description of the game to append (optional).
   * @param fgColour foreground colour.
   * @param bgColour background colour.
   * @param includePage which pages to write, or null for all.
   */
  public void saveGifAnimation(String outfile, int w, int h, EnumSet<DisplayFlag> flags, int aniSpeedMs, boolean repeat, boolean showMovenumbers, boolean compress, int repeatFirst, int repeatLast, boolean includeAnnotation, String prelude, String afterword, Color fgColour, Color bgColour, boolean[] includePage)
  {
    try
    {
      // Create a gifWriter and file output
      try (ImageOutputStream output = new FileImageOutputStream(new File(outfile))) {
        GifSequenceWriter writer = new GifSequenceWriter(output, BufferedImage.TYPE_INT_ARGB, aniSpeedMs, repeat, compress);

        Domain dom = initialState.deepCopy();
        Drawer drawer = dom.getDrawer(w, h, flags);
    
        BufferedImage last = null;
        
        // Find the longest annotation
        String longestText = null;
        for (int i=0; includeAnnotation && i<=histCount && i < annotation.length; i++)
          if (annotation[i] != null && !annotation[i].isEmpty() && 
              (longestText == null || longestText.length() < annotation[i].length()))
            longestText = annotation[i];
        
        // Text height for the annotations
        int tH = 0;
        Font font = null;
        if (longestText != null)
        {
          // Annotations get an extra strip below the board that is one tenth of the board height.
          // The font is chosen to fit the longest text, so every caption uses the same font.
          tH = h/10;
          font = FontUtilities.bestFontForWrappedText(longestText, w, tH);  
        }

        // If the game has a prelude, display this first
        if (prelude != null && !prelude.isEmpty())
        {
          // Need a new image object per repetition - a single image instance can only
          // wrote to the gif once
          last = new BufferedImage(w, h+tH, BufferedImage.TYPE_INT_ARGB);
          
          Graphics2D g2d = last.createGraphics();
          g2d.setColor(bgColour);
          g2d.fillRect(0, 0, w, h + tH);
          
          Font pfont = FontUtilities.bestFontForWrappedText(prelude, w, h+tH);  
          g2d.drawImage(FontUtilities.createWrappedTextImage(prelude, pfont, fgColour, w, h+tH), 0, 0, null);
          
          writer.writeToSequence(last);
          
          // The diff of an image with itself is used as an unchanged frame, so the image is shown
          // for longer without redrawing it.
          BufferedImage nullImage = ImageProcessing.diff(last, last);
          
          for (int i=0; i<repeatFirst; i++)
          {
            writer.writeToSequence(nullImage);
          }
        }
        
        // One frame per position
        for (int i=0; i<=histCount; i++)
        {
          // When includePage is not null, it needs at least histCount+1 entries. Moves are still
          // applied for skipped pages, so later frames stay correct.
          if (includePage == null || includePage[i])
          {
            BufferedImage boardImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            
            drawer.render(boardImage.createGraphics(), dom , flags, false);
                          
            try
            {
              if (showMovenumbers)
                drawer.renderActionHistory(dom, Arrays.copyOf(keyCellHistory(), i), boardImage.createGraphics(), flags, false);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
        
            // Need a new image object per repetition - a single image instance can only
            // wrote to the gif once
            // If there is an annotation, extra space below is filled with the background colour
            BufferedImage combined = new BufferedImage(w, h + tH, BufferedImage.TYPE_INT_ARGB);
    
            Graphics2D g2d = combined.createGraphics();
            g2d.setColor(bgColour);
            g2d.fillRect(0, 0, w, h + h/10);
            
            // First draw board
            g2d.drawImage(boardImage, 0, 0, null);
    
            // Annotation?
            if (includeAnnotation && annotation.length > i && annotation[i] != null && !annotation[i].isEmpty())
            {
              BufferedImage captionImage = FontUtilities.createWrappedTextImage(annotation[i], font, fgColour, w, tH);
              
              // Render text below starting at left
              g2d.drawImage(captionImage, 0, h, null);
            }
              
            // Write the delta to the gifwriter
            if (last == null)
              writer.writeToSequence(combined);  
            else
              writer.writeToSequence(ImageProcessing.diff(last, combined));
                    
            last = combined;
          }
    
          // The move is applied after drawing, so frame i shows the position after i moves, which
          // matches annotation[i].
          if (i < histCount)
            dom.applyNthAction(moveIndices[i]);
        }
    
        // If the game has an afterword, display this last
        if (afterword != null && !afterword.isEmpty())
        {
          // Need a new image object per repetition - a single image instance can only
          // wrote to the gif once
          BufferedImage endpiece = new BufferedImage(w, h+tH, BufferedImage.TYPE_INT_ARGB);
          
          Graphics2D g2d = endpiece.createGraphics();
          g2d.setColor(bgColour);
          g2d.fillRect(0, 0, w, h+tH);
          
          Font pfont = FontUtilities.bestFontForWrappedText(afterword, w, h+tH);  
          g2d.drawImage(FontUtilities.createWrappedTextImage(afterword, pfont, fgColour, w, h+tH), 0, 0, null);
          
          if (last == null)
            writer.writeToSequence(endpiece);  
          else
            writer.writeToSequence(ImageProcessing.diff(last, endpiece));
          last = endpiece;
        }
    
        // Add repetitions
        BufferedImage nullImage = ImageProcessing.diff(last, last);
        // Repeats the last frame only if at least one frame was written.
        for (int i=0; i<repeatLast && last != null; i++)
        {
          writer.writeToSequence(nullImage);
        }
        
        writer.close();
      } 
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Checks if this domain has a "heuristics" configuration block.
   * @return
   */
  public boolean hasHeuristics() {
    return JSONUtilities.containsKey(domConfig, "heuristics");
  }

  /**
   * Gets the recommended search class based on game info.
   * May return null if none.
   * @return
   */
  public String recommendSearch() {
    Object o = JSONUtilities.searchValueForKey(domConfig, "search");
    if (o != null && o instanceof Map)
    {
      Map<String, Object> srch = (Map<String, Object>)o;
      return JSONUtilities.findString(srch, "class", "");
    }
    else
    {
      return null;      
    }
  }

  
  /**
   * Returns the mapping defining the seach for overrides. Ususally "heuristic" will want this, "model" won't.
   * @return
   */
  public Object searchConfig() {
    Object mgl = JSONUtilities.searchValueForKey(domConfig, "search");
    // Once a search block exists, this returns the first "config" value found anywhere in
    // domConfig, not only inside the search block.
    if (mgl != null)
      mgl = JSONUtilities.searchValueForKey(domConfig, "config");
    
    return mgl;
  }


  /**
   * Returns a fresh (unplayed) instance of the game with a new random seed.
   * @return
   */
  public Domain newInstance()
  {
    return newInstance (-1);
  }
  
  /**
   * Returns a fresh (unplayed) instance of the game with the specified random seed.
   * @return
   */
  public Domain newInstance(long seed)
  {
    
    // Without reconstructing the game, re-initialisation does not happen.
    return newInstance(seed, JSONUtilities.deepCopy(domConfig));
  }


  /**
   * Returns a fresh (unplayed) instance of the game with the specified random seed.
   * @return
   */
  public Domain newInstance(long seed, Map<String, Object> newConf)
  {
    try
    {
      boolean success = JSONUtilities.setParameter(newConf, "randomSeed", seed);
      
      // It may be that the domain doesn't have a random seed....
      if (!success)
        newConf.put("randomSeed", seed);
      
      // The Domain class must have a public no-argument constructor, because the new instance is
      // built by reflection and then initialised from newConf through MglCompliant.init.
      Domain newDom = (Domain) initialState.getClass().getConstructor().newInstance();
      ((MglCompliant)newDom).init(this, newConf);
      return newDom;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return initialState.deepCopy();
    }
  }
  
  
  /**
   * Gets the location of the file on where the current domain openings are saved.
   * The base directory is the app location. 
   * 
   * - Sub directory "analysis/openings" is prepended to the current domain name.
   * - File extension ".openings" is appended.
   * 
   * @return
   */
  public File getOpeningsFile()
  {
    String baseFolder = FileUtils.getAppLocation(); 
    File base = new File(baseFolder);
    File folder = new File(base, "analysis/openings");
    if (!folder.exists())
    {
      folder.mkdirs();
    }
    
    StringBuilder name = new StringBuilder();
    name.append(domain().name());
    if (boardSize() > 0)
      name.append("_size_").append(Integer.toString(boardSize()));
    
    name.append(".openings");
    
    return new File(folder, name.toString());
  }

  /**
   * Gets the location of the File where endgame positions are stored.
   * The base directory is the app location. 
   * 
   * - Sub directory "analysis/endgame" is prepended to the current domain name.
   * - File extension ".endgame" is appended.
   * 
   * @return
   */
  public File getEndgameFile()
  {
    String baseFolder = FileUtils.getAppLocation(); 
    File base = new File(baseFolder);
    File folder = new File(base, "analysis/endgame");
    if (!folder.exists())
    {
      folder.mkdirs();
    }
    
    StringBuilder name = new StringBuilder();
    name.append(domain().name());
    if (boardSize() > 0)
      name.append("_size_").append(Integer.toString(boardSize()));
    
    name.append(".endgame");
    
    return new File(folder, name.toString());
  }


  private final int playerScore(int pnum)
  {
    // A terminal domain takes precedence over any manual result. If the game is neither terminal
    // nor ended through endGame, no score exists.
    if (domain.isTerminal())
    {
      return domain.mcScore(pnum);
    }
    else if (gameResult == null)
    {
      throw new IllegalStateException("Player score not valid while game is in progress.");
    }
    
    // Here the game was ended manually through endGame. gameResultPlayer is the player the result
    // refers to: win-type results score +1 for that player and -1 for the others, and loss-type
    // results score the reverse.
    switch (gameResult)
    {
      case WIN_IN_N:
      case OPPONENT_RESIGNED:
      case TERMINAL_WIN:
      return pnum == gameResultPlayer ? 1 : -1;

      case TERMINAL_DRAW:
      case DRAW_IN_N:
      return 0;

      case TERMINAL_LOSS:
      case RESIGNED:
      case LOSS_IN_N:
      return pnum == gameResultPlayer ? -1 : 1;      
    }
    
    throw new IllegalStateException("Unknown game result");
  }


  /**
   * Saves the end state down.
   * - stats of both results 
   * - learned openings all players
   * @param names 
   */
  public void persistFinishedGame(String[] names)
  {
    try
    {
      // Stores the result count per player: +2 if win, +1 if draw
      if (playedGameHistory == null)
        playedGameHistory = new PlayedGameHistory(this);

      System.out.println("Persisting to " + PlayedGameHistory.getLogFile(this).getAbsolutePath());

      for (int p=1; p<names.length; p++)
        playedGameHistory.addScore(playerScore(p)+1, names[p]);
      
      playedGameHistory.persist(this);

      System.out.println("Persisted to " + PlayedGameHistory.getLogFile(this).getAbsolutePath());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    try
    {
      LearnedOpenings learnedOpenings = new LearnedOpenings(this);
      System.out.println("Persisting to " + LearnedOpenings.getLogFile(this).getAbsolutePath());

      
      Domain dom = initialState.deepCopy();
      // The loop stops early once markMove reports a count below the number of legal actions in
      // the new position.
      for (int mv: actionHistory())
      {
        int owner = dom.getOwner();
        dom.applyNthAction(mv);
        long hash = dom.hash();
        
        // Now +1 for unknown
        int score = playerScore(owner) + 1;

        int count = learnedOpenings.markMove(hash, score);
                  
        // There are fewer winning moves than possible moves
        if (count < dom.numActions())
        {
          break;
        }
              
      }
      
      learnedOpenings.persist(this);
      System.out.println("Persisted to " + LearnedOpenings.getLogFile(this).getAbsolutePath());

      // Add to the list of known games with openings
      GameLogger.addToLog(this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
  }


  public String getPlayStats(String name) 
  {
    if (playedGameHistory == null)
      playedGameHistory = new PlayedGameHistory(this);
    
    // ELO calcs
    double p1 = playedGameHistory.getWinRatio(name);
    double p2 = 1 - p1;
    int diff = ELO.eloDiff(p1, p2);
    // The ELO estimate is centred on 1450 and moves by half the ELO difference that matches the
    // win ratio against the rest of the field.
    int elo = 1450 + (diff)/2;
    
    StringBuilder sb = new StringBuilder();
    sb.append("Win %: ").append((int)(100 * p1)).append(" (est. ELO ").append(elo).append(")");
    
    return sb.toString();
  }


  /**
   * Replays the game up to the current move and returns the last position where a
   * different player than the current one came to move.
   */
  public final Domain onePlayerTurnBefore()
  {
    Domain dom = initialState.deepCopy();
    
    int endPlayer = domain.getOwner();
      
    Domain result = initialState.deepCopy();
    
    // Apply all the moves, storing a copy every time a move for a different
    // player than the last one
    int lastPlayer = -1;
    // result keeps the latest position where the turn passed to a player other than the current
    // one. If there is none, it stays as the initial state.
    for (int hidx = 0; hidx <histCount; hidx++) 
    {
      int mv = moveIndices[hidx];
      dom.applyNthAction(mv);
      
      // Only use this position if the owner changed and is not the current
      // player, so repeated moves by the same player are skipped.
      if (dom.getOwner() != lastPlayer && dom.getOwner() != endPlayer)
      {
        result = dom.deepCopy();
      }
      
      lastPlayer = dom.getOwner();
    }
    
    return result;
  }


  /**
   * Uses a random seed and breeds the random data so that the moves are generated
   * stably (or as stably as possible) per game instance.
   * 
   * @return
   */
  public final Random randomForOnline() {

    long runtimeSeed = JSONUtilities.findLong(domConfig, "runtimeRandomSeed", -1);

    // The first call creates a runtime seed and stores it in domConfig. fullMglDescription then
    // saves it, so a reloaded game reproduces the same random sequence.
    if (runtimeSeed == -1)
    {
      runtimeSeed = FastRandom.seed();
      domConfig.put("runtimeRandomSeed", runtimeSeed);
    }
    
    // From now on, stable wrt seed and history
    Random r = new Random(runtimeSeed);
    
    // Adjusts the random for the history, so that the same seed and moveset
    // always give the same random sequence.
    for (int i=0; i < histCount; i++)
    {
      r.nextInt();
    }

    return r;
  }


  /**
   * Returns the child of the current state that, when hash applied to its parent state, would have generated
   * "hash".
   * @param hash
   * @return
   */
  public final int childFromRelativeHash(long hash) 
  {
    return DomainUtils.childFromRelativeHash(domain, hash);
  }
  
  
  
  /**
   * Returns the scores for all players. Index 0 is ignored.
   * @return
   */
  public final int[] playerScores()
  {
    // The array has one slot per agent plus one, because players are numbered from 1.
    int[] results = new int[domain.numAgents()+1];
    
    for (int who = 1; who<results.length; who++)
    {
      results[who] = playerScore(who);
    }

    return results;
  }

 
  
}
