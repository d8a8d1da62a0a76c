package search.ab;

/**
 * Thrown inside an alpha-beta search when its time runs out or a stop is requested, to unwind the
 * recursion to the pass that started it.
 */
public class TimeoutException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TimeoutException()
	{
		// No cause, no suppression and no stack trace, so unwinding with it is cheap.
		super("Search timed out", null, false, false);
	}
}
