/*
 * Keeps an array of empty cells, of which the first numEmpties entries are live, and treats each
 * placement action as an index into that array. applyNthAction removes the chosen entry, passes
 * its cell to the subclass's applyActionForCell, adds the placement to the hash if the subclass
 * did not, then advances histCount and clears the cached actions. Indices past the empties go to
 * specialMoveForIndex. evaluate runs random placements until there is a winner or no empties are
 * left, and records -1 when nobody won.
 */
package game;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.ReflectionHelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * BaseGame whose actions place a piece on one of the empty cells, indexed by position in the empties list.
 */
public abstract class StrictPlacementGame extends BaseGame
{

	/**
	 * Capacity is one slot per cell, but only the first numEmpties entries count. Their order
	 * changes each time an entry is popped.
	 */
	protected int[] empties;
	private int numEmpties;
	
	public static final class AddFromEmpty extends Add
	{
		public AddFromEmpty(final long relhash, final int cell)
		{
			super(relhash,cell);
		}
		
		@Override
		public int toCell(final Domain resolver)
		{
			final StrictPlacementGame game = (StrictPlacementGame) resolver;
			// The index is resolved against the list as it stands now. After any pop, the same
			// index may name a different cell.
			return game.empties[this.cell()];
		}		
	}
	
	public StrictPlacementGame()
	{
		
	}
	
