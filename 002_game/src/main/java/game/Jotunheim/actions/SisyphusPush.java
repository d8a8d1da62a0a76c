/*
 * Translation from one cell to another that also records a pushDest cell and the caller-supplied
 * next state. Unlike Push, it has no prize flag and does not repeat the destination in its
 * notation.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Jotunheim.state.JotunheimState;

public class SisyphusPush extends Translate
{

    public final JotunheimState nextState;
    public final int pushDest;
    
    public static final int IDX = 1014;
    public SisyphusPush(long relhash, int from, int to, int pushDest, JotunheimState nextState)
    {
        super(relhash, from, to);
        this.nextState = nextState;
        this.pushDest = pushDest;
    }

    public String notation(Domain resolver)
    {    
        Topology t = ((Game)resolver).topology();
        // From a to b with pushDest c, it reads a->b=>c.
        return t.cellToDescription(fromCell(resolver)) + "->" +
                t.cellToDescription(toCell(resolver)) + "=>" + t.cellToDescription(pushDest);
    }
    public int idx() { return IDX; }
    
}
