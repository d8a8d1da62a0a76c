package aiai.analysis.integrity;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;

/**
 * Checks transpositions: after moves 0 and 1, XORing each child's relative hash into the current
 * hash must match the hash of candidate, move 1 and move 0 played from the saved start.
 */
public class HashOrdering extends AbstractIntegrityTest {

	/* (non-Javadoc)
	 * @see aiai.analysis.integrity.AbstractIntegrityTest#runTest(aiai.core.domain.Domain, int[], java.lang.String[])
	 */
	@Override
	public void runTest(Domain dom, int[] ns, String[] moves) throws Exception {
		// Copy taken before any move is applied, so calcHash can replay from the initial state.
		Domain save = dom.deepCopy();
		int count = 0;
		int success = 0;
		// We pick the first two moves and apply them in order.
		DomainUtils.applyAction(dom, moves[0]);
		DomainUtils.applyAction(dom, moves[1]);
		// The hash should match playing the candidate move first, then the two moves in reverse order
		for (ActionInstance ai : dom.generateActions()) {
			// NOTE: relative hashes are taken relative to where we are 
			// now (ie second state)
			count++;
			try {
				// Any exception in the comparison counts that action as a failure rather than
				// aborting the test.
				if ((dom.hash() ^ ai.relativeHash(dom)) == calcHash(save, ai.notation(dom), moves[1], moves[0]) ) {
					success++;
				}
			} catch (Throwable t) {
				// do nothing
			}
		}
		// Zero actions at the second state makes count 0, giving 0/0 and a NaN percentage that
		// casts to 0%.
		this.message = (int)(100.0*(success) / count) + "%";
		if (success < count) {
			throw new UnsupportedOperationException("Not all moves are reversible");
		}
	}

	/**
	 * Works on a copy so the given domain is left unchanged.
	 */
	private static long calcHash(Domain dom, String... moves) {
		Domain temp = dom.deepCopy();
		for (String move : moves) {
			DomainUtils.applyAction(temp, move);
		}
		return temp.hash();
		
	}
	/* (non-Javadoc)
	 * @see aiai.analysis.integrity.AbstractIntegrityTest#description()
	 */
	@Override
	public String description() {
		return "Transposition test";
	}

	/* (non-Javadoc)
	 * @see aiai.analysis.integrity.AbstractIntegrityTest#level()
	 */
	@Override
	public String level() {
		return "green";
	}

}
