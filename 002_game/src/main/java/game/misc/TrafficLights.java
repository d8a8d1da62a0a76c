/*
 * Implements a two-player game in which both players share the same pieces, and each move advances
 * one cell one step: empty to red, red to amber, amber to green. The three level bitboards never
 * hold the same cell twice, because a step clears the old level before setting the new one. Moves
 * are addressed by index, and the nth action is the nth set bit of the cells not yet green, both
 * in generateActions and in applyNthAction, so the two stay in step. After each step, doLineTests
 * gives the game to the player who just moved if three green cells stand in a line.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import world.piece.skin.BasePieceSkin;

/**
 * Each piece has 3 possible states: red, amber, green
 */
public class TrafficLights extends BaseGame
{
    //-------------------------------------------------------------------------

	private static class DiscSkin extends BasePieceSkin
	{
		// Colour palette
		private static final java.awt.Color[]	COLOURS = {null, Colours.RED.getColour(), Colours.AMBER.getColour(), Colours.GREEN.getColour()};

	    @Override
	    public int createGraphics(Topology topology, int cellSize, int thickSize, Map<String, ImageSet> imageSets,
	    		int numPlayer, EnumSet<DisplayFlag> flags)
	    {
	    	// Sizes of 1 or less make no images, and 1 is returned instead of the cell size.
	    	if (cellSize <= 1 || thickSize <= 1)
	    	{
	    		return 1;
	    	}

			// The various canvases within the image set
			BufferedImage imgDisc;
			ImageSet imgSetA;

			// One disc image set is made for each level 1 to 3, using the matching COLOURS entry
			// and offset back by half the cell size and half the thickness.
			for (int who = 1; who <= 3; ++who)
			{
				imgDisc   = new DiscImage(cellSize, COLOURS[who]);
				imgSetA   = new ImageSet(-cellSize/2, -thickSize/2, 16, imgDisc);
				imageSets.put(key(who), imgSetA);
			}

			return cellSize;
	    }

		public static String key(int who)
		{
			// The key joins the class name and the level, for example DiscSkin#2 for amber, which
			// drawables uses to look up the images.
			return DiscSkin.class.getSimpleName() + "#" + who;
		}
	}

    //-------------------------------------------------------------------------

	private Context2D			context;
	private IBitBoard2D[]	pieces;					// pieces by level
	private long[][]			offhashes;

    //-------------------------------------------------------------------------

	public TrafficLights()
	{
	}

	@Override
	public TrafficLights deepCopy()
	{
		return new TrafficLights(this);
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		this.context = new Context2D(this.topology.dimensions());
		this.pieces = new IBitBoard2D[]{
				null,
				this.context.createBitBoard2D(),
				this.context.createBitBoard2D(),
				this.context.createBitBoard2D()
		};
	}

    /**
     * Copy constructor
     */
    public TrafficLights(TrafficLights that)
    {
    	super(that);

    	// Index 0 is left null, as in init; only the three level boards are copied.
    	this.pieces = new IBitBoard2D[that.pieces.length];
    	for (int pidx = 1; pidx < that.pieces.length; ++pidx)
    	{
    		this.pieces[pidx] = that.pieces[pidx].deepCopy();
    	}

    	this.offhashes = that.offhashes;
    	this.context   = that.context;	// we can share this, it never gets modified
    }

    //-------------------------------------------------------------------------

	@Override
	public List<ActionInstance> generateActions()
	{
		if (this.actions.size() > 0)
		{
			return actions;
		}

		// Legal cells are the complement of the green board within the context, so empty, red and
		// amber cells can all be played, in ascending cell order.
		IBitBoard2D legal = this.pieces[3].deepCopy();
		legal.flip(this.context);
		for (int cell = legal.nextSetBit(0); cell >= 0; cell = legal.nextSetBit(cell+1))
		{
			this.actions.add(new Add(cell));
		}

		return this.actions;
	}

	@Override
	public int numActions()
	{
		// The count is taken from the bitboard alone, with no list built, and it matches the
		// length of the list generateActions returns.
		IBitBoard2D legal = this.pieces[3].deepCopy();
		legal.flip(this.context);
		return legal.cardinality();
	}

