package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

/**
 * Ayu board game state. Each colour's stones are kept as groups of orthogonally connected cells,
 * and every move must bring a group closer to another group of its own colour.
 */
public final class AyuGame extends BaseGame {

	public AyuGame() {}

	@Override
	public AyuGame deepCopy() { return new AyuGame(this); }

	// Piece Values
	private static final int AYU_BLACK = 1;
	private static final int AYU_WHITE = 2;

	// Tmp Vars
	private int[] stack;

	// Properties
	private Context2D context;
	private IBitBoard2D[] cellOwners;
	private int[] groupIds;
	private IBitBoard2D[][] groups;
	private int[] groupCount;
	private int colour;	// Tracks pieces not players
	private boolean pieRuleEnabled;

	public AyuGame(AyuGame that) {
		super(that);
		this.groupIds = that.groupIds.clone();
		this.groupCount = that.groupCount.clone();
		this.cellOwners = new IBitBoard2D[this.numPlayers + 1];
		this.cellOwners[AYU_BLACK] = that.cellOwners[AYU_BLACK].deepCopy();
		this.cellOwners[AYU_WHITE] = that.cellOwners[AYU_WHITE].deepCopy();
		this.groups = new IBitBoard2D[this.numPlayers + 1][];
		// Only the live group slots are copied, and the group bitboards are shared with the
		// source. applyAction replaces the moved group's bitboard with a clone rather than editing
		// it in place.
		this.groups[AYU_BLACK] = Arrays.copyOf(that.groups[AYU_BLACK], this.groupCount[AYU_BLACK]);
		this.groups[AYU_WHITE] = Arrays.copyOf(that.groups[AYU_WHITE],this. groupCount[AYU_WHITE]);
		this.pieRuleEnabled = that.pieRuleEnabled;
		this.colour = that.colour;
		this.context = that.context;
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		final int cellCount = topology.cellCount();
		// Init ids
		this.groupIds = new int[cellCount];
		final int COLS = topology.dimensions()[0];
		final int ROWS = topology.dimensions()[1];
		// Initial groups per colour, one per starting stone, sized for the colour with more stones.
		// For example, 11 columns and 11 rows gives 5 * 6 = 30.
		final int groupSize = Math.max(((ROWS+1) / 2) * (COLS / 2), (ROWS / 2) * ((COLS+1) / 2));
		this.groupCount = new int[3];

		// Init owner bitboards
		context = new Context2D(COLS, ROWS);
		IBitBoard2D[] owners = new IBitBoard2D[3];
		owners[AYU_BLACK] = context.createBitBoard2D();
		owners[AYU_WHITE] = context.createBitBoard2D();
		this.cellOwners = owners;

		// Init owned groups
		this.groups = new IBitBoard2D[1 + this.numPlayers][groupSize];

		// Rock groups
		Arrays.fill(this.groupIds, -1);	// normally 0
		for (int who=AYU_BLACK; who<=AYU_WHITE; who++) {
			for (int cell=0; cell<cellCount; cell++) {
				final int[] coords = this.topology.getCell(cell).gridPos;
				final boolean evenCol = ((coords[0] & 1) == 0);
				final boolean evenRow = ((coords[1] & 1) == 0);
				// Black starts on even rows and odd columns, White on odd rows and even columns.
				// No cell satisfies both, so the starting stones never touch.
				if (
					(who == AYU_BLACK && evenRow && !evenCol) || 
					(who == AYU_WHITE && !evenRow && evenCol)
				) {
					// Each starting stone is its own single-cell group, so ids run 0..groupCount-1
					// within each colour.
					final int gid = this.groupCount[who]++;
					this.groupIds[cell] = gid;
					this.cellOwners[who].set(cell);
					this.groups[who][gid] = this.context.createBitBoard2D();
					this.groups[who][gid].set(cell);
				}
			}
		}

		// Init state
		this.pieRuleEnabled = JSONUtilities.findBoolean(json, "pieRuleEnabled", false);
		// colour tracks the piece colour being moved. It differs from mover only after the pie
		// rule swap.
		this.colour = this.mover;
	}

