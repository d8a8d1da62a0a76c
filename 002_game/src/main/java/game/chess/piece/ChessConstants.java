package game.chess.piece;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The move tables the piece sets hand to their generators, all from the first player's point of
 * view (+y is forward):
 * <ul>
 * <li>int[][] direction tables are indexed by owner-1 and hold direction indices of the square
 * topology (NW, N, NE, E, SE, S, SW, W = 0..7), or of the hexagonal one for the HEX_ tables;</li>
 * <li>int[][] jump tables hold {dx, dy} leaps, which the generators turn for each owner;</li>
 * <li>int[][][] PATHS tables (step then slide) are indexed by owner-1 and hold {dx, dy, slide
 * direction};</li>
 * <li>int[][][] STEPS tables are indexed by owner-1 and hold paths of direction indices walked
 * one cell at a time;</li>
 * <li>int[][][] rider JUMPS tables for FlipRider hold pairs of alternating {dx, dy} leaps.</li>
 * </ul>
 * Owners are turned as the generators turn jumps: 2 faces the other way, 3 and 4 sit on the sides.
 * Generators compare the ORTHOGONALS, DIAGONALS and ALL_DIRECTIONS tables by identity.
 */
public final class ChessConstants {

	private ChessConstants() {
	}

	/** Square topology direction indices. */
	private static final int NW = 0, N = 1, NE = 2, E = 3, SE = 4, S = 5, SW = 6, W = 7;
	/**
	 * Each index matches a direction constant above. turnDirection looks turned vectors up here,
	 * so every turn of a unit step must land on one of these eight.
	 */
	private static final int[][] SQUARE_VECTORS = { { -1, 1 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -1, 0 } };

	/** Hexagonal topology direction indices: 0-5 orthogonal, 6-11 diagonal, 12-23 knight leaps. */
	private static final int[][] HEX_VECTORS = {
		{ -1, 1 }, { 0, 1 }, { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, 0 },
		{ -1, 2 }, { 1, 1 }, { 2, -1 }, { 1, -2 }, { -1, -1 }, { -2, 1 },
		{ -3, 2 }, { -2, 3 }, { -1, 3 }, { 1, 2 }, { 2, 1 }, { 3, -1 }, { 3, -2 }, { 2, -3 }, { 1, -3 }, { -1, -2 }, { -2, -1 }, { -3, 1 } };
	/**
	 * Indices into HEX_VECTORS: 2 is (1, 0), 1 is (0, 1) and 3 is (1, -1).
	 */
	private static final int HEX_E = 2, HEX_NE = 1, HEX_SE = 3;

	/**
	 * Square tables get one row per owner, 1 to 4. The hexagonal ones get only two.
	 */
	private static final int PLAYERS = 4;

	/* ---- helpers ---- */

	/** The first player's {dx, dy} as owner who sees it (the same turn as the jump generators make). */
	private static int[] turn(int who, int dx, int dy) {
		// Owner 2 is a half turn, but 3 and 4 swap dx and dy, which is a mirror rather than a
		// rotation. Forward (0, 1) becomes (1, 0) for 3 and (-1, 0) for 4, and NW (-1, 1) becomes
		// SE (1, -1) for 3. Owner 1 and any other value are left unturned.
		switch (who) {
			case 2: return new int[] { -dx, -dy };
			case 3: return new int[] { dy, dx };
			case 4: return new int[] { -dy, -dx };
			default: return new int[] { dx, dy };
		}
	}

	private static int squareDirection(int[] v) {
		for (int d = 0; d < SQUARE_VECTORS.length; d++)
			if (SQUARE_VECTORS[d][0] == v[0] && SQUARE_VECTORS[d][1] == v[1]) return d;
		// Only the eight unit steps are found; a longer leap or (0, 0) throws.
		throw new IllegalArgumentException(Arrays.toString(v));
	}

	private static int turnDirection(int who, int dirn) {
		// Example: owner 3 turns N (0, 1) into (1, 0), which is E, index 3.
		return squareDirection(turn(who, SQUARE_VECTORS[dirn][0], SQUARE_VECTORS[dirn][1]));
	}

	/** Square direction table for every owner from the first player's directions. */
	private static int[][] dirs(int... dirns) {
		int[][] result = new int[PLAYERS][dirns.length];
		// who starts at 1 to match the cases in turn, and row who - 1 holds it. Each row keeps the
		// argument order.
		for (int who = 1; who <= PLAYERS; who++)
			for (int i = 0; i < dirns.length; i++) result[who - 1][i] = turnDirection(who, dirns[i]);
		return result;
	}

