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
 * A Chess piece which may move in any number of alternating "zig-zag" steps, along paths that must keep
 * moving further away from the starting cell.
 * The path stops at the first cell that cannot be passed.
 */
public final class Crook implements Generator
{
	//-------------------------------------------------------------------------
	
	/** The allowed travel direction(s) for this piece, indexed by player */
	private final int[][] directions;
	
	//-------------------------------------------------------------------------
	
	/**
	 * @param directions The allowed travel directions for this piece, indexed by player
	 */
	public Crook(final int[][] directions)
	{
		this.directions = directions;
	}
	
	//-------------------------------------------------------------------------
	
	/**
	 * @param dirn A direction index
	 * @return The direction index two steps before dirn, modulo 8
	 */
	private static final int turnLeft(final int dirn)
	{
		// Adding 6 and masking with 7 wraps within 0..7, so direction 1 becomes 7 and direction 0
		// becomes 6; this assumes exactly eight direction indices.
		return  (dirn + 6) & 7;
	}
	
	/**
	 * @param dirn A direction index
	 * @return The direction index two steps after dirn, modulo 8
	 */
	private static final int turnRight(final int dirn)
	{
		// Direction 7 becomes 1 here; a turn of two indices keeps each step at a right angle to
		// the previous one only if the eight directions are evenly spaced.
		return (dirn + 2) & 7;
	}
	
