/*
 * Holds the position as one bitboard per side plus an unordered array of empty cells, and is
 * played by move index. applyNthAction takes an empty cell, places the current colour and lets
 * cascadeFlips flip or remove pinched enemy stones. An index past the playable range swaps sides
 * on ply two or passes. checkWinner then flood-fills the mover's stones from its start edge toward
 * its end edge. The hash tracks stones, side to move, the swap and the last capture count.
 */
package game.cduncan.pinch;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.SwapSides;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * A Go like placement game.
 * 
 * Placing a stone flips (or, in "remove" mode, removes) enemy stones next to
 * it that are flanked by a friendly stone in a neighbouring direction; flips
 * cascade from each flipped stone.  A player wins by connecting the two
 * opposite edges belonging to their colour.
 */
public final class PinchGame extends BaseGame
{
	private static final int PINCH_BLACK = 1;
	private static final int PINCH_WHITE = 2;
	
	private Context2D context;
	private IBitBoard2D [] cellOwners;
	/**
	 * Per-side edge masks, built in init and shared by copies. checkWinner works only on copies of
	 * them, so they stay as built.
	 */
	private IBitBoard2D [] startEdge,endEdge;
	/**
	 * The side whose stones the mover places. It equals mover unless sides were swapped on ply
	 * two.
	 */
	private int colour;
	/**
	 * The first numEmpties entries are the empty cells, in no fixed order.
	 */
	private int [] empties;
	private int [] lastCell;
	private int numEmpties;
	private boolean isCapture;
	/**
	 * Number of cells removed by the last move. Those cells sit at the tail of empties.
	 */
	private int lastCaptureCount;
	
	public PinchGame()
	{
		super();
	}

	@Override
	public PinchGame deepCopy()
	{
		return new PinchGame(this);
	}
	
	public PinchGame(PinchGame that)
	{
		super(that);
		// Stone boards and the arrays that moves change are copied. The context and the edge masks
		// are shared.
		this.cellOwners = new IBitBoard2D[numPlayers+1];
		this.cellOwners[PINCH_BLACK] = that.cellOwners[PINCH_BLACK].deepCopy();
		this.cellOwners[PINCH_WHITE] = that.cellOwners[PINCH_WHITE].deepCopy();
		this.colour = that.colour;
		this.context = that.context;
		this.empties = that.empties.clone();
		this.lastCell = that.lastCell.clone();
		this.numEmpties = that.numEmpties;
		this.startEdge = that.startEdge;
		this.endEdge = that.endEdge;
		this.isCapture = that.isCapture;
		this.lastCaptureCount = that.lastCaptureCount;
	}

	@Override
	public final void init(Object resolver, Object spec) throws FactoryException
	{
		super.init(resolver,spec);
		
		String mode = JSONUtilities.findString(spec,"mode","flip");
		isCapture = mode.equals("remove");
		
		int cols = topology.dimensions()[0];
		int rows = topology.dimensions()[1];
		context = new Context2D(cols,rows);
		cellOwners = new IBitBoard2D[3];
		cellOwners[PINCH_BLACK] = context.createBitBoard2D();
		cellOwners[PINCH_WHITE] = context.createBitBoard2D();
		startEdge = new IBitBoard2D[3];
		startEdge[PINCH_BLACK] = context.createBitBoard2D();
		startEdge[PINCH_WHITE] = context.createBitBoard2D();
		endEdge = new IBitBoard2D[3];
		endEdge[PINCH_BLACK] = context.createBitBoard2D();
		endEdge[PINCH_WHITE] = context.createBitBoard2D();
	
		lastCell = new int[numPlayers+1];
		colour = mover;
		
		// Cells are numbered cols*r + c. On a 5x5 board black's edges are cells 0..4 and 20..24,
		// and white's are 0,5,10,15,20 and 4,9,14,19,24.
		for (int c = 0; c < cols; c++)
		{
			startEdge[PINCH_BLACK].set(c);
			endEdge[PINCH_BLACK].set(topology.cellCount()-1-c);
		}
		
		for (int r = 0; r < rows; r++)
		{
			startEdge[PINCH_WHITE].set(cols*r);
			endEdge[PINCH_WHITE].set(cols*r+cols-1);
		}
		
		empties = new int[topology.cellCount()];
		numEmpties = 0;
		
		for (int c : topology.liveCells())
			if (isEmpty(c))
				empties[numEmpties++] = c;
		
	}
	
