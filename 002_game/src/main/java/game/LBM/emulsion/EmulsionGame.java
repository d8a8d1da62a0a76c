/*
 * Runs a two-player swapping game on a bitboard grid. init fills the board as a checkerboard of
 * the two players, and generateActions lists every swap of a mover's piece with an adjacent enemy
 * piece that raises the mover's local value. applyAction performs the chosen swap and keeps the
 * XOR hash in step, so piece counts never change. A pass triggers scoring: calcScores splits each
 * player's pieces into islands counted by size, and calcWinner compares those counts. The board
 * array is indexed by player number 1 or 2, and mover ^ 3 gives the opponent.
 */
package game.LBM.emulsion;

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
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class EmulsionGame extends BaseGame
{

	//===================
	// Constructors
	//===================
	public EmulsionGame()
	{
	}

	@Override 
	public final EmulsionGame deepCopy()
	{
		return new EmulsionGame(this);
	}

	public EmulsionGame(EmulsionGame that)
	{
		super(that);
		// The Context2D is shared between copies, but each bitboard is deep-copied, so moves on
		// the copy leave this game's pieces unchanged.
		context = that.context;
		board = new IBitBoard2D[that.board.length];
		for(int i = 0; i < board.length; ++i)
		{
			board[i] = that.board[i].deepCopy();
		}
		altView = that.altView;
		cascadingSmallest = that.cascadingSmallest;
	}


	//==============
	// BaseGame inits
	//==============
	@Override 
	public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		context = new Context2D(topology.dimensions());
		// Index 0 is allocated but never set, so board[who] can be indexed directly by player
		// number.
		board = new IBitBoard2D[] { context.createBitBoard2D(), context.createBitBoard2D(), context.createBitBoard2D() };
	
		final int COLS = topology.dimensions()[0];
		final int ROWS = topology.dimensions()[1];
		int row, col;

		for(row = 0; row < ROWS; ++row)
		{
			for(col = 0; col < COLS; ++col)
			{
				final int cell = (row * COLS) + col;
				// Cells whose row and column have the same parity go to player 2 and the rest to
				// player 1, e.g. (0,0) is player 2 and (0,1) is player 1.
				final int who = ((row & 1) == (col & 1)) ? 2 : 1;
				board[who].set(cell);
			}
		}

		altView = JSONUtilities.findBoolean(json, "altView", false);
		cascadingSmallest = JSONUtilities.findBoolean(json, "cascadingSmallest", false);
	}

	@Override public String name()
	{
		return super.defaultName();
	}


