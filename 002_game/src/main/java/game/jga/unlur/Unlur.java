/*
 * Implements a two-player hex connection game with an opening phase and a filling phase. In the
 * opening, players place stones on empty interior cells or take an option that fixes the colours;
 * after that, each turn fills any empty cell with the mover's colour. The stones live in
 * bitboards, with board[0] holding the empty cells, and every placement goes through setCell so
 * the empty set, the interior set and the hash stay in step. applyNthAction is the only way to
 * play a move, so generateActions and numActions must number the choices the same way. A win is
 * found by growing a colour's stones from one side and testing whether they reach the other sides
 * of a side set.
 */
package game.jga.unlur;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

/**
 * Unlur.
 */
public final class Unlur extends BaseGame
{
	/**
	 * These are the side sets for each winning pattern: each row's first board seeds the search
	 * and all the others must be reached. oppositeSides pairs the side missing neighbours in
	 * directions d and d+1 with the side three directions on. nonAdjacentSides groups alternate
	 * sides.
	 */
	private IBitBoard2D[][]oppositeSides, nonAdjacentSides;
	/**
	 * liveCells holds every playable cell. notEdge starts as the cells with six neighbours and
	 * loses each cell as it is filled, so it lists the empty interior cells offered in the
	 * opening.
	 */
	private IBitBoard2D liveCells, notEdge;
	/**
	 * Indexed by colour: 0 holds the empty cells, and 1 and 2 hold the stones of each colour.
	 */
	private IBitBoard2D[]board;
	private Context2D context;
	private int lastCell;
	/**
	 * The colour the mover currently places; it flips together with mover on every turn.
	 */
	private int colour;
	private boolean colourSelected;
	/**
	 * For direction d, L gives d-1 and R gives d+1 modulo 6, the two directions flanking it; for
	 * example, d=0 gives 5 and 1.
	 */
	private static final int[]L={5,0,1,2,3,4},R={1,2,3,4,5,0};
	
	public Unlur()
	{
	}
	
	@Override
	public final Unlur deepCopy() { return new Unlur(this); }
	
	/**
	 * Copies the bitboards that moves change (board and notEdge). The copy shares context, the
	 * side sets and liveCells, since this class does not modify them after init.
	 */
	public Unlur(Unlur that)
	{
		super(that);
		board=new IBitBoard2D[that.board.length];
		for(int who=0; who<that.board.length; ++who)
			board[who]=that.board[who].deepCopy();
		lastCell=that.lastCell;
		colour=that.colour;
		notEdge=that.notEdge.deepCopy();
		context=that.context;
		oppositeSides=that.oppositeSides;
		nonAdjacentSides=that.nonAdjacentSides;
		liveCells=that.liveCells;
		colourSelected=that.colourSelected;
	}

@Override
public final void init(Object resolver, Object json) throws FactoryException{
		super.init(resolver, json);
		context=new Context2D(topology.dimensions());
		// All three start empty; the loop below fills board[0] with every live cell.
		board=new IBitBoard2D[]{context.createBitBoard2D(),context.createBitBoard2D(),context.createBitBoard2D()};
		liveCells=context.createBitBoard2D();
		notEdge=context.createBitBoard2D();
		oppositeSides=new IBitBoard2D[][]{{context.createBitBoard2D(),context.createBitBoard2D()},
										   {context.createBitBoard2D(),context.createBitBoard2D()},
										   {context.createBitBoard2D(),context.createBitBoard2D()}};
		nonAdjacentSides=new IBitBoard2D[][]{{context.createBitBoard2D(),context.createBitBoard2D(),context.createBitBoard2D()},
											 {context.createBitBoard2D(),context.createBitBoard2D(),context.createBitBoard2D()}};
		for(int cell:topology.liveCells())
		{
			board[0].set(cell);
			liveCells.set(cell);
			// Only cells with a full ring of six neighbours may be played before the colours are
			// chosen.
			if (topology.neighbours()[cell].length==6) notEdge.set(cell);
			int[]adj=topology.adjacencies()[cell];
			// A cell missing the neighbours in two consecutive directions lies on one side. The
			// side for the pair (d,d+1) goes to oppositeSides[d%3][d/3], which pairs it with the
			// side three directions on.
			if (adj[0]==-1&&adj[1]==-1) oppositeSides[0][0].set(cell);
			if (adj[1]==-1&&adj[2]==-1) oppositeSides[1][0].set(cell);
			if (adj[2]==-1&&adj[3]==-1) oppositeSides[2][0].set(cell);
			if (adj[3]==-1&&adj[4]==-1) oppositeSides[0][1].set(cell);
			if (adj[4]==-1&&adj[5]==-1) oppositeSides[1][1].set(cell);
			if (adj[5]==-1&&adj[0]==-1) oppositeSides[2][1].set(cell);
			// The same six sides are split into alternate ones: pairs starting at even directions
			// form set 0, and pairs starting at odd directions form set 1.
			if (adj[0]==-1&&adj[1]==-1) nonAdjacentSides[0][0].set(cell);
			if (adj[1]==-1&&adj[2]==-1) nonAdjacentSides[1][0].set(cell);
			if (adj[2]==-1&&adj[3]==-1) nonAdjacentSides[0][1].set(cell);
			if (adj[3]==-1&&adj[4]==-1) nonAdjacentSides[1][1].set(cell);
			if (adj[4]==-1&&adj[5]==-1) nonAdjacentSides[0][2].set(cell);
			if (adj[5]==-1&&adj[0]==-1) nonAdjacentSides[1][2].set(cell);
		}
	
		lastCell=-1;
		// The first mover starts out holding the colour equal to its own number.
		colour=mover;
	}



