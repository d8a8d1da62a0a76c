/*
 * Runs a two-player hex-board game on bitboards in which the mover slides one of its pieces one
 * step, in one of its three allowed directions, onto an empty live cell. init builds the live-cell
 * mask and grows two opposing starting blocks. generateActions derives the slides by bit shifting
 * and caches them in actions. applyAction moves the piece and updates the incremental hash. A
 * player left with no slide gets a ForcedPass, and applying it makes that player the winner.
 */
package game.steere_mark.dodo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.DiscSkin;

public final class DodoGame extends BaseGame
{
	public DodoGame() {}
	@Override public final DodoGame deepCopy()
	{ return new DodoGame(this); }
	/**
	 * Used by deepCopy: player boards are duplicated, while context and live are shared by
	 * reference and are not changed after init in this class.
	 */
	public DodoGame(DodoGame that)
	{
		super(that);
		this.context = that.context;
		this.board = new IBitBoard2D[that.board.length];
		for (int who = 0; who < this.board.length; ++who)
			this.board[who] = that.board[who].deepCopy();
		this.live = that.live;
	}

	@Override public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
	
		this.context = new Context2D(this.topology.dimensions());
		this.board = new IBitBoard2D[this.numPlayers+1];
		for (int who = 0; who < this.board.length; ++who)
			this.board[who] = this.context.createBitBoard2D();
		
		this.live = this.context.createBitBoard2D();
		for (int cell : this.topology.liveCells())
		{
			this.live.set(cell);
			this.board[0].set(cell);
		}
		
		// Seeds each side with one cell, the last entry of the radial from the cell at index
		// cellCount/2: direction 5 for player 1 and direction 2 for player 2.
		int[] t = this.topology.radials()[this.topology.cellCount()/2][2];
		int top = t[t.length-1];
		t = this.topology.radials()[this.topology.cellCount()/2][5];
		int bot = t[t.length-1];
		this.board[1].set(bot);
		this.board[2].set(top);
		// Grows both blocks dimensions()[0] times; each round adds every hex neighbour that is a
		// live cell, then drops the cells both blocks reached, so the two never overlap.
		for (int i = 0; i < this.topology.dimensions()[0]; ++i)
		{
			this.board[1] = this.board[1].allHexAdjacentInclusive(this.context);
			this.board[1].and(this.live);
			this.board[2] = this.board[2].allHexAdjacentInclusive(this.context);
			this.board[2].and(this.live);
			IBitBoard2D intersection = this.board[1].deepCopy();
			intersection.and(this.board[2]);
			this.board[1].andNot(intersection);
			this.board[2].andNot(intersection);
		}
		// Removes from each block every cell within one step of the other block, leaving an empty
		// band between the two sides.
		IBitBoard2D intersection = this.board[1].allHexAdjacentInclusive(this.context);
		intersection.and(this.board[2].allHexAdjacentInclusive(this.context));
		this.board[1].andNot(intersection);
		this.board[2].andNot(intersection);
	}

	@Override public final List<ActionInstance> generateActions()
	{
		if (!this.actions.isEmpty())
			return this.actions;
		for (int dirn : DodoGame.DIRECTIONS[this.mover])
		{
			// Shift forward, keep only live cells free of both players' pieces, then shift back:
			// what remains are the mover's pieces whose neighbour in dirn is an empty live cell.
			IBitBoard2D test = this.board[this.mover].deepCopy();
			BitBoard2DUtils.hexShift(this.context, test, dirn);
			test.and(this.live);
			test.andNot(this.board[1]);
			test.andNot(this.board[2]);
			BitBoard2DUtils.hexShift(this.context, test, this.topology.opp(dirn));
			
			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell+1))
				this.actions.add(new Translate(cell, this.topology.adjacencies()[cell][dirn]));
		}
		if (this.actions.isEmpty())
			this.actions.add(new ForcedPass());
		return this.actions;
	}

	@Override public final void applyAction(ActionInstance ai)
	{
		// Passing makes the mover the winner; generateActions offers a pass only when no slide
		// exists.
		if (ai.isPass())
		{
			this.winner = this.mover;
			this.hash ^= this.chashes[this.mover];
		}
		else
		{
			this.hash ^= this.hashes[this.mover][ai.fromCell(this)];
			this.board[this.mover].clear(ai.fromCell(this));
			this.board[this.mover].set(ai.toCell(this));
			this.hash ^= this.hashes[this.mover][ai.toCell(this)];
		}
		// Toggles the side-to-move key out for the old mover and in for the new one, so equal
		// boards with different players to move hash differently.
		this.hash ^= this.phashes[this.mover];
		advancePlayer();
		this.hash ^= this.phashes[this.mover];
	}
	
	@Override public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new DiscSkin());
		return skins;
	}
	
	@Override public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		
		for (int who = 1; who <= this.numPlayers; ++who)
			for (int cell = this.board[who].nextSetBit(0); cell >= 0; cell = this.board[who].nextSetBit(cell+1))
				drawables.add(new DrawableItem(cell, DiscSkin.key(who)));

		return drawables;
	}

	@Override public int[] getOwnedPieceCounts()
	{
		// Slot 0 stays zero; only player boards are counted.
		int[] counts = new int[this.board.length];
		for (int who = 1; who < this.board.length; ++who)
			if (this.board[who] != null)
				counts[who] = this.board[who].cardinality();
		return counts;
	}
	
	@Override public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());
		this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		this.chashes = HashGenerator.hashArray1D(r, playerDim+2);
	}
	
	@Override public void nullMove() { defaultNullMove(); }
	
	/**
	 * Slide directions indexed by player number; slot 0 is unused because players are 1 and 2.
	 */
	private static final int[][] DIRECTIONS = new int[][]{null, {1, 2, 3}, {0, 5, 4}};
	
	private Context2D context;
	private IBitBoard2D[] board;
	private IBitBoard2D live;
	
}
