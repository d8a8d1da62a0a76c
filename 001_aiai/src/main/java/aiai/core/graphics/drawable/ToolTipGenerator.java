package aiai.core.graphics.drawable;

/**
 * Supplies hover text keyed by cell index.
 */
public interface ToolTipGenerator {
	// return a text label for the provided cell
	String textForCell(int cell);
}