	private final void setCell(int cell, int who)
	{
		cellOwners[who].set(cell);
		hash ^= hashes[who][cell];
	}
	
	private final void clearCell(int cell)
	{
		for (int who = 1; who <= numPlayers; who++)
		{
			if (cellOwners[who].get(cell))
			{
				hash ^= hashes[who][cell];
				cellOwners[who].clear(cell);
			}
		}
		// A cleared cell goes to the tail of empties, where generateActions leaves it out for the
		// next move.
		empties[numEmpties++] = cell;
	}
	
	private final void flipCell(int cell)
	{
		// For a cell held by one side, the stone passes to the other side and both hash keys are
		// updated.
		for (int who = 1; who <= numPlayers; who++)
		{
			if (cellOwners[who].get(cell))
			{
				hash ^= hashes[who][cell];
				cellOwners[who].clear(cell);
			}
			else
			{
				hash ^= hashes[who][cell];
				cellOwners[who].set(cell);
			}
		}
	}
	
	private boolean isEmpty(int cell)
	{
		if (cellOwners[PINCH_BLACK].get(cell) == true ||
			cellOwners[PINCH_WHITE].get(cell) == true)
			return false;
		
		return true;
	}

	private int owner(int cell)
	{
		if (cellOwners[PINCH_BLACK].get(cell))
			return PINCH_BLACK;
		
		if (cellOwners[PINCH_WHITE].get(cell))
			return PINCH_WHITE;
		
		return 0;
	}

	// Direction to the left and to the right of each of the eight directions.
	private static final int [] L = new int[]{7,0,1,2,3,4,5,6};
	private static final int [] R = new int[]{1,2,3,4,5,6,7,0};
	
	// Swapping sides is offered on the second ply only.
	@Override
	public final List<ActionInstance> generateActions()
	{
		// The list is cached until a move or null move clears it.
		if (actions.isEmpty() == false)
			return actions;
		
		// Stopping lastCaptureCount short of numEmpties leaves out the cells captured by the
		// previous move.
		for (int eidx = 0; eidx < numEmpties-lastCaptureCount; eidx++)
			actions.add(new Add(empties[eidx]));
		
		if (histCount == 1)
			actions.add(new SwapSides(-1));
		
		if (actions.isEmpty())
			actions.add(new ForcedPass());
		
		return actions;
	}
	
	@Override
	public final int numActions() 
	{
		// Counts the forced pass when nothing is playable, and on ply two one more for the swap.
		return histCount == 1 ? numEmpties+1 : Math.max(1,numEmpties-lastCaptureCount);
	}

	public final int popEmpties(int idx)
	{
		int cell = empties[idx];
		// This is a constant-time swap-remove: empties [4,7,9] with idx 0 returns 4 and leaves
		// [9,7].
		empties[idx] = empties[--numEmpties];
		return cell;
	}
	
	@Override
	public final void applyNthAction(int n)
	{
		// Any index beyond the playable empties is the swap on ply two, and at any other time a pass,
		// which ends the game as a draw.
		if (n < 0 || n >= numEmpties-lastCaptureCount)
		{
			if (histCount == 1)
			{
				// Trace from mover 1: ply one plays colour 1, and advancePlayer makes mover 2,
				// colour 2. The swap sets colour 1, and advancePlayer then gives mover 1, colour
				// 2, so player 1 goes on as white.
				colour = mover ^ 3;
				hash ^= phashes[0];
			}
			else
				winner = -1;
		}
		else
		{
			int cell = popEmpties(n);
			setCell(cell,colour);
			// The old capture-count key leaves the hash before the reset, and the new count's key
			// joins after the cascade.
			hash ^= hashes[0][lastCaptureCount];
			lastCaptureCount = 0;
			cascadeFlips(cell);
			hash ^= hashes[0][lastCaptureCount];
			// This runs before advancePlayer, so mover and colour still belong to the side that
			// just played.
			checkWinner();
			
			if (winner == 0 && numEmpties == 0)
				winner = -1;
		}
		advancePlayer();
		histCount++;
		
		actions.clear();
		actionHashes = null;
	}
	
