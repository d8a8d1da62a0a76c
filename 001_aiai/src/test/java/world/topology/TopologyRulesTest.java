/*
 * Builds square, hex, hex-hex, triangle and freely linked topologies from JSON through
 * GenericFactory. It checks cell ids and names, neighbour lists, direction names and opposites,
 * rays cast from a cell, dead cells and named regions. Cells are looked up by name with id, and
 * nbors turns a neighbour list into sorted names, so each check reads as one string whatever order
 * the topology stores them in. On square boards ids count along a row first: on a 4 by 3 board, c2
 * is 1 × 4 + 2 = 6 and d3 is 11.
 */
package world.topology;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.core.domain.GenericFactory;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Topologies built from .mgl keys through GenericFactory: neighbours at edges and corners,
 * wrapping, dead cells, regions, named directions and cell names.
 */
class TopologyRulesTest {

	/**
	 * The class key in the JSON picks the topology class that is built.
	 */
	private static Topology build(String json) throws Exception {
		return GenericFactory.instance(null, JSONUtilities.stringToMap(json), null);
	}

	/**
	 * Maps a cell name to its numeric id, the index used by neighbours, adjacencies and radials.
	 */
	private static int id(Topology t, String name) {
		return t.descriptionToCell(name).cellId;
	}

	/** @return the names of the neighbours of a cell, sorted. */
	private static String nbors(Topology t, String name) {
		// Sorting the names makes the result independent of the order of the directions.
		int[] ids = t.neighbours()[id(t, name)];
		String[] names = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			names[i] = t.cellToDescription(ids[i]);
		Arrays.sort(names);
		return String.join(" ", names);
	}

	private static int[] sorted(int... ids) {
		// Clones first, so the caller's array, often a region's own cellIds, is not reordered.
		int[] copy = ids.clone();
		Arrays.sort(copy);
		return copy;
	}

	@Test
	void squareGridsLinkEdgesCornersAndWraps() throws Exception {
		Topology all = build("{\"class\": \"topology.SquareAll\", \"cols\": 4, \"rows\": 3}");
		assertTrue(all instanceof SquareAll);
		assertEquals(12, all.cellCount());
		assertArrayEquals(new int[] {4, 3}, all.dimensions());
		assertEquals(6, id(all, "c2"));
		assertEquals("d3", all.cellToDescription(11));
		// A corner has 3 neighbours, an edge cell 5 and an inner cell 8, counting diagonals.
		assertEquals("a2 b1 b2", nbors(all, "a1"));
		assertEquals("a1 a2 b2 c1 c2", nbors(all, "b1"));
		assertEquals(8, all.neighbours()[id(all, "b2")].length);
		assertEquals("c2 c3 d2", nbors(all, "d3"));
		int east = all.findDirections("E").directions[0];
		assertEquals("E", all.directionName(east));
		assertEquals("W", all.directionName(all.opp(east)));
		// From cell 0 the east ray lists the rest of row 1 up to the edge, without the start. Cell
		// 3 ends the row, so it has no east neighbour: -1.
		assertArrayEquals(new int[] {1, 2, 3}, all.radials()[0][east]);
		assertEquals(-1, all.adjacencies()[3][east]);
		assertEquals(4, all.findDirections("orthogonal").directions.length);
		// N-wards is the top row, ids 8 to 11. Left is column a, one cell per row: 0, 4 and 8.
		assertArrayEquals(new int[] {8, 9, 10, 11}, sorted(all.findRegion("N-wards").cellIds));
		assertArrayEquals(new int[] {0, 4, 8}, sorted(all.findRegion("left").cellIds));

		// SquareOrtho has only the 4 orthogonal directions. Wrapping E and W joins column a to
		// column d in every row, but not the top row to the bottom.
		Topology ortho = build("{\"class\": \"topology.SquareOrtho\", \"size\": 4, \"wrapDirections\": [\"E\", \"W\"],"
				+ " \"deadCells\": [\"b2\"]}");
		assertEquals(4, ortho.numDirections());
		assertEquals("a2 b1 d1", nbors(ortho, "a1")); // wraps east-west, not north-south
		assertEquals("a1 c1 d2", nbors(ortho, "d1"));
		assertEquals("a3 b4 d4", nbors(ortho, "a4"));
		assertArrayEquals(new int[] {1, 2, 3}, ortho.radials()[0][1]); // a ray round a wrap stops before its start
		assertTrue(ortho.deadCells()[id(ortho, "b2")]);
		// 16 cells less the dead b2 gives 15.
		assertEquals(15, ortho.liveCells().length);
		assertEquals("a1 c1", nbors(ortho, "b1")); // b2 is dead
		// onBoard takes a column and then a row, both from 0: (1, 1) is the dead b2, and (4, 0) is
		// past the last column.
		assertFalse(ortho.onBoard(1, 1));
		assertTrue(ortho.onBoard(2, 1));
		assertFalse(ortho.onBoard(4, 0));
		assertArrayEquals(new int[] {15}, ortho.findRegion("N-E-side").cellIds);
		assertArrayEquals(new int[] {0}, ortho.findRegion("S-W-side").cellIds);

		Topology wide = build("{\"class\": \"topology.SquareOrtho\", \"cols\": 28, \"rows\": 1}");
		// After z, column names go on to two letters: column 26, counting from 0, is aa and column
		// 27 is ab.
		assertEquals("aa1", wide.cellToDescription(26));
		assertEquals(27, id(wide, "ab1"));
	}

