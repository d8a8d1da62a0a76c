/*
 * Option with the fixed value 0 and the label "Leave Token" that records a token's old and new
 * positions, a style, an extended state array and the next state. Every instance shares the same
 * value and label, so only these fields tell instances apart.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

import game.Jotunheim.state.JotunheimState;

public class MnemosyneToken extends Option
{

    public final int oldPos;
    public final int newPos;
    public final int style;
    public final int[] extendedState;
    public final JotunheimState nextState;
    
    public static final int IDX = 1007;
    public MnemosyneToken(long relhash, int oldPos, int newPos, int style, int[] extendedState, JotunheimState nextState)
    {
        super(relhash, 0, "Leave Token");
        this.oldPos = oldPos;
        this.newPos = newPos;
        this.style = style;
        this.extendedState = extendedState;
        this.nextState = nextState;
    }
    public int idx() { return IDX; }
    
}
