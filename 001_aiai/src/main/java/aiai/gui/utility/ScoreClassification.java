/*
 * Maps a numeric search score to a display token, each carrying an icon, a short chess-style
 * notation and a description.
 */
package aiai.gui.utility;

import aiai.core.icons.main.GlyphImages;

/**
 * Tokens used to classify scores in UI
 */
public enum ScoreClassification
{
    LOST(GlyphImages.LOST, "0-1", "loss"),
    VERY_BAD(GlyphImages.V_SAD, "-+", "losing"),
    NOT_GOOD(GlyphImages.SAD, "-/=", "disadvantage"),
    EVEN(GlyphImages.NEUTRAL, "=", "even"),
    DRAW(GlyphImages.DRAWN, "½-½", "drawn"),
    GOOD(GlyphImages.HAPPY, "+/=", "advantage"),
    VERY_GOOD(GlyphImages.V_HAPPY, "+-", "winning"),
    WON(GlyphImages.WON, "1-0", "win"),
    UNKNOWN(GlyphImages.UNKNOWN_OR_ILLEGAL, "", "unclassifiable/illegal");

    public final GlyphImages icon;
    public final String notation, description;

    ScoreClassification(GlyphImages icon, String notation, String description)
    {
        this.icon = icon;
        this.notation = notation;
        this.description = description;
    }

    /**
     * The int cast truncates toward zero, so -1.5 gives LOST, -3.2 gives UNKNOWN and 1.9 gives
     * WON, while -0.9 becomes 0 and falls through to VERY_BAD. Values from -0.1 to 0.1 inclusive
     * are EVEN, and classify never returns DRAW.
     */
    public static ScoreClassification classify(float score)
    {
        switch ((int) score)
        {
            case (-3):
                return UNKNOWN;
            case (-1):
                return LOST;
            case (1):
                return WON;
            default:
                if (score < -0.6)
                {
                    return VERY_BAD;
                }
                if (score < -0.1)
                {
                    return NOT_GOOD;
                }
                if (score > 0.6)
                {
                    return VERY_GOOD;
                }
                if (score > 0.1)
                {
                    return GOOD;
                }
                return EVEN;
        }
    }
}
