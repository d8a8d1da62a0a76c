/*
 * Runs the Exxit game state: tiles owned by two players on a hex topology, stacks of pieces on
 * cells, reserve counts of pieces and tiles, and an incremental hash. generateActions builds the
 * mover's legal moves: dances first, otherwise adds and removes, otherwise a forced pass.
 * applyAction changes the state through small helpers, and each helper XORs its change into hash.
 * Every change must go through those helpers so that hash stays in step with the board, stacks,
 * heights, pieceOff, tileOff and the pass count. initHashes must run before any move is applied,
 * because the helpers index its tables.
 */
package game.VincentEveraert.exxit;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.Remove;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.awt.image.BufferedImage;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

public class Exxit extends BaseGame
{
	/**
	 * Index in board that marks cells holding a stack; indexes 1 and 2 hold the players' tiles.
	 */
	private static final int OCCUPIED = 0;

	/**
	 * The 4 starting tiles plus the largest supply of 35 gives 39. This sizes the flood-fill array
	 * and, plus one, tileOffHashes.
	 */
	private static final int MAX_TILES = 39;
	/**
	 * Reserve pieces per player at the start; pieceOffHashes rows hold 9 entries, one for each
	 * count from 0 to 8.
	 */
	private static final int MAX_PLAYER_PIECES = 8;
		
	/**
	 * Zobrist-style keys indexed [cell][level][owner bit]. Only initHashes assigns these tables,
	 * so copies share them.
	 */
	private long[][][] stackHashes;
	private long[][] pieceOffHashes;
	private long[] tileOffHashes;

	// Game state data
	private BitSet[] board;
	/**
	 * Per cell, bit i gives the owner of the piece at level i counted from the bottom: 0 for
	 * player 1, 1 for player 2.
	 */
	private int[] stacks;
	/**
	 * Number of pieces in each cell's stack; 0 means empty, and cellOwner needs a value above 0.
	 */
	private int[] heights;
	/**
	 * Reserve piece count per player; index 0 is unused so the player number indexes directly.
	 */
	private int[] pieceOff;
	/**
	 * Tiles left to place. Remove moves take from it, and the game is scored when it reaches 0.
	 */
	private int tileOff;
	
	//-------------------------------------------------------------------------
	
	public Exxit() {}
	
	//-------------------------------------------------------------------------
	
	public Exxit deepCopy() { return new Exxit(this); }

	//-------------------------------------------------------------------------

	public Exxit(Exxit that)
	{
		super(that);
		
		// The arrays and BitSets are cloned so that moves on the copy leave this game unchanged.
		board = new BitSet[numPlayers + 1];
		board[0] = (BitSet)that.board[0].clone();		// Occupied by stack
		board[1] = (BitSet)that.board[1].clone();		// Player 1 onboard
		board[2] = (BitSet)that.board[2].clone();		// Player 2 onboard
		pieceOff = that.pieceOff.clone();
		tileOff = that.tileOff;
		stacks = that.stacks.clone();
		heights = that.heights.clone();
		stackHashes = that.stackHashes;
		pieceOffHashes = that.pieceOffHashes;
		tileOffHashes = that.tileOffHashes;
	}
	
	//-------------------------------------------------------------------------

	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		
		// After superclass init topology should be defined correctly
		// Setup the initial board

		board = new BitSet[numPlayers + 1];
		board[0] = new BitSet(topology.cellCount());
		board[1] = new BitSet(topology.cellCount());
		board[2] = new BitSet(topology.cellCount());

		// The centre is the middle cell index, and adjacency slots 3, 4 and 5 around it give the
		// other three starting tiles. Each player starts with two tiles and no pieces on the
		// board.
		int centre = topology.cellCount()/2;
		int[] adj = topology.adjacencies()[centre];

		// Two starting tiles per player around the centre
		board[1].set(centre);
		board[1].set(adj[4]);
		board[2].set(adj[5]);
		board[2].set(adj[3]);
				
		// Unknown length values fall back to the standard 35 tiles.
		String gameLength = JSONUtilities.findString(json, "length", "standard");

		switch (gameLength) 
		{
		case "beginner":	tileOff = 15; break;
		case "blitz":	tileOff = 25; break;
		case "standard": tileOff = 35; break;
		default:	tileOff = 35; break;
		}

