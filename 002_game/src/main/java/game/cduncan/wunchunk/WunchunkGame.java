/*
 * Implements Wunchunk as a hex-board placement game on Go stones, with a minimax-search interface.
 * Each turn the mover gets as many placements as their colour has connected groups of two or more
 * stones, called chunks. Each placement puts a stone of any player's colour on any empty cell. A
 * pass ends the turn early, and with two players a swap is offered after the first action.
 * applyNthAction decodes a flat action index, updates the board and the incremental hash, then
 * calls advancePlayer. advancePlayer counts down the actions left and recomputes them with
 * calcActions when the turn passes. The game ends when the board fills or every player passes in a
 * row. calcWinner then ranks players by chunk count using calcScores' group-size histograms.
 */
package game.cduncan.wunchunk;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * A Go stone version of Wunchunk.
 */
public final class WunchunkGame extends BaseGame implements MinimaxGame
{
	private static final int EXO_BLACK = 1, EXO_WHITE = 2;
	
	private Context2D context;
	/**
	 * One bitboard per stone colour, indexed 1..numPlayers; a cell is empty when no colour's bit
	 * is set, and stones are never removed.
	 */
	private IBitBoard2D[] cellOwners;
	/**
	 * Stone colour the side to move plays for in a two-player game; it differs from mover only
	 * after a swap, which is what swapped() tests.
	 */
	private int colour;
	/**
	 * Unordered list of empty live cells; only the first numEmpties entries are valid, and
	 * popEmpties reorders it.
	 */
	private int[] empties;
	/**
	 * numActions holds the actions left in the current turn and is distinct from the numActions()
	 * method, which counts the legal moves.
	 */
	private int numEmpties, numActions;
	
	/**
	 * Hash keys indexed by numActions, so the count of actions left in the turn is part of the
	 * position hash.
	 */
	private long[] ahashes;
	private int[] cumScores;
	
	@Override public final WunchunkGame deepCopy()
	{
		return new WunchunkGame(this);
	}
	
	public WunchunkGame()
	{
	}
	
	public WunchunkGame(final WunchunkGame that)
	{
		super(that);
		
		// deep-copy cellOwners.
        this.cellOwners = new IBitBoard2D[this.numPlayers+1];
        // Copies only colours 1..numPlayers; the context and the ahashes keys are shared with the
        // source, while the empties list and scores are cloned so the two games can diverge.
        for (int who = 1; who <= this.numPlayers; who++)
        	this.cellOwners[who] = that.cellOwners[who].deepCopy();
		
		this.colour = that.colour;
		
		this.context = that.context;
		
		this.empties = that.empties.clone();
		this.numEmpties = that.numEmpties;
		this.numActions = that.numActions;
		
		this.cumScores = that.cumScores.clone();
		
		this.ahashes = that.ahashes; 
	}	

