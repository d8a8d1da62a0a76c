package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.core.domain.DomainWrapper;
import aiai.core.skin.DisplayFlag;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Every game definition under mgl/ loads through DomainWrapper, draws, and plays random legal moves
 * to a result.
 */
class GameDefinitionsTest {

	static Stream<String> definitions() throws IOException {
		try (Stream<Path> files = Files.walk(Paths.get("mgl"))) {
			return files.map(Path::toString).filter(p -> p.endsWith(".mgl")).sorted().collect(Collectors.toList()).stream();
		}
	}

	/** The external games load their classes from target/external, which README's command builds. */
	@BeforeAll
	static void buildExternalGames() throws IOException {
		Files.createDirectories(Paths.get("target/external"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", "target/external", "stubs/external/TicTacToe.java", "stubs/external/FillTheRow.java"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("definitions")
	void loadsDrawsAndPlaysToAResult(String mgl) throws Exception {
		DomainWrapper dw = new DomainWrapper(mgl, -1, 1L, null, false);
		EnumSet<DisplayFlag> flags = DisplayFlag.uncluttered();
		BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
		dw.domain().getDrawer(400, 400, flags).render(image.createGraphics(), dw.domain(), flags, false);
		assertTrue(IntStream.range(0, 400 * 400).anyMatch(i -> image.getRGB(i % 400, i / 400) >>> 24 != 0), "nothing drawn");

		Random random = new Random(1);
		for (int moves = 0; moves < 5000 && !dw.isTerminal(); moves++) {
			int n = dw.domain().numActions();
			assertTrue(n > 0, "no legal move in an unfinished game: " + dw.stateDescription());
			dw.applyAction(random.nextInt(n));
		}
		assertTrue(dw.isTerminal(), "no result after 5000 moves");
	}

	/** Knight Light needs its knight board: only f9 and h9 start next to a stone, and five on a diagonal win. */
	@Test
	void knightLightPlacesNextToStonesAndSeesDiagonalFive() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/st/KnightLight.mgl", -1, 1L, null, false);
		assertEquals(2, dw.domain().numActions());
		for (String move : "f9 e9 f7 e8 f10 e7 h6 e11 g10 g9 e10 h11 f6 d8 c8".split(" "))
			dw.applyAction(move);
		assertFalse(dw.isTerminal());
		dw.applyAction("d7");
		assertEquals("White won", dw.stateDescription());
	}

	/** A Pulse that pushes off both players' last red pieces at once ends the game: the player who pulsed loses. */
	@Test
	void pulseKnockingOffBothLastColoursLosesForThePulser() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/pulse/Pulse.mgl", -1, 1L, null, false);
		for (String move : new String[] {"e1 Red NW-E-SW", "i1 Red NW-E-SW", "i1 -> NE-W-SE", "g1 Blue W-E", "g1 pulses",
				"i1 Red NW-E-SW", "i1 -> NE-W-SE", "e1 Red NW-E-SW"})
			dw.applyAction(move);
		assertFalse(dw.isTerminal());
		dw.applyAction("g1 pulses");
		assertEquals("Black won", dw.stateDescription());
	}
}
