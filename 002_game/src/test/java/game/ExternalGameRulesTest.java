package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The external games (stubs/external through mgl/external) as the two managers pass them on:
 * move names, whose turn it is, and who won.
 */
class ExternalGameRulesTest {

	private static DomainWrapper load(String mgl) throws Exception {
		GameDefinitionsTest.buildExternalGames();
		return DomainWrapper.defaultForTesting(mgl);
	}

	private static DomainWrapper play(DomainWrapper dw, String moves) {
		for (String move : moves.split(", "))
			assertTrue(dw.applyAction(move), move);
		return dw;
	}

	private static List<String> moves(DomainWrapper dw) {
		return Arrays.asList(DomainUtils.actionNames(dw.domain()).split(","));
	}

	@Test
	void ticTacToeAndFillTheRowEndWithTheRightWinner() throws Exception {
		DomainWrapper ttt = play(load("mgl/external/TicTacToe.mgl"), "a1, a2, b1, b2");
		assertEquals(List.of("c1", "c2", "a3", "b3", "c3"), moves(ttt));
		assertEquals(1, ttt.domain().getOwner());
		ttt.applyAction("c1");
		assertTrue(ttt.isTerminal());
		assertEquals("Black has three in a row", ttt.stateDescription());
		assertEquals(1, ttt.domain().mcScore(1));
		assertEquals(-1, ttt.domain().mcScore(2));

		// each turn fills the next 1 to 3 cells; whoever fills the last one wins
		DomainWrapper row = play(load("mgl/external/FillTheRow.mgl"), "c1");
		assertEquals(List.of("d1", "e1", "f1"), moves(row));
		assertEquals(2, row.domain().getOwner());
		play(row, "f1, i1");
		assertFalse(row.isTerminal());
		assertEquals(List.of("j1"), moves(row));
		row.applyAction("j1");
		assertTrue(row.isTerminal());
		assertEquals("White filled the last cell", row.stateDescription());
		assertEquals(1, row.domain().mcScore(2));
		assertEquals(-1, row.domain().mcScore(1));
	}
}
