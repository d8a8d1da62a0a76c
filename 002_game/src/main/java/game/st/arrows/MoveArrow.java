/*
 * Capture action that moves an arrow from cell d1 to cell d2 and gives it a new direction. Only
 * relhash is passed to the Translate base. Notation adds the direction name, and the destination
 * image is the owner's arrow turned that way.
 */
package game.st.arrows;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

public class MoveArrow extends Translate implements ActionResolvesGraphically {
    
    final int dirn;
    
    public MoveArrow(long abhash,long relhash,int d1,int d2,int dirn) 
    {
        super(relhash,d1,d2);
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
