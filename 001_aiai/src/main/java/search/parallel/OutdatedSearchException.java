package search.parallel;

/**
 * Thrown to a parallel alpha-beta worker whose pass has been overtaken by another worker's update
 * of the shared search context, so that it restarts from the new state.
 */
public class OutdatedSearchException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OutdatedSearchException()
	{
		// No cause, no suppression and no writable stack trace, so throwing one is cheap even when
		// it is thrown often.
		super("Search context has moved on", null, false, false);
	}
}
