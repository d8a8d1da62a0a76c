package lorderix.world.board;

import aiai.core.world.topology.Topology;

import java.util.Arrays;

import lorderix.Stateful;

/**
 * Tracks groups: cells of one owner joined through the group directions. Each owned cell carries
 * the id of its group, from 1 up to nextId - 1 (an id may fall out of use when groups join); empty
 * cells carry 0. When disabled the ids are no longer kept up to date.
 */
public class Groups implements Stateful
{
    /**
     * One more than the highest group id given so far.
     */
    public int nextId = 1;

    protected boolean enabled = true;
    final int[] ids;
    int[] directions;
    final int[][] adjacencies;

    /**
     * Work space for walking groups; each copy has its own.
     */
    private int[] stack;
    private int[] marks;
    /**
     * Each split takes a new stamp, so old marks need no clearing.
     */
    private int stamp = 0;

    public Groups(Topology topology)
    {
        ids = new int[topology.cellCount()];
        adjacencies = topology.adjacencies();
        directions = new int[topology.numDirections()];
        for (int d = 0; d < directions.length; d++) directions[d] = d;
    }

    public Groups(Groups other)
    {
        nextId = other.nextId;
        enabled = other.enabled;
        ids = Arrays.copyOf(other.ids, other.ids.length);
        // directions and adjacencies are shared with the original. They are only read, and
        // setDirections replaces the array rather than changing it.
        directions = other.directions;
        adjacencies = other.adjacencies;
    }

    @Override
    public Stateful deepCopy()
    {
        return new Groups(this);
    }

    /**
     * Sets the directions that join cells into groups, by their name in the topology.
     */
    public void setDirections(Topology topology, String name)
    {
        directions = topology.findDirections(name).directions;
    }

    public void disable()
    {
        enabled = false;
    }

    /**
     * @return the group id of the cell, 0 if it is in no group.
     */
    public int groupId(int cellId)
    {
        return ids[cellId];
    }

    /**
     * The cell has a new owner: it leaves any group it was in and joins (and so joins together)
     * the groups of that owner next to it, or starts a new group.
     */
    public void merge(Board board, int cellId)
    {
        if (!enabled) return;

        // Leave the old group first, so a cell that changes owner no longer links its old
        // neighbours together.
        int old = ids[cellId];
        if (old != 0)
        {
            ids[cellId] = 0;
            split(cellId, old);
        }

        int owner = board.cellOwner(cellId);
        // Empty cells (0) and holes (-1) belong to no group.
        if (owner <= 0) return;

        int gid = 0;
        for (int d : directions)
        {
            int next = adjacencies[cellId][d];
            if (next < 0 || ids[next] == 0 || board.cellOwner(next) != owner) continue;
            // The first matching neighbour's id is kept, and each other neighbouring group is
            // relabelled to it. Groups 3 and 5 on either side of the cell both become 3.
            if (gid == 0) gid = ids[next];
            else if (ids[next] != gid) relabel(next, ids[next], gid);
        }
        // With no neighbouring group, a new one starts. Ids are never reused, so nextId only
        // grows.
        if (gid == 0) gid = nextId++;
        ids[cellId] = gid;
    }

    /**
     * The cell has been emptied: it leaves its group, which may fall apart into several groups.
     */
    public void delete(Board board, int cellId)
    {
        if (!enabled) return;

        int old = ids[cellId];
        ids[cellId] = 0;
        if (old != 0) split(cellId, old);
    }

    /**
     * @return the cells of the group.
     */
    public int[] cells(int gid)
    {
        int[] result = new int[ids.length];
        int n = 0;
        for (int c = 0; c < ids.length; c++)
            if (ids[c] == gid && gid > 0) result[n++] = c;
        return Arrays.copyOf(result, n);
    }

