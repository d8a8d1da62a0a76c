package aiai.gui.sidebar;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.gui.RulesPane;
import aiai.gui.menus.optionprovider.ToggleOption;
import aiai.gui.utility.SwingWorkerListener;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

/**
 * The side bar beside the board: the game and player details, plus tabs for the move history,
 * rules, search table, search tree, alpha-beta line and background tasks. Each extra tab is shown
 * while its "Show ..." setting is on (or, for background tasks, while one runs).
 */
public class TabbedSideBar extends JTabbedPane {
	private static final long serialVersionUID = -1342270113094493012L;

	/**
	 * How often the tabs are checked against the settings and the alpha-beta line refreshed.
	 */
	private static final int SYNC_MS = 500;

	private static final class Tab {
		final String title;
		final Component component;
		final BooleanSupplier visible;

		Tab(String title, Component component, BooleanSupplier visible) {
			this.title = title;
			this.component = component;
			this.visible = visible;
		}
	}

	private final List<Tab> tabs = new ArrayList<>();
	private final int sideWidth;
	private final RulesPane rules;
	private final MoveHistoryTable history;
	private final JEditorPane abFeedback;
	private boolean backgroundTasks = false;
	private String lastAbText = null;

	public TabbedSideBar(int w, int h) {
		this.sideWidth = w;
		setPreferredSize(new Dimension(w, h));

		GameInfo gameInfo = new GameInfo(w, h);

		history = new MoveHistoryTable();
		// Each part is registered in Context so that other classes reach it through these keys,
		// not through this bar.
		Context.put(Context.KEY_MOVE_HISTORY_LIST, history);

		rules = new RulesPane("");
		JScrollPane rulesScroller = new JScrollPane(rules);
		Context.put(Context.KEY_RULES_DESCRIPTION, rules);
		Context.put(Context.KEY_RULES_DESCRIPTION_SCROLLER, rulesScroller);

		// At most 30 moves are listed under any node of the search tree.
		MoveAnalysisJTree analysis = new MoveAnalysisJTree(30, w);
		Context.put(Context.KEY_MOVE_ANALYSIS_LIST, analysis);

		MoveAnalysisTreeView treeView = new MoveAnalysisTreeView(w, h / 2);
		Context.put(Context.KEY_SEARCH_VISUALISER, treeView);

		abFeedback = new JEditorPane("text/html", "");
		abFeedback.setEditable(false);
		Context.put(Context.KEY_AB_SEARCH_FEEDBACK, abFeedback);

		FeedbackAggregator aggregator = new FeedbackAggregator();
		Context.put(Context.KEY_BG_PROCESS_PANEL, aggregator);

		// The list order is the tab order; the Game tab is always present and always first.
		tabs.add(new Tab("Game", gameInfo, () -> true));
		tabs.add(new Tab("History", history, ToggleOption.ShowHistory::getValue));
		tabs.add(new Tab("Rules", rulesScroller, ToggleOption.ShowRules::getValue));
		tabs.add(new Tab("Search", analysis, ToggleOption.ShowSearchTable::getValue));
		tabs.add(new Tab("Tree", treeView, ToggleOption.ShowSearchTree::getValue));
		tabs.add(new Tab("\u03b1\u03b2", new JScrollPane(abFeedback), ToggleOption.ShowABFeedback::getValue));
		// This flag is set only through showBackgroundTasks.
		tabs.add(new Tab("Tasks", aggregator, () -> backgroundTasks));

		// The bar is registered before any work that may call gameChanged or showBackgroundTasks,
		// so those calls find it.
		Context.put(Context.KEY_SIDE_PANEL, this);
		updateRules();
		syncTabs();

		// The settings are plain toggles in Context, so they are polled rather than listened to.
		Timer timer = new Timer(SYNC_MS, e -> {
			syncTabs();
			refreshAbFeedback();
		});
		timer.start();
	}

	/**
	 * Called when a new game is loaded: refreshes the rules and history and the shown tabs.
	 */
	public static void gameChanged() {
		TabbedSideBar bar = (TabbedSideBar) Context.get(Context.KEY_SIDE_PANEL);
		if (bar == null) return;
		bar.updateRules();
		bar.history.updateList();
		bar.syncTabs();
	}

	/**
	 * Shows or hides the background tasks tab.
	 */
	static void showBackgroundTasks(boolean show) {
		TabbedSideBar bar = (TabbedSideBar) Context.get(Context.KEY_SIDE_PANEL);
		if (bar == null) return;
		bar.backgroundTasks = show;
		bar.syncTabs();
	}

	private void updateRules() {
		DomainWrapper dw = Context.getDomainWrapper();
		if (dw == null) return;
		try {
			// The HTML width is at least 100: a side width of 120 gives 100, and one of 400 gives
			// 350.
			rules.updateRules(dw.metadataAsHtml(Math.max(100, sideWidth - 50)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the shown tabs match their settings, keeping their order and the selected tab.
	 */
	private void syncTabs() {
		List<Tab> wanted = new ArrayList<>();
		for (Tab tab : tabs) {
			if (tab.visible.getAsBoolean()) wanted.add(tab);
		}
		// Tabs are compared by component identity and order. When nothing changed, nothing is
		// rebuilt, so the timer does not reset the tabs every tick.
		boolean same = wanted.size() == getTabCount();
		for (int i = 0; same && i < wanted.size(); i++) {
			same = getComponentAt(i) == wanted.get(i).component;
		}
		if (same) return;

		// The selection is saved before removeAll. If the selected tab was just hidden,
		// JTabbedPane's own default selection stands.
		Component selected = getSelectedComponent();
		removeAll();
		for (Tab tab : wanted) {
			addTab(tab.title, tab.component);
		}
		if (selected != null && indexOfComponent(selected) >= 0) {
			setSelectedComponent(selected);
		}
		revalidate();
		repaint();
	}

	private void refreshAbFeedback() {
		if (!ToggleOption.ShowABFeedback.getValue()) return;
		String text = SwingWorkerListener.abText;
		// Empty text leaves the pane as it is. Unchanged text is skipped, so the pane is not reset
		// every half second.
		if (text == null || text.isEmpty() || text.equals(lastAbText)) return;
		lastAbText = text;
		abFeedback.setText("<html><body>" + text + "</body></html>");
	}
}
