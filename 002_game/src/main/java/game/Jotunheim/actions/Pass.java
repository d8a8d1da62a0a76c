/*
 * VoluntaryPass subclass that adds only a caller-supplied next state and the type code 1005, so a
 * pass carries a successor state just as moves and builds do.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.VoluntaryPass;

import game.Jotunheim.state.JotunheimState;

/** Voluntary pass.
 */
public class Pass extends VoluntaryPass
{
    public final JotunheimState nextState;

    public static final int IDX = 1005;
    public Pass(long relhash, JotunheimState nextState)
    {
        super(relhash);
        this.nextState = nextState;
    }
    public int idx() { return IDX; }
    
}
