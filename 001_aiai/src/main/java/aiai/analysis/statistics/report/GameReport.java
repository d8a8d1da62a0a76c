/*
 * Builds one game domain's HTML reports, HTML table rows and CSV rows by handing each piece to a
 * fixed, ordered list of statistic objects; a second list is used only for single-statistic
 * reports. Each statistic receives this report when constructed and shares its settings and its
 * game log, which is loaded lazily and validated. The usual call order is setParams, then
 * calculate or calculateSingle, then report or reportSingle. If the log holds fewer than the
 * minimum number of games, the report plays new games in parallel with a search engine and reloads
 * the log before the statistics that consume games run.
 */
package aiai.analysis.statistics.report;

import aiai.analysis.Play;
import aiai.analysis.utility.Formatting;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.logging.Fields;
import aiai.core.logging.GameLogger;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.WorkerListener;

/**
 * The package-private fields below hold tuned settings; the statistic classes in this package,
 * built with a reference to this report, can read them directly.
 */
public class GameReport
{
    // Parameters we use for the report:
    private static final String NUM_THREADS = "numThreads";
    /**
     * Each key is used both in the defaults map from params() and in the lookups in setParams(),
     * so renaming a key changes both.
     */
    private static final String RANDOM_START = "randomMovesAtStart";
    private static final String MIN_SEARCH_TIME = "minSearchTime";
    private static final String MAX_SEARCH_TIME = "maxSearchTime";
    private static final String MIN_ACCEPTABLE_GAMES = "minAcceptableGames";
    private static final String IMAGE_WIDTH = "imageWidth";
    private static final String IMAGE_HEIGHT = "imageHeight";
    private static final String HIST_WIDTH = "histogramWidth";
    private static final String HIST_HEIGHT = "histogramHeight";

    /**
     * Order matters: the table of contents, report sections, table cells and CSV cells all follow
     * this order, so headers and rows stay aligned.
     */
    private final GameStat[] orderedStats;
    /**
     * These are set up and calculated only through the *Single methods and setParams; report(),
     * tableRow() and the CSV methods never visit them.
     */
    private final GameStat[] singlesOnly;
    
    final DomainWrapper dw;
    final File reportFile;
    
    // Loaded from the default log file:
    private List<Map<Fields, Object>> loglines = null;

    /**
     * Synchronized so the first caller loads and validates the log exactly once, even when called
     * from several threads. On any exception the list becomes empty, and callers then treat the
     * game count as zero.
     */
    public synchronized List<Map<Fields, Object>> getLoglines()
    {
        if (loglines == null)
        {
            // Do this the first time it is needed:
            try
            {
                // The field is assigned before validate runs. If validate throws, the catch
                // replaces the field with an empty list.
                loglines = GameLogger.readDefaultLog(dw);
                // Validation also sets representativeGame as a side effect, which is why
                // getRepresentativeGame calls this method first.
                validate(loglines);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                loglines = new ArrayList<>();
            }
        }
        return loglines;
    }
    
    /**
     * Removes games that have no moves or cannot be replayed, and picks the game
     * whose length is closest to the mean as the representative game.
     */
    private void validate(List<Map<Fields, Object>> allLines)
    {
        // Walking backwards lets remove(idx) run without shifting the entries that have not been
        // visited yet.
        int sumMoves = 0;
        for (int idx = allLines.size()-1; idx>=0; idx--)
        {
            Map<Fields, Object> gameInfo = allLines.get(idx);
            int[] history = (int[]) gameInfo.get(Fields.Moves);
            // Games with no move list, or an empty one, are dropped before any replay is tried.
            if (history == null || history.length == 0)
            {
                allLines.remove(idx);
                continue;
            }
            try
            {
                // Replays the game from its seed to check that every stored move is legal. A
                // missing seed fails the unboxing here, and that game is removed as well.
                long seed = (Long) gameInfo.get(Fields.Seed);
                Domain dom = dw.newInstance(seed);
                for (int move : history)
                    dom.applyNthAction(move);
            }
            catch (Exception e)
            {
                allLines.remove(idx);
                continue;
            }
            // Only games that survive are counted, so the mean below uses the filtered list.
            sumMoves += history.length;
        }
        
        // With no valid games, representativeGame keeps whatever value it had before, which is
        // null on the first load.
        if (allLines.size() == 0)
            return;
        
        // Example: lengths 10, 20 and 40 give a mean of 23.33.
        double meanLength = (double)sumMoves / allLines.size();
        // Starting from 0 means the first game visited wins if its length is under twice the mean.
        // Continuing the example from the end: 40 (distance 16.67 beats 23.33), then 20 (3.33
        // beats 16.67), and 10 does not beat 3.33, so the 20-move game is chosen.
        int rLength = 0;
        for (int idx = allLines.size()-1; idx>=0; idx--)
        {
            Map<Fields, Object> gameInfo = allLines.get(idx);
            int[] history = (int[]) gameInfo.get(Fields.Moves);
            // The strict less-than means that, on a tie, the game with the higher index is kept,
            // because it is visited first.
            if (Math.abs(meanLength - history.length) < Math.abs(meanLength - rLength))
            {
                representativeGame = gameInfo;
                rLength = history.length;
            }
        }
    }
    
