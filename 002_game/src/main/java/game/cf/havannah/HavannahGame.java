/*
 * Plays Havannah on a hex board taken from `topology`, with players 1 and 2 placing stones and an
 * optional side swap on the second turn. Each placement first tests for a win against the
 * neighbouring groups as they stood before the move, then merges the new stone into its
 * neighbours' groups. Groups are tracked as a group id per cell, plus a stone count and OR-ed
 * corner/edge flags per group, built on flags precomputed in `init`. Two corners or three edges
 * win at once; rings are tested locally from the group ids around the new stone. Stone and player
 * hash keys are XOR-ed in step with every move.
 */
package game.cf.havannah;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.SwapSides;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import game.StrictPlacementGame;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

/**
 * Havannah board game implementation.
 * 
 */
public class HavannahGame extends StrictPlacementGame
{
	/**
	 * Direction indices into each `topology.adjacencies()` row, in clockwise order; an entry of -1
	 * there means off-board.
	 */
	private static final int		NW	= 0;
	private static final int		NE	= 1;
	private static final int		E	= 2;
	private static final int		SE	= 3;
	private static final int		SW	= 4;
	private static final int		W	= 5;
	
	/**
	 * Bits 0-5 mark the six corners and bits 6-11 the six edges, so one int can hold the targets a
	 * cell or group touches.
	 */
	private static final int		CORNER_NW			= 1<<0;
	private static final int		CORNER_NE			= 1<<1;
	private static final int		CORNER_E			= 1<<2;
	private static final int		CORNER_SE			= 1<<3;
	private static final int		CORNER_SW			= 1<<4;
	private static final int		CORNER_W			= 1<<5;
	private static final int		CORNERS				= CORNER_NW|CORNER_NE|CORNER_E|CORNER_SE|CORNER_SW|CORNER_W;
	private static final int		EDGE_N				= 1<<6;
	private static final int		EDGE_ENE			= 1<<7;
	private static final int		EDGE_ESE			= 1<<8;
	private static final int		EDGE_S				= 1<<9;
	private static final int		EDGE_WSW			= 1<<10;
	private static final int		EDGE_WNW			= 1<<11;
	private static final int		EDGES				= EDGE_N|EDGE_ENE|EDGE_ESE|EDGE_S|EDGE_WSW|EDGE_WNW;
	
	/**
	 * Owner of each cell: 0 for empty, otherwise the player number.
	 */
	private int[]					board;
	/**
	 * Fixed geometry flags per cell; only `init` writes them, so copies share this array with
	 * their source.
	 */
	private int[]					cellFlags;
	private int						lastCell;
	private boolean					swapUsed;
	private boolean					smartPlayouts;
	/**
	 * Group id of each stone, with 0 meaning none; ids start at 1 because `nextId` starts at 1 and
	 * is incremented before use.
	 */
	private int[]					cellGroups;
	/**
	 * Indexed by group id; groups absorbed by `merge(int,int)` are left with count and flags 0.
	 */
	private int[]					groupCounts;
	private int[]					groupFlags;
	private int						nextId;
  
	/**
	 * Issues the next group id, doubling `groupCounts` when the id would fall outside it.
	 */
	public int getNextId()
	{
		nextId++;
		if (nextId>=groupCounts.length)
		{
			groupCounts = Arrays.copyOf(groupCounts, groupCounts.length*2);
		}
		return nextId;
	}
  
	public HavannahGame()
	{}
  
	@Override
	public HavannahGame deepCopy()
	{
		return new HavannahGame(this);
	}
    
	public HavannahGame(HavannahGame that)
	{
		super(that);
		board = that.board.clone();
		lastCell = that.lastCell;
		swapUsed = that.swapUsed;
		cellGroups = that.cellGroups.clone();
		groupCounts = that.groupCounts.clone();
		groupFlags = that.groupFlags.clone();
		nextId = that.nextId;
		smartPlayouts = that.smartPlayouts;
		// Not cloned, because the geometry flags never change after `init`.
		cellFlags = that.cellFlags;
	}
    
	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		int numCells = topology.cellCount();
		board = new int[numCells];
		cellFlags = new int[numCells];
		lastCell = -1;
		cellGroups = new int[numCells];
		groupCounts = new int[numCells];
		groupFlags = new int[numCells];
		nextId=1;
		
