package game.cf.symple;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;
import aiai.core.domain.SelfSortingDomain;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

/**
 * An implementation of Symple.
 * 
 * Each turn a player either adds a stone on a cell with no friendly neighbours, or grows: every
 * friendly group may gain one adjacent stone, and growing continues until no ungrown group can grow.
 * 
 * Scores count each group's stones less a per-group penalty (4 by default). This discourages
 * lots of small groups.
 * 
 * The second player's first growth is followed by a compensation move for that player: an add
 * on a cell with no friendly neighbours, or a skip.
 * 
 */
public class SympleGame extends BaseGame implements SelfSortingDomain {

	private long tthashes[];
	private int board[];
	private int lastCell;
	private boolean growPlayed;
	private TurnType turnType;
	private int cellGroups[];
	private int groupCounts[];
	private int groupOwners[];
	private int nextId;
	// The penalty for each separate group a side has.
	private int groupPenalty;
	
	// Groups which have grown on this turn.
	// As soon as they grow, they can't grow again
	// during the same turn.
	private boolean groupsGrown[];
	
	// Cells which presently have no stones.
	int empties[];
	private int numEmpties;
	private int growQueue[];
	private int growQueueCt;
	private final int MAX_MERGERS = 64;	// Upper estimate on number of groups merged by a single move.
	private final int [] mergers = new int[MAX_MERGERS];

	public SympleGame() {
		super();
	}
	
	public SympleGame(SympleGame that) {
		super(that);
		this.board = that.board.clone();
		this.lastCell = that.lastCell;
		this.groupPenalty = that.groupPenalty;
		
		this.growPlayed = that.growPlayed;
		this.cellGroups = that.cellGroups.clone();
		this.groupCounts = that.groupCounts.clone();
		this.groupOwners = that.groupOwners.clone();
		this.nextId = that.nextId;
		if (that.groupsGrown != null) {
			this.groupsGrown = that.groupsGrown.clone();
		}
		
		this.empties = that.empties.clone();
		this.numEmpties = that.numEmpties;
		this.growQueue = that.growQueue.clone();
		this.growQueueCt = that.growQueueCt;
		this.turnType = that.turnType;
		// The hash key table is shared with the copy and never written after initHashes.
		this.tthashes = that.tthashes;
		
		this.addList = that.addList;			// Safe to share: immutable.
	}
	
	/**
	 * Allocates a new group id, enlarging the group arrays when needed.
	 */
	public int getNextId()
	{
		nextId++;
		if (nextId >= groupCounts.length)
		{
			// Doubling keeps ids growing without limit, since merged ids are never reused.
			groupCounts = Arrays.copyOf(groupCounts,groupCounts.length*2);
			groupOwners = Arrays.copyOf(groupOwners,groupOwners.length*2);
		}
		return nextId;
	}	

	@Override
	public SympleGame deepCopy() {
		return new SympleGame(this);
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		int numCells = topology.cellCount();		
		board = new int[numCells];
		lastCell = -1;
		
		empties = new int[topology.cellCount()];
		addList = new ActionInstance[topology.cellCount()];
		
		
		numEmpties = 0;
		for(int cell : (topology.liveCells())) {
			// Each action stores the slot index, not the cell, so one action per slot serves every
			// position and addList can be shared between copies.
			addList[numEmpties]=new AddFromEmpty(numEmpties);
			empties[numEmpties++] = cell;
		}
		
		// The maximum number of groups is the number of cells in the board.
		// (There can never be more).
		cellGroups = new int[numCells];
		groupCounts = new int[numCells];
		groupOwners = new int[numCells];
		groupsGrown = null;
		nextId = 0;
		// Holds one turn's growth stones; each growing group adds at most one, and every group has
		// at least one cell.
		growQueue = new int[1 + topology.cellCount() / 2];
		growQueueCt = 0;
		groupPenalty = JSONUtilities.findInt(json, "groupPenalty", 4);
		turnType = TurnType.ADD_OR_GROW;
	}
	
