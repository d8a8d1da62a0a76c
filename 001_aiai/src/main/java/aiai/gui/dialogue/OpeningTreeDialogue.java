/*
 * Shows an opening book as a browsable tree inside a modal dialog. Each node stores the move
 * history from the initial state, and that history is replayed to rebuild its position. Nodes are
 * filled lazily the first time they are selected: the children are the interesting book entries
 * for each legal action, sorted by lower bound. When no such entry exists, the stored games at
 * that position are listed as terminal leaves instead. The toolbar starts background workers that
 * grow the book until the shared analysisOn flag is cleared, rebuilding the root's children on the
 * event thread after every pass. Imports are merged into the open table and the result is written
 * to the domain's openings file.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.analysis.SearchUtils;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.icons.main.GlyphImages;
import aiai.core.swing.StandardDialogs;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.GameViewPanel;
import aiai.gui.utility.ControlUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.book.openings.OpeningTable;
import search.hash.GameEntry;
import search.hash.OpeningEntry;

/**
 * Browser and controls for managing the opening lists. this doesn't do anything
 * fancy: it just lists alternative moves and expected outcomes from a given
 * position, allows them to be expanded, and supplies mechanisms for importing
 * new openings.
 */
public class OpeningTreeDialogue extends JDialog implements TreeSelectionListener, ActionListener {
	/**
	 * Font for the text drawn onto every bar icon, which is rendered as a trimmed image rather
	 * than drawn as a string.
	 */
	private static final Font BAR_FONT = new Font("Arial", Font.PLAIN, 10);
	private static final long serialVersionUID = -3536170717624783731L;
	/**
	 * Action command strings attached to the toolbar buttons; actionPerformed switches on these
	 * exact values.
	 */
	private static final String ANALYSE = "Expand";
	private static final String STOP = "Stop";
	private static final String CLOSE = "Close";
	private static final String IMPORT = "Import";
	private static final String RECALC = "Recalculate";
	private final JTree tree;
	private final GameViewPanel view;
	private final DomainWrapper dw;
	private final OpeningTable openingTable;
	/**
	 * Pixel size of every node icon (100 by 16, set in the constructor); barWidth times two also
	 * sets the split divider and the tree pane's minimum width.
	 */
	private final int barWidth, barHeight;
	/**
	 * Volatile because worker threads read it once per pass while the event thread writes it from
	 * buttons and the window listener; clearing it lets each worker finish its current pass and
	 * exit.
	 */
	private volatile boolean analysisOn;
	/**
	 * Root with an empty history; its children are thrown away and rebuilt after each analysis
	 * pass, recalculation and import.
	 */
	private OurTreeNode jtreeRoot;
	private JLabel feedback;

	/** simple node that keeps track of its history in the game. */
	public static class OurTreeNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = -4475020917676799655L;
		/**
		 * Mutable so that the root's bar can be redrawn when analysis finishes.
		 */
		public ImageIcon myIcon;
		/**
		 * Action indices from the initial state, replayed through DomainUtils.newFromHistory to
		 * rebuild this node's position.
		 */
		public final int[] myHistory;

