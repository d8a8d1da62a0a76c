package aiai.core.world.topology;

import aiai.core.MglCompliant;

import java.util.Map;

/**
 * The cells of a board and how they connect: directions, neighbours, radial lines, names and
 * regions.
 */
public interface Topology extends MglCompliant {
	/**
	 * Counts dead cells too, since deadCells() has an entry for every cell.
	 */
	int cellCount();

	/** @return the size of the grid in each dimension. */
	int[] dimensions();

	/** @return the ids of the cells that are not dead. */
	int[] liveCells();

	/** @return per cell, if it is dead (not part of the board). */
	boolean[] deadCells();

	/** @return per cell and direction, the neighbouring cell or -1. */
	int[][] adjacencies();

	/** @return per cell, the ids of its neighbours. */
	int[][] neighbours();

	/** @return per cell and direction, the cells along that line, nearest first. */
	int[][][] radials();

	/** @return per cell, the directions that lead to a neighbour. */
	int[][] validDirections();

	/**
	 * Direction indices run from 0 to numDirections() - 1 and index the inner arrays of
	 * adjacencies() and radials().
	 */
	int numDirections();

	String directionName(int direction);

	/** @return the opposite direction. */
	int opp(int direction);

	/** @return the longest line from the cell in any of the directions. */
	int maxPossibleLine(int cellId, int... directions);

	boolean onBoard(int... coords);

	int calcCellId(int... coords);

	Cell getCell(int cellId);

	String cellToDescription(int cell);

	Cell descriptionToCell(String cellName);

	NamedDirections findDirections(String name);

	Region findRegion(String name);

	Map<String, Region> namedRegions();

	/** @return the settings the topology was built from. */
	Map<String, Object> parameters();
}
