package aiai.analysis.arena;

import aiai.core.Definitions;

import java.awt.Color;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Gives each of a number of series a hue of its own, stepping round the colour wheel by the golden
 * ratio so neighbouring indices stay far apart. Each series has a strong colour for exact values
 * and a pale one for their spread.
 */
public class DistinctColourGenerator
{
    private final Color[] exact;
    private final Color[] spread;

    /**
     * @param count number of series
     * @param fixedStart true to start at red every time, false to start at a random hue
     */
    public DistinctColourGenerator(int count, boolean fixedStart)
    {
        // A negative count is treated as zero series. The getters need at least one series,
        // because floorMod by a zero length throws ArithmeticException.
        exact = new Color[Math.max(count, 0)];
        spread = new Color[exact.length];
        double hue = fixedStart ? 0.0 : ThreadLocalRandom.current().nextDouble();
        for (int i = 0; i < exact.length; i++)
        {
            // Both colours share one hue. The strong one has full saturation at 0.8 brightness;
            // the pale one has saturation 0.3 at full brightness.
            exact[i] = new Color(Color.HSBtoRGB((float) hue, 1f, 0.8f));
            spread[i] = new Color(Color.HSBtoRGB((float) hue, 0.3f, 1f));
            // Taking the remainder modulo 1.0 keeps the hue in [0, 1) as it steps round the wheel.
            hue = (hue + Definitions.PHI) % 1.0;
        }
    }

    /**
     * @return the strong colour of series idx; indices past the count wrap round.
     */
    public Color getExactColour(int idx)
    {
        // floorMod also wraps negative indices: with 5 series, -1 gives 4 and 7 gives 2.
        return exact[Math.floorMod(idx, exact.length)];
    }

    /**
     * @return the pale colour of series idx, for intervals drawn behind the exact values.
     */
    public Color getSpreadColour(int idx)
    {
        return spread[Math.floorMod(idx, spread.length)];
    }
}
