/*
 * Holds a Go position as bit planes: one plane of empty cells, one per colour, and a list of
 * connected group planes per colour, all under a Zobrist-style XOR hash that is updated step by
 * step. Legal moves are built lazily from the empty plane into a cached list, and each applied
 * move clears that list. A move runs through applyAction into doAdd and add, which place the
 * stone, merge groups and remove enemy groups left without liberties; the resulting hash is then
 * stored in hashHistory for ko and superko checks. Passes drive a consecutive-pass counter that
 * ends the game by the configured win type. Territory games are scored by a random playout on a
 * copy followed by area counting.
 */
package game.go;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.GameController;
import game.GameDrawer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

/**
 * Player ids 1 and 2 toggle with x^3, so mover^3 is always the opponent of mover.
 */
public final class GoGameBitwise implements Game {
	// ======================= VOLATILE DATA ==========================
	/**
	 * Players are: 0 None-Board, 1 Black, 2 White
	 */
	private int mover,  lastPlayer;
	/**
	 * Cached legal actions for the current position; an empty list means "not yet generated",
	 * which works because generateActions always adds at least one entry.
	 */
	private final List<ActionInstance> actions = new ArrayList<>();

	/**
	 * 0 while the game runs, -1 for a draw, -4 for an abandoned game, otherwise the winning player
	 * id.
	 */
	private int winner;
	/**
	 * XOR of one key per stone, one key for the current consecutive-pass count, and a side-to-move
	 * key toggled on every turn change; the turn-number key is added only in hash().
	 */
	public long hash;

	private int consecutivePasses;

	/**
	 * Per-action cache of hash deltas, parallel to actions; null or zero entries mean not
	 * computed.
	 */
	private long[] actionHashes = null;
	private long lastHashDelta;
	/**
	 * Number of plies played; also indexes hashHistory and the turn hash table.
	 */
	private int histCount;

	/**
	 * Indexed by player; each plane is one connected group of that colour, and only rows 1 and 2
	 * are used.
	 */
	private IBitBoard2D[][] groups;// connected planes
	private IBitBoard2D[] board;// empty, black, white
	/**
	 * Entry i is the raw hash after ply i, without the turn key, so equal positions at different
	 * move numbers compare equal.
	 */
	private long[] hashHistory;//for KO and SUPERKO
	/**
	 * Stones captured, indexed by the capturing player.
	 */
	private int[] captureCount;
	/** For displaying once winner is found and not being recalculated **/
	private String finalResult;
	/**
	 * Configuration, topology and hash tables; copies share the same instance.
	 */
	private GoImmutables ref;

	/**
	 * Leaves all state unset, so init must run before any other method, since nearly all of them
	 * read ref and the planes.
	 */
	public GoGameBitwise() {
	}

	public GoGameBitwise(GoGameBitwise that) {
		ref = that.ref;
		histCount = that.histCount;

		mover = that.mover;
		lastPlayer = that.lastPlayer;
		// A copy starts with an empty action cache and regenerates actions on demand.
		resetActions();

		winner = that.winner;
		hash = that.hash;
		lastHashDelta = that.lastHashDelta;

		// Only the group arrays are cloned, and the plane objects stay shared with the source, so
		// a stored group plane must be replaced in its slot rather than changed in place.
		groups = new IBitBoard2D[3][];
		groups[1] = that.groups[1].clone();
		groups[2] = that.groups[2].clone();

		board = new IBitBoard2D[] { that.board[0].deepCopy(), that.board[1].deepCopy(), that.board[2].deepCopy() };
		hashHistory = that.hashHistory.clone();
		captureCount = that.captureCount.clone();
		finalResult = that.finalResult;
		consecutivePasses = that.consecutivePasses;
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		ref = new GoImmutables(json);

		mover = 1;
		lastHashDelta = 0;

		groups = new IBitBoard2D[ref.getNumPlayers()+1][0];
		board = new IBitBoard2D[] { ref.getContext().createBitBoard2D(), ref.getContext().createBitBoard2D(), ref.getContext().createBitBoard2D() };
		// Inverts the fresh plane so the board starts with every cell empty.
		board[0].flip(ref.getContext());
		captureCount = new int[3];
		// A handicap of 1 places no stones and leaves Black to move.
		if (ref.getHandicap() > 1) {
			// HANDICAPS is indexed by board width and then by handicap count; a count with no row
			// for this width is rejected.
			if (GoConstants.HANDICAPS[ref.getTopology().dimensions()[0]].length <= ref.getHandicap()) {
				throw new IllegalArgumentException("Board size is too small for this handicap");
			}
			for (final String description : GoConstants.HANDICAPS[ref.getTopology().dimensions()[0]][ref.getHandicap()]) {
				final int cell = ref.getTopology().descriptionToCell(description).cellId;
				// Handicap stones go in through add only, so no pass or side keys are hashed and
				// histCount stays 0.
				add(1, cell);
			}
			mover = 2;
		}
		hashHistory = new long[ref.getTopology().cellCount()];
	}

