package game.chess.end;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

/**
 * End condition 'every check must be mate': a check without mate loses for the checking player.
 */
public final class Yavamate extends BaseEndCondition
{

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public Yavamate(final Object json, final Topology topology)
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
                // Here results are set directly and the configured outcome is ignored.
                game.setResultLoss(game.getOwner());
                game.setReason("Checkmate!");
            }
            else
            {
                // A check that leaves the defender a legal reply loses for the player who gave it.
                game.setResultLoss(game.lastPlayer);
                game.setReason("Check without mate!");
            }
        }
    }
    
    @Override
    public final boolean isCheck(final ChessEngine game, final int whom)
    {
        // Always false, so this condition never treats a player as in check.
        return false;
    }

    @Override
    public final String explainScores(final ChessEngine game, final PieceState state)
    {
        return "";
    }
}
