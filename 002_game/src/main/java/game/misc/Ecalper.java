/*
 * Implements a placement game where players set pieces down in batches of three. From the second
 * turn on, each turn starts with a swap step. In it, the mover picks one of the opponent's three
 * newest pieces to keep as their own, and the other two go to the opponent. Newly placed pieces
 * wait in lastCells and only reach board at that swap step, where merge tracks connected
 * same-owner groups and each player's largest group size in counts. generateActions builds and
 * caches the action list, and applyNthAction applies an action by index and clears that cache, so
 * an index is only valid against the current list.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.ChangeOwner;
import aiai.core.action.standard.SwapSides;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.GoStoneSkin;

public class Ecalper extends BaseGame
{
	//...........................................................................
	
	/** Playing surface. */
	protected int[] board;
	
	/** Empty positions (unpacked). */
	protected int[] empties;
	
	/** Number of unpacked empty cells. */
	protected int numEmpties;
	
	/** Scores for white and black. */
	int[] counts;
	
	/** How many pieces does the mover need to place. */
	int moveCount;
	
	/** How many pieces have been placed this turn so far. */
	int movesUsed;
	
	//...........................................................................
	
	/** Contig space ID of cells. */
	private int[] cellGroups;
	
	/** Number of cells in each group. */
	private int[] groupCounts;
	
	/** Owner of each group. */
	private int[] groupOwners;
	
	/**
	 * Next unused group id; it starts at 1 so that 0 in cellGroups means no group, and each call
	 * to merge(int) uses up one id.
	 */
	private int nextId;
	
	/**
	 * Cells placed in the current or latest turn, filled from slot 2 down to slot 0; they only
	 * reach board when the opponent's swap step writes them.
	 */
	int[] lastCells;
	
//..............................................................................
	
	private static final class EPieceSwap extends ChangeOwner
	{
		public EPieceSwap(long relhash, int cell, int owner) {
			super(relhash, cell, owner);
		}
		
		
		@Override
		public int fromCell(Domain resolver) {
			// cell() holds an index 0..2 into lastCells, not a cell id, so both ends of the action
			// resolve to the same board cell.
			return ((Ecalper)resolver).lastCells[cell()];
		}
		
		
		@Override
		public int toCell(Domain resolver) {
			return ((Ecalper)resolver).lastCells[cell()];
		}
	}
	
	
	private static final class EAdd extends Add
	{
		public EAdd(long relhash, int cell) {
			super(relhash, cell);
		}

		@Override
		public int toCell(Domain resolver) {
			Ecalper game = ((Ecalper)resolver);
			// cell() is an index into empties as it stood when the list was built; swap-removal
			// reorders empties, so the index only holds until the next move.
			return game.empties[cell()];	
		}
	}
