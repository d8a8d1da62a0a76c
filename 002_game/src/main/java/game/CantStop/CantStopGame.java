/*
 * Runs a dice-column race game for a heuristic search, where each turn cycles through a random
 * throw, a choice of how to pair the dice, and a choice to stop or throw again. A turn's progress
 * lives in climberHeights and climberCols on top of the mover's saved anchorHeights. Stopping
 * copies the climbs into the anchors, while a throw with no playable pairing drops them when the
 * turn passes. State changes XOR matching entries of the hash tables into hash, so it follows
 * phase, roll, anchors, climbers, climber count and mover together. init builds probability tables
 * once, and calcHeuristics, shouldStop and stateDescription use them to weigh another throw's gain
 * against the chance of losing the turn's climbs.
 */
package game.CantStop;

import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.domain.TurnType;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.HeuristicGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.DSixSkin;

/**
 * The phase in actionType sets what an action index means: THROW_DICE picks a roll-table entry,
 * APPLY_ROLL picks an entry of legalPermutations() or the single bust action, and
 * CHOOSE_ROLL_OR_PASS picks THROW_AGAIN or STOP_NOW.
 */
public class CantStopGame extends HeuristicGame {
	
	/**
	 * Shared by all copies; each entry of rolls has a frequency and four-value permutations, whose
	 * first two and last two values form the two pair sums.
	 */
	RollTable rollTable;
	/**
	 * Column numbers run from 2 to 2 * numFaces, so most per-column arrays have length 2 *
	 * numFaces + 1 and leave indices 0 and 1 unused.
	 */
	int numFaces = 6;
	
	// probabilities for the die throw, indexed by table order.
	double[] frequencies;
	/**
	 * Identity order over the roll table, handed out as a copy for THROW_DICE in
	 * recommendedMoveOrder.
	 */
	int[] tableOrder;
	/**
	 * Steps needed to complete each column, indexed by pair sum; the -1 entries fill the unused
	 * indices 0 and 1.
	 */
	int[] columnHeights = new int[] { -1, -1, 3, 5, 7, 9, 11, 13, 11, 9, 7, 5, 3 };
	/**
	 * Cell id of each column's label cell; the column's steps occupy the cells after it, so a
	 * marker at height h goes at cellForColumn(col) + h.
	 */
	int[] columnCellMappings;
	
	/**
	 * Index into rollTable.rolls of the current throw; -1 has no hash key, which setLastRollIndex
	 * respects.
	 */
	int lastRollIndex = -1;
	
	/**
	 * When positive, a player trailing a column's highest anchor by more than this many steps gets
	 * no value from it in the heuristic and the stop test; 0 turns the check off.
	 */
	private int ignoreUnderdogThreshold = 0;	
	
	
	/**
	 * Change it only through changeActionType so the phase key in hash stays in step.
	 */
	CSActionType actionType;
	/**
	 * Random keys per roll index, per phase, per player, column and height for anchors and
	 * climbers, and per climber count 0 to 3; shared by copies.
	 */
	private long[] rollHashes;
	private long[] phaseHashes;
	private long[][][] anchorHashes;
	private long[][][] climberHashes;
	private long[] climberColCountHashes;
	
	/**
	 * For each column, the summed frequency of rolls that can form that sum with either pair of
	 * some permutation.
	 */
	int[] columnHits;
	/**
	 * Value of an owned column in calcGainMultiplier; calcHeuristics scales it by 100.
	 */
	int fullColumnWeight = 100;
	/**
	 * Value of a full column in calcGain, spread over its steps, and the scale of the score gap in
	 * calcGainMultiplier.
	 */
	int maxAnchorColumnWeight = 100;
	/**
	 * Clamp range of calcGainMultiplier; equal values make the multiplier a constant.
	 */
	double minGainMult = 0.8, maxGainMult = 1.2;
	/**
	 * In the non-exact heuristic stepsPerMove / 10 is the assumed gain of a successful throw, so
	 * 20 gives 2.0.
	 */
	int stepsPerMove = 20;
	
	// Anchor heights per player (row 0 holds the owner of each completed column).
	int[][] anchorHeights;
	/**
	 * Starts each turn as a copy of the mover's anchors, so a value above the mover's anchor marks
	 * a column climbed this turn.
	 */
	int[] climberHeights;  // indexed by column.
	/**
	 * Slots hold a column number or -1; increase fills them from slot 0, so the first -1 ends the
	 * used part.
	 */
	int[] climberCols;	 // indexed by the number of the climber.
	
	
	/**
	 * Action indices of the CHOOSE_ROLL_OR_PASS phase, matching the RollAgain then Stop order in
	 * generateActions.
	 */
	private static final int THROW_AGAIN = 0, STOP_NOW = 1;
	
	/**
	 * combinedFrequencies[a][b][c] sums the frequencies of rolls that make at least one of the
	 * three sums; divided by numFaces^4 it is that chance per throw.
	 */
	int[][][] combinedFrequencies;
	/**
	 * expGain[a][b][c] is the frequency-weighted best calcGain one throw gives on columns a, b and
	 * c, already divided by numFaces^4.
	 */
	double[][][] expGain;
	int moverBonus = 100;
	
