/*
 * Plays Ramsey: players, or one puzzle solver, colour the lines between pairs of vertices, and
 * each colour aims to complete a clique of its own set size. board holds one colour per vertex
 * pair, indexed by the topology's pair id. generateActions offers every uncoloured pair.
 * applyAction stores the colour and runs a backtracking clique search seeded with the new line.
 * After a win, drawables reruns the same search from the saved line to redraw the clique. In
 * one-player mode a found clique makes winner negative, and a forced pass sets winner to the
 * mover, which stateDescription reports as a counterexample.
 */
package game.Ramsey;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;

public class RamseyGame extends BaseGame
{
	/**
	 * Sizes the hash tables and matches the four colour names in NAMES and the skin's colour
	 * table.
	 */
	private static final int MAX_COLOURS = 4;
	public int [] board;	// one entry per line, indicating the colour (0 if no line)
	public int [] subsetSizes;	// lengths for each colour
	public int [][] displayCells;	// this is a map from the cell id to a display cell id
	public int display1;	// used for showing which line completed subgraph
	public int display2;
	
	public RamseyGame()
	{
		
	}
	
	public RamseyGame(RamseyGame that)
	{
		super(that);
		// board and subsetSizes are cloned so that moves on a copy leave the source unchanged.
		board = that.board.clone();
		subsetSizes = that.subsetSizes.clone();
		display1 = that.display1;
		display2 = that.display2;
		displayCells = that.displayCells;	// immutable, shared
	}

