package aiai.analysis.integrity;

import aiai.core.domain.Domain;

/**
 * Base of the integrity checks: each one replays a recorded game on a fresh instance of the domain
 * (as action indices ns and as notations moves) and throws when the domain misbehaves. The message
 * holds a short result for the report; the level is the colour a failure is shown in.
 */
public abstract class AbstractIntegrityTest
{
	/** Short result shown in the report cell; a test may set it whether it passes or fails. */
	protected String message = "";

	/**
	 * Replays the game on dom, which starts in the game's initial state.
	 * @param dom   a fresh instance of the game
	 * @param ns    the game as action indices
	 * @param moves the same game as notations
	 * @throws Exception when the check fails
	 */
	public abstract void runTest(Domain dom, int[] ns, String[] moves) throws Exception;

	/**
	 * @return the name of the check, used as a column header.
	 */
	public abstract String description();

	/**
	 * @return the colour a failure is shown in: red for a fault that breaks play, orange for one
	 *         that weakens the AI, green for information only.
	 */
	public String level()
	{
		return "red";
	}

	/**
	 * Runs the check and catches its failure.
	 */
	public final Outcome test(Domain dom, int[] ns, String[] moves)
	{
		// The same check object runs on many games. Clearing the message stops one game's text
		// showing on the next.
		message = "";
		try
		{
			runTest(dom, ns, moves);
			return new Outcome(true, message, null);
		}
		catch (Throwable t)
		{
			// Throwable is caught, so assertion errors and other errors also become a failed
			// outcome. When the exception has no message, its toString is used.
			String detail = t.getMessage() != null ? t.getMessage() : t.toString();
			// If the check set a message before failing, that message fills the cell. The
			// exception text is kept as the detail.
			return new Outcome(false, message.isEmpty() ? detail : message, detail);
		}
	}

	/**
	 * @return the state of the domain, to append to a failure message.
	 */
	protected String stateDescription(Domain dom)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" [move ").append(dom.historyCount());
		sb.append(", owner ").append(dom.getOwner());
		sb.append(", hash 0x").append(Long.toHexString(dom.hash()));
		// If the state description itself fails, that is reported inline rather than replacing the
		// failure being described.
		try
		{
			sb.append(", state ").append(dom.stateDescription());
		}
		catch (RuntimeException e)
		{
			sb.append(", state unavailable: ").append(e);
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * The result of one check on one game.
	 */
	public final class Outcome
	{
		public final boolean passed;
		/** Short text for the report cell. */
		public final String message;
		/** Full failure text, or null after a pass. */
		public final String detail;

		Outcome(boolean passed, String message, String detail)
		{
			this.passed = passed;
			this.message = message;
			this.detail = detail;
		}

		/**
		 * @return a table cell: OK (or the message) in green on a pass, the message in the check's
		 *         level colour on a failure.
		 */
		public String htmlCell()
		{
			// Outcome is an inner class, so level() here is the level of the check that produced
			// this outcome.
			String colour = passed ? "green" : level();
			String text = passed ? (message.isEmpty() ? "OK" : message) : (message.isEmpty() ? "FAIL" : message);
			StringBuilder sb = new StringBuilder();
			sb.append("<td");
			if (detail != null)
				sb.append(" title=\"").append(escape(detail)).append('"');
			sb.append("><span style=\"color:").append(colour).append("\">").append(escape(text)).append("</span></td>");
			return sb.toString();
		}
	}

	static String escape(String s)
	{
		// The ampersand is replaced first, so the entities added after it are not escaped a second
		// time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
