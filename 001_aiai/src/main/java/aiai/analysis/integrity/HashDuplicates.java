/*
 * Follows a recorded game by notation and fails when two actions of one position share a relative
 * hash. The message names both actions and the state. Actions whose relative hash is -1 are left
 * out of the comparison. The check is skipped when the domain is not heuristic and its config
 * turns UseGuctHashing off.
 */
package aiai.analysis.integrity;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.utility.json.JSONUtilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HashDuplicates extends AbstractIntegrityTest {

	@Override
	public void runTest(Domain dom, int[] ns, String[] moves) throws Exception {
		if (!dom.isHeuristic() && !JSONUtilities.findBoolean(dom.config(), "UseGuctHashing", true)) {
			this.message = "DISABLED";
			return;
		}
		
		for (String move : moves) {
			// Maps each hash to the notation of the first action that produced it, for the error
			// message.
			Map<Long, String> values = new HashMap<>();
			List<? extends ActionInstance> actions = dom.generateActions();
			for (ActionInstance ai : actions) {
				long relativeHash = ai.relativeHash(dom);
				if (relativeHash == -1L) {
					continue;
				}
				Long hash = relativeHash;
				if (values.containsKey(hash)) {
					throw new UnsupportedOperationException("Duplicate hash 0x" + Long.toHexString(hash)
							+ " found in child of move " + move
							+ ": " + ai.notation(dom) + " vs " + values.get(hash) + " in sequence " + Arrays.toString(moves)
							+ " " + stateDescription(dom)
					);
				}
				values.put(hash, ai.notation(dom));
			}
			// The move is applied only after its position is checked, so the position after the
			// final move is never examined.
			DomainUtils.applyAction(dom, move);
		}
	}

	/* (non-Javadoc)
	 * @see aiai.analysis.integrity.AbstractIntegrityTest#description()
	 */
	@Override
	public String description() {
		return "Sibling hash conflicts";
	}

	/* (non-Javadoc)
	 * @see aiai.analysis.integrity.AbstractIntegrityTest#level()
	 */
	@Override
	public String level() {
		return "red";
	}
}
