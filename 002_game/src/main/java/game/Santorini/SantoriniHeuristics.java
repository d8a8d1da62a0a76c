/*
 * Scores Santorini positions and suggests the order in which to try the legal actions. The
 * constructor reads tunable weights from a JSON object, each with a default, and builds
 * height-weight tables. calcHeuristics runs one pass per player: it gathers the cells each worker
 * can reach into 25-bit masks per worker and per player, then adds power-specific bonuses and
 * generic terms. A second pass compares each player's coverage with the union of the other
 * players' coverage to add unreachable-cell and partition terms. recommendedMoveOrder returns
 * indices into game.generateActions(), sometimes a filtered subset; the order is random unless a
 * forcing rule or the optional reordering applies.
 */
package game.Santorini;

import static aiai.core.utility.json.JSONUtilities.findBoolean;
import static aiai.core.utility.json.JSONUtilities.findInt;
import static aiai.core.utility.json.JSONUtilities.findList;
import static game.Santorini.SantoriniPowers.*;

import aiai.core.action.ActionInstance;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FastMaths;

import game.Santorini.actions.Build;
import game.Santorini.actions.BuildDome;
import game.Santorini.actions.Pass;
import game.Santorini.actions.PlaceBuilder;
import game.Santorini.actions.Resign;
import game.Santorini.actions.SantoriniCompositeAction;
import game.Santorini.actions.Step;
import game.Santorini.state.SantoriniState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * No field is written after construction; all per-position data lives in locals of calcHeuristics
 * and recommendedMoveOrder.
 */
public class SantoriniHeuristics {
	/**
	 * Scales each per-power heroic weight; for example the default 137 becomes 2192.
	 */
	private static final int HEROIC_MULTIPLIER = 16;
	
	/**
	 * Generic weights, each multiplied in calcHeuristics by a count: distinct covered cells,
	 * summed height weights, workers, freedoms, cells only opponents reach, and the best partition
	 * score.
	 */
	private final int coverageWt;
	private final int positionWt;
	private final int heightWt;
	private final int pieceWt;
	private final int unreachableByOpponentWt;
	private final int partitionWt;
	/**
	 * Power-specific weights; several are multiplied by 10 in the constructor, so the stored value
	 * is ten times the JSON value.
	 */
	private final int chronusTowerWt;
	private final int heliosBlockWt;
	private final int pygmalionTowerWt;
	private final int gerasCoinWt;
	private final int cheloneTurnWt;
	private final int cheloneCloseWt;
	private final int sisyphusDomeWt;
	private final int erosLevel1Wt;
	private final int erosTogethernessWt;
	private final int caryatidsFreedomWt;
	private final int clioCoinWt;
	private final int hadesDropWt;
	private final int mnemosyneBuildTokenWt;
	private final int pandoraTallWt;
	private final int panBonusWt;
	private final int arachneBonusWt;
	private final int irisBonusWt;
	private final int charybdisBonusWt;
	private final int charybdisBonus3Wt;
	private final int daedalusBonusWt;
	private final int tycheBonusWt;
	private final int pegasusBonusWt;
	private final int bellerophonBonusWt;
	private final int morpheusWt;
	private final int genericTest;
	/**
	 * When false, recommendedMoveOrder returns a plain random permutation once the forced cases
	 * have been checked.
	 */
	private final boolean enableMoveOrdering;
	/**
	 * Number of actions promoted to the front after which the reordering loop stops early.
	 */
	private final int goodMoveCount;
	/**
	 * When false, isStable always reports true.
	 */
	private final boolean enableQuintessence;
	
	/**
	 * Weight per height level, indexed by SantoriniGame.height of a covered cell; the default is
	 * {0, 1, 4, 9}.
	 */
	private final int hw[];
	/**
	 * Copies of hw in which level 3 gets the level-2 weight, chosen per player by state flags for
	 * perimeter and inner cells.
	 */
	private final int perimHwHera[];
	private final int innerHwReverseHera[];
	/**
	 * Indexed by power ordinal; the entry stays zero for powers without flag bit 13.
	 */
	private final int heroicWt[];
	/**
	 * Mask tested against raw board contents in the DAEDALUS bonus; any overlap marks a cell for
	 * that bonus.
	 */
	private final int M_DAEDALUS_QUICK = SantoriniGame.value(768, 0, 0, 0);
	
