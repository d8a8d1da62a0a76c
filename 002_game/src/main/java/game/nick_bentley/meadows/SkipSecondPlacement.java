/*
 * Option that ends the turn in place of a second placement.
 */
package game.nick_bentley.meadows;

import aiai.core.action.hashless.Option;

public class SkipSecondPlacement extends Option {

    public SkipSecondPlacement() {
        super(1, "Skip 2nd Placement");
    }
}