    private Map<Fields, Object> representativeGame;

    int numThreads;
    int randomMovesAtStart; // tuneable parameter in options.
    
    /**
     * Minimum log size that calculate and calculateSingle top the log up to; setParams replaces
     * this value.
     */
    private int minAcceptableGames = 1000; // tuneable parameter for minimum number of games we use for reports
    
    // Width and height for images in the generated report files.
    int imageWidth;
    int imageHeight;
    
    // Width and height for large histogram images in the generated report files.
    // This is used if there are a large number of similar elements to display in a histogram.
    int histogramWidth;
    int histogramHeight;
    
    // Minimum and maximum search times to use. We use a random value within these bounds to add tiny amount of noise.
    private double minSearchTime;
    /**
     * Used as the origin and bound of ThreadLocalRandom.nextDouble, so minSearchTime must be
     * strictly less than maxSearchTime, or that call throws.
     */
    private double maxSearchTime;

    // ------------------------------------------------------------------------------------------------
    
    /**
     * Constructor
     */
    public GameReport(DomainWrapper dw) throws Exception
    {
        this.dw = dw;
        // The sanitised domain name is used for the folder and file names, both here and in
        // reportSingle.
        String domName = FileUtils.sanitiseFileName(dw.domain().name());
        
        // Create a folder to store the report(s) in:
        String baseFolder = FileUtils.getAppLocation();
        File base = new File(baseFolder);
        File folder = new File(base, "analysis/reports/" + domName +"/");
        if (!folder.exists())
            folder.mkdirs();
        
        // Would be the main report file for that game:
        reportFile = new File(folder, domName + ".html");

        // Every statistic gets this report so it can use the shared log, the representative game
        // and the image sizes.
        orderedStats = new GameStat[] {
                    new InferredInfo(dw, this), 
                    new GeekInfo(dw, this), 
                    new KolmogorovComplexityInfo(dw, this), 
                    new PlayoutComplexityInfo(dw, this),
                    new SSCAnalysis(dw, this), 
                    new Performance(dw, this),
                    new MirrorInfo(dw, this),
                    new HeuristicsInfo(dw, this),
                    new BiasInfo(dw, this),
                    new UCTSkillChains(dw, this), 
                    new UCTOutcomeChains(dw, this, true), 
                    new HistoricGamesAnalysis(dw, this),
                    new OwnerCountInfo(dw, this), 
                    new ActionsPerTurnInfo(dw, this),
                    new ActionInstanceAnalysis(dw, this),
                    new TemperatureInfo(dw, this),
                    new SwapMap(dw, this),
                    new OpeningsInfo(dw, this),
                    new ShortestGameInfo(dw, this),
                    new PuzzleInfo(dw, this)
        };
        
        // These for single specific reports we don't want on the full report.
        singlesOnly = new GameStat[]
                {
                    new UCTOutcomeChainsSingle(dw, this),
                    new QualityInfo(dw, this),
                    new ChessLineSolver(dw, this),
                    new UCTStrategyChains(dw, this),
                    new DoublingUCTStrength(dw, this),
                    new DoublingUCTStrength2(dw, this)
        };
    }
    
    // ------------------------------------------------------------------------------------------------
    
