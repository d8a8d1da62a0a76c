/*
 * Runs a two-player placement game on a grid: each player holds a supply of chess pieces (one king
 * and queen, two rooks, bishops and knights, eight pawns) and places one per turn on an empty
 * cell, where it flips the opponent-owned cells its chess pattern reaches to the mover. board
 * holds piece types, owners holds ownership with slot 0 for empty cells, and off and offcounts
 * hold the supplies. checkWinner banks scores and clears the board after the first round and
 * compares totals after the second.
 */
package game.nestor.chessthello;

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

import world.piece.skin.chess.ChessImageSkin;

/**
 * This is a combination of chess and Othello.
 * 
 */
public final
class Chessthello extends BaseGame
{

// ---------------------------------------------------------------------------
//
// RULES AND MOVE PRIMITIVES
//
// ---------------------------------------------------------------------------
	
	private static final int KING = 1, QUEEN = 2, ROOK = 3, BISHOP = 4, KNIGHT = 5, PAWN = 6;
	/**
	 * Codes 1 to 6 index ABBREVIATIONS, hashes and offcounts; 0 means no piece.
	 */
	private static final int[] ALL_PIECES = {KING, QUEEN, ROOK, BISHOP, KNIGHT, PAWN};
	static final String[] ABBREVIATIONS = {"", "K", "Q", "R", "B", "N", "P"};
	
	/** Pawn capture directions for each player */
	private static final int[][] PAWN_DIRNS = {null, {0, 2}, {4, 6}};
	/** Chess piece directions (bishop, rook) */
	private static int[] B_DIRNS = {0, 2, 4, 6}, R_DIRNS = {1, 3, 5, 7};
	/** Knight offsets */
	private static int[][] N_SHIFTS =
		{ { -1, -2 }, { -1, 2 }, { 1, -2 }, { 1, 2 }, { -2, -1 }, { -2, 1 }, { 2, -1 }, { 2, 1 } };

	private int colour;
	
// ---------------------------------------------------------------------------
//
// BOARD
//
// ---------------------------------------------------------------------------
	
	/** Score carried over from the first round */
	private int[] scores;
	/** Piece type on each cell */
	private int[] board;
	/** Number of pieces each player still has off the board */
	private int[] off;
	/** Pieces off the board per player and piece type */
	private int[][] offcounts;
	
	/** Context and board bitboards */
	private Context2D context;
	/** owner 0 marks empty cells */
	private IBitBoard2D[] owners;
	
// ---------------------------------------------------------------------------
//
// CONTRUCTORS AND CLONING
//
// ---------------------------------------------------------------------------
	
	/**
	 * Init constructor
	 */
	public Chessthello() {
	    super();
	}

	@Override
	public final Chessthello deepCopy() {
		return new Chessthello(this);
	}
		
	/**
	 * Copy constructor
	 */
	public Chessthello(Chessthello that)
	{
		super(that);
		// Bitboards, board, supply and scores are copied; context and the hash tables are only
		// assigned in init and initHashes, so they are shared.
		this.context = that.context;
		this.owners = new IBitBoard2D[that.owners.length];
		for (int who = 0; who < this.owners.length; who++)
			this.owners[who] = that.owners[who].deepCopy();
		this.colour = that.colour;
		this.scores = that.scores.clone();
		this.board = that.board.clone();
		this.off = that.off.clone();
		this.offcounts = new int[this.numPlayers+1][];
		this.offcounts[1] = that.offcounts[1].clone();
		this.offcounts[2] = that.offcounts[2].clone();
		
		this.offHash = that.offHash;
		this.turnHash = that.turnHash;
		this.ownedHashes = that.ownedHashes;
		this.scoreHashes = that.scoreHashes;
	}

	
	@Override
    public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		
		this.board = new int[this.topology.cellCount()];
		this.scores = new int[this.numPlayers+1];
		
		// ensure context set up
		this.context = new Context2D(this.topology.dimensions());
		
		/* setup bitboards */
		this.owners = new IBitBoard2D[this.numPlayers + 1];
		for (int who = 0; who < this.owners.length; who++)
			this.owners[who] = this.context.createBitBoard2D();
		// All live cells start in owners[0], the pool generateActions places into.
		for (int cell : this.topology.liveCells())
			this.owners[0].set(cell);
		
