/*
 * Plays a two-player placement game on a hex board, with one bitboard per player plus board[0] for
 * the empty cells. generateActions lists placements away from the mover's stones, plus placements
 * touching them that pass isCapture, and falls back to a ForcedPass. applyAction places the stone,
 * removes any captured enemy groups and keeps the hash in step. After a capture the turn stays
 * with the mover, and emptying the opponent's board wins.
 */
package game.steere_mark.oust;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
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

public final class OustGame extends BaseGame
{
	public OustGame() {}
	@Override public final OustGame deepCopy()
	{ return new OustGame(this); }
	public OustGame(OustGame that)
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
		
		// board[0] holds the empty cells
		this.live = this.context.createBitBoard2D();
		for (int cell : this.topology.liveCells())
		{
			this.live.set(cell);
			this.board[0].set(cell);
		}
	}

	@Override public final List<ActionInstance> generateActions()
	{
		if (!this.actions.isEmpty())
			return this.actions;
			
		// The mover's stones plus all their hex neighbours: empty cells outside this set are plain
		// placements, and empty cells inside it count only as captures.
		IBitBoard2D nextTo = this.board[this.mover].allHexAdjacentInclusive(this.context);
		
		IBitBoard2D ncs = this.board[0].deepCopy();
		ncs.andNot(nextTo);
		for (int cell = ncs.nextSetBit(0); cell >= 0; cell = ncs.nextSetBit(cell+1))
			this.actions.add(new NonCapture(cell));
			
		IBitBoard2D cs = this.board[0].deepCopy();
		cs.and(nextTo);
		for (int cell = cs.nextSetBit(0); cell >= 0; cell = cs.nextSetBit(cell+1))
			if (isCapture(cell))
				this.actions.add(new Capture(cell));
		
		if (this.actions.isEmpty())
			this.actions.add(new ForcedPass());
		return this.actions;
	}
	
	private boolean isCapture(int cell)
	{
		// The island is the new cell joined with every mover stone connected to it; its size is
		// the bar that each touching enemy group must fall below.
		IBitBoard2D island = this.context.createBitBoard2D(cell);
		BitBoard2DUtils.accreteHex(this.context, island, this.board[this.mover]);
		island.set(cell);
		int size = island.cardinality();
		
		IBitBoard2D enemies = attachedEnemies(island);
		
		if (enemies.isEmpty())
			return false;
		
		// If all touching enemy stones together are fewer than the island, every group is smaller.
		// Example: with size 3, two enemy stones return true here; groups of 2 and 2 reach the
		// loop and also return true; one group of 3 returns false.
		if (enemies.cardinality() < size)
			return true;

		// Peels off one connected enemy group at a time; any group at least as large as the island
		// makes the placement illegal.
		while (!enemies.isEmpty())
		{
			IBitBoard2D group = this.context.createBitBoard2D(enemies.nextSetBit(0));
			BitBoard2DUtils.accreteHex(this.context, group, enemies);
			if (group.cardinality() >= size)
				return false;
			else
				enemies.andNot(group);
		}
		
		return true;
	}

	@Override public final void applyAction(ActionInstance ai)
	{
		switch (ai.idx())
		{
		// A non-capture places its stone and falls through, so that, like a pass, it hands over
		// the turn.
		case NonCapture.IDX:
			add(ai.toCell(this));
		// fall through
		case ForcedPass.IDX:
			this.hash ^= this.phashes[this.mover];
			advancePlayer();
			this.hash ^= this.phashes[this.mover];
			break;
		// Rebuilds the same island that isCapture used and removes every attached enemy group;
		// there is no advancePlayer here, so the mover plays again.
		case Capture.IDX:
			add(ai.toCell(this));
			
			int cell = ai.toCell(this);
			IBitBoard2D island = this.context.createBitBoard2D(cell);
			BitBoard2DUtils.accreteHex(this.context, island, this.board[this.mover]);
			island.set(cell);
			IBitBoard2D enemies = attachedEnemies(island);
			
			removeAll(enemies);
			// mover ^ 3 maps player 1 to 2 and player 2 to 1.
			if (this.board[this.mover ^ 3].isEmpty())
				this.winner = this.mover;
			
			break;
		}
	}
	
	/**
	 * Grows the island through the opponent's stones, then subtracts the island, leaving the enemy
	 * stones linked to it through other enemy stones.
	 */
	private IBitBoard2D attachedEnemies(IBitBoard2D island)
	{
		IBitBoard2D enemies = island.deepCopy();
		BitBoard2DUtils.accreteHex(this.context, enemies, this.board[this.mover^3]);
		enemies.andNot(island);
		return enemies;
	}
	
	/**
	 * Keeps board[0] and the hash in step with the removed stones by XORing out each one's key for
	 * the opponent.
	 */
	private void removeAll(IBitBoard2D enemies)
	{
		this.board[this.mover^3].andNot(enemies);
		this.board[0].or(enemies);
		for (int cell = enemies.nextSetBit(0); cell >= 0; cell = enemies.nextSetBit(cell+1))
			this.hash ^= this.hashes[this.mover^3][cell];
	}
	
	/**
	 * Each placement goes through here, so the hash key, the mover's board and the empty set
	 * change together.
	 */
	private void add(int cell)
	{
		this.hash ^= this.hashes[this.mover][cell];
		this.board[this.mover].set(cell);
		this.board[0].clear(cell);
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
	
	private Context2D context;
	private IBitBoard2D[] board;
	private IBitBoard2D live;
	
}