    /**
     * 
     * @return A File reference to the generated report file.
     * @throws IOException
     */
    public File report() throws IOException
    {
        // Parts are added in order: head with title and stylesheet, heading, description,
        // timestamp with game count, table of contents, then the sections.
        StringBuilder sb = new StringBuilder(16000);
        sb.append("<!DOCTYPE html lang=\"en\">\n");
        sb.append("<html>\n");

        sb.append("<header>\n");
        sb.append("<meta charset=\"UTF-8\">\n");
        sb.append("<title>").append("Full Report for ").append(dw.domain().name())
            .append(" by ").append(author()).append("</title>\n");
        sb.append(Formatting.styleSheet());
        sb.append("</header>\n");
        
        sb.append("<body>\n");
        sb.append("<h1>").append("Full Report for ").append(dw.domain().name())
            .append(" by ").append(author()).append("</h1>\n");

        // Stick in description
        sb.append("<p class=\"description\">").append(description()).append("</p>\n");
        
        // Stick in timestamp
        sb.append("<p class=\"description\">\n").append("Generated at ").append(DateFormat.getInstance().format(new Date()))
            .append(" from ").append(getLoglines().size()).append(" logged games.").append("</p>\n");
        
        // The table of contents is written before the sections and from the same orderedStats
        // order, so its entries line up with the paragraphs.
        toc(sb);
        
        body(sb);
       
        sb.append("\n</body>\n");
        sb.append("</html>");
        
        String result = sb.toString();
        List<String> list = new ArrayList<>();
        list.add(result);
        // Files.write with a list of lines writes UTF-8 and creates or truncates the file, so each
        // run overwrites the previous report.
        Files.write(reportFile.toPath(), list);

        return reportFile;
    }
    
