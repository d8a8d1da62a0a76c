/*
 * Looper is a placement game in which black wins by closing a chain of black stones back onto its
 * starting cell with a non-zero net displacement, and white wins if the board fills first. While
 * nobody holds black, each turn places up to three black stones, counted in moveCount. At the
 * start of such a turn the mover may take black with TakeBlack, and after placing a stone may end
 * the turn with Skip. Once black is taken, applyActionForCell places the mover's colour, tests for
 * a loop through checkWinner and doLoopTest, and passes the turn.
 */
package game.cduncan.looper;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.world.topology.Topology;

import game.StrictPlacementGame2;

import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public class Looper extends StrictPlacementGame2
{
	/**
	 * Stone per cell: 0 is empty, 1 is white and 2 is black. Every stone placed before black is
	 * taken is 2.
	 */
	private int [] board;
	/**
	 * Player id that took black, or 0 while nobody has. blackPlayer^3 is then the white player.
	 */
	private int blackPlayer;
	/**
	 * Black stones placed so far in the current pre-black turn. Its key hashes[0][moveCount] is
	 * swapped in the hash whenever the count changes.
	 */
	private int moveCount;
	private Topology allAngles;
		
	public Looper()
	{
		super();
	}

	@Override
	public Looper deepCopy()
	{
		return new Looper(this);
	}
	
	public Looper(Looper that)
	{
		super(that);
		this.board = that.board.clone();
		this.blackPlayer = that.blackPlayer;
		this.moveCount = that.moveCount;
		this.allAngles = that.allAngles;
	}
	
	@Override
	public void init(Object resolver, Object spec) throws FactoryException
	{
		super.init(resolver,spec);
		board = new int[topology.cellCount()];
		blackPlayer = 0;
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		// The placements come from the base call into actions. While black is untaken, one option
		// is appended: TakeBlack at the start of a turn, Skip after at least one placement.
		super.generateActions();
		
		if (blackPlayer == 0)
			if (moveCount == 0)
				actions.add(new TakeBlack());
			else
				actions.add(new Skip());
		
		return actions;
	}
	
	@Override
	public int numActions()
	{
		int count = super.numActions();
		
		// Matches generateActions, which adds exactly one option while black is untaken.
		if (blackPlayer == 0)
			count++;
		
		return count;
	}
	
	@Override
	public void applyActionForCell(int cell)
	{
		// In the pre-black phase the stone is always black. The turn ends on the third placement,
		// as moveCount goes 0, 1, 2, 3.
		if (blackPlayer == 0)
		{
			board[cell] = 2;
			hash ^= hashes[2][cell];			
			
			hash ^= hashes[0][moveCount];
			moveCount++;
			hash ^= hashes[0][moveCount];

			if (moveCount >= 3)
				advancePlayer();
		}
		else
		{
			// Player blackPlayer places 2 and the other player places 1.
			int colour = blackPlayer == mover ? 2 : 1;
			board[cell] = colour;
			hash ^= hashes[colour][cell];
			checkWinner(cell);
			advancePlayer();
		}
		
		// A full board after black is taken goes to white: with blackPlayer 1, winner becomes 1^3
		// = 2.
		if (winner == 0 && blackPlayer != 0 && numEmpties() == 0)
			winner = blackPlayer^3;
	}

	private void checkWinner(int cell)
	{
		// A cell can only close a loop when it is black and has at least two black neighbours to
		// leave and re-enter by.
		if (board[cell] != 2 || countNeighbours(cell) < 2)
			return;
		
		// The start cell is left unmarked in visited, so the search can come back to it.
		if (doLoopTest(cell,cell,new BitSet(board.length),0,0))
			winner = blackPlayer;
	}
	
	// Follows black stones orthogonally, tracking the net displacement, until the start cell is reached again.
	private boolean doLoopTest(int target, int current, BitSet visited, int ew, int ns)
	{
		// Returning with zero displacement, as in the first call, does not count. A path that took
		// adj[1] five times and lands on the start returns true with ew = 5.
		if (current == target && (ew != 0 || ns != 0))
			return true;
		
		int adj[] = topology.adjacencies()[current];
			
		if (board[adj[0]] == 2 && !visited.get(adj[0]))
		{
			// Each branch gets its own copy of visited, so a cell is excluded only along the
			// current path.
			BitSet set = (BitSet)visited.clone();
			set.set(adj[0]);
			if (doLoopTest(target,adj[0],set,ew,ns+1))
				return true;
		}
		
		if (board[adj[1]] == 2 && !visited.get(adj[1]))
		{
			BitSet set = (BitSet)visited.clone();
			set.set(adj[1]);
			if (doLoopTest(target,adj[1],set,ew+1,ns))
				return true;
		}
		
		if (board[adj[2]] == 2 && !visited.get(adj[2]))
		{
			BitSet set = (BitSet)visited.clone();
			set.set(adj[2]);
			if (doLoopTest(target,adj[2],set,ew,ns-1))
				return true;
		}

		if (board[adj[3]] == 2 && !visited.get(adj[3]))
		{
			BitSet set = (BitSet)visited.clone();
			set.set(adj[3]);
			if (doLoopTest(target,adj[3],set,ew-1,ns))
				return true;
		}
		
		return false;
	}
	
	private int countNeighbours(int cell)
	{
		int count = 0;
		
		for (int ncell : topology.neighbours()[cell])
			if (board[ncell] == 2)
				count++;
		
		return count;
	}
	
	@Override
	public void specialMoveForIndex(int n)
	{
		if (moveCount == 0)
		{
			// Record who took black.
			blackPlayer = mover;
			hash ^= phashes[mover];
			
			// Early winner test along the first column and the first row.
			int rows = topology().dimensions()[1];
			// Row 0 is left out here because cell (0,0) is tried by the row loop at c = 0. Both
			// loops stop as soon as a winner is set.
			for (int r = rows-1; r > 0 && winner == 0; r--)
			{
				int cell = topology().calcCellId(0,r);
				checkWinner(cell);
			}

			int cols = topology().dimensions()[0];
			for (int c = 0; c < cols && winner == 0; c++)
			{
				int cell = topology().calcCellId(c,0);
				checkWinner(cell);
			}
			
			advancePlayer();
		}
		else
			advancePlayer();
	}
	
	@Override
	public void evaluate()
	{
		// Choose a random player to be black if nobody has taken black yet.
		if (blackPlayer == 0)
			blackPlayer = ThreadLocalRandom.current().nextInt(2)+1;
		
		moveCount = 0;
		
		super.evaluate();
	}
	
	@Override
	public void advancePlayer()
	{
		// The current count key is swapped for the count-zero key, so the next turn starts at
		// moveCount 0 with a matching hash.
		hash ^= hashes[0][moveCount];
		moveCount = 0;
		hash ^= hashes[0][moveCount];
		hash ^= phashes[0];
		super.advancePlayer();
	}
	
	@Override
	public String getPlayerName(int playerId)
	{
		// Colours are shown only once black is taken. Any other blackPlayer value falls back to
		// the AgentColour name.
		switch(blackPlayer)
		{
			case 0:
				return playerId == 1 ? "Player 1" : "Player 2";
			case 1:
				return playerId == 1 ? "Player 1 (Black)" : "Player 2 (White)"; 
			case 2:
				return playerId == 1 ? "Player 1 (White)" : "Player 2 (Black)";
		}
		
		return AgentColour.forIndex(playerId).displayName;
	}
	
	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}
	
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		
		for (int cell = 0; cell < topology.cellCount(); cell++)
			if (board[cell] != 0)
				drawables.add(new DrawableItem(cell,GoStoneSkin.key(board[cell])));
					
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts()
	{
		return countPieces(board);
	}
	
	@Override
	public void nullMove()
	{
		hash ^= hashes[0][moveCount];
		moveCount++;
		hash ^= hashes[0][moveCount];

		if (moveCount >= 3 || blackPlayer != 0)
			advancePlayer();

		// Before black is taken a null move counts toward stone placements in the turn, so three of
		// them end it; afterwards each one ends the turn.
		histCount++;
		
		// Clearing both forces the next generateActions to rebuild them for the new position.
		actions.clear();
		actionHashes = null;
	}
}