	/**
	 * Scales the net throw gain in calcHeuristics, which then multiplies by 100 before rounding to
	 * int.
	 */
	int gainMultiplier = 10;
	/**
	 * isExact makes calcHeuristics use the exact tables once all three climbers are placed;
	 * isForcedStop makes recommendedMoveOrder offer only Stop when shouldStop agrees.
	 */
	boolean isExact = false, isForcedStop = false;

	
	
	/**
	 * Holds no usable state until init builds the tables.
	 */
	public CantStopGame() {
		
	}
	
	// Copy constructor
	public CantStopGame(CantStopGame that) {
		super(that);
		lastRollIndex = that.lastRollIndex;
		actionType = that.actionType;
		
		// Per-game state is cloned so moves on the copy leave this game alone; anchor rows are
		// cloned one by one because clone on an int[][] copies only row references.
		climberHeights = that.climberHeights.clone();
		climberCols = that.climberCols.clone();
		anchorHeights = new int[that.anchorHeights.length][];
		for (int i = 0; i <= numPlayers; i++) anchorHeights[i] = that.anchorHeights[i].clone();
		
		// These tables are written only in init and initHashes in this class, so copies share them
		// by reference.
		rollTable = that.rollTable;
		numFaces = that.numFaces;
		columnHeights = that.columnHeights;
		frequencies = that.frequencies;
		tableOrder = that.tableOrder;
		columnCellMappings = that.columnCellMappings;
		
		rollHashes = that.rollHashes;
		phaseHashes = that.phaseHashes;
		anchorHashes = that.anchorHashes;
		climberHashes = that.climberHashes;
		climberColCountHashes = that.climberColCountHashes;
		
		columnHits = that.columnHits;
		fullColumnWeight = that.fullColumnWeight;
		maxAnchorColumnWeight = that.maxAnchorColumnWeight;
		stepsPerMove = that.stepsPerMove;
		moverBonus = that.moverBonus;
		gainMultiplier = that.gainMultiplier;
		combinedFrequencies = that.combinedFrequencies;
		isExact = that.isExact;
		isForcedStop = that.isForcedStop;
		expGain = that.expGain;
		minGainMult = that.minGainMult;
		maxGainMult = that.maxGainMult;
		ignoreUnderdogThreshold = that.ignoreUnderdogThreshold;
	}

