/*
 * Holds the state of a two-player hex-board game for a minimax search and moves it through three
 * phases: players alternately place walls while wallsOff is positive, then place six starting
 * pieces (three each, alternating) while piecesOff is positive, then take turns of three action
 * points. generateActions picks the phase and fills the inherited actions list. Each action's
 * applyMe calls back into the public mutators here, such as addPiece, movePieceNotFire,
 * fireWalkWithMe, capture and nextAction, and applyAction then checks whether an adept stands on
 * the opposing horizon. The board array (packed cell values) and the pieces array (cell per piece
 * index) must stay in step. Every change XORs matching keys into the inherited hash, so initHashes
 * must run before init.
 */
package game.hermetica;

import aiai.core.action.ActionInstance;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.BottomFirstGameDrawer;
import game.hermetica.actions.AddAdept;
import game.hermetica.actions.AddEarth;
import game.hermetica.actions.AddFire;
import game.hermetica.actions.AddShield;
import game.hermetica.actions.AddWall;
import game.hermetica.actions.AddWater;
import game.hermetica.actions.EarthCapture;
import game.hermetica.actions.EarthPush;
import game.hermetica.actions.EarthPushShield;
import game.hermetica.actions.FireShoot;
import game.hermetica.actions.HermeticaAction;
import game.hermetica.actions.MoveAdept;
import game.hermetica.actions.MoveEarth;
import game.hermetica.actions.MoveFireAll;
import game.hermetica.actions.MoveFireOnly;
import game.hermetica.actions.MoveShield;
import game.hermetica.actions.MoveWater;
import game.hermetica.actions.Resign;
import game.hermetica.actions.SkipRemainingActions;
import game.hermetica.actions.SkipRemainingSteps;
import game.hermetica.actions.WaterRelocate;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Each player has 11 pieces, indexed as follows (black pieces use the same order offset by 11):
 * 0  = Adept
 * 1  = Shield
 * 2  = Fire-1
 * 3  = Fire-2
 * 4  = Fire-3
 * 5  = Earth-1
 * 6  = Earth-2
 * 7  = Earth-3
 * 8  = Water-1
 * 9  = Water-2
 * 10 = Water-3
 */
public final class Hermetica extends BaseGame implements MinimaxGame
{
	/**
	 * 169 cells; sizes the wall bitset and the GOALS table, so every cell id used as an index
	 * there must stay below it.
	 */
	private final static int BOARD_SIZE = 26+52+91;
	/**
	 * Each player's seven home-row cells, indexed by player 1 or 2 with slot 0 unused; element
	 * adds and re-placed adepts go here, and an adept standing on the other player's row wins (see
	 * GOALS).
	 */
	static final int[][] HORIZON = new int[][]{
		null,
		{117,104,91,78,66,54,42},
		{126,114,102,90,77,64,51}
	};
	/**
	 * Starting cell of each player's adept; slot 0 is negative, so the wall bitset loop skips it.
	 */
	final static int[] PRIME_HEX = new int[]{-1,81,87};

	final static int[] BORDER = new int[] {130,143,156,157,158,159,160,161,162,150,138,38,25,12,11,10,9,8,7,6,18,30};
	/**
	 * Fixed wall layouts of twelve cells each, used by init for the Dawn, Noon and Dusk schemes.
	 */
	private final static int[] DAWN_WALLS = new int[]{80,93,120,34,110,97,71,58,134,48,75,88};
	private final static int[] NOON_WALLS = new int[]{68,56,94,82,120,135,112,100,74,86,48,33};
	private final static int[] DUSK_WALLS = new int[]{80,107,57,120,131,71,97,61,88,111,48,37};
	/**
	 * Piece index tables per player with slot 0 unused: black indices are white's plus 11, e.g.
	 * white Earth-2 is 6 and black Earth-2 is 17.
	 */
	public final static int[] ADEPT_IDX = new int[]{-1,0,11};
	public final static int[] SHIELD_IDX = new int[]{-1,1,12};
	public final static int[][] FIRE_IDX = new int[][] {null,{2,3,4},{13,14,15}};
	public final static int[][] EARTH_IDX= new int[][] {null,{5,6,7},{16,17,18}};
	public final static int[][] WATER_IDX = new int[][] {null,{8,9,10},{19,20,21}};
	public final static int[][] ELEMENT_IDX = new int[][] {null,{2,3,4,5,6,7,8,9,10},{13,14,15,16,17,18,19,20,21}};
	private final static String[] PIECE_NAMES = new String[]{"W-Adept","W-Shield","W-Fire-1","W-Fire-2","W-Fire-3","W-Earth-1","W-Earth-2","W-Earth-3","W-Water-1","W-Water-2","W-Water-3","B-Adept","B-Shield","B-Fire-1","B-Fire-2","B-Fire-3","B-Earth-1","B-Earth-2","B-Earth-3","B-Water-1","B-Water-2","B-Water-3"};
	/**
	 * Indexed by the low five bits of a cell value (piece index + 1): 0 maps to no owner, 1-11 to
	 * player 1 and 12-22 to player 2.
	 */
	private final static int[] PIECE_VALUE_TO_OWNER = new int[]{0,1,1,1,1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,2,2,2};
	private final static int PIECE_MASK = 0b11111; // Piece index + 1; zero means no piece.
	public final static int F_WALL = 0b100000;
	/**
	 * Two shield-owner bits; the owner (1 or 2) sits at bits 6-7, e.g. a black shield alone on a
	 * cell gives 2 << 6 = 128.
	 */
	public final static int SHIELD = (1 << 6 | 1 << 7);

	public final static int T_ADEPT = 1;
	public final static int T_WATER = 2;
	public final static int T_FIRE = 3;
	public final static int T_EARTH = 4;
	public final static int T_SHIELD = 5;
	public final static int T_WALL = 6;
	public final static int T_NONE = 0;
	/**
	 * Indexed like PIECE_VALUE_TO_OWNER: value 1 is T_ADEPT, 2 is T_SHIELD, 3-5 T_FIRE, 6-8
	 * T_EARTH, 9-11 T_WATER, and the same pattern repeats for 12-22.
	 */
	private final static int[] PIECE_VALUE_TO_TYPE = new int[]{0,1,5,3,3,3,4,4,4,2,2,2,1,5,3,3,3,4,4,4,2,2,2};

