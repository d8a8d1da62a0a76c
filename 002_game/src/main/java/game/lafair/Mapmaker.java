/*
 * Runs a districting game in which each player's counters are dealt onto random cells with fixed
 * values, and players take turns placing borders between linked neighbouring cells. A border is
 * offered only when both sides keep at least four reachable cells. After each border, both of its
 * cells are flood-filled, and a component of at most ten cells that cannot be cut further becomes
 * a district. The district is controlled by the player with the highest total of counter values
 * inside it. A tied district is queued as a Resolution, and the mover must answer it with Resolve
 * moves before the turn continues. An XOR hash is kept in step with every change to links,
 * ownership, controllers and the border count.
 */
package game.lafair;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class Mapmaker extends BaseGame {

	/**
	 * Used for scoring and final election resolution.
	 */
	private class PlayerScore implements Comparable<PlayerScore> {

		///note: doesn't compare with 'who'
		@Override
		public int compareTo(final PlayerScore other) {
			// Sorts best first: more districts, then more swing cells, then fewer votes. For
			// example, two players with 3 districts and 1 swing and 20 and 25 votes give 20 - 25 =
			// -5, so the 20-vote player sorts ahead.
			if (this.districts != other.districts) {
				return other.districts - this.districts;
			}
			if (this.swings != other.swings) {
				return other.swings - this.swings;
			}
			if (this.votes != other.votes) {
				return this.votes - other.votes;
			}
			// calcWinner treats an equal result as a shared win.
			return 0;
		}

		@Override
		public String toString() {
			return getPlayerName(who) + " " + districts + " districts, " + swings + " swing, " + votes + " votes";
		}

		public PlayerScore(final int who) {
			this.who = who;
		}

		final int who;

		int districts;
		/**
		 * Cells of value 1 or less inside districts this player controls, whoever owns them.
		 */
		int swings;
		/**
		 * Sum of the values of this player's own cells inside districts they control.
		 */
		int votes;

	}

	/**
	 * Indexed by player number, with slot 0 for cells that no player owns.
	 */
	static final Color[] FG_COLOUR = new Color[] { Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE, };
	static final Color[] BG_COLOUR = new Color[] { Color.WHITE, Colours.PEACOCK.getColour(), Color.YELLOW, Color.RED, Color.GREEN };
	static final String[] PLAYER_NAME = new String[] { "", "Blue", "Yellow", "Red", "Green" };

	/**
	 * init copies this into both maxMoves and maxMovesInPlayout, and isTerminal abandons the game
	 * once histCount exceeds it.
	 */
	private static final int MAX_TURNS = 200;

	/**
	 * The province values and how many are of each type.
	 */
	private static final int[] LOOKUP = new int[] { 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, };

	/**
	 * Largest per-turn border count, so ahashes needs MAX_ACTIONS + 1 entries to cover counts 0 to
	 * 4.
	 */
	private static final int MAX_ACTIONS = 4;

	/**
	 * Player number of each cell, 0 if no counter was dealt there; only setCell writes it, and
	 * only init calls setCell.
	 */
	int[] owners;

	int[] values;

	/**
	 * The group id of each cell; 0 while the cell is unclaimed.
	 */
	int[] cellgroups;

	/**
	 * The controlling player of each group id.
	 */
	int[] groupControllers;

	/**
	 * Number of unclaimed cells.
	 */
	int claimed;

	/**
	 * Next group id to hand out; it starts at 1 so that 0 can mean unclaimed, and the ids below it
	 * are the groups that exist.
	 */
	int groupId;

	/**
	 * True while two neighbouring cells are still linked (no border placed between them).
	 */
	boolean[][] links;

	/**
	 * Borders the mover still has to place this turn.
	 */
	int actionCount;

	/**
	 * Hash keys for removed links, indexed by the pair of cells.
	 */
	private long[][] lhashes;
	/**
	 * Hash keys for the number of borders left this turn.
	 */
	private long[] ahashes;

	/**
	 * Candidate border edges, each packed as cell << 8 | neighbour; only the first numEmpties
	 * entries are live, and a removal moves the last entry into the freed slot.
	 */
	private int[] empties;
	private int numEmpties;
	/**
	 * Action index chosen at each step, printed if the game is abandoned.
	 */
	private int[] history;
	/**
	 * Queue of at most two tied districts awaiting a Resolve; slot 0 is the one being decided, and
	 * both are null when none is pending.
	 */
	private Resolution[] resolutions;

	/**
	 * Snapshot of a tied district, holding its group id, the top total and every player's total,
	 * used to list the tied players.
	 */
	class Resolution {
		final int cellgroup;
		final int max;
		final int[] scores;

		public Resolution(final int cellgroup, final int max, final int[] scores) {
			this.cellgroup = cellgroup;
			this.max = max;
			this.scores = scores;
		}
	}

	public Mapmaker() {
	}

	@Override
	public final Mapmaker deepCopy() {
		return new Mapmaker(this);
	}

	/**
	 * Clones every array that moves change; the hash keys, owners and values are shared because
	 * nothing after init writes them. empties is trimmed to its live entries, which is enough
	 * because it only ever shrinks.
	 */
	public Mapmaker(final Mapmaker that) {
		super(that);
		this.links = new boolean[that.links.length][];
		for (int c1 = 0; c1 < that.links.length; c1++) {
			this.links[c1] = that.links[c1].clone();
		}
		this.cellgroups = that.cellgroups.clone();
		this.groupId = that.groupId;
		this.groupControllers = that.groupControllers.clone();
		this.actionCount = that.actionCount;
		this.numEmpties = that.numEmpties;
		this.empties = Arrays.copyOf(that.empties, this.numEmpties);
		this.history = that.history.clone();
		this.claimed = that.claimed;
		// A shallow copy is enough because applyAction replaces slots rather than altering
		// Resolution objects.
		this.resolutions = that.resolutions.clone();
		this.lhashes = that.lhashes;
		this.ahashes = that.ahashes;
		this.owners = that.owners;
		this.values = that.values;
	}

	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException {
		super.init(resolver, json);
		this.owners = new int[this.topology.cellCount()];
		this.values = new int[this.topology.cellCount()];
		this.links = new boolean[this.topology.cellCount()][this.topology.cellCount()];
		this.cellgroups = new int[this.topology.cellCount()];
		this.groupControllers = new int[this.topology.cellCount()];
		this.groupId = 1;
		this.actionCount = 1;
		// The dealing order comes from the seed, so the same seed gives the same board.
		int[] cells = this.topology.liveCells().clone();
		FastMaths.scramble(new Random(this.seed), cells);
		int count = 0;
		for (final int cell : cells) {
			// Each player gets one run of LOOKUP, 18 cells; for example, count 20 gives player 20
			// / 18 + 1 = 2 with value LOOKUP[2] = 2.
			final int who = (count / LOOKUP.length) + 1;
			if (who > this.numPlayers) {
				break;
			}
			final int value = LOOKUP[count % LOOKUP.length];
			this.setCell(cell, who, value);
			count++;
		}
		// A cell has at most three adjacencies, which bounds the array at three entries per cell.
		this.empties = new int[this.topology.cellCount() * 3];
		for (final int cell : this.topology.liveCells()) {
			for (int d = 0; d < 3; d++) {
				final int neighbour = this.topology.adjacencies()[cell][d];
				if (neighbour >= 0) {
					this.links[cell][neighbour] = true;
					this.links[neighbour][cell] = true;
					// Every existing adjacency starts linked and is a border candidate.
					this.empties[this.numEmpties++] = (cell << 8 | neighbour);
				}
			}
		}
		this.resolutions = new Resolution[2];
		this.history = new int[210];
		this.maxMovesInPlayout = MAX_TURNS;
		this.maxMoves = MAX_TURNS;
		// Counts down as cells join groups; reaching 0 ends the game once no tie is pending.
		this.claimed = this.topology.liveCells().length;
	}

	private void setCell(final int cell, final int who, final int value) {
		this.owners[cell] = who;
		this.values[cell] = value;
		// The key row is 18 * (who - 1) + value, so player 4 with value 10 uses row 64, the
		// highest; row 0 is never used here.
		this.hash ^= this.hashes[18 * (who - 1) + value][cell];
	}

	@Override
	public String name() {
		return super.defaultName() + " (" + this.numPlayers + "p)";
	}

	@Override
	public String getInitialStateDescription() {
		return super.getInitialStateDescription();
	}

	@Override
	public final List<ActionInstance> generateActions() {
		// A non-empty cached list is returned unchanged.
		if (!this.actions.isEmpty()) {
			return this.actions;
		}
		// While a tie is pending only Resolve moves are legal, one for each player whose total
		// equals the tied maximum.
		if (this.resolutions[0] != null) {
			for (int who = 1; who <= this.numPlayers; who++) {
				if (this.resolutions[0].max == this.resolutions[0].scores[who]) {
					this.actions.add(new Resolve(this.resolutions[0].cellgroup, who));
				}
			}
			return this.actions;
		}
		int eidx = 0;
		// Drops any edge whose first cell is already in a district or whose cut would leave a side
		// with fewer than four cells. A dropped slot is refilled from the end and rechecked, so
		// eidx only advances past a kept edge, and it stays valid for the Barrier.
		while (eidx < this.numEmpties) {
			final int cell = this.empties[eidx] >>> 8;
			final int ncell = this.empties[eidx] & 127;
			if (this.notClaimed(cell) && this.isLegalSplit(cell, ncell)) {
				this.actions.add(new Barrier(cell, ncell, eidx));
				eidx++;
			}
			else {
				this.empties[eidx] = this.empties[--this.numEmpties];
			}
		}
		// With no legal border the mover must pass, and applyAction scores the game on a pass.
		if (this.actions.isEmpty()) {
			this.actions.add(new ForcedPass());
		}
		return this.actions;
	}

	private boolean notClaimed(final int cell) {
		if (this.cellgroups[cell] == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Cuts the link, tests both sides, then restores it, so the caller sees links unchanged.
	 */
	private boolean isLegalSplit(final int cell, final int neighbour) {
		this.links[cell][neighbour] = false;
		this.links[neighbour][cell] = false;
		final boolean valid = this.atLeastFour(cell) && this.atLeastFour(neighbour);
		this.links[cell][neighbour] = true;
		this.links[neighbour][cell] = true;
		return valid;
	}

	/**
	 * Breadth-first walk over linked cells that stops as soon as four are reached; four stack
	 * slots suffice because the fourth push returns at once.
	 */
	private boolean atLeastFour(final int cell) {
		final boolean[] visited = new boolean[this.topology.cellCount()];
		final int[] stack = new int[4];
		int count = 0;
		stack[count++] = cell;
		visited[cell] = true;
		for (int pos = 0; pos < count; pos++) {
			final int from = stack[pos];
			for (final int to : this.topology.neighbours()[from]) {
				if (this.links[from][to] && !visited[to]) {
					visited[to] = true;
					stack[count++] = to;
					if (count > 3) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void applyActionOrIndex(final int n, final ActionInstance action) {
		// Records the chosen index before the base class applies it, so history[histCount] belongs
		// to this step.
		this.history[this.histCount] = n;
		super.applyActionOrIndex(n, action);
	}

	@Override
	public final void applyAction(final ActionInstance ai) {
		if (ai.isPass()) {
			this.calcWinner();
			this.hash ^= this.phashes[this.mover];
			this.advancePlayer();
			this.hash ^= this.phashes[this.mover];
			return;
		}
		if (ai.idx() == Resolve.IDX) {
			final Resolve resolve = (Resolve) ai;
			this.groupControllers[resolve.gid] = resolve.owner;
			// Rows above 64 are unused by setCell, so they mark the chosen controller of a group.
			this.hash ^= this.hashes[64 + resolve.owner][resolve.gid];
			// Shifts the queue so that a second tie from the same border is decided next.
			this.resolutions[0] = this.resolutions[1];
			this.resolutions[1] = null;
			if ((this.claimed == 0) && (this.resolutions[0] == null)) {
				this.calcWinner();
			}
		}
		else {
			final Barrier barrier = (Barrier) ai;
			this.links[barrier.cell][barrier.neighbour] = false;
			this.links[barrier.neighbour][barrier.cell] = false;
			// Only the [neighbour][cell] key is toggled, so each removed link changes the hash
			// once.
			this.hash ^= this.lhashes[barrier.neighbour][barrier.cell];
			// Removes the edge from the candidates using the slot recorded by generateActions.
			this.empties[barrier.eidx] = this.empties[--this.numEmpties];
			// Both ends are checked because the cut may close a district on either side; if they
			// are still connected, the second call may find the cells already grouped and do
			// nothing.
			this.checkControl(barrier.cell);
			this.checkControl(barrier.neighbour);
			if ((this.claimed == 0) && (this.resolutions[0] == null)) {
				this.calcWinner();
			}
		}
		// While a tie is pending the border count is left alone, so a border together with its
		// Resolve moves uses up exactly one border.
		if (this.resolutions[0] != null) {
			return;
		}
		// The old count's key is removed here and the new one is added at the end, keeping the
		// hash in step when the count changes.
		this.hash ^= this.ahashes[this.actionCount];
		this.actionCount--;
		if (this.actionCount == 0) {
			this.hash ^= this.phashes[this.mover];
			this.advancePlayer();
			this.hash ^= this.phashes[this.mover];
			// The next mover's quota depends on histCount: 0 gives 2 borders, 2 gives 3, and
			// anything else gives the full 4.
			switch (this.histCount) {
				case 0:
					this.actionCount = 2;
					break;
				case 2:
					this.actionCount = 3;
					break;
				default:
					this.actionCount = 4;
					break;
			}
		}
		this.hash ^= this.ahashes[this.actionCount];
	}

	/**
	 * Flood-fills the linked component around cell, summing each owner's values; it returns true
	 * only when it queued a tie.
	 */
	private boolean checkControl(final int cell) {
		if (this.cellgroups[cell] > 0) {
			return false;
		}
		final boolean[] visited = new boolean[this.topology.cellCount()];
		final int[] scores = new int[this.numPlayers + 1];
		// Twelve slots hold the eleventh push, after which the component is too big and the walk
		// stops.
		final int[] stack = new int[12];
		int count = 0;
		int max = 0;
		stack[count++] = cell;
		visited[cell] = true;
		for (int pos = 0; pos < count; pos++) {
			final int from = stack[pos];
			scores[this.owners[from]] += this.values[from];
			max = Math.max(max, scores[this.owners[from]]);
			for (final int to : this.topology.neighbours()[from]) {
				if (this.links[from][to] && !visited[to]) {
					visited[to] = true;
					stack[count++] = to;
					if (count > 10) {
						return false;
					}
				}
			}
		}
		// Eight is the smallest size that can be cut into two parts of four, so smaller components
		// close at once; a 9-cell component with a legal internal cut stays open.
		if ((count >= 8) && this.canBeSplit(count, stack, visited)) {
			return false;
		}
		// The group is committed before the tie check, so even a tied district counts toward
		// claimed.
		final int newId = this.groupId++;
		for (int idx = 0; idx < count; idx++) {
			final int member = stack[idx];
			this.cellgroups[member] = newId;
			this.claimed--;
		}
		int who = -1;
		int winCount = 0;
		// For example, totals of 12, 12 and 7 reach winCount 2 at player 2, which queues a
		// Resolution instead of picking a controller.
		for (int p = 1; p <= this.numPlayers; p++) {
			if (scores[p] == max) {
				who = p;
				if (++winCount > 1) {
					this.addResolution(newId, max, scores, count, stack);
					return true;
				}
			}
		}
		this.groupControllers[newId] = who;
		return false;
	}

	/**
	 * Fills the first free queue slot, then toggles each member cell's key in row 0, which setCell
	 * never uses.
	 */
	private void addResolution(final int cellgroup, final int max, final int[] scores, final int count, final int[] stack) {
		final Resolution res = new Resolution(cellgroup, max, scores);
		if (this.resolutions[0] == null) {
			this.resolutions[0] = res;
		}
		else {
			this.resolutions[1] = res;
		}
		for (int idx = 0; idx < count; idx++) {
			final int cell = stack[idx];
			this.hash ^= this.hashes[0][cell];
		}
	}

	/**
	 * Looks for any link inside the component whose cut leaves both ends with four reachable
	 * cells, including a link on a loop whose cut disconnects nothing.
	 */
	private boolean canBeSplit(final int count, final int[] stack, final boolean[] visited) {
		for (int idx = 0; idx < count; idx++) {
			final int cell = stack[idx];
			for (int d = 0; d < 3; d++) {
				final int to = this.topology.adjacencies()[cell][d];
				if ((to >= 0) && visited[to] && this.links[cell][to]) {
					if (this.isLegalSplit(cell, to)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public final String stateDescription() {
		final StringBuilder sb = new StringBuilder();
		if (this.isTerminal()) {
			if (this.winner < 0) {
				return super.stateDescription();
			}
			// winner is a bit mask indexed by player number, and a mask with every player set is a
			// draw.
			if (Integer.bitCount(this.winner) != this.numPlayers) {
				for (int who = 1; who <= this.numPlayers; who++) {
					if ((this.winner & 1 << who) > 0) {
						sb.append(sb.length() > 0 ? ", " : "").append(this.getPlayerName(who));
					}
				}
				sb.append(" won.\n");
			}
			else {
				sb.append("Draw\n");
			}
		}
		else {
			sb.append(this.getOwnerName()).append(" to place ").append(this.actionCount).append(" more borders.\n");
		}
		final List<PlayerScore> scores = this.calcScores();
		for (final PlayerScore score : scores) {
			sb.append(score.toString()).append("\n");
		}
		return sb.toString();
	}

	@Override
	public boolean isTerminal() {
		// Any nonzero winner, including the -4 abandon marker, ends the game.
		if (this.winner != 0) {
			return true;
		}
		if ((this.maxMoves > 0) && (this.histCount > this.maxMoves)) {
			this.winner = -4;
			System.out.println("Game abandoned.  History follows:");
			System.out.println(Arrays.toString(this.history));
			return true;
		}
		return false;
	}

	/**
	 * Sets the bit of the best-sorted player and of every player that compares equal to it, so
	 * tied players share the win.
	 */
	private void calcWinner() {
		final List<PlayerScore> list = this.calcScores();
		Collections.sort(list);
		this.winner |= 1 << list.get(0).who;
		for (int idx = 1; idx < list.size(); idx++) {
			if (list.get(0).compareTo(list.get(idx)) == 0) {
				this.winner |= 1 << list.get(idx).who;
			}
		}
	}

	@Override
	public String getPlayerName(final int who) {
		return PLAYER_NAME[who];
	}

	/**
	 * Winners score 1 and the others -1; a full draw or a non-positive winner such as the abandon
	 * marker gives 0.
	 */
	@Override
	public int mcScore(final int player) {
		if ((Integer.bitCount(this.winner) != this.numPlayers) && (this.winner > 0)) {
			return ((this.winner & 1 << player) > 0) ? 1 : -1;
		}
		return 0;
	}

	/**
	 * Groups still waiting on a Resolve have controller 0 and count for nobody; votes add only the
	 * controller's own cells.
	 */
	private List<PlayerScore> calcScores() {
		final List<PlayerScore> list = new ArrayList<PlayerScore>();
		for (int who = 1; who <= this.numPlayers; who++) {
			list.add(new PlayerScore(who));
		}
		for (int gid = 1; gid < this.groupId; gid++) {
			final int who = this.groupControllers[gid];
			if (who != 0) {
				list.get(who - 1).districts++;
			}
		}
		for (final int cell : this.topology.liveCells()) {
			final int gid = this.cellgroups[cell];
			if (gid != 0) {
				final int who = this.groupControllers[gid];
				if (who != 0) {
					if (this.values[cell] <= 1) {
						list.get(who - 1).swings++;
					}
					if (this.owners[cell] == who) {
						list.get(who - 1).votes += this.values[cell];
					}
				}
			}
		}
		return list;
	}

	@Override
	public final List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add(new MMCounter());
		skins.add(new ControlMarkerSkin());
		skins.add(new BarrierSkin());
		return skins;
	}

	@Override
	public final List<DrawableItem> drawables(final Object resolver) {
		final List<DrawableItem> drawables = super.drawables(resolver);
		for (final int cell : this.topology.liveCells()) {
			final int gid = this.cellgroups[cell];
			if (gid != 0) {
				drawables.add(new DrawableItem(cell, ControlMarkerSkin.key(this.groupControllers[gid])));
			}
		}
		for (final int cell : this.topology.liveCells()) {
			drawables.add(new DrawableItem(cell, MMCounter.key(this.owners[cell], this.values[cell])));
		}
		for (final int cell : this.topology.liveCells()) {
			for (int d = 0; d < 3; d++) {
				final int adj = this.topology.adjacencies()[cell][d];
				// A border is drawn for every cut link except one between two cells of the same
				// finished district.
				if ((adj >= 0) && !this.links[cell][adj] && (this.notClaimed(cell) || (this.cellgroups[cell] != this.cellgroups[adj]))) {
					drawables.add(new DrawableItem(cell, BarrierSkin.key(d)));
				}
			}
		}
		return drawables;
	}

	@Override
	public Controller getController(final int width, final int height) {
		return new MMController(this, width, height);
	}

	@Override
	public int[] getOwnedPieceCounts() {
		return super.countPieces(this.owners);
	}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
		final Random r = HashGenerator.classRng(this.getClass());
		// The 77 rows cover setCell's rows 1 to 64, rows 64 + owner for chosen controllers, and
		// row 0 for pending ties.
		this.hashes = HashGenerator.hashArray2D(r, 77, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		this.lhashes = HashGenerator.hashArray2D(r, boardDim, boardDim);
		this.ahashes = HashGenerator.hashArray1D(r, MAX_ACTIONS + 1);
	}

	@Override
	public void nullMove() {
		this.defaultNullMove();
	}

}
