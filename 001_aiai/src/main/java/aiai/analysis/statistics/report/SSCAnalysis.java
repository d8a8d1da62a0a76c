/*
 * Estimates how many distinct positions a game can reach. It plays uniformly random games for a
 * configured time and counts positions whose hash has not been seen before. doCalculations splits
 * the run into 100 equal time buckets and sums the new positions found in each. It then extends
 * the tail as a geometric series from the ratio of the last bucket to the first, and writes the
 * estimate, its log10, a confidence score, the sample count and a histogram path into config.
 * complexityPara and results later read those same keys, and updateRequired asks for a run only
 * while no SSC key is stored.
 */
package aiai.analysis.statistics.report;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.Colours;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import search.WorkerListener;

/**
 * Stats to determine state space complexity
 */
public final class SSCAnalysis extends BaseGameStat {
    /**
     * Config keys shared by doCalculations, which writes them, and by complexityPara and results,
     * which read them.
     */
    private static final String SSC = "ssc";
    private static final String SSC_LOG10 = "sscLog10";
    private static final String SSC_ACCURACY = "sscAccuracy";
    private static final String SSC_HISTOGRAM = "sscHistogram";
    private static final String SSC_SIZE = "sscSampleSize";
    /**
     * Holds the sampling run length in seconds.
     */
    private static final String DURATION = "stateSpaceEstimationDuration";

    /**
     * Upper bound on the last-to-first bucket ratio for which the tail is extended. Above it the
     * estimate is rejected: a ratio of 0.95 stores no SSC and a confidence of 0.
     */
    private static final double MIN_CONFIDENCE = 0.90;  // Geometric series accuracy

    /**
     * Caps each random game at this many recorded actions, so a game that never reaches a terminal
     * state still ends.
     */
    private static final int MAX_GAME_LENGTH = 1000; // Prevent infinite games
    /**
     * Number of equal time slices the sampling run is divided into; it is also the number of
     * histogram columns.
     */
    private static final int BUCKET_COUNT = 100;


    public SSCAnalysis(final DomainWrapper dw, final GameReport parent) throws IOException, JSONParserException {
        super(dw, parent);
    }

    /*-------------------------------------------------------------------------------------------------------------------------------*/
    /* Base class implementation */

