/*
 * Static text helpers for search output: compact iteration counts, a percentage view of integer
 * search values, and a dump of a domain's state and actions.
 */
package search.util;

import aiai.core.Definitions;
import aiai.core.domain.Domain;

public class Formatting
{
    private static final int GB =    1024*1024*1024; // 1 GB
    private static final int MB =         1024*1024; // 1 MB
    private static final int KB =              1024;

    /**
     * Uses binary units and truncating division, so 1,500,000 becomes "1M" and 1023 stays "1023".
     */
    public static String itsDescription(int its)
    {
        if (its >= GB)
        {
            return its/GB + "G";
        }
        else if (its >= MB)
        {
            return its/MB + "M";
        }
        else if (its >= KB)
        {
            return its/KB + "K";
        }
        return "" + its;
    }

    public static String abValueDescription(int value)
    {
        StringBuilder description = new StringBuilder();

        double mc = 0;

        // Values at or beyond plus or minus (GB-1) saturate at plus or minus 1, which also means
        // -value is never taken of Integer.MIN_VALUE in the negative branch.
        if (value <= -(GB-1))
        {
            mc = -1.0;
        }
        else if (value >= (GB-1))
        {
            mc = 1.0;
        }
        else if (value > 0)
        {
            // Scale to between 0 and 1!  Use log scale
            mc = Math.log10(value)/Math.log10(GB-1);
        }
        else if (value < 0)
        {
            // Scale to between 0 and -1!  Use log scale
            mc = -Math.log10(-value)/Math.log10(GB-1);
        }

        // mc in [-1, 1] maps to 0% to 100%; for example 32768 = 2^15 gives about 15/30 = 0.5 on
        // the log scale and so 75.00%, while both 0 and 1 give 50.00%.
        description.append(Definitions.twodp.format((50.0 * (1.0+mc))));
        description.append('%');

        return description.toString();
    }

    public static String domainStateString(Domain domain)
    {
        StringBuilder sb = new StringBuilder();
        // Any exception stops the dump, and the text gathered so far is returned.
        try {
            sb.append(domain.name()).append(" ").append(domain.getInitialStateDescription()).append("\n");
            
            sb.append("\nActions: {");
            for (int m = 0; m < domain.numActions(); m++)
            {
                sb.append(domain.actionDescription(m)).append(",");
            }
            sb.append("}\n");
        }
        catch(Exception e) { }
        return sb.toString();
    }

    public static void debugDomain(Domain domain)
    {
        System.out.println("######## Failed to complete  pass - returning random move ########");
        System.out.println(domainStateString(domain));
    }
}
