/*
 * Holds one directed connection: a cell, its neighbour and a direction number, all fixed at
 * construction.
 */
package game.nestor.flink;

public class Link {
	final int cell;
	final int neighbour;
	final int dirn;
	
	public Link(int cell, int neighbour, int dirn) {
		this.cell = cell;
		this.neighbour = neighbour;
		this.dirn = dirn;
	}
}
