/*
 * Resignation option with the fixed value 14 and the label Resign, carrying no next state.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

public class Resign extends Option
{
    public static final int IDX = 1025;
    public Resign(long relhash)
    {
        super(relhash, 14, "Resign");
    }
    public int idx() { return IDX; }
}
