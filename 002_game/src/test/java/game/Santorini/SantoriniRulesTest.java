package game.Santorini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.analysis.game.santorini.SantoriniHelper;
import aiai.analysis.game.santorini.SantoriniTurnwiseTest;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.domain.TurnType;
import aiai.gui.menus.optionprovider.Santorini.SantoriniExceptionsTest;
import aiai.gui.menus.optionprovider.Santorini.SantoriniExceptionsTest2;
import aiai.gui.utility.SwingWorkerListener;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Santorini's base rules and a handful of powers, played through DomainWrapper from the .mgl files
 * (powers chosen as the GUI's power dialog passes them).
 */
public class SantoriniRulesTest {

	/** Black's workers b2, e5 and Red's a5, e1; Black climbs c2, c3 and d3 while Red shuffles a5/b5 building a4 and b4. */
	private static final String CLIMB = "b2, e5, a5, e1, b2->b1, Tile-c2, a5->b5, Tile-a4, b1->b2, Tile-c3, b5->a5, Tile-b4"
			+ ", b2->c2, Tile-c3, a5->b5, Tile-a4, c2->c3, Tile-d3, b5->a5, Tile-b4, c3->c2, Tile-d3, a5->b5, Tile-a4";

	/** Black's workers b2, a5 and Red's e1, e5; Black's b2 worker gets onto level 1 (c2) beside level 2 (c3). */
	private static final String PLACE = "b2, a5, e1, e5";
	private static final String TO_LEVEL_TWO = PLACE + ", b2->b1, Tile-c2, e1->e2, Tile-e1, b1->b2, Tile-c3, e2->e1, Tile-e2, b2->c2, Tile-c3, e1->e2, Tile-e1";

	/**
	 * Builds a two-player game from the power names in seat order, as SantoriniHelper.powerGameDef
	 * lays them out.
	 */
	private static DomainWrapper game(String... powers) throws Exception {
		return new DomainWrapper(SantoriniHelper.powerGameDef(powers), false);
	}

	/**
	 * Moves must be separated by exactly ", ". Each one has to be accepted, and a failure names
	 * the rejected move. Returns dw so a call can be chained.
	 */
	private static DomainWrapper play(DomainWrapper dw, String moves) {
		for (String move : moves.split(", "))
			assertTrue(dw.applyAction(move), move);
		return dw;
	}

	/**
	 * Keeps the order in which the domain lists its actions, so the exact-list assertions below
	 * depend on generation order.
	 */
	private static List<String> moves(DomainWrapper dw) {
		return Arrays.asList(DomainUtils.actionNames(dw.domain()).split(","));
	}

	/**
	 * Reads the building level from the board value of a cell given in board notation, e.g. "c3".
	 */
	private static int height(DomainWrapper dw, String cell) {
		SantoriniGame g = (SantoriniGame) dw.domain();
		return SantoriniGame.height(g.board[g.topology().descriptionToCell(cell).cellId]);
	}

	@Test
	void plainGameIsWonByMovingUpToLevelThree() throws Exception {
		// After CLIMB and this build, a4 and d3 have three blocks, b4 two and c3 two, with Black's
		// worker standing on c3.
		DomainWrapper dw = play(DomainWrapper.defaultForTesting("mgl/Santorini/Santorini.mgl"), CLIMB + ", c2->c3, Tile-d3");
		// Red's worker on the ground cannot climb onto level 2 (b4) or 3 (a4); a level-3 tower only takes a dome
		assertEquals(List.of("b5->c5", "b5->c4", "b5->a5"), moves(dw).stream().filter(m -> m.startsWith("b5")).collect(Collectors.toList()));
		play(dw, "b5->a5");
		assertTrue(moves(dw).contains("Dome-a4"));
		assertFalse(moves(dw).contains("Tile-a4"));
		play(dw, "Tile-b4");

		// Black on level 2 may step up to either level-3 tower; stepping down does not end the game
		assertTrue(moves(dw).containsAll(List.of("c3->d3", "c3->b4", "c3->c2")));
		// The step down is tried on a copy, so dw still has Black on c3 for the winning move.
		DomainWrapper down = play(dw.deepCopy(), "c3->c2");
		assertFalse(down.isTerminal());
		play(dw, "c3->d3");
		assertTrue(dw.isTerminal());
		assertEquals("Black (Man) won", dw.stateDescription());
		// The winner scores +1 and the loser -1.
		assertEquals(1, dw.domain().mcScore(1));
		assertEquals(-1, dw.domain().mcScore(2));
	}

	@Test
	void artemisMovesTwiceButNotBackToItsStart() throws Exception {
		// The first two cells place Black's workers, the next two Red's. Artemis moves are written
		// from->via->to.
		List<String> artemis = moves(play(game("Artemis", "Man"), "c3, a1, e5, e1"));
		assertTrue(artemis.containsAll(List.of("c3->b4", "c3->b2->a3", "c3->c4->d5", "a1->b1->c1")), artemis.toString());
		for (String move : artemis) {
			String[] cells = move.split("->");
			assertFalse(cells.length == 3 && cells[0].equals(cells[2]), move);
		}
		// Without a power, c3 has 8 free neighbours and a1 has 3 (a2, b1, b2), so there are 11
		// moves.
		assertEquals(11, moves(play(game("Man", "Man"), "c3, a1, e5, e1")).size());
	}

	@Test
	void extraBuildsOfDemeterHephaestusZeusAndPrometheus() throws Exception {
		// Demeter may build a second time, or pass, but not on the same space
		DomainWrapper demeter = play(game("Demeter", "Man"), "c3, a1, e5, e1, c3->c2, Tile-d2");
		// The first build leaves Demeter's side still to move.
		assertTrue(demeter.stateDescription().startsWith("Black"));
		assertTrue(moves(demeter).containsAll(List.of("Pass", "Tile-d3")));
		assertFalse(moves(demeter).contains("Tile-d2"));
		play(demeter, "Tile-d3");
		assertTrue(demeter.stateDescription().startsWith("Red"));

		// Hephaestus may build two blocks at once, but not when the second would make a dome
		DomainWrapper hephaestus = play(game("Hephaestus", "Man"), TO_LEVEL_TWO + ", c2->b2");
		assertEquals(2, height(hephaestus, "c3"));
		List<String> builds = moves(hephaestus);
		assertTrue(builds.containsAll(List.of("Tile-c3", "Tilex2-c2", "Tilex2-a3")), builds.toString());
		assertFalse(builds.contains("Tilex2-c3"));
		play(hephaestus, "Tilex2-c2");
		// Two blocks on level 1 give 1 + 2 = 3.
		assertEquals(3, height(hephaestus, "c2"));
		assertTrue(hephaestus.stateDescription().startsWith("Red"));

		// Zeus may build under the worker that moved
		DomainWrapper zeus = play(game("Zeus", "Man"), "c3, a1, e5, e1, c3->c2");
		assertTrue(moves(zeus).contains("Tile-c2"));
		assertFalse(moves(play(game("Man", "Man"), "c3, a1, e5, e1, c3->c2")).contains("Tile-c2"));
		play(zeus, "Tile-c2");
		assertEquals(1, height(zeus, "c2"));

		// Prometheus may build before moving; that worker then moves, but not up
		DomainWrapper prometheus = play(game("Prometheus", "Man"), "c3, a1, e5, e1");
		// A build before moving is written "Tile-cell using worker-cell".
		assertTrue(moves(prometheus).containsAll(List.of("c3->d4", "Tile-d4 using c3", "Tile-b1 using a1")));
		assertFalse(moves(play(game("Man", "Man"), "c3, a1, e5, e1")).contains("Tile-d4 using c3"));
		play(prometheus, "Tile-d4 using c3");
		// d4 is now level 1 and climbing is barred, so only c3's worker moves, to its other 7
		// neighbours.
		assertEquals(List.of("c3->b4", "c3->c4", "c3->d3", "c3->d2", "c3->c2", "c3->b2", "c3->b3"), moves(prometheus));
		play(prometheus, "c3->c2, Tile-c3");
		assertTrue(prometheus.stateDescription().startsWith("Red"));
	}

	@Test
	void apolloSwapsAndMinotaurPushes() throws Exception {
		DomainWrapper apollo = play(game("Apollo", "Man"), "c3, a1, d4, e1");
		// A swap is written with a single dash, unlike a plain move's "->".
		assertTrue(moves(apollo).contains("c3-d4"));
		play(apollo, "c3-d4, Tile-e5");
		assertTrue(moves(apollo).containsAll(List.of("c3->b4", "c3->d2")), "the swapped Red worker now moves from c3");

		DomainWrapper minotaur = play(game("Minotaur", "Man"), "c3, a1, d4, e1");
		// A push is written move&pushed-from=>pushed-to. The pushed worker goes on in the same
		// direction, d4 to e5.
		assertTrue(moves(minotaur).contains("c3->d4&d4=>e5"));
		play(minotaur, "c3->d4&d4=>e5, Tile-c3");
		// The corner worker on e5 has e4 and d5 (d4 is Black's), and e1 has d2, e2 and d1: 5
		// moves.
		assertEquals(List.of("e5->e4", "e5->d5", "e1->d2", "e1->e2", "e1->d1"), moves(minotaur));
		// no push off the board: the worker pushed into the corner cannot be pushed again
		play(minotaur, "e1->d1, Tile-e1");
		assertFalse(moves(minotaur).stream().anyMatch(m -> m.startsWith("d4->e5")), moves(minotaur).toString());
	}

	@Test
	void panWinsByMovingDownTwoLevelsAndAthenaStopsClimbing() throws Exception {
		// Leaves Black on c3 at level 2, with c2 at level 1 and d3 on the ground.
		String toLevelTwo = TO_LEVEL_TWO + ", c2->c3, Tile-c4, e2->e1, Tile-e2";
		DomainWrapper pan = play(game("Pan", "Man"), toLevelTwo);
		assertFalse(play(pan.deepCopy(), "c3->c2").isTerminal(), "down one level");
		assertTrue(play(pan, "c3->d3").isTerminal());
		assertEquals("Black (Pan) won", pan.stateDescription());
		// Without Pan the same two-level drop does not end the game.
		assertFalse(play(game("Man", "Man"), toLevelTwo + ", c3->d3").isTerminal());

		// After Athena's worker moved up, Red cannot move up (e2->d1) until Athena moves without climbing
		String athenaUp = PLACE + ", b2->b1, Tile-c2, e1->e2, Tile-d1, b1->c2, Tile-b1";
		assertFalse(moves(play(game("Athena", "Man"), athenaUp)).contains("e2->d1"));
		assertTrue(moves(play(game("Man", "Man"), athenaUp)).contains("e2->d1"));
		// c2->b2 goes down to the ground, so Athena's last move did not climb and the block lifts.
		assertTrue(moves(play(game("Athena", "Man"), athenaUp + ", e5->e4, Tile-e5, c2->b2, Tile-a1")).contains("e2->d1"));
	}

	@Test
	void debugMenuErrorHuntsPlayTheirOpeningInTheGamesNotation() throws Exception {
		// the hunts start their games (startWork) only once the scripted opening is played
		SwingWorkerListener stop = new SwingWorkerListener(null) {
			@Override
			public void startWork(int endPoint) {
				throw new IllegalStateException("opening played");
			}
		};
		// The listener throws from startWork to end each hunt there. Checking the message makes
		// any other exception fail the test.
		assertEquals("opening played", assertThrows(IllegalStateException.class, () -> new SantoriniExceptionsTest().doTheWork(stop)).getMessage());
		assertEquals("opening played", assertThrows(IllegalStateException.class, () -> new SantoriniExceptionsTest2().doTheWork(stop)).getMessage());
	}

	@Test
	void variableThinkingTimeDrawsFromTheTestingPowers() throws Exception {
		// Research → Santorini Variable Thinking Time: games between TESTING powers, entry 0 (no power) skipped
		assertEquals("Man", SantoriniHelper.powerList(2, false, "TESTING")[0]);
		String report = SantoriniTurnwiseTest.test(new SwingWorkerListener(null), 1, 0.01, 0.01, 0.01);
		assertTrue(report.contains("Bias Calculator"), report);
		// A mean game length of 0 would mean no game was played.
		assertFalse(report.contains("Mean Game Length</TH><TD>0<"), report);
	}

	@Test
	void chaosDrawsItsFirstPowerAtRandom() throws Exception {
		// Start Santorini game with Chaos: the opening draw is a random turn, not a choice of every card in the deck
		DomainWrapper dw = play(game("Chaos", "Apollo"), "Pass");
		// Only the draw after Chaos's opening Pass is checked, not which power it yields.
		assertEquals(TurnType.RANDOM, dw.domain().getTurnType());
	}

	@Test
	void chaosDrawsBeforeDionysusTakesTheExtraTurnOfHisDome() throws Exception {
		// Red's dome earns Dionysus an extra turn and Chaos a draw: the random move draws a power, not Resign
		DomainWrapper dw = play(game("Chaos", "Dionysus"), "Pass, Artemis, Pass, c2, a5, d2, e5, c2->b3, Tile-c3, d2->d3, Tile-c3"
				+ ", b3->b2, Tile-c3, d3->d2, Dome-c3");
		assertFalse(moves(dw).contains("Resign"), moves(dw).toString());
		play(dw, "Demeter");
		// The expected text has two spaces after the power name.
		assertEquals("Red (Dionysus)  to move an opponent Worker or pass", dw.stateDescription());
	}

	@Test
	void powerPairsThatBrokeInRandomPlayKeepEveryWorkerInItsPlace() throws Exception {
		// Seeded random play of each pair: Graeae tunnelled through Gaea's fifth worker and
		// took its index bit along, Gaea's first new worker took the place of her first, and Sisyphus pulled a dome
		// onto his worker when a whirlpool took it back to the space it left; Geras' pass was offered in Icarus (unlimited)'s
		// throw, a chance turn with eight odds
		for (String replay : List.of("Graeae/Gaea (replacing) -4884038962", "Gaea/Atlas 1", "Charybdis/Sisyphus -4448391202",
				"Icarus (unlimited)/Geras 0")) {
			// The seed follows the last space, because power names contain spaces.
			int at = replay.lastIndexOf(' ');
			String[] pair = replay.substring(0, at).split("/");
			Random random = new Random(Long.parseLong(replay.substring(at + 1)));
			SantoriniGame g = (SantoriniGame) SantoriniHelper.powerGame(pair[0], pair[1]);
			// A replay stops at a terminal state, after 500 moves, or when no action is left.
			for (int moves = 0; !g.isTerminal() && moves < 500 && g.numActions() > 0; moves++) {
				if (g.getTurnType() == TurnType.RANDOM)
					assertEquals(g.numActions(), g.randomActionWeights().length, replay);
				g.applyNthAction(random.nextInt(g.numActions()));
				// Invariant: each occupied cell's piece index points back to that cell in its
				// owner's pieces.
				for (int cell = 0; cell < g.board.length; cell++) {
					int owner = SantoriniGame.owner(g.board[cell]);
					if (owner != 0)
						assertEquals(cell, g.pieces[owner][SantoriniGame.pieceIdx(g.board[cell])], replay);
				}
			}
			// The assertion message reads a winner of -4 as a move having thrown.
			assertNotEquals(-4, g.winner, replay + ": a move threw");
		}
	}

	@Test
	void routedPowersPlayOtherwiseThanMan() throws Exception {
		// Each power reaches its effect in the game code only through SantoriniPowers: in seeded random games it offers or
		// makes a move that Man does not (Clio is left out: her coins are laid, and nothing reads them)
		for (String power : List.of("Achilles", "Cassandra", "Charon", "Charon (not higher)", "Chelone", "Choronzon", "Hebe",
				"Hippolyta", "Icarus", "Icarus (unlimited)", "Jason", "Melpomene", "Odysseus", "Oracle", "Ourea",
				"Philotes", "Procrustes", "Procrustes (stretching)", "Pygmalion & Galatea", "Caryatids",
				"Caryatids (diagonal)", "Trojan Horse", "Medusa", "Ariadne", "Daedalus", "Boreas", "Perseus",
				"Medea (protecting)", "Panacea")) {
			boolean differs = false;
			// A power counts as routed if it changes the games in either seat against any of the
			// five opponents.
			for (String opponent : List.of("Man", "Apollo", "Artemis", "Minotaur", "Atlas"))
				differs |= !randomGames(SantoriniHelper.powerGame(power, opponent)).equals(randomGames(SantoriniHelper.powerGame("Man", opponent)))
						|| !randomGames(SantoriniHelper.powerGame(opponent, power)).equals(randomGames(SantoriniHelper.powerGame(opponent, "Man")));
			assertTrue(differs, power + " plays move for move as Man");
		}
	}

	/** The moves of ten seeded random games from start (JotunheimRulesTest's too). */
	public static String randomGames(Game start) {
		StringBuilder moves = new StringBuilder();
		// Seeds 0 to 9 make the string repeatable, so equal strings mean move-for-move equal play.
		for (int k = 0; k < 10; k++) {
			Random random = new Random(k);
			Game g = start.deepCopy();
			for (int m = 0; !g.isTerminal() && m < 500 && g.numActions() > 0; m++) {
				int n = random.nextInt(g.numActions());
				// Relies on generateActions() listing actions in the order applyNthAction indexes
				// them.
				moves.append(g.generateActions().get(n).getClass().getSimpleName()).append(n).append(' ');
				g.applyNthAction(n);
			}
			moves.append('|');
		}
		return moves.toString();
	}
}
