/*
 * Keeps connected groups of equal board values up to date for games that capture by liberties.
 * cellGroups gives each cell a group id, 0 for none, and groupCounts gives each id's size. merge
 * joins a newly set cell with like-valued neighbours along connectionDirections, and ungroup
 * splits a group after a cell leaves it. The liberty and capture helpers look for empty neighbours
 * along libertyDirections. Both direction sets come from JSON, defaulting to the topology's "all"
 * set.
 */
package game;

import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class GroupGame extends BaseGame {

	protected int[] libertyDirections;
	protected int[] connectionDirections;
	protected int[] board;
	protected int cellGroups[];
	protected int[] groupCounts;
	protected int nextId;

	/**
	 * Pre-increments, so the first call after init returns 2; groupCounts doubles when the new id
	 * would not fit, e.g. length 9 grows to 18 as id 9 is issued.
	 */
	public int getNextId() {
		nextId++;
		if (nextId >= groupCounts.length) {
			groupCounts = Arrays.copyOf(groupCounts, groupCounts.length * 2);
		}
		return nextId;
	}

	public GroupGame() {
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);

		int numCells = topology.cellCount();
		board = new int[numCells];
		cellGroups = new int[numCells];
		groupCounts = new int[numCells];
		nextId = 1;

		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) json;

		Object connections = JSONUtilities.searchValueForKey(map, "groupDirections");
		Object liberties = JSONUtilities.searchValueForKey(map, "groupLiberties");

		int[] defaultDirections = topology.findDirections("all").directions;

		libertyDirections = getDirections(liberties);
		if (libertyDirections == null) libertyDirections = defaultDirections;
		connectionDirections = getDirections(connections);
		if (connectionDirections == null) connectionDirections = defaultDirections;
	}

	@SuppressWarnings("unchecked")
	private int[] getDirections(Object value) {
		if (value == null) return null;
		if (value instanceof String) {
			return topology.findDirections((String)value).directions;
		} else if (value instanceof Number) {
			return new int[] {((Number)value).intValue()};
		} else {
			List<Object> list = (List<Object>) value;
			boolean[] allowed = new boolean[topology.numDirections()];
			int count = 0;
			for (Object s : list) {
				// Each direction is counted once, whether it is given by number or by name.
				if (s instanceof Number) {
					int n = ((Number)s).intValue();
					if (!allowed[n]) count++;
					allowed[n] = true;
				} else {
					for (int d : topology.findDirections((String)s).directions) {
						if (!allowed[d]) count++;
						allowed[d] = true;
					}
				}
			}
			int[] results = new int[count];
			int i = 0;
			for (int d = 0 ; d < allowed.length ; d++) {
				if (allowed[d]) results[i++] = d;
			}
			return results;
		}
	}

	/**
	 * Board and group arrays are copied so each instance changes alone; the disruptions buffer
	 * starts null here and is reallocated on first use.
	 */
	public GroupGame(GroupGame that) {
		super(that);
		this.board = Arrays.copyOf(that.board, that.board.length);
		this.nextId = that.nextId;
		this.cellGroups = Arrays.copyOf(that.cellGroups, that.cellGroups.length);
		this.groupCounts = Arrays.copyOf(that.groupCounts, that.groupCounts.length);
		this.libertyDirections = that.libertyDirections; // shared, not copied
		this.connectionDirections = that.connectionDirections;
	}

	int[] disruptions = null;
	/**
	 * Takes cell out of its group without touching board, gives every other former member a fresh
	 * id, then re-merges each, so the members regroup into the connected pieces that remain.
	 */
	protected void ungroup(int cell) {
		if (disruptions == null) {
			disruptions = new int[board.length];
		}
		int count = 0;

		// remove the stone from its group
		int oldId = cellGroups[cell];
		cellGroups[cell] = 0;
		groupCounts[oldId]--;

		// new groups for any isolated stones
		for (int i=0 ; i<board.length && groupCounts[oldId]>0 ; i++) {
			if (cellGroups[i] == oldId) {
				cellGroups[i] = getNextId();
				disruptions[count++] = i;
				groupCounts[oldId]--;
			}
		}

		// remerge
		for (int i=0 ; i<count ; i++) {
			int dcell = disruptions[i];
			merge(dcell);
		}
	}

	// scratch buffer of group ids to be merged into the smallest adjacent group
	private final int MAX_MERGERS = 64;
	private final int[] mergers = new int[MAX_MERGERS];
	/**
	 * Keeps the lowest group id among same-valued neighbours and records each larger one, then
	 * joins the cell to the lowest and folds the rest into it. Neighbours in groups 7, 3, 7 give
	 * minimum 3 and mergers {7, 7}; the second fold of 7 only adds its count, by then 0.
	 */
	protected void merge(int cellId) {
		int value = board[cellId];
		int mCount = 0;
		int minGroup = Integer.MAX_VALUE;
		int[] ncells = topology.adjacencies()[cellId];
		for (int d : connectionDirections) {
			int ncell = ncells[d];
			if (ncell >= 0 && board[ncell] == value) {
				int newGroup = cellGroups[ncell];
				if (minGroup == Integer.MAX_VALUE) {
					minGroup = newGroup;
				} else if (minGroup < newGroup) {
					mergers[mCount++] = newGroup;
				} else if (minGroup > newGroup) {
					mergers[mCount++] = minGroup;
					minGroup = newGroup;
				}
			}
		}
		if (minGroup != Integer.MAX_VALUE) {
			cellGroups[cellId] = minGroup;
			groupCounts[minGroup]++;
			for (int g=0 ; g<mCount ; g++) {
				merge(minGroup, mergers[g]);
			}
		} else {
			// no connected neighbours: new group of size 1
			int next = getNextId();
			cellGroups[cellId] = next;
			groupCounts[next] = 1;
		}
	}

	/**
	 * Relabels max to min with a full board scan; equal ids return early so the group's count is
	 * not zeroed.
	 */
	private void merge(int min, int max) {
		if (min == max) {
			return;
		}
		groupCounts[min] += groupCounts[max];
		groupCounts[max] = 0;
		for (int i=0 ; i<cellGroups.length ; i++) {
			if (cellGroups[i] == max) {
				cellGroups[i] = min;
			}
		}
	}

	/**
	 * A liberty is an on-board neighbour, adjacency not negative, along libertyDirections with
	 * board value 0.
	 */
	protected boolean cellHasLiberties(int cell) {
		for (int d : libertyDirections) {
			int lcell = topology.adjacencies()[cell][d];
			if (lcell >= 0 && board[lcell] == 0) {
				return true;
			}
		}
		return false;
	}

	protected boolean cellGroupHasLiberties(int cell) {
		if (cellHasLiberties(cell)) {
			return true;
		}
		int group = cellGroups[cell];
		for (int c=0 ; c<cellGroups.length ; c++) {
			if (cellGroups[c] == group && c != cell && cellHasLiberties(c)) {
				return true;
			}
		}
		return false;
	}

	protected boolean groupHasLiberties(int gid) {
		for (int c=0 ; c<cellGroups.length ; c++) {
			if (cellGroups[c] == gid && cellHasLiberties(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lowest-indexed cell carrying this id, or -1 if none does.
	 */
	protected int groupCell(int gid) {
		for (int c=0 ; c<cellGroups.length ; c++) {
			if (cellGroups[c] == gid) {
				return c;
			}
		}
		return -1;
	}

	static private final int[] NONE = new int[0];

	/**
	 * Get all cells of the group containing |cell| if that group has no liberties
	 * @param cell cell in the group
	 * @return cells of the group, or an empty array if the group has liberties
	 */
	protected int[] getCapturesIfNoLiberties(int cell) {
		int group = cellGroups[cell];
		// Sized from the recorded group size; the scan stops once that many cells are found, and
		// any member with a liberty returns the shared empty NONE at once.
		int[] cellsInGroup = new int[groupCounts[group]];
		int idx = 0;
		if (cellHasLiberties(cell)) {
			return NONE;
		} else {
			cellsInGroup[idx++] = cell;
			for (int c=0 ; c<cellGroups.length && idx<groupCounts[group] ; c++) {
				if (c != cell && cellGroups[c] == group) {
					if (cellHasLiberties(c)) {
						return NONE;
					} else {
						cellsInGroup[idx++] = c;
					}
				}
			}
		}
		return cellsInGroup;
	}

	/**
	 * clear cell |cell|, clearing and capturing any stones in corresponding group
	 * @param cell cell in the group to capture
	 * @return # stones captured, including |cell|
	 */
	protected int captureGroup(int cell) {
		int group = cellGroups[cell];
		// Read before clearing, so a three-stone group returns 3; the scan ends when the count
		// reaches 0.
		int captureCount = groupCounts[group];
		board[cell] = 0;
		cellGroups[cell] = 0;
		groupCounts[group]--;
		for (int c=0 ; c<cellGroups.length && groupCounts[group] > 0 ; c++) {
			if (cell != c && cellGroups[c] == group) {
				board[c] = 0;
				cellGroups[c] = 0;
				groupCounts[group]--;
			}
		}
		return captureCount;
	}
}
