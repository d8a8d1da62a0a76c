/*
 * Removes tiles from one cell, optionally credited to a rescuer cell, and carries a count and the
 * next state. The key cells are always just the removed cell, while toCell points at the rescuer
 * when rescuer is not negative.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Remove;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Jotunheim.state.JotunheimState;

public class RemoveTile extends Remove
{

    public final JotunheimState nextState;
    public final int rescuer;
    public final int count;
    
    public static final int IDX = 1016;
    public RemoveTile(long relhash, int cell, int rescuer, JotunheimState nextState)
    {
        // Without an explicit count, one tile is removed.
        this(relhash, cell, rescuer, 1, nextState);
    }
    public RemoveTile(long relhash, int cell, int rescuer, JotunheimState nextState, int count)
    {
        // Takes count after the state; it only forwards to the main constructor, so both argument
        // orders build the same object.
        this(relhash, cell, rescuer, count, nextState);
    }
    
    public RemoveTile(long relhash, int cell, int rescuer, int count, JotunheimState nextState)
    {    
        super(relhash, cell);
        this.nextState = nextState;
        this.rescuer = rescuer;
        this.count = count;
    }
    
    public String notation(Domain resolver)
    {    
        // Reads "-" plus the cell's description, and adds " by " plus the rescuer's description
        // unless rescuer is -1.
        return "-" + ((Game)resolver).topology().cellToDescription(cell()) +
                (rescuer == -1 ? "" : " by " + ((Game)resolver).topology().cellToDescription(rescuer));
    }
    @Override
    public int[] keyCells(Domain resolver) { return new int[] { cell() }; }
    @Override
    public int toCell(Domain resolver) { return rescuer < 0 ? cell() : rescuer; }
    
    public int idx() { return IDX; }
    
}
