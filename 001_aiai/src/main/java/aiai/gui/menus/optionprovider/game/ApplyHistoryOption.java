/*
 * Adds a menu entry that replays a comma-separated list of actions on the current domain. The list
 * can be read as either move indices or move strings, fixed by the constructor flag. After the
 * loop the view is refreshed and the controls are re-enabled, even if a step failed partway
 * through.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.swing.StandardDialogs;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Apply a list of moves in the game history
 *
 */
public class ApplyHistoryOption extends CommonOptionProvider
{
	/**
	 * Named values for the constructor argument: BY_MOVE is true and BY_INDEX is false.
	 */
	public static final boolean BY_MOVE = true, BY_INDEX = !BY_MOVE;
	final boolean useMoveIndices;
	
	
	public ApplyHistoryOption(boolean useMoveIndices)
	{
		this.useMoveIndices = useMoveIndices;
	}
	
	public String displayName() 
	{
		return "Apply history" + (useMoveIndices ? " from indices" : " from moves");
	}
	
	public char mnemonic()
	{
		return 0;
	}
	
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.ANY_DEV;
	}
	
	public ActionListener toListener()
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					String list = StandardDialogs.promptForString(null, "Enter comma separated list of " + (useMoveIndices ? "indices" : "moves"), "");
					
					// A null result (prompt dismissed) or an empty entry does nothing, and in that
					// case there is no refresh either.
					if (list == null || list.isEmpty())
						return;
					
					// For example "3, 7" splits into "3" and " 7". The index branch trims each
					// part, but move strings are passed to applyAction untrimmed.
					String [] moves = list.split(",");
					
					if (useMoveIndices)
					{
						for (String n : moves)
						{
							int moveIdx = Integer.parseInt(n.trim());
							// A part that is not a number throws and stops the loop, so the
							// actions before it stay applied.
							Context.getDomainWrapper().applyAction(moveIdx);
						}
					}
					else
					{
						for (String mv : moves)
						{
							Context.getDomainWrapper().applyAction(mv);
						}						
					}
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
				
				// Reached after success or a caught exception, so the display shows whatever
				// partial history was applied.
				DisplayController.refreshView(null);
				DisplayController.enableDisableControls();

			}			
		};
	}
}