		// A cell with 3 neighbours is a corner: three consecutive off-board directions. A cell
		// with 4 is an edge: two consecutive off-board directions.
		for (int cell:  topology.liveCells())
		{
			int[] adj = topology.adjacencies()[cell];
			switch (topology.neighbours()[cell].length)
			{
				case 3:
					if (adj[W]==-1 && adj[NW]==-1 && adj[NE]==-1) cellFlags[cell] |= CORNER_NW;
					if (adj[NW]==-1 && adj[NE]==-1 && adj[E]==-1) cellFlags[cell] |= CORNER_NE;
					if (adj[NE]==-1 && adj[E]==-1 && adj[SE]==-1) cellFlags[cell] |= CORNER_E;
					if (adj[E]==-1 && adj[SE]==-1 && adj[SW]==-1) cellFlags[cell] |= CORNER_SE;
					if (adj[SE]==-1 && adj[SW]==-1 && adj[W]==-1) cellFlags[cell] |= CORNER_SW;
					if (adj[SW]==-1 && adj[W]==-1 && adj[NW]==-1) cellFlags[cell] |= CORNER_W;
					break;
				case 4:
					if (adj[NW]==-1 && adj[NE]==-1) cellFlags[cell] |= EDGE_N;
					if (adj[NE]==-1 && adj[E]==-1) cellFlags[cell] |= EDGE_ENE;
					if (adj[E]==-1 && adj[SE]==-1) cellFlags[cell] |= EDGE_ESE;
					if (adj[SE]==-1 && adj[SW]==-1) cellFlags[cell] |= EDGE_S;
					if (adj[SW]==-1 && adj[W]==-1) cellFlags[cell] |= EDGE_WSW;
					if (adj[W]==-1 && adj[NW]==-1) cellFlags[cell] |= EDGE_WNW;
					break;
			}
		}

