/*
 * Adds a menu entry that opens a move chooser in one of several display modes. The chosen mode
 * sets the label, shortcut, mnemonic and access level. The listener refuses to act while the AI is
 * busy or the game is over. Otherwise it applies the selected move either through the notifier, so
 * the AI can reply, or directly, followed by a refresh and an end-of-game check.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.graphics.drawable.Drawer;
import aiai.gui.actor.ActorManager;
import aiai.gui.dialogue.MoveChooser;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.DomainNotifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import springutils.GuiGlobals;

public class AvailableActionsOption extends CommonOptionProvider 
{
	/**
	 * Sets both what the chooser dialog shows and how this entry appears in the menu.
	 */
	final Drawer.ActionDisplayOption option;
	
	public AvailableActionsOption(Drawer.ActionDisplayOption option)
	{
		this.option = option;
	}
		
	public String displayName() 
	{
		switch(option)
		{
		case HEURISTIC_DELTA: return "Move Heuristic Value Changes...";
		case HEURISTIC_ABSOLUTE: return "Move Heuristic Values...";
		case PRIORITY: return "Priority/Ordered Moves...";
		default: return "Available Moves...";
		}
	}
	
	/**
	 * Only the plain move list (the default branch) gets the M shortcut, so the three heuristic
	 * and priority variants do not compete for it.
	 */
	public KeyStroke accelerator()
	{
		switch(option)
		{
		case HEURISTIC_DELTA: return null;
		case HEURISTIC_ABSOLUTE: return null;
		case PRIORITY: return null;
		default: return CommonOptionProvider.osAccelerator('M');
		}
	}
	
	public char mnemonic()
	{
		switch(option)
		{
		case HEURISTIC_DELTA: return 0;
		case HEURISTIC_ABSOLUTE: return 0;
		case PRIORITY: return 0;
		default: return 'M';
		}
	}
	
	/**
	 * NONE is open to every user; every other display mode needs some developer access.
	 */
	public OptionAccessType accessLevel()
	{
		switch(option)
		{
		case NONE: return OptionAccessType.ALWAYS;
		default: return OptionAccessType.ANY_DEV;
		}
	}
	
	public ActionListener toListener()
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The busy check comes first so that no move is applied while the AI is still
					// searching.
					if (ActorManager.isBusy())
					{
						JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
						return;
					}
					
					if (Context.getDomainWrapper().isTerminal())
					{
						JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Game is over. No moves available.", "No moves", JOptionPane.WARNING_MESSAGE);
						return;
					}
					
					MoveChooser dialog = new MoveChooser(option);
					dialog.setVisible(true);
					// A null selection means the chooser was closed without picking a move, and
					// then nothing changes.
					if (dialog.selectedMove != null)
					{
						 if (dialog.shouldTriggerAI)
						 {
							 // Apply the move via the notifier so the AI can take its turn
							 DomainNotifier.applyAction(dialog.selectedMove, null);
						 }
						 else
						 {
							 // Apply the move directly without triggering the AI
							Context.getDomainWrapper().applyAction(dialog.selectedMove);
							DisplayController.refreshView(null);
							DisplayController.enableDisableControls();
							// Only the direct path checks for the end of the game here; the
							// notifier path leaves that to its own handling.
							if (Context.getDomainWrapper().isTerminal())
								DisplayController.markGameEnd();
						 }
					}
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		};
	}
}