	@Override public final void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);

		// Create an empty board.
		final int COLS = this.topology.dimensions()[0]; 
		final int ROWS = this.topology.dimensions()[1];
		this.context = new Context2D(COLS, ROWS);
		
		// Index 0 gets a board too so that indices line up with player numbers.
		this.cellOwners = new IBitBoard2D[this.numPlayers + 1];
		for (int who = 0; who <= this.numPlayers; who++)
		{
			this.cellOwners[who] = this.context.createBitBoard2D();
		}
		
		// Black, colour 1, starts the game owned by player 1.
		this.colour = this.mover;
		
		// Calculate a centre cell for the board.
		int centre = this.topology.cellCount()/2;

		// Place initial pieces.
		final int[][] radials = this.topology.radials()[centre];
		
		// Each player starts with two stones near the centre cell, placed by direction and
		// distance along the topology's radials; with four players a second stone is taken from
		// the adjacency list of each radial cell.
		switch(this.numPlayers)
		{
		case 2:
			setCell(radials[0][0], 2);
			setCell(radials[1][0], 2);
			setCell(radials[3][0], 1);
			setCell(radials[4][0], 1);
			break;
			
		case 3:
			setCell(radials[5][0], 1);
			setCell(radials[0][0], 1);
			
			setCell(radials[1][0], 2);
			setCell(radials[2][0], 2);
			
			setCell(radials[3][0], 3);
			setCell(radials[4][0], 3);
			break;
			
		case 4:
			final int c1 = radials[0][1];
			setCell(c1, 1);
			setCell(this.topology.adjacencies()[c1][4], 1);
			
			final int c2 = radials[1][1];
			setCell(c2, 2);
			setCell(this.topology.adjacencies()[c2][3], 2);

			final int c3 = radials[3][1];
			setCell(c3, 3);
			setCell(this.topology.adjacencies()[c3][1], 3);
			
			final int c4 = radials[4][1];
			setCell(c4, 4);
			setCell(this.topology.adjacencies()[c4][0], 4);
		}
		
		// Built after the initial stones so that the pieces just set are excluded.
		this.empties = new int[this.topology.cellCount()];
		this.numEmpties = 0;
		for (final int c : this.topology.liveCells())
		{
			if (isEmpty(c))
			{
				this.empties[this.numEmpties++] = c;
			}
		}
		
		// The first mover's action budget is the number of their chunks in the starting layout.
		this.numActions = calcActions(this.mover);
		this.cumScores = new int[this.numPlayers+1];
	}
	
	/**
	 * Stones are only ever added, so each piece key is XORed into the hash exactly once.
	 */
	private final void setCell(final int cell, final int who)
	{
		this.cellOwners[who].set(cell);
		this.hash ^= this.hashes[who][cell];
	}
	
	private boolean isEmpty(final int cell)
	{
		for (int who = 1; who <= this.numPlayers; who++)
		{
			if (this.cellOwners[who].get(cell))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the colour on the cell, or 0 if it is empty; the lowest colour is returned first,
	 * though setCell never marks a cell twice in the shown code.
	 */
	private int owner(final int cell)
	{
		for (int who = 1; who <= this.numPlayers; who++)
		{
			if (this.cellOwners[who].get(cell))
			{
				return who;
			}
		}
		
		return 0;
	}
	
	/**
	 * Action order is all empties for colour 1, then all empties for colour 2 and so on, followed
	 * by a pass and the optional swap. applyNthAction decodes indices in this same order. The list
	 * is cached until the next move clears it.
	 */
	@Override public final List<ActionInstance> generateActions()
	{
		if (!this.actions.isEmpty()) return this.actions;
		
		for (int who = 1; who <= this.numPlayers; who++)
		{
			for (int eidx = 0; eidx < this.numEmpties; eidx++)
			{
				this.actions.add(new WAdd(who, this.empties[eidx]));
			}
		}
		
		this.actions.add(new VoluntaryPass());
		
		// histCount counts applied actions, so the swap is offered only when exactly one action
		// has been played.
		if ((this.histCount == 1) && (this.numPlayers == 2))
		{
			this.actions.add(new SwapSides(-1));
		}
		return this.actions;
	}
	
	/**
	 * Matches the size of generateActions' list; for example, 2 players with 40 empties gives 81
	 * moves, or 82 when the swap is available.
	 */
	@Override public final int numActions()
	{
		if ((this.histCount == 1) && (this.numPlayers == 2))
		{
			return this.numPlayers*this.numEmpties+2;
		}
		else
		{
			return this.numPlayers*this.numEmpties+1;
		}
	}
	
	/**
	 * Removes the entry at idx by moving the last empty into its slot in O(1). Later action
	 * indices therefore refer to this new order.
	 */
	public final int popEmpties(final int idx)
	{
		final int cell = this.empties[idx];
		this.empties[idx] = this.empties[--this.numEmpties];
		return cell;
	}
	
	@Override public final void applyNthAction(final int n)
	{
		// undo previous passes.
		this.hash ^= this.chashes[this.consecutivePasses];
		if ((n >= 0) && (n < this.numPlayers*this.numEmpties))
		{
			this.consecutivePasses = 0;
			
			// Inverts the generateActions layout. For example, with 10 empties, n = 23 gives eidx
			// 3 and colour 3.
			final int eidx = n % this.numEmpties;
			final int who = 1 + n / this.numEmpties;
			
			final int cell = popEmpties(eidx);
			setCell(cell, who);
			// Fewer than six neighbours marks a cell on the edge of the hex board.
			if (this.topology.neighbours()[cell].length < 6) this.cumScores[who]--;
			
			// A full board ends the game immediately.
			if (this.numEmpties == 0) calcWinner();
		}
		else if (n == this.numPlayers*this.numEmpties)
		{
			// A pass forfeits the rest of the turn: numActions is forced to 1 so advancePlayer's
			// decrement reaches 0 and hands over the turn. The game ends once every player has
			// passed in a row.
			if (++this.consecutivePasses >= this.numPlayers) calcWinner();
			
			this.hash ^= this.ahashes[this.numActions];
			this.numActions = 1;
			this.hash ^= this.ahashes[this.numActions];
		}
		else
		{
			// Any index past the pass is the swap. It makes colour differ from mover and folds the
			// phashes[0] key into the hash so the swapped position hashes differently.
			this.consecutivePasses = 0;
			this.colour = this.mover ^ 0x03;
			
			// Haven't advanced the player yet.
			this.hash ^= this.phashes[0]; 
		}
		this.hash ^= this.chashes[this.consecutivePasses];
		
		advancePlayer();
		
		// Clearing the cache makes generateActions rebuild its list against the new empties order.
		this.histCount++;
        this.actions.clear();
        this.actionHashes = null;
	}
	
	@Override public void applyActionOrIndex(final int n, final ActionInstance action)
	{
		applyNthAction(n);
	}
	
	@Override public final void applyAction(final ActionInstance ai)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support ActionInstances efficiently.  Call applyNthAction directly.");
	}
	
	/**
	 * Spends one action and keeps the ahashes key in step. At zero, the mover cycles
	 * 1..numPlayers, the colour flips and the next budget is computed. With two players the budget
	 * comes from the chunks of the colour played; otherwise it comes from the mover's own stones.
	 */
	@Override public final void advancePlayer()
	{
		this.hash ^= this.ahashes[this.numActions];
		this.numActions--;
		this.hash ^= this.ahashes[this.numActions];
		
		if (this.numActions == 0)
		{
			this.lastPlayer = this.mover;
			
			this.hash ^= this.phashes[this.mover];
			this.mover++;
			if (this.mover > this.numPlayers) this.mover = 1;
			this.hash ^= this.phashes[this.mover];
	
			this.colour ^= 3;
			
			this.numActions = calcActions(this.numPlayers == 2 ? this.colour : this.mover);
		}
	}
	
	@Override public final List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}
	
	/**
	 * Only meaningful with two players, where colour and mover can be 1 or 2.
	 */
	private final boolean swapped()
	{
		if ((this.numPlayers == 2) && (this.colour != this.mover)) return true;
		return false;
	}
	
	@Override public final String getPlayerName(final int playerId)
	{
		if (this.numPlayers == 2)
		{
			if (playerId == 1)
			{
				return"Player 1 " + (swapped() ? "(White)" : "(Black)");
			}
			else
			{
				return "Player 2 " + (swapped() ? "(Black)" : "(White)");
			}
		}
		else
		{
			// With more than two players the name comes from the remapped display colour, not the
			// player number.
			return super.getPlayerName(DISPLAY_COLOURS[playerId]);
		}
	}
	
	/**
	 * Maps player number to display colour, swapping 1 and 2 so the first player shows as the base
	 * class's second colour.
	 */
	private static final int[] DISPLAY_COLOURS = new int[5];
	static
	{
        DISPLAY_COLOURS[1] = 2;
        DISPLAY_COLOURS[2] = 1;
        DISPLAY_COLOURS[3] = 3;
        DISPLAY_COLOURS[4] = 4;
	}
	
	final String getPlayerAbbreviation(final int who)
	{
		return super.getPlayerName(DISPLAY_COLOURS[who]).substring(0,1);
	}
	
	@Override public final String stateDescription()
	{
		final int[][] scores = calcScores();
		
		final StringBuilder sb = new StringBuilder();
		sb.append("\nActions remaining: ").append(this.numActions);
		for (int who = 1; who <= this.numPlayers; who++)
		{
			sb.append("\n");
			sb.append(getPlayerName(who)).append(" chunks: ");
			
			boolean first = true;
			for (int score = scores[who].length - 1; score > 1; score--)
			{
				for (int n = 0; n < scores[who][score]; n++)
				{
					if (!first) sb.append(",");
					first = false;
					
					sb.append(score);
				}
			}
			if (scores[who][1] > 0)
			{
				sb.append(", crumbs: ").append(scores[who][1]);
			}
		}
		
		return super.stateDescription() + sb.toString(); 
	}
	
	@Override public final List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables(resolver);
		
		// With two players, stone colour c is drawn with key c ^ 3, so colour 1 uses key 2 and
		// colour 2 uses key 1, in line with DISPLAY_COLOURS.
		if (this.numPlayers == 2)
		{
			for (int who = 1; who <= 2; who++)
			{
				for (int cell = this.cellOwners[who].nextSetBit(0); cell >= 0; cell = this.cellOwners[who].nextSetBit(cell+1))
				{
					drawables.add(new DrawableItem(cell, GoStoneSkin.key(who ^ 0x03)));
				}
			}
		}
		else
		{
			for (int who = 1; who <= this.numPlayers; who++)
			{
				for (int cell = this.cellOwners[who].nextSetBit(0); cell >= 0; cell = this.cellOwners[who].nextSetBit(cell+1))
				{
					drawables.add(new DrawableItem(cell, GoStoneSkin.key(DISPLAY_COLOURS[who])));
				}
			}
		}
		
		// Adds one marker stone per player off the playing area, at the cell from offCell.
		for (int who = 1; who <= this.numPlayers; who++)
		{
			drawables.add(new DrawableItem(offCell(who), GoStoneSkin.key(DISPLAY_COLOURS[who])));
		}
		
		return drawables;
	}

	/**
	 * Picks a marker cell per player from the column count, or -1 for any other player. For
	 * example, COLS = 9 gives CORNER 2 and cells 2, 10, 18 and 1 for players 1 to 4.
	 */
	final int offCell(final int who)
	{
		final int COLS = this.topology.dimensions()[0]; 
		final int CORNER = (COLS + 1)/4;
		
		switch(who)
		{
		case 1: return CORNER;
		case 2: return CORNER + COLS - 1;
		case 3: return CORNER + 2*(COLS - 1);
		case 4: return CORNER - 1;
		}
		
		return -1;
	}
	
	@Override public final int[] getOwnedPieceCounts()
	{
		final int[] count = new int[this.numPlayers+1];
		
		for (int who = 1; who <= this.numPlayers; who++)
		{
			count[who] = this.cellOwners[who].cardinality();
		}
		
		return count;
	}
	
	@Override public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		final Random r = HashGenerator.classRng(getClass());
		this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		// Two extra slots cover consecutivePasses values up to numPlayers.
		this.chashes = HashGenerator.hashArray1D(r, playerDim+2);
		this.ahashes = HashGenerator.hashArray1D(r, boardDim);
	}
	
	/**
	 * Chunks are groups of size two or more, and the fewest chunks wins. A tie sets best to -1 and
	 * moves on to the tie-break.
	 */
	private final void calcWinner()
	{
		final int [][] groupScores = calcScores();
		
		final int[] chunks = new int[this.numPlayers+1];
		for (int who = 1; who <= this.numPlayers; who++)
		{
			for (int g = 2; g < groupScores[who].length; g++)
			{
				chunks[who] += groupScores[who][g];
			}
		}
		
		int min = Integer.MAX_VALUE;
		int best = -1;
		for (int who = 1; who <= this.numPlayers; who++)
		{
			if (chunks[who] < min)
			{
				min = chunks[who];
				best = who;
			}
			else if (chunks[who] == min)
			{
				best = -1;
			}
		}
		
		System.out.println("#1: " + Arrays.toString(groupScores[1]));
		System.out.println("#2: " + Arrays.toString(groupScores[2]));
		
		System.out.println("max: " + min + ", best: " + best);
		
		final int fewest = min;
		int longest = 0;
		for (int who = 1; who <= this.numPlayers; who++)
		{
			longest = Math.max(longest, groupScores[who].length);
		}
		
		// Tie-break on the count of groups of each size, smallest size first.
		for (int g = 1; (best <= 0) && (g < longest); g++)
		{
			min = Integer.MAX_VALUE;
			for (int who = 1; who <= this.numPlayers; who++)
			{
				// Only players tied on the fewest chunks compete. At each size, counted upward
				// from single stones, the one with fewer groups of that size wins. For example,
				// with both on 3 chunks, 2 singles beat 4 singles at g = 1.
				if (chunks[who] != fewest) continue;
				final int count = (g < groupScores[who].length) ? groupScores[who][g] : 0;
				if (count < min)
				{
					min = count;
					best = who;
				}
				else if (count == min)
				{
					best = -1;
				}
			}
			
			System.out.println("groupSize: " + g + ", max: " + min + ", best: " + best);
		}
		
		// A tie that survives every group size is reported as winner -1.
		if (best <= 0)
		{
            this.winner = -1;
		}
		else
		{
	        // In a two-player game after a swap, colour 1 belongs to player 2, so the winning
	        // colour is mapped back to a player.
	        this.winner = swapped() ? best ^ 0x03 : best;
		}
	}
	
	/**
	 * Counts the chunks of one colour, the groups with more than one stone, which sets the actions
	 * in the next turn.
	 */
	private final int calcActions(final int who)
	{
        int count = 0;

        // groups marks stones already assigned, so each group is flood-filled once from its lowest
        // cell.
        final int[] groups = new int[this.topology.cellCount()];
        final int[] stack = new int[this.topology.cellCount()];

        int groupId = 0;
        final IBitBoard2D cells = this.cellOwners[who];
        for (int cell = cells.nextSetBit(0); cell >= 0; cell = cells.nextSetBit(cell+1))
        {
        	// Skip if already in a group.
            if (groups[cell] <= 0) 
            {
                groupId++;
                
                final IBitBoard2D visited = this.context.createBitBoard2D();
                
                // Count the piece.
                int gcount = 0;
                
                // Stack always has plenty of space enough.
                int top = 0;
                visited.set(cell); stack[top++] = cell;
                // The stack is used as a queue: pos walks forward while top grows. The visited
                // board stops any cell, own or foreign, from being queued twice, so cellCount
                // slots are enough.
                for (int pos = 0; pos < top; pos++)
                {
                    final int test = stack[pos];
                    
                    gcount++;
                    groups[test] = groupId; 
                    
                    for (final int ncell : this.topology.neighbours()[test])
                    {
                        if (!visited.get(ncell))
                        {
                            visited.set(ncell);

                            final int ncellVal = owner(ncell);
                            if (ncellVal == who) stack[top++] = ncell;
                        }
                    }
                }
                
                // A single stone is not a chunk and does not add an action.
                if (gcount > 1) count++;
            }
        }
        
        return count;
	}
	
	/**
	 * Builds, for each colour, a histogram of how many groups it has of each size, using the same
	 * flood fill as calcActions.
	 */
	private final int[][] calcScores()
	{
        // Each other player always keeps their two starting stones, so a group has at most live −
        // 2(numPlayers − 1) cells. For example, 61 live cells with 2 players gives length 60 and a
        // largest index of 59.
        final int[][] gscores = new int[this.numPlayers + 1][this.topology.liveCells().length + 3 - this.numPlayers*2];
        
        for (int who = 1; who <= this.numPlayers; who++)
        {
            final int[] groups = new int[this.topology.cellCount()];
            final int[] stack = new int[this.topology.cellCount()];
            
            int groupId = 0;
            int biggest = 0;
            final IBitBoard2D cells = this.cellOwners[who];
            for (int cell = cells.nextSetBit(0); cell >= 0; cell = cells.nextSetBit(cell+1))
            {
                if (groups[cell] <= 0) // Skip if already in a group.
                {
                    groupId++;
                    
                    final IBitBoard2D visited = this.context.createBitBoard2D();
                    
                    // Count the piece.
                    int gcount = 0;
                    
                    // Stack always has plenty of space enough.
                    int top = 0;
                    visited.set(cell); stack[top++] = cell;
                    for (int pos = 0; pos < top; pos++)
                    {
                        final int test = stack[pos];
                        
                        gcount++;
                        groups[test] = groupId; 
                        
                        for (final int ncell : this.topology.neighbours()[test])
                        {
                            if (!visited.get(ncell))
                            {
                                visited.set(ncell);
    
                                final int ncellVal = owner(ncell);
                                if (ncellVal == who) stack[top++] = ncell;
                            }
                        }
                    }
        
                    // Group sizes start at 1, so index 0 stays 0.
                    biggest = Math.max(gcount, biggest);
                    
                    gscores[who][gcount]++;
                }
            }
            
            // Trims each row so its last index is the largest group size; stateDescription and
            // calcWinner rely on the length for this.
            gscores[who] = Arrays.copyOf(gscores[who], biggest+1); 
        }
        
        return gscores;
	}

	@Override public final boolean isHeuristic()
	{
		return true;
	}
	
	@Override public final void nullMove()
	{
		// advancePlayer swaps the side-to-move key and, when the turn passes, the colour itself,
		// which defaultNullMove and a further colour flip here would swap back.
		advancePlayer();
		histCount++;
		resetActions();
	}
	
	@Override public int[] calcHeuristics()
	{
		final int len = this.topology.liveCells().length;
		final int[] scores = new int[this.numPlayers+1];

		// Weighs the chunk count by the moves remaining, penalising chunks as the game goes on,
		// with a bonus for the smallest group size present.
		final int[][] points = calcScores();
		
		for (int who = 1; who <= this.numPlayers; who++)
		{
			int groups = 0;
			int min = 0;
			for (int g = 1; g < points[who].length; g++)
			{
				if ((min == 0) && (points[who][g] > 0)) min = g;
				if (g > 1) groups += points[who][g];
			}
			
			// For example, 61 live cells at histCount 10 with 3 chunks and smallest group 1 gives
			// 51·12 − 10·(15 − 1) = 472.
			scores[who] += (len - this.histCount) * (groups * 4) - this.histCount * (groups * 5 - min);
		}

		return scores;
	}
	
	@Override public boolean isStable()
	{
		return true;
	}
}
