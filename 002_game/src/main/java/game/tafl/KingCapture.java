/*
 * Names the king capture methods and parses option text case-insensitively, returning TRAP when
 * nothing matches, including null.
 */
package game.tafl;

/**
 * Methods of king capture
 */


public enum KingCapture
{
	TRAP,
	CUSTODY,
	HISTORIC;

    public static KingCapture toKingCapture(final String option)
    {
    	if ("TRAP".equalsIgnoreCase(option))
    		return TRAP;
    	else if ("CUSTODY".equalsIgnoreCase(option))
    		return CUSTODY;
    	else if ("HISTORIC".equalsIgnoreCase(option))
    		return HISTORIC;
    	else
    		return TRAP;
    }
}
