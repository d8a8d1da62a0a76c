package game.stac;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/*********************************************************************************************************************
 * Stac: each player moves a man around the board, optionally carrying a single disc, to build towers of three.
 * The first player to build four towers wins.
 *********************************************************************************************************************
 */
public class StacGame extends BaseGame
  {
  private static final int TOWERS_TO_WIN = 4;
  
  // *************************
  // *** INSTANCE METHODS ****
  // *************************

  /*****************************************************************
   * Represent a move in the game.
   * 
   * The player's man moves from one cell to another, either alone or carrying a disc.
   *****************************************************************
   */
  private final static class StacMove extends Translate
    {
    /**
     * True when the man takes the disc from his starting cell along with him.
     */
    final boolean isCarry;
    
    /*****************************************************************
     * Construct from a hash value and a list of ints.
     * 
     * @param relhash The hash code
     * @param from The moving man's cell
     * @param to The moving man's destination
     * @param isCarry True if a piece is carried, false if a simple move.
     *****************************************************************
     */
    public StacMove(final long relhash, final int from, final int to, final boolean isCarry)
      {
      super(relhash, from, to);
      this.isCarry = isCarry;
      }

    /*********************************************************************************************************************
     * @see aiai.core.action.AbstractActionInstance#notation(aiai.core.domain.Domain)
     *********************************************************************************************************************
     */
    @Override
    public String notation(final Domain resolver)
      {
      final Topology t = ((StacGame) resolver).topology();
      return isCarry ? 
             "Carry " + t.cellToDescription(getFrom()) + "-" + t.cellToDescription(getTo())
           :
                "Move " +t.cellToDescription(getFrom()) + "-" + t.cellToDescription(getTo());
      }
    }
  
  /** Current state of the board. Zero=empty, positive=stack height, 3=white tower, -3=black tower. */
  protected int[] board;
  
  /** Number of white towers */
  int wCount = 0;
  /** Number of black towers */
  int bCount = 0;
  /** Cell of the white man */
  int wCell;
  /** Cell of the black man */
  int bCell;

  /** Cell last carried to by white */
  int wLast;
  /** Cell last carried to by black */
  int bLast;
  
  /** Number of h=1 pieces on the board */
  int oneCount;
  
  /** Image to contain the board */
  BoardSkin boardImage;

  public StacGame()
    {
    }
    
  /*********************************************************************************************************************
   * Initialise the board.
   * 
   * @throws FactoryException 
   *********************************************************************************************************************
   */
  @Override
  public void init(final Object resolver, final Object json) throws FactoryException
    {
    // Must come first so topology and the other base fields exist before the board is sized.
    super.init(resolver, json);  // Do first
    
    final int numCells = topology.cellCount();
    this.board = new int[numCells];
    // Every cell starts with a single disc.
    for(int i=0; i<numCells; ++i)
      board[i] = 1;

    // The two men start in the first and last cells.
    wCell    = 0;
    bCell    = numCells-1;
    // -1 means no cell was carried to last turn, so any single disc may be carried.
    wLast    = -1;
    bLast    = -1;
    // Every cell starts at height 1.
    oneCount = numCells;
    }

  /*********************************************************************************************************************
   * Copy constructor
   *********************************************************************************************************************
   */
  public StacGame(final StacGame target)
    {
    super(target);
    board      = Arrays.copyOf(target.board, target.board.length);
    wCount     = target.wCount;
    bCount     = target.bCount;
    wCell      = target.wCell;
    bCell      = target.bCell;
    wLast      = target.wLast;
    bLast      = target.bLast;
    oneCount   = target.oneCount;
    // The board image is shared between copies, not duplicated.
    boardImage = target.boardImage;
    }
  
  /*********************************************************************************************************************
   * @see aiai.core.domain.Domain#mglDefaults()
   *********************************************************************************************************************
   */
  @Override
  public Map<String,Object> mglDefaults()
    {
    final Map<String,Object> defaults = super.mglDefaults();
    defaults.put("size", 5);
    return defaults;
    }
  
  /*********************************************************************************************************************
   * @see game.BaseGame#isTerminal()
   *********************************************************************************************************************
   */
  @Override
  public boolean isTerminal()
    {
    // Standard terminal logic won't work, because we might be able to stop the
    // opponent forming 4 towers, but we might have lost the game already.
    // We need to detect a special case for "draw" (can't win).
    if (winner != 0 || ((oneCount+wCount<TOWERS_TO_WIN) && (oneCount+bCount<TOWERS_TO_WIN)) || histCount > maxMoves)
      return true;
      
    return false;
    }
  
  /*********************************************************************************************************************
   * @see aiai.core.domain.Domain#initHashes()
   *********************************************************************************************************************
   */
  @Override
  public void initHashes()
    {
    final int numCells = topology.cellCount();
    
    // Five heights (0-4) for each of three sets: no man, white man, black man
    initHashes(15, numCells, numPlayers+1);
    }
  
  /*********************************************************************************************************************
   * Get the hash for pulling a piece from a cell.
   * <p>
   * First the player has to be correctly selected (so we know whose hashes to use), and then we need to skip down 5 hashes for each player.
   * 
   * @param cell The cell to move from.
   * @param modifier +1 if adding to a tower
   * 
   * @return The hash
   *********************************************************************************************************************
   */
  long from(final int cell, final int modifier)
    {
    int theight = board[cell];
    // A black tower is stored as -3 and mapped to slot 4 so array indices stay non-negative.
    if (theight == -3)
      theight = 4;
    // Removes the hash for the mover's man standing on this height and adds the cell without him
    // at height reduced by modifier.
    long chash = hashes[theight + mover*5][cell];
    chash ^= hashes[theight - modifier][cell];
    return chash;
    }
  
  /*****************************************************************
   * Per-player height mapping for hashing; empty for every player.
   * 
   * First index is player 0..numPlayers
   *****************************************************************
   */
  final int[][] PLAYER_HT_MAP =
    {
        new int[] {},
        new int[] {},
        new int[] {}
    };
  
  /*****************************************************************
   * Get the hash for dropping a piece into a cell.
   * <p>
   * First the player has to be correctly selected (so we know whose hashes to use), and then we need to skip down 5 hashes for each player.
   * 
   * @param cell The cell to move to.
   * @param modifier +1 if adding to a tower
   * 
   * @return The hash
   *****************************************************************
   */
  long to(final int cell, final int modifier)
    {
    int theight = board[cell];
    if (theight == -3)
      theight = 4;
    long chash = hashes[theight][cell];
    int newh = theight + modifier;
    // When black completes a tower, its hash uses slot 4 to match the -3 stored on the board.
    if (newh == 3 && modifier == 1 && mover == 2)
      newh = 4;
    chash ^= hashes[newh + mover*5][cell];
    return chash;
    }
  
  /*********************************************************************************************************************
   * Build a state description for debugging
   * 
   * @see game.BaseGame#stateDescription()
   *********************************************************************************************************************
   */
  @Override
  public String stateDescription()
    {
    if (isTerminal())
      {
      if (winner > 0)
        return winner == 1 ? "White won" : "Black won";
      
      if (oneCount+wCount<TOWERS_TO_WIN && oneCount+bCount<TOWERS_TO_WIN)
        return "Draw (w:"+wCount+", b:"+bCount+") - no win possible)";
      
      return "Game abandoned ("+maxMoves+"+ moves)";
      }
    
    final StringBuilder sb = new StringBuilder();
    sb.append(mover == 1 ? "White to move (" + wCount + "-" + bCount + ")" : "Black to move (" + bCount + "-" + wCount + ")");

    return sb.toString();
    }
  
  /*****************************************************************
   * Generate all possible moves from the current state.
   * 
   * For each direction, the man may move to any cell along the radial, either alone or carrying the disc from its cell.
   * 
   * @see aiai.core.domain.Domain#generateActions()
   *****************************************************************
   */
  @Override
  public List<ActionInstance> generateActions()
    {
    // Actions already generated for this state are reused.
    if (actions.size() > 0)
      return actions;
    
    for(int d=0; d<topology.numDirections(); ++d)
      {
      final int start = mover == 1 ? wCell    : bCell;
      final int last  = mover == 1 ? wLast    : bLast;
      // Can only carry a single disc, and not the one we just dropped
      boolean canCarry = board[start] == 1 && start != last;
      final int enemyCell = mover == 1 ? bCell : wCell;
      
      for(int cell : topology.radials()[start][d])
        {
        // Once the radial passes the enemy man carrying stays off for the rest of that direction;
        // simple moves still pass.
        canCarry &= cell != enemyCell;  // Can't carry past enemy so once set, this all goes to false
        
        // Carry, but not onto a tower
        if (canCarry && Math.abs(board[cell]) != 3)
          {
          // Moving toggles the side-to-move hash for both players and the from/to contents.
          final long relhash = phashes[mover] ^ phashes[mover^3] ^ from(start, 1) ^ to(cell, 1);
          actions.add(new StacMove(relhash, start, cell, true));
          }
          
        // Simple move
        final long relhash = phashes[mover] ^ phashes[mover^3] ^ from(start, 0) ^ to(cell, 0);
        actions.add(new StacMove(relhash, start, cell, false));
        }
      }
    
    return actions;
    }
  
  /*********************************************************************************************************************
   * Apply an action
   * 
   * @see aiai.core.domain.Domain#applyAction(aiai.core.action.ActionInstance)
   *********************************************************************************************************************
   */
  @Override
  public void applyAction(final ActionInstance rawAi)
    {
    final StacMove ai = (StacMove)rawAi;
    
    if (ai.isCarry)
      {
      // Carry the disc over
      if (board[ai.getFrom()] == 1 && board[ai.getTo()] > 0)
        oneCount--;
      // A single disc that gets a second disc on top is no longer single.
      if (board[ai.getTo()] == 1)
        oneCount--;

      board[ai.getFrom()] = 0;  // Disc lifted from the start cell
      board[ai.getTo()]++;

      // Remember last cell we moved to, and also if we've made a tower
      if (mover == 1)
        {
        wLast = ai.getTo();
        if (board[wLast] == 3)
          {
          wCount++;
          if (wCount >= TOWERS_TO_WIN)
            winner = 1;
          }
        }

      else
        {
        bLast = ai.getTo();
        if (board[bLast] == 3)
          {
          // Black towers are stored as -3 so towers show their builder's colour.
          board[bLast] = -3;
          bCount++;
          if (bCount >= TOWERS_TO_WIN)
            winner = 2;
          }
        }
      }
    
    else
      if (mover == 1)
        wLast = -1;
      else
        bLast = -1;
    
    // The man moves in both cases.
    if (mover == 1)
      wCell = ai.getTo();
    else
      bCell = ai.getTo();

    advancePlayer();
    }
  
  /*********************************************************************************************************************
   * @see aiai.core.domain.Domain#deepCopy()
   *********************************************************************************************************************
   */
  @Override
  public StacGame deepCopy()
    {
    return new StacGame(this);
    }
  
  /*********************************************************************************************************************
   * @see aiai.core.domain.Domain#skins()
   *********************************************************************************************************************
   */
  @Override
  public List<Skin> skins()
    {
    final List<Skin> skins = super.skins();
    skins.add(new StacPiece());  // Standard
    return skins;
    }
  
  /*********************************************************************************************************************
   * @see aiai.core.domain.Domain#drawables()
   *********************************************************************************************************************
   */
  @Override
  public List<DrawableItem> drawables(final Object resolver)
    {
    final List<DrawableItem> results = super.drawables(resolver);
    
    for(int cell : topology.liveCells())
      {
      int towner = 0;                  // No tower
      // Black towers are stored negative, so the absolute value gives the height.
      final int theight = Math.abs(board[cell]);
      int who    = 0;                  // No man
      
      if (board[cell] == 3)            // White tower
        towner = 1;
      else if (board[cell] == -3)      // Black tower
        towner = 2;
      
      if (cell == wCell)        // White man
        who = 1;
      else if (cell == bCell)   // Black man
        who = 2;
      
      // Keys must match those made in StacPiece.createGraphics, or the image will not be found.
      results.add(new DrawableItem(cell, StacPiece.key(towner, theight, who)));
      }
    
    return results;
    }
  
  /*********************************************************************************************************************
   * Return an array of counts of pieces that are currently owned by each player
   *********************************************************************************************************************
   */
  @Override
  public int[] getOwnedPieceCounts()
    {
    final int[] count = new int[numPlayers+1];
    
    for(int cell : topology.liveCells())
      {
      int towner = 0;                  // No tower
      int who    = 0;                  // No man
      
      if (board[cell] == 3)            // White tower
        towner = 1;
      else if (board[cell] == -3)      // Black tower
        towner = 2;
      
      if (cell == wCell)        // White man
        who = 1;
      else if (cell == bCell)   // Black man
        who = 2;
      
      // Both a man and a tower in the same cell count.
      if (who > 0)
        count[who]++;      
      if (towner > 0)
        count[towner]++;      
      }
    
    return count;
    }

  /*********************************************************************************************************************
   * @see game.BaseGame#nullMove()
   *********************************************************************************************************************
   */
  @Override
  public void nullMove()
    {
    defaultNullMove();
    }
  }
