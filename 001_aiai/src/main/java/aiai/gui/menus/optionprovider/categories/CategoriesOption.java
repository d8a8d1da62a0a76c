/*
 * Base class for menu options that open a category listing and load the file the user chooses.
 * Subclasses supply only the category name. The label, and the listener that builds a
 * CategoryViewDialogue for that category, reads the chosen path back and switches the display to
 * it, are shared.
 */
package aiai.gui.menus.optionprovider.categories;

import aiai.Context;
import aiai.DisplayController;
import aiai.gui.DomainView;
import aiai.gui.dialogue.CategoryViewDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Common super-class for options that list the games in a category
 * and load the one the user picks.
 */

public abstract class CategoriesOption extends CommonOptionProvider
    {
    @Override
    public String displayName()
        {
        return myCategory()+" games...";
        }

    @Override
    public char mnemonic()
        {
        return 0;
        }

    protected abstract String myCategory();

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
                    CategoryViewDialogue lister = new CategoryViewDialogue(
                            myCategory()
                            );
                    // A category with no files leaves the dialogue empty; it is then not shown.
                    if (lister.getContentPane().getComponentCount() > 0)
                        lister.setVisible(true);
                    // Read after setVisible returns. It is null when nothing was picked or the
                    // dialogue was never shown, and in that case the display is left unchanged.
                    String selection = lister.fileToLaunch;
                    if(selection!=null)
                        {
                        // Loads the selection as the new domain, then forces the view held in
                        // Context under "domainView" to redraw before the rest of the display is
                        // refreshed.
                        DisplayController.setDomainWrapper(selection,-1);
                        DomainView dv = (DomainView) Context.get("domainView");
                        dv.forceRedraw();
                        DisplayController.refreshView(null);
                        }
                    }
                catch(Exception ex)
                    {
                    ex.printStackTrace();
                    }
                }
            };
        }
    }