		smartPlayouts = JSONUtilities.findBoolean(json, "smartPlayouts", false); 
	}
    
	@Override
	public List<ActionInstance> generateActions()
	{
		// The action list is cached, so an already filled list is returned unchanged.
		if (!actions.isEmpty()) return actions;
      
		// XOR-ing both player keys removes the current mover's key and adds the next one's; each
		// action carries this combined with its stone key.
		long changePlayerhash = phashes[mover] ^ phashes[peekNextPlayer()];
		for (int eidx=0; eidx<numEmpties(); eidx++)
		{
			long emptyHash = hashes[mover][peekEmpties(eidx)]^changePlayerhash;
			actions.add(new AddFromEmpty(emptyHash, eidx));
		}
		// Swap is offered only while exactly one move has been played, and targets the stone just
		// placed.
		if (histCount==1) actions.add(new SwapSides(changePlayerhash, lastCell));
		return actions;
	}
    
	@Override
	public void applyActionForCell(int cell)
	{
		hash ^= hashes[mover][cell];
		board[cell] = mover;
		// Must come before `merge`: the ring tests compare the neighbours' group ids as they were
		// before this stone joins them.
		checkWinner(cell);
		merge(cell);
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
		lastCell = cell;

		// A full board with no winner is marked as a draw with -1.
		if (winner==0 && numEmpties()==0) winner = -1;
	}
    
	@Override
	public void specialMoveForIndex(int n)
	{
		/* Check for swap action.  It can only be done on the second turn. */
		if (histCount==1)
		{
			// The stone changes colour in place, so its hash key is swapped, but its group id is
			// left as it was.
			hash ^= hashes[lastPlayer][lastCell];
			board[lastCell] = mover;
			hash ^= hashes[mover][lastCell];		
			swapUsed = true;
		}
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
	}

	@Override
	public int numActions()
	{
		// On the second turn the extra action is the swap.
		if (isTerminal()) return 0;
		if (histCount==1)
			return 1+numEmpties();
		else
			return numEmpties();
	}

	/** marks the game won if appropriate */
	private void checkWinner(int cell)
	{
		// Bridges, forks and rings all need more stones than exist this early, so the win check is
		// skipped while histCount is below 10.
		if (histCount<10) return;
		int owner = board[cell];
	
		// Adds up the targets and sizes of the adjacent own groups. A group touching several
		// neighbours is counted once per neighbour, so `count` can exceed the real size.
		int targets =  cellFlags[cell];
		int count = 1;
		for (int ncell: topology.neighbours()[cell])
		{
			if (board[ncell]==owner)
			{
				int groupId = cellGroups[ncell];
				targets |= groupFlags[groupId];
				count += groupCounts[groupId];
			}
		}
	
		// Two or more corners (a bridge) or three or more edges (a fork) go to the else branch and
		// win.
		if (BitTwiddling.countBits(targets&CORNERS)<=1 && BitTwiddling.countBits(targets&EDGES)<=2)
		{
			//------------------------------------------------------------------
			// No bridge or fork; only a ring is still possible.
			//------------------------------------------------------------------
			if (count<6) return;
	  
			//------------------------------------------------------------------
			// Check for ring.
			//------------------------------------------------------------------
			int[] gids = new int[6];
			for (int d=0; d<6; d++)
			{
				int test = topology.adjacencies()[cell][d];
				if (test >= 0 && board[test]==owner) gids[d] = cellGroups[test];
			}
			// Each test pairs two non-adjacent directions, nine pairs in all; a shared group there
			// means the new stone closes a path around something.
			boolean possLoop = gids[NW]!=0 && (gids[E]==gids[NW] || gids[SE]==gids[NW] || gids[SW]==gids[NW]);
			possLoop |= gids[NE]!=0 && (gids[SE]==gids[NE] || gids[SW]==gids[NE] || gids[W]==gids[NE]);
			possLoop |= gids[E]!=0 && (gids[SW]==gids[E] || gids[W]==gids[E]);
			possLoop |= gids[SE]!=0 && gids[W]==gids[SE];
			if (!possLoop) return;
	  
			// ROT[d][k] is the direction k steps clockwise from d.
			boolean trueLoop = false;
			for (int d=0; d<6; d++)
			{
				int ref = gids[d];
				// For the new stone to close a loop, the group must meet it at d and at d+2, d+3
				// or d+4, with a non-group neighbour on each arc between those two contacts.
				// Example: ref at NW and E, empty NE, and SW empty, so NW..E is split on both
				// sides.
				trueLoop |= ref!=0 && (gids[ROT[d][2]]==ref && gids[ROT[d][1]]!=ref && (gids[ROT[d][3]]!=ref || gids[ROT[d][4]]!=ref || gids[ROT[d][5]]!=ref));
				trueLoop |= ref!=0 && (gids[ROT[d][3]]==ref && (gids[ROT[d][1]]!=ref || gids[ROT[d][2]]!=ref) && (gids[ROT[d][4]]!=ref || gids[ROT[d][5]]!=ref));
				trueLoop |= ref!=0 && (gids[ROT[d][4]]==ref && (gids[ROT[d][1]]!=ref || gids[ROT[d][2]]!=ref || gids[ROT[d][3]]!=ref) && gids[ROT[d][5]]!=ref);			
			}
			if (trueLoop)
			{
				winner = owner;
				return;	
			}
			
			//------------------------------------------------------------------
			// Check for wall of stones around single empty area.
			//------------------------------------------------------------------
			for (int d=0; d<6; d++)
			{
				int ref = gids[d];
				// When the stones at d, L[d] and R[d] share one group, the three cells beyond
				// ncell are tested as well; on a hex grid those six are all of ncell's neighbours,
				// so ncell is fully ringed.
				if (gids[d]!=0 && gids[L[d]]==ref && gids[R[d]]==ref)
				{
					int ncell = topology.adjacencies()[cell][d];
					boolean surrounded = ncell>=0 && topology.adjacencies()[ncell][L[d]]>=0 && board[topology.adjacencies()[ncell][L[d]]]==owner; 
					surrounded &=  ncell>=0 && topology.adjacencies()[ncell][d]>=0 && board[topology.adjacencies()[ncell][d]]==owner;
					surrounded &= ncell>=0 && topology.adjacencies()[ncell][R[d]]>=0 && board[topology.adjacencies()[ncell][R[d]]]==owner;
					if (surrounded)
					{
						winner = owner;
						return;
					}
				}
			}
		}
		else
		{
			winner = owner;
		}
	}
    
	@Override
	public void applyActionOrIndex(int n, ActionInstance action)
	{
		// The action object is ignored; the index alone selects the move.
		applyNthAction(n);
	}
    
	@Override
	public void applyAction(ActionInstance ai)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName()+" does not support ActionInstances efficiently.  Call applyNthAction directly.");		
	}
	
	/**
	 * A new stone has at most six neighbours, so at most five groups are queued to be folded.
	 */
	private final int MAX_MERGERS = 64;
	private final int[] mergers = new int[MAX_MERGERS];
	
	/**
	 * Example: neighbour groups 5, 3, 7 give min 5, then 3 pushes 5 into `mergers`, then 7 is
	 * queued, giving min 3 and mergers [5,7]. The lowest id survives. A repeated id is harmless,
	 * because an absorbed group then has count and flags of 0.
	 */
	protected void merge(int cellId)
	{
		int value = board[cellId];
		int mCount = 0;
		int minGroup = Integer.MAX_VALUE;
		for (int ncell : topology.neighbours()[cellId])
		{
			if (board[ncell]==value)
			{
				int newGroup = cellGroups[ncell];
				if (minGroup==Integer.MAX_VALUE) minGroup = newGroup;
				else if (minGroup<newGroup) mergers[mCount++] = newGroup;
				else if (minGroup>newGroup)
				{
					mergers[mCount++] = minGroup;
					minGroup = newGroup;
				}
			}
		}
		if (minGroup==Integer.MAX_VALUE)
		{
			/* New isolated group.  That is easy. */
			int next = getNextId();
			cellGroups[cellId] = next;
			groupCounts[next] = 1;
			groupFlags[next] = cellFlags[cellId];
		}
		else
		{
			cellGroups[cellId] = minGroup;
			groupCounts[minGroup]++;
			groupFlags[minGroup] |= cellFlags[cellId];
			for (int g=0; g<mCount; g++)
			{
				merge(minGroup, mergers[g]);
			}
		}
	}		

	/**
	 * Folds group `max` into `min` by relabelling every cell, which costs one pass over the whole
	 * board.
	 */
	private void merge(int min, int max)
	{
		if (min==max) return;
		groupCounts[min] += groupCounts[max];
		groupFlags[min] |= groupFlags[max];
		groupCounts[max] = 0;
		groupFlags[max] = 0;
		for (int i=0; i<cellGroups.length; i++)
		{
			if (cellGroups[i]==max) cellGroups[i] = min;
		}
	}
	
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		for (int cell=0; cell<board.length; cell++)
		{
			// After a win, stones outside the group of the last stone played get the "x" key
			// suffix.
			if (board[cell]!=0) results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])+((winner!=0 && cellGroups[cell]!=cellGroups[lastCell]) ? "x" : "")));
		}
		return results;
	}
	
	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}	

	/* Random playout that answers an intrusion into a two-stone bridge by completing it. */
	@Override
	public void evaluate()
	{
		if (!smartPlayouts)
		{
			super.evaluate();
			return;
		}
		int order[] = FastMaths.randomPermutation(ThreadLocalRandom.current(), numEmpties());
		for (int eidx : order)
		{
			int cell = peekEmpties(eidx);
			if (board[cell]!=0) continue;
			int dirs[] = FastMaths.randomPermutation(ThreadLocalRandom.current(), 6);
			for (int d : dirs)
			{
				// `L[d]` and `R[d]` flank d, and both neighbour `ncell` too; matching owners there
				// mean cell and ncell are the two gaps of a bridge.
				int owner = getOwn(cell, L[d]);
				
				int ncell = topology.adjacencies()[cell][d];
				// `getOwn` gives 3 off-board, and 3 ANDs non-zero with both 1 and 2, so the board
				// edge counts as either colour.
				if (ncell<0 || owner<=0 || (getOwn(cell, R[d])&owner)==0 || board[ncell]!=0) continue;
				board[cell] = mover;
				checkWinner(cell);
				merge(cell);
				// The reply fills the other gap for the opponent; after the two stones `mover` is
				// unchanged, so it is not toggled.
				board[ncell] = mover^3;
				checkWinner(ncell);
				merge(ncell);
				histCount += 2;
				break;
			}
			if (board[cell]==0)
			{
				board[cell] = mover;
				checkWinner(cell);
				merge(cell);
				mover ^= 3;
				histCount++;
			}
			if (winner!=0)
			{
				return;
			}
		}
	}
	
	private int getOwn(int cell, int d)
	{
		// Off-board neighbours read as 3, which matches both players in the bitwise test.
		int ncell = topology.adjacencies()[cell][d];
		return (ncell>=0) ? board[ncell] : 3;
	}
	
	private static final int[][]	ROT =
	{
		{NW,NE,E,SE,SW,W},
		{NE,E,SE,SW,W,NW},
		{E,SE,SW,W,NW,NE},
		{SE,SW,W,NW,NE,E},
		{SW,W,NW,NE,E,SE},
		{W,NW,NE,E,SE,SW},
	};

	/**
	 * `R[d]` is the direction one step clockwise from d.
	 */
	private static final int[]		R=
	{
		NE,E,SE,SW,W,NW
	};
	/**
	 * `L[d]` is the direction one step anticlockwise from d.
	 */
	private static final int[]		L=
	{
		W,NW,NE,E,SE,SW
	};

}
