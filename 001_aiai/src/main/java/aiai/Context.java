/*
 * Holds application-wide settings and shared objects in a static key-value store. The store is
 * filled once, when the class is first used, from a per-user .mgc file, then default.mgc, then the
 * default game file. Reads through get come from a game-specific toggle map when the key is there,
 * otherwise from the main dictionary; put writes only to the main dictionary. saveConfig writes
 * the actors, game file, persisted toggles and PERSIST_KEYS entries back as JSON, the reverse of
 * loadConfig. setDomain builds the game domain, and getOpenings and getEndings cache search
 * libraries that are rebuilt when the domain changes.
 */
package aiai;

import aiai.core.domain.DomainWrapper;
import aiai.core.utility.Environment;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.actor.ActorInterface;
import aiai.gui.actor.ActorManager;
import aiai.gui.menus.FileMenu;
import aiai.gui.menus.optionprovider.ToggleOption;
import aiai.gui.utility.ControlUtilities;
import aiai.gui.utility.GuiDomainNotifier;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import search.book.endings.EndGameTable;
import search.book.openings.OpeningTable;

import springutils.GuiGlobals;

/**
 * Global context, to act as a repository for globals. User and game details are managed
 * through JSON.
 * This is a dynamic dictionary.  Note that any fields set here (rather than added through "put" or
 * loaded through "persist keys" are not persisted.
 */
public final class Context {
    
    /**
     * Relative path used when no game file is configured or the configured one fails to load; the
     * static block also loads it as a config when no .mgc file loads.
     */
    private static final String DEFAULT_GAME = "mgl/Four.mgl";

    /**
     * Dictionary keys for objects shared across the GUI; values stored under these keys with put
     * last only for the current run unless saveConfig writes them out.
     */
    public static final String KEY_DOMAIN_WRAPPER = "domainWrapper";
    public static final String KEY_OPENING_LIBRARY = "openingLibrary";
    public static final String KEY_ENDGAME_LIBRARY = "endgameLibrary";
    public static final String KEY_AI_LIST = "aiList";
    public static final String KEY_SIDE_PANEL = "sidePanel";
    public static final String KEY_STATUS_BAR = "statusBar";
    public static final String KEY_DOMAIN_VIEW = "domainView";
    public static final String KEY_MAIN_WINDOW = "mainWindow";
    // COMBAK Are we asassigning this anywhere?
    public static final String KEY_MOVE_HISTORY_LIST = "moveHistoryList";
    public static final String KEY_MOVE_ANALYSIS_LIST = "moveAnalysisList";

    public static final String KEY_SEARCH_VISUALISER = "searchVisualiser";
    public static final String KEY_AB_SEARCH_FEEDBACK = "abSearchfeedback";
    public static final String KEY_RULES_DESCRIPTION = "rulesDescription";
    public static final String KEY_RULES_DESCRIPTION_SCROLLER = "rulesDescriptionScroller";
    public static final String KEY_SEARCH_VISUALISER_SETTINGS = "searchVisualiserSettings";
    public static final String KEY_PLAYER_INFO = "playerInfo";
	public static final String KEY_FEEDBACK_AGGREGATOR = "feedbackAggregator";
    public static final String KEY_RESTART_BUTTON = "restartButton";
    public static final String KEY_RESEED_BUTTON = "reseedButton";
    public static final String KEY_UNDO_BUTTON = "undoButton";
    public static final String KEY_STOP_BUTTON = "stopButton";
    public static final String KEY_REDO_BUTTON = "redoButton";
    public static final String KEY_PASS_BUTTON = "passButton";
    public static final String KEY_SWAP_BUTTON = "swapButton";
    public static final String KEY_STOP_ENGAGED_FLAG = "stopEngaged";
    public static final String KEY_FORCED_BUTTON = "forcedButton";
    public static final String KEY_RANDOM_MOVE_BUTTON = "randomMoveButton";

    /**
     * The recent-file list and its maximum size are read and saved directly by loadConfig and
     * saveConfig, not through PERSIST_KEYS.
     */
    public static final String KEY_RECENT_FILE_LIST = "recentFileNames";
    public static final String KEY_RECENT_FILE_LIST_SIZE = "recentFileNamesMaxSize";
    public static final String KEY_FILE_MENU = "fileMenu";

