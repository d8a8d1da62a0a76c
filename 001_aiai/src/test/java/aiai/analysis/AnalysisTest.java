package aiai.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.Context;
import aiai.analysis.genetic.Autotuner;
import aiai.analysis.genetic.SimulatedAnnealing;
import aiai.analysis.integrity.AbstractIntegrityTest;
import aiai.analysis.integrity.HashCodes;
import aiai.analysis.openings.FindTraps;
import aiai.core.domain.DomainWrapper;
import aiai.core.statistics.BayesianStats;
import aiai.core.statistics.ConfidenceIntervals;
import aiai.core.statistics.ELO;
import aiai.core.statistics.HeinzStats;
import aiai.core.utility.FileUtils;
import aiai.gui.menus.optionprovider.analysis.CurrentPositionSolver;
import aiai.gui.utility.SwingWorkerListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import game.YReductionGame;

/**
 * The figures and verdicts the analysis reports compute: Elo and confidence, the integrity checks,
 * and the position solver of the Position analysis menu.
 */
class AnalysisTest
{
	/** Y whose hash never changes, as a game with a forgotten hash update would. */
	public static class FrozenHashY extends YReductionGame
	{
		public FrozenHashY()
		{
		}

		FrozenHashY(FrozenHashY that)
		{
			super(that);
		}

		@Override
		public FrozenHashY deepCopy()
		{
			return new FrozenHashY(this);
		}

		@Override
		public long hash()
		{
			return 42L;
		}
	}

	@Test
	void eloAndConfidenceFigures()
	{
		assertEquals(0.098, new HeinzStats(0.5, 100).range(ConfidenceIntervals.Z95), 0.001);
		assertEquals(0.0966, new BayesianStats(0.5, 100).range(ConfidenceIntervals.Z95), 0.001);
		// Ten wins out of ten is not a certainty: the posterior keeps the lower bound near 85%.
		BayesianStats perfect = new BayesianStats(1.0, 10);
		assertEquals(1.0, perfect.upperBound(ConfidenceIntervals.Z95));
		assertEquals(0.85, perfect.lowerBound(ConfidenceIntervals.Z95), 0.01);

		assertEquals(16, ELO.delta(1450, 1450, 1.0));
		assertEquals(0, ELO.delta(1450, 1450, 0.5));
		// A 3:1 score is worth about 191 points, and at that gap a 75% score changes nothing.
		int gap = ELO.eloDiff(3, 1);
		assertEquals(191, gap, 1);
		assertEquals(191, Tuner.eloDifference(0.75));
		assertEquals(0, ELO.delta(1450 + gap, 1450, 0.75));
		assertEquals(-Tuner.eloDifference(0.9), Tuner.eloDifference(0.1));
	}

	@Test
	void integrityChecksPassSoundGamesAndCatchFrozenHash() throws Exception
	{
		// Hex, Y and Binary TTT actions work their relative hash out on a copy of the game.
		for (String file : new String[] { "mgl/Hex.mgl", "mgl/Y.mgl", "mgl/misc/BinaryTTT.mgl" })
		{
			// The first legal move each time: a random game whose second move is Hex's or Y's swap fails
			// the transposition check, as no other order of the moves reaches that position.
			DomainWrapper sound = DomainWrapper.defaultForTesting(file, 1);
			while (!sound.isTerminal())
				sound.applyAction(0);
			for (AbstractIntegrityTest check : Tests.quickChecks())
			{
				AbstractIntegrityTest.Outcome outcome = check.test(sound.newInstance(1), sound.actionHistory(), sound.movesSoFar());
				assertTrue(outcome.passed, file + ", " + check.description() + ": " + outcome.detail);
			}
		}

		Map<String, Object> config = new HashMap<>(DomainWrapper.defaultForTesting("mgl/Y.mgl", 1).domConfig());
		config.put("class", FrozenHashY.class.getName());
		DomainWrapper broken = new DomainWrapper(config, false);
		Tests.SampleGame brokenGame = Tests.randomGame(broken, 3);
		AbstractIntegrityTest.Outcome outcome = new HashCodes().test(broken.newInstance(brokenGame.seed), brokenGame.ns, brokenGame.moves);
		assertFalse(outcome.passed);
		assertTrue(outcome.message.startsWith("Unchanged after"), outcome.message);
		assertTrue(Tests.checkRow(broken, "Y", brokenGame, Tests.hashChecks()).contains("color:orange"));
	}

