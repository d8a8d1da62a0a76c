/*
 * Puts a new plane onto the board at a chosen cell and heading. It has no source cell, so fromCell
 * returns -1. Its preview image is the mover's plane at height 0 in the chosen direction, and
 * apply hands the cell and heading to the game.
 */
package game.st.crosshairs.actions;

import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

import game.st.crosshairs.CrosshairsGame;
import game.st.crosshairs.PlaneSkin;

public final class Add extends BasePlaneAction 
{

    //-------------------------------------------------------------------------

    public final int direction;
    
    public final int destination;

    //-------------------------------------------------------------------------

    public Add(final int direction, final int destination)
    {
        super(PlaneActions.ADD);
        this.direction = direction;
        this.destination = destination;
    }

    //-------------------------------------------------------------------------

    @Override
    public final int fromCell(Domain resolver)
    {
        // -1 marks that the plane enters from off the board rather than from a cell.
        return -1;
    }

    @Override
    public final int toCell(Domain resolver)
    {
        return destination;
    }
    
    @Override
    public final String notation(Domain resolver)
    {
        final CrosshairsGame game = (CrosshairsGame)resolver;
        final Topology topology = game.topology();
        
        return "Take-off " + topology.cellToDescription(destination) + "/" + topology.directionName(direction);
    }
    
    //-------------------------------------------------------------------------

    @Override
    public String destinationImageKey(final Drawer drawer, final Domain resolver, boolean isFlip)
    {
        final CrosshairsGame game = (CrosshairsGame) resolver;
        
        // New planes enter at height 0, so the preview uses height 0, with the current mover as
        // owner.
        return PlaneSkin.key(game.mover, 0, direction);
    }

    //-------------------------------------------------------------------------
    
    @Override
    public void apply(final CrosshairsGame game)
    {
        // doAdd takes the cell first and the heading second, the reverse of this constructor's
        // parameter order.
        game.doAdd(destination, direction);
    }
    
    //-------------------------------------------------------------------------
    
}
