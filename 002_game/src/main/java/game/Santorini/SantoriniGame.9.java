package game.Santorini;

import aiai.core.action.ActionInstance;
import aiai.core.domain.TurnType;
import aiai.core.utility.HashGenerator;
import game.Santorini.actions.KhioneFreeze;
import game.Santorini.state.SantoriniState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class SantoriniGame extends SantoriniBaseGame {
	/**
	 * Decoded by height, owner, pieceIdx and flags; value builds a cell from the four parts.
	 */
	protected int [] board;	// cell contents: height in bits 0-2, owner in bits 3-5, piece index in bits 6-8, flags above
	int [][] pieces;		// player, worker -> cell index (-1 if none)
	int last;				// position of the last worker used (-1 for none yet)
	int completeTowerCount;	// # complete towers

	int [] playerStateFlags;	// per-player state bits; index 0 holds shared state
	int [][] extendedPlayerState;	// depends on power(s)

	SantoriniPowers [] powers;
	SantoriniPowers [] originalPowers;	// powers before any Circe swap
	SantoriniState state;
	int workerOutOfPosition;	// nonzero means a worker ended the turn out of position, which loses
	public int turnNumber;	// turns played
	public int turnNotes;	// bits noting what happened this turn; cleared each turn unless bit 0x4 is set

	SantoriniHeuristics heuristics;
	long [][] mhashes;	// player -> cell index -> hash
	long [][] shashes;	// player -> state
	long [][] thashes;	// token / power marker -> cell index -> hash
	long [][] fhashes;	// player -> flag value -> hash
	long [] lhashes;	// last+1 -> hash
	private static volatile int[] $SWITCH_TABLE$game$Santorini$SantoriniPowers;
	private static volatile int[] $SWITCH_TABLE$game$Santorini$state$SantoriniState;
	private static volatile int[] $SWITCH_TABLE$game$Santorini$SantoriniOracle$OracleResult;

	@Override
	public void applyAction(ActionInstance ai) {
		applyOneAction(ai);
		postActionCleanup();
	}

	void postActionCleanup() {
		SantoriniPowers power = powers[mover];
		if (state == SantoriniState.END_OF_TURN)
			power.endOfTurn(this, mover);
		if (state == SantoriniState.GERAS_SKIP_TURN)
			state = SantoriniState.END_OF_TURN;
		advance: {
			switch ($SWITCH_TABLE$game$Santorini$state$SantoriniState()[state.ordinal()]) {
			case 15:
				// A worker left out of position or a failed Adonis requirement loses the game at
				// the end of the turn instead of passing it.
				if (workerOutOfPosition == 0 && !failedAdonis(mover)) {
					playerStateFlags[mover] &= ~0x200000;
					if (winner >= 1)
						return;
					// Shared bit 0x200 with a 1 in the Chaos player's first extended slot sends
					// play to a Chaos draw before the turn passes.
					if ((playerStateFlags[0] & 0x200) != 0 && extendedPlayerState[findChaos()][0] == 1) {
						state = SantoriniState.CHAOS_DRAW;
						return;
					}
					break;
				}
				lose(mover);
				return;
			case 26:
				switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
				case 58:
					last = -1;
					break;
				case 60:
					last = otherWorker(mover, last);
					break;
				default:
					break;
				}
				if ((playerStateFlags[0] & 0x200) != 0 && extendedPlayerState[findChaos()][0] == 1) {
					state = SantoriniState.CHAOS_DRAW_EXTRA_TURN;
					return;
				}
				// fall through
			case 59:
				state = powers[mover] == SantoriniPowers.DIONYSUS ? SantoriniState.DIONYSUS_EXTRA_TURN
						: SantoriniState.START_OF_TURN;
				turnNumber++;
				if ((turnNotes & 4) == 0)
					turnNotes = 0;
				break advance;
			case 58:
				break;
			default:
				break advance;
			}
			// hand the turn to the next player
			last = -1;
			state = state.advanceState();
			advancePlayer();
			power = powers[mover];
			turnNumber++;
			if ((turnNotes & 4) == 0)
				turnNotes = 0;
		}
		if (state == SantoriniState.NEXT_SETUP) {
			// The low three bits of the shared flags count the setup rounds still to run; the XOR
			// swaps old for left without touching the bits above.
			int old = (playerStateFlags[0] & 7) >> 0;
			int left = old - 1;
			if (left == 0)
				state = pieces[1][0] == -1 ? SantoriniState.ADD_BUILDER : SantoriniState.START_OF_TURN;
			else
				state = SantoriniState.SETUP;
			playerStateFlags[0] ^= (old ^ left) << 0;
			turnNumber++;
			if ((turnNotes & 4) == 0)
				turnNotes = 0;
			advancePlayer();
			power = powers[mover];
		}
		if (state == SantoriniState.PRE_SETUP) {
			boolean early = pieces[1][0] == -1;
			// Bit 8192 of a power's flags asks for setup before workers are placed, bit 8 for
			// setup after; any such power makes every player take one setup round.
			int f = early ? 8192 : 8;
			int left = 0;
			for (int p = 1; p <= numPlayers; p++)
				if ((powers[p].powerFlags & f) != 0)
					left = numPlayers;
			playerStateFlags[0] |= left << 0;
			state = left > 0 ? SantoriniState.SETUP : early ? SantoriniState.ADD_BUILDER : SantoriniState.START_OF_TURN;
		}
		if (state == SantoriniState.START_OF_TURN || state == SantoriniState.DIONYSUS_EXTRA_TURN) {
			int other = 3 - mover;
			// Circe never takes the power when it is held as plain MAN against Nyx.
			if (originalPowers[mover] == SantoriniPowers.CIRCE && !(power == SantoriniPowers.MAN && powers[other] == SantoriniPowers.NYX)) {
				// Circe takes the opponent's power while the opponent's workers stand next to each other
				if (pieces[other][0] != -1 && pieces[other][1] != -1
						&& SantoriniConstants.isAdjacent[pieces[other][0]][pieces[other][1]]) {
					if (power != SantoriniPowers.CIRCE) {
						powers[other] = power;
						power = powers[mover] = SantoriniPowers.CIRCE;
						circeChangeOwner(mover, other);
						// A Dionysus extra turn clears the last worker once Circe takes a power,
						// since the taken power's workers differ.
						if (state == SantoriniState.DIONYSUS_EXTRA_TURN)
							last = -1;
					}
				} else if (power == SantoriniPowers.CIRCE) {
					power = powers[mover] = powers[other];
					powers[other] = SantoriniPowers.MAN;
					circeChangeOwner(other, mover);
				}
			}
		}
		if (state == SantoriniState.START_OF_TURN) {
			switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[power.ordinal()]) {
			case 123: {
				int [] eps = extendedPlayerState[mover];
				// An even count of complete towers restores the opponents' saved powers; an odd
				// count saves them in this player's extended state and strips them, so each new
				// tower flips between the two.
				if ((completeTowerCount & 1) == 0) {
					// restore the saved opponent powers and shared flags
					if (eps != null) {
						for (int p = 1; p <= numPlayers; p++)
							if (p != mover) {
								powers[p] = SantoriniPowers.VALUES[eps[p]];
								for (int p2 = 1; p2 <= numPlayers; p2++)
									if (p2 != p)
										playerStateFlags[p2] |= ~0x301f & powers[p].flags;
							}
						playerStateFlags[0] = eps[0];
						extendedPlayerState[mover] = null;
					}
				} else {
					// save the opponent powers and shared flags, then strip the opponents' powers
					if (eps == null) {
						if ((playerStateFlags[0] & 0x1000) != 0)
							extendedPlayerState[3 - mover] = new int [] {-1, -1};
						eps = extendedPlayerState[mover] = new int[numPlayers + 1];
						eps[0] = playerStateFlags[0];
						// While opponents are stripped the shared flags are replaced by this fixed
						// value; the saved copy in slot 0 is put back on restore.
						playerStateFlags[0] = 1088;
						for (int p = 1; p <= numPlayers; p++) {
							if (p != mover) {
								eps[p] = powers[p].ordinal();
								powers[p] = SantoriniPowers.MAN;
							}
							// Only the 0x301f bits of each player's flags survive the strip, the
							// mover included.
							playerStateFlags[p] &= 0x301f;
						}
					}
				}
				break;
			}
			case 137:
				if ((playerStateFlags[mover] & 0x1f) != 0) {
					playerStateFlags[mover] &= ~0x1f;
					playerStateFlags[0] &= ~0x800;
				}
				break;
			default:
				break;
			}
			if ((playerStateFlags[mover] & 0x20) != 0)
				switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
				case 105:
				case 106:
					break;
				default:
					for (int p = 1; p <= numPlayers; p++)
						if (p != mover && powers[p] == SantoriniPowers.APHRODITE) {
							playerStateFlags[p] &= ~0x1f;
							playerStateFlags[p] |= bitmaskNextToAphrodite(mover);
						}
					break;
				}
			if ((playerStateFlags[mover] & 0x200) != 0) {
				// the single highest worker, or -1 on a tie
				int highest = -1;
				int maxHeight = -1;
				for (int i = 0; i < pieces[mover].length; i++) {
					int pc = pieces[mover][i];
					if (pc == -1)
						continue;
					int h = height(board[pc]);
					if (h > maxHeight) {
						maxHeight = h;
						highest = i;
					} else if (h == maxHeight)
						highest = -1;
				}
				for (int p = 1; p <= numPlayers; p++)
					if (p != mover && powers[p] == SantoriniPowers.HYPNUS) {
						playerStateFlags[p] &= ~0x1f;
						if (highest != -1)
							playerStateFlags[p] |= (1 << highest);
					}
			}
			if ((playerStateFlags[mover] & 0x80000) != 0)
				for (int p = 1; p <= numPlayers; p++)
					if (p != mover && powers[p] == SantoriniPowers.DEIMOS && (playerStateFlags[p] & 0x1f) != 31) {
						// Low bit 1 of the Deimos flags picks the worker moved last, so the other
						// index is the unmoved one.
						int unmoved = pieces[p][1 - (playerStateFlags[p] & 1)];
						int neighbours = 0;
						int stuck = 0;
						if (unmoved != -1)
							for (int i = 0; i < pieces[mover].length; i++) {
								int pc = pieces[mover][i];
								if (pc != -1 && SantoriniConstants.isAdjacent[unmoved][pc]) {
									neighbours++;
									stuck = i;
								}
							}
						playerStateFlags[p] &= ~0x1e;
						// Bits 1 to 4 record which mover worker is stuck, only when exactly one of
						// them stands next to the unmoved worker.
						if (neighbours == 1) {
							playerStateFlags[p] |= (1 << stuck + 1);
						}
					}
			state = power.startState(this, mover);
			// Philotes, or Circe holding Philotes's power, with saved extended state starts the
			// turn on the card step instead of the power's start state.
			if ((originalPowers[mover] == SantoriniPowers.PHILOTES && extendedPlayerState[mover] != null)
					|| (originalPowers[mover] == SantoriniPowers.CIRCE && originalPowers[3 - mover] == SantoriniPowers.PHILOTES && extendedPlayerState[mover] != null)) {
				state = SantoriniState.PHILOTES_CARDS;
				powers[mover] = SantoriniPowers.PHILOTES;
			}
			runAdonisOracle(mover);
		}
	}

	private void runAdonisOracle(int player) {
		if ((playerStateFlags[player] & 0x200000) != 0) {
			// Icarus Unlimited runs the Adonis check only on the move-builder step.
			if (powers[player] == SantoriniPowers.ICARUS_UNLIMITED && state != SantoriniState.MOVE_BUILDER)
				return;
			AdonisOracle oracle = new AdonisOracle(this, player);
			switch ($SWITCH_TABLE$game$Santorini$SantoriniOracle$OracleResult()[oracle.runOracle().ordinal()]) {
			case 1:
				break;
			case 2:
				// Sets 0x80 on the opponent's first extended value in a fresh one-element array.
				extendedPlayerState[3 - player] = new int [] { 0x80 | extendedPlayerState[3 - player][0] };
				break;
			default:
				// Any other oracle result clears the Adonis bit, so the check does not run again.
				playerStateFlags[player] ^= 0x200000;
				break;
			}
		}
	}

	@Override
	public SantoriniGame deepCopy() {
		return new SantoriniGame(this);
	}

	public String workerTraits(int p) {
		if (p == -1)
			return "";
		int f = flags(board[p]);
		if ((f & (0x40|0x80|0x400|0x10)) == 0)
			return "";
		List<String> ts = new ArrayList<>();
		if ((f & 0x40) != 0) ts.add("Mad");
		if ((f & 0x80) != 0) ts.add("Tragic");
		if ((f & 0x400) != 0) ts.add("Frozen");
		if ((f & 0x10) != 0) ts.add("Female");
		return String.join(",", ts);
	}
	
	public String cellTokens(int p) {
		int cf = flags(board[p]);
		// Bits 0x100 and 0x200 mark maze direction; bits 0-1 name a token owner and bits 2-3 pick
		// that owner's block style.
		if ((cf & (0x300|0xf)) == 0)
			return "";
		List<String> ts = new ArrayList<>();
		if ((cf & 0x100) != 0)
			ts.add("Maze=Ortho");
		else if ((cf & 0x200) != 0)
			ts.add("Maze=Diag");
		
		int tb = (cf & 3);
		if (tb != 0)
			ts.add("" + tb + "=" + powers[tb].styleOwnedBlocks()[(cf & 0xc) >> 2]);
		return String.join(",", ts);
	}

	final static int height(int n) {
		return n & 7;
	}
	final static int owner(int n) {
		return (n >>> 3) & 7;
	}
	final static int pieceIdx(int n) {
		return (n >>> 6) & 7;
	}
	final static int flags(int n) {
		return (n >>> 9);
	}
	final static int value(int flags, int pidx, int owner, int height) {
		return (flags << 9) | (pidx << 6) | (owner << 3) | height;
	}
	
	@Override
	public void initHashes() {
		Random r = HashGenerator.classRng(getClass());
		int numCells = topology.cellCount();
		// Tables are rebuilt only when absent or sized for another board or player count, so
		// copies keep shared values.
		if (hashes == null || hashes.length != 8 || hashes[0].length != numCells)
			hashes = HashGenerator.hashArray2D(r, 8, numCells);
		if (phashes == null || phashes.length != numPlayers + 1)
			phashes = HashGenerator.hashArray1D(r, 1 + numPlayers);	// +1 because we start at 1
		if (mhashes == null || mhashes.length != numPlayers + 1 || mhashes[0].length != numCells)
			mhashes = HashGenerator.hashArray2D(r, numPlayers + 1, numCells);
		if (shashes == null || shashes.length != numPlayers + 1 || shashes[0].length != 5)
			shashes = HashGenerator.hashArray2D(r, numPlayers + 1, 5);
		if (thashes == null || thashes.length != 12 || thashes[0].length != numCells)
			thashes = HashGenerator.hashArray2D(r, 12, numCells);
		if (fhashes == null || fhashes.length != numPlayers + 1 || fhashes[0].length != 32)
			fhashes = HashGenerator.hashArray2D(r, numPlayers + 1, 32);
		if (lhashes == null || lhashes.length != numCells + 1)
			lhashes = HashGenerator.hashArray1D(r, numCells + 1);
	}
	
	long hashForPlaceBuilder(int newCell, boolean playerChange) {
		long h = mhashes[mover][newCell];
		if (playerChange)
			h ^= playerChangeHash();
		else
			h ^= lhashes[last + 1] ^ lhashes[newCell + 1];
		return h;
	}
	
	long hashForBuild(int cell, int h, int pc, long mod, boolean playerChange) {
		int g = board[cell];
		int ogh = height(g);
		int f = flags(g) & 0xf;
		long hash = mod;
		hash ^= hashes[ogh][cell];
		hash ^= hashes[h][cell];
		int newLast = last;
		if (pc != -1) {
			if (powers[mover] == SantoriniPowers.HERMES)
				hash ^= thashes[mover][2];
			newLast = pc;
		}
		if (playerChange)
			hash ^= playerChangeHash();
		else
			hash ^= lhashes[last + 1] ^ lhashes[newLast + 1];
		if (f != 0)
			hash ^= thashes[f][cell];
		// Height 7 with shared bit 0x2000 changes each Lotophagi player's flag state as well.
		if (h == 7 && (playerStateFlags[0] & 0x2000) != 0)
			for (int p = 1; p <= numPlayers; p++)
				if (powers[p] == SantoriniPowers.LOTOPHAGI) {
					hash ^= fhashes[p][playerStateFlags[p] & 0x1f];
					hash ^= fhashes[p][cell];
				}
		return hash;
	}
	
	long hashForRemove(int cell, boolean playerChange) {
		int og = board[cell];
		int oh = height(og);
		// XOR with the old height removes it and XOR with the lower height adds it; a cell at
		// height 0 would index -1.
		long hash = hashes[oh    ][cell];	// subtract
		hash ^= hashes[oh - 1][cell];	// add
		if (playerChange)
			hash ^= playerChangeHash();
		return hash;
	}
	
	long hashForStep(int from, int to, boolean forced, boolean playerChange) {
		int og = board[from];
		long hash = mhashes[mover][from];	// subtract
		hash ^= mhashes[mover][to];	// add
		if (playerChange)
			hash ^= playerChangeHash();
		else if (!forced)
			hash ^= lhashes[last + 1] ^ lhashes[to + 1];
		switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
		case 25:
		case 84:
			if (forced)
				break;
			hash ^= fhashes[mover][playerStateFlags[mover] & 0x1f];
			hash ^= fhashes[mover][height(og) > height(board[to]) ? 1 : 0];
			break;
		case 27:
			if (forced)
				break;
			hash ^= fhashes[mover][playerStateFlags[mover] & 1];
			hash ^= fhashes[mover][pieceIdx(og)];
			break;
		case 28:
			if (forced)
				break;
			hash ^= fhashes[mover][playerStateFlags[mover] & 0x1f];
			hash ^= fhashes[mover][pieceIdx(og)];
			break;
		case 42: {
			if (forced)
				break;
			// the cell beyond the destination, in the direction of the step
			int d = SantoriniConstants.nextCell[from][to];
			if (d == -1)
				break;
			int dg = board[d];
			int od = owner(dg);
			if (od <= 0 || od == mover || protectedCell(mover, d))
				break;
			hash ^= mhashes[od][d];	// subtract
			if (powers[od] == SantoriniPowers.HYDRA)
				hash ^= fhashes[od][playerStateFlags[od]] ^ fhashes[od][playerStateFlags[od] | (1 << pieceIdx(dg))];
			break;
		}
		case 47:
			if (!forced && (flags(og) & 3) == 0)
				hash ^= thashes[mover][from];
			break;
		case 77:
			if (forced) {
				int own = owner(og);
				if (own != mover && own != 0)
					hash ^= fhashes[mover][(own - 1) * 5 + pieceIdx(og)];
			}
			break;
		case 89:
			if (forced)
				hash ^= thashes[mover][to];
			break;
		default:
			break;
		}
		return hash;
	}

	@Override
	public int[] calcHeuristics() {
		return heuristics.calcHeuristics(this);
	}

	@Override
	public void nullMove() {
		heuristics.nullMove(this);
		histCount++;
		actions.clear();
		actionHashes = null;
	}

	@Override
	public boolean isStable() {
		return heuristics.isStable(this);
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		return heuristics.recommendedMoveOrder(this, searchPlayer, maxDepth, currentDepth, numVisits);
	}

	@Override
	public boolean isHeuristic() {
		return true;
	}

	@Override
	public String getInitialStateDescription() {
		StringBuilder sb = new StringBuilder();
		for (int p = 1; p <= numPlayers; p++) {
			if (sb.length() > 0)
				sb.append("-");
			sb.append(powers[p]);
		}
		return sb.toString();
	}

	@Override
	public TurnType getTurnType() {
		return state.isRandom ? TurnType.RANDOM : TurnType.CHOICE;
	}

	@Override
	public String getTurnTypeDescription() {
		return getTurnType().toString();
	}

	@Override
	public double[] randomActionWeights() {
		double [] odds;
		if (state.isRandom) {
			switch ($SWITCH_TABLE$game$Santorini$state$SantoriniState()[state.ordinal()]) {
			case 52: {
				// With no cards counted in the low five bits only one outcome exists; otherwise
				// outcome 0 has advCards chances out of advCards + 1.
				int advCards = playerStateFlags[mover] & 0x1f;
				if (advCards == 0)
					return new double [] { 1.0 };
				double totalCards = advCards + 1.0;
				return new double [] { advCards / totalCards, 1.0 / totalCards };
			}
			case 54:
				switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
				case 55: {
					// d is the count in the low five bits minus one; each factor draws without
					// replacement from 7, of which 5 give outcome 0, so d = 2 gives 5/7 * 4/6 =
					// 0.476.
					int d = (playerStateFlags[mover] & 0x1f) - 1;
					double odds0 = 1.0;
					double under = 7.0; 
					double asc = 5.0;
					for (int i = 0; i < d; i++) {
						odds0 *= asc / under;
						asc -= 1.0;
						under -= 1.0;
					}
					double odds1 = 0.0;
					// Outcome 1 sums, over which draw k takes one of the 2 other items, the chance
					// that the rest take only the 5; outcome 2 gets whatever probability is left.
					for (int k = 0; k < d; k++) {
						double odds1k = 1.0;
						under = 7.0;
						asc = 5.0;
						for (int i = 0; i < d; i++) {
							if (i == k)
								odds1k *= 2.0 / under;
							else {
								odds1k *= asc / under;
								asc -= 1.0;
							}
							under -= 1.0;
						}
						odds1 += odds1k;
					}
					double leftover = 1 - odds0 - odds1;
					return new double [] { odds0, odds1, leftover };
				}
				case 56: {
					// q is the count in the low five bits minus one, so q = 0 gives odds {0, 1}
					// and q = 2 gives {0.75, 0.25}.
					int q = (playerStateFlags[mover] & 0x1f) - 1;
					double p = Math.pow(0.5, q);
					return new double [] { 1 - p, p };
				}
				case 57: {
					odds = new double[8];
					double p = 1.0 / 2;
					// Halving weights give 1/2, 1/4 ... 1/128 for outcomes 0 to 6; outcome 7
					// repeats 1/128 so the eight weights sum to exactly 1.
					for (int i = 0; i < 7; i++) {
						odds[i] = p;
						p *= 0.5;
					}
					odds[7] = odds[6];
					return odds;
				}
				default:
					throw new UnsupportedOperationException("Did not implement ICARUS_THROW for " + powers[mover]);
				}
			case 55: {
				generateActions();
				odds = new double[actions.size()];
				int i = 0;
				for (ActionInstance ai : actions)
					odds[i++] = ((KhioneFreeze) ai).odds;
				return odds;
			}
			case 56:
			case 57: {
				int ways = generateActions().size();
				odds = new double[ways];
				Arrays.fill(odds,  1.0 / ways);
				return odds;
			}
			default:
				throw new UnsupportedOperationException("Did not implement randomness for " + state);
			}
		} else {
			// Choice turns get equal weights over every generated action.
			odds = new double[numActions()];
			double p = 1.0 / odds.length;
			Arrays.fill(odds, p);
		}
		return odds;
	}

}