	/**
	 * Locations below zero are off the board: OFF means still available to add and CAPTURED means
	 * gone; isOffPiece and countOff test for OFF only, so a captured piece is never offered as an
	 * add.
	 */
	public final static int OFF = -1;
	private static final int CAPTURED = -2;
	/**
	 * Rows of the 256-row hash table that no board value can reach, since piece bits only go up to
	 * 22 and any flag sets bit 5 or above; row 24 hashes the active piece's cell.
	 */
	public final static int WATER_OFF_HIDX = 23;
	public final static int ACTIVE_PIECE_HIDX = 24;
	
	/**
	 * Cells where no wall may be drafted: both prime hexes and both horizons.
	 */
	private final static BitSet ILLLEGAL_WALL_SPACES = new BitSet(BOARD_SIZE);
	static {
		for(int cell:PRIME_HEX) if (cell >= 0) ILLLEGAL_WALL_SPACES.set(cell);
		for(int who=1;who<=2;who++) {
			for (int cell:HORIZON[who]) ILLLEGAL_WALL_SPACES.set(cell);
		}
	}

	/**
	 * Per-player cells where offCell places the off-board stacks and the action counter, picked by
	 * slot position.
	 */
	private static final int[][] SPARE_CELLS = new int[][] {null,{5,17,29,41,53,3},{163,151,139,127,115,165}};
	private static final boolean[] IS_ELEMENT_TYPE = new boolean[] {false,false,true,true,true,false,false};
	private static final boolean[] IS_BARRIER_TYPE = new boolean[] {false,false,false,false,false,true,true};
	private static final boolean[] IS_UNIT_TYPE = new boolean[] {false,true,true,true,true,false,false};
	/**
	 * GOALS[cell] is the player who wins by moving an adept there: cells of player 1's horizon
	 * hold 2 and vice versa, via who ^ 3.
	 */
	private static final int[] GOALS;
	private static final boolean[] IS_ELEMENT_IDX;
	static {
		GOALS = new int[BOARD_SIZE];
		for(int who=1;who<=2;who++) {
			for (int cell:HORIZON[who]) GOALS[cell] = who ^ 3;
		}
		// Marks the 18 Fire, Earth and Water indices, so capture and shield checks can test a
		// piece index with one lookup.
		IS_ELEMENT_IDX = new boolean[22];
		for(int who=1;who<=2;who++) {
			for (int idx:ELEMENT_IDX[who]) IS_ELEMENT_IDX[idx] = true;
		}
	}
	private static final int MAX_PIECES = 22;
	/**
	 * Element adds are offered only while fewer than five of the mover's nine elements are on the
	 * board.
	 */
	private static final int MAX_ONBOARD_ELEMENTS = 5;
	/**
	 * Action points per turn. An add costs two and the first activation of a piece costs one, so a
	 * turn allows one add plus one move, or three moves.
	 */
	private static final int MAX_ACTIONS = 3;
	public final static int ADD_ACTION_COST = 2;
	public final static int MOVE_ACTION_COST = 1;
	/**
	 * Step budgets granted on a piece's first activation and stored in stepsRemaining by
	 * markMoved.
	 */
	public final static int WATER_STEPS = 1;
	public final static int ADEPT_STEPS = 2;
	public final static int EARTH_STEPS = 3;
	public final static int FIRE_STEPS = 4;
	
	private int[] scores;
	public int[] board;
	public int[] pieces;
	public int actionsRemaining;
	public int stepsRemaining;
	/**
	 * Walls still to be drafted; while this is positive, generateActions offers only wall
	 * placements.
	 */
	public int wallsOff;
	/**
	 * One bit per piece index, set once the piece has been activated or added this turn; canMove
	 * rejects set bits, and clearMoved empties the mask when the turn passes.
	 */
	private int piecesMoved;
	/**
	 * Starting placements left; while this is positive, addPiece passes the turn after each add.
	 */
	private int piecesOff;
	/**
	 * Cell of the piece whose steps are being spent, or -1 between actions; when it is set,
	 * generateActions offers only that piece's follow-ups plus SkipRemainingSteps.
	 */
	public int activePieceCell;
	public int waterTarget;
	public boolean isShieldDeployed;
	/**
	 * Key tables are built by initHashes and shared by reference between copies of the state.
	 */
	public long[] wallOffHashes;
	private long[] actionCountHashes;
	private long[] stepCountHashes;
	private long[] piecesMovedHashes;
	private long[] piecesOffHashes;
	private long[] deadHashes;

	public Hermetica() {
		super();
	}
	
