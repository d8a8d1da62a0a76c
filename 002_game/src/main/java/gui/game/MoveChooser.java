/*
 * Modal dialog that lists every action of a game domain and previews the board after the
 * highlighted one. Selecting a row applies that action to a copy made with deepCopy and redraws
 * the preview image. Make move stores the row text in selectedMove and Close stores null. Both
 * only hide the dialog, so the caller reads selectedMove once setVisible returns. On random turns,
 * each row also shows its probability.
 */
package gui.game;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.TurnType;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.Environment;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.EnumSet;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Consists of
 * - a list of possible moves
 * - an image showing the position after the selected move, redrawn whenever the selection changes
 * - the Move and Close buttons
 */
public class MoveChooser extends JDialog implements ActionListener, ListSelectionListener
	{
	private static final long serialVersionUID = 7462310788145335233L;

	private static final String MOVE  = "Make move";
	private static final String CLOSE = "Close";

	private final JLabel view;
	private final JList<String> searchBox;

	/**
	 * Holds the chosen row's text, the same string valueChanged passes to DomainUtils.applyAction;
	 * null after Close.
	 */
	String selectedMove;
	private final Domain domain;

	/** Create the dialog. */
	public MoveChooser(ViewOrEditGameDlg parent, Domain domain)
		{
		super(parent,"Move selection",Dialog.ModalityType.APPLICATION_MODAL);
		// Closing from the window frame disposes the dialog without touching selectedMove, so it
		// keeps its earlier value, null at first.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		this.domain = domain;

		//  ===== Top panel =====
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS));
			getContentPane().add(topPanel);

		// 	===== File panel =====
		JPanel filePanel = new JPanel();
			filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.LINE_AXIS));
			topPanel.add(filePanel);

		int numActions = domain.numActions();
		String[] model = new String[numActions];
		for(int i=0; i<numActions; ++i)
			model[i] = getDescription(domain, i);

		searchBox = new JList<>(model);
			searchBox.addListSelectionListener(this);

		filePanel.add(new JScrollPane(searchBox));

		view = new JLabel();
		filePanel.add(view);
		// The first preview shows the position before any move; the setSelectedIndex(0) call below
		// replaces it with the first action's result.
		updateView(domain);

		// Button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
			topPanel.add(buttonPanel);

		JButton move = new JButton(MOVE);
			move.setActionCommand(MOVE);
			move.addActionListener(this);
			buttonPanel.add(move);

		JButton close = new JButton(CLOSE);
			close.setActionCommand(CLOSE);
			close.addActionListener(this);
			buttonPanel.add(close);

		searchBox.setSelectedIndex(0);
		pack();
		setLocationRelativeTo(parent);
		}

	private static String getDescription(Domain domain, int actionIndex)
		{
		if (domain.getTurnType() == TurnType.RANDOM)
			{
			double[] weights = domain.randomActionWeights();
			// Weights become whole percentages by truncation, so a weight of 0.1667 shows as 16%
			// and rows may add up to less than 100.
			return domain.actionDescription(actionIndex) + " ("+((int)(100*weights[actionIndex]))+"%)";
			}

		return domain.actionDescription(actionIndex);
		}

	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			switch (e.getActionCommand())
				{
				// ===== Move =====
				case MOVE:
					selectedMove = searchBox.getSelectedValue();
					break;
				// ===== Close =====
				case CLOSE:
					selectedMove = null;
					break;
				default:
					// Unknown commands return before the dialog is hidden, so it stays open.
					System.out.println("Unexpected message " + e.getActionCommand() + " in AiSelectionDialog/actionPerformed");
					return;
				}
			setVisible(false);
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
		}

	@Override
	public void valueChanged(ListSelectionEvent e)
		{
		// Intermediate events while the selection is still changing are skipped, so the preview is
		// drawn once per settled choice.
		if (e.getValueIsAdjusting())
			return;

		try
			{
			String move = searchBox.getSelectedValue();
			Domain newDom = domain.deepCopy();
			DomainUtils.applyAction(newDom, move);
			updateView(newDom);
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
		}

	private void updateView(Domain newDom)
		{
		Dimension screenSize = Environment.getScaledScreenResolution();
		// The preview is half the scaled screen width and seven tenths of its height; a 1920x1080
		// screen gives 960x756.
		int width = (screenSize.width * 5) / 10;
		int height  = (screenSize.height * 7) / 10;

		// The same flags go to both getDrawer and render, so layout and drawing agree.
		EnumSet<DisplayFlag> flags = DisplayFlag.uncluttered();
		Drawer drawer = newDom.getDrawer(width, height, flags);

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		drawer.render(g2d, newDom, flags, false);
		g2d.dispose();

		view.setIcon(new ImageIcon(image));
		}
	}