	/**
	 * Every weight comes from findInt or findBoolean with the given default used when the key is
	 * absent; the game argument is not read here.
	 */
	public SantoriniHeuristics(SantoriniGame game, Object json) {
		coverageWt = findInt(json, "coverageWt", 27);
		positionWt = findInt(json, "positionWt", 30);
		heightWt = findInt(json, "heightWt", 209);
		pieceWt = findInt(json, "pieceWt", 93);
		unreachableByOpponentWt = findInt(json, "unreachableByOpponentWt", 14);
		partitionWt = findInt(json, "partitionWt", 230);
		chronusTowerWt = findInt(json, "chronusTowerWt", 45)*10;
		heliosBlockWt = findInt(json, "heliosBlockWt", 95)*10;
		pygmalionTowerWt = findInt(json, "pygmalionTowerWt", 50)*10;
		gerasCoinWt = findInt(json, "gerasCoinWt", 67)*10;
		cheloneTurnWt = findInt(json, "cheloneTurnWt", 120)*10;
		cheloneCloseWt = findInt(json, "cheloneCloseWt", 70)*10;
		sisyphusDomeWt = findInt(json, "sisyphusDomeWt", 50)*10;
		erosLevel1Wt = findInt(json, "erosLevel1Wt", 60);
		erosTogethernessWt = findInt(json, "erosTogethernessWt", 40);
		caryatidsFreedomWt = findInt(json, "caryatidsFreedomWt", 27)*10;
		clioCoinWt = findInt(json, "clioCoinWt", 80);
		// A zero default (here and for pandoraTallWt) leaves the matching bonus off, because those
		// cases only run for a positive or nonzero weight.
		hadesDropWt = findInt(json, "hadesDropWt", 00);
		mnemosyneBuildTokenWt = findInt(json, "mnemosyneBuildTokenWt", 70);
		pandoraTallWt = findInt(json, "pandoraTallWt", 0);
		panBonusWt = findInt(json, "panBonusWt", 90);
		arachneBonusWt = findInt(json, "arachneBonusWt", 20);
		irisBonusWt = findInt(json, "irisBonusWt", 16);
		charybdisBonusWt = findInt(json, "charybdisBonusWt", 115)*10;
		charybdisBonus3Wt = findInt(json, "charybdisBonus3Wt", 50)*10;
		daedalusBonusWt = findInt(json, "daedalusBonusWt", 35);
		tycheBonusWt = findInt(json, "tycheBonusWt", 90);
		pegasusBonusWt = findInt(json, "pegasusBonusWt", 73);
		bellerophonBonusWt = findInt(json, "bellerophonBonusWt", 40);
		morpheusWt = findInt(json, "morpheusWt", 32)*10;
		enableMoveOrdering = findBoolean(json, "enableMoveOrdering", false);
		enableQuintessence = findBoolean(json, "enableQuintessence", false);
		goodMoveCount = findInt(json, "goodMoveCount", 3);
		genericTest = findInt(json, "genericTest", 1);
		// An optional hw list replaces the default table. Its entries must be JSON numbers, and it
		// needs at least four entries because the copies below write index 3.
		List<Object> heightWts = findList(json, "hw", null);
		if (heightWts != null && heightWts.size() > 0) {
			hw = new int[heightWts.size()];
			for (int i = 0; i < hw.length; ++i) {
				hw[i] = ((Number)heightWts.get(i)).intValue();
			}
			System.out.println("HeightWeights: "+Arrays.toString(hw));
		} else {
			hw = new int[] {0, 1, 4, 9};
		}
		// With the default table both copies become {0, 1, 4, 4}.
		perimHwHera = Arrays.copyOf(hw, hw.length);
		perimHwHera[3] = hw[2];
		innerHwReverseHera = Arrays.copyOf(hw, hw.length);
		innerHwReverseHera[3] = hw[2];
		
		// Only powers whose flags have bit 13 set get a weight, looked up under the key
		// "<power>_HeroicWt". A missing or non-positive value falls back to defaultHeroicWt before
		// the 16x scale is applied.
		int defaultHeroicWt = findInt(json, "defaultHeroicWt", 137);
		heroicWt = new int[SantoriniPowers.values().length];		
		for(SantoriniPowers p : SantoriniPowers.values()) {
			if ((p.flags & (1<<13)) != 0) {
				int wt = findInt(json, p+"_HeroicWt", defaultHeroicWt);
				heroicWt[p.ordinal()] = HEROIC_MULTIPLIER*(wt > 0 ? wt : defaultHeroicWt);
			}
		}
	}

