/*
 * Adds a menu option at the AI_DEV access level that opens a dialog for exploring alpha-beta
 * search on the game currently held in Context.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.gui.dialogue.ABExplorer;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class ABExplorerOption extends CommonOptionProvider
{
    @Override public String displayName()
    {
        return "Debug AB Search...";
    }
    @Override public char  mnemonic()
    {
        return 0;
    }
    @Override public OptionAccessType accessLevel()
    {
        return OptionAccessType.AI_DEV;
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
                    JDialog d = new ABExplorer(dw);
                    d.setVisible(true);
                }
                catch(Throwable t)
                {
                    // Any failure, including an Error, is only printed to standard error. No
                    // exception reaches the Swing event thread from this listener.
                    t.printStackTrace();
                }
            }
        };
    }
}
