/*
 * Generates pawn moves across two boards: captures along per-player capture directions, quiet
 * single steps along step directions, and a two-cell advance from cells in the owner's double-move
 * zone. Each of these finishes on the cell returned by ChessGenUtils.aliceShift. Every move is
 * added as a path of the board cell followed by its shifted counterpart, and both must be
 * acceptable: canCapture or isLegalPassiveEndpoint decides the board cell, and
 * isLegalPassiveEndpoint decides the counterpart. threaten records the same targets on a
 * ThreatMap, movesFrom returns shifted targets as a bitboard, and the direction rows are also
 * exposed through DirectionProvider.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Generator for the chess like Pawn engine
 */
public final class AlicePawn implements Generator, DirectionProvider
{

    /** Movement directions */
    private final int[][] stepDirections;

    /** Capture directions */
    private final int[][] captureDirections;

    /**
     * Create a {@link AlicePawn} instance
     * 
     * @param stepDirections movement directions
     * @param captureDirections capture directions
     */
    public AlicePawn(final int[][] stepDirections, final int[][] captureDirections)
    {
        // Both arrays are indexed by player number minus one, so row 0 belongs to player 1; each
        // row lists direction indices into the topology's adjacencies and radials.
        this.stepDirections = stepDirections;
        this.captureDirections = captureDirections;
    }



    /** @{inheritDoc} */
    @Override
    public final int[] stepDirections(final int who)
    {
        // who must be between 1 and the number of rows, or the lookup throws an out-of-bounds
        // error.
        return stepDirections[who-1];
    }

    /** @{inheritDoc} */
    @Override
    public final int[] captureDirections(final int who)
    {
        return captureDirections[who-1];
    }

    /** @{inheritDoc} */
    @Override
    public final int[] dashDirections(final int who)
    {
        // Dash directions reuse the step directions.
        return stepDirections[who -1];
    }

