/*
 * Runs a two-player placement game on a board of coloured cells. Players claim unclaimed cells,
 * and a claim that sees a same-coloured unclaimed cell along one of its rays lets the same player
 * claim one such cell or pass. Bitboards hold the unclaimed cells and each player's pieces, while
 * colours and lastCell steer move generation. applyAction keeps the incremental hash in step with
 * every change. When no cell is left unclaimed, runs of each player's pieces are scored and the
 * higher score wins.
 */
package game.leduc.bagel;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.awt.Color;
import java.util.List;
import java.util.Random;

public final class BagelGame extends BaseGame
{
	private static final int[] SCORE_DIRECTIONS = { 0, 1, 2 };
	private static final String[] NAMES =
			// @formatter:off
			{
			"Blue Croissant",
			"Green Coffee Cup",
			"Orange Baguette",
			"Red Bagel",
			};
			// @formatter:on
	private Context2D context;
	/**
	 * Index 0 holds the coloured cells nobody has claimed yet, and indices 1 and 2 hold each
	 * player's pieces. The centre cell is never set in index 0, so it can never be claimed.
	 */
	private IBitBoard2D[] board;
	/**
	 * Colour index of each cell, 0..3 into NAMES; it is written only in init.
	 */
	private int[] colours;
	/**
	 * Cell whose claim earned a pending bonus claim, or -1 when none is pending. While it is set,
	 * hashes[0][lastCell] is XORed into the hash as its marker.
	 */
	private int lastCell;

	/***** CONSTRUCTION *****/

	public BagelGame()
	{
	}

	@Override
	public final BagelGame deepCopy()
	{
		return new BagelGame(this);
	}

