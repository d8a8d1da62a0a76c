package game.back.larry;

import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.SwapSides;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/** Three plane Hex game */
public final class Hox extends BaseGame
{
	/** Names of the HOX planes */
	private static final String[]	PLANE_NAMES = new String[]{"H","O","X"};

	/** Winning walls */
	private IBitBoard2D[]	side1;
	/**
	 * Indexed by colour 1 or 2; index 0 is unused and null.
	 */
	private IBitBoard2D[]	side2;
	/** The three planes */
	private IBitBoard2D[]	planes;
	/** The board */
	private IBitBoard2D[]	board;
	/** Context for bit board ops */
	private Context2D		context;
	/** Last cell where a move was played */
	private int				lastCell;
	/** colour to move next */
	private int				colour;
	/** Plane the next move must be played in */
	private int				plane;
	/** Are swaps allowed? */
	private boolean			swapAllowed;
	/** Whether to use smart playouts */
	private boolean			smartPlayouts;
	/** Whether to allow two moves in a row */
	private boolean			twoMoves;

    /**
     * Construct game
     */
    public Hox()
    {
    	super();
    }

    /** {@inheritDoc} */
    @Override
    public final Hox deepCopy()
    {
        return new Hox(this);
    }

    /**
     * Construct copy
     * @param that item to copy
     */
    public Hox(final Hox that)
    {
    	super(that);
    	// Only the board is copied deeply; context, sides and planes are never changed after init,
    	// so copies share them.
    	this.board = new IBitBoard2D[that.board.length];
    	for (int who = 0; who < that.board.length; who++)
    	{
    		this.board[who] = that.board[who].deepCopy();
    	}
    	this.lastCell = that.lastCell;
    	this.colour = that.colour;
    	this.swapAllowed = that.swapAllowed;
    	this.smartPlayouts = that.smartPlayouts;
    	this.context = that.context;
    	this.side1 = that.side1;
    	this.side2 = that.side2;
    	this.planes = that.planes;
    	this.plane = that.plane;
    	this.twoMoves = that.twoMoves;
    }

    /** {@inheritDoc} */
  	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException
  	{
  		super.init(resolver,json);
  		this.context = new Context2D(topology.dimensions());
  		// Index 0 holds empty cells, 1 and 2 each colour's stones.
  		this.board = new IBitBoard2D[]{context.createBitBoard2D(), // EMPTY
  				                       context.createBitBoard2D(), // ONE
  				                       context.createBitBoard2D()};// TWO

  		this.side1 = new IBitBoard2D[]{null,context.createBitBoard2D(),
		              					  context.createBitBoard2D()};
  		this.side2 = new IBitBoard2D[]{null,context.createBitBoard2D(),
		              				      context.createBitBoard2D()};
  		this.planes = new IBitBoard2D[]{context.createBitBoard2D(),
  										context.createBitBoard2D(),
  										context.createBitBoard2D()};
  		// all cells on the board
  		board[0].flip(context);
  		// compute the two sides
  		final int COLS = topology.dimensions()[0];
  		final int ROWS = topology.dimensions()[1];
  		// Colour 2 joins the first and last rows, colour 1 the first and last columns.
  		for (int col = 0; col < COLS; col++)
  		{
  			side1[2].set(col);
  			side2[2].set(topology.cellCount() - 1 - col);
  		}
  		for (int row = 0; row < ROWS; row++)
  		{
  			final int cell = (row * COLS);
  			side1[1].set(cell);
  			side2[1].set(topology.cellCount() - 1 - cell);
  		}
  		// construct three planes
  		for (final int cell : topology.liveCells())
  		{
  			final int[] coords = topology.getCell(cell).gridPos;
  			// Assigns each cell to one of three planes by (2x + y) mod 3, e.g. (1,1) goes to plane
  			// 0.
  			final int p = (2 * coords[0] + coords[1]) % 3;
  			planes[p].set(cell);
  		}
  		// -1 means no move yet, which SwapSides then receives if swap is taken before any
  		// placement.
  		lastCell = -1;
  		// setup start
		colour = mover;
		// setup options
		swapAllowed = JSONUtilities.findBoolean(json,"swapAllowed",true);
		smartPlayouts = JSONUtilities.findBoolean(json,"smartPlayouts",true);
		twoMoves = JSONUtilities.findBoolean(json,"twoMoves",false);
	}

