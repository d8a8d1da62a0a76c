/*
 * A board game in which players put numbered tiles onto coloured discs in empty cells, and
 * same-coloured neighbouring cells join into groups. A tile scores its number when that number
 * equals the size of its group. init stocks the discs and tiles, then builds the board: either a
 * fixed rectangle with random cells blocked, or a random connected shape. setCell and merge keep a
 * group id, size and bitmask of numbers for every group, and these drive move generation, scoring
 * and the mutability check. applyAction also keeps a running XOR hash of cell contents and stock
 * counts, using the key tables made in initHashes.
 */
package game.asmv;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.GenericFactory;
import aiai.core.domain.game.FMCGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@SuppressWarnings("serial")
public final class ActualSizeMayVary extends BaseGame implements FMCGame {

	/**
	 * Configuration shared by reference with every copy made through the copy constructor.
	 */
	private Immutables immutables;
	
	/**
	 * Per-cell colour: 0 is empty, DEAD is a killed cell and NULL is a blocked cell; other values
	 * are disc colours.
	 */
	private int[] cellColours;
	/**
	 * Group id for each coloured cell; cells that never joined a group keep 0.
	 */
	private int[] cellGroups;
	private int[] cellOwners;
	private int[] cellNumbers;
	/**
	 * Cell count of each group, indexed by group id; a group emptied by a merge keeps 0.
	 */
	private int[] groupCounts;
	private boolean[] groupMutable;
	/**
	 * Bitmask per group, with bit n set when some tile numbered n lies in the group.
	 */
	private int[] groupNumbers;
	private int[] teamAffiliation;
	private boolean[] isWinner;
	/**
	 * Last issued group id; starts at 1, so real groups are numbered from 2.
	 */
	private int nextId;
	
	private boolean oldBoardBuild;
	private boolean sharedWin;
	private int mySize;
	private int myRows;
	private int myCols;
	private int winnerCount;
	
	private int myCellCount;
	/**
	 * Discs left per colour index; index 0 is not a disc colour in the built-in layouts.
	 */
	private int[] discCounts;
	/**
	 * Tiles left, as numberCounts[player][number]; row 0 is never filled.
	 */
	private int[][] numberCounts;
	private long[][] colourCountHashes;
	/**
	 * Hash key tables indexed by a remaining count, so a count change is hashed as XOR of the old
	 * key with the new key.
	 */
	private long[][][] numberCountHashes;
	private long[][][][] cellHashes;
	
	/**
	 * Empty playable cells left; the game ends when it reaches 0.
	 */
	private int activeCellCount;
	private TieBreakStrategy tbs;
	
	/**
	 * Issues the next group id and doubles groupCounts whenever the id would not fit.
	 */
	private final int getNextId() {
		nextId++;
		if (nextId >= groupCounts.length) {
			groupCounts = Arrays.copyOf(groupCounts, groupCounts.length * 2);
		}
		return nextId;
	}
	
	public ActualSizeMayVary() {
	}
	
