/*
 * Plays a nine-by-nine tic-tac-toe made of nine three-by-three grids, where each move sends the
 * next player to the grid matching the move's position inside its own grid. init builds lookup
 * tables (cell to grid, grid to cells, winning lines through each cell) that copies share, while
 * the bitboards, grid results and nextGrid hold the per-position state. generateActions lists
 * empty cells in the target grid; applyAction places a stone, then checkGridWinner settles that
 * grid, checkWinner the big board, and setNextGrid picks the next target. The hash is updated
 * incrementally by XORing piece, player and target-grid keys.
 */
package game.misc.ttt10;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

public final class TicTacToeTimesTen extends BaseGame
{
	/**
	 * Value of nextGrid meaning any open grid may be played; it indexes gridToCell[9], which holds
	 * every live cell, and nextHashes[9].
	 */
	private static final int FREE_PLAY = 9;
	/**
	 * For each big-board grid, the triples of grids forming a line through it, starting with that
	 * grid: corners have three, edges two, the centre four.
	 */
	private static final int[][][] META_LINES =
	{
		{ { 0, 1, 2 }, { 0, 3, 6 }, { 0, 4, 8 } },
		{ { 1, 0, 2 }, { 1, 4, 7 } },
		{ { 2, 0, 1 }, { 2, 5, 8 }, { 2, 4, 6 } },
		{ { 3, 4, 5 }, { 3, 0, 6 } },
		{ { 4, 3, 5 }, { 4, 1, 7 }, { 4, 2, 6 }, { 4, 0, 8 } },
		{ { 5, 4, 3 }, { 5, 2, 8 } },
		{ { 6, 7, 8 }, { 6, 3, 0 }, { 6, 4, 2 } },
		{ { 7, 6, 8 }, { 7, 4, 1 } },
		{ { 8, 7, 6 }, { 8, 5, 2 }, { 8, 4, 0 } }
	};
	
	//-------------------------------------------------------------------------
	
	private Context2D context;
	/**
	 * Index 0 marks empty cells; index p holds player p's stones.
	 */
	private IBitBoard2D[] board;
	/**
	 * Per grid: 0 while open, the player number once won, -1 when full without a line.
	 */
	private int[] gridWinners;
	private int nextGrid;
	
	/**
	 * Built once in init: cellToGrid maps a cell to its grid 0..8, gridToCell lists each grid's
	 * cells plus all live cells at index 9, and linesPerCell holds the in-grid lines through each
	 * cell.
	 */
	private int[] cellToGrid;
	private int[][] gridToCell;
	private IBitBoard2D[][] linesPerCell;
	
	/**
	 * One key per nextGrid value 0..9, XORed out and in as the target grid changes.
	 */
	private long[] nextHashes;
	
	//-------------------------------------------------------------------------
	
	public TicTacToeTimesTen()
	{
	}

	@Override
	public TicTacToeTimesTen deepCopy()
	{
		return new TicTacToeTimesTen(this);
	}
	
	public TicTacToeTimesTen(final TicTacToeTimesTen other)
	{
		super(other);
		
		context = other.context;
		board = new IBitBoard2D[other.board.length];
		for (int i = 0; i < board.length; i++)
		{
			// Null board slots stay null in the copy.
			if (other.board[i] != null)
			{
				board[i] = other.board[i].deepCopy();
			}
		}
		gridWinners = other.gridWinners.clone();
		
		nextGrid = other.nextGrid;
		
		// The following are immutable arrays, assigning is sufficient
		cellToGrid	  = other.cellToGrid;
		gridToCell	  = other.gridToCell;
		linesPerCell  = other.linesPerCell;
		nextHashes    = other.nextHashes;
	}

