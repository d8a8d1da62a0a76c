/*
 * Rejects a position where any of the mover's royal pieces sees an enemy royal along ray 1 or 5
 * with no piece between them.
 */
package game.chess.constraint;

import aiai.core.utility.bitboard.IBitBoard2D;

import game.chess.ChessEngine;

public final class NoFacingKings implements Constraint {

	@Override
	public final boolean isForbidden(ChessEngine ce) {
		IBitBoard2D mine = ce.threatMaps.myThreatMap(ce.getOwner()).royalCells;
		IBitBoard2D theirs = ce.threatMaps.enemyThreatMap(ce.getOwner()).royalCells;
		for (int cell = mine.nextSetBit(0); cell >= 0; cell = mine.nextSetBit(cell + 1)) {
			for (int rcell : ce.data.topology.radials()[cell][1]) {
				// This test comes before the occupancy test because the enemy royal occupies its
				// own cell. In the other order it would simply end the walk and never be detected.
				if (theirs.get(rcell)) {
					return true;
				}
				if (ce.pieceForCell(rcell) != null) {
					break;
				}
			}
			for (int rcell : ce.data.topology.radials()[cell][5]) {
				if (theirs.get(rcell)) {
					return true;
				}
				if (ce.pieceForCell(rcell) != null) {
					break;
				}
			}
		}
		return false;
	}

}