//========================
// BaseGame implementation
//========================
	@Override public final List<ActionInstance> generateActions()
	{
		// If the list already holds actions it is returned untouched; it is only filled here when
		// empty.
		if(!actions.isEmpty())
		{
			return actions;
		}

		// Each block below shifts the mover's pieces one step, keeps those that land on enemies,
		// and shifts back, leaving the mover's cells that have an enemy neighbour in that
		// direction. The index passed to addSwaps is the adjacency slot for that direction, and
		// the odd slots are orthogonal.
		final IBitBoard2D friends = board[mover];
		final IBitBoard2D enemies = board[mover ^ 3];

		IBitBoard2D tempN = friends.deepCopy();
		tempN.shiftNorthWest(context);
		tempN.and(enemies);
		tempN.shiftSouthEast(context);
		addSwaps(tempN, 0);

		IBitBoard2D tempN1 = friends.deepCopy();
		tempN1.shiftNorth(context);
		tempN1.and(enemies);
		tempN1.shiftSouth(context);
		addSwaps(tempN1, 1);

		IBitBoard2D tempN2 = friends.deepCopy();
		tempN2.shiftNorthEast(context);
		tempN2.and(enemies);
		tempN2.shiftSouthWest(context);
		addSwaps(tempN2, 2);

		IBitBoard2D tempE = friends.deepCopy();
		tempE.shiftEast(context);
		tempE.and(enemies);
		tempE.shiftWest(context);
		addSwaps(tempE, 3);

		IBitBoard2D tempS = friends.deepCopy();
		tempS.shiftSouthEast(context);
		tempS.and(enemies);
		tempS.shiftNorthWest(context);
		addSwaps(tempS, 4);

		IBitBoard2D tempS1 = friends.deepCopy();
		tempS1.shiftSouth(context);
		tempS1.and(enemies);
		tempS1.shiftNorth(context);
		addSwaps(tempS1, 5);

		IBitBoard2D tempSW = friends.deepCopy();
		tempSW.shiftSouthWest(context);
		tempSW.and(enemies);
		tempSW.shiftNorthEast(context);
		addSwaps(tempSW, 6);

		IBitBoard2D tempW = friends.deepCopy();
		tempW.shiftWest(context);
		tempW.and(enemies);
		tempW.shiftEast(context);
		addSwaps(tempW, 7);

		// If no swap improves the value, the only action is a forced pass, which applyAction
		// scores.
		if(actions.isEmpty())
		{
			actions.add(new ForcedPass());
		}

		return actions;
	}


	/**
	 * Adds a Translate for each candidate cell whose swap would strictly raise the moving piece's
	 * value.
	 */
	private void addSwaps(IBitBoard2D cells, final int dirn)
	{
		int cell, ncell;
		double v, nv;

		for(cell = cells.nextSetBit(0); cell >= 0; cell = cells.nextSetBit(cell + 1))
		{
			// Relies on the adjacency table's direction order matching the shift used for this
			// dirn.
			ncell = topology.adjacencies()[cell][dirn];
			v = value(cell);
			// After an orthogonal step, the moving piece is itself an orthogonal neighbour of
			// ncell and is worth 2 there, so 2 is taken off; e.g. value(ncell)=6 after an east
			// move counts as 4.
			nv = value(ncell) - ((dirn & 1) == 0 ? 0 : 2);
			if(v < nv)
			{
				actions.add(new Translate(cell, ncell));
			}
		}
	}


	/**
	 * Scores a cell for the mover as 2 per orthogonal neighbour the mover owns plus an edge bonus;
	 * a corner with one such neighbour scores 2 + 2 = 4.
	 */
	private final double value(final int cell)
	{
		// A cell with eight neighbours is interior and adds 0, one with more than three is on an
		// edge and adds 1, and any other is a corner and adds 2.
		int boardEdges = topology.neighbours()[cell].length == 8 ? 0 : topology.neighbours()[cell].length > 3 ? 1 : 2;
		int score = 0;

		// Direction slots 1, 3, 5 and 7 are the orthogonal ones, and a negative adjacency means
		// off the board.
		for(int d = 1; d < 8; d += 2)
		{
			int ncell = topology.adjacencies()[cell][d];
			if(ncell >= 0 && board[mover].get(ncell))
			{
				++score;
			}
		}

		return((score * 2) + boardEdges);
	}


	@Override public final void applyAction(ActionInstance ai)
	{
		if(ai.isPass())
		{
			// calcWinner runs before advancePlayer, so mover is still the player who passed.
			calcWinner();
		}
		else
		{
			final int from = ai.fromCell(this);
			final int to = ai.toCell(this);
			// Each changed bit is XORed into the hash: the mover leaves from and takes to, and the
			// opponent leaves to and takes from.
			hash ^= hashes[mover][from];
			board[mover].clear(from);
			hash ^= hashes[mover][to];
			board[mover].set(to);
			hash ^= hashes[mover ^ 3][to];
			board[mover ^ 3].clear(to);
			hash ^= hashes[mover ^ 3][from];
			board[mover ^ 3].set(from);
		}
		// The player hash is toggled out before advancePlayer and back in after it, so the hash
		// tracks whose turn it is.
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
	}


	private final void calcWinner()
	{
		final int[][] groupScores = calcScores();

		// Compare island counts size by size until the players differ
		int diff = 0;
		// With cascadingSmallest, sizes are compared from 1 upward, and the player with fewer
		// islands at the first differing size wins. Otherwise sizes are compared from the largest
		// down, and more islands wins. E.g. by default, with player 1 at {5,3} and player 2 at
		// {5,2,1}, size 5 ties and size 3 gives 1 - 0, so player 1 wins.
		if(cascadingSmallest)
		{
			for(int i = 1; diff == 0 && i < groupScores[1].length; ++i)
			{
				diff = groupScores[2][i] - groupScores[1][i];
			}
		}
		else
		{
			for(int i = groupScores[1].length - 1; diff == 0 && i > 0; --i)
			{
				diff = groupScores[1][i] - groupScores[2][i];
			}
		}
		if(diff > 0)
		{
			winner = 1;
		}
		else if(diff < 0)
		{
			winner = 2;
		}
		else
		{
			winner = mover; // tie goes to the player who passed
		}
	}


	private final int[][] calcScores()
	{
		// There is one row per player plus row 0. Column i counts islands of size i, with room for
		// the largest island a player's fixed share of about half the cells can form.
		final int[][] gscores = new int[numPlayers + 1][topology.cellCount() / 2 + 3];

		for(int who = 1; who <= numPlayers; ++who)
		{
			IBitBoard2D cells = board[who].deepCopy();
			while(!cells.isEmpty())
			{
				final int cell = cells.nextSetBit(0);
				final IBitBoard2D island = context.createBitBoard2D(cell);
				// The island seeded at the lowest remaining cell is grown within this player's
				// remaining cells, then removed, so each cell is counted in only one island.
				BitBoard2DUtils.accreteSquareOrtho(context, island, cells);
				gscores[who][island.cardinality()] += 1;
				cells.andNot(island);
			}
		}

		return gscores;
	}


	@Override 
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new SquareCounterSkin());
		skins.add(new DiscSkin());
		return skins;
	}

	@Override 
	public final String stateDescription()
	{
		final int[][] scores = calcScores();
		StringBuilder sb = new StringBuilder();
		for(int who = 1; who <= numPlayers; ++who)
		{
			sb.append("\n");
			sb.append(getPlayerName(who)).append(": ");

			boolean first = true;
			// Sizes above 1 are listed largest first, one entry per island, followed by the
			// singleton count; sizes {3,2,2,1,1} give "3,2,2,2 x 1".
			for(int score = scores[1].length - 1; score > 1; --score)
			{
				for(int n = 0; n < scores[who][score]; ++n)
				{
					if(!first)
					{
						sb.append(",");
					}
					first = false;
					sb.append(score);
				}
			}

			if(!first)
			{
				sb.append(",");
			}
			sb.append(scores[who][1]).append(" x 1");
		}
		return super.stateDescription() + sb.toString();
	}

	@Override public String getPlayerName(int who)
	{
		return who == 1 ? "Black" : "White";
	}


	@Override public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		for(int cell : topology.liveCells())
		{
			for(int who = 1; who <= numPlayers; ++who)
			{
				if(board[who].get(cell))
				{
					// who ^ 3 picks the other key, so player 1's pieces use SquareCounterSkin
					// image 2 and player 2's use image 1.
					drawables.add(new DrawableItem(cell, SquareCounterSkin.key(who ^ 3)));
				}
			}
		}
		return drawables;
	}


	@Override public int[] getOwnedPieceCounts()
	{
		// Slot 0 stays 0, and slots 1 and 2 hold each player's piece count.
		int[] counts = new int[3];
		counts[1] = board[1].cardinality();
		counts[2] = board[2].cardinality();
		return counts;
	}

	//===============
	// BaseBoardGame
	//===============
	@Override 
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		Random r = HashGenerator.classRng(this.getClass());
		// Hash rows are indexed by player number, 1 or 2, out of five rows, each boardDim long.
		hashes = HashGenerator.hashArray2D(r, 5, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	@Override 
	public void nullMove()
	{
		defaultNullMove();
	}


	//=============
	// Attributes
	//=============
	private Context2D context;
	private IBitBoard2D[] board;

	/**
	 * Read from the "altView" JSON flag, which defaults to false.
	 */
	private boolean altView;
	/**
	 * Chooses the island comparison order in calcWinner; it comes from the "cascadingSmallest"
	 * JSON flag, which defaults to false.
	 */
	private boolean cascadingSmallest;
}
