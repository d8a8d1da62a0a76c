/*
 * Plays a placement game in which each player holds a stock of pieces in moveCount. On a normal
 * turn the mover places one piece, bides to pass and let the stock grow, or releases to place the
 * whole stock. Each placement pushes runs of pieces one step outward along every ray, and hash is
 * updated with every change to board, stock, side to move and turn type. Once no empty cell
 * remains, calcScores compares each player's best weighted group, dropping outer cells ring by
 * ring until one player leads.
 */
package game.ae.bide;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import world.piece.skin.DiscSkin;

public final class BideGame extends BaseGame
{

	private static final int PLAY = 1;
	private static final int RELEASE = 2;
	
	/**
	 * Pieces each player holds in hand; advancePlayer adds one for the new mover and every Add
	 * takes one away.
	 */
	private int [] moveCount;
	private int[] board;
	/**
	 * Player who chose release; RELEASE turns carry over through advancePlayer until play returns
	 * to this player.
	 */
	private int releasePlayer;
	private int turnType;
	/**
	 * Empty live cells left; the game is scored when this reaches 0, and it caps the stock at
	 * which Bide is offered.
	 */
	private int empties;
	/**
	 * Keyed by turnType; cthashes is keyed by player and stock size, so a stock must stay below
	 * the boardDim it was built with.
	 */
	private long[] tthashes;
	private long[][] cthashes;
	/**
	 * Length of each live cell's shortest ray; it is the cell's value in a group score and the
	 * ring threshold in calcScores.
	 */
	private int[] weights;
	
	public BideGame()
	{	
	}
		
	/**
	 * Deep copy of game
	 */
	@Override
	public final BideGame deepCopy()
	{
		return new BideGame(this);
	}
	
	/**
	 * Deep copy of game
	 */
	public BideGame(BideGame that)
	{
		super(that);

		// Board and stocks change during play and are cloned; the key tables and weights are only
		// assigned in init and initHashes, so copies share them.
		this.moveCount = that.moveCount.clone();
		this.board = that.board.clone();
		this.releasePlayer = that.releasePlayer;
		this.turnType = that.turnType;
		this.empties = that.empties;
		this.tthashes = that.tthashes;
		this.cthashes = that.cthashes;
		this.weights = that.weights;
	}
	
	/**
	 * New game from JSON
	 */
	@Override
	public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		
		moveCount = new int[numPlayers + 1];
		// Only the first player starts with a piece; the others get theirs from increment when
		// advancePlayer reaches them.
		moveCount[PLAYER_1] = 1;
		
		board = new int[topology.cellCount()];
		
		releasePlayer = -1;
		turnType = PLAY;
		
		empties = topology.liveCells().length;
		
		// weight of a cell is the length of its shortest ray
		weights = new int[topology.cellCount()];
		for (int cell: topology.liveCells())
		{
			int dist = Integer.MAX_VALUE;
			// A cell with an empty ray gets weight 0, which makes it the first to be dropped by
			// the ring filter in calcScores.
			for (int[] ray: topology.radials()[cell])
			{
				dist = Math.min(dist, ray.length);				
			}			
			weights[cell] = dist;
		}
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
		
		for (int cell: topology.liveCells())
		{
			if ( board[cell] == 0 )
			{
				actions.add(new Add(cell));
			}
		}
		
		// Bide and Release exist only on PLAY turns. Bide is withheld once the stock reaches the
		// empty count: 5 in hand with 5 empties offers only Add and Release.
		if ( turnType == PLAY )
		{
			if ( moveCount[mover] < empties )
			{
				actions.add(new BideAction());
			}
			if ( moveCount[mover] > 1 )
			{
				actions.add(new ReleaseAction());
			}
		}