		this.offcounts = new int[this.numPlayers+1][ALL_PIECES.length+1];
		// resetOff XORs offHash keys, so initHashes must have filled offHash before this.
		resetOff();
		this.colour = this.mover; // this recording is actually not necessary
    }

	/**
	 * Give every player a full set of pieces off the board.
	 */
	private void resetOff() {
		// off restarts at zero, so the additions below give each player 16 pieces.
		this.off = new int[this.numPlayers+1];
		addToOff(KING, 1);
		addToOff(QUEEN, 1);
		addToOff(ROOK, 2);
		addToOff(BISHOP, 2);
		addToOff(KNIGHT, 2);
		addToOff(PAWN, 8);
	}
	
	/**
	 * Set the off-board count of a piece type for every player
	 */
	private final void addToOff(int piece, int count) {
		for (int who = 1; who <= this.numPlayers; who++) {
			this.off[who] += count;
			// Each call swaps the hash key for the old count of this type for the key of the new
			// one; offHash holds 9 counts per type, so count stays within 0 to 8.
			this.hash ^= this.offHash[who][piece][this.offcounts[who][piece]];
			this.offcounts[who][piece] = count;
			this.hash ^= this.offHash[who][piece][this.offcounts[who][piece]];
		}
	}
	
// ---------------------------------------------------------------------------
//
// IN GAME
//
// ---------------------------------------------------------------------------
	   
    @Override
    public final List<ActionInstance> generateActions()
    {
        // Reuses the list from an earlier call while it is not empty.
        if (!this.actions.isEmpty())
            return this.actions;
        
        // Each empty cell paired with each type the mover still holds gives one placement, pawns
        // barred from the edge rows: an empty 8×8 board with a full supply gives 6 × 64 − 16 =
        // 368.
        for (int cell = this.owners[0].nextSetBit(0); cell >= 0; cell = this.owners[0].nextSetBit(cell+1))
        	for (int piece : ALL_PIECES)
        		if (!isForbidden(piece, cell) && (this.offcounts[this.mover][piece] > 0))
        			this.actions.add(new AddPiece(cell, piece));
        
        if (this.actions.isEmpty())
            this.actions.add(new ForcedPass());
        
        return this.actions;
    }
    
    /** Pawns may not be placed on the first or last row */
    private final boolean isForbidden(int piece, int cell) {
    	if (piece != PAWN)
    		return false;
    	int[] coords = this.topology.getCell(cell).gridPos;
		if ((coords[1] == 0) || (coords[1] == 7))
			return true;
		return false;
    }
    
    private int owner(int cell) {
    	// Player 1 is tested first; a cell in neither bitboard reads as 0, empty.
    	return (this.owners[1].get(cell)) ? 1 :
    		this.owners[2].get(cell) ? 2 : 0;
    }
    
    @Override
    public final void applyAction(ActionInstance ai) {
    	final int to = ai.toCell(this); // fromCell must be read differently
    	// The cast requires every action applied here to be an AddPiece; its fromCell names a
    	// supply cell, so the target comes from toCell.
    	final int pid = ((AddPiece)ai).piece;
    	this.off[this.mover]--;
    	this.offcounts[this.mover][pid]--;
    	this.owners[0].clear(to);
    	this.owners[this.mover].set(to);
    	this.hash ^= this.ownedHashes[this.mover][to];
    	
    	// Type and ownership have separate keys, hashes[type][cell] and ownedHashes[player][cell].
    	this.board[to] = pid;
    	this.hash ^= this.hashes[pid][to];
    	
    	// iterate neighbours, radials, etc.... claim...
    	switch (pid) {
    	case KING:
    		// 8 neighbours
    		for (int cell : this.topology.neighbours()[to]) {
    			claim(cell); // RESOLVES TO NOTHING IF CELL IS FREE OR FRIENDLY
    		}
    		break;
    	// Along each ray empty cells are passed over and the first occupied one is claimed if the
    	// opponent holds it, then the ray stops: empty, empty, enemy, enemy flips only the third
    	// cell. Rook and bishop use the same rule on R_DIRNS and B_DIRNS.
    	case QUEEN:
    		// 8 radials
    		for (int[] ray : this.topology.radials()[to])
    			for (int cell : ray) {
    				claim(cell);
    				if (!this.owners[0].get(cell))
    					break;
    			}
    		break;
    	case ROOK:
    		// 4 radials
    		for (int dirn : R_DIRNS) {
    			int[] ray = this.topology.radials()[to][dirn];
    			for (int cell : ray) {
    				claim(cell);
    				if (!this.owners[0].get(cell))
    					break;
    			}
    		}
    		break;
    	case BISHOP:
    		// 4 radials
    		for (int dirn : B_DIRNS) {
    			int[] ray = this.topology.radials()[to][dirn];
    			for (int cell : ray) {
    				claim(cell);
    				if (!this.owners[0].get(cell))
    					break;
    			}
    		}
    		break;
    	// Jumps are computed from grid coordinates and claimed when on the board; pieces in
    	// between never block them.
    	case KNIGHT:
    		int[] coords = this.topology.getCell(to).gridPos;
    		for (int[] shift : N_SHIFTS) {
    			int c = coords[0] + shift[0];
    			int r = coords[1] + shift[1];
    			if (this.topology.onBoard(c, r)) {
    				int cell = this.topology.calcCellId(c, r);
    				claim(cell);
    			}
    		}
    		break;
    	// A negative adjacency means no cell in that direction.
    	case PAWN:
    		// adjacent cells in the mover's pawn directions
    		for (int dirn : PAWN_DIRNS[this.mover]) {
    			int cell = this.topology.adjacencies()[to][dirn];
    			if (cell >= 0)
    				claim(cell);
    		}
    	}
    	
        // checkWinner runs after the mover flips between 1 and 2 but before the new mover key goes
        // in, since a round reset sets the mover to 2.
        this.hash ^= this.phashes[this.mover];
        this.mover ^= 3;
        checkWinner();
        this.hash ^= this.phashes[this.mover];
        // Adds the key for histCount; turnHash has 65 entries.
        this.hash ^= this.turnHash[this.histCount];
    }
    
    /** Hand an opponent-owned cell over to the mover */
    private void claim(int cell) {
    	// Only cells the opponent (mover ^ 3) owns change hands, along with their ownership keys;
    	// empty and friendly cells stay as they are.
    	if (this.owners[this.mover ^ 3].get(cell)) {
    		this.hash ^= this.ownedHashes[this.mover ^ 3][cell];
    		this.owners[this.mover ^ 3].clear(cell);
    		this.owners[this.mover].set(cell);
    		this.hash ^= this.ownedHashes[this.mover][cell];
    	}
    }
    
    /**
     * Once all pieces are placed: after the first round store the scores and
     * reset the board, after the second round decide the winner.
     */
    private void checkWinner() {
    	// Nothing happens until both supplies are empty.
    	if ((this.off[1] != 0) || (this.off[2] != 0))
    		return;
    	
    	// Both scores are zero only before banking, since every placed piece leaves its cell owned
    	// by one player; scoreHashes allows banked values 0 to 64.
    	if ((this.scores[1] == 0) && (this.scores[2] == 0)) {
    		this.scores[1] = this.owners[1].cardinality();
    		this.hash ^= this.scoreHashes[1][this.scores[1]];
    		this.scores[2] = this.owners[2].cardinality();
    		this.hash ^= this.scoreHashes[2][this.scores[2]];
    		
    		// offcounts are all 0 here, so addToOff swaps each count-0 key for the full-count key.
    		resetOff();
    		// XORs out the type and owner keys of every occupied cell, so no piece keys remain for
    		// the cleared board.
    		for (int cell = 0; cell < this.board.length; cell++)
    			if (this.board[cell] != 0) {
    				this.hash ^= this.hashes[this.board[cell]][cell];
    				this.hash ^= this.ownedHashes[owner(cell)][cell];
    			}
    		// clear owners
    		this.board = new int[this.topology.cellCount()+1];
    		this.owners[1].clear();
    		this.owners[2].clear();
    		for (int cell : this.topology.liveCells())
    			this.owners[0].set(cell);
    		
    		// Player 2 opens the second round, overriding the flip made in applyAction.
    		this.mover = 2;
    		return;
    	}
    	
    	// The second-round counts are added to the banked ones; the larger total wins and equal
    	// totals give winner -1.
    	this.scores[1] += this.owners[1].cardinality();
    	this.scores[2] += this.owners[2].cardinality();
    	if (this.scores[1] > this.scores[2]) {
    		this.winner = 1;
    	} else if (this.scores[2] > this.scores[1]) {
    		this.winner = 2;
    	} else {
    		this.winner = -1;
    	}
    }
    
