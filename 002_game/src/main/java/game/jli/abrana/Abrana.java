/*
 * Implements a two-player board game in which each player moves one pawn and markers pass between
 * the board and per-type reserves. The move count histCount drives the phases. First two neutral
 * markers are placed, then player 1 places a pawn, then player 2 chooses between two opening
 * marker swaps. From then on, a turn is an optional free hop followed by a step or a jump. board
 * holds a piece code per cell, pieces tracks each pawn's cell and offmarkers counts markers still
 * off the board, and every change to these goes through helpers that also XOR the matching hash
 * keys.
 */
package game.jli.abrana;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Abrana.
 */
public final class Abrana extends BaseGame
{
	/**
	 * Cell codes: 0 is empty, 1 and 2 are pawns, 3 and 4 are player markers and 5 is a neutral
	 * marker. MARK_TO_IDX turns a marker code into its reserve index (neutral 0, then players 1
	 * and 2), and PLAYER_MARK gives the marker code for index 0 (neutral), 1 or 2.
	 */
	private static final int PAWN_P1=1, PAWN_P2=2, MARK_P1=3, MARK_P2=4, MARK_N=5, MARK_TO_IDX[]=new int[6], PLAYER_MARK[] = new int[]{5,3,4};
	static { MARK_TO_IDX[5]=0; MARK_TO_IDX[3]=1; MARK_TO_IDX[4]=2; }
	/**
	 * pieces[p] is the cell of player p's pawn, marks holds the two opening marker cells, and
	 * offmarkers counts each marker type still off the board, starting at 6.
	 */
	private int[] board, pieces, marks, offmarkers;
	/**
	 * Set after a free hop so that the same player must still step or jump; the hash carries it as
	 * phashes[0].
	 */
	private boolean hasHopped=false;
	private long[][] ohashes;
	
	public Abrana()
	{
	}
	
	@Override
	public final Abrana deepCopy() { return new Abrana(this); }
	
