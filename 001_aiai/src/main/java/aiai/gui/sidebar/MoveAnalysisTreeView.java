package aiai.gui.sidebar;

import aiai.Context;
import aiai.analysis.treeview.TreeViews;
import aiai.core.domain.Domain;
import aiai.gui.LargeTreeViewer;
import aiai.gui.actor.ActorManager;
import aiai.gui.menus.optionprovider.ToggleOption;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import search.Search;

/**
 * Side bar picture of the last search tree, drawn when "Show Search Tree" is on. The picture is a
 * child label, so clearing the panel's children clears it.
 */
public class MoveAnalysisTreeView extends JPanel {
	private static final long serialVersionUID = 5213347693802215127L;
	private static final int MIN_SIZE = 100;

	private final int width;
	private final int height;
	private Search lastSearch = null;
	private Domain lastDomain = null;

	/**
	 * A click opens the last tree drawn in a large viewer, unless an AI is thinking.
	 */
	public MoveAnalysisTreeView(int width, int height) {
		super(new BorderLayout());
		this.width = width;
		this.height = height;
		setToolTipText("Click to open the search tree in a larger window");
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click does nothing before any tree is drawn, when the last draw gave no
				// picture, or while an AI is busy.
				if (lastSearch == null || getComponentCount() == 0 || ActorManager.isBusy()) return;
				LargeTreeViewer viewer = new LargeTreeViewer(lastSearch, lastSearch.rootNode(), lastDomain);
				viewer.setVisible(true);
			}
		});
	}

	/**
	 * Draws the tree of search, searched from domain, in place of the previous picture.
	 */
	@SuppressWarnings("unchecked")
	public void setRoot(Search search, Domain domain) {
		// With the setting off, or with no search, the previous picture and lastSearch stay as
		// they were.
		if (search == null || domain == null || !ToggleOption.ShowSearchTree.getValue()) return;
		// Before layout, getWidth() is 0 and the width given to the constructor is used. Either
		// way the size is at least 100: a width of 80 becomes 100.
		int w = Math.max(MIN_SIZE, getWidth() > 0 ? getWidth() : width);
		int h = Math.max(MIN_SIZE, getHeight() > 0 ? getHeight() : height);
		try {
			BufferedImage img = TreeViews.draw(search, domain, w, h, null,
					(Map<String, Object>) Context.get(Context.KEY_SEARCH_VISUALISER_SETTINGS));
			// The old picture is removed only after drawing succeeded, so a failing draw keeps it.
			// A null image leaves the panel empty.
			removeAll();
			lastSearch = search;
			lastDomain = domain;
			if (img != null) {
				add(new JLabel(new ImageIcon(img)), BorderLayout.CENTER);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		revalidate();
		repaint();
	}
}
