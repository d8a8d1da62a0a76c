/*
 * Plays a two-player game on an 8x8 cell array split into four 4x4 boards, where each turn is two
 * half-moves sharing one direction and distance. generateActions first offers passive steps from
 * the mover's home half, keeping only lengths some board in the other column could match. After
 * one is applied, it offers active steps on the other column that may push a single opponent
 * stone. applyAction keeps the board, per-board stone counts and an XORed hash in step, holding
 * the pending passive move in lastDirn, lastDistance and lastColour until the active move ends the
 * turn.
 */
package game.shobu;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

public final class Shobu extends BaseGame implements MinimaxGame
{
	
	// Players
	private static final int PLAYER1 = 0x1;
	private static final int PLAYER2 = 0x2;
	
	private static final int EMPTY = 0;
	
	/**
	 * Row-major 8x8: each player fills one whole row in each half (P1 rows 0 and 4, P2 rows 3 and
	 * 7), so every 4x4 board starts with four stones per side.
	 */
	private static final int [] SETUP = 
	{	
		PLAYER1,PLAYER1,PLAYER1,PLAYER1,PLAYER1,PLAYER1,PLAYER1,PLAYER1, 0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0, PLAYER2,PLAYER2,PLAYER2,PLAYER2,PLAYER2,PLAYER2,PLAYER2,PLAYER2,
		PLAYER1,PLAYER1,PLAYER1,PLAYER1,PLAYER1,PLAYER1,PLAYER1,PLAYER1, 0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0, PLAYER2,PLAYER2,PLAYER2,PLAYER2,PLAYER2,PLAYER2,PLAYER2,PLAYER2
	};
	
	/**
	 * Board index per cell: column 0-3 gives even boards, 4-7 odd; rows 0-3 give boards 0-1, rows
	 * 4-7 boards 2-3.
	 */
	private static final int [] CELL_TO_BOARD = 
	{
		 0,0,0,0,1,1,1,1,0,0,0,0,1,1,1,1,
		 0,0,0,0,1,1,1,1,0,0,0,0,1,1,1,1,
		 2,2,2,2,3,3,3,3,2,2,2,2,3,3,3,3,
		 2,2,2,2,3,3,3,3,2,2,2,2,3,3,3,3
	};
	
	/**
	 * For each board, the two boards in the other column, where the matching active move must be
	 * played.
	 */
	private static final int [][] BOARD_OPPOSITES = 
	{
		{1,3},{0,2},{1,3},{0,2}
	};
	
	
	private static final int [][] BOARD_TO_CELL = 
	{
		{0,1,2,3,8,9,10,11,16,17,18,19,24,25,26,27},
		{4,5,6,7,12,13,14,15,20,21,22,23,28,29,30,31},
		{32,33,34,35,40,41,42,43,48,49,50,51,56,57,58,59},
		{36,37,38,39,44,45,46,47,52,53,54,55,60,61,62,63}
	};

	
	/**
	 * Indexed only by lastColour, 0 or 1: colour 0 (passive made in columns 0-3) lists the cells
	 * in columns 4-7, colour 1 the reverse.
	 */
	private static final int [][] OPPOSITES = 
	{
		{4,5,6,7,12,13,14,15,20,21,22,23,28,29,30,31,36,37,38,39,44,45,46,47,52,53,54,55,60,61,62,63},
		{0,1,2,3,8,9,10,11,16,17,18,19,24,25,26,27,32,33,34,35,40,41,42,43,48,49,50,51,56,57,58,59},
		{4,5,6,7,12,13,14,15,20,21,22,23,28,29,30,31,36,37,38,39,44,45,46,47,52,53,54,55,60,61,62,63},
		{0,1,2,3,8,9,10,11,16,17,18,19,24,25,26,27,32,33,34,35,40,41,42,43,48,49,50,51,56,57,58,59}
	};
	
	/**
	 * Indexed by player value, so slot 0 stays null; PLAYER1 owns cells 0-31, PLAYER2 cells 32-63.
	 */
	private static final int [][] HOME = new int[3][];
	static
	{
		for(int i=PLAYER1;i<=PLAYER2;i++)
		{
			HOME[i] = new int[32];
			for(int sq=0;sq<32;sq++) HOME[i][sq] = sq+(32*(i-1));
		}
	}
	

	private int [] board;




	/**
	 * Stones per player per board, indexed [player][board]; only pushes off a board decrement it.
	 */
	private int [][] boardCounts;
	
	// Passive move info
	private int lastDirn;
	private int lastDistance;
	
	// Active move info
	private int lastColour;
	
	
	
	public Shobu()
	{
	}
	

	
	public final Shobu deepCopy()
	{
		return new Shobu(this);
	}
	
	
	
	public Shobu(Shobu that)
	{
		super(that);
		// Arrays are cloned so search copies never share mutable state with this game.
		board = that.board.clone();
		lastDirn = that.lastDirn;
		lastColour = that.lastColour;
		lastDistance = that.lastDistance;
		boardCounts = new int[3][];
		boardCounts[PLAYER1] = that.boardCounts[PLAYER1].clone();
		boardCounts[PLAYER2] = that.boardCounts[PLAYER2].clone();
	}
	

	
	
