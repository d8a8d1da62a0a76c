/*
 * Menu entry bound to a single file, with its label and path fixed at construction. Choosing it
 * loads that path through the inherited doLoad and then refreshes the view with a status message
 * naming the loaded domain.
 */
package aiai.gui.menus.optionprovider.categories;

import aiai.Context;
import aiai.DisplayController;
import aiai.gui.menus.optionprovider.file.AbstractLoadOption;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class LoadNamedFile extends AbstractLoadOption
    {
    final String fileName;
    private final String displayName;

    public LoadNamedFile(String displayName, String fileName)
        {
        this.fileName = fileName;
        this.displayName = displayName;
        }
    
    @Override
    public String displayName()
        {
        return displayName;
        }

    @Override
    public char mnemonic()
        {
        return 0;
        }

    @Override
    public ActionListener toListener()
        {
        return new ActionListener()
            {

            @Override
            public void actionPerformed(ActionEvent e)
                {
                try
                    {
                    doLoad(fileName);
                    // The name is read from the domain held in Context, so the message names
                    // whatever doLoad installed. If doLoad throws, the refresh is skipped and the
                    // exception is printed.
                    DisplayController.refreshView("Loaded "+Context.getDomainWrapper().domain().name());
                    }
                catch(Exception e1)
                    {
                    e1.printStackTrace();
                    }
                }
            };
        }
    }
