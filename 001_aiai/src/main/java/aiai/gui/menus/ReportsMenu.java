/*
 * Builds the Reports menu in three groups: reports on the current game, reports across all games,
 * and search statistics. Each option object decides for itself whether to add an item, and its
 * addToMenu reports whether it did. A group's flag lets a separator follow that group only when it
 * added something. A running flag across all groups decides whether the finished menu is put on
 * the bar at all.
 */
package aiai.gui.menus;

import aiai.gui.menus.optionprovider.ABPostmortem;
import aiai.gui.menus.optionprovider.analysis.CountUniquePositions;
import aiai.gui.menus.optionprovider.analysis.GameAnalysis;
import aiai.gui.menus.optionprovider.analysis.GameAnalysisReport;
import aiai.gui.menus.optionprovider.analysis.GameTrajectory;
import aiai.gui.menus.optionprovider.analysis.MCPlayoutsPerSecondAll;
import aiai.gui.menus.optionprovider.arena.ArenaCompareABLevels;
import aiai.gui.menus.optionprovider.arena.ArenaCompareJotunheimHeights;
import aiai.gui.menus.optionprovider.arena.ArenaCompareMTDfFlags;
import aiai.gui.menus.optionprovider.arena.ArenaCompareSantoriniHeights;
import aiai.gui.menus.optionprovider.game.BGGRankedGamesOption;
import aiai.gui.menus.optionprovider.game.CompareSearchOptions;
import aiai.gui.menus.optionprovider.game.GameReportOption;
import aiai.gui.menus.optionprovider.game.IndexReportsOption;
import aiai.gui.menus.optionprovider.game.KComplexityStatsOption;
import aiai.gui.menus.optionprovider.game.PieceListOption;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

//-----------------------------------------------------------------
/** Reports and statistics on the current game, on all games, and on the AIs.
  * The menu is left off the bar when the user's role sees none of its options.
  */
public class ReportsMenu extends BaseMenu
    {
    public static void createMenu(final JMenuBar parent)
        {
        // The menu is filled before anyone knows whether it will have items, and it reaches the
        // bar only at the end.
        final JMenu menu = new JMenu("Reports");
        menu.setMnemonic(KeyEvent.VK_P);
        menu.getAccessibleContext().setAccessibleDescription("Reports menu; reports and statistics on games and AIs.");

        // Reports on the current game
        boolean hasOptions = new GameReportOption().addToMenu(menu);
        // The non-short-circuit |= is needed so that every option's addToMenu still runs after an
        // earlier one has returned true; with || the remaining options of the group would never be
        // added.
        hasOptions |= new GameAnalysisReport().addToMenu(menu);
        hasOptions |= new GameTrajectory().addToMenu(menu);
        hasOptions |= new GameAnalysis().addToMenu(menu);
        hasOptions |= new PieceListOption().addToMenu(menu);
        // The first group's result is saved here because hasOptions is reused for the next group.
        boolean anyOptions = hasOptions;

        // If none of the five current-game options is shown, no separator is added, so the menu
        // does not start with one.
        if (hasOptions)
            menu.addSeparator();

        // Reports across all games
        hasOptions = new IndexReportsOption().addToMenu(menu);
        hasOptions |= new BGGRankedGamesOption().addToMenu(menu);
        hasOptions |= new KComplexityStatsOption().addToMenu(menu);
        hasOptions |= new CountUniquePositions().addToMenu(menu);
        hasOptions |= new MCPlayoutsPerSecondAll().addToMenu(menu);
        anyOptions |= hasOptions;

        // The third group gets no separator after it.
        if (hasOptions)
            menu.addSeparator();

        // Search statistics
        hasOptions = new ABPostmortem().addToMenu(menu);
        hasOptions |= new CompareSearchOptions().addToMenu(menu);
        hasOptions |= new ArenaCompareABLevels().addToMenu(menu);
        hasOptions |= new ArenaCompareMTDfFlags().addToMenu(menu);
        hasOptions |= new ArenaCompareSantoriniHeights().addToMenu(menu);
        hasOptions |= new ArenaCompareJotunheimHeights().addToMenu(menu);
        anyOptions |= hasOptions;

        // For example, if every option of all three groups returns false, nothing is added to the
        // bar.
        if (anyOptions)
            parent.add(menu);
        }
    }