    public static final String KEY_GAME_URL = "gameUrl";
    public static final String KEY_BGG_URL = "bggUrl";

    public static final String KEY_GAME_FILE = "gameFile";
    public static final String KEY_USER_ROLE = "userRole";
    public static final String KEY_AI_THINK_TIME = "thinkTime";
    public static final String KEY_PLAYER_POSITION_GROUP = "playerPositionGroup";
    public static final String KEY_PLAYER_POSITION_GROUP_SEL = "playerPositionGroupSelection";
    public static final String KEY_WIN_HORIZON = "resignationHorizon";
    public static final String KEY_DRAW_HORIZON = "drawHorizon";
    public static final String KEY_MIN_PAUSE_BETWEEN_MOVES = "minimumPauseBetweenMovesMs";
    public static final String KEY_MIN_PAUSE_BEFORE_ANIMATION = "pauseBeforeWinAnimationMs";

    /**
     * Keys of the form Class#field; each is listed in PERSIST_KEYS under the same name on both
     * sides, so it round-trips through the .mgc file unchanged.
     */
    public static final String MGL_COMPARISON_LAST_FILE_LIST = "MglComparison#lastFileList";
    public static final String MGL_COMPARISON_THREAD_COUNT = "MglComparison#threadCount";
    public static final String MGL_COMPARISON_THINK_TIME = "MglComparison#thinkTime";
    public static final String MGL_COMPARISON_DEPTH = "MglComparison#depth";
    public static final String MGL_COMPARISON_RANDOM = "MglComparison#random";

    public static final String KEY_MENU_ITEM_BOARD_SIZE = "menuItemBoardSize";
    // N.B. This record whether the MGL file supports board size variation - not the size itself
    public static final String KEY_MENU_ITEM_BOARD_PARAMS = "menuItemBoardParams";

    public static final String KEY_MENU_ITEM_FAVOURITE = "menuItemFavourite";
    public static final String KEY_STATUS_BAR_FAVOURITE = "statusBarFavourite";

    public static final String KEY_MENU_FAVOURITE = "menuFavourite";

    // Objects requiring concurrency control
    static final Object OPENING_LIBRARY_LOCK = new Object();
    private static final Object ENDGAME_LIBRARY_LOCK = new Object();
    /**
     * Pairs of file key and dictionary key: loadConfig copies the file entry named first into the
     * dictionary entry named second, and saveConfig does the reverse, so the file's
     * nodeVisualiserSettings becomes searchVisualiserSettings in memory. Only non-null values are
     * copied either way, so an absent key leaves any existing entry untouched.
     */
    private static final String[][] PERSIST_KEYS = new String[][]{
            {"animation", "animation"}, {"animationTime", "animationTime"},
            {KEY_USER_ROLE, KEY_USER_ROLE}, {KEY_AI_THINK_TIME, KEY_AI_THINK_TIME},
            {"nodeVisualiserSettings", KEY_SEARCH_VISUALISER_SETTINGS},
            {"formLastX", "formLastX"}, {"formLastY", "formLastY"},
            {"formLastWidth", "formLastWidth"}, {"formLastHeight", "formLastHeight"},
            {"formLastMaximised", "formLastMaximised"},
            {KEY_WIN_HORIZON, KEY_WIN_HORIZON}, {KEY_DRAW_HORIZON, KEY_DRAW_HORIZON},
            {KEY_MIN_PAUSE_BETWEEN_MOVES, KEY_MIN_PAUSE_BETWEEN_MOVES},

            {MGL_COMPARISON_LAST_FILE_LIST, MGL_COMPARISON_LAST_FILE_LIST},
            {MGL_COMPARISON_THREAD_COUNT, MGL_COMPARISON_THREAD_COUNT},
            {MGL_COMPARISON_THINK_TIME, MGL_COMPARISON_THINK_TIME},
            {MGL_COMPARISON_DEPTH, MGL_COMPARISON_DEPTH},
            {MGL_COMPARISON_RANDOM, MGL_COMPARISON_RANDOM}};


