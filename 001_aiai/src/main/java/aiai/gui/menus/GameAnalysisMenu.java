/*
 * Builds a developer-only menu of game-wide analysis tools and attaches it to the given menu bar.
 * Option objects are created and asked to add themselves to the menu one group at a time. Each
 * addToMenu result is OR-ed into a flag, and a separator follows a group only when that flag is
 * true, so a group that adds nothing leaves no empty divider. Most entries are
 * SingleGameReportOption instances that name a report class by its simple name and give the label
 * to show.
 */
package aiai.gui.menus;

import aiai.analysis.statistics.report.ActionInstanceAnalysis;
import aiai.analysis.statistics.report.ActionsPerTurnInfo;
import aiai.analysis.statistics.report.BiasInfo;
import aiai.analysis.statistics.report.ChessLineSolver;
import aiai.analysis.statistics.report.DoublingUCTStrength;
import aiai.analysis.statistics.report.DoublingUCTStrength2;
import aiai.analysis.statistics.report.GeekInfo;
import aiai.analysis.statistics.report.HeuristicsInfo;
import aiai.analysis.statistics.report.HistoricGamesAnalysis;
import aiai.analysis.statistics.report.InferredInfo;
import aiai.analysis.statistics.report.KolmogorovComplexityInfo;
import aiai.analysis.statistics.report.MirrorInfo;
import aiai.analysis.statistics.report.OpeningsInfo;
import aiai.analysis.statistics.report.OwnerCountInfo;
import aiai.analysis.statistics.report.Performance;
import aiai.analysis.statistics.report.PlayoutComplexityInfo;
import aiai.analysis.statistics.report.PuzzleInfo;
import aiai.analysis.statistics.report.QualityInfo;
import aiai.analysis.statistics.report.SSCAnalysis;
import aiai.analysis.statistics.report.ShortestGameInfo;
import aiai.analysis.statistics.report.SwapMap;
import aiai.analysis.statistics.report.TemperatureInfo;
import aiai.analysis.statistics.report.UCTOutcomeChainsSingle;
import aiai.analysis.statistics.report.UCTSkillChains;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.menus.optionprovider.analysis.BrowseOpeningsOption;
import aiai.gui.menus.optionprovider.analysis.GameOwnerCounts;
import aiai.gui.menus.optionprovider.analysis.MCPlayoutsPerSecondCurrent;
import aiai.gui.menus.optionprovider.game.BranchingFullSmartSolved;
import aiai.gui.menus.optionprovider.game.ComplexityStatsOption;
import aiai.gui.menus.optionprovider.game.GamePerformanceTestOption;
import aiai.gui.menus.optionprovider.game.SingleGameReportOption;
import aiai.gui.menus.optionprovider.game.TemperatureStats;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class GameAnalysisMenu extends BaseMenu
    {
    public static void  createMenu(final JMenuBar parent)
        {
        // Returns before anything is created when developer access is not granted, so for other
        // users the menu is absent from the bar rather than disabled or hidden.
        if (!OptionAccessType.ANY_DEV.isAccessible())
            return;

        // The menu is added to the bar before it is filled; the items added below go into the same
        // JMenu object, so they still appear under it.
        final JMenu menu = new JMenu("Analysis(Game)");
        // The mnemonic lets the menu be opened from the keyboard with the platform's menu modifier
        // plus Y.
        menu.setMnemonic(KeyEvent.VK_Y);
        menu.getAccessibleContext().setAccessibleDescription("Analysis menu for current game but not current position.");
        parent.add(menu);

        // This first group holds a single option, so that option's result alone decides whether a
        // separator follows it.
        boolean hasOptions = (new BrowseOpeningsOption().addToMenu(menu));
        if (hasOptions)
            menu.addSeparator();

        // Clearing the flag before each group makes every separator depend only on that group's
        // own options. Carrying it over would put a separator after an empty group whenever an
        // earlier group had added items.
        hasOptions = false;
        // The non-short-circuit |= runs every addToMenu call even after one has returned true.
        // With || the remaining options in the group would never be offered to the menu.
        hasOptions |= (new GameOwnerCounts().addToMenu(menu));
        hasOptions |= (new GamePerformanceTestOption().addToMenu(menu));
        hasOptions |= (new ComplexityStatsOption().addToMenu(menu));
        hasOptions |= (new BranchingFullSmartSolved().addToMenu(menu));
        hasOptions |= (new TemperatureStats().addToMenu(menu));

        if (hasOptions)
            menu.addSeparator();

        hasOptions = false;
        hasOptions |= (new MCPlayoutsPerSecondCurrent().addToMenu(menu));

        if (hasOptions)
            menu.addSeparator();

        hasOptions = false;
        // Each report is passed by its simple name, so GeekInfo.class gives "GeekInfo". The string
        // therefore stays in step with the class if the class is renamed. The second argument is
        // the label shown in the menu.
        hasOptions |= (new SingleGameReportOption(GeekInfo.class.getSimpleName(), "BGG Info...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(InferredInfo.class.getSimpleName(), "Miscellaneous Info...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(KolmogorovComplexityInfo.class.getSimpleName(), "Kolmogorov Complexity...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(PlayoutComplexityInfo.class.getSimpleName(), "Playout Complexity...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(UCTSkillChains.class.getSimpleName(), "UCT Skill Levels...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(BiasInfo.class.getSimpleName(), "Bias...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(MirrorInfo.class.getSimpleName(), "Mirror tests...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(HistoricGamesAnalysis.class.getSimpleName(), "Historic Game Analysis...").addToMenu(menu));

        // No separator comes between these entries and the reports above; they share one flag and
        // form one continuous block of report entries.
        hasOptions |= (new SingleGameReportOption(OwnerCountInfo.class.getSimpleName(), "Owner Counts...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(TemperatureInfo.class.getSimpleName(), "Temperature...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(ActionsPerTurnInfo.class.getSimpleName(), "Actions/Turn...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(ActionInstanceAnalysis.class.getSimpleName(), "Action Type...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(ShortestGameInfo.class.getSimpleName(), "Shortest Game Search...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(OpeningsInfo.class.getSimpleName(), "Openings Analysis...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(SwapMap.class.getSimpleName(), "Swap Map...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(PuzzleInfo.class.getSimpleName(), "Puzzles...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(Performance.class.getSimpleName(), "Performance...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(HeuristicsInfo.class.getSimpleName(), "Heuristics...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(SSCAnalysis.class.getSimpleName(), "State Space Complexity Estimate...").addToMenu(menu));

        // Reached once, after all the report entries from both blocks, so a single separator
        // follows the whole list if any report was added.
        if (hasOptions)
            menu.addSeparator();

        hasOptions = false;
        // In this final group the flag is still accumulated, but no separator is appended after it
        // because nothing follows it in the menu.
        hasOptions |= (new SingleGameReportOption(UCTOutcomeChainsSingle.class.getSimpleName(), "UCT Outcome chains...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(QualityInfo.class.getSimpleName(), "Quality Info...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(ChessLineSolver.class.getSimpleName(), "ChessLine solver...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(DoublingUCTStrength.class.getSimpleName(), "Doubling UCT Strength...").addToMenu(menu));
        hasOptions |= (new SingleGameReportOption(DoublingUCTStrength2.class.getSimpleName(), "UCT Strength: branching factor * 2^n...").addToMenu(menu));
        }
    }