	private void checkWinner()
	{
		if (histCount < (topology.dimensions()[0]-1)*2) // Must have enough groups to connect one side.
			return;
		
		// The edge masks are copied so that and() leaves the shared masks unchanged.
		IBitBoard2D start = startEdge[colour].deepCopy();
		start.and(cellOwners[colour]);
		
		IBitBoard2D end = endEdge[colour].deepCopy();
		end.and(cellOwners[colour]);
		
		if (start.cardinality() == 0 || end.cardinality() == 0)
			return;
		
		boolean changes = true;
		
		// Grow the start edge group until it stops changing or reaches the end edge.
		while(changes)
		{
			int bitcount = start.cardinality();
			// One step of orthogonal growth, restricted to own stones. The loop ends when a step
			// adds nothing.
			IBitBoard2D temp = start.allOrthAdjacent(context);
			temp.and(cellOwners[colour]);
			start.or(temp);
			changes = start.cardinality() != bitcount;
			if (changes && end.intersects(start))
			{
				winner = mover;
				return;
			}
		}
	}
	
	private void cascadeFlips(int cell)	
	{
		// Only the odd directions are used, each flanked by L[d] and R[d]; for example, d = 1 is
		// checked against directions 0 and 2.
		for (int d = 1; d < 8; d+= 2)
		{
			int opp = topology.adjacencies()[cell][d];
			int f1 = topology.adjacencies()[cell][L[d]];
			int f2 = topology.adjacencies()[cell][R[d]];
			
			// The stone at opp is pinched when it is an enemy and either flanking cell on the
			// board holds the placer's colour.
			boolean isFlip = f1 < 0 ? false : owner(f1) == colour && owner(opp) == (colour^3);
			isFlip = isFlip || (f2 < 0 ? false : owner(f2) == colour && owner(opp) == (colour^3));
			
			if (isFlip)
			{
				if (isCapture)
				{
					clearCell(opp);
					lastCaptureCount++;
				}
				else
				{
					flipCell(opp);
					// The flipped stone now has the placer's colour, so the cascade repeats around
					// it. Removals do not cascade.
					cascadeFlips(opp);
				}
			}
		}
	}
	
	@Override
	public void applyActionOrIndex(int n, ActionInstance action)
	{
		// The index alone decides the move; the action instance is not used.
		applyNthAction(n);
	}
	
	@Override
	public final void applyAction(ActionInstance ai)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName()+" does not support ActionInstances efficiently.  Call applyNthAction directly.");
	}

	@Override
	public final void advancePlayer()
	{
		lastPlayer = mover;
		hash ^= phashes[mover];
		// mover^3 toggles between 1 and 2. The old and new side keys are both xored, so the hash
		// shows the new side to move.
		hash ^= phashes[mover = mover^3];
		colour = colour^3;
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
		if (colour != mover)
			return true;
		
		return false;
	}
	
	@Override
	public final String getPlayerName(int playerId)
	{
		if (playerId == 1)
			return "Player 1 "+(swapped() ? "(White)" : "(Black)");
		return "Player 2 "+(swapped() ? "(Black)" : "(White)");
	}
	
	@Override
	public final String stateDescription()
	{
		return super.stateDescription();
	}
	
	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int who = 1; who <= 2; who++)
			for (int cell = cellOwners[who].nextSetBit(0); cell >= 0; cell = cellOwners[who].nextSetBit(cell+1))
				drawables.add(new DrawableItem(cell,GoStoneSkin.key(who^3)));
		return drawables;
	}
	
	@Override
	public final int[] getOwnedPieceCounts()
	{
		int [] count = new int[numPlayers+1];
		for (int who = 1; who <= 2; who++)
			count[who] = cellOwners[who].cardinality();
		
		return count;
	}
	
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());
		// All three tables are drawn in turn from one generator, so changing their order or sizes
		// changes every key.
		hashes = HashGenerator.hashArray2D(r,pieceDim,boardDim);
		phashes = HashGenerator.hashArray1D(r,playerDim);
		chashes = HashGenerator.hashArray1D(r,playerDim+2);
	}
	
	@Override
	public final boolean isHeuristic()
	{
		return isDebug();
	}
	
	@Override
	public final void nullMove()
	{
		// advancePlayer swaps the side-to-move key and the colour itself, which defaultNullMove
		// and a further colour flip here would swap back.
		advancePlayer();
		histCount++;
		// Resetting the actions makes the next generateActions rebuild the list.
		resetActions();
	}
	
	@Override
	public String toString()
	{
		return cellOwners[1].toString()+"\n"+cellOwners[2].toString();
	}
}
