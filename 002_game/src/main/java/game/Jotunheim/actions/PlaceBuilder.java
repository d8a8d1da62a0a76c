/*
 * Action that adds a builder on one cell and carries the caller-supplied next state.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Jotunheim.state.JotunheimState;

public class PlaceBuilder extends Add
{

    public final JotunheimState nextState;
    
    public static final int IDX = 1003;
    public PlaceBuilder(long relhash, int cell, JotunheimState nextState)
    {
        super(relhash, cell);
        this.nextState = nextState;
    }
    public String notation(Domain resolver)
    {    
        // The notation is just the cell's topology description with no prefix, so it reads the
        // same as a bare cell name.
        return ((Game)resolver).topology().cellToDescription(toCell(resolver));
    }
    public int idx() { return IDX; }
    
}