	/** The same directions for every owner, whichever way they face. */
	private static int[][] fixedDirs(int... dirns) {
		int[][] result = new int[PLAYERS][];
		// Each owner gets its own copy, so no two rows are the same array.
		for (int who = 0; who < PLAYERS; who++) result[who] = dirns.clone();
		return result;
	}

	/** One direction per owner. */
	private static int[] dirPerOwner(int dirn) {
		int[] result = new int[PLAYERS];
		// Example: dirPerOwner(N) gives {1, 5, 3, 7}, that is N, S, E and W for owners 1 to 4.
		for (int who = 1; who <= PLAYERS; who++) result[who - 1] = turnDirection(who, dirn);
		return result;
	}

	/** Hexagonal direction table for two owners facing each other. */
	private static int[][] hexDirs(int... dirns) {
		// Row 0 keeps the directions. Row 1 gets, for each one, the index whose vector is its
		// negation.
		int[][] result = new int[2][dirns.length];
		for (int i = 0; i < dirns.length; i++) {
			result[0][i] = dirns[i];
			int[] v = HEX_VECTORS[dirns[i]];
			for (int d = 0; d < HEX_VECTORS.length; d++)
				if (HEX_VECTORS[d][0] == -v[0] && HEX_VECTORS[d][1] == -v[1]) result[1][i] = d;
		}
		return result;
	}

	private static int[] range(int from, int to) {
		// Half-open: range(0, 6) is 0 to 5, and from == to gives an empty array.
		int[] result = new int[to - from];
		for (int i = from; i < to; i++) result[i - from] = i;
		return result;
	}

	/** {dx, dy} leaps, each given as a flat list of dx, dy pairs. */
	private static int[][] jumps(int... xy) {
		// Values are read in pairs; the integer division leaves out an odd last value.
		int[][] result = new int[xy.length / 2][];
		for (int i = 0; i < result.length; i++) result[i] = new int[] { xy[2 * i], xy[2 * i + 1] };
		return result;
	}

	/** All eight reflections of the (a, b) leap, without repeats. */
	private static int[][] leaper(int a, int b) {
		List<int[]> list = new ArrayList<>();
		// When a is 0 or a equals b, some candidates coincide. So leaper(0, 1) and leaper(1, 1)
		// yield four leaps, and leaper(1, 2) yields eight.
		int[][] candidates = { { a, b }, { -a, b }, { a, -b }, { -a, -b }, { b, a }, { -b, a }, { b, -a }, { -b, -a } };
		for (int[] c : candidates) addUnique(list, c);
		return list.toArray(new int[0][]);
	}

	/** The (a, b) leaps with a sideways and b along the files, both signs of each. */
	private static int[][] oriented(int a, int b) {
		List<int[]> list = new ArrayList<>();
		// Signs flip but a and b never swap, so oriented(1, 2) and oriented(2, 1) are disjoint
		// four-leap halves of the knight.
		for (int[] c : new int[][] { { a, b }, { -a, b }, { a, -b }, { -a, -b } }) addUnique(list, c);
		return list.toArray(new int[0][]);
	}

	/** Only the leaps of the table going forward (dy greater than 0), backward or sideways. */
	private static int[][] forward(int[][] shifts) {
		return filter(shifts, 1);
	}

	private static int[][] backward(int[][] shifts) {
		return filter(shifts, -1);
	}

	private static int[][] filter(int[][] shifts, int sign) {
		List<int[]> list = new ArrayList<>();
		// Leaps with dy of 0 pass neither forward nor backward. The rows kept are the input arrays
		// themselves, and union and leaper keep theirs the same way, so tables built from one
		// another share row arrays.
		for (int[] s : shifts) if (Integer.signum(s[1]) == sign) list.add(s);
		return list.toArray(new int[0][]);
	}

	/** The leaps of all tables, without repeats. */
	private static int[][] union(int[][]... tables) {
		List<int[]> list = new ArrayList<>();
		// The first occurrence is kept, in table order.
		for (int[][] t : tables) for (int[] s : t) addUnique(list, s);
		return list.toArray(new int[0][]);
	}

	/** The leaps made twice as long. */
	private static int[][] doubled(int[][] shifts) {
		int[][] result = new int[shifts.length][];
		for (int i = 0; i < shifts.length; i++) result[i] = new int[] { 2 * shifts[i][0], 2 * shifts[i][1] };
		return result;
	}

	private static void addUnique(List<int[]> list, int[] s) {
		// Leaps are compared by value, not identity. The linear scan each time serves tables of a
		// few dozen leaps.
		for (int[] o : list) if (o[0] == s[0] && o[1] == s[1]) return;
		list.add(s);
	}

