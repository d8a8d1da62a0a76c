package aiai.gui.sidebar;

import aiai.Context;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Feedback pane to show search progress.
 * This is handled via property change events.
 * 
 * Properties are names: 
 *   upperBound
 *   current
 *   finish
 *   feelGoodUCT
 *   state
 * 
 * 
 *
 */

public class FeedbackPane extends JPanel implements PropertyChangeListener  {

	private static final long serialVersionUID = 6165765697191576841L;

	final JProgressBar progressBar;
	final JLabel feelGood;

	public FeedbackPane(String label) {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(BorderFactory.createTitledBorder(label));

		// Create the progress bar and add it to the frame.
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		add(progressBar);

		// Create the feel good text
		feelGood = new JLabel("Progress for " + label);
		add(feelGood);
		
		// Registered under its label, so two panes with the same label replace each other.
		Context.put(label, this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		switch (event.getPropertyName()) {
		case "upperBound":
			// The new value must be an Integer, otherwise the cast throws.
			progressBar.setMaximum((int)event.getNewValue());
			break;
		case "current":
			progressBar.setValue((int)event.getNewValue());
			break;
		case "finish":
			this.feelGood.setText((String)event.getNewValue());
			// Resetting to 0 leaves the bar ready for the next search.
			progressBar.setValue(0);
			break;
		case "feelGoodUCT":
			this.feelGood.setText((String)event.getNewValue());
			break;
		// Known but ignored, so it is not reported as unexpected.
		case "state":
			// nothing do do here
			break;
		default:
			System.out.println("Unexpected message " + event.getPropertyName() + ", value " + event.getNewValue());
		}
	}
}