		pieceOff = new int[] { 0, MAX_PLAYER_PIECES, MAX_PLAYER_PIECES };
		stacks = new int[topology.cellCount()];
		heights = new int[topology.cellCount()];
	}

	//-------------------------------------------------------------------------

	public List<ActionInstance> generateActions()
	{
		// Returns the list as it stands when it is already filled, so repeated calls, such as the
		// one from drawables, add no duplicates.
		if (!actions.isEmpty()) return actions;
		// The union of both players' tiles; occupied cells outside it hold stacks that have danced
		// off the tiles. When no dance exists, adds go to empty tiles while the mover has reserve
		// pieces, and removes target any off-tile stack that touches more than one tile.
		BitSet allTiles = (BitSet)board[1].clone();
		allTiles.or(board[2]);

		// First check for dances; perimeter dances take precedence
		boolean foundPerimeter = false;
		// Only stacks that the mover tops and that stand on a tile may dance.
		for (int cell = board[OCCUPIED].nextSetBit(0); cell >= 0; cell = board[OCCUPIED].nextSetBit(cell + 1))
		{
			if (cellOwner(cell) == mover && heights[cell] > 0 && allTiles.get(cell))
			{
				for (int d = 0; d < 6; d++)
				{
					int[] ray = topology.radials()[cell][d];
					boolean canDance = false, blocked = false;
					
					int h, max = maxPathLength(cell, d);
					// h stops at the first occupied cell within reach, or at max if the path is
					// empty.
					for (h = 0; h < max && heights[ray[h]] == 0; h++) {}
					
					// The first stack met decides. A lower or equal opponent stack allows the
					// dance, and a taller or own stack blocks it. If no stack is met, canDance
					// stays false.
					if (h < max && allTiles.get(ray[h]))
					{
						if (heights[ray[h]] <= heights[cell] && cellOwner(ray[h]) != mover)
							canDance = true;
						if (heights[ray[h]] > heights[cell] || cellOwner(ray[h]) == mover)
							blocked = true;
					}
					
					// A dance whose last cell lies off the tiles may not land on pieces already
					// there.
					if (canDance && !blocked && !allTiles.get(ray[max-1]) && heights[ray[max-1]] > 0)
						blocked = true;
					
					if (canDance && !blocked)
					{
						// A perimeter dance ends off the tiles. The first one found clears the
						// earlier inner dances, and from then on only perimeter dances are added.
						// For example, inner A, then perimeter B, then inner C leaves only B.
						boolean isPerimeter = !allTiles.get(ray[max-1]);
						if (isPerimeter && !foundPerimeter)
							actions.clear();	
						if (isPerimeter || !foundPerimeter)
							actions.add(new DanceMove(cell, d));
						foundPerimeter |= isPerimeter;
					}
				}
			}
		}

		// If found some dances can't do anything else
		if (!actions.isEmpty()) return actions;
		
		// Consider adds
		if (pieceOff[mover] > 0)
			for (int cell = allTiles.nextSetBit(0); cell >= 0; cell = allTiles.nextSetBit(cell + 1))
		
				if (heights[cell] == 0)	// Unoccupied
					actions.add(new ExxitAdd(cell));
				
		// Consider removes
		for (int cell = board[OCCUPIED].nextSetBit(0); cell >= 0; cell = board[OCCUPIED].nextSetBit(cell + 1))
			if (!allTiles.get(cell) && (countOnboardNeighbours(cell) > 1))	// Touches more than one tile
		
				actions.add(new Remove(-1, cell));

		// No dance, add or remove is legal, so the mover must pass.
		if (actions.isEmpty()) actions.add(new ForcedPass(-1));
		return actions;
	}

	//-------------------------------------------------------------------------

	private final int countOnboardNeighbours(int cell)
	{
		int count =0;
		for (int ncell : topology.neighbours()[cell])
			if (isOnboard(ncell))
				count++;
		return count;
	}

	//-------------------------------------------------------------------------

	final int maxPathLength(int cell, int direction)
	{
		// Counts the cells a stack of this height reaches along the ray, stopping after the first
		// cell without a tile. For example, height 3 with ray[0] a tile and ray[1] not gives 2,
		// and an empty cell gives 0.
		int[] ray = topology.radials()[cell][direction];
		int ht = Math.min(heights[cell], ray.length);
		for (int dist = 0; dist < ht; dist++)
			if (!isOnboard(ray[dist]))
				return dist + 1;
		return ht;
	}

	//-------------------------------------------------------------------------

	private final boolean isOnboard(int cell)
	{
		// On board means on a tile of either player; a stack may stand off the tiles.
		if (board[1].get(cell) || board[2].get(cell))
			return true;
		return false;
	}

	//-------------------------------------------------------------------------

	private final int cellOwner(int cell)
	{
		// Reads the top piece's bit: height 3 with stacks 0b100 gives bit 1, so player 2. Callers
		// only pass cells whose height is above 0.
		return 1 + ((stacks[cell] >> (heights[cell] - 1)) & 1);
	}

	//-------------------------------------------------------------------------

	public void applyAction(ActionInstance ai)
	{
		switch (ai.idx())
		{
		case Add.IDX: {
			// Place a new piece on an empty tile
			int to = ai.toCell(this);
			// Player 1 is stored as bit 0 and player 2 as bit 1.
			addSingle(to, mover - 1);
			decrementOffPieces(mover);
			clearPasses();
			break; }

		case Remove.IDX: {
			int from = ai.fromCell(this);
			// Turns the off-tile stack into a tile of the mover, returns its pieces to reserve and
			// may fill further cells.
			recurseFill(from);
			// Placing the last tile ends the game with a score.
			if (tileOff <= 0) calcWinner();
			clearPasses();
			break; }

		case ForcedPass.IDX:	{
			// Two forced passes in a row end the game.
			incrementPasses();
			break; }

		case DanceMove.IDX: {
			DanceMove dm = (DanceMove)ai;
			int from = dm.cell;
			int d = dm.direction;
			int h = heights[from];
			// Height and bits are read before clearAll wipes them.
			int stack = stacks[from];
			
			clearAll(from);
			
			int[] ray = topology.radials()[from][d];

			// Pieces leave from the bottom: each tile along the ray gets the lowest remaining
			// piece on top of whatever stands there. At the first cell without a tile, the rest
			// goes down as one stack and the walk ends. For example, height 3 and stack 0b110 over
			// tile, tile, off-tile give a player 1 piece, then a player 2 piece, then a one-piece
			// player 2 stack.
			for (int dist = 0; h > 0 && dist < ray.length; dist++)
			{
				int cell = ray[dist];
				
				if (isOnboard(cell))
				{
					int bit = stack & 1;
					stack = stack >> 1;
					h--;
					
					// Top of a stack if it was empty
					if (heights[cell] == 0)
						addSingle(cell, bit);
					else dropOnStack(cell, bit); 
				}
				else
				{	// Offboard
					// This cell is empty here, because generateActions blocks dances that end on
					// pieces off the tiles.
					addAll(cell, h, stack);
					stack = 0;
					h = 0;
				}
			}

			clearPasses();
			break; }
		}

		// Every action, a pass included, hands the turn on.
		advancePlayer();
	}

	//-------------------------------------------------------------------------
	
	private final void calcWinner()
	{
		int[] scores = calcScores();
		// The higher score wins; equal scores set winner to -1.
		if (scores[1] > scores[2])
			winner = 1;
		else if (scores[2] > scores[1])
			winner = 2;
		else winner = -1;
	}

	//-------------------------------------------------------------------------
	
	private final int[] calcScores()
	{
		// A player's score is their tile count plus the size of their largest connected group of
		// tiles; slot 0 is a placeholder. For example, 7 tiles whose largest group has 5 score 12.
		int[] scores = { -1, board[1].cardinality(), board[2].cardinality() };
		
		// Work out the biggest connected group
		// Classic hex flood fill, by BitSet
		for (int who = 1; who <= 2; who++)
			scores[who] += biggestGroup(board[who]);
		return scores;
	}

	//-------------------------------------------------------------------------
	
	private int biggestGroup(BitSet testBoard)
	{
		// A breadth-first fill over neighbours. The array is read at pos and appended at top, so
		// it works as a queue, and each tile is visited once.
		BitSet visited = new BitSet(topology.cellCount());
		int max = 0;
		
		for (int cell = testBoard.nextSetBit(0); cell >= 0; cell = testBoard.nextSetBit(cell + 1))
			if (!visited.get(cell))
			{
				
				// "recursive" call
				int[] stack = new int[MAX_TILES];	// Tiny stack we can do indexing on
				// Has room for MAX_TILES cells, the most tiles the game can hold.
				int top = 0;
				stack[top++] = cell;
				visited.set(cell);
				
				int count = 0;
				for (int pos = 0; pos < top; pos++)
				{
					count++;
					int toCell = stack[pos];

					for (int ncell : topology.neighbours()[toCell])
						if (testBoard.get(ncell) && !visited.get(ncell))
						{
							stack[top++] = ncell;
							visited.set(ncell);
						}
				}
				
				max = Math.max(max, count);
			}
		
		return max;
	}

	//-------------------------------------------------------------------------
	
	private final void incrementPasses()
	{
		// chashes holds one key per pass count: the old count's key is XORed out and the new one's
		// in.
		hash ^= chashes[consecutivePasses];
		consecutivePasses++;
		hash ^= chashes[consecutivePasses];

		// A second consecutive pass ends the game.
		if (consecutivePasses > 1)
			calcWinner();
	}

	//-------------------------------------------------------------------------

	private final void clearPasses()
	{
		// Any move other than a forced pass resets the count, and the hash keys are swapped to
		// match.
		hash ^= chashes[consecutivePasses];
		consecutivePasses = 0;
		hash ^= chashes[consecutivePasses];
	}

	//-------------------------------------------------------------------------

	private final void recurseFill(int cell)
	{
		int stack = stacks[cell];
		for (int i = 0; i < heights[cell]; i++)
		{
			// Each piece goes back to its owner's reserve: bit 0 to player 1, bit 1 to player 2.
			incrementOffPieces(1 + (stack & 1));
			stack = stack >> 1;
		}
		
		clearAll(cell);
		board[mover].set(cell);
		hash ^= hashes[mover][cell];
		
		// The counter is only lowered while above 0, which keeps the tileOffHashes index in range.
		if (tileOff > 0)
		{
			hash ^= tileOffHashes[tileOff];
			tileOff--;
			hash ^= tileOffHashes[tileOff];
		}
			
		// The new tile can make neighbouring off-tile stacks touch more than one tile. Those
		// stacks are filled in the same move, which can spread further.
		for (int ncell : topology.neighbours()[cell])
			if (heights[ncell] != 0 && !isOnboard(ncell) && countOnboardNeighbours(ncell) > 1)
				recurseFill(ncell);
	}

	//-------------------------------------------------------------------------
	
	private final void decrementOffPieces(int owner)
	{
		// The hash moves from the key for the old count to the key for the new one; counts stay
		// within the 9-entry rows.
		hash ^= pieceOffHashes[owner][pieceOff[owner]];
		pieceOff[owner]--;
		hash ^= pieceOffHashes[owner][pieceOff[owner]];
	}

	//-------------------------------------------------------------------------

	private final void incrementOffPieces(int owner)
	{
		hash ^= pieceOffHashes[owner][pieceOff[owner]];
		pieceOff[owner]++;
		hash ^= pieceOffHashes[owner][pieceOff[owner]];
	}

	//-------------------------------------------------------------------------
	
	private final void clearAll(int cell)
	{
		// The stack hash is removed before heights and stacks are zeroed, because calcStackHash
		// reads them.
		hash ^= calcStackHash(cell);
		board[OCCUPIED].clear(cell);
		heights[cell] = 0;
		stacks[cell] = 0;
	}

	//-------------------------------------------------------------------------

	private final void addSingle(int cell, int bit)
	{
		// Assumes an empty cell, so only the level-0 key is XORed in.
		board[OCCUPIED].set(cell);
		heights[cell] = 1;
		stacks[cell] = bit;
		hash ^= stackHashes[cell][0][bit];
	}

	//-------------------------------------------------------------------------

	private final void addAll(int cell, int ht, int stack)
	{
		board[OCCUPIED].set(cell);
		heights[cell] = ht;
		stacks[cell] = stack;
		hash ^= calcStackHash(cell);
	}

	//-------------------------------------------------------------------------
	
	private final void dropOnStack(int cell, int bit)
	{
		// The new piece goes on top at level height. For example, height 2, stack 0b01 and bit 1
		// give stack 0b101 and height 3, with the whole stack hash swapped.
		hash ^= calcStackHash(cell);
		stacks[cell] |= bit << heights[cell];
		heights[cell]++;
		hash ^= calcStackHash(cell);
	}

	//-------------------------------------------------------------------------
	
	private long calcStackHash(int cell)
	{
		// XORs one key per level for that level's owner bit; the tables hold 16 levels per cell.
		long h = 0;
		int stack = stacks[cell];
		
		for (int i = 0; i < heights[cell]; i++)
		{
			h ^= stackHashes[cell][i][stack & 1];
			stack = stack >> 1;
		}
		
		return h;
	}

	//-------------------------------------------------------------------------
	
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new TileSkin());
		skins.add(new StackSkin());
		return skins;
	}

	//-------------------------------------------------------------------------
	
	public String stateDescription()
	{
		// Scores are recomputed on every call.
		int[] scores = calcScores();		
		return getPlayerName(1) + ": " + scores[1] + "\n" +
			   getPlayerName(2) + ": " + scores[2] + "\n" +
			   super.stateDescription();
	}

	//-------------------------------------------------------------------------
	
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		Drawer drawer = (Drawer)resolver;
		
		// Scan over all available moves; mark the cells they start from
		BitSet active = new BitSet(topology.cellCount() + 5);
		// Fills actions if needed, so the highlight matches the mover's legal moves. An add's
		// fromCell is the mover's reserve slot past the board.
		generateActions();

		for (ActionInstance ai : actions)
			switch (ai.idx())
			{
			case DanceMove.IDX:
			case Remove.IDX:
			case Add.IDX: active.set(ai.fromCell(this)); break;
			}
		
		for (int cell = 0; cell < topology.cellCount(); cell++)
			if (isOnboard(cell))
				drawables.add(new DrawableItem(cell, 
												TileSkin.key(board[1].get(cell) ? 1 : 2)));

		for (int cell = 0; cell < topology.cellCount(); cell++)
		{
			if (heights[cell] > 0)
			{
				// "x" is appended to the key when no legal action starts from this cell.
				StackSkin.render(drawer, heights[cell], stacks[cell]);
				drawables.add(new DrawableItem(cell,
								StackSkin.key(heights[cell], stacks[cell]) + (active.get(cell) ? "" : "x")));
			}
		}
		
		// cells beyond topology.cellCount() -> pieces off, tiles off
		
		if (pieceOff[1] > 0)
		{
			// Cells from cellCount upward are display slots. Player 1's reserve is at cellCount,
			// player 2's at +2 and tiles left at +4, each with its count text in the next cell,
			// and the scores are at +6.
			int cell = topology.cellCount();
			StackSkin.render(drawer, pieceOff[1], 0);
			drawables.add(new DrawableItem(cell,
					StackSkin.key(pieceOff[1], 0) + (active.get(cell) ? "" : "x"))); 
			drawText(drawables, drawer, Integer.toString(pieceOff[1]), cell + 1, 1);
		}
		
		if (pieceOff[2] > 0)
		{
			int cell = topology.cellCount() + 2;
			// All-ones bits draw the reserve as player 2 pieces: 3 pieces give 0b111.
			StackSkin.render(drawer, pieceOff[2], (1 << pieceOff[2]) - 1);
			drawables.add(new DrawableItem(cell,
					StackSkin.key(pieceOff[2], (1 << pieceOff[2]) - 1) + (active.get(cell) ? "" : "x"))); 
			drawText(drawables, drawer, Integer.toString(pieceOff[2]), cell + 1, 1);
		}

		if (tileOff > 0)
		{
			int cell = topology.cellCount() + 4;
			drawables.add(new DrawableItem(cell, TileSkin.key(0)));	
			drawText(drawables, drawer, Integer.toString(tileOff), cell + 1, 1);
		}

		int[] scores = calcScores();
		drawText(drawables, drawer, "Scores " + scores[1] + "/" + scores[2],
					topology.cellCount() + 6, 4);

		return drawables;
	}

	//-------------------------------------------------------------------------
	
	public int[] getOwnedPieceCounts()
	{
		// Each tile counts for its owner, and each stack counts once for the player on top.
		int[] count = new int[numPlayers+1];
		
		for (int cell = 0; cell < topology.cellCount(); cell++)
			if (isOnboard(cell))
				count[board[1].get(cell) ? 1 : 2]++;
		
		for (int cell = 0; cell < topology.cellCount(); cell++)
			if (heights[cell] > 0)
				count[cellOwner(cell)]++;
		
		return count;
	}

	//-------------------------------------------------------------------------
	
	public String getPlayerName(int playerId)
	{
		switch (playerId)
		{
		case 1:	return "Black";
		case 2:	return "Red";
		default: return super.getPlayerName(playerId);
		}		
	}

	//-------------------------------------------------------------------------
	
	private static void drawText(List<DrawableItem> result, Drawer drawer, String key, int cell, int w)
	{
		// Text images are cached in the drawer under the text itself, so equal strings share one
		// image.
		if (!drawer.containsKey(key))
		{	
			BufferedImage bi = FontUtilities.createTextImage(key, 1.0, 
					Colours.WHITE.getColour(200),  w*drawer.cellSize(), drawer.cellSize());
			drawer.add(key, new ImageSet(-bi.getWidth()/2, -bi.getHeight()/2, 16, bi));
		}
		result.add(new DrawableItem(cell, key));
	}

	//-------------------------------------------------------------------------
	
	public void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		// All the tables come from one generator in a fixed order, so changing the order or the
		// sizes changes every key. The sizes give 16 levels times 2 owner bits per cell, 9 reserve
		// counts per player and tile counts from 0 to 39.
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		stackHashes = HashGenerator.hashArray3D(r, boardDim, 16, 2);
		pieceOffHashes = HashGenerator.hashArray2D(r, playerDim, 9);
		tileOffHashes = HashGenerator.hashArray1D(r, MAX_TILES + 1);
	}

	//-------------------------------------------------------------------------

	public void nullMove() { defaultNullMove(); }
	
}
