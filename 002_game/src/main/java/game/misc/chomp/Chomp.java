/*
 * Models Chomp on a rectangular grid held as a bitboard in which every cell starts occupied. Each
 * move takes an occupied cell and clears it together with the other still-occupied cells of its
 * precomputed chomp mask. The player who empties the board loses. init must run first, because it
 * builds the context, the board and the masks. Moves are applied by index through applyNthAction,
 * whose nth set bit matches the order in which generateActions lists cells; applyAction throws.
 * The hash is updated incrementally from piece keys and player keys.
 */
package game.misc.chomp;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Remove;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class Chomp extends BaseGame
{	
	/** Context used for board operations **/
	private Context2D context;
	
	/** Bitsets representing the board**/
	private IBitBoard2D board;
		
	/** Bitsets for convenient computation on board **/
	private IBitBoard2D[] chomps;
	
	public Chomp()
	{}
	
	@Override
	public final Chomp deepCopy()
	{
		return new Chomp(this);
	}
	
	public Chomp(Chomp that)
	{
		super(that);
		
		this.context = that.context;
		this.board = that.board.deepCopy();
		// Sharing the masks is harmless because they are never changed after init; applyNthAction
		// works on a deep copy of a mask.
		this.chomps = that.chomps; // shared reference
	}
	
	@Override
	public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		context = new Context2D(topology.dimensions());
		board = context.createBitBoard2D();
		board.flip(context); // start with every cell occupied
				
		// precompute the chomp mask for each cell
		chomps = new IBitBoard2D[topology.cellCount()];
				
		// Dimension index 0 holds the column count and index 1 the row count.
		final int ROWS = topology.dimensions()[1];
		final int COLS = topology.dimensions()[0];
		
		int lastCell = topology.calcCellId(COLS-1, ROWS-1);
		
		// fill in last row
		chomps[lastCell] = context.createBitBoard2D(lastCell);
		for (int c = COLS - 2; c >= 0; c--)
		{
			int cell = topology.calcCellId(c, ROWS-1);
			// The mask of the neighbour at adjacency index 1 must already be filled by an earlier
			// iteration, or deepCopy is called on null.
			chomps[cell] = chomps[topology.adjacencies()[cell][1]].deepCopy();
			chomps[cell].set(cell);			
		}
		
		// auto fill rest
		for (int r = ROWS - 2; r >= 0; r--)
			for (int c = COLS - 1; c >= 0; c--)
			{
				int cell = topology.calcCellId(c, r);
				// Each cell's mask is the mask of its adjacency-0 neighbour joined with that mask
				// shifted south, so that neighbour's mask must be filled first.
				chomps[cell] = chomps[topology.adjacencies()[cell][0]].deepCopy();
				
				IBitBoard2D copy = chomps[cell].deepCopy();
				copy.shiftSouth(context);
				chomps[cell].or(copy);
			}
	}

	@Override
	public final List<ActionInstance> generateActions()
	{
		// Returns the cached list while it is non-empty; applyNthAction calls resetActions after
		// every move.
		if (!actions.isEmpty())
			return actions;

		// every occupied cell is a remove action
		for (int cell = board.nextSetBit(0); cell >= 0; cell = board.nextSetBit(cell+1))
			actions.add(new Remove(cell));

		// An empty board only occurs once someone has taken the last cell.
		if (actions.isEmpty()) 
			actions.add(new ForcedPass());
		return actions;
	}

	@Override
	public int numActions()
	{
		// This equals the number of Remove actions, so the valid n for applyNthAction run from 0
		// to cardinality-1, for example 0 to 4 with five occupied cells.
		return board.cardinality();
	}

	@Override
	public void applyNthAction(int n)
	{		
		final long oldHash = hash;
		
		// select nth cell to chomp
		int cell = board.nthSetBit(n);
				
		// chomp the chosen cell and the remaining cells in its chomp mask
		IBitBoard2D corner = chomps[cell].deepCopy();
		// Keeping only cells still on the board ensures that the hash loop below XORs out only
		// pieces actually removed; an already-removed cell would otherwise toggle its key back in.
		corner.and(board);
		board.andNot(corner);
		if(board.isEmpty()) {
			// the mover took the last cell, so the other player wins
			winner = mover ^ 3;
		}
		
		// update hash based on pieces removed
		for (int rcell = corner.nextSetBit(0); rcell >= 0; rcell = corner.nextSetBit(rcell+1))
			hash ^= hashes[0][rcell];		
		
		// change player to next
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
		
		histCount++;
		// Records the XOR of the old and new hash, so XORing it again restores the previous hash.
		lastHashDelta = oldHash ^ hash;
		
		resetActions(); 
	}
	
	@Override
	public void applyActionOrIndex(int n, ActionInstance action) 
	{
		applyNthAction(n);		
	}

	@Override
	public final void applyAction(ActionInstance ai)
	{
		throw new UnsupportedOperationException("Apply nth action instead.");
	}

	@Override
	public String getPlayerName(int who)
	{
		return "Player " + who;
	}
	
	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new PieceSkin());
		return skins;
	}
	
	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);		
				
		// draw pieces
		for (int cell = board.nextSetBit(0); cell >= 0; cell = board.nextSetBit(cell+1))
			drawables.add(new DrawableItem(cell,  PieceSkin.key()));

		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts()
	{		
		// Slot 0 holds every remaining piece, since pieces belong to no player.
		int[] counts = new int[numPlayers + 1];
		counts[0] = board.cardinality();
		return counts;
	}

	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());
		this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}
	
	@Override
	public void nullMove()
	{
		defaultNullMove();
	}	
}