	/**
	 * Reads player count and stock sizes, sizes and builds the board, blocks the unused cells,
	 * then sets team affiliation and the tie-break rule.
	 */
	@Override
	public void init(Object resolver,  Object json) throws FactoryException {
		numPlayers = JSONUtilities.findInt(json, "numPlayers", 2);
		isWinner = new boolean[numPlayers+1];
		immutables = new Immutables(this, json);
		// Each player holds maxTile copies of 1 down to one copy of maxTile, so
		// maxTile(maxTile+1)/2 tiles each; for maxTile 5 that is 15, or 30 for two players.
		myCellCount = numPlayers * immutables.maxTile * (immutables.maxTile + 1) / 2;
		
		if (immutables.customDiscs) {
			List<Object> cc = JSONUtilities.findList(json, "discCounts", null);
			discCounts = new int[cc.size()];
			for (int i=0; i<discCounts.length; i++) {
				discCounts[i] = ((Number) cc.get(i)).intValue();
			}
		} else {
			discCounts = new int[4];
			if (immutables.balancedDiscs) {
				// With 30 tiles, the square board gets 15 discs of colour 1 and 15 of colour 3; an
				// odd total gives the extra disc to colour 1.
				if (immutables.squareWorld) {
					discCounts[0] = 0;
					discCounts[1] = myCellCount / 2 + (myCellCount % 2);
					discCounts[2] = 0;
					discCounts[3] = myCellCount/2;
				} else {
					discCounts[0] = 0;
					discCounts[1] = myCellCount / 3;
					discCounts[2] = myCellCount / 3;
					discCounts[3] = myCellCount / 3;
					if (myCellCount % 3 >= 1) {
						discCounts[1]++;
					}
					if (myCellCount % 3 == 2) {
						discCounts[2]++;
					}
				}
			} else {
				// The unbalanced stocks move one disc from the last colour to the first; 30 tiles
				// give 16/14 on a square board, or 11/10/9 with three colours.
				if (immutables.squareWorld) {
					discCounts[0] = 0;
					discCounts[1] = myCellCount / 2 + 1;
					discCounts[2] = 0;
					discCounts[3] = myCellCount / 2 - 1 + (myCellCount % 2);
				} else {
					discCounts[0] = 0;
					discCounts[1] = myCellCount / 3 + 1;
					discCounts[2] = myCellCount / 3;
					discCounts[3] = myCellCount / 3 - 1;
					if (myCellCount % 3 >= 1) {
						discCounts[1]++;
					}
					if (myCellCount % 3 == 2) {
						discCounts[2]++;
					}
				}
			}

		}
		// Tile stocks are rebuilt here, and myCellCount is recomputed from them so that the board
		// size matches the real number of tiles.
		numberCounts = new int[numPlayers+1][];
		if (immutables.customTileSets != 0) {

			myCellCount = 0;
			if (immutables.customTileSets > 0) {
				for (int i = 0; i < numPlayers; i++) {
					// Preset rows alternate between players by parity, so players 1 and 3 share
					// row 0 and players 2 and 4 share row 1.
					numberCounts[i + 1] = new int[TITLE_PRESETS[immutables.customTileSets][0].length + 1];
					for (int j = 0; j < TITLE_PRESETS[immutables.customTileSets][0].length; j++) {
						numberCounts[i + 1][j + 1] = TITLE_PRESETS[immutables.customTileSets][i % 2][j];
						myCellCount += numberCounts[i + 1][j + 1];
					}
				}
			} else {
				// Custom per-player counts come from JSON; slot i+1 holds the count for tile
				// number i+1.
				List<Object> pnc = JSONUtilities.findList(json, "numberCounts", null);
				for (int playerIdx = 0; playerIdx < pnc.size(); playerIdx++) {
					List<Object> counts = (List<Object>) pnc.get(playerIdx);
					numberCounts[playerIdx + 1] = new int[counts.size() + 1];
					for (int i = 0; i < counts.size(); i++) {
						numberCounts[playerIdx + 1][i + 1] = ((Number) counts.get(i)).intValue();
						myCellCount += numberCounts[playerIdx + 1][i + 1];
					}
				}
			}
		} else {
			myCellCount = numPlayers * immutables.maxTile * (immutables.maxTile + 1) / 2;

			for (int playerIdx = 0; playerIdx < numPlayers; playerIdx++) {
				numberCounts[playerIdx + 1] = new int[immutables.maxTile + 1];
				for (int i = 0; i < immutables.maxTile; i++) {
					numberCounts[playerIdx + 1][i + 1] = immutables.maxTile - i;
				}
			}
			
		}

		if (oldBoardBuild) {
			// Board side grows with the square root of the tile count; with 30 tiles and no extra
			// stones, sqrt(29.5)*2 = 10.86 truncates to 10, so mySize = 12, giving 6 columns and 6
			// rows.
			mySize = (int)(Math.sqrt(myCellCount - 0.5)*2)+2+immutables.extraStones;
			myCols = (mySize+1)/2;
			myRows = mySize/2;
			JSONUtilities.setOjectByPath(json, "world.board.topology.cols", myCols);
			JSONUtilities.setOjectByPath(json, "world.board.topology.rows", myRows);
			

		// The topology only exists after the base init, so the per-cell arrays are sized here; the
		// blocking below also needs cellHashes to be ready by then.
		super.init(resolver, json);
		
		int numCells = topology.cellCount();
		cellColours = new int[numCells];
		cellGroups = new int[numCells];
		groupCounts = new int[numCells];
		groupNumbers = new int[numCells];
		nextId = 1;
		cellNumbers = new int[numCells];
		cellOwners = new int[numCells];
		teamAffiliation = new int[numPlayers+1];
		groupMutable = new boolean[groupCounts.length];

		activeCellCount = topology.liveCells().length;

		// Surplus cells beyond the tile count are blocked: 36 cells with 30 tiles give 6 blocks,
		// spread over live cells in a seed-driven random order.
		int blocks = myRows*myCols - myCellCount;
		int[] scramble = FastMaths.randomPermutation(new Random(seed), numCells);
		int i = 0;
		while (blocks > 0) {
			if (!topology.deadCells()[scramble[i]]) {
				blocks--;
				setCell(scramble[i], NULL, 0, 0);
				hash ^= cellHashes[0][0][0][scramble[i]];
			}
			i++;
		}
		} else {
			// Builds a 101 by 101 temporary board, grows a region of exactly myCellCount cells on
			// it, and then sizes the real board to fit that region.
			Random randInt = new Random();
			int bigEnough = 50;
			JSONUtilities.setOjectByPath(json, "world.board.topology.cols", 2*bigEnough + 1);
			JSONUtilities.setOjectByPath(json, "world.board.topology.rows", 2*bigEnough + 1);

			Topology tempTop = (Topology) GenericFactory.instance(this, JSONUtilities.searchValueForKey(json, "topology"), "topology.SquareAll");

			// plate holds the chosen cells; bucket holds the unchosen neighbours of chosen cells,
			// from which the next cell is drawn at random.
			List<Integer> plate = new ArrayList<>();
			List<Integer> bucket = new ArrayList<>();
			
			// grow a random connected region of cells from the centre of a large temporary board
			plate.add(tempTop.calcCellId(bigEnough, bigEnough));
			
			while (plate.size() < myCellCount) {
				// Only the latest cell's neighbours are added, but earlier frontier cells stay in
				// the bucket, so growth can continue from anywhere on the region's edge.
				for (int neighbour : tempTop.neighbours()[plate.get(plate.size()-1)]) {
					if (!plate.contains(neighbour) && !bucket.contains(neighbour)) {
						bucket.add(neighbour);
					}
				}
				plate.add(bucket.get(randInt.nextInt(bucket.size())));
				bucket.removeIf(n -> plate.contains(n));
			}
			
			// The minimum starts at 101, just past the largest coordinate on the 101-wide board,
			// so the first cell always replaces it.
			int minX = 101;
			int minY = 101;
			int maxX = 0;
			int maxY = 0;
			
			for (int i : plate) {
				int tempX = i / (2*bigEnough+1);
				int tempY = i % (2*bigEnough+1);
				
				minX = Math.min(minX, tempX);
				minY = Math.min(minY, tempY);
				maxX = Math.max(maxX, tempX);
				maxY = Math.max(maxY, tempY);
			}
			
			List<Integer> freeCells = new ArrayList<>();
			// Bounding box plus 2 leaves a one-cell border on each side; the +1 offset below
			// shifts the region inside that border.
			myCols = maxX - minX + 3;
			myRows = maxY - minY + 3;
			
			JSONUtilities.setOjectByPath(json, "world.board.topology.cols", myCols);
			JSONUtilities.setOjectByPath(json, "world.board.topology.rows", myRows);
			
			super.init(resolver,  json);
			
			for (int i : plate) {
				int tempX = i / (2*bigEnough+1);
				int tempY = i % (2*bigEnough+1);
				int newX = tempX - minX;
				int newY = tempY - minY;
				
				int newCell = topology.calcCellId(newX+1, newY+1);
				freeCells.add(newCell);
			}
			
			int numCells = topology.cellCount();
			cellColours = new int[numCells];
			cellGroups = new int[numCells];
			groupCounts = new int[numCells];
			groupNumbers = new int[numCells];
			nextId = 1;
			cellNumbers = new int[numCells];
			cellOwners = new int[numCells];
			teamAffiliation = new int[numPlayers+1];
			groupMutable = new boolean[groupCounts.length];

			activeCellCount = topology.liveCells().length;
			
			// Every real-board cell outside the grown region is blocked and takes part in the
			// hash, just like the random blocks of the square build.
			for (int i = 0; i < numCells; i++) {
				if (!freeCells.contains(i)) {
					setCell(i, NULL, 0, 0);
					hash ^= cellHashes[0][0][0][i];
				}
			}
		}

		// Without teams each player is its own side; in team mode odd players map to side 1 and
		// even players to side 2.
		if (immutables.teamMode == false) {
			for (int i=0; i<numPlayers+1; i++) {
				teamAffiliation[i] = i;
			}	
		} else {
			teamAffiliation[0] = 0;
			for (int i=0; i<numPlayers+1; i++) {
				teamAffiliation[i] = ((i-1) % 2)+1;
			}	
		}
		
		// valueOf throws if the configured name is not a TieBreakStrategy constant.
		tbs = TieBreakStrategy.valueOf(JSONUtilities.findString(json, "tieBreakStrategy", "MOVE_ORDER"));
		
		if ("SHARED_WIN".equals(JSONUtilities.findString(json, "tieBreakStrategy", "MOVE_ORDER"))) {
			sharedWin = true;
		}
	}
	
