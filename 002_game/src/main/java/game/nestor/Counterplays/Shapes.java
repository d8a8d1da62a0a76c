package game.nestor.Counterplays;

import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import game.nestor.common.Polyforms;
import game.nestor.common.Polyomino;

import java.util.Arrays;

/**
 * The twelve hexiamonds of Counterplays, worked out from the triangle grid at start-up and named A to L in a fixed order.
 */
public enum Shapes implements Polyomino {
	A, B, C, D, E, F, G, H, I, J, K, L;

	/**
	 * Lattice step of each direction (NW, N, NE, SE, S, SW): {dx, dy, change of triangle}. An up
	 * triangle (0) only steps NW, NE and S; a down triangle (1) only N, SE and SW.
	 */
	private static final int[][] STEPS = { { -1, 0, 1 }, { 0, 1, -1 }, { 0, 0, 1 }, { 1, 0, -1 }, { 0, -1, 1 }, { 0, 0, -1 } };

	static {
		// The shapes come back sorted by their least key, so changing STEPS or SYMMETRY_NONE can
		// change which hexiamond gets which letter.
		int[][][] all = Polyforms.freeShapes(6, STEPS, Constants.SYMMETRY_NONE);
		// A wrong count fails class initialisation at start-up, so no constant is left without
		// paths.
		if (all.length != values().length)
			throw new IllegalStateException(all.length + " hexiamonds found, " + values().length + " expected");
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
	 * For example "Counterplays#F#1#0#3": shape F of player 1 at the top of its stack in its fourth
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
		return "Counterplays#" + name() + "#" + colour + "#" + depth + "#" + index;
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
