/*
 * Keeps a Manalath position where either player may place a disc of either colour, and tracks
 * connected same-colour groups to decide legality and results. Two lists hold the cells still
 * legal for colour 1 and for colour 2. Action indices run over the colour 1 list and then the
 * colour 2 list, and generateActions, applyNthAction, relativeActionHash and numActions all use
 * that split. Each move removes the cell from both lists and merges it into its group. It then
 * drops cells where the placing colour would pass five, and checks the groups of the previous and
 * current moves for the mover.
 */
package game.dieter_stein.manalath;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

/**
 * Manalath.
 */
public class Manalath extends BaseGame
{
	// Pre-built add actions, shared between copies
	ManalathAdd[][] allPossibleAdds;

	// Cells still playable by each colour
	private int[] emptiesW;
	/**
	 * Only entries 0 to numEmptiesW-1 are live. Removal swaps the last live entry into the gap, so
	 * the order changes during play.
	 */
	private int numEmptiesW;

	private int[] emptiesB;
	private int numEmptiesB;

	// Tracking
	protected int[] board;
	/**
	 * Group ids from getNextId start at 1, so an empty cell, never assigned, reads 0.
	 */
	private int[] cellGroups; // Cell id to group id
	/**
	 * A group absorbed by merge keeps a count of 0, and its id is never reused.
	 */
	private int[] groupCounts; // Group id to cell counts
	private int[] groupOwners; // Group id to owner
	private int nextId;

	/**
	 * Cell of the previous move, or -1 before the first move, so countGroups can recheck its
	 * group.
	 */
	private int lastCell;


	public Manalath()
	{
	}


	@Override
	public Manalath deepCopy()
	{
		return new Manalath(this);
	}


	public Manalath(Manalath that)
	{
		super(that);

		board = that.board.clone();

		emptiesW = that.emptiesW.clone();
		numEmptiesW = that.numEmptiesW;

		emptiesB = that.emptiesB.clone();
		numEmptiesB = that.numEmptiesB;

		// The adds are only read, so copies share them; the group and empties arrays are cloned so
		// that moves in one copy leave the other untouched.
		allPossibleAdds = that.allPossibleAdds;

		lastCell = that.lastCell;

		cellGroups = that.cellGroups.clone();
		groupCounts = that.groupCounts.clone();
		groupOwners = that.groupOwners.clone();

		nextId = that.nextId;
	}


	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		final int numCells = topology.cellCount();

		board = new int[numCells];

		lastCell = -1;

		emptiesW = new int[numCells];
		numEmptiesW = 0;
		// Both lists start with every live cell, since either colour may go anywhere at first.
		for (int cell : topology.liveCells())
			emptiesW[numEmptiesW++] = cell;

		emptiesB = new int[numCells];
		numEmptiesB = 0;
		for (int cell : topology.liveCells())
			emptiesB[numEmptiesB++] = cell;

		// With phashes[0] = phashes[1]^phashes[2], XORing it into a hash holding phashes[1] swaps
		// in phashes[2], and the reverse.
		phashes[0] = phashes[1] ^ phashes[2]; // Toggles the mover in the hash

		hash = phashes[mover];

		// Row 0 stays null. Adds exist for every cell of colours 1 and 2, so any empties entry
		// indexes a ready action.
		allPossibleAdds = new ManalathAdd[numPlayers + 1][numCells];
		for (int who = 1; who <= 2; who++)
			for (int cell = 0; cell < numCells; cell++)
				allPossibleAdds[who][cell] = new ManalathAdd(who, cell);

