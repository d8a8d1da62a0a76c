package aiai.analysis.treeview;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the search tree views: how much of the tree to show and how to draw it. The user's
 * settings (stored under "searchVisualiserSettings") are laid over the defaults.
 */
public class SearchParams
{
    private static final String MAX_DEPTH = "maxDepth";
    private static final String MAX_CHILDREN = "maxNodesPerLevel";
    private static final String MIN_CHILDREN = "minChildrenPerNode";
    private static final String BY_VISITS = "sortByVisits";
    private static final String MARK_OWNER_BY_LEVEL = "markOwnerByLevel";
    private static final String MARK_OWNER_BY_NODE = "markOwnerByNode";
    private static final String MAX_WIDTH = "maxNodeWidth";
    private static final String MIN_WIDTH = "minNodeWidth";
    private static final String BACKGROUND = "background";

    /** Number of levels shown, the root included. */
    public final int maxDepth;
    /** Most nodes shown on one level. */
    public final int maxChildren;
    /** Fewest children shown under a node that has any. */
    public final int minChildren;
    /** Rank children by visits rather than by score. */
    public final boolean byVisits;
    /** Shade each level in the colour of the player who moves there. */
    public final boolean markOwnerByLevel;
    /** Frame each node in the colour of its owner. */
    public final boolean markOwnerByNode;
    /** Widest and narrowest node, in pixels. */
    public final int maxWidth;
    public final int minWidth;
    /** Size of the view, in pixels. */
    public final int viewWidth;
    public final int viewHeight;
    private final Color background;

    public SearchParams(Map<String, Object> userSettings, int w, int h)
    {
        Map<String, Object> s = settings(userSettings);
        // Clamped to at least 1 so the root level is always shown; a stored 0 or a negative value
        // gives 1.
        maxDepth = Math.max(1, intValue(s, MAX_DEPTH));
        maxChildren = Math.max(1, intValue(s, MAX_CHILDREN));
        // Zero is allowed here, unlike the other counts.
        minChildren = Math.max(0, intValue(s, MIN_CHILDREN));
        byVisits = boolValue(s, BY_VISITS);
        markOwnerByLevel = boolValue(s, MARK_OWNER_BY_LEVEL);
        markOwnerByNode = boolValue(s, MARK_OWNER_BY_NODE);
        maxWidth = Math.max(1, intValue(s, MAX_WIDTH));
        // Kept between 1 and maxWidth, so the narrowest node is never wider than the widest. For
        // example, maxWidth 80 with a stored 100 gives 80, and a stored -5 gives 1.
        minWidth = Math.max(1, Math.min(maxWidth, intValue(s, MIN_WIDTH)));
        viewWidth = w;
        viewHeight = h;
        // Text that cannot be read as a colour gives white, not an exception.
        background = colour(s.get(BACKGROUND));
    }

    /**
     * @param stored the user's saved settings, may be null
     * @return a new map of every setting: the defaults with the stored values laid over them
     */
    public static Map<String, Object> settings(Map<String, Object> stored)
    {
        Map<String, Object> s = new HashMap<>();
        s.put(MAX_DEPTH, 5);
        s.put(MAX_CHILDREN, 32);
        s.put(MIN_CHILDREN, 1);
        s.put(BY_VISITS, Boolean.TRUE);
        s.put(MARK_OWNER_BY_LEVEL, Boolean.FALSE);
        s.put(MARK_OWNER_BY_NODE, Boolean.FALSE);
        s.put(MAX_WIDTH, 80);
        s.put(MIN_WIDTH, 24);
        s.put(BACKGROUND, "#FFFFFF");
        if (stored != null)
        {
            for (Map.Entry<String, Object> e : stored.entrySet())
            {
                // Only known keys are taken, and nulls are skipped. Every key therefore keeps a
                // non-null value, which intValue and boolValue depend on when they call toString.
                if (s.containsKey(e.getKey()) && e.getValue() != null)
                    s.put(e.getKey(), e.getValue());
            }
        }
        return s;
    }

    public Color bgColour()
    {
        return background;
    }

    private static int intValue(Map<String, Object> s, String key)
    {
        Object o = s.get(key);
        if (o instanceof Number)
            return ((Number) o).intValue();
        // A stored string such as " 7 " gives 7, but non-numeric text throws NumberFormatException
        // out of the constructor. A Number such as 3.9 is truncated to 3.
        return Integer.parseInt(o.toString().trim());
    }

    private static boolean boolValue(Map<String, Object> s, String key)
    {
        Object o = s.get(key);
        // Any string other than "true", in any case, reads as false; it is never an error.
        return (o instanceof Boolean) ? (Boolean) o : Boolean.parseBoolean(o.toString().trim());
    }

    private static Color colour(Object o)
    {
        try
        {
            // Accepts forms such as "#FFFFFF" or "0xFFFFFF"; other text throws
            // NumberFormatException, which is caught below.
            return Color.decode(o.toString().trim());
        }
        catch (RuntimeException e)
        {
            return Color.WHITE;
        }
    }
}
