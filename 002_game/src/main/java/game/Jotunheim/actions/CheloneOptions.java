/*
 * Option carrying a signed delta with caller-supplied text and next state.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

import game.Jotunheim.state.JotunheimState;

public class CheloneOptions extends Option
{

    public final JotunheimState nextState;
    public final int delta;
    
    public static final int IDX = 1012;
    public CheloneOptions(long relhash, int delta, String desc, JotunheimState nextState)
    {
        // The option value is delta plus 3, so delta -3 maps to 0 and delta 2 maps to 5.
        super(relhash, delta + 3, desc);
        this.nextState = nextState;
        this.delta = delta;
    }
    public int idx() { return IDX; }
    
}