	public final void init(Object resolver,Object json) throws FactoryException
	{
		super.init(resolver,json);
		board = SETUP.clone();
		boardCounts = new int[3][];
		boardCounts[PLAYER1] = new int[]{4,4,4,4};
		boardCounts[PLAYER2] = new int[]{4,4,4,4};
		lastDirn = -1;
		lastColour = -1;
		lastDistance = 0;
	}

	
	public final List<ActionInstance> generateActions()
	{
		// The list is reused as a cache; applyAction and the base class are relied on to empty it
		// between positions.
		if (!actions.isEmpty()) return actions;
		if (lastDirn >= 0)
		{
			// generate active moves matching the passive move just made
			for(int from: OPPOSITES[lastColour])
			{
				if (board[from] != mover) continue;
				generateActiveMoves(from,lastDirn,lastDistance);
			}
		}
		else
		{
			// generate passive moves that leave a legal active follow-up
			int [][] activeLen = new int[4][8];
			// Each entry is 0, 1 or 2: the longest active step the mover could make in that
			// direction on that board.
			for(int b=0;b<4;b++) for(int d=0;d<8;d++) activeLen[b][d] = testActiveMoves(b,d);
			
			for(int from: HOME[mover])
			{
				if (board[from] != mover) continue;
				int [] bidx = BOARD_OPPOSITES[CELL_TO_BOARD[from]];
				for(int dirn=0;dirn<8;dirn++)
				{
					// For example, if one opposite board allows 1 and the other 2, passive steps
					// of up to 2 are offered.
					int len = Math.max(activeLen[bidx[0]][dirn],activeLen[bidx[1]][dirn]);
					int [] ray = topology.radials()[from][dirn];
					for(int ix=0;ix<ray.length && ix<len;ix++)
					{
						int to = ray[ix];
						// Passive moves may not push, so the first occupied cell ends the ray.
						if (board[to] != EMPTY) break;
						actions.add(new STranslate(from,to,dirn,ix+1));
					}
				}
			}
		}
		// With no legal half-move the side must pass rather than get an empty list.
		if (actions.isEmpty()) actions.add(new ForcedPass());
		return actions;
	}
	
	
	/**
	 * Cases stop at 3, the longest ray on a 4x4 board; it returns 2 at once since no longer step
	 * is tried.
	 */
	private int testActiveMoves(int boardIdx,int dirn)
	{
		int opp = mover ^ 3;
		int result = 0;
		for(int from: BOARD_TO_CELL[boardIdx])
		{
			if (board[from] != mover) continue;
			int [] ray = topology.radials()[from][dirn];
			switch(ray.length)
			{
				case 1:
					if (board[ray[0]] != mover) result = 1;
					break;
				case 2:
					// Distance 2 works when it crosses an empty cell and lands on a non-own cell,
					// or pushes an adjacent opponent into an empty cell; a stone pushed past the
					// ray leaves the board.
					if ( (board[ray[0]]==EMPTY && board[ray[1]]!=mover) || (board[ray[0]]==opp && board[ray[1]]==EMPTY) ) return 2;
					if ( (board[ray[0]]==EMPTY) || (board[ray[0]]==opp && board[ray[1]]==EMPTY) ) result = 1;
					break;
				case 3:
					if ( (board[ray[0]]==EMPTY && board[ray[1]]==EMPTY) || (board[ray[0]]==EMPTY && board[ray[1]]==opp && board[ray[2]]==EMPTY) || (board[ray[0]]==opp && board[ray[1]]==EMPTY && board[ray[2]]==EMPTY) ) return 2;
					if ( (board[ray[0]]==EMPTY) || (board[ray[0]]==opp && board[ray[1]]==EMPTY) ) result = 1;
					break;
			}
		}
		return result;
	}
	
	
	/**
	 * Adds at most one move: a step of exactly len from this stone, passing no own stone and at
	 * most one opponent.
	 */
	private final void generateActiveMoves(int from,int dirn,int len)
	{
		int opp = mover ^ 3;
		int [] ray = topology.radials()[from][dirn];
		if (ray.length < len) return;
		int oppCount = 0;
		int extent = 0;
		for(int ix=1;ix<=len && ix<=ray.length;ix++)
		{
			if (board[ray[ix-1]] == mover) return;
			if (board[ray[ix-1]] == opp && ++oppCount > 1) return;
			extent = ix;
		}
		// A single opponent in the path must have an empty cell or the board edge behind it, or
		// the push is blocked.
		if ( (extent < ray.length) && (oppCount==1) && (board[ray[extent]]!=EMPTY)) return;
		int to = ray[len-1];
		actions.add(new STranslate(from,to,dirn,len));
	}
	

	
	
