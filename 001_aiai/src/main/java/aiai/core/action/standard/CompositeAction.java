package aiai.core.action.standard;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

import java.util.Arrays;
import java.util.List;

/**
 * Several actions taken as one move. The game gives the source and destination cells of the whole
 * move; the parts are kept for display. Without a notation of its own the move is named by the
 * notations of its parts, joined by the join character.
 */
public class CompositeAction extends AbstractActionInstance {
	
	// ---------------------------------------------------------------------------------------------------
	
	private final List<ActionInstance> actions;
	/**
	 * null: the source and destination cells. Empty: the key cells of all the parts.
	 */
	private final int[] keyCells;
	/**
	 * from and to are stored as given, not worked out from the parts, so they hold whatever the
	 * caller passed, including -1.
	 */
	private final int from, to;
	private final String notation;
	private final String joinCharacter;
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 *
	 * @param relativeHash  The change the whole move makes to the hash, or -1 if it is not known
	 * @param actions       The parts, in the order they are taken
	 * @param keyCells      The cells a player clicks to choose the move, null for from and to, or
	 *                      an empty array for the key cells of all the parts
	 * @param from          The cell the move starts from, or -1
	 * @param to            The cell the move ends on, or -1
	 * @param notation      The name of the move, or null to join the parts' names
	 * @param joinCharacter What goes between the parts' names
	 */
	public CompositeAction(final long relativeHash, final List<ActionInstance> actions, final int[] keyCells,
			final int from, final int to, final String notation, final String joinCharacter) {
		super(relativeHash);
		this.actions = actions;
		this.keyCells = keyCells;
		this.from = from;
		this.to = to;
		this.notation = notation;
		this.joinCharacter = joinCharacter;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public <T extends Domain> int fromCell(final T resolver) {
		return from;
	}
	
	@Override
	public <T extends Domain> int toCell(final T resolver) {
		return to;
	}
	
	@Override
	public <T extends Domain> int[] keyCells(final T resolver) {
		// With null the inherited key cells are used, which the field comment gives as the source
		// and destination cells.
		if (keyCells == null)
			return super.keyCells(resolver);
		// A non-empty array is returned as it is, not copied, so a caller that writes into it
		// changes this action.
		if (keyCells.length > 0)
			return keyCells;
		
		// All the parts' key cells, each once, in the order of the parts
		int[] result = new int[0];
		for (final ActionInstance ai : actions) {
			for (final int cell : ai.keyCells(resolver)) {
				boolean seen = false;
				for (final int c : result)
					seen |= c == cell;
				if (!seen) {
					result = Arrays.copyOf(result, result.length + 1);
					result[result.length - 1] = cell;
				}
			}
		}
		return result;
	}
	
	@Override
	public <T extends Domain> String notation(final T resolver) {
		if (notation != null)
			return notation;
		
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < actions.size(); i++) {
			// A null join character runs the names together. With "-" and parts named "a1" and
			// "b2" the result is "a1-b2"; no parts give "".
			if (i > 0 && joinCharacter != null)
				sb.append(joinCharacter);
			sb.append(actions.get(i).notation(resolver));
		}
		return sb.toString();
	}
	
	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.COMPOSITE;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Retrieves the parts of the move
	 *
	 * @return The actions, in the order they are taken
	 */
	public List<ActionInstance> actions() {
		// This is the list given to the constructor, not a copy.
		return actions;
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final int IDX = 16;
	
	@Override
	public int idx() {
		return IDX;
	}
	
}
