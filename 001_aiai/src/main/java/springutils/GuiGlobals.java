package springutils;

import javax.swing.JFrame;

/**
 * Holds the main window, which dialogs use as their parent so that they open over it.
 */
public final class GuiGlobals {

	/**
	 * Volatile, so a window set on one thread is seen by dialogs opened on another.
	 */
	private static volatile JFrame defaultDialogParent;

	private GuiGlobals() {
	}

	/**
	 * @return the main window, or null before one is set (dialogs then centre on the screen).
	 */
	public static JFrame getDefaultDialogParent() {
		return defaultDialogParent;
	}

	public static void setDefaultDialogParent(JFrame parent) {
		defaultDialogParent = parent;
	}
}