	/**
	 * Step-then-slide table: each entry is dx, dy and then the slide directions from the landing
	 * cell; one {dx, dy, slide} row is made for each slide direction, turned for every owner.
	 */
	private static int[][][] slips(int[]... entries) {
		List<int[]> first = new ArrayList<>();
		for (int[] e : entries)
			for (int k = 2; k < e.length; k++) first.add(new int[] { e[0], e[1], e[k] });
		int[][][] result = new int[PLAYERS][first.size()][];
		for (int who = 1; who <= PLAYERS; who++)
			for (int i = 0; i < first.size(); i++) {
				int[] e = first.get(i);
				// The leap and the slide direction are turned for the same owner, so the slide
				// stays outward: owner 2 gets {-1, -1, S} from {1, 1, N}.
				int[] v = turn(who, e[0], e[1]);
				result[who - 1][i] = new int[] { v[0], v[1], turnDirection(who, e[2]) };
			}
		return result;
	}

	/** Step-then-slide entries for leaps that slide on outward in the given directions. */
	private static int[] slip(int dx, int dy, int... slides) {
		int[] result = new int[2 + slides.length];
		result[0] = dx;
		result[1] = dy;
		System.arraycopy(slides, 0, result, 2, slides.length);
		return result;
	}

	/** Leap then slide outward as a bishop: the slide keeps the signs of the leap. */
	private static int[][][] leapThenBishop(int[][] shifts) {
		int[][] entries = new int[shifts.length][];
		for (int i = 0; i < shifts.length; i++) {
			// The signs of the leap give the diagonal, so (1, 2) slides NE and (-2, 1) slides NW.
			// A leap with a zero component would give a rook direction, and (0, 0) would throw.
			int dx = Integer.signum(shifts[i][0]), dy = Integer.signum(shifts[i][1]);
			entries[i] = slip(shifts[i][0], shifts[i][1], squareDirection(new int[] { dx, dy }));
		}
		return slips(entries);
	}

	/** Path table: every path is a list of direction indices, turned for every owner. */
	private static int[][][] paths(int[]... paths) {
		int[][][] result = new int[PLAYERS][paths.length][];
		for (int who = 1; who <= PLAYERS; who++)
			for (int i = 0; i < paths.length; i++) {
				result[who - 1][i] = new int[paths[i].length];
				// Each step is turned on its own, so owner 2 walks {N, NE} as {S, SW}.
				for (int k = 0; k < paths[i].length; k++) result[who - 1][i][k] = turnDirection(who, paths[i][k]);
			}
		return result;
	}

	/** Paths that reach each leap with an orthogonal step and then a diagonal one (a non-leaping knight). */
	private static int[][] knightPaths() {
		// The orthogonal step comes first, so its cell is the one that can block. N then NE ends
		// on (1, 2).
		return new int[][] { { N, NE }, { N, NW }, { E, NE }, { E, SE }, { S, SE }, { S, SW }, { W, NW }, { W, SW } };
	}

	/* ---- slide directions ---- */

	public static final int[][] ORTHOGONALS = fixedDirs(N, E, S, W);
	public static final int[][] DIAGONALS = fixedDirs(NW, NE, SE, SW);
	public static final int[][] ALL_DIRECTIONS = fixedDirs(NW, N, NE, E, SE, S, SW, W);
	/** Straight forward only (the Lance). */
	public static final int[][] UP = dirs(N);
	public static final int[][] VERTICAL = dirs(N, S);
	public static final int[][] HORIZONTAL = dirs(E, W);
	/** Forward as a rook, backward as a bishop. */
	public static final int[][] SLIDES_BAT_PR = dirs(N, SE, SW);
	/** Forward as a bishop, backward as a rook. */
	public static final int[][] SLIDES_TILE = dirs(NW, NE, S);
	/** The Gold General's directions. */
	public static final int[][] SLIDES_GOLD = dirs(NW, N, NE, E, W, S);
	/** The Silver General's directions. */
	public static final int[][] SLIDES_SILVER = dirs(NW, N, NE, SE, SW);
	/** The Copper General's directions. */
	public static final int[][] SLIDES_COPPER = dirs(NW, N, NE, S);
	/** The Drunk Elephant's directions: all but straight back. */
	public static final int[][] SLIDES_RUSHING_BIRD = dirs(NW, N, NE, E, W, SE, SW);
	/** Forward and diagonally forward. */
	public static final int[][] SLIDES_IRON = dirs(NW, N, NE);
	/** Diagonally forward. */
	public static final int[][] SLIDES_RH_SOLDIER = dirs(NW, NE);
	/** Vertically and diagonally, not sideways. */
	public static final int[][] S_FWD_BK = dirs(NW, N, NE, SE, S, SW);
	/** Vertically and diagonally backward. */
	public static final int[][] S_REV_CHARIOT = dirs(N, S, SE, SW);
	/** Forward and sideways. */
	public static final int[][] SLIDES_SIDE_DRAGON = dirs(N, E, W);
	/** Forward and sideways as a rook, backward as a bishop. */
	public static final int[][] SLIDES_HUNTRESS = dirs(N, E, W, SE, SW);
	/** Forward as a bishop, backward and sideways as a rook. */
	public static final int[][] SLIDES_HAWKRESS = dirs(NW, NE, E, W, S);
	/** Every direction but straight forward (where the Horned Falcon has its lion power). */
	public static final int[][] S_HORNED_FALCON = dirs(NW, NE, E, SE, S, SW, W);
	/** The Soaring Eagle's lion power goes diagonally forward, */
	public static final int[][] L_SOARING_EAGLE = dirs(NW, NE);
	/** and it slides in the other directions. */
	public static final int[][] S_SOARING_EAGLE = dirs(N, E, SE, S, SW, W);
	/** The Fire Demon slides diagonally and sideways. */
	public static final int[][] S_SIDES = dirs(NW, NE, SE, SW, E, W);