	@Override
	public void applyNthAction(int n)
	{
		long oldHash = this.hash;

		IBitBoard2D legal = this.pieces[3].deepCopy();
		legal.flip(this.context);
		// n is read as an index into the same non-green complement that generateActions walks, so
		// it selects the cell of the nth action.
		int cell = legal.nthSetBit(n);

		// Levels are tested from amber downwards, and the cell moves up exactly one level, with
		// the old level's hash key removed and the new one added.
		if (this.pieces[2].get(cell))
		{
			this.hash ^= this.hashes[2][cell]; // remove old level hash
			this.pieces[2].clear(cell);
			this.hash ^= this.hashes[3][cell]; // add new level hash
			this.pieces[3].set(cell);
		}
		else if (this.pieces[1].get(cell))
		{
			this.hash ^= this.hashes[1][cell]; // remove old level hash
			this.pieces[1].clear(cell);
			this.hash ^= this.hashes[2][cell]; // add new level hash
			this.pieces[2].set(cell);
		}
		else
		{
			// A cell on no board is empty, so it becomes red and only a key is added.
			this.hash ^= this.hashes[1][cell]; // add new level hash
			this.pieces[1].set(cell);
		}

		// The line test runs before advancePlayer and the histCount increment, so it credits the
		// player making this move.
		doLineTests();

		// remove old mover hash
		this.hash ^= this.phashes[this.mover];

		// alternate mover
		advancePlayer();

		// add new mover hash
		this.hash ^= this.phashes[this.mover];

		// advance move count
		this.histCount += 1;

		// new hash delta
		this.lastHashDelta = oldHash ^ this.hash;

		// This is needed after the state changes because generateActions returns this.actions
		// unchanged whenever it is non-empty.
		resetActions();
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action)
	{
		// The action object is ignored; only the index drives the move.
		applyNthAction(n);
	}

	@Override
	public final void applyAction(ActionInstance ai)
	{
		// Moves can be applied only by index through applyNthAction.
		throw new UnsupportedOperationException("use applyNthAction instead");
	}

	private void doLineTests()
	{
		// Three green cells need at least nine steps, three per cell, so the test is skipped while
		// histCount is below 8.
		if (this.histCount < 8)
		{
			return;
		}

		// One shift ANDed with the original keeps green cells whose neighbour in that direction is
		// green, and a second shift and AND extends this to three in a row. Checking NW, N, NE and
		// E covers every line orientation, since each line is found from one end.
		IBitBoard2D test = this.pieces[3].deepCopy();
		test.shiftNorthWest(this.context);
		test.and(this.pieces[3]);
		test.shiftNorthWest(this.context);
		test.and(this.pieces[3]);
		if (!test.isEmpty())
		{
			this.winner = this.mover;
			return;
		}

		test = this.pieces[3].deepCopy();
		test.shiftNorth(this.context);
		test.and(this.pieces[3]);
		test.shiftNorth(this.context);
		test.and(this.pieces[3]);
		if (!test.isEmpty())
		{
			this.winner = this.mover;
			return;
		}

		test = this.pieces[3].deepCopy();
		test.shiftNorthEast(this.context);
		test.and(this.pieces[3]);
		test.shiftNorthEast(this.context);
		test.and(this.pieces[3]);
		if (!test.isEmpty())
		{
			this.winner = this.mover;
			return;
		}

		test = this.pieces[3].deepCopy();
		test.shiftEast(this.context);
		test.and(this.pieces[3]);
		test.shiftEast(this.context);
		test.and(this.pieces[3]);
		if (!test.isEmpty())
		{
			this.winner = this.mover;
			return;
		}
	}

	//-------------------------------------------------------------------------

	@Override
	public List<Skin> skins()
	{
		List<Skin>	skins = super.skins();
		skins.add(new DiscSkin());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem>	results = super.drawables(resolver);

		for (int level = 1; level <= 3; ++level)
		{
			for (int cell = this.pieces[level].nextSetBit(0); cell >= 0; cell = this.pieces[level].nextSetBit(cell+1))
			{
				results.add(new DrawableItem(cell, DiscSkin.key(level)));
			}
		}

		return results;
	}

	//-------------------------------------------------------------------------

	@Override
	public void initHashes()
	{
		this.initHashes(7, this.topology.cellCount(), this.numPlayers + 1);
	}

	@Override
    protected void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        Random rng = HashGenerator.classRng(this.getClass());
        this.hashes = HashGenerator.hashArray2D(rng, pieceDim, boardDim);
        this.phashes = HashGenerator.hashArray1D(rng, playerDim);
        this.chashes = HashGenerator.hashArray1D(rng, playerDim + 2);
        this.offhashes = HashGenerator.hashArray2D(rng, pieceDim, 4);
    }

	@Override
	public int[] getOwnedPieceCounts()
	{
		int[] count = new int[numPlayers+1];
		// Pieces belong to no player, so every piece on the board is counted in slot 0 and the
		// player slots stay 0.
		count[0] = pieces[1].cardinality() + pieces[2].cardinality() + pieces[3].cardinality();
		return count;
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}

	//-------------------------------------------------------------------------
}
