/*
 * Ends the game when the current owner is in check and the engine reports no legal moves. It then
 * applies the configured outcome to that owner. It also answers the engine's check query for the
 * players this condition covers.
 */
package game.chess.end;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

/**
 * End condition 'royal is checkmated'.
 */
public final class Checkmated extends BaseEndCondition
{

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public Checkmated(final Object json, final Topology topology)
    {
        super(json, topology);
    }

    @Override
    public final void addToScores(final ChessEngine game, final PieceState state, final double[] scores)
    {
    }

    @Override
    public final void apply(final ChessEngine game)
    {
        if ((!game.isTerminal()) && this.validPlayer(game.getOwner()) && game.isInCheck())
        {
            if (!game.hasLegalMoves())
            {
                applyOutcome(game);
                game.setReason("Checkmate!");
            }
        }
    }

    @Override
    public final boolean isCheck(final ChessEngine game, final int whom)
    {
        // Players outside the configured "who" are never reported in check by this condition. For
        // the others, check means every royal is attacked, as answered by game.allRoyalsInCheck.
        if (!validPlayer(whom))
        {
            return false;
        }
        return game.allRoyalsInCheck(whom);
    }

    @Override
    public final String explainScores(final ChessEngine game, final PieceState state)
    {
        return "";
    }
}
