/*
 * Plays Hex and Y on a triangular frame topology, keeping stones as two bitboards (wbits for
 * player 1, bbits for player 2) in which each frame cell owns one bit chosen by indexForCell and
 * flagForCell. init must run first: it sizes the frame, builds those per-cell tables, pre-places
 * border stones for Hex and fills empties with every on-board cell. Action indices below
 * numEmpties pick a slot of empties, which applyNthAction fills and swap-removes, and the one
 * index past them is the swap offered after the first move. Wins come from fastReduction, which
 * repeatedly replaces each cell by the majority of itself and two neighbours until bit 0 alone
 * decides, both after real moves and at the end of the random fill in evaluate.
 */
package game;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.SwapSides;
import aiai.core.domain.Domain;
import aiai.core.domain.GenericFactory;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.Topology;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public class YReductionGame extends BaseGame {

    /**
     * Indexes into Cell.gridPos: element 1 is the row and element 0 the column.
     */
    private final static int ROW=1;
    private final static int COL=0;

    // board packing stuff:
    protected int bitsPerColumn;
    /**
     * Each long holds colsPerLong column slots of bitsPerColumn bits, with the row as the offset
     * inside its slot.
     */
    protected int colsPerLong;

    // constant static-ish board state:
    protected int numLongs;   // number of longs required to store a full board

    // board state 2 bits/cell
    protected long wbits[]; // 1=>W occupies
    protected long bbits[]; // 1=>B occupies
    /**
     * board is a mask of on-board cells in the same layout; only countBits reads it.
     */
    protected long board[]; // 1 => onboard

    // board parameters
    protected int dim;
    /**
     * dimFrame is the side of frameTopology; dimReduce is the number of columns the reduction
     * covers.
     */
    protected int dimFrame;
    protected int dimReduce;

    // track empty cells:
    protected int empties[];
    /**
     * empties[0..numEmpties) lists the frame ids of free on-board cells; its order changes on
     * every move, so an action index means something only for the position that produced it.
     */
    protected int numEmpties;

    // specialized topology 
    protected GameType gameType;
    public Topology frameTopology;
    /**
     * indexForCell and flagForCell give, per frame cell id, the long and the bit of that cell in
     * wbits, bbits and board; copies share them, as only init writes them.
     */
    protected int indexForCell[];
    protected long flagForCell[];
    protected boolean onboard[];  // onboard[] derived from indexForCell[] and flagForCell[]
    protected boolean smartPlayouts = false;
    /**
     * Frame id of the latest placement, the cell the swap rehashes.
     */
    protected int lastMove = -1;

    public YReductionGame() {
	super();
    }
    
    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver,json);
        // Falls back to the size of 11 from mglDefaults.
        dim = JSONUtilities.findInt(json,"size",mglDefaults());
        gameType = GameType.fromName(defaultName());
        // DHex is played with the Hex geometry and reduction.
        if (gameType==GameType.DHex) gameType = GameType.Hex;
        Map<String,Object> topMap = (Map<String,Object>)JSONUtilities.searchValueForKey(json,"topology");

	// Hex of side dim sits inside a Y frame of side 2*dim-1 (11 gives 21), reduced over dim+1
	// columns so the border column with pre-placed stones takes part; Y uses its own size for
	// both.
	switch (gameType) {
	case Hex: 
	case DHex: 
	    dimFrame = 2*dim-1; 
	    dimReduce = dim+1; 
	    break;
	case Y: 
	    dimFrame = dim; 
	    dimReduce = dim; 
	    break;
	}

	// For Hex of size 11, bitsPerColumn is 12, colsPerLong is 64/12 = 5 and numLongs is 12/5+1 =
	// 3.
	bitsPerColumn = dimReduce;
        colsPerLong = 64/bitsPerColumn;
	numLongs = (dimReduce/colsPerLong)+1;
        // topology is the displayed board used for labels and drawing; frameTopology copies its
        // settings, resized to dimFrame and always TriHex, and carries the bit tables.
        topology = (Topology)GenericFactory.instance(resolver,topMap,"topology.TriHex");
	Map<String,Object> frameMap = new HashMap<String,Object>(topMap);
	frameMap.put("size",dimFrame);
	frameMap.put("class","topology.TriHex");
        frameTopology = (Topology)GenericFactory.instance(resolver,frameMap,"topology.TriHex");
        smartPlayouts = JSONUtilities.findBoolean(json,"smartPlayouts",false);

        onboard = new boolean[frameTopology.cellCount()];

	indexForCell = new int[frameTopology.cellCount()];
	flagForCell = new long[frameTopology.cellCount()];
	board = new long[dimFrame];
	for (int cellId : frameTopology.liveCells()) {

	    // Now, the row and col and values are extremely context specific.
	    // The board is a grid of dimReduce columns and dimFrame rows.
	    // Each column occupies bitsPerColumn bits in a long and each row has 1 bit, often in a different long.
	    Cell c = frameTopology.getCell(cellId);
	    int row = c.gridPos[ROW];
	    int col = c.gridPos[COL];

	    indexForCell[cellId] = col/colsPerLong;
	    // Example for Hex 11: column 7, row 3 goes to long 7/5 = 1, bit (7%5)*12+3 = 27.
	    flagForCell[cellId] = (1L<<((col%colsPerLong)*bitsPerColumn+row));

	    // Only cells passing onBoard enter the board mask and later empties; other frame cells
	    // still get a bit so border stones can be stored on them.
	    if (onBoard(row,col)) {
		onboard[cellId] = true;
		board[indexForCell[cellId]] |= flagForCell[cellId];
	    }
        }


        wbits = new long[dimFrame];
        bbits = new long[dimFrame];
	// For Hex, dim-1 stones of player 2 go at frame coordinates (dim,n) and dim-1 of player 1 at
	// (n,dim), 10 each for size 11; with a coordinate equal to dim they fail onBoard, so they
	// never enter empties, yet fastReduction reads them like played stones.
	if (gameType==GameType.Hex || gameType==GameType.DHex) {
	    for (int n=0; n<dim-1; n++) {
		setCellAt(frameTopology.calcCellId(dim,n),2);
		setCellAt(frameTopology.calcCellId(n,dim),1);
	    }
	}

        empties = new int[frameTopology.cellCount()];
        numEmpties = 0;
        for (int cell=0; cell<frameTopology.cellCount(); cell++) {
            if (onboard[cell]) {
                empties[numEmpties++] = cell;
            }
        }

        // Hashes are built only here, once frameTopology exists, since initHashes does nothing
        // without it.
        initHashes();

	// Player 1, stored in wbits, moves first.
	mover = 1;
    }

    /**
     * Swap is offered only when exactly one move has been played.
     */
    protected boolean swapAvailable() {
	if (histCount==1) {
	    return true;
	}
	return false;
    }

    
    @Override
    public void initHashes() {
        if (frameTopology!=null) {
            initHashes(numPlayers+1, frameTopology.cellCount(),numPlayers+1);
        }
    }


    // construct by deep copy
    public YReductionGame(YReductionGame target) {
        // The copy gets its own stone bitboards, board mask, on-board flags and empties, while
        // topologies and per-cell bit tables are shared by reference.
        super(target);
	onboard = Arrays.copyOf(target.onboard,target.onboard.length);
	bitsPerColumn = target.bitsPerColumn;
	colsPerLong = target.colsPerLong;
	numLongs = target.numLongs;
	wbits = Arrays.copyOf(target.wbits,target.wbits.length);
	bbits = Arrays.copyOf(target.bbits,target.bbits.length);
	board = Arrays.copyOf(target.board,target.board.length);
	dim = target.dim;
	dimFrame = target.dimFrame;
	dimReduce = target.dimReduce;
	gameType = target.gameType;
	frameTopology = target.frameTopology;
	indexForCell = target.indexForCell;
	flagForCell = target.flagForCell;
	smartPlayouts = target.smartPlayouts;
	lastMove = target.lastMove;
        empties = Arrays.copyOf(target.empties,target.empties.length);
        numEmpties = target.numEmpties;
    }
    
    @Override
    public Map<String,Object> mglDefaults() {
        Map<String,Object> defaults = super.mglDefaults();
        defaults.put("size",11);
        defaults.put("detail.name","Hex");
        return defaults;	
    }

    /**
     * Hex cells form a dim by dim square; Y cells the triangle row+col<dim, so with dim 5 (2,2) is
     * on and (2,3) off. Any other type treats every cell as on board.
     */
    public boolean onBoard(int row, int col) {
	switch (gameType) {
	case Hex: 
	case DHex: 
	    if (row<0 || col<0 || row>=dim || col>=dim) {
		return false;
	    }
	    return true;
	case Y:
	    if (row<0 || col<0 || (row+col)>=dim) {
		return false;
	    }
	    return true;
	}
	return true;
    }
    
    /**
     * Recolours each stone reached through the live cells of the displayed topology, mapped to the
     * frame by grid position: owner^3 is 1 only for owner 2, so 2 becomes 1 and 1 becomes 2.
     * empties stays as it is because no cell changes occupancy.
     */
    public void swap() {
	int numCells = topology.cellCount();
	for (int cell=0; cell<numCells; cell++) {
	    Cell c = topology.getCell(cell);
	    if (c.isDead) {continue;}
	    int frameId = frameTopology.calcCellId(c.gridPos);
	    int owner = getCellAt(frameId);
	    if (owner>0) {
		int longId = indexForCell[frameId];
		long flag = flagForCell[frameId];
		if ((owner^3)==1) {
		    wbits[longId] |= flag;
		    bbits[longId] &= ~flag;
		} else {
		    wbits[longId] &= ~flag;
		    bbits[longId] |= flag;
		}
	    }
	}	
    }

    /**
     * Only sets a bit, never clears the other colour's; any who other than 1 marks player 2.
     */
    public void setCellAt(int cellId, int who) {
        int longId = indexForCell[cellId];
        long flag = flagForCell[cellId];
	if (who==1) {
	    wbits[longId] |= flag;
	} else {
	    bbits[longId] |= flag;
	}
    }

    /**
     * White is tested first, so a cell with both bits set reads as 1.
     */
    public int getCellAt(int cellId) {
        int longId = indexForCell[cellId];
        long flag = flagForCell[cellId];
        if ((wbits[longId] & flag)!=0) {
	    return 1;
	} else if ((bbits[longId] & flag)!=0) {
	    return 2;
	}
	return 0;
    }

    @Override
    public boolean isTerminal() {
        if (winner>0) return true;
        if (numEmpties==0) return true;
        return false;
    }

    /**
     * The list is reused until resetActions clears it after a move. Each YAdd holds an empties
     * index with the mover's hash for that index's cell; the swap comes last, at index numEmpties,
     * matching numActions.
     */
    @Override
    public List<ActionInstance> generateActions() {
        if (!actions.isEmpty()) return actions;

	for (int eidx=0; eidx < numEmpties; eidx++) {
	    // Prepare the state-independant aspects of the move
	    long relhash = hashes[mover][empties[eidx]];

	    // Create action container
	    actions.add(new YAdd(relhash,eidx));
	}
	if (swapAvailable()) {
	    long relhash = hashes[mover^3][lastMove];
	    actions.add(new SwapSides(relhash,lastMove));
	}
        
        return actions;
    }

    @Override
    public void applyNthAction(int n) {
	// SWAP
       	if (n<0 || n>=numEmpties) {
	    // Any index outside empties is the swap: the stone at lastMove is recoloured, and the hash
	    // drops the opponent's key for that cell and adds the mover's, since the stone is now the
	    // mover's.
	    swap();
	    hash ^= hashes[mover^3][lastMove];
	    hash ^= hashes[mover][lastMove];
	} else {
	    // MOVE
	    int cell = empties[n];
	    // Swap-remove: the last empty fills slot n, so with empties [4,9,13] and n 0 the list
	    // becomes [13,9].
	    empties[n] = empties[--numEmpties];
	    lastMove = cell;
	    
	    setCellAt(cell,mover);

	    // Wins are checked only once histCount reaches 2*dim-2 (20 for size 11); the mover's bits
	    // are copied first because fastReduction overwrites the array it gets.
	    if (histCount>=dim*2-2) {	
		long bits[] = Arrays.copyOf((mover==1?wbits:bbits),wbits.length);
		if (fastReduction(bits)==1) winner=mover;
	    }

	    hash ^= hashes[mover][cell];
	}
	// xor with 3 alternates the mover between 1 and 2.
	mover ^= 3;
	histCount++;
        resetActions();
    }

    @Override
    public int numActions() { 
	// One extra action while the swap is open.
	if (swapAvailable()) {
	    return numEmpties+1;
	} else {
	    return numEmpties;
	}
    }

    @Override
    public void applyActionOrIndex(int n, ActionInstance action) {
	// The action is ignored; only its index counts.
	applyNthAction(n);
    }

    @Override
    public void applyAction(ActionInstance ai) {
        throw new UnsupportedOperationException(getClass().getSimpleName()+" does not support ActionInstances efficiently.  Call applyNthAction directly.");
    }

    @Override
    public String actionDescription(int n) {
	// Labels come from the displayed cell with the same grid position as the frame cell.
	if (n>=numEmpties) {
	    return "swap";
	}
	int fcell = empties[n];
	Cell fc = frameTopology.getCell(fcell);
	int dcell = topology.calcCellId(fc.gridPos);
	Cell dc = topology.getCell(dcell);
        return dc.label;
    }

    @Override
    public YReductionGame deepCopy() {
        return new YReductionGame(this);
    }

    /**
     * Counts bits set both in bits and in the on-board mask, testing all 64 bits of each long.
     */
    final int countBits(long bits[]) {
	int count=0;
	for (int i=0; i<bits.length; i++) {
	    for (int f=0; f<64; f++) {
		long flag = 1L<<f;
		if ((this.board[i] & flag)!=0 &&
		    (bits[i] & flag)!=0) {
		    count++;
		}
	    }
	}
	return count;
    }

    @Override
    public void evaluate() {
	// Smart playouts fill the board without updating empties, numEmpties or the hash, then set
	// winner from the result; while the swap is still open the base evaluation runs instead.
	if (smartPlayouts && !swapAvailable()) {
	    // Visits empty cells in random order; cells already filled as a neighbour below are
	    // skipped by the next check.
	    int order[] = FastMaths.randomPermutation(ThreadLocalRandom.current(),numEmpties);
	    int off;
	    for (int eidx : order) {
		int cell = empties[eidx];
		if (getCellAt(cell)!=0) {
		    continue;
		}
		// Directions are scanned from a random start, wrapping at 6: off 4 with dirIdx 3 gives 7-6
		// = 1.
		off = ThreadLocalRandom.current().nextInt(6);
		for (int dirIdx=0; dirIdx<6; dirIdx++) {
		    int d = (dirIdx+off)<6 ? (dirIdx+off) : (dirIdx+off-6);
		    // An off-frame flank reads as 3 here, which shares a bit with both 1 and 2, so an edge
		    // matches either owner.
		    int owner = getOwn(cell,leftDirs[d]);
		    int ncell = frameTopology.adjacencies()[cell][d];
		    if (ncell<0) {
			continue;
		    }
		    // answer a bridge intrusion: both flanking cells share an owner and the neighbour is empty
		    if (owner>0 &&
			(getOwn(cell,rightDirs[d])&owner)!=0 &&
			getCellAt(ncell)==0) {
			// The mover takes cell and the opponent the neighbour, one stone each, so mover is
			// left unchanged.
			setCellAt(cell,mover);
			setCellAt(ncell,mover^3);
			break;
		    }
		} 
		// Otherwise the mover plays the cell and the turn passes.
		if (getCellAt(cell)==0) {
		    setCellAt(cell,mover);
		    mover ^= 3;
		}
	    }
	    // wbits is reduced in place, so afterwards it holds the reduced bits rather than the
	    // stones; bit 0 set means player 1 wins, else player 2.
	    winner = fastReduction(wbits)==0 ? 2 : 1;
	    return;
	} 
	super.evaluate();
    }

    private int getOwn(int cell, int d) {
	int ncell = frameTopology.adjacencies()[cell][d];
	return ncell>=0 ? getCellAt(ncell) : (smartPlayouts?3:0);
    }

    /**
     * For direction d these give d-1 and d+1 mod 6: for d 0, directions 5 and 1.
     */
    private final static int leftDirs[] = { 5,0,1,2,3,4 };
    private final static int rightDirs[] = { 1,2,3,4,5,0 };

    // this is the internal reduction used by evaluate()
    public int fastReduction(long bits[]) {
	// shiftC moves the first column slot of the next long into the top slot of this one: for Hex
	// 11 it is (5-1)*12 = 48.
	int shiftC = (colsPerLong-1)*bitsPerColumn;
	for (int pass=0; pass<dimFrame-1; pass++) {
	    // newbits aliases bits, so each pass works in place; aNext is read before slot col+1 is
	    // written and a carries that old value on, so every long combines with its neighbour's
	    // pre-pass bits.
	    long newbits[] = bits;
	    long a = newbits[0];
	    // The area shrinks by one column each pass: for Hex 11, pass 0 covers 12 columns over 3
	    // longs, pass 12 covers 9 columns over 2, and from pass 17 one long.
	    int numCols = ((Math.min(dimReduce,dimFrame-pass)-1)/colsPerLong)+1;
	    for (int col=0; col<numCols; col++) {
		long aNext = newbits[col+1];
		// b brings each cell's row+1 neighbour in the same column, c its neighbour at column+1 in
		// the same row.
		long b = a >>> 1;
		long c = a >>> bitsPerColumn | (aNext << shiftC);
		// a cell survives if at least two of itself and its two reduced neighbours are set
		long newBits = (a & (b | c)) | (b & c);
		// For example a 1, b 0, c 1 gives 1, while a 1, b 0, c 0 gives 0.
		newbits[col] = newBits;
		a = aNext;
	    }
	}
	// After dimFrame-1 passes the cell at row 0, column 0 holds the result.
	return (int)(bits[0] & 1);	
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
	// Adds a stone item, skin GoStoneSkin#1 or #2, for each occupied live cell of the displayed
	// topology.
	for (int cell : topology.liveCells()) {
	    Cell c = topology.getCell(cell);
	    int frameId = frameTopology.calcCellId(c.gridPos);
	    int owner = getCellAt(frameId);	    
	    if (owner>0) {
                results.add(new DrawableItem(cell,GoStoneSkin.class.getSimpleName()+"#"+owner));
	    }
	}
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Index 0 stays unused; only displayed cells are counted.
        int results[] = new int[numPlayers+1];
	for (int cell : topology.liveCells()) {
	    Cell c = topology.getCell(cell);
	    int frameId = frameTopology.calcCellId(c.gridPos);
	    int owner = getCellAt(frameId);
	    if (owner>0) {
                results[owner]++;
            }
        }
        return results;
    }

    @Override
    public void nullMove() {
        // The player key is swapped out and back in around the turn change.
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
        // histCount does not advance in the first two plies, so a null move there leaves
        // swapAvailable unchanged.
        if (histCount>2) histCount++;
        resetActions();
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
	// search swap first
        int numActions = numActions();
        int order[] = FastMaths.randomPermutation(ThreadLocalRandom.current(),numActions);
	// When swap is open its index, numActions-1, is exchanged with the first entry, so it is
	// searched first.
	if (swapAvailable()) {
	    int lastAction = numActions-1;
	    for (int oidx=0; oidx<order.length; oidx++) {
		if (order[oidx]==lastAction) {
		    order[oidx] = order[0];
		    order[0] = lastAction;
		    break;
		}
	    }
	}
        return order;
    }

    @Override
    public String name() {
	// defaultName followed by the size, e.g. "(dimension 11)".
	return defaultName()+"(dimension "+dim+")";
    }

    /**
     * An Add whose cell() is an index into empties.
     */
    private final static class YAdd extends Add {

	public YAdd(long relhash, int cell) {
	    super(relhash, cell);
	}

        // maps the empties index back to a cell of the displayed topology
        @Override
	public int toCell(Domain resolver) {
            // Reads the game's current empties, so the mapping holds only while that list is
            // unchanged.
            YReductionGame game = (YReductionGame)resolver;
	    Cell fc = game.frameTopology.getCell(game.empties[cell()]);
	    int dcell = game.topology().calcCellId(fc.gridPos);
	    return dcell;
        }

    }

    enum GameType {
	Hex,
	DHex,
	Y;

	public static GameType fromName(String name) {
	    // Prefix match; "DHex" does not begin with "Hex", so it reaches the second test, and no
	    // match yields null.
	    if (name.startsWith("Hex")) {
		return Hex;
	    }
	    if (name.startsWith("DHex")) {
		return DHex;
	    }
	    if (name.startsWith("Y")) {
		return Y;
	    }
	    return null;
	}
    }

}
