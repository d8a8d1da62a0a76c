/*
 * Runs an ant game on a grid whose cells gain height: generateActions lists slides and climbs for
 * the mover's ants, applyAction moves the chosen ant, and build then raises cells and may set the
 * winner. Per-player bitboards, with slot 0 as their union, hold the ants, and heights holds each
 * cell's level. Every change to ants, heights, pass count or mover XORs a matching key into the
 * inherited hash.
 */
package game.nestor.antomata;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.SquareCounterSkin;

/**
 * Versus or coop.
 * 
 * Ants slide along radials over cells of equal height, or climb one level
 * onto a neighbouring cell.
 *
 * After each move the cells where the fullest columns and rows cross
 * are raised by one, pushing off any ant standing there.
 * The mover wins if one of their ants stands at the greatest height.
 */
public final
class Antomata extends BaseGame {

	/**
	 * Sets the height rows of hhashes, so a cell can be hashed only at heights 0 to MAX_HEIGHT -
	 * 1.
	 */
	static private final int MAX_HEIGHT = 200;
	
	private Context2D context;
	
	/**
	 * board[0] marks every occupied cell and board[who] that player's ants; set and clear keep
	 * them in step.
	 */
	private IBitBoard2D[] board;
	private int[] heights;
	
	/**
	 * A hard goal (any goal value other than soft, case ignored) refuses a win while several cells
	 * share the top height; isCoop gives all players one shared result.
	 */
	private boolean isSoftGoal, isCoop;
	
	private long[][] hhashes;
	
// ---------------------------------------------------------------------------
//
// CONTRUCTORS AND CLONING
//
// ---------------------------------------------------------------------------
	
	/**
	 * Init constructor
	 */
	public Antomata() {
	    super();
	}

	@Override
	public final Antomata deepCopy() {
		return new Antomata(this);
	}
		
	/**
	 * Copy constructor
	 */
	public Antomata(Antomata that)
	{
		super(that);
		
		// Heights and bitboards are copied so moves on the copy leave this game alone; context and
		// hhashes are only assigned in init and initHashes, so they are shared.
		this.heights = that.heights.clone();
		this.board = new IBitBoard2D[this.numPlayers + 1];
		for (int who = 0; who <= this.numPlayers; who++)
			this.board[who] = that.board[who].deepCopy();
		this.isSoftGoal = that.isSoftGoal;
		this.context = that.context;
		this.hhashes = that.hhashes;
		this.isCoop = that.isCoop;
	}

	
	@Override
    public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		
		// ensure context set up
		this.context = new Context2D(this.topology.dimensions());
		
		/* setup bitboards */
		this.board = new IBitBoard2D[this.numPlayers + 1];
		for (int who = 0; who <= this.numPlayers; who++)
			this.board[who] = this.context.createBitBoard2D();

		this.heights = new int[this.topology.cellCount()];
		
    	int nAnts = JSONUtilities.findInt(json, "antsPerPlayer", 6);
    	
        // A permutation of all cell ids drawn from the game seed, so equal seeds give equal
        // starting layouts.
        int[] scramble = FastMaths.randomPermutation(new Random(this.seed), this.topology.cellCount());
        
    	// The first nAnts * numPlayers permuted cells get one ant each, round robin: with 2
    	// players i = 0, 1, 2 go to players 1, 2, 1. The product must not exceed cellCount.
    	for (int i = 0; i < nAnts * this.numPlayers; i++)
            set(scramble[i], 1 + (i % this.numPlayers));		
		
		this.isSoftGoal = JSONUtilities.findString(json, "goal", "soft").equalsIgnoreCase("soft");
		this.isCoop = JSONUtilities.findBoolean(json, "isCoop", true);
    }

	
