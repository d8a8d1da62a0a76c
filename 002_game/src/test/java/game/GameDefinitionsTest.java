package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONResolver;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;
import aiai.gui.menus.optionprovider.categories.IndexOption;
import aiai.gui.utility.SwingWorkerListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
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
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Every game definition under mgl/ loads through DomainWrapper and plays random legal moves to a
 * result, drawn at every turn; Categories → Index mgl files reads every one and files it by author.
 */
public class GameDefinitionsTest {

	static Stream<String> definitions() throws IOException {
		try (Stream<Path> files = Files.walk(Paths.get("mgl"))) {
			return files.map(Path::toString).filter(p -> p.endsWith(".mgl")).sorted().collect(Collectors.toList()).stream();
		}
	}

	/** The external games load their classes from target/external, which README's command builds. */
	@BeforeAll
	public static void buildExternalGames() throws IOException {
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
		Drawer drawer = dw.domain().getDrawer(400, 400, flags);
		drawer.render(image.createGraphics(), dw.domain(), flags, false);
		assertTrue(IntStream.range(0, 400 * 400).anyMatch(i -> image.getRGB(i % 400, i / 400) >>> 24 != 0), "nothing drawn");

		Random random = new Random(1);
		for (int moves = 0; moves < 5000 && !dw.isTerminal(); moves++) {
			int n = dw.domain().numActions();
			assertTrue(n > 0, "no legal move in an unfinished game: " + dw.stateDescription());
			dw.applyAction(random.nextInt(n));
			drawer.render(image.createGraphics(), dw.domain(), flags, false);
		}
		assertTrue(dw.isTerminal(), "no result after 5000 moves");
	}

