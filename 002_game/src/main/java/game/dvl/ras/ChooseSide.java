/*
 * An option whose choice value the game stores as the chooser's side code.
 */
package game.dvl.ras;

import aiai.core.action.hashless.Option;

public final class ChooseSide extends Option {

    public ChooseSide(final int choice, final String notation) {
        super(choice, notation);
    }
}
