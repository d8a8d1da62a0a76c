/*
 * Generates sliding moves on a board split into three interleaved subgrids with twelve ray
 * directions, where indices 0-5 serve as rook directions and 6-11 as bishop directions. A queen
 * uses all twelve; otherwise the piece slides like a rook when it shares a subgrid with its own
 * royal piece and like a bishop when it does not. Plain moves run along each ray until a cell is
 * impassable, but captures are allowed only on the enemy king or across the wall and castle zones.
 * threaten and movesFrom reuse the same direction choice.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

public final class KingsColourSlider implements Generator
{

	private final boolean isQueen;

	public KingsColourSlider(boolean isQueen)
	{
		this.isQueen = isQueen;
	}

	// owner ^ 3 swaps between players 1 and 2
	@Override
	public final void generate(final ChessEngine chessGame, final PieceState piece, final boolean isInCheck,final boolean generateOne)
	{
		// The enemy king's cell is the first royal cell in the enemy threat map; directions are
		// recomputed on each call because they depend on where the own king stands.
		ThreatMap tm = chessGame.threatMaps.enemyThreatMap(piece.owner);
		int enemyKingCell = tm.royalCells.nextSetBit(0);
		int[] directions = getDirections(chessGame, piece.owner, piece.cell);
		final IBitBoard2D myWall = chessGame.data.namedZone(piece.owner, "Wall");
		final IBitBoard2D myCastle = chessGame.data.namedZone(piece.owner, "Castle");
		final IBitBoard2D enemyWall = chessGame.data.namedZone(piece.owner^3, "Wall");
		final IBitBoard2D enemyCastle = chessGame.data.namedZone(piece.owner^3, "Castle");
		int from = piece.cell;
		for(int dirn : directions)
		{
			for(int to : chessGame.topology().radials()[from][dirn])
			{
				// A capture is allowed on the enemy king wherever it is, from the own castle onto
				// the own wall, or from the enemy wall into the enemy castle; any other occupied
				// cell only blocks the ray.
				boolean canAttack = (to == enemyKingCell) || (myCastle.get(from) && myWall.get(to)) || (enemyWall.get(from) && enemyCastle.get(to));
				if(canAttack && chessGame.canCapture(piece, to))
				{
					chessGame.addCapture(piece, from, to);
				}
				// The capture test runs before this break, so the first impassable cell on the ray
				// can still be taken before the ray stops.
				if(!chessGame.isPassable(piece, to))
					break;
 				if(chessGame.isLegalPassiveEndpoint(piece, to))
 				{
 					chessGame.addTranslate(piece, from, to);
				}

			}
		}
	}

	private int[] getDirections(final ChessEngine chessGame, int owner, int cell)
	{
		if(isQueen)
			return QUEEN_DIRNS;
		else
		{
			// If the owner has no royal piece, kingCell stays -1 and subgrid treats it as subgrid
			// 0.
			int kingCell = -1;
			for(PieceState p : chessGame.pieceStates[owner])
			{
				if(p.pieceType.isRoyal())
				{
					kingCell = p.cell;
					break;
				}
			}
			return (subgrid(chessGame.topology(), kingCell) == subgrid(chessGame.topology(), cell)) ? ROOK_DIRNS : BISHOP_DIRNS;
		}
	}

	// which of the three interleaved subgrids the cell belongs to
	private static final int subgrid(final Topology t, final int cell)
	{
		if(cell < 0)
			return 0;
		final int[] coords = t.getCell(cell).gridPos;
		// Coordinates (1,1) give 3 % 3 = 0 and (2,0) give 2; for non-negative coordinates the
		// result is 0, 1 or 2.
		return (coords[0] + 2*coords[1]) %3;
	}

	private final static int[] ROOK_DIRNS = {0,1,2,3,4,5};
	private final static int[] BISHOP_DIRNS = {6,7,8,9,10,11};
	private final static int[] QUEEN_DIRNS = {0,1,2,3,4,5,6,7,8,9,10,11};

	@Override
	public final void threaten(final ChessEngine chessGame, final PieceState piece, final ThreatMap into)
	{

		into.piecePresent(piece);
		int[] directions = getDirections(chessGame, piece.owner, piece.cell);
		final IBitBoard2D myWall = chessGame.data.namedZone(piece.owner, "Wall");
		final IBitBoard2D myCastle = chessGame.data.namedZone(piece.owner, "Castle");
		final IBitBoard2D enemyCastle = chessGame.data.namedZone(piece.owner^3, "Castle");
		// The enemy king is found by scanning the enemy's piece states for the first royal piece;
		// if there is none, -1 is kept and matches no cell.
		int enemyKingCell = -1;
		for(PieceState p : chessGame.pieceStates[piece.owner^3])
		{
			if(p.pieceType.isRoyal())
			{
				enemyKingCell = p.cell;
				break;
			}
		}
		int from = piece.cell;
		for(int dirn : directions)
		{
			// skipped turns on at the first impassable cell, which can itself be attacked but is
			// not a move target; cells beyond it get threaten instead of attack until a second
			// impassable cell ends the ray.
			boolean skipped = false;
			for(int to : chessGame.topology().radials()[from][dirn])
			{

				// As in generate, the enemy king can be taken wherever it stands, so its cell and
				// every cell of its castle it may step to are attacked.
				boolean canAttack = (to == enemyKingCell) || enemyCastle.get(to) || (myCastle.get(from) && myWall.get(to));

				if(!skipped)
				{
					if(canAttack)
					{
						into.attack(piece,to);
					}
	 				if(chessGame.isPassable(piece, to))
	 				{
	 					into.moveTo(piece, to);
					}
 					else
 						skipped = true;
				}
				else
				{
					if(canAttack)
					{
						into.threaten(piece,to);
					}
					if(!chessGame.isPassable(piece, to))
						break;
				}
			}
		}
	}

	/**
	 * Nothing is cached here; movesFrom builds a fresh board on every call.
	 */
	@Override
	public final void init(final ChessImmutables data, final Topology topo)
	{

	}

	@Override
	public final IBitBoard2D movesFrom(final ChessEngine chessGame, final Piece pieceType, final int owner, final int cell, final boolean forAttacksIn)
	{
		final IBitBoard2D result = chessGame.data.bbContext.createBitBoard2D();
		int[] directions = getDirections(chessGame, owner, cell);
		final IBitBoard2D myWall = chessGame.data.namedZone(owner, "Wall");
		final IBitBoard2D myCastle = chessGame.data.namedZone(owner, "Castle");
		final IBitBoard2D enemyWall = chessGame.data.namedZone(owner^3, "Wall");
		final IBitBoard2D enemyCastle = chessGame.data.namedZone(owner^3, "Castle");
		// For attack boards, each direction contributes only the first ray cell that passes the
		// wall and castle test, ignoring blockers and the enemy king; e.g. from a cell in the own
		// castle, the first own-wall cell along the ray is set and the ray ends.
		if(forAttacksIn)
		{
			for(int dirn : directions)
			{
				for(int to : chessGame.topology().radials()[cell][dirn])
				{
					boolean canAttack = (myCastle.get(cell) && myWall.get(to)) || (enemyWall.get(cell) && enemyCastle.get(to));
					if(canAttack)
					{
						result.set(to);
						break;
					}
				}
			}
		}
		else
		{
			// Otherwise every cell of every chosen ray is included, with no stop at blockers.
			for(int dirn : directions)
			{
				for(int to : chessGame.topology().radials()[cell][dirn])
				{
					result.set(to);
				}
			}
		}

		return result;
	}

	@Override
	public void modifyRules(final ChessImmutables data)
	{
		// Only the enemy king's cells are attacked on a ray, so a piece blocking a check stands on
		// an unattacked cell; the in-check restriction would refuse it, so it is turned off as for
		// the Cannon and each move is tested on a copy instead.
		data.restrictMovesWhenInCheck = false;
	}

	@Override
	public final void describeMoves(final ChessEngine chessGame, final Piece pieceType, final int pLimit, final StringBuilder result)
	{
		result.append("Slides any distance ");
		if(isQueen)
			result.append(" in any direction");
		else
			result.append(" like a rook on the king's subgrid, or like a bishop elsewhere.");
	}

}
