package game.st.underdog;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

@SuppressWarnings("unused")
public final class UnderdogGame extends BaseGame
{
	private int [] board;
	private int [][] scores;
	private int [] counts;
	private long [][][] shashes;

	public UnderdogGame()	{
		super();	
	}

	@Override
	public final UnderdogGame deepCopy() 
	{
		return new UnderdogGame(this);
	}
	
	public UnderdogGame(UnderdogGame that) 
	{
		super(that);
		this.board = that.board.clone();
		this.counts = that.counts.clone();
		
		// Row 0 of scores is left null, because player indices start at 1.
		this.scores = new int[that.scores.length][];
		for(int who = 1; who<=numPlayers; who++)
			this.scores[who] = that.scores[who].clone();
		
		// The score hash table is shared between copies, because it is only read after initHashes.
		this.shashes = that.shashes;
	}

	@SuppressWarnings("boxing")
	@Override
	public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		board = new int[topology.cellCount()];
		scores = new int[numPlayers+1][numPlayers+1];
		counts = new int[numPlayers+1];
		
		// pieces are distributed at random, but division is made
		// an even as possible.
		int[] cells = topology.liveCells().clone();
		FastMaths.scramble(new Random(seed), cells);
		int max = (cells.length / numPlayers) * numPlayers;
		
		for(int cell : cells)
		{
			// Counting max down from a multiple of numPlayers deals owners round-robin. With 3
			// players and 10 cells, max starts at 9, so owners run 3,2,1,3,2,1,3,2,1, and once
			// max reaches 0 each later cell gets 0, left empty. Leftover cells therefore stay unowned.
			int who = max > 0 ? (--max % numPlayers) + 1 : 0;

			board[cell] = who;
			hash ^= hashes[who][cell];
			counts[who]++;
		}
	}
	

	@Override
	public final List<ActionInstance> generateActions()
	{
		if(!actions.isEmpty())
			return actions;

		for (int cell : topology.liveCells()) 
		{
			if (board[cell] != mover)
				continue;

			for (int ncell : topology.neighbours()[cell]) 
			{
				if (board[ncell] == 0 || board[ncell] == mover)
					continue;
				
				actions.add(new Translate(cell, ncell));
			}
		}

		if (actions.isEmpty()) {
			actions.add(new ForcedPass());
		}

		return actions;
	}



	@Override
	public final void applyAction(ActionInstance ai)
	{
		if (!ai.isPass()) 
		{
			int from = ai.fromCell(this);
			int to = ai.toCell(this);
			int enemy = board[to];

			hash ^= hashes[mover][from];
			board[from] = 0;
			hash ^= hashes[enemy][to];
			board[to] = mover;
			hash ^= hashes[mover][to];
			counts[enemy]--;
			// The score hash table is indexed by the current capture count, so the old count must
			// be XORed out before the increment and the new one XORed in after. The third
			// dimension is sized boardDim/numPlayers+1, which holds every count up to the most
			// pieces one enemy can own.
			hash ^= shashes[mover][enemy][scores[mover][enemy]]; //We update the old score in the hash
			scores[mover][enemy]++; //The point we get from taking the piece against the enemy
			hash ^= shashes[mover][enemy][scores[mover][enemy]]; //We update the new amount of points

			//update mover since we took an enemy's piece
			
			// Update the mover
			int minPieces = Integer.MAX_VALUE;
			int minPlayer = -1;
			int minPlayerCt = 0;
			
			// A tie at the minimum resets minPlayer to -1 and raises minPlayerCt, so only a unique
			// fewest-pieces player can take the turn.
			for(int who=1; who<=numPlayers; who++)
			{
				if(counts[who] < minPieces)
				{
					minPieces = counts[who];
					minPlayer = who;
					minPlayerCt = 1;
				}
				else
				if (counts[who] == minPieces)
				{
					minPlayer = -1;
					minPlayerCt++;
				}
			}
			
			// If there is a clear minimum number of pieces then that player is next.
			if (minPlayerCt == 1)
			{
				hash ^= phashes[mover];
				lastPlayer = mover;
				mover = minPlayer;
				hash ^= phashes[mover];
			}
			// A capture returns here without the pass bookkeeping below, so the pass hash key is
			// only touched when a pass is applied.
			return;
			
		}
		else
		// pass
		{
			// Any pass ends the game here, through calcWinner with apply set.
			hash ^= chashes[0];
			calcWinner(true);
		}
	}

	@SuppressWarnings({ "boxing", "unused" })
	private int [] calcWinner(boolean apply)
	{
		int[] totals = counts.clone();
		int max = 0;
		int maxPlayer = -1;
		int maxCount = 0;

		// A player's total is their remaining piece count multiplied by each nonzero capture
		// tally. For example, 5 pieces with 2 and 3 captures from two enemies gives 5*2*3 = 30.
		// Players with no captures are never compared, so they cannot win.
		for(int who=1; who<=numPlayers; who++)	//scores[a][b] = amount of b's pieces that a took,
		{
			boolean captured = false;
			for(int enemy=1; enemy<=numPlayers; enemy++)
				if (who!=enemy && scores[who][enemy] > 0)
				{
					totals[who] *= scores[who][enemy];
					captured = true;
				}
			// The maximum is compared only after each player's final total, so partial
			// products take no part in the tie tracking.
			if (captured)
				{
					if (totals[who] > max)
					{
						max = totals[who];
						maxPlayer = who;
						maxCount = 1;
					}
					else 
					if (totals[who] == max)
					{
						maxPlayer = -1;
						maxCount++;
					}
				}
		}
		
		if(apply)
		{
			if(maxCount==1)
				winner = maxPlayer;
			else winner = -1;
		}
		
		return totals;
	}

	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}
		
	@SuppressWarnings("boxing")
	@Override
	public final String stateDescription()
	{
		int [] totals = calcWinner(false);
		
		StringBuilder sb = new StringBuilder();
		sb.append(super.stateDescription());
		sb.append("\n");
		
		for(int who=1; who<=numPlayers; who++)
		{
			sb.append(getPlayerName(who)).append(": ").append(totals[who]);
			sb.append(" (").append(counts[who]).append(getPlayerName(who).charAt(0));

			for(int other = 1; other <=numPlayers; other++)
				if (scores[who][other] > 0)
					sb.append("x").append(scores[who][other]).append(getPlayerName(other).charAt(0));

			sb.append(")\n");
		}

		return sb.toString();
	}

	@SuppressWarnings("boxing")
	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		
		for (int cell : topology.liveCells()) 
			if (board[cell] != 0) 
				drawables.add(new DrawableItem(cell, GoStoneSkin.key(board[cell]))); 

		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}
		
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r,pieceDim,boardDim);
		phashes = HashGenerator.hashArray1D(r,playerDim);
		chashes = HashGenerator.hashArray1D(r,playerDim+2);
		shashes = HashGenerator.hashArray3D(r,playerDim+1,playerDim+1,boardDim/numPlayers+1);
	}

	@Override
	public void nullMove()
	{}
}
