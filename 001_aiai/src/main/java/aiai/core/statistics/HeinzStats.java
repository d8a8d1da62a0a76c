package aiai.core.statistics;

/**
 * The spread of a win rate measured over n games by the normal approximation of the binomial, as
 * used by Heinz for self-play experiments: standard error sqrt(w(1-w)/n).
 */
public final class HeinzStats
{
    /** The measured rate (draws counted as half wins), from 0 to 1. */
    public final double w1;

    /** Number of games measured. */
    public final int n;

    /** Standard error of the rate. */
    public final double sd;

    public HeinzStats(final double w1, final int n)
    {
        this.w1 = w1;
        this.n = n;
        // With no games the spread is undefined, so sd is NaN and so is every bound. E.g. w1 = 0.5
        // and n = 100 give sd = 0.05.
        this.sd = n > 0 ? Math.sqrt(w1 * (1 - w1) / n) : Double.NaN;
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
        // Not clamped, so bounds can leave [0, 1] for rates near either end.
        return w1 - range(confidence);
    }

    public double upperBound(final ConfidenceIntervals confidence)
    {
        return w1 + range(confidence);
    }
}