    // TODO: These fields are probably wrong. Default game file should probably be
    // specified by the aiai.properties file, so it is only in one place.
    private static final Map<String, Object> dictionary = new ConcurrentHashMap<>();
	// Ditto
	private static final Map<String, Object> gamePreferences = new ConcurrentHashMap<>();

	public static final String KEY_BG_PROCESS_PANEL = "backgroundProcesses";
    // Startup Errors
	public static StartupErrors startupErrors = null;

    static {  // Read config from saved file
        // Runs on first use of the class; dictionary, gamePreferences and PERSIST_KEYS are
        // declared above this block, so their initializers have already run when loadConfig writes
        // to them. For a login name player the settings file is the app location followed by
        // player.mgc.
        final String userName = System.getProperty("user.name");
		final String baseFolder = FileUtils.getAppLocation();
        String filename = baseFolder + userName + ".mgc";
        System.out.println("Load config: looking for user settings in " + filename);
        File file = new File(filename);
        if(!file.exists()){
            filename = baseFolder + "default.mgc";
            System.out.println("Load config: looking for default settings in " + filename);
            file = new File(filename);
        }
        boolean loadedSuccessfully = false;
        if(file.exists()) {
            try{
                loadConfig(filename);
                loadedSuccessfully = true;
            }catch (Exception e){
                System.out.println("Load config: load error.");
                e.printStackTrace();
                // A file that exists but fails to load sets NO_CONFIG and still falls through to
                // the default game below; the marker stays set even if that fallback succeeds.
                startupErrors = StartupErrors.NO_CONFIG;
            }
        }
        if(!loadedSuccessfully){ // Set default values
            System.out.println("Load config: no settings file; using defaults.");
            try{
                // The default game file is read as a config here, so any setting it lacks comes
                // from the defaults map in loadConfig.
                loadConfig(DEFAULT_GAME);
            }catch (Exception e){
                e.printStackTrace();
                startupErrors = StartupErrors.NO_CONFIG;
            }
        }
    }


	/**
	 * Always throws, so the class is used only through its static members.
	 */
	private Context() {
        throw new UnsupportedOperationException("Context is a constant class, and cannot be instantiated");
	}


	// TODO - Sounds like possible duplicate.
	public static void setTogglesFromMgl(Object mgl){
		// Clearing first stops toggles from a previously loaded game lingering; only toggles the
		// new definition names are added, and each then shadows the dictionary value with the same
		// key in get.
		gamePreferences.clear();
		for(ToggleOption option : ToggleOption.values()){
			String key = option.keyName();
			if(JSONUtilities.containsKey(mgl, key)){
				boolean value = JSONUtilities.findBoolean(mgl, key, true);
				gamePreferences.put(key, value);
			}
		}
	}