	@Override
	public void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver,json);
		empties = new int[topology.cellCount()];
		this.numEmpties = 0;
		for (final int cell : topology.liveCells())
			empties[numEmpties++] = cell;
		// The hash starts from the current mover's player entry; entry 0 is filled with the
		// combination of entries 1 and 2.
		phashes[0] = phashes[1] ^ phashes[2];
		hash = phashes[mover];
	}
	
	public StrictPlacementGame(final StrictPlacementGame target)
	{
		super(target);
		// The copy keeps only the live prefix of the list.
		empties = Arrays.copyOf(target.empties, target.numEmpties);
		this.numEmpties = target.numEmpties;
	}
	
	@Override
	public List<ActionInstance> generateActions()
	{
		//Cached until the next action is applied.
		if (!actions.isEmpty()) return actions;
		
		for(int eidx = 0; eidx < numEmpties; eidx++)
		{
			// The same formula as relativeActionHash: the mover's hash for the cell, combined with
			// the current and next player entries.
			final long relhash = hashes[mover][empties[eidx]] ^ phashes[mover] ^ phashes[peekNextPlayer()];
			actions.add(new AddFromEmpty(relhash,eidx));
		}
		
		return actions;
	}
	
	@Override
	public void applyNthAction(final int n)
	{
		// Example: with empties [3,7,9] and n=0, popEmpties returns 3 and leaves [9,7], with
		// numEmpties at 2.
		if (n >= 0 && n < this.numEmpties)
		{
			final int cell = popEmpties(n);
			final int save = mover;
			final long saveH = hash;
			// The subclass may change mover inside this call, so save keeps the player who
			// actually placed the stone.
			applyActionForCell(cell);
			
			//Auto-hashing for concrete move
			if (saveH == hash)
				hash ^= hashes[save][cell] ^ phashes[save] ^ phashes[mover];	
			
			lastHashDelta = hash ^ saveH;
		}
		else
		{
			final long temp = hash;
			specialMoveForIndex(n);
			// A special move must change the hash itself; otherwise this throws.
			if (temp != hash)
				lastHashDelta = hash ^ temp;
			else
				throw new UnsupportedOperationException(getClass().getSimpleName() + " must implement hashing for special moves");
		}
		
		// The increment comes after the move is applied, so during applyActionForCell histCount is
		// still the index of the move being made.
		this.histCount++;
		// Clearing the cache makes the next generateActions call rebuild the list for the new
		// position.
		actions.clear();
		actionHashes = null;
	}
	

	@Override
	public void applyActionOrIndex(int idx, ActionInstance ai)
	{
		applyNthAction(idx);
	}
	
	/**
	 * Not supported; use applyNthAction instead.
	 */
	@Override
	public void applyAction(final ActionInstance ai) 
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support ActionInstances efficiently.  Call applyNthAction directly.");
	}

	
	public abstract void applyActionForCell(int cell);

	public void specialMoveForIndex(final int n)
	{
		throw new UnsupportedOperationException("Action " + n + " cannot be applied to the current state. Authors should override specialMoveForIndex(int n) and numActions() if you need extra moves: " + ReflectionHelper.dumpDomain(this));		
	}
	
	@Override
	public void evaluate()
	{
		// A game already decided is left as it is.
		if (winner != 0) return;
		//Random playout over the empty cells.
		//In debug mode, take the lowest empty cell at or after a random start (wrapping to the lowest empty cell).
		if (isDebug())
		{
			while (numEmpties > 0)
			{
				// Example: with empties {2,5,8} and start 6, cell becomes 8. With start 9, no
				// empty cell is at 9 or above, so cell stays at cellCount and falls back to the
				// lowest empty cell, 2.
				final int start = ThreadLocalRandom.current().nextInt(topology.cellCount());  
				int cell = topology.cellCount();  
				int min = topology.cellCount();
				for (int eidx = 0; eidx < numEmpties; eidx++)
				{
					final int test = empties[eidx];
					if (test >= start)
						cell = Math.min(test,cell);
					min = Math.min(test,min);
				}
				if (cell == topology.cellCount())
					cell = min;
		
				// If the chosen cell cannot be found in the list, the state is printed and the
				// process exits.
				final int idx = findInEmpties(cell);
				if (idx < 0)
				{
					System.out.println("Error: start=" + topology.cellCount() + ", empties=" + Arrays.toString(Arrays.copyOf(empties, numEmpties)));
					System.exit(0);
				}
				popEmpties(idx);
				applyActionForCell(cell);
				if (winner != 0) break;
				histCount++;
			}
		}
		else 
		{
			//Shuffle the indices of [0,numEmpties); the actual cell is then obtained but not swapped in place.
			final int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(),numEmpties);				

			// Nothing is swapped, so each original index still names its own cell while numEmpties
			// counts down.
			for (final int idx : order)
			{
				numEmpties--;
				applyActionForCell(empties[idx]);
				if (winner != 0) break;
				histCount++;
			}
		}
		
		// A playout that ends with no winner sets winner to -1.
		if (winner == 0) winner = -1;
	}

	
	//Management of the list of empty cells.
	@Override
	public int numActions() { return isTerminal() ? 0 : numEmpties; }
	public int peekEmpties(final int idx)  { return empties[idx]; }
	public int popEmpties(final int idx) 
	{ 
		// Removal copies the last live entry into the freed slot, so it takes constant time but
		// does not keep the order.
		final int cell = empties[idx];
		empties[idx] = empties[--numEmpties];
		return cell;
	}
	
	//Searches downward from the cell's own index first, then the rest of the list from the back.
	public int findInEmpties(final int cell)
	{
		// An entry only ever moves to a lower index. So when live cells are listed in id order, a
		// cell lies at or below its own id and the downward search finds it first. The second loop
		// covers every other case.
		for(int i=Math.min(cell, numEmpties-1); i >= 0 ; i--)
			if(empties[i] == cell) return i;
		for(int i=numEmpties-1; i > Math.min(cell, numEmpties-1) ; i--)
			if(empties[i] == cell) return i;
		return -1;
	}
	public void pushEmpties(final int value) { empties[numEmpties++] = value; }
	public int  numEmpties() { return numEmpties; }
	
	/**
	 * With no live entries, numActions reports 0.
	 */
	public void clearEmpties() { this.numEmpties = 0; }
	
	@Override
	public long relativeActionHash(final int n)
	{
		// Only placement indices are hashed here; any other index is left to the superclass.
		if (n >= 0 && n < numEmpties)
		{
			final int cell = peekEmpties(n);
			return  hashes[mover][cell] ^ phashes[mover] ^ phashes[peekNextPlayer()];
		}
		else
			return super.relativeActionHash(n);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}
