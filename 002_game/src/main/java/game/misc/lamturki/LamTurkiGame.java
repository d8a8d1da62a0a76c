/*
 * Runs a single-colour peg game: for the first nine turns a move adds a piece to an empty cell,
 * after which every move jumps one piece over a neighbour, removing the jumped piece.
 * generateActions builds and caches the legal list, and applyAction updates the bitboard and the
 * incremental hash together. Reaching a single remaining piece sets the mover as winner, while a
 * forced pass sets winner to -1. All pieces are stored in one bitboard and hashed under the
 * current mover.
 */
package game.misc.lamturki;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.JumpCapture;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

//-----------------------------------------------------------------------------

public final class LamTurkiGame extends BaseGame
{
	//-------------------------------------------------------------------------
	
	private Context2D context;
	/**
	 * Holds every piece on the board as one set bit per occupied cell, with no owner per piece.
	 */
	private IBitBoard2D board;
	/**
	 * Per-turn hash keys XORed in once per applied action, indexed by histCount.
	 */
	private long[] thashes;
	
	//-------------------------------------------------------------------------

	/** concrete constructor */
	public LamTurkiGame()
	{
		
	}

	@Override
	public final LamTurkiGame deepCopy() 
	{
		return new LamTurkiGame(this);
	}

	public LamTurkiGame(final LamTurkiGame that)
	{
		super(that);
		// The context and turn keys are shared with the source, while the board is deep-copied so
		// moves on the copy leave the source unchanged.
		context = that.context;
		board = that.board.deepCopy();
		thashes = that.thashes;
	}
	
	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);
		// The bitboard must be created from a context sized to the topology, so init has to run
		// before any move generation.
		context = new Context2D(topology.dimensions());
		board = context.createBitBoard2D();
	}

	@Override
	public final List<ActionInstance> generateActions() 
	{
		// A non-empty list is returned as is, so the cached actions are reused until something
		// empties them.
		if (!actions.isEmpty())
			return actions;

		if (histCount < 9)
		{
			// Not yet taken turn 9, so pieces are still being added
	
			for (int cell = 0; cell < topology.cellCount(); ++cell)
			{
				if (board.get(cell))
					continue;
	
				boolean valid = false;
				// An empty cell qualifies if at least one radial ray has a second cell that is
				// empty; rays shorter than two cells never qualify.
				for (final int[] ray : topology.radials()[cell])
					valid = valid || (ray.length >= 2 && !board.get(ray[1]));
	
				if (valid)
					actions.add(new Add(cell));
			}
		}
		else
		{
			// After turn nine, each occupied cell can jump along a ray whose first cell is
			// occupied and whose second cell is empty, landing on the second and capturing the
			// first.
			for (int cell = board.nextSetBit(0); cell >= 0; cell = board.nextSetBit(cell + 1)) 
			{
				for (final int[] ray : topology.radials()[cell])
				{
					if ((ray.length >= 2 && board.get(ray[0]) && !board.get(ray[1])))
						actions.add(new JumpCapture(cell, ray[1], ray[0]));
				}
			}
		}

		// With no legal move the only action is a pass, which applyAction turns into a winner of
		// -1.
		if (actions.isEmpty())
			actions.add(new ForcedPass());

		return actions;
	}

	@Override
	public final void applyAction(final ActionInstance ai)
	{
		// The turn key is XORed in before any other change, so each history step alters the hash
		// even on a pass; thashes has 20 entries, so histCount here runs from 0 to 19.
		hash ^= thashes[histCount];
		if (ai.isPass())
		{
			winner = -1;
			hash ^= chashes[0];
			return;
		}

		final int to = ai.toCell(this);
		board.set(to);
		hash ^= hashes[mover][to];

		// A placement ends after setting its target cell; only jumps go on to clear cells.
		if (ai.idx() == Add.IDX)
			return;

		final int from = ai.fromCell(this);
		final JumpCapture jc = (JumpCapture)ai;
		final int via = jc.capture(this);

		board.clear(from);
		hash ^= hashes[mover][from];

		board.clear(via);
		hash ^= hashes[mover][via];

		// A jump leaves exactly one piece when the count drops to 1, for example from two pieces
		// down to one, and the mover then wins.
		if (board.cardinality() == 1)
		{
			winner = mover;
			hash ^= phashes[mover];
		}
	}

	@Override
	public final List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}
	
	@Override
	public final String stateDescription()
	{
		return super.stateDescription();
	}
	
	@Override
	public final List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables(resolver);
		
		// Every occupied cell is drawn with the player-1 stone, since the bitboard stores no
		// owner.
		for (int cell = board.nextSetBit(0); cell >= 0; cell = board.nextSetBit(cell + 1)) 
			drawables.add(new DrawableItem(cell, GoStoneSkin.key(1)));

		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts()
	{
		final int[] pieceCounts = new int[2];
		// All pieces are counted for player 1 and player 0 stays at zero.
		pieceCounts[1] = board.cardinality();
		return pieceCounts;
	}
	
	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		// The generator is seeded per class and draws hashes, player, control and turn keys in
		// this order, so reordering the draws changes every key value.
		final Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		thashes = HashGenerator.hashArray1D(r, 20);
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}

}

//-----------------------------------------------------------------------------