	public BagelGame(final BagelGame that)
	{
		super(that);
		// Context and colours are shared rather than copied because neither changes after init;
		// only the bitboards, which moves change, are deep-copied.
		this.context = that.context;
		this.board = new IBitBoard2D[that.board.length];
		for (int who = 0; who < this.board.length; ++who)
			this.board[who] = that.board[who].deepCopy();
		this.lastCell = that.lastCell;
		this.colours = that.colours;
	}

	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);
		this.context = new Context2D(this.topology.dimensions());
		// One bitboard for unclaimed cells plus one per player.
		this.board = new IBitBoard2D[this.numPlayers + 1];
		for (int who = 0; who < this.board.length; ++who)
			this.board[who] = this.context.createBitBoard2D();
		this.colours = new int[this.topology.cellCount()];
		Random random = new Random(this.seed);
		// One cell fewer than the live cells, because the centre cell is left uncoloured. Each
		// colour fills qty consecutive slots before scrambling, the last colour also taking any
		// remainder, so with 37 live cells qty is 9 and the values run 0..3 with nine of each.
		int[] population = new int[this.topology.liveCells().length - 1];
		int qty = this.topology.liveCells().length / 4;
		for (int i = 0; i < population.length; ++i)
		{
			population[i] = Math.min(i / qty, NAMES.length - 1);
		}
		FastMaths.scramble(random, population);
		int count = 0;
		for (int cell : this.topology.liveCells())
		{
			// The cell at cellCount() / 2 is treated as the centre: it gets no colour and is never
			// added to board[0].
			if (cell != this.topology.cellCount() / 2)
			{
				this.colours[cell] = population[count++];
				this.board[0].set(cell);
			}
		}
		this.lastCell = -1;
	}

	/***** ENGINE INTERFACE *****/

	@Override
	public final List<ActionInstance> generateActions()
	{
		if (!this.actions.isEmpty())
			return this.actions;
		// A bonus claim is pending. Only unclaimed cells of lastCell's colour qualify, taken from
		// anywhere along its rays, with the whole ray scanned even past occupied cells. A pass is
		// always added so the player may decline.
		if (this.lastCell >= 0)
		{
			for (int[] ray : this.topology.radials()[this.lastCell])
				for (int to : ray)
					if (this.colours[this.lastCell] == this.colours[to] && this.board[0].get(to))
					{
						this.actions.add(new Add(to));
					}
			this.actions.add(new VoluntaryPass());
			return this.actions;
		}
		// On a normal turn every unclaimed cell is a legal claim.
		for (int cell = this.board[0].nextSetBit(0); cell >= 0; cell = this.board[0].nextSetBit(cell + 1))
		{
			this.actions.add(new Add(cell));
		}
		// swapping is allowed if black has no pieces
		if (this.mover == 2 && this.board[2].cardinality() == 0)
			this.actions.add(new SwapSides(-1));
		return this.actions;
	}

	@Override
	public final void applyAction(final ActionInstance ai)
	{
		// The current mover's hash is taken out here and the mover's hash is put back at the end,
		// so every branch that advances the turn keeps the hash consistent.
		this.hash ^= this.phashes[this.mover];
		if (ai.isPass())
		{
			this.hash ^= this.hashes[0][this.lastCell];
			this.lastCell = -1;
			advancePlayer();
		}
		else if (ai.isSwapSides())
		{
			// Hands each of player 1's pieces to player 2, updating the hash cell by cell.
			for (int to = this.board[1].nextSetBit(0); to >= 0; to = this.board[1].nextSetBit(to + 1))
			{
				this.hash ^= this.hashes[1][to];
				this.board[1].clear(to);
				this.board[2].set(to);
				this.hash ^= this.hashes[2][to];
			}
			advancePlayer();
		}
		else
		{
			// This is the bonus claim. Clearing lastCell before advancing means a bonus claim
			// never earns another.
			if (this.lastCell >= 0)
			{
				this.hash ^= this.hashes[0][this.lastCell];
				this.lastCell = -1;
				int to = ai.toCell(this);
				this.board[this.mover].set(to);
				this.board[0].clear(to);
				this.hash ^= this.hashes[this.mover][to];
				advancePlayer();
			}
			else
			{
				int to = ai.toCell(this);
				this.board[this.mover].set(to);
				this.board[0].clear(to);
				this.hash ^= this.hashes[this.mover][to];
				// A claim that sees a same-coloured unclaimed cell along its rays keeps the turn
				// with the mover instead of advancing it.
				if (isContinuation(to))
				{
					this.lastCell = to;
					this.hash ^= this.hashes[0][this.lastCell];
				}
				else
				{
					advancePlayer();
				}
			}
		}
		// The game ends once every coloured cell has been claimed.
		if (this.board[0].isEmpty())
			calcWinner();
		this.hash ^= this.phashes[this.mover];
	}

	private void calcWinner()
	{
		int[] scores = calcScores();
		// Equal scores give -1, a draw.
		if (scores[1] > scores[2])
			this.winner = 1;
		else if (scores[2] > scores[1])
			this.winner = 2;
		else
			this.winner = -1;
	}

	/**
	 * For each direction, each shift-then-AND pass keeps only cells whose shifted copy is also
	 * owned. After two passes, each surviving cell marks one window of three consecutive own
	 * pieces, so a straight run of four scores 2 and a run of five scores 3. Boards with more than
	 * 37 live cells take a third pass and count windows of four.
	 */
	private int[] calcScores()
	{
		int[] scores = new int[this.numPlayers + 1];
		for (int who = 1; who <= this.numPlayers; ++who)
			for (int dirn : SCORE_DIRECTIONS)
			{
				IBitBoard2D test = this.board[who].deepCopy();
				BitBoard2DUtils.hexShift(this.context, test, dirn);
				test.and(this.board[who]);
				BitBoard2DUtils.hexShift(this.context, test, dirn);
				test.and(this.board[who]);
				if (this.topology.liveCells().length > 37)
				{ // larger boards need one more piece in a line
					BitBoard2DUtils.hexShift(this.context, test, dirn);
					test.and(this.board[who]);
				}
				scores[who] += test.cardinality();
			}
		return scores;
	}

	/**
	 * True when any unclaimed cell along the rays of cell shares its colour. generateActions
	 * repeats the same test to list those cells.
	 */
	private boolean isContinuation(final int cell)
	{
		for (int[] ray : this.topology.radials()[cell])
			for (int to : ray)
				if (this.colours[cell] == this.colours[to] && this.board[0].get(to))
					return true;
		return false;
	}

	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new BagelImageSkin());
		return skins;
	}

	@Override
	public final String stateDescription()
	{

		int[] scores = calcScores();
		// While a bonus claim is pending, the description names the colour that must be matched.
		if (this.winner == 0 && this.lastCell >= 0)
			return getOwnerName() + " to play again on a " + NAMES[this.colours[this.lastCell]] + "\nWhite: "
					+ scores[1] + "\nBlack: " + scores[2];
		return super.stateDescription() + "\nWhite: " + scores[1] + "\nBlack: " + scores[2];
	}

	/***** DRAWING INTERFACE *****/

	@Override
	public final List<DrawableItem> drawables(final Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int cell : this.topology.liveCells())
		{
			if (cell != this.topology.cellCount() / 2)
				drawables.add(new DrawableItem(cell, BagelImageSkin.key(this.colours[cell])));
		}
		for (int who = 1; who <= this.numPlayers; ++who)
		{
			for (int cell = this.board[who].nextSetBit(0); cell >= 0; cell = this.board[who].nextSetBit(cell + 1))
			{
				// Piece keys are who + 3, giving 4 for player 1 and 5 for player 2.
				drawables.add(new DrawableItem(cell, BagelImageSkin.key(who + 3)));
			}
		}
		int[] scores = calcScores();
		// Score labels sit on the full-size discs, key 6 at cell 1 and key 7 at cellCount() - 2,
		// with text in the opposite shade.
		drawables.add(new DrawableItem(1, BagelImageSkin.key(6)));
		drawText(drawables, (Drawer) resolver, "" + scores[1], 1, Color.BLACK);
		drawables.add(new DrawableItem(this.topology.cellCount() - 2, BagelImageSkin.key(7)));
		drawText(drawables, (Drawer) resolver, "" + scores[2], this.topology.cellCount() - 2, Color.WHITE);
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		// Index 0 counts the cells still unclaimed.
		int[] counts = new int[this.board.length];
		for (int who = 0; who < this.board.length; ++who)
		{
			if (this.board[who] != null)
			{
				counts[who] = this.board[who].cardinality();
			}
		}
		return counts;
	}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		// Every table is drawn in turn from the one generator, so reordering these calls changes
		// every hash value.
		Random random = HashGenerator.classRng(this.getClass());
		this.hashes = HashGenerator.hashArray2D(random, pieceDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(random, playerDim);
		this.chashes = HashGenerator.hashArray1D(random, playerDim + 2);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}
