/*
 * Generates moves and threat records for a piece that slides along its per-player rays or steps up
 * to three times from its cell. generate adds ray moves first and clears each cell it uses from
 * the three-step reachable set. It then adds moves for the cells left in that set. threaten
 * records ray cells, and cells within three rounds of adjacency, as either attacked or only
 * threatened, and passes each ray cell's neighbours to the threat map. movesFrom returns the
 * unblocked union of both shapes.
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
 * A Chess piece which may slide any distance along its directions, or make up to three King steps.
 * On completion of any move, adjacent enemy pieces are burned (captured).
 */
public final class FireDemon implements Generator
{
	//-------------------------------------------------------------------------
	
	/** The allowed travel directions for this piece */
	private final int[][] directions;
	
	//-------------------------------------------------------------------------

	/**
	 * @param directions The allowed travel directions for this piece: ChessConstants.ALL_DIRECTIONS, ChessConstants.ORTHOGONALS
	 * or ChessConstants.DIAGONALS
	 */
	public FireDemon(final int[][] directions)
	{
		this.directions = directions;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public final void generate
	(
		final ChessEngine engine, final PieceState slider, final boolean isInCheck, final boolean justOne
	)
	{
		final int from = slider.cell;
		
		final ThreatMap myThreats = engine.threatMaps.myThreatMap(slider.owner);
		final ThreatMap enemyThreats = engine.threatMaps.enemyThreatMap(slider.owner);
		
		// The owner's board is copied before the enemy's cells are or-ed in, so the owner's
		// occupiedCells board is left unchanged while the union holds every occupied cell.
		final IBitBoard2D occupied = myThreats.occupiedCells.deepCopy();
		occupied.or(enemyThreats.occupiedCells);
		
		final IBitBoard2D reachable = 
				ChessGenUtils.steppingDestinations(engine, slider, occupied, 3);

		
		for (final int dirn : directions[slider.owner - 1])
		{

			final int[] ray = engine.topology().radials()[from][dirn];

			for (final int to : ray)
			{
				// Capture and translation are checked independently. Each move added from a ray
				// clears its cell from reachable, so the step loop below never adds the same
				// destination twice.
				if (engine.canCapture(slider, to))
				{
					engine.addCapture(slider, from, to);
					reachable.clear(to);
				}

				if (engine.isLegalPassiveEndpoint(slider, to))
				{
					engine.addTranslate(slider, from, to);
					reachable.clear(to);
				}
				
				// The blocking cell itself is still offered as a capture or translation before the
				// ray stops.
				if (!engine.isPassable(slider, to))
					break;
			}
		}
		
		for 
		(
			int to = reachable.nextSetBit(0); 
			to >= 0; 
			to = reachable.nextSetBit(to + 1)
		)
		{
			if (engine.canCapture(slider, to))
				engine.addCapture(slider, from, to);

			if (engine.isLegalPassiveEndpoint(slider, to))
				engine.addTranslate(slider, from, to);
		}
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public final void threaten
	(
		final ChessEngine engine, final PieceState slider, final ThreatMap threatMap
	)
	{
		final Topology topology = engine.topology();
		final int from = slider.cell;
		
		threatMap.fireDemonPresent(slider);
		
		// Three rounds of allAdjacentInclusive grow the start cell outward. If each round adds the
		// neighbours of every set cell, an open board with eight neighbours per cell gives a 7x7
		// block of 49 cells.
		IBitBoard2D extent = engine.data.bbContext.createBitBoard2D(from);
		extent = extent.allAdjacentInclusive(engine.data.bbContext);
		extent = extent.allAdjacentInclusive(engine.data.bbContext);
		extent = extent.allAdjacentInclusive(engine.data.bbContext);
		
		// Occupancy is built directly from the piece lists of players 1 and 2 rather than from
		// threat maps.
		final IBitBoard2D occupied = engine.data.bbContext.createBitBoard2D();
		
		for (int who = 1; who <= 2; ++who)
			for (final PieceState p : engine.pieceStates[who])
				occupied.set(p.cell);
		
		final IBitBoard2D reachable = 
				ChessGenUtils.steppingDestinations(engine, slider, occupied, 3);
		
		for (final int dirn : directions[slider.owner - 1])
		{
			int skipped = 0;
			
			final int[] ray = topology.radials()[from][dirn];
			
			for (final int to : ray)
			{
				// skipped counts non-passable cells seen so far. Cells up to and including the
				// first such cell are attacked, and later cells up to and including the second are
				// only threatened. For example, with a passable, b not, c passable, d not and e
				// beyond, a and b are attacked, c and d threatened, and e is never visited.
				if (skipped == 0)
				{
					threatMap.fireDemonAttack(slider, to, topology.neighbours()[to]);
					
					if (engine.isLegalPassiveEndpoint(slider, to))
						threatMap.moveTo(slider, to);
					
					if (!engine.isPassable(slider, to))
						++skipped;
				}
				else
				{
					threatMap.fireDemonThreaten(slider, to, topology.neighbours()[to]);
					
					if (!engine.isPassable(slider, to))
						break;
				}
			}
		}
		
		for 
		(
			int to = extent.nextSetBit(0); 
			to >= 0; 
			to = extent.nextSetBit(to + 1)
		)
		{
			if (from == to)
				continue;
			
			// Cells in extent that the stepping search could not reach are recorded only as
			// threats, and only reachable cells can become move targets.
			if (reachable.get(to))
				threatMap.attack(slider, to);
			else
				threatMap.threaten(slider, to);
			
			if (reachable.get(to) && engine.isLegalPassiveEndpoint(slider, to))
				threatMap.moveTo(slider, to);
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
		// Unlike generate, this shape ignores blockers: three adjacency rounds plus every cell of
		// each ray, the same for both isAttacks values.
		IBitBoard2D lionIsland = engine.data.bbContext.createBitBoard2D(from);
		lionIsland = lionIsland.allAdjacentInclusive(engine.data.bbContext);
		lionIsland = lionIsland.allAdjacentInclusive(engine.data.bbContext);
		lionIsland = lionIsland.allAdjacentInclusive(engine.data.bbContext);

		for (final int dirn : directions[who - 1])
		{
			final int[] ray = engine.topology().radials()[from][dirn];
			for (final int to : ray)
				lionIsland.set(to);
		}

		return lionIsland;
	}
	
	//-------------------------------------------------------------------------

	@Override
	public final void init(final ChessImmutables data, final Topology topology) {}

	//-------------------------------------------------------------------------

	@Override
	public final void describeMoves
	(
		final ChessEngine engine, final Piece piece, final int who, final StringBuilder description
	)
	{
		description.append("After completing a move, any enemy pieces adjacent to the Fire Demon are burned (captured).  ");
		description.append("May make three consecutive King steps in any direction, but may only capture once.");
		
		description.append("Slides any distance ");
		
		// The arrays are compared by reference, so an array equal to a constant but not the same
		// instance falls through to the listed directions.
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
