/*
 * Declares a dead position when nobody has enough pieces left to mate. The check is skipped while
 * the owner is in check. It runs three passes of increasing cost and returns early whenever mating
 * material might still exist. If all three pass, the configured outcome goes to the current owner.
 */
package game.chess.end;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ThreatMap;
import game.chess.piece.Identification;
import game.chess.piece.PieceState;

/**
 * End condition 'there isn't enough strength left for checkmating'.
 */
public final class InsufficientMaterial extends BaseEndCondition
{

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public InsufficientMaterial(final Object json, final Topology topology)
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
        if ((!game.isTerminal()) && this.validPlayer(game.getOwner()) && !game.isInCheck())
        {
            final int[] knights = new int[game.numAgents() + 1];
            final int[] bishops = new int[game.numAgents() + 1];
            for (int player = 1; player <= game.data.numPlayers; player++)
            {
                final ThreatMap threats = game.threatMaps.myThreatMap(player);
                // This is a cheap filter before walking the pieces. Any pawn, or more than two
                // pieces for a single player, keeps the game going. The arrays above are sized by
                // numAgents + 1 so they can be indexed directly by owner number from 1.
                if ((threats.pieceCount > 2) || (threats.pawnCount > 0))
                {
                    return;
                }
            }
            for (int player = 1; player <= game.data.numPlayers; player++)
            {
                for (final PieceState state : game.pieceStates[player])
                {
                    if (Identification.isBishop(state.pieceType))
                    {
                        ++bishops[state.owner];
                        continue;
                    }
                    if (Identification.isKnight(state.pieceType))
                    {
                        ++knights[state.owner];
                        continue;
                    }
                    // A non-royal piece that is neither a bishop nor a knight counts as mating
                    // material, so the check ends without a result.
                    if (!state.pieceType.isRoyal())
                    {
                        return;
                    }
                }
            }
            for (int player = 1; player < knights.length; player++)
            {
                // Per player, the loop keeps going only for bare royals, one bishop alone, or up
                // to two knights. For example, bishop + knight returns, two bishops return, and
                // two knights alone still count as insufficient.
                if ((bishops[player] > 1) || ((bishops[player] == 1) && (knights[player] >= 1))
                        || (knights[player] > 2))
                {
                    return;
                }
            }
            applyOutcome(game);
            game.setReason("Insufficient mating material!");
        }
    }
}