	@Override
	public CantStopGame deepCopy() {
		return new CantStopGame(this);
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		
		// Read first because RollTable and every table size below depend on it.
		numFaces = JSONUtilities.findInt(json, "numFaces", numFaces);
		
		List<Object> columnHeightsList = JSONUtilities.findList(json, "columnHeights", null);
		// An absent or empty list keeps the default; entries are indexed by column number, like
		// the default with its two leading entries for 0 and 1.
		if (columnHeightsList != null && columnHeightsList.size() > 0) {
			columnHeights = new int[columnHeightsList.size()];
			for (int i = 0; i < columnHeights.length; i++) columnHeights[i] = ((Number)columnHeightsList.get(i)).intValue();
		
			System.out.println("columnHeights: " + Arrays.toString(columnHeights));
		}

		rollTable = new RollTable(numFaces);
		fullColumnWeight = JSONUtilities.findInt(json, "fullColumnWeight", fullColumnWeight);
		maxAnchorColumnWeight = JSONUtilities.findInt(json, "maxAnchorColumnWeight", maxAnchorColumnWeight);
		stepsPerMove = JSONUtilities.findInt(json, "stepsPerMove", stepsPerMove);
		moverBonus = JSONUtilities.findInt(json, "moverBonus", moverBonus);
		gainMultiplier = JSONUtilities.findInt(json, "gainMultiplier", gainMultiplier);
		isExact = JSONUtilities.findBoolean(json, "isExact", isExact);
		isForcedStop = JSONUtilities.findBoolean(json,  "isForcedStop", isForcedStop);
		// Multipliers are given in JSON as whole percentages: a value of 80 gives 0.8.
		minGainMult = JSONUtilities.findInt(json, "minGainMult", (int)(100 * minGainMult))/100.0;
		maxGainMult = JSONUtilities.findInt(json, "maxGainMult", (int)(100 * maxGainMult))/100.0;
		ignoreUnderdogThreshold = JSONUtilities.findInt(json, "ignoreUnderdogThreshold", ignoreUnderdogThreshold);
		
		
		// numFaces to the fourth power is the divisor used throughout to turn roll frequencies
		// into probabilities.
		double divisor = numFaces * numFaces * numFaces * numFaces;		
		frequencies = new double[rollTable.rolls.length];
		for (int f = 0; f < frequencies.length; f++) {
			frequencies[f] = rollTable.rolls[f].frequency / divisor;
		}
		tableOrder = new int[frequencies.length];
		for (int i = 0; i < tableOrder.length; i++) tableOrder[i] = i;
		
		columnHits = new int[numFaces * 2 + 1];
		// A roll adds its frequency to a column once if any permutation forms that sum with either
		// pair, however many permutations do.
		for (int r = 0; r < frequencies.length; r++) {

			for (int col = 2; col <= numFaces * 2; col++) {
				boolean isHit = false;
				for (int[] perm : rollTable.rolls[r].permutations) {
					isHit |= perm[0] + perm[1] == col || perm[2] + perm[3] == col;
				}
				
				if (isHit) columnHits[col] += rollTable.rolls[r].frequency;
			}

		}

		combinedFrequencies = new int[numFaces * 2 + 1][numFaces * 2 + 1][numFaces * 2 + 1];
		// Same test against any of three columns for every ordered triple, so the result does not
		// depend on the order of the indices.
		for (int r = 0; r < frequencies.length; r++) {
			for (int col1 = 2; col1 <= numFaces * 2; col1++) {
				for (int col2 = 2; col2 <= numFaces * 2; col2++) {
					for (int col3 = 2; col3 <= numFaces * 2; col3++) {
						boolean isHit = false;
						for (int[] perm : rollTable.rolls[r].permutations) {
							isHit |= perm[0] + perm[1] == col1 || perm[2] + perm[3] == col1;
							isHit |= perm[0] + perm[1] == col2 || perm[2] + perm[3] == col2;
							isHit |= perm[0] + perm[1] == col3 || perm[2] + perm[3] == col3;
						}
						
						if (isHit) combinedFrequencies[col1][col2][col3] += rollTable.rolls[r].frequency;
					}
				}
			}
		}
		
		expGain = new double[numFaces * 2 + 1][numFaces * 2 + 1][numFaces * 2 + 1];
		// For each combination of three columns, the expected best gain from one roll.
		for (int col1 = 2; col1 <= numFaces * 2; col1++) {
			for (int col2 = 2; col2 <= numFaces * 2; col2++) {
				for (int col3 = 2; col3 <= numFaces * 2; col3++) {
					// Per roll only the permutation with the largest gain counts; a pair adds
					// calcGain(sum, 1) when its sum is one of the three columns, so pairs summing
					// to 7 and 7 with col1 = 7 add 7 + 7 = 14 with default weights.
					for (int r = 0; r < frequencies.length; r++) {
						double gain = 0;
						for (int[] perm : rollTable.rolls[r].permutations) {
							double pgain = 0;
							if (perm[0] + perm[1] == col1 || perm[0] + perm[1] == col2 || perm[0] + perm[1] == col3) pgain += calcGain(perm[0] + perm[1], 1);
							if (perm[2] + perm[3] == col1 || perm[2] + perm[3] == col2 || perm[2] + perm[3] == col3) pgain += calcGain(perm[2] + perm[3], 1);
							gain = Math.max(gain, pgain);
						}
						expGain[col1][col2][col3] += gain * rollTable.rolls[r].frequency;
					}
					// turn the frequency weights into probabilities.
					expGain[col1][col2][col3] /= divisor;
				}
			}
		}
		
		
		
		super.init(resolver, json);

		// Turn state starts empty: no climbers placed and all anchors and owners 0.
		climberHeights = new int[numFaces * 2 + 1];
		climberCols = new int[] { -1, -1, -1 };
		anchorHeights = new int[numPlayers + 1][numFaces * 2 + 1];
		
		columnCellMappings = new int[numFaces * 2 + 1];
		// Each column takes its height plus one cells, the extra one being the label: with default
		// heights column 2 starts at cell 0, column 3 at 4 and column 4 at 10.
		for (int count = 0, col = 2; col < columnCellMappings.length; col++) {
			columnCellMappings[col] = count;
			count += columnHeights[col] + 1;
		}
		
		// The first throw is drawn by frequency from the seeded generator, so the game starts in
		// APPLY_ROLL with a roll already made.
		Random r = new Random(seed);
		this.setLastRollIndex(FastMaths.selectRandom(r, frequencies));
		changeActionType(CSActionType.APPLY_ROLL);

	}

	@Override
	public void initHashes() {
		Random r = HashGenerator.classRng(getClass());
		// hashes[player][col] marks column ownership and phashes the mover; the last dimension of
		// the anchor and climber tables covers heights 0 to 2 * numFaces + 1.
		hashes = HashGenerator.hashArray2D(r, numPlayers + 1, numFaces * 2 + 1);
		phashes = HashGenerator.hashArray1D(r, numPlayers + 1);

		rollHashes = HashGenerator.hashArray1D(r, frequencies.length);
		phaseHashes = HashGenerator.hashArray1D(r, CSActionType.values().length);
		anchorHashes = HashGenerator.hashArray3D(r, numPlayers + 1, numFaces * 2 + 1, numFaces * 2 + 2);
		climberHashes = HashGenerator.hashArray3D(r, numPlayers + 1, numFaces * 2 + 1, numFaces * 2 + 2);
		// One key for each climber count from 0 to 3.
		climberColCountHashes = HashGenerator.hashArray1D(r, 4);
	}