	@Test
	void positionSolverOptionFindsWinAndLoss() throws Exception
	{
		assertTrue(solve("a1", "a2", "b1", "b2", "c1", "c2").endsWith("win for White"));
		// White's open three on the bottom row threatens both ends.
		assertTrue(solve("b1", "b2", "c1", "c2", "d1").endsWith("loss for Black"));
	}

	@Test
	void compareHeuristicsRanksTheWeightsTheGameReads() throws Exception
	{
		// Tuning → Compare Heuristics on English draughts with heuristics: its one weight against the unchanged game
		DomainWrapper dw = DomainWrapper.defaultForTesting("mgl/Draughts/EnglishHeuristic.mgl", 1);
		Map<String, Object> params = HeuristicsRankings.params();
		params.put("vsMM", false);
		params.put("vsFullAB", false);
		params.put("invert", false);
		params.put("thinkTime", 0.01);
		String report = HeuristicsRankings.test(dw, new SwingWorkerListener(null), params);
		assertTrue(report.contains("<TD>kingWt</TD>"), report);
	}

	@Test
	void annealingAndAutotuneTuneTheWeightsTheGameReads() throws Exception
	{
		// Tuning → Simulated Annealing and Autotune on English draughts with heuristics, as their options run them
		DomainWrapper dw = DomainWrapper.defaultForTesting("mgl/Draughts/EnglishHeuristic.mgl", 1);
		Map<String, Object> annealing = SimulatedAnnealing.params();
		annealing.put("coolingRate", 0.9);
		annealing.put("numFights", 2);
		annealing.put("searchDepth", 1);
		assertTrue(SimulatedAnnealing.validate(annealing).isEmpty(), SimulatedAnnealing.validate(annealing));
		String report = SimulatedAnnealing.test(new SwingWorkerListener(null), dw, annealing);
		assertTrue(report.contains("<tr><th>w,kingWt,total"), report);

		// Autotune runs until stopped: stop it at its first game and read what it tunes
		Map<String, Object> autotune = Autotuner.params();
		autotune.put("maxGames", 1);
		autotune.put("searchDepth", 1);
		autotune.put("searchTime", -1.0);
		assertTrue(Autotuner.validate(autotune).isEmpty(), Autotuner.validate(autotune));
		SwingWorkerListener stop = new SwingWorkerListener(null) {
			@Override
			public void reportProgress(String feelGoodMessage) {
				throw new IllegalStateException(feelGoodMessage);
			}
		};
		String first = assertThrows(IllegalStateException.class, () -> Autotuner.test(stop, dw, autotune)).getMessage();
		assertTrue(first.startsWith("Tuning kingWt:"), first);
	}

	private static String solve(String... moves) throws Exception
	{
		DomainWrapper dw = DomainWrapper.defaultForTesting("mgl/MakeALine/Connect 4.mgl", 1);
		for (String m : moves)
			dw.applyAction(m);
		Context.put(Context.KEY_DOMAIN_WRAPPER, dw);
		return new CurrentPositionSolver().doTheWork(new SwingWorkerListener(null));
	}

