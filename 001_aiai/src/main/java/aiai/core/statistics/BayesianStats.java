package aiai.core.statistics;

/**
 * The spread of a win rate measured over n games, from the Beta(w*n+1, (1-w)*n+1) posterior that a
 * uniform prior gives: unlike the normal approximation it stays meaningful for few games and for
 * rates of 0 or 1.
 */
public final class BayesianStats
{
    /** The measured rate (draws counted as half wins), from 0 to 1. */
    public final double w1;

    /** Number of games measured. */
    public final int n;

    /** Standard deviation of the posterior. */
    public final double sd;

    public BayesianStats(final double w1, final int n)
    {
        this.w1 = w1;
        this.n = n;
        // a and b are the Beta parameters, e.g. w1 = 0.5 and n = 10 give a = b = 6.
        final double a = w1 * n + 1;
        final double b = (1 - w1) * n + 1;
        // Beta variance ab / ((a+b)^2 (a+b+1)): a = b = 6 gives 36 / (144 * 13), so sd ≈ 0.139. n
        // = 0 gives a = b = 1 and sd ≈ 0.289, never NaN.
        this.sd = Math.sqrt(a * b / ((a + b) * (a + b) * (a + b + 1)));
    }

    /**
     * @return half the width of the interval at the given confidence.
     */
    public double range(final ConfidenceIntervals confidence)
    {
        return confidence.z * sd;
    }

    public double lowerBound(final ConfidenceIntervals confidence)
    {
        // Clamped, since the rate cannot fall below 0.
        return Math.max(0, w1 - range(confidence));
    }

    public double upperBound(final ConfidenceIntervals confidence)
    {
        return Math.min(1, w1 + range(confidence));
    }
}