    /**
     * Loads .mgc files, which specify a user configuration. Updates relevant properties in
     * {@link #dictionary} from file, falling back to default value if entry not present in file.
     * @param fileName name of the config file.
     * @throws Exception if there is a problem loading the specified file, e.g. does
     *                   not exist or not formatted as required.
     * */
    public static void loadConfig(String fileName) throws Exception{
        String mglDefinitionString = FileUtils.loadResFile(fileName);
        Object mglDefinition = JSONUtilities.stringToJSON(mglDefinitionString);
        // Fallback values handed to the find lookups below for keys the definition lacks; each
        // toggle option supplies its own default value.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("file", DEFAULT_GAME);
        defaults.put("size", -1);
        defaults.put("searches", null);
        defaults.put("class", "Human");
        defaults.put("config", null);
        defaults.put(KEY_RECENT_FILE_LIST, new ArrayList<>());
        defaults.put(KEY_RECENT_FILE_LIST_SIZE, 6);
		for(ToggleOption option : ToggleOption.values()){
			String key = option.keyName();
			defaults.put(key, option.defaultValue());
		}
        
        
        // Unlike the list itself, the size is stored only when the file contains it; otherwise any
        // value already in the dictionary is kept.
        Object listSize = JSONUtilities.searchValueForKey(mglDefinition, KEY_RECENT_FILE_LIST_SIZE);
        if(listSize != null) dictionary.put(KEY_RECENT_FILE_LIST_SIZE, listSize);
        List<String> recent = (List<String>)JSONUtilities.findList(mglDefinition, KEY_RECENT_FILE_LIST, defaults);
        // The list is stored even when it comes from the defaults map, in which case it is the new
        // empty list.
        dictionary.put(KEY_RECENT_FILE_LIST, recent);

		// Only toggles marked persist are read from the config file here.
		for(ToggleOption option : ToggleOption.values()){
			if(option.isPersist()) {
				String key = option.keyName();
				boolean value = JSONUtilities.findBoolean(mglDefinition, key, defaults);
				dictionary.put(key, value);
			}
		}
        for(String[] keys : PERSIST_KEYS){
            copyFromMglToDictionary(mglDefinition, keys[0], keys[1]);
        }
        // Copied outside PERSIST_KEYS because saveConfig writes this value from the live radio
        // group rather than from the dictionary.
        copyFromMglToDictionary(mglDefinition, KEY_PLAYER_POSITION_GROUP_SEL, KEY_PLAYER_POSITION_GROUP_SEL);

        // Each entry describes one actor by class and config, the shape saveConfig writes;
        // ActorManager builds the actors from this list.
        List<Object> searches = JSONUtilities.findList(mglDefinition, "searches", defaults);
        ActorManager.setAisFromConfig(searches);
        
        // The game file name is only recorded here; setDomain reads it back under KEY_GAME_FILE to
        // load the game.
        String mglFileName = JSONUtilities.findString(mglDefinition, "file", defaults);
        dictionary.put(KEY_GAME_FILE, mglFileName);

    }

    /**
     * Takes the value searchValueForKey finds for mKey and skips null, so a key missing from the
     * file leaves the dictionary value unchanged.
     */
    private static void copyFromMglToDictionary(Object mglDefinition, String mKey, String dKey){
        // TODO - Consider whether any conversions of forms may be required.
        Object o = JSONUtilities.searchValueForKey(mglDefinition, mKey);
        if(o != null) dictionary.put(dKey, o);
    }