	/**
	 * Lists the playable pairings of the current roll, tagged 3 for both pairs, 1 for the first
	 * only or 2 for the second only; list position is the APPLY_ROLL action index, so
	 * generateActions, applyNthAction and drawables must see the same list.
	 */
	List<LegalPermutation> legalPermutations() {
		List<LegalPermutation> perms = new ArrayList<LegalPermutation>();
		
		// Counts free slots among the second and third climbers only; as slots fill from the
		// first, it is 2 while at most one climber is placed, 1 with two and 0 with three.
		int climbersRemaining = 0;
		if (climberCols[2] == -1) climbersRemaining++;
		if (climberCols[1] == -1) climbersRemaining++;
		
		for (int pid = 0; pid < rollTable.rolls[lastRollIndex].permutations.length; pid++) {
			int[] perm = rollTable.rolls[lastRollIndex].permutations[pid];
			int sum1 = perm[0] + perm[1];
			int sum2 = perm[2] + perm[3];
			
			// A sum is playable when nobody owns its column and this turn's climber is below the
			// top.
			boolean ok1 = anchorHeights[0][sum1] == 0 && climberHeights[sum1] < columnHeights[sum1];
			boolean ok2 = anchorHeights[0][sum2] == 0 && climberHeights[sum2] < columnHeights[sum2];
			if (ok1 || ok2) {
				// A column climbed above the mover's anchor already holds one of this turn's
				// climbers, so using it takes no new slot.
				boolean old1 = ok1 && climberHeights[sum1] > anchorHeights[mover][sum1];
				boolean old2 = ok2 && climberHeights[sum2] > anchorHeights[mover][sum2];
				
				// Both pairs go together when slots allow; with one slot left and 6 and 8 both
				// new, the else branch offers 6 alone and 8 alone. applyNthAction calls increase
				// for both sums of a type 3 entry and only a real move counts.
				if (climbersRemaining > 1 || climbersRemaining == 1 && (old1  | old2) || climbersRemaining == 1 && sum1 == sum2 ||
						old1 && old2) {
					perms.add(new LegalPermutation(pid, 3, perm));
				}
				else {
					// With no slot left only columns climbed this turn can be offered.
					if (climbersRemaining == 1) {
						if (ok1) perms.add(new LegalPermutation(pid, 1, perm));
						if (ok2) perms.add(new LegalPermutation(pid, 2, perm));
					}
					else {
						if (old1) perms.add(new LegalPermutation(pid, 1, perm));
						if (old2) perms.add(new LegalPermutation(pid, 2, perm));						
					}
				}
			}
			
		}

		return perms;
	}


	@Override
	public int numActions() { 
		switch (actionType) {
		case THROW_DICE:
			return frequencies.length;
		case CHOOSE_ROLL_OR_PASS:
			return 2;
		case APPLY_ROLL:
			// An empty list still counts as one action, the bust that ends the turn.
			return Math.max(legalPermutations().size(), 1); 
			
		default:
			return super.numActions();
		}
	}


	@Override
	public void applyNthAction(int n) {
		
		try {
			// n indexes the list generateActions builds for the current phase.
			switch (actionType) {
			case THROW_DICE:
				setLastRollIndex(n);
				changeActionType(CSActionType.APPLY_ROLL); 
				break;
			case CHOOSE_ROLL_OR_PASS:
				// THROW_AGAIN returns to THROW_DICE; any other n stops.
				if (n == THROW_AGAIN) {
					changeActionType(CSActionType.THROW_DICE);
					break;
				}
			
				// saveProgress must run before advancePlayer, which replaces climberHeights with
				// the next mover's anchors.
				saveProgress(); 
				advancePlayer(); 
				break;
			case APPLY_ROLL:
				List<LegalPermutation> perms = legalPermutations();
				// No playable pairing is a bust: advancePlayer drops the climbs without saving
				// them.
				if (perms.size() == 0) {
					advancePlayer();
					break;
				}
				boolean isBust = true;
				int[] roll = perms.get(n).dice;
				int type = perms.get(n).type;
				// Type 2 skips the first pair and type 1 the second; type 3 plays both.
				if (type != 2) {
					int sum1 = roll[0] + roll[1];
					if (increase(sum1)) isBust = false;
				}
				if (type != 1) {
					int sum1 = roll[2] + roll[3];
					if (increase(sum1)) isBust = false;
				}
				// If neither pair moved a climber the turn ends as a bust.
				if (isBust) advancePlayer();
				else changeActionType(CSActionType.CHOOSE_ROLL_OR_PASS);
				break;
				
			default:
				break;
			}
			
			// The cached action list belongs to the old state, so it is cleared after every move.
			histCount++;
			actions.clear();
			actionHashes = null;
		}
		catch (Exception e) {
			// A failing move prints the state and sets winner to -4 instead of throwing.
			System.out.println(stateDebug());
			
			e.printStackTrace();
			winner = -4;
		}
		
	}
	
	
	private void setLastRollIndex(int newIndex) {
		// Swaps the old roll's key for the new one in hash.
		if (lastRollIndex >= 0) hash ^= rollHashes[lastRollIndex];
		lastRollIndex = newIndex;
		if (lastRollIndex >= 0) hash ^= rollHashes[lastRollIndex];
	}
	
