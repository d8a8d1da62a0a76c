/*
 * Ends the game when a pawn stands on a cell whose topology adjacency entry 1 or 5 is negative.
 * The pawn cells come from each scanned player's threat map. The first match applies the
 * configured outcome to the current owner and records a reason. The scoring hooks add nothing.
 */
package game.chess.end;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ThreatMap;
import game.chess.piece.PieceState;

/**
 * End condition where a pawn reaching the back rank ends the game.
 */
public final class BackRankPawn extends BaseEndCondition
{
    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public BackRankPawn(final Object json, final Topology topology)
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
        if ((!game.isTerminal()) && this.validPlayer(game.getOwner()))
        {
            for (int whom = 1; whom < game.numAgents(); whom++)
            {
                final ThreatMap threats = game.threatMaps.myThreatMap(whom);
                for (int cell = threats.pawnCells.nextSetBit(0); cell >= 0; cell = threats.pawnCells.nextSetBit(cell + 1))
                {
                    // A negative entry at index 1 or 5 of the cell's adjacency row counts as the
                    // back rank. The pawn's owner plays no part, because applyOutcome always rules
                    // for game.getOwner(). Returning at once means the first match decides, and
                    // the reason is set only once.
                    if ((game.topology().adjacencies()[cell][1] < 0) || (game.topology().adjacencies()[cell][5] < 0))
                    {
                        applyOutcome(game);
                        game.setReason("Pawn reached back rank!");
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final String explainScores(final ChessEngine game, final PieceState state)
    {
        return "";
    }
}
