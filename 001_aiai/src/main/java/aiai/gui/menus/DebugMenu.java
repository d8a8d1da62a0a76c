/*
 * Builds the developer Debug menu from four groups of option objects, adding each one through
 * addToMenu and using its boolean result. Each group's results are OR-ed into hasOptions, which
 * decides whether a separator follows that group. They are also OR-ed into anyOptions, which
 * decides whether the menu joins the bar at all. The menu is filled completely before it is
 * attached, so the final decision can rest on every group.
 */
package aiai.gui.menus;

import aiai.gui.menus.optionprovider.Jotunheim.JotunheimExceptionsTest;
import aiai.gui.menus.optionprovider.Jotunheim.JotunheimExceptionsTest2;
import aiai.gui.menus.optionprovider.Jotunheim.JotunheimHashDetection;
import aiai.gui.menus.optionprovider.Santorini.SantoriniExceptionsTest;
import aiai.gui.menus.optionprovider.Santorini.SantoriniExceptionsTest2;
import aiai.gui.menus.optionprovider.Santorini.SantoriniHashDetection;
import aiai.gui.menus.optionprovider.analysis.ABExplorerOption;
import aiai.gui.menus.optionprovider.analysis.DifferenceEngine;
import aiai.gui.menus.optionprovider.analysis.HashVisualiser;
import aiai.gui.menus.optionprovider.game.ApplyHistoryOption;
import aiai.gui.menus.optionprovider.game.GameIntegrityTestOption;
import aiai.gui.menus.optionprovider.game.GlobalIntegrityTestOption;
import aiai.gui.menus.optionprovider.game.GlobalMglCleanupTestOption;
import aiai.gui.menus.optionprovider.game.GlobalPerformanceTestOption;
import aiai.gui.menus.optionprovider.game.GlobalReflectionTestOption;
import aiai.gui.menus.optionprovider.game.HashTestOption;
import aiai.gui.menus.optionprovider.info.DebugInfoOption;
import aiai.gui.menus.optionprovider.info.GameInternalsByReflection;
import aiai.gui.menus.optionprovider.info.SystemInfoOption;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

//-----------------------------------------------------------------
/** Integrity tests, debugging tools and system information for developers.
  * The menu is left off the bar when the user's role sees none of its options.
  */
public class DebugMenu extends BaseMenu
    {
    public static void createMenu(final JMenuBar parent)
        {
        final JMenu menu = new JMenu("Debug");
        menu.setMnemonic(KeyEvent.VK_D);
        menu.getAccessibleContext().setAccessibleDescription("Debug menu; integrity tests and debugging tools.");

        // Integrity tests
        boolean hasOptions = new GameIntegrityTestOption().addToMenu(menu);
        // The |= operator is used rather than ||, so every option's addToMenu still runs after one
        // returns true; with || the later options would be skipped and never added.
        hasOptions |= new GlobalIntegrityTestOption().addToMenu(menu);
        hasOptions |= new GlobalReflectionTestOption().addToMenu(menu);
        // The same option class is added twice, once with false and once with true, giving two
        // separate entries.
        hasOptions |= new GlobalPerformanceTestOption(false).addToMenu(menu);
        hasOptions |= new GlobalPerformanceTestOption(true).addToMenu(menu);
        hasOptions |= new GlobalMglCleanupTestOption().addToMenu(menu);
        hasOptions |= new HashTestOption().addToMenu(menu);
        // Saved before hasOptions is reused for the next group, so the first group still counts
        // toward showing the menu.
        boolean anyOptions = hasOptions;

        if (hasOptions)
            menu.addSeparator();

        // Debugging the current game and its searches
        hasOptions = new ABExplorerOption().addToMenu(menu);
        hasOptions |= new HashVisualiser(false).addToMenu(menu);
        hasOptions |= new HashVisualiser(true).addToMenu(menu);
        hasOptions |= new ApplyHistoryOption(false).addToMenu(menu);
        hasOptions |= new ApplyHistoryOption(true).addToMenu(menu);
        hasOptions |= new DifferenceEngine().addToMenu(menu);
        anyOptions |= hasOptions;

        if (hasOptions)
            menu.addSeparator();

        // Game-specific error and hash collision hunts
        hasOptions = new SantoriniExceptionsTest().addToMenu(menu);
        hasOptions |= new SantoriniExceptionsTest2().addToMenu(menu);
        hasOptions |= new SantoriniHashDetection().addToMenu(menu);
        hasOptions |= new JotunheimExceptionsTest().addToMenu(menu);
        hasOptions |= new JotunheimExceptionsTest2().addToMenu(menu);
        hasOptions |= new JotunheimHashDetection().addToMenu(menu);
        anyOptions |= hasOptions;

        if (hasOptions)
            menu.addSeparator();

        // Information
        hasOptions = new GameInternalsByReflection().addToMenu(menu);
        hasOptions |= new DebugInfoOption().addToMenu(menu);
        hasOptions |= new SystemInfoOption().addToMenu(menu);
        anyOptions |= hasOptions;

        // When every option returned false, nothing is added and the bar has no Debug entry; the
        // built menu object is then simply dropped.
        if (anyOptions)
            parent.add(menu);
        }
    }