	private void changeActionType(CSActionType type) {
		// The null check covers the first call from init, before any phase is set.
		if (actionType != null) hash ^= phaseHashes[actionType.ordinal()];
		actionType = type;
		hash ^= phaseHashes[type.ordinal()];
	}

	private void saveProgress() {
		// Writes the mover's climbs into their anchors, gives the mover a column once its anchor
		// reaches the top, and makes the mover winner on three owned columns.
		int winningColumns = 0;
		for (int c = 2; c < climberHeights.length; c++) {
			
			// Owned columns are skipped; each anchor change swaps the old and new height keys in
			// hash.
			if (anchorHeights[0][c] == 0 && climberHeights[c] != anchorHeights[mover][c]) {
				hash ^= anchorHashes[mover][c][anchorHeights[mover][c]];
				anchorHeights[mover][c] = climberHeights[c];
				hash ^= anchorHashes[mover][c][anchorHeights[mover][c]];
				
				if (anchorHeights[mover][c] >= columnHeights[c]) {
					// Taking a column resets every other player's anchor on it to 0, with their
					// keys swapped likewise.
					anchorHeights[0][c] = mover;
					hash ^= hashes[mover][c];
					for (int p = 1; p <= numPlayers; p++) {
						if (p == mover) continue;
						hash ^= anchorHashes[p][c][anchorHeights[p][c]];
						anchorHeights[p][c] = 0;
						hash ^= anchorHashes[p][c][0];
					}
				}
			}
			
			// Counts columns the mover owns from earlier turns too, so the win test is on the
			// total.
			if (anchorHeights[0][c] == mover) winningColumns++;
			
		}
		
		if (winningColumns >= 3) winner = mover;
	}
	

