/*
 * Slide move that also records its direction index, which NubiaGame.applyAction reads to find the
 * captured cell.
 */
package game.huntoon;

import aiai.core.action.hashless.Translate;

public class NubiaMove extends Translate {
	final int dirn ;
	public NubiaMove(int from, int to, int dirn) {
		super(from, to) ;
		this.dirn = dirn ;
	}

}
