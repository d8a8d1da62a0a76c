/*
 * Plays a two-colour connection game on a hex board. After the opening, pieces are added only a
 * knight-like jump away from friendly pieces, and some become axes that slide and capture.
 * Per-colour bitboards hold pieces, one shared bitboard marks axes, and per-colour counts record
 * how many friendly pieces reach each cell by a jump. init precomputes the jump table and edge
 * masks, and applyAction updates all of this incrementally along with the XOR hash. advancePlayer
 * flips the colour and then tests for a chain joining that colour's two sides.
 */
package game.cf.knightvision;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Controller;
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

public final class KnightVisionGame extends BaseGame {

	private Context2D context;
	
	/** Bitboard of piece positions; one per player. */
	private IBitBoard2D[]		board;
	private IBitBoard2D[]		potential;
	private IBitBoard2D		axes;
	private int[][]			attackCounts;
	/** Piece colour of the player to move. */
	private int					colour;
	private IBitBoard2D[][]	sides;
	private IBitBoard2D[]		jumps;

	/**
	 * For each of the six directions, L and R give the neighbouring direction index on either
	 * side, wrapping round: direction 0 maps to 5 and 1.
	 */
	private final static int[] L=new int[] {5,0,1,2,3,4};
	private final static int[] R=new int[] {1,2,3,4,5,0};

	public KnightVisionGame() {}
	
	/** @see Game#deepCopy() */

	@Override
	public final KnightVisionGame deepCopy()
		{ return new KnightVisionGame(this); }

	/**
	 * Pieces, potentials, axes and attack counts are copied because applyAction changes them;
	 * sides and jumps are built once in init and shared.
	 */
	@SuppressWarnings("deprecation")
	public KnightVisionGame(KnightVisionGame that)
		{
		super(that);
		this.context=that.context;
		this.colour=that.colour;
		attackCounts=new int[numPlayers+1][];
		this.board=new IBitBoard2D[that.board.length];
		this.potential=new IBitBoard2D[that.potential.length];
		this.axes=that.axes.deepCopy();
		for (int i=1; i<this.board.length; i++)
			if (that.board[i] != null) {
				this.board[i]=that.board[i].deepCopy();
				this.potential[i]=that.potential[i].deepCopy();
				this.attackCounts[i]=that.attackCounts[i].clone();
				}
		this.sides=that.sides;			// Never changes.
		this.jumps=that.jumps;			//		Not even once.
		}
	
	/** @see game.BaseGame#init(java.lang.Object, java.lang.Object) */
	@Override
	public final void init(Object resolver, Object json)
			throws FactoryException {
		super.init(resolver,json);
		this.context=new Context2D(topology.dimensions());
		this.board=new IBitBoard2D[numPlayers+1];
		attackCounts=new int[numPlayers+1][topology.cellCount()];
		this.axes=context.createBitBoard2D();
		this.potential=new IBitBoard2D[numPlayers+1];
		this.sides=new IBitBoard2D[numPlayers+1][2];
		for (int i=0; i<this.board.length; i++) {
			this.board[i]=context.createBitBoard2D();
			this.potential[i]=context.createBitBoard2D();
			this.sides[i][0]=context.createBitBoard2D();
			this.sides[i][1]=context.createBitBoard2D();
			}
		this.jumps=new IBitBoard2D[topology.cellCount()];
		for (int from : topology.liveCells()) {
			this.jumps[from]=context.createBitBoard2D();
			// A jump goes to the second cell of a direction's radial and then one step to either
			// side of that direction, so there are up to twelve targets; a radial shorter than two
			// cells adds none.
			for (int p=0; p<6; p++) {
				int []radial=topology.radials()[from][p];
				if (radial.length<2) continue;
				int l1=topology.adjacencies()[radial[1]][L[p]];
				int r1=topology.adjacencies()[radial[1]][R[p]];
				if (l1>=0) this.jumps[from].set(l1);
				if (r1>=0) this.jumps[from].set(r1);
				}
			// Cache the edge cells of each player's pair of sides.
			if (topology.adjacencies()[from][1]<0) this.sides[1][0].set(from);
			if (topology.adjacencies()[from][4]<0) this.sides[1][1].set(from);
			// Colour 2's sides are the edges missing a neighbour in directions 2 and 5, while
			// colour 1 uses directions 1 and 4.
			if (topology.adjacencies()[from][2]<0) this.sides[2][0].set(from);
			if (topology.adjacencies()[from][5]<0) this.sides[2][1].set(from);
			}
		this.colour=mover;
		}

	@Override
	public final List<ActionInstance> generateActions() {
		// TODO What do we do when there's winner, but the game isn't over?
		
		if (!actions.isEmpty()) return actions;
		
	    // The first two plies, plus the third when a swap has made colour differ from mover, allow
	    // placement on any empty live cell. At the second ply the mover may instead swap sides,
	    // which refers to colour 1's first piece.
	    if ((histCount<2) || ((colour!=mover) && (histCount==2))) {
	    	for (int cell : topology.liveCells())
	    		if (isEmpty(cell))
	    			actions.add(new Add(cell));
	    	if (histCount == 1)
	    		actions.add(new SwapSides(board[1].nextSetBit(0)));
	    	}
	    else {
			for (int from=potential[colour].nextSetBit(0); from>=0; from=potential[colour].nextSetBit(from+1))
				if (isEmpty(from))
					actions.add(new Add(from));
			// Each friendly axe slides along every radial to any cell not holding a friendly
			// piece. Friendly pieces are passed over rather than blocking, and the ray stops after
			// the first enemy piece, which is captured.
			for (int d=axes.nextSetBit(0); d>=0; d=axes.nextSetBit(d+1)) {
				if (!board[colour].get(d)) continue;
				for (int[] radial : topology.radials()[d]) {
					for (int to : radial) {
						if (!board[colour].get(to)) {
							actions.add(new Translate(d,to));
							if (board[colour^0x3].get(to)) break;	// Only capture the nearest.
							}
						}
					}
				}
			if (actions.isEmpty()) actions.add(new ForcedPass());
		    }
	    return actions;
		}
	
