package aiai.core.utility.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Game definitions as the program reads them: an .mgl file with comments loaded into a game, and
 * values found by key and path with defaults.
 */
class MglConfigTest {

	@TempDir
	Path tmp;

	/**
	 * Comments sit before the object, after values and across lines, so they must be stripped
	 * wherever they fall. The game is a 4 by 4 board that needs a line of 4.
	 */
	private static final String MGL = String.join("\n",
			"// a tic-tac-toe variant on a bigger board",
			"{",
			"\t\"class\": \"game.LineGamesRadials\", // the rules",
			"\t\"detail\": {\"name\": \"Four in a row\"}, /* shown in the title */",
			"\t/* the board,",
			"\t   4 by 4 */",
			"\t\"topology\": {\"class\": \"topology.SquareAll\", \"size\": 4},",
			"\t\"lineDefinitions\": [{\"direction\": \"N\", \"min\": 4}, {\"direction\": \"E\", \"min\": 4},",
			"\t\t{\"direction\": \"NE\", \"min\": 4}, {\"direction\": \"NW\", \"min\": 4}]",
			"}");

	@Test
	void mglWithCommentsLoadsIntoAGame() throws Exception {
		Path mgl = tmp.resolve("four.mgl");
		Files.writeString(mgl, MGL);
		DomainWrapper dw = new DomainWrapper(mgl.toString(), -1, -1, null, false);
		Game game = (Game) dw.domain();
		assertEquals("Four in a row", game.name());
		assertEquals(16, game.topology().cellCount());
		// All 16 cells are empty, so each one is a legal move.
		assertEquals(16, game.numActions());
		// White plays a1, b1, c1 and d1 while the other side plays a2, b2 and c2, so the seventh
		// move completes a line of four.
		for (String move : new String[] {"a1", "a2", "b1", "b2", "c1", "c2", "d1"})
			dw.applyAction(move);
		assertEquals("White won", dw.stateDescription());

		// a file that extends another ("./" is its own folder) overrides only what it gives
		Path child = tmp.resolve("five.mgl");
		// Only topology.size is given, so the name and the rest come from four.mgl and the board
		// grows to 5 by 5, which is 25 cells.
		Files.writeString(child, "{\"extends\": \"./four.mgl\", // a bigger board\n \"topology\": {\"size\": 5}}");
		Game bigger = (Game) new DomainWrapper(child.toString(), -1, -1, null, false).domain();
		assertEquals("Four in a row", bigger.name());
		assertEquals(25, bigger.topology().cellCount());

		// A doubled comma and a top-level array both raise JSONParserException, since stringToMap
		// needs an object.
		assertThrows(JSONParserException.class, () -> JSONUtilities.stringToMap("{\"size\": 4,, }"));
		assertThrows(JSONParserException.class, () -> JSONUtilities.stringToMap("[1, 2]"));
	}

	@Test
	void valuesAreFoundByKeyNestedKeyAndPathWithDefaults() throws Exception {
		Map<String, Object> json = JSONUtilities.stringToMap(
				"{\"topology\": {\"size\": 5, \"wrap\": true}, \"size\": 3, \"detail\": {\"name\": \"Go\"},"
						+ " \"lines\": [{\"min\": 4}, {\"min\": 6}], \"search\": {\"config\": {\"depth\": 2, \"name\": \"UCT\"}}}");
		assertEquals(3, JSONUtilities.findInt(json, "size", -1)); // the nearest the top wins
		assertEquals(2, JSONUtilities.findInt(json, "depth", -1)); // found however deep
		assertEquals("Go", JSONUtilities.findString(json, "name", "?")); // the shallower of two
		assertTrue(JSONUtilities.findBoolean(json, "wrap", false));
		assertEquals("Go", JSONUtilities.findString(json, "detail.name", "?"));
		// List indexes in a path count from 0: lines.1 is the second entry, 6, and lines.2 is past
		// the end, so the default is returned.
		assertEquals(6, JSONUtilities.findInt(json, "lines.1.min", -1));
		assertEquals(5, JSONUtilities.objectFromPath(json, "topology.size"));

		assertEquals(7, JSONUtilities.findInt(json, "missing", 7));
		assertEquals("?", JSONUtilities.findString(json, "detail.author", "?"));
		assertEquals(-1, JSONUtilities.findInt(json, "lines.2.min", -1));

		// The defaults map is keyed by the same dotted paths and is used only when json lacks the
		// key. So size stays 3, and the bare key author, found in neither, gives null.
		Map<String, Object> defaults = new HashMap<>();
		defaults.put("numPlayers", 2);
		defaults.put("size", 8);
		defaults.put("detail.author", "anon");
		assertEquals(2, JSONUtilities.findInt(json, "numPlayers", defaults));
		assertEquals(3, JSONUtilities.findInt(json, "size", defaults));
		assertEquals("anon", JSONUtilities.findString(json, "detail.author", defaults));
		assertEquals("anon", JSONUtilities.objectFromPath(json, "detail.author", defaults));
		assertNull(JSONUtilities.findString(json, "author", defaults));
		assertFalse(JSONUtilities.containsKey(json, "author"));
		assertTrue(JSONUtilities.containsKey(json, "topology.wrap"));
	}
}
