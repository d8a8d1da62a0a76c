/*
 * Generates moves for a piece that slides along one of its owner's directions and, from any cell
 * on that first leg, may turn a right angle either way and slide again. generate collects captures
 * and plain moves, using a bitboard of visited cells so a cell reached by several paths yields
 * actions only once. threaten walks the same paths but treats cells past the first blocker as
 * threatened rather than attacked. movesFrom returns either the first cell per direction or every
 * cell on both legs, ignoring occupancy.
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
 * Slides in one direction, then optionally turns a right angle and slides again.
 *
 */
public final class Hook implements Generator {
	
	/**
	 * Indexed by owner minus 1, so players are numbered from 1; each entry lists that player's
	 * starting direction indexes.
	 */
	private final int[][ ]  directions;
	
	/**
	 * These turns assume eight directions with two steps per right angle, wrapped by & 7. Example:
	 * dirn 0 turns left to 6 and right to 2; dirn 7 turns right to (7 + 2) & 7 = 1.
	 */
	private final static  int turnLeft(int dirn) { return ( dirn + 6) & 7;}
	private final static  int turnRight(int dirn) { return ( dirn + 2) & 7;}

	public Hook( int[][] directions ) {
		this.directions = directions;
	}
	
	@Override
	public final void generate(ChessEngine game, PieceState ps, boolean inCheck, boolean max1) {
		// Records every cell already handled, so a cell reached along several legs is offered only
		// once.
		final IBitBoard2D visited = game.data.bbContext.createBitBoard2D();
	
		int from = ps.cell;	
		for (int dirn : directions[ps.owner - 1]) { 
			
			for (final int pivot: game.topology().radials()[from][dirn]) {
				doMove(visited, game,  ps,   pivot);
				// A blocking pivot can still be captured, but the first leg ends there and no turn
				// is made from it.
				if (!game.isPassable(ps, pivot)) {
					break;
				}
				for (final int to: game.topology().radials()[pivot] [turnLeft(dirn)]) {
					doMove(visited, game,  ps,   to);
					if (!game.isPassable(ps, to)) {
						break;
					}
				}
				for (final int to: game.topology().radials()[pivot] [turnRight(dirn)]) {
					 doMove(visited, game,  ps,   to);
					if (!game.isPassable(ps, to)) {
						break;
					}
				}
			}	
		}

	}
	private static void doMove(IBitBoard2D visited, ChessEngine game, PieceState ps, int pivot) {
		// The cell is marked visited whether or not any action was added, so later paths skip it
		// too.
		if (visited.get(pivot)) {
			return;
		}
		if (game.canCapture(ps, pivot)) {
			game.addCapture(ps, ps.cell, pivot);
		}
		if (game.isLegalPassiveEndpoint(ps, pivot)) {
			game.addTranslate(ps, ps.cell, pivot) ;
		}
		visited.set(pivot);
	}

	@Override
	public final void threaten(ChessEngine game, PieceState ps, ThreatMap tm) {
		int from = ps.cell;
		for (int dirn : directions[ps.owner - 1]) {
			int[] ray = game.topology().radials()[from][dirn];
			// dist counts blockers met on the first leg: cells at dist 0 are attacked, cells at
			// dist 1 are only threatened, and a second blocker ends the leg. The blocking pivot
			// itself is still handled at the old dist, so it is attacked.
			int dist = 0;
			for (final int pivot: ray) {
				doThreats(tm, game, ps, pivot, dist);
				if (!game.isPassable(ps, pivot)) {
					dist++;
					if (dist>1) {
						break;
					}
				}
				// Each turn restarts from the first leg's count, so the two legs together pass at
				// most one blocker. Example: with dist already 1, the first blocker on a branch
				// makes branchDist 2 and ends that branch.
				int branchDist = dist;
				for (final int to: game.topology().radials()[pivot] [turnLeft(dirn)]) {
					doThreats(tm, game,ps, to, branchDist);
					if (!game.isPassable(ps, to)) {
						branchDist++;
						if (branchDist>1) {
							break;
						}
					}
				}
				branchDist = dist;
				for (final int to: game.topology().radials()[pivot] [turnRight(dirn)]) { 
					doThreats(tm, game, ps, to, branchDist);
					if (!game.isPassable(ps,to)) {
						branchDist++;
						if (branchDist>1) {
							break;
						}
					}
				}
			}	
		}
	}
	private static void doThreats(ThreatMap tm, ChessEngine game, PieceState ps, int pivot,int d) {
		if (d==0) {
			tm.attack(ps, pivot);
			// Here a cell becomes a move target when it is passable.
			if (game.isPassable(ps, pivot)) {
				tm.moveTo(ps, pivot);
			}
		} else {
			tm.threaten(ps, pivot);
		}
	}

	@Override
	public final IBitBoard2D movesFrom(ChessEngine game, Piece p, int player, int from, boolean actuallyAttacks) {
		IBitBoard2D temp = game.data.bbContext.createBitBoard2D() ;
		if (actuallyAttacks) {
			// Only ray[0] of each starting direction counts as attacked.
			for (final int dirn: directions[player -1]) {
				final int[] ray = game.topology().radials()[from][dirn];
				if (ray.length>0) {
					temp.set( ray[0]);
				}
			}
		} else {
			for (int dirn : directions[player - 1]) {
				for (final  int pivot : game.topology().radials()[from][dirn]) {
					temp.set(pivot);
					
					for (final int to: game.topology().radials()[pivot] [ turnLeft(dirn)]) {
						temp.set(to);
					}
					for (final int to: game.topology().radials()[pivot] [ turnRight(dirn )]) { 
						temp.set(to);
					}
				}
			}
		}
	
	return temp;
	}

	@Override
	public final void init(ChessImmutables cs, Topology topology) {
	}

	@Override
	public final void describeMoves(ChessEngine ce, Piece p, int player, StringBuilder psb) {
		psb.append("Makes two consecutive slides at right angles to each other, but may only capture once.");
		psb.append("Makes its slides ");
		// Compared by reference, so only the shared constant arrays match; any other array, even
		// one with equal contents, is described direction by direction.
		if (directions == ChessConstants.ORTHOGONALS) {
			psb.append (" orthogonally");
		} else if (directions == ChessConstants.DIAGONALS) {
			psb.append( " diagonally");
		} else if (directions == ChessConstants.ALL_DIRECTIONS) {
			psb.append(" in any direction");
		} else  {
			// A comma goes before every direction that differs from the first and " or " before
			// any equal to the last. Example: {0,2,4} gives name(0), then ",name(2)", then ", or
			// name(4)".
			for (int dirn: directions[player - 1]) {
				if ( dirn != directions[player - 1][0]) {
					psb.append(",");
				}
				if ( dirn == directions[player - 1][directions[player - 1].length - 1] ) {
					psb.append(" or ") ;
				}
				psb.append(ce.topology().directionName(dirn));
			}
		}		
	}
	@Override
	public void modifyRules(ChessImmutables rules) { }
	
}
