/*
 * Implements a two-colour game on a hex board using bitboards. init seeds the edge regions with
 * fixed runs of stones and lists the cells still empty. generateActions and applyNthAction index
 * those empty cells, plus a pass and a swap offered on the second ply. evaluate finishes a
 * position by random filling and then scores it. Black and white stones live in two bitboards
 * indexed by colour, and colour records which stone the side to move places, so it differs from
 * mover after a swap. Every placement goes through setCell so the XOR hash stays in step. Scoring
 * flood-fills each colour's groups and counts the exterior cells each group touches.
 */
package game.cduncan.exohex;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Region;

import game.BaseGame;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class ExoHexGame extends BaseGame
{
	/**
	 * Colour indices used for cellOwners and the hash table; XOR with 3 turns one into the other
	 * (1^3=2).
	 */
	private static final int EXO_BLACK = 1;
	private static final int EXO_WHITE = 2;
	/**
	 * LEFT[d] and RIGHT[d] are the two directions next to d, so for d=0 they give 5 and 1;
	 * evaluate reads the cells on either side of a step in direction d.
	 */
	private static final int [] LEFT = { 5,0,1,2,3,4 };
	private static final int [] RIGHT = { 1,2,3,4,5,0 };
	/**
	 * Highest exterior-cell count a group score is tracked for; calcScores sizes its per-count
	 * arrays to MAX_SCORE+1.
	 */
	private static final int MAX_SCORE = 18;
	private Context2D context;
	private IBitBoard2D [] cellOwners;
	/**
	 * Cells of the starting edge regions; written only in init and read by calcScores.
	 */
	private IBitBoard2D exterior;
	/**
	 * Stone colour placed by the side to move; it equals mover until a swap, after which it stays
	 * the opposite.
	 */
	private int colour;
	/**
	 * Unordered list of empty cells in its first numEmpties slots; an Add action's index is a slot
	 * here.
	 */
	private int[] empties;
	private int numEmpties;
	
	public ExoHexGame()
	{
		super();
	}
	
	@Override
	public ExoHexGame deepCopy()
	{
		return new ExoHexGame(this);
	}
	
	/**
	 * Stone bitboards and the empties array are duplicated, while context and exterior are shared
	 * by reference, which holds because neither is written after init.
	 */
	public ExoHexGame(ExoHexGame that)
	{
		super(that);
		/** Copy constructor */
		this.cellOwners = new IBitBoard2D[this.numPlayers + 1];
		this.cellOwners[EXO_BLACK] = that.cellOwners[EXO_BLACK].deepCopy();
		this.cellOwners[EXO_WHITE] = that.cellOwners[EXO_WHITE].deepCopy();
		this.colour = that.colour;
		
		this.context = that.context;
		this.exterior = that.exterior;
		this.empties = that.empties.clone();
		this.numEmpties = that.numEmpties;
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver,json);
		
		final int COLS = topology.dimensions()[0],
			ROWS = topology.dimensions()[1];
		this.context = new Context2D(COLS,ROWS);
		this.cellOwners = new IBitBoard2D[] { null, context.createBitBoard2D(), context.createBitBoard2D() };
		this.exterior = context.createBitBoard2D();
		this.colour = mover;
		// Boards wider than 13 columns get three stones of each colour per edge region, smaller
		// ones two.
		final int PIECES_PER_PLAYER_PER_SIDE = topology.dimensions()[0] > 13 ? 3 : 2;
		
		// In the N, WSW and WNW regions the first cells in region order are black and the rest
		// white; the next loop does the opposite for S, ESE and ENE. With 2 per side and a 5-cell
		// region this gives B,B,W,W,W.
		for (String rname : new String[] {"N","WSW","WNW"})
		{
			int count = 0;
			Region region = topology.findRegion(rname);
			if (region != null)
			{
				for (int cell : region.cellIds)
				{
					setCell(cell,count++ < PIECES_PER_PLAYER_PER_SIDE ? EXO_BLACK : EXO_WHITE);
					this.exterior.set(cell);
				}
			}
			else
			{
				System.out.println("Can't find region "+rname);
			}
		}
		
		for (String rname : new String[] {"S","ESE","ENE"})
		{
			int count = 0;
			Region region = topology.findRegion(rname);
			if (region != null)
			{
				for (int cell : region.cellIds)
				{
					setCell(cell,count++ < PIECES_PER_PLAYER_PER_SIDE ? EXO_WHITE : EXO_BLACK);
					this.exterior.set(cell);
				}
			}
			else
			{
				System.out.println("Can't find region "+rname);
			}
		}

		// Built after the edges are seeded, so only live cells that are still unowned become
		// playable slots.
		this.empties = new int[topology.cellCount()];
		this.numEmpties = 0;
        for (int c: topology.liveCells())
        {
        	if (isEmpty(c))
        	{
        		empties[numEmpties++] = c;
        	}
        }
	}

	/**
	 * Sets the stone and XORs its key into the hash; the same XOR would remove it again.
	 */
	private final void setCell(int cell, int who)
	{
		cellOwners[who].set(cell);
		hash ^= hashes[who][cell];
	}
	
	private boolean isEmpty(int cell)
	{
		return !cellOwners[EXO_BLACK].get(cell) && !cellOwners[EXO_WHITE].get(cell);
	}

	/**
	 * Returns the stone colour 1 or 2, or 0 when the cell is empty.
	 */
	private int owner(int cell)
	{
		if (cellOwners[EXO_BLACK].get(cell))
		{
			return EXO_BLACK;
		}
		if (cellOwners[EXO_WHITE].get(cell))
		{
			return EXO_WHITE;
		}
		return 0;
	}
	
	@Override
	public final List<ActionInstance> generateActions()
	{
		// The list is cached until applyNthAction clears it. Its order matches applyNthAction:
		// indices 0..numEmpties-1 are Adds, numEmpties is the pass and numEmpties+1 the swap.
		if (!actions.isEmpty())
		{
			return actions;
		}
		
		for (int eidx = 0; eidx < numEmpties; eidx++)
		{
			actions.add(new Add(empties[eidx]));
		}
		
		actions.add(new VoluntaryPass());
		
		// pie rule: swap is offered only after the first move
		if (histCount == 1)
		{
			actions.add(new SwapSides(-1));
		}
		
    	return actions;
	}
	
	@Override
	public final int numActions()
	{
		// Empty cells plus the pass, plus one more for the swap on the second ply.
		return histCount == 1 ? numEmpties+2 : numEmpties+1;
	}
	
	public final int popEmpties(int idx)
	{
		// Removes slot idx by moving the last empty into it, in constant time; with empties
		// {4,7,9}, popEmpties(0) returns 4 and leaves {9,7}, which is why the action list must be
		// rebuilt after each move.
		int cell = empties[idx];
		empties[idx] = empties[--numEmpties];
		return cell;
	}
	
	@Override
	public final void applyNthAction(int n)
	{
		// The old pass-count key is XORed out here and the new count's key in below, so the hash
		// tracks consecutivePasses.
		hash ^= chashes[consecutivePasses];
		
		if (n >= 0 && n < numEmpties)
		{
			consecutivePasses = 0;
			setCell(popEmpties(n),colour);
			// The game ends when the board fills.
			if (numEmpties == 0)
			{
				calcWinner();
			}
		}
		else if (n == numEmpties)
		{
			// voluntary pass
			if (++consecutivePasses >= 2)
			{
				// Two passes in a row end the game.
				calcWinner();
			}
		}
		else
		{
			// swap pie
			colour = mover^3;
			// Setting colour to mover^3 survives the flip in advancePlayer below, so swapped()
			// reads true from here on; phashes[0] marks the swap in the hash.
			hash ^= phashes[0];
		}
		
		hash ^= chashes[consecutivePasses];
		
		advancePlayer();
		histCount++;
		// Empties changed, so the cached actions are dropped.
		actions.clear();
		actionHashes = null;
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action) 
	{
		// The action object is ignored; only the index is applied.
		applyNthAction(n);
	}

	@Override
	public final void applyAction(ActionInstance action)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName()+" does not support ActionInstances efficiently.  Call applyNthAction directly.");
	}
	
	@Override
	public final void advancePlayer() 
	{
		// Player key and colour both flip, so colour keeps its relation to mover.
		lastPlayer = mover;
		hash ^= phashes[mover];
		mover ^= 3;
		hash ^= phashes[mover];
		colour ^= 3;
	}
	
	@Override
	public final List<Skin> skins() 
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}
	
	private final boolean swapped()
	{
		return colour != mover;
	}

	@Override
	public final String getPlayerName(int playerId)
	{
		// Player 1 plays black unless the sides were swapped.
		return playerId == 1 ? "Player 1 "+(swapped() ? "(White)" : "(Black)") : "Player 2 "+(swapped() ? "(Black)" : "(White)");
	}
	
	@Override
	public final String stateDescription()
	{
		int[][] scores = calcScores();
		StringBuilder sb = new StringBuilder();
		// Each line lists one colour's group scores highest first, comma separated; two groups
		// touching 5 exterior cells and one touching 3 print as 5,5,3.
		for (int who = EXO_BLACK; who <= numPlayers; who++)
		{
			sb.append("\n");
			// The colour index is mapped back to the player who holds it.
			sb.append(getPlayerName(swapped() ? who^3 : who)).append(": ");
			boolean first = true;
			for (int score = MAX_SCORE; score > 0; score--) 
			{
				for (int n = 0; n < scores[who][score]; n++) 
				{
					if (!first)
					{
						sb.append(",");
					}
					first = false;
					sb.append(score);
				}
			}
		}
		return super.stateDescription() + sb.toString();
	}
	
	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		
		for (int who = EXO_BLACK; who <= EXO_WHITE; who++)
		{
			for (int cell = cellOwners[who].nextSetBit(0); cell >= 0; cell = cellOwners[who].nextSetBit(cell+1))
			{
				drawables.add(new DrawableItem(cell,GoStoneSkin.key(who ^ 3)));
			}
		}
		
		return drawables;
	}

	@Override
	public final int[] getOwnedPieceCounts()
	{
		int [] count = new int[numPlayers+1];
		for (int who = EXO_BLACK; who <= EXO_WHITE; who++)
		{
			count[who] = cellOwners[who].cardinality();
		}
		return count;
	}

	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) 
	{
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r,pieceDim,boardDim);
		phashes = HashGenerator.hashArray1D(r,playerDim);
		// One key per possible consecutivePasses value.
		chashes = HashGenerator.hashArray1D(r,playerDim+2);
	}
	
	// Off-board neighbours count as owned by both players
	private int getOwn(int cell, int d)
	{
		// A negative adjacency means no neighbour; returning 3 matches either colour under a bit
		// test.
		int ncell = topology.adjacencies()[cell][d];
		return ncell >= 0 ? owner(ncell) : 3;
	}

	@Override
	public final void evaluate()
	{
        // Random fill order for the remaining empty cells
        int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(),numEmpties);
 
        // Empties are not popped here; the owner check skips cells already filled as the partner
        // of an earlier outflank.
        for (int eidx : order)
        {
        	int cell = empties[eidx];
        	final int own = owner(cell);
        	if (own == 0)
        	{
	        	// Directions are tried in random order and the first that qualifies is used.
	        	int [] dirs = FastMaths.randomPermutation(ThreadLocalRandom.current(), 6);
	        	for (int d : dirs)
	        	{
	        		// owners either side of direction d
	        		int lown = getOwn(cell,LEFT[d]);
	        		int ncell = topology.adjacencies()[cell][d];
	        		// Qualifies when the step reaches a board cell and the cells on both sides
	        		// share a colour, off-board counting as both: left 1 with right 3 gives 1&3=1,
	        		// left 1 with right 2 gives 0.
	        		if (ncell >= 0 && lown > 0 && (getOwn(cell,RIGHT[d]) & lown) != 0)
	        		{
	        			// outflank
	        			if (owner(ncell)==0)
	        			{
	        				// The mover's stone goes here and the other colour into the empty
	        				// target, so this ply fills two cells and the turn does not pass.
	        				setCell(cell,colour);
	        				setCell(ncell,colour^3);
	        				break;
	        			}
	        		}
	        	}
	        	// With no outflank a single stone is placed and the turn passes to the other
	        	// colour.
	        	if (owner(cell)==0)
	        	{
	        		setCell(cell,colour);
	        		mover ^= 3;
	        		colour ^= 3;
	        	}
        	}
        }
        
        calcWinner();
	}
	
	private final void calcWinner()
	{
		// compare group scores from the highest down
		int[][] groupScores = calcScores();
        
        int diff = 0;
        // Scans from count 18 down and stops at the first count where the colours differ; counts
        // 18 to 1 are checked, so groups touching no exterior cells never decide. Example: black
        // groups {6,4} against white {6,5} tie at 6, then at 5 diff is 0-1=-1, so the white colour
        // wins.
        for (int i = MAX_SCORE; diff==0 && i>0; diff=groupScores[1][i]-groupScores[2][i], i--);

        if (diff > 0)
        {
        	// The winning colour is converted to a player id through swapped().
        	winner = swapped() ? EXO_WHITE : EXO_BLACK;
        }
        else if (diff < 0)
        {
        	winner = swapped() ? EXO_BLACK : EXO_WHITE;
        }
        else
        {
        	// Equal counts all the way down give a draw.
        	winner = -1;
        }
        hash ^= phashes[0];
	}

	private final int[][] calcScores()
	{
		int [][] gscores = new int[numPlayers+1][MAX_SCORE+1];
        
        for (int who = EXO_BLACK; who <= numPlayers; who++)
        {
        	// Group id per cell, 0 meaning not yet reached.
        	int[] groups = new int[topology.cellCount()];
        	int[] stack = new int[topology.cellCount()];
        	int groupId = 0;
        	
    		IBitBoard2D cells = cellOwners[who];
			for (int cell = cells.nextSetBit(0); cell >= 0; cell = cells.nextSetBit(cell+1))
    		{
				if (groups[cell] <= 0)
				{
					groupId++;
					// Not yet assigned to group
					IBitBoard2D visited = context.createBitBoard2D();
					// count exterior cells
					int gcount = 0, top = 0;
					visited.set(cell);
					stack[top++] = cell;
					
					// stack is read as a queue from pos while top grows, giving breadth-first
					// order.
					for (int pos = 0; pos < top; pos++)
					{
						int test = stack[pos];
						if (exterior.get(test))
						{
							gcount++;
						}
						
						groups[test] = groupId;
						for (int ncell : topology.neighbours()[test])
						{
							if (!visited.get(ncell))
							{
								visited.set(ncell);
								int ncellVal = owner(ncell);
								if (ncellVal == who)
								{
									stack[top++] = ncell;
								}
							}
						}
					}
					// A group of 7 stones with 3 on edge-region cells adds one to gscores[who][3].
					gscores[who][gcount]++;
				}
    		}
        }
        
        return gscores;
	}
	
	@Override
	public final boolean isHeuristic()
	{
		return false;
	}
	
	@Override
	public final void nullMove()
	{
		// advancePlayer swaps the side-to-move key and the colour itself, which defaultNullMove
		// and a further colour flip here would swap back.
		advancePlayer();
		histCount++;
		resetActions();
	}
}
