/*
 * Builds the Game menu and later adjusts some of its items when the current game changes.
 * createMenu adds option objects group by group: restart and sizing, information and links,
 * review, and game-specific setups. It places a separator after a group only when one of that
 * group's addToMenu calls returned true. gameChanged looks items up in the shared Context by fixed
 * keys and shows, hides, enables or disables them according to the current domain's configuration.
 * It therefore affects only items that are stored in Context under those keys.
 */
package aiai.gui.menus;

import aiai.Context;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.menus.optionprovider.Jotunheim.JotunheimGameOption;
import aiai.gui.menus.optionprovider.Santorini.SantoriniGameOption;
import aiai.gui.menus.optionprovider.game.AvailableActionsOption;
import aiai.gui.menus.optionprovider.game.NaviaDratpGameOption;
import aiai.gui.menus.optionprovider.game.NaviaDratpRandomGameOption;
import aiai.gui.menus.optionprovider.game.RestartGameOption;
import aiai.gui.menus.optionprovider.game.ReviewGameOption;
import aiai.gui.menus.optionprovider.game.SetBoardSizeOption;
import aiai.gui.menus.optionprovider.game.SetGameParameters;
import aiai.gui.menus.optionprovider.game.ShowGameRulesOption;
import aiai.gui.menus.optionprovider.game.UndoGameOption;
import aiai.gui.menus.optionprovider.game.VisitBggPageOption;
import aiai.gui.menus.optionprovider.game.VisitGameUrlOption;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

//-----------------------------------------------------------------
public class GameMenu extends BaseMenu
    {
    /**
     * Holds the same text as the menu title set in createMenu, but createMenu uses its own
     * literal, so changing one does not change the other.
     */
    public static final String MENU_GAME = "Game";

//-----------------------------------------------------------------
// Notes for new options in menu;
//   * Explicitly create the JMenuItem before the associated Action
//   * Include the menu item in the context so the action can refer to it.
//   * call Action.setEnabled as appropriate to game state.
//-----------------------------------------------------------------
    public static void createMenu(final JMenuBar parent)
        {
        final JMenu menu = new JMenu("Game");
        menu.setMnemonic(KeyEvent.VK_G);
        menu.getAccessibleContext().setAccessibleDescription("Game menu; game-specific parameters.");
        parent.add(menu);

        // The first group is seeded with the first call's result instead of false; this is
        // equivalent, since false OR x is x.
        boolean hasOptions = new RestartGameOption().addToMenu(menu);
        hasOptions |= (new UndoGameOption().addToMenu(menu));
        hasOptions |= (new SetBoardSizeOption().addToMenu(menu));
        hasOptions |= (new SetGameParameters().addToMenu(menu));

        if (hasOptions)
            menu.addSeparator();

        // The flag is reset so this group's separator reflects only its own four options.
        hasOptions = false;
        hasOptions |= (new AvailableActionsOption(Drawer.ActionDisplayOption.NONE).addToMenu(menu));
        hasOptions |= (new ShowGameRulesOption().addToMenu(menu));
        hasOptions |= (new VisitBggPageOption().addToMenu(menu));
        hasOptions |= (new VisitGameUrlOption().addToMenu(menu));

        if (hasOptions)
            menu.addSeparator();

        hasOptions = false;
        hasOptions |= (new ReviewGameOption().addToMenu(menu));

        if (hasOptions)
            menu.addSeparator();

        hasOptions = false;
        // As the last group, its options are added with no trailing separator.
        hasOptions |= (new JotunheimGameOption(2, false).addToMenu(menu));
        hasOptions |= (new SantoriniGameOption(2, false).addToMenu(menu));
        hasOptions |= (new SantoriniGameOption(3, false).addToMenu(menu));
        hasOptions |= (new NaviaDratpGameOption().addToMenu(menu));
        hasOptions |= (new NaviaDratpRandomGameOption().addToMenu(menu));
        }

    //-----------------------------------------------------------------
    public static void gameChanged()
        {
        // The cast assumes that whatever is stored under "bggUrl" is a JMenuItem; any other type
        // would throw ClassCastException. A null lookup simply skips the block.
        JMenuItem item = (JMenuItem)Context.get("bggUrl");
        if (item != null)
            {
            final Object gameDetail = JSONUtilities.valueForKey(Context.getDomainWrapper().domConfig(), "detail");
            // findString falls back to "", so a config with no detail entry or no bgg_url hides
            // the item instead of failing. For example, a detail that has url but no bgg_url hides
            // this item while the next block shows the url item.
            String bggurl = JSONUtilities.findString(gameDetail, "bgg_url", "");
            item.setVisible(!bggurl.isEmpty());
            }

        item = (JMenuItem)Context.get("gameUrl");
        if (item != null)
            {
            final Object gameDetail = JSONUtilities.valueForKey(Context.getDomainWrapper().domConfig(), "detail");
            String url = JSONUtilities.findString(gameDetail, "url", "");
            item.setVisible(!url.isEmpty());
            }

        // The parameters item and the board-size item get opposite settings from isParameterised.
        // A parameterised game shows and enables the parameters item and hides and disables the
        // size item; a non-parameterised game gets the reverse. So at most one of the two is
        // visible.
        item = (JMenuItem)Context.get("menuItemBoardParams");
        if (item != null)
            item.setEnabled(Context.getDomainWrapper().isParameterised());
        if (item != null)
            item.setVisible(Context.getDomainWrapper().isParameterised());

        item = (JMenuItem)Context.get("menuItemBoardSize");
        if (item != null)
            item.setEnabled(!Context.getDomainWrapper().isParameterised());
        if (item != null)
            item.setVisible(!Context.getDomainWrapper().isParameterised());
        }

    }