    /**
     * @return the cells of every group whose entry in listed is true.
     */
    public int[] cells(boolean[] listed)
    {
        int[] result = new int[ids.length];
        int n = 0;
        for (int c = 0; c < ids.length; c++)
        {
            int gid = ids[c];
            // Ids at or beyond listed.length are ignored.
            if (gid > 0 && gid < listed.length && listed[gid]) result[n++] = c;
        }
        return Arrays.copyOf(result, n);
    }

    /**
     * Counts the liberties of every group: the empty cells among the first count zone cells that
     * lie next to the group in one of the directions.
     *
     * @return the liberties indexed by group id (nextId entries; entry 0 is unused).
     */
    public int[] countLiberties(Board board, int count, int[] zoneCells, int[] libertyDirections)
    {
        // Sized nextId, so an id given after this call is out of range for the result.
        int[] liberties = new int[nextId];
        // seen holds the groups already credited from this cell. A group touching one empty cell
        // from two directions gets one liberty, not two.
        int[] seen = new int[libertyDirections.length];
        for (int i = 0; i < count; i++)
        {
            int cellId = zoneCells[i];
            // Only empty cells are liberties; holes and owned cells are skipped.
            if (board.cellOwner(cellId) != 0) continue;

            int numSeen = 0;
            for (int d : libertyDirections)
            {
                int next = adjacencies[cellId][d];
                if (next < 0) continue;
                int gid = ids[next];
                // A neighbour in no group adds nothing.
                if (gid == 0) continue;

                boolean counted = false;
                for (int s = 0; s < numSeen && !counted; s++) counted = (seen[s] == gid);
                if (!counted)
                {
                    seen[numSeen++] = gid;
                    liberties[gid]++;
                }
            }
        }
        return liberties;
    }

    /**
     * A cell of group old has left it: the part next to the first neighbour keeps the id, every
     * other part that is no longer joined to it gets a new id.
     */
    private void split(int cellId, int old)
    {
        if (marks == null) marks = new int[ids.length];
        // The fill runs only when the counter would reach the maximum; the stamp then restarts at
        // 1.
        if (++stamp == Integer.MAX_VALUE)
        {
            Arrays.fill(marks, 0);
            stamp = 1;
        }

        boolean first = true;
        for (int d : directions)
        {
            int next = adjacencies[cellId][d];
            // A neighbour already reached from an earlier neighbour is in that part and needs no
            // new id.
            if (next < 0 || ids[next] != old || marks[next] == stamp) continue;
            if (first)
            {
                // The first part keeps the old id, so it is only marked, not changed.
                walk(next, old, old, true);
                first = false;
            }
            else
            {
                // Relabelled cells no longer carry old, so later neighbours in that part are
                // skipped by the test above.
                relabel(next, old, nextId++);
            }
        }
    }

    /**
     * Gives the group that start is in, which has id from, the id to.
     */
    private void relabel(int start, int from, int to)
    {
        walk(start, from, to, false);
    }

    /**
     * Visits every cell with id from that is joined to start, setting its id to to, or (with mark)
     * marking it with the current stamp.
     */
    private void walk(int start, int from, int to, boolean mark)
    {
        // The work arrays are allocated on first use, since a copy starts without them.
        if (stack == null) stack = new int[ids.length];
        int top = 0;
        stack[top++] = start;
        if (mark) marks[start] = stamp;
        else ids[start] = to;

        while (top > 0)
        {
            int cellId = stack[--top];
            for (int d : directions)
            {
                int next = adjacencies[cellId][d];
                // In relabel mode a cell already set to to no longer equals from, which stops it
                // being pushed again; this needs to differ from from.
                if (next < 0 || ids[next] != from) continue;
                if (mark)
                {
                    if (marks[next] == stamp) continue;
                    marks[next] = stamp;
                }
                else
                {
                    ids[next] = to;
                }
                // Each cell is pushed at most once, so a stack sized to the cell count cannot
                // overflow.
                stack[top++] = next;
            }
        }
    }
}
