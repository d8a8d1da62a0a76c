package game.cf.kingscastle;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

/**
* <p>
* Class: KingsCastleGame.<br>
* </p>
*/
public final class KingsCastleGame extends BaseGame {
	
	/** Cells that make up the central castle. */
	static final String[] CASTLE_CELLS = {};
	
	private Context2D context;
	
	/** Bitboard of piece positions; one per player. */
	private IBitBoard2D[]	board;
	/** Bitboard of the castle cells at the centre. */
	private IBitBoard2D		castle;
	/** Bitboard of the entry zone. */
	private IBitBoard2D		entryZone;
	/** Bitboard shift masks, one per hex direction. */
	private IBitBoard2D[] shiftMask;
	

	public KingsCastleGame() {}
	
	/** @see Game#deepCopy() */

	@Override
	public final KingsCastleGame deepCopy()
		{ return new KingsCastleGame(this); }

	@SuppressWarnings("deprecation")
	public KingsCastleGame(KingsCastleGame that)
		{
		super(that);
		this.context=that.context;
		this.board=new IBitBoard2D[that.board.length];
		for (int i=0; i<this.board.length; i++)
			if (that.board[i] != null)
				this.board[i]=that.board[i].deepCopy();
		// Castle, entry zone and shift masks are shared rather than copied, so nothing may ever
		// modify them after init.
		this.castle=that.castle;		// The castle bitboards don't change.
		this.entryZone=that.entryZone;	//		Not ever.
		this.shiftMask=that.shiftMask;	//		Not even once.
		}
	
	/** @see game.BaseGame#init(java.lang.Object, java.lang.Object) */
	@Override
	public final void init(Object resolver, Object json)
			throws FactoryException {
		super.init(resolver,json);
		this.context=new Context2D(topology.dimensions());
		// One slot per player plus index 0, so player numbers index the array directly.
		this.board=new IBitBoard2D[numPlayers+1];
		for (int i=0; i<board.length; i++)
			this.board[i]=context.createBitBoard2D();
		this.castle=context.createBitBoard2D();
		this.entryZone=context.createBitBoard2D();
		// Six masks, one per hex direction.
		this.shiftMask=new IBitBoard2D[6];
		for (int i=0; i<6; i++) {
			this.shiftMask[i]=context.createBitBoard2D();
			}
	
	}

	@Override
	public final List<ActionInstance> generateActions() {
		// TODO What do we do when there's winner, but the game isn't over?
		if (!actions.isEmpty()) return actions;
		
		// Relatively uninteresting for the moment.
		if (actions.isEmpty()) actions.add(new ForcedPass());
	    return actions;
		}
	
	@Override
	public final void applyAction(ActionInstance ai) {
		}
	
	@Override
	public final List<Skin> skins() {
		return super.skins();
	    }
	
	@Override
	public final String stateDescription() { return super.stateDescription(); }
	
    @Override
	public final List<DrawableItem> drawables(final Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);
	
		// Player bitboards are scanned cell by cell, but nothing is added to the drawables yet.
		for (int p=1; p<=numPlayers; p++)
			for (int i=board[p].nextSetBit(0); i>=0; i=board[p].nextSetBit(i+1)) {
				
				}
		return drawables;
		}
		
	@Override
	public int[] getOwnedPieceCounts() {
		// Index i holds the number of pieces on board[i], slot 0 included.
		int counts[]=new int[board.length];

		for (int i=0; i<this.board.length; i++)
			if (this.board[i] != null) counts[i]=this.board[i].cardinality();
		
		return counts;
		}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
		// The hash generator is seeded from the class, so the same keys come out on every run.
		Random r=HashGenerator.classRng(this.getClass());
		this.hashes=HashGenerator.hashArray2D(r,pieceDim,boardDim);
		this.phashes=HashGenerator.hashArray1D(r,playerDim);
		// Consecutive-pass keys run up to playerDim+1, one slot more than the pass count can reach
		// before the game ends.
		this.chashes=HashGenerator.hashArray1D(r,playerDim+2);
		}

	@Override public void nullMove() { defaultNullMove(); }

}
