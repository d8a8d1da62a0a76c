package gui.game;

import javax.swing.Action;

/**
 * A button action of the game view that enables or disables itself from the state of the game.
 */
public interface Changeable extends Action {

	/** Re-reads the game view's state and sets the enabled state and icon to match. */
	void updateState();
}