	/* ---- pawn-like steps ---- */

	public static final int[][] PAWN_MOVES = dirs(N);
	public static final int[][] PAWN_CAPS = dirs(NW, NE);
	/** Both sides move up the board. */
	public static final int[][] VIKING_PAWN_MOVES = fixedDirs(N);
	public static final int[][] VIKING_PAWN_CAPS = fixedDirs(NW, NE);
	/** Pawns that keep one board direction whoever owns them. */
	public static final int[][] LEFT_PAWN_MOVES = fixedDirs(W);
	public static final int[][] LEFT_PAWN_CAPS = fixedDirs(NW, SW);
	public static final int[][] RIGHT_PAWN_MOVES = fixedDirs(E);
	public static final int[][] RIGHT_PAWN_CAPS = fixedDirs(NE, SE);
	public static final int[][] NORTH_PAWN_MOVES = fixedDirs(N);
	public static final int[][] NORTH_PAWN_CAPS = fixedDirs(NW, NE);
	public static final int[][] SOUTH_PAWN_MOVES = fixedDirs(S);
	public static final int[][] SOUTH_PAWN_CAPS = fixedDirs(SW, SE);
	/** Moves diagonally forward, captures straight forward. */
	public static final int[][] BEROLINA_PAWN_MOVES = dirs(NW, NE);
	public static final int[][] BEROLINA_PAWN_CAPS = dirs(N);
	/** Also captures sideways. */
	public static final int[][] BEROLINA_PAWN_PLUS_CAPS = dirs(N, E, W);
	/** Moves and captures forward or diagonally forward. */
	public static final int[][] SERGEANT_MOVES = dirs(NW, N, NE);
	public static final int[][] SERGEANT_CAPS = dirs(NW, N, NE);
	/** Moves orthogonally and captures diagonally, in all four directions. */
	public static final int[][] STEWARD_MOVES = dirs(N, E, S, W);
	public static final int[][] STEWARD_CAPS = dirs(NW, NE, SE, SW);
	/** A pawn both forward and backward. */
	public static final int[][] URDABEG_MOVES = dirs(N, S);
	public static final int[][] URDABEG_CAPS = dirs(NW, NE, SE, SW);
	/** The Xiangqi soldier moves and captures straight forward. */
	public static final int[][] XPAWN_MOVES = dirs(N);
	public static final int[][] XPAWN_CAPS = dirs(N);
	/** Single steps forward, left and right; double steps only forward. */
	public static final int[][] STEPS_MAASAI = dirs(N, W, E);
	public static final int[][] DASH_MAASAI = dirs(N);
	/** Never backward. */
	public static final int[][] NO_RETREAT = dirs(NW, N, NE, E, W);
	/** The direction of the Prince's double step, one per owner. */
	public static final int[] CAZ_UP = dirPerOwner(N);
	/** The Xiangqi General steps orthogonally. */
	public static final int[] XGENERAL_MOVES = { N, E, S, W };
	/** The Janggi General also steps along the palace diagonals. */
	public static final int[] JGENERAL_MOVES = { NW, N, NE, E, SE, S, SW, W };

	/* ---- hexagonal ---- */

	public static final int[][] HEX_ORTHOGONALS = hexDirs(range(0, 6));
	public static final int[][] HEX_DIAGONALS = hexDirs(range(6, 12));
	public static final int[][] ALL_HEX_SLIDES = hexDirs(range(0, 12));
	/**
	 * This is a shallow copy: the rows are the HEX_VECTORS arrays 12 to 23, the twelve knight
	 * leaps, with no row per owner.
	 */
	public static final int[][] HEX_KNIGHT_JUMPS = Arrays.copyOfRange(HEX_VECTORS, 12, 24);
	/** The hexagonal pawn faces along a row, and captures to the two orthogonals beside that. */
	public static final int[][] HEX_PAWN_MOVES = hexDirs(HEX_E);
	/**
	 * With HEX_PAWN_MOVES = {{2}, {5}}, this gives {{1, 3}, {4, 0}}, each capture direction
	 * reversed for the second owner.
	 */
	public static final int[][] HEX_PAWN_CAPS = hexDirs(HEX_NE, HEX_SE);