	public Abrana(Abrana that)
	{
		super(that);
		
		board=that.board.clone();
		pieces=that.pieces.clone();
		marks=that.marks.clone();
		offmarkers=that.offmarkers.clone();
		hasHopped=that.hasHopped;
		// The hash keys are shared because nothing changes them after initHashes; the mutable
		// arrays are cloned.
		ohashes=that.ohashes;
	}

@Override
public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		board = new int[topology.cellCount()];
		marks = new int[2];
		offmarkers = new int[]{6,6,6};
		pieces = new int[numPlayers+1];
	}

	@Override
	public final List<ActionInstance> generateActions()
	{
		if (!actions.isEmpty()) return actions;
		
		switch (histCount)
		{
			// opening
			case 0: case 1:
				// Only empty cells with fewer than 8 neighbours may be chosen.
				for (int idx = 0; idx < board.length; idx++)
					if (board[idx]==0 && topology.neighbours()[idx].length<8)
						actions.add(new Add(idx));
				break;
			
			case 2:
				for (int idx = 0; idx < board.length; idx++)
					if (board[idx]==0 && topology.neighbours()[idx].length<8)
						actions.add(new Add(idx));
				break;
			// switch
			case 3:
				// Offers two choices, each naming the two opening marker cells in opposite roles.
				actions.add(new AddRemove(marks[0], marks[1]));
				actions.add(new AddRemove(marks[1], marks[0]));
				break;
				
			default:
				// A free hop is offered only once per turn; after one, the player must still step
				// or jump.
				if (!hasHopped) addFreeHops();
				addSteps();
				addJumps();
				break;
				
		}
		// A ForcedPass fills an otherwise empty list, so there is always a move to apply.
		if (actions.isEmpty()) actions.add(new ForcedPass());
		return actions;
	}
	
	
	private final void addFreeHops()
	{
		// The pawn's own cell starts as visited, so the search never lands back on it.
		boolean[] visited = new boolean[board.length];
		visited[pieces[mover]]=true;
		recurseAddHops(visited, pieces[mover]);
	}
	
	
	/**
	 * Runs a depth-first search that hops over an adjacent neutral marker onto the empty cell
	 * beyond. Each reachable landing cell is offered once, as a single FreeHop from the pawn's
	 * actual cell, so a chain of hops becomes one move.
	 */
	private final void recurseAddHops(boolean[]visited, int current)
	{
		for (int[]ray : topology.radials()[current])
		{
			if (ray.length>1)
			{
				int via = ray[0], to = ray[1];
				if (!visited[to] && board[to]==0 && board[via]==MARK_N)
				{
					actions.add(new FreeHop(pieces[mover], to));
					visited[to]=true;
					recurseAddHops(visited, to);
				}
			}
		}
	}
	
	
	private final void addJumps()
	{
		// A jump needs only an empty landing cell two steps along a ray; the cell jumped over may
		// hold anything, and applyAction decides what happens to it.
		for (int[]ray:topology.radials()[pieces[mover]])
			if (ray.length>1 && board[ray[1]] == 0)
				actions.add(new Jump(pieces[mover], ray[1], ray[0]));
	}
	
	
	private final void addSteps()
	{
		// Steps go only onto occupied neighbours, capturing whatever is there.
		for (int n:topology.neighbours()[pieces[mover]])
			if (board[n]!=0)
				actions.add(new Step(pieces[mover], n));
	}
	
	
	@Override
	public void applyNthAction(int n)
	{
		try{
		generateActions();
		// Regenerates the actions if the cache was cleared, so n indexes the list that
		// generateActions returns.
		ActionInstance ai=actions.get(n);
		long oldHash=hash;
		applyAction(ai);
		// Every legal action changes the hash, so an unchanged hash is treated as an error. Any
		// exception is printed with the state and ends the game with winner -4.
		if (oldHash==hash) throw new UnsupportedOperationException("Hash is the same?!");
		++histCount;
		actions.clear();
		actionHashes=null;
		} catch (Exception e){System.out.println(stateDebug());e.printStackTrace();winner=-4;}
	}
	
	@Override
	public void applyActionOrIndex(int n,ActionInstance action)
	{
		try{
		long oldHash=hash;
		applyAction(action);
		if (oldHash==hash) throw new UnsupportedOperationException("Hash is the same?!");
		++histCount;
		actions.clear();
		actionHashes=null;
		} catch (Exception e){System.out.println(stateDebug());e.printStackTrace();winner=-4;}
	}
	
	@Override
	public final void applyAction(ActionInstance ai)
	{
		int from=ai.fromCell(this), to=ai.toCell(this);
	
		switch(histCount)
		{
			// opening
			case 0: case 1:
				// Opening markers go straight onto the board with addPiece, so the neutral reserve
				// count stays the same; marks[histCount] records cells 0 and 1.
				addPiece(to,MARK_N);
				marks[histCount]=to;
				advancePlayer();
				break;
			case 2:
				addPiece(to,PAWN_P1);
				pieces[1]=to;
				advancePlayer();
				break;
			// switch
			case 3:
				AddRemove ar=(AddRemove)ai;
				remove(ar.removed);
				addPiece(to, PAWN_P2);
				pieces[2]=to;
				advancePlayer();
				break;
			default:
				// A free hop moves the pawn without ending the turn: it sets hasHopped and its
				// hash key, and advancePlayer is not called.
				if (ai.idx()==FreeHop.IDX)
				{
					int piece=remove(from);
					addPiece(to,piece);
					pieces[mover]=to;
					hash^=phashes[0];
					hasHopped=true;
				}
				else if (ai.idx()==Jump.IDX)
				{
					int piece=remove(from);
					addPiece(to,piece);
					pieces[mover]=to;
					int via=((Jump)ai).via;
					
					// An empty jumped cell gets the mover's marker, or a neutral marker if it is
					// an edge cell. A player marker goes back to its reserve and is replaced by a
					// neutral one. A neutral marker or a pawn is left in place.
					switch (board[via])
					{
						case 0:
							int col=PLAYER_MARK[mover];
							if (topology.neighbours()[via].length<8) col=MARK_N;
							addMark(via, col);
							break;
						case MARK_P1:
						case MARK_P2:
							incOff(MARK_TO_IDX[board[via]]);
							remove(via);
							addMark(via, MARK_N);
							break;
							
						default:
							break;
					}
					advancePlayer();
				}
				else if (ai.idx()==Step.IDX)
				{
					// normal move
					switch(board[to])
					{
					// Stepping onto a pawn captures it and wins the game for the mover.
					case PAWN_P1:
					case PAWN_P2:
						winner=mover;
						remove(to);
						break;
					case MARK_N:
					case MARK_P1:
					case MARK_P2:
						// Any marker stepped on returns to its own reserve.
						incOff(MARK_TO_IDX[board[to]]);
						remove(to);
						break;
					}
					
					int piece=board[from];
					remove(from);
					addPiece(to,piece);
					pieces[mover]=to;
					advancePlayer();
				}
				else advancePlayer();
				break;
		}
	}
	
	
	/**
	 * Moves this reserve's hash key from the old count to the new one; counts must stay within the
	 * seven keys for 0 to 6.
	 */
	private final void incOff(int who)
	{
		hash^=ohashes[who][offmarkers[who]];
		offmarkers[who]++;
		hash^=ohashes[who][offmarkers[who]];
	}
	
	
	private final int decOff(int who)
	{
		hash^=ohashes[who][offmarkers[who]];
		offmarkers[who]--;
		hash^=ohashes[who][offmarkers[who]];
		return offmarkers[who]; 
	}
	
	
	/**
	 * Clears the cell and returns its previous code, taking that code's key out of the hash.
	 */
	private final int remove(int cell)
	{
		int old=board[cell];
		hash^=hashes[old][cell];
		board[cell]=0;
		return old;
	}
	
	
	private final void addPiece(int to, int piece)
	{
		board[to]=piece;
		hash^=hashes[piece][to];
	}
	
	
	/**
	 * Places a marker taken from its reserve, and the game ends when a reserve empties. If a
	 * player's reserve runs out, that player wins, since the reserve index equals the player
	 * number. If the neutral reserve runs out, the reserve counts decide: {0,2,4} gives player 1
	 * the win, and equal counts give -1.
	 */
	private final void addMark(int to, int mark)
	{
		board[to]=mark;
		hash^=hashes[mark][to];
		int index=MARK_TO_IDX[mark];
		if (decOff(index)==0)
		{
			winner=index;
			if (winner==0)
			{
				// fewest markers left off the board wins
				if (offmarkers[1]<offmarkers[2]) winner=1;
				else if (offmarkers[2]<offmarkers[1]) winner=2;
				else winner=-1;
			}
		}
	}
	
	
	@Override
	public final void advancePlayer()
	{
		// Ends the turn: clears any pending free hop and flips mover between 1 and 2.
		if (hasHopped)
		{
			hash^=phashes[0];
			hasHopped=false;
		}
		hash^=phashes[mover];
		mover^=3;
		hash^=phashes[mover];
	}

	
	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins=super.skins();
		skins.add(new DiscSkin());
		skins.add(new PieceSkin());
		return skins;
	}

	
	@Override
	public String getPlayerName(int playerId)
	{
		return playerId==1?"Red":"Green";
	}

	
	@Override
	public final String stateDescription()
	{
		// A finished game also lists the reserve counts, neutral first.
		if (winner!=0) return super.stateDescription()+"\n"+Arrays.toString(offmarkers);
		
		switch (histCount)
		{
		case 0:
		case 1:
			return getPlayerName(mover)+" to place a marker";
		case 2:
			return getPlayerName(1)+" to place a pawn";
		case 3:
			return getPlayerName(2)+" replace a marker with a pawn";
		default: return super.stateDescription();
		}
	}

	
	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables=super.drawables(resolver);
		for(int cell:topology.liveCells())
			switch (board[cell])
			{
				case 0:
					break;
				case PAWN_P1:
					drawables.add(new DrawableItem(cell, PieceSkin.key(1)));
					break;
				case PAWN_P2:
					drawables.add(new DrawableItem(cell, PieceSkin.key(2)));
					break;
				case MARK_P1:
					drawables.add(new DrawableItem(cell, DiscSkin.key(1)));
					break;
				case MARK_P2:
					drawables.add(new DrawableItem(cell, DiscSkin.key(2)));
					break;
				case MARK_N:
					drawables.add(new DrawableItem(cell, DiscSkin.key(0)));
					break;
			}
		return drawables;
	}

	
	@Override
	public int[]getOwnedPieceCounts()
	{
		// Markers count for their owner, with neutral markers at index 0.
		int[] count=new int[numPlayers+1];
		
		for (int cell: topology.liveCells())
			switch (board[cell])
			{
				case 0: break;
				case PAWN_P1: count[1]++; break;
				case PAWN_P2: count[2]++; break;
				case MARK_N: count[0]++; break;
				case MARK_P1: count[1]++; break;
				case MARK_P2: count[2]++; break;
			}
		return count;
	}
	

	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r=HashGenerator.classRng(getClass());
		// Provides keys for six piece codes (0 to 5) per cell and seven reserve counts (0 to 6)
		// per marker type.
		hashes=HashGenerator.hashArray2D(r, 6, boardDim);
		ohashes=HashGenerator.hashArray2D(r, playerDim, 7);
		phashes=HashGenerator.hashArray1D(r,playerDim);
		chashes=HashGenerator.hashArray1D(r,playerDim+2);
	}


	@Override
	public void nullMove()
	{
		advancePlayer();
		++histCount;
		actions.clear();
		actionHashes=null;
	}
}
