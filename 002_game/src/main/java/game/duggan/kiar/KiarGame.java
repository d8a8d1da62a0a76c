/*
 * Runs a placement game in three turn phases. In the add phase the mover puts a piece from their
 * off-board supply on any empty live cell. If that piece completes a line of three friendly pieces
 * of equal king status, the same mover then promotes one of the three to king and removes the
 * other two. If the new king stands next to an enemy king with an empty cell behind it, the mover
 * may jump it or pass. Three of the mover's kings in a row win. The position hash is updated
 * incrementally in every step.
 */
package game.duggan.kiar;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.JumpCapture;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.DraughtsManSkin;

public final class KiarGame extends BaseGame {

	private static final int TT_ADD = 0;
	private static final int TT_PROMOTE = 1;
	private static final int TT_CAPTURE = 2;

	/**
	 * board[0] marks kings and board[1] and board[2] hold each player's pieces, so a king is a
	 * cell set both in its owner's board and in board[0]. off holds the supply count per player,
	 * starting at 15. ohashes is indexed by player and supply count, and tthashes by turn type.
	 */
	private Context2D context; 

	private IBitBoard2D[] board;
	private IBitBoard2D live;
	private int turnType;
	private int[] off;
	private long[][] ohashes;
	private long[] tthashes;

	private int lastPlaced; // for capture and promotion

	public KiarGame() {
	}
	
	@Override
	public final KiarGame deepCopy() {
		return new KiarGame(this);
	}

	/**
	 * Boards and the off array are copied. The context, the live mask and the hash tables are
	 * shared, and the code shown never changes them after init.
	 */
	public KiarGame(KiarGame that) {
		super(that);
		context = that.context;
		board = new IBitBoard2D[that.board.length];
		for (int i=0;i<board.length;i++) board[i] = that.board[i].deepCopy();
		off = that.off.clone();
		turnType = that.turnType;
		lastPlaced = that.lastPlaced;
		live = that.live;
		ohashes = that.ohashes;
		tthashes = that.tthashes;
	}
	

	@Override
	public final void init(final Object resolver, Object json) throws FactoryException {
		super.init( resolver, json);
		context = new Context2D( topology.dimensions());
		
		board = new IBitBoard2D[ numPlayers+1];
		for (int i=0;i<board.length;i++) board[i] = context.createBitBoard2D();
		live = context.createBitBoard2D();
		for (int live : topology.liveCells()) this.live.set(live);
		off = new int[3];
		off[1] = 15;
		off[2] = 15;

		turnType = TT_ADD;
	}
	
	@Override
	public final List<ActionInstance> generateActions() {
		// Actions are cached, so a non-empty list is returned unchanged until it is cleared
		// elsewhere.
		if (!actions.isEmpty()) return actions;
		switch (turnType) {
		case TT_ADD:
			// place a piece anywhere that is empty
			if (off[mover]>0) {
				// The empty cells are the complement of both players' pieces, masked to live cells
				// so that off-board bits are dropped.
				IBitBoard2D empties = board[1].deepCopy(); empties.or( board[2]);
				empties.flip( context);
				empties.and(live);
				for (int cell = empties.nextSetBit(0);cell>=0;cell=empties.nextSetBit(cell+1)) actions.add( new Add( cell));
			}
			break;
			
		case TT_PROMOTE:
			// if the last placed piece is part of a line of 3 matching friendly pieces, any one of the 3 can be promoted
			for (int d=0;d<3;d++) {
				int c1 = topology.adjacencies()[lastPlaced][d];
				int c2  = topology.adjacencies()[lastPlaced][topology.opp(d)];
				if (isValidLine(lastPlaced, c1, c2)) {
					actions.add(new Promotion( lastPlaced, c1, c2));
					actions.add(new Promotion( c2, lastPlaced, c1));
					actions.add(new Promotion( c1, c2, lastPlaced));
				}
			}
			
			// The radials test lines with the placed piece at one end, along each of the six
			// directions.
			for (int d=0;d<6;d++) {
				int[] radials = topology.radials()[lastPlaced][d];
				if (radials.length<2) continue;
				if (isValidLine(lastPlaced, radials[0], radials[1])) {
					actions.add(new Promotion( lastPlaced, radials[0], radials[1]));
					actions.add(new Promotion( radials[1], lastPlaced, radials[0]));
					actions.add(new Promotion( radials[0], radials[1], lastPlaced));
				}
			}
			break;
			
		case TT_CAPTURE:
			for (int[] radials : topology.radials()[lastPlaced]) {
				if (radials.length<2) continue;
				if (board[mover^3].get(radials[0]) // enemy
						&& board[0].get(radials[0]) // king
						&& isEmpty( radials[1])) // and end is empty
					actions.add( new JumpCapture( lastPlaced, radials[1], radials[0]));
			}
			// A pass is always offered in the capture phase, so this list is never empty.
			actions.add( new VoluntaryPass());
			break;
		}
		
		// This is reached when no move exists, for example when the supply is empty or no empty
		// cell remains. applyAction treats the ForcedPass as a resignation.
		if (actions.isEmpty()) actions.add( new ForcedPass());
		return actions;
	}
	