	/** Knight Vision ends on the move that completes the mover's chain: White's b2 joins a4-a3-b2-c1, top to bottom. */
	@Test
	void knightVisionEndsWhenTheMoverConnects() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/cf/KnightVision.mgl", 4, 1L, null, false);
		for (String move : "d3 c3 c1 b1 a4 a2 d2 b4 a3 d1".split(" "))
			assertTrue(dw.applyAction(move), move);
		assertFalse(dw.isTerminal());
		dw.applyAction("b2");
		assertTrue(dw.isTerminal());
		assertEquals(1, dw.domain().mcScore(1));
	}

	/** Knight Through moves by forward knight's leaps onto squares not held by the mover's own pieces: 40 at the start. */
	@Test
	void knightThroughLeapsLikeAKnight() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/dtroyka/KnightThrough.mgl", -1, 1L, null, false);
		List<String> moves = Arrays.asList(DomainUtils.actionNames(dw.domain()).split(","));
		assertEquals(40, moves.size());
		assertTrue(moves.containsAll(List.of("a1-b3", "a2-c3", "h2-f3")));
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
		List<String> moves = Arrays.asList(DomainUtils.actionNames(dw.domain()).split(","));
		assertTrue(moves.containsAll(List.of("b2-a2", "b2-b1", "b2-b3")), moves.toString());
	}

	/** Wizard's Garden's supplies and scores, the pieces in hand of Tic Tac Chess and Chess Line, Zeta Odd's stones to place, Chessthello's pieces in hand and Triad's triad counts lie past the grid's cells: the skin gives each a place. */
	@ParameterizedTest(name = "{0}")
	@ValueSource(strings = {"mgl/schutz/WizardsGarden.mgl", "mgl/misc/TicTacChess.mgl", "mgl/MakeALine/ChessLine.mgl", "mgl/LBM/ZOdd.mgl", "mgl/nestor/Chessthello.mgl", "mgl/nehren/Triad.mgl"})
	void itemsBesideTheBoardHaveAPlace(String mgl) throws Exception {
		Game game = (Game) new DomainWrapper(mgl, -1, 1L, null, false).domain();
		Drawer drawer = game.getDrawer(400, 400, DisplayFlag.uncluttered());
		List<XYZ> places = new ArrayList<>();
		for (Skin skin : game.skins())
			if (skin instanceof BoardSkin board)
				places.addAll(board.getPositions());
		for (DrawableItem item : game.drawables(drawer))
			assertTrue(item.cellId < 0 || item.cellId < places.size() && places.get(item.cellId) != null, () -> item.key + " at " + item.cellId);
	}

	@Test
	void indexingTheGameFilesBreaksNoneAndListsAuthors() throws Exception {
		File folder = new File(FileUtils.getAppLocation(), "configuration/indexes");
		Map<File, byte[]> shipped = new HashMap<>();
		for (File f : folder.listFiles())
			shipped.put(f, Files.readAllBytes(f.toPath()));
		try {
			new IndexOption().doTheWork(new SwingWorkerListener(null));
			Map<String, Object> categories = JSONUtilities.stringToMap(FileUtils.loadResFile("configuration/indexes/categories.mgi"));
			assertFalse(categories.containsKey(IndexOption.BROKEN), () -> "broken: " + categories.get(IndexOption.BROKEN));
			Map<String, Object> authors = JSONUtilities.stringToMap(FileUtils.loadResFile("configuration/indexes/authors.mgi"));
			assertTrue(((List<?>) authors.get("Nick Bentley")).size() >= 2, authors.keySet()::toString);
			// Find File folds the typed text to lowercase, so a file name is found only under a lowercase key.
			assertTrue(JSONUtilities.stringToMap(FileUtils.loadResFile("configuration/indexes/search.mgi")).containsKey("cantstop.mgl"));
		} finally {
			for (Map.Entry<File, byte[]> e : shipped.entrySet())
				Files.write(e.getKey().toPath(), e.getValue());
		}
	}

	/** Greenest: merging all 36 pieces in 35 captures solves the puzzle, a win for the one player. */
	@Test
	void greenestSolvedPuzzleIsAWin() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/nestor/Greenest.mgl", -1, 1L, null, false);
		for (String move : ("d2-e2 e3-d4 c2-b3 e4-d3 c6-c5 d4-c5 b5-a5 a2-a3 c4-d5 d5-e6 c5-b4 e2-e5 e6-f6 d3-b1 b6-b4 a5-a4 b4-a4 f3-c3 "
				+ "b3-a3 a4-f4 c1-d1 f4-e5 e5-f5 d6-f6 b1-a1 d1-e1 e1-a1 a1-a3 a3-a6 a6-f1 f1-f2 f2-f5 f5-f6 f6-c3 c3-b2 Pass").split(" ")) {
			assertTrue(dw.applyAction(move), move);
		}
		assertTrue(dw.isTerminal());
		assertEquals(1, dw.domain().mcScore(1), dw.stateDescription());
	}

	/** Tank Chess: two tanks that drive out and back, shooting nothing, leave the hash as it was (the moved tank's key stayed in it). */
	@Test
	void tankChessHashReturnsWithThePosition() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/lazovic/TankChess.mgl", -1, 1L, null, false);
		long start = dw.domain().hash();
		for (String move : "c3-c4N,Pass,d14-d13S,Pass,Backup c4-c3,Pass,Backup d13-d14,Pass".split(","))
			assertTrue(dw.applyAction(move), move);
		assertEquals(start, dw.domain().hash());
	}

	/** Squ: four corners of the whole board end the game for their owner. */
	@Test
	void squBoardWideSquareWins() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/nestor/Squ.mgl", -1, 1L, null, false);
		for (String move : "a1 c5 d5 h1 h8 c6 d6".split(" "))
			assertTrue(dw.applyAction(move), move);
		assertFalse(dw.isTerminal());
		dw.applyAction("a8");
		assertEquals("Red won", dw.stateDescription());
	}

	/** Stack 22: every orientation that fits at the highest reachable cell is offered, not only the last one found. */
	@Test
	void stackingOffersEveryOrientationAtTheHighestCell() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/nestor/Stack22.mgl", -1, 1L, null, false);
		Random random = new Random(1);
		dw.applyAction(0);
		for (int moves = 1; moves < 4; moves++)
			dw.applyAction(random.nextInt(dw.domain().numActions()));
		List<String> moves = IntStream.range(0, dw.domain().numActions()).mapToObj(dw.domain()::actionDescription).collect(Collectors.toList());
		assertTrue(moves.containsAll(List.of("B@j9[SE][E,E,E]", "B@j9[NE][E,E,E]")), moves.toString());
	}

	/** FillTheBoard: a move index names the n-th empty cell, so a later move never lands on an old stone. */
	@Test
	void fillTheBoardMovesGoToTheChosenEmptyCell() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/misc/FillTheBoard.mgl", -1, 1L, null, false);
		dw.applyAction(0);
		dw.applyAction(0);
		assertEquals(1, dw.domain().getOwnedPieceCounts()[1]);
		assertEquals(1, dw.domain().getOwnedPieceCounts()[2]);
	}

	/** Jaleo: a player left with no move makes the forced pass, and that ends the game at once (it ran on to the 900-move limit). */
	@Test
	void jaleoEndsWhenTheMoverHasNoMove() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/jmagm/Jaleo.mgl", -1, 1L, null, false);
		Random random = new Random(7);
		while (!dw.domain().actionDescription(0).contains("Pass"))
			dw.applyAction(random.nextInt(dw.domain().numActions()));
		dw.applyAction(0);
		assertTrue(dw.isTerminal(), dw.stateDescription());
	}

	/** LOT: a board filled with no line of three towers ends in a draw. */
	@Test
	void lotFullBoardIsADraw() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/nestor/LOT.mgl", -1, 1L, null, false);
		for (String move : ("b5 d7 c3 d1 g7 e4 e3 b7 b2 d3 e6 g1 f5 f6 a6 e2 e7 c1 a4 b3 a7 f1 e2xf1xd3 a3 a2 g2 d5 b1 a1 c7 g3 f4 g5 g6 f1 "
				+ "e5 e5xe6xe7 c2 d1xc2xb3 d3 e3xd3xc3 d4 d3 e6 e7 a5 g4 c4 c4xd4xe4 d4 c5 e1 d6 d5xd6xd7 d6 c2 c6 b5xc6xa4 d7 c3 "
				+ "c3xd4xb2 b4 a4 f7 b2 e4 b6 c6 f2 f3 b3 b1xb3xb2 d4 d2 b3 b2").split(" ")) {
			assertTrue(dw.applyAction(move), move);
		}
		assertTrue(dw.isTerminal());
		assertEquals("Draw", dw.stateDescription());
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

	/** The searches' playout (evaluate) on a won Tic-Tac-Toe keeps the result, though Black could still fill c2. */
	@Test
	void playoutOfAFinishedPlacementGameKeepsItsWinner() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/TicTacToe.mgl", -1, 1L, null, false);
		for (String move : "a1 a2 b1 b2 c1".split(" "))
			dw.applyAction(move);
		String result = dw.stateDescription();
		for (int i = 0; i < 40; i++) {
			Domain playout = dw.domain().deepCopy();
			playout.evaluate();
			assertEquals(result, playout.stateDescription());
		}
	}

	/** Shrine: drawing a game won by a shrine leaves the win with the player who closed it (the redraw gave it to the next player). */
	@Test
	void shrineDrawnAfterAWinKeepsItsWinner() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/ae/Shrine.mgl", -1, 1L, null, false);
		Random random = new Random(628); // random moves ending in Black's shrine at b4
		while (!dw.isTerminal())
			dw.applyAction(random.nextInt(dw.domain().numActions()));
		String result = dw.stateDescription();
		EnumSet<DisplayFlag> flags = DisplayFlag.uncluttered();
		dw.domain().getDrawer(400, 400, flags).render(new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB).createGraphics(), dw.domain(), flags, false);
		assertEquals(result, dw.stateDescription());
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

	/** Pulse: a search's null move as the first of a player's two actions passes that action only; it hashed a turn type of -1 and threw. */
	@Test
	void pulseNullMoveInsideATurn() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/pulse/Pulse.mgl", -1, 1L, null, false);
		dw.applyAction("e1 Red NW-E-SW");
		((Game) dw.domain()).nullMove();
		assertEquals(2, dw.domain().getOwner());
		assertTrue(dw.domain().numActions() > 0);
	}

	/** MultiShot: a search's null move leaves the first turn to Black and later passes White's whole three-leg turn, so Black moves again; it stopped half way through a turn and threw. */
	@Test
	void multiShotNullMovePassesTheWholeTurn() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/rey_alicea/MultiShot.mgl", -1, 1L, null, false);
		((Game) dw.domain()).nullMove();
		for (int leg = 0; leg < 3; leg++)
			dw.applyAction(0);
		((Game) dw.domain()).nullMove();
		assertEquals(2, dw.domain().getOwner());
		dw.applyAction(0);
		assertTrue(dw.domain().numActions() > 0);
	}

	/** Keil: a komi of 0 is still followed by player 2's colour choice, so Black places the first stone. */
	@Test
	void keilKomiZeroStillLetsPlayerTwoPickAColour() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/LBM/Keil.mgl", -1, 1L, null, false);
		assertTrue(dw.applyAction("Komi=0"));
		assertEquals(List.of("Play Black", "Play White"), Arrays.asList(DomainUtils.actionNames(dw.domain()).split(",")));
	}

	/** Dots and Boxes scores boxes only: the four lines round the dot c3 claim nothing, so the turn passes. */
	@Test
	void dotsAndBoxesClaimsNoDot() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/DotsAndBoxes/DotsAndBoxes.mgl", -1, 1L, null, false);
		for (String move : "b3 d3 c2 c4".split(" "))
			assertTrue(dw.applyAction(move), move);
		assertEquals("Green to move 0 vs 0", dw.stateDescription());
	}

	/** Connect 4: after a drop, a move's hash delta is that of the new position, not the one cached before the drop. */
	@Test
	void connectFourActionHashFollowsTheMove() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/MakeALine/Connect 4.mgl", -1, 1L, null, false);
		dw.domain().relativeActionHash(0);
		dw.applyAction(0);
		assertEquals(dw.domain().deepCopy().relativeActionHash(0), dw.domain().relativeActionHash(0));
	}

	/** Carteso: player 2 answering the komi with "Play Vertical" plays Vertical and moves first. */
	@Test
	void cartesoPlayVerticalMakesTheChooserVertical() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/LBM/Carteso.mgl", -1, 1L, null, false);
		assertTrue(dw.applyAction("Komi=3.5"));
		assertTrue(dw.applyAction("Play Vertical"));
		assertEquals("Vertical (p2)", dw.domain().getOwnerName());
	}

	/** Carteso: a stone enters the position's hash, so a white and a black stone on a1 hash apart. */
	@Test
	void cartesoStoneColoursHashApart() throws Exception {
		long[] hashes = new long[2];
		for (int i = 0; i < 2; i++) {
			DomainWrapper dw = new DomainWrapper("mgl/LBM/Carteso.mgl", -1, 1L, null, false);
			for (String move : new String[] {"Komi=3.5", "Play Vertical", i == 0 ? "Wa1" : "Ba1"})
				assertTrue(dw.applyAction(move), move);
			hashes[i] = dw.domain().hash();
		}
		assertNotEquals(hashes[0], hashes[1]);
	}

	/** Stac: the Black man stepping on and off a White tower leaves the hash of the position reached without it. */
	@Test
	void stacBlackManCrossingAWhiteTowerKeepsTheHash() throws Exception {
		long[] hashes = new long[2];
		for (int i = 0; i < 2; i++) {
			DomainWrapper dw = new DomainWrapper("mgl/stac/Stac.mgl", -1, 1L, null, false);
			String via = i == 0 ? "b1" : "d3";
			for (String move : ("Carry a1-b1,Move e5-e4,Move b1-c1,Move e4-e5,Carry c1-b1,Move e5-e4,Move b1-b2,Move e4-" + via
					+ ",Move b2-b3,Move " + via + "-e4,Move b3-b2").split(","))
				assertTrue(dw.applyAction(move), move);
			hashes[i] = dw.domain().hash();
		}
		assertEquals(hashes[1], hashes[0]);
	}

	/** Brandubh with berserk captures: e1 takes f1 against the corner and may go on to d1, the one further capture (of d2), or pass. */
	@Test
	void taflBerserkCaptureGoesOnWithASingleFurtherCapture() throws Exception {
		Map<String, Object> def = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile("mgl/tafl/Brandubh.mgl")));
		def.put("berserkCaptures", true);
		DomainWrapper dw = new DomainWrapper(def, false);
		for (String move : "d1-f1 d5-g5 d7-c7 e4-e1".split(" "))
			assertTrue(dw.applyAction(move), move);
		assertEquals(List.of("e1-d1", "Pass"), Arrays.asList(DomainUtils.actionNames(dw.domain()).split(",")));
	}

	/** Evl: a player left without a move passes and play goes on; the pass used to be applied as a stack move and threw. */
	@Test
	void evlPlayerWithoutAMovePasses() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/kane_kr/Evl.mgl", -1, 1L, null, false);
		Random random = new Random(1);
		// Both sides keep adding pieces until the side to move has nothing left but the pass.
		while (!dw.domain().generateActions().get(0).isPass()) {
			List<Integer> adds = new java.util.ArrayList<>();
			for (int i = 0; i < dw.domain().numActions(); i++)
				if (dw.domain().generateActions().get(i).idx() == 0)
					adds.add(i);
			dw.applyAction(adds.isEmpty() ? random.nextInt(dw.domain().numActions()) : adds.get(random.nextInt(adds.size())));
			assertFalse(dw.isTerminal(), dw.stateDescription());
		}
		int passer = dw.domain().getOwner();
		dw.applyAction(0);
		assertFalse(dw.isTerminal(), dw.stateDescription());
		assertEquals(3 - passer, dw.domain().getOwner());
	}

	/** DuploHex: a null move at the start of a two-action turn leaves both piece kinds to play. */
	@Test
	void duploHexNullMoveKeepsMoves() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/jmagm/DuploHex.mgl", -1, 1L, null, false);
		dw.applyAction(0);
		((Game) dw.domain()).nullMove();
		assertTrue(dw.domain().numActions() > 0);
	}

	/** Fangqi: a removal owed when every enemy stone is in a square lapses with the pass; both sides used to pass for ever. */
	@Test
	void fangqiRemovalNoStoneCanAnswerLapses() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/trad/Fangqi.mgl", -1, 1L, null, false);
		String[] white = "g1 g2 g3 g4 a5 b5 c5 d5 e5 f5 g5 a6 b6 c6 d6 e6 f6 g6 a7 b7 c7 d7 e7 f7 g7".split(" ");
		String[] black = "a1 b1 c1 d1 e1 f1 a2 b2 c2 d2 e2 f2 a3 b3 c3 d3 e3 f3 a4 b4 c4 d4 e4 f4".split(" ");
		for (int i = 0; i < white.length; i++) {
			dw.applyAction(white[i]);
			if (i < black.length)
				dw.applyAction(black[i]);
		}
		for (String move : "xg1 xa1 xg2 xg3 xg4 Pass Pass".split(" "))
			assertTrue(dw.applyAction(move), move);
		assertEquals("Black to move a piece.", dw.stateDescription());
	}

	/** Slither-like: a swap hands the first wall to player 2 on both tiles it borders, so c2 (one wall each, closed by White) goes to Black. */
	@Test
	void slitherLikeSwapGivesTheFirstWallToPlayerTwoOnBothSides() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/st/SlitherLike.mgl", -1, 1L, null, false);
		for (String move : "c1N Swap c2E".split(" "))
			assertTrue(dw.applyAction(move), move);
		assertTrue(dw.stateDescription().endsWith("White: 0.0\nBlack: 3.0"), dw.stateDescription());
	}

	/** Go: moves played as the searches play them still count for the ko, so White may not retake b2 at once. */
	@ParameterizedTest(name = "{0}")
	@ValueSource(strings = {"mgl/go/Go.mgl", "mgl/go/GoBitwise.mgl"})
	void goKoHoldsForMovesTheSearchesApply(String mgl) throws Exception {
		Domain dom = new DomainWrapper(mgl, -1, 1L, null, false).domain();
		for (String move : "a2 d2 b3 c3 b1 c1 h8 b2 c2".split(" ")) {
			int n = Arrays.asList(DomainUtils.actionNames(dom).split(",")).indexOf(move);
			dom.applyActionOrIndex(n, dom.generateActions().get(n));
		}
		assertFalse(Arrays.asList(DomainUtils.actionNames(dom).split(",")).contains("b2"));
	}

	/** Squ: a full board on which neither player ever made a square ends in a draw, not in a position with no move. */
	@Test
	void squFullBoardWithoutASquareIsADraw() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/nestor/Squ.mgl", -1, 1L, null, false);
		for (String move : ("b8 a8 d8 c8 e8 f8 g8 b7 d7 h8 a7 e7 g7 c7 f7 b6 e6 h7 a6 f6 h6 c6 d6 a5 c5 g6 b5 d5 g5 e5 f5 h5 "
				+ "a4 c4 e4 b4 d4 g4 h4 f4 b3 a3 c3 d3 f3 e3 h3 g3 a2 b2 c2 e2 g2 d2 f2 h2 c1 a1 b1 e1 f1 d1 g1 h1").split(" "))
			assertTrue(dw.applyAction(move), move);
		assertEquals("Draw", dw.stateDescription());
	}

	/**
	 * Naja: each of the eight snake pictures lies on the four grid edges its move's name walks from
	 * the vertex ("Nw": west, north, east, north) and on no other edge of its picture.
	 */
	@Test
	void najaPicturesLieOnTheEdgesTheirNamesWalk() throws Exception {
		Domain dom = new DomainWrapper("mgl/nestor/Naja.mgl", -1, 1L, null, false).domain();
		Map<String, ImageSet> sets = new HashMap<>();
		int s = new game.nestor.naja.NajaSkin().createGraphics(null, 40, 40, sets, 2, DisplayFlag.uncluttered());
		int[] dx = { 0, 1, 0, -1 }, dy = { -1, 0, 1, 0 };
		for (int k = 0; k < 8; k++) {
			String name = new game.nestor.naja.AddNaja(0, k).notation(dom).substring(0, 2);
			int way = "NESW".indexOf(name.charAt(0)), side = "nesw".indexOf(name.charAt(1));
			ImageSet set = sets.get(game.nestor.naja.NajaSkin.key(1, k, false));
			BufferedImage img = set.getImage();
			int vx = -set.getOffset().x, vy = -set.getOffset().y, x = vx, y = vy;
			List<String> walked = new java.util.ArrayList<>();
			for (int d : new int[] { side, way, (side + 2) % 4, way }) {
				walked.add((x + dx[d] * s / 2) + "," + (y + dy[d] * s / 2));
				x += dx[d] * s;
				y += dy[d] * s;
			}
			// Every grid edge through the picture: its midpoint, and any pixel up to 2 across the line.
			for (int across = 0; across < 2; across++)
				for (int mx = Math.floorMod(vx + across * s / 2, s); mx <= img.getWidth(); mx += s)
					for (int my = Math.floorMod(vy + (1 - across) * s / 2, s); my <= img.getHeight(); my += s) {
						boolean drawn = false;
						for (int o = -2; o <= 2; o++) {
							int px = Math.min(img.getWidth() - 1, mx + (1 - across) * o), py = Math.min(img.getHeight() - 1, my + across * o);
							drawn |= px >= 0 && py >= 0 && img.getRGB(px, py) >>> 24 != 0;
						}
						assertEquals(walked.contains(mx + "," + my), drawn, name + ": edge with midpoint " + mx + "," + my);
					}
		}
	}

	/** Havannah: the first player's sixth stone, on the eleventh move, closes a ring round h8 and wins. */
	@Test
	void havannahRingClosedOnTheEleventhMoveWins() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/cf/Havannah.mgl", -1, 1L, null, false);
		for (String move : "g9 i2 h9 j2 i8 k2 i7 l2 h7 m2".split(" "))
			assertTrue(dw.applyAction(move), move);
		assertFalse(dw.isTerminal());
		dw.applyAction("g8");
		assertEquals("White won", dw.stateDescription());
	}

	/** Seesaw: Black's height-2 piece on c2 may slide to every empty cell within two steps, e2 too, which a detour reaches first. */
	@Test
	void seesawSlideReachesEveryCellWithinTheHeight() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/amundsen/Seesaw.mgl", -1, 1L, null, false);
		for (String move : "a4-a5 g4-f5 a5-a6 f4 a6-b6 f3 b3 f3-e3 a5 e3-d3 b3-c3 d3-c3 a6 f4-f3 c2 c3-c2 a5-b5".split(" "))
			assertTrue(dw.applyAction(move), move);
		List<String> moves = Arrays.asList(DomainUtils.actionNames(dw.domain()).split(","));
		assertTrue(moves.containsAll(List.of("c2-d1", "c2-e1", "c2-d2", "c2-e2", "c2-c3", "c2-d3", "c2-c4")), moves.toString());
	}

	/** Counterplays: every cell of the hexagon lies inside a 900x700 picture, where a human can click it (the right corner's cells lay past the edge). */
	@Test
	void counterplaysBoardLiesInsideThePicture() throws Exception {
		Game game = (Game) new DomainWrapper("mgl/nestor/Counterplays.mgl", -1, 1L, null, false).domain();
		game.getDrawer(900, 700, DisplayFlag.uncluttered());
		for (Skin skin : game.skins())
			if (skin instanceof BoardSkin board)
				for (int cell : game.topology().liveCells()) {
					XYZ p = board.getPositions().get(cell);
					assertTrue(p.x >= 0 && p.x < 900 && p.y >= 0 && p.y < 700, () -> game.topology().cellToDescription(cell) + " at " + p.x + "," + p.y);
				}
	}

	/** Raft and Scupper: a pirate's tile sails only to another empty cell; Yellowbeard's c1 and d1 were offered sails onto themselves. */
	@Test
	void raftAndScupperSailsNoTileOntoItself() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/dvl/RaftAndScupper.mgl", -1, 1L, null, false);
		for (String move : new String[] {"e1", "b2", "c1", "d1", "Play Blackbeards"})
			assertTrue(dw.applyAction(move), move);
		List<String> moves = Arrays.asList(DomainUtils.actionNames(dw.domain()).split(","));
		assertTrue(moves.contains("Sail c1-b1"), moves.toString());
		assertFalse(moves.contains("Sail c1-c1") || moves.contains("Sail d1-d1"), moves.toString());
	}

	/** Mapmaker: a tie in the last district sealed is resolved before the game is scored; this random game used to end with the tie open. */
	@Test
	void mapmakerLastTiedDistrictIsResolvedBeforeTheEnd() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/lafair/Mapmaker.mgl", -1, 3L, null, false);
		Random random = new Random(3);
		while (!dw.isTerminal())
			dw.applyAction(random.nextInt(dw.domain().numActions()));
		assertFalse(dw.domain().generateActions().get(0) instanceof game.lafair.Resolve, dw.stateDescription());
	}

	/** Gess: a piece is a 3x3 block on the board, so none is centred on the border ring; both implementations offered such moves at the start. */
	@ParameterizedTest(name = "{0}")
	@ValueSource(strings = {"mgl/gess/Gess.mgl", "mgl/gess/Gess2.mgl"})
	void gessMovesNoPieceCentredOnTheBorder(String mgl) throws Exception {
		Game game = (Game) new DomainWrapper(mgl, -1, 1L, null, false).domain();
		for (int i = 0; i < game.numActions(); i++) {
			int cell = game.generateActions().get(i).fromCell(game);
			assertTrue(cell / 20 > 0 && cell / 20 < 19 && cell % 20 > 0 && cell % 20 < 19, game.topology().cellToDescription(cell));
		}
	}

	/** M-Brane: a copy of a scored game, as the move history keeps, draws each region's owner and settling pass. */
	@Test
	void mbraneCopyOfAScoredGameDraws() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/mbrane/MBrane.mgl", -1, 1L, null, false);
		Random random = new Random(1);
		while (!dw.isTerminal())
			dw.applyAction(random.nextInt(dw.domain().numActions()));
		Game copy = (Game) dw.domain().deepCopy();
		EnumSet<DisplayFlag> flags = DisplayFlag.uncluttered();
		copy.getDrawer(400, 400, flags).render(new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB).createGraphics(), copy, flags, false);
	}

	/** Ecalper: each stone placed adds its key to the hash, so the same three stones in another order hash alike and another third stone hashes apart. */
	@Test
	void ecalperHashFollowsTheStonesPlaced() throws Exception {
		String[] games = { "a1 b1 c1", "b1 a1 c1", "a1 b1 d1" };
		long[] hashes = new long[games.length];
		for (int i = 0; i < games.length; i++) {
			DomainWrapper dw = new DomainWrapper("mgl/misc/Ecalper.mgl", -1, 1L, null, false);
			for (String move : games[i].split(" "))
				assertTrue(dw.applyAction(move), move);
			hashes[i] = dw.domain().hash();
		}
		assertEquals(hashes[0], hashes[1]);
		assertNotEquals(hashes[0], hashes[2]);
	}

	/** Flink: White's b9 completes the chain a10 to j8; i9, not joined to h9 beside it, still joins i10 to its north, which the search reaches later. */
	@Test
	void flinkChainJoinedFromASecondNeighbourWins() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/nestor/Flink.mgl", -1, 1L, null, false);
		for (String move : ("S_E-h7T0 W_S-g3T0 W_N-e7T0 E_N-h2T0 S_E-i9T0 DOWN_W-g6T1 N_E-e3T0 S_W-h8T1 W_S-c5T0 E_S-b2T0 S_DOWN-c5T1 "
				+ "DOWN_E-e5T1 E_DOWN-g4T1 DOWN_N-b6T1").split(" "))
			assertTrue(dw.applyAction(move), move);
		assertFalse(dw.isTerminal());
		dw.applyAction("N_W-b9T0");
		assertEquals("White won", dw.stateDescription());
	}

	/** Antomata: Black's ant climbing from e2 onto Red's ant on f1 removes it, so Red has one ant left and f1 holds one ant. */
	@Test
	void antomataClimbOntoAnAntRemovesIt() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/nestor/Antomata.mgl", -1, 1L, null, false);
		for (String move : "d3-c4 b3-b1 f5-b5 f2-f1".split(" "))
			assertTrue(dw.applyAction(move), move);
		assertEquals(2, dw.domain().getOwnedPieceCounts()[2]);
		assertTrue(dw.applyAction("e2-f1"));
		assertEquals(1, dw.domain().getOwnedPieceCounts()[2]);
	}

	/** Spectrum under sudden death: Player 1, building High after the swap, completes a stack of all three colours and wins. */
	@Test
	void spectrumSuddenDeathAfterTheSwapWinsForTheBuilder() throws Exception {
		Map<String, Object> def = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile("mgl/st/Spectrum.mgl")));
		assertTrue(JSONUtilities.setParameter(def, "size", 3));
		def.put("suddenDeath", true);
		def.put("randomSeed", 1L);
		DomainWrapper dw = new DomainWrapper(def, false);
		for (String move : "a3-a2 Swap b1-c2 b3-b2".split(" "))
			assertTrue(dw.applyAction(move), move);
		assertFalse(dw.isTerminal());
		dw.applyAction("c2-c1");
		assertEquals("Player 1 (High) won\nPlayer 1 (High): 3\nPlayer 2 (Low): 2,2", dw.stateDescription());
	}

	/** Underdog for five players: 64 cells deal twelve each and leave four empty, and White's 5x7x4x5x1 = 700, its last factor a single Yellow piece, wins outright. */
	@Test
	void underdogFivePlayersDealAndScoreWholeTotals() throws Exception {
		Map<String, Object> def = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile("mgl/st/Underdog.mgl")));
		def.put("numPlayers", 5);
		def.put("randomSeed", 2L);
		DomainWrapper dw = new DomainWrapper(def, false);
		Random random = new Random(2);
		while (!dw.isTerminal())
			dw.applyAction(random.nextInt(dw.domain().numActions()));
		assertTrue(dw.stateDescription().startsWith("White won\nWhite: 700 "), dw.stateDescription());
	}

	/** Navia Dratp with fixed armies: Estelle with Koma, Kapinah, Oriondober, Troll, Netol, Moses and Nebguard against Debora with Kapinahs, Troll, Netol, Moses, Nebguard, Odd and Hansa. */
	static DomainWrapper naviaDratpFixedArmies(String moves) throws Exception {
		Map<String, Object> def = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile("mgl/NaviaDratp/NaviaDratp.mgl")));
		def.put("start", JSONUtilities.stringToMap("{\"mode\": \"fixed\", \"p1\": {\"navia\": \"Estelle\", \"maseitai\": [\"Koma\", \"Kapinah\", \"Oriondober\", \"Troll\", \"Netol\", \"Moses\", \"Nebguard\"]}, "
				+ "\"p2\": {\"navia\": \"Debora\", \"maseitai\": [\"Kapinahs\", \"Troll\", \"Netol\", \"Moses\", \"Nebguard\", \"Odd\", \"Hansa\"]}}"));
		DomainWrapper dw = new DomainWrapper(def, false);
		for (String move : moves.split(", "))
			assertTrue(dw.applyAction(move), move);
		return dw;
	}

	/** Navia Dratp: Oriondober's dratp move to an enemy summoning square and Kapinahs' dratp teleport, each made after a pass, end the run of passes as every other move does. */
	@Test
	void naviaDratpDratpMovesEndARunOfPasses() throws Exception {
		DomainWrapper dw = naviaDratpFixedArmies("Summon Oriondober to c2, Summon Kapinahs to c8, Summon Troll to e2, BG@c7-c6, BG@c3-c4, BG@d7-d6, BG@d3-d4, "
				+ "BG@e7-e6, BG@e3-e4, BG@f7-f6, BG@f3-f4, BG@g7-g6, BG@g3-g4, BG@h7-h6, BG@h3-h4, BG@i7-i6, BG@i3-i4, BG@c6-c5, BG@g4-g5, BG@e6-e5, BG@i4-i5, M24@c8-c7, Pass");
		assertEquals(1, ((BaseGame) dw.domain()).consecutivePasses);
		assertTrue(dw.applyAction("M43@c2 >> e8"));
		assertEquals(0, ((BaseGame) dw.domain()).consecutivePasses);
		for (String move : "BG@h6-h5, M01@e2-d3, Pass".split(", "))
			assertTrue(dw.applyAction(move), move);
		assertEquals(1, ((BaseGame) dw.domain()).consecutivePasses);
		assertTrue(dw.applyAction("M24@c7 >> g2"));
		assertEquals(0, ((BaseGame) dw.domain()).consecutivePasses);
	}

	/** Navia Dratp: Koma with 9 Gyullas sends Kapinahs (dratp cost 3) to its keep and pays its own dratp cost of 8, leaving 1. */
	@Test
	void naviaDratpKomaPaysItsOwnDratpCost() throws Exception {
		DomainWrapper dw = naviaDratpFixedArmies("Summon Koma to c2, Summon Kapinahs to c8, BG@c3-c4, BG@c7-c6, BG@d3-d4, BG@d7-d6, BG@e3-e4, BG@e7-e6, BG@f3-f4, BG@f7-f6, "
				+ "BG@g3-g4, BG@g7-g6, BG@h3-h4, BG@h7-h6, BG@i3-i4, BG@i7-i6, BG@c4-c5, BG@d6-d5, BG@e4-e5, BG@f6-f5, M14@c2 moves M24@c8-KEEP");
		Game game = (Game) dw.domain();
		List<String> keys = game.drawables(game.getDrawer(400, 400, DisplayFlag.uncluttered())).stream().map(item -> item.key).collect(Collectors.toList());
		assertTrue(keys.contains("1:1"), keys.toString());
	}

	/** Hermetica: an Adept that steps out and back and then sets its shield ends its action with no shield pending, so the opponent may set theirs. */
	@Test
	void hermeticaShieldSetAfterTheLastStepLeavesNoShieldPending() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/hermetica/Hermetica.mgl", -1, 1L, null, false);
		for (String move : "a10+Water j10+Water a9+Fire k9+Fire a8+Earth l8+Earth Adept:d7-d8 Adept:d8-d7 e6+Shield a7+Water".split(" "))
			assertTrue(dw.applyAction(move), move);
		assertTrue(DomainUtils.actionNames(dw.domain()).contains("+Shield"), DomainUtils.actionNames(dw.domain()));
	}

	/** Partisans: White's queens reach a6 and g2 by other steps, with the same stones shot, and the position hashes alike (a moved queen's key left the hash). */
	@Test
	void partisansQueenMovesHashByThePositionReached() throws Exception {
		long[] hashes = new long[2];
		String[] games = { "a4-a5 j4-j3 j2 a5-a6 g6 j3-i3 i2 g1-g2 h2", "a4-a6 j4-j3 j2 g1-g3 g6 j3-i3 i2 g3-g2 h2" };
		for (int i = 0; i < 2; i++) {
			DomainWrapper dw = new DomainWrapper("mgl/LBM/Partisans.mgl", -1, 1L, null, false);
			for (String move : games[i].split(" "))
				assertTrue(dw.applyAction(move), move);
			hashes[i] = dw.domain().hash();
		}
		assertEquals(hashes[0], hashes[1]);
	}

	/** Can't Stop with five-faced dice: the roll, frequency, gain and hash tables follow the die read from the definition, so the game plays to a result (a roll of 12 ran off the columns). */
	@Test
	void cantStopFiveFacedDicePlayToAResult() throws Exception {
		Map<String, Object> def = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile("mgl/CantStop/CantStop.mgl")));
		def.put("numFaces", 5);
		def.put("columnHeights", List.of(-1, -1, 3, 5, 7, 9, 11, 9, 7, 5, 3));
		def.put("randomSeed", 1L);
		DomainWrapper dw = new DomainWrapper(def, false);
		Random random = new Random(1);
		while (!dw.isTerminal())
			dw.applyAction(random.nextInt(dw.domain().numActions()));
		assertTrue(List.of("Green won", "Red won").contains(dw.stateDescription()), dw.stateDescription());
	}

	/** Acnos: after declaring a merge, White's f4 may capture Black's g5 beside it but not merge onto it. */
	@Test
	void acnosMergesOnlyOntoOwnPieces() throws Exception {
		DomainWrapper dw = new DomainWrapper("mgl/ae/Acnos.mgl", -1, 1L, null, false);
		for (String move : ("Treasure e2,N-NE-SE-S d2,NW-E-SW f3,NE-E-SW d1,N-SE-W f2,SE-W e1,NE-SE e3,NE-E d3,SW f1,Treasure e7,NW-N-SE f6,"
				+ "NW-N-S-SW f8,N-E-S e6,NE-E-SE e8,NW-N-E f7,N-SE d8,S d7,E d6,Add Piece,N-E c6,e6 U,f6-g5,Add Blockade,Blockade g8,d2 L,e3 L,"
				+ "Add Blockade,Blockade h2,e8 U,f7 <>,Add Blockade,Blockade b1,e3-f4,d3 R,Add Blockade,Blockade d5,e8 U,c6 U,Declare Merge").split(","))
			assertTrue(dw.applyAction(move), move);
		List<String> moves = Arrays.asList(DomainUtils.actionNames(dw.domain()).split(","));
		assertTrue(moves.contains("f4xg5"), moves.toString());
		assertFalse(moves.contains("f4+g5"), moves.toString());
	}

	/** Crosshairs for six players: Camo's third plane (the 33rd) marks only itself as moved, so Green's first plane is not drawn as moved (the 32-plane mask wrapped). */
	@Test
	void crosshairsSixPlayersMarkOnlyTheMoversPlanesMoved() throws Exception {
		Map<String, Object> def = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile("mgl/st/Crosshairs.mgl")));
		def.put("numPlayers", 6);
		def.put("randomSeed", 1L);
		DomainWrapper dw = new DomainWrapper(def, false);
		for (int move = 0; move < 1 + 2 + 3 + 4 + 5 + 3; move++)
			dw.applyAction(0);
		game.st.crosshairs.CrosshairsGame game = (game.st.crosshairs.CrosshairsGame) dw.domain();
		assertEquals("Camo to move (4/6)", game.stateDescription());
		for (DrawableItem item : game.drawables(game.getDrawer(400, 400, DisplayFlag.uncluttered())))
			assertFalse(item.cellId == game.pieces[0].location && item.key.endsWith("x"), item.key);
	}

	/** Chess Line draws the experiment piece, held beside the board or placed: after Xb2 all six pieces are drawn. */
	@Test
	void chessLineDrawsTheExperimentPiece() throws Exception {
		Map<String, Object> def = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile("mgl/MakeALine/ChessLine.mgl")));
		assertTrue(JSONUtilities.setParameter(def, "pieces", "King,Queen,Experiment"));
		DomainWrapper dw = new DomainWrapper(def, false);
		assertTrue(dw.applyAction("Xb2"));
		Game game = (Game) dw.domain();
		assertEquals(6, game.drawables(game.getDrawer(400, 400, DisplayFlag.uncluttered())).stream().filter(item -> item.cellId >= 0).count());
	}

	/** Muto on a hexagon of side three: two single red stones are one shape, so Red scores 1. */
	@Test
	void mutoHexHexThreeCountsOneShapeForTwoSingleStones() throws Exception {
		Map<String, Object> def = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile("mgl/nick_bentley/Muto.mgl")));
		assertTrue(JSONUtilities.setParameter(def, "topology.size", 3));
		DomainWrapper dw = new DomainWrapper(def, false);
		for (String move : new String[] {"Red c1", "Green a3", "Green c5", "Red c3"})
			assertTrue(dw.applyAction(move), move);
		assertTrue(dw.stateDescription().endsWith("Player 1: 1\nPlayer 2: 1"), dw.stateDescription());
	}

	/** Lava on a hexagon of side 17: 32 pieces may land on a stack of 32, making 65, one more than a stack's 64-bit field holds, so the board is refused; side 16 still loads. */
	@Test
	void lavaRefusesABoardWhoseStacksOutgrowSixtyFourPieces() throws Exception {
		assertEquals("Lava", new DomainWrapper("mgl/amundsen/Lava.mgl", 16, 1L, null, false).domain().name());
		org.junit.jupiter.api.Assertions.assertThrows(aiai.core.utility.FactoryException.class, () -> new DomainWrapper("mgl/amundsen/Lava.mgl", 17, 1L, null, false));
	}

	/** Abstrakto with seven solid tiles for Blue: Blue's first solid tile, b3, is placed (the supply hash keys only ran to six). */
	@Test
	void abstraktoPlacesFromASupplyAboveSix() throws Exception {
		Map<String, Object> def = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile("mgl/nestor/Abstrakto.mgl")));
		def.put("blueSolid", 7);
		DomainWrapper dw = new DomainWrapper(def, false);
		assertTrue(dw.applyAction("b3"));
		assertTrue(dw.stateDescription().startsWith("Orange to move"), dw.stateDescription());
	}

	/** Faust: Black's column d4-d5 ringed by White stones is offered to White as captures of both stones. */
	@Test
	void faustOffersCapturesOfAnEnclosedColumn() throws Exception {
		Game game = (Game) new DomainWrapper("mgl/clark_corey/Faust.mgl", -1, 1L, null, false).domain();
		java.lang.reflect.Field field = game.getClass().getDeclaredField("board");
		field.setAccessible(true);
		aiai.core.utility.bitboard.IBitBoard2D[] board = (aiai.core.utility.bitboard.IBitBoard2D[]) field.get(game);
		for (String cell : "d4 d5 c4 c5 e4 e5 d3 d6".split(" ")) {
			int id = game.topology().descriptionToCell(cell).cellId;
			board[cell.equals("d4") || cell.equals("d5") ? 2 : 1].set(id);
			board[0].clear(id);
		}
		List<String> moves = Arrays.asList(DomainUtils.actionNames(game).split(","));
		assertTrue(moves.contains("xd4") && moves.contains("xd5"), moves.toString());
	}
}
