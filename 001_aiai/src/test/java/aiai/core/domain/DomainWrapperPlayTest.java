/*
 * Plays tic-tac-toe, Hex and Go through DomainWrapper and checks the legal move lists, whose turn
 * it is, results at the end, undo and redo, saving and reloading a .mgs file, and the swap and
 * pass moves. The play helper builds a game from an .mgl path and applies moves by notation in
 * order, so each test starts from a known position. Positions are compared by hash: a hash is
 * taken before a change and checked again after an undo, a reload or a redo.
 */
package aiai.core.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.core.action.ActionInstance;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Real games played through DomainWrapper: legal moves, a draw, a move after an undo, saving and
 * loading a position (.mgs), and the pass and swap moves.
 */
class DomainWrapperPlayTest {

	@TempDir
	Path tmp;

	/**
	 * Applies the moves in the order given. A move that applyAction rejects throws, which fails
	 * the test before any assertion runs.
	 */
	private static DomainWrapper play(String mgl, String... moves) throws Exception {
		DomainWrapper dw = DomainWrapper.defaultForTesting(mgl, 7);
		for (String move : moves)
			dw.applyAction(move);
		return dw;
	}

	/**
	 * Keeps the generateActions order, so an index into this list is the index that
	 * applyAction(int) takes. Index 4 is b2 here.
	 */
	private static List<String> notations(Domain d) {
		List<String> names = new ArrayList<>();
		for (ActionInstance ai : d.generateActions())
			names.add(ai.notation(d));
		return names;
	}

	@Test
	void gridGameListsAndPlaysLegalMovesToADraw() throws Exception {
		DomainWrapper dw = play("mgl/TicTacToe.mgl");
		Domain d = dw.domain();
		// Columns run a to c along a row and rows run 1 to 3, so index 4 is the centre, b2, and
		// player 1 moves first.
		assertEquals(Arrays.asList("a1", "b1", "c1", "a2", "b2", "c2", "a3", "b3", "c3"), notations(d));
		assertEquals(1, d.getOwner());

		// applyActionOrIndex plays the same move as the wrapper's applyAction(index)
		Domain copy = d.deepCopy();
		// The copy plays index 4 on the Domain directly and leaves d at the empty board, so its
		// hash can be compared with the wrapper's move.
		copy.applyActionOrIndex(4, copy.generateActions().get(4));
		dw.applyAction(4);
		assertEquals(copy.hash(), dw.domain().hash());
		assertEquals(2, dw.domain().getOwner());
		assertFalse(notations(dw.domain()).contains("b2"));
		// An occupied cell leaves the list: 9 moves less 1 gives 8, and naming b2 again is
		// rejected.
		assertEquals(8, dw.domain().numActions());
		assertThrows(IllegalArgumentException.class, () -> dw.applyAction("b2"));

		// These nine moves fill the board with no three in a line, so the game is drawn and player
		// 1 scores 0.
		DomainWrapper draw = play("mgl/TicTacToe.mgl", "c1", "b2", "b1", "a1", "a2", "c2", "c3", "b3", "a3");
		assertTrue(draw.isTerminal());
		assertEquals("Draw", draw.stateDescription());
		assertEquals(0, draw.domain().mcScore(1));
	}

	@Test
	void aMoveAfterAnUndoDropsTheMovesThatCouldBeRedone() throws Exception {
		DomainWrapper dw = play("mgl/TicTacToe.mgl", "b2", "a1", "c3", "a3");
		// After two undos, b2 and a1 are on the board and c3 and a3 wait to be redone, until a new
		// move replaces them.
		dw.undoMove();
		dw.undoMove();
		long twoMoves = dw.domain().hash();
		dw.applyAction("c1");
		assertFalse(dw.canRedo());
		assertEquals(Arrays.asList("b2", "a1", "c1"), Arrays.asList(dw.pastAndFutureMoves()));
		dw.undoMove(); // the position undone to was not changed by the move played from it
		assertEquals(twoMoves, dw.domain().hash());
	}

