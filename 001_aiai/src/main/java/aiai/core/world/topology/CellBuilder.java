package aiai.core.world.topology;

/**
 * Collects the parts of a cell one by one, for topologies read cell by cell, and then makes the
 * Cell.
 */
public class CellBuilder
	{
	/**
	 * -1 marks an id not yet set.
	 */
	private int cellId = -1;
	private String label;
	/**
	 * Defaults to empty, so a cell built without neighbours has no directions rather than a null
	 * array.
	 */
	private int[] nbors = new int[0];
	private int[] gridPos;
	private double[] worldPos;

	public int getCellId()
		{
		return cellId;
		}

	public void setCellId(int cellId)
		{
		this.cellId = cellId;
		}

	public String getLabel()
		{
		return label;
		}

	public void setLabel(String label)
		{
		this.label = label;
		}

	public void setNbors(int[] nbors)
		{
		this.nbors = nbors;
		}

	public int[] getGridPos()
		{
		return gridPos;
		}

	public void setGridPos(int[] gridPos)
		{
		this.gridPos = gridPos;
		}

	public void setWorldPos(double[] worldPos)
		{
		this.worldPos = worldPos;
		}

	public Cell toCell()
		{
		// Always a live cell with no regions and null maxLineLengths, since the builder collects
		// neither.
		return new Cell(cellId, label, nbors, new Region[0], gridPos, worldPos, false, null);
		}
	}
