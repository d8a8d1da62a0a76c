/*
 * Placement action that puts a reserve piece on one cell with a chosen facing. Its notation is the
 * inherited cell notation followed by the facing's direction name, and its result image is
 * resolver.getOwner()'s warrior with that facing.
 */
package game.st.secutarii;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

public class AddPiece extends Add implements ActionResolvesGraphically {
    final int dirn;

    public AddPiece(final int cell, final int dirn) {
        super(cell);
        this.dirn = dirn;
    }

    @Override
    public String notation(final Domain resolver) 
    {
    	return super.notation(resolver) + ((Game)resolver).topology().directionName(dirn);
    }

    @Override
    public String destinationImageKey(final Drawer drawableComponent, final Domain resolver, final boolean stateBeforeAction) 
    {
        return WarriorSkin.key(resolver.getOwner(), dirn);
    }

}
