/*
 * Builds every combination of action chains from the op's parameters. The first parameter seeds a
 * working list. Each later parameter is crossed into that list: a collection replaces it with
 * every pair merged, and a single action is appended to each chain in place. Merging keeps at most
 * one next-player marker, at the end of the chain.
 */
package lorderix.ops.general;

import java.util.ArrayList;
import java.util.Collection;

import lorderix.action.ActionInstanceImpl;
import lorderix.domain.FactorySettings;

/**
 * Returns a collection of all crosses of actions in all parameters to ops that
 * may return an action or sequence of actions. The collections of sequenced
 * actions of all parameters are calculated, then crossed with each other.
 */

public class CrossProduct extends CollectionOp {

	@Override
	public Object act(Object... args) {

		Collection<ActionInstanceImpl> union = new ArrayList<ActionInstanceImpl>();

		// A collection result has all its members added and a single result is added as one chain;
		// anything else fails the cast and is rethrown with its class name.
		Object start = FactorySettings.resolveMglParam(args, 0, mglParams);
		try {
			if (start instanceof Collection<?>) {
				union.addAll((Collection<ActionInstanceImpl>) start);
			} else {
				union.add((ActionInstanceImpl) start);
			}
		} catch (Exception e) {
			throw new UnsupportedOperationException("Couldn't convert "
					+ (start == null ? "null" : start.getClass().getName())
					+ " into ActionInstance(s)", e);
		}

		// Later parameters that resolve to null leave the list unchanged.
		for (int i = 1; i < mglParams.size(); i++) {
			Object test = FactorySettings.resolveMglParam(args, i, mglParams);
			if (test instanceof Collection<?>) {
				crossProduct(union, (Collection<ActionInstanceImpl>) test);
			} else if (test != null) {
				crossProduct(union, (ActionInstanceImpl) test);
			}
		}

		return union;
	}

	/**
	 * Changes the chains in `union` in place, each getting its own copy of `toAdd`.
	 */
	private final static void crossProduct(Collection<ActionInstanceImpl> union, ActionInstanceImpl toAdd) {
		for (ActionInstanceImpl cur : union) {
			ActionInstanceImpl next = cur;
			ActionInstanceImpl ai = ActionInstanceImpl.copy(toAdd);
			// Walks to the last action before the end of the chain or before a next-player or pass
			// marker.
			while (!(next.next == null || next.next.isNextPlayer() || next.next.isPass())) {
				next = next.next;
			}
			if (next.next == null) {
				next.next = ai;
			} else {
				// A pass marker is replaced: A→PASS becomes A→X→NEXT_PLAYER. A next-player marker
				// is kept after the new action.
				if (next.next.isPass()) {
					ai.next = ActionInstanceImpl.NEXT_PLAYER_ACTION;
					next.next = ai;
				} else if (next.next.isNextPlayer()) {
					ai.next = next.next;
					next.next = ai;
				}
			}
		}
	}

	/**
	 * A pass on either side yields a copy of the other chain. Otherwise both chains are copied
	 * with their next-player markers dropped, and one marker is added at the end if either had
	 * one. For example, A→B→NP merged with C gives A→B→C→NP.
	 */
	private static ActionInstanceImpl merge(ActionInstanceImpl start, ActionInstanceImpl end) {
		if (start.isPass()) {
			return ActionInstanceImpl.copy(end);
		}
		if (end.isPass()) {
			return ActionInstanceImpl.copy(start);
		}
		boolean nextPlayerFound = false;
		ActionInstanceImpl a1 = ActionInstanceImpl.copy(start);
		ActionInstanceImpl dest = a1;
		ActionInstanceImpl next = start.next;
		while (next != null) {
			if (next.isNextPlayer()) {
				nextPlayerFound = true;
			} else {
				dest.next = ActionInstanceImpl.copy(next);
				dest = dest.next;
			}
			next = next.next;
		}

		next = end;
		while (next != null) {
			if (next.isNextPlayer()) {
				nextPlayerFound = true;
			} else {
				dest.next = ActionInstanceImpl.copy(next);
				dest = dest.next;
			}
			next = next.next;
		}
		if (nextPlayerFound) {
			dest.next = ActionInstanceImpl.NEXT_PLAYER_ACTION;
		}
		return a1;
	}

	/**
	 * The result has union × collection chains; for example, 2 × 3 gives 6 merged chains.
	 */
	private final static void crossProduct(Collection<ActionInstanceImpl> union,
			Collection<ActionInstanceImpl> collection) {
		// Build the expected size to avoid resizing operations
		Collection<ActionInstanceImpl> cross = new ArrayList<ActionInstanceImpl>(union.size()
				* collection.size());

		for (ActionInstanceImpl u : union) {
			for (ActionInstanceImpl c : collection) {
				cross.add(CrossProduct.merge(u, c));
			}
		}
		// Cleared and refilled so that the caller's own `union` list holds the result.
		union.clear();
		union.addAll(cross);

	}
}