	private boolean isEmpty(int x) {
		return (	!board[1].get(x) &&
					!board[2].get(x)
				);
		}

	@Override
	public final void applyAction(ActionInstance ai) {
		// The pass-count and mover keys come out here and go back in after advancePlayer, so the
		// hash follows their new values.
		hash^=chashes[consecutivePasses]; 
		hash^=phashes[mover];
		int from=ai.fromCell(this);
		int to=ai.toCell(this);
		switch (ai.idx()) {
			case SwapSides.IDX	:	// swap sides
				colour=mover^0x3;
				hash^=phashes[0];
				consecutivePasses=0;
				break;
			case ForcedPass.IDX	:	// forced pass
				consecutivePasses++;
				if (consecutivePasses >= numPlayers) winner=-1;
				break;
			case Add.IDX	:	// add
				consecutivePasses=0;
				hash^=hashes[colour][to];
				board[colour].set(to);
				// A piece added where at least three friendly pieces already reach the cell by a
				// jump becomes an axe; hashes[0] is the key layer for axes.
				if (attackCounts[colour][to]>=3) {
					axes.set(to);
					hash^=hashes[0][to];
					}
				potential[colour].or(jumps[to]);
				for (int j=jumps[to].nextSetBit(0); j>=0; j=jumps[to].nextSetBit(j+1))
					attackCounts[colour][j]++;
				break;
			case Translate.IDX	:	// translate
				consecutivePasses=0;
				// See if this is a capture move..
				if (board[colour^0x3].get(to)) {
					if (axes.get(to)) {
						axes.clear(to);
						hash^=hashes[0][to];
						}
					hash^=hashes[colour^0x3][to];
					board[colour^0x3].clear(to);
					for (int j=jumps[to].nextSetBit(0); j>=0; j=jumps[to].nextSetBit(j+1)) {
						attackCounts[colour^0x3][j]--;
						if (attackCounts[colour^0x3][j]==0)
							potential[colour^0x3].clear(j);
						}
					}
				// Continue as per Add
				axes.clear(from);
				hash^=hashes[0][from];
				hash^=hashes[colour][to];
				board[colour].set(to);
				potential[colour].or(jumps[to]);
				for (int j=jumps[to].nextSetBit(0); j>=0; j=jumps[to].nextSetBit(j+1))
					attackCounts[colour][j]++;
				break;
			default	:
				break;
		    }
		advancePlayer();
		hash^=phashes[mover];
		hash^=chashes[consecutivePasses];
		}

	@Override
	protected void advancePlayer() {
		super.advancePlayer();
		colour^=0x3;
		// The winner is checked after colour flips, so colour^3 here is the colour that just
		// moved.
		checkWinner();
	  	}
	
	@Override
	public String getPlayerName(int player) {
		if (player==1) return "Player 1"+(mover==colour?" (White)":" (Black)");
		return "Player 2"+(mover==colour?" (Black)":" (White)");
		}
		
	private void checkWinner() {	
		// The island starts from the just-moved colour's pieces on its first side and accreteHex
		// grows it within that colour's pieces; reaching the second side decides the winner.
		IBitBoard2D island=sides[colour^0x3][0].deepCopy();
		island.and(board[colour^0x3]);
		BitBoard2DUtils.accreteHex(context,island,board[colour^0x3]);
		if (island.intersects(sides[colour^0x3][1]))
			winner=mover^0x3;		
		}
	
	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		
	  	skins.add(new AxeManSkin());
		return skins;
	    }
	
	@Override
	public final String stateDescription() { return super.stateDescription(); }
	
    @Override
	public List<DrawableItem> drawables(final Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);
	
		// Each occupied live cell gets one drawable, whose key picks the axe image when the cell
		// is marked in axes.
		for (int i : topology.liveCells()) {
			boolean isKing=axes.get(i);
			if (board[1].get(i))	results.add(new DrawableItem(i,AxeManSkin.key(1,isKing)));
			else if (board[2].get(i))	results.add(new DrawableItem(i,AxeManSkin.key(2,isKing)));
			}
		return results;
		}
	
	@Override
    public Controller getController(int width, int height)
		{ return new StrictController(this,width,height); }
		
	@Override
	public int[] getOwnedPieceCounts() {
		int counts[]=new int[board.length];

		for (int i=0; i<this.board.length; i++)
			if (this.board[i] != null) counts[i]=this.board[i].cardinality();
		
		return counts;
		}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
		Random r=HashGenerator.classRng(this.getClass());
		this.hashes=HashGenerator.hashArray2D(r,pieceDim,boardDim);
		this.phashes=HashGenerator.hashArray1D(r,playerDim);
		this.chashes=HashGenerator.hashArray1D(r,playerDim+2);
		}

	@Override public void nullMove() { defaultNullMove(); }

}
