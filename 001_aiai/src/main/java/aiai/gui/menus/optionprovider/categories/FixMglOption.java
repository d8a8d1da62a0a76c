/*
 * Menu option labelled for categorising and cleaning up mgl files; it opens an MglMetadataEditor
 * dialogue and reports NEVER as its access level. Any exception raised while building or showing
 * the dialogue is printed, not passed on.
 */
package aiai.gui.menus.optionprovider.categories;

import aiai.gui.dialogue.MglMetadataEditor;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FixMglOption extends CommonOptionProvider
    {
    @Override
    public String displayName()
        {
        return "Categorise/Cleanup (*.mgl)...";
        }

    @Override
    public char mnemonic()
        {
        return 0;
        }

    @Override
    public OptionAccessType accessLevel()
        {
        return OptionAccessType.NEVER;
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
                    MglMetadataEditor lister = new MglMetadataEditor();
                    lister.setVisible(true);
                    }
                catch(Exception ex)
                    {
                    ex.printStackTrace();
                    }
                }
            };
        }


    }