    @Override
    public void htmlTableOfContents(final StringBuilder sb) {
        // The anchor must match the id given to the heading in complexityPara.
        sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_ssc\">State Space Complexity</a></li>\n");
    }

    @Override
    public void paragraph(final StringBuilder report) {
        complexityPara(report);
    }

    /*-------------------------------------------------------------------------------------------------------------------------------*/
    /* Output */

    private void complexityPara(final StringBuilder report) {
        report.append("<div class=\"section\">\n");

        report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_ssc\">State Space Complexity</h2>\n");

        // The histogram path stored by doCalculations is passed through relativeFilename before it
        // is used as the image source.
        final Object hist = config.get(SSC_HISTOGRAM);
        if (hist != null) {
            final String relPath = relativeFilename(hist.toString());
            report.append("<p><img src=\"").append(relPath).append("\"></p>\n");
            report.append("<p class=\"footnote\">% new positions/bucket</p>\n");
        }

        report.append("<table class = \"compact_report\">\n");

        // Each row is written only when its key holds a value. An unreliable run stores null for
        // SSC and its log, so only the sample count and a confidence of 0 appear.
        final Long ssc = (Long) config.get(SSC);
        if (ssc != null) {
            report.append("<tr>");
            report.append("<th>State Space Complexity</th>");
            report.append("<td>").append(ssc).append("</td>");
            report.append("<td class=\"footnote\">&nbsp;</td>");
            report.append("</tr>\n");
        }

        final Double branching = (Double) config.get(SSC_LOG10);
        if (branching != null) {
            report.append("<tr>");
            report.append("<th>State Space Complexity (log 10)</th>");
            report.append("<td>").append(Definitions.twodp.format(branching.doubleValue())).append("</td>");
            report.append("<td class=\"footnote\">&nbsp</td>");
            report.append("</tr>\n");
        }

        final Long sampleSize = (Long) config.get(SSC_SIZE);
        if (sampleSize != null) {
            report.append("<tr>");
            report.append("<th>Samples</th>");
            report.append("<td>").append(sampleSize).append("</td>");
            report.append("<td class=\"footnote\">&nbsp;</td>");
            report.append("</tr>\n");
        }

        final Double accuracy = (Double) config.get(SSC_ACCURACY);
        if (accuracy != null) {
            report.append("<tr>");
            report.append("<th>Confidence</th>");
            report.append("<td>").append(Definitions.twodp.format(accuracy.doubleValue())).append("</td>");
            report.append("<td class=\"footnote\">0: totally unreliable, 100: perfect</td>");
            report.append("</tr>\n");
        }

        report.append("</table>\n");

        // Accuracy is absent when doCalculations returned early because the initial state could
        // not be hashed, or when nothing has been calculated yet.
        if (accuracy == null) {
            report.append("<p>Not enough data for an accurate prediction, or game does not support hashing</p>\n");
        }
        report.append("<p class=\"footnote\">State space complexity (where present) is an estimate of the number of distinct game" +
                " tree reachable through actual play. Over a series of random games, Ai Ai checks each position to see if it is new," +
                " or a repeat of a previous position and keeps a total for each game. As the number of games increase, the quantity" +
                " of new positions seen per game decreases. These games are then partitioned into a number of buckets, and if certain" +
                " conditions are met, Ai Ai treats the number in each bucket as the start of a strictly decreasing geometric sequence" +
                " and sums it to estimate the total state space." +
                "  The accuracy is calculated as 1-[end bucket count]/[starting bucklet count]</p>\n");

        report.append("</div>\n\n");
    }

    /*-------------------------------------------------------------------------------------------------------------------------------*/
    /* Analysis method implementations */

    @Override
    protected boolean updateRequired() {
        // Only a missing SSC key triggers a run, so changing DURATION alone does not recompute a
        // stored estimate. A run that stopped because hashing is unsupported leaves the key
        // missing, so it is tried again next time.
        if (!config.containsKey(SSC)) {
            return true;
        }
        return false;
    }

    @Override
    protected List<String> results() {
        final List<String> results = new ArrayList<>();
        // Values stored as null or never stored are exported as empty cells.
        results.add(formatOrEmpty(config.get(SSC)));
        results.add(formatOrEmpty(config.get(SSC_ACCURACY)));
        results.add(formatOrEmpty(config.get(SSC_SIZE)));
        return results;
    }

    /**
     * Values that are not numbers, null included, become an empty string. Numbers, whole ones
     * included, are formatted with Definitions.twodp.
     */
    private static String formatOrEmpty(final Object value) {
        return value instanceof Number ? Definitions.twodp.format(((Number) value).doubleValue()) : "";
    }

    @Override
    protected List<String> headers() {
        final List<String> headers = new ArrayList<>();
        headers.add("SSC");
        headers.add("Accuracy");
        headers.add("Samples");
        return headers;
    }

    @Override
    public Map<String, Object> params() {
        final HashMap<String, Object> params = new HashMap<>();
        // Must stay a Long, because doCalculations casts it back with (Long).
        params.put(DURATION, 10 * 60L); // 10 minutes
        return params;
    }

    @Override
    public void setParams(final Map<String, Object> params) {
        // Copies every supplied entry into config, not only DURATION.
        this.config.putAll(params);
    }

    @Override
    protected void doCalculations(final WorkerListener listener) {

        // A missing or non-Long duration throws here, before any work starts or any progress is
        // reported.
        final int duration = ((Long) config.get(DURATION)).intValue();

        // We need to hash the starting state; if it's not possible don't create a null set.
        if (!DomainUtils.isHashSafe(dw.initialState())) {
            System.out.println("Hashing not supported!");
            return;
        }

        listener.startWork(duration);
        listener.reportProgress("State Space Complexity Estimate");

        // Hashes of every position seen across all sampled games; a game's new positions are the
        // growth in this set's size.
        final Set<Long> visitedS = new HashSet<>();
        final ThreadLocalRandom r = ThreadLocalRandom.current();
        // Per bucket, these hold the total new positions, the number of games, and the summed
        // per-game fraction of moves that reached new positions.
        final long[] bucket = new long[BUCKET_COUNT];
        final int[] count = new int[BUCKET_COUNT];
        final double[] meanBucket = new double[BUCKET_COUNT];

        // Milliseconds per bucket. With the default 600 s run, 1000*600/100 = 6000 ms, so games
        // started in the first 6 s fall in bucket 0.
        final double timePerBucket = 1000.0 * duration / (double) BUCKET_COUNT;
        final long start = System.currentTimeMillis();
        int sampleCount = 0;
        // The bucket index is recomputed from elapsed time after each game, and the loop ends once
        // elapsed time reaches the full duration (index 100). A game that runs longer than one
        // slice makes the index skip buckets, and those buckets keep zero games.
        for (int idx = 0; idx < bucket.length; idx = (int) ((System.currentTimeMillis() - start) / timePerBucket)) {
            final Domain dom = dw.newInstance();

            // Play a random game, counting the positions not seen before
            final int oldSetSizeS = visitedS.size();
            // Each action's resulting position is hashed; the starting position itself is never
            // added to the set.
            while (!dom.isTerminal() && dom.historyCount() < MAX_GAME_LENGTH) {
                final int n = r.nextInt(dom.numActions());
                dom.applyNthAction(n);
                visitedS.add(dom.hash());
            }
            final int changeS = visitedS.size() - oldSetSizeS;

            bucket[idx] += changeS;
            count[idx]++;
            sampleCount = sampleCount + 1;
            // Fraction of this game's moves that reached new positions; 30 new positions in a
            // 120-move game gives 0.25.
            final double ratio = changeS / (double) dom.historyCount();
            meanBucket[idx] += ratio;
            listener.reportProgress((int) ((System.currentTimeMillis() - start) / 1000));
        }

        config.put(SSC_SIZE, (long) sampleCount);

        // Starts at 1, so the estimate is one more than the positions counted in the buckets and
        // is never 0, which keeps log10 finite.
        long sum = 1;
        for (int i = 0; i < BUCKET_COUNT; i++) {
            sum += bucket[i];
        }

        System.out.println(Arrays.toString(bucket));
        System.out.println(Arrays.toString(count));

        // Used as the common ratio of the geometric tail. If bucket 0 is empty while the last
        // bucket is not, the ratio is infinite and falls into the unreliable branch.
        final double meanRatio = bucket[bucket.length - 1] / (double) bucket[0];
        // No new positions appeared in the final time slice, so the sampled total is taken as
        // complete with full confidence.
        if (bucket[bucket.length - 1] == 0) {
            config.put(SSC, sum);
            config.put(SSC_LOG10, Math.log10(sum));
            config.put(SSC_ACCURACY, 100d); // Perfect
        } else {
            if (meanRatio <= MIN_CONFIDENCE) {
                // Replaces the last bucket's count with the sum of an infinite geometric series
                // starting at it. With bucket[0]=1000 and bucket[99]=200 the ratio is 0.2, so 200
                // becomes 200/0.8 = 250. The compound += truncates the double result to a long.
                sum -= bucket[bucket.length - 1];
                sum += bucket[bucket.length - 1] / (1 - meanRatio);
                config.put(SSC, sum);
                config.put(SSC_LOG10, Math.log10(sum));
                // Confidence is 100 times (1 - ratio); the 0.2 example gives 80.
                final double confidence = 100d - 100 * meanRatio;
                config.put(SSC_ACCURACY, confidence);

            } else {
                // The decline is too slow to extend, so SSC and its log are stored as null and
                // confidence as 0.
                config.put(SSC, null);
                config.put(SSC_LOG10, null);
                config.put(SSC_ACCURACY, 0d); // Unreliable/insignificant
            }
        }

        try {
            // Each entry is the per-bucket mean of the new-position fraction, as a percentage. A
            // bucket that received no games divides 0 by 0 here, giving NaN.
            final double[] percentages = new double[BUCKET_COUNT];
            for (int i = 0; i < percentages.length; i++) {
                percentages[i] = 100 * meanBucket[i] / (double) count[i];
            }
            final File lengthFile = saveLengthHistogram(percentages);
            config.put(SSC_HISTOGRAM, lengthFile.toString());
        } catch (final IOException e) {
            // A failed image write is only printed; the SSC values already stored are kept and the
            // histogram key is left unchanged.
            e.printStackTrace();
        }
        listener.endWork("State Space Complexity Estimate complete");
    }

    private static BufferedImage lengthHistogram(final int w, final int h, final double[] percentages) {
        // The vertical scale is fixed at 100 percent whatever the data, so bar heights can be
        // compared between games.
        final int maxCount = 100;  // Always use 100%

        // Integer division happens before conversion to double, so a width of 850 gives a margin
        // of 8, not 8.5.
        final double m = w / 100; // Margin
        final double length = percentages.length;
        // Columns are at least one pixel wide, and the image width is rebuilt from the column
        // width. For w=800: m=8, colWidth=(800-16)/100=7.84, width 784, image width 800.
        final double colWidth = Math.max(1, (w - m - m) / length);
        final double width = colWidth * length;
        final double colHeight = (h - m - m) / (double) maxCount;
        final double height = colHeight * (double) maxCount;

        final BufferedImage bi = new BufferedImage((int) (width + m + m), (int) (height + m + m), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = bi.createGraphics();

        g2d.setColor(Colours.SILVER.getColour());
        g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());

        g2d.setColor(Colours.BLACK.getColour());

        for (int midx = 0; midx < length; midx++) {
            final int x1 = (int) (m + colWidth * midx);
            // Bars rise from the bottom margin and are at least one pixel tall, so a bucket with 0
            // percent still shows a line.
            final int y1 = (int) (bi.getHeight() - m - (int) Math.max(1, percentages[midx] * colHeight));
            g2d.fillRect(x1, y1, (int) colWidth, (int) Math.max(1, percentages[midx] * colHeight));
        }
        g2d.dispose();
        return bi;
    }

    private File saveLengthHistogram(final double[] percentages) throws IOException {
        final BufferedImage bi = lengthHistogram(parent.histogramWidth, parent.histogramHeight, percentages);
        final File folder = reportFile.getParentFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The name comes only from the sanitised domain name, so each run overwrites the previous
        // histogram for that game.
        final File imgFile = new File(folder, FileUtils.sanitiseFileName(dw.domain().name()) + "_ssc_histogram.png");
        ImageIO.write(bi, "png", imgFile);
        return imgFile;
    }

    /*-------------------------------------------------------------------------------------------------------------------------------*/

    @Override
    public boolean isGameConsumer() {
        return false;
    }
}
