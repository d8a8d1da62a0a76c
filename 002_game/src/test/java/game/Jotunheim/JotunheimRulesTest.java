package game.Jotunheim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static game.Santorini.SantoriniRulesTest.randomGames;

import aiai.analysis.game.jotunheim.JotunheimHelper;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.gui.menus.optionprovider.Jotunheim.JotunheimExceptionsTest;
import aiai.gui.menus.optionprovider.Jotunheim.JotunheimExceptionsTest2;
import aiai.gui.utility.SwingWorkerListener;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Jotunheim's turn (prize, rescuer, build or remove) and a handful of powers, played through
 * DomainWrapper from mgl/Combinatorial2018/Jotunheim.mgl with the powers the GUI's dialog passes.
 */
class JotunheimRulesTest {

	/** Black's prize c4 and rescuers d4, e4; Red's prize c3 and rescuers d2, e3. */
	private static final String PLACE = "c4, d4, e4, c3, d2, e3";

	private static DomainWrapper game(String... powers) throws Exception {
		return new DomainWrapper(JotunheimHelper.powerGameDef(powers), false);
	}

	private static DomainWrapper play(DomainWrapper dw, String moves) {
		for (String move : moves.split(", "))
			assertTrue(dw.applyAction(move), move);
		return dw;
	}

	private static List<String> moves(DomainWrapper dw) {
		return Arrays.asList(DomainUtils.actionNames(dw.domain()).split(","));
	}

	private static int height(DomainWrapper dw, String cell) {
		JotunheimGame g = (JotunheimGame) dw.domain();
		return JotunheimGame.height(g.board[g.topology().descriptionToCell(cell).cellId]);
	}

	@Test
	void prizeLeavesABlockAndPanWinsByMovingItDownTwoLevels() throws Exception {
		// Black raises c5 and lowers b5, so that its prize stands on level 2 next to level 0
		String setUp = PLACE + ", P c4->b4, d4->c4, Tile-c5, P c3->c2, d2->d1, -c1, P b4->c5, c4->b4, -b5"
				+ ", P c2->c3, d1->c1, Tile-d1";
		DomainWrapper pan = play(game("Pan", "Man"), setUp);
		assertEquals(2, height(pan, "c4"), "a prize that moves leaves a block behind");
		assertEquals(0, height(pan, "b5"));
		assertEquals(2, height(pan, "c5"));
		assertFalse(play(pan.deepCopy(), "P c5->d5").isTerminal(), "down one level");
		play(pan, "P c5->b5");
		assertTrue(pan.isTerminal());
		assertEquals("Black (Pan) won", pan.stateDescription());
		assertFalse(play(game("Man", "Man"), setUp + ", P c5->b5").isTerminal());
	}

	@Test
	void tyrsPrizeWinsByKillingTheOpposingPrize() throws Exception {
		DomainWrapper tyr = play(game("Tyr", "Man"), PLACE);
		assertTrue(moves(tyr).contains("P c4->c3"));
		assertFalse(moves(play(game("Man", "Man"), PLACE)).contains("P c4->c3"));
		play(tyr, "P c4->c3");
		assertTrue(tyr.isTerminal());
		assertEquals("Black (Tyr) won", tyr.stateDescription());
		// Red's Tyr prize may kill Black's prize too
		assertTrue(moves(play(game("Man", "Tyr"), PLACE + ", P c4->b4, d4->d5, Tile-c5")).contains("P c3->b4"));
	}

	@Test
	void aRescuerThatStepsOutAndBackLeavesTheHashOfTheSamePosition() throws Exception {
		// Black's rescuer d4, or else e4, steps out and back while d6 and d5 are built: one position
		String between = ", P c3->c2, d2->d1, Tile-d2, P b4->b5, ";
		DomainWrapper viaD4 = play(game("Man", "Man"), PLACE + ", P c4->b4, d4->d5, Tile-d6" + between + "d5->d4, Tile-d5");
		DomainWrapper viaE4 = play(game("Man", "Man"), PLACE + ", P c4->b4, e4->e5, Tile-d6" + between + "e5->e4, Tile-d5");
		assertArrayEquals(((JotunheimGame) viaD4.domain()).board, ((JotunheimGame) viaE4.domain()).board);
		assertEquals(viaD4.domain().hash(), viaE4.domain().hash());
	}