	private String defaultName() {
		String name = (String) JSONUtilities.objectFromPath(ref.getConfig(), "detail.name", null);
		if (name == null) name = getClass().getSimpleName();
		return name;
	}

	@Override
	public String name() {
		final StringBuilder params = new StringBuilder();
		params.append(defaultName()).append("(");
		params.append(ref.getTopology().dimensions()[0]).append("x").append(ref.getTopology().dimensions()[1]);
		params.append(",komi=").append(ref.getKomi());
		if (ref.getHandicap() > 0) params.append(",h=").append(ref.getHandicap());
		if (ref.getWinCondition() != WinType.TERRITORY) params.append(",").append(ref.getWinCondition().name());
		if (ref.getKoType() != KoType.KO) params.append(",").append(ref.getKoType().name());
		if (ref.isOneEyedGo()) params.append(",one-eyed");
		params.append(")");
		return params.toString();
	}

	@Override
	public long hash() {
		// Mixes in the turn-number key so the same stones at a different ply hash differently.
		return hash ^ ref.getTurnHashes()[histCount];
	}

	@Override
	public long relativeActionHash(int index) {
		// The cache is rebuilt when it is missing or when an index falls outside it.
		if ((actionHashes == null)||(index>=actionHashes.length)) actionHashes = new long[numActions()];
		if (actionHashes[index] == 0) {
			final GoGameBitwise g = deepCopy();
			g.applyNthAction(index);
			// Plays the action on a copy and stores the XOR difference; a true delta of 0 cannot
			// be cached and is recomputed on each call.
			actionHashes[index] = hash ^ g.hash;
		}
		return actionHashes[index];
	}

	// =============================================================================
	// ===================================== Go Specific
	// =============================================================================

	@Override
	public List<ActionInstance> generateActions() {
		if (actions.size() > 0) return actions;
		// Only empty cells are candidates; board[0] is briefly changed by the helper checks but
		// restored before the next step.
		for (int cell = board[0].nextSetBit(0); cell >= 0; cell = board[0].nextSetBit(cell + 1)) {
			// A stone that touches an empty cell, or that joins a group keeping a liberty, is
			// never suicide; only superko can forbid it.
			if (cellHasLiberties(cell)||cellHasFriendWithLiberties(cell)) {
				if ((ref.getKoType() == KoType.SUPERKO) && isKoViolation(calcAbsHash(cell))) continue;
				actions.add(new Add(cell));
			} else if (cellCanCapture(cell)&&!ref.isOneEyedGo()) {
				if (isKoViolation(calcAbsHash(cell))) continue;
				actions.add(new Add(cell));
			}
		}

		// Voluntary passing exists only in territory games.
		if (ref.getWinCondition() == WinType.TERRITORY) actions.add(new VoluntaryPass());
		// Guarantees a non-empty list, so the cache-empty test in the first line stays valid.
		if (actions.size() == 0) actions.add(new ForcedPass());

		return actions;
	}

	/** Assumes that the player making the move has already been switched **/
	private boolean isKoViolation(long newHash) {
		switch (ref.getKoType()) {
		case NO_KO:
			return false;
		case KO:
			// The entry two plies back is the position after this player's previous move; for
			// example, with histCount 6 the candidate is compared with hashHistory[4], while
			// checks are skipped for the first five plies.
			return ((histCount >= 5)&&(newHash == hashHistory[histCount - 2]));
		case SUPERKO:
			// Stepping by 2 compares only positions reached after this same player moved.
			for (int i = histCount - 2; i >= 0; i -= 2) {
				if (hashHistory[i] == newHash) return true;
			}
			break;
		}
		return false;
	}

	private long calcAbsHash(int cell) {
		// Plays the move on a copy, so captures, pass reset and side toggle are all included in
		// the hash being compared.
		GoGameBitwise copy = deepCopy();
		copy.doAdd(cell);
		return copy.hash;
	}