	/**
	 * True when any player from 1 to numPlayers holds HIPPOLYTA or MANIAE; CLIO and PANDORA
	 * scoring then switch from orthogonal to diagonal adjacency tables.
	 */
	private static boolean useDiags(SantoriniGame game) {
		for(int p = 1; p <= game.numPlayers; ++p) {
			switch(game.powers[p]) {
			case HIPPOLYTA:
			case MANIAE:
				return true;
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Heights below 4 drop by one and heights of 4 or more drop by four, clamped at zero: 3 gives
	 * 2, 0 gives 0, 5 gives 1.
	 */
	private static int postPandoraHeight(int orig) {
		int result = orig - (orig < 4 ? 1 : 4);
		return result < 0 ? 0 : result;
	}

	/**
	 * Returns scores indexed by player number, with slot 0 unused. game.prepareForStep(player) is
	 * called at the start of each player's pass, before that player's move queries.
	 */
	public int[] calcHeuristics(SantoriniGame game) {
		int numPlayers = game.numAgents();
		// Arrays are sized numPlayers+1 so player numbers index them directly. Bit c of
		// playerCoverage is set when any of the player's workers can end on cell c. savedMen keeps
		// the worker list, possibly extended, for the second pass.
		int[] scores = new int[numPlayers+1];
		int[] playerCoverage = new int[numPlayers+1];
		int[][] workerCoverage = new int[numPlayers+1][];
		int[][] savedMen = new int[numPlayers+1][];

		for(int player = 1; player <= numPlayers; ++player) {
			game.prepareForStep(player);
			// coverCt counts distinct covered cells, coverHt sums their height weights, freedoms
			// counts candidate destinations plus one per worker, and pieceCt counts workers.
			int coverCt = 0;
			int coverHt = 0;
			int freedoms = 0;
			int pieceCt = 0;
			
			int men[] = game.pieces[player];

			// tops[i][cell] lists the cells reachable from cell for worker i; the entry stays null
			// for a worker at a negative position.
			int[][][] tops = new int[men.length][][];
			for(int i = 0; i < men.length; ++i) {
				if (men[i] >= 0) {
					tops[i] = game.moveTopologyType(player, men[i], false, game.playerStateFlags[player]);
				}
			}

			// Flag 0x400 swaps in the perimeter table and flag 0x1000000 swaps in the inner table;
			// otherwise both use hw.
			int[] perimHw = hw;
			int[] innerHw = hw;
			
			if ((game.playerStateFlags[player] & 0x1000400) != 0) {
				if ((game.playerStateFlags[player] & 0x400) != 0) {
					perimHw = perimHwHera;
				}
				if ((game.playerStateFlags[player] & 0x1000000) != 0) {
					innerHw = innerHwReverseHera;
				}
			}
			
			switch(game.powers[player]) {
			// The topology is replaced by a sparse table that fills only the worker's own cell.
			// Its neighbour list is built from the cerberusNeighbours bitmask in ascending cell
			// order, and this case reads men[0] to men[2].
			case CERBERUS:
				tops = new int[3][][];
				for(int i = 0; i < 3; ++i) {
					if (men[i] != -1) {
						int bits = game.cerberusNeighbours(player, men[i]);
						int[] neighbours = new int[Integer.bitCount(bits)];
						int last = 0;
						for(int c = 0; c < 25; ++c) {
							if ((bits & (1<<c)) != 0) {
								neighbours[last++] = c;
							}
						}
						tops[i] = new int[25][];
						tops[i][men[i]] = neighbours;
					}
				}
				
				break;
			// Widens to four slots. A saved position in extendedPlayerState becomes a
			// pseudo-worker in slot 2 or 3 sharing the real worker's topology when the cell is
			// unowned and its low four flag bits equal player | (idx<<2); for example player 2
			// with idx 1 needs 6. pieceCt is decremented first so the later increment nets zero,
			// and the token adds coverage but no piece weight. game.pieces is left unchanged
			// because men is a new array.
			case MNEMOSYNE_OPEN:
				men = new int[] {men[0], men[1], -1, -1};
				tops = new int[][][] {tops[0], tops[1], null, null};
				int[] data = game.extendedPlayerState[player];
				for(int idx = 0; idx < 2; ++idx) {
					int pos = data[idx];
					if (pos != -1) {
						int contents = game.board[pos];
						if (men[idx] != -1 && SantoriniGame.owner(contents) == 0) {
							if ((player | (idx<<2)) == (SantoriniGame.flags(contents) & 0xf)) {
								pieceCt--;
								men[2+idx] = pos;
								tops[2+idx] = tops[idx];							
							}
						}
					}
				}
				break;
			default:
				break;
			}
			
			savedMen[player] = men;
			workerCoverage[player] = new int[men.length];
			
			// Workers with more than one move use the multiStepWorker bitmask. Each set bit counts
			// as a freedom even if another worker already covers it, while coverCt and coverHt
			// count a cell only once per player.
			int numMoves = game.powers[player].numMoves(game, player);
			for(int i = 0; i < men.length; ++i) {
				int man = men[i];
				if (man >= 0) {
					pieceCt++;
					
					if (numMoves > 1) {
						int dests = game.multiStepWorker(player, man, numMoves, false, null);

						for(int cur = 0; cur < 25; ++cur) {
							int bit = 1<<cur;
							if ((dests & bit) != 0) {
								freedoms++;
								workerCoverage[player][i] |= bit;
								if ((playerCoverage[player] & bit) == 0) {
									playerCoverage[player] |= bit;
									coverCt++;
									
									int contents = game.board[cur];
									// Cells with flag 0x80 still count as covered but add no
									// height weight.
									if ((SantoriniGame.flags(contents) & 0x80) == 0) {
										coverHt += (SantoriniConstants.isPerimeter[cur] ? perimHw : innerHw)[SantoriniGame.height(contents)];
									}
								}
							}
						}
					}
					
					// HERMES takes this path as well, so its single-step destinations are added on
					// top of the multi-step mask, and playerCoverage still removes duplicates.
					if (numMoves <= 1 || game.powers[player] == SantoriniPowers.HERMES) {						
						for(int ncell : tops[i][man]) {
							// A neighbour below height 4 that is not protected counts as a freedom
							// even when stepDest then returns -1.
							if (SantoriniGame.height(game.board[ncell]) < 4
									&& !game.protectedCell(player, ncell, true, false)) {
								freedoms++;
								int cur = game.stepDest(player, man, ncell, true, false, false, false, 0);
								if (cur != -1) {
									int curh = SantoriniGame.height(game.board[cur]); 
									// With flag 0x10000, unless the worker lands on height 3, the
									// path follows nextCell along the same line and continues
									// while the next cell is not higher and not obstructed. For
									// example, landing on height 1 with height 0 and then height 2
									// ahead advances once and stops before the height-2 cell.
									boolean forceup = (game.playerStateFlags[player] & 0x10000) != 0;
									if (forceup && curh != 3) {
										//	the worker may be forced onward - trace the anticipated path
										int tmp;
										for(int following = SantoriniConstants.nextCell[man][cur]; following != -1; following = tmp) {
											int fh = SantoriniGame.height(game.board[following]);
											if (fh > curh || game.isObstructed(player, following)) {
												break;
											}
											tmp = SantoriniConstants.nextCell[cur][following]; 
											cur = following;
											curh = fh;
										}
									}
									// Coverage and the height weight use the final cell and height
									// after any forced continuation.
									int bit = 1<<cur;
									workerCoverage[player][i] |= bit;
									if ((playerCoverage[player] & bit) == 0) {
										playerCoverage[player] |= bit;
										coverCt++;
										
										if ((SantoriniGame.flags(game.board[cur]) & 0x80) == 0) {
											coverHt += (SantoriniConstants.isPerimeter[cur] ? perimHw : innerHw)[curh];
										}
									}
								}
							}
						}
					}
					
					// Each present worker adds one freedom, so a worker with no moves still earns
					// positionWt.
					freedoms++;
				}
			}
			
			switch(game.powers[player]) {
			// For each height-2 cell, counts its height-0 neighbours; a cell with three such
			// neighbours adds 3*panBonusWt.
			case PAN:
				if (panBonusWt > 0) {
					int score = 0;
					for(int i = 0; i < 25; ++i) {
						if (SantoriniGame.height(game.board[i]) == 2) {
							for(int cell : SantoriniConstants.onboardNeighbours[i]) {
								if (SantoriniGame.height(game.board[cell]) == 0) {
									score++;
								}
							}
						}
					}
					scores[player] += score*panBonusWt;
				}
				break;
			// Counts neighbour cells exactly one level below a cell of height 1 or 2.
			case HADES:
				if (hadesDropWt > 0) {
					int score = 0;
					for(int i = 0; i < 25; ++i) {
						int height = SantoriniGame.height(game.board[i]);
						if (height > 0 && height < 3) {
							for(int j : SantoriniConstants.onboardNeighbours[i]) {
								int h = SantoriniGame.height(game.board[j]);
								if (h+1 == height) {
									score++;
								}
							}
						}
					}
					scores[player] += score*hadesDropWt;
				}
				break;
			case DAEDALUS:
				if (daedalusBonusWt > 0) {
					int score = 0;
					// Takes the opponent as the other of players 1 and 2. For each marked cell of
					// height at most 2, adds 2 per marked cell in the opponent's move topology
					// from it, 2 per neighbour occupied by another player, and 2 per neighbour
					// exactly one level higher that is outside that topology.
					int p = player == 1 ? 2 : 1;
					for(int cell = 0; cell < 25; ++cell) {
						int contents = game.board[cell];
						if ((contents & M_DAEDALUS_QUICK) != 0) {
							int h = SantoriniGame.height(contents);
							if (h <= 2) {
								int cells = 0;
								for(int c : game.moveTopology(p, cell)) {
									if ((game.board[c] & M_DAEDALUS_QUICK) != 0) {
										score += 2;
									}
									cells |= 1<<c;
								}
								
								for(int c : SantoriniConstants.onboardNeighbours[cell]) {
									int cc = game.board[c];
									int h2 = SantoriniGame.height(cc);
									int o = SantoriniGame.owner(cc);
									if (o != 0 && o != player) {
										score += 2;
									}
									if ((cells & (1<<c)) == 0 && h+1 == h2) {
										score += 2;
									}
								}
							}
						}
					}
					scores[player] += score*daedalusBonusWt;
				}
				break;
			// Coins are cells whose full flag value equals the player number, and coins has room
			// for three. Each coin adds 5 per height level, each adjacent pair adds 4 if it is
			// adjacent in the useDiags table and 2 otherwise, and each perimeter coin beyond the
			// first costs 2. For example, two orthogonally adjacent height-1 perimeter coins with
			// no diagonal powers score 10+4-2 = 12.
			case CLIO:
			{
				int score = 0;
				int perim = 0;
				int[] coins = new int[3];
				int found = 0;
				for(int i = 0; i < 25; ++i) {
					int contents = game.board[i];
					if (SantoriniGame.flags(contents) == player) {
						score += SantoriniGame.height(contents)*5;
						coins[found++] = i;
						if (SantoriniConstants.isPerimeter[i]) {
							perim++;
						}
					}
				}
				if (found > 1) {
					boolean[][] adj = useDiags(game) ? SantoriniConstants.isDiagonallyAdjacent : SantoriniConstants.isOrthogonallyAdjacent;
					for(int i = 0; i < found; ++i) {
						for(int j = i+1; j < found; ++j) {
							if (SantoriniConstants.isAdjacent[coins[i]][coins[j]]) {
								score += adj[coins[i]][coins[j]] ? 4 : 2;
							}
						}
					}
					
					if (perim > 1) {
						score -= 2*(perim-1);
					}
				}
				scores[player] += score*clioCoinWt;
			}
				break;
			case CARYATIDS:
			case CARYATIDS2:
				// The low five flag bits hold a cell index. When the player owns that cell, each
				// unowned neighbour no higher than it counts: orthogonal neighbours for CARYATIDS,
				// diagonal for CARYATIDS2 at half weight. Three such neighbours with the default
				// weight give 810 or 405.
				int caryatids = (game.playerStateFlags[player] & 31);
				int caryatidsContents = game.board[caryatids];
				if (SantoriniGame.owner(caryatidsContents) == player) {
					int height = SantoriniGame.height(caryatidsContents);
					int caryatidsFreedoms = 0;
					for(int cell : (game.powers[player] == SantoriniPowers.CARYATIDS ? SantoriniConstants.onboardOrthogonalNeighbours : SantoriniConstants.onboardDiagonalNeighbours)[caryatids]) {
						int contents = game.board[cell];
						if (height >= SantoriniGame.height(contents) && SantoriniGame.owner(contents) == 0) {
							caryatidsFreedoms++;
						}
					}
					scores[player] += caryatidsFreedoms*caryatidsFreedomWt/(game.powers[player] == SantoriniPowers.CARYATIDS ? 1 : 2);
				}
				break;
			case BELLEROPHON:
				// With flag bit 13 set, counts the neighbouring cells at height 2 or 3 of each
				// worker standing on height 1.
				if ((game.playerStateFlags[player]&(1<<13)) != 0 && bellerophonBonusWt > 0) {
					int c = 0;
					for(int i = 0; i < men.length; ++i) {
						int man = men[i];
						if (man != -1) {
							if (SantoriniGame.height(game.board[man]) == 1) {
								for(int cell : tops[i][man]) {
									int h = SantoriniGame.height(game.board[cell]); 
									if (h > 1 && h < 4) {
										c++;
									}
								}
							}
						}
					}
					scores[player] += bellerophonBonusWt*c;
				}				
				break;
			case PEGASUS:
				// Scored in the combined pass below, once every player's coverage is known.
					
				break;
			case HELIOS:
				// Cell 12 is scored by its height alone.
				scores[player] += SantoriniGame.height(game.board[12])*heliosBlockWt;
				break;
			case HELIOS_FORDHAM:
				// When worker slot 1 is occupied, every cell around an opponent worker joins that
				// slot's workerCoverage. Only cells at height 1 or 2 that are not obstructed and
				// not yet covered raise playerCoverage, coverCt and coverHt, weighted with plain
				// hw.
				if (game.pieces[player][1] != -1) {
					for(int p = 1; p <= game.numPlayers; ++p) {
						if (p != player) {
							for(int m : game.pieces[p]) {
								if (m != -1) {
									for(int c : SantoriniConstants.onboardNeighbours[m]) {
										int bit = 1<<c;
										workerCoverage[player][1] |= bit;
										if ((playerCoverage[player] & bit) == 0) {
											int h = SantoriniGame.height(game.board[c]);
											if ((h == 1 || h == 2) && !game.obstructedCell(player, c)) {
												playerCoverage[player] |= bit;
												coverCt++;
												coverHt += hw[h];
											}
										}
									}
								}
							}
						}
					}
				}
				break;
			case CHRONUS:
				// Scores the game's completeTowerCount.
				scores[player] += game.completeTowerCount*chronusTowerWt;
				break;
			case EROS:
				// heights[h] is a bitmask of the cells at height h. When both workers share a
				// reachable cell, the shared cells plus both worker cells score 1 per ground cell
				// and 2 per level-1 cell. Every level-1 cell on the board also adds erosLevel1Wt.
				if (game.pieces[player][0] != -1 && game.pieces[player][1] != -1) {
					int[] heights = new int[8];
					for(int cell : SantoriniConstants.allCells) {
						heights[SantoriniGame.height(game.board[cell])] |= (1<<cell);
					}
					int common = workerCoverage[player][0]&workerCoverage[player][1]; 
					if (common != 0) {
						common |= (1<<game.pieces[player][0]);
						common |= (1<<game.pieces[player][1]);
						scores[player] += erosTogethernessWt*(Integer.bitCount(common&heights[0]) + 2*Integer.bitCount(common&heights[1]));
					}
					
					scores[player] += Integer.bitCount(heights[1])*erosLevel1Wt;
				}
				break;
			case IRIS_N_IN_A_ROW:
				// Obstructed cells count as 4 and others as their height. Each row and column sum
				// is squared, so a column of 1, 2, 3, 0 and obstructed sums to 10 and adds 100.
				if (irisBonusWt > 0) {
					int score = 0;
					int[] cellScores = new int[25];
					for(int cell : SantoriniConstants.allCells) {
						if (game.isObstructed(player, cell)) {
							cellScores[cell] = 4;
						} else {
							cellScores[cell] = SantoriniGame.height(game.board[cell]);
						}
					}
					for(int x = 0; x < 5; ++x) {
						//	Column x
						int c = 0;
						for(int y = 0; y < 25; y += 5) {
							c += cellScores[x+y];
						}
						score += c*c;
					}
					
					for(int y = 0; y < 25; y += 5) {
						//	Row y
						int c = 0;
						for(int x = 0; x < 5; ++x) {
							c += cellScores[x+y];
						}
						score += c*c;
					}
					scores[player] += score*irisBonusWt;
				}
				break;
			case ARACHNE_PATTERN:
				// Loops over the nine cells of the top-left 3x3 block. Each one sums itself and
				// the cells two columns right, two rows down and both (offsets 0, 2, 10, 12), with
				// obstructed cells counting 4, and adds the square of the sum.
				if (arachneBonusWt > 0) {
					int score = 0;

					int offsets[] = {0, 2, 10, 12};
					int[] offs = offsets;
					for(int x = 0; x < 3; ++x) {
						for(int corner = x; corner < 15; corner += 5) {
							int c = 0;
							for(int off : offs) {
								int cell = corner+off;
								if (game.isObstructed(player, cell)) {
									c += 4;
								} else {
									c += SantoriniGame.height(game.board[cell]);
								}
							}
							score += c*c;
						}
					}
					scores[player] += score*arachneBonusWt;
				}
				break;
			case GERAS:
				// The low five flag bits act as a count multiplied by the weight.
				scores[player] += (game.playerStateFlags[player] & 31)*gerasCoinWt;
				break;
			case PYGMALION_GALATEA:
			{
				// Each height-7 cell adds 2 plus 1 per height-2 neighbour. The total is divided by
				// 3 after the multiplication, so one such cell with one height-2 neighbour gives
				// 3*500/3 = 500.
				int towers = 0;
				for(int cell : SantoriniConstants.allCells) {
					if (SantoriniGame.height(game.board[cell]) == 7) {
						towers += 2;
						for(int cell2 : SantoriniConstants.onboardNeighbours[cell]) {
							if (SantoriniGame.height(game.board[cell2]) == 2) {
								towers++;
							}
						}
					}
				}
				scores[player] += towers*pygmalionTowerWt/3;
			}
			break;
			case TYCHE:
				// Counts cells at height 2 or 3.
				if (tycheBonusWt > 0) {
					int score = 0;
					for(int contents : game.board) {
						int h = SantoriniGame.height(contents);
						if (1 < h && h < 4) {
							score++;
						}
					}
					scores[player] += score*tycheBonusWt;
				}
				break;
			case CHELONE:
				// Needs both workers. Adds the low five flag bits times cheloneTurnWt/3, plus
				// cheloneCloseWt when the workers are less than three apart by boardDistance.
				if (game.pieces[player][0] != -1 && game.pieces[player][1] != -1) {
					scores[player] += (game.playerStateFlags[player] & 31)*cheloneTurnWt/3;
					if (SantoriniConstants.boardDistance[game.pieces[player][0]][game.pieces[player][1]] < 3) {
						scores[player] += cheloneCloseWt;
					}
				}
				break; 
			case MNEMOSYNE_OPEN:
			{
				// Uses the third saved position, whose cell must carry the low flag bits player |
				// 8.
				int pos = game.extendedPlayerState[player][2];
				if (pos > -1) {
					int contents = game.board[pos];
					if ((player|(2<<2)) == (SantoriniGame.flags(contents) & 0xf)) {
						scores[player] += SantoriniGame.height(contents)*mnemosyneBuildTokenWt;
					}
				}
			}
			break;
			case SISYPHUS:
			{
				// Heights above 4 are counted as domes.
				int domes = 0;
				for(int contents : game.board) {
					if (SantoriniGame.height(contents) > 4) {
						domes++;
					}
				}
				scores[player] += domes*sisyphusDomeWt;
			}
			break;
			case PANDORA:
			// Skipped when flag 0x2000 is set or the weight is zero. Each distinct neighbour of a
			// worker whose reduced height is positive multiplies that height by the sum of the
			// reduced heights of its lower-numbered neighbours, so a pair is counted from its
			// higher-numbered cell.
			if ((game.playerStateFlags[player]&0x2000) == 0 && pandoraTallWt != 0) {
				int[][] topo = useDiags(game) ? SantoriniConstants.onboardDiagonalNeighbours : SantoriniConstants.onboardOrthogonalNeighbours;
				int score = 0;
				int visited = 0;
				for(int man : game.pieces[player]) {
					if (man != -1) {
						for(int cell : topo[man]) {
							int bit = 1<<cell;
							if ((visited&bit) == 0) {
								visited |= bit;
								int height = postPandoraHeight(SantoriniGame.height(game.board[cell]));
								if (height > 0) {
									int s = 0;
									for(int c : topo[cell]) {
										if (c < cell) {
											s += postPandoraHeight(SantoriniGame.height(game.board[c]));
										}
									}
									score += s*height;
								}
							}
						}
					}
				}
				scores[player] += score*pandoraTallWt;
			}
			break;
			case MORPHEUS:
			{
				// Grows linearly up to 2, then approaches 3*morpheusWt; with the default 320, c=2
				// gives 640, c=3 gives 800 and c=4 gives 880.
				int c = game.playerStateFlags[player] & 31;
				scores[player] += c > 2 ? 3*morpheusWt - (morpheusWt >> (c-2)) : c*morpheusWt;
			}
			break;
			case HERMES:
				// A worker out of position costs a penalty large enough to outweigh the other
				// terms.
				if (game.workerOutOfPosition != 0) {
					scores[player] -= 100000;
				}
				break;
			default:
				break;
			}
			
			// Runs for every scored player when flag 0x100 of slot 0 is set. For each CHARYBDIS
			// player with a free token, the other token's cell is checked; if it is unowned and
			// marked for that player, then at height 3 the owner gains only while it cannot reach
			// the cell. At other heights, whichever player is being scored gains when it can reach
			// the cell.
			if ((game.playerStateFlags[0] & 0x100) != 0) {
				for(int p = 1; p <= numPlayers; ++p) {
					if (game.powers[p] == SantoriniPowers.CHARYBDIS) {
						int[] saved = game.extendedPlayerState[p];
						int free = game.charybdisFreeToken(p);
						if (free != -1) {
							int placed = saved[1-free];
							int contents = game.board[placed];
							if (SantoriniGame.owner(contents) == 0 && (SantoriniGame.flags(contents)&3) == p) {
								if (SantoriniGame.height(contents) == 3) {
									if (player == p && (playerCoverage[player] & (1<<placed)) == 0) {
										scores[player] += charybdisBonus3Wt;
									}
								} else {
									if ((playerCoverage[player] & 1<<placed) != 0) {
										scores[player] += charybdisBonusWt;
									}
								}
							}
						}
					}
				}
			}

			// Generic terms are added after the power bonuses. heroicWt is added only while flag
			// 0x2000 is clear, and it is zero for powers without the heroic bit.
			scores[player] += coverHt*heightWt;
			scores[player] += coverCt*coverageWt;
			scores[player] += pieceWt*pieceCt;
			scores[player] += positionWt*freedoms;
			if ((game.playerStateFlags[player] & 0x2000) == 0) {
				scores[player] += heroicWt[game.powers[player].ordinal()];
			}
		}
	
		//	Combined score processing
		for(int p1 = 1; p1 <= numPlayers; ++p1) {
			// Tables are indexed [worker height][destination height]; the BELLEROPHON table also
			// rewards 0 to 2 (score 3) and 1 to 3 (score 10).
			int[][] partHeightScores = game.powers[p1] == SantoriniPowers.BELLEROPHON 
									&& (game.playerStateFlags[p1] & (1<<13)) != 0	? bellerophonPartitionHeightScores : partitionHeightScores;
			
			// Union of every other player's coverage.
			int covered = 0;
			for(int p2 = 1; p2 <= numPlayers; ++p2) {
				if (p2 != p1) {
					covered |= playerCoverage[p2];
				}
			}
			// For each height-2 cell no opponent reaches, if this player reaches at least one
			// ground-level neighbour, adds 1 plus 1 per height-3 neighbour; two height-3
			// neighbours give 3.
			if (game.powers[p1] == SantoriniPowers.PEGASUS && pegasusBonusWt > 0) {
				int score = 0;
				for(int cell : SantoriniConstants.allCells) {
					if ((covered & (1<<cell)) == 0) {
						if (SantoriniGame.height(game.board[cell]) == 2) {
							int s = 1;
							int g = 0;
							for(int c : SantoriniConstants.onboardNeighbours[cell]) {
								switch(SantoriniGame.height(game.board[c])) {
								case 0:
									if ((playerCoverage[p1] & (1<<c)) != 0) {
										g++;
									}
									break;
								case 3:
									s++;
									break;
								}
							}
							if (g > 0) {
								score += s;
							}
						}
					}
				}
				scores[p1] += score*pegasusBonusWt;
			}
			int partitionScore = 0;
			// Skipped when any of flags 0x400, 0x800 or 0x1000000 is set.
			if ((game.playerStateFlags[p1] & 0x1000c00) == 0) {
				for(int i = 0; i < savedMen[p1].length; ++i) {
					int man = savedMen[p1][i];
					// A worker counts as cut off when no opponent covers any of its neighbours.
					// Only the single best table value over its reachable neighbours counts, not a
					// sum: a worker on height 2 with a reachable height-3 neighbour gives 10,
					// times partitionWt.
					if (man != -1 && ((SantoriniConstants.onboardNeighbourBits[man] & covered)== 0)) {
						int mh = SantoriniGame.height(game.board[man]);
						if (mh < 4) {
							for(int c : SantoriniConstants.onboardNeighbours[man]) {						
								if ((workerCoverage[p1][i] & (1<<c)) != 0) {
									int dh = SantoriniGame.height(game.board[c]);
									partitionScore = Math.max(partitionScore, partHeightScores[mh][dh]);
								}
							}					
						}
					}
				}
			}
			
			
			// Cells the opponents reach but this player cannot.
			int count = BitTwiddling.countBits(covered & ~playerCoverage[p1]);
			scores[p1] += count*unreachableByOpponentWt;
			scores[p1] += partitionScore*partitionWt;
		}
		return scores;
	}

	/**
	 * Passes the turn without an action by setting END_OF_TURN before postActionCleanup.
	 */
	public void nullMove(SantoriniGame game) {
		game.state = SantoriniState.END_OF_TURN;
		game.postActionCleanup();
	}
	
	/**
	 * Rows are worker heights 0 to 3 and columns are destination heights 0 to 7; here the top
	 * entry is 10, for a step from 2 to 3.
	 */
	private static final int[][] partitionHeightScores = {
			{1, 2, 0, 0, 0, 0, 0, 0},
			{0, 2, 3, 0, 0, 0, 0, 0},
			{0, 0, 3, 10, 0, 0, 0, 0},
			{0, 0, 3, 0, 0, 0, 0, 0}
	};
	private static final int[][] bellerophonPartitionHeightScores = {
			{1, 2, 3, 0, 0, 0, 0, 0},
			{0, 2, 3, 10, 0, 0, 0, 0},
			{0, 0, 3, 10, 0, 0, 0, 0},
			{0, 0, 3, 0, 0, 0, 0, 0}
	};

	/**
	 * With quintessence enabled, a position is reported unstable only when the next player to move
	 * is the current mover.
	 */
	public boolean isStable(SantoriniGame game) {
		if (!enableQuintessence) {
			return true;
		}
		//	If the next move is for me I don't consider this a quiet position to score
		if (game.peekNextPlayer() != game.mover) {
			return true;
		}
		return false;
	}

	/**
	 * Shared order {0} returned whenever only one action exists, so callers must not modify it.
	 */
	private static final int[] ONE_MOVE = new int[1];

	/**
	 * Opponent powers for which SIREN's two-player setup picks action 5 instead of 6.
	 */
	private static final SantoriniPowers[] SIREN_S_POWERS = {
			AEOLUS, AGAMEMNON, ANTAEUS_OTHER, ASTERIA, ATLAS, BELLEROPHON, CERBERUS, CHARYBDIS, EIRENE, EPIMETHEUS, ERINYES, HARPIES, HIPPOLYTA,
			HYPNUS, JASON, LOTOPHAGI, MEDUSA, MINOTAUR, PERSEPHONE, POLYPHEMUS, POSEIDON, PROMETHEUS, PROTEUS, TERPSICHORE, THESEUS, TROJAN_HORSE, URANIA 
	};
	/**
	 * First applies forced or filtering rules for some states, which may return fewer indices than
	 * numActions, and otherwise returns a random permutation that may be partly sorted.
	 * searchPlayer, maxDepth, currentDepth and numVisits are not read.
	 */
	public int[] recommendedMoveOrder(SantoriniGame game, int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		int size = game.numActions();
		if (size == 1) {
			return ONE_MOVE;
		}
		int player = game.mover;
		switch(game.state) {
		case ADD_BUILDER:
			// Applies during the opening placements, once this player has a first worker down,
			// when another player holds MAENADS and has not yet placed.
			if (game.turnNumber < game.numPlayers*2) {
				int[] pieces = game.pieces[player];
				if (pieces[0] != -1) {
					for(int p = 1; p <= game.numPlayers; ++p) {
						if (p != player && (game.powers[p] == MAENADS && game.pieces[p][0] == -1)) {
							//	Maenad is classic - avoid adjacent to my worker 
							switch(game.powers[p]) {
							case CASTOR_POLLUX:
							case TERPSICHORE:
							case HERMES:
								break;
							default:
								// With flag 0x10000 on that player, a non-corner placement is
								// dropped if a non-corner worker lies within two rows and two
								// columns. The exceptions are orthogonal neighbours with a
								// perimeter cell and diagonal neighbours with exactly one
								// perimeter cell; for example cell 7 next to a worker on 12 is
								// dropped, while cell 2 next to 7 is kept.
								boolean harpies = (game.playerStateFlags[p] & 0x10000) != 0;
								ArrayList<Integer> moves = new ArrayList<>();
								int i = 0;
								for(ActionInstance a : game.generateActions()) {
									switch(a.idx()) {
									case PlaceBuilder.IDX:
									{
										PlaceBuilder pb = (PlaceBuilder)a;
										int cell = pb.cell();
										boolean safe = true;
										if (!SantoriniConstants.isCorner[cell]) {
											for(int w : pieces) {
												if (w != -1 && !SantoriniConstants.isCorner[w]) {
													if (harpies) {
														int d1 = Math.abs(cell/5 - w/5);
														int d2 = Math.abs(cell%5 - w%5);
														if (d1 < 3 && d2 < 3) {
															int perimCount = (SantoriniConstants.isPerimeter[cell] ? 1 : 0)+(SantoriniConstants.isPerimeter[w] ? 1 : 0);
															if (!((d1+d2 == 1 && perimCount > 0) || (d1 == 1 && d2 == 1 && perimCount == 1))) {
																safe = false;
																break;
															}
														}
													} else if (SantoriniConstants.isAdjacent[cell][w]) {
														safe = false;
														break;
													}
												}
											}
										}
										if (safe) {
											moves.add(i);
										}
										break;
									}
									default:	
										moves.add(i);
									}
									i++;
								}
								// i counts every generated action, so the kept values are
								// positions in generateActions; the filtered list is returned only
								// if something was dropped.
								if (moves.size() != i) {
									int[] result = new int[moves.size()];
									for(i = 0; i < moves.size(); ++i) {
										result[i] = moves.get(i);
									}
									return result;
								}
								break;
							}
							break;
						}
					}
				}
			}	
			break;
		case MOVE_BUILDER:
			if (game.powers[game.mover] == SantoriniPowers.SIREN) {
				int last = game.last;
				if (last != -1) {
					// The low five flag bits select a direction, and finalCells maps a cell to the
					// last cell of its line in that direction.
					int direction = game.playerStateFlags[player] & 31;
					int[] finalCells = SantoriniConstants.finalCellInDirection[direction];
					int lastFinal = finalCells[last];
					int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), size);
					List<ActionInstance> actions = game.generateActions();
					int j = 0;
					for(int i = 0; i < size; ++i) {
						ActionInstance ai = actions.get(order[i]);
						boolean keep = true;
						if (ai.idx() == Step.IDX) {
							Step cai = (Step)ai;
							int from = cai.fromCell(game);
							int fromFinal = finalCells[from];
							// Steps are dropped when their start lies on a line ending before the
							// one through last, or on the same line at last or further along the
							// direction; surviving entries are compacted to the front of order.
							if (fromFinal < lastFinal) {
								keep = false;
							} else if (fromFinal == lastFinal) {
								for(int p = last; p != -1; p = SantoriniConstants.nextCellInDirection[direction][p]) {
									if (p == from) {
										keep = false;
										break;
									}
								}
							}
						}
						if (keep) {
							order[j++] = order[i];
						}
					}
					return j == size ? order : Arrays.copyOf(order, j);
				}
			}
			break;
		case MOVE_BUILDER_LEVEL:
			// maxCount is the step count after which only Pass or Resign is offered: 0 with a
			// worker missing, 1 when the workers' flag bits under mask 0xd0 match and none of the
			// listed flags apply, and otherwise 2.
			int[] pieces = game.pieces[player];
			int flags = game.playerStateFlags[player];
			int count = flags & 31;	//	Actual step number
			//	See if we've already filled our heights etc.
			int maxCount = 2;
			if (pieces[0] != -1 && pieces[1] != -1) {
				if ((SantoriniGame.flags(game.board[pieces[0]]^game.board[pieces[1]]) & 0x4d0 & ~0x400) == 0) {
					//	Early ending
					if ((flags&0x310000) == 0 &&
						((flags & 0x20) == 0 || game.workerOutOfPosition == 0) &&
							(game.playerStateFlags[0] & 0x100) == 0) {
						maxCount = 1;
					}
				}
			} else {
				//	A worker is missing
				maxCount = 0;
			}
			// Returns the first Pass or Resign alone; if neither exists, falls through to the
			// general ordering.
			if (count > maxCount) {
				int i = 0;
				for(ActionInstance a : game.generateActions()) {
					switch(a.idx()) {
					case Pass.IDX:
					case Resign.IDX:
						return new int[] {i};
					}
					i++;
				}
			}
			break;
		case SETUP:
			switch (game.powers[game.mover]) {
			case SIREN:
				//	Fixed setup choice depending on the opponent's power
				if (game.numPlayers == 2) {
					// With two players, 3 - mover is the other player.
					SantoriniPowers opp = game.powers[3-game.mover];
					for(SantoriniPowers p : SIREN_S_POWERS) {
						if (p == opp) {
							return new int[] {5};
						}
					}
				}
				return new int[] {6};
			}
		default:
			break;
		}

		// General path: a random permutation, returned unchanged when move ordering is off.
		int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), size);
		if (!enableMoveOrdering) {
			return order;
		}
		switch(game.state) {
		case BUILD:
		case MOVE_BUILDER:
		case ADD_BUILDER:
			break;
		case MOVE_BUILDER_LEVEL:
		case MOVE_BUILDER_HERMES:
			// Partitions the permutation in place: a Pass moves to the front and a Resign to the
			// back. A step or composite ending where legalLastPosition fails goes to the back on
			// step 0; on later steps it is dropped by pulling the last kept entry into the freed
			// slot and shrinking keep.
			if ((game.playerStateFlags[player] & 0x20) != 0) {				
				List<ActionInstance> actions = game.generateActions();
				int step = game.playerStateFlags[player] & 31;
				int top = 0;
				int bottom = order.length-1;
				int keep = order.length;
				for(int i = 0; i <= bottom; /*	*/) {
					ActionInstance ai = actions.get(order[i]);
					switch(ai.idx()) {
					case Step.IDX:
					case SantoriniCompositeAction.IDX:	
						int fromContents = game.board[ai.fromCell(game)];
						if (!game.legalLastPosition(player, ai.toCell(game), SantoriniGame.pieceIdx(fromContents))) {
							if (step == 0) {
								swap(order, i, bottom--);
							} else {
								order[i] = order[bottom];
								order[bottom--] = order[--keep];
							}
						} else {
							i++;
						}
						break;
					case Pass.IDX:
						swap(order, i++, top++);
						break;
					case Resign.IDX:
						swap(order, i, bottom--);
						break;
					default:
						i++;
					}
				}
				return order.length == keep ? order : Arrays.copyOf(order, keep);
			}
			// Moves the first Pass to the front, or returns unchanged if a Resign is met first;
			// with neither, falls through to the loop below.
			List<ActionInstance> actions = game.generateActions();
			for(int i = 0; i < order.length; ++i) {
				switch(actions.get(order[i]).idx()) {
				case Pass.IDX:
					swap(order, 0, i);
					return order;
				case Resign.IDX:
					return order;
				}
			}
			break;
		default:
			return order;
		}			
		// top and bottom mark the filled front and back, and the loop ends once goodMoveCount
		// actions are at the front, leaving the rest in random order.
		int[] baseOrder = Arrays.copyOf(order, size);
		int top = 0;
		int bottom = baseOrder.length-1;
		List<ActionInstance> actions = game.generateActions();
		for(int oidx = 0; oidx <= bottom; oidx++) {
			ActionInstance ai = actions.get(baseOrder[oidx]);
			switch(ai.idx()) {
			case Step.IDX:
				//	Moves onto height 3 are put first, moves down are put last
				int from = ai.fromCell(game);
				int fromVal = game.board[from];
				int to = ai.toCell(game);
				int toVal = game.board[to];
				if (SantoriniGame.height(toVal) == 3) {
					swap(baseOrder, oidx, top++);
					break;
				}
				if (SantoriniGame.height(toVal) < SantoriniGame.height(fromVal)) {
					swap(baseOrder, oidx, bottom--);
					break;
				}
				break;
			// A build is promoted when an own worker beside the target stands no higher than the
			// target's current height and no opponent worker does; for example, target height 1
			// with an own worker on height 1 qualifies.
			case Build.IDX:
			{				
				if (oidx != top) {
					int dest = ai.toCell(game);
					int height = SantoriniGame.height(game.board[dest])+1;
					boolean canStepTo = false;
					boolean opponentCanStepTo = false;
					for(int ncell : SantoriniConstants.onboardNeighbours[dest]) {
						int value = game.board[ncell];
						int owner = SantoriniGame.owner(value);
						if (owner != 0) {
							canStepTo |= (owner == game.mover && SantoriniGame.height(value)+1 <= height);
							opponentCanStepTo |= (owner != game.mover && SantoriniGame.height(value)+1 <= height);
						}
					}
					if (canStepTo && !opponentCanStepTo) {
						swap(baseOrder, oidx, top++);
						break;
					}
				}
				break;
			}
			// A dome goes to the front when an opponent worker beside it stands at least one level
			// below the target's height, and otherwise to the back.
			case BuildDome.IDX:	
			{				
				if (oidx != top) {
					int dest = ai.toCell(game);
					int height = SantoriniGame.height(game.board[dest]);
					boolean opponentCanStepTo = false;
					for(int ncell : SantoriniConstants.onboardNeighbours[dest]) {
						int value = game.board[ncell];
						int owner = SantoriniGame.owner(value);
						if (owner != 0) {
							opponentCanStepTo |= (owner != game.mover && SantoriniGame.height(value)+1 <= height);
						}
					}
					if (opponentCanStepTo) {
						swap(baseOrder, oidx, top++);
					} else {
						swap(baseOrder, oidx, bottom--);
					}
				}
				break;
			}
			// Only cells with eight neighbours are considered, and they are promoted when none of
			// those neighbours holds one of the mover's workers.
			case PlaceBuilder.IDX:
			{				
				if (oidx != top) {
					int dest = ai.toCell(game);
					boolean nextToFriend = false;
					if (SantoriniConstants.onboardNeighbours[dest].length < 8) {
						break;
					}
					for(int ncell : SantoriniConstants.onboardNeighbours[dest]) {
						int value = game.board[ncell];
						int owner = SantoriniGame.owner(value);
						nextToFriend |= (owner == game.mover);
					}
					if (!nextToFriend) {
						swap(baseOrder, oidx, top++);
						break;
					}
				}
				break;
			}
			// Passes are tried last; unclassified actions go to the front.
			case Pass.IDX:	
				swap(baseOrder, oidx, bottom--);
				break;
			default:
				swap(baseOrder, oidx, top++);
			}				
			if (top >= goodMoveCount) {
				return baseOrder;
			}
		}			
		return baseOrder;
	}

	private static void swap(int[] baseOrder, int index1, int index2) {
		int temp = baseOrder[index1];
		baseOrder[index1] = baseOrder[index2];
		baseOrder[index2] = temp;
	}
}
