/*
 * Two-outcome option that pairs a success flag with a caller-supplied next state.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

import game.Jotunheim.state.JotunheimState;

public class IcarusResult extends Option
{

    public final JotunheimState nextState;
    public final boolean success;
    
    public static final int IDX = 1022;
    public IcarusResult(long relhash, boolean success, JotunheimState nextState)
    {
        // Success maps to option value 0 with label Success, and failure maps to 1 with label
        // Failure, so the two outcomes never share a value.
        super(relhash, success ? 0 : 1, success ? "Success" : "Failure");
        this.nextState = nextState;
        this.success = success;
    }
    @Override
    public int idx() { return IDX; }
    
}
