package game.chess.end;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

/**
 * End condition 'too many moves without anything interesting happening'.
 */
public final class Boredom extends BaseEndCondition
{

    /** Number of moves that constitute boring play. */
    final int moves;

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public Boredom(final Object json, final Topology topology)
    {
        super(json, topology);
        this.moves = JSONUtilities.findInt(json, "moves", 50);
    }

    @Override
    public final void addToScores(final ChessEngine game, final PieceState state, final double[] scores)
    {
    }

    @Override
    public final void apply(final ChessEngine game)
    {
        if ((!game.isTerminal()) && this.validPlayer(game.getOwner()))
        {
            // The default is 50 moves; the condition fires every time the counter is at or above
            // the limit.
            if (game.getBoredomCounter() >= this.moves)
            {
                applyOutcome(game);
                game.setReason(this.moves + " moves without anything interesting happening!");
            }
        }
    }

    @Override
    public final String explainScores(final ChessEngine game, final PieceState state)
    {
        return "";
    }
}
