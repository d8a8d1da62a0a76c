/*
 * Adds a GAME_DEV menu option that opens an opening-tree dialog for the current game. The game's
 * configuration is read first. If "useGuctHashing" is false, a message is shown on the main window
 * and nothing more happens. Otherwise the opening table is fetched from Context, and the dialog is
 * shown only when a table exists.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.dialogue.OpeningTreeDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import search.book.openings.OpeningTable;

public class BrowseOpeningsOption extends CommonOptionProvider
{
    @Override public String displayName()
    {
        return "Browse and generate openings...";
    }
    @Override public char  mnemonic()
    {
        return 'O';
    }
    @Override public OptionAccessType accessLevel()
    {
        return OptionAccessType.GAME_DEV;
    }

    
    @Override public ActionListener toListener()
    {
        return new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                try
                {
                    DomainWrapper dw = Context.getDomainWrapper();
                    // The flag defaults to true, so a configuration without the key counts as
                    // hashing enabled and goes on to the openings lookup.
                    if(!JSONUtilities.findBoolean(dw.domConfig(), "useGuctHashing", true))
                    {
                        JOptionPane.showMessageDialog(
                                (Component)Context.get("mainWindow"), 
                                "Hashing disabled for this game, no openings available.");
                        return;
                    }
                    OpeningTable table = Context.getOpenings();
                    // A null table does nothing at all: no dialog and no message.
                    if(table != null)
                    {
                        JDialog d = new OpeningTreeDialogue(dw, table);
                        d.setVisible(true);
                    }
                }
                catch(Throwable t)
                {
                    // Any Throwable is printed rather than propagated out of the menu action.
                    t.printStackTrace();
                }
            }
        };
    }
}
