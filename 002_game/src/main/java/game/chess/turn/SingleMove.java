/*
 * Ends the turn after every step, whatever the game state.
 */
package game.chess.turn;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;

public final class SingleMove implements TurnChanger
{
    public SingleMove(Object json, Topology topology) { }

    @Override
    public final boolean isChange(ChessEngine game)
    {
        return true;
    }
}