	/**
	 * Writes a cell's contents and uses up one empty cell; only cells with a non-negative colour
	 * join a group and add their number bit to it.
	 */
	private void setCell(int cell, int colour, int number, int owner){
		cellColours[cell] = colour;
		cellOwners[cell] = owner;
		cellNumbers[cell] = number;
		if (colour >= 0) {
			merge(cell);
			int group = cellGroups[cell];
			groupNumbers[group] |= (1 << number);
		}
		activeCellCount--;
	}

	/**
	 * Both values are negative, so setCell keeps killed and blocked cells out of every group.
	 */
	private static final int DEAD = -1; 
	private static final int NULL = -2; 
	/**
	 * Tile presets, chosen by customTileSets: each pair gives per-number counts for odd and even
	 * players, and entry 0 is a placeholder because only positive indices are read.
	 */
	private final static int[][][] TITLE_PRESETS = {
		{ { 0 } },
		{ {3,3,3,3,3}, {3,3,3,3,3} },
		{ {3,3,3,3,3,3}, {3,3,3,3,3,3} },
		{ {4,3,2,2,1,1,1}, {3,3,3,2,2,1,0} },
		{ {3,3,3,2,2,1,0}, {4,3,2,2,1,1,1} },
		{ {4,4,3,2,2,1,1,1}, {4,3,3,3,2,2,1,0} },
		{ {4,3,3,3,2,2,1,0}, {4,4,3,2,2,1,1,1} },
	};
	