	@Override
	public void init(final Object resolver, final Object jsonObject) throws FactoryException
	{
		super.init(resolver, jsonObject);
		
		context = new Context2D(topology.dimensions());
		board = new IBitBoard2D[numPlayers + 1];
		for (int i = 0; i < board.length; i++)
		{
			board[i] = context.createBitBoard2D();
		}
		
		gridWinners = new int[9];
		
		cellToGrid   = new int[81];
		gridToCell   = new int[10][0];
		linesPerCell = new IBitBoard2D[81][0];
		
		// Each cell index c + 9r is split into its grid and its in-grid position; e.g. cell 40 has
		// c=4, r=4, so grid 4 and position 4.
		for (final int cell : topology.liveCells())
		{
			board[0].set(cell);
			
			final int c = cell % 9;
			final int r = cell / 9;
			
			final int mc = c / 3;	
			final int mr = r / 3;
			
			final int metaCell = mc + (3 * mr);
			
			cellToGrid[cell] = metaCell;
			// Grows the grid's cell list by one slot to append this cell.
			gridToCell[metaCell] = Arrays.copyOf(gridToCell[metaCell], gridToCell[metaCell].length + 1);
			gridToCell[metaCell][gridToCell[metaCell].length - 1] = cell;
			
			final int x = c % 3;
			final int y = r % 3;
			
			final int relCell = x + (3 * y);
			
			// Offsets stay inside the cell's own grid because each case knows where it sits: 1
			// steps along a row, 9 along a column, 10 and 8 along the two diagonals. For cell 40
			// (position 4) the lines are 39-41, 31-49, 30-50 and 32-48.
			switch (relCell)
			{
			case 0:
				addLine(cell, cell + 1, cell + 2);
				addLine(cell, cell + 9, cell + 18);
				addLine(cell, cell + 10, cell + 20);
				break;
			case 1:
				addLine(cell, cell - 1, cell + 1);
				addLine(cell, cell + 9, cell + 18);
				break;
			case 2:
				addLine(cell, cell - 1, cell - 2);
				addLine(cell, cell + 9, cell + 18);
				addLine(cell, cell + 8, cell + 16);
				break;
			case 3:
				addLine(cell, cell + 1, cell + 2);
				addLine(cell, cell + 9, cell - 9);
				break;
			case 4:
				addLine(cell, cell - 1, cell + 1);
				addLine(cell, cell + 9, cell - 9);
				addLine(cell, cell - 10, cell + 10);
				addLine(cell, cell + 8, cell - 8);
				break;
			case 5:
				addLine(cell, cell -1, cell - 2);
				addLine(cell, cell + 9, cell - 9);
				break;
			case 6:
				addLine(cell, cell + 1, cell + 2);
				addLine(cell, cell - 9, cell - 18);
				addLine(cell, cell - 8, cell - 16);
				break;
			case 7:
				addLine(cell, cell - 1, cell + 1);
				addLine(cell, cell - 9, cell - 18);
				break;
			case 8:
				addLine(cell, cell - 1, cell - 2);
				addLine(cell, cell - 9, cell - 18);
				addLine(cell, cell - 10, cell - 20);
				break;
			}
		}
		
		// Free play draws from every live cell; generateActions then drops those in decided grids.
		gridToCell[9] = topology.liveCells();
		
		nextGrid = FREE_PLAY;
	}
	
	/**
	 * Appends the three-cell line to the first cell's list only, so checkGridWinner tests just the
	 * lines through the cell that was played.
	 */
	private void addLine(final int cell, final int cell2, final int cell3)
	{
		final IBitBoard2D line = context.createBitBoard2D();
		line.set(cell);
		line.set(cell2);
		line.set(cell3);
		
		final int pos = linesPerCell[cell].length;
		linesPerCell[cell] = Arrays.copyOf(linesPerCell[cell], pos + 1);
		linesPerCell[cell][pos] = line;
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		// Reuses the list already built for this position.
		if (!actions.isEmpty()) return actions;
		
		// A specific target grid is always open, as setNextGrid redirects decided ones to free
		// play; the grid check matters under free play, where decided grids must be skipped.
		for (final int cell : gridToCell[nextGrid])
		{
			if 
			(
				board[0].get(cell) 
				&& 
				gridWinners[cellToGrid[cell]] == 0
			)
			{
				actions.add(new Add(cell));
			}
		}
		
		// Reached when no open grid has an empty cell, so a forced pass is the only action.
		if (actions.isEmpty())
		{
			actions.add(new ForcedPass());
		}
		
		return actions;
	}

	@Override
	public void applyAction(final ActionInstance ai)
	{
		if (ai.isPass()) // Pass
		{
			// You cannot pass by choice, but a forced pass ends the game as a draw
			// when no legal move is left
			winner = -1;
			
			hash ^= phashes[0];
		}
		else
		{
			// The stone moves from the empty board to the mover's board and its key is XORed in.
			final int to = ai.toCell(this);
	        
	        board[mover].set(to);
			board[0].clear(to);
			
			hash ^= hashes[mover][to];
			
			// Did we win this grid, and with it possibly the game?
			checkGridWinner(to);
			
			// Runs after checkGridWinner so that if this move just decided the target grid, the
			// next player gets free play.
			setNextGrid(to);
			
			//-----------------------------------------------------------------
			
			// Update the game state as normal
			hash ^= phashes[mover];
			// The player key is XORed out before and in after advancePlayer so the hash tracks
			// whose turn it is.
			advancePlayer();
			hash ^= phashes[mover];
		}
	}
	