	@Test
	void hexGridsLinkSixWaysAndTrimTheirCorners() throws Exception {
		Topology hex = build("{\"class\": \"topology.Hex\", \"size\": 3}");
		assertEquals(6, hex.numDirections());
		// On the size-3 rhombus two corners touch 2 cells and the other two touch 3.
		assertEquals("a2 b1", nbors(hex, "a1")); // the acute corners
		assertEquals("b3 c2", nbors(hex, "c3"));
		assertEquals("b1 b2 c2", nbors(hex, "c1")); // the obtuse corners
		assertEquals("a2 b2 b3", nbors(hex, "a3"));
		assertEquals(6, hex.neighbours()[id(hex, "b2")].length);
		// Applying opp twice must return each of the 6 directions to itself.
		for (int d = 0; d < 6; d++)
			assertEquals(d, hex.opp(hex.opp(d)));
		// E-wards is column c, ids 2, 5 and 8; top is row 3, ids 6 to 8.
		assertArrayEquals(new int[] {2, 5, 8}, sorted(hex.findRegion("E-wards").cellIds));
		assertArrayEquals(new int[] {6, 7, 8}, sorted(hex.findRegion("top").cellIds));

		Topology hexhex = build("{\"class\": \"topology.HexHex\", \"size\": 3}");
		// HexHex of size 3 sits in a 5 by 5 grid of 25 cells, of which only 19 are live; the
		// square's corners outside the hexagon, such as (0, 0), are off the board.
		assertEquals(25, hexhex.cellCount());
		assertEquals(19, hexhex.liveCells().length);
		assertFalse(hexhex.onBoard(0, 0));
		assertEquals("b2 c2 d1", nbors(hexhex, "c1"));
		assertEquals(6, hexhex.neighbours()[id(hexhex, "c3")].length);
		// c3 is the centre, id 2 × 5 + 2 = 12. Direction 5 passes b3, id 11, and then a3, id 10.
		assertArrayEquals(new int[] {11, 10}, hexhex.radials()[id(hexhex, "c3")][5]); // west to the edge
		assertEquals(0, hexhex.radials()[id(hexhex, "c1")][5].length); // b1 is off the board

		Topology cornerless = build("{\"class\": \"topology.HexHex\", \"size\": 3, \"cornerless\": true}");
		// Cornerless drops the 6 corner cells: 19 - 6 = 13.
		assertEquals(13, cornerless.liveCells().length);
		assertEquals("c2 d2", nbors(cornerless, "d1")); // c1 and e1 are gone
		assertFalse(cornerless.onBoard(2, 0));
		assertTrue(cornerless.onBoard(2, 2));
		assertArrayEquals(new int[] {21}, cornerless.findRegion("N").cellIds); // the top side less its corners
		assertArrayEquals(new int[] {2, 6, 10}, hexhex.findRegion("WSW").cellIds); // c1 b2 a3
	}

