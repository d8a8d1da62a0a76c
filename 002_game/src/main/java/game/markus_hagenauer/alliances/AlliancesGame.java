/*
 * Runs a two-player placement game in which each move puts any of three colours on any empty cell.
 * Each colour has start and end edge cells. After every placement, checkClaims lets the mover and
 * then the other player win that colour, either by linking its edges with that colour plus their
 * allied colour or by walling them apart with the allied colour alone. A player who holds two
 * claimed colours wins, and a full board with no winner is a draw. Moves are made by index through
 * applyNthAction, which keeps the empties array, the colour bitboards, the Zobrist hash and the
 * claims in step.
 */
package game.markus_hagenauer.alliances;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;

import game.BaseGame;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class AlliancesGame extends BaseGame {
	/** Piece colours, indexed by colour */
	static final Color[] PIECE_COLOUR = { null, Colours.ORANGE.getColour(), Colours.PURPLE.getColour(), Colours.GREEN.getColour() };

	static final int ORANGE = 1, PURPLE = 2, GREEN = 3;
	/**
	 * PLAYER_ALLIANCES[who][colour] is the colour that player pairs with colour: player 1 pairs
	 * orange with purple and player 2 pairs orange with green. Row 0 and column 0 are unused.
	 */
	static final int[][] PLAYER_ALLIANCES = { null, { 0, PURPLE, GREEN, ORANGE }, { 0, GREEN, ORANGE, PURPLE } };

	//@formatter:off
	private static final String[][] START_CELLS_S = { null, { "f1", "g1", "h1", "i1", "j1", "k1" },
				{ "f1", "e2", "d3", "c4", "b5", "a6" },
				{ "a6", "a7", "a8", "a9", "a10", "a11" } };
	private static final String[][] END_CELLS_S = { null, { "a11", "b11", "c11", "d11", "e11", "f11" },
				{ "f11", "g10", "h9", "i8", "j7", "k6" },
				{ "k6", "k5", "k4", "k3", "k2", "k1" } };
	
	private static final String[][] START_CELLS_L = { null, { "h1", "i1", "j1", "k1", "l1"},
			{ "f2", "e3", "d4", "c5", "b6"},
			{ "a8", "a9", "a10", "a11", "a12"}};
	
	private static final String[][] END_CELLS_L = { null, { "b13", "c13", "d13", "e13","f13"},
			{ "h12", "i11", "j10", "k9", "l8"},
			{ "m2", "m3", "m4", "m5", "m6"}};
	//@formatter:on

	private Context2D context;

	/** [colour][cell] */
	private IBitBoard2D[] cellColours;
	private IBitBoard2D[] allianceStarts, allianceEnds;
	private IBitBoard2D allCells;
	private int[] empties;
	private int numEmpties;

	/**
	 * claims[colour] holds the player who won that colour, or 0 while it is open. A colour is
	 * claimed at most once, because checkClaims tests for 0 before every attempt.
	 */
	private int[] claims;
	private int[] playerScores;
	/**
	 * claimHashes[colour][player] is XORed into the hash when that claim is made, so claims are
	 * part of the hash.
	 */
	private long[][] claimHashes;
	
	private boolean trainingMode;

	public AlliancesGame() {
	}

	public AlliancesGame deepCopy() {
		return new AlliancesGame(this);
	}

	public AlliancesGame(AlliancesGame that) {
		super(that);

		this.cellColours = new IBitBoard2D[4];
		for (int colour = 1; colour <= 3; ++colour)
			this.cellColours[colour] = that.cellColours[colour].deepCopy();

		// Only the state that moves change is cloned. The context, claimHashes, the start and end
		// boards and allCells are shared, because the code here only reads them after init;
		// checkBlocked, checkClaim and checkConnection take copies before mutating.
		this.context = that.context;
		this.claims = that.claims.clone();
		
		playerScores = that.playerScores.clone();
		this.trainingMode = that.trainingMode;

		// Move cache needs no copy

		this.empties = that.empties.clone();
		this.numEmpties = that.numEmpties;

		this.claimHashes = that.claimHashes;
		this.allianceEnds = that.allianceEnds;
		this.allianceStarts = that.allianceStarts;
		this.allCells = that.allCells;
	}

	/** Game-specific initialisation */
	final public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);

		final int COLS = this.topology.dimensions()[0], ROWS = this.topology.dimensions()[1];
		// Training mode lowers the move count at which checkClaim starts testing from 12 to 8.
		trainingMode = "training".equalsIgnoreCase(JSONUtilities.findString(json, "mode", "full"));

		// Pass the dimensions to the context so it can work with BitBoards
		this.context = new Context2D(COLS, ROWS);

		this.cellColours = new IBitBoard2D[4];
		for (int colour = 1; colour <= 3; ++colour)
			this.cellColours[colour] = context.createBitBoard2D();

		claims = new int[4];
		playerScores = new int[numPlayers + 1];

		// Start and end cells for each colour
		allianceStarts = new IBitBoard2D[4];
		allianceEnds = new IBitBoard2D[4];
		String[][] START_CELLS = topology.dimensions()[1] == 11 ? START_CELLS_S : START_CELLS_L;
		String[][] END_CELLS = topology.dimensions()[1] == 11 ? END_CELLS_S : END_CELLS_L;
		for (int colour = 1; colour <= 3; ++colour) {
			allianceStarts[colour] = context.createBitBoard2D();
			for (String cellName : START_CELLS[colour]) {
				Cell startCell = topology.descriptionToCell(cellName);
				if (startCell == null)
					System.out.println("Can't find " + cellName);
				int cell = startCell.cellId;
				allianceStarts[colour].set(cell);
			}

			allianceEnds[colour] = context.createBitBoard2D();
			for (String cellName : END_CELLS[colour]) {
				int cell = topology.descriptionToCell(cellName).cellId;
				allianceEnds[colour].set(cell);
			}
		}

		allCells = context.createBitBoard2D();
		for (int cell : topology.liveCells())
			allCells.set(cell);
		
		this.empties = new int[topology.cellCount()];
		this.numEmpties = 0;
		for (int cell : topology.liveCells())
			if (isEmpty(cell))
				empties[this.numEmpties++] = cell;
	}

	private final void setCell(int cell, int colour) {
		cellColours[colour].set(cell);
		this.hash ^= hashes[colour][cell];
	}

	private boolean isEmpty(int cell) {
		for (int colour = 1; colour <= 3; ++colour)
			if (cellColours[colour].get(cell))
				return false;
		return true;
	}

	private int cellColour(int cell) {
		for (int colour = 1; colour <= 3; ++colour)
			if (cellColours[colour].get(cell))
				return colour;
		return 0;
	}

	@Override
	public final List<ActionInstance> generateActions() {
		// applyNthAction clears this cache. The order, with colour outer and empty index inner,
		// matches the encoding applyNthAction decodes.
		if (!this.actions.isEmpty())
			return this.actions;

		for (int colour = 1; colour <= 3; ++colour)
			for (int eidx = 0; eidx < this.numEmpties; ++eidx)
				this.actions.add(new AlliancesAdd(colour, this.empties[eidx]));

		return this.actions;
	}

	@Override
	public final int numActions() {
		return 3 * this.numEmpties;
	}

	/**
	 * Removes an entry by moving the last empty into its slot, which takes constant time but
	 * reorders empties: with [5, 9, 12], popping index 0 returns 5 and leaves [12, 9].
	 */
	final public int popEmpties(int idx) {
		final int cell = empties[idx];
		empties[idx] = empties[--this.numEmpties];
		return cell;
	}

	@Override
	final public void applyNthAction(int n) {
		// n encodes (colour - 1) * numEmpties + empty index, so with 100 empties n = 237 places
		// green on empties[37]. numEmpties must be read here, before popEmpties shrinks it.
		final int eidx = n % numEmpties;
		final int colour = 1 + n / numEmpties;
		final int cell = popEmpties(eidx);
		setCell(cell, colour);
		// Claims are checked before advancePlayer, so that mover is still the player who just
		// placed.
		checkClaims(cell);
		advancePlayer();
		// A full board with no winner is a draw
		if (numEmpties == 0 && winner == 0)
			winner = -1;

		this.histCount++;
		// The cached actions are dropped because popEmpties reordered the empties, so the old
		// indices no longer match.
		this.actions.clear();
		this.actionHashes = null;
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action) {
		applyNthAction(n);
		return;
	}

	final public void applyAction(ActionInstance ai) {
		throw new UnsupportedOperationException(getClass().getSimpleName()
				+ " does not support ActionInstances efficiently.  Call applyNthAction directly.");
	}

	/** The list of skins the game wants to initially expose to the user */
	final public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new AlliancesCounter());
		skins.add(new AlliancesOutcomes());
		return skins;
	}

	/** Display name for a player */
	public final String getPlayerName(int playerId) {
		return "Player " + playerId;
	}

	/** Single-letter code for a colour */
	final static String getColourAbbreviation(int colour) {
		switch (colour) {
		case ORANGE:
			return "O";
		case PURPLE:
			return "P";
		case GREEN:
			return "G";
		default:
			throw new UnsupportedOperationException("Can't get here.");
		}
	}

	/** Pieces on the board, the off-board piece sources and the claim results */
	@Override
	final public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int colour = 1; colour <= 3; ++colour)
			for (int cell = cellColours[colour].nextSetBit(0); cell >= 0; cell = cellColours[colour].nextSetBit(cell + 1))
				drawables.add(new DrawableItem(cell, AlliancesCounter.key(colour)));
		for (int colour = 1; colour <= 3; ++colour)
			drawables.add(new DrawableItem(offCell(colour), AlliancesCounter.key(colour)));
		for (int colour = 1; colour <= 3; ++colour)
			drawables.add(new DrawableItem(resultCell(colour), AlliancesOutcomes.key(colour, claims[colour])));
		return drawables;
	}

	/**
	 * Gives the cell id of each colour's off-board source, which drawables and
	 * AlliancesAdd.fromCell use. With 11 columns CORNER is 3, giving 3, 13 and 23, and any colour
	 * other than 1 to 4 gives -1.
	 */
	final int offCell(int colour) {
		final int COLS = this.topology.dimensions()[0];
		final int CORNER = (COLS + 1) / 4;
		switch (colour) {
		case ORANGE:
			return (CORNER);
		case PURPLE:
			return (CORNER + COLS - 1);
		case GREEN:
			return (CORNER + 2 * (COLS - 1));
		case 4:
			return (CORNER - 1);
		}
		return -1;
	}

	final int resultCell(int colour) {
		return topology.cellCount() - 1 - offCell(colour);
	}

	/** All placed pieces are counted under index 0 */
	public final int[] getOwnedPieceCounts() { 
		int[] count = new int[numPlayers + 1]; 
		for (int colour = 1; colour <= 3; ++colour)
			count[0] += this.cellColours[colour].cardinality(); 
		return count; 
	}

	/** Zobrists */
	final public void initHashes(int pieceDim, int boardDim, int playerDim) {
		// Every array draws from one generator in sequence, so changing the order or the sizes
		// here changes every value drawn after it. Row 0 of hashes and of claimHashes is unused.
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, 4, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		claimHashes = HashGenerator.hashArray2D(r, 4, playerDim);
	}

	private final void checkClaims(int cell) {
		// Each open colour is tried for the mover first and then for the other player, since mover
		// ^ 3 swaps 1 and 2. So the mover wins a colour that both players could take on the same
		// move.
		for (int connectionColour = 1; connectionColour <= 3; ++connectionColour) {
			if (claims[connectionColour] == 0)
				checkClaim(connectionColour, cell, mover);
			if (claims[connectionColour] == 0)
				checkBlocked(connectionColour, cell, mover);
			if (claims[connectionColour] == 0)
				checkClaim(connectionColour, cell, mover ^ 3);
			if (claims[connectionColour] == 0)
				checkBlocked(connectionColour, cell, mover ^ 3);			
		}
		// Player 1 is tested first, so if one move gives both players their second claim, player 1
		// wins.
		if (playerScores[1] >= 2) {
			winner = 1;
		} else if (playerScores[2] >= 2) {
			winner = 2;
		}
	}
	
	/**
	 * Includes the player scores
	 */
	@Override 
	public String stateDescription() {
		return super.stateDescription() + "\n" + Arrays.toString(playerScores);
	}
	
	/**
	 * Check if the connection between start and end is blocked for a specific player 
	 * @param connectionColour - the alliance to check the connection of
	 * @param cell the cell just played
	 * @param who the player to check the blocking result (ignoring their other connections) for
	 */
	private void checkBlocked(int connectionColour, int cell, int who) {
		// histCount counts the moves before this one, so blocking is tested from the fifth
		// placement on.
		if(histCount < 4)
			return;
		
		int cellColour = cellColour(cell);
		int alliedColour = PLAYER_ALLIANCES[who][connectionColour];
		// Only a placement of who's allied colour can complete a wall, so any other placement
		// skips the search.
		if (cellColour != alliedColour)
			return;

		// The plane is every live cell except those of the allied colour. If the colour's edges
		// cannot meet through it, the allied stones have cut them apart.
		IBitBoard2D plane = allCells.deepCopy();
		plane.xor(cellColours[alliedColour]);
		if (!checkConnection(allianceStarts[connectionColour], allianceEnds[connectionColour], plane)) {
			claims[connectionColour] = who;
			this.hash ^= claimHashes[connectionColour][who];
			playerScores[who]++;
		}
	}

	private void checkClaim(int connectionColour, int cell, int who) {
		// Connections are tested from the thirteenth placement on, or the ninth in training mode.
		// A link completed earlier is found only when a later stone of either of the two colours
		// is placed.
		if(histCount < (trainingMode ? 8 : 12))
			return;
		
		int cellColour = cellColour(cell);
		int alliedColour = PLAYER_ALLIANCES[who][connectionColour];
		// The new stone must be the connection colour or who's ally; otherwise it cannot have
		// extended the path.
		if (cellColour != connectionColour && alliedColour != cellColour)
			return;

		IBitBoard2D plane = cellColours[connectionColour].deepCopy();
		plane.or(cellColours[alliedColour]);
		if (checkConnection(allianceStarts[connectionColour], allianceEnds[connectionColour], plane)) {
			claims[connectionColour] = who;
			this.hash ^= claimHashes[connectionColour][who];
			playerScores[who]++;
		}
	}
	
	/**
	 * A generic connection checker for bitboard planes.
	 * Stops as soon as start and end are connected
	 * @param start - starting area
	 * @param end - ending area
	 * @param plane - total connectivity
	 * @return is there a path between start and end within plane?
	 */
	private boolean checkConnection(IBitBoard2D start, IBitBoard2D end, IBitBoard2D plane) {
		int  lastCardinality = 0;
		IBitBoard2D accretion = start.deepCopy();
		accretion.and(plane);
		while (!accretion.intersects(end)) {
			// Each pass grows the reachable set by one ring of hex neighbours, masked to plane. A
			// pass with no growth means end is unreachable: 3 cells, then 5, then 5 again returns
			// false, and an empty start set fails at once because lastCardinality starts at 0.
			int thisCardinality = accretion.cardinality();
			// That is, no progress
			if (thisCardinality == lastCardinality)
				return false;
			lastCardinality = thisCardinality;
			accretion.or(accretion.allHexAdjacentExclusive(this.context));
			accretion.and(plane);
		}
		return true;
	}

	@Override
	public final void nullMove() {
		defaultNullMove();
	}
}
