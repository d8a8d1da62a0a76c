/*
 * Collects the keys that game definitions and searches use to look up their settings, as public
 * String constants so that every reader of a settings map spells a key the same way. Each constant
 * carries a FieldDescription kept at run time, so its text can be read by reflection and shown
 * beside the key. Game definition keys come first and search settings after. The class holds no
 * state.
 */
package aiai.core.utility;

/**
 * Names of common keys of .mgl game files and of search settings, each documented with
 * FieldDescription so that settings dialogs can explain them.
 */
public final class MglConstants {

	/**
	 * Private, because the class only holds constants and no instance is needed to read them.
	 */
	private MglConstants() {
	}

	// Game definition keys

	@FieldDescription(desc = "Class that implements the game, board, piece or search (short names are looked up in the usual packages).")
	public static final String CLASS = "class";

	/**
	 * The string value is the key looked up, not the field name: renaming the field is harmless,
	 * but changing "extends" changes which entry is read.
	 */
	@FieldDescription(desc = "Game file this definition is based on; its values apply unless given here.")
	public static final String EXTENDS = "extends";

	@FieldDescription(desc = "Descriptive details of the game: name, author, description, urls.")
	public static final String DETAIL = "detail";

	@FieldDescription(desc = "Layout of the board cells and their neighbours.")
	public static final String TOPOLOGY = "topology";

	@FieldDescription(desc = "How the board is drawn.")
	public static final String SKIN = "skin";

	/**
	 * Per its description, SIZE fills in rows and columns only where ROWS or COLS is absent, so an
	 * explicit ROWS or COLS wins over it.
	 */
	@FieldDescription(desc = "Board size (sets rows and columns unless they are given).")
	public static final String SIZE = "size";

	@FieldDescription(desc = "Number of board rows.")
	public static final String ROWS = "rows";

	@FieldDescription(desc = "Number of board columns.")
	public static final String COLS = "cols";

	@FieldDescription(desc = "Number of players.")
	public static final String NUM_PLAYERS = "numPlayers";

	@FieldDescription(desc = "Player who moves first.")
	public static final String START_PLAYER = "startPlayer";

	/**
	 * Both 0 and -1 mean "pick a new seed", so repeating a set up needs any other value.
	 */
	@FieldDescription(desc = "Seed for random set ups; 0 or -1 picks a new one.")
	public static final String RANDOM_SEED = "randomSeed";

	@FieldDescription(desc = "Values the user is asked for when the game is opened.")
	public static final String PARAMETERS = "parameters";

	/**
	 * This limit applies to playouts and is kept apart from GAME_MOVE_LIMIT, which stops real
	 * games; either may be -1 for no limit.
	 */
	@FieldDescription(desc = "Moves after which a playout is stopped (-1 = no limit).")
	public static final String PLAYOUT_MOVE_LIMIT = "playoutMoveLimit";

	@FieldDescription(desc = "Moves after which a game is stopped (-1 = no limit).")
	public static final String GAME_MOVE_LIMIT = "gameMoveLimit";

	// Search settings

	@FieldDescription(desc = "Time allowed for one move, in seconds (-1 = no time limit).")
	public static final String MAX_SEARCH_SECS = "maxSearchSecs";

	/**
	 * Like the time, iteration and move limits here, -1 means unlimited rather than an invalid
	 * depth.
	 */
	@FieldDescription(desc = "Depth of an alpha-beta search, in moves (-1 = no depth limit).")
	public static final String SEARCH_DEPTH = "searchDepth";

	@FieldDescription(desc = "Iterations (playouts) allowed for one move (-1 = no limit).")
	public static final String MAX_ITERATIONS = "maxIterations";

	@FieldDescription(desc = "True to print less while searching.")
	public static final String QUIET_MODE = "quietMode";

	@FieldDescription(desc = "Size of the transposition table.")
	public static final String HASH_TABLE_SIZE = "hashTableSize";

	@FieldDescription(desc = "Keep the transposition tables from one move to the next.")
	public static final String PERSIST_TABLES = "persistTables";

	@FieldDescription(desc = "Extend the search at the leaves until the position is quiet.")
	public static final String USE_QUIESCENCE = "useQuiescence";

	@FieldDescription(desc = "Order moves by how often they caused cut-offs before (history heuristic).")
	public static final String USE_HISTORY = "useHistory";

	@FieldDescription(desc = "Try first the moves that caused cut-offs at the same depth (killer moves).")
	public static final String USE_KILLERS = "useKillers";

	@FieldDescription(desc = "Try a null move to find cut-offs early.")
	public static final String NULL_MOVE = "nullMove";

	@FieldDescription(desc = "Search the later moves with a null window first (principal variation search).")
	public static final String USE_PVS = "usePVS";

	@FieldDescription(desc = "Search late moves to a reduced depth (late move reductions).")
	public static final String USE_LMR = "useLMR";

	@FieldDescription(desc = "Use a shallower search to find a first move when none is known (internal iterative deepening).")
	public static final String USE_IID = "useIID";

	@FieldDescription(desc = "Search each iteration within a window around the previous score (aspiration windows).")
	public static final String USE_WINDOWING = "useWindowing";

	/**
	 * Limits the ordered moves searched at each node; -1 searches every move.
	 */
	@FieldDescription(desc = "Search only this many of the best ordered moves at each node (-1 = all).")
	public static final String MOVE_LIMIT = "moveLimit";

	@FieldDescription(desc = "Exploration constant: larger values try weaker looking moves more often.")
	public static final String EXPLORE = "explore";

	/**
	 * Concerns only searches that run in parallel; a plain alpha-beta search reads SEARCH_DEPTH
	 * instead.
	 */
	@FieldDescription(desc = "Number of threads a parallel search uses.")
	public static final String SEARCH_THREAD_COUNT = "searchThreadCount";
}