		public OurTreeNode(final int[] history, final String label, final ImageIcon icon) {
			super(label);
			myIcon = icon;
			myHistory = history;
		}
	}

	/** custom renderer for the node */
	static class MyRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(final JTree mytree, final Object value, final boolean sel,
				final boolean exp, final boolean leaf, final int row, final boolean hasFocus) {
			// Every tree value is cast to OurTreeNode, so the model must hold only those nodes;
			// setting all three icons makes the node's own bar appear whether it is a leaf, open
			// or closed.
			final OurTreeNode node = (OurTreeNode) value;
			setOpenIcon(node.myIcon);
			setClosedIcon(node.myIcon);
			setLeafIcon(node.myIcon);

			super.getTreeCellRendererComponent(mytree, value, sel, exp, leaf, row, hasFocus);
			return this;
		}
	}

	/** 
	 * ctor 
	 * @param dw Our domain, used to keep track of the actual domain we're working with
	 * @param table The table loaded with the material we're browsing
	 */
	public OpeningTreeDialogue(final DomainWrapper dw, final OpeningTable table) {
		// Modal to the frame registered in Context under "mainWindow", which blocks input to the
		// rest of the application while the dialog is open.
		super((Frame) Context.get("mainWindow"), "Opening Database Browser", Dialog.ModalityType.APPLICATION_MODAL);
		this.dw = dw;
		openingTable = table;
		barWidth = 100;
		barHeight = 16;
		this.setSize(600, 480);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		final Domain initialState = dw.initialState();
		// The entry may be null when the start position is not in the book; renderNodeBar then
		// draws the "???" placeholder.
		final OpeningEntry entry = table.viewEntry(initialState.hash());

		// set up the JTree
		jtreeRoot = new OurTreeNode(new int[0], "Start", renderNodeBar(entry, initialState.getOwner(), initialState));
		tree = new JTree(jtreeRoot);
		tree.setCellRenderer(new MyRenderer());
		tree.setVisibleRowCount(10);
		tree.addTreeSelectionListener(this);

		// set up a split panel with the tree on one side,
		// and a game viewer on the other
		final JScrollPane pane = new JScrollPane(tree);
		view = new GameViewPanel(false, true, Drawer.ActionDisplayOption.NONE);
		final JSplitPane topPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pane, view);
		topPanel.setOneTouchExpandable(true);
		topPanel.setDividerLocation(barWidth * 2);
		final Dimension minimumSize = new Dimension(barWidth * 2, 50);
		pane.setMinimumSize(minimumSize);
		getContentPane().add(topPanel, BorderLayout.CENTER);

		// buttons for specific tasks
		final JButton analyse = ControlUtilities.makeNavigationButton(GlyphImages.THINK, ANALYSE, "Analyse", "Analyse",
				this);
		final JButton stop = ControlUtilities.makeNavigationButton(GlyphImages.STOP, STOP, "Analyse", "Analyse", this);
		final JButton imprt = ControlUtilities.makeNavigationButton(GlyphImages.OPEN, IMPORT, IMPORT, IMPORT, this);
		final JButton close = ControlUtilities.makeNavigationButton(GlyphImages.CLOSE, CLOSE, "Analyse", "Analyse",
				this);

		feedback = new JLabel("");

		final JToolBar toolBar = new JToolBar("Still draggable");
		toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
		toolBar.setFloatable(false);
		toolBar.add(analyse);
		toolBar.add(stop);
		toolBar.add(imprt);
		toolBar.add(Box.createHorizontalGlue());
		toolBar.add(feedback);
		toolBar.add(Box.createHorizontalGlue());
		toolBar.add(close);
		this.getContentPane().add(toolBar, BorderLayout.PAGE_END);

		// work out how many winning moves we've got etc
		expandNode(jtreeRoot);
		pack();
		this.setLocationRelativeTo((Frame) Context.get("mainWindow"));
		// Closing the window by either route clears the flag, so running workers stop after their
		// current pass.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				analysisOn = false;
			}

			@Override
			public void windowClosed(final WindowEvent e) {
				analysisOn = false;
			}
		});
	}

	/**
	 * create a node for a position. This may return null if the position isn't
	 * in our database or isn't interesting.
	 * 
	 * @param history
	 *            The move record
	 * @param hash
	 *            The hash
	 * @return the new node, or null
	 */
	private MutableTreeNode createPositionNode(final int[] history, final long hash) {
		// Rebuilds the parent position, then recovers which action leads to the given child hash
		// by XORing it with the parent hash, the inverse of how expandNode builds child hashes; a
		// negative index means no action matches.
		final Domain dom = DomainUtils.newFromHistory(dw.initialState(), history);
		final int n = DomainUtils.childFromRelativeHash(dom, hash ^ dom.hash());
		if (n < 0) {
			return null;
		}
		final String move = dom.actionDescription(n);
		final String owner = dom.getOwnerName();
		// The copy keeps the mover's view for the bar colours, while dom, once the action is
		// applied, supplies the terminal check and text for the child.
		final Domain parent = dom.deepCopy();
		dom.applyNthAction(n);
		final OpeningEntry entry = openingTable.viewEntry(hash);

		if (entry != null && entry.isInteresting()) {
			// The mean is truncated to a whole percent; for example, a mean of 0.634 gives "63%:
			// <move> by <owner>, N games".
			final String description = (int) (100.0 * entry.mean()) + "%: " + move + " by " + owner + ", "
					+ entry.resultCount() + " games";
			// The child history is the parent history plus the recovered action, e.g. [3,1] with
			// n=4 gives [3,1,4]; copying leaves the parent's array unchanged.
			final int[] newHist = Arrays.copyOf(history, history.length + 1);
			newHist[newHist.length - 1] = n;

			return new OurTreeNode(newHist, description, renderNodeBar(entry, parent.getOwner(), dom));
		}
		return null;
	}

	/** make a terminal node for the opening db - the game is over, so the node is a leaf */
	private MutableTreeNode createTerminalNode(final int[] history, final int[] results) {
		// The node's history is the game's full move record, so selecting it shows the final
		// position, and expandNode stops there because the position is terminal.
		final Domain dom = DomainUtils.newFromHistory(dw.initialState(), history);
		final String description = dom.stateDescription();
		return new OurTreeNode(history, description, renderTerminal(results));
	}

	/** make an ImageIcon from the terminal state */
	private ImageIcon renderTerminal(final int[] results) {
		final Image img = new BufferedImage(barWidth, barHeight, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = (Graphics2D) img.getGraphics();
		g.setFont(BAR_FONT);

		g.setColor(Colours.SILVER.getColour());
		g.fillRect(0, 0, barWidth, barHeight);

		g.setColor(Colours.GOLD.getColour());
		final StringBuilder sb = new StringBuilder();

		// Index 0 is skipped; each player from 1 up reads -1 as Loss, 0 as Draw and any other
		// value as Win, joined by " - ", so {x,1,-1} renders as "Win - Loss".
		for (int who = 1; who < results.length; who++) {
			if (who > 1) {
				sb.append(" - ");
			}
			sb.append(results[who] == -1 ? "Loss" : results[who] == 0 ? "Draw" : "Win");
		}

		final BufferedImage fontimg = ImageProcessing
				.trim(FontUtilities.createTextImage(sb.toString(), g.getFont(), Colours.GOLD.getColour()));
		// The trimmed text is placed 4 pixels from the left and centred vertically in the bar.
		g.drawImage(fontimg, 4, ((barHeight - fontimg.getHeight()) / 2), null);

		// A white outer rectangle, then dark and light grey rectangles offset by one pixel, give
		// the bar a bevelled edge; the same frame appears on every bar.
		g.setColor(Color.WHITE);
		g.drawRect(0, 0, barWidth - 1, barHeight - 1);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(1, 1, barWidth - 1, barHeight - 1);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(1, 1, barWidth - 2, barHeight - 2);

		return new ImageIcon(img);
	}

	// fill a node's contents with the appropriate children
	private void expandNode(final OurTreeNode node) {
		// nodes that already have children are already expanded
		if (node.getChildCount() > 0) {
			return;
		}
		final Domain dom = DomainUtils.newFromHistory(dw.initialState(), node.myHistory);

		// Terminal positions have no actions to list, so they stay leaves.
		if (dom.isTerminal()) {
			return;
		}

		final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

		// work out the possible actions from this position
		final OpeningEntry[] entries = new OpeningEntry[dom.numActions()];

		for (int n = 0; n < entries.length; n++) {
			// Each child's hash is the position hash XOR the action's relative hash; viewEntry
			// yields null for positions not in the book.
			entries[n] = openingTable.viewEntry(dom.hash() ^ dom.relativeActionHash(n));
		}

		// sort them by descending score
		Arrays.sort(entries, (a, b) -> {
			final double lbA = (a == null) ? -1 : a.lowerBound();
			final double lbB = (b == null) ? -1 : b.lowerBound();
			return (int) Math.signum(lbB - lbA);
		});

		// add non-null, interesting entries.
		for (final OpeningEntry child : entries) {
			if (child != null && child.isInteresting()) {
				// Sorting lost the action indices, so createPositionNode recovers each one from
				// the child's hash.
				final MutableTreeNode childNode = createPositionNode(node.myHistory, child.getHash());
				model.insertNodeInto(childNode, node, node.getChildCount());
				model.nodeChanged(childNode);
			}
		}

		// in the special case where we have no children, load specific games from the database
		if (node.getChildCount() == 0) {
			final GameEntry[] ges = openingTable.games(dom.hash());
			if (ges != null) {
				for (final GameEntry ge : ges) {
					final MutableTreeNode childNode = createTerminalNode(ge.moveRecords, ge.scores);
					model.insertNodeInto(childNode, node, node.getChildCount());
					model.nodeChanged(childNode);
				}
			}
		}

		// Notifies the tree of the structural change so the new children are displayed.
		model.reload(node);
	}

	/** render from a node bar */
	private ImageIcon renderNodeBar(final OpeningEntry entry, final int owner, final Domain dom) {
		// Two-player games colour the third segment as the opponent; any other player count uses
		// one neutral segment for everyone else.
		if (dom.numAgents() == 2) {
			return p2RenderNodeBar(entry, owner, dom);
		} else {
			return multiPlayerRenderNodeBar(entry, owner, dom);
		}
	}

	/** Render node icon when the game is 2 player. */
	private ImageIcon p2RenderNodeBar(final OpeningEntry entry, final int owner, final Domain dom) {
		if (entry == null) {
			return p2RenderNullBar();
		}
		final Image img = new BufferedImage(barWidth, barHeight, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = (Graphics2D) img.getGraphics();
		g.setFont(BAR_FONT);

		// Segment widths use integer division and the last segment takes the remainder, so the
		// three fill exactly barWidth; with width 100, 5 wins, 2 draws and 10 results this gives
		// 50, 20 and 30.
		final int sum = entry.resultCount();
		final int p1pct = barWidth * entry.wins() / sum;
		final int drawPct = barWidth * entry.draws() / sum;
		final int otherPct = barWidth - p1pct - drawPct;

		// XOR with 3 swaps players 1 and 2 (1^3=2, 2^3=1).
		final int enemy = owner ^ 3;

		g.setColor(Colours.inferPlayerColour(owner, dom.getPlayerName(owner)).getColour());
		g.fillRect(0, 0, p1pct, barHeight);
		g.setColor(Colours.SILVER.getColour());
		g.fillRect(p1pct, 0, drawPct, barHeight);
		g.setColor(Colours.inferPlayerColour(enemy, dom.getPlayerName(enemy)).getColour());
		g.fillRect(p1pct + drawPct, 0, otherPct, barHeight);

		g.setColor(Colours.GOLD.getColour());
		// Terminal positions show their state description; otherwise the text is "+wins =draws
		// -losses", with the draw part left out when zero, e.g. "+5 -3".
		final String s = dom.isTerminal() ? dom.stateDescription()
				: ("+" + entry.wins() + ((entry.draws() > 0) ? (" =" + entry.draws()) : "") + " -" + entry.losses());

		final BufferedImage fontimg = ImageProcessing
				.trim(FontUtilities.createTextImage(s, g.getFont(), Colours.GOLD.getColour()));
		g.drawImage(fontimg, 4, ((barHeight - fontimg.getHeight()) / 2), null);

		g.setColor(Color.WHITE);
		g.drawRect(0, 0, barWidth - 1, barHeight - 1);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(1, 1, barWidth - 1, barHeight - 1);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(1, 1, barWidth - 2, barHeight - 2);

		return new ImageIcon(img);
	}

	/** render for null opening */
	private ImageIcon p2RenderNullBar() {
		// Placeholder bar with "???" for positions that have no book entry; the multi-player
		// renderer reuses it too.
		final Image img = new BufferedImage(barWidth, barHeight, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = (Graphics2D) img.getGraphics();
		g.setFont(BAR_FONT);

		g.setColor(Colours.SILVER.getColour());
		g.fillRect(0, 0, barWidth, barHeight);
		g.setColor(Colours.GOLD.getColour());
		final String s = "???";

		final BufferedImage fontimg = ImageProcessing
				.trim(FontUtilities.createTextImage("???", g.getFont(), Colours.GOLD.getColour()));
		g.drawImage(fontimg, 4, ((barHeight - fontimg.getHeight()) / 2), null);

		g.setColor(Color.WHITE);
		g.drawRect(0, 0, barWidth - 1, barHeight - 1);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(1, 1, barWidth - 1, barHeight - 1);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(1, 1, barWidth - 2, barHeight - 2);

		return new ImageIcon(img);
	}

	/** render node bar */
	private ImageIcon multiPlayerRenderNodeBar(final OpeningEntry entry, final int owner, final Domain dom) {
		if (entry == null) {
			return p2RenderNullBar();
		}
		final Image img = new BufferedImage(barWidth, barHeight, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = (Graphics2D) img.getGraphics();
		g.setFont(BAR_FONT);

		final int sum = entry.resultCount();
		final int p1pct = barWidth * entry.wins() / sum;
		final int drawPct = barWidth * entry.draws() / sum;
		final int otherPct = barWidth - p1pct - drawPct;

		// Only the mover gets a player colour here; the remaining share is drawn in graphite
		// below.
		g.setColor(Colours.inferPlayerColour(owner, dom.getPlayerName(owner)).getColour());
		g.fillRect(0, 0, p1pct, barHeight);
		g.setColor(Colours.SILVER.getColour());
		g.fillRect(p1pct, 0, drawPct, barHeight);
		g.setColor(Colours.GRAPHITE.getColour());
		g.fillRect(p1pct + drawPct, 0, otherPct, barHeight);

		g.setColor(Colours.GOLD.getColour());
		final String s = dom.isTerminal() ? dom.stateDescription()
				: ("+" + entry.wins() + ((entry.draws() > 0) ? (" =" + entry.draws()) : "") + " -" + entry.losses());

		final BufferedImage fontimg = ImageProcessing
				.trim(FontUtilities.createTextImage(s, g.getFont(), Colours.GOLD.getColour()));
		g.drawImage(fontimg, 4, ((barHeight - fontimg.getHeight()) / 2), null);

		g.setColor(Color.WHITE);
		g.drawRect(0, 0, barWidth - 1, barHeight - 1);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(1, 1, barWidth - 1, barHeight - 1);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(1, 1, barWidth - 2, barHeight - 2);

		return new ImageIcon(img);
	}

	/** listen to clicks on the JTree */
	@Override
	public void valueChanged(final TreeSelectionEvent e) {
		try {
			// Selecting a node fills it on first use and loads its history into the game viewer.
			final OurTreeNode node = (OurTreeNode) tree.getLastSelectedPathComponent();

			if (node != null) {
				expandNode(node);
				if (view != null) {
					view.loadGame(dw, node.myHistory);
				}
			}
		} catch (final Exception ex) {
			// Exceptions are printed and swallowed, so one bad node does not stop later selections
			// from being handled.
			ex.printStackTrace();
		}
	}

	/** listen to buttons */
	@Override
	public void actionPerformed(final ActionEvent event) {
		try {
			switch (event.getActionCommand()) {
			case ANALYSE:
				// The flag must be set before startAnalysis, because the workers' loops test it on
				// entry.
				analysisOn = true;
				startAnalysis();
				return;
			case STOP:
				analysisOn = false;
				// Stop only clears the flag; each worker ends after its current expandOnce pass.
				feedback.setText("Stopping at end of current game...");
				return;
			case CLOSE:
				analysisOn = false;
				setVisible(false);
				return;
			case RECALC:
				analysisOn = false;
				// The recalculation runs on the calling thread, and the tree rebuild is queued on
				// the event thread after it.
				openingTable.recalculate(dw.initialState());

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						feedback.setText("Openings successfully imported");
						jtreeRoot.removeAllChildren();
						expandNode(jtreeRoot);
					}
				});
				return;
			case IMPORT:
				analysisOn = false;
				final String fileName = StandardDialogs.persistentSelectFile("importOption", true, "Open Library",
						"openings");
				// A null file name means the file chooser was cancelled, so nothing is imported.
				if (fileName == null) {
					return;
				}
				final OpeningTable imported = new OpeningTable(dw, fileName);
				// Merges the imported table into the open one, then on a later event-thread turn
				// rebuilds the tree and writes the merged table to the domain's openings file.
				openingTable.merge(dw, imported);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						feedback.setText("Openings successfully imported");
						jtreeRoot.removeAllChildren();
						expandNode(jtreeRoot);
						try {
							openingTable.exportEntries(dw.getOpeningsFile().toString());
						} catch (final IOException xp) {
							xp.printStackTrace();
						}
					}
				});
				return;
			default:
				System.out.println(
						"Unexpected message " + event.getActionCommand() + " in OpeningTreeDialog/actionPerformed");
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/** this code will adapt the number of threads to the number available */
	private void startAnalysis() throws Exception {
		// work out what search config we want.
		final Map<String, Object> conf = new HashMap<>();
		// Uses the domain's recommended search, or else AlphaBeta for heuristic domains and GUCT
		// otherwise; its defaults go in first, the domain's config overrides them, and the four
		// fixed keys below override both.
		String searchClass = dw.recommendSearch();

		if ((searchClass == null) || searchClass.isEmpty()) {
			searchClass = dw.domain().isHeuristic() ? AlphaBeta.class.getCanonicalName()
					: GUCT.class.getCanonicalName();
		}
		System.out.println("recommended: " + searchClass);
		conf.putAll(SearchUtils.getInstance(searchClass, -1, -1, null).defaults());

		final Object searchConfig = dw.searchConfig();
		if ((searchConfig != null) && (searchConfig instanceof Map)) {
			conf.putAll((Map<String, Object>) searchConfig);
		}
		// Uses half the processors minus one, e.g. 3 threads on 8 processors.
		conf.put("numThreads", (Runtime.getRuntime().availableProcessors() / 2) - 1);
		conf.put("explore", Math.sqrt(2.0));
		conf.put("mode", 1);
		conf.put("minDepth", 5);

		// The editor works on conf itself, and the chosen values are read back from conf once
		// setVisible returns.
		final GenericMglEditorDialog dlg = new GenericMglEditorDialog("Search Parameters", conf);
		dlg.setVisible(true);
		if (dlg.isCancelled) {
			return;
		}
		// Each lookup falls back to the given default when the key is missing from conf.
		final int threadCount = JSONUtilities.findInt(conf, "numThreads", 1);
		final int mode = JSONUtilities.findInt(conf, "mode", 0);
		final int minDepth = JSONUtilities.findInt(conf, "minDepth", 1);
		final double exp = JSONUtilities.findDouble(conf, "explore", Math.sqrt(2));

		final AtomicInteger count = new AtomicInteger(0);
		// Counts the workers still running; done decrements it so that only the last worker to
		// finish saves the table.
		final AtomicInteger active = new AtomicInteger(threadCount);

		feedback.setText("Processing...");
		final String finalSearchClass = searchClass;

		for (int th = 0; th < threadCount; th++) {
			final SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
				@Override
				public Boolean doInBackground() {
					try {
						// create a strong and weak search. The strong search uses the configured time
						// (one second by default), the weak search a quarter of it.
						final Search strong = SearchUtils.getInstance(finalSearchClass, -1, 0.1, conf);
						strong.init(conf);
						final Map<String, Object> weakConf = new HashMap<>(conf);
						final double searchTime = JSONUtilities.findDouble(conf, "maxSearchSecs", 1d);
						weakConf.put("maxSearchSecs", searchTime / 4);
						final Search weak = SearchUtils.getInstance(finalSearchClass, -1, 0.1, weakConf);
						weak.init(weakConf);

						// The volatile flag is checked before each pass, so Stop or closing the
						// window ends the loop after the pass in progress.
						while (analysisOn) {
							System.out.println("#" + count + ": ");

							openingTable.expandOnce(mode, dw, weak, strong, exp, minDepth);

							System.out.println();
							// Swing state is only changed on the event thread; the counter is
							// bumped there, so it counts completed passes across all workers.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									feedback.setText("Processing. Added " + count.incrementAndGet() + " games...");

									jtreeRoot.removeAllChildren();
									expandNode(jtreeRoot);
								}
							});
						}
					} catch (final Exception e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				@Override
				public void done() {
					try {
						// done runs on the event thread; only the last worker redraws the root
						// bar, exports the table and reports the total, while every worker
						// rebuilds the tree below.
						if (active.decrementAndGet() == 0) {
							final Domain initialState = dw.initialState();
							final OpeningEntry entry = openingTable.viewEntry(initialState.hash());
							jtreeRoot.myIcon = renderNodeBar(entry, initialState.getOwner(), initialState);
							openingTable.exportEntries(dw.getOpeningsFile().toString());
							feedback.setText("Added " + count + " games");
						}
					} catch (final IOException e) {
						e.printStackTrace();
					}
					jtreeRoot.removeAllChildren();
					expandNode(jtreeRoot);
				}
			};

			worker.execute();
		}
	}
}
