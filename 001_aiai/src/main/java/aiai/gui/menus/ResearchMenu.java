/*
 * Builds a developer-only Research menu of experiments and attaches it to the menu bar, or adds
 * nothing when developer access is not granted. Options are added in six groups: search and timing
 * tests, two sets of ranking experiments for particular games, a parallel test, move and selection
 * checks, and glyph image generation. Each group's addToMenu results are OR-ed into a flag that is
 * reset for every group. A separator follows a group only when that flag is true.
 */
package aiai.gui.menus;

import aiai.gui.menus.optionprovider.Jotunheim.JotunheimOneVsManyRankings;
import aiai.gui.menus.optionprovider.Jotunheim.JotunheimPowerRankings;
import aiai.gui.menus.optionprovider.Jotunheim.JotunheimPowerRankingsSubset;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.menus.optionprovider.Santorini.CheckVariableTimeLimits;
import aiai.gui.menus.optionprovider.Santorini.SantoriniOneVsManyRankings;
import aiai.gui.menus.optionprovider.Santorini.SantoriniPowerRankings;
import aiai.gui.menus.optionprovider.Santorini.SantoriniPowerRankingsSubset;
import aiai.gui.menus.optionprovider.Santorini.SantoriniWeakAIRankings;
import aiai.gui.menus.optionprovider.analysis.CheckDoubleMoveoption;
import aiai.gui.menus.optionprovider.arena.TestOpenings;
import aiai.gui.menus.optionprovider.game.CompareSelection;
import aiai.gui.menus.optionprovider.game.GenerateGlyphImageOption;
import aiai.gui.menus.optionprovider.research.EloTest;
import aiai.gui.menus.optionprovider.research.ParallelTestOption;
import aiai.gui.menus.optionprovider.research.UctVsBanditOption;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class ResearchMenu extends BaseMenu
    {
    public static void createMenu(final JMenuBar parent)
        {
        if (!OptionAccessType.ANY_DEV.isAccessible())
            return;

        // This menu is held in resMenu rather than menu, and every call below must pass resMenu
        // for its item to land here.
        final JMenu resMenu = new JMenu("Research");
        resMenu.setMnemonic(KeyEvent.VK_R);
        resMenu.getAccessibleContext().setAccessibleDescription("Research menu; experiments which probably make no sense to anyone other than Robin.");
        parent.add(resMenu);

        // Seeding the flag with the first call's result is equivalent to starting from false and
        // OR-ing.
        boolean hasOptions = (new UctVsBanditOption().addToMenu(resMenu));
        hasOptions |= (new CheckVariableTimeLimits().addToMenu(resMenu));
        hasOptions |= (new TestOpenings().addToMenu(resMenu));
        hasOptions |= (new EloTest().addToMenu(resMenu));

        if (hasOptions)
            resMenu.addSeparator();

        hasOptions = false;
        hasOptions |= (new SantoriniPowerRankings().addToMenu(resMenu));
        hasOptions |= (new SantoriniPowerRankingsSubset().addToMenu(resMenu));
        hasOptions |= (new SantoriniOneVsManyRankings().addToMenu(resMenu));
        hasOptions |= (new SantoriniWeakAIRankings().addToMenu(resMenu));

        if (hasOptions)
            resMenu.addSeparator();

        hasOptions = false;
        hasOptions |= (new JotunheimPowerRankings().addToMenu(resMenu));
        hasOptions |= (new JotunheimPowerRankingsSubset().addToMenu(resMenu));
        hasOptions |= (new JotunheimOneVsManyRankings().addToMenu(resMenu));

        if (hasOptions)
            resMenu.addSeparator();

        // Even a one-option group uses the flag, so no separator appears when that single option
        // is not added.
        hasOptions = false;
        hasOptions |= (new ParallelTestOption().addToMenu(resMenu));

        if (hasOptions)
            resMenu.addSeparator();

        hasOptions = false;
        hasOptions |= (new CheckDoubleMoveoption().addToMenu(resMenu));
        hasOptions |= (new CompareSelection().addToMenu(resMenu));

        if (hasOptions)
            resMenu.addSeparator();

        // The final group has no separator after it because nothing follows in the menu.
        hasOptions = false;
        hasOptions |= (new GenerateGlyphImageOption().addToMenu(resMenu));
        }
    }