	private ActionInstance addList[];
	
	// ADD_OR_GROW offers every empty cell; ADD_OR_SKIP offers cells
	// without friendly neighbours plus a skip; GROW offers cells where
	// an ungrown friendly group can grow.
	@Override
	public List<ActionInstance> generateActions() {
		if (!actions.isEmpty()) {
			return actions;
		}
		switch(turnType) {
		case ADD_OR_GROW:
			for (int eidx=0; eidx < numEmpties; eidx++) {
				actions.add(addList[eidx]);
			}
			break;
		case ADD_OR_SKIP:
			for (int eidx=0; eidx < numEmpties; eidx++) {
				if (noFriends(empties[eidx])) {
					actions.add(addList[eidx]);
				}
			}
			// A skip is always offered, so ADD_OR_SKIP never falls through to a forced pass.
			actions.add(new Option(0, "Skip"));			
			break;
		case GROW:
			for (int eidx=0; eidx < numEmpties; eidx++) {
				int cell = empties[eidx];
				if (canGrowHere(cell)) {
					actions.add(addList[eidx]);
				}
			}
			break;
		default:
			break;
		}
		
		if (actions.isEmpty()) {
			actions.add(new ForcedPass());
		}
		
		return actions;
	}

	private boolean noFriends(int cell) {
		for(int ncell : topology.neighbours()[cell]) {
			if (board[ncell] == mover) {
				return false;
			}
		}
		return true;
	}
	@Override
	public void applyAction(ActionInstance ai) {
		// The mover and turn-type keys are removed here and added back for the new state at the
		// end, so the hash follows both fields whichever branch runs.
		hash ^= phashes[mover];
		hash ^= tthashes[turnType.ordinal()];
		
		switch(ai.idx()) {
		case Add.IDX: {	// Add
			// Add actions carry an index into empties, not a cell; popEmpties swaps the last empty
			// into that slot, so after any add the same index names a different cell and actions
			// must be rebuilt.
			int cell = popEmpties( ((Add)ai).cell());
			
			lastCell = cell;
			// Decide between adding and growing according to the turn type.
			switch(turnType) {
			case ADD_OR_GROW:
				if (noFriends(cell)) {
					doAdd(cell);
				} else {
					// Sized to cover every group id existing at the start of the growth turn;
					// groups created later in this turn are never looked up, because growth stones
					// are not merged until the queue is applied.
					groupsGrown = new boolean[nextId+1];
					doGrow(cell);
				}
				break;
			case ADD_OR_SKIP:
				doAdd(cell);
				break;
			case GROW:
				doGrow(cell);
				break;
			default:
				break;
			}
			}
			break;
		case ForcedPass.IDX:	// Forced pass
			checkWinner();
			advancePlayer();
			turnType = TurnType.ADD_OR_GROW;
			lastCell = -1;
			break;
		case Option.IDX: {	// Skip option
			advancePlayer();
			turnType = TurnType.ADD_OR_GROW;
			lastCell = -1;
			break;
			}
		default:
		}
		
		// A pass or skip with empty cells left ends the game only through checkWinner under a
		// forced pass; otherwise play goes on until the board is full.
		if (winner == 0 && numEmpties == 0) { 
			// The game is only naturally over if
			// the board is full.
			checkWinner();
		}
		hash ^= tthashes[turnType.ordinal()];
		hash ^= phashes[mover];
	}

	/**
	 * Removes the empty at eidx from the empties array. Copies the last empty 
	 * into its place, and decrements numEmpties.
	 * @param eidx Index in the empties array.
	 * @return The cell that was removed.
	 */
	private int popEmpties(int eidx) {
		int cell = empties[eidx];
		// Order of empties is not kept: removing index 2 of [a,b,c,d] leaves [a,b,d] with
		// numEmpties 3.
		empties[eidx] = empties[--numEmpties];
		return cell;
	}

