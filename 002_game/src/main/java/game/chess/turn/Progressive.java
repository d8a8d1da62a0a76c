/*
 * Like the double-move rule, except that the step limit is turnCount(). With turnCount() at 3, the
 * turn ends after the third step, or sooner once the mover attacks an enemy royal cell.
 */
package game.chess.turn;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ThreatMap;

public final class Progressive implements TurnChanger
{
    public Progressive(Object json, Topology topology) { }

    @Override
    public final boolean isChange(ChessEngine game)
    {
        // Uses >= rather than ==, so a step count past the limit still ends the turn.
        if(game.stepCount() >= game.turnCount())
            return true;
        else
        {
            game.setThreatMaps();
            ThreatMap my = game.threatMaps.myThreatMap(game.getOwner());
            ThreatMap enemy = game.threatMaps.enemyThreatMap(game.getOwner());
            return my.attackedCellsAll.intersects(enemy.royalCells);
        }
    }
}
