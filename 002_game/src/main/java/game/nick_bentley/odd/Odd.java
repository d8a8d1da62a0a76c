package game.nick_bentley.odd;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

/**
 * Board game where both players may place either colour; when the board fills, Odd wins on an odd
 * count of large groups.
 */
public class Odd extends BaseGame
{
	OddAdd [][]allPossibleAdds;
	protected int []empties;
	protected int []board;
	
	private int numEmpties;
	
	public Odd()
	{
		
	}	
	
	@Override
	public Odd deepCopy()
	{
		return new Odd(this);
	}

	public Odd(Odd target)
	{
		super(target);
		this.board = target.board.clone();
		this.empties = target.empties.clone();
		this.numEmpties = target.numEmpties;

		//the precomputed actions are shared, not copied
		this.allPossibleAdds = target.allPossibleAdds;
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		//Initialise the array of empties
		empties = new int [topology.cellCount()];
		board = new int [topology.cellCount()];

		numEmpties=0;
		for (int cell : topology.liveCells() )
			empties[numEmpties++] = cell;

		// Slot 0 holds the XOR of both player hashes, so one XOR with it swaps the mover component
		// from player 1 to player 2 or back.
		phashes[0] = phashes[1] ^phashes[2];
		hash = phashes[mover];

		//Precompute every possible placement
		allPossibleAdds = new OddAdd[numPlayers+1][topology.cellCount()];
		// Both colours are prebuilt for every cell so move generation allocates nothing; the
		// arrays are shared between copies.
		for (int who = 1; who<=2; who++)
			for (int cell = 0; cell<topology.cellCount(); cell++)
				allPossibleAdds[who][cell] = new OddAdd(who,cell);

	}

	@Override
	public List<ActionInstance> generateActions()
	{
		if (! actions.isEmpty())
			return actions;

		// Action order is all colour-1 placements then all colour-2, each following the current
		// empties order; applyNthAction and relativeActionHash rely on this layout.
		for (int colour=1; colour<=2; colour++)
			for (int eidx=0; eidx<numEmpties; eidx++)
				actions.add(allPossibleAdds[colour][empties[eidx]]);


		return actions;
	}

	/**
	 * Efficient application of the nth action by -number-. Useful for
	 * move enumeration or if we can work with an arbitrary availbale move
	 * rather than specific user request.
	 *
	 * @param n
	 */
	@Override
	public void applyNthAction(int n)
	{
		// Index n below numEmpties means colour 1 at empties[n]; otherwise colour 2 at
		// empties[n-numEmpties]. This must be read before popEmpties shrinks numEmpties.
		int colour = n<numEmpties?1:2;
		int cell = n<numEmpties?popEmpties(n):popEmpties(n-numEmpties);

		board[cell] = colour;
		// The game ends only when the last empty cell is filled.
		if (numEmpties ==0)
			calculateWinner();

		hash ^= hashes[colour][cell] ^ phashes[0]; //note if the game ends no hash update is necessary...
		advancePlayer();
		histCount++;
		actions.clear(); //action history is not tracked, but it still needs to be cleared.
		actionHashes = null;
	}

	/**
	 * Player 1 (Odd) wins on an odd group count, player 2 (Even) on an even one, zero included.
	 */
	private void calculateWinner()
	{
		//Odd wins with an odd number of sufficiently large groups, Even otherwise
		int groups = countGroups();

		winner = (groups&1)==0?2:1;
	}

	private int countGroups()
	{
		// Groups smaller than half the first dimension, rounded up, are not counted; a width of 9
		// gives a minimum of 5.
		int MIN_SIZE= (topology.dimensions()[0]+1)/2;

		boolean checked [] = new boolean[board.length];

		int []stack = new int [board.length];
		int groups = 0;

		for (int cell : topology.liveCells())
		{
			if (!checked[cell] && board[cell]!=0 )
			{
				int count = 0;
				int owner = board[cell];

				stack[count++] = cell;
				checked[cell] = true;

				// Breadth-first flood fill that uses the array as a queue; marking cells when they
				// are pushed keeps each cell from being added twice.
				for (int ptr=0; ptr<count; ptr++)
					for (int ncell : topology.neighbours()[stack[ptr]])
					{
						if (board[ncell] == owner
								&& !checked[ncell])
						{
							checked[ncell] = true;
							stack[count++] = ncell;
						}
					}

				if (count>=MIN_SIZE)
					groups++;
			}
		}
		return groups;
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action)
	{
		applyNthAction(n);
	}

	@Override
	public void applyAction(ActionInstance ai)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support ActionInstances efficiently.  Call applyNthAction directly.");
	}

	@Override
	public int numActions()
	{
		return isTerminal()?0:2*numEmpties;
	}

	public int peekEmpties(int idx)
	{
		return empties[idx];
	}

	/**
	 * Swap-remove: the last live empty fills the hole, so the order of empties changes after every
	 * pop.
	 */
	public int popEmpties(int idx)
	{
		int cell = empties[idx];
		empties[idx] = empties[--numEmpties];
		return cell;
	}

	public int numEmpties()
	{
		return numEmpties;
	}

	public void clearEmpties()
	{
		numEmpties = 0;
	}

	/**
	 * Return a hash value for the action that would be generated at a given index.
	 *
	 * @param n
	 * @return A quickly generated hash value for the nth action
	 */
	@Override
	public long relativeActionHash(int n)
	{
		// This uses the same index layout as applyNthAction; with 10 empties, n=13 gives colour 2
		// at empties[3].
		int colour = n/numEmpties + 1;
		int cell = peekEmpties(n%numEmpties);
		return hashes[colour][cell];
	}

	int cellForColour(int colour)
	{
		// Off-board cells lie past cellCount, two per player, holding the colour sources that
		// OddBoard positions.
		return topology.cellCount()+(mover-1)*2+colour-1;
	}

	@Override
	public String getPlayerName(int playerId)
	{
		switch(playerId)
		{
			case 1: return "Odd";
			case 2:	return "Even";
			default: return "";
		}
	}
	
	@Override
	public String stateDescription()
	{
		if (isTerminal())
			return super.stateDescription()+" ("+countGroups()+" groups)";
		
		else
		{
			int MIN_SIZE= (topology.dimensions()[0]+1)/2;
			// Mid-game counts include groups that may still grow or merge, so the figure is only
			// an estimate.
			return getOwnerName()+" to move"+"\nMinimum group size: "+MIN_SIZE+"\nEst. "+countGroups()+" groups";
		}
	}

	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);

		if (winner==0)
		{
			results.add(new DrawableItem(cellForColour(1),GoStoneSkin.key(1)));
			results.add(new DrawableItem(cellForColour(2),GoStoneSkin.key(2)));
		}

		for (int cell=0; cell< board.length; ++cell)
			if (board[cell]!=0)
				results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));

		return results;
	}

	@Override
	public int []getOwnedPieceCounts()
	{
		return super.countPieces(this.board);
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		
		skins.add(new GoStoneSkin());

		return skins;
	}
	
	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}
