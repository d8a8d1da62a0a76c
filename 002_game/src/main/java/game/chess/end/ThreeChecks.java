/*
 * Counts checks per player and ends the game once the current owner is in check with at least
 * three recorded. The configured outcome goes to that owner. During search, each player's score
 * drops in proportion to the checks it has taken.
 */
package game.chess.end;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

/**
 * End condition '3 checks on a royal by same player'.
 */
public final class ThreeChecks extends BaseEndCondition
{

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public ThreeChecks(final Object json, final Topology topology)
    {
        super(json, topology);
    }

    @Override
    public final void apply(final ChessEngine game)
    {
        if ((!game.isTerminal()) && this.validPlayer(game.getOwner()) && game.isInCheck())
        {
            // The threshold is fixed at 3. It is read from game.checks for the player being
            // checked, and only while that player is currently in check.
            if (game.checks[game.getOwner()] >= 3)
            {
                applyOutcome(game);
                game.setReason("Three checks.");
            }
        }
    }

    @Override
    public final void addToScores(final ChessEngine game, final PieceState state, final double[] scores)
    {
        for (int player = 1; player <= game.data.numPlayers; player++)
        {
            scores[player] -= ThreeChecks.calcPenalty(game, player);
        }
    }

    private static final int calcPenalty(final ChessEngine game, final int player)
    {
        // The penalty grows linearly with the number of checks. For example, with
        // threeCheckPenalty 40 and 2 checks, 80 is subtracted from that player's score.
        return game.data.threeCheckPenalty * game.checks[player];
    }

    @Override
    public final String explainScores(final ChessEngine game, final PieceState state)
    {
        final StringBuilder sb = new StringBuilder();
        for (int player = 1; player <= game.data.numPlayers; player++)
        {
            sb.append(game.getPlayerName(player)).append(": checks=").append(game.checks[player]).append(", penalty=")
                    .append(ThreeChecks.calcPenalty(game, player));
        }
        return sb.toString();
    }
}