	/**
	 * Scratch buffer for the groups that one placement must fold away; each instance gets its own
	 * array.
	 */
	private final int MAX_MERGERS = 128;
	private final int[] mergers = new int[MAX_MERGERS];
	/**
	 * Joins a newly coloured cell to its same-coloured neighbours, keeping the smallest group id
	 * and folding the others into it. With neighbour groups 5, 3, 5 the survivor becomes 3 and
	 * mergers holds 5, 5; the second merge then adds 0, because group 5's count was already
	 * cleared. A cell with no matching neighbour starts a fresh group of size 1.
	 */
	private void merge(int cellId) {
		int value = cellColours[cellId];
		
		int mCount = 0;
		int minGroup = Integer.MAX_VALUE;

		for (int ncell : topology.neighbours()[cellId]) {
			if (cellColours[ncell] == value) {
				
				int newGroup = cellGroups[ncell];
				if (minGroup == Integer.MAX_VALUE) {
					minGroup = newGroup;
				} else if (minGroup < newGroup) {
					mergers[mCount++] = newGroup;
				} else if (minGroup > newGroup) {
					mergers[mCount++] = minGroup;
					minGroup = newGroup;
				} 
			}
		}
		
		if (minGroup != Integer.MAX_VALUE) {
			cellGroups[cellId] = minGroup;
			groupCounts[minGroup]++;

			for (int g = 0; g < mCount; g++) {
				merge(minGroup, mergers[g]);
			}
			return;
		}
		
		int next = getNextId();
		cellGroups[cellId] = next;
		groupCounts[next] = 1;
	}

