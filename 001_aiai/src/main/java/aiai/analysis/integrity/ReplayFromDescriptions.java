/*
 * Applies each recorded move by its notation and fails unless the domain then ends in a terminal
 * state, showing that notation alone reproduces the whole game.
 */
package aiai.analysis.integrity;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;

public class ReplayFromDescriptions extends AbstractIntegrityTest {
	@Override
	public void runTest(Domain dom, int[] ns, String[] moves) throws Exception {
		for (String move : moves) {
			DomainUtils.applyAction(dom, move);
		}
		if (!dom.isTerminal()) {
			throw new UnsupportedOperationException("Domain should be in terminal state "+stateDescription(dom));
		}
	}

	@Override
	public String description() {
		return "Replay from Notation";
	}

}
