/*
 * Ends the game when the current owner has no royal pieces left. It counts the set bits of
 * royalCells in the owner's threat map. The scoring hooks add and explain nothing.
 */
package game.chess.end;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ThreatMap;
import game.chess.piece.PieceState;

/**
 * End condition 'game has no royals'.
 */
public final class NoRoyals extends BaseEndCondition
{

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public NoRoyals(final Object json, final Topology topology)
    {
        super(json, topology);
    }

    @Override
    public final void addToScores(final ChessEngine game, final PieceState state, final double[] scores)
    {
    }

    @Override
    public final String explainScores(final ChessEngine game, final PieceState state)
    {
        return "";
    }

    @Override
    public final void apply(final ChessEngine game)
    {
        if ((!game.isTerminal()) && this.validPlayer(game.getOwner()))
        {
            final ThreatMap threats = game.threatMaps.myThreatMap(game.getOwner());
            // This uses cardinality, so only a count of exactly zero triggers the condition. Other
            // players' royals are not consulted.
            if (threats.royalCells.cardinality() == 0)
            {
                applyOutcome(game);
                game.setReason("No royal pieces!");
            }
        }
    }
}