	/**
	 * Moves the size and number bits of group max into group min and relabels every cell of max by
	 * a full scan.
	 */
	private void merge(int min, int max) {
		
		if (min == max) {
			return;
		}
		
		groupCounts[min] += groupCounts[max];
		groupCounts[max] = 0;
		
		groupNumbers[min] |= groupNumbers[max];
		groupNumbers[max] = 0;

		for (int i = 0; i < cellGroups.length; i++) {
			if (cellGroups[i] == max) {
				cellGroups[i] = min;
			}
		}
	}


	/**
	 * Copies the mutable board and stock arrays so that play on the copy leaves the source
	 * untouched; immutables and the hash key tables are shared by reference.
	 */
	public ActualSizeMayVary(ActualSizeMayVary target) {
		super(target);
		cellColours = Arrays.copyOf(target.cellColours, target.cellColours.length);
		nextId = target.nextId;
		cellGroups = Arrays.copyOf(target.cellGroups, target.cellGroups.length);
		groupNumbers = Arrays.copyOf(target.groupNumbers, target.groupNumbers.length);
		groupCounts = Arrays.copyOf(target.groupCounts, target.groupCounts.length);
		discCounts = Arrays.copyOf(target.discCounts, target.discCounts.length);
		numberCounts = new int[target.numberCounts.length][];
		for (int p=1; p<=numPlayers; p++) {
			numberCounts[p] = Arrays.copyOf(target.numberCounts[p], target.numberCounts[p].length);
		}
		cellOwners = Arrays.copyOf(target.cellOwners, target.cellOwners.length);
		cellNumbers = Arrays.copyOf(target.cellNumbers, target.cellNumbers.length);
		activeCellCount = target.activeCellCount;
		tbs = target.tbs;
		myCellCount = target.myCellCount;
		immutables = target.immutables;
		colourCountHashes = target.colourCountHashes;
		numberCountHashes = target.numberCountHashes;
		cellHashes = target.cellHashes;
		sharedWin = target.sharedWin;
		teamAffiliation = Arrays.copyOf(target.teamAffiliation, target.teamAffiliation.length);
		isWinner = Arrays.copyOf(target.isWinner, target.isWinner.length);
		groupMutable = Arrays.copyOf(target.groupMutable, target.groupMutable.length);
	}
	
	/**
	 * Builds Zobrist-style keys from a generator tied to the class, so they match across
	 * instances: one key per reachable stock count, per-player keys, and a cell key for each
	 * (owner, colour, number, cell).
	 */
	@Override
	public void initHashes() {
		Random r = HashGenerator.classRng(this.getClass());
		colourCountHashes = new long[discCounts.length][];
		for (int col = 0; col < discCounts.length; col++) {
			if (discCounts[col] > 0) {
				colourCountHashes[col] = HashGenerator.hashArray1D(r, discCounts[col] + 1);
			}
		}

		// Rows are sized by player 1's number range, so every player needs a row no longer than
		// player 1's.
		numberCountHashes = new long[numPlayers + 1][numberCounts[1].length][];
		for (int p=1; p<numPlayers+1; p++){
			for (int n = 0; n < numberCounts[p].length; n++) {
				if (numberCounts[p][n] > 0) {
					numberCountHashes[p][n] = HashGenerator.hashArray1D(r, numberCounts[p][n] + 1);
				}
			}

		}
			
		phashes = HashGenerator.hashArray1D(r, numPlayers+1);
		
		cellHashes = new long[numPlayers+1][][][];
		for(int p = 0; p<= numPlayers; p++) {		
			cellHashes[p] = HashGenerator.hashArray3D(r, 
					discCounts.length, 
					numberCounts[1].length, 
					topology.cellCount()); 
		}
	}