	private void doGrow(final int cell) {
		// Growth stones are only queued here; board and cellGroups stay unchanged until no further
		// growth is possible, so canGrowHere still sees the groups as they were when the turn
		// began.
		growQueue[growQueueCt++] = cell;
		hash ^= hashes[mover][cell];
		// Mark all the groups touching this cell, as having had
		// activity on them this turn. This is used for the 
		// "already grown" check. 
		for(int ncell : topology.neighbours()[cell]) {
			int gid = cellGroups[ncell];
			// Only friendly groups are marked; an enemy group next to the cell keeps whatever flag
			// it had.
			groupsGrown[gid] |= (groupOwners[gid] == mover);
		}
		// If no further growth is possible, apply the growth.
		if (!canGrowAgain()) {
			for (int i=0; i < growQueueCt; i++)
			{
				int gcell = growQueue[i];
				board[gcell] = mover;
			    merge(gcell);
			}
			growQueueCt = 0;
			// The second player's first growth grants that player a compensation move.
			if (mover == 2 && !growPlayed) {
				turnType = TurnType.ADD_OR_SKIP;
				growPlayed = true;
				// phashes[0] is toggled once, when growPlayed first becomes true, so the hash
				// tells apart positions that differ only in this flag.
				hash ^= phashes[0];
			} else {
				advancePlayer();
				turnType = TurnType.ADD_OR_GROW;
				if (!growPlayed) {
					growPlayed = true;
					hash ^= phashes[0];
				}	
			}
		} else {
			turnType = TurnType.GROW;
		}
	}

	private boolean canGrowHere(int cell) {
		 boolean canGrowHere = false;
		 boolean badCell = false;
		for(int ncell : topology.neighbours()[cell]) {
			int gid = cellGroups[ncell];
			canGrowHere |= (board[ncell] == mover);
			// A cell touching a friendly group that has already grown this turn is not eligible.
			badCell |= (board[ncell] == mover && groupsGrown[gid]);
		}
		if (canGrowHere && !badCell) {
			return true;
		}
		return false;
	}

	private boolean canGrowAgain() {
		for (int eidx=0; eidx < numEmpties; eidx++) {
			int cell = empties[eidx];
			if (canGrowHere(cell)) {
				return true;
			}
		}
		return false;
	}

	private void doAdd(int cell) {
		board[cell] = mover;
		hash ^= hashes[mover][cell];
		merge(cell);
		advancePlayer();
		turnType =TurnType.ADD_OR_GROW;
	}
	
	private void checkWinner() {
		int alive[] = count();
		if (alive[1] > alive[2]) {
			winner = 1;
		} else if (alive[2] > alive[1]) {
			winner = 2;
		} else {
			winner = -1;
		}
	}
	/**
	 * Tallies up the score of the game.
	 * @return Score indexed by player number.
	 */
	private int [] count() {
		int counts[] = new int[numPlayers + 1];

		// Merged-away groups keep their ids with count zero and are skipped.
		for (int gid=0; gid <= nextId; gid++) {
			if (groupCounts[gid] > 0) {
				// Score example: groups of 5 and 2 stones with penalty 4 give (5-4)+(2-4) = -1, so
				// small groups can lower a score below zero.
				counts[groupOwners[gid]] += groupCounts[gid]-groupPenalty;
			}
		} 
		return counts;
	}

	protected void merge(final int cell)
	{
		final int value = board[cell];
		int m = 0;		// Number of mergers
		int min = Integer.MAX_VALUE;
		for (int ncell : topology.neighbours()[cell]) {
			if (board[ncell] == value) {
				final int newGroup = cellGroups[ncell];
				// The lowest neighbouring group id survives and every other distinct id is queued
				// for merging; an id equal to the current minimum is not queued again.
				if (min == Integer.MAX_VALUE) { 
					min = newGroup;
				} else if (min < newGroup) {
					// A higher id seen twice can be queued twice; merge(min,max) then finds its
					// count already zero and its cells already moved.
					mergers[m++] = newGroup;
				} else if (min > newGroup) { 
					mergers[m++] = min;
					min = newGroup;
				}
			}
		}
		if (min != Integer.MAX_VALUE)
		{
			cellGroups[cell] = min;
			groupCounts[min]++;
			for(int g=0; g < m; g++) {
				merge(min,mergers[g]);
			}
		} else { 
			// A cell which has no neighbouring group.
			// So create a new one.
			final int next = getNextId();
			cellGroups[cell] = next;
			groupCounts[next] = 1;
			groupOwners[next] = value;
		}
	}

