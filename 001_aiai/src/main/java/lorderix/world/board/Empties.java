package lorderix.world.board;

import aiai.core.world.topology.Topology;

import java.util.Arrays;

import lorderix.Stateful;

/**
 * Keeps the empty cells of a board in a list, with each cell's position in it, so a cell is added
 * or taken out in constant time. At the start every live cell is empty. When disabled the list is
 * no longer kept up to date.
 */
public class Empties implements Stateful
{
    protected boolean enabled = true;
    /**
     * The empty cells; only the first count entries are used.
     */
    final int[] cells;
    /**
     * Position of each cell in cells, or -1 if the cell is not empty.
     */
    final int[] positions;
    int count;

    public Empties(Topology topology)
    {
        cells = new int[topology.cellCount()];
        positions = new int[topology.cellCount()];
        // -1 marks cells not in the list. Holes are never listed, since only live cells are added
        // below.
        Arrays.fill(positions, -1);
        for (int cellId : topology.liveCells())
        {
            cells[count] = cellId;
            positions[cellId] = count++;
        }
    }

    public Empties(Empties other)
    {
        enabled = other.enabled;
        // The arrays are copied, so game copies never share one empty list.
        cells = Arrays.copyOf(other.cells, other.cells.length);
        positions = Arrays.copyOf(other.positions, other.positions.length);
        count = other.count;
    }

    @Override
    public Stateful deepCopy()
    {
        return new Empties(this);
    }

    public void disable()
    {
        enabled = false;
    }

    public int emptyCellCount()
    {
        return count;
    }

    public int[] emptyCellRef()
    {
        // The live array: entries from count on are stale and change as cells come and go.
        return cells;
    }

    public int[] emptyCellCopy()
    {
        return Arrays.copyOf(cells, count);
    }

    /**
     * @return the position of each cell in emptyCellRef, -1 for cells that are not empty.
     */
    public int[] reverseRef()
    {
        return positions;
    }

    /**
     * Takes the entry at the given position out of the list (the last entry fills its place).
     *
     * @return the cell that was at that position.
     */
    public int deleteEntry(int index)
    {
        int cellId = cells[index];
        // When disabled, nothing is removed, but the cell at that position is still returned.
        if (!enabled) return cellId;

        // Swap-remove. With cells [4,7,9] and count 3, deleting index 0 leaves [9,7] and moves 9
        // to position 0.
        int last = cells[--count];
        cells[index] = last;
        positions[last] = index;
        // This must come after the line above: when index is the last entry, last equals cellId,
        // and this resets it to -1.
        positions[cellId] = -1;
        return cellId;
    }

    /**
     * Takes the cell out of the list, if it is there.
     */
    public void deleteCell(int cellId)
    {
        if (!enabled || positions[cellId] < 0) return;
        deleteEntry(positions[cellId]);
    }

    /**
     * Puts the cell back in the list, if it is not there.
     */
    public void restoreCell(int cellId)
    {
        if (!enabled || positions[cellId] >= 0) return;
        // There is room here, since an unlisted cell means count is below the cell count.
        cells[count] = cellId;
        positions[cellId] = count++;
    }

    /**
     * A piece moved from addCell to removeCell: addCell becomes empty and takes the place of
     * removeCell in the list.
     */
    public void addRemove(int addCell, int removeCell)
    {
        if (!enabled) return;
        int index = positions[removeCell];
        // If removeCell is not listed, or addCell already is, the slot cannot be reused, so this
        // falls back to delete then restore.
        if (index < 0 || positions[addCell] >= 0)
        {
            deleteCell(removeCell);
            restoreCell(addCell);
            return;
        }
        // addCell takes removeCell's slot, keeping count and the order of the other entries.
        cells[index] = addCell;
        positions[addCell] = index;
        positions[removeCell] = -1;
    }
}
