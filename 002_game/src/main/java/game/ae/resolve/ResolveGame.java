/*
 * Runs a two-player connection game on bitboards, where each player tries to join their two
 * opposite edges with orthogonally connected stones. A move either places a stone on an empty cell
 * or exchanges one of the mover's stones with an orthogonally adjacent enemy stone that sits in a
 * crosscut. If the moved stone ends in a crosscut, lastPiece records it and the same player must
 * keep exchanging from it, with each vacated cell marked forbidden. This continues until no
 * crosscut remains or a ForcedPass hands the turn over. hash tracks stones, forbidden marks,
 * lastPiece and side to move.
 */
package game.ae.resolve;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Exchange;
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

import world.piece.skin.GoStoneSkin;

public final class ResolveGame extends BaseGame
{
	/**
	 * Rows of the hash table: L_LAST keys the lastPiece cell, and L_FORBIDDEN is also board slot
	 * 0, which holds forbidden marks instead of stones.
	 */
	private static final int L_LAST = 3;
	private static final int L_FORBIDDEN = 0;
	
	private Context2D context;
	/**
	 * Slots 1 and 2 hold each player's stones; mover ^ 3 maps 1 to 2 and 2 to 1 to give the
	 * opponent.
	 */
	private IBitBoard2D [] board;
	/**
	 * sides[who][0] and sides[who][1] are the two edges a player must join; only the PLAYER_1 and
	 * PLAYER_2 rows are filled.
	 */
	private IBitBoard2D [][] sides;
	/**
	 * Cell that the mover must keep swapping from, or -1 when the turn is free.
	 */
	private int lastPiece;
	
	public ResolveGame()
	{	
	}
		
	/**
	 * Deep copy of game
	 */
	@Override
	public final ResolveGame deepCopy()
	{
		return new ResolveGame(this);
	}
	
	/**
	 * Deep copy of game
	 */
	public ResolveGame(ResolveGame that)
	{
		super(that);
		
		// context and sides are only built in init and are shared by copies; the stone planes are
		// copied.
		this.context = that.context;
		this.board = new IBitBoard2D[that.board.length];
		for (int who = 0; who < board.length; who++)
		{
			this.board[who] = that.board[who].deepCopy();
		}
		
		this.lastPiece = that.lastPiece;
		this.sides = that.sides;
	}
	
	/**
	 * New game from JSON
	 */
	@Override
	public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		context = new Context2D(topology.dimensions());
		
		board = new IBitBoard2D[this.numPlayers + 1];
		for (int who = 0; who < board.length; who++)
		{
			board[who] = context.createBitBoard2D();
		}
		
		IBitBoard2D[][] newSides = new IBitBoard2D[3][];
		newSides[PLAYER_1] = new IBitBoard2D[] {context.createBitBoard2D(), context.createBitBoard2D()};
		newSides[PLAYER_2] = new IBitBoard2D[] {context.createBitBoard2D(), context.createBitBoard2D()};
		sides = newSides;
		
		// A missing neighbour in a direction puts the cell on that edge: directions 5 and 1 give
		// player 2's edges, and 7 and 3 give player 1's edges.
		for (int cell: topology.liveCells())
		{
			if ( topology.adjacencies()[cell][5] < 0 )
			{
				sides[PLAYER_2][0].set(cell);
			}
			if ( topology.adjacencies()[cell][1] < 0 )
			{
				sides[PLAYER_2][1].set(cell);
			}
			if ( topology.adjacencies()[cell][7] < 0 )
			{
				sides[PLAYER_1][0].set(cell);
			}
			if ( topology.adjacencies()[cell][3] < 0 )
			{
				sides[PLAYER_1][1].set(cell);
			}
		}
		
