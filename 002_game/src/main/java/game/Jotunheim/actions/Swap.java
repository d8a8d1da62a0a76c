/*
 * Exchange between two cells carrying the caller-supplied next state under type code 1011, with
 * all other behaviour inherited from Exchange.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Exchange;

import game.Jotunheim.state.JotunheimState;

public class Swap extends Exchange
{

    public final JotunheimState nextState;
    
    public static final int IDX = 1011;
    public Swap(long relhash, int from, int to, JotunheimState nextState)
    {
        super(relhash, from, to);
        this.nextState = nextState;
    }
    public int idx() { return IDX; }
    
}
