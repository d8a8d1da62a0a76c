package search;

/**
 * The callback a search reports its progress and result to, and polls to learn if it should stop.
 */
public interface WorkerListener
{
	/** Starts a unit of work that runs from 0 to endPoint. */
	void startWork(int endPoint);

	/** Reports progress on the scale given to startWork. */
	void reportProgress(int stage);

	/** Reports a message describing how the search is going. */
	void reportProgress(String feelGoodMessage);

	/** Reports a message with the principal line found so far, of which count moves are valid. */
	void reportProgress(String feelGoodMessage, int[] path, int count);

	/** @return if the search should be abandoned as soon as possible. */
	boolean isStopRequested();

	/** Ends the work with a final message. */
	void endWork(String feelGoodMessage);

	/** Asks the running search to stop. */
	void stop();
}
