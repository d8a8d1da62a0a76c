package game.nestor.pent_up;

import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import game.nestor.common.Polyforms;
import game.nestor.common.Polyomino;

import java.util.Arrays;

/**
 * The twelve pentominoes of Pent Up. Paths use the directions of Constants (N, E, S, W).
 */
public enum Shapes implements Polyomino {
	/**
	 * Direction 0 is N, 1 E, 2 S and 3 W. F covers the anchor, (0,-1), (0,1), (-1,0) and (1,1);
	 * the last path passes through (0,1) again.
	 */
	F(new int[][] { { 2 }, { 0 }, { 3 }, { 0, 1 } }),
	I(new int[][] { { 0, 0, 0, 0 } }),
	L(new int[][] { { 0, 0, 0 }, { 1 } }),
	N(new int[][] { { 0, 1, 0, 0 } }),
	P(new int[][] { { 0, 0 }, { 1, 0 } }),
	T(new int[][] { { 3 }, { 1 }, { 0, 0 } }),
	U(new int[][] { { 0 }, { 1, 1, 0 } }),
	V(new int[][] { { 0, 0 }, { 1, 1 } }),
	W(new int[][] { { 0, 1, 0, 1 } }),
	X(new int[][] { { 0 }, { 1 }, { 2 }, { 3 } }),
	Y(new int[][] { { 0, 0, 0 }, { 0, 1 } }),
	Z(new int[][] { { 1, 0, 0, 1 } });

	/** Lattice step of each direction: {dx, dy, 0}. */
	private static final int[][] STEPS = { { 0, 1, 0 }, { 1, 0, 0 }, { 0, -1, 0 }, { -1, 0, 0 } };

	static {
		// This runs in a static block because an enum constructor may not read the non-constant
		// static field STEPS.
		for (Shapes s : values()) s.orientations = Polyforms.orientations(s.paths, STEPS, Constants.SYMMETRY_NONE);
	}

	private final int[][] paths;
	/** The orientations that give different placements, taken from Constants.SYMMETRY_NONE. */
	private int[][] orientations;

	Shapes(int[][] paths) {
		this.paths = paths;
	}

	@Override
	public void render(BoardSkin skin, Drawer d, Topology topo, int colour, int[] op) {
		Polyforms.render(this, skin, d, topo, colour, op, Constants.WS, Constants.BS, Constants.F);
	}

	@Override
	public void renderOff(BoardSkin skin, Drawer d, Topology topo, int colour, int[] op) {
		Polyforms.renderOff(this, skin, d, topo, colour, op, Constants.WS, Constants.BS);
	}

	/**
	 * For example "PentUp#F#1#0#3": shape F of player 1 at the top of its stack in its fourth
	 * orientation; "off" replaces the depth for the tray picture.
	 */
	@Override
	public String key(int colour, int ht, int[] op) {
		// indexOf compares int arrays by identity, so op must be the very array held in
		// orientations; any other array gives index -1.
		int index = Arrays.asList(orientations).indexOf(op);
		// A negative height means the tray picture; stacks deeper than DEPTHS - 1 share the last
		// key.
		String depth = ht < 0 ? "off" : Integer.toString(Math.min(ht, Polyforms.DEPTHS - 1));
		return "PentUp#" + name() + "#" + colour + "#" + depth + "#" + index;
	}

	@Override
	public int[][] getPaths() {
		return paths;
	}

	@Override
	public int[][] getOrientations() {
		return orientations;
	}

	@Override
	public Polyomino[] allShapes() {
		return values();
	}

	@Override
	public int getIndex() {
		return ordinal();
	}
}