	private void add(int who, int cell) {
		hash ^= ref.getHashes()[who][cell];
		board[0].clear(cell);
		board[who].set(cell);
		final IBitBoard2D newPlane = ref.getContext().createBitBoard2D(cell);
		final IBitBoard2D adj = ref.getAdjacencies()[cell];
		int count = groups[who].length;
		// Shortcut: with no friendly neighbour there is nothing to merge and the scan is skipped.
		if (adj.intersects(board[who])) {
			for (int pos = 0; pos < count;) {
				// Swap-remove: the last group moves into slot pos and pos is not advanced, so it
				// is tested too; for example, with groups [g0,g1,g2] where g0 and g2 touch the
				// cell, the result is [g1,newPlane].
				if(adj.intersects(groups[who][pos])){
					newPlane.or(groups[who][pos]);
					groups[who][pos] = groups[who][--count];
				}
				else ++pos;
			}
		}
		// The merged plane, holding the new stone and every touching group, is appended as one
		// group.
		groups[who] = Arrays.copyOf(groups[who], count + 1);
		groups[who][count] = newPlane;
	}

	private boolean cellCanCapture(int cell) {
		final IBitBoard2D adj = ref.getAdjacencies()[cell]; 
		// Only enemy groups that touch the cell can be captured.
		if(!adj.intersects(board[mover^3])) return false;
		// Add the move
		board[0].clear(cell);
		// Check liberties of appropriate groups
		IBitBoard2D emptyAdj = null;
		for (IBitBoard2D plane : groups[mover^3]) {
			if (adj.intersects(plane)) {
				// Computed at most once: every cell orthogonally next to an empty cell, found with
				// the candidate cell already counted as filled.
				if (emptyAdj == null) emptyAdj = board[0].allOrthAdjacent(ref.getContext());
				// Plane must have no overlap with emptyAdj or has liberties
				if (!plane.intersects(emptyAdj)) {
					// The empty plane is restored on every return path, since the caller is
					// iterating over it.
					board[0].set(cell);
					return true;
				}
			}
		}
		board[0].set(cell);
		return false;
	}

	/**
	 * Whether a move on the cell joins a friendly group that still has
	 * liberties afterwards.
	 */
	private boolean cellHasFriendWithLiberties(int cell) {
		final IBitBoard2D adj = ref.getAdjacencies()[cell]; 
		if(!adj.intersects(board[mover])) return false;
		// Add the move
		board[0].clear(cell);
		// Check liberties of appropriate groups
		IBitBoard2D emptyAdj = null;
		for (IBitBoard2D plane : groups[mover]) {
			if (adj.intersects(plane)) {
				if (emptyAdj == null) emptyAdj = board[0].allOrthAdjacent(ref.getContext());
				// Plane must have overlap with emptyAdj or has liberties
				if (plane.intersects(emptyAdj)) {
					board[0].set(cell);
					return true;
				}
			}
		}
		board[0].set(cell);
		return false;
	}

	private void updateHashHistory(long newhash) {
		// Grows by doubling once the ply count reaches the array length.
		if (histCount >= hashHistory.length) hashHistory = Arrays.copyOf(hashHistory, histCount << 1);
		hashHistory[histCount] = newhash;
	}

	@Override
	public void applyNthAction(int n) {
		// Ensures index n refers to the current position's action list.
		generateActions();
		ActionInstance ai = actions.get(n);
		try {
			applyAction(ai);
			updateHashHistory(hash);
			++histCount;
			// The position changed, so cached actions and their hashes are stale.
			actions.clear();
			actionHashes = null;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure ends the game as abandoned rather than propagating.
			winner = -4;
			finalResult = "Game abandoned";
		}
	}
	
	@Override
	public void applyActionOrIndex(int n, ActionInstance action) {
		try {
			final long oldHash = hash;
			applyAction(action);
			// When applying the action leaves the hash unchanged, the action's own relative hash
			// is mixed in, unless it reports -1.
			if(oldHash==hash) {
				long temp = action.relativeHash(null);
				if (temp!=-1L) hash ^= temp;
			}
			updateHashHistory(hash);
			++histCount;
			// This path records hashHistory too, so ko checks see these moves.
			lastHashDelta = oldHash^hash;
			resetActions();
		} catch (Exception e) {
			e.printStackTrace();
			winner = -4;
			finalResult = "Game abandoned";
		}
	}
	
