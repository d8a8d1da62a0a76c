package aiai.core.world.topology;

/**
 * One cell of a topology: its id, name, neighbours, regions, grid and world position.
 */
public class Cell
	{
	public final int cellId;
	public final String label;

	/**
	 * per direction, the neighbouring cell or -1
	 */
	public final int[] nbors;
	public final Region[] regions;

	/**
	 * the coordinates of the cell in the topology's grid
	 */
	public final int[] gridPos;

	/**
	 * the position of the cell, each coordinate roughly within -1..1
	 */
	public final double[] worldPos;
	/**
	 * Dead cells still have an id and an entry in per-cell arrays.
	 */
	public final boolean isDead;

	/**
	 * per direction, the longest line through the cell along that axis
	 */
	public final int[] maxLineLengths;

	/**
	 * The arrays are stored as passed, not copied, so later changes to them show through the cell.
	 */
	public Cell(int cellId, String label, int[] nbors, Region[] regions, int[] gridPos, double[] worldPos, boolean isDead, int[] maxLineLengths)
		{
		this.cellId = cellId;
		this.label = label;
		this.nbors = nbors;
		this.regions = regions;
		this.gridPos = gridPos;
		this.worldPos = worldPos;
		this.isDead = isDead;
		this.maxLineLengths = maxLineLengths;
		}
	}
