/*
 * Builds the Help/Info menu in three groups: about and site links, keyboard mnemonic and
 * accelerator listings, and reference and generation tools. Unlike the analysis menus it has no
 * access check, so it is added for every user. A separator follows a group only when one of its
 * options reported being added.
 */
package aiai.gui.menus;

import aiai.gui.menus.optionprovider.info.AboutOption;
import aiai.gui.menus.optionprovider.info.Accelerators;
import aiai.gui.menus.optionprovider.info.GameList;
import aiai.gui.menus.optionprovider.info.GenerateChessGlyphs;
import aiai.gui.menus.optionprovider.info.Mnemonics;
import aiai.gui.menus.optionprovider.info.VisitSiteOption;
import aiai.gui.menus.optionprovider.mgl.ClassDescriptionOption;
import aiai.gui.menus.optionprovider.mgl.DocumentedDefinitionsOption;
import aiai.gui.menus.optionprovider.mgl.JavadocOption;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

//-----------------------------------------------------------------
public class HelpMenu extends BaseMenu
    {
    public static void  createMenu(final JMenuBar parent)
        {
        final JMenu menu = new JMenu("Help/Info");
        menu.setMnemonic(KeyEvent.VK_H);
        menu.getAccessibleContext().setAccessibleDescription("Help menu; displays information about the application, etc.");
        parent.add(menu);

        boolean hasOptions = (new AboutOption().addToMenu(menu));
        hasOptions |= (new VisitSiteOption().addToMenu(menu));

        if (hasOptions)
            menu.addSeparator();

        // The flag is cleared so this separator depends only on these two options and not on the
        // first group.
        hasOptions = false;
        hasOptions |= (new Mnemonics().addToMenu(menu));
        hasOptions |= (new Accelerators().addToMenu(menu));

        if (hasOptions)
            menu.addSeparator();

        // The last group gets no separator after it, since it ends the menu.
        hasOptions = false;
        hasOptions |= (new ClassDescriptionOption().addToMenu(menu));
        hasOptions |= (new JavadocOption().addToMenu(menu));
        hasOptions |= (new DocumentedDefinitionsOption().addToMenu(menu));
        hasOptions |= (new GameList().addToMenu(menu));
        hasOptions |= (new GenerateChessGlyphs().addToMenu(menu));
        }

    }
