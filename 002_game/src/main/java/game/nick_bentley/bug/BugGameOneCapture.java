package game.nick_bentley.bug;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FactoryException;
import aiai.core.utility.ResourceUtilities;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import world.piece.skin.GoStoneSkin;

/**
 * <map>
 * <size_weight weight="0" count="25"/>
 * </map>
 * 
 */

public class BugGameOneCapture extends BaseGame {
	// cardinal directions
	static final int NW = 0;
	static final int N = 1;
	static final int E = 2;
	static final int SE = 3;
	static final int S = 4;
	static final int W = 5;
	/**
	 * These are the 19 cells of the hexagon inside the 5x5 plane. They match the 19 slots in bugs,
	 * so a bug id always fits in an int bit field.
	 */
	static final int []LIVE_CELLS = new int[]{2,3,4,6,7,8,9,10,11,12,13,14,15,16,17,18,20,21,22};

	// all cells of the right shape of the board
	int valid;
	// to keep the running in plane logic board, we need masks and shift indexes
	int[] masks;
	int[] shifts;
	
	// keep track of which piece owns the cell in an array
	int[] cellToOwner;
	// which bug is the cell part of (hex representation used)?
	int[] cellToBug;
	// Hex boolean representation of each current bug
	// FIXME: can we make this thing more size independent?
	int[] bugs;
	// stored as bit field describing which bugs can grow, updated after adds
	int bugsToGrow;
	// stored as bit field describing which bugs can be eaten, updated after adds
	int bugsToCapture;
	int biggestGroup;
	// has to be a generic piece representation, out of loop data
	boolean mergingAllowed;
	
