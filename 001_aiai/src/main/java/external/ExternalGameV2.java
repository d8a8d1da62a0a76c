package external;

import java.util.List;
import java.util.Map;

/**
 * The second form of an external game, loaded by ExternalGameManagerV2 from an extension folder:
 * the extension class implements this interface and has a public no-argument constructor. It gets
 * the configuration as a parsed map, reports relative move hashes and receives the search context
 * when asked for a move order. Moves are numbered 0..numMoves()-1; players are numbered from 1.
 */
public interface ExternalGameV2
	{
	/** Sets up the starting position from the game's whole configuration. */
	void init(Map<String,Object> config);

	/** @return an independent copy of this game and its state. */
	ExternalGameV2 deepCopy();

	/**
	 * @param moveIndex -1 for the current state, or the index of a move
	 * @return the hash of the current state (for -1), or the change the move makes to it (XOR of the
	 * hashes before and after); -1 if the game cannot hash a move without playing it
	 */
	long hash(int moveIndex);

	/** @return the number of moves available now (0 once the game is over). */
	int numMoves();

	/** Plays the nth available move. */
	void applyNthMove(int n);

	/**
	 * @return the move in the player's notation: "Pass", "Swap", "cell" (add), "xcell" (capture),
	 * "from-to" (translate), "fromxto" (replacement capture) or "cell->playerName" (change owner);
	 * anything after a ';' is ignored
	 */
	String actionDescription(int n);

	/** @return the pieces on the board, each as "pieceKey#playerName#cellName". */
	List<String> drawables();

	/** @return the player to move, from 1. */
	long getOwner();

	/**
	 * Once this is true, numMoves() is 0 and mcScore(int) gives the result. Unlike ExternalGame,
	 * getOwner and mcScore return long here.
	 */
	boolean isTerminal();

	/** @return 1 for a win, -1 for a loss and 0 otherwise, for the player at the end of a game. */
	long mcScore(int player);

	/**
	 * The interface sets no format for this text. The hash above is relative: with a current hash
	 * of 0b1010 and hash(n) of 0b0110, the state after move n hashes to 0b1100.
	 */
	String stateDescription();

	/** Passes the turn to the next player without changing the board. */
	void nullMove();

	/** @return if the game gives a heuristic (calcHeuristics, isStable, recommendedMoveOrder). */
	boolean isHeuristic();

	/** @return the heuristic value for each player, indexed from 1 (slot 0 unused). */
	int[] calcHeuristics();

	/** @return if the position is quiet enough for the heuristic to be trusted. */
	boolean isStable();

	/** @return move indices in the order the search should try them, or null for no preference. */
	int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits);
	}
