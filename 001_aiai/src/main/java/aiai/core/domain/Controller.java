package aiai.core.domain;

import aiai.core.graphics.drawable.Drawer;

/**
 * Turns mouse clicks on a drawn board into cells and action descriptions.
 */
public interface Controller {
	/** @return the cell ids nearest the point (x, y), or null if none. */
	int[] closestCell(Domain dom, int x, int y, boolean isPress);

	/**
	 * @return descriptions of the actions that a press at (downX, downY) and release at (upX, upY)
	 *         select, given the last release at (lastUpX, lastUpY).
	 */
	String[] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY, int lastUpX, int lastUpY, boolean isFlip);
}
