package aiai.core.action;

/**
 * How the arrow of a moving action is drawn: plain or dashed, in the normal or the highlight colour.
 */
public enum ActionDisplayStyle {
	/**
	 * Each constant is one combination of the two flags.
	 */
	DEFAULT(false, false),
	DASHED(true, false),
	COLOURED(false, true),
	DASHED_COLOURED(true, true);

	public final boolean isDashed;
	public final boolean isColoured;

	ActionDisplayStyle(final boolean isDashed, final boolean isColoured) {
		this.isDashed = isDashed;
		this.isColoured = isColoured;
	}
}