// ---------------------------------------------------------------------------
//
// BOARD MANAGEMENT
//
// ---------------------------------------------------------------------------

	/**
	 * Set a non-empty piece
	 */
	private void set(int cell, int who) {
		
		// The cell must be empty: set does not remove another owner, and the XOR with the owner's
		// key is undone by clear with the same key.
		this.board[0].set(cell);
		this.board[who].set(cell);
		this.hash ^= this.hashes[who][cell];
	}
	
	/**
	 * Clear a piece.
	 */
	private void clear(int cell, int who) {
		this.board[0].clear(cell);
		this.board[who].clear(cell);
		this.hash ^= this.hashes[who][cell];
	}

	private void clear(int cell) {
		if (!this.board[0].get(cell))
			return;
		for (int who = 1; who <= this.numPlayers; who++)
			if (this.board[who].get(cell))
				clear(cell, who);
	}
	
// ---------------------------------------------------------------------------
//
// IN GAME
//
// ---------------------------------------------------------------------------
	   
    @Override
    public String name() { return super.defaultName();}
	
    @Override
    public final List<ActionInstance> generateActions() {
        if (!this.actions.isEmpty())
            return this.actions;
        
        for (int cell = this.board[this.mover].nextSetBit(0); cell >= 0; cell = this.board[this.mover].nextSetBit(cell+1)) {
        	for (int[] ray : this.topology.radials()[cell])
        			for (int rcell : ray) {
        				// A slide runs over empty cells at the ant's own height and stops before
        				// the first occupied or differently high cell; e.g. ray heights 1, 1, 2
        				// from a height-1 ant give two slides.
        				if (this.heights[cell] != this.heights[rcell])
        					break;
        				if (this.board[0].get(rcell))
        					break;
        				this.actions.add(new Translate(cell, rcell));
        			}
        	// A climb goes to any neighbour exactly one level higher; occupancy is not checked, so
        	// an ant already there is removed by applyAction.
        	for (int ncell : this.topology.neighbours()[cell]) {
        		if (this.heights[cell] + 1 != this.heights[ncell])
        			continue;
        		this.actions.add(new Translate(cell, ncell));
        	}
        }

        if (this.actions.isEmpty())
            this.actions.add(new ForcedPass());
        
        return this.actions;
    }
    
    @Override
    public final void applyAction(ActionInstance ai) {
        this.hash ^= this.chashes[this.consecutivePasses];
        if (ai.isPass()) {
            // When every player has passed in a row, winner is set to -1.
            if (++this.consecutivePasses >= this.numPlayers)
                this.winner = -1;
        } else {
            this.consecutivePasses = 0;
            // From-cell first, then whatever stands on the target, so set finds the cell empty and
            // the hash holds one key per ant.
            clear(ai.fromCell(this), this.mover);
            clear(ai.toCell(this));
            set(ai.toCell(this), this.mover);
            build();
        }
        this.hash ^= this.chashes[this.consecutivePasses];

        this.hash ^= this.phashes[this.mover];
        advancePlayer();
        this.hash ^= this.phashes[this.mover];
    }
    
    private void build() {
    	final int COLS = this.topology.dimensions()[0];
    	final int ROWS = this.topology.dimensions()[1];
    	int[] colCounts = new int[COLS];
    	int[] rowCounts = new int[ROWS];
    	int maxCol = 0;
    	int maxRow = 0;
    	
    	// Counts ants per column and row from the union bitboard, keeping the largest counts.
    	for (int cell : this.topology.liveCells()) {
    		if (!this.board[0].get(cell))
    			continue;
    		int[] coords = this.topology.getCell(cell).gridPos;
    		maxCol = Math.max(maxCol, ++colCounts[coords[0]]);
    		maxRow = Math.max(maxRow, ++rowCounts[coords[1]]);
    	}
    	
    	// Each live cell whose column and row both hold the largest counts rises, empty or not: if
    	// column 3 holds 4 ants, the most, and rows 1 and 5 hold 3 each, cells (3,1) and (3,5)
    	// rise.
    	for (int cell : this.topology.liveCells()) {
    		int[] coords = this.topology.getCell(cell).gridPos;
    		if (colCounts[coords[0]] != maxCol)
    			continue;
    		if (rowCounts[coords[1]] != maxRow)
    			continue;
    		
    		// build
    		clear(cell);
    		// An ant on the raised cell was pushed off just above; the key for the old height is
    		// swapped for the key of the new one.
    		this.hash ^= this.hhashes[this.heights[cell]][cell];
    		this.heights[cell]++;
    		this.hash ^= this.hhashes[this.heights[cell]][cell];
    	}
    	
    	int maxh = 0;
    	int maxhCount = 0;
    	for (int cell : this.topology.liveCells()) {
    		if (this.heights[cell] > maxh) {
    			maxh = this.heights[cell];
    			maxhCount = 1;
    		} else if (this.heights[cell] == maxh)
    			maxhCount++;
    	}
    	
    	if (!this.isSoftGoal && maxhCount > 1)
    		return;
    	
    	// The mover wins if one of their ants stands at the top height; ants on cells raised in
    	// this call were already cleared, so only cells not raised now can count.
    	for (int cell = this.board[this.mover].nextSetBit(0); cell >= 0; cell = this.board[this.mover].nextSetBit(cell+1))
        	if (this.heights[cell] == maxh)
        		this.winner = this.mover;
    }
    