	/**
	 * Place a stone
	 * @param who to place
	 * @param cell play here
	 */
	private void setCell(final int who, final int cell)
	{
		board[who].set(cell);
		board[0].clear(cell);
		// Hash must change together with the bitboards so copies and undo stay consistent.
		hash ^= hashes[who][cell];
	}

	/** {@inheritDoc} */
	@Override
	public final List<ActionInstance> generateActions()
    {
    	// Cached list is reused until resetActions clears it after a move.
    	if (!actions.isEmpty()) return actions;
    	// otherwise
    	final IBitBoard2D valid = board[0].deepCopy();
    	valid.and(planes[plane]);
    	for (int cell = valid.nextSetBit(0); cell >= 0; cell = valid.nextSetBit(cell + 1))
    	{
    		actions.add(new Add(cell));
    	}
    	// Swap is only offered on the second turn, appended after all placements.
    	if ((histCount == 1) && swapAllowed) actions.add(new SwapSides(lastCell));
        return actions;
    }

	/** {@inheritDoc} */
	@Override
	public int numActions()
	{
    	final IBitBoard2D valid = board[0].deepCopy();
    	valid.and(planes[plane]);
        // Must count exactly what generateActions lists, because applyNthAction interprets n by
        // the same order.
        return ((histCount == 1) && swapAllowed) ? valid.cardinality()+1 : valid.cardinality();
	}

	 /** {@inheritDoc} */
    @Override
    public void applyNthAction(final int n)
    {
    	final long oldHash = hash;     // remember the old hash
    	final IBitBoard2D valid = board[0].deepCopy();
    	valid.and(planes[plane]);
        // the index after the last placement is the swap action
		if ((histCount == 1) && (n == valid.cardinality()))
		{
		    // Swap places no stone and does not advance the plane; only colour and hash change.
		    hash ^= phashes[0];  // swap sides
		    colour ^= 3;
		}
		else
		{
			// n indexes set bits in ascending cell order, matching generateActions.
			final int cell = valid.nthSetBit(n);
			setCell(colour, cell);
			lastCell = cell;
			// Planes rotate 0, 1, 2, 0 after every placement.
			plane = (plane >= 2) ? 0 : plane + 1;
		}
		// Checked before advancePlayer, so colour and mover are still the player who just moved.
		checkWinner();
		advancePlayer();
		histCount++;             // increment the hist
		lastHashDelta = oldHash ^ hash;  // remember the last hash change
		resetActions();
    }

    /** {@inheritDoc} */
    @Override
	protected void advancePlayer()
    {
    	// With twoMoves, odd histCount keeps the same player, so turns come in pairs.
    	if (twoMoves && (histCount & 1) != 0) return;
    	lastPlayer = mover;
		// Player hash is XORed out for the old colour and in for the new one.
		hash ^= phashes[colour];
		colour ^= 3;
		mover ^= 3;
		hash ^= phashes[colour];
	}

  	/** {@inheritDoc} Ignore indexed actions */
  	@Override
	public void applyActionOrIndex(final int n, final ActionInstance action)
  	{
  		applyNthAction(n);
  	}

  	/** {@inheritDoc} Act on indexed actions only */
  	@Override
	public final void applyAction(final ActionInstance ai)
  	{
  		// Moves must go by index because the placement index depends on the current plane.
  		throw new UnsupportedOperationException("use applyNthAction instead");
  	}

  	/**
  	 * Check for a win by the current colour and record the winner
  	 */
   	private void checkWinner()
   	{
   		// Grows the player's stones touching one wall through hex adjacency and tests whether they
   		// reach the other wall.
   		if (checkWinner(context, side1[colour], side2[colour], board[colour]))
		{
			winner = mover;
			hash ^= chashes[winner];
		}
   	}

   	/**
   	 * @param context bit board context
   	 * @param start starting cell set
   	 * @param end ending cell set
   	 * @param plane cell plane to check
   	 * @return true iff a path exists between start and end cell sets
   	 */
   	private static boolean checkWinner(final Context2D context,
			   						   final IBitBoard2D start,
			   						   final IBitBoard2D end,
			   						   final IBitBoard2D plane)
   	{
		final IBitBoard2D test = start.deepCopy();
		// Only the player's own stones on the starting wall seed the path.
		test.and(plane);
		BitBoard2DUtils.accreteHex(context, test, plane);
		return test.intersects(end);
   	}