	/**
	 * This maps a bug's bit plane to a key, and bugs with equal keys count as capturable. A failed
	 * load leaves it empty and only prints a stack trace.
	 */
	private static final Map<Integer, Integer> BUG_LOOKUP = new HashMap<>();
	static {
		int count=0;
		long start = System.currentTimeMillis();
		try {
			// TODO better way to init this data thing
			try(InputStream is = ResourceUtilities.locateResourceAsStream(BugGameOneCapture.class, "bugList.txt")) {
				try(InputStreamReader isr = new InputStreamReader(is)) {
					try(BufferedReader br = new BufferedReader(isr)) {
						String line = null;
						while((line=br.readLine())!=null) {
							String [] cells = line.split(",");
							if (cells.length>1) {
								BUG_LOOKUP.put(Integer.valueOf(cells[0]), Integer.valueOf(cells[1]));
								count++;
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("Loaded " + count + " rows from buglist.txt in " + (System.currentTimeMillis()-start) + "ms!");
	}
	
	public BugGameOneCapture() {
		
	}
	
	@Override
	public BugGameOneCapture deepCopy() {
		return new BugGameOneCapture(this);
	}
	
	public BugGameOneCapture(BugGameOneCapture that) {
		super(that);
		cellToOwner = that.cellToOwner.clone();
		cellToBug = that.cellToBug.clone();
		bugs = that.bugs.clone();
		bugsToGrow = that.bugsToGrow;
		bugsToCapture = that.bugsToCapture;
		biggestGroup = that.biggestGroup;
		mergingAllowed = that.mergingAllowed;
		valid = that.valid;
		// shifts and masks are shared rather than cloned because they are never changed after
		// init.
		shifts = that.shifts;
		masks = that.masks;
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		int numCells = topology.cellCount();
		cellToOwner = new int[numCells];
		cellToBug = new int[numCells];
		// TODO: what should this be?
		bugs = new int[19];
		bugsToGrow = 0;
		biggestGroup = 1;
		
//		TODO: Really should use something more suitable for a 60/61 cell board
		Arrays.fill(cellToBug, -1);
		
		int ROWS = topology.dimensions()[1];
		int COLS = topology.dimensions()[0];

		// FIXME: extract this to its own easier-to-read constructor
		if (ROWS == 5 && COLS == 5) {
			mergingAllowed = JSONUtilities.findBoolean(json, "mergingAllowed", true);

			// these need to be adjusted for board size
			masks = new int[6];
			// FIXME: all this negation stuff really needs to be tested... breakdown by direction?
			// NW is bottom left
			int mnw = 0;
			// set COLS bits on the top left
			for (int r=0; r<ROWS; r++)
				mnw |= (1L << (r*COLS));
			// set ROWS bits on the bottom left
			for (int c=0; c<COLS; c++)
				mnw |= (1L << (c+((ROWS-1)*COLS)));
			// Masks clear the cells that have no neighbour in that direction. For NW that is the
			// left column and the bottom row, so a NW shift never leaves the board.
			masks[0] = ~mnw;

			// N is top
			int mn = 0;
			// set ROWS bits across the bottom
			for (int c=0; c<COLS; c++)
				mn |= (1L << (c+((ROWS-1)*COLS)));
			masks[1] = ~mn;

			// E is right
			int me = 0;
			// set COLS bits on the right
			for (int r=0; r<ROWS; r++)
				me |= (1L << (((r+1)*COLS)-1));
			masks[2] = ~me;

			// SE is bottom right
			int mse = 0;
			// set COLS bits on the right
			for (int r=0; r<ROWS; r++)
				mse |= (1L << (((r+1)*COLS)-1));
			// set ROWS bits across the top
			for (int c=0; c<COLS; c++)
				mse |= (1L << c);
			masks[3] = ~mse;
			
			// S is bottom
			int ms = 0;
			// set the ROWS bits across the top
			for (int c=0; c<COLS; c++)
				ms |= (1L << c);
			masks[4] = ~ms;

			// W is left
			int mw = 0;
			// set the COLS bits on the left
			for (int r=0; r<ROWS; r++)
				mw |= (1L << (r*COLS));
			masks[5] = ~mw;

			// On the 5x5 plane, cell index = row*5 + col. The offsets are {4,5,1,-4,-5,-1}, one
			// per direction in NW..W order, and each pairs with masks[d] at the same index.
			shifts =  new int[] {(ROWS-1),ROWS,1,-ROWS+1,-ROWS,-1};
			
			// put one at each hole in the plane, and similar for merge data
			for (int cell : topology.liveCells())
				valid |= 1L << cell;
		}
		else {
			throw new IllegalArgumentException("Sorry, this implementation is only for size 3 boards.");
		}
	}
	
	// use shifts to generate the flood fill
	boolean isConnected(int p) {
		// should only be a bit set off the bottom, clear the rest
		if (getMaximalShape(p, BitTwiddling.bottomBit(p))==p)
			return true;
		return false;
	}

	int getMaximalShape(int plane, int bit) {
		int accreted = bit;
		boolean changes = true;
		int last;
		// This is a flood fill that repeats until a full pass adds nothing. The result is the
		// connected part of plane that contains bit.
		while (changes) {
			last = accreted;
			// for each dir do the shift and live cell check, this will fill in the minimum shape on the board
			accreted |= plane & shift(0, accreted);
			accreted |= plane & shift(1, accreted);
			accreted |= plane & shift(2, accreted);
			accreted |= plane & shift(3, accreted);
			accreted |= plane & shift(4, accreted);
			accreted |= plane & shift(5, accreted);
			changes = accreted!=last;
		}
		return accreted;
	}

	// consider optimising
	int shift(int d, int layer) {
		// Negative shift entries move toward lower bits. The mask is applied before shifting so
		// cells on the edge being left do not wrap onto the opposite side of the row.
		return shifts[d] > 0 ? (layer & masks[d]) << shifts[d] : (layer & masks[d]) >> (-shifts[d]);
	}

	@Override
	public List<ActionInstance> generateActions() {
		// The actions are cached per state. Grow takes priority over capture, and capture over
		// placement.
		if (!actions.isEmpty())
			return actions;

		if (bugsToGrow!=0) {
			// gather all bugs allowed to grow, then offer the empty cells around them
			int grows = 0;
			for (int bugId=0; bugId<bugs.length; bugId++)
				if (groupCanGrow(bugId))
					grows |= bugs[bugId];
			int newCells = shift(0, grows) | shift(1, grows) | shift(2, grows) | shift(3, grows) | shift(4, grows) | shift(5, grows);
			newCells &= ~grows;
			// This keeps only empty cells on the hexagon next to a growing bug.
			newCells &= valid;
			for (int cell : LIVE_CELLS) {
				if (cellToOwner[cell]==0 && isSet(newCells, cell) && isLegalForGrow(cell))
					actions.add(new Add(cell));
			}
			return actions;
		}

		if (bugsToCapture!=0) {
			// one capture action per bug that can be eaten
			for (int bugId=0; bugId<bugs.length; bugId++)
				if (isSet(bugsToCapture, bugId))
					actions.add(new CaptureBug(bugId));
			return actions;
		}

		for (int cell : LIVE_CELLS) {
			if (cellToOwner[cell]==0 && isLegalForPlacement(cell))
				actions.add(new Add(cell));
		}
		
		if (actions.isEmpty())
			actions.add(new ForcedPass());
		
		return actions;
	}

	// checking legal not around, but at, cell location here
	private boolean isLegalForPlacement(int cell) {
		// can the bug contract... total opposite definition to Go!
		if (mergingAllowed) {
			// can't ever do self suicide to force merges!
			int plane = 1 << cell;
			for (int ncell : topology.neighbours()[cell])
				if (cellToOwner[ncell]==mover)
					plane |= bugs[cellToBug[ncell]];
			
			// far simpler than connectivity test
			if (BitTwiddling.countBits(plane) <= biggestGroup)
				return true;
			return false;
		}
		else {
			// count friendly neighbours to generate a candidate merged bug 
			int count = 0;
			
			// can never self suicide
			int plane = 1 << cell;
			
			for (int ncell : topology.neighbours()[cell]) {
				if (cellToOwner[ncell]==mover) {
					plane |= bugs[cellToBug[ncell]];
					count++;
				}
			}
			
			// Without merging, the new stone may touch at most one friendly stone. The bug it
			// would form must also stay within biggestGroup.
			if (count < 2 && BitTwiddling.countBits(plane) <= biggestGroup)
				return true;
			
			return false;
		}
	}
	
	// checking grow, from cell location or group here?
	private boolean groupCanGrow(int groupIdx) {
		return isSet(bugsToGrow, groupIdx);
	}

	// checking grow, from cell location or group here?
	private boolean isLegalForGrow(int cell) {
		for (int ncell : topology.neighbours()[cell])
			if (cellToOwner[ncell]==mover && !groupCanGrow(cellToBug[ncell]))
				return false;
		
		return true;
	}

	// FIXME: all 3 methods below need test cases
	@Override
	public void applyAction(ActionInstance ai) {
		if (!ai.isPass()) {
			// FIXME: generify
			if (ai.idx()==CaptureBug.IDX) {
				CaptureBug cb = (CaptureBug)ai;
				int bugId = cb.bugId;
				int b = bugs[bugId];
				capture(bugId);
				bugsToCapture = 0;
				// The captors are the mover's bugs that touch the eaten bug. Each one whose shape
				// matches and that still has room to grow gets its bit set, so only those may grow
				// next.
				int possCaptors = shift(0, b) | shift(1, b) | shift(2, b) | shift(3, b) | shift(4,b) | shift(5, b);
				possCaptors &= ~b;
				bugsToGrow = 0;
				for (int cell : LIVE_CELLS) {
					// legal place to check if we can grow out?
					if (cellToOwner[cell]==mover && isSet(possCaptors, cell) && !isSet(bugsToGrow, cellToBug[cell])) {
						if (canCapture(bugs[cellToBug[cell]], b)) {
							// FIXME: new life, death rules?
							if (canGrowAfterEating(b, cellToBug[cell]))
								bugsToGrow |= (1 << cellToBug[cell]);
						}
					}
				}
			}
			else {
				// only consecutive adds are handled simultaneously
				int to = ai.toCell(this);

				int aggregate = applyAddOrGrow(to);
				
				biggestGroup = Math.max(biggestGroup, BitTwiddling.countBits(aggregate));

				bugsToGrow = 0;
				bugsToCapture = 0;
				// we need to determine which pieces can be captured, and by who
				int bugsVisited = 0;
				for (int victimCell : LIVE_CELLS) {
					// legal place to check if we can grow out? and which are we interested in capturing
					if (cellToOwner[victimCell]==(mover^3) && !isSet(bugsVisited, cellToBug[victimCell])) {
						// do this once per bug
						int bugId = cellToBug[victimCell];
						// update visited
						bugsVisited |= (1 << bugId);
						// we could be computing the union of the aggregate, for now it is the bug we are trying to capture
						int b = bugs[bugId];
						// now work out which moves can respond, normally just 1 or 2, so a bit hard to optimise
						int possCaptors = shift(0, b) | shift(1, b) | shift(2, b) | shift(3, b) | shift(4,b) | shift(5, b);
						possCaptors &= ~b;
						// FIXME: handle second captures cells
						for (int captorCell : LIVE_CELLS) {
							// legal place to check if we can grow out?
							if (isSet(possCaptors, captorCell) && cellToOwner[captorCell]==mover && canCapture(bugs[cellToBug[captorCell]], b)) {
								// FIXME: new life, death rules?
								if (canGrowAfterEating(b, cellToBug[captorCell])) {
									// this should be enough, if we were doing it more than once, we could subtract
									bugsToCapture |= (1 << bugId);
								}
							}
						}
					}
				}
			}
		}
		else {
			// A pass is only offered as a ForcedPass when no placement exists, and the player who
			// passes is recorded as the winner.
			winner = mover;
			advancePlayer();
		}
		
		// The turn passes only when no grow or capture phase is pending. Otherwise the same player
		// acts again.
		if (bugsToGrow==0 && bugsToCapture==0)
			advancePlayer();
	}
	
	int applyAddOrGrow(int to) {
		cellToOwner[to] = mover;
		
		int lowest = Integer.MAX_VALUE;
		int count = 0;
		int aggregate = 1 << to;
		int allTouched = 0;
		for (int ncell : topology.neighbours()[to]) {
			if (cellToOwner[ncell]==mover) {
				lowest = Math.min(lowest, cellToBug[ncell]);
				aggregate |= bugs[cellToBug[ncell]];
				allTouched |= (1 << cellToBug[ncell]);
				count++;
			}
		}
		switch (count) {
		case 0:
			int bugIdx;
			// This takes the first free bug slot. It relies on at most 19 bugs existing at once,
			// otherwise the scan runs past the array.
			for (bugIdx = 0; bugs[bugIdx]!=0; bugIdx++);
			bugs[bugIdx] = aggregate;
			cellToBug[to] = bugIdx;
			break;
		case 1:
			// single neighbour add
			bugs[lowest] = aggregate;
			cellToBug[to] = lowest;
			break;
		default:
			bugs[lowest] = aggregate;
			cellToBug[to] = lowest;
			
			// Every touched bug is merged into the lowest id. The other slots are emptied and
			// their cells are relabelled, so each cell keeps exactly one bug id.
			for (int g=0; g<bugs.length; g++)
				if (g!=lowest && (allTouched & (1 << g)) != 0)
					bugs[g] = 0;
			// Cells with id -1 shift by -1, which Java masks to bit 31. That bit is never set in
			// allTouched, so empty cells are left alone.
			for (int cell=0; cell<cellToBug.length; cell++)
				if ((allTouched & (1 << cellToBug[cell])) != 0)
					cellToBug[cell] = lowest;
		}
		return aggregate;
	}

	// utility routine
	static boolean isSet(int value, int bit) {
		return (value & (1<<bit)) != 0;
	}

	/**
	 * A capture counts only if, after removing the victim, the captor has an empty cell to grow
	 * into. That cell must not be next to any other friendly bug, or the growth would merge.
	 */
	private boolean canGrowAfterEating(int deaths, int bugId) {
		int plane = bugs[bugId];
		int newCells = shift(0, plane) | shift(1, plane) | shift(2, plane) | shift(3, plane) | shift(4, plane) | shift(5, plane);
		// remove anything in bug
		newCells &= ~plane;
		// mask out invalid spaces
		newCells &= valid;
		
		// calculate empty cells before growth... all going well
		int friends = 0, all = 0;
		// fill friends bug with all other touching friendlies
		for (int c : LIVE_CELLS) {
			if (cellToOwner[c]==mover && cellToBug[c]!=bugId)
				friends |= bugs[cellToBug[c]];
			if (cellToOwner[c]!=0)
				all |= bugs[cellToBug[c]];
		}
		// The victim's cells are treated as empty, because the eating frees them before the
		// growth.
		all &= ~deaths;
		int empty = ~all & valid;
		// remove non-empty cells
		newCells &= empty;
		
		// start maximal growth of friends group
		friends |= shift(0, friends) | shift(1, friends) | shift(2, friends) | shift(3, friends) | shift(4, friends) | shift(5, friends);
		// mask out invalid spaces
		friends &= valid;
		// then remove any friendly cells from the slim pickings
		newCells &= ~friends;

		if (newCells!=0)
			return true;

		return false;
	}

	private static boolean canCapture(int aggressor, int victim) {
		Integer agg = BUG_LOOKUP.get(aggressor);
		Integer vic = BUG_LOOKUP.get(victim);
		// Two bugs match when their shapes map to the same value in bugList.txt. A plane missing
		// from the table throws a NullPointerException here.
		return agg.equals(vic);
	}

	private void capture(int bugId) {
		bugs[bugId] = 0;
		for (int bcell : LIVE_CELLS) {
			if (cellToBug[bcell]==bugId) {
				cellToOwner[bcell] = 0;
				cellToBug[bcell] = -1;
			}
		}
	}

	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}
	
	/**
	 * Get the list of drawable item descriptions, which can be converted to actual drawing
	 * instructions by an instance of Skin. A number of default skin implementations provided.
	 * 
	 * Drawable descriptions include, shapes, lines, pathways, text etc, as well as items which 
	 * may more specific to the particular game in hand such as pieces etc.
	 *  
	 * @param resolver resolver passed on to the base implementation
	 * 
	 * @return A list of drawing items
	 */
	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);
		// FIXME: need to make this a part of the GameUI or skin
		int numCells = topology.cellCount();
		for (int cell=0; cell<numCells; cell++) {
			int owner = cellOwner(cell);
			if (owner!=0) {
				String key = GoStoneSkin.key(owner);
				if (bugsToCapture!=0) {
					if (isSet(bugsToCapture,cellToBug[cell]))
						results.add(new DrawableItem(cell, key));
					else
						// allow passing the disabled thing via a more dynamic list?
						results.add(new DrawableItem(cell, key+"x"));
				}
				else if (bugsToGrow!=0) {
					if (isSet(bugsToGrow,cellToBug[cell]))
						results.add(new DrawableItem(cell, key));
					else
						// allow passing the disabled thing via a more dynamic list?
						results.add(new DrawableItem(cell, key+"x"));
				}
				else
					results.add(new DrawableItem(cell, key));
			}
		}
		return results;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		int [] count = new int[numPlayers+1];
		// only need liveCells or valid presence flags here if some sanity check desired
		for (int cell : topology.liveCells()) {
			int owner = cellOwner(cell);
			count[owner]++;
		}
		return count;
	}

	@Override
	public String stateDescription() {
		if (winner!=0)
			return super.stateDescription();

		// customise these errors for a reason
		if (bugsToCapture!=0)
			return getOwnerName()+" to eat";
		if (bugsToGrow!=0)
			return getOwnerName()+" to grow";
		return getOwnerName()+" to place";
	}
	
	// if we encode owners in the MSBs we could make this a bit faster
	private int cellOwner(int cell) {
		return cellToOwner[cell];
	}

	/**
	 * Employed to support certain valid board games where a pass is a legitimate move.
	 * 
	 * If the bug was growing or eating, we have to neuter the rest of his action, else
	 * we just need to pass player.
	 * 
	 * In equivalent condition only. CAUTION!
	 */
	@Override
	public void nullMove() {
		// This drops any pending grow or capture, so a null move always hands play to the other
		// side.
		bugsToGrow = 0;
		bugsToCapture = 0;
		advancePlayer();
		// FIXME: confirm, correct, or merge this
		histCount++;
		actions.clear();
		actionHashes=null;
	}

}
