/*
 * Builds a developer-only menu of analyses aimed at the current position and attaches it to the
 * menu bar. The first group holds the position tools. The second reuses five report classes that
 * are also listed in the game analysis menu, passing true as an extra third argument to
 * SingleGameReportOption. A separator follows the first group only if one of its options reports
 * being added.
 */
package aiai.gui.menus;

import aiai.analysis.statistics.report.ActionInstanceAnalysis;
import aiai.analysis.statistics.report.ActionsPerTurnInfo;
import aiai.analysis.statistics.report.HeuristicsInfo;
import aiai.analysis.statistics.report.OwnerCountInfo;
import aiai.analysis.statistics.report.TemperatureInfo;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.menus.optionprovider.analysis.CurrentPositionOption;
import aiai.gui.menus.optionprovider.analysis.CurrentPositionSolver;
import aiai.gui.menus.optionprovider.analysis.GameOptionCounts;
import aiai.gui.menus.optionprovider.game.SingleGameReportOption;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class PositionAnalysisMenu extends BaseMenu
    {
    public static void  createMenu(final JMenuBar parent)
        {
        // Returns before creating anything when developer access is not granted, so the menu is
        // absent from the bar rather than disabled.
        if (!OptionAccessType.ANY_DEV.isAccessible())
            return;

        final JMenu menu = new JMenu("Analysis(Position)");
        menu.setMnemonic(KeyEvent.VK_Y);
        menu.getAccessibleContext().setAccessibleDescription("Position Analysis menu; functions to nalyse the current position.");
        parent.add(menu);

        // Starting from false and OR-ing every result means any one of the three options being
        // added is enough to produce the separator below.
        boolean hasOptions = false;
        hasOptions |= (new GameOptionCounts().addToMenu(menu));
        hasOptions |= (new CurrentPositionOption().addToMenu(menu));
        hasOptions |= (new CurrentPositionSolver().addToMenu(menu));

        if (hasOptions)
            menu.addSeparator();

        hasOptions = false;
        // Labels match the game analysis entries for the same reports; the trailing true is the
        // only argument that differs between the two menus.
        hasOptions |= (new SingleGameReportOption(ActionInstanceAnalysis.class.getSimpleName(), "Action Type...", true).addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(TemperatureInfo.class.getSimpleName(), "Temperature...", true).addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(OwnerCountInfo.class.getSimpleName(), "Owner Counts...", true).addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(ActionsPerTurnInfo.class.getSimpleName(), "Actions/Turn...", true).addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(HeuristicsInfo.class.getSimpleName(), "Heuristics...", true).addToMenu(menu));
        }
    }
