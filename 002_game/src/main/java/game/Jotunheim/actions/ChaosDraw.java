/*
 * Option naming one chaos power by its index into JotunheimGame.CHAOS_POWERS; that index is both
 * the option value and the stored power field.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

import game.Jotunheim.JotunheimGame;
import game.Jotunheim.state.JotunheimState;

public class ChaosDraw extends Option
{

    public final JotunheimState nextState;
    public final int power;
    
    public static final int IDX = 1029;
    public ChaosDraw(long relhash, int power, JotunheimState nextState)
    {
        // An index outside CHAOS_POWERS throws before any field is set.
        super(relhash, power, JotunheimGame.CHAOS_POWERS[power].displayName);
        this.nextState = nextState;
        this.power = power;
    }
    public int idx() { return IDX; }
    
}