    /**
     * Sets up a domain instance. First tries to load the user's save (.mgs) file. If this fails,
     * loads the configured .mgl file, and failing that the default one.
     * */
    public static void setDomain() throws Exception{

        // First attempt to load save game
        final String userName = System.getProperty("user.name");
		final String baseFolder = FileUtils.getAppLocation();
        // The save file sits in the app location and is named after the login name with .mgs, so
        // each user has one saved game.
        String savegamefile = baseFolder + userName +".mgs";
        boolean loadedSuccessfully = false;
        String fileName = savegamefile;
        File file = new File(savegamefile);
        if(file.exists()){
            try{
                DomainWrapper dw = new DomainWrapper(savegamefile, -1, -1L, new GuiDomainNotifier(), true);
                DisplayController.changeDomainWrapper(dw);
                loadedSuccessfully = true;
            }catch (Exception e){
                // A failed save load is only printed; loadedSuccessfully stays false, so the
                // configured game is tried next.
                e.printStackTrace();
            }
        }
        if(!loadedSuccessfully){
            // Set by loadConfig from the config's file entry, or DEFAULT_GAME when the config has
            // none.
            final String mglFileName = (String) Context.get(Context.KEY_GAME_FILE);
            fileName = mglFileName;
            try{
                DomainWrapper dw = new DomainWrapper(mglFileName, -1, -1L, new GuiDomainNotifier(), true);
                DisplayController.changeDomainWrapper(dw);
            }catch(Exception e){
                // If failure to load preference, load default
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Could not load " + mglFileName +
                		 ", will load default file instead" , "Missing game file", JOptionPane.ERROR_MESSAGE);
                // If the default game also fails to load, that exception propagates out of
                // setDomain.
                fileName = DEFAULT_GAME;
                DomainWrapper dw = new DomainWrapper(DEFAULT_GAME, -1, -1L, new GuiDomainNotifier(), true);
                DisplayController.changeDomainWrapper(dw);
            }
        }
        // fileName holds whichever file actually loaded, so the recent-file list shows the save
        // file, the configured game or the default.
        FileMenu.updateFileList(fileName);
    }

    public static void saveConfig(String fileName) throws IOException {
        // Requires a domain wrapper to be stored already, since hasFileName is called on it below.
        DomainWrapper domainWrapper = getDomainWrapper();
        Map<String, Object> allConfig = new HashMap<>();
        List<Object> searches = new ArrayList<>();
        List<ActorInterface> actors = ActorManager.getActors();
        // The loop starts at index 1, so the actor at index 0 is not saved; the rest are written
        // in order as the list loadConfig later passes to ActorManager.
        for(int i = 1; i<actors.size(); i++ ){
            Map<String, Object> searchData = new HashMap<>();
            ActorInterface actor = actors.get(i);
            // Human actors store no config; other actors store the search class's fully qualified
            // name and their search config.
            if(actor.isHuman()){
                searchData.put("class", "Human");
                searchData.put("config", null);
            }else{
                searchData.put("class", actor.getSearchClass().getName());
                searchData.put("config", actor.getSearchConfig());
            }
            searches.add(searchData);
        }
        allConfig.put("searches", searches);

        // Without a file name no file entry is written, so the next load falls back to
        // DEFAULT_GAME through the defaults map.
        if(domainWrapper.hasFileName()) {
            allConfig.put("file", FileUtils.relativeFilename(domainWrapper.getFileName()));
        }

		// Persisted toggles are read straight from the dictionary, bypassing gamePreferences, so a
		// game-specific override is not written to the user config.
		for(ToggleOption option : ToggleOption.values()){
			if(option.isPersist()){
				String key = option.keyName();
				allConfig.put(key, dictionary.get(key));
			}
		}
        for(String[] keys : PERSIST_KEYS){
            copyToConfigFromDictionary(allConfig, keys[0], keys[1]);
        }
        // Requires the player position ButtonGroup under KEY_PLAYER_POSITION_GROUP; loadConfig
        // reads the saved selection back into KEY_PLAYER_POSITION_GROUP_SEL.
        allConfig.put(KEY_PLAYER_POSITION_GROUP_SEL,
                ControlUtilities.getRadioGroupSelection((ButtonGroup)dictionary.get(KEY_PLAYER_POSITION_GROUP)));
        allConfig.put(KEY_RECENT_FILE_LIST_SIZE, dictionary.get(KEY_RECENT_FILE_LIST_SIZE));
        allConfig.put(KEY_RECENT_FILE_LIST, dictionary.get(KEY_RECENT_FILE_LIST));

        String result = JSONUtilities.objectToString(allConfig);
        // PrintWriter creates or truncates the file, and try-with-resources closes it even if
        // printing fails.
        try (PrintWriter out = new PrintWriter(fileName)) {
        	out.print(result);
            out.flush();
        }
        System.out.println("Saved config to " + fileName);
        FileMenu.updateFileList(fileName);
    }

    /**
     * Unlike the toggle loop in saveConfig, this reads through get, so a gamePreferences value
     * under the same key takes priority over the dictionary's.
     */
    private static void copyToConfigFromDictionary(Map<String, Object> mgl, String mKey, String dKey){
        // TODO - Consider whether any conversions of forms may be required.
        Object o = get(dKey);
        if(o != null) mgl.put(mKey,o);
    }

    /**
     * Returns null until a wrapper has been put under KEY_DOMAIN_WRAPPER.
     */
    public static DomainWrapper getDomainWrapper(){
        return (DomainWrapper) dictionary.get(KEY_DOMAIN_WRAPPER);
    }

    public static OpeningTable getOpenings(){
        // In low-memory mode no opening library is used or built.
        if(Environment.isLowMemory()) return null;
        OpeningTable ot = (OpeningTable)Context.get(Context.KEY_OPENING_LIBRARY);
        // A cached table is reused only while it matches the current domain; after a game change a
        // new one is built.
        if(ot != null && ot.isMatch(Context.getDomainWrapper().domain())) return ot;

        // Load the library in the background; callers get null until it is ready
        (new Thread(() -> {
            try{
                // Each call that misses starts its own thread; the lock serializes them, and the
                // recheck makes later threads return without rebuilding once an earlier one has
                // stored a matching table.
                synchronized(OPENING_LIBRARY_LOCK){
                    OpeningTable test = (OpeningTable)Context.get(Context.KEY_OPENING_LIBRARY);
                    if(test != null && test.isMatch(Context.getDomainWrapper().domain())) return;
                    // The progress dialog is parented on the component stored under
                    // KEY_MAIN_WINDOW.
                    ProgressMonitor monitor = new ProgressMonitor((Component) get(KEY_MAIN_WINDOW),
                            "Load opening library", "Starting...", 0, 100);
                    OpeningTable newOt = new OpeningTable(monitor, Context.getDomainWrapper());
                    Context.put(KEY_OPENING_LIBRARY, newOt);
                }
            }catch(Exception e){
                // Failures are only printed, so callers keep getting null and each later call
                // starts another attempt.
                e.printStackTrace();
            }
        }, "LoadOpeningLibrariesThread")).start();
        return null;
    }

    public static EndGameTable getEndings(){
        if(Environment.isLowMemory()) return null;
        EndGameTable ot = (EndGameTable)Context.get(KEY_ENDGAME_LIBRARY);
        // Endings are matched by domain name alone and built on the caller's thread, so the first
        // call after a game change waits for the table to load.
        if(ot == null || !ot.domainName.equals(Context.getDomainWrapper().domain().name())){ // TODO should be proper comparison
            try{
                ot = new EndGameTable(Context.getDomainWrapper());
                Context.put(KEY_ENDGAME_LIBRARY, ot);
            }catch(Exception e){
                e.printStackTrace();
                ot = null;
            }
        }
        // On a load failure this returns null.
        return ot;
    }

    /**
     * Writes only to dictionary; a value under the same key in gamePreferences still shadows it in
     * get.
     */
    public static void put(String key, Object value) {
        dictionary.put(key, value); }

	// TODO - This doesn't make sense;
	public static Object get(String key) {
    	// gamePreferences is checked first, so a toggle set by setTogglesFromMgl overrides the
    	// user's value until the next setTogglesFromMgl call clears it.
    	if(gamePreferences.containsKey(key)){
    		return gamePreferences.get(key);
    	}
    	return dictionary.get(key);
	}

    /**
     * A missing key or a value of another type yields def; for example a stored string "true"
     * returns def, not true.
     */
    public static boolean get(String key, boolean def){
        Object o = get(key);
        if(o != null && o instanceof Boolean) return (Boolean)o;
        return def;
    }

    public static double get(String key, double def){
        Object o = get(key);
        if(o != null && o instanceof Number) return ((Number)o).doubleValue();
        return def;
    }

    /**
     * Any Number is accepted and narrowed with intValue, so a stored 2.7 returns 2.
     */
    public static int get(String key, int def){
        Object o = get(key);
        if(o != null && o instanceof Number) return ((Number)o).intValue();
        return def;
    }

	public static int viewWidth(){
		Object temp = Context.get("formLastWidth");
		// Only an Integer counts as a saved width; otherwise the result is 90% of the scaled
		// screen width, so 1920 gives 1728.
		if(temp instanceof Integer)return (Integer) temp;
		Dimension d = Environment.getScaledScreenResolution();
		return (int)(d.width * 0.9);
	}

	public static int viewHeight() {
		Object temp = Context.get("formLastHeight");
		// Same rule as viewWidth; a scaled screen height of 1080 gives 972.
		if (temp instanceof Integer) return (Integer) temp;
		Dimension d = Environment.getScaledScreenResolution();
		return (int)(d.height * 0.9);
	}

	/**
	 * Each key maps to get(key), so an absent key still appears in the map with a null value.
	 */
	public static Map<String, Object> get(String[] keys){
        Map<String, Object> map = new HashMap<>();
        for(String key : keys) map.put(key, get(key));
        return map;
    }
	
}