	@Override
	public final List<ActionInstance> generateActions() {

		// Return precomputed moves
		if (!this.actions.isEmpty()) return this.actions;

		// Possible entry cells
		final IBitBoard2D empties = this.context.createBitBoard2D();
		empties.or(this.cellOwners[AYU_BLACK]);
		empties.or(this.cellOwners[AYU_WHITE]);
		empties.flip(this.context);

		// Try to move each group from each cell
		for (int gid=0; gid < this.groupCount[this.colour]; gid++) {
			// Cells this group consists of
			final IBitBoard2D groupCells = this.groups[this.colour][gid];
			// Empty cells next to this group that lead towards the nearest other group
			final IBitBoard2D possibleSteps = this.findGroupMoves(empties, groupCells);
			for (int from = groupCells.nextSetBit(0); from >= 0; from = groupCells.nextSetBit(from+1)) {
				for (int to=possibleSteps.nextSetBit(0); to >= 0; to = possibleSteps.nextSetBit(to + 1)) {
					// A step is legal only if the group stays in one piece after moving from ->
					// to.
					if (isStillConnected(groupCells, from, to)) {
						this.actions.add(new Translate(from, to));
					}
				}
			}
		}
		// Pie rule after the first move
		if (this.pieRuleEnabled && this.histCount == 1) this.actions.add(new SwapSides(-1));
		// Pass if no other moves exist
		if (this.actions.isEmpty()) this.actions.add(new ForcedPass());

		// Return precomputed moves
		return this.actions;
	}

	private final IBitBoard2D findGroupMoves(final IBitBoard2D empties, final IBitBoard2D groupCells) {

		// Radius 1: Empty cells next to moving group
		IBitBoard2D firstSteps = groupCells.allOrthAdjacent(this.context);
		firstSteps.and(empties);
		// Group is cornered and all neighbouring cells are occupied
		if (firstSteps.cardinality() == 0) return firstSteps;

		// Radius 2: Don't change first steps that already touch another group
		IBitBoard2D closest = firstSteps.allOrthAdjacent(this.context);
		closest.and(this.cellOwners[this.colour]);
		// No group isolation
		closest.andNot(groupCells);
		// Fast route
		if (closest.cardinality() > 0) {
			// Return empty cells that touch both the group and another group of the same colour
			IBitBoard2D intersection = closest.allOrthAdjacent(this.context);
			intersection.and(firstSteps);
			return intersection;
		}

		// Fast route missed; flood out and restrict moves to optimal
		IBitBoard2D visited = groupCells.deepCopy();
		int distance = 1;
		IBitBoard2D wave = firstSteps;
		// Expand until a same-colour cell is reached
		while (closest.cardinality() == 0 && wave.cardinality() > 0) {
			// Include searched cells, no visiting past radius
			visited.or(wave);
			// Cells touching wave
			wave = wave.allOrthAdjacent(this.context);
			// Restrict to newly found cells just on outside of wavefront
			wave.andNot(visited);
			// Same-colour cells touching wave
			closest.or(wave);
			closest.and(this.cellOwners[this.colour]);
			// Restrict expand to empties only
			wave.and(empties);
			// distance ends as the number of rings expanded before a same-colour cell was found.
			distance++;
		}
		// Failsafe
		if (closest.cardinality() == 0) return closest;

		// At least one nearest cell.  Radius 2 was missed but this one was not.
		// Restrict first moves to those which reach a nearest same-colour neighbour
		visited.clear();
		// Floods back from the nearest cells for distance-1 rings through empties. What remains
		// overlaps firstSteps only on steps lying on a shortest path.
		for (int d=1; d<distance; d++) {
			visited.or(closest);
			closest = closest.allOrthAdjacent(this.context);
			closest.andNot(visited);
			closest.and(empties);
		}
		firstSteps.and(closest);
		return firstSteps;
	}

	private final boolean isStillConnected(final IBitBoard2D groupCells, final int from, final int to) {

		// Translate on its own
		final int gc = groupCells.cardinality();
		// A single stone can step anywhere offered, since there is nothing to disconnect.
		if (gc == 1) return true;

		// Two cell group
		if (gc == 2) {
			// In a two-cell group, the target must touch the remaining cell, not the cell being
			// vacated.
			for (int ncells : this.topology.neighbours()[to]) {
				// Connected to the other cell
				if (ncells != from && groupCells.get(ncells)) return true;
			}
			return false;
		}

		// Larger group, check target has a group neighbour apart from initial cell
		boolean adrift = true;
		for (int ncells : this.topology.neighbours()[to]) {
			// adrift stays true only if no group cell other than from neighbours the target.
			adrift &= (ncells == from) || !groupCells.get(ncells);
		}
		if (adrift) return false;

		// Only connected to one group cell, peel away and won't split
		int ncount = 0;
		for (int ncells : this.topology.neighbours()[from]) {
			if (groupCells.get(ncells)) ncount++;
		}
		// from has one group neighbour, so it is a leaf, and lifting it cannot split the rest.
		if (ncount == 1) return true;

		// Temporarily move
		this.cellOwners[this.colour].clear(from);
		this.cellOwners[this.colour].set(to);

		// Flood all connected cells normally
		final IBitBoard2D visited = this.context.createBitBoard2D();
		// Scratch pad; on a board with more rows than columns one colour holds more than a quarter
		// of the cells
		if (this.stack == null) this.stack = new int[this.topology.cellCount()];
		// Start with target cell
		int top = 0;
		this.stack[top++] = to;
		// Search from here
		visited.set(to);
		for (int ptr=0; ptr<top; ptr++) {
			final int cell = this.stack[ptr];
			for (int ncell : this.topology.neighbours()[cell]) {
				if (!visited.get(ncell) && this.cellOwners[this.colour].get(ncell)) {
					// New cell found
					visited.set(ncell);
					// ..to process for this colour
					this.stack[top++] = ncell;
				}
			}
		}

		// See if the entirety of currently grouped pieces were flooded
		// The vacated cell is no longer owned, so count it as reached
		visited.set(from);
		this.cellOwners[this.colour].clear(to);
		this.cellOwners[this.colour].set(from);
		return visited.contains(groupCells);
	}

