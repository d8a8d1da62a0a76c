package game.bertocchi.libraria;

import aiai.core.domain.SelfSortingDomain;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;

import game.StrictPlacementGame2;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

/**
 * Placement game scored over a 5x5 grid of shelf tiles, whose values are
 * laid out at random.
 */
public class Libraria extends StrictPlacementGame2 implements SelfSortingDomain
{
	private static final int		ROWS		= 5;
	private static final int		COLS		= 5;
	
	/**
	 * Owner of each cell: 0 empty, 1 or 2 a player; it doubles as the index into COUNTS and
	 * INFLUENCES.
	 */
	private int[]				board;
	/**
	 * Indexed [x][y]; the copy constructor shares this array, which is set only in init.
	 */
	private int[][]				tiles;
	private static final int[]	COUNTS = new int[] {0, 1, 1};
	private static final int[]	INFLUENCES = new int[] {0, -1, 1};
	
	//-------------------------------------------------------------------------
	
	public Libraria()
	{
		
	}
	
	public Libraria(final Libraria other)
	{
		super(other);
		board = other.board.clone();	// TODO reinit
		tiles = other.tiles;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public Libraria deepCopy()
	{
		return new Libraria(this);
	}

	@Override
	public void init(final Object resolver, final Object svg) throws FactoryException
	{
		super.init(resolver, svg);
		
		final int[] tilesValues = new int[] {-1, 0, 1, 2, 3};
		
		// Five copies of the five values give 25 entries, one per tile of the 5x5 grid.
		final int[] tilesList = new int[25];
		int[] values = tilesValues;
		int count = 0;
		
		for (int i = 0; i < ROWS; ++i)
			for (int v : values)
				tilesList[count++] = v;
		
		// Seeding from the game seed makes the same seed give the same tile layout.
		final Random r = new Random(seed);
		FastMaths.scramble(r, tilesList);
		
		// Copy the scrambled tiles into 'tiles'
		// TODO use a quilt for this
		tiles = new int[5][5];
		count = 0;
		for (int y = 0; y < 5; ++y) {
			for (int x = 0; x < 5; ++x)
				tiles[x][y] = tilesList[count++];
        }
		
		board = new int[topology.cellCount()];
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public void applyActionForCell(final int cell)
	{
		board[cell] = mover;	// TODO use hist count?
		// The mover is not advanced after the first placement, so whoever moves second places
		// twice in a row.
		if (histCount != 1)
			advancePlayer();
		// The game ends and is scored as soon as no empty cell is left.
		if (numEmpties() == 0)
			calcWinner();
	}

	/**
	 * Once all tiles have been committed, check to see if anyone won.
	 */
	private void calcWinner()
	{
		final int[] scores = calcScores(true);
		// Stays -1 on a tie.
		winner = -1;
		if (scores[1] > scores[2])
			winner = 1;
		if (scores[2] > scores[1])
			winner = 2;
	}
	
	/**
	 * Calculate each player's score, and return it.
	 * 
	 * If isEnd, then use ct = 4 since every cell is considered occupied
	 * to make the rules simpler.
	 * 
	 * @param isEnd whether every corner counts as occupied
	 * @return the scores, indexed by player
	 */
	private int[] calcScores(boolean isEnd)
	{
		final int[] scores = new int[numPlayers + 1];
		
		// For each tile, score it by the discs on its four corners
		for (int y=0; y<ROWS; ++y)
		{
			for (int x=0; x<COLS; ++x)
			{
				// Tile (x, y) has corner cells at x..x+1 and y..y+1, so the disc grid is one
				// larger than the tile grid each way; sum ranges from -4 (all green) to +4 (all
				// red).
				final int i = calcInfluence(y, x) + calcInfluence(y+1, x) + calcInfluence(y, x+1) + calcInfluence(y+1, x+1);
				// ct counts the occupied corners; tiles with fewer than 3 occupied corners never
				// score.
				final int ct = isEnd ? 4 : (ct(y, x) + ct(y+1, x) + ct(y, x+1) + ct(y+1, x+1));
				final int tv = tiles[x][y];
				
				switch (ct)
				{
				case 3:
					// No score change unless influence is +-3
					switch (i)
					{
					case -3:
						scores[1] += tv;
						break;
					case 3:
						scores[2] += tv;
						break;
					}
					break;
				case 4:
					switch (i)
					{
					case -4:
						// Full ownership of all four corners adds one to the size of the value,
						// e.g. 2 becomes 3 and -1 becomes -2.
						scores[1] += (tv < 0) ? (tv - 1) : (tv + 1);
						break;
					case 4:
						scores[2] += (tv < 0) ? (tv - 1) : (tv + 1);
						break;
					// With four occupied corners the side with the majority takes the plain value;
					// an influence of 0 scores nothing.
					case -1:
						// fall through
					case -2:
						// fall through
					case -3:
						scores[1] += tv;
						break;
					case 1:
						// fall through
					case 2:
						// fall through
					case 3:
						scores[2] += tv;
						break;
					}
					break;
				}
			}
		}
		
		return scores;
	}
	
	/**
	 * Calculate and return the influence at x, y, matching people to
	 * influences as follows:
	 * 
	 * 0:  none (so influence = 0)
	 * 1:  green (so influence = -1)
	 * 2:  red (so influence = 1)
	 */
	private int calcInfluence(final int y, final int x)
	{
		int owner = board[topology.calcCellId(x, y)];
		return INFLUENCES[owner];
	}
	
	/**
	 * Calculate and return the count at x, y, matching people to
	 * counts as follows:
	 * 
	 * 0:  none (so ct = 0)
	 * 1:  green (so ct = 1)
	 * 2:  red (so ct = 1)
	 */
	private int ct(final int y, final int x)
	{
		int owner = board[topology.calcCellId(x, y)];
		return COUNTS[owner];
	}
	
	//-------------------------------------------------------------------------
	// Drawing stuff
	//-------------------------------------------------------------------------

	@Override
	public String getPlayerName(int playerId)
	{
		// TODO resolve this sort of thing from the JSON file
		return playerId == 1 ? "Green" : "Red";
	}
	
	@Override
	public List<DrawableItem> drawables(Object obj)
	{
		final List<DrawableItem> drawables = super.drawables(obj);
		final Drawer r = (Drawer)obj;
		
		// First the tiles
		for (int y = 0; y < ROWS; ++y)
		{
			for (int x = 0; x < COLS; ++x)
				drawables.add(new DrawableItem(topology.calcCellId(x, y), ShelfTileSkin.key(tiles[x][y])));
        }
		
		// Then the discs
		for (int cell = 0; cell < board.length; ++cell)
			if (board[cell] != 0)
				drawables.add(new DrawableItem(cell, DiscSkin.key(board[cell])));
		
		// Then the scores
		final int[] scores = calcScores(false);
		
		for (int who = 1; who <= 2; who++)
		{
			// Scores are drawn as text images
			final String sval = (scores[who] >= 0 && scores[who] < 10) ? "0" + scores[who] : "" + scores[who];
			final String key = getPlayerName(who) + sval;
			
			// Text images are cached in the drawer by player name and value, so each one is
			// rendered only once.
			if (!r.containsKey(key))
			{
				final Color playerColour = (who == 1) ? Colours.GREEN.getColour() : Colours.RED.getColour();
				final int cellSize = r.cellSize();
				final BufferedImage textImage = FontUtilities.createTextImage(sval, 1.2, playerColour, cellSize, cellSize);
				r.add(key, new ImageSet(-(textImage.getWidth() / 2), -(textImage.getHeight() / 2), 16, textImage));
			}
			
			// And now to push it out; the score positions follow the board cells
			drawables.add(new DrawableItem(board.length + who - 1, key));
		}
		
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts()
	{
		final int[] count = new int[numPlayers + 1];
		for (int cell = 0; cell < board.length; ++cell)
			if (board[cell] != 0)
				++count[board[cell]];
		
		return count;
	}
	
	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new ShelfTileSkin());
		skins.add(new DiscSkin());
		
		return skins;
	}
	
	//-------------------------------------------------------------------------
	// AI stuff
	//-------------------------------------------------------------------------

	@Override
	public int compare(final int indexA, final int indexB)
	{
		// Copy the state of play, then move with both and compare the score this player
		// has on the board. Favour moves that obtain a higher score.
		// TODO randomise if need be
		final Libraria g1 = deepCopy();
		final Libraria g2 = deepCopy();
		
		g1.applyNthAction(indexA);
		g2.applyNthAction(indexB);
		
		int[] g1scores = g1.calcScores(false);
		int[] g2scores = g2.calcScores(false);
		
		int aScore = g1scores[mover];
		int bScore = g2scores[mover];
		
		// Positive when move B scores higher for the mover, so sorting puts the better move first.
		return bScore - aScore;
	}
}
