/*
 * Works like the line-of-sight royal test but along every radial ray, and only from the
 * lowest-index royal cell of each side.
 */
package game.chess.constraint;

import game.chess.ChessEngine;

public final class NoFacingKingsAndalusia implements Constraint {

	@Override
	public final boolean isForbidden(ChessEngine ce) {
		int myKing = ce.threatMaps.myThreatMap(ce.getOwner()).royalCells.nextSetBit(0);
		int enemyKing = ce.threatMaps.enemyThreatMap(ce.getOwner()).royalCells.nextSetBit(0);
		for (int[] rays : ce.data.topology.radials()[myKing]) {
			for (int rcell : rays) {
				if (rcell == enemyKing) {
					return true;
				}
				// Any piece on the ray blocks sight and ends that ray.
				if (ce.pieceForCell(rcell) != null) {
					break;
				}
			}
		}
		return false;
	}

}
