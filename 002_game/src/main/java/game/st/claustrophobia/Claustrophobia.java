/*
 * Runs a two-player game in which each player moves their own pieces between cells, and every move
 * permanently breaks the path it used, in both directions. The board, the broken-path matrix and
 * the position hash always change together, each change XOR-ing its own key into the hash. A
 * player with no unbroken path to an empty cell is given a forced pass, and a pass immediately
 * makes the other player the winner. The drawables list draws each remaining path as a line and
 * each piece as a stone.
 */
package game.st.claustrophobia;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

public final class Claustrophobia extends BaseGame
{
	/**
	 * Owner of each cell: 0 for empty, otherwise the player number 1 or 2.
	 */
	private int[] board;
	/**
	 * Flattened cellCount by cellCount matrix, indexed from * cellCount + to; applyAction always
	 * sets both directions of a path together.
	 */
	private boolean[] broken;
	/**
	 * One hash key per entry of broken, so its length must equal cellCount squared.
	 */
	private long[] bhashes;

	public Claustrophobia()
	{
		super();
	}

	@Override
	public final Claustrophobia deepCopy()
	{
		return new Claustrophobia(this);
	}

	public Claustrophobia(final Claustrophobia that)
	{
		super(that);

		// Board and broken paths are cloned so that moves played on the copy leave this game
		// untouched.
		this.board = that.board.clone();
		this.broken = that.broken.clone();

		this.bhashes = that.bhashes;		// These are constant - same for all instances of the same game.
	}

	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);

		this.board = new int[this.topology.cellCount()];
		this.broken = new boolean[this.topology.cellCount() * this.topology.cellCount()];

		// Each player gets this many pieces, defaulting to 1.
		final int pieces = JSONUtilities.findInt(json, "pieceCount", 1);

		for (int i = 0; i < pieces; ++i)
		{
			// With 12 cells and 3 pieces, player 1 gets cells 11, 0 and 1, and adding half the
			// board gives player 2 cells 5, 6 and 7 directly opposite.
			int cell = ((i - pieces / 2) + this.board.length) % this.board.length;
			this.board[cell] = 1;
			this.hash ^= this.hashes[1][cell];

			cell = (cell + this.board.length / 2) % this.board.length;
			this.board[cell] = 2;
			this.hash ^= this.hashes[2][cell];
		}
	}

	@Override
	public final List<ActionInstance> generateActions()
	{
		// A filled list is returned as is rather than being built again.
		if (!this.actions.isEmpty())
			return this.actions;

		// Lists every pair of a cell owned by the mover and an empty cell whose path is not
		// broken.
		for (final int from : this.topology.liveCells())
			if (this.board[from] == this.mover)
				for (final int to : this.topology.liveCells())
					if (this.board[to] == 0 && this.canTravel(from, to))
						this.actions.add(new Translate(from, to));

		// Having no legal move is turned into a pass, which applyAction scores as a loss for the
		// mover.
		if (this.actions.isEmpty())
			this.actions.add(new ForcedPass());

		return this.actions;
	}

	private boolean canTravel(final int from, final int to)
	{
		// With 12 cells, the path from 3 to 5 is entry 3 * 12 + 5 = 41.
		final int path = from * this.topology.cellCount() + to;
		return !this.broken[path];
	}

	@Override
	public final void applyAction(final ActionInstance ai)
	{
		if (ai.isPass())
			this.winner = this.mover ^ 3;
		else
		{
			final int from = ai.fromCell(this);

			this.board[from] = 0;
			this.hash ^= this.hashes[this.mover][from];

			final int to = ai.toCell(this);

			this.board[to] = this.mover;
			this.hash ^= this.hashes[this.mover][to];

			// Both directions are broken so the path cannot be reused from either end.
			this.broken[to * this.topology.cellCount() + from] = true;
			this.hash ^= this.bhashes[to * this.topology.cellCount() + from];

			this.broken[from * this.topology.cellCount() + to] = true;
			this.hash ^= this.bhashes[from * this.topology.cellCount() + to];
		}

		// The old mover's key is removed before advancing and the new mover's key added after, so
		// the hash tracks whose turn it is.
		this.hash ^= this.phashes[this.mover];
		this.advancePlayer();
		this.hash ^= this.phashes[this.mover];
	}

	@Override
	public final List<Skin> skins()
	{
		final List<Skin> skins = super.skins();

		skins.add(new GoStoneSkin());
		skins.add(new LineSkin());

		return skins;
	}

	@Override
	public final String stateDescription()
	{
		return super.stateDescription();
	}

	@Override
	public Drawer getDrawer(final int width, final int height, final EnumSet<DisplayFlag> flags)
	{
		return new GameDrawer(this, width, height, flags);
	}

	@Override
	public final List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables(resolver);
		final GameDrawer d = (GameDrawer) resolver;

		for (int from = 0; from < this.topology.cellCount(); ++from)
			for (int to = from + 1; to < this.topology.cellCount(); ++to)
				if (this.canTravel(from, to))
				{
					LineSkin.addLine(d, this.topology, from, to);
					drawables.add(new DrawableItem(from, LineSkin.key(from, to)));
				}

		for (final int cell : this.topology.liveCells())
			if (this.board[cell] != 0)
				drawables.add(new DrawableItem(cell, GoStoneSkin.key(this.board[cell])));

		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(new int[0]);
	}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		// Keys come from an RNG seeded by the class, so changing the order of these calls changes
		// every key; init indexes hashes[1] and hashes[2], so pieceDim must be at least 3.
		final Random r = HashGenerator.classRng(this.getClass());

		this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		this.bhashes = HashGenerator.hashArray1D(r, boardDim * boardDim);
	}

	@Override
	public void nullMove()
	{
		this.defaultNullMove();
	}
}
