package aiai.gui.sidebar;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.gui.menus.optionprovider.ToggleOption;
import aiai.gui.utility.ScoreClassification;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import search.node.DisplayNode;

/**
 * The last search's tree as a JTree: the root's moves best first, each opening onto the replies
 * the search looked at. Deeper levels are filled in when a node is first expanded.
 */
public class MoveAnalysisJTree extends JPanel implements TreeWillExpandListener {
	private static final long serialVersionUID = -3150683081405693716L;

	/**
	 * Shown under a node that has children not yet filled in.
	 */
	private static final String PENDING = "...";

	/**
	 * A search node with the position it is played from, so its move can be described.
	 */
	private static final class Entry {
		final DisplayNode node;
		/**
		 * This is the position before node's move; siblings share one Domain object. Expansion
		 * works on a copy, so this object is not changed.
		 */
		final Domain from;
		final String label;

		Entry(DisplayNode node, Domain from) {
			this.node = node;
			this.from = from;
			// The label is worked out once, from the position as it is now.
			this.label = describe(node, from);
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private final int maxEntries;
	private final DefaultTreeModel model;
	private final JTree tree;

	/**
	 * @param maxEntries most moves listed under any one node
	 * @param width      preferred width in pixels
	 */
	public MoveAnalysisJTree(int maxEntries, int width) {
		// At least one move is always listed; a maxEntries of 0 or less counts as 1.
		this.maxEntries = Math.max(1, maxEntries);
		setLayout(new BorderLayout());
		model = new DefaultTreeModel(new DefaultMutableTreeNode("No search yet"));
		tree = new JTree(model);
		tree.addTreeWillExpandListener(this);
		JScrollPane scroller = new JScrollPane(tree);
		// The scroller is square, but never less than 200 pixels high: a width of 150 gives
		// 150x200.
		scroller.setPreferredSize(new Dimension(width, Math.max(200, width)));
		add(scroller, BorderLayout.CENTER);
	}

	/**
	 * Updates the side bar's tree when "Show Search Table" is on; a null root clears it.
	 */
	public static void updateIfEnabled(Domain searchContext, DisplayNode root, DisplayNode[] sorted) {
		MoveAnalysisJTree view = (MoveAnalysisJTree) Context.get(Context.KEY_MOVE_ANALYSIS_LIST);
		if (view == null) return;
		// A null root or context clears the tree even with the setting off. Otherwise, with the
		// setting off, the last tree stays.
		if (root == null || searchContext == null) {
			view.clear();
		} else if (ToggleOption.ShowSearchTable.getValue()) {
			view.updateTable(searchContext, root, sorted);
		}
	}

	public void clear() {
		model.setRoot(new DefaultMutableTreeNode("No search yet"));
	}

	/**
	 * Shows the search tree under root; the moves are listed in the order of sorted when given,
	 * otherwise in the root's own order.
	 */
	public void updateTable(Domain searchContext, DisplayNode root, DisplayNode[] sorted) {
		if (root == null || searchContext == null) {
			clear();
			return;
		}
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(
				"Search of " + searchContext.name() + " (" + root.visits() + " visits)");
		// When sorted is given, it replaces the root's own children as the first level.
		addChildren(top, searchContext, sorted != null ? sorted : root.children());
		model.setRoot(top);
		// Row 0 is the root, so expanding it shows the first level of moves.
		tree.expandRow(0);
	}

	private void addChildren(DefaultMutableTreeNode parent, Domain from, DisplayNode[] children) {
		if (children == null) return;
		int count = 0;
		for (DisplayNode child : children) {
			// Null children are skipped and do not count against maxEntries.
			if (child == null) continue;
			// Listing stops after maxEntries non-null moves: with 30, the 31st is dropped along
			// with all moves after it.
			if (count++ >= maxEntries) break;
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Entry(child, from));
			if (hasChildren(child)) {
				// The placeholder gives the node an expand handle; treeWillExpand replaces it with
				// the real replies.
				node.add(new DefaultMutableTreeNode(PENDING));
			}
			parent.add(node);
		}
	}

	private static boolean hasChildren(DisplayNode node) {
		DisplayNode[] children = node.children();
		if (children == null) return false;
		for (DisplayNode c : children) {
			// Only non-null children count, matching addChildren. A node whose children are all
			// null gets no expand handle.
			if (c != null) return true;
		}
		return false;
	}

	private static String describe(DisplayNode node, Domain from) {
		try {
			String move = from.actionDescription(node.n());
			return node.description(from, move) + " (" + ScoreClassification.classify(node.meanValue()).description + ")";
		} catch (Exception e) {
			// A node that no longer matches its position is still listed.
			return "#" + node.n() + ": " + node.valueDescription();
		}
	}

	/**
	 * Fills in a node's replies, played from the position after its move, on first expansion.
	 */
	@Override
	public void treeWillExpand(TreeExpansionEvent event) {
		Object last = event.getPath().getLastPathComponent();
		if (!(last instanceof DefaultMutableTreeNode)) return;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) last;
		// Only a move node whose single child is the placeholder is filled in. Nodes already
		// filled, and nodes kept across a collapse, are left alone.
		if (!(node.getUserObject() instanceof Entry) || node.getChildCount() != 1) return;
		DefaultMutableTreeNode only = (DefaultMutableTreeNode) node.getChildAt(0);
		if (!PENDING.equals(only.getUserObject())) return;

		Entry entry = (Entry) node.getUserObject();
		// The placeholder goes first. If filling fails, the node is left with no children.
		node.removeAllChildren();
		try {
			// The copy keeps the shared parent position unchanged; the replies listed below use
			// the copy as their position.
			Domain after = entry.from.deepCopy();
			after.applyNthAction(entry.node.n());
			addChildren(node, after, entry.node.children());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The nodes were changed directly, not through the model, so the model must be told or the
		// tree keeps showing the placeholder.
		model.nodeStructureChanged(node);
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event) {
		// Collapsing keeps the children already filled in.
	}
}
