package springutils;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Helpers for laying out components, mainly with SpringLayout.
 */
public final class SpringUtilities {

	private SpringUtilities() {
	}

	/**
	 * @return a row holding the component at its left, so a box layout does not centre it.
	 */
	public static JComponent leftJustify(JComponent component) {
		Box row = Box.createHorizontalBox();
		row.add(component);
		row.add(Box.createHorizontalGlue());
		return row;
	}

	/**
	 * Lays the first rows * cols components of parent, which must use SpringLayout, out in a grid
	 * of equal cells as large as the largest component, filled row by row.
	 *
	 * @param initialX space to the left of the grid
	 * @param initialY space above the grid
	 * @param xPad space between columns
	 * @param yPad space between rows
	 */
	public static void makeGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
		// The cast throws ClassCastException if the parent does not use SpringLayout.
		SpringLayout layout = (SpringLayout) parent.getLayout();
		int count = rows * cols;
		// With no cells there is no bottom right cell to size the parent from, so nothing is
		// changed.
		if (count == 0)
			return;

		// The parent must hold at least rows * cols components, or getComponent throws.
		Spring maxWidth = layout.getConstraints(parent.getComponent(0)).getWidth();
		Spring maxHeight = layout.getConstraints(parent.getComponent(0)).getHeight();
		for (int i = 1; i < count; i++) {
			SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(i));
			// The springs are combined rather than read, so the cells follow later changes in the
			// components' sizes.
			maxWidth = Spring.max(maxWidth, cons.getWidth());
			maxHeight = Spring.max(maxHeight, cons.getHeight());
		}

		SpringLayout.Constraints last = null;
		for (int i = 0; i < count; i++) {
			Component c = parent.getComponent(i);
			SpringLayout.Constraints cons = layout.getConstraints(c);
			cons.setWidth(maxWidth);
			cons.setHeight(maxHeight);
			if (i % cols == 0) {
				// first in its row: at the left edge, below the previous row
				cons.setX(Spring.constant(initialX));
				cons.setY(last == null ? Spring.constant(initialY)
						: Spring.sum(last.getConstraint(SpringLayout.SOUTH), Spring.constant(yPad)));
			} else {
				// last is never null here, since column 0 of each row is placed before the rest of
				// it.
				cons.setX(Spring.sum(last.getConstraint(SpringLayout.EAST), Spring.constant(xPad)));
				cons.setY(last.getY());
			}
			last = cons;
		}

		// The parent's size follows the bottom right cell.
		SpringLayout.Constraints parentCons = layout.getConstraints(parent);
		// The same gaps as between cells are added below and to the right of the last cell.
		parentCons.setConstraint(SpringLayout.SOUTH, Spring.sum(Spring.constant(yPad), last.getConstraint(SpringLayout.SOUTH)));
		parentCons.setConstraint(SpringLayout.EAST, Spring.sum(Spring.constant(xPad), last.getConstraint(SpringLayout.EAST)));
	}
}
