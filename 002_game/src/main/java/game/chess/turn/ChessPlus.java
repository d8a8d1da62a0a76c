/*
 * Ends the turn only when lastAdd() returns -1; any other value keeps the same player moving.
 */
package game.chess.turn;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;

public final class ChessPlus implements TurnChanger
{
    public ChessPlus(Object json, Topology topology) { }

    @Override
    public final boolean isChange(ChessEngine game)
    {
        // Every other lastAdd() value returns false, so the turn continues.
        if(game.lastAdd() == -1)
            return true;
        return false;
    }
}