	private final void merge(final int cell) {
		// Merge neighbouring groups into one
		for (int ncell : this.topology.neighbours()[cell]) {
			// Adjacent same-colour cells with a different id belong to another group, which is
			// merged into the mover's group.
			if (this.cellOwners[this.colour].get(ncell) && this.groupIds[ncell] != this.groupIds[cell]){
				this.merge(this.groupIds[cell], this.groupIds[ncell]);
			}
		}
	}

	private final void merge(final int gid1, final int gid2) {
		// Merge group 2 into group 1
		final IBitBoard2D g1 = this.groups[this.colour][gid1];
		final IBitBoard2D g2 = this.groups[this.colour][gid2];
		g1.or(g2);
		for (int cell=g2.nextSetBit(0); cell>=0; cell=g2.nextSetBit(cell+1)) {
			this.groupIds[cell] = gid1;
		}
		// Move last group into freed slot
		this.groupCount[this.colour]--;
		// Removal swaps the last group into the freed slot to keep ids dense. If gid2 was the last
		// slot, it becomes null and no ids need rewriting.
		this.groups[this.colour][gid2] = this.groups[this.colour][this.groupCount[this.colour]];
		this.groups[this.colour][this.groupCount[this.colour]] = null;
		if (this.groups[this.colour][gid2] != null) {
			// Reassign groupIds to moved group
			for (int cell=this.groups[this.colour][gid2].nextSetBit(0); cell>=0; cell=this.groups[this.colour][gid2].nextSetBit(cell+1)) {
				this.groupIds[cell] = gid2;
			}
		}
	}

	@Override
	public final void applyAction(ActionInstance ai) {

		// 1 is a translate, 3 the pie swap, 4 a win. Anything else, such as a pass, only changes
		// the player.
		switch (ai.idx()) {

		case Translate.IDX:
			final int from = ai.fromCell(this);
			final int to = ai.toCell(this);
			// Move group over
			final int gid = this.groupIds[from];
			this.cellOwners[this.colour].set(to);
			this.groupIds[to] = gid;
			// The hash toggles the colour's key in at the target and out at the source, matching
			// the two ownership changes.
			this.hash ^= this.hashes[this.colour][to];
			this.groupIds[from] = -1;
			this.cellOwners[this.colour].clear(from);
			this.hash ^= this.hashes[this.colour][from];
			// Clone group, move the cell, then merge
			IBitBoard2D newCells = this.groups[this.colour][gid].deepCopy();
			newCells.clear(from);
			newCells.set(to);
			this.groups[this.colour][gid] = newCells;
			this.merge(to);
			break;

		case SwapSides.IDX:
			// Flip sides (pie rule)
			this.colour = this.mover ^ 3;
			this.hash ^= this.phashes[0];
			break;

		case ForcedPass.IDX:
			this.winner = this.mover;
			this.hash ^= this.chashes[this.winner];
			break;

		default:
			// Pass handled below
			break;
		}
		// Change player after every move
		this.advancePlayer();
	}

	@Override
	public final void advancePlayer() {
		this.lastPlayer = this.mover;
		this.hash ^= this.phashes[this.mover];
		this.mover ^= 3;
		this.hash ^= this.phashes[this.mover];
		// colour flips with mover, so after a pie swap the two stay different.
		this.colour ^= 3;
	}

	@Override
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	private final boolean swapped() {
		if (this.colour != this.mover) return true;
		return false;
	}

	@Override
	public final String getPlayerName(int playerId) {
		if (playerId == AYU_BLACK)
			return "Player 1 " + (swapped()? "(White)" : "(Black)");
		else
			return "Player 2 " + (swapped()? "(Black)" : "(White)");
	}

	@Override
	public String stateDescription() {
		return super.stateDescription() + ((this.isDebug())? "\n" + Arrays.toString(calcHeuristics()) : "");
	}