    /** {@inheritDoc} */
    @Override
    public String getPlayerName(final int who)
    {
    	if (who == 1)
    		return "Player 1 (" + (isSwap() ? "White" : "Black") + ")";
    	else
    		return "Player 2 (" + (isSwap() ? "Black" : "White") + ")";
    }

    /** @return swap state */
    private boolean isSwap()
    {
    	// Colour differs from mover only after an odd number of swaps.
    	if (mover != colour) return true;
    	return false;
    }

    /** {@inheritDoc} */
    @Override
	public final List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

   	/** {@inheritDoc} */
	@Override
	public final List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables(resolver);
		for (int pidx = 0; pidx < 3; pidx++)
		{
			for (int cell = planes[pidx].nextSetBit(0); cell >= 0; cell = planes[pidx].nextSetBit(cell + 1))
			{
				drawText(drawables,(Drawer)resolver,PLANE_NAMES[pidx],cell,getExactColour(pidx));
			}
		}
        // draw pieces
		for(int col = 1; col <= 2; ++col)
		{
			for (int cell = board[col].nextSetBit(0); cell >= 0; cell = board[col].nextSetBit(cell + 1))
			{
				// Stones are drawn with the opposite colour's key, col ^ 3.
				drawables.add(new DrawableItem(cell,GoStoneSkin.key(col ^ 3)));
			}
		}
		return drawables;
	}

	/** {@inheritDoc} */
	@Override
	protected void drawText(final List<DrawableItem> result,
							final Drawer drawer,
							final String text,
							final int cell,
							final Color color)
	{
		final String key = text + '#' + color.getRGB();
		if (!drawer.containsKey(key))
		{
            // Text fills 90% of the cell; e.g. a 40-pixel cell gives 36.
            final int cellSize = (drawer.cellSize() * 9) / 10;
    		final BufferedImage biHi = FontUtilities.createTextImage(text,
	            												      1.00,
	            												      Color.WHITE,
	            												      cellSize,
	            												      cellSize);
    		// Shifted 2 pixels up-left for the highlight and down-right for the shadow, then the
    		// face on top.
    		drawer.add(key + ".hi",new ImageSet((-biHi.getWidth()/2) - 2,(-biHi.getHeight()/2) - 2,16, biHi));

    		final BufferedImage biLo = FontUtilities.createTextImage(text,
		      												          1.00,
		      												          Color.BLACK,
		      												          cellSize,
		      												          cellSize);
    		drawer.add(key + ".lo",new ImageSet((-biLo.getWidth()/2) + 2,(-biLo.getHeight()/2) + 2,16, biLo));

    		final BufferedImage biFace = FontUtilities.createTextImage(text,
    																   1.00,
    															       color,
    															       cellSize,
    															       cellSize);
    		drawer.add(key + ".f",new ImageSet(-biFace.getWidth()/2,-biFace.getHeight()/2,16, biFace));
		}
        result.add(new DrawableItem(cell,key + ".hi"));
        result.add(new DrawableItem(cell,key + ".lo"));
        result.add(new DrawableItem(cell,key + ".f"));
	}

	/** Get a distinct colour for an index */
	private static final Color getExactColour(final int index)
	{
		// Stepping by twice the golden ratio mod 1 spreads hues apart for indices 0, 1, 2.
		float hue = (float) (index * 2 * Definitions.PHI);
		hue %= 1;
		final int rgb = Color.HSBtoRGB(hue, 1.0f, 0.6f);
		return new Color(rgb);
	}

	/** {@inheritDoc} */
	@Override
	public int[] getOwnedPieceCounts()
	{
		final int[] is = new int[3];
		is[1] = this.board[1].cardinality();
		is[2] = this.board[2].cardinality();
		return is;
	}

	/** {@inheritDoc} */
	@Override
	public final void initHashes(final int pieceDim, final int boardDim,
			final int playerDim)
	{
		final Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r,pieceDim,boardDim);
		phashes = HashGenerator.hashArray1D(r,playerDim);
		// Two extra entries beyond playerDim, indexed by winner.
		chashes = HashGenerator.hashArray1D(r,playerDim+2);
	}

	 /** {@inheritDoc} */
    @Override
    public void nullMove()
    {
		// Passes the turn without a stone and without touching the plane or lastHashDelta.
		advancePlayer();
		histCount++;             // increment the hist
		resetActions();
    }
}
