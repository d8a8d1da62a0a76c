package aiai.analysis.genetic;

import aiai.core.domain.DomainWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the tunable genes of a game: the numeric entries of the "heuristics" block of its
 * configuration.
 */
final class Utils
{
    static final String HEURISTICS = "heuristics";

    private Utils()
    {
        // Static helpers only.
    }

    /**
     * @return the heuristics block of the configuration, or null if there is none.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> heuristics(Map<String, Object> config)
    {
        // Only a map under this key counts. Any other value is treated as no heuristics.
        Object o = config.get(HEURISTICS);
        return (o instanceof Map) ? (Map<String, Object>) o : null;
    }

    /**
     * @return the names of the numeric heuristics, sorted, so every genome of a game lists its
     *         genes in the same order.
     */
    static List<String> getGenome(DomainWrapper dw)
    {
        List<String> names = new ArrayList<>();
        Map<String, Object> h = heuristics(dw.domConfig());
        if (h == null)
            throw new IllegalArgumentException("No heuristics found for " + dw.domain().name());
        for (Map.Entry<String, Object> e : h.entrySet())
        {
            // Only numeric entries become genes. Strings, flags and nested blocks are left out.
            if (e.getValue() instanceof Number)
                names.add(e.getKey());
        }
        // Sorting fixes each gene's position regardless of the map's iteration order.
        Collections.sort(names);
        return names;
    }

    /**
     * @return the current value of each numeric heuristic, as text.
     */
    static Map<String, String> getGenes(DomainWrapper dw)
    {
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, Object> h = heuristics(dw.domConfig());
        // Unlike getGenome, a missing block gives an empty map, not an exception. Every gene then
        // reads as 0 in the Genome constructor.
        if (h == null)
            return values;
        for (Map.Entry<String, Object> e : h.entrySet())
        {
            if (e.getValue() instanceof Number)
                values.put(e.getKey(), e.getValue().toString());
        }
        return values;
    }
}