	@Override
	public Hermetica deepCopy() {
		return new Hermetica(this);
	}
	/**
	 * Clones board, pieces and scores so search branches can change them independently, while the
	 * key tables stay shared.
	 */
	public Hermetica(Hermetica that) {
		super(that);
		this.board = that.board.clone();
		this.pieces = that.pieces.clone();
		this.scores = that.scores.clone();
		this.actionsRemaining = that.actionsRemaining;
		this.stepsRemaining = that.stepsRemaining;
		this.activePieceCell = that.activePieceCell;
		this.piecesMoved = that.piecesMoved;
		this.isShieldDeployed = that.isShieldDeployed;
		this.waterTarget = that.waterTarget;
		this.wallsOff = that.wallsOff;
		this.piecesOff = that.piecesOff;
		this.wallOffHashes = that.wallOffHashes;
		this.actionCountHashes = that.actionCountHashes;
		this.stepCountHashes = that.stepCountHashes;
		this.piecesMovedHashes = that.piecesMovedHashes;
		this.piecesOffHashes = that.piecesOffHashes;
		this.deadHashes = that.deadHashes;
	}
	
	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim) {
		// All tables come from one class-seeded generator in a fixed order. Their sizes cover
		// every index used: 256 rows for any 8-bit cell value, 13 wall counts (0-12), 4 action
		// counts (0-3), 5 step counts (0-4) and 7 placement counts (0-6).
		Random r = HashGenerator.classRng(this.getClass());
		hashes = HashGenerator.hashArray2D(r,256,boardDim);
		phashes = HashGenerator.hashArray1D(r,playerDim);
		chashes = HashGenerator.hashArray1D(r,playerDim+2);
		wallOffHashes = HashGenerator.hashArray1D(r, 13);
		actionCountHashes = HashGenerator.hashArray1D(r, 4);
		stepCountHashes = HashGenerator.hashArray1D(r,FIRE_STEPS+1);
		piecesMovedHashes = HashGenerator.hashArray1D(r,MAX_PIECES);
		deadHashes = HashGenerator.hashArray1D(r,MAX_PIECES);
		piecesOffHashes = HashGenerator.hashArray1D(r,MAX_ACTIONS*2+1);
	}
	
	@Override
	public void init(Object resolver,Object spec) throws FactoryException {
		super.init(resolver,spec);
		board = new int[topology.cellCount()];
		pieces = new int[MAX_PIECES];
		Arrays.fill(pieces,OFF);
		actionsRemaining = MAX_ACTIONS;
		piecesMoved = 0;
		wallsOff = 0;
		stepsRemaining = 0;
		activePieceCell = -1;
		isShieldDeployed = false;
		piecesOff = 6;
		waterTarget = -1;
		// The scheme defaults to Dawn. Draft starts with no walls and twelve to place, folding
		// that count into the hash, and any other name throws.
		String wallScheme = JSONUtilities.findString(spec, "wallScheme", "Dawn");
		int[] walls = new int[0];
		switch(wallScheme) {
		case "Draft": 
			wallsOff = 12;
			hash ^= wallOffHashes[wallsOff]; // Initialise hash value.
			break;
		case "Noon": walls = NOON_WALLS; break;
		case "Dusk": walls = DUSK_WALLS; break;
		case "Dawn": walls = DAWN_WALLS; break;
		default : throw new UnsupportedOperationException("Unrecognised wall scheme!");
		}
		
		// Each adept starts on its prime hex; e.g. player 2's adept has index 11, so its cell
		// value is 12 and it is hashed under row 12.
		for (int who=1;who<=2;++who) {
			int cell = PRIME_HEX[who];
			board[cell] = toCellValue(0, 0, ADEPT_IDX[who]);
			pieces[ADEPT_IDX[who]] = cell;
			hash ^= hashes[board[cell]][cell];
		}
		for(int cell:walls) {
			// Wall cells carry only the wall flag: toCellValue(F_WALL, 0, OFF) gives 32 | 0 | 0 =
			// 32.
			board[cell] = toCellValue(F_WALL, 0, OFF);
			hash ^= hashes[board[cell]][cell];
		}
		scores = new int[numPlayers+1];
	}
	
	/*	Cell value layout:
	 	bits 0-4 : piece index + 1 (0 = no piece)
	 	bit  5   : wall flag
	 	bits 6-7 : shield owner (0 = no shield)
	*/
	
	public final static int toPieceType(final int value) {
		// Wall and shield bits are masked off first, so a shielded unit reports its own type and a
		// bare wall or shield reports T_NONE.
		return PIECE_VALUE_TO_TYPE[(PIECE_MASK & value)];
	}
	
	public final static int toPieceIndex(final int value) {
		// Gives -1 when the cell has no piece; e.g. a lone wall (32) masks to 0.
		return (PIECE_MASK & value)-1;
	}

	public final static int toCellValue(final int wallFlag,final int shieldOwner,final int pieceIndex) {
		// Inverse of the masks: toCellValue(0, 1, 5) = 0 | 64 | 6 = 70, white Earth-1 under a
		// white shield.
		return wallFlag | (shieldOwner << 6) | (pieceIndex + 1);
	}

	public final static boolean isBarrierValue(final int cellValue) {
		// Any value above 31 has the wall bit or a shield bit set, with or without a piece
		// underneath.
		return (PIECE_MASK < cellValue); // Is wall or shield. 
	}

	private final static boolean isElementIndex(int index) {
		return IS_ELEMENT_IDX[index];
	}
	
	private final static int toPieceOwner(final int value) {
		return PIECE_VALUE_TO_OWNER[(PIECE_MASK & value)];
	}
	
	private static final boolean isUnitValue(final int cellValue) {
		// Piece occupying a cell.
		return 0 < (cellValue & PIECE_MASK); 
	}
	
	/**
	 * Values 1-31 hold a piece with no wall or shield bits: 6 passes, while 70 (a shielded earth)
	 * fails.
	 */
	private static final boolean isUnitValueOnly(final int cellValue) {
		// A unit and not a shielded unit.
		return 0 < cellValue && cellValue <= PIECE_MASK;
	}

	/**
	 * Adepts are refused, as is anything under a wall or a shield.
	 */
	private static final boolean isLegalForShieldDeployment(final int cellValue) {
		// Deployable when target is either empty or an unshielded Fire/Earth/Water unit.
		return cellValue == T_NONE || (!isBarrierValue(cellValue) && isElementIndex(toPieceIndex(cellValue)));
	}
	
	private static final boolean isLegalWallSpace(int cell) {
		return !ILLLEGAL_WALL_SPACES.get(cell);
	}

	private static final boolean isWall(int val) {
		return (val & F_WALL) != 0;
	}
	
	/**
	 * Counts the mover's nine elements whose location is a real cell rather than OFF or CAPTURED.
	 */
	private final int onboardElementCount() {
		int count = 0;
		for (int eidx:ELEMENT_IDX[mover]) {
			if (pieces[eidx] >= 0) count++;
		}
		return count;
	}
	/**
	 * A piece may start a fresh action only if it is on the board and has not been activated or
	 * added this turn.
	 */
	private final boolean canMove(int widx) {
		return onboard(widx) && !hasMoved(widx);
	}
	
	private final boolean onboard(int widx) {
		return pieces[widx] >= 0;
	}
	
	private final boolean hasMoved(int widx) {
		return (piecesMoved & (1 << widx)) != 0;
	}
	
	@Override
	public List<ActionInstance> generateActions() {
		// Results are cached in the inherited actions list, so generation runs only while that
		// list is empty; the branches below are mutually exclusive phases.
		if (actions.isEmpty()) {
			if (wallsOff > 0) {
				generateWallPlacements();
			} else if (piecesOff > 0) {
				// Starting placements offer each element type that still has a piece OFF, on any
				// empty horizon cell.
				generateAdds(T_WATER, WATER_IDX[mover]);
				generateAdds(T_FIRE, FIRE_IDX[mover]);
				generateAdds(T_EARTH, EARTH_IDX[mover]);
			} else if (activePieceCell >= 0) {
				switch(toPieceType(board[activePieceCell])) {
				case T_ADEPT: generateAdeptActions(); break;
				case T_EARTH: generateEarthActions(activePieceCell); break;
				case T_WATER: generateWaterRelocates(activePieceCell, waterTarget); break;
				case T_FIRE: generateFireActions(activePieceCell); break;
				}
				actions.add(new SkipRemainingSteps());
			}
			 else {
				if (actionsRemaining >= ADD_ACTION_COST) {
					
					// Place the adept if it is off the board.
					if (pieces[ADEPT_IDX[mover]] <= OFF) { 
						generateAdeptPlacements();
						if (actionsRemaining == MAX_ACTIONS && actions.size() > 0) {
							return actions;
						}
					} 
					// Add elements if we have < maximum onboard.
					if (this.onboardElementCount() < MAX_ONBOARD_ELEMENTS) {
						generateAdds(T_WATER, WATER_IDX[mover]);
						generateAdds(T_FIRE, FIRE_IDX[mover]);
						generateAdds(T_EARTH, EARTH_IDX[mover]);
					}
					
				}

				// Each generator below applies canMove itself, so pieces already used this turn
				// are skipped.
				generateAdeptActions();
				generateWaterActionsStart();
				generateFireActionsStart();
				generateEarthActionsStart();
				// Stopping is allowed only after at least one point is spent; when no option
				// exists at all, resignation is the only action.
				if (actionsRemaining < MAX_ACTIONS) actions.add(new SkipRemainingActions());
				if (actions.isEmpty()) {
					actions.add(new Resign());
				}
			}
		}
		return actions;
	}

	private final void generateEarthActionsStart() {
		for(int eidx:EARTH_IDX[mover]) if (canMove(eidx)) {
			generateEarthActions(pieces[eidx]);
		}
	}
	/**
	 * Only the first one or two cells of each ray matter, since an earth action targets ray[0].
	 * E.g. for ray [a, b] with an unshielded enemy on a, a wall on b gives EarthCapture on a, and
	 * an empty b gives EarthPush from a to b.
	 */
	private void generateEarthActions(final int ecell)
	{
		for(int[] ray:topology.radials()[ecell]) {
			switch(ray.length) {
			case 0: // Impossible to move so continue to the next branch.
				break;
			case 1: // Move into an empty cell, or capture an unshielded unit at the end of the ray.
				if (board[ray[0]] == T_NONE) {
					actions.add(new MoveEarth(ecell,ray[0]));
				} else if (isUnitValueOnly(board[ray[0]])) {
					actions.add(new EarthCapture(ecell,ray[0]));
				}
				break;
			default: // Length >= 2
				if (board[ray[0]] == T_NONE) { // Square 0 must be unoccupied. 
					actions.add(new MoveEarth(ecell,ray[0]));
				} else if (isUnitValueOnly(board[ray[0]])) { // Some unshielded unit occupies the cell.
					if (board[ray[1]] == T_NONE) { // Earth can push a piece that is not overlaid with a shield.
						actions.add(new EarthPush(ecell,ray[0],ray[1]));
					} else if (isBarrierValue(board[ray[1]])) { // Next square is a barrier so perform a capture.
						actions.add(new EarthCapture(ecell,ray[0]));
					}
				} else if (ray[0] == pieces[SHIELD_IDX[mover]]) {
					if (board[ray[1]] == T_NONE) { // Earth can push its own shield into empty space.
						actions.add(new EarthPushShield(ecell,ray[0],ray[1]));
					} 
				}
				break;
			}
		}
	}
	
	private final void generateFireActionsStart()
	{
		for(int fidx:FIRE_IDX[mover]) if (canMove(fidx)) {
			generateFireActions(pieces[fidx]);
		}
	}
	
	private void generateFireActions(final int fcell)
	{
		// Shooting is offered only when the fire starts a fresh action, not while it is spending
		// steps.
		if (activePieceCell < 0) {
			for(int[] ray:topology.radials()[fcell]) {
				// Range is the first four cells of each ray (the bound reuses T_FIRE + 1 = 4). The
				// scan stops at the first non-empty cell and shoots only if that cell holds a
				// piece, so a bare wall or shield blocks the line.
				for(int ridx=0;ridx < ray.length && ridx < (T_FIRE+1);ridx++) {
					final int r = ray[ridx];
					if (board[r] == T_NONE) {
						continue;
					} else if (isUnitValue(board[r])) { // Any piece, shielded or not.
						actions.add(new FireShoot(fcell, r));
					}
					break;
				}
			}
		}
		// An empty neighbour can be entered alone, or while carrying the shield when the fire sits
		// on the mover's shield; a wall or shield cell with no piece can be entered alone only.
		for(int ncell:topology.neighbours()[fcell]){
			if (board[ncell] == T_NONE) {
				if (fcell == pieces[SHIELD_IDX[mover]]) actions.add(new MoveFireAll(fcell, ncell)); // Fire may take the shield with it. 
				actions.add(new MoveFireOnly(fcell, ncell));
			} else if (isBarrierValue(board[ncell]) && noPiece(board[ncell])) {
				actions.add(new MoveFireOnly(fcell, ncell));
			}
		}
	}
	
	private final static boolean noPiece(final int cellvalue) {
		return (PIECE_MASK & cellvalue) == 0;
	}
	
	private final void generateWaterActionsStart() {
		for (int widx:WATER_IDX[mover]) if (widx >= 0 && canMove(widx)) {
			generateWaterActions(pieces[widx]);
		}
	}
	
	// This should be used when first searching for actions.
	private final void generateWaterActions(final int wcell) {
		// For each direction, the water either slides to the cell before the first occupied one
		// and records that occupant as its target, or, when the ray is clear, slides to the end
		// with no target (-1). E.g. for ray [a, b, c] with only c occupied, this yields
		// MoveWater(wcell, b, c).
		for(int[] ray:topology.radials()[wcell]) {
			if (ray.length != 0) {
				if (board[ray[0]] == T_NONE) {
					// The piece must move at least 1 step in this direction 
					boolean added = false;
					for(int ridx = 1;ridx < ray.length;ridx++) {
						int lastCell = ray[ridx-1];
						int thisCell = ray[ridx];
						if (board[thisCell] != T_NONE) {
							MoveWater act = new MoveWater(wcell, lastCell, thisCell);
							actions.add(act);
							added = true;
							break;
						}
					}
					if (!added && board[ray[ray.length-1]] == T_NONE) {
						actions.add(new MoveWater(wcell, ray[ray.length-1], -1)); // No target.
					}
				} else {
					// Move is not required if we are directly adjacent to the piece.
					generateWaterRelocates(wcell,ray[0]);
				} 
			}
		}
	}

	/**
	 * Each neighbour of the water cell becomes a destination for the piece at tcell when
	 * waterCanRelocate allows it. If tcell is the mover's own shield, a relocation is also added
	 * for each empty neighbour of that shield.
	 */
	private final void generateWaterRelocates(final int wcell,final int tcell) {
		for(int ncell:topology.neighbours()[wcell]) {
			if (waterCanRelocate(tcell,ncell)) actions.add(new WaterRelocate(tcell, ncell, wcell));
		}
		if (tcell == pieces[SHIELD_IDX[mover]]) {
			for(int ncell:topology.neighbours()[tcell]) {
				if (board[ncell] == T_NONE) {
					actions.add(new WaterRelocate(wcell, ncell, wcell));
				}
			}

		}
	}
	
	/**
	 * Allowed when the destination differs from the source and either is empty, or the source
	 * holds a wall or shield and the destination holds an unshielded piece.
	 */
	private boolean waterCanRelocate(int from,int to) {
		return from != to && (board[to] == T_NONE 
								||
								(isBarrierValue(board[from]) && isUnitValueOnly(board[to]))
							  );
	}

	private final void generateAdeptActions() {
		int adeptLocation = pieces[ADEPT_IDX[mover]];
		final int shieldLocation = pieces[SHIELD_IDX[mover]];
		// Deploy or relocate the shield next to the adept.
		if (!isShieldDeployed && (activePieceCell >= 0 || canMove(ADEPT_IDX[mover]))) {
			for(int cell:topology.neighbours()[adeptLocation]) {
				if (cell != shieldLocation && isLegalForShieldDeployment(board[cell])) {
					actions.add(shieldLocation == OFF ? new AddShield(cell) : new MoveShield(shieldLocation, cell));
				}
			}
		}
		
		// Move the adept to an empty neighbour.
		if (stepsRemaining > 0 || (activePieceCell < 0 && canMove(ADEPT_IDX[mover]))) {
			for(int cell:topology.neighbours()[adeptLocation]) if (board[cell] == T_NONE) {
				actions.add(new MoveAdept(adeptLocation,cell));
			}
		}
	}
	
	private final void generateAdds(final int type,final int[] pieceRange) {
		// Nothing is offered once all three pieces of the range are on the board or captured.
		if (!isOffPiece(pieceRange)) return;
		switch(type) {
		case T_WATER:
			for(int cell:HORIZON[mover]) {
				if (board[cell] == T_NONE) {
					actions.add(new AddWater(cell));
				}
			}
			break;
		case T_FIRE:
			for(int cell:HORIZON[mover]) {
				if (board[cell] == T_NONE) {
					actions.add(new AddFire(cell));
				}
			}
			break;
		case T_EARTH:
			for(int cell:HORIZON[mover]) {
				if (board[cell] == T_NONE) {
					actions.add(new AddEarth(cell));
				}
			}
			break;
		}
	}
	
	private final boolean isOffPiece(int[] pieceRange) {
		// True when at least one of the three locations equals OFF; CAPTURED does not count.
		return !(pieces[pieceRange[2]] != OFF && pieces[pieceRange[1]] != OFF && pieces[pieceRange[0]] != OFF);
	}
	
	private void generateAdeptPlacements() {
		// The prime hex is offered first when it is empty, then every empty horizon cell.
		if (board[PRIME_HEX[mover]] == T_NONE) {
			actions.add(new AddAdept(PRIME_HEX[mover]));
		}
		// Adept may be placed on any empty cell in horizon. 
		for(int cell:HORIZON[mover]) {
			if (board[cell] == T_NONE) {
				actions.add(new AddAdept(cell));
			}
		}
	}
	
	private void generateWallPlacements() {
		// Any empty live cell outside the prime hexes and horizons qualifies, subject to the
		// adjacency rule below.
		for(int cell:topology.liveCells()) {
			if (board[cell] == T_NONE && isLegalWallSpace(cell)) {
				if (atMostOneNeighbouringWall(cell)) actions.add(new AddWall(cell));
			}
		}
	}
	
	/**
	 * Rejects the cell if it touches two or more walls, or if any neighbouring wall already has a
	 * wall neighbour. A cell next to one isolated wall passes, so in the Draft scheme, which
	 * starts with no walls, connected wall groups never exceed two cells.
	 */
	private boolean atMostOneNeighbouringWall(int cell) {
		int count = 0;
		for(int ncell:topology.neighbours()[cell]) {
			if (isWall(board[ncell])) {
				count++;
				for(int nncell:topology.neighbours()[ncell]){
					if (isWall(board[nncell])) return false;
				}
			}
		}
		return count <= 1;
	}
	
	@Override
	public void applyAction(ActionInstance ai) {
		((HermeticaAction)ai).applyMe(this);
		// Both adepts are checked because pushes and relocations can move any unit. GOALS names
		// the player who wins on a cell, e.g. player 2's adept on player 1's horizon sets winner
		// to 2; when both qualify, player 2 overwrites player 1.
		for(int who=1;who<=2;who++) {
			if (onboard(ADEPT_IDX[who])
					&&
					who == GOALS[pieces[ADEPT_IDX[who]]]) 
			{
				winner = who;
			}
		}
	}
	
	/**
	 * Runs after each completed action: with no points left the turn passes; otherwise only the
	 * step count and the active piece are reset, so a fresh action can begin.
	 */
	public final void nextAction() {
		if (actionsRemaining == 0) {
			advancePlayer();
		} else {
			clearTurnData();
		}
	}
	
	private void clearTurnData() {
		// Each counter is hashed as a single key, so the old key is XORed out before the change
		// and the new one in after; the active cell is removed from row ACTIVE_PIECE_HIDX only
		// when one is set.
		hash ^= stepCountHashes[stepsRemaining];
		stepsRemaining = 0;
		hash ^= stepCountHashes[stepsRemaining];
		if (activePieceCell >= 0) hash ^= hashes[ACTIVE_PIECE_HIDX][activePieceCell];	
		activePieceCell = -1;
	}
	
	@Override
	public void advancePlayer() {
		// mover flips between 1 and 2 via XOR with 3 (1 ^ 3 = 2, 2 ^ 3 = 1), its player key is
		// swapped in the hash, and the action count resets to three.
		clearTurnData();
		clearMoved();
		hash ^= phashes[mover];
		lastPlayer = mover;
		mover ^= 3;
		hash ^= phashes[mover];
		setActionsRemaining(MAX_ACTIONS);
	}
	
	public void setActionsRemaining(int newTotal) {
		// XORs the old count's key out and the new one in; newTotal must lie in 0-3 to index
		// actionCountHashes.
		hash ^= actionCountHashes[actionsRemaining];
		actionsRemaining = newTotal;
		hash ^= actionCountHashes[actionsRemaining];
	}
	public final void movePieceNotFire(int from,int to,int stepCount) {
		// The whole cell value moves, so any shield or wall bits on the source travel with the
		// piece, and the source becomes empty.
		int index = toPieceIndex(board[from]);
		markMoved(index,to,stepCount);
		board[to] = board[from];
		hash ^= hashes[board[to]][to];
		hash ^= hashes[board[from]][from];
		board[from] = 0;
		// Steps are decremented after markMoved, which on first activation sets them to stepCount;
		// e.g. with stepCount 2 the first move leaves 1.
		pieces[index] = to;
		reduceSteps();
	}
	
	public final void fireWalkWithMe(int from,int to,boolean moveAlone) {
		int index = toPieceIndex(board[from]);
		markMoved(index,to,FIRE_STEPS);
		// Moving alone leaves wall and shield bits behind and ORs only the piece bits into the
		// destination, so the fire can end on a wall or shield cell. Otherwise the full value
		// moves and the source is cleared.
		int staying = moveAlone ? board[from] & ~PIECE_MASK : 0;
		int moving  = moveAlone ? board[from] & PIECE_MASK : board[from];
		hash ^= hashes[board[to]][to];
		board[to] |= moving;
		hash ^= hashes[board[to]][to];
		hash ^= hashes[board[from]][from];
		board[from] = staying;
		hash ^= hashes[board[from]][from];
		pieces[index] = to;
		// When the destination now carries a shield, that owner's shield location follows; bits
		// 6-7 give the owner, e.g. (70 >> 6) & 3 = 1.
		if ((board[to] & SHIELD) != 0) {
			// Update shield position if moving with shield. 
			int shieldOwner = (board[to] >> 6) & 3;
			pieces[SHIELD_IDX[shieldOwner]] = to;
		}
		reduceSteps();
	}
	
	private final void reduceSteps() {
		hash ^= stepCountHashes[stepsRemaining];
		stepsRemaining--;
		hash ^= stepCountHashes[stepsRemaining];
	}
	
	/**
	 * A piece's first activation this turn costs one action point and starts its step budget;
	 * later calls for the same piece only track where it now stands.
	 */
	public final void markMoved(int activatedIndex,int activatedCell,int actionCost) {
		if ((piecesMoved & (1 << activatedIndex)) == 0) {
			piecesMoved |= (1 << activatedIndex);
			hash ^= piecesMovedHashes[activatedIndex];
			activePieceCell = activatedCell;
			hash ^= hashes[ACTIVE_PIECE_HIDX][activePieceCell];
			setActionsRemaining(actionsRemaining - 1); // Reduce actions count;
			hash ^= stepCountHashes[stepsRemaining];
			stepsRemaining = actionCost;
			hash ^= stepCountHashes[stepsRemaining];
		} else { // Repeat move of the same piece only updates the active cell.
			hash ^= hashes[ACTIVE_PIECE_HIDX][activePieceCell];
			activePieceCell = activatedCell;	
			hash ^= hashes[ACTIVE_PIECE_HIDX][activePieceCell];
		}
	}

	/**
	 * Adds cost two points and mark the piece as used, so it cannot also act this turn; no steps
	 * or active cell are set.
	 */
	public final void markAdded(int activatedIndex,int activatedCell) {
		piecesMoved |= (1 << activatedIndex);
		hash ^= piecesMovedHashes[activatedIndex];
		setActionsRemaining(actionsRemaining - 2); // Reduce actions count;
	}
	
	private final void clearMoved() {
		// Each pass removes the lowest set bit and XORs its key out; e.g. 0b101 clears bit 0, then
		// bit 2. Indices stay below 22, so the mask never goes negative.
		while(piecesMoved > 0) {
			int pos = Integer.numberOfTrailingZeros(piecesMoved);
			piecesMoved &= ~(1 << pos);
			hash ^= piecesMovedHashes[pos];
		}
	}
	public final void destroyPiecesOnBarrier(int from) {
		capture(from);
	}
	
	/**
	 * Only the piece bits are removed, so a wall or shield on the cell stays. The piece is marked
	 * CAPTURED so it cannot be added back, and only elements have a dead-piece key.
	 */
	public final void capture(int cell) {
		if ((PIECE_MASK & board[cell]) == T_NONE) return; // Nothing to capture!
		final int index = toPieceIndex(board[cell]);
		pieces[index] = CAPTURED;
		if (isElementIndex(index)) {
			hash ^= deadHashes[index];
		}
		hash ^= hashes[board[cell]][cell];
		board[cell] &= ~PIECE_MASK; // Delete base piece but keep shield or wall. 
		hash ^= hashes[board[cell]][cell];
	}

	public void addPiece(int to,int pieceToAdd) {
		// Overwrites the cell value, so the target must be empty. The add is charged by markAdded
		// before the turn logic below runs.
		board[to] = toCellValue(0, 0, pieceToAdd);
		hash ^= hashes[board[to]][to];
		pieces[pieceToAdd] = to;
		markAdded(pieceToAdd,to);
		if (piecesOff > 0) {
			// Initial placement phase: one piece per turn.
			hash ^= piecesOffHashes[piecesOff];
			piecesOff--;
			hash ^= piecesOffHashes[piecesOff];
			advancePlayer();
		}	 else {
			nextAction();
		}
	}
	public final int findOff(int[] indices) {
		// Expects isOffPiece to hold for the same indices: returns the first index still OFF, and
		// otherwise the third whatever its state.
		if (pieces[indices[0]] == OFF) { return indices[0]; } else if (pieces[indices[1]] == OFF) { return indices[1]; } else { return indices[2]; }
	}
	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new HermeticaTileSkins());
		return skins;
	}
	@Override
	public String stateDescription() {
		// Once there is a winner, the inherited description is used; otherwise the text follows
		// the current phase.
		if (winner != 0) return super.stateDescription();
		StringBuilder state = new StringBuilder();

		state.append(getOwnerName()).append(" to move\n");
		if (wallsOff > 0) {
			state.append("Place a wall (").append(wallsOff).append(" remaining).");
			return state.toString();
		} else if (piecesOff > 0) {
			// Shows the mover's share: six left gives (6+1)/2 = 3 for the first player, and five
			// gives 3 for the second.
			state.append("Place a piece (").append((piecesOff+1)/2).append(" remaining).");
			return state.toString();
		}
		state.append("Actions/Steps left: ").append(actionsRemaining).append("/").append(stepsRemaining).append("\n");
		if (activePieceCell != -1) {
			switch(toPieceType(board[activePieceCell])) {
			case T_ADEPT: if (stepsRemaining > 0) state.append("Move Adept. ");
							if (!isShieldDeployed) state.append("Deploy Shield.");
							break;
			case T_WATER: state.append("Perform Water/Relocate move at ").append(topology.cellToDescription(waterTarget)).append(".");
						  break;
			case T_FIRE: state.append("Move Fire at ").append(topology.cellToDescription(activePieceCell)).append(".");
						  break;
			case T_EARTH: state.append("Move Earth at ").append(topology.cellToDescription(activePieceCell)).append(".");
						  break;
			}
		}
		state.append("\nPieces Moved: ").append(Integer.toBinaryString(piecesMoved)).append("\n");
		state.append("isShieldDeployed: ").append(isShieldDeployed).append("\n");
		state.append("waterTarget: ").append(topology.cellToDescription(waterTarget)).append("\n");
		state.append("activePiece: ").append(topology.cellToDescription(activePieceCell));
		return state.toString();
	}
	
	private final int countPieceTypeOff(int type,int who) {
		switch(type) {
		case T_ADEPT: return countOff(ADEPT_IDX[who]);
		case T_EARTH: return countOff(EARTH_IDX[who]);
		case T_WATER: return countOff(WATER_IDX[who]);
		case T_FIRE: return countOff(FIRE_IDX[who]);
		case T_SHIELD: return countOff(SHIELD_IDX[who]);
		// Walls are drafted alternately, so the mover's share rounds up: 12 left gives 6, and 11
		// also gives 6.
		case T_WALL: return (wallsOff+1)/2;
		}
		return 0;
	}
	
	private final int countOff(int ... indices) {
		int count = 0;
		for(int idx:indices) {
			if (pieces[idx] == OFF) count++;			
		}
		return count;
	}
	@Override
	public List<DrawableItem> drawables(Object resolver) {
		// Every draw writes the state plus a per-cell and per-piece dump to standard output.
		System.out.println("=========================="+(histCount)+"============================");
		System.out.println(stateDescription());
		List<DrawableItem> drawables = super.drawables(resolver);
		
		for(int cell:PRIME_HEX){
			drawables.add(new DrawableItem(cell, "Watermark")); 
		}
		boolean[] active = new boolean[topology.cellCount()];
		int offFlags = 0;
		if (wallsOff <= 0) {
			// Generating actions here also fills the action cache. It records which add types are
			// on offer and which cells are the source of some action.
			for (ActionInstance ai:generateActions()) {
				// The first action kinds map to tile types; others do not count.
				switch (ai.idx()) {
				case HermeticaAction.ADD_ADEPT_IDX: offFlags |= 1 << T_ADEPT; break;
				case HermeticaAction.ADD_WATER_IDX: offFlags |= 1 << T_WATER; break;
				case HermeticaAction.ADD_FIRE_IDX: offFlags |= 1 << T_FIRE; break;
				case HermeticaAction.ADD_EARTH_IDX: offFlags |= 1 << T_EARTH; break;
				case HermeticaAction.ADD_SHIELD_IDX: offFlags |= 1 << T_SHIELD; break;
				}
				if (ai.fromCell(this) >= 0) active[ai.fromCell(this)] = true;
			}
			// Draw off pieces.
			for(int who=1;who<=2;who++) {
				for(int t:new int[] {T_EARTH,T_WATER,T_FIRE}) {
					final int offCell = offCell(t,who);
					final int offCount = countPieceTypeOff(t,who);
					int flags = HermeticaTileSkins.LOOKUP[who][t];
					// The 0x800 flag is added unless this is the mover's stack, it still has
					// pieces, and an add of that type is on offer.
					if (!(who == mover && offCount != 0 && (offFlags & (1 << t)) != 0)) {
						flags |= 0x800;
					}
					drawables.add(new DrawableItem(offCell,HermeticaTileSkins.key(flags)));

					drawText(drawables, (Drawer)resolver, "ct/" + (who == 1 ? "w/" : "b/") + Integer.toString(offCount), Integer.toString(offCount), offCell, who == 1 ? Colours.BLACK.getColour() : Colours.WHITE.getColour());
				}
				for(int t:new int[] {T_ADEPT,T_SHIELD}) {
					final int offCell = offCell(t,who);
					final int offCount = countPieceTypeOff(t,who);
					if (offCount > 0) {
						int flags = HermeticaTileSkins.LOOKUP[who][t];
						if (!(who == mover && (offFlags & (1 << t)) != 0)) {
							flags |= 0x800;
						}
						drawables.add(new DrawableItem(offCell,HermeticaTileSkins.key(flags)));
					}
				}
			}
			// Shows remaining actions and steps, e.g. 2/1, on the mover's counter cell.
			String display = actionsRemaining + "/" + stepsRemaining;
			drawText(drawables, (Drawer) resolver, display, display, offCell(OFF, mover), Colours.GOLD.getColour());
		} else {
			final int offCell = offCell(T_WALL,mover);
			final int offCount = countPieceTypeOff(T_WALL,mover);
			int flags = 1024;
			drawables.add(new DrawableItem(offCell,HermeticaTileSkins.key(flags)));
			drawText(drawables, (Drawer) resolver, "ct/" + Integer.toString(offCount), Integer.toString(offCount), offCell, Colours.SILVER.getColour());
		}
		
		// Draw live pieces.
		for(int cell:topology.liveCells()) {
			// Cell 0 is skipped here and in getOwnedPieceCounts.
			if (cell == 0) continue;
			int flags = getDrawablePieceTypes(cell);
			if (flags != T_NONE) {
				// Pieces that are not the source of any generated action get the 0x800 flag; walls
				// and bare shields never do.
				if (!active[cell] && isUnitValue(board[cell])) {
					flags |= 0x800;
				}
				drawables.add(new DrawableItem(cell, HermeticaTileSkins.key(flags)));
			}
			int pidx = toPieceIndex(board[cell]);
			if (pidx >= 0) {
				System.out.println(topology.cellToDescription(cell)+"("+cell+")->"+PIECE_NAMES[pidx]+"->"+topology.cellToDescription(pieces[pidx])+"("+pieces[pidx]+")");
			} else if (board[cell] == F_WALL) {
				System.out.println(topology.cellToDescription(cell)+"("+cell+")->WALL");
			}
			if ((board[cell] & SHIELD) != 0) {
				System.out.println(topology.cellToDescription(cell)+"("+cell+")->SHIELD");
			} else if (board[cell] != T_NONE) {
				System.out.println(topology.cellToDescription(cell)+"("+cell+")->UNKNOWN "+Integer.toBinaryString(board[cell]));
			}
		}
		for(int pidx = 0;pidx < pieces.length;pidx++) {
			if (pieces[pidx] == OFF) {
				System.out.println(PIECE_NAMES[pidx] + "->OFF");
			} else if (pieces[pidx] == CAPTURED) {
				System.out.println(PIECE_NAMES[pidx] + "->CAPTURED");
			} else {
				System.out.println(PIECE_NAMES[pidx]+"->"+topology.cellToDescription(pieces[pidx])+"("+pieces[pidx]+")");
			}
		}
		
		return drawables;
	}

	
	@Override
	public int[] getOwnedPieceCounts() {
		int[] count = new int[numPlayers+1];
		// Counts every non-empty cell by the owner of its piece bits, so a cell holding only a
		// wall or shield adds to slot 0.
		for(int cell:topology.liveCells()) if (cell != 0) {
			final int value = board[cell];
			if (board[cell] != 0) {
				int who = toPieceOwner(value);
				count[who] += 1;
			}
		}
		return count;
	}
	
	private static void drawText(List<DrawableItem> result, Drawer gd, String key, String display, int cell, Color colour) {
		// Each text image is built once per key, cached in the drawer and centred on the cell;
		// since keys include the count, each distinct value gets its own image.
		if (!gd.containsKey(key)) {
			BufferedImage bi = FontUtilities.createTextImage(display, 1.0, colour, display.length() * gd.cellSize(), gd.cellSize());
			gd.add(key,new ImageSet(-bi.getWidth()/2, -bi.getHeight()/2, 16, bi));
		}
		result.add(new DrawableItem(cell,key));
	}
	
	@Override 
	public Drawer getDrawer(int width,int height,EnumSet<DisplayFlag> flags) {
		return new BottomFirstGameDrawer(this,width,height,flags);
	}
	
	private int getDrawablePieceTypes(int cell) {
		final int value = board[cell];
		// Builds tile flags from a wall bit, a bit per shield owner and a bit per owner and piece
		// type; e.g. a white earth under a black shield gives 8 | 256 = 264.
		if (board[cell] == 0) return T_NONE;
		int flag = 0;
		if ((value & F_WALL) != 0) flag |= 0x400;
		int shieldOwner = (value >> 6) & 3;
		if (shieldOwner == 1) {
			flag |= 4;
		} 
		if (shieldOwner == 2) {
			flag |= 8;			
		}
		// Values whose piece bits go past the name table are reported and drawn as nothing.
		if ((PIECE_MASK & value) > Hermetica.PIECE_NAMES.length) {
			System.out.println("Value too large in cell "+topology.cellToDescription(cell));
			return T_NONE;
		}
		int who = toPieceOwner(value);
		switch(toPieceType(value)) {
		case T_NONE: return flag;
		case T_ADEPT: flag |= (who == 1 ? 1 : 2); break;
		case T_FIRE:  flag |= (who == 1 ? 16  : 32);  break;
		case T_EARTH: flag |= (who == 1 ? 256 : 512); break;
		case T_WATER: flag |= (who == 1 ? 64 : 128); break;
		}
		return flag;
	}
	
	@Override
	public boolean isHeuristic() {
		return false;
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer,int maxDepth,int currentDepth,int numVisits) {
		// Moves are tried in a fresh random order on each call.
		return FastMaths.randomPermutation(ThreadLocalRandom.current(),numActions());
	}

	@Override
	public int[] calcHeuristics() {
		return scores;
	}
	
	@Override
	public void nullMove() {
		// Applies a SkipRemainingActions directly, without applyAction's win check, then advances
		// the history count and clears the cached actions and their hashes.
		new SkipRemainingActions().applyMe(this);
		histCount++;
		actions.clear();
		actionHashes = null;
	}

	@Override
	public boolean isStable() {
		return true;
	}
	
	public int offCell(final int type) {
		return offCell(type,mover);
	}
	/**
	 * Types map to SPARE_CELLS slots: walls share the fire slot, OFF selects the counter slot, and
	 * unknown types give cell 0.
	 */
	private final static int offCell(final int type,final int who) {
		switch(type) {
		case OFF    : return SPARE_CELLS[who][5];
		case T_ADEPT: return SPARE_CELLS[who][3];
		case T_FIRE : return SPARE_CELLS[who][0];
		case T_EARTH: return SPARE_CELLS[who][1];
		case T_WATER: return SPARE_CELLS[who][2];
		case T_SHIELD:return SPARE_CELLS[who][4];
		case T_WALL : return SPARE_CELLS[who][0];
		}
		return 0;
	}
	
	public void resign() {
		// The opponent wins, found via XOR 3 (1 becomes 2 and 2 becomes 1).
		winner = mover ^ 3;
	}
}
