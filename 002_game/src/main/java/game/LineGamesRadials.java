package game;

import aiai.core.domain.GenericFactory;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.piece.skin.GoStoneSkin;

/**
 * A placement game on an arbitrary topology, decided by lines of stones along the board's radials.
 * The line definitions (direction, length range, owner and outcome) come from the game's json.
 * Each line scan also counts influence on the cells it passes.
 */
public final class LineGamesRadials extends StrictPlacementGame {
	
	/**
	 * Various victory definitions for completed lines.
	 */
	private class LineTest
	{
		public final int min,max;
		public final int dirn;
		public final int owner;
		public final int result;
		
		/**
		 * Constructs a LineTest object from a json map retrieved from 
		 * """lineDefinitions" : [{...}], ... """ and the topology.
		 * 
		 * @param json
		 * @param t
		 */
		@SuppressWarnings("unchecked")
		public LineTest(Map<String,Object> json, Topology t)
		{
			// A missing min defaults to -1 and a missing max to Integer.MAX_VALUE, so an unbounded
			// test matches any length.
			min = JSONUtilities.findInt(json, "min", -1);
			max = JSONUtilities.findInt(json, "max", Integer.MAX_VALUE);
			owner = JSONUtilities.findInt(json,  "who", -1);
			
			//Reduce the named direction to one of the line axes.
			String test = JSONUtilities.findString(json, "direction", "");
			int temp = -1;
			final int numD = t.numDirections();
			for (int i = 0; i < numD; i++)
				if (t.directionName(i).equalsIgnoreCase(test))
				{
					temp = i;
					break;
				}
			// An unknown direction name leaves temp at -1, and -1 % n is -1 in Java, so dirn
			// becomes -1. A named direction folds onto its axis: with 8 directions, index 5
			// becomes 5 % 4 = 1.
			dirn = temp % (t.numDirections()>>1);
			
			String res = JSONUtilities.findString(json, "outcome", "win");	
			switch(res)
			{
			case "win":   result =1; break;
			case "loss":  result=-1; break;
			case "draw":  result=0;  break;
			// Any outcome string other than loss or draw counts as a win.
			default:      result =1;
			}
		}
		
		/**
		 * Returns the mover for a win, the most recent other player to move for a loss, and -1
		 * for a draw.
		 */
		public int determineWinner(LineGamesRadials game)
		{
			if (result == 1)
				return game.mover;
			else if (result == -1)
			{
				// The most recent other player to move takes the win, or else the next one due.
				for (int n = game.histCount - 1; n >= 0; n--)
					if (game.playerForMove(n) != game.mover)
						return game.playerForMove(n);
				for (int n = game.histCount + 1; n <= game.histCount + firstMoves.length + repeatMoves.length; n++)
					if (game.playerForMove(n) != game.mover)
						return game.playerForMove(n);
			}
			return -1;
		}
	}

	protected int[] board;
	int[][] influence;
	protected int[] cellHistory; 
	LineTest[] tests;
	int[] firstMoves;
	int[] repeatMoves;
	int numLines;
	
	boolean smartPlayouts;
	
	/**
	 * Empty constructor; init must be called before use.
	 */
	public LineGamesRadials()
	{
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);
		final Object topMap = JSONUtilities.searchValueForKey(json, "topology");
		topology = (Topology) GenericFactory.instance(resolver, topMap, "topology.SquareAll");
		
		final int numCells = topology.cellCount();
		influence = new int[numPlayers+1][numCells];
		// Directions come in opposite pairs, so direction d and d+numLines lie on the same line.
		numLines = topology.numDirections()>>1;
		board = new int[numCells];
		cellHistory = new int[numCells];
				
		smartPlayouts = JSONUtilities.findBoolean(json,  "smartPlayouts",  false);

		final Object lines = JSONUtilities.searchValueForKey(json, "lineDefinitions");
		// lineDefinitions may be a list of maps or a single map.
		if (lines instanceof List) //Lots of different line definitions
		{
			final List<LineTest> temp = new ArrayList<LineTest>();
			final List<Map<String,Object>> lineDefs = (List<Map<String,Object>>)lines;
			for (final Map<String,Object> m : lineDefs)
				temp.add(new LineTest(m,topology));
			tests = temp.toArray(new LineTest[0]);
		}
		else //Don't have a list, just one definition
		{
			tests = new LineTest[1];
			tests[0] = new LineTest((Map<String,Object>)lines, topology);
		}
		
		//Optional opening turn order
		final Object first = JSONUtilities.searchValueForKey(json, "firstTurns");
		if (first != null)
		{
			final List<Long> entries = (List<Long>)first;
			firstMoves = new int[entries.size()];
			for (int i = 0; i < entries.size(); i++)
				firstMoves[i] = entries.get(i).byteValue();
		}				
		else firstMoves = new int[0];