//..............................................................................
	
	public Ecalper()
	{
	}
		

	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		
		numEmpties = 0;
		int numCells = topology.cellCount();
		// The list is cloned because placements reorder it and shrink its live prefix.
		empties = topology.liveCells().clone();
		numEmpties = empties.length;
		board = new int[numCells];
		cellGroups = new int[numCells];
		groupCounts = new int[numCells];
		groupOwners = new int[numCells];
		// The opening turn is three placements; every later turn has four steps, a swap and then
		// three placements.
		moveCount = 3;
		movesUsed = 0;
		nextId = 1;	// Keep 0 free for 'none'.
		counts = new int[numPlayers + 1];
		lastCells = new int[3];
	}
	
	
	public Ecalper(Ecalper target)
	{
		super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        // Only the live prefix is copied, so the copy's array is exactly numEmpties long.
        empties = Arrays.copyOf(target.empties, target.numEmpties);
        cellGroups = Arrays.copyOf(target.cellGroups, target.cellGroups.length);
        groupCounts = Arrays.copyOf(target.groupCounts, target.groupCounts.length);
        groupOwners = Arrays.copyOf(target.groupOwners, target.groupOwners.length);
        counts = Arrays.copyOf(target.counts, target.counts.length);
        lastCells = Arrays.copyOf(target.lastCells, target.lastCells.length);
        moveCount = target.moveCount;
        nextId = target.nextId;
        movesUsed = target.movesUsed;
        numEmpties = target.numEmpties;
	}
	
	
	@Override
	public List<ActionInstance> generateActions()
	{
		// The cached list is reused until applyNthAction or nullMove clears it.
		if(actions.size() > 0)
			return actions;
		
		// Piece swap phase?
		if(moveCount == 4 && movesUsed == 0)
		{
			// Index 0..2 chooses which of the opponent's three newest pieces the mover keeps.
			for(int lastIdx = 0; lastIdx < 3; ++lastIdx)
			{
				long relhash = changeHash(lastIdx);
				actions.add(new EPieceSwap(relhash, lastIdx, mover));
			}
		}
		else
		{
			for(int i = 0; i < numEmpties; ++i)
			{
				long relhash = addHash(empties[i]);
				ActionInstance ai = new EAdd(relhash, i);
				actions.add(ai);
			}
		}
		
		// Swap sides?
		if(histCount == 3)
		{
			// At histCount 3 the swap-sides action goes after the three piece swaps, so its index
			// is 3, matching numActions and the n == lastCells.length test in applyNthAction.
			long relhash = swapHash();
			ActionInstance ai = new SwapSides(relhash, -1);
			actions.add(ai);
		}
		
		return actions;
	}
	
	
	long addHash(int cell)
	{
		return hashes[mover][cell];
	}
	
	
	long changeHash(int idx)
	{
		// XOR of both players' keys for one of the pending cells.
		return hashes[1][lastCells[idx]] ^
				hashes[2][lastCells[idx]];
	}
	
	
	long swapHash()
	{
		long h = 0;
		for(int lastIdx = 0; lastIdx < 3; ++lastIdx)
		{
			h ^= hashes[1][lastCells[lastIdx]] ^
					hashes[2][lastCells[lastIdx]];
		}
		return h;
	}
	
	
	@Override
	public void applyNthAction(int n)
	{
		// Swap sides?
		if(histCount == 3 && n == lastCells.length)
		{
			// Forcing movesUsed to moveCount makes the check below end the turn at once, passing
			// play on with moveCount 4.
			movesUsed = moveCount;
			hash ^= swapHash();
		}
		else if(moveCount == 4 && movesUsed == 0)
		{
			// Piece swap phase.
			for(int i = 0; i < lastCells.length; ++i)
			{
				int cell = lastCells[i];
				// The chosen slot goes to the mover and the other two to the opponent. With
				// lastCells {5, 9, 12}, n = 1 and mover 2, cell 9 becomes 2 while 5 and 12 become
				// 1. Each cell is merged as it is written.
				board[cell] = (n == i) ? mover : mover ^ 3;
				merge(cell);
			}
			++movesUsed;
			hash ^= changeHash(n);
		}
		else
		{
			++movesUsed;
			// Slots fill downward: in a four-step turn the swap leaves movesUsed at 1, so
			// placements write slots 2, 1 and 0; the opening three-step turn writes 2, 1 and 0 as
			// well.
			lastCells[moveCount - movesUsed] = empties[n];
			// Swap-remove: the last live empty moves into slot n, which keeps
			// empties[0..numEmpties) packed.
			empties[n] = empties[--numEmpties];
			// The hash is read after the swap-remove, so it takes the cell just placed from
			// lastCells rather than from slot n.
			hash ^= addHash(lastCells[moveCount - movesUsed]);
		}
		
		// A finished turn hands over play. Otherwise, right after a turn's first step with at most
		// one empty cell left, the game is scored.
		if(movesUsed == moveCount)
		{
			movesUsed = 0;
			moveCount = 4;
			advancePlayer();
		}
		else if(movesUsed == 1 && numEmpties <= 1)
		{
			// Board nearly full: the larger largest group wins, a tie is decided by group count.
			if(counts[1] > counts[2])
				winner = 1;
			else if(counts[1] < counts[2])
				winner = 2;
			else
				countGroups();
		}
		// Each step advances histCount and invalidates the cached actions and their hashes.
		++histCount;
		actions.clear();
		actionHashes = null;
	}
	
	
	@Override
	public void applyActionOrIndex(int n, ActionInstance action)
	{
		this.applyNthAction(n);
	}
	
	
	@Override
	public void applyAction(ActionInstance ai)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support ActionInstances "
				+ "efficiently.  Call applyNthAction directly.");
	}

	
	@Override
	public int numActions()
	{
		// After the opening turn: three piece swaps plus swap sides.
		if(histCount == 3)
			return 4;
		if(moveCount == 4 && movesUsed == 0)
			return 3;
		return numEmpties;
	}


	private void countGroups()
	{
		// All group ids are below nextId, so this array covers every one.
		boolean[] isCounted = new boolean[nextId];
		int[] ownerCounts = new int[numPlayers + 1];
		
		for(int cell : topology.liveCells())
		{
			int owner = board[cell];
			if(owner == 0)
				continue;
			
			int groupId = cellGroups[cell];
			// Each group id is counted once, giving the number of distinct groups per owner.
			if(!isCounted[groupId])
			{
				++ownerCounts[owner];
				isCounted[groupId] = true;
			}
		}
		
		// Fewer groups wins. If white has 4 groups and black 3, black (2) wins; equal counts set
		// winner to -1.
		if(ownerCounts[1] > ownerCounts[2])
			winner = 2;
		else if(ownerCounts[1] < ownerCounts[2])
			winner = 1;
		else
			winner = -1;
	}
	

	/** Add it to an existing contig group (or a new one) and merge any we neighbour. */
	private void merge(int cellId)
	{
		final int owner = board[cellId];
		// newId ends as the smallest group id the cell joins, which is where merge(int,int)
		// gathers the size.
		int newId = nextId;
		cellGroups[cellId] = nextId;
		groupCounts[nextId] = 1;
		++nextId;
		
		for(int nextCell : topology.neighbours()[cellId])
		{
			if(board[nextCell] == owner)
			{
				// If the cell got id 7 and a neighbour is in group 3, group 7 is folded into 3; a
				// later neighbour in group 5 then folds 5 into 3 as well.
				final int min = Math.min(cellGroups[cellId], cellGroups[nextCell]);
				final int max = Math.max(cellGroups[cellId], cellGroups[nextCell]);
				if(min != max)
					merge(min, max);
				newId = Math.min(newId, min);
			}
		}
		
		// counts holds each owner's largest group size seen so far; this line never lowers it.
		counts[owner] = Math.max(groupCounts[newId], counts[owner]);
	}


	private void merge(int min, int max)
	{
		if(min == max)
			return;
		
		// The larger id is folded into the smaller, and the full-board relabel makes each merge
		// linear in cell count.
		groupCounts[min] += groupCounts[max];
		groupCounts[max] = 0;
		
		// Renumber all cells that are in max.
		for(int i = 0; i < cellGroups.length; ++i)
		{
			if(cellGroups[i] == max)
				cellGroups[i] = min;
		}
	}
	
	
	@Override
	public Ecalper deepCopy()
	{
		return new Ecalper(this);
	}


	@Override
	public String stateDescription()
	{
		if(isTerminal())
			return super.stateDescription();

		StringBuilder sb = new StringBuilder();
		sb.append(getOwnerName());

		if(histCount == 3)
			sb.append(" to swap sides or a piece ");
		else if(movesUsed == 0 && moveCount == 4)
			sb.append(" to swap a piece ");
		else
			sb.append(" to place a piece ");
		
		sb.append(movesUsed + 1);
		sb.append("/");
		sb.append(moveCount);
		
		sb.append(" (w=");
		sb.append(counts[1]);
		sb.append(", b=");
		sb.append(counts[2]);
		sb.append(")");
		
		return sb.toString();
	}
		
	
	@Override
	public List<Skin> skins()
	{
	    List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}


	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		int numCells = topology.cellCount();
		
		if(isTerminal())
		{
			for(int cell = 0; cell < numCells; ++cell)
			{
				int owner = board[cell];
				if(owner == 0)
					continue;
				
				// At the end, stones in a group as large as their owner's best use the plain key,
				// and all others use the 'x' variant.
				if(counts[owner] == groupCounts[cellGroups[cell]])
					results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner));
				else
					results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner + "x"));
			}
		}
		else if(moveCount == 4 && movesUsed == 0)
		{
			for(int cell = 0; cell < numCells; ++cell)
			{
				int owner = board[cell];
				if(owner == 0)
					continue;

				results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner + "x"));
			}
			
			// During the swap step, the three pending pieces are shown in the opponent's colour,
			// since that player placed them.
			for(int i = 0; i < lastCells.length; ++i) 
				results.add(new DrawableItem(lastCells[i], GoStoneSkin.class.getSimpleName() + "#" + (mover ^ 3)));
		}
		else
		{
			for(int cell = 0; cell < numCells; ++cell)
			{
				int owner = board[cell];
				if(owner == 0)
					continue;

				results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner));
			}
			
			// Shows only this turn's placements; with moveCount 4 and movesUsed 2, just slot 2 is
			// drawn.
			for(int i = moveCount - movesUsed; i < lastCells.length; ++i) 
				results.add(new DrawableItem(lastCells[i], GoStoneSkin.class.getSimpleName() + "#" + mover));
		}
		
		return results;
	}

	
	/**
	 * @return The number of pieces owned by each player.
	 */
	@Override
	public int[] getOwnedPieceCounts() 
	{
		return countPieces(board);
	}
	
	
	@Override
	public void nullMove()
	{
		// Uses up one step of the turn and ends the turn when steps run out, without touching
		// board or empties.
		++movesUsed;
		if(movesUsed >= moveCount)
		{
			movesUsed = 0;
			moveCount = 4;
			advancePlayer();
		}
		hash ^= phashes[0];
		++histCount;
		actions.clear();
		actionHashes = null;
	}
}