	// Places a climber on the column if needed and moves it up one step.
	// Returns true if the climber moved.
	private boolean increase(int sum) {
		
		// Owned columns get no climber.
		if (anchorHeights[0][sum] > 0) return false;
		
		int col = 0;
		// Steps past slots holding other columns to the first one free or already on this sum; col
		// reaches 3 when all are taken. Slots {5, 8, -1} stop at slot 1 for sum 8 and at slot 2
		// for sum 9.
		if (climberCols[col] >= 0 && climberCols[col] != sum) col++;
		if (climberCols[col] >= 0 && climberCols[col] != sum) col++;
		if (climberCols[col] >= 0 && climberCols[col] != sum) col++;
		if (col >= climberCols.length) return false;
		
		// Increase the number of climbers if needed.
		if (climberCols[col] == -1) {
			// A new climber moves the count key from col to col + 1 climbers.
			hash ^= climberColCountHashes[col];
			hash ^= climberColCountHashes[col+1];
		}
		
		climberCols[col] = sum;
		
		// A climber at the top stays there and the call returns false.
		if (climberHeights[sum] < columnHeights[sum]) {
			hash ^= climberHashes[mover][sum][climberHeights[sum]];
			climberHeights[sum]++;
			hash ^= climberHashes[mover][sum][climberHeights[sum]];
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public void applyActionOrIndex(int n, ActionInstance action) {
		applyNthAction(n);
	}

	@Override
	public List<ActionInstance> generateActions() {
		if (actions.size() > 0) return actions;
		
		switch (actionType) {
		case THROW_DICE:
			for (int i = 0; i < rollTable.rolls.length; i++) {
				actions.add(new RollPossibility(i));
			}
			break;
		case CHOOSE_ROLL_OR_PASS:
			actions.add(new RollAgain());
			actions.add(new Stop());
			break;
		case APPLY_ROLL:
			for (int i = 0; i < legalPermutations().size(); i++) {
				actions.add(new ApplyRollAction(i));
			}
			
			if (actions.isEmpty()) actions.add(new Bust());
			break;
			
		default:
			break;
		}
		
		return actions;
	}


	@Override
	public void advancePlayer() {
		// Ends the turn, by stopping or by a bust; the next phase is a throw.
		changeActionType(CSActionType.THROW_DICE);
		// Get rid of all the temporary marks.
		for (int c = 2; c < climberHeights.length; c++) {
			// Climber keys are removed before super.advancePlayer and re-added after it under the
			// then-current mover.
			hash ^= climberHashes[mover][c][climberHeights[c]];
		}
		
		// Counts placed climbers to remove the matching count key.
		int ccount = 0;
		if (climberCols[0] >= 0) ccount++;
		if (climberCols[1] >= 0) ccount++;
		if (climberCols[2] >= 0) ccount++;
		hash ^= climberColCountHashes[ccount];
		
		hash ^= phashes[mover];
		super.advancePlayer();
		hash ^= phashes[mover];
		
		// The new turn starts from the mover's saved anchors.
		climberHeights = anchorHeights[mover].clone();
		
		for (int c = 2; c < climberHeights.length; c++) {
			hash ^= climberHashes[mover][c][climberHeights[c]];
		}
		
		climberCols = new int[] { -1, -1, -1 };
		hash ^= climberColCountHashes[0];
	}



	@Override
	public double[] randomActionWeights() {
		// Chance weights of the THROW_DICE actions, in roll-table order.
		return frequencies;
	}


	@Override
	public TurnType getTurnType() {
		// Only the throw is a chance node; pairing and stopping are choices.
		switch (actionType) {
		case THROW_DICE:
			return TurnType.RANDOM;
			
		default:
			return TurnType.CHOICE;			
		}
	}


	  
	@Override
	public String getTurnTypeDescription() { 
		switch (actionType) {
		case THROW_DICE:
			return "Throw the dice"; 
		case APPLY_ROLL:
			return "Choose your numbers";
		default:
			return "Stop or Roll Again?";
		}
	}
	
	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);

		// With winner set, every anchor is drawn and non-winners get the "x" suffix; climbers and
		// phase controls are left off.
		if (winner != 0) {
			for (int count = 2; count <= numFaces * 2; count++) {
				int cell = cellForColumn(count);
				results.add(new DrawableItem(cell, "" + count));
			}
			for (int who = 1; who <= numPlayers; who++) {
				for (int count = 2; count <= numFaces * 2; count++) {
					if (anchorHeights[who][count] > 0) {
						int cell = cellForColumn(count);
		 
						results.add(new DrawableItem(cell + anchorHeights[who][count], AnchorSkin.key(who) + (who != winner ? "x" : "")));
						
					}
				}
			}
			return results;
		}
		
		for (int count = 2; count <= numFaces * 2; count++) {
			int cell = cellForColumn(count);
			results.add(new DrawableItem(cell, "" + count));
		}
		
		for (int who = 1; who <= numPlayers; who++) {
			for (int count = 2; count <= numFaces * 2; count++) {
				if (anchorHeights[who][count] > 0) {
					int cell = cellForColumn(count);
	 
					// Anchors of players other than the mover get the "x" suffix.
					results.add(new DrawableItem(cell + anchorHeights[who][count], AnchorSkin.key(who) + (who != mover ? "x" : "")));
				}
			}
		}
		
		for (int col : climberCols) {
			// Free slots hold -1 and are skipped.
			if (col <= 0) continue;
			int cell = cellForColumn(col);
			results.add(new DrawableItem(cell + climberHeights[col], ClimberSkin.key(mover)));
		}
		
		switch (actionType) {
		case CHOOSE_ROLL_OR_PASS:
			int cell = topology.descriptionToCell("stop/3").cellId;
			
			 
			results.add(new DrawableItem(cell, "Stop!"));
			
			cell = topology.descriptionToCell("roll/3").cellId;
			results.add(new DrawableItem(cell, "Roll Again"));
			break;
		case APPLY_ROLL:
			// Pairings go at cells "permN/d", N from 1 and d from 1 to 4; dice a type 1 or 2
			// pairing leaves unused get the "x" suffix.
			int count = 1;
			for (LegalPermutation perm : legalPermutations()) {
				int[] dice = perm.dice;
				for (int d = 0; d < dice.length; d++) {
					cell = topology.descriptionToCell("perm" + count + "/" + (d+1)).cellId;
					boolean disabled = perm.type == 1 && d > 1 || perm.type == 2 && d < 2; 
					results.add(new DrawableItem(cell, DSixSkin.key(dice[d], 0) + (disabled ? "x" : "")));
				}
				count++;
			}
			// count still 1 means no playable pairing, so every permutation is drawn greyed beside
			// "Bust!".
			if (count == 1) {
				int scell = topology.descriptionToCell("stop/3").cellId;
				results.add(new DrawableItem(scell, "Bust!"));

				for (int[] dice : rollTable.rolls[lastRollIndex].permutations) {
					for (int d = 0; d < dice.length; d++) {
						cell = topology.descriptionToCell("perm" + count + "/" + (d+1)).cellId;
						results.add(new DrawableItem(cell, DSixSkin.key(dice[d], 0) + "x"));
					}
					count++;
				}
					
			}
			break;
			
		}
		
		return results;
	}


	@Override
	public int[] getOwnedPieceCounts() {
		// Counts per player the columns with a nonzero anchor, plus the mover's placed climbers.
		int[] totals = new int[numPlayers + 1];
		
		for (int who = 1; who <= numPlayers; who++) {
			for (int count = 2; count <= numFaces * 2; count++) {
				if (anchorHeights[who][count] > 0) {
					totals[who]++;
				}
			}
		}
	
		for (int count : climberCols) {
			if (count <= 0) continue;
			totals[mover]++;
		}
		return totals;
	}

	
	@Override
	public List<Skin> skins() {
		List<Skin> results = super.skins();
		results.add(new DSixSkin());
		results.add(new AnchorSkin());
		results.add(new ClimberSkin());
		results.add(new NumberSkin());
		results.add(new TextSkin());
		return results;
	}



	@Override
	public void applyAction(ActionInstance ai) {
		// Only index moves work; applyActionOrIndex routes to applyNthAction.
		throw new UnsupportedOperationException("Use numerical indices instead.  Sorry.");
	}



	public int cellForColumn(int col) {
		return columnCellMappings[col];
	}



	@Override
	public String getPlayerName(int playerId) {
		// Index 0 is unused, so up to four players have names.
		String[] names = { null, "Green", "Red", "Blue", "Yellow" };
		return names[playerId];
	}



