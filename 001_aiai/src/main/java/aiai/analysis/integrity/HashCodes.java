package aiai.analysis.integrity;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.utility.json.JSONUtilities;

import java.util.List;

public class HashCodes extends AbstractIntegrityTest {
	@Override
	public void runTest(Domain dom, int[] ns, String[] moves) throws Exception {
		this.message = "FAIL";
		// Skipped when the domain is not heuristic and its config turns UseGuctHashing off; the
		// message stays FAIL until this skip, an error or a full pass sets it.
		if (!dom.isHeuristic() && !JSONUtilities.findBoolean(dom.config(), "UseGuctHashing", true)) {
			this.message = "DISABLED";
			return;
		}
		
		for (int n : ns) {
			long domhash = dom.hash();
			List<? extends ActionInstance> actions = dom.generateActions();
			int idx = 0;
			for (ActionInstance ai : actions) {
				long relhash = ai.relativeHash(dom);
				// A relative hash of -1 means the action opts out, so it is skipped; idx still
				// advances, as it is the action's index.
				if (relhash == -1L) {
					idx++;
					continue;
				} else if (relhash == 0) {
					this.message = "#" + ai.notation(dom) + ": hash=0L";
					throw new UnsupportedOperationException("hash not valid: " + this.message + stateDescription(dom));
				} else if (relhash != dom.relativeActionHash(idx)) {
					this.message = "#" + ai.notation(dom) + ":" + Long.toHexString(relhash) + "!=" + Long.toHexString(dom.relativeActionHash(idx)) + "(actionHash)";
					throw new UnsupportedOperationException("action hash mismatch: " + this.message + stateDescription(dom));
				}
				idx++;
			}
			String description = dom.actionDescription(n);
			dom.applyNthAction(n);
			long hash = dom.hash();
			// After every move the state hash must be set, differ from the previous hash and not
			// be its bitwise complement.
			if (hash == 0 || hash == -1L) {
				this.message = "Uninitialised after #" + description;
				throw new UnsupportedOperationException("game hash uninitialised" + stateDescription(dom));
			}
			if (hash == domhash) {
				this.message = "Unchanged after #" + description;
				throw new UnsupportedOperationException("game hash uninitialised" + stateDescription(dom));
			}
			if (hash == ~domhash) {
				this.message = "Flipped after #" + description;
				throw new UnsupportedOperationException("game hash uninitialised" + stateDescription(dom));
			}
		}
		this.message = "OK";
	}

	@Override
	public String description() {
		return "Hash codes";
	}

	@Override
	public String level() {
		return "orange";
	}
}