	@Test
	void savedPositionLoadsBackWithItsHistory() throws Exception {
		DomainWrapper dw = play("mgl/TicTacToe.mgl", "b2", "a1", "c3", "a3");
		long fourMoves = dw.domain().hash();
		dw.undoMove();
		dw.annotate(1, "centre first \u2014 caf\u00e9"); // written as escapes, read back the same
		Path mgs = tmp.resolve("game.mgs");
		dw.save(mgs.toString(), true, null);

		DomainWrapper back = new DomainWrapper(mgs.toString(), -1, -1, null, false);
		// Four moves were played and one was undone, so 3 are in the history. The undone a3 is
		// still saved, as canRedo and redoMove show.
		assertEquals(3, back.historyCount());
		assertEquals(dw.domain().hash(), back.domain().hash());
		assertEquals(dw.stateDescription(), back.stateDescription());
		assertEquals(Arrays.asList(dw.movesSoFar()), Arrays.asList(back.movesSoFar()));
		assertEquals("centre first \u2014 caf\u00e9", back.annotation()[1]);
		// The loaded game reports the .mgl it was built from, not the .mgs path.
		assertEquals("mgl/TicTacToe.mgl", back.getFileName());
		assertTrue(back.canRedo());
		back.redoMove();
		assertEquals(fourMoves, back.domain().hash());

		// a game ended by hand keeps its result
		back.endGame(Result.RESIGNED, 2, "by White");
		// The result is saved with the game, so the reloaded game is terminal, with the text on a
		// second line.
		back.save(mgs.toString(), true, null);
		DomainWrapper ended = new DomainWrapper(mgs.toString(), -1, -1, null, false);
		assertTrue(ended.isTerminal());
		assertEquals("Resigned\nby White", ended.stateDescription());
	}

	@Test
	void swapIsOfferedOnlyAsTheSecondMoveAndChangesSides() throws Exception {
		DomainWrapper dw = play("mgl/Hex.mgl");
		assertFalse(DomainUtils.canSwap(dw.domain()));
		dw.applyAction("a1");
		int swap = DomainUtils.findSwap(dw.domain());
		// After a1, Swap comes last in the action list, at numActions - 1.
		assertEquals(dw.domain().numActions() - 1, swap);
		assertEquals("Swap", dw.domain().actionDescription(swap));
		assertEquals("Player 2 (Black) to move", dw.stateDescription());
		long beforeSwap = dw.domain().hash();

		dw.applyAction(swap);
		// The swap hands the colours over: player 1 now plays Black.
		assertEquals("Player 1 (Black) to move", dw.stateDescription());
		assertFalse(DomainUtils.canSwap(dw.domain()));
		dw.undoMove();
		// Undoing the swap restores the hash and makes the swap legal again.
		assertEquals(beforeSwap, dw.domain().hash());
		assertTrue(DomainUtils.canSwap(dw.domain()));

		// Hex cannot be drawn: playing on always ends with a winner
		while (!dw.isTerminal())
			dw.applyAction(0);
		// mcScore(1) is 1 only when player 1 has won; either way the winner's score must be 1.
		int winner = dw.domain().mcScore(1) == 1 ? 1 : 2;
		assertEquals(1, dw.domain().mcScore(winner));
		assertTrue(dw.stateDescription().endsWith("won"));
	}

	@Test
	void twoPassesEndAGameOfGo() throws Exception {
		DomainWrapper dw = play("mgl/go/Go.mgl", "c3");
		assertTrue(DomainUtils.canPass(dw.domain()));
		assertTrue(DomainUtils.passEndsGame(dw));
		List<? extends ActionInstance> actions = dw.domain().generateActions();
		assertTrue(actions.get(actions.size() - 1).isPass());

		dw.applyAction(actions.size() - 1);
		// A single pass does not end the game, and d3 in between breaks the run. Only two passes
		// in a row end it, and undoing the second one reopens the game.
		assertFalse(dw.isTerminal());
		dw.applyAction("d3");
		dw.applyAction("Pass");
		assertFalse(dw.isTerminal());
		dw.applyAction("Pass");
		assertTrue(dw.isTerminal());
		dw.undoMove();
		assertFalse(dw.isTerminal());
	}
}
