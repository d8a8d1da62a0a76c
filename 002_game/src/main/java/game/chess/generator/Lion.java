/*
 * Generates a Lion's moves as multi-moves of up to two king steps, then has a secondary generator
 * add its own moves for the same piece. A first step onto a cell the Lion can neither enter nor
 * capture turns into a jump straight to that cell's neighbours. A usable first step adds the
 * single step, every legal second step including a return to the start, and each distinct final
 * cell as a one-element move. threaten marks every cell within two steps except the start.
 * movesFrom fills a per-owner, per-cell cache lazily, so init must allocate it first.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

public final class Lion implements Generator
{

	private final Generator secondary;

	public Lion(Generator secondary)
	{
		this.secondary = secondary;
	}

	@Override
	public final void generate(final ChessEngine chessGame, final PieceState piece, final boolean isInCheck,final boolean generateOne)
	{
		Topology t = chessGame.data.topology;
		final int cell = piece.cell;
		// dedup records which final cells already have a one-element move, so overlapping two-step
		// paths add each such move only once.
		final IBitBoard2D dedup = chessGame.data.bbContext.createBitBoard2D();
		for(int step : t.neighbours()[cell])
		{
			if(!chessGame.isLegalPassiveEndpoint(piece, step) && !chessGame.canCapture(piece, step))
			{
				//just go to the other end.
				for(int to : t.neighbours()[step])
				{
					if((chessGame.isLegalPassiveEndpoint(piece, to) || chessGame.canCapture(piece, to)) && !dedup.get(to))
					{
						chessGame.addMultiMove(piece, cell, new int[]{to});
						dedup.set(to);
					}
				}
				continue;
			}
			chessGame.addMultiMove(piece, cell, new int[]{step});
			for(int finalStep : t.neighbours()[step])
			{
				// Allowing finalStep == cell keeps the step-and-return paths: taking an adjacent
				// piece and coming back, or stepping out and back to pass.
				if((finalStep == cell) || chessGame.isLegalPassiveEndpoint(piece, finalStep) || chessGame.canCapture(piece, finalStep))
				{
					chessGame.addMultiMove(piece, cell, new int[]{step,finalStep});
					if(finalStep != cell && !dedup.get(finalStep))
					{
						chessGame.addMultiMove(piece, cell, new int[]{finalStep});
						dedup.set(finalStep);
					}
				}
			}
		}
		secondary.generate(chessGame, piece, isInCheck, generateOne);
	}

	@Override
	public final void threaten(final ChessEngine chessGame, final PieceState piece, final ThreatMap into)
	{
		final int cell = piece.cell;
		// lionPresent is recorded instead of piecePresent; dests is the start cell's two-step
		// inclusive neighbourhood with the start cell removed.
		into.lionPresent(piece);
		IBitBoard2D mid = chessGame.data.bbContext.createBitBoard2D(cell).allAdjacentInclusive(chessGame.data.bbContext);
		IBitBoard2D dests = mid.allAdjacentInclusive(chessGame.data.bbContext);
		dests.clear(cell);
		for(int to = dests.nextSetBit(0); to >= 0; to = dests.nextSetBit(to+1))
			threaten(chessGame, piece, into, to);
		secondary.threaten(chessGame, piece, into);
	}

	private final static void threaten(final ChessEngine chessGame, final PieceState piece, final ThreatMap into, final int to)
	{
		// Every target is attacked; only legal passive endpoints also count as moves.
		if(to >= 0 && chessGame.isLegalPassiveEndpoint(piece, to))
			into.moveTo(piece, to);
		if(to >= 0)
			into.attack(piece, to);
	}

	@Override
	public final IBitBoard2D movesFrom(final ChessEngine chessGame, final Piece pieceType, final int owner, final int cell, final boolean forAttacksIn)
	{
		final IBitBoard2D[][] allMoves = (IBitBoard2D[][]) chessGame.data.extras.get(this);
		// Built on first use for each owner and cell; the result is a copy, so or-ing in the
		// secondary generator's board never changes the cache.
		if(allMoves[owner][cell] == null)
		{
			allMoves[owner][cell] = chessGame.data.bbContext.createBitBoard2D(cell);
			allMoves[owner][cell] = allMoves[owner][cell].allAdjacentInclusive(chessGame.data.bbContext);
			allMoves[owner][cell] = allMoves[owner][cell].allAdjacentInclusive(chessGame.data.bbContext);
		}
		IBitBoard2D result = allMoves[owner][cell].deepCopy();
		result.or(secondary.movesFrom(chessGame, pieceType, owner, cell, forAttacksIn));
		return result;
	}

	@Override
	public void modifyRules(final ChessImmutables data)
	{
		return;
	}

	@Override
	public final void init(final ChessImmutables data, final Topology topo)
	{
		// Rows run up to numPlayers so owner numbers starting at 1 index directly; secondary.init
		// is chained so the delegate's own setup is done too.
		final IBitBoard2D[][] allMoves = new IBitBoard2D[data.numPlayers+1][topo.cellCount()];
		data.extras.put(this, allMoves);
		secondary.init(data, topo);
	}

	@Override
	public final void describeMoves(final ChessEngine chessGame, final Piece pieceType, final int pLimit, final StringBuilder result)
	{
		result.append("May make two King moves in any direction in the same turn, ");
		result.append("or leap as a Knight, Dabbabah or Alfil.  ");
		result.append("During the double move, it may capture twice, take an adjacent piece and return to its starting point, ");
		result.append("or step to an adjacent square and back again, effectively passing its turn.");
	}

}
