package utility;

/**
 * Told by MessageAndGamePoller when the user's unread messages or games awaiting a move change.
 */
public interface MessageOrGameListener {

	/**
	 * @param gameMoveCount the number of games where it is the user's move
	 * @param messageCount the number of unread messages
	 */
	void notifyChange(int gameMoveCount, int messageCount);
}
