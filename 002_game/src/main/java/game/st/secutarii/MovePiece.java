package game.st.secutarii;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

/**
 * Moves a piece and sets its facing in one action; with move-then-rotate the facing passed is the
 * piece's current one, otherwise any of the directions.
 */
public class MovePiece extends Translate implements ActionResolvesGraphically {
    final int dirn;

    /**
     * @param from The cell the piece moves from.
     * @param to   The cell the piece moves to.
     * @param dirn The direction the piece faces after the move.
     */
    public MovePiece(final int from, final int to, final int dirn) {
        super(from, to);
        this.dirn = dirn;
    }

    @Override
    public String notation(final Domain resolver) 
    {
    	// Notation is the base move notation followed by the new facing's direction name, so moves
    	// differing only in facing stay distinguishable.
    	return super.notation(resolver) + ((Game)resolver).topology().directionName(dirn);
    }

    @Override
    public String destinationImageKey(final Drawer drawableComponent, final Domain resolver, final boolean stateBeforeAction) 
    {
        return WarriorSkin.key(resolver.getOwner(), dirn);
    }
}