	@Test
	void findTrapsSavesEachSolvedPositionAfterItsActions(@TempDir Path tmp) throws Exception
	{
		// Two in a row wins on a 2x2 board: the search solves the start and the position after each first move
		Path mgl = tmp.resolve("Tiny.mgl");
		Files.writeString(mgl, "{\"class\": \"game.LineGamesRadials\", \"detail\": {\"name\": \"FindTrapsTiny\"},"
				+ " \"topology\": {\"class\": \"topology.SquareAll\", \"size\": 2}, \"lineDefinitions\": [{\"direction\": \"N\", \"min\": 2},"
				+ " {\"direction\": \"E\", \"min\": 2}, {\"direction\": \"NE\", \"min\": 2}, {\"direction\": \"NW\", \"min\": 2}]}");
		Map<String, Object> params = new HashMap<>();
		params.put("maxSearchSecs", 0.5);
		params.put("searchDepth", 2);
		File folder = new File(FileUtils.getAppLocation(), "mgs/openings/FindTrapsTiny");
		try
		{
			FindTraps.findTraps(mgl.toString(), new SwingWorkerListener(null), params);
			// Saved as <move count>_<actions>.mgs
			Map<String, DomainWrapper> saved = new HashMap<>();
			for (File f : folder.listFiles())
				saved.put(f.getName().substring(3), new DomainWrapper(f.getPath(), -1, -1, null, false));
			assertTrue(saved.containsKey(".mgs") && saved.containsKey("a1.mgs"), saved.keySet().toString());
			assertEquals(0, saved.get(".mgs").historyCount());
			assertTrue(saved.get(".mgs").annotation()[0].startsWith("Win"), saved.get(".mgs").annotation()[0]);
			assertArrayEquals(new String[] {"a1"}, saved.get("a1.mgs").movesSoFar());
		}
		finally
		{
			for (File f : folder.exists() ? folder.listFiles() : new File[0])
				f.delete();
			// The folders too, where the run made them
			folder.delete();
			folder.getParentFile().delete();
			folder.getParentFile().getParentFile().delete();
		}
	}

	/** Y in which every move only passes the turn, so random play goes round for ever. */
	public static class PassingY extends YReductionGame
	{
		public PassingY()
		{
		}

		PassingY(PassingY that)
		{
			super(that);
		}

		@Override
		public PassingY deepCopy()
		{
			return new PassingY(this);
		}

		@Override
		public void applyNthAction(int n)
		{
			nullMove();
		}
	}

	/** Runs one report of the Reports menu on the game, as its option does, and returns the page. */
	private static String singleReport(DomainWrapper dw, String stat, Map<String, Object> settings) throws Exception
	{
		aiai.analysis.statistics.report.GameReport report = new aiai.analysis.statistics.report.GameReport(dw);
		Map<String, Object> params = report.paramsSingle(stat);
		params.putAll(settings);
		report.setParams(params);
		report.calculateSingle(new SwingWorkerListener(null), stat, false);
		return Files.readString(report.reportSingle(stat).toPath());
	}

	@Test
	void playoutComplexityEndsOnAGameWhoseRandomPlayNeverEnds() throws Exception
	{
		Map<String, Object> config = new HashMap<>(DomainWrapper.defaultForTesting("mgl/Y.mgl", 1).domConfig());
		config.put("class", PassingY.class.getName());
		config.put("detail", Map.of("name", "Y passing"));
		DomainWrapper dw = new DomainWrapper(config, false);
		String page = org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(30),
				() -> singleReport(dw, "PlayoutComplexityInfo", Map.of()));
		assertTrue(page.matches("(?s).*Ratio \\(low is good\\)</th><td>[0-9.]+</td>.*"), page);
	}

	@Test
	void qualityDecisivenessIsTheShareOfEachGameLeftOnceItsResultIsKnown() throws Exception
	{
		// Filling a 5x5 board is always a draw, with no lead to change; the long search proves it only
		// in the last few turns of each of the three games, so well under half of each game is left by then.
		DomainWrapper dw = new DomainWrapper(aiai.core.utility.json.JSONUtilities.stringToMap("{\"class\": \"game.misc.FillTheBoard\","
				+ " \"topology\": {\"class\": \"topology.SquareOrtho\", \"size\": 5}}"), false);
		Map<String, Object> settings = new HashMap<>();
		settings.put("qualitySearchTime", 0.01);
		settings.put("qualityGameCount", 3L);
		String page = singleReport(dw, "QualityInfo", settings);
		java.util.regex.Matcher decisiveness = java.util.regex.Pattern.compile("Decisiveness</td><td>([0-9.]+)%").matcher(page);
		assertTrue(decisiveness.find(), page);
		assertTrue(Double.parseDouble(decisiveness.group(1)) < 50, decisiveness.group(1));
		assertTrue(page.contains("Last lead change</td><td>0.00%"), page);
	}
}
