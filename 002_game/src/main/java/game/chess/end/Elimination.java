/*
 * Ends the game when the current owner's threat map shows zero pieces and zero pawns. It then
 * applies the configured outcome to that owner. Score explanations report a uniqueness penalty for
 * a piece whose type its owner has only once on the board. No score is actually added here.
 */
package game.chess.end;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ThreatMap;
import game.chess.piece.PieceState;

/**
 * End condition 'there are no pieces left'.
 */
public final class Elimination extends BaseEndCondition
{

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public Elimination(final Object json, final Topology topology)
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
        final StringBuilder sb = new StringBuilder();
        final ThreatMap threats = game.threatMaps.myThreatMap(state.owner);
        // The count is per owner and per piece type, so only a piece that is the last of its kind
        // gets a line. For example, a side with two rooks gets no line for either rook. Any other
        // case returns an empty string.
        if (threats.onboardPieceCounts[state.pieceType.ordinal()] == 1)
        {
            sb.append("uniqueness penalty for ").append(state.toString(game)).append(": ")
                    .append(-game.data.uniquePiecePenalty).append("\n");
        }
        return sb.toString();
    }

    @Override
    public final void apply(final ChessEngine game)
    {
        if ((!game.isTerminal()) && this.validPlayer(game.getOwner()))
        {
            final ThreatMap threats = game.threatMaps.myThreatMap(game.getOwner());
            // The sum of both counts covers everything the threat map tracks apart from royals.
            // Only a sum of exactly 0 ends the game.
            if (threats.pieceCount + threats.pawnCount == 0)
            {
                applyOutcome(game);
                game.setReason(game.getOwnerName() + " has no pieces remaining!");
            }
        }
    }
}