	/**
	 * Lists the moves for the player to move and caches them in actions, which is returned as-is
	 * while it is non-empty. A cell and colour allow number n only if no adjacent group of that
	 * colour holds n. If two distinct adjacent groups already share a number, numberFlags becomes
	 * -1 and blocks every AddNumber of that colour, because joining them would repeat a number.
	 * Example: neighbour groups {2,3} and {1} leave only numbers 4 and up.
	 */
	@Override
	public List<ActionInstance> generateActions() {
		if (actions.size() > 0) {
			return actions;
		}

		for (int cell : topology.liveCells()) {
			
			if (cellColours[cell] == 0) {
				
				for (int c = 0; c < discCounts.length; c++) {
					
					
					if (discCounts[c] == 0) {
						continue;
					}
					
					int numberFlags = 0;
					int[] matchingGroups = new int[4];
					int[] matchingNums = new int[4];
					int matchCount = 0;
					for (int ncell : topology.neighbours()[cell]) {
						if (cellColours[ncell] == c) {
							int group = cellGroups[ncell];
							boolean found = false;
							for (int m=0; m<matchCount; m++) {
								if (group == matchingGroups[m]) {
									found = true;
									break;
								}
								if ((groupNumbers[group] & matchingNums[m]) != 0) {
									numberFlags = -1;
									found = true;
									break;
								}
								
							}
							if (!found) {
								matchingGroups[matchCount] = group;
								matchingNums[matchCount] = groupNumbers[group];
								matchCount++;
								numberFlags |= groupNumbers[group];
							}
						}
						
					}
					for (int n = 1; n < numberCounts[mover].length; n++) {
						
						if (numberCounts[mover][n] == 0) {
							continue;
						}
						if ((numberFlags & (1 << n)) == 0) {
							actions.add(new AddNumber(n, c, cell));
						}
						// Kill moves are offered for every tile in stock, whatever the number
						// clash, since a killed cell joins no group.
						if (immutables.allowKill == true) {
							actions.add(new Kill(n, c, cell));
						}
						
					}
					
				}
			}
		}

		// With no legal placement the player must pass.
		if (actions.isEmpty()) {
			actions.add(new ForcedPass());
		}
		return this.actions;
	}

	/**
	 * Applies a pass, placement or kill. Stock changes are hashed by XOR-ing out the key for the
	 * old count and XOR-ing in the key for the decremented count. The game ends once no empty
	 * playable cell remains.
	 */
	@Override
	public void applyAction(ActionInstance rawAi) {

			// Without continueAfterPass the first pass ends the game; otherwise the passes counted
			// in consecutivePasses must reach numPlayers.
			if (rawAi.isPass()) {
			if (!immutables.continueAfterPass) {
				setWinner();
			} else {
				if (++consecutivePasses >= numPlayers) {
					setWinner();
				}
			}
		} else if (rawAi instanceof AddNumber) {
			AddNumber ai = (AddNumber) rawAi;
			setCell(ai.cell, ai.colour, ai.number, mover);			
			hash ^= cellHashes[mover][ai.colour][ai.number][ai.cell];
			hash ^= colourCountHashes[ai.colour][discCounts[ai.colour]] ^ numberCountHashes[mover][ai.number][numberCounts[mover][ai.number]];
			discCounts[ai.colour]--;
			numberCounts[mover][ai.number]--;
			hash ^= colourCountHashes[ai.colour][discCounts[ai.colour]] ^ numberCountHashes[mover][ai.number][numberCounts[mover][ai.number]];
		} else {
			// A kill marks the cell DEAD under the owner-0 key and still uses up one disc and one
			// tile of the chosen colour and number.
			Kill ai = (Kill) rawAi;
			setCell(ai.cell, DEAD, 0, 0);			
			hash ^= cellHashes[0][0][0][ai.cell];
			hash ^= colourCountHashes[ai.colour][discCounts[ai.colour]] ^ numberCountHashes[mover][ai.number][numberCounts[mover][ai.number]];
			discCounts[ai.colour]--;
			numberCounts[mover][ai.number]--;
			hash ^= colourCountHashes[ai.colour][discCounts[ai.colour]] ^ numberCountHashes[mover][ai.number][numberCounts[mover][ai.number]];
		}

		if (activeCellCount == 0) {
			setWinner();
		}
		advancePlayer();
	}
	
	/**
	 * A tile scores only when its number equals its group's size; for example a 3 scores when its
	 * group has exactly three cells. Blocked and dead cells carry number 0 and never score.
	 */
	private int[] getScores() {
		int[] totals = new int[numPlayers+1];
		for (int cell = 0; cell < cellColours.length; cell++) {
			if (cellNumbers[cell] > 0 && cellNumbers[cell] == groupCounts[cellGroups[cell]]) {
				totals[cellOwners[cell]] += cellNumbers[cell];
			}
		}
		return totals;
	}	
	