// ---------------------------------------------------------------------------
//
// RENDERING
//
// ---------------------------------------------------------------------------

    @Override
    public final List<Skin> skins() {
        List<Skin> skins = super.skins();
        
        skins.add(new ChessImageSkin());
        
        return skins;
    }

	@Override
	public String stateDescription() {
		// Once finished, scores already hold both rounds; before that the shown totals add live
		// ownership to the banked scores. Player 1 is shown as White, player 2 as Black.
		if (isTerminal())
			return super.stateDescription() + "\nWhite: " + this.scores[1] +
		    	"\nBlack: " + this.scores[2]; 
		return super.stateDescription() + "\nWhite: " + (this.scores[1] + this.owners[1].cardinality()) +
	    	"\nBlack: " + (this.scores[2] + this.owners[2].cardinality());
	}
	
    @Override
    public final List<DrawableItem> drawables(Object resolver) {
    	List<DrawableItem> drawables = super.drawables(resolver);
 
        // Pieces are drawn in their current owner's colour, so flipped pieces change colour; skin
        // indices run K 0 to P 5, one below the piece code.
        for (int cell = 0; cell < this.board.length; cell++) {
        	switch (this.board[cell]) {
        	case KING:
        		drawables.add(new DrawableItem(cell, ChessImageSkin.key(owner(cell), 0)));
        		break;
        	case QUEEN:
        		drawables.add(new DrawableItem(cell, ChessImageSkin.key(owner(cell), 1)));
        		break;
        	case ROOK:
        		drawables.add(new DrawableItem(cell, ChessImageSkin.key(owner(cell), 2)));
        		break;
        	case BISHOP:
        		drawables.add(new DrawableItem(cell, ChessImageSkin.key(owner(cell), 3)));
        		break;
        	case KNIGHT:
        		drawables.add(new DrawableItem(cell, ChessImageSkin.key(owner(cell), 4)));
        		break;
        	case PAWN:
        		drawables.add(new DrawableItem(cell, ChessImageSkin.key(owner(cell), 5)));
        		break;
        	}
        }
        
        // One icon per type still in a player's supply, on that type's supply cell, whatever the
        // count.
        for (int who = 1; who <= this.numPlayers; who++) {
        	if (this.offcounts[who][KING] != 0)
        		drawables.add(new DrawableItem(offcell(who, KING), ChessImageSkin.key(who, 0)));
        	if (this.offcounts[who][ROOK] != 0)
        		drawables.add(new DrawableItem(offcell(who, ROOK), ChessImageSkin.key(who, 2)));
        	if (this.offcounts[who][QUEEN] != 0)
        		drawables.add(new DrawableItem(offcell(who, QUEEN), ChessImageSkin.key(who, 1)));
        	if (this.offcounts[who][BISHOP] != 0)
        		drawables.add(new DrawableItem(offcell(who, BISHOP), ChessImageSkin.key(who, 3)));
        	if (this.offcounts[who][KNIGHT] != 0)
        		drawables.add(new DrawableItem(offcell(who, KNIGHT), ChessImageSkin.key(who, 4)));
        	if (this.offcounts[who][PAWN] != 0)
        		drawables.add(new DrawableItem(offcell(who, PAWN), ChessImageSkin.key(who, 5)));
        }
        
        return drawables;
    }
    
    /**
     * Supply cells lie past the board: player 1 at cellCount + piece, player 2 24 further; with 64
     * cells player 1's king is 65 and player 2's pawn is 94. AddPiece uses this as its from-cell.
     */
    int offcell(int who, int piece) {
    	return this.topology.cellCount() + ((who == 1) ? 0 : 24) + piece;
    }
    
    @Override
    public int[] getOwnedPieceCounts()
    {
        int[] counts = new int[3];
        
      	// At the end scores already include the final board, so live ownership is added only while
      	// the game runs.
      	counts[1] = this.scores[1] + (isTerminal() ? 0 : this.owners[1].cardinality());
      	counts[2] = this.scores[2] + (isTerminal() ? 0 : this.owners[2].cardinality());
        
        return counts;
    }
    
// ---------------------------------------------------------------------------
//
// HASHES
//
// ---------------------------------------------------------------------------

    private long[] turnHash;
    private long[][][] offHash;
    private long[][] ownedHashes, scoreHashes;
    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        // All tables come from one generator in a fixed order; piece rows run 0 to 6, scores and
        // turns 0 to 64, supply counts 0 to 8.
        Random r = HashGenerator.classRng(this.getClass());
        this.hashes = HashGenerator.hashArray2D(r, ALL_PIECES.length+1, boardDim);
        // who | cell
        this.ownedHashes = HashGenerator.hashArray2D(r, this.numPlayers+1, boardDim);
        this.scoreHashes = HashGenerator.hashArray2D(r, this.numPlayers+1, 65);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        this.turnHash = HashGenerator.hashArray1D(r, 65);
        // who | piece | count
        this.offHash = HashGenerator.hashArray3D(r, this.numPlayers + 1, ALL_PIECES.length + 1, 9);
    }
	
	@Override
	public void nullMove() {
	    defaultNullMove();
	}
}