    // ------------------------------------------------------------------
    // IMPLEMENTATION
    // ------------------------------------------------------------------
    /** {@inheritDoc} */
    @Override
    public final void generate(final ChessEngine game, final PieceState piece, final boolean isInCheck, final boolean justOne)
    {
        final Topology t = game.topology();
        final int from = piece.cell;
        final int who = piece.owner;
        // Double-move zone for this owner and piece type; when null the two-cell advance is never
        // offered.
        final IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(piece.pieceType);

        // captures
        for (final int dirn : captureDirections[who-1])
        {
            // A negative adjacency means there is no neighbour in that direction, and it is
            // skipped.
            final int via = t.adjacencies()[from][dirn];
            
            if( via>=0 && game.canCapture(piece, via)
                    && game.isLegalPassiveEndpoint(piece, ChessGenUtils.aliceShift(t,via)) )
            {
            	int end = ChessGenUtils.aliceShift(t,via);
                game.addMultiMove(piece, from, new int[] { via, end });
            }
        }

        // non-captures
        for (final int dirn : stepDirections[who-1])
        {
            // Cells along the ray in order from the pawn; only the first two are used.
            final int[] path = game.data.topology.radials()[from][dirn];

            // single step
            if (path.length > 0)
            {
                if (game.isLegalPassiveEndpoint(piece,  path[0])
                		 && game.isLegalPassiveEndpoint(piece, ChessGenUtils.aliceShift(t,path[0])))
                {
                    // The path is the step cell followed by its shifted counterpart, where the
                    // pawn ends.
                    game.addMultiMove(piece, from, new int[] { path[0], ChessGenUtils.aliceShift(t,path[0]) });
                }
            }

            // DMZ move
            if (dmz != null && dmz.get(from))
            {
                // The double step needs the first ray cell passable on this board; the counterpart
                // of that first cell is not examined.
                if (path.length >= 2 && game.isPassable(piece, path[0]))
                {
                    final int toDouble = path[1];
                    if (game.isLegalPassiveEndpoint(piece,  toDouble)
                            && game.isLegalPassiveEndpoint(piece, ChessGenUtils.aliceShift(t,toDouble)))
                    {
                        // For a pawn in its zone with ray cells {a, b}, a passable and b plus its
                        // shift free, the move passes through b and ends on the shift of b.
                        game.addMultiMove(piece, from, new int[] { toDouble, ChessGenUtils.aliceShift(t,toDouble) });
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
        final IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(pieceType);
        final Topology t = game.data.topology;

        // With isAttacks set only shifted capture targets are returned, otherwise only shifted
        // step targets, so the two sets never mix.
        if (isAttacks)
        {
            for (final int dirn : captureDirections[who-1])
            {
                final int to = t.adjacencies()[from][dirn];
                if (to >= 0)
                {
                    temp.set(ChessGenUtils.aliceShift(t,to));
                }
            }
        }

        if (!isAttacks)
        {
            for (final int dirn : stepDirections[who-1])
            {
                final int[] path = t.radials()[from][dirn];

                if (path.length > 0)
                {
                    temp.set(ChessGenUtils.aliceShift(t,path[0]));
                }
                if (dmz != null && dmz.get(from))
                {
                    if (path.length > 1 )
                    {
                        // The second ray cell is included only for pawns standing in the zone, and
                        // passability is not considered here.
                        temp.set(ChessGenUtils.aliceShift(t,path[1]));
                    }
                }
            }

            return temp;
        }
        return temp;
    }

    /**
     * @{inheritDoc
     */
    @Override
    public final void threaten(final ChessEngine game, final PieceState pawn, final ThreatMap threatMap)
    {
        final int from = pawn.cell;
        final int who = pawn.owner;
        final Topology t = game.topology();
        final IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(pawn.pieceType);

        // Reports the pawn's grid x coordinate along with its presence.
        threatMap.pawnPresent(pawn, t.getCell(from).gridPos[0]);

        // captures
        for (final int dirn : captureDirections[who-1])
        {
            final int to = game.data.topology.adjacencies()[from][dirn];
            
            if (to >= 0)
            {
                // The unshifted capture cell is recorded as a pawn attack, and its shifted
                // counterpart only as threatened.
                threatMap.pawnAttack(pawn, to);
                threatMap.threaten(pawn, ChessGenUtils.aliceShift(t,to));
            }
        }

        // non-captures
        for (final int dirn : stepDirections[who-1])
        {
            final int[] path = game.data.topology.radials()[from][dirn];
            // single step
            if (path.length > 0)
            {
                if (game.isLegalPassiveEndpoint(pawn,  path[0]) &&
                		game.isLegalPassiveEndpoint(pawn, ChessGenUtils.aliceShift(t,path[0])))
                {
                    // Reachable moves are recorded at the shifted cell, where the pawn would end.
                    threatMap.moveTo(pawn, ChessGenUtils.aliceShift(t,path[0]));
                }
            }

            // DMZ move
            if (dmz != null && dmz.get(from))
            {
                if (path.length >= 2 && game.isPassable(pawn, path[0]))
                {
                    final int toDouble = path[1];
                    if (game.isLegalPassiveEndpoint(pawn, toDouble) &&
                    		game.isLegalPassiveEndpoint(pawn,ChessGenUtils.aliceShift(t,toDouble)))
                    {
                        threatMap.moveTo(pawn, ChessGenUtils.aliceShift(t,toDouble));
                    }
                }
            }
        }
    }


    /**
     * @{inheritDoc
     */
    @Override
    public final void init(final ChessImmutables data, final Topology t)
    {
    }

    /**
     * @{inheritDoc
     */
    @Override
    public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
    {
        description.append("Moves (without capturing):");
        for( int dirn : stepDirections[who-1] )
        {
            // A comma precedes every entry whose value differs from the row's first entry.
            if( dirn != stepDirections[who-1][0] )
            {
                description.append(",");
            }
            description.append(game.topology().directionName(dirn));
        }

        description.append("<br/>Captures:");
        for (final int dirn : captureDirections[who-1])
        {
            if( dirn != captureDirections[who-1][0] )
            {
                description.append(",");
            }
            description.append(game.topology().directionName(dirn));
        }

        final IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(piece);
        // Zone cells are listed only when the zone exists and has at least one bit set.
        if (dmz != null && !dmz.isEmpty())
        {
            description.append("<br/>Double move zone :");
            for (int cell = dmz.nextSetBit(0); cell >= 0; cell = dmz.nextSetBit(cell + 1))
            {
                // A comma precedes every zone cell after the first set bit.
                if (cell != dmz.nextSetBit(0))
                {
                    description.append(",");
                }
                description.append(game.topology().cellToDescription(cell));
            }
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
