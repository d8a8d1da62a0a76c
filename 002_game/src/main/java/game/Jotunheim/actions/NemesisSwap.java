/*
 * Option that records two destination cells, to0 and to1, with a caller-chosen value and notation;
 * unlike most actions here it carries no next state.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

public class NemesisSwap extends Option
{

    public final int to0;
    public final int to1;
    
    public static final int IDX = 1021;
    public NemesisSwap(long relhash, int option, String notation, int to0, int to1)
    {
        super(relhash, option, notation);
        this.to0 = to0;
        this.to1 = to1;
    }
    public int idx() { return IDX; }
    
}