	@Test
	void artemisRescuerMovesTwiceButNotBackToItsStart() throws Exception {
		String start = "c4, d4, e4, c3, d3, e3, P c4->c5";
		List<String> artemis = moves(play(game("Artemis", "Man"), start));
		assertTrue(artemis.containsAll(List.of("d4->d5", "d4->c4->b5", "e4->f3->e2")), artemis.toString());
		for (String move : artemis) {
			String[] cells = move.split("->");
			assertFalse(cells.length == 3 && cells[0].equals(cells[2]), move);
		}
		assertEquals(7, moves(play(game("Man", "Man"), start)).size());
	}

	@Test
	void athenaClimbingStopsTheOpponentClimbing() throws Exception {
		// Black's rescuer climbs d4->c4 and raises b3 next to Red's prize
		String climbed = PLACE + ", P c4->b4, d4->c4, Tile-b3";
		assertFalse(moves(play(game("Athena", "Man"), climbed)).contains("P c3->b3"));
		assertTrue(moves(play(game("Man", "Man"), climbed)).contains("P c3->b3"));
	}

	@Test
	void apolloSwapsAndMinotaurPushes() throws Exception {
		String start = "c4, d4, e4, c3, d3, e3, P c4->b4";
		DomainWrapper apollo = play(game("Apollo", "Man"), start);
		assertTrue(moves(apollo).containsAll(List.of("d4-d3", "d4-c3", "e4-e3")), moves(apollo).toString());
		play(apollo, "d4-d3, Tile-c2");
		// Red's rescuer now moves from d4, where Black's came from
		assertTrue(moves(play(apollo, "P c3->b3")).contains("d4->d5"));

		DomainWrapper minotaur = play(game("Minotaur", "Man"), start);
		assertTrue(moves(minotaur).containsAll(List.of("d4->d3&d3=>d2", "P d4->c3&c3=>b2")), moves(minotaur).toString());
		play(minotaur, "P d4->c3&c3=>b2");
		assertTrue(moves(play(minotaur, "Tile-d4")).contains("P b2->a3"), "Red's prize was pushed to b2");
	}

	@Test
	void castorPolluxActWithBothRescuersAndThePlayPasses() throws Exception {
		// After the prize, each rescuer builds or removes a block, or both rescuers move
		DomainWrapper cp = play(game("Castor & Pollux", "Man"), PLACE + ", P c4->b4, -c5 by d4");
		assertEquals(0, height(cp, "c5"));
		play(cp, "Tile-f4 using e4");
		assertFalse(cp.isTerminal(), cp.stateDescription());
		assertTrue(moves(cp).contains("P c3->c2"), moves(cp).toString());
		DomainWrapper moved = play(game("Castor & Pollux", "Man"), PLACE + ", P c4->b4, d4->c4");
		assertEquals(List.of("e4->d5", "e4->e5", "e4->f4", "e4->f3", "e4->d3", "e4->d4"), moves(moved), "the other rescuer moves");
		assertTrue(moves(play(moved, "e4->d4")).contains("P c3->c2"));
	}

	@Test
	void icarusUnlimitedThrowDecidesHowFarTheRescuerFlies() throws Exception {
		// After staking coins the random move draws a flight of 1 to 8 steps, not Resign
		DomainWrapper icarus = play(game("Icarus (unlimited)", "Man"), PLACE + ", P c4->b4, 2 coins");
		assertEquals(List.of("1 coin", "2 coins", "3 coins", "4 coins", "5 coins", "6 coins", "7 coins", "8 coins"), moves(icarus));
		play(icarus, "3 coins");
		assertTrue(moves(icarus).stream().anyMatch(m -> m.split("->").length == 4), moves(icarus).toString());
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
		assertEquals("opening played", assertThrows(IllegalStateException.class, () -> new JotunheimExceptionsTest().doTheWork(stop)).getMessage());
		assertEquals("opening played", assertThrows(IllegalStateException.class, () -> new JotunheimExceptionsTest2().doTheWork(stop)).getMessage());
	}

