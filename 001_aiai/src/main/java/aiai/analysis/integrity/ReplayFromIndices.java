/*
 * Applies each recorded action index in turn and fails unless the domain then ends in a terminal
 * state.
 */
package aiai.analysis.integrity;

import aiai.core.domain.Domain;

public class ReplayFromIndices extends AbstractIntegrityTest {

	@Override
	public void runTest(Domain dom, int[] ns, String[] moves) throws Exception {
		for (int n : ns) {
			dom.applyNthAction(n);
		}
		if (!dom.isTerminal()) {
			throw new UnsupportedOperationException("Domain should be in terminal state "+stateDescription(dom));
		}
	}

	@Override
	public String description() {
		return "Replay from Index";
	}

}
