/*
 * Holds Spectrum's state as one int per cell: the low seven bits mark the colours a stack holds
 * and the bits above mark its owner, 1 for LOW, 2 for HIGH, 0 for a stack never moved. init deals
 * colCount cells of each colour in seeded random order. generateActions and evaluate test moves
 * with the same rule, and applyAction merges stacks while keeping the Zobrist hash in step.
 * calcWinner scores by stack heights once every player has passed in a row. stackOrder flips with
 * mover each turn and once more on the pie swap, so swapped() tells whether player ids and rules
 * differ.
 */
package game.st.spectrum;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.SwapSides;
import aiai.core.action.standard.Translate;
import aiai.core.domain.SelfSortingDomain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Implementation of the Game Spectrum
 */
@SuppressWarnings("null")
public final class Spectrum extends BaseGame implements SelfSortingDomain
{
	//-------------------------------------------------------------------------
	
	static final int LOW = 1;
	static final int HIGH = 2;
	
	static final int MAX_PLAYERS = 2;
	
	static final int MAX_COLOURS = 7;
		
	static final int COLOUR_MASK = (1 << MAX_COLOURS)-1;
	
	static final int PLAYER_SHIFT = MAX_COLOURS;
	
	/**
	 * One more than the largest cell value, owner 2 with all seven colours (383), so it sizes the
	 * hash table's value dimension.
	 */
	static final int MAX_BOARD_VAL = 3<<MAX_COLOURS;
	
	//-------------------------------------------------------------------------

	private int[] board;
	
	private int colCount;
	
	/**
	 * LOW or HIGH: the move rule for the side to move, also written as owner bits by its moves.
	 */
	private int stackOrder;
	
	private boolean suddenDeath;
	
	private boolean scalePieces;
	
	private boolean pieRule;
	
	private SStack pieceSkin;
	
	//-------------------------------------------------------------------------
	
	public Spectrum()
	{
		
	}
	
	@Override
	public Spectrum deepCopy()
	{
		return new Spectrum(this);
	}
	
