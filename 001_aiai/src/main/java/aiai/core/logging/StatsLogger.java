/*
 * Keeps a running per-domain statistics file in JSON: addToStats reads any existing map for the
 * domain, folds in one Stats record and rewrites the whole file, while readStats and getMean read
 * it back. Every value addToStats records goes through addOrUpdate, which keeps the latest value
 * beside a running total and a count, so getMean can later derive an average as total divided by
 * count. Per-AI values sit in nested maps keyed by AI name. One static lock serialises the
 * read-modify-write in addToStats within a JVM.
 */
package aiai.core.logging;

import aiai.core.domain.Domain;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class StatsLogger
{

    public    static final String   SECS = "secs";
    public    static final String   ITS = "its";
    public    static final String   PLAYOUT_TIME = "playoutTime";
    public    static final String   STATE_SPACE_ESTIMATE = "stateSpaceEstimate";
    public    static final String   ACTION_COUNT = "actionCount";
    public    static final String   GAME_LENGTH = "gameLength";
    public    static final String   HASH_MISSES = "hashMisses";
    public    static final String   HASH_EFFICIENCY = "hashEfficiency";

    /**
     * Plain holder for one run's figures; addToStats reads index i of sumIts, sumSecs, samples,
     * records, requests and misses for every non-null entry of aiNames, so each of those arrays
     * must be at least as long as aiNames.
     */
    public static class Stats
    {
        public       int      gameLength = 0;
        public       int      actionCount = 0;
        public       double   gameTreeComplexityEstimate = 0;
        public       long     playoutTime;
        public       String[] aiNames;
        public       long[]   sumIts;
        public       double[] sumSecs;
        public       int[]    tableSize;
        public       long[]   misses;
        public       long[]   requests;
        public       long[]   records;
        public       int[]    samples;

    }

    /**
     * Resolves analysis/stats under the application location, creating missing folders, and names
     * the file after the domain plus "_size_default.dat" passed through sanitiseFileName, so each
     * domain maps to one file.
     */
    private static File getLogFile(final Domain dom)
    {
        final String baseFolder = FileUtils.getAppLocation();
        File base = new File(baseFolder);
        final File folder = new File(base, "analysis/stats");
        if (!folder.exists())
        {
            folder.mkdirs();
        }

        final StringBuilder name = new StringBuilder();
        name.append(dom.name()).append("_size_default").append(".dat");

        return new File(folder, FileUtils.sanitiseFileName(name.toString()));
    }

    /**
     * Guards addToStats so two callers cannot both read the same old file and overwrite each
     * other's additions.
     */
    private static final Object LOCK = new Object();

    public static void addToStats(final Domain dom,
                                  final Stats stats) throws IOException
    {
        synchronized (LOCK)
        {
            final File log = getLogFile(dom);

            Map<String, Object> jsonStats = null;

            // A missing or unreadable file leaves jsonStats null, so the run starts from a fresh
            // map and the rewrite below replaces whatever was there.
            try
            {
                jsonStats = readStats(dom);
            }
            catch (Exception e)
            {
                // Just ignore, we'll write a new file instead
                System.out.println("Writing stats to new file; " + e.getMessage());
            }

            if (jsonStats == null)
            {
                jsonStats = new HashMap<>();
            }

            addOrUpdate(jsonStats, GAME_LENGTH, stats.gameLength);
            addOrUpdate(jsonStats, ACTION_COUNT, stats.actionCount);
            addOrUpdate(jsonStats, STATE_SPACE_ESTIMATE, stats.gameTreeComplexityEstimate);

            for (int i = 0; i < stats.aiNames.length; i++)
            {
                if (stats.aiNames[i] != null)
                {
                    Map<String, Object> ai;
                    if (jsonStats.containsKey(stats.aiNames[i]))
                    {
                        // An existing entry under the AI name is taken to be the nested map
                        // written by an earlier run.
                        ai = (Map<String, Object>)jsonStats.get(stats.aiNames[i]);
                    }
                    else
                    {
                        ai = new HashMap<>();
                    }

                    addOrUpdate(ai, ITS, stats.sumIts[i]);
                    addOrUpdate(ai, SECS, stats.sumSecs[i]);

                    // Hash ratios are recorded only when samples were taken; both divide by
                    // requests, and hits are counted as requests minus records, e.g. 100 requests,
                    // 40 records and 10 misses give efficiency 0.6 and misses 0.1.
                    if (stats.samples[i] > 0)
                    {
                        final long recordCount = stats.records[i];
                        final long hitCount = stats.requests[i] - recordCount;
                        final long missCount = stats.misses[i];
                        addOrUpdate(ai, HASH_MISSES, ((double) missCount) / stats.requests[i]);
                        addOrUpdate(ai, HASH_EFFICIENCY, ((double) hitCount) / stats.requests[i]);
                    }

                    jsonStats.put(stats.aiNames[i], ai);
                }
            }

            // Divided by 1e9, so a nanosecond count of 2,500,000,000 is stored as 2.5.
            addOrUpdate(jsonStats, PLAYOUT_TIME, stats.playoutTime / 1000000000.0);

            final String result = JSONUtilities.objectToString(jsonStats);

            // PrintWriter on a File truncates it, so the merged map fully replaces the old
            // content.
            try (PrintWriter out = new PrintWriter(log)) {
                out.print(result);
                out.flush();
            }
        }
    }

    /**
     * Derives two sibling keys by capitalising the base key's first letter: for "its" they are
     * "totalIts" and "#Its". With #Its 2, totalIts 300 and a value of 150, the map ends with #Its
     * 3, totalIts 450 and its 150, the latest value overwriting the previous one. The key must be
     * non-empty or substring throws.
     */
    private static void addOrUpdate(final Map<String, Object> json, final String key, final long value)
    {
        String totKey = "total" + key.substring(0, 1).toUpperCase() + key.substring(1);
        String countKey = "#" + key.substring(0, 1).toUpperCase() + key.substring(1);

        final long count = JSONUtilities.findLong(json, countKey, 0) + 1;
        json.put(countKey, count);

        final long total = JSONUtilities.findLong(json, totKey, 0) + value;
        json.put(totKey, total);

        json.put(key, value);
    }

    /**
     * Same bookkeeping as the long overload, but the total is summed as a double and the count is
     * read as an int and stored back as a long.
     */
    private static void addOrUpdate(final Map<String, Object> json, final String key, final double value)
    {
        String totKey = "total" + key.substring(0, 1).toUpperCase() + key.substring(1);
        String countKey = "#" + key.substring(0, 1).toUpperCase() + key.substring(1);

        final int count = JSONUtilities.findInt(json, countKey, 0) + 1;
        json.put(countKey, (long) count);

        final double total = JSONUtilities.findDouble(json, totKey, 0) + value;
        json.put(totKey, total);

        json.put(key, value);
    }

    /**
     * Returns an empty map when the loaded text is null or empty; otherwise parse errors
     * propagate, and addToStats catches them.
     */
    public static Map<String, Object> readStats(final Domain dom) throws Exception
    {
        final File log = getLogFile(dom);

        final String mglDefinitionString = FileUtils.loadResFile(log.toString());

        if (mglDefinitionString == null || mglDefinitionString.isEmpty())
        {
            return new HashMap<>();
        }

        return JSONUtilities.stringToMap(mglDefinitionString);
    }

    /**
     * Reads the total and count written by addOrUpdate and returns their quotient; SECS and
     * STATE_SPACE_ESTIMATE totals are read as doubles, other keys as longs. totalSecs 6.0 with
     * #Secs 3 gives 2.0, and when both keys are absent the defaults give 0 / 1 = 0.
     */
    public static double getMean(final Object stats, final String key)
    {
        String totKey = "total" + key.substring(0, 1).toUpperCase() + key.substring(1);
        String countKey = "#" + key.substring(0, 1).toUpperCase() + key.substring(1);

        double mean;
        switch (key)
        {
            case SECS:
            case STATE_SPACE_ESTIMATE:
            {
                final long count = JSONUtilities.findLong(stats, countKey, 1);
                final double total = JSONUtilities.findDouble(stats, totKey, 0);
                mean = (count == 0) ? 0 : total / count;
                break;
            }
            default:
            {
                final long count = JSONUtilities.findLong(stats, countKey, 1);
                final long total = JSONUtilities.findLong(stats, totKey, 0);
                mean = (count == 0) ? 0 : ((double) total) / count;
                break;
            }
        }

        return mean;
    }
}
