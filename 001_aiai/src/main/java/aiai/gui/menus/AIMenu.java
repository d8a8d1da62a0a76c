package aiai.gui.menus;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.gui.PlayerPositionManager;
import aiai.gui.menus.optionprovider.ai.AiSelectionOption;
import aiai.gui.menus.optionprovider.ai.PlayOnceOption;
import aiai.gui.menus.optionprovider.ai.StopThinkingOption;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

//-----------------------------------------------------------------
/** Playing the AI, choosing who plays which side, and (for developers) each player's AI.
  * The menu depends on the number of players, so it is rebuilt whenever the AIs change.
  */
public class AIMenu extends BaseMenu
    {
    /**
     * Null until the menu bar is built; updateAIs does nothing before then.
     */
    private static JMenu menu = null;

    /**
     * Choosing sides while the menu is built (restoring the player position clicks a radio
     * item) asks for another rebuild; it is run once the current one has finished.
     */
    private static boolean building = false;
    private static boolean buildAgain = false;

    public static void createMenu(final JMenuBar parent)
        {
        menu = new JMenu("AI");
        menu.setMnemonic(KeyEvent.VK_A);
        menu.getAccessibleContext().setAccessibleDescription("AI menu; play the AI, choose sides and select the AIs.");
        parent.add(menu);
        updateAIs();
        }

    /**
     * Rebuilds the menu for the current game and actors. Safe to call from any thread, and before
     * the menu exists.
     */
    public static void updateAIs()
        {
        if (menu == null)
            return;
        // The menu is only changed on the event thread; calls from other threads are queued there.
        if (!SwingUtilities.isEventDispatchThread())
            {
            SwingUtilities.invokeLater(AIMenu::updateAIs);
            return;
            }
        // A call made during build only flags another pass, so the menu is never rebuilt inside
        // itself.
        if (building)
            {
            buildAgain = true;
            return;
            }
        building = true;
        try
            {
            do
                {
                // Cleared before every pass, so requests made during a pass cause exactly one more
                // pass.
                buildAgain = false;
                build();
                }
            while (buildAgain);
            }
        finally
            {
            // Reset even if build throws. Otherwise every later call would only set buildAgain and
            // the menu would never be rebuilt again.
            building = false;
            }
        }

    private static void build()
        {
        final DomainWrapper dw = Context.getDomainWrapper();
        // With no game loaded, the menu keeps its current items.
        if (dw == null)
            return;

        menu.removeAll();

        boolean hasOptions = new PlayOnceOption().addToMenu(menu);
        hasOptions |= new StopThinkingOption().addToMenu(menu);

        if (hasOptions)
            menu.addSeparator();

        // Humans only, AI only and one radio item per position, in one shared group.
        PlayerPositionManager.addToMenu(menu);

        // Positions are numbered from 1 to numAgents.
        final int players = dw.domain().numAgents();
        boolean first = true;
        for (int p = 1; p <= players; p++)
            {
            AiSelectionOption option = new AiSelectionOption(p);
            // Only one separator, placed before the first AI selection the role can access. If
            // none is accessible, no separator is added.
            if (first && option.accessLevel().isAccessible())
                {
                menu.addSeparator();
                first = false;
                }
            option.addToMenu(menu);
            }
        }
    }