	public final void applyAction(ActionInstance ai)
	{
		if (ai.isPass()) 
		{
			// A pass changes only the hash and winner; mover and pending passive move are left
			// untouched.
			hash ^= chashes[1];
			winner = -1;
			return;
		}
		STranslate action = (STranslate) ai;
		int from = action.getFrom();
		int drn = action.direction;
		int [] ray = topology.radials()[from][drn];
		boolean isPush = false;
		clear(mover,from);
		int dist = action.distance;
		for(int ix=0;ix<dist;ix++)
		{
			// The loop clears whatever opponent stone lies on the path; legal active moves contain
			// at most one.
			if (board[ray[ix]] == (mover ^ 3)) 
			{
				isPush = true;
				clear(mover ^ 3,ray[ix]);
			}
		}
		set(mover,ray[dist-1]);
		if (isPush)
		{
			// The pushed stone lands one cell past the destination; with no such cell it falls off
			// its board.
			if (ray.length > dist) set(mover ^ 3,ray[dist]);
			else 
			{
				// Counts use the source cell's board, the same board the ray stays on; emptying
				// any one board wins.
				if (--boardCounts[mover ^ 3][CELL_TO_BOARD[from]] == 0) winner = mover;
			}
		}
		// A stored direction means this was the active half, so the turn passes to the other
		// player.
		if (lastDirn >= 0)
		{
			// 2nd move in turn completed
			hash ^= hashes[0][(lastDirn<<2) | (lastColour<<1) | (lastDistance-1)];
			lastDirn = -1;
			lastDistance = 0;
			lastColour = -1;
			hash ^= phashes[mover];
			advancePlayer();
			hash ^= phashes[mover];
		}
		else
		{
			lastDirn = drn;
			lastDistance = dist;
			// Column bit decides the colour: cell 13 is column 5, colour 1, so the active move
			// comes from OPPOSITES[1], columns 0-3.
			lastColour = ((from & 0x07)) < 4 ? 0 : 1;
			// The pending passive move is hashed in hashes[0], unused by stones since 0 is EMPTY;
			// dirn 5, colour 1, distance 2 gives index 20+2+1=23.
			hash ^= hashes[0][(lastDirn<<2) | (lastColour<<1) | (lastDistance-1)];
		}
	}
	

	/**
	 * Caller must pass the colour actually at pos, or the hash drifts out of step with the board.
	 */
	private final void clear(int colour,int pos)
	{
		hash ^= hashes[colour][pos];
		board[pos] = EMPTY; 
	}
	
	
	private final void set(int colour,int pos)
	{
		hash ^= hashes[colour][pos];
		board[pos] = colour;
	}
	
	
	
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	
	public final String stateDescription()
	{
		// lastColour is set only between the two half-moves, so it tells which half comes next.
		return super.stateDescription() + "\n" + (lastColour >= 0 ? "Active move" : "Passive move") + "\n" + Arrays.deepToString(boardCounts);
	}
	
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		for(int cell : topology.liveCells())
		{
			int c = board[cell];
			if (c != EMPTY) drawables.add(new DrawableItem(cell,GoStoneSkin.key(c)));
		}
		return drawables;
	}
	
	
	public int[] getOwnedPieceCounts()
	{
		return countPieces(board);
	}
	
	
	/**
	 * The class-seeded generator gives the same keys on every run, so equal positions hash equally
	 * across instances.
	 */
	public final void initHashes(int pieceDim,int boardDim,int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r,pieceDim,boardDim);
		phashes = HashGenerator.hashArray1D(r,playerDim);
		chashes = HashGenerator.hashArray1D(r,playerDim+2);
	}
	
	
	
	public void nullMove()
	{
		if (lastDirn >= 0)
		{
			// remove the pending passive move from the hash
			hash ^= hashes[0][(lastDirn<<2) | (lastColour<<1) | (lastDistance-1)];
		}
		lastDirn = -1;
		lastDistance = 0;
		lastColour = -1;
		defaultNullMove();
	}
	
	
	public int[] calcHeuristics()
	{
		// piece totals per player plus a bonus for the weakest board
		int[] counts;
		if (isDebug())
		{
			counts = new int[3];
			counts[PLAYER1] = boardCounts[PLAYER1][0]*boardCounts[PLAYER1][1]*boardCounts[PLAYER1][2]*boardCounts[PLAYER1][3];
			counts[PLAYER2] = boardCounts[PLAYER2][0]*boardCounts[PLAYER2][1]*boardCounts[PLAYER2][2]*boardCounts[PLAYER2][3];
		}
		else
		{
			counts = new int[3];
			counts[PLAYER1] = boardCounts[PLAYER1][0]+boardCounts[PLAYER1][1]+boardCounts[PLAYER1][2]+boardCounts[PLAYER1][3];
			counts[PLAYER2] = boardCounts[PLAYER2][0]+boardCounts[PLAYER2][1]+boardCounts[PLAYER2][2]+boardCounts[PLAYER2][3];
		}
		// With counts {4,4,3,1} the sum 12 gains 10*1 for 22; the debug product 48 gains the same
		// bonus for 58.
		for(int who=PLAYER1;who<=PLAYER2;who++)
			counts[who] += (10 * Math.min(Math.min(boardCounts[who][0],boardCounts[who][1]),Math.min(boardCounts[who][2],boardCounts[who][3])));
		return counts;
	}
	
	
	public boolean isStable() {return true;}
	public boolean isHeuristic() {return true;}

	
}