	private void applyAction(ActionInstance ai) {
		if(ai.isPass()){
			// The count key is always XORed out first and, at the end, back in for the new count,
			// so the hash tracks consecutivePasses.
			hash ^= ref.getChashes()[consecutivePasses]; //Always remove passes from the hash
			switch(ref.getWinCondition()){
			case CAPTURE:
				// On the second consecutive pass the game ends by capture totals, and the side to
				// move is not switched.
				if (++consecutivePasses >= 2) {
					//game over
					winnerFromScores(captureCount);
				} else advancePlayer(); // pass
				hash ^= ref.getPhashes()[0];
				break;
			// In these modes passing, even a forced pass, loses at once for the player to move.
			case NOGO: case NOPASS:
				winner = mover^3;
				hash ^= ref.getPhashes()[0];
				finalResult = "No legal moves.";
				break;
			case TERRITORY:
				// Two passes in a row end the game with a playout-based score.
				if (++consecutivePasses >= 2) {
					//game over
					double[] scores = countScores(false);
					winnerFromScores(scores);
				} else advancePlayer(); // pass
				hash ^= ref.getPhashes()[0];
			}
			hash ^= ref.getChashes()[consecutivePasses]; //Add the correct number of passes back in
		} else {
			final int cell = ai.toCell(this);
			doAdd(cell);
		}
	}
	
	private void advancePlayer() {
		lastPlayer = mover;
		mover ^= 3;
	}

	private void doAdd(int cell) {
		// Removes the key for the old pass count; the key for count 0 is added back at the end.
		hash ^= ref.getChashes()[consecutivePasses];
		add(mover, cell);//Special case, updates everything ready for next move
		final IBitBoard2D adj = ref.getAdjacencies()[cell];
		if (adj.intersects(board[mover^3])) {
			int count = groups[mover^3].length;
			for (int pos = 0; pos < count;) {
				final IBitBoard2D plane = groups[mover^3][pos];
				// A touching enemy group is captured when none of the cells next to it is empty.
				if((adj.intersects(plane))&&(!plane.allOrthAdjacent(ref.getContext()).intersects(board[0]))){
					removePlane(plane);
					// Same swap-remove as in add; the array is trimmed only if something was
					// removed.
					groups[mover^3][pos] = groups[mover^3][--count];
				} else ++pos;
			}
			if(count!=groups[mover^3].length) groups[mover^3] = Arrays.copyOf(groups[mover^3], count);
		}
		// Capture checks happen before the side switch, so mover is still the player who placed
		// the stone.
		consecutivePasses = 0;
		advancePlayer();

		// Hash final info
		hash ^= ref.getPhashes()[0];
		hash ^= ref.getChashes()[consecutivePasses];
	}
	
	private void removePlane(IBitBoard2D plane) {
		// Frees the captured cells, removes the enemy stones and XORs out each stone's key.
		board[0].or(plane);
		board[mover^3].andNot(plane);
		for (int cell = plane.nextSetBit(0); cell >= 0; cell = plane.nextSetBit(cell + 1)) {
			hash ^= ref.getHashes()[mover^3][cell];
		}
		captureCount[mover] += plane.cardinality();
		// In NOGO, making any capture loses, so the captured player wins; in CAPTURE, reaching the
		// required total wins.
		if(WinType.NOGO==ref.getWinCondition()){
			winner = mover^3;
			finalResult = "Loss by capture";
		} else if((WinType.CAPTURE==ref.getWinCondition())&&(captureCount[mover]>=ref.getCapturesRequired())){
			winner = mover;
			finalResult = "Capture win";
		}
	}

	private void winnerFromScores(double[] scores) {
		// For example, Black 43 and White 43.5 give winner 2; equal scores give -1, a draw.
		if (scores[2] == scores[1]) winner = -1;
		else if (scores[2] > scores[1]) winner = 2;
		else winner = 1;
		finalResult = getPlayerName(1)+": "+scores[1]+", "+getPlayerName(2)+": "+scores[2];
	}
	
	private void winnerFromScores(int[] scores) {
		if (scores[2] == scores[1]) winner = -1;
		else if (scores[2] > scores[1]) winner = 2;
		else winner = 1;
		finalResult = getPlayerName(1)+": "+scores[1]+", "+getPlayerName(2)+": "+scores[2];
	}
	
	/**
	 * <code>score[i]</code> is the score for player <code>i</code>.
	 */
	private double[] countScores(boolean debugPlayout) {
		// Scores on a copy, so the random playout leaves this game unchanged.
		GoGameBitwise copy = new GoGameBitwise(this);
		return copy.scoringPlayout();
	}

