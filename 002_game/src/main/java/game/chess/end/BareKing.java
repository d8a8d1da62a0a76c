package game.chess.end;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ThreatMap;
import game.chess.piece.PieceState;

/**
 * End condition 'a player has nothing left besides royal pieces'.
 */
public final class BareKing extends BaseEndCondition
{

    /** Whether the material of all players is taken into account. */
    private final boolean isMAD;

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public BareKing(final Object json, final Topology topology)
    {
        super(json, topology);
        this.isMAD = JSONUtilities.findBoolean(json, "isMAD", false);
    }

    @Override
    public final void apply(final ChessEngine game)
    {
        if ((!game.isTerminal()) && this.validPlayer(game.getOwner()))
        {
            if (isMAD)
            {
                // In MAD mode, nothing happens while the last player still has serfs.
                if (serfCount(game, game.lastPlayer) > 0) return;
                // See which players remain that have not been bared.
                int all = (1 << (game.data.numPlayers + 1)) - 2;
                int barePlayers = all;
                for (int player = 1; player <= game.data.numPlayers; player++)
                {
                    if (serfCount(game, player) > 0)
                    {
                        // Clear the bit of any player who still has non-royal pieces; once every
                        // bit is cleared, nobody is bare and nothing happens.
                        barePlayers &= ~(1 << player);
                        if (barePlayers == 0) return;
                    }
                }
                // If no player cleared a bit, everyone is bare and the game is drawn instead of
                // lost.
                if (all == barePlayers)
                {
                    game.setResultDraw();
                    game.setReason("All kings are bare!");
                    return;
                }
                // Otherwise the last player still has serfs, so the loss goes to the last player.
                game.setResultLoss(game.lastPlayer);
                game.setReason("Bare king!");
            }
            else
            {
                // In non-MAD mode, disregard opponent values.
                if (serfCount(game, game.getOwner()) > 0) return;
                // This overrides the configured outcome: a bare owner always loses.
                game.setResultLoss(game.getOwner());
                game.setReason("Bare king!");
            }
        }
    }

    /**
     * Left empty because apply() sets its results directly and does not use the configured
     * outcome.
     */
    @Override
    protected final void applyOutcome(final ChessEngine game)
    {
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

    /**
     * Return total number of non-royals.
     * 
     * @param game Game data.
     * @param player Player to query.
     * @return Count of serfs.
     */
    private static final int serfCount(final ChessEngine game, final int player)
    {
        final ThreatMap threats = game.threatMaps.myThreatMap(player);
        return (threats.pieceCount + threats.pawnCount);
    }
}
