/*
 * Names the king escape rules and parses option text case-insensitively, falling back to CORNER
 * for unmatched or null text.
 */
package game.tafl;

/**
 * King escape condition
 */

public enum EscapeCondition
{
    CORNER,
    EDGE,
    COPENHAGEN;
    
    public static EscapeCondition toEscapeCondition(final String option)
    {
    	if ("CORNER".equalsIgnoreCase(option))
    		return CORNER;
    	else if ("EDGE".equalsIgnoreCase(option))
    		return EDGE;
    	else if ("COPENHAGEN".equalsIgnoreCase(option))
    		return COPENHAGEN;
    	else
    		return CORNER;
    }
}
