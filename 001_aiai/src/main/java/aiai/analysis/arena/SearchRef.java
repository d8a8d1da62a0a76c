package aiai.analysis.arena;

import java.util.Map;

/**
 * A search to enter in the arena: its class name, its configuration and the label it is shown
 * under.
 */
public class SearchRef
{
    public final String searchName;
    public final Map<String, Object> searchConfig;
    public final String description;

    public SearchRef(String searchName, Map<String, Object> searchConfig, String description)
    {
        this.searchName = searchName;
        this.searchConfig = searchConfig;
        this.description = description;
    }

    /**
     * toString returns the label, so anything that shows the ref as a string shows its description
     * and not the class name.
     */
    @Override
    public String toString()
    {
        return description;
    }
}
