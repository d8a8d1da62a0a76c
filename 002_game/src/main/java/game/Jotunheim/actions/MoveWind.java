/*
 * Translation whose origin is looked up from a direction index and whose destination is always
 * cell 12; its notation names the direction.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Jotunheim.JotunheimConstants;
import game.Jotunheim.state.JotunheimState;

public class MoveWind extends Translate
{

    public final JotunheimState nextState;
    public final int direction;
    
    public static final int IDX = 1020;
    public MoveWind(long relhash, int direction, JotunheimState nextState)
    {
        // direction must be a valid index into JotunheimConstants.directionCells, otherwise
        // construction throws.
        super(relhash, JotunheimConstants.directionCells[direction], 12);
        this.nextState = nextState;
        this.direction = direction;
    }
    public String notation(Domain resolver)
    {
        // Direction 8 prints as Lull; any other value uses the topology's direction name.
        return (direction == 8) ? "Lull" : ((Game)resolver).topology().directionName(direction);
    }
    public int idx() { return IDX; }
    
}
