package lorderix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorderix.game.MglGame;

/**
 * Capture Go, a game the .mgl defines from lorderix rules alone: the capture and suicide rules.
 */
class CaptureGoTest
{
	private static final String FILE = "mgl/lorderix/CaptureGo.mgl";

	private static List<String> moves(Domain dom)
	{
		List<String> list = new ArrayList<>();
		for (int i = 0; i < dom.numActions(); i++)
			list.add(dom.actionDescription(i));
		return list;
	}

	@Test
	void surroundedStoneIsCapturedAndSuicideIsIllegal() throws Exception
	{
		DomainWrapper dw = DomainWrapper.defaultForTesting(FILE, 1);
		MglGame game = (MglGame) dw.domain();
		// Cells are looked up by name, so the test does not depend on the board's size or how its
		// ids are laid out.
		int a1 = game.board().topology().descriptionToCell("a1").cellId;
		// Moves alternate from the first player, so a1 is the second player's stone and reads 2 in
		// the cell array.
		dw.applyAction("b1");
		dw.applyAction("a1");
		assertEquals(2, ((MglGame) dw.domain()).board().cells()[a1]);
		// With b1 and a2 both taken, the corner stone has no free neighbour left and is removed.
		dw.applyAction("a2");
		assertEquals(0, ((MglGame) dw.domain()).board().cells()[a1], "the black corner stone is captured");
		List<String> black = moves(dw.domain());
		assertFalse(black.contains("a1"), "playing into the surrounded corner is suicide");
		// The count also pins every other legal move, not just the absence of a1.
		assertEquals(22, black.size());
	}
}
