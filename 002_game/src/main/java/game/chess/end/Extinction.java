/*
 * Ends the game when the current owner has none left of a configured piece type. The set of
 * watched types is read once from the JSON "species" array. While playing, each player's score is
 * lowered for every watched type it has exactly one of, because losing that piece would trigger
 * this condition.
 */
package game.chess.end;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.piece.minimal.ChessPieces;

import java.util.EnumSet;

/**
 * End condition 'Pieces of the given species are gone'.
 * <p>
 * If any pieces with given piece types are missing, the game will end.
 */
public final class Extinction extends BaseEndCondition
{

    /** Species to look for. */
    private final EnumSet<ChessPieces> species;

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public Extinction(final Object json, final Topology topology)
    {
        super(json, topology);
        // The EnumSet starts empty and drops duplicates, so a type listed twice in JSON is watched
        // once. With an empty array, apply never fires and addToScores adds nothing.
        this.species = EnumSet.noneOf(ChessPieces.class);
        final String[] pieceNames = JSONUtilities.findStringArray(json, "species");
        for (final String name : pieceNames)
        {
            final ChessPieces targetPiece = ChessPieces.resolvePiece(name);
            this.species.add(targetPiece);
        }
    }

    @Override
    public final void addToScores(final ChessEngine game, final PieceState state, final double[] scores)
    {
        // Possibly add penalty score.
        for (int whom = 1; whom <= game.numAgents(); whom++)
        {
            final ThreatMap threats = game.threatMaps.myThreatMap(whom);
            for (final Piece p : this.species)
            {
                // The penalty is charged once per watched type that is down to a single piece. For
                // example, if knight and bishop are both watched and a player has one of each,
                // that player loses 2 × uniquePiecePenalty.
                if (threats.onboardPieceCounts[p.ordinal()] == 1)
                {
                    scores[whom] -= game.data.uniquePiecePenalty;
                }
            }
        }
    }

    @Override
    public final String explainScores(final ChessEngine game, final PieceState state)
    {
        final StringBuilder sb = new StringBuilder();
        final ThreatMap threats = game.threatMaps.myThreatMap(state.owner);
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
            for (final Piece p : this.species)
            {
                // Only the current owner's counts are checked. The loop stops at the first extinct
                // type, so when several are gone, the reason names the first one in enum order.
                if (threats.onboardPieceCounts[p.ordinal()] == 0)
                {
                    applyOutcome(game);
                    game.setReason(p.name() + " is extinct!");
                    break;
                }
            }
        }
    }
}
