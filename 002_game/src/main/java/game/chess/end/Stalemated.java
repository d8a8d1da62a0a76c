/*
 * Ends the game when the current owner is not in check and has no legal moves. It then applies the
 * configured outcome to that owner.
 */
package game.chess.end;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

/**
 * End condition 'no legal moves'.
 */
public final class Stalemated extends BaseEndCondition
{

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public Stalemated(final Object json, final Topology topology)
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
        // The not-in-check test keeps this condition apart from Checkmated, so one position never
        // triggers both.
        if ((!game.isTerminal()) && this.validPlayer(game.getOwner()) && (!game.isInCheck()))
        {
            if (!game.hasLegalMoves())
            {
                applyOutcome(game);
                game.setReason("Stalemate!");
            }
        }
    }
}
