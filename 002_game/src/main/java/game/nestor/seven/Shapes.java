package game.nestor.seven;

import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import game.nestor.common.Polyforms;
import game.nestor.common.Polyomino;

import java.util.Arrays;

/**
 * The seven tetrahexes of SEVEN. Paths use the hex directions of Constants (NW, NE, E, SE, SW, W).
 */
public enum Shapes implements Polyomino {
	/**
	 * Direction 2 is E, so BAR is four hexes in a row. Every path starts at the anchor hex.
	 */
	BAR(new int[][] { { 2, 2, 2 } }),
	PROPELLER(new int[][] { { 0 }, { 2 }, { 4 } }),
	BEE(new int[][] { { 1, 2 }, { 2 } }),
	ARCH(new int[][] { { 2, 3, 4 } }),
	WORM(new int[][] { { 2, 3, 2 } }),
	PISTOL(new int[][] { { 2, 2 }, { 1 } }),
	WAVE(new int[][] { { 2, 2, 3 } });

	/** Lattice step of each direction on the hex grid: {dx, dy, 0}. */
	private static final int[][] STEPS = { { -1, 1, 0 }, { 0, 1, 0 }, { 1, 0, 0 }, { 1, -1, 0 }, { 0, -1, 0 }, { -1, 0, 0 } };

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
	 * For example "SEVEN#F#1#0#3": shape F of player 1 at the top of its stack in its fourth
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
		return "SEVEN#" + name() + "#" + colour + "#" + depth + "#" + index;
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
