/*
 * Builds a modal dialog that pairs a list of every action of the current domain with a board
 * preview, and hands the picked action back through public fields. The constructor fills the list
 * from the domain wrapper held in Context, and each selection change reloads the preview panel
 * with that action's description. Either button stores the result and hides the dialog, which lets
 * the caller's blocking setVisible(true) return, since the dialog is application modal.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.drawable.Drawer;
import aiai.gui.GameViewPanel;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import springutils.GuiGlobals;

/**
 * Lists the current game's available moves, previews the chosen one on the board with the given
 * score option, and returns it in selectedMove (null when closed).
 */
public class MoveChooser extends JDialog implements ActionListener, ListSelectionListener
	{
	private static final long serialVersionUID = 1L;

	private static final String MOVE  = "Make move";
	private static final String CLOSE = "Close";

	/**
	 * The description text of the chosen action, not its index; stays null after Close or when the
	 * window is closed.
	 */
	public String selectedMove;
	/**
	 * Copied from the check box by either button; closing the window keeps the initial true.
	 */
	public boolean shouldTriggerAI = true;

	private final JList<String> moves;
	private final JCheckBox triggerAI;
	private final GameViewPanel view;
	private final DomainWrapper dw;

	public MoveChooser(Drawer.ActionDisplayOption option)
		{
		super(GuiGlobals.getDefaultDialogParent(), "Available moves", Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		dw = Context.getDomainWrapper();

		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
		getContentPane().add(top);

		JPanel lists = new JPanel();
		lists.setLayout(new BoxLayout(lists, BoxLayout.LINE_AXIS));
		top.add(lists);

		// List index i holds the description of action i, so the list's order follows the domain's
		// action numbering.
		int numActions = dw.domain().numActions();
		String[] model = new String[numActions];
		for (int i = 0; i < numActions; ++i)
			model[i] = dw.domain().actionDescription(i);
		moves = new JList<>(model);
		moves.addListSelectionListener(this);
		lists.add(new JScrollPane(moves));

		view = new GameViewPanel(400, 400, true, option, DomainUtils.displayFlags(dw));
		lists.add(view);

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
		top.add(buttons);
		triggerAI = new JCheckBox("Let the AI answer", true);
		buttons.add(triggerAI);
		JButton move = new JButton(MOVE);
		move.setActionCommand(MOVE);
		move.addActionListener(this);
		buttons.add(move);
		JButton close = new JButton(CLOSE);
		close.setActionCommand(CLOSE);
		close.addActionListener(this);
		buttons.add(close);

		// Selecting the first entry fires valueChanged, so the preview already shows a move when
		// the dialog first appears.
		moves.setSelectedIndex(0);
		pack();
		setLocationRelativeTo(getParent());
		}

	@Override
	public void actionPerformed(ActionEvent e)
		{
		selectedMove = MOVE.equals(e.getActionCommand()) ? moves.getSelectedValue() : null;
		shouldTriggerAI = triggerAI.isSelected();
		setVisible(false);
		}

	@Override
	public void valueChanged(ListSelectionEvent e)
		{
		// Shows the board before the move with the move highlighted, as the option scores it.
		if (!e.getValueIsAdjusting() && moves.getSelectedValue() != null)
			view.loadGame(dw, moves.getSelectedValue());
		}
	}