	private double[] scoringPlayout() {
		// White starts with komi; index 0 collects empty cells owned by neither side.
		double score[] = { 0, 0, ref.getKomi() };
		int stepCounter = 0;
		int passesInPlayout = 0;
		// Stops on a result, after maxMovesInPlayout steps (negative means unlimited), or when the
		// turn hash table would run out.
		while ((!isTerminal())&&((ref.getMaxMovesInPlayout() < 0)||(stepCounter++ < ref.getMaxMovesInPlayout()))&&(histCount < ref.getTurnHashes().length)) {
			final int noEmpties = board[0].cardinality();
			boolean didSomething = false;
			// Starts the scan after a random cell and wraps to bit 0, visiting at most as many
			// cells as there are empties.
			int cell = ThreadLocalRandom.current().nextInt(ref.getTopology().cellCount()); // random offset
			// play the first legal non-eye move found after the offset
			for (int count = 0; count < noEmpties; ++count) {
				cell = board[0].nextSetBit(cell + 1);
				if (cell<0) cell = board[0].nextSetBit(0);
				// Skips a cell unless it has a liberty, joins a group with one, or captures
				// without breaking one-eyed rules or ko; non-capturing moves get no superko check
				// here.
				if ((!cellHasLiberties(cell)) && (!cellHasFriendWithLiberties(cell))
						&& (!cellCanCapture(cell)||ref.isOneEyedGo()||isKoViolation(calcAbsHash(cell)))) continue;
				// Never fills a point whose neighbours are all the mover's stones, so living
				// groups keep their eyes.
				if (isEye(cell)) continue;
				doAdd(cell);
				didSomething = true;
				break;
			}
			//no more moves
			if (!didSomething) {
				advancePlayer();
				if (++passesInPlayout >= 2) { // pass twice means score the board
					break;
				}
			}
			updateHashHistory(hash);
			++histCount;
		}
		// Area scoring: each stone counts one point, plus each empty cell whose neighbours are all
		// one colour.
		score[1] += board[1].cardinality();
		score[2] += board[2].cardinality();
		for (int cell = board[0].nextSetBit(0); cell >= 0; cell = board[0].nextSetBit(cell + 1)) {
			score[singleSpaceEyeOwner(cell)]++;
		}
		
		return score;
	}
	
	private boolean isEye(int to) {
		IBitBoard2D adj = ref.getAdjacencies()[to];
		// True when every neighbour of the cell is a stone of the player to move.
		if (board[mover].contains(adj)) {
			return true;
		}
		return false;
	}


	private int singleSpaceEyeOwner(int cell) {
		IBitBoard2D adj = ref.getAdjacencies()[cell];
		// An empty cell whose neighbours include both colours or another empty cell scores for
		// index 0.
		if (board[1].contains(adj)) {
			return 1;
		} else if (board[2].contains(adj)) {
			return 2;
		}
		return 0;
	}

	@Override
	public void evaluate() {
		// Non-territory games finish by random legal moves played on this game itself, so this
		// method changes the live state.
		if (WinType.TERRITORY != ref.getWinCondition()) {
			int moveIndex, stepCounter = 0;
			while ((!isTerminal())&&((ref.getMaxMovesInPlayout() < 0)||(stepCounter++ < ref.getMaxMovesInPlayout()))) {
				moveIndex = ThreadLocalRandom.current().nextInt(numActions());
				applyNthAction(moveIndex);
			}
		} else {
			// Territory games are decided by one scoring playout on a copy.
			double[] scores = countScores(false);
			winnerFromScores(scores);
		}
		return;
	}

	@Override
	public GoGameBitwise deepCopy() {
		return new GoGameBitwise(this);
	}