    // ............................................................................................
    private void body(StringBuilder sb)
    {
        // A statistic that throws while writing is logged and skipped, so the rest of the report
        // is still produced; any partial output it appended stays.
        for (GameStat stat : orderedStats) 
        {
            try
            {
                System.out.println("Writing paragraphs for "+stat.getClass().getSimpleName());
                stat.paragraph(sb);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // ............................................................................................
    private void toc(StringBuilder sb)
    {
        sb.append("<nav role=\"doc-toc\" id=\"toc\" class=\"section\">\n");
        sb.append("<h2>Table of Contents</h2>\n");
        sb.append("<ul>\n");
        // Failures are handled per statistic, as in body.
        for (GameStat stat : orderedStats)
        {
            try 
            {
                System.out.println("Writing TOC for "+stat.getClass().getSimpleName());
                stat.htmlTableOfContents(sb);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        sb.append("</ul>\n");
        sb.append("</nav>\n");
    }

    // ............................................................................................
    /**
     * Find the author of the game
     */
    private String author()
    {
        // Returns an empty string when the domain config has no author entry, so the title still
        // reads "by " with nothing after it.
        return JSONUtilities.findString(dw.domConfig(), "author", "");
    }

    // ............................................................................................
    /**
     * Find the description for the game
     */
    private String description()
    {
        return JSONUtilities.findString(dw.domConfig(), "description", "");
    }

    // ............................................................................................
    /**
     * @return One row of a table summarizing the report for this game.
     */
    public String tableRow()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<tr>");
        sb.append("<th>").append(dw.domain().name()).append("</th>");
        // Each statistic appends its own cells, so the column count depends on those
        // implementations matching tableHeaders.
        for (GameStat stat : orderedStats)
            stat.tableCells(sb);
        sb.append("</tr>\n");
        return sb.toString();
    }
    
    // ............................................................................................
    /**
     * @return A header row for a table of summary stats about the game.
     */
    public String tableHeaders()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<tr>");
        sb.append("<th>").append("Game").append("</th>");
        for (GameStat stat : orderedStats)
            stat.tableHeaders(sb);
        sb.append("</tr>\n");
        return sb.toString();
    }
    
    // ............................................................................................
    /**
     * @return One row of a table summarizing the report for this game in csv format.
     */
    public String csvRow()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(dw.domain().name());
        // No separator is added here; any commas between cells come from each statistic's
        // csvCells.
        for (GameStat stat : orderedStats)
            stat.csvCells(sb);
        return sb.toString();
    }
    
    // ............................................................................................
    /**
     * @return A header row for a table of summary stats about the game in csv format.
     */
    public String csvHeaders()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Game");
        for (GameStat stat : orderedStats)
            stat.csvHeaders(sb);
        return sb.toString();
    }

    // ............................................................................................  
    /**
     * Have each of the statistics do their calculations.
     * @param forceUpdate If true, then calculate even if the result is already stored.
     */
    public void calculate(WorkerListener listener, boolean forceUpdate)
    {
        // Calculate the statistics that don't need games first:
        for (GameStat stat : orderedStats) 
        {
            // Phase one runs statistics that do not need games, before any games are played.
            // Throwable is caught so that one failure, even an Error, does not stop the others.
            if (!stat.isGameConsumer())
            {
                try
                {
                    System.out.println("Calculating "+stat.getClass().getSimpleName());
                    listener.reportProgress("Calculating "+stat.getClass().getSimpleName());
                    stat.calculate(listener, forceUpdate);
                    listener.reportProgress("Finished "+stat.getClass().getSimpleName());
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // Do we need to create some new games?
        if (getLoglines().size() < minAcceptableGames)
        {
            // Tops the log up to minAcceptableGames; this happens only between the two phases, so
            // game-consuming statistics see the refreshed log.
            createNewGames(listener);
        }
        
        // Now do the stats that require games:
        for (GameStat stat : orderedStats) 
        {
            // Phase two runs the statistics that read the game log, under the same per-statistic
            // failure handling.
            if (stat.isGameConsumer())
            {
                try
                {
                    System.out.println("Calculating "+stat.getClass().getSimpleName());
                    listener.reportProgress("Calculating "+stat.getClass().getSimpleName());

                    stat.calculate(listener, forceUpdate);

                    listener.reportProgress("Finished "+stat.getClass().getSimpleName());

                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // .........................................................................
    class Job
    {
        
    }
    
    /**
     * Plays enough new games to reach the minimum number of acceptable games,
     * then reloads the game log.
     * @param listener
     */
    private void createNewGames(WorkerListener listener)
    {
        // Example: with 1000 required games and 640 valid logged games, 360 new games are played.
        int quantity = minAcceptableGames - getLoglines().size();
        
        if (quantity <= 0)
            return;
        
        // Here we use AlphaBeta or UCT to create transcripts that we can use for these tests.
        System.out.println("Playing "+quantity+" games");
        listener.startWork(quantity);
        listener.reportProgress("Playing "+quantity+" games");

        List<Job> pool = new ArrayList<>();
        
        for (int i = 0; i < quantity; i++)
        {
            pool.add(new Job());
        }

        // Atomic because the action runs on several threads at once; each finished game reports
        // the running count to the listener.
        AtomicInteger tick = new AtomicInteger();
        Consumer<Job> action = (Job job) -> 
        {
            // Each job builds its own search instance, so no search state is shared between
            // threads. Domains that offer a heuristic use alpha-beta; the rest use the UCT-based
            // search.
            Search s = dw.domain().isHeuristic() ? new AlphaBeta() : new GUCT();
            Map<String, Object> params = s.defaults();
            // Each game gets its own random time limit; with the defaults, a game might search for
            // 0.57 seconds per move, somewhere in [0.1, 1.0).
            double randomSearchTime = calcSearchTime();
            params.put("maxSearchSecs", randomSearchTime);
            params.put("quietMode", Boolean.TRUE);
            s.init(params);
            
            // Starts a fresh domain instance with randomMovesAtStart opening moves, which makes
            // the games differ. The log is re-read below to pick up the result.
            Play.play(s, randomMovesAtStart, dw.newInstance());
            
            listener.reportProgress(tick.incrementAndGet());
        };
        
        // A positive numThreads runs the parallel stream inside a dedicated ForkJoinPool of that
        // size, because a parallel stream started from a pool task uses that pool. Zero or less,
        // for example the params() default of 2/2-1 = 0 on a two-core machine, falls back to the
        // common pool.
        if (numThreads > 0)
        {
            // get() blocks until every job has finished, so the log reload below runs only after
            // all games are played.
            ForkJoinPool myPool = new ForkJoinPool(numThreads); 
            try
            {
                myPool.submit(() -> 
                       {
                           pool.parallelStream().forEach(action);
                       }
                   ).get();
            } 
            catch (InterruptedException | ExecutionException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Uses the common ForkJoinPool, whose size the JVM sets.
            pool.parallelStream().forEach(action);
        }
        
        try
        {

            // Read the returned log files so that they are available in memory:
            getLoglines().clear();
            // getLoglines() is called first so the list exists, then its contents are replaced in
            // place, so references already handed out see the new games.
            getLoglines().addAll(GameLogger.readDefaultLog(dw));
            // Revalidation removes unplayable games again and picks the representative game from
            // the full new set.
            validate(loglines);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // ............................................................................
    double calcSearchTime()
    {
        // Origin inclusive, bound exclusive; shared by every game-playing job and safe across
        // threads through ThreadLocalRandom.
        return ThreadLocalRandom.current().nextDouble(minSearchTime, maxSearchTime);
    }

    // ............................................................................
    /** 
     * @return An object whose keys are parameters relevant to the statistics and
     * whose values are the default values.
    */
    public Map<String,Object> params()
    {
        Map<String, Object> params = new HashMap<>();
        
        // Example: 8 processors give 8/2-1 = 3 threads.
        params.put(NUM_THREADS, Runtime.getRuntime().availableProcessors() / 2 - 1);
        params.put(MIN_ACCEPTABLE_GAMES, 1000);

        params.put(RANDOM_START, 4);
        params.put(MIN_SEARCH_TIME, 0.1);
        params.put(MAX_SEARCH_TIME, 1.0);
      
        params.put(IMAGE_WIDTH, 800);
        params.put(IMAGE_HEIGHT, 600);
        params.put(HIST_WIDTH, 1200);
        params.put(HIST_HEIGHT, 300);
        
        // Get and add the parameters from the children:
        for (GameStat stat : orderedStats)
        {
            Map<String, Object> statParams = stat.params();
            if (statParams != null && statParams.size() > 0)
            {
                // Statistic parameters are merged in list order, so a key that appears twice keeps
                // the value from the later statistic and can replace a report default.
                params.putAll(statParams);
            }
        }
        
        return params;
    }
    
    // ............................................................................
    /**
     * @param params are overlaid on this statistics' default values.
     */
    public void setParams(Map<String,Object> params)
    {
        // Any key missing from params falls back to the literal default. Note that numThreads
        // falls back to 0 here, which selects the common pool, rather than the processor-based
        // value from params().
        numThreads          = JSONUtilities.findInt(params, NUM_THREADS, 0);
        randomMovesAtStart  = JSONUtilities.findInt(params, RANDOM_START, 4);
        // Replaces the field initialiser of 1000, which only applies until this runs.
        minAcceptableGames  = JSONUtilities.findInt(params, MIN_ACCEPTABLE_GAMES, 1000);
        minSearchTime       = JSONUtilities.findDouble(params, MIN_SEARCH_TIME, 0.1);
        maxSearchTime       = JSONUtilities.findDouble(params, MAX_SEARCH_TIME, 1.0);
        imageWidth          = JSONUtilities.findInt(params, IMAGE_WIDTH, 800);
        imageHeight         = JSONUtilities.findInt(params, IMAGE_HEIGHT, 600);
        histogramWidth      = JSONUtilities.findInt(params, HIST_WIDTH, 1200);
        histogramHeight     = JSONUtilities.findInt(params, HIST_HEIGHT, 300);
        
        // The same map goes to both lists, so each statistic picks out its own keys.
        for (GameStat stat : orderedStats)
         {
             stat.setParams(params);
         }
        for (GameStat stat : singlesOnly)
        {
            stat.setParams(params);
        }
    }

    public void calculateSingle(WorkerListener listener, String className, boolean useHistory) throws FileNotFoundException
    {
        // Find out whether the requested statistic needs games:
        boolean gameConsumer = false;
        // Only orderedStats is checked here; a name found only in singlesOnly leaves gameConsumer
        // false, so no games are played for it.
        for (GameStat stat : orderedStats)
        {
            String simpleName = stat.getClass().getSimpleName();
            if (simpleName.equals(className))
            {
                gameConsumer = stat.isGameConsumer();
            }
        }
        
        // Do we need to create some new games?
        if (gameConsumer && getLoglines().size() < minAcceptableGames)
        {
            // Makes sure there are enough games before a game-consuming statistic runs, just as
            // calculate does.
            createNewGames(listener);
        }
        
        // Matching uses the simple class name, and every statistic whose name matches runs with
        // forced recalculation. If the name matches nothing, the method does nothing.
        for (GameStat stat : orderedStats)
        {
            String simpleName = stat.getClass().getSimpleName();
            if (simpleName.equals(className))
            {
                if (useHistory)
                    stat.setSingleHistory(dw);
                stat.calculate(listener, true);
            }
        }
        // Single-only statistics get the same per-name treatment. Neither loop catches exceptions,
        // so a failure propagates to the caller.
        for (GameStat stat : singlesOnly) 
        {
            String simpleName = stat.getClass().getSimpleName();
            if (simpleName.equals(className))
            {
                if (useHistory)
                    stat.setSingleHistory(dw);
                stat.calculate(listener, true);
            }
        }
    }

    /**
     * Returns only the named statistic's parameters, plus the game-playing defaults when that
     * statistic consumes games; an unknown name gives an empty map.
     */
    public Map<String, Object> paramsSingle(String className)
    {
        Map<String, Object> params = new HashMap<>();
        
        // Get and add the parameters from the child statistic:
        boolean gameConsumer = false;
        for (GameStat stat : orderedStats)
        {
            String simpleName = stat.getClass().getSimpleName();
            if (simpleName.equals(className))
            {
                Map<String, Object> statParams = stat.params();
                if (statParams != null && statParams.size() > 0)
                {
                    params.putAll(statParams);
                }
                gameConsumer = stat.isGameConsumer();
            }
        }
        for (GameStat stat : singlesOnly) 
        {
            String simpleName = stat.getClass().getSimpleName();
            if (simpleName.equals(className))
            {
                Map<String, Object> statParams = stat.params();
                if (statParams != null && statParams.size() > 0)
                {
                    params.putAll(statParams);
                }
                gameConsumer = stat.isGameConsumer();
            }
        }
        // These are put after the statistic's own parameters, so they replace any statistic value
        // stored under the same key.
        if (gameConsumer)
        {
          params.put(NUM_THREADS, Runtime.getRuntime().availableProcessors() / 2 - 1);
          params.put(MIN_ACCEPTABLE_GAMES, 1000);

          params.put(RANDOM_START, 4);
          params.put(MIN_SEARCH_TIME, 0.1);
          params.put(MAX_SEARCH_TIME, 1.0);
        }

        return params;
    }

    /**
     * Builds the same head and description as report() but without the table of contents or
     * timestamp, then writes only the paragraph of each statistic whose simple name matches
     * className.
     */
    public File reportSingle(String className) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html lang=\"en\">");
        sb.append("<html>");

        sb.append("<header>");
        sb.append("<meta charset=\"UTF-8\">");
        sb.append("<title>").append(className).append(" Report for ").append(dw.domain().name())
            .append(" by ").append(author()).append("</title>");
        sb.append(Formatting.styleSheet());
        sb.append("</header>");
        
        sb.append("<body>");
        sb.append("<h1>").append(className).append(" Report for ").append(dw.domain().name())
            .append(" by ").append(author()).append("</h1>");

        // description
        sb.append("<p class=\"description\">").append(description()).append("</p>");

        // Both lists are searched. Exceptions from paragraph are not caught here, so a failing
        // statistic means no file is written.
        for (GameStat stat : orderedStats)
        {
            String simpleName = stat.getClass().getSimpleName();
            if (simpleName.equals(className))
            {
                stat.paragraph(sb);
            }
        }
        for (GameStat stat : singlesOnly) 
        {
            String simpleName = stat.getClass().getSimpleName();
            if (simpleName.equals(className))
            {
                stat.paragraph(sb);
            }
        }
       
        sb.append("</body>");
        sb.append("</html>");
        
        String result = sb.toString();
        List<String> list = new ArrayList<>();
        list.add(result);
        
        // The single report file sits next to the main report for that game:
        String domName = FileUtils.sanitiseFileName(dw.domain().name());
        String baseFolder = FileUtils.getAppLocation();
        File base = new File(baseFolder);
        File folder = new File(base, "analysis/reports/" + domName +"/");
        if (!folder.exists())
            folder.mkdirs();
        
        // Example: domain "Go" and class "QualityInfo" give Go_QualityInfo.html in the same folder
        // as the full report, overwritten on each run.
        File singeReport = new File(folder, domName +"_"+FileUtils.sanitiseFileName(className)+".html");
        Files.write(singeReport.toPath(), list);
        return singeReport;
    }

    /**
     * Calling getLoglines first triggers loading and validation if they have not happened yet; the
     * result is null when no valid game was found.
     */
    public Map<Fields, Object> getRepresentativeGame()
    {
        getLoglines();
        return representativeGame;
    }
}