	/* ---- leaps ---- */

	public static final int[][] WAZIR_MOVES = leaper(0, 1);
	public static final int[][] FERZ_MOVES = leaper(1, 1);
	public static final int[][] MAN_MOVES = union(WAZIR_MOVES, FERZ_MOVES);
	public static final int[][] DABBABAH_MOVES = leaper(0, 2);
	public static final int[][] ALFIL_MOVES = leaper(2, 2);
	public static final int[][] KNIGHT_MOVES = leaper(1, 2);
	public static final int[][] JUMPS_11 = leaper(1, 1);
	public static final int[][] JUMPS_02 = leaper(0, 2);
	public static final int[][] JUMPS_03 = leaper(0, 3);
	public static final int[][] JUMPS_12 = leaper(1, 2);
	public static final int[][] JUMPS_13 = leaper(1, 3);
	public static final int[][] JUMPS_14 = leaper(1, 4);
	public static final int[][] JUMPS_15 = leaper(1, 5);
	public static final int[][] JUMPS_16 = leaper(1, 6);
	public static final int[][] JUMPS_17 = leaper(1, 7);
	public static final int[][] JUMPS_23 = leaper(2, 3);
	public static final int[][] JUMPS_33 = leaper(3, 3);
	public static final int[][] JUMPS_34 = leaper(3, 4);
	public static final int[][] JUMPS_53 = leaper(5, 3);
	public static final int[][] JUMPS_55 = leaper(5, 5);
	/** Two squares orthogonally or diagonally. */
	public static final int[][] JUMPS_2ALL = union(DABBABAH_MOVES, ALFIL_MOVES);
	/** Three squares orthogonally or diagonally. */
	public static final int[][] JUMPS_3ALL = union(JUMPS_03, JUMPS_33);
	/** Every square exactly three away. */
	public static final int[][] JUMPS_CHEETAH = union(JUMPS_03, JUMPS_33, JUMPS_13, JUMPS_23);

	/** Knight leaps split into the long forward/backward ones and the long sideways ones. */
	public static final int[][] NARROW_KNIGHT_MOVES = oriented(1, 2);
	public static final int[][] WIDE_KNIGHT_MOVES = oriented(2, 1);
	public static final int[][] NARROW_CAMEL_MOVES = oriented(1, 3);
	public static final int[][] WIDE_CAMEL_MOVES = oriented(3, 1);
	public static final int[][] NARROW_ZEBRA_MOVES = oriented(2, 3);
	public static final int[][] WIDE_ZEBRA_MOVES = oriented(3, 2);
	public static final int[][] HARTEBEEST_MOVES = union(WIDE_KNIGHT_MOVES, NARROW_CAMEL_MOVES);
	public static final int[][] COHARTEBEEST_MOVES = union(NARROW_KNIGHT_MOVES, WIDE_CAMEL_MOVES);

	/** Crab: narrow knight forward, wide knight backward; Barc the other way about. */
	public static final int[][] JUMPS_CRAB = union(forward(NARROW_KNIGHT_MOVES), backward(WIDE_KNIGHT_MOVES));
	public static final int[][] JUMPS_BARC = union(forward(WIDE_KNIGHT_MOVES), backward(NARROW_KNIGHT_MOVES));
	/** One-way knights: all forward knight leaps, or all backward ones. */
	public static final int[][] JUMPS_BRAC = forward(KNIGHT_MOVES);
	public static final int[][] JUMPS_CARB = backward(KNIGHT_MOVES);
	/** Crab and Barc with camel and zebra leaps. */
	public static final int[][] JUMPS_CRAM = union(forward(NARROW_CAMEL_MOVES), backward(WIDE_CAMEL_MOVES));
	public static final int[][] JUMPS_MARC = union(forward(WIDE_CAMEL_MOVES), backward(NARROW_CAMEL_MOVES));
	public static final int[][] JUMPS_ZREB = union(forward(NARROW_ZEBRA_MOVES), backward(WIDE_ZEBRA_MOVES));
	public static final int[][] JUMPS_BERZ = union(forward(WIDE_ZEBRA_MOVES), backward(NARROW_ZEBRA_MOVES));
	public static final int[][] JUMPS_HINNY = union(JUMPS_CRAM, JUMPS_BARC);
	public static final int[][] JUMPS_COHINNY = union(JUMPS_MARC, JUMPS_CRAB);

