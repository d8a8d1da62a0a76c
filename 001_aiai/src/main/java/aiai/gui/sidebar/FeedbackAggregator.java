package aiai.gui.sidebar;

import aiai.Context;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Side bar panel that gathers one progress pane per running background task.
 */
public class FeedbackAggregator extends JPanel {
	private static final long serialVersionUID = 2291684127655329514L;

	public FeedbackAggregator() {
		// The vertical glue added next stays the last child, and panes are inserted before it.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(Box.createVerticalGlue());
		// instance() reads this key, so the most recently built aggregator is the one that gets
		// panes.
		Context.put(Context.KEY_FEEDBACK_AGGREGATOR, this);
	}

	/**
	 * Makes a progress pane for a task and shows it in the side bar, when there is one.
	 */
	public static FeedbackPane getFeedbackPane(String label) {
		// The pane is made and returned on the calling thread, even when no side bar exists; only
		// showing it waits for the event thread.
		final FeedbackPane pane = new FeedbackPane(label);
		onEventThread(() -> {
			FeedbackAggregator aggregator = instance();
			if (aggregator != null) {
				// Above the glue, so panes stack from the top.
				aggregator.add(pane, aggregator.getComponentCount() - 1);
				aggregator.revalidate();
				aggregator.repaint();
				TabbedSideBar.showBackgroundTasks(true);
			}
		});
		return pane;
	}

	/**
	 * Removes a finished task's pane; the side bar tab goes once no task is left.
	 */
	public static void removeFeedbackPane(final FeedbackPane pane) {
		onEventThread(() -> {
			FeedbackAggregator aggregator = instance();
			if (aggregator != null && pane != null) {
				aggregator.remove(pane);
				aggregator.revalidate();
				aggregator.repaint();
				// Only FeedbackPane children count, so the glue does not keep the tab open.
				TabbedSideBar.showBackgroundTasks(aggregator.taskCount() > 0);
			}
		});
	}

	public int taskCount() {
		int count = 0;
		for (Component c : getComponents()) {
			if (c instanceof FeedbackPane) count++;
		}
		return count;
	}

	/**
	 * This is null until an aggregator has been built; both callers skip their work then.
	 */
	private static FeedbackAggregator instance() {
		return (FeedbackAggregator) Context.get(Context.KEY_FEEDBACK_AGGREGATOR);
	}

	private static void onEventThread(Runnable r) {
		// On the event thread the work runs at once. Otherwise it is queued, so an add and a later
		// remove from the same thread run in that order.
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}
}
