/*
 * Replays a recorded game by notation and fails if any position's hash equals the hash of an
 * earlier position, the starting one included. Either a repeated position or two positions sharing
 * a hash triggers it. The error lists every hash computed so far.
 */
package aiai.analysis.integrity;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NoKo extends AbstractIntegrityTest {
	
	@Override
	public void runTest(Domain dom, int[] ns, String[] moves) throws Exception {
		
		Set<Long> values = new HashSet<>();
		// Slot 0 holds the starting hash and slot k the hash after move k; used only for the error
		// text.
		long[] hashes = new long[moves.length+1];
		hashes[0] = dom.hash();
		values.add(dom.hash());
		int moveCount = 0;
		for (String move : moves) {
			DomainUtils.applyAction(dom, move);
			moveCount++;
			hashes[moveCount] = dom.hash();
			Long hash = dom.hash();
			if (values.contains(hash)) {
				throw new UnsupportedOperationException("Duplicate hash found after move " + moveCount + " in " + Arrays.toString(moves) + " hashes: " + Arrays.toString(hashes) + ", domState=" + stateDescription(dom));
			}
			values.add(hash);
		}
	}

	/* (non-Javadoc)
	 * @see aiai.analysis.integrity.AbstractIntegrityTest#description()
	 */
	@Override
	public String description() {
		return "No ko";
	}
	
	/* (non-Javadoc)
	 * @see aiai.analysis.integrity.AbstractIntegrityTest#level()
	 */
	@Override
	public String level() {
		return "orange";
	}
	
}
