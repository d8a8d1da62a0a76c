/*
 * Loads a numbered series of CSV files that share a filename prefix, one file per generation, and
 * renders their contents as images. The constructor calls loadFile for indices 0, 1, 2… until a
 * file is missing. Each file becomes a list of rows, each row a map from column name to number,
 * and the row with the highest "total" is kept separately as that generation's best. Run settings
 * are parsed from underscore-separated tokens of the given filename. The drawing methods fold
 * values into GraphRow statistics and hand them to rowsToGraph or scatterGraph, all sharing the
 * first file's header and a hue chosen at random per instance.
 */
package aiai.analysis.genetic;

import aiai.core.Definitions;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RawData
{
    /**
     * Keys into the parameters map; each is filled only when a matching filename token is found.
     * The two boolean settings are stored as 1 or 0.
     */
    public static final String P_POOL_SIZE = "PoolSize";
    public static final String P_MUTATION_RATE = "MutationRate";
    public static final String P_DEPTH = "SearchDepth";
    public static final String P_TIME = "SearchTime";
    public static final String P_RANDOM = "#RandomStartingMoves";
    public static final String P_ROUNDS = "#RoundsPerMatch";
    private static final String P_WHOLE_GENES = "Breeding:WholeGenesOnly";
    private static final String P_INCLUDE_ORIGINAL = "InitialPool:IncludeCurrent";

    /**
     * Column names taken from the first file loaded; stays null if no file was found, so geneNames
     * and every plot need at least one loaded file.
     */
    private String[] headers;
    /**
     * One entry per loaded file, in index order; entry i lines up with bestPerPool entry i.
     */
    final List<List<Map<String, Number>>> pools = new ArrayList<>();
    /**
     * Highest-total row of each file, or null for a file whose rows have no "total" column.
     */
    final List<Map<String, Number>> bestPerPool = new ArrayList<>();
    final Map<String, Number> parameters = new HashMap<>();

    /**
     * Bookkeeping columns excluded wherever the code iterates over genes; every other header
     * column is treated as a gene and plotted on a 0..255 scale.
     */
    private static final Set<String> NOT_GENES = Stream.of("total", "rawTotal", "cumulativeMeanDepths", "cumulativeGameLengths", "numTests").
                                                       collect(Collectors.toSet());

    /**
     * Everything before the last underscore is the prefix, e.g. "run_sz20_7.csv" gives prefix
     * "run_sz20" and loads run_sz20_0.csv, run_sz20_1.csv and so on. A name without an underscore
     * makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public RawData(final String filename) throws IOException
    {
        final String prefix = filename.substring(0, filename.lastIndexOf('_'));

        boolean found = true;
        int count = 0;
        this.headers = null;

        while (found)
        {
            // Loading stops at the first missing index, so a gap ends the series and later files
            // are never read.
            found = loadFile(prefix + "_" + count + ".csv");
            count++;
        }

        final String[] parts = filename.split("_");
        // Only the last nine tokens are examined. The first character picks the setting and the
        // rest is parsed as its value; tokens starting with any other character, such as the
        // trailing "7.csv", are ignored. An empty token throws at charAt(0).
        for (int i = Math.max(0, parts.length - 9); i < parts.length; i++)
        {
            switch (parts[i].charAt(0))
            {
                // Flag tokens: a 'T' as second character stores 1, anything else stores 0, e.g.
                // "cT" gives 1 and "cF" gives 0.
                case 'c': this.parameters.put(P_INCLUDE_ORIGINAL, parts[i].startsWith("T", 1) ? 1 : 0); break;
                case 'd': this.parameters.put(P_DEPTH, Integer.valueOf(parts[i].substring(1))); break;
                // The value starts after the first two characters, so the token needs a
                // two-character prefix before the number.
                case 'm': this.parameters.put(P_MUTATION_RATE, Double.valueOf(parts[i].substring(2))); break;
                case 'n': this.parameters.put(P_ROUNDS, Integer.valueOf(parts[i].substring(1))); break;
                case 'r': this.parameters.put(P_RANDOM, Integer.valueOf(parts[i].substring(1))); break;
                case 's':
                    // "sz" means pool size; any other 's' token is read as the search time, also
                    // after two prefix characters.
                    if (parts[i].startsWith("sz")) this.parameters.put(P_POOL_SIZE, Integer.valueOf(parts[i].substring(2)));
                    else this.parameters.put(P_TIME, Double.valueOf(parts[i].substring(2)));
                    break;
                case 'w': this.parameters.put(P_WHOLE_GENES, parts[i].startsWith("T", 1) ? 1 : 0); break;
            }
        }
    }

    /**
     * Returns false without touching pools when the file does not exist. Otherwise it parses every
     * row and appends one pool and one best entry, keeping both lists the same length. An empty
     * file makes readLine return null and split throw NullPointerException; a malformed number
     * throws NumberFormatException.
     */
    boolean loadFile(final String filename) throws IOException
    {
        final File f = new File(filename);
        if (!f.exists())
        {
            System.out.println("Can't find " + filename);
            return false;
        }

        System.out.println("Loading " + filename);

        try (final FileReader fr = new FileReader(f);
             final BufferedReader in = new BufferedReader(fr))
        {
            String line;
            // Starts below any total and compares strictly, so the first genome with a total
            // becomes the best and ties keep the earlier one.
            double bestTotal = Double.NEGATIVE_INFINITY;
            Map<String, Number> best = null;

            line = in.readLine();
            // Rows of this file are parsed with its own header even when a later file's header
            // differs from the stored one.
            final String[] header = line.split(",");

            // Only the first loaded file sets headers; the plots and geneNames rely on it for
            // every generation.
            if (this.headers == null)
            {
                System.out.println("Setting headers to " + Arrays.toString(header));
                this.headers = header;
            }

            final List<Map<String, Number>> genomes = new ArrayList<>();

            while ((line = in.readLine()) != null)
            {
                final Map<String, Number> map = new HashMap<>();
                final String[] data = line.split(",");
                // Stops at the shorter of header and row, so a short row leaves later columns
                // absent from its map and a long row's extra cells are dropped.
                for (int i = 0; i < header.length && i < data.length; i++)
                {
                    switch (header[i])
                    {
                        case "total":
                        {
                            final double d = Double.parseDouble(data[i].trim());
                            if (d > bestTotal)
                            {
                                bestTotal = d;
                                best = map;
                            }

                            // The same text is parsed twice: once as a primitive for the best
                            // comparison and once as the boxed value stored.
                            map.put(header[i], Double.valueOf(data[i].trim()));
                            break;
                        }
                        case "rawTotal":
                        {
                            map.put(header[i], Double.valueOf(data[i].trim()));
                            break;
                        }
                        case "cumulativeMeanDepths":
                        {
                            map.put(header[i], Double.valueOf(data[i].trim()));
                            break;
                        }
                        case "cumulativeGameLengths":
                        {
                            map.put(header[i], Double.valueOf(data[i].trim()));
                            break;
                        }

                        default:
                        {
                            // Every column not listed above, "numTests" included, must hold an
                            // integer.
                            map.put(header[i], Integer.valueOf(data[i].trim()));
                            break;
                        }
                    }
                }

                genomes.add(map);
            }

            this.pools.add(genomes);
            this.bestPerPool.add(best);
        }

        return true;
    }

    /**
     * Returns gene column names in header order, skipping the NOT_GENES columns.
     */
    public List<String> geneNames()
    {
        final List<String> results = new ArrayList<>();
        for (final String s : this.headers)
            if (!NOT_GENES.contains(s))
                results.add(s);

        return results;
    }

    /**
     * Equals the count of files loaded, since each successful loadFile adds exactly one pool.
     */
    public int numGenerations()
    {
        return this.pools.size();
    }

    /**
     * Accumulates integer samples for one plotted row. fix derives the mean, the population
     * standard deviation as sqrt(E[x²] − mean²), and a band of mean ± 1.96 sd clipped to 0..255.
     * Example: samples 100 and 110 give sum 210, sumsq 22100, mean 105, variance 11050 − 11025 =
     * 25, sd 5, band 95.2 to 114.8. With no samples the mean is NaN. best is never set here;
     * callers assign it.
     */
    class GraphRow
    {
        String label;
        double best;
        double mean;
        double ub, lb;
        int sum, sumsq, count;
        List<Integer> raw = new ArrayList<>();
        void add(final int v) { this.sum += v; this.sumsq += v * v; this.count++; this.raw.add(Integer.valueOf(v)); }
        void fix()
        {
            this.mean = (double) this.sum / (double) this.count;
            final double sd = Math.sqrt((double) this.sumsq / (double) this.count - this.mean * this.mean);
            ub = Math.min(mean + 1.96 * sd, 255);
            lb = Math.max(mean - 1.96 * sd, 0);
        }
    }

    /**
     * Hue drawn once per instance, so colours change between objects but stay consistent across
     * one object's plots; the second colour's hue is shifted by Definitions.PHI and wrapped into
     * 0..1.
     */
    private final float startHue = ThreadLocalRandom.current().nextFloat();
    private final Color c1exact = new Color(Color.HSBtoRGB(startHue, 1f, 0.8f));
    private final Color c1spread = new Color(Color.HSBtoRGB(startHue, 0.3f, 1f));
    private final Color c2exact = new Color(Color.HSBtoRGB((float) (startHue +  Definitions.PHI) % 1, 1f, 0.8f));
    /**
     * Draws one horizontal band per row: the confidence range as a pale box, the mean as a disc,
     * each raw sample as a small circle, and the best value as a second-colour disc joined to the
     * previous row's best. Values 0..255 map linearly onto the area right of the labels.
     */
    private BufferedImage rowsToGraph(final int graphWidth, final int graphHeight, final Collection<GraphRow> rows)
    {
        final BufferedImage results = new BufferedImage(graphWidth, graphHeight, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = results.createGraphics();

        g2d.setColor(Colours.WHITE.getColour());
        g2d.fillRect(0, 0, graphWidth, graphHeight);

        g2d.setColor(Colours.BLACK.getColour());
        g2d.drawRect(0, 0, graphWidth, graphHeight);

        // Two extra row heights are reserved below the rows for the axis and its numbers, e.g.
        // height 600 with 4 rows gives 100 pixels per row.
        final int htPerRow = graphHeight / (rows.size() + 2);
        Font f = null;
        for (final GraphRow r : rows)
        {
            // The placeholder "mean=255, best=255" sizes the font for the widest numbers; keeping
            // the smallest fit across labels gives all labels one font that fits each of them.
            final Font temp = FontUtilities.bestFontForLinearText(r.label + ", mean=255, best=255", graphWidth / 4, htPerRow);
            if (f == null || (f.getSize2D() > temp.getSize2D()))
                f = temp;
        }

        int maxLabelWidth = 0;
        int count = 0;

        //Labels
        for (final GraphRow r : rows)
        {
            final String text = r.label + ", mean=" + (int) r.mean + ", best=" + (int) r.best;
            final BufferedImage l = ImageProcessing.trim(FontUtilities.createWrappedTextImage(text, f, Colours.BLACK.getColour(), graphWidth / 4, htPerRow));
            maxLabelWidth = Math.max(maxLabelWidth, l.getWidth());
            g2d.drawImage(l, 10, count * htPerRow + (htPerRow - l.getHeight()) / 2, null);
            count++;
        }

        // A 20-pixel gap follows the widest label; the vertical axis sits 5 pixels left of where
        // plotting starts.
        maxLabelWidth += 20;
        //Axis Lines
        g2d.setColor(Colours.BLACK.getColour());
        // One row height below the last band; the axis line is drawn at h − 5 and the tick numbers
        // start at h.
        final int h = htPerRow * (rows.size() + 1);
        g2d.drawLine(maxLabelWidth, h - 5, graphWidth, h - 5);
        g2d.drawLine(maxLabelWidth - 5, 0, maxLabelWidth - 5, graphHeight);

        for (int i = 0; i <= 250; i += 25)
        {
            final BufferedImage l = ImageProcessing.trim(FontUtilities.createWrappedTextImage(Integer.toString(i), f, Colours.BLACK.getColour(), htPerRow * 4, htPerRow));
            // Ticks use the same mapping as the data, e.g. plot width 800 right of the labels puts
            // 255 at the right edge and 127 about 398 pixels in.
            g2d.drawImage(l, maxLabelWidth + i * (graphWidth - maxLabelWidth) / 255 - l.getWidth() / 2, h, null);
        }

        count = 0;
        for (final GraphRow r : rows)
        {
            g2d.setColor(c1spread);
            g2d.fillRect(maxLabelWidth + (int) (r.lb * (graphWidth - maxLabelWidth) / 255.0), htPerRow * count,
                         (int) ((r.ub - r.lb) * (graphWidth - maxLabelWidth) / 255.0), htPerRow);

            g2d.setColor(Colours.BLACK.getColour());
            g2d.drawRect(maxLabelWidth + (int) (r.lb * (graphWidth - maxLabelWidth) / 255.0), htPerRow * count,
                         (int) ((r.ub - r.lb) * (graphWidth - maxLabelWidth) / 255.0), htPerRow);

            g2d.setColor(c1exact);
            g2d.fillOval(maxLabelWidth + (int) (r.mean * (graphWidth - maxLabelWidth) / 255.0) - htPerRow / 2, htPerRow * count, htPerRow, htPerRow);

            g2d.setColor(Colours.BLACK.getColour());
            for (final int v : r.raw)
                g2d.drawOval(maxLabelWidth + v * (graphWidth - maxLabelWidth) / 255 - htPerRow / 4, htPerRow * count + ThreadLocalRandom.current().nextInt(htPerRow / 2), htPerRow / 2, htPerRow / 2);
            count++;
        }

        g2d.setColor(Colours.BLACK.getColour());
        count = 0;
        int lastX = -1;
        for (final GraphRow r : rows)
        {
            // Joins the centre of the previous row to the centre of this one at their best values;
            // the lines are drawn before the best discs so the discs cover their ends.
            final int nextX = maxLabelWidth + (int) (r.best * (graphWidth - maxLabelWidth) / 255.0);
            if (lastX >= 0)
                g2d.drawLine(lastX, htPerRow * count - htPerRow / 2, nextX, htPerRow * count + htPerRow / 2);
            lastX = nextX;
            count++;
        }

        count = 0;
        for (final GraphRow r : rows)
        {
            g2d.setColor(c2exact);
            g2d.fillOval(maxLabelWidth + (int) (r.best * (graphWidth - maxLabelWidth) / 255.0) - htPerRow / 2, htPerRow * count, htPerRow, htPerRow);
            g2d.setColor(Colours.BLACK.getColour());
            g2d.drawOval(maxLabelWidth + (int) (r.best * (graphWidth - maxLabelWidth) / 255.0) - htPerRow / 2, htPerRow * count, htPerRow, htPerRow);
            count++;
        }

        return results;
    }

    /**
     * Draws a grid with one column per generation and one row per gene. Each circle is coloured by
     * the mean (red rises and blue falls with it) and its diameter is the band width scaled to the
     * column width, e.g. band 51 with a 200-pixel column gives 51·200/255 = 40. Only mean, lb and
     * ub are read. The list must be non-empty, and a mean outside 0..255 makes the Color
     * constructor throw.
     */
    private BufferedImage scatterGraph(final int graphWidth, final int graphHeight, final List<List<GraphRow>> all2d)
    {
        final BufferedImage results = new BufferedImage(graphWidth, graphHeight, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = results.createGraphics();

        g2d.setColor(Colours.WHITE.getColour());
        g2d.fillRect(0, 0, graphWidth, graphHeight);

        g2d.setColor(Colours.BLACK.getColour());
        g2d.drawRect(0, 0, graphWidth, graphHeight);

        final int htPerRow = graphHeight / (all2d.get(0).size() + 2);
        Font f = null;
        // The font fit runs over every header, including the non-gene columns that are not drawn.
        for (final String s : this.headers)
        {
            final Font temp = FontUtilities.bestFontForLinearText(s, graphWidth / 4, htPerRow);
            if (f == null || (f.getSize2D() > temp.getSize2D()))
                f = temp;
        }

        int maxLabelWidth = 0;
        int count = 0;

        //Labels
        for (final String s : this.headers)
        {
            if (!NOT_GENES.contains(s))
            {
                final BufferedImage l = ImageProcessing.trim(FontUtilities.createWrappedTextImage(s, f, Colours.BLACK.getColour(), graphWidth / 4, htPerRow));
                maxLabelWidth = Math.max(maxLabelWidth, l.getWidth());
                g2d.drawImage(l, 10, count * htPerRow + (htPerRow - l.getHeight()) / 2, null);
                count++;
            }
        }

        maxLabelWidth += 20;
        //Axis Lines
        g2d.setColor(Colours.BLACK.getColour());
        final int h = htPerRow * (all2d.get(0).size() + 1);
        g2d.drawLine(maxLabelWidth, h - 5, graphWidth, h - 5);
        g2d.drawLine(maxLabelWidth - 5, 0, maxLabelWidth - 5, graphHeight);

        for (int i = 0; i < all2d.size(); i++)
        {
            final BufferedImage l = ImageProcessing.trim(FontUtilities.createWrappedTextImage(Integer.toString(i), f, Colours.BLACK.getColour(), htPerRow * 4, htPerRow));
            // Generation numbers sit at each column's left edge, while the circles are centred
            // half a column to the right.
            g2d.drawImage(l, maxLabelWidth + i * (graphWidth - maxLabelWidth) / all2d.size() - l.getWidth() / 2, h, null);
        }

        int c = 0;
        for (final List<GraphRow> col : all2d)
        {
            int r = 0;
            for (final GraphRow spot : col)
            {
                g2d.setColor(new Color((int) spot.mean, 0, 255 - (int) spot.mean));

                final int y = htPerRow * r + htPerRow / 2;
                final int x = (int) (maxLabelWidth + (c + 0.5) * (graphWidth - maxLabelWidth) / all2d.size());

                final int d = (int) ((spot.ub - spot.lb) * (graphWidth - maxLabelWidth) / all2d.size() / 255.0);
                g2d.fillOval(x - d / 2, y - d / 2, d, d);
                r++;
            }
            c++;
        }
        return results;
    }

    /**
     * Plots each gene's value in every generation's best row as a coloured polyline, 255 at the
     * top and 0 at htPerRow, with the gene names as a colour legend under the axis.
     */
    public BufferedImage plotBest(final int graphWidth, final int graphHeight)
    {
        final BufferedImage results = new BufferedImage(graphWidth, graphHeight, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = results.createGraphics();

        g2d.setColor(Colours.WHITE.getColour());
        g2d.fillRect(0, 0, graphWidth, graphHeight);

        g2d.setColor(Colours.BLACK.getColour());
        g2d.drawRect(0, 0, graphWidth, graphHeight);

        final Map<String, Color> cmap = new HashMap<>();
        int count = 0;
        for (final String s : this.headers)
        {
            if (!NOT_GENES.contains(s))
            {
                // Successive genes step the hue by Definitions.PHI from the instance's start hue,
                // wrapped into 0..1, so neighbouring genes get distinct colours.
                final Color col = new Color(Color.HSBtoRGB((float) (startHue + count * Definitions.PHI) % 1, 1f, 0.8f));
                count++;
                cmap.put(s, col);
            }
        }

        // The plot height grows with the generation count and leaves two shares for axis and
        // legend, e.g. height 600 with 4 generations gives 400.
        final int htPerRow = graphHeight * bestPerPool.size() / (bestPerPool.size() + 2);
        final StringBuilder sb = new StringBuilder();
        sb.append("255 ");
        for (final String s : this.headers)
            if (!NOT_GENES.contains(s))
                sb.append(s).append(" ");
        final Font f = FontUtilities.bestFontForLinearText(sb.toString(), graphWidth - 20, htPerRow);

        int maxLabelWidth = 0;

        //Labels
        for (int i = 0; i <= 250; i += 25)
        {
            final BufferedImage l = ImageProcessing.trim(FontUtilities.createWrappedTextImage(Integer.toString(i), f, Colours.BLACK.getColour(), graphWidth / 4, htPerRow / 10));
            maxLabelWidth = Math.max(maxLabelWidth, l.getWidth());
            // Each number is drawn with its top at the height of that value on the plot scale.
            g2d.drawImage(l, 10, (255 - i) * htPerRow / 255, null);
        }

        maxLabelWidth += 20;
        //Axis Lines
        g2d.setColor(Colours.BLACK.getColour());
        final int h = htPerRow + 10;
        g2d.drawLine(maxLabelWidth, h - 5, graphWidth, h - 5);
        g2d.drawLine(maxLabelWidth - 5, 0, maxLabelWidth - 5, graphHeight);
        int x = maxLabelWidth;
        for (final String s : this.headers)
        {
            if (!NOT_GENES.contains(s))
            {
                // Legend entries are laid out left to right in header order, 5 pixels apart, each
                // in its gene's colour.
                final BufferedImage l = ImageProcessing.trim(FontUtilities.createWrappedTextImage(s, f, cmap.get(s), graphWidth / 4, graphHeight - htPerRow));
                g2d.drawImage(l, x, h, null);
                x += l.getWidth();
                x += 5;
            }
        }

        // All lines are drawn first and the dots afterwards, so no later line crosses over a dot.
        for (final String s : this.headers)
        {
            if (!NOT_GENES.contains(s))
            {
                g2d.setColor(cmap.get(s));

                int lastX = -1;
                int lastY = -1;
                int gen = 0;
                for (final Map<String, Number> entry : bestPerPool)
                {
                    final int val = entry.get(s).intValue();
                    final int y = (htPerRow * (255 - val)) / 255;
                    // Each generation is centred in its own equal-width column, e.g. 4 generations
                    // across 800 pixels fall at 100, 300, 500 and 700 past the labels.
                    final int x1 = (int)  (maxLabelWidth + (gen + 0.5) * (graphWidth - maxLabelWidth) / bestPerPool.size());

                    if (lastY >= 0)
                        g2d.drawLine(lastX, lastY, x1, y);

                    lastX = x1;
                    lastY = y;

                    gen++;
                }
            }
        }

        for (final String s : this.headers)
        {
            if (!NOT_GENES.contains(s))
            {
                g2d.setColor(cmap.get(s));

                int gen = 0;
                for (final Map<String, Number> entry : bestPerPool)
                {
                    final int val = entry.get(s).intValue();
                    final int y = (htPerRow * (255 - val)) / 255;
                    final int x1 = (int)  (maxLabelWidth + (gen + 0.5) * (graphWidth - maxLabelWidth) / bestPerPool.size());
                    // The radius is htPerRow / 255 in integer arithmetic, e.g. 400 gives 1, and is
                    // capped at the column width.
                    final int r = Math.min(htPerRow / 255, (graphWidth - maxLabelWidth) / bestPerPool.size());
                    g2d.fillOval(x1 - r, y - r, 2 * r, 2 * r);

                    gen++;
                }
            }
        }

        return results;
    }

    /**
     * Statistics per gene are taken over the best rows of all generations, so the band shows how
     * the winning value moved; the marked best is the last generation's. At least one generation
     * must be loaded.
     */
    public BufferedImage doSummary(final int graphWidth, final int graphHeight)
    {
        final List<GraphRow> rows = new ArrayList<>();
        for (final String s : this.headers)
        {
            if (!NOT_GENES.contains(s))
            {
                final GraphRow row = new GraphRow();
                row.label = s;
                row.best = bestPerPool.get(bestPerPool.size() - 1).get(s).intValue();
                for (final Map<String, Number> m : bestPerPool)
                {
                    row.add(m.get(s).intValue());
                }

                row.fix();
                rows.add(row);
            }
        }

        return rowsToGraph(graphWidth, graphHeight, rows);
    }

    /**
     * Builds a grid of statistics over every row of every generation, one column list per
     * generation and one entry per gene in header order, the shape scatterGraph expects.
     */
    public BufferedImage doScatter(final int graphWidth, final int graphHeight)
    {
        final List<List<GraphRow>> all2d = new ArrayList<>();
        for (final List<Map<String, Number>> p : this.pools)
        {
            final List<GraphRow> cols = new ArrayList<>();
            for (final String s : this.headers)
            {
                if (!NOT_GENES.contains(s))
                {
                    final GraphRow row = new GraphRow();
                    row.label = s;
                    row.best = bestPerPool.get(bestPerPool.size() - 1).get(s).intValue();
                    for (final Map<String, Number> m : p)
                    {
                        row.add(m.get(s).intValue());
                    }

                    row.fix();
                    cols.add(row);
                }
            }

            all2d.add(cols);
        }

        return scatterGraph(graphWidth, graphHeight, all2d);
    }

    /**
     * Same per-gene statistics as doSummary but over all rows of the single generation n, counted
     * from 0; an n outside the loaded range throws IndexOutOfBoundsException.
     */
    public BufferedImage generationSummary(final int graphWidth, final int graphHeight, final int n)
    {
        final List<GraphRow> rows = new ArrayList<>();
        for (final String s : this.headers)
        {
            if (!NOT_GENES.contains(s))
            {
                final GraphRow row = new GraphRow();
                row.label = s;
                row.best = bestPerPool.get(n).get(s).intValue();
                for (final Map<String, Number> m : this.pools.get(n))
                {
                    row.add(m.get(s).intValue());
                }

                row.fix();
                rows.add(row);
            }
        }

        return rowsToGraph(graphWidth, graphHeight, rows);
    }

    /**
     * One row per generation for a single gene, each summarising the whole pool; the gene must be
     * a column of every row or the intValue call throws NullPointerException.
     */
    public BufferedImage genomeSummary(final int graphWidth, final int graphHeight, final String gene)
    {
        final List<GraphRow> rows = new ArrayList<>();
        int count = 0;
        for (final List<Map<String, Number>> p : this.pools)
        {
            final GraphRow row = new GraphRow();
            row.label = "Generation " + count;
            row.best = bestPerPool.get(count).get(gene).intValue();
            // Incremented only after the best lookup, so each label and best value refer to the
            // same generation.
            count++;
            for (final Map<String, Number> m : p)
                row.add(m.get(gene).intValue());

            row.fix();
            rows.add(row);
        }

        return rowsToGraph(graphWidth, graphHeight, rows);
    }

    /**
     * Pools every row of every generation into one row per gene. The rows come from
     * HashMap.values(), so their drawing order follows hashing, not header order.
     */
    public BufferedImage everything(final int graphWidth, final int graphHeight)
    {
        final Map<String, GraphRow> geneRows = new HashMap<>();
        for (final String s : this.headers)
        {
            if (!NOT_GENES.contains(s))
            {
                final GraphRow row = new GraphRow();
                row.label = s;
                row.best = bestPerPool.get(bestPerPool.size() - 1).get(s).intValue();
                geneRows.put(s, row);
            }
        }

        for (final String gene : this.headers)
        {
            if (!NOT_GENES.contains(gene))
            {
                final GraphRow row = geneRows.get(gene);
                for (final List<Map<String, Number>> p : this.pools)
                {
                    for (final Map<String, Number> m : p)
                        row.add(m.get(gene).intValue());
                }
            }
        }

        for (final GraphRow r : geneRows.values())
        {
            r.fix();
        }

        return rowsToGraph(graphWidth, graphHeight, geneRows.values());
    }

    /**
     * Search time and depth must both have been parsed from the filename or the unboxing throws
     * NullPointerException; a missing pool size prints as "null".
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("Evolved traits, pool of ").append(this.parameters.get(P_POOL_SIZE));

        final Number mutationRate = this.parameters.get(P_MUTATION_RATE);
        if (mutationRate != null && mutationRate.doubleValue() != 0)
            sb.append(", mutation rate 1 in ").append((int) (1. / mutationRate.doubleValue()));

        if (this.parameters.get(P_TIME).doubleValue() > 0)
            sb.append(", search time ").append(this.parameters.get(P_TIME)).append("s/move");

        if (this.parameters.get(P_DEPTH).intValue() > 0)
            sb.append(", search depth ").append(this.parameters.get(P_DEPTH));

        return sb.toString();
    }
}