	@Override
	public String stateDescription() {
		if (isTerminal()) return super.stateDescription();
		
		switch (actionType) {
		case THROW_DICE:
			return getPlayerName(mover) + " to throw the dice.";
		case CHOOSE_ROLL_OR_PASS:
			StringBuilder sb = new StringBuilder();
			// how much could columns with no free climbers lose?
			// what is our probability of not busting?
			double divisor = numFaces * numFaces * numFaces * numFaces;
			int count = 0;
			double whatWeHave = 0;		
			boolean topOfColumn = false;
			// Slots fill from the first, so the loop stops at the first free slot.
			for (int col : climberCols) {
				if (col < 2) break;

				int highest = 0;
				for (int who = 1; ignoreUnderdogThreshold > 0 && who <= numPlayers; who++) {
					highest = Math.max(highest, anchorHeights[who][col]);
				}
				
				count++;
				// An underdog column counts as a placed climber but adds nothing to what is at
				// stake.
				if (ignoreUnderdogThreshold > 0 && climberHeights[col] < highest - ignoreUnderdogThreshold) continue;
				// whatWeHave is the calcGain value of this turn's climbs, all lost on a bust.
				whatWeHave += calcGain(col, climberHeights[col] - anchorHeights[mover][col]);
				topOfColumn |= climberHeights[col] == columnHeights[col];
			}
			// The advice uses the same tests as shouldStop.
			if (count < 3) sb.append("Fewer than three climbers.  Roll again.");
			else if (topOfColumn) sb.append("Top of column.  Stop.");
			else {
				// 1 - p is the bust chance; whatWeHave 50, p 0.9 and hopeToGain 10 at multiplier 1
				// give 10 - 5 = 5, so roll again.
				double hopeToGain = expGain[climberCols[0]][climberCols[1]][climberCols[2]];
				double p = combinedFrequencies[climberCols[0]][climberCols[1]][climberCols[2]] / divisor;

				sb.append("Hope to gain: " + Definitions.twodp.format(hopeToGain) + " expect to lose " + 
						Definitions.twodp.format(whatWeHave * (1-p)) + " (" + Definitions.twodp.format(whatWeHave) + " @ " 
						+  Definitions.twodp.format(100 * (1 - p)) + " %. ");
				
				double gainMult = calcGainMultiplier();
				if (gainMult < 1) sb.append("\nWinning. Caution factor = " + Definitions.twodp.format(gainMult));
				if (gainMult > 1) sb.append("\nLosing. Risk factor = " + Definitions.twodp.format(gainMult));
				
				if (gainMult * hopeToGain - (whatWeHave * (1 - p)) > 0) sb.append("\nRoll again.");
				else sb.append("\nStop.");
			}
			
			return getPlayerName(mover) + " to Stop or Roll Again.\n" + sb.toString();
		case APPLY_ROLL:
			return getPlayerName(mover) + " to choose column(s).";
		default:
			return super.stateDescription();
		}
	}



	double calcGainMultiplier() {
		// Returns above 1 when opponents lead, for more risk, and below 1 when the mover leads.
		if (minGainMult == maxGainMult) return maxGainMult;
		
		double us = 0, them = 0;
		
		for (int col = 2; col <= numFaces * 2; col++) {
			// On open columns the mover counts their own anchor value and opponents only their
			// best one.
			if (anchorHeights[0][col] == mover) us += fullColumnWeight;
			else if (anchorHeights[0][col] > 0) them += fullColumnWeight;
			else {
				// Contested column...
				double m = 0;
				for (int pl = 1; pl <= numPlayers; pl++) {
					if (pl == mover) us += calcGain(col, anchorHeights[pl][col]); 
					else m = Math.max(m, calcGain(col, anchorHeights[pl][col]));
				}
				them += m;
			}
		}
		
		// Turn the score difference into a multiplier around 1, clamped to [minGainMult, maxGainMult].
		double gainMult = 1 + (((them - us) / maxAnchorColumnWeight) / 2);
		// With weight 100, them - us = 30 gives 1.15, and -100 gives 0.5, clamped to 0.8.
		gainMult = Math.max(minGainMult, gainMult);
		gainMult = Math.min(maxGainMult, gainMult);
		
		return gainMult;
	}