	private boolean isEmpty(int cell) {
		return (!board[1].get(cell) && !board[2].get(cell));
	}

	/** Do c1 and c2 hold the mover's pieces, with the same king status as cell? */
	private final boolean isValidLine(int cell, int c1, int c2) {
		// A negative cell means off the board. All three cells must hold the mover's pieces and be
		// all kings or all plain pieces.
		if (c1<0 || !board[mover].get(c1) // friendly-ish
				|| c2<0 || !board[mover].get(c2) // friendly-ish
				|| (! (board[0].get(cell)==board[0].get(c1) // kings must be the same
						&& board[0].get(cell)==board[0].get(c2)) // kings must be the same
					))
			return false; // no promotion
	
		return true;
	}

	
	@Override
	public final void applyAction(ActionInstance move) {
		// The old mover, turn type and lastPlaced terms are removed here and the new ones are
		// added at the end. The two blocks must stay symmetric for the hash to match the state.
		hash ^= phashes[ mover];
		hash ^= tthashes[ turnType];
		if (lastPlaced>=0) hash ^= hashes[3][lastPlaced]; // tt high hash

		int from = move.fromCell(this), to=move.toCell(this);
		
		switch (move.idx()) {
		case Add.IDX: // add
			// place a piece on the target cell
			set( mover, to, false);
			board[mover].set( to);
			// The hash term for the old supply count is swapped for the new one, for example
			// ohashes[1][15] out and ohashes[1][14] in.
			hash ^= ohashes[mover][off[mover]];
			off[mover]--;
			hash ^= ohashes[mover][off[mover]];
			lastPlaced = to;
			// Without a line there is no turn type change, so the next player gets another add
			// phase.
			if (canPromote( to)) {
				turnType = TT_PROMOTE;
			} else {
				advancePlayer();
			}
			break;
			
		case Promotion.IDX:
			int promo = ((Promotion) move).promotion, c1 = ((Promotion) move).remove1, c2=((Promotion) move).remove2;
			hash ^= hashes[0][promo];
			board[0].set(promo);
			clear(mover, c1);
			clear(mover, c2);
			hash ^= ohashes[mover][off[mover]];
			// Two pieces leave the board, but the supply grows by only one.
			off[mover]++;
			hash ^= ohashes[mover][off[mover]];
			checkWinner();
		
			// lastPlaced becomes the king, so the capture phase jumps from that cell.
			if (canCapture(promo)) {
				turnType = TT_CAPTURE;
				lastPlaced = promo;
			} else {
				turnType = TT_ADD;
				advancePlayer();
			}
			break;
		
		case JumpCapture.IDX: // jump capture
			int capture = ((JumpCapture) move).capture(this);
			clear( mover, from);
			// The jumper loses its king bit when it leaves, and set(..., true) gives it back on
			// the landing cell. The captured king adds two to its owner's supply.
			clear( mover^3, capture);
			set( mover, to, true);
			hash ^= ohashes[mover^3][off[mover^3]];
			off[mover^3]+=2;
			hash ^= ohashes[mover^3][off[mover^3]];
			checkWinner();
			turnType = TT_ADD;
			advancePlayer();
			break;
		
		case VoluntaryPass.IDX: // voluntary pass
			turnType = TT_ADD;
			advancePlayer();
			break;
			
		case ForcedPass.IDX: // resign
			// The mover is not advanced, and the phashes[0] term marks the finished state in the
			// hash.
			this.winner = mover^3;
			hash ^= phashes[ 0];
			break;
		}
		
		if (lastPlaced>=0) hash ^= hashes[3][lastPlaced]; // tt high hash
		hash ^= tthashes[ turnType];
		hash ^= phashes[ mover];
	}
	