		cellGroups = new int[numCells];
		groupCounts = new int[numCells];
		groupOwners = new int[numCells];
		nextId = 0;
	}


	@Override
	public List<ActionInstance> generateActions()
	{
		// The cached list is reused until applyNthAction or nullMove clears it.
		if (!actions.isEmpty())
			return actions;

		// Colour 1 adds go first, so list index n is the same move applyNthAction(n) decodes.
		for (int eidx = 0; eidx < numEmptiesW; eidx++)
			actions.add(allPossibleAdds[1][emptiesW[eidx]]);
		for (int eidx = 0; eidx < numEmptiesB; eidx++)
			actions.add(allPossibleAdds[2][emptiesB[eidx]]);

		return actions;
	}


	@Override
	public void applyNthAction(int n)
	{
		// E.g. with numEmptiesW 10, n = 12 places colour 2 on the cell at emptiesB[2].
		final int colour = (n < numEmptiesW ? 1 : 2);
		int cell = popEmpties(colour, colour == 1 ? n : n - numEmptiesW);
		board[cell] = colour;
		hash ^= hashes[colour][cell] ^ phashes[0];

		// merge must come first, because removeDeadCells and countGroups read the grown group's id
		// and size.
		merge(cell);
		removeDeadCells(cell);

		// Both the previous and the current cell are checked, but countGroups acts only on groups
		// whose colour equals the mover.
		if (lastCell >= 0)
			countGroups(lastCell);
		if (winner == 0)
			countGroups(cell);
		// When neither colour has a legal cell, the mover and hash are switched so the other
		// player's groups are checked too; with still no winner the game is drawn (-1).
		if (winner == 0 && numEmptiesW == 0 && numEmptiesB == 0)
		{
			advancePlayer();
			hash ^= phashes[0];

			if (lastCell >= 0)
				countGroups(lastCell);
			if (winner == 0)
				countGroups(cell);
			if (winner == 0)
				winner = -1;
		}

		lastCell = cell;
		advancePlayer();

		histCount++;
		// Clearing the cache and action hashes makes generateActions rebuild from the updated
		// lists.
		actions.clear();
		actionHashes = null;
	}


	/**
	 * Removes the chosen entry from the placed colour's list, then the same cell from the other
	 * list. The other list may already lack it if the cell was dead for that colour.
	 */
	private int popEmpties(int owner, int eidx)
	{
		if (owner == 1)
		{
			final int cell = popEmptiesW(eidx);
			final int eidx2 = findInEmpties(emptiesB, numEmptiesB, cell);
			if (eidx2 >= 0)
				popEmptiesB(eidx2);
			return cell;
		}
		else
		{
			final int cell = popEmptiesB(eidx);
			final int eidx2 = findInEmpties(emptiesW, numEmptiesW, cell);
			if (eidx2 >= 0)
				popEmptiesW(eidx2);
			return cell;
		}
	}


	/**
	 * Returns -1 when the cell is absent; with numEmpties 0 both loops start below 0 and skip.
	 */
	private static int findInEmpties(int[] empties, int numEmpties, int cell)
	{
		// Search down from the cell's likely index
		for (int i = Math.min(cell, numEmpties - 1); i >= 0; i--)
			if (empties[i] == cell)
				return i; // Index

		// Then search the entries above it
		for (int i = numEmpties - 1; i > Math.min(cell, numEmpties - 1); i--)
			if (empties[i] == cell)
				return i; // Index

		return -1; // Not found
	}


	/**
	 * Only the placing colour's list loses cells, and only cells touching the group just grown.
	 * adds starts at 1 for the disc itself, and each other touching same-colour group is added
	 * once. E.g. a grown group of 4 and an empty cell also touching a group of 1 give 1 + 1 + 4 =
	 * 6 > 5, so that cell is dropped. No code ever returns a cell to a list.
	 */
	private void removeDeadCells(int cell)
	{
		final int owner = board[cell];
		final int group = cellGroups[cell];
		final int count = groupCounts[group];

		if (owner == 1)
		{
			for (int eidx = 0; eidx < numEmptiesW;)
			{
				int adds = 1;
				int last = -1;
				boolean adjacent = false;
				for (int ncell : topology.neighbours()[emptiesW[eidx]])
				{
					final int g = cellGroups[ncell];

					adjacent |= (g == group);

					// last skips a group repeated in consecutive neighbours; seenEarlier skips a
					// group seen again later, so each group is counted once.
					if (board[ncell] == owner && g != group && g != last
						&& !seenEarlier(topology.neighbours()[emptiesW[eidx]], ncell, g))
					{
						adds += groupCounts[g];
						last = g;
					}
				}

				// After a removal eidx stays put, so the entry swapped in from the end is also
				// checked.
				if (adjacent && adds + count > 5)
					emptiesW[eidx] = emptiesW[--numEmptiesW];
				else
					eidx++;
			}
		}
		else
		{
			for (int eidx = 0; eidx < numEmptiesB;)
			{
				int adds = 1;
				int last = -1;
				boolean adjacent = false;
				for (int ncell : topology.neighbours()[emptiesB[eidx]])
				{
					final int g = cellGroups[ncell];

					adjacent |= (g == group);

					if (board[ncell] == owner && g != group && g != last
						&& !seenEarlier(topology.neighbours()[emptiesB[eidx]], ncell, g))
					{
						adds += groupCounts[g];
						last = g;
					}
				}

				if (adjacent && adds + count > 5)
					emptiesB[eidx] = emptiesB[--numEmptiesB];
				else
					eidx++;
			}
		}
	}


	/**
	 * True when a neighbour listed before ncell already belongs to group g, meaning that group was
	 * counted at its first appearance.
	 */
	private boolean seenEarlier(int[] nbors, int ncell, int g)
	{
		for (int n : nbors)
		{
			if (n == ncell)
				return false;
			if (cellGroups[n] == g)
				return true;
		}
		return false;
	}


	/**
	 * Acts only when the cell's colour equals the mover. A group of exactly 4 sets the other
	 * player as winner (1^3 = 2, 2^3 = 1), and a group of exactly 5 sets the mover.
	 */
	private void countGroups(int cell)
	{
		final int owner = board[cell];
		final int count = groupCounts[cellGroups[cell]];

		if (count == 4 && owner == mover)
			winner = (mover ^ 3);
		else if (count == 5 && owner == mover)
			winner = mover;
	}


	@Override
	public void applyActionOrIndex(int n, ActionInstance action)
	{
		// The action is ignored; n alone selects the move.
		applyNthAction(n);
	}


	@Override
	public void applyAction(ActionInstance ai)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName()
			+ " does not support ActionInstances efficiently.  Call applyNthAction directly.");
	}


	@Override
	public int numActions()
	{
		// Count and order match generateActions; the result is 0 once isTerminal holds.
		return isTerminal() ? 0 : numEmptiesW + numEmptiesB;
	}


	private int popEmptiesW(int idx)
	{
		int cell = emptiesW[idx];
		// Swap-with-last removal takes constant time but reorders the list.
		emptiesW[idx] = emptiesW[--numEmptiesW];
		return cell;
	}


	private int popEmptiesB(int idx)
	{
		int cell = emptiesB[idx];
		emptiesB[idx] = emptiesB[--numEmptiesB];
		return cell;
	}


	/**
	 * The id is incremented before it is returned, so the first id is 1. groupCounts and
	 * groupOwners double when the id reaches their length, while cellGroups stays sized by cells.
	 */
	private int getNextId()
	{
		nextId++;

		// Grows when needed
		if (nextId >= groupCounts.length)
		{
			groupCounts = Arrays.copyOf(groupCounts, groupCounts.length * 2);
			groupOwners = Arrays.copyOf(groupOwners, groupOwners.length * 2);
		}

		return nextId;
	}


	private final int MAX_MERGERS = 64;
	/**
	 * Scratch space for merge(int); each same-colour neighbour adds at most one entry.
	 */
	private final int[] mergers = new int[MAX_MERGERS];


	/**
	 * Joins the cell to the smallest group id among same-colour neighbours and folds every larger
	 * id into it; with no such neighbour it starts a one-cell group. E.g. neighbour groups 7, 3, 7
	 * give minGroup 3 and mergers [7, 7]; the second merge of 7 adds 0.
	 */
	private void merge(int cellId)
	{
		final int value = board[cellId];
		int mCount = 0;

		int minGroup = Integer.MAX_VALUE;
		for (int ncell : topology.neighbours()[cellId])
		{
			if (board[ncell] == value)
			{
				final int newGroup = cellGroups[ncell];
				if (minGroup == Integer.MAX_VALUE)
					minGroup = newGroup;
				else if (minGroup < newGroup)
					mergers[mCount++] = newGroup;
				else if (minGroup > newGroup)
				{
					mergers[mCount++] = minGroup;
					minGroup = newGroup;
				}
			}
		}

		if (minGroup != Integer.MAX_VALUE)
		{
			cellGroups[cellId] = minGroup;
			// The new cell is counted before the other groups are folded in.
			groupCounts[minGroup]++;

			for (int g = 0; g < mCount; g++)
				merge(minGroup, mergers[g]);
		}
		else
		{
			final int next = getNextId();
			cellGroups[cellId] = next;
			groupCounts[next] = 1;
			groupOwners[next] = value;
		}
	}


	/**
	 * Relabels by scanning every cell, so cost grows with board size.
	 */
	private void merge(int min, int max)
	{
		if (min == max)
			return;

		groupCounts[min] += groupCounts[max];
		groupCounts[max] = 0;
		for (int i = 0; i < board.length; i++)
			if (cellGroups[i] == max)
				cellGroups[i] = min;
	}


	@Override
	public long relativeActionHash(int n)
	{
		// The hash change the nth move would make: the disc hash plus the mover toggle, with the
		// same index split as applyNthAction.
		if (n < numEmptiesW)
			return hashes[1][emptiesW[n]] ^ phashes[0];
		else
			return hashes[2][emptiesB[n - numEmptiesW]] ^ phashes[0];
	}


	/**
	 * Indexes past the board's cells into the supply slots; e.g. mover 2 and colour 1 give
	 * cellCount() + 2, the first bottom-right slot ManalathBoard appends.
	 */
	int cellForColour(int colour)
	{
		// Supply indicator positions follow the board cells, two per mover
		return topology.cellCount() + (mover - 1) * 2 + (colour - 1);
	}


	@Override
	public String getPlayerName(int playerId)
	{
		// Names match DiscSkin's colour for each index; any other id gives an empty string.
		switch (playerId)
		{
			case 1: return "Purple";
			case 2: return "Orange";
		}

		return "";
	}


	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		final List<DrawableItem> results = super.drawables(resolver); // Default board
		final Drawer drawer = (Drawer)resolver;

		// While there is no winner, each colour that still has a legal cell shows a disc at the
		// mover's supply slots.
		if (winner == 0)
		{
			if (numEmptiesW > 0)
				results.add(new DrawableItem(cellForColour(1), DiscSkin.key(1)));
			if (numEmptiesB > 0)
				results.add(new DrawableItem(cellForColour(2), DiscSkin.key(2)));
		}

		// Mark empty cells that are unplayable for one or both colours
		boolean[] activeW = new boolean[board.length];
		for (int eidx = 0; eidx < numEmptiesW; eidx++)
			activeW[emptiesW[eidx]] = true;
		boolean[] activeB = new boolean[board.length];
		for (int eidx = 0; eidx < numEmptiesB; eidx++)
			activeB[emptiesB[eidx]] = true;

		// Empty cells closed to both colours get a black x, those closed only to colour 1 a purple
		// x, and those closed only to colour 2 an orange x.
		for (int cell : topology.liveCells())
		{
			if (board[cell] != 0)
				results.add(new DrawableItem(cell, DiscSkin.key(board[cell])));
			else if (!activeW[cell] && !activeB[cell])
				drawText(results, drawer, "x", "rx", cell, Colours.BLACK.getColour(), drawer.cellSize(), drawer.cellSize());
			else if (!activeW[cell])
				drawText(results, drawer, "x", "wx", cell, Colours.PURPLE.getColour(), drawer.cellSize(), drawer.cellSize());
			else if (!activeB[cell])
				drawText(results, drawer, "x", "bx", cell, Colours.ORANGE.getColour(), drawer.cellSize(), drawer.cellSize());
		}

		return results;
	}


	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}


	void drawText(List<DrawableItem> result, Drawer drawer, String text, String key, int cell, Color colour, int w, int h)
	{
		// The image is made once per key and cached in the drawer, and later calls with that key
		// reuse it whatever text or colour they pass.
		if (!drawer.containsKey(key))
		{
			BufferedImage bi = FontUtilities.createTextImage(text, 1.0, colour, w, h);
			drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
		}

		result.add(new DrawableItem(cell, key));
	}


	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		// Adds the skin that creates the images the DiscSkin keys point to.
		skins.add(new DiscSkin());

		return skins;
	}


	@Override
	public void nullMove()
	{
		// Passes the turn: flips the mover and hash and resets the action cache, but leaves the
		// board, lists and lastCell untouched.
		advancePlayer();
		hash ^= phashes[0];

		histCount++;
		actions.clear();
		actionHashes = null;
	}
}
