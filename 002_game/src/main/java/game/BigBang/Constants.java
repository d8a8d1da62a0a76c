/*
 * Holds the board size (12 by 9), the move-priority bases, the neutron and proton codes N and P,
 * and the two player ids.
 */
package game.BigBang;

/**
 * Constants for the BigBang game.
 *
 */
public final class Constants
{
	private Constants()
	{
	}

	public static final int COLS = 12;
	public static final int ROWS = 9;

	public static final int BB_PRIORITY_HIGH = -1000;
	public static final int BB_PRIORITY_DONT_CARE = 0;
	public static final int BB_PRIORITY_LOW = 1000;

	public static final int P = 1;
	public static final int N = 0;

	/**
	 * Players are 1 and 2, so XOR with 3 turns one into the other.
	 */
	public static final int MATTER = 1;
	public static final int ANTIMATTER = 2;
}
