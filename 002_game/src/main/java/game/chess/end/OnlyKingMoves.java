/*
 * Ends the game when none of the current owner's non-royal pieces can generate any action. Each
 * non-royal piece's own generator is run into the engine's shared action list. That list is then
 * checked and cleared.
 */
package game.chess.end;

import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.generator.Generator;
import game.chess.piece.PieceState;

/**
 * End condition 'only king moves are available'.
 */
public final class OnlyKingMoves extends BaseEndCondition
{

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    public OnlyKingMoves(final Object json, final Topology topology)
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
        if ((!game.isTerminal()) && this.validPlayer(game.getOwner()))
        {
            // The shared list must start empty, so that a non-empty list afterwards means the
            // current piece produced at least one action.
            game.clearActions();
            for (final PieceState state : game.pieceStates[game.getOwner()])
            {
                if (!state.pieceType.isRoyal())
                {
                    final Generator generator = state.pieceType.generator();
                    generator.generate(game, state, game.isInCheck(), true);
                    // Stopping at the first piece with an action keeps the scan cheap. Clearing
                    // before returning leaves the engine's list empty either way. An owner with no
                    // non-royal pieces falls straight through to the outcome.
                    if (!game.isEmptyActionsList())
                    {
                        game.clearActions();
                        return;
                    }
                }
            }
            applyOutcome(game);
            game.setReason("Only king moves!");
        }
    }
}
