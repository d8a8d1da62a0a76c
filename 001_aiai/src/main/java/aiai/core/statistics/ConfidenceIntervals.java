package aiai.core.statistics;

/**
 * A two-sided confidence level and its normal quantile z, e.g. 95% and z = 1.96: a normally
 * distributed estimate lies within z standard deviations of its mean with that probability.
 */
public final class ConfidenceIntervals
{
    /** Level in percent, e.g. 95. */
    public final double pct;

    /** Number of standard deviations either side of the mean. */
    public final double z;

    /** e.g. "95% confidence" */
    public final String description;

    public static final ConfidenceIntervals Z90 = fromPct(90);
    public static final ConfidenceIntervals Z95 = fromPct(95);
    public static final ConfidenceIntervals Z99 = fromPct(99);

    private ConfidenceIntervals(final double pct, final double z)
    {
        this.pct = pct;
        this.z = z;
        // Whole levels print without a decimal part: 95 gives "95% confidence", while 99.5 gives
        // "99.5% confidence".
        this.description = (pct == Math.rint(pct) ? Long.toString((long) pct) : Double.toString(pct)) + "% confidence";
    }

    /**
     * @param pct the confidence level in percent, above 0 and below 100.
     */
    public static ConfidenceIntervals fromPct(final double pct)
    {
        // The negated range test also rejects NaN, which fails every comparison.
        if (!(pct > 0 && pct < 100))
            throw new IllegalArgumentException("Confidence must be between 0% and 100%: " + pct);
        // Solve normalCdf(z) = 0.5 + pct/200 by bisection; the cdf rises steadily with z.
        final double target = 0.5 + pct / 200.0;
        // For any level below 100%, z lies well inside [0, 40]. 100 halvings shrink the interval
        // far below double precision.
        double lo = 0;
        double hi = 40;
        for (int i = 0; i < 100; i++)
        {
            final double mid = (lo + hi) / 2;
            if (normalCdf(mid) < target)
                lo = mid;
            else
                hi = mid;
        }
        // E.g. 95 gives a target of 0.975 and z ≈ 1.96.
        return new ConfidenceIntervals(pct, (lo + hi) / 2);
    }

    /**
     * The standard normal cumulative distribution, from the complementary error function
     * (Chebyshev fit, fractional error below 1.2e-7).
     */
    static double normalCdf(final double x)
    {
        return 1 - 0.5 * erfc(x / Math.sqrt(2));
    }

    private static double erfc(final double x)
    {
        final double t = 1 / (1 + 0.5 * Math.abs(x));
        final double ans = t * Math.exp(-x * x - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
                + t * (-0.82215223 + t * 0.17087277)))))))));
        // The fit is for x >= 0, and erfc(-x) = 2 - erfc(x) gives the negative side.
        return x >= 0 ? ans : 2 - ans;
    }

    @Override
    public String toString()
    {
        return description;
    }
}
