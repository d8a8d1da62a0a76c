package aiai.analysis.genetic;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One set of heuristic weights (genes, each 0..255) and the record of the games played with it:
 * points (2 per win, 1 per draw), games, and the summed search depths and game lengths.
 */
public class Genome implements Comparable<Genome>
{
    /** Largest value of a gene; genes are eight bits wide. */
    public static final int MAX_GENE = 255;
    /**
     * Crossover and mutation work on these low bits only, which matches the 0..255 range of
     * MAX_GENE.
     */
    private static final int BITS = 8;

    private final List<String> names;
    private final int[] genes;

    private int rawTotal;
    private int numTests;
    private double cumulativeMeanDepths;
    private long cumulativeGameLengths;
    private long cumulativeTime;

    /**
     * Genes taken from a map of name to value, such as the current heuristics or a row of a saved
     * pool; the statistics columns of a saved row are restored too.
     */
    public Genome(List<String> names, Map<String, String> values)
    {
        this.names = new ArrayList<>(names);
        this.genes = new int[names.size()];
        for (int i = 0; i < genes.length; i++)
            genes[i] = clamp(parse(values.get(names.get(i)), 0));
        // Statistics absent from the map start at zero, as with the current heuristics. Cumulative
        // time is never read back.
        rawTotal = (int) parse(values.get(Pool.RAW_TOTAL), 0);
        numTests = (int) parse(values.get(Pool.NUM_TESTS), 0);
        cumulativeMeanDepths = parse(values.get(Pool.CUM_MEAN_DEPTHS), 0);
        cumulativeGameLengths = (long) parse(values.get(Pool.CUM_GAME_LENGTH), 0);
    }

    /**
     * A genome of random genes.
     */
    public Genome(int size)
    {
        // There are no names here, so genes are matched to names by position when the genome is
        // used or written.
        this.names = null;
        this.genes = new int[size];
        for (int i = 0; i < size; i++)
            genes[i] = ThreadLocalRandom.current().nextInt(MAX_GENE + 1);
    }

    private Genome(List<String> names, int[] genes)
    {
        this.names = names;
        this.genes = genes;
    }

