package aiai.gui.animations;

import aiai.Context;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The end-of-game animations the user can choose from; the choice is stored in Context under
 * "animation" and its length in seconds under "animationTime".
 */
public enum AnimationFactory {
    NONE("None"),
    FIREWORKS("Fireworks"),
    LIFE("Life"),
    BUDDHABROT("Buddhabrot"),
    SCROLLING_TEXT("Scrolling text"),
    RANDOM("Random");

    /**
     * Labels offered by the animation option, in declaration order.
     */
    public static final String[] ANIMATIONS;
    static {
        // ANIMATIONS is indexed by ordinal, so its order is the declaration order of the
        // constants.
        ANIMATIONS = new String[values().length];
        for (AnimationFactory a : values()) ANIMATIONS[a.ordinal()] = a.label;
    }

    private static final int DEFAULT_TIME = 3;
    private static final int LIFE_CELL_SIZE = 4;

    public final String label;

    private AnimationFactory(String label) {
        this.label = label;
    }

    /**
     * An unknown or unset label gives RANDOM.
     */
    public static AnimationFactory fromLabel(String label) {
        for (AnimationFactory a : values()) {
            // The match is exact and case-sensitive. A null label matches nothing and falls
            // through to RANDOM.
            if (a.label.equals(label)) return a;
        }
        return RANDOM;
    }

    /**
     * Makes the animation chosen in Context for a width by height view; null when the view is too
     * small to animate.
     */
    public static Animator getAnimation(int width, int height) {
        // Callers must handle null for views under 2 pixels wide or high.
        if (width < 2 || height < 2) return null;
        // Falls back to 3 seconds when no time is set.
        int time = Context.get("animationTime", DEFAULT_TIME);
        return fromLabel((String) Context.get("animation")).create(width, height, time);
    }

    private Animator create(int width, int height, int time) {
        switch (this) {
            case NONE:
                return new None(width, height, time);
            case FIREWORKS:
                return new Fireworks(width, height, time);
            case LIFE:
                return new FastLife(width, height, time, LIFE_CELL_SIZE);
            case BUDDHABROT:
                return new Buddhabrot(width, height, time);
            case SCROLLING_TEXT:
                return new ScrollingText(width, height, time);
            case RANDOM:
            default:
                // Any real animation, never NONE or RANDOM itself.
                AnimationFactory[] all = values();
                // This relies on NONE being first and RANDOM last. With six constants, nextInt(4)
                // gives 0..3, so the index is 1..4.
                AnimationFactory pick = all[1 + ThreadLocalRandom.current().nextInt(all.length - 2)];
                // Cannot recurse more than once, because pick is never RANDOM.
                return pick.create(width, height, time);
        }
    }
}
