/*
 * Translation that also records a push destination cell and a prize flag, and shows both in its
 * notation.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Jotunheim.state.JotunheimState;

public class Push extends Translate
{

    public final JotunheimState nextState;
    public final int pushDest;
    final boolean isPrizePush;
    
    public static final int IDX = 1013;
    public Push(long relhash, int from, int to, int pushDest, boolean isPrizePush, JotunheimState nextState)
    {
        super(relhash, from, to);
        this.nextState = nextState;
        this.pushDest = pushDest;
        this.isPrizePush = isPrizePush;
    }
    public String notation(Domain resolver)
    {
        Topology t = ((Game)resolver).topology();
        String dest = t.cellToDescription(toCell(resolver));
        // The format is from->to&to=>pushDest, with "P " in front for a prize push; from a to b
        // pushing to c it reads a->b&b=>c, using each cell's description.
        return (isPrizePush ? "P " : "") + t.cellToDescription(fromCell(resolver)) +
                "->" + dest + "&" + dest + "=>" + t.cellToDescription(pushDest);
    }
    
    public int idx() { return IDX; }
}