// ---------------------------------------------------------------------------
//
// GAME ENGINE
//
// ---------------------------------------------------------------------------

    @Override
	public int mcScore(int player) {
		// Every player gets the same value, whatever player is asked: -1 when winner is 0 or -1, 1
		// otherwise.
		if (this.isCoop) {
			if (this.winner <= 0)
				return -1;
			else
				return 1;
		}
		
		return super.mcScore(player);
	}
    
// ---------------------------------------------------------------------------
//
// RENDERING
//
// ---------------------------------------------------------------------------

    @Override
    public final List<Skin> skins() {
        List<Skin> skins = super.skins();
        
        skins.add(new SquareCounterSkin());
        skins.add(new AntSkin());
        
        return skins;
    }

    @Override
	public final String getPlayerName(int who)
	{
		switch(who)
		{
		case 1: return "Black";
		case 2: return "Red";
		case 3: return "Green";
		case 4: return "Gold";
		default: throw new IllegalArgumentException("Player expected in the range 1-4");
		}
	}
	
	@Override
	public final String stateDescription() {
		if (this.isCoop && isTerminal())
			return (this.winner > 0) ? "Success!" : "Failed!";
		return super.stateDescription();
	}
	
    @Override
    public final List<DrawableItem> drawables(Object resolver) {
    	// Height counters for raised cells go in before the ants, then one image per ant keyed by
    	// its owner.
    	List<DrawableItem> drawables = super.drawables(resolver);
 
    	// heights
    	for (int cell : this.topology.liveCells())
    		if (this.heights[cell] > 0)
    			drawables.add(new DrawableItem(cell, SquareCounterSkin.key(this.heights[cell], 0)));
    	
        for (int who = 1; who <= this.numPlayers; who++)
        	for (int cell = this.board[who].nextSetBit(0); cell >= 0; cell = this.board[who].nextSetBit(cell+1))
        		drawables.add(new DrawableItem(cell, AntSkin.key(who)));
        
    	for (int cell : this.topology.liveCells())
    		System.out.print(this.heights[cell]);
    	System.out.println();
    	
        return drawables;
    }
	
	@Override
    public int[] getOwnedPieceCounts()
    {
        int[] scores = new int[this.numPlayers + 1];
        
        for (int who = 1; who <= this.numPlayers; who++)
        	scores[who] = this.board[who].cardinality();
        
        return scores;
    }
    
// ---------------------------------------------------------------------------
//
// HASHES
//
// ---------------------------------------------------------------------------

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        // All tables come from one generator in a fixed order, so reordering these calls changes
        // every key; hhashes gets one key per height and cell.
        Random r = HashGenerator.classRng(this.getClass());
        this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        
        this.hhashes = HashGenerator.hashArray2D(r, MAX_HEIGHT, boardDim);
    }
	
	@Override
	public void nullMove() {
	    defaultNullMove();
	}
}