	@Override
	public final List<DrawableItem> drawables(Object resolver) {
		final List<DrawableItem> drawables = super.drawables(resolver);
		for (int who = AYU_BLACK; who <= AYU_WHITE; who++) {
			for (int cell=this.cellOwners[who].nextSetBit(0); cell>=0; cell=this.cellOwners[who].nextSetBit(cell+1)) {
				// The stone skin key uses the other colour value, who ^ 3.
				drawables.add(new DrawableItem(cell, GoStoneSkin.key(who ^ 3)));
			}
		}
		// Debug group display
		final IBitBoard2D empties = this.context.createBitBoard2D();
		empties.or(this.cellOwners[AYU_BLACK]);
		empties.or(this.cellOwners[AYU_WHITE]);
		empties.flip(this.context);
		for (int who = AYU_BLACK; who <= AYU_WHITE; who++) {
			for (int gid = 0; gid < this.groupCount[who]; gid++) {
				System.out.println(who + "/" + gid + "=" + this.groups[who][gid] + ": " + this.getNearestNeighbour(empties, this.cellOwners[who], this.groups[who][gid]));
			}
		}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		int[] count = new int[this.numPlayers + 1];
		for (int who = AYU_BLACK; who <= AYU_WHITE; who++) {
			count[who] = this.cellOwners[who].cardinality();
		}
		return count;
	}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
		Random r = HashGenerator.classRng(getClass());
		this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	@Override
	public final void evaluate() {
		int stepCounter = 0;
		// Random playout, capped at maxMovesInPlayout steps.
		while (this.winner == 0 && stepCounter++ < this.maxMovesInPlayout) {
			int numActions = this.numActions();
			int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
			this.applyNthAction(moveIndex);
		}
		// Early close off
		if (this.winner == 0) {
			final int[] scores = this.calcHeuristics();
			if (scores[1] > scores[2]) {
				this.winner = 1;
			} else if (scores[2] > scores[1]) {
				this.winner = 2;
			} else {
				// -1 means a draw when the heuristic scores tie.
				this.winner = -1;
			}
		}
	}

	@Override
	public final boolean isHeuristic() {
		return false;
	}

	private final int[] calcHeuristics() {

		// Possible entry cells
		final IBitBoard2D empties = this.context.createBitBoard2D();
		empties.or(this.cellOwners[AYU_BLACK]);
		empties.or(this.cellOwners[AYU_WHITE]);
		empties.flip(this.context);

		// Map each player to the colour they currently play
		final int[] scores = new int[this.numPlayers + 1];
		// Index 0 is unused; entries 1 and 2 give the colour each player currently owns.
		final int[] toCol = new int[] { -1, (this.swapped()? AYU_WHITE : AYU_BLACK), (this.swapped()? AYU_BLACK : AYU_WHITE) };
		for (int who = AYU_BLACK; who <= AYU_WHITE; who++) {
			int dm = 1;
			for (int gid = 0; gid < this.groupCount[toCol[who]]; gid++) {
				final IBitBoard2D groupCells = this.groups[toCol[who]][gid];
				final int distance = this.getNearestNeighbour(empties, this.cellOwners[toCol[who]], groupCells);
				// Multiplies the distances of all groups, ignoring distance 1. For example, groups
				// at distances 2 and 3 give 6.
				if (distance > 1) dm *= distance;
			}
			// Distance multiplier owned by opponent, as greater distance is bad
			scores[who ^ 3] += dm;
		}

		return scores;
	}

	private final int getNearestNeighbour(
		final IBitBoard2D empties, final IBitBoard2D owned, final IBitBoard2D groupCells
	) {

		// Flood out from group's cells
		final IBitBoard2D visited = this.context.createBitBoard2D();
		// Owned cells reached by the wave
		IBitBoard2D closest = this.context.createBitBoard2D();
		// Counts expansion rings; the first ring from the group is 1.
		int distance = 0;

		// Flood out
		IBitBoard2D wave = groupCells;
		// Expand until an owned cell is reached
		while (closest.cardinality() == 0 && wave.cardinality() > 0) {
			// Include searched cells, no visiting past radius
			visited.or(wave);
			// Cells touching wave
			wave = wave.allOrthAdjacent(this.context);
			// Restrict to newly found cells just on outside of wavefront
			wave.andNot(visited);
			// Owned cells touching wave
			closest.or(wave);
			closest.and(owned);
			// Restrict expand to empties only
			wave.and(empties);
			distance++;
		}
		// Failsafe
		if (closest.cardinality() == 0) return 0;

		// Nearest neighbours cover and distance
		return (distance * 2) / closest.cardinality();
	}

	@Override
	public void nullMove() {
		// advancePlayer swaps the side-to-move key and the colour itself, which defaultNullMove
		// and a further colour flip here would swap back.
		this.advancePlayer();
		this.histCount++;
		this.resetActions();
	}

}
