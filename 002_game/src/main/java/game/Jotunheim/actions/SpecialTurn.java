/*
 * Option with the fixed value 14 and a caller-given label, paired with the next state; it shares
 * value 14 with Resign, so the label and type code tell them apart.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

import game.Jotunheim.state.JotunheimState;

public class SpecialTurn extends Option
{

    public final JotunheimState nextState;
    
    public static final int IDX = 1023;
    public SpecialTurn(long relhash, String notation, JotunheimState nextState)
    {
        super(relhash, 14, notation);
        this.nextState = nextState;
    }
    public int idx() { return IDX; }
}