	@Override
	public List<Skin> skins() {
		final List<Skin> skins = new ArrayList<>();
		skins.add(ref.getBoardSkin());
		skins.add(new GoStoneSkin());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		final List<DrawableItem> results = new ArrayList<>();
		for (final String key : ref.getBoardSkin().displayKeys(null))
			results.add(new DrawableItem(-1, key));
		for (int who = 1; who <= 2; ++who)
			for (int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell + 1))
				results.add(new DrawableItem(cell, GoStoneSkin.key(PLAYER_TO_PIECE_COL[who])));
		return results;
	}

	/**
	 * Maps player id to stone colour index for GoStoneSkin: Black is 2 and White is 1.
	 */
	private static final int[] PLAYER_TO_PIECE_COL = { -1, 2, 1 };

	@Override
	public int[] getOwnedPieceCounts() {
		final int[] counts = new int[3];
		counts[1] = board[1].cardinality();
		counts[2] = board[2].cardinality();
		return counts;
	}


	@Override
	public String getPlayerName(int playerId) {
		if (playerId == 1) return "Black";
		if (playerId == 2) return "White";
		return "???";
	}

	@Override
	public String stateDescription() {
		if (isTerminal()) {
			// Non-positive winner values are draw and abandonment codes, used to index the
			// description table.
			if (winner <= 0) return STATE_DESCRIPTIONS[-winner];
			final String pname = getPlayerName(winner);
			return pname + " won\n" + finalResult;
		} else {
			// Estimates come from a random playout, so repeated calls can differ.
			double[] scores = countScores(true);
			return getOwnerName() + " to move.\nEstimated scores b=" + scores[1] + ", w=" + scores[2] + "\nkomi=" + ref.getKomi();
		}
	}
	
	@Override
	public void nullMove() {
		// Passes the turn without a stone or a pass count: the side key toggles and the ply
		// counter advances.
		advancePlayer();
		hash ^= ref.getPhashes()[0];
		histCount++;
		resetActions();
	}
	
	private boolean cellHasLiberties(int cell) {
		return ref.getAdjacencies()[cell].intersects(board[0]);
	}
	
	private void resetActions() {
		actions.clear();
		actionHashes = null;
	}
	
	// =================================================================================
	// ========================= Interface Methods
	@Override
	public Object config() {
		return ref.getConfig();
	}
	
	@Override
	public long getSeed() {
		return -1;
	}
	
	@Override
	public String getInitialStateDescription() {
		return "";
	}
	
	@Override
	public String getOwnerName() {
		return getPlayerName(mover);
	}

	@Override
	public boolean shouldResign(int player) {
		return false;
	}
	
	@Override
	public int historyCount() {
		return histCount;
	}
	
	@Override
	public TurnType getTurnType() {
		return TurnType.CHOICE;
	}
	
	@Override
	public String getTurnTypeDescription() {
		return TurnType.CHOICE.toString();
	}
	
	@Override
	public void prepareForSearch() {
	}
	
	@Override
	public int numAgents() {
		return 2;
	}
	
	@Override
	public int getOwner() {
		return mover;
	}
	
	@Override
	public void reify() {
	}
	
	@Override
	public Topology topology() {
		return ref.getTopology();
	}
	
	@Override
	public long lastHashDelta() {
		return lastHashDelta;
	}
	
	@Override
	public boolean isHeuristic() {
		return false;
	}
	
	@Override
	public boolean supportsZobristHashing() {
		return DomainUtils.isHashSafe(this);
	}
	
	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		// Orders the action indices randomly, without regard to search arguments.
		return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
	}
	
	@Override
	public double[] randomActionWeights() {
		return FastMaths.flatDistribution(numActions());	
	}
	
	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
		return new GameDrawer(this, width, height, flags);
	}
	
	@Override
	public Controller getController(int width, int height) {
		return new GameController(this, width, height);
	}

	@Override
	public Object query(String property) {
		if ("OwnedPieceCounts".equals(property)) return getOwnedPieceCounts();
		// OwnedPieceCounts is the only supported property.
		throw new UnsupportedOperationException();
	}

	// ============= Methods with similar implementations shared =============
	@Override
	public boolean isTerminal() {
		if (winner!=0) return true;
		// Reaching maxMoves marks the game abandoned as a side effect of this check.
		if ((ref.getMaxMoves() > 0) && (histCount >= ref.getMaxMoves())) {
			winner = -4;
			finalResult = "Game abandoned";
			return true;
		}
		return false;
	}

	@Override
	public int mcScore(int player) {
		// Draws, abandoned games and unfinished games all score 0.
		if (winner<=0) return 0;
		return (winner == player ? 1 : -1);
	}
	
	@Override
	public String actionDescription(int n) {
		generateActions();
		return actions.get(n).notation(this);
	}


	@Override
	public int numActions() {
		generateActions();
		return actions.size();
	}
	
	@Override
	public boolean isFogOfWar() {
		return false;
	}

	@Override
	public String describeMe() {
		return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "game"), JSONUtilities.stringKV("name", this.getClass().getCanonicalName()));
	}

	@Override
	public Map<String, Object> mglDefaults() {
		return new HashMap<String, Object>();
	}	
}
