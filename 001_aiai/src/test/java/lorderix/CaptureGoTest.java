package lorderix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.analysis.integrity.AbstractIntegrityTest;
import aiai.analysis.integrity.HashCodes;
import aiai.analysis.integrity.HashDuplicates;
import aiai.analysis.integrity.ReplayFromDescriptions;
import aiai.analysis.integrity.ReplayFromIndices;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import lorderix.game.MglGame;

/**
 * Capture Go, a game the .mgl defines from lorderix rules alone: loading, play to a result, and
 * the capture and suicide rules.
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
	void loadsAndPlaysToAResult() throws Exception
	{
		DomainWrapper dw = DomainWrapper.defaultForTesting(FILE, 1);
		assertTrue(dw.domain() instanceof MglGame);
		assertEquals(25, dw.domain().numActions());
		Random r = new Random(2);
		while (!dw.isTerminal() && dw.historyCount() < 200)
			dw.applyAction(r.nextInt(dw.domain().numActions()));
		Domain end = dw.domain();
		assertTrue(end.isTerminal());
		assertEquals(0, end.mcScore(1) + end.mcScore(2));
		assertEquals(1, Math.abs(end.mcScore(1)), "the player left without a move loses");

		int[] ns = dw.actionHistory();
		String[] played = dw.movesSoFar();
		for (AbstractIntegrityTest check : new AbstractIntegrityTest[] { new ReplayFromIndices(), new ReplayFromDescriptions(),
				new HashCodes(), new HashDuplicates() })
		{
			AbstractIntegrityTest.Outcome outcome = check.test(dw.newInstance(1), ns, played);
			assertTrue(outcome.passed, check.description() + ": " + outcome.detail);
		}
	}

	@Test
	void surroundedStoneIsCapturedAndSuicideIsIllegal() throws Exception
	{
		DomainWrapper dw = DomainWrapper.defaultForTesting(FILE, 1);
		MglGame game = (MglGame) dw.domain();
		int a1 = game.board().topology().descriptionToCell("a1").cellId;
		dw.applyAction("b1");
		dw.applyAction("a1");
		assertEquals(2, ((MglGame) dw.domain()).board().cells()[a1]);
		dw.applyAction("a2");
		assertEquals(0, ((MglGame) dw.domain()).board().cells()[a1], "the black corner stone is captured");
		List<String> black = moves(dw.domain());
		assertFalse(black.contains("a1"), "playing into the surrounded corner is suicide");
		assertEquals(22, black.size());
	}
}