		lastPiece = -1;
	}
	/**
	 * @return list of legal actions
	 */
	@Override
	public final List<ActionInstance> generateActions()
	{
		// don't do this twice
		if ( !actions.isEmpty() )
		{
			return actions;
		}

		// Each set marks mover stones that can exchange in one orientation; test is their union,
		// so that every cell with at least one exchange is visited.
		IBitBoard2D testNW = crosscut(0, 3, 6, 3);
		IBitBoard2D testNE = crosscut(2, 7, 4, 7);
		IBitBoard2D testSE = crosscut(4, 7, 2, 7);
		IBitBoard2D testSW = crosscut(6, 3, 0, 3);
		
		IBitBoard2D test = testNW.deepCopy();
		test.or(testNE);
		test.or(testSE);
		test.or(testSW);
		
		// A pending swap limits the mover to exchanges from lastPiece into cells that are not
		// forbidden, with no placements. If no such exchange exists, ForcedPass is the only
		// action.
		if ( lastPiece >= 0 )
		{
			int[] adj = topology.adjacencies()[lastPiece];
			if ( (testNW.get(lastPiece) || testNE.get(lastPiece)) && !board[L_FORBIDDEN].get(adj[1]))
			{
				actions.add(new Exchange(lastPiece, adj[1]));
			}
			if ( (testNE.get(lastPiece) || testSE.get(lastPiece)) && !board[L_FORBIDDEN].get(adj[3]))
			{
				actions.add(new Exchange(lastPiece, adj[3]));
			}
			if ( (testSE.get(lastPiece) || testSW.get(lastPiece)) && !board[L_FORBIDDEN].get(adj[5]))
			{
				actions.add(new Exchange(lastPiece, adj[5]));
			}
			if ( (testSW.get(lastPiece) || testNW.get(lastPiece)) && !board[L_FORBIDDEN].get(adj[7]))
			{
				actions.add(new Exchange(lastPiece, adj[7]));
			}
			if ( actions.isEmpty() )
			{
				actions.add(new ForcedPass());
			}
			return actions;
		}
				
		for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell+1))
		{
			if ( testNW.get(cell) || testNE.get(cell) )
			{
				actions.add(new Exchange(cell, topology.adjacencies()[cell][1]));
			}
			if ( testNE.get(cell) || testSE.get(cell) )
			{
				actions.add(new Exchange(cell, topology.adjacencies()[cell][3]));
			}
			if ( testSE.get(cell) || testSW.get(cell) )
			{
				actions.add(new Exchange(cell, topology.adjacencies()[cell][5]));
			}
			if ( testSW.get(cell) || testNW.get(cell) )
			{
				actions.add(new Exchange(cell, topology.adjacencies()[cell][7]));
			}
		}
		
		IBitBoard2D empties = board[PLAYER_1].deepCopy();
		empties.or(board[PLAYER_2]);
		// Flipping within context turns the union of both players' stones into the set of empty
		// cells.
		empties.flip(context);
		
		for (int cell = empties.nextSetBit(0); cell >= 0; cell = empties.nextSetBit(cell + 1) )
		{
			actions.add(new Add(cell));
		}
		
		if ( actions.isEmpty() )
		{
			actions.add(new ForcedPass());
		}
		
		return actions;
	}
	
	// cells of the mover that form a crosscut pattern in the given direction
	private IBitBoard2D crosscut(int d1, int d2, int d3, int d4)
	{
		// The mask is shifted four times. It must overlap the mover's stones after the first shift
		// and the opponent's after the second and third, so a bit survives only where that chain
		// exists. The fourth shift places it on the exchange source.
		IBitBoard2D plane = board[mover].deepCopy();
		
		BitBoard2DUtils.squareAllShift(context, plane,  d1);
		plane.and(board[mover]);
		BitBoard2DUtils.squareAllShift(context, plane,  d2);
		plane.and(board[mover ^ 3]);		
		BitBoard2DUtils.squareAllShift(context, plane,  d3);
		plane.and(board[mover ^ 3]);		
		BitBoard2DUtils.squareAllShift(context, plane,  d4);
		
		return plane;
	}
	
	/**
	 * Commit action to game state
	 */
	@Override
	public final void applyAction(ActionInstance ai)
	{
		// The side-to-move and lastPiece keys are removed first and re-added for the final state
		// at the end, so every branch may change mover or lastPiece.
		hash ^= phashes[mover];
		if ( lastPiece >= 0 )
		{
			hash ^= hashes[L_LAST][lastPiece];
		}
		lastPiece = -1;
		
		int from = ai.fromCell(this);
		int to = ai.toCell(this);
		
		switch(ai.idx())
		{
		case Add.IDX:
			hash ^= hashes[mover][to];
			board[mover].set(to);
			checkWinner();
			// A stone that makes a crosscut keeps the turn with the same player, who must then
			// swap from it. Otherwise the forbidden marks are cleared and play passes.
			if ( isCrosscut(to) )
			{
				lastPiece = to;
			}
			else
			{
				clearForbidden();
				advancePlayer();
			}
			break;
		case Exchange.IDX:
			// Both cells swap colour: from becomes the opponent's and to becomes the mover's, with
			// both keys of each cell toggled.
			hash ^= hashes[mover][from];
			hash ^= hashes[mover ^ 3][from];
			board[mover].clear(from);
			board[mover ^ 3].set(from);

			hash ^= hashes[mover][to];
			hash ^= hashes[mover ^ 3][to];
			board[mover].set(to);
			board[mover ^ 3].clear(to);
			
			checkWinner();
			if ( isCrosscut(to) )
			{
				lastPiece = to;
				// Marking from as forbidden stops the next swap from undoing this one, since
				// exchanges into forbidden cells are not offered. The marks build up until the
				// chain ends.
				board[L_FORBIDDEN].set(from);
				hash ^= hashes[L_FORBIDDEN][from];
			}
			else
			{
				clearForbidden();
				advancePlayer();
			}

			break;
		case ForcedPass.IDX:
			winner = -1;
			hash ^= phashes[0];
			clearForbidden();
			advancePlayer();
			break;
		}
		
		if ( lastPiece >= 0 )
		{
			hash ^= hashes[L_LAST][lastPiece];
		}
		
		hash ^= phashes[mover];
	}

	private void clearForbidden()
	{
		// Each forbidden cell's key is removed before the plane is emptied, which keeps hash
		// consistent.
		for (int cell = board[L_FORBIDDEN].nextSetBit(0); cell >= 0; cell = board[L_FORBIDDEN].nextSetBit(cell + 1) )
		{
			hash ^= hashes[L_FORBIDDEN][cell];
		}
		board[L_FORBIDDEN].clear();
	}

	private void checkWinner()
	{
		// The mover is checked first, so if an exchange completes chains for both players, the
		// mover is the winner.
		checkWinner(mover);
		if (winner == NO_WINNER )
		{
			checkWinner(mover ^ 3);
		}
	}	
	
	private final void checkWinner(int who)
	{
		// Seeds from who's stones on the first edge and grows through who's stones; who wins if
		// the grown set reaches the second edge.
		IBitBoard2D test = sides[who][0].deepCopy();
		test.and(board[who]);
		BitBoard2DUtils.accreteSquareOrtho(context, test, board[who]);
		if ( test.intersects(sides[who][1]) )
		{
			winner = who;
		}
	}

	private boolean isCrosscut(int cell)
	{
		// Each check pairs a diagonal direction (0, 2, 4 or 6) with the two orthogonal directions
		// beside it, for example 0 with 1 and 7.
		int[] adj = topology.adjacencies()[cell];
		if ( isLegalSwap(adj, 0, 1, 7) )
		{
			return true;
		}
		if ( isLegalSwap(adj, 2, 1, 3) )
		{
			return true;
		}
		if ( isLegalSwap(adj, 4, 5, 3) )
		{
			return true;
		}
		if ( isLegalSwap(adj, 6, 5, 7) )
		{
			return true;
		}
		return false;
	}

	private final boolean isLegalSwap(int[] adj, int d1, int d2, int d3)
	{
		// A crosscut counts only if at least one of its two enemy stones is not forbidden. When
		// every target is forbidden, the swap chain ends.
		if (isFriend(adj, d1) && isEnemy(adj, d2) && isEnemy(adj, d3) && (!isForbidden(adj, d2) || !isForbidden(adj, d3)) )
		{
			return true;
		}
		return false;
	}

	private final boolean isForbidden(int[] adj, int dirn)
	{
		// A negative adjacency means no neighbour, which counts as neither forbidden, friend nor
		// enemy in these helpers.
		if ( adj[dirn] >= 0 && board[L_FORBIDDEN].get(adj[dirn]) )
		{
			return true;
		}
		return false;
	}
	
	private final boolean isFriend(int[] adj, int dirn)
	{
		if ( adj[dirn] >= 0 && board[mover].get(adj[dirn]) )
		{
			return true;
		}
		return false;
	}	
	
	private final boolean isEnemy(int[] adj, int dirn)
	{
		if ( adj[dirn] >= 0 && board[mover ^ 3].get(adj[dirn]) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * @return List of Skins supported by this game
	 */
	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	/**
	 * @return String describing the current state
	 */
	@Override
	public final String stateDescription()
	{
		if ( isTerminal() )
		{
			return super.stateDescription();
		}

		// While a swap is pending, the base description is replaced by a swap prompt.
		if ( lastPiece >= 0 )
		{
			return getOwnerName() + " to swap";
		}
		
		return super.stateDescription();
		
	}
	
	/**
	 * @return List of "drawable" items for the current state
	 */
	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int who = 1; who <= numPlayers; who++)
		{
			for (int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell+1))
			{
				drawables.add(new DrawableItem(cell, GoStoneSkin.key(who)));
			}
		}
		return drawables;
	}

	/**
	 * @return int[] containing count of owned pieces for each player 
	 */
	@Override
	public int[] getOwnedPieceCounts()
	{
		// Slot 0 counts forbidden marks, not stones.
		int[] counts = new int[board.length];
		for (int who = 0; who < board.length; who++)
		{
			if ( board[who] != null )
			{
				counts[who] = board[who].cardinality();
			}
		}
		return counts;
	}

	/**
	 * Initialise the hashing arrays
	 */
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(this.getClass());
		// One row beyond pieceDim is allocated; the rows are indexed by L_FORBIDDEN, player number
		// and L_LAST.
		hashes = HashGenerator.hashArray2D(r,  pieceDim + 1, boardDim);
		phashes = HashGenerator.hashArray1D(r,  playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}

}
