/*
 * Implements a two-player connection game on GroupGame's board and cell groups: player 1 links the
 * N and S regions, and player 2 the E and W regions. If any empty cell would complete a flanked
 * pattern (isWeakPair), move generation allows only such cells. A swap is offered on turn 1. Each
 * placement merges groups, then checkCrosscuts removes the mover's other pieces caught in an
 * opponent crosscut, and only then does checkWin look for a connection.
 */
package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.SwapSides;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.GroupGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

/**
 * Connection game in which a player wins by joining their two opposite sides with one group.
 * After each move, the mover's pieces caught in a crosscut are removed.
 * The second player may swap sides after the first move.
 */

public class Rhode extends GroupGame
{
	/**
	 * The swap on turn 1 flips the piece at this cell.
	 */
	private int lastPiece;
	
    /**
     * For an even direction d, L[d] and R[d] are the adjacency indices one step either side of it,
     * wrapping so that L[0] is 7. Only even d are looked up.
     */
    private static final int[] L, R;
    static {
	    	L = new int[8];
	    	L[0] = 7;
	    	for (int i=2; i<8; i++)
	    		L[i] = i - 1;
	    	R = new int[8];
	    	for (int i=0; i<7; i++)
	    		R[i] = i + 1;
	    }
    
    public Rhode() {}
    
	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		lastPiece = -1;
	}

	public Rhode(Rhode target)	
	{
		super(target);
		this.lastPiece = target.lastPiece;
	}
	
	/**
	 * The list is cleared at the first weak-pair cell, so it then holds only weak-pair cells; with
	 * none, every empty cell is offered. On turn 1 the swap is added either way.
	 */
	@Override
	public List<ActionInstance> generateActions() 
	{	
		if (actions.size() > 0)
			return actions;

		boolean hasWeakPairs = false;
		
		for (int cell = 0; cell < board.length; ++cell)
			if (board[cell] == 0)
			{
				boolean isWeakPair = isWeakPair(cell);
				if (isWeakPair)
				{
					if (! hasWeakPairs)
					{
						hasWeakPairs = true;
						actions.clear(); // only allow weak pairs if have any
					}
					actions.add(new Add(hashes[mover][cell], cell));
				}
				else if (! hasWeakPairs)
					actions.add(new Add(hashes[mover][cell], cell));
			}

		if (histCount == 1)
		{
			// Replaces the mover's key at lastPiece with the other player's; mover^3 maps 1 to 2
			// and 2 to 1.
			long swapHash = hashes[mover][lastPiece] ^ hashes[mover^3][lastPiece];
			actions.add(new SwapSides(swapHash, lastPiece));
		}
	
		return actions;
	}

	/**
	 * @return true iff, in some direction, this cell has a non-own neighbour flanked on both sides by own pieces
	 */
	boolean isWeakPair(int cell)
	{
		int[] ncells = topology.adjacencies()[cell];
		
		for (int d = 0; d < 8; d += 2)
		{
			int ncell = ncells[d];
			// An off-board neighbour (-1) never matches. The middle neighbour may be empty or the
			// opponent's, while both flanks must be the mover's.
			boolean isConnection = (ncell >= 0 && board[ncell] != mover);
			isConnection &= ncells[L[d]] >= 0 && board[ncells[L[d]]] == mover;
			isConnection &= ncells[R[d]] >= 0 && board[ncells[R[d]]] == mover;
			
			if (isConnection)
				return true;
		}
		return false;
	}
	
	@Override
	public void applyAction(ActionInstance ai) 
	{
		if (ai.isSwapSides())
		{
			// XOR with 3 hands the first piece to the other player.
			board[lastPiece] = board[lastPiece] ^ 3;
			hash ^= hashes[mover][lastPiece] ^ hashes[mover^3][lastPiece];
		}
		else
		{
			int cell = ai.toCell(this);
			board[cell] = mover;
			merge(cell);
			// Crosscuts are removed before checkWin, so a connection through a removed piece does
			// not count.
			checkCrosscuts(cell);
	
			checkWin();
	
			hash ^= hashes[mover][cell];
			
			lastPiece = cell;
		}
		advancePlayer();
	}

	private void checkWin()
	{
		// No connection is possible this early; on a 9 by 9 board, checking starts at histCount
		// 17.
		if (histCount < Math.min(topology.dimensions()[0], topology.dimensions()[1]) * 2 - 1)
			return;

		int [] side1, side2;
		if (mover == 1)
		{
			side1 = topology.findRegion("S").cellIds;
			side2 = topology.findRegion("N").cellIds;
		}
		else
		{
			side1 = topology.findRegion("E").cellIds;
			side2 = topology.findRegion("W").cellIds;
		}
		
		// The mover wins when one of their pieces on one side shares a group with any cell on the
		// opposite side.
		for (int cell1 : side1)
			if (board[cell1] == mover)
				for (int cell2 : side2)
					if (cellGroups[cell1] == cellGroups[cell2])
					{
						winner = mover;
						return;
					}
	}

	/**
	 * Removes any mover piece other than the one just placed whose neighbour in some even
	 * direction is the mover's while both flanking neighbours are the opponent's.
	 */
	private void checkCrosscuts(int cell)
	{
		int[][] adj = topology.adjacencies();

		for (int i=0; i<board.length; i++)
		{
			if (board[i] != mover || i == cell)
				continue;
			
			int[] ncells = adj[i];
			
			boolean tokill = false;
			for (int d = 0; d < 8; d += 2)
				tokill |= ncells[d] >= 0 && board[ncells[d]] == mover 
						 && ncells[L[d]] >= 0 && board[ncells[L[d]]] == (mover ^ 3)
						 && ncells[R[d]] >= 0 && board[ncells[R[d]]] == (mover ^ 3);
			
			if (tokill)
				kill(i);
		}
	}
	
	private void kill(int cell)
	{
		// The hash key depends on the owner, so it is removed before the board cell is cleared;
		// ungroup then updates the groups.
		hash ^= hashes[board[cell]][cell];
		board[cell] = 0;
		ungroup(cell);
	}
	
	@Override
	public Rhode deepCopy() 
	{
		return new Rhode(this);
	}

	@Override
	public List<DrawableItem> drawables(Object resolver)
	{		
		List<DrawableItem> results = super.drawables(resolver);
	
		int numCells = topology.cellCount();

		for (int cell = 0; cell < numCells; ++cell)
			switch (board[cell])
			{
				case 0:
					break;

				default:
				// The stone key is the owner XOR 3, so player 1 draws with key 2 and player 2 with
				// key 1.
				results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + (board[cell] ^ 3)));
			}

		return results;
	}

	@Override
	public int[] getOwnedPieceCounts() 
	{
		return super.countPieces(board);
	}
	
	@Override
	public String getPlayerName(int playerId) 
	{ 
		switch (playerId)
		{
			case 1: return AgentColour.BLACK.displayName;
			case 2: return AgentColour.WHITE.displayName;
			default: return "";
		}
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}
	
	@Override
	public void nullMove() {
		defaultNullMove();
	}
}