	public Spectrum(final Spectrum that)
	{
		super(that);
		this.board = that.board.clone();
		this.colCount = that.colCount;
		this.suddenDeath = that.suddenDeath;
		this.scalePieces = that.scalePieces;
		this.pieRule = that.pieRule;
		this.stackOrder = that.stackOrder;
		this.pieceSkin = that.pieceSkin;
	}
	
	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);
		if(topology.dimensions()[0] != topology.dimensions()[1])
			throw new UnsupportedOperationException("Expected a square board!");
		if(topology.dimensions()[0] > MAX_COLOURS)
			throw new UnsupportedOperationException("Maximum board size is " + MAX_COLOURS + "x" +MAX_COLOURS +"!");
		
		colCount = topology.dimensions()[0];
		
		// On the square board checked above cellCount is colCount squared, so the loops fill every
		// cell with one colour, colCount cells per colour.
		board = new int[topology.cellCount()];
		//set up each square to be one colour
		int cell = 0;
		for(int colour = 0; colour < colCount; colour++)
		{
			for(int n = 0; n < colCount; n++)
			{
				board[cell++] = 1 << colour;
			}
		}
		//... now permutate them
		FastMaths.scramble(new Random(seed), board);
		//Options
		suddenDeath = JSONUtilities.findBoolean(json, "suddenDeath", false);
		scalePieces = JSONUtilities.findBoolean(json, "scalePieces", false);
		pieRule = JSONUtilities.findBoolean(json, "pieRule", true);
		boolean radioactiveSlimeStacking = JSONUtilities.findBoolean(json, "radioactiveSlimeStacking", false);
		pieceSkin = new SStack(radioactiveSlimeStacking);
		
		
		stackOrder = mover;
	}
	
	@Override
	public final List<ActionInstance> generateActions()
	{
		if(!actions.isEmpty()) return actions;
		
		int ENEMY = stackOrder^3;
		
		int from, to;
		for(from = 0; from < board.length; from++)
		{
			int fromStack = board[from];
			// Own and unowned stacks may move; only enemy stacks are skipped.
			if(fromStack == 0 || inferOwner(fromStack) == ENEMY) continue;
			int fromColours = fromStack & COLOUR_MASK;
			for(int[] ray : topology.radials()[from])
			{
				for(int to2 : ray)
				{
					int toStack = board[to2];
					if(toStack == 0) continue;
					if(inferOwner(toStack) != ENEMY)
					{
						int toColours = toStack & COLOUR_MASK;
						//Phase 1: lowest (on the board) > highest (on the board)
						//Phase 2: highest (on the board) < lowest (on the board)
						boolean isValid = false;
						// LOW needs every target colour above every moving colour, HIGH every
						// target colour below. Example for LOW: {R,O} (top bit 2) onto {Y} (bottom
						// bit 4) is valid; onto {O,G} it is not.
						isValid |= (stackOrder == LOW && bottomBit(toColours) > topBit(fromColours));
						isValid |= (stackOrder == HIGH && topBit(toColours) < bottomBit(fromColours));
						if(isValid)
						{
							to = to2; 
							//Valid radial, based on stack order
							actions.add(new Translate(-1L, from, to));
						}
					}
					// Empty cells are passed by continue, so only the first stack on a ray can be
					// a target, and it stops the ray whether or not the move was valid.
					break; //Ray blocked by this square
				}
			}
		}
	
		if(pieRule && histCount == 1)
			actions.add(new SwapSides(-1L, -1));
		
		
		// A forced pass keeps the list non-empty; consecutive passes are what end the game.
		if(actions.isEmpty())
			actions.add(new ForcedPass(-1L));
		
		return actions;
	}
	
	private final static int inferOwner(int stack)
	{
		return stack >> PLAYER_SHIFT;
	}
	
	private final static int topBit(int i)
	{
		return Integer.highestOneBit(i);
	}
	
	private final static int bottomBit(int i)
	{
		return Integer.lowestOneBit(i);
	}
	
	@Override
	public final void applyAction(ActionInstance ai)
	{
		// The pass counter is part of the hash: its old term is removed here and the new one added
		// after the action.
		hash ^= chashes[consecutivePasses];	
		//moves
		if(ai.idx() == Translate.IDX)
		{
			int from = ai.fromCell(this);
		    hash ^= hashes[board[from]][from];
		    int to = ai.toCell(this);
		    hash ^= hashes[board[to]][to];
		    // The move rule keeps the colour sets disjoint, so OR merges them; the target is
		    // unowned or already stackOrder's, so the owner bits end as stackOrder.
		    board[to] |= (board[from] | (stackOrder << PLAYER_SHIFT));
		    board[from] = 0;
		    int height = Integer.bitCount(board[to] & COLOUR_MASK);
		    // Sudden death gives the win to the player id, not the rule, once a stack holds every
		    // colour in play.
		    if(suddenDeath && height == colCount)
		    	winner = mover;
		    hash ^= hashes[board[to]][to];
			consecutivePasses = 0;
		}
		else if(ai.isPass())
		{
			consecutivePasses++;
			if(consecutivePasses >= numPlayers) calcWinner();	
		}
		else if(ai.isSwapSides())
		{
			// phashes[0] marks the swap in the hash; advancePlayer then flips stackOrder again, so
			// each player plays the other rule from here on.
			hash ^= phashes[0];
			stackOrder ^= 3;
		}
		hash ^= chashes[consecutivePasses];
		
		advancePlayer();
	}
	
	private final boolean swapped()
	{
	     if(stackOrder != mover) return true;
	     return false;
	}
	
	@Override
	public final String getPlayerName(int playerId)
	{
		if(playerId == 1)
			return "Player 1 " + (swapped() ? "(High)" : "(Low)");
		else
			return "Player 2 " + (swapped() ? "(Low)" : "(High)");
	}

	@Override
	public void advancePlayer()
	{
		lastPlayer = mover;
		hash^= phashes[mover]; mover^=3; hash^= phashes[mover];
		stackOrder^=3;
	}
	
	private final void calcWinner()
	{
		int[][] heights = getScores();
	
		// Tallest stacks decide first: the rule with more stacks of height h wins, mapped to a
		// player id through swapped(); ties fall to the next height. Example: LOW two stacks of 7,
		// HIGH one, gives LOW's player. Unowned stacks never count.
		for(int h = colCount; winner == 0 && h >= 1; h--)
		{
			if(heights[LOW][h] > heights[HIGH][h]) 
				winner = swapped() ? HIGH : LOW;
			else if(heights[HIGH][h] > heights[LOW][h]) 
				winner = swapped() ? LOW : HIGH;	
		}

		
		if(winner == 0)
			winner = -1;
	}
	
	
	private final int[][] getScores()
	{
		// Rows are indexed by owner, 0 for unowned, columns by height; empty cells land in [0][0].
		int[][] heights = new int[this.numPlayers + 1][colCount + 1];
		for(int cell = 0; cell < board.length; cell++)
		{
			int stack = board[cell];
			heights[stack >> PLAYER_SHIFT][Integer.bitCount(stack & COLOUR_MASK)]++;
		}
		
		return heights;
	}

	
	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();		
		skins.add(pieceSkin);
		return skins;
	}

	@Override
	public String stateDescription()
	{
		int[][] heights = getScores();
		
	    StringBuilder sb = new StringBuilder();
	    sb.append(super.stateDescription()); 
	    sb.append("\n" + getPlayerName(LOW) + ": ");
	    for(int h = colCount; h >= 1; h--)
	    	for(int n = 0; n < heights[swapped() ? HIGH : LOW][h]; n++)
	    		sb.append(Integer.toString(h)).append(",");
	    sb.setLength(Math.max(sb.length() - 1, 0));
	    sb.append("\n" + getPlayerName(HIGH) + ": ");
	    for(int h = colCount; h >= 1; h--)
	    	for(int n = 0; n < heights[swapped() ? LOW : HIGH][h]; n++)
	    		sb.append(Integer.toString(h)).append(",");
		sb.setLength(Math.max(sb.length() - 1, 0));
		
	    return sb.toString();
	}
	
	@Override
	public List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables(resolver);
		final Drawer drawer = (Drawer)resolver;

		for(int cell : topology.liveCells())
			if(board[cell] != 0)
			{
				// render draws only the first time a value is seen, so the key added next has an
				// image.
				pieceSkin.render(drawer, board[cell], scalePieces);
				drawables.add(new DrawableItem(cell, pieceSkin.key(board[cell])));
			}

		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts()
	{
		int[] count = new int[this.numPlayers + 1];
		for(int cell : topology.liveCells())
		{
			int stack = board[cell];
			if(stack == 0) continue;
			// Unowned stacks are counted at index 0.
			count[inferOwner(stack)]++;
		}
		return count;
	}
	
	//-------------------------------------------------------------------------
	// Zobrist Keys
		
	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(this.getClass());
		// Rows are indexed by raw cell value, so MAX_BOARD_VAL rows cover every owner and colour
		// mix; chashes is indexed by consecutivePasses.
		hashes = HashGenerator.hashArray2D(r, MAX_BOARD_VAL, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	
	@Override
	public int compare(int a, int b)
	{
		Spectrum ga = new Spectrum(this);
		ga.applyNthAction(a);
		int[][] ha = ga.getScores();
		
		Spectrum gb = new Spectrum(this);
		gb.applyNthAction(b);
		int[][] hb = gb.getScores();
	
		
		// Uses this state's stackOrder, the side choosing between a and b, since the copies have
		// flipped theirs. Returns negative when a gives the better margin at the tallest differing
		// height, e.g. da 1, db 0 gives -1; single pieces are ignored.
		for(int h = colCount; h >= 2 ; h--)
		{
			int da = ha[stackOrder][h] - ha[stackOrder^3][h];
			int db = hb[stackOrder][h] - hb[stackOrder^3][h];
			
			if(da != db)
				return db - da;
		}
		
		return 0;
	}

	@Override
	public final boolean isHeuristic()
	{
		return false;
	}
	
	@Override
	public final void evaluate()
	{
		// Plays out randomly on this state itself: each step makes the first legal move found in
		// random cell and ray order, or counts a pass.
		int stepCounter = 0;

		while
			(
					winner == 0
					&&
					stepCounter++ < maxMovesInPlayout
			)
		{
			int ENEMY = stackOrder^3;
			boolean moved = false;
			SearchLoop : for(int cell : FastMaths.randomPermutation(ThreadLocalRandom.current(), board.length))
			{
				int fromStack = board[cell];
				if(fromStack == 0 || inferOwner(fromStack) == ENEMY) continue;
				int fromColours = fromStack & COLOUR_MASK;
				int[][] rays = topology.radials()[cell];
				//Try the rays in random order
				for(int rid : FastMaths.randomPermutation(ThreadLocalRandom.current(), rays.length))
				{
					int[] ray = rays[rid];
					for(int to2 : ray)
					{
						int toStack = board[to2];
						if(toStack == 0) continue;
						if(inferOwner(toStack) != ENEMY)
						{
							int toColours = toStack & COLOUR_MASK;
							//Phase 1: lowest (on the board) > highest (on the board)
							//Phase 2: highest (on the board) < lowest (on the board)
							boolean isValid = false;
							isValid |= (stackOrder == LOW && bottomBit(toColours) > topBit(fromColours));
							isValid |= (stackOrder == HIGH && topBit(toColours) < bottomBit(fromColours));
							if(isValid)
							{
								moved = true;
								board[to2] |= (board[cell] | (stackOrder << PLAYER_SHIFT));
								board[cell] = 0;
								int height = Integer.bitCount(board[to2] & COLOUR_MASK);
								if(suddenDeath && height == colCount)
									winner = mover;
								
								consecutivePasses = 0;
								break SearchLoop;
							}
						}
						break; //Ray blocked by this square
					}
				}
			}
			
			if(!moved && ++consecutivePasses >= numPlayers) calcWinner();
			// Flips rule and player directly, without advancePlayer's hash and lastPlayer updates;
			// the pie swap is never taken here.
			stackOrder^=3;
			mover^=3;
		}
		
	}
	
	@Override
	public void nullMove()
	{
		advancePlayer();
		histCount++;
		// Clearing the cache makes generateActions rebuild the list for the new mover.
		actions.clear();
		actionHashes = null;
	}
}