	/**
	 * Places a stone of colour who. It removes the cell from both the empty set and the interior
	 * set and folds the piece key into the hash; it does not check that the cell was empty.
	 */
	private void setCell(int who, int cell)
	{
		board[who].set(cell);
		board[0].clear(cell);
		notEdge.clear(cell);
		hash^=hashes[who][cell];
	}
	
	@Override
	public final List<ActionInstance> generateActions()
	{
		// Actions stay cached until applyNthAction or nullMove calls resetActions.
		if (!actions.isEmpty()) return actions;
		if (!colourSelected) 
		{
			// The opening choices are one Add per empty interior cell in ascending order, then the
			// option last. The option sits at index notEdge.cardinality(), as applyNthAction
			// expects.
			for(int cell=notEdge.nextSetBit(0);cell>=0;cell=notEdge.nextSetBit(cell+1))
				actions.add(new Add(cell));
			actions.add(new Option(1, "Choose Black"));
		}
		else
		for(int cell=board[0].nextSetBit(0);cell>=0;cell=board[0].nextSetBit(cell+1))
			actions.add(new Add(cell));
		return actions;
	}
	
	
	@Override
	public int numActions()
	{
		// Counts the actions without building the list; for example, 7 empty interior cells in the
		// opening give 8 actions.
		return colourSelected?board[0].cardinality():notEdge.cardinality()+1;
	}
	
		
	@Override
	public void applyNthAction(int n)
	{
		long oldHash=hash;
		if (!colourSelected)
		{
			int boardMoveCount=notEdge.cardinality();
			if (n<boardMoveCount)
			{
				// Opening stones are always colour 2, whichever player places them.
				int cell=notEdge.nthSetBit(n);
				setCell(2, cell);
				lastCell=cell;				
			}	
			else if (n==boardMoveCount) 
			{
				// Taking the option makes the mover colour 2, and the hash records whether mover
				// and colour already matched.
				colourSelected=true;
				colour=2;
				hash^=chashes[mover==colour?0:1];
			}
		}
		else 
		{
			int cell=board[0].nthSetBit(n);
			setCell(colour, cell);
			lastCell=cell;
			
		}
		// No win is checked until histCount reaches twice the first board dimension minus two, for
		// example 8 for a dimension of 5. The check tests the colour just placed, before
		// advancePlayer flips it.
		if (histCount>=topology.dimensions()[0]*2-2)
			checkWinner();
		advancePlayer();	// colour will switch here
		++histCount;
		// Records the XOR of everything this move changed in the hash.
		lastHashDelta=oldHash^hash;
		resetActions();
	}
	
	@Override
	protected void advancePlayer()
	{
		// Swaps both mover and colour between 1 and 2 (x^3 maps 1 to 2 and 2 to 1) and moves the
		// player key in the hash from the old colour to the new one.
		lastPlayer=mover;
		hash^=phashes[colour];
		colour^=3;
		mover^=3;
		hash^=phashes[colour];
	}
	
	@Override
	public void applyActionOrIndex(int n,ActionInstance action)
	{
		// The index alone selects the move; the action object is ignored.
		applyNthAction(n);
	}
	
	@Override
	public final void applyAction(ActionInstance ai)
	{
		throw new UnsupportedOperationException("use applyNthAction instead");
	}
	
	
	private void checkWinner()
	{
		// Tests the stones of the colour just placed. If they span that colour's own side set
		// (opposite sides for colour 1, alternate sides for colour 2), the mover wins; if they
		// span the other colour's set, the opponent wins.
		if(checkWinner(context, colour==1?oppositeSides:nonAdjacentSides, board[colour])) 
		{
			winner=mover;
			hash^=chashes[winner];
		}
		else if(checkWinner(context, colour==2?oppositeSides:nonAdjacentSides, board[colour])) 
		{
			winner=mover^3;
			hash^=chashes[winner];
		}
	}
	
/** Check whether the plane connects all sides of any of the side sets on a hex board. */
	private static boolean checkWinner(Context2D context,IBitBoard2D[][]sides,IBitBoard2D plane)
	{
		for (IBitBoard2D[]testSet:sides)
		{
			// Seeds the group with the plane's stones on the first side, then grows it through the
			// plane with accreteHex.
			IBitBoard2D test=testSet[0].deepCopy();
			test.and(plane);
			BitBoard2DUtils.accreteHex(context, test, plane);
			boolean connected=true;
			// The set is spanned only if the grown group touches every remaining side; an empty
			// plane leaves the group empty, so it fails.
			for(int idx=1;idx<testSet.length;++idx) connected=connected&&testSet[idx].intersects(test);
			if (connected) return true;
		}
		return false;
	}
	
