/*
 * Plays the domain with a GUCT search via Play.play, then measures the search's strength and
 * recommended minimum iterations with SearchUtils. If no call before it throws, the run ends in an
 * exception carrying both figures as its message.
 */
package aiai.analysis.integrity;

import aiai.analysis.Play;
import aiai.analysis.SearchUtils;
import aiai.core.Definitions;
import aiai.core.domain.Domain;

import java.lang.reflect.InvocationTargetException;

import search.GUCT;
import search.Search;

public class Metrics extends AbstractIntegrityTest {

	@Override
	public void runTest(Domain dom, int[] ns, String[] moves) throws InstantiationException, IllegalAccessException, ClassNotFoundException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		Search s = SearchUtils.getInstance(GUCT.class.getName(), -1, 1, null);
		Play.play(s, 0, dom);

		int its = SearchUtils.recommendIts(s, dom);
		double strength = SearchUtils.checkStrength(s, dom);

		this.message = "Strength (GUCT): " + Definitions.twodp.format(strength) + ", recommended minimum its: " + its;
		// Thrown unconditionally; the message field already holds the metrics.
		throw new UnsupportedOperationException(this.message);
	}

	@Override
	public String description() {
		return "Metrics";
	}

	@Override
	public String level() {
		return "green";
	}
}
