package aiai.core.swing;

import javax.swing.JToggleButton;

/**
 * An on/off switch: a toggle button showing one label when selected and another when not.
 */
public class JSwitchBox extends JToggleButton {

	private static final long serialVersionUID = 1L;

	private final String onText;
	private final String offText;

	public JSwitchBox(String onText, String offText) {
		super(offText);
		this.onText = onText;
		this.offText = offText;
		// The button starts unselected with offText, and each selection change swaps the label.
		addItemListener(e -> setText(isSelected() ? this.onText : this.offText));
	}
}