	/**
	 * @param topology The topology of the graph containing the cells
	 * @param cell0 A cell index.
	 * @param cell1 Another cell index.
	 * @return The squared Euclidean distance between the grid positions of two cells.
	 */
	private static final int dist(final Topology topology, final int cell0, final int cell1)
	{
		final int[] c0 = topology.getCell(cell0).gridPos;
		final int[] c1 = topology.getCell(cell1).gridPos;
		final int dx = c0[0] - c1[0];
		final int dy = c0[1] - c1[1];
		// Squared distance avoids a square root, and only comparisons are made on it; a step of
		// (3,4) gives 25.
		return dx * dx + dy * dy;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public final void generate
	(
		final ChessEngine engine, final PieceState piece, final boolean isInCheck, final boolean justOne
	)
	{
		
		final int from = piece.cell;
		final int[] adj = engine.topology().adjacencies()[from];
		
		// Owners are numbered from 1, so player 1 uses row 0 of directions.
		for (final int dirn : directions[piece.owner - 1])
		{
			final int to = adj[dirn];
			// Starting lastDist at 0 lets the first step always pass the distance test, because a
			// neighbour is never at distance 0.
			recurse(engine, piece, from, to, dirn, 0);
		}
	}
	
	//-------------------------------------------------------------------------
	
	/**
	 * Recursively add Crook captures and translations from last along dirn.
	 * @param engine The game engine.
	 * @param piece The current Crook
	 * @param from The cell from which moves are being generated.
	 * @param last The current cell in this path.
	 * @param dirn The current direction index.
	 * @param lastDist The squared distance of the previous cell from the starting cell.
	 */
	private static final void recurse
	(
		final ChessEngine engine, 
		final PieceState piece,
		final int from,
		final int last,
		final int dirn,
		final int lastDist
	)
	{
		
		// A negative index marks a step off the board.
		if (last < 0)
			return;
		
		final Topology topology = engine.topology();
		final int dist = dist(topology, from, last);
		
		// The path must keep getting further from the start; this check also ends the recursion,
		// since each turn doubles the branches and only strictly growing distance stops them.
		if (dist <= lastDist)
			return;
		
		// Capture and translation are tested separately, so one cell may produce either kind of
		// move or both.
		if (engine.canCapture(piece, last))	
			engine.addCapture(piece, from, last);
		
		if (engine.isLegalPassiveEndpoint(piece, last))
		engine.addTranslate(piece, from, last);

		// A blocked cell may still be captured or entered, but the path stops there.
		if (!engine.isPassable(piece, last))
			return;
		
		final int[] adj = topology.adjacencies()[last];
		// Each step turns left or right of the previous direction, so both zig-zag branches are
		// tried from every passable cell.
		recurse(engine, piece, from, adj[turnLeft(dirn)], turnLeft(dirn), dist);
		recurse(engine, piece, from, adj[turnRight(dirn)], turnRight(dirn), dist);
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public final void threaten
	(
		final ChessEngine engine, final PieceState slider, final ThreatMap threatMap
	)
	{
		
		final int from = slider.cell;
		threatMap.piecePresent(slider);
		
		for (final int dirn : directions[slider.owner - 1])
		{
			final int first = engine.topology().adjacencies()[from][dirn];
			// The final argument counts blocking cells met so far; the search starts with none.
			recurseT(threatMap, engine, slider, from, first, dirn, 0, 0);
		}
	}
	
	//-------------------------------------------------------------------------
	
	/**
	 * Recursively records Crook attacks from last along dirn, stopping after the first blocking cell.
	 */
	private static final void recurseT
	(
		final ThreatMap threatMap, 
		final ChessEngine engine, 
		final PieceState slider,
		final int from, 
		final int last, 
		final int dirn, 
		final int lastDist,
		final int blocks
	)
	{
		
		if (last < 0)
			return;
		
		final Topology topology = engine.topology();
		final int dist = dist(topology, from, last);
		
		if (dist <= lastDist)
			return;
		
		// Every cell reached is marked as attacked, even a blocked one, because a blocker can be
		// captured.
		threatMap.attack(slider, last);
		
		// Only cells before any blocker are marked as cells the piece can move to.
		if (engine.isPassable(slider, last) && blocks == 0)
			threatMap.moveTo(slider, last);

		int newBlocks = blocks;
		// With a threshold of 1, the first blocking cell always ends the search, so newBlocks
		// never passes on a value above 0.
		if (!engine.isPassable(slider, last) && ++newBlocks >= 1)
			return;
		
		recurseT
		(
			threatMap, engine, slider, from, 
			topology.adjacencies()[last][turnLeft(dirn)], turnLeft(dirn), dist,
			newBlocks
		);
		recurseT
		(
			threatMap, engine, slider, from, 
			topology.adjacencies()[last][turnRight(dirn)], turnRight(dirn), dist,
			newBlocks
		);
	}
	
	//-------------------------------------------------------------------------

	@Override
	public final void init(final ChessImmutables data, final Topology t)
	{
		// Indexed by player (0..numPlayers, row 0 unused), then by move set (0) or attack set (1),
		// then by starting cell; entries are filled on first use.
		final IBitBoard2D[][][] map = new IBitBoard2D[data.numPlayers + 1][2][t.cellCount()];
		data.extras.put(this, map);
	}

	@Override
	public final IBitBoard2D movesFrom
	(
		final ChessEngine engine, final Piece pieceType,
		final int who, final int from, final boolean isAttacks
	)
	{
		
		final Topology topology = engine.topology();
		final IBitBoard2D[][][] map = (IBitBoard2D[][][])engine.data.extras.get(this);
				
		// Both sets for this player and cell are built together, so testing the move set alone is
		// enough.
		if (map[who][0][from] == null)
		{
			map[who][0][from] = engine.data.bbContext.createBitBoard2D();
			
			for (final int dirn : directions[who - 1])
				recurseI(map[who][0][from], topology, from, topology.adjacencies()[from][dirn], dirn, 0);
			
			// The attack set holds only the first step in each direction.
			map[who][1][from] = engine.data.bbContext.createBitBoard2D();
			for (final int dirn : directions[who - 1])
			{
				final int to = topology.adjacencies()[from][dirn];
				if (to >= 0)
					map[who][1][from].set(to);
			}
		}
		
		// Callers get the cached board itself, so any change they make stays in the cache.
		return map[who][(isAttacks) ? 1 : 0][from];
	}
	
	//-------------------------------------------------------------------------
	
	private static final void recurseI
	(
		final IBitBoard2D moves, 
		final Topology topology,
		final int from,
		final int last,
		final int dirn,
		final int lastDist
	)
	{
		// Same growth rule as recurse, without the blocking checks.
		if (last < 0)
			return;
		
		final int dist = dist(topology, from, last);
		
		if (dist <= lastDist)
			return;
		
		moves.set(last);
		
		recurseI(moves, topology, from, topology.adjacencies()[last][turnLeft(dirn)], turnLeft(dirn), dist);
		recurseI(moves, topology, from, topology.adjacencies()[last][turnRight(dirn)], turnRight(dirn), dist);
	}

	//-------------------------------------------------------------------------

	@Override
	public final void describeMoves
	(
		final ChessEngine engine, final Piece piece, final int who, final StringBuilder description
	)
	{
		description.append("Makes repeated alternating zig-zag moves ");
		
		if (directions == ChessConstants.ORTHOGONALS)
			description.append(" orthogonally");
		
		else if (directions == ChessConstants.DIAGONALS)
			description.append(" diagonally");
			
		else if (directions == ChessConstants.ALL_DIRECTIONS)
			description.append(" in any direction");
		
		else
		{
			for (final int dirn : directions[who - 1])
			{
				if (dirn != directions[who - 1][0])
					description.append(",");
				
				// This tests against the length of player 1's row, so every player's direction
				// list is assumed to be the same length.
				if (dirn == directions[who - 1][directions[0].length - 1])
					description.append(" or ");
				
				description.append(engine.topology().directionName(dirn));
			}
		}
	}
	
	//-------------------------------------------------------------------------

	@Override
	public void modifyRules(ChessImmutables data) {}
}
