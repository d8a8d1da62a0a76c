/*
 * Action on a single cell with a caller-supplied next state, shown with a Tilex2 prefix and
 * identified by type code 1015.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Jotunheim.state.JotunheimState;

/** Tilex2 action: two builds at the same location.
 */
public class DoubleBuild extends Add
{

    public final JotunheimState nextState;
    
    public static final int IDX = 1015;
    public DoubleBuild(long relhash, int cell, JotunheimState nextState)
    {
        super(relhash, cell);
        this.nextState = nextState;
    }
    public String notation(Domain resolver)
    {    
        // Unlike the single build there is no worker suffix; the text is only the prefix and the
        // cell's topology description.
        return "Tilex2-" + ((Game)resolver).topology().cellToDescription(toCell(resolver));
    }
    public int idx() { return IDX; }
    
}