	/** Chiral knights, four leaps turning one way. */
	public static final int[][] RIGHT_SASTIK_MOVES = jumps(1, 2, 2, -1, -1, -2, -2, 1);
	public static final int[][] LEFT_SASTIK_MOVES = jumps(-1, 2, -2, -1, 1, -2, 2, 1);

	/** One square orthogonally, or two straight forward. */
	public static final int[][] JUMPS_SNAIL = union(WAZIR_MOVES, jumps(0, 2));
	/** One square diagonally backward, or two diagonally forward. */
	public static final int[][] JUMPS_LOBSTER = union(backward(FERZ_MOVES), forward(ALFIL_MOVES));
	public static final int[][] JUMPS_HERMIT_CRAB = union(JUMPS_SNAIL, JUMPS_CRAB);
	/** A cap of forward leaps (knights and the two-square step) on a stem of backward steps. */
	public static final int[][] JUMPS_SHROOM = union(forward(KNIGHT_MOVES), jumps(0, 2, 0, -1, 0, -2));

	/** Shogi generals as steps. */
	public static final int[][] GOLD_MOVES = jumps(-1, 1, 0, 1, 1, 1, -1, 0, 1, 0, 0, -1);
	public static final int[][] SILVER_MOVES = jumps(-1, 1, 0, 1, 1, 1, -1, -1, 1, -1);
	public static final int[][] JUMPS_CG = jumps(-1, 1, 0, 1, 1, 1, 0, -1);
	/** Drunk Elephant: all but straight back. */
	public static final int[][] JUMPS_DE = jumps(-1, 1, 0, 1, 1, 1, -1, 0, 1, 0, -1, -1, 1, -1);
	/** Blind Tiger: all but straight forward. */
	public static final int[][] JUMPS_BT = jumps(-1, 1, 1, 1, -1, 0, 1, 0, -1, -1, 0, -1, 1, -1);
	/** Two-step generals: one or two squares in each of their directions, leaping. */
	public static final int[][] GOLD_PASHTUN_MOVES = union(GOLD_MOVES, doubled(GOLD_MOVES));
	public static final int[][] SILVER_PASHTUN_MOVES = union(SILVER_MOVES, doubled(SILVER_MOVES));
	public static final int[][] COPPER_PASHTUN_MOVES = union(JUMPS_CG, doubled(JUMPS_CG));
	public static final int[][] DRUNKEN_GENERAL_MOVES = union(JUMPS_DE, doubled(JUMPS_DE));
	/** Gold plus the forward dabbabah; Silver plus the forward alfils. */
	public static final int[][] GOLDSOW_MOVES = union(GOLD_MOVES, jumps(0, 2));
	public static final int[][] SILVERBOAR_MOVES = union(SILVER_MOVES, forward(ALFIL_MOVES));
	/** Shogi knight, and its (1,3) cousin. */
	public static final int[][] HH_MOVES = forward(NARROW_KNIGHT_MOVES);
	public static final int[][] HUMP_MOVES = forward(NARROW_CAMEL_MOVES);
	/** Two squares forward or diagonally forward. */
	public static final int[][] POLICE_MOVES = union(jumps(0, 2), forward(ALFIL_MOVES));
	/** Promoted Xiangqi soldier: forward or sideways. */
	public static final int[][] XPROMOTEDPAWN_JUMPS = jumps(0, 1, -1, 0, 1, 0);
	/** A pawn's capture and its plain step, as leaps. */
	public static final int[][] FIDEPAWN_AGGRESSIVE_JUMPS = forward(FERZ_MOVES);
	public static final int[][] FIDEPAWN_PASSIVE_JUMPS = jumps(0, 1);
	/** Narrow knight or sideways dabbabah; wide knight or vertical dabbabah. */
	public static final int[][] KNAVE_MOVES = union(NARROW_KNIGHT_MOVES, jumps(2, 0, -2, 0));
	public static final int[][] DEBTOR_MOVES = union(WIDE_KNIGHT_MOVES, jumps(0, 2, 0, -2));
	/** Forward knight leaps, or king steps sideways and backward. */
	public static final int[][] CKNIGHT_MOVES = union(forward(KNIGHT_MOVES), jumps(-1, 0, 1, 0), backward(MAN_MOVES));
	/** The Charging Rook's king steps backward. */
	public static final int[][] JUMPS_CHROOK = backward(MAN_MOVES);
	/** Forward knight leaps and king steps. */
	public static final int[][] COLONEL_MOVES = union(forward(KNIGHT_MOVES), MAN_MOVES);
	/** Wazir steps and forward narrow knight leaps; backward alfil leaps for the rider part. */
	public static final int[][] DARTER_MOVES = union(WAZIR_MOVES, forward(NARROW_KNIGHT_MOVES));
	public static final int[][] DARTER_BACK = backward(ALFIL_MOVES);
	/** The Grande Acedrex lion: (0,3) and (1,3) leaps. */
	public static final int[][] GRANT_LION_JUMPS = union(JUMPS_03, JUMPS_13);
	/** Any square two away, for a king's first move. */
	public static final int[][] QUINT_KING_JUMPS = union(DABBABAH_MOVES, ALFIL_MOVES, KNIGHT_MOVES);

