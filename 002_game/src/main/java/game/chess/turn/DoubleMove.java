/*
 * Lets a player take up to two steps per turn, but ends the turn after the first step if that step
 * leaves the mover attacking an enemy royal cell.
 */
package game.chess.turn;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ThreatMap;

public final class DoubleMove implements TurnChanger
{
    public DoubleMove(Object json, Topology topology) { }

    @Override
    public final boolean isChange(ChessEngine game)
    {
        if(game.stepCount() >= 1)
            return true;
        else
        {
            // The threat maps must be refreshed here before threatMaps is read, or the check would
            // see stale attack sets.
            game.setThreatMaps();
            ThreatMap my = game.threatMaps.myThreatMap(game.getOwner());
            ThreatMap enemy = game.threatMaps.enemyThreatMap(game.getOwner());
            return my.attackedCellsAll.intersects(enemy.royalCells);
        }
    }
}
