package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * The Dragoon moves and captures like a non-royal King.
 * Before it has moved, it may also leap to the endpoint of any one of its paths.
 */
public final class Dragoon implements Generator
{
	//-------------------------------------------------------------------------

	/** The leap paths for this piece, indexed by player */
	private final int[][][] directions;
	
	/** Whether or not the dragoon's leaps can only translate, not capture */
	private final boolean isPassive;
	
	// -------------------------------------------------------------------------
	
	/**
	 * @param directions The leap paths for this piece, with the player index as the first ([]) index.
	 */
	public Dragoon(final int[][][] directions)
	{
		this(directions, false);
	}
	
	/**
	 * @param directions The leap paths for this piece, with the player index as the first ([]) index.
	 * @param isPassive Whether or not the Dragoon's leaps may only translate
	 */
	public Dragoon(final int[][][] directions, final boolean isPassive)
	{
		this.directions = directions;
		this.isPassive = isPassive;
	}

	//-------------------------------------------------------------------------
	
	@Override
	public final void generate
	(
		final ChessEngine engine, final PieceState dragoon, final boolean isInCheck, final boolean justOne)
	{
		
		final int from = dragoon.cell;
		
		// Two paths may end on the same cell; visited stops a second move being added for that
		// cell.
		final IBitBoard2D visited = engine.data.bbContext.createBitBoard2D();
		
		if (!dragoon.hasMoved)
		{
			for (final int[] path : directions[dragoon.owner - 1])
			{
				int to = from;
				// A path is a list of direction steps followed one by one; a negative cell means
				// it left the board.
				for (int k = 0; k < path.length; k++)
				{
					final int dirn = path[k];
					to = engine.topology().adjacencies()[to][dirn];
					if (to < 0) break;
				}
				
				// path runs off the board
				if (to < 0)
					continue;
				
				if (!visited.get(to))
				{
					visited.set(to);
					// A leap only translates or captures at the endpoint; cells in between are not
					// checked for blockers.
					if 	(engine.isLegalPassiveEndpoint(dragoon, to))
						engine.addTranslate(dragoon, from, to);
					else if (!isPassive && engine.canCapture(dragoon, to))
						engine.addCapture(dragoon, from, to);
				}
			}
		}
		
		// Adjacent moves are always allowed, whether the piece has moved or not, and captures here
		// are allowed even when isPassive is set.
		for (final int to : engine.topology().neighbours()[from])
		{
			if (engine.isLegalPassiveEndpoint(dragoon, to))
				engine.addTranslate(dragoon, from, to);
			else if (engine.canCapture(dragoon, to))
				engine.addCapture(dragoon, from, to);
		}
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public final void threaten
	(
		final ChessEngine engine, final PieceState dragoon, final ThreatMap threatMap
	)
	{
		
		final int from = dragoon.cell;
		threatMap.piecePresent(dragoon);
		
		for (final int to : engine.topology().neighbours()[from])
		{
			threatMap.attack(dragoon, to);
			if (engine.isLegalPassiveEndpoint(dragoon, to))
				threatMap.moveTo(dragoon, to);
		}
		
		// Passive leaps can never capture, so they add no threats.
		if (isPassive || dragoon.hasMoved)
			return;
			
		for (final int[] path : directions[dragoon.owner - 1])
		{
			int to = from;
			for (int k = 0; k < path.length; k++)
			{
				final int dirn = path[k];
				to = engine.topology().adjacencies()[to][dirn];
				if (to < 0) break;
			}
			
			// path runs off the board
			if (to < 0)
				continue;
			
			threatMap.attack(dragoon, to);
			
			if 	(engine.isLegalPassiveEndpoint(dragoon, to))
				threatMap.moveTo(dragoon, to);
		}
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public final IBitBoard2D movesFrom
	(
		final ChessEngine engine, final Piece pieceType,
		final int who, final int from, final boolean isAttacks
	)
	{
		
		// Begins with the adjacent cells; board is the result of allAdjacent, not the one-cell
		// board.
		IBitBoard2D board = engine.data.bbContext.createBitBoard2D(from);
		board = board.allAdjacent(engine.data.bbContext);
		
		// A passive Dragoon's leaps never capture, so its attack set is just the adjacent cells.
		if (isPassive && isAttacks)
			return board;
		
		final PieceState state = engine.pieceForCell(from);
		// With no piece on from, or a piece that has moved, leaps are left out.
		if (state == null || state.hasMoved)
			return board;
		
		for (final int[] path : directions[who - 1])
		{
			int to = from;
			for (int k = 0; k < path.length; k++)
			{
				final int dirn = path[k];
				to = engine.topology().adjacencies()[to][dirn];
				if (to < 0) break;
			}
			
			// path runs off the board
			if (to < 0)
				continue;
		
			board.set(to);
		}
		return board;
	}
	
	//-------------------------------------------------------------------------

	@Override
	public final void init(final ChessImmutables data, final Topology t) {}

	//-------------------------------------------------------------------------
	
	@Override
	public final void describeMoves
	(
		final ChessEngine engine, final Piece piece, final int who, final StringBuilder description
	)
	{
		description.append("May move and capture as a non-royal King.<br/>");
		description.append("From the 1st player's perspective, " 
				+ "can leap along the following paths if it has not yet moved and is not attacked:<br/>");
		
		boolean first = true;
		for (final int[] shift : directions[who - 1])
		{
			if (!first) description.append(",");
			first = false;
			// Only the first two steps of each path are described.
			description.append("{").append(engine.topology().directionName(shift[0]))
				.append(",").append(engine.topology().directionName(shift[1]))
				.append("}");
		}
	}
	
	//-------------------------------------------------------------------------

	@Override
	public void modifyRules(ChessImmutables data) {}
}