    private static double parse(String s, double fallback)
    {
        if (s == null || s.trim().isEmpty())
            return fallback;
        try
        {
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    private static int clamp(double v)
    {
        return (int) Math.max(0, Math.min(MAX_GENE, Math.round(v)));
    }

    public int getGene(int idx)
    {
        return genes[idx];
    }

    public int size()
    {
        return genes.length;
    }

    /**
     * @return a new genome, untested, equal to this one except that gene idx has the given value.
     */
    public Genome tuneValue(int idx, int value)
    {
        int[] g = genes.clone();
        // clamp keeps the tuned value within 0..255. The new genome's statistics start empty.
        g[idx] = clamp(value);
        return new Genome(names, g);
    }

    /**
     * @return a new, untested genome with one random gene moved by a random step.
     */
    public Genome mutateForAnnealing()
    {
        int[] g = genes.clone();
        if (g.length > 0)
        {
            ThreadLocalRandom r = ThreadLocalRandom.current();
            int idx = r.nextInt(g.length);
            // The step is Gaussian with a spread of 16. A zero step becomes ±1, but clamping at 0
            // or 255 can still leave the gene unchanged.
            int step = (int) Math.round(r.nextGaussian() * 16);
            if (step == 0)
                step = r.nextBoolean() ? 1 : -1;
            g[idx] = clamp(g[idx] + step);
        }
        return new Genome(names, g);
    }

    /**
     * Crossover: each gene (wholeGenes) or each bit of each gene comes from either parent at
     * random; then every bit flips with probability mutationRate.
     */
    public Genome breedWith(Genome other, double mutationRate, boolean wholeGenes)
    {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        int[] g = new int[genes.length];
        for (int i = 0; i < g.length; i++)
        {
            int a = genes[i];
            // Past the end of a shorter partner, this parent's own gene is used, so the child is
            // always as long as this genome.
            int b = i < other.genes.length ? other.genes[i] : a;
            int v;
            if (wholeGenes)
            {
                v = r.nextBoolean() ? a : b;
            }
            else
            {
                v = 0;
                for (int bit = 0; bit < BITS; bit++)
                    v |= (r.nextBoolean() ? a : b) & (1 << bit);
            }
            for (int bit = 0; bit < BITS; bit++)
            {
                // The rate applies per bit, so a rate of 0.01 flips 0.08 bits per gene on average.
                if (r.nextDouble() < mutationRate)
                    v ^= 1 << bit;
            }
            g[i] = clamp(v);
        }
        // The child takes the names of whichever parent has them.
        return new Genome(names != null ? names : other.names, g);
    }

    /**
     * @return a fresh game from the wrapper's configuration with these genes as its heuristics.
     */
    public Domain getInstance(DomainWrapper dw, long seed, List<String> geneNames)
    {
        Map<String, Object> config = JSONUtilities.deepCopy(dw.domConfig());
        Map<String, Object> h = Utils.heuristics(config);
        if (h == null)
            throw new IllegalArgumentException("No heuristics found for " + dw.domain().name());
        // Gene i sets the i-th name. Extra genes or extra names are left as they are.
        List<String> order = names != null ? names : geneNames;
        for (int i = 0; i < genes.length && i < order.size(); i++)
            h.put(order.get(i), genes[i]);
        return dw.newInstance(seed, config);
    }

    /**
     * Recording and reading share one lock, so the counts and sums stay consistent with each
     * other.
     */
    public synchronized void win(int gameLength, long time, double depth)
    {
        record(2, gameLength, time, depth);
    }

    public synchronized void draw(int gameLength, long time, double depth)
    {
        record(1, gameLength, time, depth);
    }

    public synchronized void loss(int gameLength, long time, double depth)
    {
        record(0, gameLength, time, depth);
    }

    private void record(int points, int gameLength, long time, double depth)
    {
        rawTotal += points;
        numTests++;
        cumulativeGameLengths += gameLength;
        cumulativeMeanDepths += depth;
        // Time is added as a magnitude, so a negative duration still increases the sum.
        cumulativeTime += Math.abs(time);
    }

    /**
     * @return the share of points won, as a percentage (0 when untested).
     */
    public synchronized double total()
    {
        // This is points over twice the games, as a percentage: 3 points from 2 games gives 50 * 3
        // / 2 = 75.
        return numTests == 0 ? 0.0 : 50.0 * rawTotal / numTests;
    }

    /**
     * @return the weight of this genome when parents are picked: its percentage score.
     */
    public int fitness()
    {
        // The score is rounded to a whole percentage, so 74.6 gives 75.
        return (int) Math.round(total());
    }

    public synchronized int numTests()
    {
        return numTests;
    }

    /**
     * Best first: higher score, then more games.
     */
    @Override
    public int compareTo(Genome o)
    {
        // The arguments are swapped so the higher score sorts first. On a tie, more games sorts
        // first.
        int c = Double.compare(o.total(), total());
        return c != 0 ? c : Integer.compare(o.numTests(), numTests());
    }

    private int geneFor(String name, int position)
    {
        // Named genomes are looked up by name, giving 0 if the name is absent. Unnamed ones are
        // read by position, giving 0 past the end.
        if (names != null)
        {
            int idx = names.indexOf(name);
            return idx >= 0 ? genes[idx] : 0;
        }
        return position < genes.length ? genes[position] : 0;
    }

    /**
     * @return the genes in the given name order followed by total, numTests, rawTotal, summed
     *         depths and summed game lengths, comma separated.
     */
    public synchronized String toCSV(List<String> order)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < order.size(); i++)
            sb.append(geneFor(order.get(i), i)).append(',');
        sb.append(total()).append(',');
        sb.append(numTests).append(',');
        sb.append(rawTotal).append(',');
        sb.append(cumulativeMeanDepths).append(',');
        sb.append(cumulativeGameLengths);
        return sb.toString();
    }

    /**
     * @return name=value pairs in the given order followed by the score.
     */
    public synchronized String toString(List<String> order)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < order.size(); i++)
            sb.append(order.get(i)).append('=').append(geneFor(order.get(i), i)).append(',');
        sb.append("total=").append(total());
        sb.append(",numTests=").append(numTests);
        if (numTests > 0)
        {
            sb.append(",meanDepth=").append(cumulativeMeanDepths / numTests);
            sb.append(",meanLength=").append((double) cumulativeGameLengths / numTests);
            // Integer division gives whole milliseconds.
            sb.append(",meanMs=").append(cumulativeTime / numTests);
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return names != null ? toString(names) : Arrays.toString(genes) + " total=" + total();
    }
}
