package game.chess.end;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

/**
 * End condition 'same board repeated a given number of times'.
 */
public final class Repetition extends BaseEndCondition
{

    /** Number of repetitions required for end condition. */
    private final int repetitionCount;

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public Repetition(final Object json, final Topology topology)
    {
        super(json, topology);
        this.repetitionCount = JSONUtilities.findInt(json, "count", 3);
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
            // The default is 3. getRepetitions() is compared against the count with >=, so the
            // condition fires again on every later repetition.
            if (game.getRepetitions() >= this.repetitionCount)
            {
                applyOutcome(game);
                game.setReason("Repetition!");
            }
        }
    }

    @Override
    public final String explainScores(final ChessEngine game, final PieceState state)
    {
        return "";
    }
}