	/* ---- step then slide ---- */

	/** One diagonal step, then outward as a rook. */
	public static final int[][][] GRIFFON_PATHS = slips(slip(1, 1, N, E), slip(-1, 1, N, W), slip(1, -1, S, E), slip(-1, -1, S, W));
	/** One orthogonal step, then outward as a bishop. */
	public static final int[][][] MANTICORE_PATHS = slips(slip(0, 1, NE, NW), slip(1, 0, NE, SE), slip(0, -1, SE, SW), slip(-1, 0, NW, SW));
	/** Chiral griffons and manticores (Ancaa): only the outward slide turning one way. */
	public static final int[][][] RIGHT_GRIFFON_PATHS = slips(slip(1, 1, E), slip(1, -1, S), slip(-1, -1, W), slip(-1, 1, N));
	public static final int[][][] LEFT_GRIFFON_PATHS = slips(slip(1, 1, N), slip(-1, 1, W), slip(-1, -1, S), slip(1, -1, E));
	public static final int[][][] RIGHT_ANCAA_PATHS = slips(slip(0, 1, NE), slip(1, 0, SE), slip(0, -1, SW), slip(-1, 0, NW));
	public static final int[][][] LEFT_ANCAA_PATHS = slips(slip(0, 1, NW), slip(-1, 0, SW), slip(0, -1, SE), slip(1, 0, NE));
	/** One diagonal step, then outward vertically; or horizontally. */
	public static final int[][][] SHIP_PATHS = slips(slip(1, 1, N), slip(-1, 1, N), slip(1, -1, S), slip(-1, -1, S));
	public static final int[][][] FORTRESS_PATHS = slips(slip(1, 1, E), slip(1, -1, E), slip(-1, 1, W), slip(-1, -1, W));
	/** One vertical step, then outward as a bishop. */
	public static final int[][][] SNAKETONGUE_PATHS = slips(slip(0, 1, NE, NW), slip(0, -1, SE, SW));
	/** One orthogonal step, then on at right angles as a rook. */
	public static final int[][][] OSPREY_PATHS = slips(slip(0, 1, E, W), slip(1, 0, N, S), slip(0, -1, E, W), slip(-1, 0, N, S));
	/** A knight leap, then outward as a bishop; the forward ones only. */
	public static final int[][][] UNICORNIO_PATHS = leapThenBishop(KNIGHT_MOVES);
	public static final int[][][] FO_UNICORNIO_PATHS = leapThenBishop(forward(KNIGHT_MOVES));
	/** A camel leap or a zebra leap, then outward as a bishop. */
	public static final int[][][] ASTROLOGER_PATHS = leapThenBishop(JUMPS_13);
	public static final int[][][] TIGER_PATHS = leapThenBishop(JUMPS_23);
	/** A knight leap, then outward as a rook: vertically after narrow leaps, sideways after wide ones. */
	public static final int[][][] CAVALRY_PATHS = slips(slip(1, 2, N), slip(-1, 2, N), slip(1, -2, S), slip(-1, -2, S),
		slip(2, 1, E), slip(2, -1, E), slip(-2, 1, W), slip(-2, -1, W));
	/** A crab leap, then upward after forward leaps and sideways after backward ones. */
	public static final int[][][] POWERFUL_CRAB_PATHS = slips(slip(1, 2, N), slip(-1, 2, N), slip(2, -1, E), slip(-2, -1, W));
	/** A crab leap, then outward as a bishop. */
	public static final int[][][] SWIMMING_CRAB_PATHS = leapThenBishop(JUMPS_CRAB);
	/** A barc leap, then sideways after forward leaps and downward after backward ones. */
	public static final int[][][] BARCIFFON_PATHS = slips(slip(2, 1, E), slip(-2, 1, W), slip(1, -2, S), slip(-1, -2, S));
	/** A barc leap, then outward as a bishop. */
	public static final int[][][] BARCOZO_PATHS = leapThenBishop(JUMPS_BARC);
	/** A crab or barc leap, then outward as a rook along both axes. */
	public static final int[][][] SPIDER_CRAB_PATHS = slips(slip(1, 2, N, E), slip(-1, 2, N, W), slip(2, -1, E, S), slip(-2, -1, W, S));
	public static final int[][][] SPIDER_BARC_PATHS = slips(slip(2, 1, E, N), slip(-2, 1, W, N), slip(1, -2, S, E), slip(-1, -2, S, W));
	/** An alfil leap, then outward as a rook. */
	public static final int[][][] FLYING_ELEPHANT_PATHS = slips(slip(2, 2, N, E), slip(-2, 2, N, W), slip(2, -2, S, E), slip(-2, -2, S, W));