	@Test
	void triangleGridAlternatesUpAndDownCells() throws Exception {
		// Each of the 2 by 2 squares holds an up cell and a down cell, 8 cells in all. The id is
		// (row × 2 + column) × 2, plus 1 for a down cell: b2D is (1 × 2 + 1) × 2 + 1 = 7, and a2D
		// is 5.
		Topology tri = build("{\"class\": \"topology.Triangle\", \"cols\": 2, \"rows\": 2}");
		assertEquals(8, tri.cellCount());
		assertEquals(0, id(tri, "a1U"));
		assertEquals(7, id(tri, "b2D"));
		assertEquals("a2D", tri.cellToDescription(5));
		assertEquals("a1D", nbors(tri, "a1U")); // the corner
		assertEquals("a1U a2U b1U", nbors(tri, "a1D"));
		assertEquals("a1D b1D", nbors(tri, "b1U"));
		assertEquals("a2D b1D b2D", nbors(tri, "b2U"));
		// Every link must run both ways: a step in d followed by a step in opp(d) returns to the
		// starting cell.
		for (int cell = 0; cell < tri.cellCount(); cell++)
			for (int d = 0; d < tri.numDirections(); d++) {
				int next = tri.adjacencies()[cell][d];
				if (next >= 0)
					assertEquals(cell, tri.adjacencies()[next][tri.opp(d)]);
			}
		// The NE ray from a1U crosses a1D, id 1, then a2U and a2D, ids 4 and 5.
		assertArrayEquals(new int[] {1, 4, 5}, tri.radials()[0][tri.findDirections("NE").directions[0]]);

		// deadCells also takes a numeric id; 1 is a1D. Once it is dead, a1U has no neighbours left
		// and the dead cell's name reads Off. The third onBoard coordinate picks the up or down
		// cell.
		Topology holed = build("{\"class\": \"topology.Triangle\", \"cols\": 2, \"rows\": 2, \"deadCells\": [1]}");
		assertEquals(7, holed.liveCells().length);
		assertEquals("Off", holed.cellToDescription(1));
		assertEquals(0, holed.neighbours()[0].length);
		assertEquals("b1D", nbors(holed, "b1U"));
		assertFalse(holed.onBoard(0, 0, 1));
	}

	@Test
	void linkedCellsRayStopsOnALoopThatMissesItsStart() throws Exception {
		// a1 leads on to a ring a2 -> a3 -> a2 that never comes back to a1
		Topology loop = build("{\"class\": \"topology.AnyOldTopology\", \"cells\": [{\"label\": \"a1\", \"x\": 0, \"y\": 0},"
				+ " {\"label\": \"a2\", \"x\": 0, \"y\": 1}, {\"label\": \"a3\", \"x\": 0, \"y\": 2}],"
				+ " \"links\": [{\"from\": \"a1\", \"to\": \"a2\", \"fwd\": \"n\"}, {\"from\": \"a2\", \"to\": \"a3\", \"fwd\": \"n\"},"
				+ " {\"from\": \"a3\", \"to\": \"a2\", \"fwd\": \"n\"}]}");
		// The ray from a1 goes to a2 and a3, and stops before it would reach a2 a second time.
		assertArrayEquals(new int[] {1, 2}, loop.radials()[id(loop, "a1")][0]); // each cell of the ring once
	}
}
