/*
 * Placement action for one arrow: it adds a piece at a cell and carries the direction the piece
 * will point. Its notation appends the topology's name for that direction, and its destination
 * image is the ArrowSkin image for that direction.
 */
package game.st.arrows;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

public class AddArrow extends Add implements ActionResolvesGraphically {
    
    final int dirn;
    
    public AddArrow(long relhash,int cell,int dirn) 
    {
        super(relhash,cell);
        this.dirn = dirn;
    }
    
    @Override
    public String notation(Domain resolver)
    {
        return super.notation(resolver)+((Game)resolver).topology().directionName(dirn);
    }
    
    @Override
    public String destinationImageKey(Drawer drawer,Domain resolver,boolean isFlip)
    {
        return ArrowSkin.key(resolver.getOwner(),dirn);
    }



}
