/*
 * Action that turns the arrow on one cell to a new direction, possibly its current one, without
 * moving it. Its notation is the cell's description followed by the direction name, and its image
 * is the owner's arrow facing that direction.
 */
package game.st.arrows;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Modify;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

public class RotateArrow extends Modify implements ActionResolvesGraphically {
    
    final int dirn;
    
    public RotateArrow(long relhash,int cell,int dirn) 
    {
        super(relhash,cell);
        this.dirn = dirn;
    }
    
    @Override
    public String notation(Domain resolver)
    {
        Topology t = ((Game)resolver).topology();
        return t.cellToDescription(fromCell(resolver))+((Game)resolver).topology().directionName(dirn);
    }
    
    @Override
    public String destinationImageKey(Drawer drawer,Domain resolver,boolean isFlip)
    {
        return ArrowSkin.key(resolver.getOwner(),dirn);
    }



}
