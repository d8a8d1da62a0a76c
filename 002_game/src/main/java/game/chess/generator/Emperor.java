/*
 * Builds moves and threats for an Emperor that may jump from its cell to any other cell. generate
 * starts from the whole board and drops the owner's occupied cells. It then narrows the rest with
 * both players' threat maps in one of three cases, and adds a translation or capture for each
 * remaining cell. threaten records every other live cell as either threatened or emperor-attacked.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.piece.allshogi.AllShogiPieces;

/**
 * The Emperor may jump to any cell on the board, subject to restrictions on protected cells
 * which depend on whether its owner also has a Crown Prince and whether the enemy has an Emperor.
 */
public final class Emperor implements Generator
{
	//-------------------------------------------------------------------------
	
	@Override
	public final void generate
	(
		final ChessEngine engine, final PieceState emperor, final boolean isInCheck, final boolean justOne
	)
	{
		final int from = emperor.cell;
		final ThreatMap my = engine.threatMaps.myThreatMap(emperor.owner);
		final ThreatMap enemy = engine.threatMaps.enemyThreatMap(emperor.owner);
		
		// a second royal piece means the owner also has a Crown Prince
		final boolean hasPrince = my.royalCells.cardinality() > 1;
		final boolean isOpposed = enemy.emperorPresent;
		
		IBitBoard2D valid = engine.data.bbContext.createBitBoard2D();
		// Flipping an empty board sets every cell, so the search starts from the whole board
		// before any exclusion.
		valid.flip(engine.data.bbContext);
		
		valid.andNot(my.occupiedCells);
		
		if (hasPrince)
		{
			// With a second royal piece, only enemy pieces that the enemy also attacks are
			// excluded; the copy keeps the enemy's occupiedCells board unchanged by the in-place
			// and.
			final IBitBoard2D pep = enemy.occupiedCells.deepCopy();
			pep.and(enemy.attackedCellsAll);
			valid.andNot(pep);
		}
		else if (isOpposed)
		{
			// Against an enemy Emperor, a target must lie in my.attackedCellsNoE or be an enemy
			// Emperor's own cell, and must not lie in enemy.attackedCellsNoE.
			valid.and(my.attackedCellsNoE);
			valid.or(enemy.emperorCells);
			
			valid.andNot(enemy.attackedCellsNoE);
			
			// Cells in enemy.attackedCellsE are removed unless my.attackedCellsNoE also covers
			// them: a cell in both boards stays valid, and one only in the enemy's board is
			// dropped.
			final IBitBoard2D emperorAttacks = enemy.attackedCellsE.deepCopy();
			
			emperorAttacks.andNot(my.attackedCellsNoE);
			valid.andNot(emperorAttacks);
		}
		else
			valid.andNot(enemy.attackedCellsNoE);
		

		for 
		(
			int cell = valid.nextSetBit(0); 
			cell >= 0; 
			cell = valid.nextSetBit(cell + 1)
		)
		{
			
			// Translation is tried first, so a cell that is a legal passive endpoint never also
			// yields a capture here.
			if (engine.isLegalPassiveEndpoint(emperor, cell))
				engine.addTranslate(emperor, from, cell);
			
			else if (engine.canCapture(emperor, cell))
				engine.addCapture(emperor, from, cell);
			
			if (justOne && !engine.isEmptyActionsList())
					return;
			}
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public final void threaten
	(
		final ChessEngine engine, final PieceState emperor, final ThreatMap threatMap
	)
	{
		
		boolean isOpposed = false;
		
		// owner ^ 3 maps player 1 to 2 and player 2 to 1, so this scans the opponent's pieces for
		// either Emperor type.
		for (final PieceState p : engine.pieceStates[emperor.owner ^ 3])
			if (p.pieceType == AllShogiPieces.EMPEROR_PR || p.pieceType == AllShogiPieces.EMPEROR)
			{
				isOpposed = true;
				break;
			}
		
		int royalCount = 0;
		
		for (final PieceState p : engine.pieceStates[emperor.owner])
			if (p.pieceType.isRoyal() 
					|| p.pieceType == AllShogiPieces.EMPEROR_PR 
					|| p.pieceType == AllShogiPieces.EMPEROR)
				++royalCount;
		
		
		final int from = emperor.cell;
		threatMap.emperorPresent(emperor);
		
		for (final int to : engine.topology().liveCells())
		{
			
			if (to == from) continue;
			
			// Cells are merely threatened only when the enemy has an Emperor and the owner has
			// fewer than two royal or Emperor pieces; otherwise they are recorded as emperor
			// attacks.
			if (royalCount < 2 && isOpposed)
				threatMap.threaten(emperor, to);
			else
				threatMap.emperorAttack(emperor, to);
				
				if (engine.isLegalPassiveEndpoint(emperor, to))
					threatMap.moveTo(emperor, to);
			}
	}
	
	//-------------------------------------------------------------------------

	@Override
	public final void init(final ChessImmutables data, final Topology topology) {}
	
	//-------------------------------------------------------------------------

	@Override
	public final IBitBoard2D movesFrom
	(
		final ChessEngine engine, final Piece pieceType,
		final int who, final int from, final boolean isAttacks
	)
	{
		// A board holding only from, once flipped, yields every cell except from; neither
		// occupancy nor isAttacks affects the result.
		IBitBoard2D valid = engine.data.bbContext.createBitBoard2D(from);
		valid.flip(engine.data.bbContext);
		return valid;
	}
	
	//-------------------------------------------------------------------------

	@Override
	public final void describeMoves
	(
		final ChessEngine engine, final Piece piece, final int who, final StringBuilder description
	)
	{
		description.append("The Emperor is a <em>Royal</em> piece.<br/>It may jump to any unprotected square on the board.");
		description.append("<br/>It may jump to a protected square if controlling player also has a Crown Prince.");
		description.append("<br/>It may not capture a protected piece <em>even if doing so would win the game</em>");
	}
	
	//-------------------------------------------------------------------------

	@Override
	public void modifyRules(ChessImmutables data) {}
}