	/**
	 * Without teams, every player on the top total is flagged in isWinner, and the tie-break
	 * strategy settles any tie. In team mode each side's scores are sorted ascending, empty slots
	 * are padded with myCellCount, and the sides are compared as base-myCellCount numbers, weakest
	 * member first. With c=30, team scores [5,9,30] give 4800 and [4,7,30] give 3840, so team 1
	 * wins; an exact tie goes to team 1.
	 */
	private void setWinner() {
		
		int[] totals = getScores();
		if (immutables.teamMode == false) {
		int max = 0;
		for (int n : totals) {
			max = Math.max(max, n);
		}
		
		winnerCount = 0;

		for (int i=0; i<totals.length; i++) {
			if (totals[i] == max) {
				winnerCount++;
				isWinner[i] = true;
			}
		}

		if (winnerCount > 1) {
			winner = tbs.select(mover, max, totals);
		} else {
			for (int i = 1; i < totals.length; i++) {
				if (totals[i] == max) {
					winner = i;
					break;
				}
			}
		}
		} else {
			int[] team1 = {myCellCount, myCellCount, myCellCount};
			int[] team2 = {myCellCount, myCellCount, myCellCount};
			for (int i = 1; i < totals.length; i++) {
				if (i % 2 == 1) {
					// Odd player i fills slot i/2 and even player i fills slot i/2-1, so players
					// 1,3,5 and 2,4,6 each fill slots 0 to 2.
					team1[i/2] = totals[i];
				} else {
					team2[(i/2)-1] = totals[i];
				}
				Arrays.sort(team1);
				Arrays.sort(team2);
				
				int team1Result = ((myCellCount*myCellCount) * team1[0]) + ((myCellCount * team1[1])) + (team1[2]); 
				int team2Result = ((myCellCount*myCellCount) * team2[0]) + ((myCellCount * team2[1])) + (team2[2]);
				
				if (team2Result > team1Result) {
					winner = 2; } else { winner = 1; 			}
			}
		}
	}
	
	/**
	 * Returns +1 or -1 for a shared win (winner -5) according to isWinner, 0 when winner is zero
	 * or below, and otherwise +1 only for members of the winning side.
	 */
	@Override
	public int mcScore(int player) {
		if (winner == -5) {
			return (isWinner[player] ? 1 :-1);
		}
		if (winner <= 0) {
			return 0;
		}
		
		return teamAffiliation[player] == winner ? 1 : -1;
	}
	
	/**
	 * Before the end, only scoring tiles in groups that can no longer change are counted; at the
	 * end every scoring tile counts.
	 */
	@Override
	public String stateDescription() {
		UpdateMutability();
		int[] totals = new int[numPlayers+1];
		for (int cell = 0; cell < cellColours.length; cell++) {
			if (cellNumbers[cell] > 0 && cellNumbers[cell] == groupCounts[cellGroups[cell]]) {
				if (!groupMutable[cellGroups[cell]] || isTerminal() ) {
					totals[cellOwners[cell]] += cellNumbers[cell];
				}
			}
		}

		if (isTerminal()) {
			String pname;
			
			if (winner == -5) {
					// Lists the sharing players with commas and then drops the trailing comma.
					pname = "(";
					for (int p=1; p <= numPlayers; p++) {
						if (isWinner[p]) {
							pname += getPlayerName(p) + ",";
						}
					}
					pname = pname.substring(0, pname.length()-1);
					pname += ") share victory";
					
				} else {
					if (winner <= 0) {
						pname = STATE_DESCRIPTIONS[- winner]; 
					} else {
						pname = getPlayerName(winner);
						if (immutables.teamMode) {
							pname += "'s team won ";
						} else {
							pname += " won ";
						}
					}
				}
			pname += "\n";
			for (int q=1; q<=numPlayers; q++) {
				pname += getPlayerName(q) + " " ;
				pname += totals[q];
				pname += "\n";
			}
			return pname;

		} else {
			StringBuilder panel = new StringBuilder();
			// Remaining discs per colour, then each player's remaining tiles as digits; three 1s
			// and two 2s print as 11122.
			for (int c = 1; c < discCounts.length; c++) {
				panel.append(Colours.lookup(c).shortName).append(" ").append(discCounts[c]).append("    ");
				panel.append("\n");
			}
			panel.append("\n");
			
			for (int p = 1; p <= numPlayers; p++) {
				panel.append(getPlayerName(p)).append(" ");
				for (int n=1; n < numberCounts[p].length; n++) {
					for (int x=0; x<numberCounts[p][n]; x++) {
						panel.append((char)('0'+n));
					}
				}
				panel.append("\n");
			}
			panel.append("\n");
			for (int q=1; q<=numPlayers; q++) {
				panel.append(getPlayerName(q)).append(" ");
				panel.append(totals[q]);
				panel.append("\n");
			}
			return getOwnerName() + " to move (" + totals[mover] + ")\n" + panel.toString();
		}
	}
	