	/**
	 * Only lines through the new stone are tested, since a line without it would already have been
	 * found earlier. A win records the mover and checks the big board; otherwise a grid with no
	 * empty cell is marked drawn.
	 */
	private void checkGridWinner(final int to)
	{
		final int metaCell = cellToGrid[to];
		
		for (final IBitBoard2D winLine : linesPerCell[to])
		{
			if (board[mover].contains(winLine))
			{
				gridWinners[metaCell] = mover;
				checkWinner(metaCell);
				return;
			}
		}
		
		for (final int cell : gridToCell[metaCell])
		{
			if (board[0].get(cell))
			{
				return;
			}
		}
		
		// We have a draw in this grid
		gridWinners[metaCell] = -1;
	}
	
	/**
	 * Tests only big-board lines through the grid just won; a drawn grid (-1) never matches a
	 * player.
	 */
	private void checkWinner(final int metaCell)
	{
		for (final int[] metaLine : META_LINES[metaCell])
		{
			if 
			(
				gridWinners[metaLine[0]] == mover
				&&
				gridWinners[metaLine[1]] == mover
				&&
				gridWinners[metaLine[2]] == mover
			)
			{
				winner = mover;
				return;
			}
		}
	}
	
	/**
	 * We have played a move in some grid.
	 * 
	 * The next move must be played in the grid whose position on the big board
	 * matches the relative position of "to" within its own grid.
	 * 
	 * @param to The cell that was just played.
	 */
	private void setNextGrid(final int to)
	{
		// Position of "to" within its own 3x3 grid
		final int metaCell = cellRelPos(to);
		
		// Removes the old target's key here and adds the new one at the end, keeping the hash in
		// step with nextGrid.
		hash ^= nextHashes[nextGrid];
		
		nextGrid = metaCell;

		if (gridWinners[nextGrid] != 0)
		{
			// The grid we want to play in was already decided, so we can actually play
			// in any grid we prefer, so we interpret the FREE_PLAY=9
			nextGrid = FREE_PLAY;
		}
		hash ^= nextHashes[nextGrid];
	}
	
	/**
	 * Example: cell 23 has c=5, r=2, so x=2, y=2 and position 8, sending play to grid 8.
	 */
	private static final int cellRelPos(final int to)
	{
		final int c = to % 9;
		final int r = to / 9;
		
		// Make (c,r) relative under modulo 3
		final int x = c % 3;
		final int y = r % 3;
		
		return x + (3 * y);
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		skins.add(new SquareSkin());
		return skins;
	}
	
	@Override
	public List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables(resolver);
		
		for (int grid = 0; grid < 9; grid++)
		{
			// Shade the decided grids
			if (gridWinners[grid] != 0)
			{
				for (int cell : gridToCell[grid])
				{
					// A drawn grid gives -1, clamped to key 0 so it gets its own shade.
					drawables.add(new DrawableItem(cell, SquareSkin.key(Math.max(gridWinners[grid], 0))));
				}
			}
			
			for (int cell : gridToCell[grid])
			{
				// Only players 1 and 2 are drawn as stones.
				if (board[1].get(cell))
				{
					drawables.add(new DrawableItem(cell, GoStoneSkin.key(1)));
				}
				if (board[2].get(cell))
				{
					drawables.add(new DrawableItem(cell, GoStoneSkin.key(2)));
				}
			}
		}
	
		return drawables;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public int[] getOwnedPieceCounts()
	{
		// Slot 0 counts empty cells, the others each player's stones.
		final int[] counts = new int[board.length];
		
		for (int i = 0; i < board.length; ++i)
		{
			if (board[i] != null)
			{
				counts[i] = board[i].cardinality();
			}
		}

		return counts;
	}
	
	@Override
	public void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		final Random rng = HashGenerator.classRng(getClass());
	
		hashes = HashGenerator.hashArray2D(rng, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(rng, playerDim);
		chashes = HashGenerator.hashArray1D(rng, playerDim + 2);
		// Ten keys, one per nextGrid value including FREE_PLAY.
		nextHashes = HashGenerator.hashArray1D(rng, 10);
	}
	
	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}
