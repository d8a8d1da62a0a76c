/*
 * Action that turns the piece on one cell to a new facing without moving it. Its notation is the
 * cell's description followed by the new direction's name, and the image for its result is
 * resolver.getOwner()'s warrior with that facing.
 */
package game.st.secutarii;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.hashless.Modify;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

public class RotatePiece extends Modify implements ActionResolvesGraphically {
    final int dirn;

    public RotatePiece(final int cell, final int dirn) {
        super(cell);
        this.dirn = dirn;
    }

    @Override
    public String notation(final Domain resolver) 
    {
    	final Topology t = ((Game)resolver).topology();
    	return t.cellToDescription(fromCell(resolver)) + ((Game)resolver).topology().directionName(dirn);
    }

    @Override
    public String destinationImageKey(final Drawer drawableComponent, final Domain resolver, final boolean stateBeforeAction) 
    {
        return WarriorSkin.key(resolver.getOwner(), dirn);
    }
}