	@Override
	public RamseyGame deepCopy()
	{
		return new RamseyGame(this);
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);		
		// Sized n*n so that calcCellId(x, y) = n*y+x indexes it directly; every caller passes x<y,
		// so only those entries are used.
		board = new int[topology.cellCount()*topology.cellCount()];
		// subsetSizes[c] is the clique size for colour c; in puzzle mode colours 1 to length-1 are
		// offered, so index 0 is not a colour.
		subsetSizes = JSONUtilities.findIntArray(json, "subsetSizes");
		displayCells = new int [topology.cellCount()][topology.cellCount()];
		// Display ids start after the n vertex ids, matching the midpoint positions RamseyBoard
		// appends after the vertices.
		int displayCell = topology.cellCount();
		for (int x = 0 ; x <= topology.cellCount()-1 ; ++x)
		{
			for (int y = x+1 ; y < topology.cellCount() ; ++y)
			{
				displayCells[x][y] = displayCell++;  
			}
		}
	}
	
	@Override
	public List<ActionInstance> generateActions()
	{
		// actions acts as a cache: once it is filled, it is returned unchanged.
		if (actions.size() > 0)
			return actions;
		final int n = topology.dimensions()[0];
		// In puzzle mode the one player may paint each free line in any colour, with that colour's
		// own hash.
		if (numPlayers == 1)
		{
			for (int x = 0 ; x <= n-1 ; ++x)
				for (int y = x+1 ; y < n ; ++y)
				{
					final int cell = topology.calcCellId(x, y);
					if (board[cell] == 0)
					{
						for (int p=1; p < subsetSizes.length ; ++p)
							actions.add(new LineAction(hashes[p][cell], x, y, p));
					}
				}
		}
		else
		{
			for (int x = 0 ; x <= n-1 ; ++x)
				for (int y = x+1 ; y < n ; ++y)
				{
					final int cell = topology.calcCellId(x, y);
					if (board[cell] == 0)
					{
						// The relative hash combines the line's hash for the mover with the player
						// hashes of the mover and of the next player.
						long relhash = hashes[mover][cell] ^ phashes[mover] ^ phashes[peekNextPlayer()];
						actions.add(new LineAction(relhash, x, y, mover));
					}
				}
		}
		// Once every line is coloured, a ForcedPass is the only move, and applyAction turns it
		// into the puzzle's result or winner -1.
		if (actions.isEmpty())
			actions.add(new ForcedPass());
		return actions;
	}

	@Override
	public void applyAction(ActionInstance ai)
	{
		if (ai.isPass())
			winner = numPlayers == 1 ? mover : -1;
		else
		{
			final int colour = ((LineAction)ai).colour;
			// fromCell and toCell are the vertices x<y the action was built with, so this writes
			// the same cell that generateActions found empty.
			board[topology.calcCellId(ai.fromCell(this), ai.toCell(this))] = colour;
			checkWinner(colour, ai.fromCell(this), ai.toCell(this));
			// checkWinner runs before advancePlayer, so mover is still the player who drew the
			// line.
			advancePlayer();
		}
	}

	private void checkWinner(int colour, int fromCell, int toCell)
	{
		// The new line's two endpoints seed the search, because any clique it completed must
		// contain both of them.
		boolean [] isInSet = new boolean[topology.cellCount()];
		int [] stack = new int[topology.cellCount()];
		isInSet[fromCell] = true;
		isInSet[toCell] = true;
		stack[0] = fromCell;
		stack[1] = toCell;
		
		if (tryToMakeCompleteSubset(colour, 2, isInSet, 0, stack))
		{
			// save the line that achieved the completed subgraph so we can highlight it
			winner = numPlayers == 1 ? -3 : mover;
			display1 = fromCell;
			display2 = toCell;
		}		
	}

	/**
	 * Depth-first search for a clique of subsetSizes[player] vertices in that colour which
	 * contains stack[0..setSize-1]. Candidates are tried in increasing order from startAt, and
	 * each must have a line of that colour to every member already on the stack. On success the
	 * stack holds the clique. For example, with size 3 and seeds 2 and 5, it succeeds at the first
	 * vertex i whose lines to 2 and to 5 both have the colour.
	 */
	private boolean tryToMakeCompleteSubset(final int player, final int setSize, final boolean [] isInSet, final int startAt, final int [] stack)
	{
		if (setSize >= subsetSizes[player])
			return true;
		for (int i=startAt ; i<topology.cellCount() ; ++i)
		{
			if (isInSet[i])
				continue;
			boolean complete = true;
			int s = 0;
			// The loop stops at the first line that is missing or another colour, leaving complete
			// false.
			for (; s<setSize && complete ; ++s)
			{
				final int cell = topology.calcCellId(Math.min(i, stack[s]), Math.max(i, stack[s]));
				complete &= (board[cell] == player);
			}
			if (complete)
			{
				stack[setSize] = i;
				isInSet[i] = true;
				if (tryToMakeCompleteSubset(player, setSize+1, isInSet, i+1, stack))
					return true;
				// Unmarks the vertex on backtracking so that other branches can use it.
				isInSet[i] = false;
			}
		}
		return false;
	}
	
	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new RamseySkin());
		return skins;
	}

	@Override
	public Controller getController(int width, int height)
	{
		return new RamseyController(this, width, height);
	}

	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> result = super.drawables(resolver);
		Drawer d = (Drawer)resolver;
		for (int x = 0 ; x <= topology.cellCount()-1 ; ++x)
		{
			for (int y = x+1 ; y < topology.cellCount() ; ++y)
			{
				int boardCell = topology.calcCellId(x, y);
				if (board[boardCell] != 0)
				{
					// Each line image is built once and cached in the drawer under a key made from
					// its colour, endpoints and win state.
					String key = RamseySkin.key(board[boardCell], winner > 0, x, y);
					if (!d.containsKey(key))
						d.add(key, RamseySkin.addLine(topology, d.cellSize(), board[boardCell], x, y, winner != 0));
					result.add(new DrawableItem(displayCells[x][y], key));
				}
			}
		}
		// Multi-player wins are positive and a one-player clique makes winner negative, so both
		// cases highlight the clique.
		if ((winner > 0 && numPlayers > 1) || (numPlayers == 1 && winner < 0))	// show marked complete subgraph if won
		{
			boolean [] isInSet = new boolean[topology.cellCount()];
			int [] stack = new int[topology.cellCount()];
			isInSet[display1] = true;
			isInSet[display2] = true;
			stack[0] = display1;
			stack[1] = display2;
			int x = Math.min(display1, display2);
			int y = Math.max(display1, display2);
			int boardCell = topology.calcCellId(x, y);
			final int colour = board[boardCell];
			// Rerunning the search from the saved winning line refills stack with the clique's
			// vertices.
			tryToMakeCompleteSubset(colour, 2, isInSet, 0, stack);
			
			// Each pair of the clique, for example (0,1),(0,2),(1,2) for a 3-clique, is added
			// again as its own drawable item.
			for (int i=0 ; i<subsetSizes[colour]-1 ; ++ i)
			{
				for (int j=i+1 ; j<subsetSizes[colour] ; ++j)
				{
					x = Math.min(stack[i], stack[j]);
					y = Math.max(stack[i], stack[j]);
					boardCell = topology.calcCellId(x, y);
					if (board[boardCell] != 0)
					{
						String key = RamseySkin.key(board[boardCell], false, x, y);
						if (!d.containsKey(key))
							d.add(key, RamseySkin.addLine(topology, d.cellSize(), board[boardCell], x, y, false));
						result.add(new DrawableItem(displayCells[x][y], key));
					}
				}							
			}
		}
		return result;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		// Index 0 counts nothing, as a coloured line is never 0; in puzzle mode the one player
		// colours every line in any colour, so each line counts for player 1.
		int [] count = new int [numPlayers+1];
		for (int x = 0 ; x <= topology.cellCount()-1 ; ++x)
		{
			for (int y = x+1 ; y < topology.cellCount() ; ++y)
			{
				int boardCell = topology.calcCellId(x, y);
				if (board[boardCell] != 0)
					count[numPlayers == 1 ? 1 : board[boardCell]]++;
			}					
		}
		return count;
	}

	/**
	 * Indexed by player or colour number; index 0 is not a colour.
	 */
	private static final String [] NAMES = new String [] {"Undefined", "Blue", "Red", "Green", "Yellow"};
	@Override
	public String getPlayerName(int player)
	{
		return NAMES[player];
	}
	
	@Override
	public String stateDescription()
	{
		if (numPlayers > 1)
			return super.stateDescription();
		if (winner > 0)
			return "Completed: counterexample found :)";
		if (winner < 0)
			return "Completed: subgraph found :(";
		return "Puzzle mode.  The puzzle is won if you find a counterexample where no colour achieves their objectives.";
	}

	@Override
	public void initHashes()
	{
		// The sizes cover colours 0 to MAX_COLOURS and the n*n cell ids that board uses.
		initHashes(MAX_COLOURS+1, topology.cellCount()*topology.cellCount(), MAX_COLOURS+1);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();		
	}
}