	/* ---- stepwise paths ---- */

	/** The Xiangqi horse: an orthogonal step, then a diagonal one, blocked by a piece on the first. */
	public static final int[][][] STEPS_XKNIGHT = paths(knightPaths());
	/** The Xiangqi elephant: two diagonal steps; the advisor: one. */
	public static final int[][][] STEPS_XELEPHANT = paths(new int[] { NE, NE }, new int[] { NW, NW }, new int[] { SE, SE }, new int[] { SW, SW });
	public static final int[][][] STEPS_XADVISOR = paths(new int[] { NE }, new int[] { NW }, new int[] { SE }, new int[] { SW });
	/** The Janggi advisor steps in any direction; the Janggi elephant goes one orthogonal then two diagonal steps. */
	public static final int[][][] STEPS_JADVISOR = paths(new int[] { NW }, new int[] { N }, new int[] { NE }, new int[] { E },
		new int[] { SE }, new int[] { S }, new int[] { SW }, new int[] { W });
	public static final int[][][] STEPS_JELEPHANT = paths(new int[] { N, NE, NE }, new int[] { N, NW, NW }, new int[] { E, NE, NE },
		new int[] { E, SE, SE }, new int[] { S, SE, SE }, new int[] { S, SW, SW }, new int[] { W, NW, NW }, new int[] { W, SW, SW });
	/** The Royal Prince's quiet double step forward. */
	public static final int[][][] STEPS_RPRINCE = paths(new int[] { N, N });
	/** The Dragoon's first-move leaps: forward knight leaps. */
	public static final int[][][] STEPS_DRAGOON = paths(new int[] { N, NE }, new int[] { N, NW }, new int[] { E, NE }, new int[] { W, NW });
	/** First-move leaps of the kings: two squares in any direction, */
	public static final int[][][] STEPS_GRANTKING = paths(new int[] { NW, NW }, new int[] { N, N }, new int[] { NE, NE }, new int[] { E, E },
		new int[] { SE, SE }, new int[] { S, S }, new int[] { SW, SW }, new int[] { W, W });
	/** as a knight, */
	public static final int[][][] STEPS_TIGERKING = paths(knightPaths());
	/** or either. */
	public static final int[][][] STEPS_METAKING = paths(new int[] { NW, NW }, new int[] { N, N }, new int[] { NE, NE }, new int[] { E, E },
		new int[] { SE, SE }, new int[] { S, S }, new int[] { SW, SW }, new int[] { W, W },
		new int[] { N, NE }, new int[] { N, NW }, new int[] { E, NE }, new int[] { E, SE }, new int[] { S, SE }, new int[] { S, SW },
		new int[] { W, NW }, new int[] { W, SW });

	/* ---- bent riders ---- */

	/** Alternates a wazir step and an outward ferz step. */
	public static final int[][][] BETZA_RHINO_JUMPS = bentPairs(WAZIR_MOVES, FERZ_MOVES);
	/** Alternates a ferz step and an outward wazir step. */
	public static final int[][][] MIRROR_RHINO_JUMPS = bentPairs(FERZ_MOVES, WAZIR_MOVES);
	/** Knight leaps turning a right angle back and forth. */
	public static final int[][][] QUINTESSENCE_JUMPS = quintessence();

	/** Each first leap with the second leaps that go on outward (their dot product is positive). */
	private static int[][][] bentPairs(int[][] firsts, int[][] seconds) {
		List<int[][]> list = new ArrayList<>();
		for (int[] a : firsts)
			for (int[] b : seconds)
				if (a[0] * b[0] + a[1] * b[1] > 0) list.add(new int[][] { a, b });
		return list.toArray(new int[0][][]);
	}

	private static int[][][] quintessence() {
		List<int[][]> list = new ArrayList<>();
		for (int[] k : KNIGHT_MOVES) {
			// (k[1], -k[0]) is k turned a right angle clockwise, and (-k[1], k[0]) anticlockwise.
			// So (1, 2) pairs with (2, -1) and (-2, 1), giving 16 pairs in all.
			list.add(new int[][] { k, { k[1], -k[0] } });
			list.add(new int[][] { k, { -k[1], k[0] } });
		}
		return list.toArray(new int[0][][]);
	}
}
