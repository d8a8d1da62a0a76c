package aiai.core.action.hashless;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;

/**
 * Base of the actions that carry no hash of their own: relativeHash works the change out by
 * playing the action on a copy of the game. Subclasses give the cells, the notation and the
 * display type.
 */
public abstract class AbstractActionInstance implements ActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * -1 marks an action kind without its own index; games then tell actions apart by class.
	 */
	@Override
	public int idx() {
		return -1;
	}
	
	/**
	 * Pass and its subclasses return true.
	 */
	@Override
	public boolean isPass() {
		return false;
	}
	
	@Override
	public boolean isSwapSides() {
		return false;
	}
	
	// Take care to use the priorities properly
	@Override
	public int priority() {
		// The base level; Modify and Remove return 1.
		return 0;
	}
	
	@Override
	public ActionDisplayStyle displayStyle() {
		return ActionDisplayStyle.DEFAULT;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * The source and destination cells, leaving out any that are -1, and the cell once when they
	 * are the same.
	 */
	@Override
	public <T extends Domain> int[] keyCells(final T resolver) {
		// For example, Add(3) gives {3}, Modify(7) gives {7} once, and Pass gives an empty array.
		final int from = fromCell(resolver), to = toCell(resolver);
		if (from < 0 && to < 0) return new int[0];
		if (from < 0) return new int[] { to };
		if (to < 0 || from == to) return new int[] { from };
		return new int[] { from, to };
	}
	
	@Override
	public <T extends Domain> boolean isKeyCell(final T resolver, final int cell) {
		for (final int key : keyCells(resolver))
			if (key == cell)
				return true;
		return false;
	}
	
	/**
	 * No key selects an action unless a subclass says so.
	 */
	@Override
	public <T extends Domain> boolean isKeyCode(final T resolver, final int code) {
		return false;
	}
	
	/**
	 * This action carries no hash, so the change is found by playing it on a copy of the
	 * resolver; without a resolver, or when the resolver does not offer it, -1.
	 */
	@Override
	public <T extends Domain> long relativeHash(final T resolver) {
		// indexOf matches by equals. None of these action classes override it, so only the very
		// same object is found.
		int n = resolver == null ? -1 : resolver.generateActions().indexOf(this);
		// A game that lists new action objects on each call is searched by notation instead.
		if (n < 0 && resolver != null)
			n = DomainUtils.actionIndex(resolver, notation(resolver));
		// -1 when there is no resolver or the action cannot be found among its actions.
		if (n < 0)
			return -1L;
		// The action is played on the copy rather than on the resolver itself.
		final Domain next = resolver.deepCopy();
		next.applyNthAction(n);
		// The XOR of the before and after hashes is the change; XORing it into the current hash
		// gives the next one. For example, 1100 before and 1010 after gives 0110.
		return resolver.hash() ^ next.hash();
	}
	
}
