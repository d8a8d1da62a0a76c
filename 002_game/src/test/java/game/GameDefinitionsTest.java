package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.core.domain.DomainWrapper;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONResolver;
import aiai.core.utility.json.JSONUtilities;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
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

	/** The Chess Line solver sets each side's pieces in the definition; the experiment piece steps out of the centre. */
	@Test
	void chessLineTakesTheSolversPiecesAndTheExperimentLeavesTheCentre() throws Exception {
		Map<String, Object> def = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile("mgl/MakeALine/ChessLine.mgl")));
		assertTrue(JSONUtilities.setParameter(def, "pieces", "King,Queen,Experiment"));
		assertTrue(JSONUtilities.setParameter(def, "pieces2", "Rook,Bishop,Knight"));
		DomainWrapper dw = new DomainWrapper(def, false);
		for (String move : new String[] {"Xb2", "Ra1", "Kc3", "Ba3", "Qc1", "Nc2"})
			dw.applyAction(move);
		List<String> moves = new ArrayList<>();
		for (int i = 0; i < dw.domain().numActions(); i++)
			moves.add(dw.domain().actionDescription(i));
		assertTrue(moves.containsAll(List.of("b2-a2", "b2-b1", "b2-b3")), moves.toString());
	}
}
