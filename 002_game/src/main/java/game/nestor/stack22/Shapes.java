package game.nestor.stack22;

import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import game.nestor.common.Polyforms;
import game.nestor.common.Polyomino;

import java.util.Arrays;

/**
 * The twenty-two pentahexes of Stack22, worked out from the hex grid at start-up and named A to V in a fixed order.
 */
public enum Shapes implements Polyomino {
	A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V;

	/** Lattice step of each direction on the hex grid (NW, NE, E, SE, SW, W): {dx, dy, 0}. */
	private static final int[][] STEPS = { { -1, 1, 0 }, { 0, 1, 0 }, { 1, 0, 0 }, { 1, -1, 0 }, { 0, -1, 0 }, { -1, 0, 0 } };

	static {
		// The shapes come back sorted by their least key, so changing STEPS or SYMMETRY_NONE can
		// change which pentahex gets which letter.
		int[][][] all = Polyforms.freeShapes(5, STEPS, Constants.SYMMETRY_NONE);
		// A wrong count fails class initialisation at start-up, so no constant is left without
		// paths.
		if (all.length != values().length)
			throw new IllegalStateException(all.length + " pentahexes found, " + values().length + " expected");
		for (Shapes s : values()) {
			s.paths = all[s.ordinal()];
			s.orientations = Polyforms.orientations(s.paths, STEPS, Constants.SYMMETRY_NONE);
		}
	}

	private int[][] paths;
	/** The orientations that give different placements, taken from Constants.SYMMETRY_NONE. */
	private int[][] orientations;

	@Override
	public void render(BoardSkin skin, Drawer d, Topology topo, int colour, int[] op) {
		Polyforms.render(this, skin, d, topo, colour, op, Constants.WS, Constants.BS, Constants.F);
	}

	@Override
	public void renderOff(BoardSkin skin, Drawer d, Topology topo, int colour, int[] op) {
		Polyforms.renderOff(this, skin, d, topo, colour, op, Constants.WS, Constants.BS);
	}

	/**
	 * For example "Stack22#F#1#0#3": shape F of player 1 at the top of its stack in its fourth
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
		return "Stack22#" + name() + "#" + colour + "#" + depth + "#" + index;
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