		return actions;
	}

	/**
	 * Commit action to game state
	 */
	@Override
	public final void applyAction(ActionInstance ai)
	{
		// remove existing turn type
		hash ^= tthashes[turnType];

		if ( ai.idx() == Add.IDX )
		{
			// The piece comes out of the stock before it is placed. On a PLAY turn the turn then
			// passes, but on a RELEASE turn it passes only when the stock is empty, so 3 in hand
			// gives three Adds in a row.
			decrement();
			addPiece(ai.toCell(this));
			if ( turnType == PLAY || moveCount[mover] == 0 )
			{
				advancePlayer();
			}
		}
		else
		{
			switch(((Option)ai).choice())
			{
			case BideAction.OTYPE:
				advancePlayer();
				break;
			case ReleaseAction.OTYPE:
				// From here only Adds are offered, and advancePlayer keeps RELEASE for each next
				// player until releasePlayer moves again.
				turnType = RELEASE;
				releasePlayer = mover;
				hash ^= hashes[0][mover];
				break;
			case PlayAction.OTYPE:
				throw new IllegalStateException("Can't get here!");
			}
		}
		// add back new turn type
		hash ^= tthashes[turnType];
		
		if ( empties == 0 )
		{
			calcWinner();
		}
	}

	private void calcWinner()
	{
		int[][] scores = calcScores();
		winner = getWinner(scores);
	}

	private int[][] calcScores()
	{
		// Each row gets one entry per ring. Entry r is the player's largest group counting only
		// cells with weight at least r, and a group is worth the sum of its weights. For example,
		// connected cells weighing 0, 1 and 2 give 3 at ring 0, 3 at ring 1 and 2 at ring 2.
		int[][] counts = new int[numPlayers+1][0];
		
		BitSet visited = new BitSet(topology.cellCount());
		// Used as a breadth-first queue that is read at pos and filled at top; each cell is queued
		// at most once per ring, so cellCount slots suffice.
		int[] stack = new int[topology.cellCount()];
		
		int ring = 0;
		do
		{
			for (int who = PLAYER_1; who <= numPlayers; who++)
			{
				counts[who] = Arrays.copyOf(counts[who], counts[who].length + 1);
			}
			
			visited.clear();
			for (int start: topology.liveCells())
			{
				if ( !visited.get(start) && board[start] != 0 && weights[start] >= ring )
				{
					int sum = 0;
					int top = 0;
					
					int who = board[start];
					stack[top++] = start;
					visited.set(start);
				
					for (int pos = 0 ; pos < top ; pos++ )
					{
						int cell = stack[pos];
						sum += weights[cell];
						for (int ncell: topology.neighbours()[cell])
						{
							if ( !visited.get(ncell) && board[ncell] == who && weights[ncell] >= ring )
							{
								stack[top++] = ncell;
								visited.set(ncell);
							}
						}
					}
					
					counts[who][counts[who].length-1] = Math.max(counts[who][counts[who].length-1], sum);
				}
			}
			// Another ring is tried only while the newest entries give no winner, and the loop
			// stops after the ring equal to the weight of the cell at index cellCount/2.
			++ring;
		}
		while( getWinner(counts) == 0 && ring <= weights[topology.cellCount()/2]);

		return counts;
	}	
	
	/**
	 * Only the newest entry of each row counts. A strictly highest score wins, while a shared top
	 * score such as 6 and 6 gives NO_WINNER.
	 */
	private int getWinner(int[][] counts)
	{
		int best = 0;
		int bestVal = 0;
		int count = 0;
		for (int who = PLAYER_1; who <= numPlayers; who++)
		{
			// Use last count
			int score = counts[who][counts[who].length-1];
			if ( score > bestVal )
			{
				best = who;
				bestVal = score;
				count = 1;
			}
			else if (score == bestVal)
			{
				++count;
			}
		}
		if ( count == 1 )
		{
			return best;
		}

		return NO_WINNER;
	}

	private final void addPiece(int cell)
	{
		hash ^= hashes[mover][cell];
		board[cell] = mover;
		--empties;
		
		// A ray is pushed only if the cell next to the new piece is occupied, so the run moves
		// away from it.
		for (int[] ray: topology.radials()[cell])
		{
			if (ray.length > 0 && board[ray[0]] != 0)
			{
				shift(ray);
			}
		}	
	}
			
	// push the pieces along the ray outwards by one cell, up to the first gap
	private final void shift(int[] ray)
	{
		int[] vals = new int[ray.length];
		
		for (int i = 0; i < ray.length; i++)
		{
			vals[i] = board[ray[i]];
		}
		
		// A ray with no empty cell is left as it is, so pieces are never pushed off the board.
		int end = ray.length - 1;
		while (end >= 0 && vals[end] != 0)
		{
			--end;
		}
		
		if ( end < 0 )
		{
			return;
		}
		
		// The push stops at the first pair of adjacent empties, or else at the last empty cell:
		// X,0,Y,0,0 becomes 0,X,0,Y,0, and X,Y,0,Z becomes 0,X,Y,Z.
		for (int i = 0; i < ray.length - 1; i++)
		{
			if ( vals[i] == 0 && vals[i+1] == 0 )
			{
				end = i;
				break;
			}
		}
		
		// The cell at end is empty beforehand, so no piece is overwritten; each moved piece's key
		// is removed at its old cell here and added at its new cell below.
		for ( int i = 0 ; i < end ; i++ )
		{
			if ( vals[i] != 0 )
			{
				hash ^= hashes[vals[i]][ray[i]];
			}
			board[ray[i]] = 0;
		}
		
		for ( int i = 1 ; i <= end ; i++ )
		{
			if ( vals[i-1] != 0 )
			{
				hash ^= hashes[vals[i-1]][ray[i]];
			}
			board[ray[i]] = vals[i-1];
		}
	}
	
	@Override
	public void advancePlayer()
	{
		hash ^= phashes[mover];
		super.advancePlayer();
		hash ^= phashes[mover];
		
		increment();
		
		// A RELEASE turn ends only when play comes back to the player who released.
		if ( turnType != RELEASE || releasePlayer == mover )
		{
			turnType = PLAY;
		}
	}

	private void increment()
	{
		// The old count's key is swapped for the new count's key so that hash reflects the stock
		// size.
		hash ^= cthashes[mover][moveCount[mover]];
		moveCount[mover]++;
		hash ^= cthashes[mover][moveCount[mover]];
	}

	private void decrement()
	{
		hash ^= cthashes[mover][moveCount[mover]];
		moveCount[mover]--;
		hash ^= cthashes[mover][moveCount[mover]];
	}

	/**
	 * @return List of Skins supported by this game
	 */
	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new DiscSkin());
		return skins;
	}

	/**
	 * @return String describing the current state
	 */
	@Override
	public final String stateDescription()
	{
		StringBuilder sb = new StringBuilder();
		if ( winner != NO_WINNER )
		{
			sb.append(super.stateDescription());
		}
		else
		{
			sb.append(getOwnerName());
			switch(turnType)
			{
			case PLAY:
				sb.append(" to play one piece, or bide");
				if ( moveCount[mover] > 1 )
				{
					sb.append(", or release");
				}
				break;
			case RELEASE:
				sb.append(" to release all pieces");
				break;
			}
		}
		
		int[][] scores = calcScores();
		for (int who = PLAYER_1; who <= numPlayers; who++ )
		{
			sb.append("\n").append(getPlayerName(who)).append(" off=").append(moveCount[who]).append(", score=").append(Arrays.toString(scores[who]));
		}
		
		return sb.toString();
	}
	
	/**
	 * @return List of "drawable" items for the current state
	 */
	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int cell: topology.liveCells())
		{
			if ( board[cell] != 0 )
			{
				drawables.add(new DrawableItem(cell, DiscSkin.key(board[cell])));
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
		return super.countPieces(board);
	}

	/**
	 * Initialise the hashing arrays
	 */
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(this.getClass());
		hashes = HashGenerator.hashArray2D(r,  pieceDim, boardDim);
		cthashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r,  playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		tthashes = HashGenerator.hashArray1D(r, 5);
	}

	@Override
	public void nullMove()
	{
		// advancePlayer swaps the side-to-move key itself, which defaultNullMove would swap back.
		advancePlayer();
		histCount++;
		resetActions();
	}

}
