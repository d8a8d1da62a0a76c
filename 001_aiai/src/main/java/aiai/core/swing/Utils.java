package aiai.core.swing;

import java.awt.Container;
import java.awt.KeyboardFocusManager;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Small layout helpers for Swing dialogs.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Adds a new panel to parent.
	 *
	 * @param axis a BoxLayout axis, e.g. BoxLayout.LINE_AXIS (2) or BoxLayout.PAGE_AXIS (3).
	 * @return the panel, laid out as a box along axis.
	 */
	public static JPanel addPanel(Container parent, int axis) {
		JPanel panel = new JPanel();
		// A BoxLayout must be given the very container it lays out, so it is made after the panel.
		panel.setLayout(new BoxLayout(panel, axis));
		parent.add(panel);
		return panel;
	}

	/**
	 * @return a row holding the component at its left.
	 */
	public static JComponent leftJustify(JComponent component) {
		Box row = Box.createHorizontalBox();
		row.add(component);
		row.add(Box.createHorizontalGlue());
		return row;
	}

	/**
	 * @return a column holding the component at its top.
	 */
	public static JComponent topJustify(JComponent component) {
		Box column = Box.createVerticalBox();
		column.add(component);
		column.add(Box.createVerticalGlue());
		return column;
	}

	/**
	 * @return true when one of this application's windows is active.
	 */
	public static boolean applicationHasFocus() {
		// Null when no window of this context is active, e.g. while another program has focus.
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() != null;
	}
}