	@Override
	public String getPlayerName(int who)
	{
		// Once the colours are fixed, the name also shows the base name, looked up with the player
		// number swapped when the player does not hold its own-numbered colour.
		return colourSelected?"Player "+who+" ("+super.getPlayerName(isSwap()?who^3:who)+")":"Player "+who;		
	}
	
	private boolean isSwap()
	{
		return mover==colour?false:true;
	}
	

	
	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins=super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	
	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables=super.drawables(resolver);
		for(int who=1;who<=2;++who)
			for(int cell=board[who].nextSetBit(0);cell>=0;cell=board[who].nextSetBit(cell+1))
				drawables.add(new DrawableItem(cell,GoStoneSkin.key(who)));
		return drawables;
	}

	
	@Override
	public int[]getOwnedPieceCounts()
	{
		int[]counts=new int[3];
		counts[1]=board[1].cardinality();
		counts[2]=board[2].cardinality();
		return counts;
	}
		

	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r=HashGenerator.classRng(getClass());
		hashes=HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes=HashGenerator.hashArray1D(r,playerDim);
		// There are two keys beyond the player count, because both the colour-choice flags 0 and 1
		// and the winners 1 and 2 index this array.
		chashes=HashGenerator.hashArray1D(r,playerDim+2);
	}



	@Override
	public void nullMove()
	{
		// Passes the turn, which also flips colour, without placing a stone.
		advancePlayer();
		++histCount;
		resetActions();
	}



	@Override
	public void evaluate()
	{
		// Before the colours are fixed, the base evaluation is used.
		if (!colourSelected) { super.evaluate(); return; }
		// play out the remaining empty cells: an empty cell flanked by the opponent with an empty cell ahead
		// is filled as a pair, otherwise the cell alone is filled and the turn passes
		IBitBoard2D empties=board[1].deepCopy();
		empties.or(board[2]);
		empties.flip(context);
		int[]all=topology.liveCells();
		while(!empties.isEmpty())
		{
			// Starts from the first empty cell at or after a random live cell, and wraps to the
			// lowest empty cell when none lies after it.
			int cell=empties.nextSetBit(all[ThreadLocalRandom.current().nextInt(all.length)]); // random start cell
			if (cell==-1) cell=empties.nextSetBit(0);
			int off=ThreadLocalRandom.current().nextInt(6); // random start direction
			for (int i=0;i<6;++i)
			{
				int d=i+off<6?i+off:i+off-6;
				int fwd=topology.adjacencies()[cell][d];
				int left=topology.adjacencies()[cell][L[d]];
				int right=topology.adjacencies()[cell][R[d]];
				// The pattern needs the forward neighbour to be empty and both cells flanking that
				// direction to hold the opponent's stones.
				if (fwd<0||left<0||right<0||!empties.get(fwd)||!board[mover^3].get(left)||!board[mover^3].get(right)) continue; // doesn't match pattern
				// The mover fills the cell and the opponent fills the cell ahead; each has placed
				// one stone, so the turn stays with the mover.
				board[mover].set(cell);
				board[mover^3].set(fwd);
				empties.clear(cell);
				empties.clear(fwd);
				break; // single cell found and played as pair, break
			}
			// The cell is still empty here only if no direction matched.
			if (empties.get(cell))
			{
				board[mover].set(cell); // single empty cell set to mover
				empties.clear(cell);
				mover^=3; // pass move to other player without incrementing counter
				colour^=3; // swap colour permanently
			}
		}
		
		// On the full board, only the current colour's own side set is tested; if it is not
		// spanned, the other player is credited.
		if(checkWinner(context, colour==1?oppositeSides:nonAdjacentSides, board[colour])) 
		{
			winner=mover;
			hash^=chashes[winner];
		}
		else
		{
			winner=mover^3;
			hash^=chashes[winner];
			
		}
	}
	
	
	@Override
	public int[] recommendedMoveOrder(int searchPlayer,int maxDepth,int currentDepth, int numVisits)
	{
		if (colourSelected) return super.recommendedMoveOrder(searchPlayer,maxDepth,currentDepth,numVisits);
		// random order of the board moves, with the colour choice tried first
		int[]order=FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions()-1);
		order=Arrays.copyOf(order, order.length+1);
		// Moves the first permuted index into the new last slot and puts the option first; for
		// example, with k=3, [2,0,1] becomes [3,0,1,2].
		order[order.length-1]=order[0];
		order[0]=order.length-1;
		return order;
	}

}
