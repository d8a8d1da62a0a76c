/*
 * Removes the even-indexed direction links from every odd-numbered cell, at both ends. In
 * Fanorona.shift's mapping these are the diagonals, so only even cells keep them.
 */
package game.trad.fanorona;

import world.topology.SquareAll;

public class FanTopology extends SquareAll
{

    @Override 
    protected void setAdjacencies()
    {
        super.setAdjacencies(); 
        for (int cell=1, d; cell<cellCount; cell += 2) 
            for (d=0; d<directions.length; d+=2) 
            { 
                final int other = adjacencies[cell][d]; 
                if (other >= 0) 
                { 
                    adjacencies[cell][d] = -1; 
                    adjacencies[other][opp(d)] = -1; 
                } 
            }
    }

}
