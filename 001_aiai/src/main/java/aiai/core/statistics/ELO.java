package aiai.core.statistics;

/**
 * Implements some very simple Elo calculation functions, variants of the normal Elo metric
 */
public class ELO
{
    /** Default start ELO */
    public static final int START_ELO       = 1450;

    /** Hard coded floor */
    public static final int MIN_ELO         = 1015;

    /** Maximum ELO difference */
    static final int MAX_DIFF = 400;

    /** ELO divisor, typically 400, smaller values will enlarge changes */
    static final double DIFF_DIVISOR = 400.0;

    /** The variable "K" */
    static final int K_LOW = 32;

    /** The variable "K" */
    static final int K_MED = 24;

    /** The variable "K" */
    static final int K_HI = 16;

    /** K value threshold */
    static final int THRESHHOLD_LOW = 2100;

    /** K value threshold */
    static final int THRESHHOLD_HIGH = 2400;

    /** Util class cannot be instantiated */
    private ELO()
    {
    }

    /**
     * Determine the change to the p1 score, given some additional information
     * @param p1score the P1 Elo score
     * @param p2score the P2 Elo score
     * @param s the game result
     * @return the change to the P1 Elo score
     */
    public static final int eloChange(final int p1score, final int p2score, final float s)
    {
        return doubleEloChange(p1score, p2score, s);
    }

    /**
     * Uses the largest K if either player is below THRESHHOLD_LOW, the middle one if either is
     * below THRESHHOLD_HIGH.
     */
    public static final int k(final int p1score, final int p2score)
    {
        if (p1score < THRESHHOLD_LOW) return K_LOW;
        if (p2score < THRESHHOLD_LOW) return K_LOW;
        if (p1score < THRESHHOLD_HIGH) return K_MED;
        if (p2score < THRESHHOLD_HIGH) return K_MED;
        return K_HI;
    }

    public static int delta(final int p1score, final int p2score, final double normalisedS)
    {
        final int k =k(p1score,p2score);

        // Clamping to MAX_DIFF bounds the expected score, e.g. a 1000-point gap is treated as 400,
        // giving about 0.909 for the stronger side.
        double diff = p2score - p1score;

        if (diff > MAX_DIFF)
            diff = MAX_DIFF;

        if (diff < -MAX_DIFF)
            diff = -MAX_DIFF;

        final double r = diff / DIFF_DIVISOR;
        // Expected score is 1 / (1 + 10^r); equal ratings give 0.5, so a win (normalisedS 1) with
        // K 32 yields +16.
        final int delta = (int)Math.rint(k * (normalisedS - (1.0 / (1.0 + Math.pow(10.0, r)))));

        return delta;
    }

    public static int doubleEloChange(final int p1score, final int p2score, final float s)
    {
        // Maps a result in the range -2..2 to 0..1, e.g. s = 0 gives 0.5 and s = 1 gives 0.75.
        final double normalisedS = (s + 2) / 4.0;

        final int delta = delta(p1score, p2score, normalisedS);

        System.out.println("delta=" + delta + ", p1=" + p1score + ", p2=" + p2score + ", result=" + s);

        return delta;
    }

    public static int singleEloChange(final int p1score, final int p2score, final float s)
    {
        int k = K_HI;

        if (p1score < THRESHHOLD_HIGH || p2score < THRESHHOLD_HIGH)
            k = K_MED;

        if (p1score < THRESHHOLD_LOW || p2score < THRESHHOLD_LOW)
            k = K_LOW;

        double diff = p2score - p1score;

        if (diff > MAX_DIFF)
            diff = MAX_DIFF;

        if (diff < -MAX_DIFF)
            diff = -MAX_DIFF;

        final double r = diff / DIFF_DIVISOR;
        // Maps a result in the range -1..1 to 0..1; K is chosen here with the same rule as k().
        final double normalisedS = (s + 1) / 2.0;
        final int delta = (int)Math.rint(k * (normalisedS - (1.0 / (1.0 + Math.pow(10.0, r)))));

        System.out.println("delta=" + delta + ", p1=" + p1score + ", p2=" + p2score + ", result=" + s);

        return delta;
    }

    /**
     * Inverts the Elo expectation from two scores; equal scores give 0, and a zero score on either
     * side returns plus or minus 1200.
     */
    public static int eloDiff(final double p1score, final double p2score)
    {
        if (p1score == p2score)
            return 0;

        final double n1 = p1score / (p1score + p2score);
        if (n1 >= 1.0)
            return 3*MAX_DIFF;   // Approximates to p2score = 0;

        if (n1 <= 0.0)
            return -3*MAX_DIFF;   // Approximates to p1score = 0;

        // For n1 = 0.75 this gives -400 * log10(1/3), about 191, the inverse of the curve delta uses.
        return (int)(-MAX_DIFF * Math.log10((1 / n1) - 1));
    }
}
