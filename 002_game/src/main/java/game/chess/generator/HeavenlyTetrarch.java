/*
 * Produces moves and threat data for one piece whose pattern depends on the chosen Source: slides
 * along the Source's slide directions, an optional capture of an adjacent piece without moving, an
 * optional jump to the second cell up or down, and one- or two-cell horizontal steps. generate
 * adds actions to the engine, threaten records attacks and threats in a ThreatMap, and movesFrom
 * builds a bitboard of target cells. All three read the same Source flags and direction tables,
 * which index the topology's radial rays from the piece's cell.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

public final class HeavenlyTetrarch implements Generator {
	
	/** Rule variant: which directions slide, whether adjacent captures without moving are allowed,
	 * and how far the horizontal and vertical moves reach. */
	public static enum Source {
		PBEM( HeavenlyTetrarch.DIAG_SLIDES, true,false, true),
		SSZ    (HeavenlyTetrarch.EXTENDED_SLIDES, false, true, false),
		TSA (HeavenlyTetrarch.DIAG_SLIDES, true, true, false),
		WP(HeavenlyTetrarch.EXTENDED_SLIDES,  true , true, false )
		;
		/**
		 * Direction indexes into the topology radials that slide without a distance limit.
		 */
		final int[] slides; 
		/**
		 * When set, any adjacent piece the piece can capture is taken without the piece leaving
		 * its cell.
		 */
		final boolean igui;
		/**
		 * When set, horizontal steps reach ray indexes 1 and 2 instead of index 1 only.
		 */
		final boolean horizontal3;
		final boolean vertical3;
		Source(int[] slides, boolean igui, boolean horizontal3, boolean vertical3	) {
			this.slides=slides;
			this.igui=igui;
			this.horizontal3=horizontal3;
			this.vertical3=vertical3;
		}
	}
	
	final Source source;
	/**
	 * Direction indexes used for the short horizontal and vertical moves; both are always indexes
	 * into radials()[cell].
	 */
	private final static int[] HORIZONTAL = { 3,7};
	private final static int[] VERTICAL  = {1 , 5};
	private final static int[] DIAG_SLIDES = {0,2,4,6};
	private final static int[] EXTENDED_SLIDES = {0,1,2,4,5,6};
	/**
	 * Create an instance using the rules of the specified source.
	 * @param source enum specifying the source.
	 */
	public HeavenlyTetrarch(Source source) {
		this.source = source;
	}
	
	@Override
	public final void generate(ChessEngine game, PieceState ps, boolean inCheck, boolean onlyNeedOne) {
		int from = ps.cell;
		for (int dirn : source.slides) {
			// Starting at ray index 1 and passing Integer.MAX_VALUE as max makes the ray length
			// the only bound.
			doLine(game, ps, from , dirn,1, Integer.MAX_VALUE);
		}
		if (source.igui) {
			for (int p: game.topology().neighbours()[from]) {
				if (game.canCapture(ps, p)) {
					// Origin and end cell are both the piece's own cell, because the piece stays
					// put while the neighbour is removed.
					game.addIndirectCapture(ps, from, from, p);
				}
			}
		}
		if (source.vertical3) {
			for (int dirn: VERTICAL) {
				// min 2 and max 3 visit only ray[2], so ray[1] is never checked for passability
				// and the jump ignores whatever stands there.
				doLine(game, ps, from, dirn, 2, 3);
			}
		}
		for (int dirn: HORIZONTAL) {
			// Example: with horizontal3 false, max is 2 and only ray[1] is tried; with it true,
			// ray[1] and ray[2] are tried, and a blocker on ray[1] stops the loop before ray[2].
			doLine(game, ps, from, dirn, 1, source.horizontal3? 3:2 );
		}
	}
	
	
	
	
	/**
	 * Tries each ray index from min up to but excluding max, within the ray's length. Capture and
	 * plain move are both tested before the blocking test, so the first non-passable cell can
	 * still be captured but nothing beyond it is reached.
	 */
	private final static void doLine(ChessEngine game, PieceState ps, int from, int dirn, int min , int max ) {
		final int[]  ray = game.topology().radials()[from][dirn];
		for ( int ridx=min; ridx < max  && ridx< ray.length   ;  ridx++) {
			final  int to = ray[ridx];
			if (game.canCapture(ps, to)) {
				game.addCapture(ps, from, to);
			}
			if (game.isLegalPassiveEndpoint(ps, to)) {
				game.addTranslate(ps, from, to);
			}
			if (!game.isPassable(ps, to)) {
				break;
			}
		}
	}

	@Override
	public final void threaten(ChessEngine game, PieceState ps, ThreatMap tm) {
		int from = ps.cell;
		tm.piecePresent(ps);
		for (int dirn : source.slides) {
			doLineThreats(game, ps, tm,  dirn,1, Integer.MAX_VALUE);
		}
		if (source.igui) {
			for (int p: game.topology().neighbours()[from]) {
				tm.attack(ps, p); // TODO: end-type marker to prevent illegal capture of Kings? 
			}
		}
		if (source.vertical3) {
			for (int dirn: VERTICAL) {
				doLineThreats(game, ps, tm, dirn, 2, 3);
			}
		}
		for (int dirn: HORIZONTAL) {
			doLineThreats(game,   ps, tm,dirn, 1, source.horizontal3? 3:2 );
		}
	}
	
	
	
	
	/**
	 * Cells up to and including the first non-passable one are attacked, and those that are legal
	 * passive endpoints are also marked as move targets. Cells past that blocker are only
	 * threatened, up to and including a second non-passable cell, where the method returns.
	 */
	private final static void doLineThreats(ChessEngine game, PieceState ps,  ThreatMap tm, int dirn, int min , int max ) {
		final Topology topology = game.topology();
		final int from = ps.cell;
		final int[]  ray = topology.radials()[from][dirn];
		int skipped = 0;
		for ( int ridx=min; ridx < max  && ridx< ray.length   ;  ridx++) {
			final  int to = ray[ridx]; 
			if (skipped == 0) {
				tm.attack(ps, to);
				if (game.isLegalPassiveEndpoint(ps, to)) {
					tm.moveTo(ps, to);
				}
				
				if (!game.isPassable(ps, to)) {
					skipped ++;
				}
			} else {
				tm.threaten(ps, to);
				if (!game.isPassable(ps, to)) {
					return;
				}
			}	
		}
	}

	@Override
	public final IBitBoard2D movesFrom(ChessEngine game, Piece p, int player, int from, boolean actuallyAttacks) {
		
		IBitBoard2D result = game.data.bbContext.createBitBoard2D(from);
		
		final Topology topology = game.topology();
		for (int dirn : source.slides) {
			final  int[]  ray = topology.radials()[from][dirn];
			for ( int ridx=1; ridx< ray.length ;  ridx++) {
				final int to = ray[ridx]; 
				result.set(to);
				// With actuallyAttacks set, only the first cell tried on each slide ray is marked;
				// otherwise the whole ray is marked with no regard to occupancy.
				if (actuallyAttacks) {
					break;
				}
			}	
		}
		
		// Adjacent cells count only for attacks, since this capture never moves the piece there.
		if (source.igui && actuallyAttacks) {
			for (final  int to : game.topology().neighbours()[from]) {
				result.set(to);
			}
		}
		if (source.vertical3) {
			for (int dirn: VERTICAL ) { // always unconditionally passable
				final int[] ray = topology.radials()[from][dirn];
				if (ray.length>2) {
					int to = ray[2];
					result.set(to);
				}
			}
		}
		for (int dirn: HORIZONTAL ) {
			final int[] ray = topology.radials()[from][dirn];
			if (ray.length>1) {
				result.set(ray [1]);
			}
			if (ray.length>2 && !actuallyAttacks) {
				result.set(ray [2]);
			}
		}

		return result;
	}

	@Override
	public final void init(ChessImmutables cs, Topology topology) {	}

	@Override
	public final void describeMoves(ChessEngine ce, Piece p, int player, StringBuilder psb) {
		psb.append("TODO");		
	}
	@Override
	public void modifyRules(ChessImmutables rules) { }
	
}