	private void merge(final int min, final int max) {
		if (min == max) {
			return;
		}
		groupCounts[min] += groupCounts[max];
		groupCounts[max] = 0;
		// Relabels by scanning every cell, so each merge costs time in proportion to the board
		// size.
		for (int i=0; i < cellGroups.length; i++) {
			if (cellGroups[i] == max) {
				cellGroups[i] = min;
			}
		}
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);
		Drawer drawer = (Drawer)resolver;
		switch(turnType) {
		case GROW:
			// Mark grown groups, cells where growth is possible in green, and queued growth.
			for(int cell=0; cell < board.length; cell++) {
				if (board[cell]==0) {
					continue;
				} else {
					results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])+(groupsGrown[cellGroups[cell]] ? "x" : "" )));
				}
			}
			for (int eidx=0; eidx < numEmpties; eidx++) {
				int cell = empties[eidx];
				if (canGrowHere(cell)) {
					drawText(results, drawer, "*", cell, Colours.GREEN.getColour(),drawer.cellSize(),drawer.cellSize());
				}
			}
			for (int i=0; i < growQueueCt; i++) {
				int gcell = growQueue[i];
				results.add(new DrawableItem(gcell, GoStoneSkin.key(mover)+"x"));
				drawText(results, drawer, "+", gcell, Colours.BLACK.getColour(),drawer.cellSize(),drawer.cellSize());
			}
			break;
		case ADD_OR_GROW:
		case ADD_OR_SKIP:
			for(int cell=0; cell < board.length; cell++) {
				if (board[cell]==0) {
					continue;
				}
				results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));
			}
			break;
		}
		
		return results;
	}
	

	@Override
	public int[] getOwnedPieceCounts() {
		return super.countPieces(board);
	}

	/**
	 * Registers a text image for the key if the drawer lacks one, and adds it at the given cell.
	 */
	void drawText(List<DrawableItem> result, Drawer drawer, String key, int position, Color colour, int w, int h) {
		if (!drawer.containsKey(key)) {
			BufferedImage bi = FontUtilities.createTextImage(key, 1.0, colour, w, h);
			drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
		}
		result.add( new DrawableItem(position, key));
	}
	

	@Override
	public String stateDescription()
	{
		int [] scores = count();
		if (winner != 0) {
			return super.stateDescription()+"\nWhite: "+scores[1]+", Black: "+scores[2];
		}
		switch(turnType) {
		case ADD_OR_GROW:
			return getOwnerName() + " to add/grow"+"\nWhite: "+scores[1]+", Black: "+scores[2];
		case ADD_OR_SKIP:
			return getOwnerName()+ " to add (compensation move) or skip"+"\nWhite: "+scores[1]+", Black: "+scores[2];
		case GROW:
			return getOwnerName() + " to grow a group"+"\nWhite: "+scores[1]+", Black: "+scores[2];
		}
		return super.stateDescription();
	}

	@Override
	public String getInitialStateDescription() {
		return "Group Penalty: "+groupPenalty;
	}
	
	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}


	/**
	 * Plays random moves until the game ends or the playout limit is reached.
	 */
	@Override
	public void evaluate() { 
		int numActions = numActions();
		int stepCounter = 0;
		try {
		while (!isTerminal() && (maxMovesInPlayout < 0 || stepCounter++ < maxMovesInPlayout)) {
			if (numActions == 0) {
				throw new UnsupportedOperationException("No moves available, but game not in terminal state."+this.stateDebug());
			}
			int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
			
			applyNthAction(moveIndex);
			if (isTerminal()) {
				return;
			}
			numActions = numActions();
		}
		} catch (Throwable t) {
			System.out.println(stateDebug());
			t.printStackTrace();
		}
	}
	
	
	/**
	 * Suggests an order for the moves. Early in the game, only moves on cells of
	 * minimal potential (and moves not tied to a cell) are kept.
	 */
	@Override
	public int[]recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		// Example: with a first dimension of 9, the filtering applies only while histCount is
		// below 9*3/2 = 13.
		if (histCount >= topology.dimensions()[0]*3/2) {
			return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
		}
		final int [] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
		int [] potentials = new int [this.board.length];
		
		int friendStress = topology.dimensions()[0]/3;	// Restrictiveness of playing next to your own stones
		// Example: with a first dimension of 9, friendStress is 3, enemyStress 1 and edgeStress 2.
		int enemyStress = Math.max(0, friendStress-2);				// Restrictiveness of playing next to enemy stones
		int edgeStress =  topology.dimensions()[0]/7+1;	// Restrictiveness of edge plays
		
		for(int cell=0; cell < board.length; cell++) {
			if (board[cell] == (mover)) {
				if (growPlayed) {
					smear(potentials, cell, friendStress);
				}
			} else if (board[cell] != 0) {
				smear(potentials, cell, enemyStress);
			} else if (topology.neighbours()[cell].length < 4) {
				smear(potentials, cell, edgeStress);
			}
		}
		int min=Integer.MAX_VALUE;
		
		for (int i=0; i < board.length; i++) {
			min = Math.min(min, potentials[i]);
		}
		int[] result = new int[order.length];
		int count = 0;
		for(int oidx=0; oidx < order.length; oidx++) {
			final int eidx = order[oidx];
	        final int cell = actions.get(eidx).toCell(this);
			boolean isGood = cell == -1 || 		// A non-cell-based move, such as a Forcedpass.
					(potentials[cell] == min);
			if (isGood) {
				result[count++]=eidx;
			}
		}
		return Arrays.copyOf(result,count);
	}
	
	private void smear(int[]potentials, int cell, int piece) {
		// Each neighbour one step further away receives a value one lower, and spreading stops
		// where a cell already holds at least that value.
		potentials[cell]=piece;
		for(int ncell : topology.neighbours()[cell]) {
			if (potentials[ncell] < piece-1) {
				smear(potentials, ncell, piece-1);
			}
		}
	}

	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random r = HashGenerator.classRng(this.getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim+2);
		// One key for each TurnType value; this must match the number of enum constants.
		tthashes = HashGenerator.hashArray1D(r, 3);
	}

	/**
	 * @return negative if the first move is better for the mover of the current position.
	 */
	@Override
	public int compare(int moveA, int moveB) {
		// A move can merge groups, so compare the resulting scores.
		SympleGame ga = new SympleGame(this);
		ga.applyNthAction(moveA);
		SympleGame gb = new SympleGame(this);
		gb.applyNthAction(moveB);
		// Each move is tried on its own copy, so the current state is left unchanged; a higher
		// resulting score for the mover sorts first.
		return gb.count()[mover]-ga.count()[mover];
	}

	@Override
	public void nullMove()
	{
		turnType = TurnType.ADD_OR_GROW;
		lastCell = -1;
		defaultNullMove();
	}

	@Override
	public String name() {
		return defaultName()+"("+topology.dimensions()[0]+"x"+topology.dimensions()[1]+
				", group penalty="+groupPenalty+")";
	}
	
	enum TurnType {
		ADD_OR_GROW,
		ADD_OR_SKIP,
		GROW
	};
	
	public static final class AddFromEmpty extends Add
	{

		public AddFromEmpty(int cell) {
			super(cell);
		}

		@Override 
		public int toCell(Domain resolver) {
			SympleGame game=(SympleGame)resolver;
			// cell() here is an index into empties, so the cell it names shifts whenever
			// popEmpties reorders the array.
			return game.empties[this.cell()];
		}

	
	}

	

}
