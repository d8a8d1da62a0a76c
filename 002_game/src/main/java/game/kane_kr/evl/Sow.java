/*
 * Represents a sow by its full cell path, from the source stack through each drop cell to the
 * final cell, and prints it as cell descriptions joined by hyphens.
 */
package game.kane_kr.evl;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

//  1-step N steps
public class Sow extends Translate
{
    /**
     * path[0] is the source and the last entry the destination; the array passed in is kept, not
     * copied.
     */
    final int[]   path;

    public Sow( int path[])
    {
        super(path[0], path[path.length-1]);
        this.path = path;
    }
    
    public String  notation(Domain resolver)
    {
        Topology  t = ((Game)resolver).topology();
        StringBuilder   sb = new StringBuilder();
        for (int cell : path)
        {
            if (sb.length() > 0)
                sb.append('-');
            sb.append(t.cellToDescription(cell));
        }
        return sb.toString();
    }
}

// End of file.
