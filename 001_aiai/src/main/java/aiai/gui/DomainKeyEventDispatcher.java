package aiai.gui;

import aiai.Context;
import aiai.gui.utility.Listeners;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Keyboard shortcuts for the board in the main window: Escape stops a thinking AI and ends the
 * win animation, Left undoes a move and Right redoes one. Keys meant for text fields, the side
 * bar, dialogs and open menus are left alone.
 */
public class DomainKeyEventDispatcher implements KeyEventDispatcher {

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Only plain presses are handled. Releases and modified keys such as Ctrl+Left go on to
		// normal dispatch, which returning false allows.
		if (e.getID() != KeyEvent.KEY_PRESSED || e.getModifiersEx() != 0) return false;
		Window main = (Window) Context.get("mainWindow");
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Keys in dialogs or other windows, or before the main window is stored, are left alone.
		if (main == null || kfm.getActiveWindow() != main) return false;
		Component owner = kfm.getFocusOwner();
		// Text fields need the arrow keys for the caret.
		if (owner instanceof JTextComponent) return false;
		// The side bar's tables and trees use the arrow keys themselves.
		Component side = (Component) Context.get(Context.KEY_SIDE_PANEL);
		if (owner != null && side != null && SwingUtilities.isDescendingFrom(owner, side)) return false;
		// An open menu uses the arrows and Escape itself.
		if (MenuSelectionManager.defaultManager().getSelectedPath().length > 0) return false;

		ActionEvent action = new ActionEvent(main, ActionEvent.ACTION_PERFORMED, KeyEvent.getKeyText(e.getKeyCode()));
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ESCAPE:
			DomainView dv = (DomainView) Context.get("domainView");
			// Set before stopping, so Escape ends the win animation even when no AI is thinking.
			if (dv != null) dv.isInterrupted = true;
			Listeners.stopThinking().actionPerformed(action);
			// Returning true consumes the key, so the focused component never sees it.
			return true;
		case KeyEvent.VK_LEFT:
			Listeners.undo().actionPerformed(action);
			return true;
		case KeyEvent.VK_RIGHT:
			Listeners.redo().actionPerformed(action);
			return true;
		default:
			return false;
		}
	}
}
