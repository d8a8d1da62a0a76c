/*
 * Generates king moves that step to a neighbouring cell and then relocate through
 * ChessGenUtils.aliceShift, plus castling whose king and rook targets are shifted the same way. A
 * step is offered only when neither the intermediate cell nor the landing cell is attacked. A
 * castle is added with the shifted targets once every requirement holds. init precomputes shifted
 * neighbour boards that movesFrom returns, and modifyRules clears restrictMovesWhenInCheck.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.CastlingRequirements;
import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Generator for the chess like King engine
 */
public final class AliceKing implements Generator
{

	// ------------------------------------------------------------------
	// IMPLEMENTATION
	// ------------------------------------------------------------------
	/** {@inheritDoc} */
	@Override
	public final void generate(final ChessEngine game, final PieceState king, final boolean isInCheck,
			final boolean justOne)
	{
		final Topology t = game.topology();
		final int from = king.cell;

		// Castling
		if (!king.hasMoved)
		{
			// check for castles
			for (final CastlingRequirements req : game.data.castling[king.owner])
			{
				// The && chain short-circuits, so once any requirement fails the later tests are
				// skipped; the king must stand on royalFrom.
				boolean canCastle = king.cell == req.royalFrom;
				// The castle lands on the shifted counterpart of royalTo, while the unshifted
				// royalTo only has to be clear of pieces other than the king and rook.
				final int royalTo = ChessGenUtils.aliceShift(t, req.royalTo);

				// Check all 4 spaces are open for movement
				canCastle = canCastle && isValidEndpoint(game, req, req.royalTo) && isEmpty(game, royalTo);

				// Check the Ally piece
				final PieceState rook = game.pieceForCell(req.allyFrom);
				// The rook must be present, unmoved and owned by the king's side.
				canCastle = canCastle && rook != null && !rook.hasMoved && rook.owner == king.owner;
				final int allyTo = ChessGenUtils.aliceShift(t, req.allyTo);
				// Same two-board test for the rook's target: allyTo may hold only the king or
				// rook, and its shifted cell must be empty.
				canCastle = canCastle && isValidEndpoint(game, req, req.allyTo) && isEmpty(game, allyTo);

				// King must not start or land on an attacked cell
				canCastle = canCastle && !game.isAttacked(req.royalFrom);
				// The king may not start on an attacked cell, nor pass through or land on one on
				// either board.
				canCastle = canCastle && !game.isAttacked(req.royalTo) && !game.isAttacked(royalTo);

				// Cells which must not be attacked
				for (final int no : req.noChecks)
				{
					canCastle = canCastle && !game.isAttacked(no);
				}

				// compulsory empty cells
				for (final int free : req.isEmpty)
				{
					// Cells that must be clear may still hold the castling king or rook, since
					// isValidEndpoint allows them.
					canCastle = canCastle && isValidEndpoint(game, req, free);
				}

				if (canCastle)
				{
					// The added castle carries the shifted targets and noChecks; the list of cells
					// that must be empty is not carried over.
					game.addCastle(new CastlingRequirements(req.label, req.royalFrom,royalTo,req.allyFrom,allyTo,req.noChecks));
				}
			}
		}

		// Steps
		for (int via : t.neighbours()[from])
		{
			// end is the shifted counterpart of via, and both must be unattacked for either kind
			// of step.
			int end = ChessGenUtils.aliceShift(t,via);

			// Verify the final jumped space is safe too.
			if (game.isLegalPassiveEndpoint(king, via) && !game.isAttacked(via)
					&& game.isLegalPassiveEndpoint(king, end) && !game.isAttacked(end))
			{
				// Quiet step: via and end are both free to land on and unattacked.
				game.addMultiMove(king, from, new int[] { via, end });
			}
			else if (game.canCapture(king, via) && !game.isAttacked(via)
					&& game.isLegalPassiveEndpoint(king, end) && !game.isAttacked(end))
			{
				// Verify final space isn't under attack either
				game.addMultiMove(king, from, new int[] { via, end });
			}
		}
	}

	/**
	 * @param game
	 * @param cell
	 * @return
	 */
	private final static boolean isValidEndpoint(final ChessEngine game, final CastlingRequirements req, final int cell)
	{
		// are either empty, or occupied by involved pieces
		if( cell != req.allyFrom && cell != req.royalFrom && game.pieceForCell(cell) != null){
			// A cell holding any piece other than the castling pair blocks the castle.
			return false;
		}
		
		return true;
	}

	/**
	 * @param game
	 * @param cell
	 * @return
	 */
	private final static boolean isEmpty(final ChessEngine game,final int cell)
	{
		// is the cell unoccupied
		if( game.pieceForCell(cell) == null ){
			return true;
		}
		return false;
	}
	/**
	 * @{inheritDoc
	 */
	@Override
	public final void threaten(final ChessEngine game, final PieceState king, final ThreatMap threatMap)
	{
		final int from = king.cell;
		threatMap.piecePresent(king);

		final Topology t = game.topology();
		for (int to : t.neighbours()[from])
		{
			// The neighbour is marked attacked, while the shifted cell where the king would end is
			// only marked threatened.
			threatMap.attack(king, to);
			threatMap.threaten(king, ChessGenUtils.aliceShift(t, to));

			// A step counts as reachable when both cells are legal passive endpoints; attack
			// status is not checked here.
			if (game.isLegalPassiveEndpoint(king, to) && game.isLegalPassiveEndpoint(king, ChessGenUtils.aliceShift(t, to)))
			{
				threatMap.moveTo(king, ChessGenUtils.aliceShift(t, to));
			}
		}

		// Castling moves are not added to the threat map.
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public final void init(final ChessImmutables data, final Topology t)
	{
		// Entries for cells outside liveCells stay null, so movesFrom returns null for them.
		final IBitBoard2D[] movesFrom = new IBitBoard2D[t.cellCount()];
		for (int cell : t.liveCells())
		{
			movesFrom[cell] = data.bbContext.createBitBoard2D(cell);
			for (int ncell : t.neighbours()[cell] )
			{
				// Each board holds shifted neighbours, the cells the king actually ends on.
				movesFrom[cell].set(ChessGenUtils.aliceShift(t, ncell));
			}
		}
		
		data.extras.put(this, movesFrom);
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from,
			final boolean isAttacks)
	{
		final IBitBoard2D[] movesFrom = (IBitBoard2D[]) game.data.extras.get(this);
		// Ignores who, pieceType and isAttacks, and returns the board built by init itself.
		return movesFrom[from];
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public final void describeMoves(final ChessEngine game, final Piece piece, final int who,
			final StringBuilder description)
	{
		description.append("Steps one space in any direction, cannot move into or through check.<br/>");
		// Castling lines are listed only when this player has castling requirements.
		if (game.data.castling[who].length > 0)
		{
			description.append("Special moves: ");
			for (final CastlingRequirements req : game.data.castling[who])
			{
				description.append("<br/>");
				description.append(req.label).append(": ").append(game.topology().cellToDescription(req.royalFrom))
						.append("->").append(game.topology().cellToDescription(req.royalTo)).append(", ")
						.append(game.topology().cellToDescription(req.allyFrom))
						.append("->").append(game.topology().cellToDescription(req.allyTo));
			}
		}
		description.append("<br/>Relocates to the other board after movement/capture.");
	}


	@Override
	public void modifyRules(ChessImmutables mut) {
		// Turns off restrictMovesWhenInCheck for the whole game; generate already excludes
		// attacked cells through isAttacked.
		mut.restrictMovesWhenInCheck=false;

	}
}