	private void checkWinner() {
		IBitBoard2D kings = board[mover].deepCopy();
		kings.and( board[0]);
		
		// unit is 3 in a row
		IBitBoard2D t = kings.deepCopy();
		// Each shift-and step keeps only the kings whose neighbour in that direction is also a
		// king. After two steps, any bit left marks three in a row, e.g. kings at three cells in a
		// line going north.
		t.shiftNorth(context); t.and(kings);
		t.shiftNorth(context); t.and(kings);
		if (!t.isEmpty()) { this.winner=mover; return; }
		
		t = kings.deepCopy();
		t.shiftNorthWest(context); t.and(kings);
		t.shiftNorthWest(context); t.and(kings);
		if (!t.isEmpty()) { this.winner=mover; return; }

		t = kings.deepCopy();
		t.shiftEast(context); t.and(kings);
		t.shiftEast(context); t.and(kings);
		if (!t.isEmpty()) { this.winner=mover; return; }
	}

	
	private final boolean canCapture( int cell) {
		for (int[] radials : topology.radials()[cell]) {
			if (radials.length<2) continue;
			if (board[mover^3].get(radials[0]) // enemy
					&& board[0].get(radials[0]) // king
					&& isEmpty( radials[1])) // and end is empty
				return true;
		}
		return false;
	}

	private final void clear(int player, int cell) {
		hash ^= hashes[player][cell];
		board[player].clear( cell);
		// A king bit on the cell is cleared with the piece, so board[0] never marks an empty cell.
		if (board[0].get(cell)) {
			hash ^= hashes[0][cell];
			board[0].clear( cell);
		}
	}

	private final void set(int player, int cell, boolean promote) {
		hash ^= hashes[player][cell];
		board[player].set(cell);
		if (promote) { hash ^= hashes[0][cell]; board[0].set(cell); }
	}
	
	/**
	 * Uses the same two line tests as the promote phase in generateActions, so the promote phase
	 * is entered only when it has at least one Promotion.
	 */
	private final boolean canPromote(int lastPlaced) {
		for (int d=0;d<3;d++) {
			int c1 = topology.adjacencies()[lastPlaced][d];
			int c2  = topology.adjacencies()[lastPlaced][topology.opp(d)];
			if (isValidLine( lastPlaced, c1, c2)) return true;
		}
		
		for (int d=0;d<6;d++) {
			int[] radials = topology.radials()[lastPlaced][d];
			if (radials.length<2) continue;
			if (isValidLine( lastPlaced, radials[0], radials[1])) return true;
		}
		return false;
	}


	@Override
	public final List<Skin> skins() {
		List<Skin> skin = super.skins();
		skin.add( new DraughtsManSkin());
		return skin;
	}
	
	@Override
	public final String stateDescription() {
		if (isTerminal())
			return super.stateDescription();
		
		final String offs = "\n"+getPlayerName(1)+": "+off[1]+" off\n"+getPlayerName(2)+": "+off[2]+" off";
		switch (turnType) {
		case TT_ADD: return getOwnerName()+" to add a piece" + offs;
		case TT_PROMOTE: return getOwnerName()+" to promote a piece" + offs;
		case TT_CAPTURE: return getOwnerName()+" to capture or pass" + offs;
		}
		return super.stateDescription();
	}
	
	@Override
	public final List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int cell : topology.liveCells()) {
			boolean isden = board[0].get(cell);
			if (board[1].get(cell)) drawables.add( new DrawableItem( cell, DraughtsManSkin.key( 1, isden)));
			if (board[2].get(cell)) drawables.add( new DrawableItem( cell, DraughtsManSkin.key( 2, isden)));
		}
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		// Index 0 counts kings of both players.
		int[] ret = new int[ board.length];
		for (int i=0;i<ret.length;i++)
			if (board[i]!=null) ret[i] = board[i].cardinality();
		return ret;
	}
	
	@Override
	public final void initHashes( final int pieceNo, final int cells, final int maxPlayers) {
		Random r = HashGenerator.classRng( getClass());
		// Row 3 of hashes is read as the lastPlaced term in applyAction. ohashes has 16 columns
		// for supply counts 0 to 15.
		hashes = HashGenerator.hashArray2D(r, pieceNo+1, cells);
		phashes = HashGenerator.hashArray1D(r, maxPlayers);
		chashes = HashGenerator.hashArray1D(r, maxPlayers+2);
		tthashes = HashGenerator.hashArray1D(r, 5);
		ohashes = HashGenerator.hashArray2D(r, pieceNo, 16);
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}

}
