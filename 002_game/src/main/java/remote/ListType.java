package remote;

/**
 * The list a game was opened from; it decides what the game view offers (moves, chat, saving).
 */
public enum ListType {
	/** Open challenges that still wait for players. */
	OPEN,
	/** The user's own games in progress: moves, upload, resign and claim. */
	CURRENT,
	/** The user's own finished games: view, save and chat. */
	HISTORY,
	/** Someone else's game: view only, no chat. */
	GUEST
}
