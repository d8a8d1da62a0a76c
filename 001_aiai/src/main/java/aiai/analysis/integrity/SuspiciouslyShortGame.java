/*
 * Reports the recorded game's move count as the message and fails when the game is shorter than
 * MIN_GAME_LENGTH, judged by the number of action indices.
 */
package aiai.analysis.integrity;

import aiai.core.domain.Domain;

public class SuspiciouslyShortGame extends AbstractIntegrityTest {

	/**
	 * A game of 3 moves fails; 4 passes.
	 */
	private static final int MIN_GAME_LENGTH = 4;

	@Override
	public void runTest(Domain dom, int[] ns, String[] moves) throws Exception {
		this.message = Integer.toString(ns.length);
		if (ns.length < MIN_GAME_LENGTH) {
			throw new UnsupportedOperationException("Game is only: " + ns.length + " moves long - probable bug?");
		}
	}

	@Override
	public String description() {
		return "Game Length";
	}

	@Override
	public String level() {
		return "orange";
	}
}