	@Test
	void gameDialogProposesAMeasuredFairPairing() {
		// Start Jotunheim game: a pairing from the measured table, not the Man v Man fallback
		String[] pair = JotunheimHelper.chooseFromStats(false, "PUBLISHED");
		List<String> names = Arrays.asList(JotunheimPowerStats.indexNames);
		double score = JotunheimPowerStats.statMatrix[names.indexOf(pair[0])][names.indexOf(pair[1])];
		assertTrue(score >= 0.35 && score <= 0.65, Arrays.toString(pair) + " " + score);
	}

	@Test
	void powerPairsThatBrokeInRandomPlayPlayToTheirEnd() throws Exception {
		// Pair and seed of a random game in which each once threw or printed an exception, but
		// Gaea's, whose new worker took her prize's place
		for (String replay : List.of("Artemis/Caryatids -32939443141", "Arachne (web)/Caryatids (diagonal) -54454586544",
				"Caryatids (diagonal)/Inesa 7555296536", "Caryatids/Apollo -36140382365", "Dvalin/Hydra 60316208620",
				"Bifrost/Dvalin 28679036079", "Harpies/Skadi 9066965281", "Skadi/Charybdis -43604085707",
				"Nemesis/Fenrir 47240243701", "Theseus/Nemesis -42568188160", "Gaea/Man -60089497249",
				"Daedalus/Charybdis 21891437310")) {
			int at = replay.lastIndexOf(' ');
			String[] pair = replay.substring(0, at).split("/");
			Random random = new Random(Long.parseLong(replay.substring(at + 1)));
			JotunheimGame g = (JotunheimGame) JotunheimHelper.powerGame(pair[0], pair[1]);
			for (int moves = 0; !g.isTerminal() && moves < 500 && g.numActions() > 0; moves++) {
				g.applyNthAction(random.nextInt(g.numActions()));
				// Each piece on the board is the one its owner's list has on that cell
				for (int cell = 0; cell < g.board.length; cell++) {
					int owner = JotunheimGame.owner(g.board[cell]);
					if (owner != 0)
						assertEquals(cell, g.pieces[owner][JotunheimGame.pieceIdx(g.board[cell])], replay);
				}
			}
			assertNotEquals(-4, g.winner, replay + ": a move threw");
		}
	}

	@Test
	void routedPowersPlayOtherwiseThanMan() throws Exception {
		// Each power reaches its effect in the game code only through JotunheimPowers: in seeded random games it offers or
		// makes a move that Man does not
		for (String power : List.of("Achilles", "Ariadne", "Daedalus", "Austri", "Castor & Pollux", "Charon", "Forseti",
				"Jason", "Odysseus", "Hermod", "Selene", "Pygmalion & Galatea", "Melpomene", "Baldr", "Chelone",
				"Erinyes", "Bellerophon")) {
			boolean differs = false;
			for (String opponent : List.of("Man", "Apollo", "Artemis", "Atlas", "Hephaestus"))
				differs |= !randomGames(JotunheimHelper.powerGame(power, opponent)).equals(randomGames(JotunheimHelper.powerGame("Man", opponent)))
						|| !randomGames(JotunheimHelper.powerGame(opponent, power)).equals(randomGames(JotunheimHelper.powerGame(opponent, "Man")));
			assertTrue(differs, power + " plays move for move as Man");
		}
	}

	@Test
	void erosWinsWithItsPartnerOnTheFirstCell() throws Exception {
		// Red's Eros prize steps from c2 to b2, next to its first rescuer on c1, cell 0, both on level 1
		DomainWrapper eros = play(game("Man", "Eros"), "c4, d4, e4, c2, c1, e3, P c4->b4, d4->d5, Tile-d6, P c2->b2");
		assertEquals(height(eros, "c1"), height(eros, "b2"));
		assertTrue(eros.isTerminal());
		assertEquals("Red (Eros) won", eros.stateDescription());
	}
}
