/*
 * Supplies the menu entry that opens a plain message box with the program's version and credits.
 * The overrides give the entry's label, key binding, mnemonic and access level. toListener returns
 * a listener that just calls showAboutDialog, which is public and static so other code can show
 * the same box without a menu action.
 */
package aiai.gui.menus.optionprovider.info;

import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import springutils.GuiGlobals;

public class AboutOption extends CommonOptionProvider
{

	@Override
	public String displayName()
	{
		return "About...";
	}

	@Override
	public KeyStroke accelerator()
	{
		// The F1 key code goes through the inherited osAcceleratorExtended, which builds the
		// KeyStroke for this entry.
		return osAcceleratorExtended(KeyEvent.VK_F1);
	}

	@Override
	public char mnemonic()
	{
		return 'A';
	}

	@Override
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.ALWAYS;
	}

	@Override
	public ActionListener toListener()
	{
		// The event is ignored; every activation shows the same dialog.
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				showAboutDialog();
			}
		};
	}

	public final static void showAboutDialog()
	{
		// showMessageDialog is modal and blocks until dismissed. GuiGlobals supplies the parent it
		// is centred on, and PLAIN_MESSAGE shows no icon. The leading and trailing newlines pad
		// the text.
		JOptionPane
				.showMessageDialog(
						GuiGlobals.getDefaultDialogParent(),
						"\nAi Ai version 4.2.0.0." +
						"\n\nDesign by Alex Morgan and Jordan Blake." +
						"\n\nCode (c) Jordan Blake 2011-2021 and Alex Morgan 2011-2013." +
						"\n\nMGL (Modular Game Library) language designed by Jordan Blake and Alex Morgan." +
						"\n\nGuest programmers: Sam Whitfield (Santorini, Jotunheim), Robin Hale (Gess), Dr. Casey Lund (Chess family)" +
						"\n\nChess and Shogi pieces adapted from lichess fonts under MIT license by Dr. Casey Lund.\n\n",
						"About Ai Ai", JOptionPane.PLAIN_MESSAGE);
	}
}