		//Default is each player in turn
		final Object repeat = JSONUtilities.searchValueForKey(json,  "repeatingTurns");
		if (repeat != null)
		{
			final List<Long> entries = (List<Long>)repeat;
			repeatMoves = new int[entries.size()];
			for (int i = 0; i < entries.size(); i++)
				repeatMoves[i] = entries.get(i).byteValue(); 
		}	
		else
		{
			repeatMoves = new int[numPlayers];
			for (int p = 0; p < repeatMoves.length; p++)
				repeatMoves[p] = (byte)(p+1);
		}
			
		// The first mover comes from the turn order, not from the base class.
		mover = playerForMove(0);
	}
	
	public LineGamesRadials(LineGamesRadials target)
	{
		super(target);
		board = target.board.clone();
		cellHistory = target.cellHistory.clone();
		// Row 0 of influence stays null in copies; only players 1..numPlayers are cloned.
		influence = new int[target.numPlayers+1][];
		for (int p = 1; p <= target.numPlayers; p++)
			influence[p] = target.influence[p].clone();
		numLines = target.numLines;
		// Tests and turn orders are shared with the source, not cloned.
		tests = target.tests;
		firstMoves = target.firstMoves;
		repeatMoves = target.repeatMoves;
		smartPlayouts = target.smartPlayouts;
	}
	
	@Override
	public Map<String,Object> mglDefaults()
	{
		Map<String,Object> defaults = super.mglDefaults();
		defaults.put("size",11); 
		defaults.put("detail.name","Hex");
		return defaults;
	}

	@Override
	public boolean isTerminal()
	{
		if (winner != 0 || numEmpties() == 0) 
			return true;
		return false;
	}

	@Override
	public void applyActionForCell(final int cell)
	{
		//Just apply a piece at the selected position.
		board[cell] = mover;
		// Records the cell at the current move number; histCount is advanced by the caller after
		// this returns.
		cellHistory[histCount] = cell;
					
		doLineTests(cell);
		// Filling the board without a line is a draw, shown by winner -1.
		if (winner == 0 && numEmpties() == 0) 
			winner = -1;

		advancePlayer(); 
	}
	

	@Override
	public void advancePlayer()
	{
		lastPlayer = mover;
		// histCount has not yet been incremented, so the next mover is for histCount+1.
		mover = playerForMove(histCount+1);
	}
	
	public int playerForMove(final int n)
	{
		if (n < firstMoves.length)
			return firstMoves[n];
		// After the opening list, turns cycle through repeatMoves. For example, with firstMoves
		// [1] and repeatMoves [2,2,1,1], move 3 gives repeatMoves[2] = 1.
		return repeatMoves[(n-firstMoves.length) % repeatMoves.length];
	}
	
	@Override
	public LineGamesRadials deepCopy() { return new LineGamesRadials(this); }
	 
	/**
	 * Checks each line definition through the given cell and sets the winner
	 * for the first one that is satisfied.
	 * @param cellId
	 */
	private void doLineTests(final int cellId)
	{
		for (final LineTest t : tests)
		{
			// A test with owner -1 applies to every player.
			if (t.owner != -1 && t.owner != mover) continue;
			
			final int d = t.dirn;  
			final int opp = d+numLines;
			final int player = board[cellId];
			// len starts at 1 to count the stone just placed.
			int len = 1;
			
			//Scan each radial from our selected starting point
			int lineLength =0;
			boolean broken = false;
			for (final int pos : topology.radials()[cellId][d])
				if(board[pos] == (player^3))  //Stop at an opponent's stone
					break;
				else
				{
					lineLength++;
					if (lineLength > t.max) break;
					// Once an empty cell is reached, later stones no longer add to len, but the
					// scan still counts influence up to max cells.
					broken |= board[pos] != player;
					influence[mover][pos]++;
					len += broken ? 0 : 1;
				}
			lineLength =0;
			broken = false;
			for (final int pos : topology.radials()[cellId][opp])
				if(board[pos] == (mover^3))
					break;
				else
				{
					lineLength++;
					if (lineLength > t.max) break;
					broken |= board[pos] != mover;
					influence[mover][pos]++;
					len += broken ? 0 : 1;
				}
			
			//Did we find a line?
			if (t.min <= len && len <= t.max)
			{
				winner = t.determineWinner(this);
				break;
			}
		}
	}	
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	//------------------------       Graphics      ------------------------------------
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
		
	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}
	
	@Override
	public List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> results = super.drawables(resolver);
		
		for (int cell = 0, numCells = topology.cellCount(); cell < numCells; cell++)
		{
			final int owner = board[cell]; 
			if (owner != 0)
				results.add(new DrawableItem(cell,GoStoneSkin.class.getSimpleName()+"#"+owner));	
		}
		return results;
	}	
		
	@Override
	public int[] getOwnedPieceCounts() { return countPieces(board); }

	@Override
	public boolean isHeuristic() { return false; };

}
