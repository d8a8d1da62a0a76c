package game.clark_corey.slither;

import aiai.core.action.hashless.Option;

/**
 * An Option created with value 1 and the label "Skip move".
 */
public class SkipPartialMove extends Option {
    public SkipPartialMove() {
        super(1, "Skip move");
    }
}
