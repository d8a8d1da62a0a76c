/*
 * Slide move carrying a direction index alongside its from and to cells.
 */
package game.huntoon;

import aiai.core.action.hashless.Translate;

public class RamMove extends Translate {
	final int dirn ;
	public RamMove(int from, int to, int dirn) {
		super(from, to) ;
		this.dirn = dirn ;
	}

}