	/**
	 * Maps player ids 1 to 6 to colour names; index 0 is blank.
	 */
	@Override
	public String getPlayerName(int playerId) {
		return new String[]{"", "Green", "Purple", "Orange", "White", "Black", "Grey"}[playerId];
	}


	@Override
	public ActualSizeMayVary deepCopy() {
		return new ActualSizeMayVary(this);
	}
	
	@Override 
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new DiscSkin());
		skins.add(new NumberSkin());
		return skins;
	}

	/**
	 * Rebuilds groupMutable by marking the groups next to an empty cell where some tile still held
	 * by any player could legally be placed. Such a group may still grow, so its score is not
	 * final. The neighbour scan follows the same rules as generateActions.
	 */
	private void UpdateMutability () {
		
		groupMutable = new boolean[groupCounts.length];

		for (int cell : topology.liveCells()) {
			
			if (cellColours[cell] == 0) {
				
				for (int c = 0; c < discCounts.length; c++) {
					
					
					if (discCounts[c] == 0) {
						continue;
					}
					
					int numberFlags = 0;
					int[] matchingGroups = new int[4];
					int[] matchingNums = new int[4];
					int matchCount = 0;
					for (int ncell : topology.neighbours()[cell]) {
						if (cellColours[ncell] == c) {
							int group = cellGroups[ncell];
							boolean found = false;
							for (int m=0; m<matchCount; m++) {
								if (group == matchingGroups[m]) {
									found = true;
									break;
								}
								if ((groupNumbers[group] & matchingNums[m]) != 0) {
									numberFlags = -1;
									found = true;
									break;
								}
								
							}
							if (!found) {
								matchingGroups[matchCount] = group;
								matchingNums[matchCount] = groupNumbers[group];
								matchCount++;
								numberFlags |= groupNumbers[group];
							}
						}
						
					}
					int[] totalNumberCounts = new int[numberCounts[mover].length];
					for (int p=1; p<numPlayers+1; p++) {
						for (int j = 1; j< numberCounts[mover].length; j++) {
							totalNumberCounts[j] += numberCounts[p][j];
						}
					}
					
					for (int n = 1; n < numberCounts[mover].length; n++) {
						
						if (totalNumberCounts[n] != 0)
						if ((numberFlags & (1 << n)) == 0) {
							// All four slots are walked, so unused slots still holding 0 mark
							// entry 0, which is no real group id.
							for (int group : matchingGroups) {
								groupMutable[group] = true;
							}
						}
						
					}
					
				}
			}
		}
	}
	
	
	/**
	 * Draws a disc for each cell with a non-zero colour. A number is drawn when its tile scores,
	 * or while winner is 0 and its group is still mutable, so numbers in settled groups that do
	 * not score are hidden.
	 */
	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);

		for (int cell = 0; cell < cellColours.length; cell++) {
			if (cellColours[cell] != 0) {
				results.add(new DrawableItem(cell, DiscSkin.key(Colours.lookup(cellColours[cell]).index)));
			}
		}
		
		UpdateMutability();
		
		for (int cell = 0; cell < cellColours.length; cell++) {
			if (cellNumbers[cell] != 0) {
				if ((winner == 0 && groupMutable[cellGroups[cell]]) || groupCounts[cellGroups[cell]] == cellNumbers[cell]) {
					results.add(new DrawableItem(cell, NumberSkin.key(cellOwners[cell], (char)('0'+cellNumbers[cell]))));
					
				}
			}
		}
		
		return results;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		return super.countPieces(cellColours);
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}
}
