/*
 * Meadow placement action that records which of the mover's two colours is placed; its source cell
 * is that colour's off-board surrogate, and its notation starts with the colour name.
 */
package game.nick_bentley.meadows;

import aiai.core.domain.Domain;

public class Add extends aiai.core.action.hashless.Add {
    private static final String[] COLOUR_NAMES = new String[]{null,
            "Yellow", "Black", "Red", "Grey"};
    final int colour;
    public Add(int colour, int cell) {
        super(cell);
        this.colour = colour;
    }

    @Override
    public int fromCell(Domain resolver) {
        return ((Meadow)resolver).cellForColour(colour);
    }

    @Override
    public String notation(Domain resolver) {
        return COLOUR_NAMES[colour]+" "+super.notation(resolver);
    }
}
