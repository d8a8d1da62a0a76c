/*
 * Tests of the Capture Go rules and of drawing a placed ball. The first test plays three stones
 * around the a1 corner, checking the board's cell values and the legal move list. The second
 * enables piece tracking in the loaded configuration, adds a ball by hand, renders, and looks for
 * the ball among the drawables.
 */
package lorderix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.skin.DisplayFlag;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import lorderix.game.MglGame;
import lorderix.world.piece.Ball;

import world.piece.skin.BallSkin;

/**
 * Capture Go, a game the .mgl defines from lorderix rules alone: the capture and suicide rules.
 */
class CaptureGoTest
{
	private static final String FILE = "mgl/lorderix/CaptureGo.mgl";

	private static List<String> moves(Domain dom)
	{
		List<String> list = new ArrayList<>();
		// Descriptions are gathered in action index order, so a move's position in the list is its
		// action index.
		for (int i = 0; i < dom.numActions(); i++)
			list.add(dom.actionDescription(i));
		return list;
	}

	@Test
	void surroundedStoneIsCapturedAndSuicideIsIllegal() throws Exception
	{
		DomainWrapper dw = DomainWrapper.defaultForTesting(FILE, 1);
		MglGame game = (MglGame) dw.domain();
		int a1 = game.board().topology().descriptionToCell("a1").cellId;
		dw.applyAction("b1");
		dw.applyAction("a1");
		// The second move, at a1, leaves the value 2 in that cell.
		assertEquals(2, ((MglGame) dw.domain()).board().cells()[a1]);
		// With b1 already placed, a2 closes both sides of the corner, so a1 is emptied to 0.
		dw.applyAction("a2");
		assertEquals(0, ((MglGame) dw.domain()).board().cells()[a1], "the black corner stone is captured");
		List<String> black = moves(dw.domain());
		assertFalse(black.contains("a1"), "playing into the surrounded corner is suicide");
		assertEquals(22, black.size());
	}

	@Test
	void aBallOnTheBoardIsDrawn() throws Exception
	{
		// The same rules with the board keeping its pieces, and a ball of White's on c3
		Map<String, Object> config = DomainWrapper.defaultForTesting(FILE, 1).domConfig();
		((Map<String, Object>) ((Map<String, Object>) config.get("world")).get("board")).put("trackPieces", true);
		// The wrapper is built from the edited map, so the trackPieces change takes effect.
		MglGame game = (MglGame) new DomainWrapper(config, false).domain();
		int c3 = game.board().topology().descriptionToCell("c3").cellId;
		Ball ball = new Ball();
		ball.init(game, new HashMap<>(Map.of("who", 1)));
		game.board().add(c3, ball, true);
		EnumSet<DisplayFlag> flags = EnumSet.noneOf(DisplayFlag.class);
		Graphics2D g2d = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB).createGraphics();
		game.getDrawer(200, 200, flags).render(g2d, game, flags, false);
		// A ball's drawable is listed as its owner's skin key, "@", and the cell id.
		assertTrue(game.drawables(null).toString().contains(BallSkin.key(1) + "@" + c3));
	}
}
