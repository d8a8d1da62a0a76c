/*
 * Generates sliding moves along per-player rays, pairing each ray cell with its counterpart from
 * ChessGenUtils.aliceShift and adding the move as that two-cell path. generate walks each ray
 * until the first impassable cell. It offers a capture wherever canCapture allows, and a quiet
 * move wherever both cells are legal passive endpoints. threaten marks attacks up to the first
 * blocker and keeps marking threats beyond it until a second blocker. movesFrom gives either the
 * first cell of each ray or every shifted ray cell.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * A generator which treats its underlying directions as rays that its 'slider' can slide down.
 */
public final class AliceSlider implements Generator
{

    // ------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------
    private final int[][] directions;

    /**
     * Create an instance that slides in the given directions
     * 
     * @param directions radial directions this generator treats as sliding directions
     */
    public AliceSlider(final int[][] directions)
    {
        // Rows are indexed by player number minus one, and each row holds radial direction
        // indices.
        this.directions = directions;
    }

    // ------------------------------------------------------------------
    // IMPLEMENTATION
    // ------------------------------------------------------------------
    /**
     * @{inheritDoc
     */
    @Override
    public final void generate(final ChessEngine game, final PieceState slider, final boolean isInCheck, final boolean justOne)
    {
        final int from = slider.cell;
        for (final int dirn : directions[slider.owner-1])
        {
            for (final int via : game.topology().radials()[from][dirn])
            {
            	int end = ChessGenUtils.aliceShift(game.topology(),via);
                // The capture test runs before the passability check, so the blocking piece itself
                // can be captured before the ray stops.
                if (game.canCapture(slider, via) && game.isLegalPassiveEndpoint(slider, end))
                {
                    game.addMultiMove(slider, from, new int[] { via, end });

                }

                // An impassable cell ends the ray, so cells beyond a blocker are never reached.
                if (!game.isPassable(slider, via))
                {
                    break;
                }
                else
                {
                    // A quiet move needs both the ray cell and its shifted counterpart free.
                    if (game.isLegalPassiveEndpoint(slider, via) && game.isLegalPassiveEndpoint(slider, end))
                    {
                        game.addMultiMove(slider, from, new int[] { via, end });
                    }
                }
            }
        }
    }


    /**
     * @{inheritDoc
     */
    @Override
    public final void threaten(final ChessEngine game, final PieceState slider, final ThreatMap threatMap)
    {
        final int from = slider.cell;
        threatMap.piecePresent(slider);

        for (final int dirn : directions[slider.owner-1])
        {
            // False until the first impassable cell on this ray; after it, cells are only
            // threatened.
            boolean skipped = false;

            for (final int via : game.topology().radials()[from][dirn])
            {
            	int end =ChessGenUtils.aliceShift(game.topology(),via);
                if (!skipped)
                {
                    threatMap.attack(slider, via);
                    threatMap.threaten(slider, end);
                    if (game.isLegalPassiveEndpoint(slider, via) && game.isLegalPassiveEndpoint(slider, end))
                    {
                        threatMap.moveTo(slider, end);
                    }

                    if (!game.isPassable(slider, via))
                    {
                        // The ray continues past the first blocker rather than stopping.
                        skipped = true;
                    }
                }
                else
                {
                    // Past the first blocker the unshifted cell is threatened, up to and including
                    // the next impassable cell; with blockers at ray positions 2 and 4, positions
                    // 1 and 2 are attacked and positions 3 and 4 threatened.
                    threatMap.threaten(slider, via);
                    if (!game.isPassable(slider, via))
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * @{inheritDoc
     */
    @Override
    public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from,
            final boolean isAttacks)
    {
        final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();
        if (isAttacks)
        {
            for (final int dirn : directions[who-1])
            {
                if (game.topology().radials()[from][dirn].length > 0)
                {
                    // The attack map holds only the first cell of each ray, unshifted.
                    temp.set(game.topology().radials()[from][dirn][0]);
                }
            }

            return temp;
        }

        for (final int dirn : directions[who-1])
        {
            for (final int to : game.topology().radials()[from][dirn])
            {
                // The non-attack map holds the shifted counterpart of every ray cell, ignoring
                // blockers.
                temp.set(ChessGenUtils.aliceShift(game.topology(),to));
            }
        }

        return temp;
    }

    /**
     * @{inheritDoc
     */
    @Override
    public final void init(final ChessImmutables data, final Topology topology)
    {
    }


    /**
     * @{inheritDoc
     */
    @Override
    public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
    {
        description.append("Slides ");

        description.append("any distance ");

        // Compared by reference, so only the exact ChessConstants arrays add a direction phrase;
        // any other array leaves the text ending at "any distance".
        if (directions == ChessConstants.ORTHOGONALS)
        {
            description.append(" orthogonally");
        }
        else if (directions == ChessConstants.DIAGONALS)
        {
            description.append(" diagonally");
        }
        else if (directions == ChessConstants.ALL_DIRECTIONS)
        {
            description.append(" in any direction");
        }

        description.append("<br/>Relocates to the other board after movement/capture.");
    }
	/**
	 * Leaves the shared rules unchanged.
	 */
	@Override
	public void modifyRules(ChessImmutables mut) {
		// Nothing
	}  
}
