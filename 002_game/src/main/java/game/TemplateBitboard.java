/*
 * A bitboard version of the same skeleton. It keeps one 2D bitboard per player id from 0 to
 * numPlayers, and init creates them all from one Context2D sized by the topology's dimensions. The
 * copy constructor shares that context but deep-copies each non-null board, so moves on a copy do
 * not reach the source. Moves are still a single ForcedPass that leaves the boards untouched.
 * Piece counts are the cardinality of each board, and drawing walks the set bits.
 */
package game;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import java.util.List;
import java.util.Random;

/**
 * TemplateBitboard
 * 
 * Bitboard implementation
 */
public final class TemplateBitboard extends BaseGame
{
	private Context2D				context;
	/**
	 * Indexed by player id; the array has numPlayers+1 slots, so index 0 is included.
	 */
	private IBitBoard2D[]			board;
	
	public TemplateBitboard() {	}
	@Override
	public final TemplateBitboard deepCopy() {return new TemplateBitboard(this);}
	public TemplateBitboard( TemplateBitboard b )
	{
		super(b);
		// The context is shared by reference, while each board is copied so the two states stay
		// apart.
		this.context = b.context;
		this.board	 = new IBitBoard2D[b.board.length];
		for( int pid=0; pid<board.length; pid++ )
			if( b.board[pid] != null )
				this.board[pid] = b.board[pid].deepCopy();
	}

	@Override
	public final void init(Object reg, Object json) throws FactoryException {
		super.init(reg, json);
		context = new Context2D(topology.dimensions());
		// One more slot than numPlayers, so player ids 1..numPlayers can index the array directly.
		board = new IBitBoard2D[super.numPlayers+1];
		for( int pid=0; pid<board.length; pid++ )
			board[pid] = context.createBitBoard2D();
	}

	@Override
	public String name() {	return super.defaultName();}

	@Override
	public String getInitialStateDescription() {return super.getInitialStateDescription();}

	@Override
	public final List<ActionInstance> generateActions()
	{
		if (!actions.isEmpty()) return actions;
		
		if (actions.isEmpty())
			actions.add(new ForcedPass());
		
		return actions;
	}

	@Override
	public final void applyAction(ActionInstance ai)
	{}

	@Override
	public final List<Skin> skins() { 
		List<Skin> skins = super.skins();
		return skins;
		}

	@Override
	public final String stateDescription() { return super.stateDescription(); }

	@Override
	public final List<DrawableItem> drawables( Object assets )
	{
		List<DrawableItem> drawables = super.drawables(assets); 
		for( int pid=1; pid<=numPlayers; pid++ ) {
			// nextSetBit returns a negative value when no set bit remains, and c+1 moves the
			// search past the cell just visited.
			for (int c = board[pid].nextSetBit(0); c >= 0; c = board[pid].nextSetBit(c+1))
				;// visits each occupied cell; no drawable is added yet
		}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		// Counts cover every board slot, including index 0; a null slot counts as 0.
		int[] pieces = new int[board.length];
		for (int i=0; i<board.length; ++i)
			if (board[i] != null)
				pieces[i] = board[i].cardinality();
		return pieces;
	}

	//---------------------------------------------------------------------------  

	@Override
	public final void	initHashes( int nPieces, int nCells, int nPlayers )
	{
		// The tables are built exactly as in Template: nPieces by nCells, then nPlayers, then
		// nPlayers+2 entries.
		Random r = HashGenerator.classRng(getClass());
		hashes  = HashGenerator.hashArray2D(r,nPieces,nCells) ;
		phashes = HashGenerator.hashArray1D(r,nPlayers) ;
		chashes = HashGenerator.hashArray1D(r,nPlayers+2) ;
	}

	/**
	 * Default: cheap null move.
	 */
	@Override public void nullMove() { defaultNullMove(); }
}
