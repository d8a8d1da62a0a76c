package lorderix.ops.general;

import java.util.ArrayList;
import java.util.Collection;

import lorderix.action.ActionInstanceImpl;
import lorderix.domain.FactorySettings;

/**
 * Returns a collection of all actions returned by the parameters. Single
 * actions are added to the collection, collections of actions have all their
 * members added to the collection; null results are skipped.
 */
public class Union extends CollectionOp {

	@Override
	public Object act(Object... args) {

		Collection<ActionInstanceImpl> union = new ArrayList<ActionInstanceImpl>();

		// Order of results follows parameter order; duplicates are kept, since the result is a
		// list.
		for (int i = 0; i < mglParams.size(); i++) {
			Object test = FactorySettings.resolveMglParam(args, i, mglParams);
			try {
				// A collection's members are added unchecked, so wrong element types surface only
				// when the result is later read.
				if (test instanceof Collection<?>) {
					union.addAll((Collection<ActionInstanceImpl>) test);
				} else if (test != null) {
					union.add((ActionInstanceImpl) test);
				}
			} catch (Exception e) {
				throw new UnsupportedOperationException("Couldn't convert "
						+ (test == null ? "null" : test.getClass().getName())
						+ " into ActionInstance(s)", e);
			}
		}

		return union;
	}
}
