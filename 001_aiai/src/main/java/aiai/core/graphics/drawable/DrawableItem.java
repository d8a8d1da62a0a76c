package aiai.core.graphics.drawable;

/**
 * One thing to draw: the key of an image set and the cell it is drawn at (a negative cell means
 * the image set's own offset places it).
 */
public class DrawableItem {
	public final int cellId;
	public final String key;

	public DrawableItem(int cellId, String key) {
		this.cellId = cellId;
		this.key = key;
	}

	@Override
	public String toString() {
		// For example, key "stone" at cell 5 prints stone@5.
		return key + "@" + cellId;
	}
}
