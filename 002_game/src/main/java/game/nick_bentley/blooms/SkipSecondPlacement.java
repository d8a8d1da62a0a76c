/*
 * An option Blooms2 offers after a first placement, letting the mover end the turn.
 */
package game.nick_bentley.blooms;

import aiai.core.action.hashless.Option;

public class SkipSecondPlacement extends Option {
    public SkipSecondPlacement() {
        super(1, "Skip 2nd Placement");
    }
}