	// Heuristic estimate of the position, including the gain from one more roll of the dice.
	@Override
	public int[] calcHeuristics() {
		double divisor = numFaces * numFaces * numFaces * numFaces;

		int[] scores = new int[numPlayers + 1];
		int toLose = 0;
		double deadColumnFreqs = 1;
		double liveColumnFreqs = 1;
		boolean hasFreeClimbers = climberCols[2] == -1;
		boolean hasEven = false;
		boolean hi = false, lo = false;
		
		for (int col = 2; col <= 2 * numFaces; col++) {
			// Open columns score anchors by calcGain; owned columns give the owner
			// fullColumnWeight * 100.
			if (anchorHeights[0][col] <= 0) {
				
				int highest = 0;
				for (int who = 1; ignoreUnderdogThreshold > 0 && who <= numPlayers; who++) {
					highest = Math.max(highest, anchorHeights[who][col]);
				}
				
				for (int who = 1; who <= numPlayers; who++) {
					// Ignore this column if we're more than the threshold behind someone.
					if (ignoreUnderdogThreshold > 0 && anchorHeights[who][col] < highest - ignoreUnderdogThreshold) continue;
					
					scores[who] += calcGain(col, anchorHeights[who][col]);
					if (who == mover) {
						// won't change unless it's mover.
						scores[who] += calcGain(col, climberHeights[col] - anchorHeights[who][col]);
					}
				}
				
				// toLose counts raw steps climbed this turn, not their calcGain value.
				toLose += climberHeights[col] - anchorHeights[mover][col];
				if (anchorHeights[0][col] > 0)  {
					deadColumnFreqs *= 1.0 - columnHits[col] / divisor;
				}
				else if (climberHeights[col] > anchorHeights[mover][col]) {
					liveColumnFreqs *= 1.0 - columnHits[col] / divisor;
					hasEven |= (col & 1) == 0;
					lo |= col < 7;
					hi |= col > 7;
				}
			}
			else scores[anchorHeights[0][col]] += fullColumnWeight * 100;
		}

		// Lower the hit chance when the live columns have no even, low or high column.
		double hitChance = 1;
		// A turn climbing only column 9 has no even and no low column, giving 0.9375 × 0.9375.
		if (!hasEven) hitChance *= 0.9375;
		if (!lo) hitChance *= 0.9375;
		if (!hi) hitChance *= 0.9375;
		
		// With all slots taken and isExact, the exact table value replaces the product; otherwise
		// 1 minus the product of miss chances scales it.
		if (hasFreeClimbers) hitChance *= deadColumnFreqs;
		else if (isExact) hitChance = combinedFrequencies[climberCols[0]][climberCols[1]][climberCols[2]] / divisor;
		else hitChance *= 1 - liveColumnFreqs; // improper probability but for heuristic.
		
		// gain = hopeToGain - hopeToLose
		double gain = isExact && !hasFreeClimbers ?
				expGain[climberCols[0]][climberCols[1]][climberCols[2]] - (toLose * (1 - hitChance)) :
				((stepsPerMove / 10.0) * hitChance) - (toLose * (1-hitChance));

		// With defaults, hitChance 0.8 and toLose 3 give 2.0 × 0.8 - 3 × 0.2 = 1.0, adding 1.0 ×
		// 10 × 100 = 1000 besides moverBonus.
		scores[mover] += moverBonus;
		scores[mover] += (int)(gain * gainMultiplier * 100);
		
		
		return scores;
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		switch (actionType) {
		case THROW_DICE:
			return tableOrder.clone();
		case CHOOSE_ROLL_OR_PASS:
			// Index 1 is Stop; with isForcedStop nothing else is offered when shouldStop holds.
			if (isForcedStop && shouldStop()) return new int[] { 1 };
			
			// Otherwise THROW_AGAIN comes first, then STOP_NOW.
			int[] order = new int[2];
			order[1] = 1;
			return order;
		case APPLY_ROLL:
			int count = Math.max(legalPermutations().size(), 1);
			// Pairings are tried in random order; the count includes the bust action when the list
			// is empty.
			return FastMaths.randomPermutation(ThreadLocalRandom.current(), count);
		default:
				
		}
		return null;
	}
	
	private double calcGain(int col, int count) {
		// The per-step value uses integer division: with default weights column 7 (height 13)
		// gives 100 / 13 = 7 and column 2 (height 3) gives 33.
		return count * (this.maxAnchorColumnWeight / columnHeights[col]);
	}


	private boolean shouldStop() {
		// how much could columns with no free climbers lose?
		// what is our probability of not busting?
		double divisor = numFaces * numFaces * numFaces * numFaces;
		int count = 0;
		double whatWeHave = 0;		
		boolean topOfColumn = false;
		// Totals the value of this turn's climbs as stateDescription does.
		for (int col : climberCols) {
			if (col < 2) break;

			int highest = 0;
			for (int who = 1; ignoreUnderdogThreshold > 0 && who <= numPlayers; who++) {
				highest = Math.max(highest, anchorHeights[who][col]);
			}
			
			count++;
			if (ignoreUnderdogThreshold > 0 && climberHeights[col] < highest - ignoreUnderdogThreshold) continue;
			whatWeHave += calcGain(col, climberHeights[col] - anchorHeights[mover][col]);
			topOfColumn |= climberHeights[col] == columnHeights[col];
		}
		
		double gainMult = calcGainMultiplier();
		// Fewer than three climbers never stops, and a climber at a column top always does.
		if (count < 3) return false;
		else if (topOfColumn) return true;
		
		double hopeToGain = expGain[climberCols[0]][climberCols[1]][climberCols[2]];
		double p = combinedFrequencies[climberCols[0]][climberCols[1]][climberCols[2]] / divisor;

		// Stops only when the weighted expected gain is below the expected loss; a tie keeps
		// rolling.
		if (gainMult * hopeToGain - (whatWeHave * (1 - p)) < 0) return true;
		
		return false;
	}

}
