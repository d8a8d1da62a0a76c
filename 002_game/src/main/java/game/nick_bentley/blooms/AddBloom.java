/*
 * An Add action that also carries the colour being placed; fromCell resolves that colour to its
 * reserve cell through either Blooms or Blooms2, and notation prefixes the colour's name to the
 * base move text.
 */
package game.nick_bentley.blooms;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class AddBloom extends Add {
    public static final int CAT_NORMAL = 0;
    public static final int CAT_CAPTURE = 1;
    public static final int CAT_FORCED = 2;
    public static final int CAT_NO_LIBERTIES = 3;
    public static final int CAT_CONSTRAINED = 4;
    /**
     * Indexed by colour 1 to 4, so Blooms2 colour 3 prints as "Red"; slot 0 is unused.
     */
    private static final String[] COLOUR_NAMES = { null, "Yellow", "Black", "Red", "Grey" };
    final int colour;
    final int[] availableMoves;
    final int category;

    public AddBloom(int colour, int cell, int[] availableMoves, int category) {
        super(cell);
        this.colour = colour;
        this.availableMoves = availableMoves;
        this.category = category;
    }

    @Override
    public int fromCell(Domain resolver) {
        if (resolver instanceof Blooms)
            return ((Blooms)resolver).cellForColour(colour);
        // Any domain that is not a Blooms is cast to Blooms2, so other domains throw
        // ClassCastException.
        return ((Blooms2)resolver).cellForColour(colour);
    }

    @Override
    public String notation(Domain resolver) {
        return COLOUR_NAMES[colour] + " " + super.notation(resolver);
    }
}
