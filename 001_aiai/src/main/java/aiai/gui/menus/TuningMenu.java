/*
 * Builds the Tuning menu on the given menu bar, but only when the ANY_DEV access type reports
 * itself accessible. Each option provider decides for itself whether it appears: addToMenu returns
 * false when its access level or listener rules it out, and true once it has added an item. Those
 * results are OR-ed per group, so a separator follows only a group that produced at least one
 * item.
 */
package aiai.gui.menus;

import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.menus.optionprovider.ProvideABDepthSpeed;
import aiai.gui.menus.optionprovider.arena.AiVsAiOption;
import aiai.gui.menus.optionprovider.arena.ArenaCompareABFlagsAll;
import aiai.gui.menus.optionprovider.arena.ArenaCompareImplementations2;
import aiai.gui.menus.optionprovider.arena.Externals;
import aiai.gui.menus.optionprovider.arena.GraphAiComparisonOption;
import aiai.gui.menus.optionprovider.arena.GraphAiComparisonOption2;
import aiai.gui.menus.optionprovider.game.AnnealHeuristicsOption;
import aiai.gui.menus.optionprovider.game.AutotuneOption;
import aiai.gui.menus.optionprovider.game.CompareHeuristicsOption;
import aiai.gui.menus.optionprovider.game.CompareImplementationsOption;
import aiai.gui.menus.optionprovider.game.EvolveHeuristicsOption;
import aiai.gui.menus.optionprovider.game.EvolveTrackerOption;
import aiai.gui.menus.optionprovider.game.TuneHeuristicOption;
import aiai.gui.menus.optionprovider.game.TuneHeuristicVsReferenceOption;
import aiai.gui.menus.optionprovider.tuning.TuneExplorationConstantOption;
import aiai.gui.menus.optionprovider.tuning.TuneExplorationConstantVsReferenceOption;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class TuningMenu extends BaseMenu
{
  public static void createMenu(final JMenuBar parent)
  {
    // Returning here adds nothing to the bar at all, not even an empty Tuning menu.
    if(!OptionAccessType.ANY_DEV.isAccessible()) 
      return;
    
    JMenu menu = new JMenu("Tuning");
    // Mnemonic T opens the menu from the keyboard; the mnemonics of the options inside it are
    // registered against the menu text "Tuning".
    menu.setMnemonic(KeyEvent.VK_T);
    menu.getAccessibleContext().setAccessibleDescription("Tuning menu; functions to improve game and AI strength.");
    parent.add(menu);

    // options are grouped, with a separator after each non-empty group
    boolean hasOptions = false;
    hasOptions |= new EvolveHeuristicsOption().addToMenu(menu);
    hasOptions |= new EvolveTrackerOption().addToMenu(menu);
    hasOptions |= new TuneHeuristicOption().addToMenu(menu);
    hasOptions |= new TuneHeuristicVsReferenceOption().addToMenu(menu);
    hasOptions |= new AnnealHeuristicsOption().addToMenu(menu);
    hasOptions |= new AutotuneOption().addToMenu(menu);
    hasOptions |= new CompareHeuristicsOption().addToMenu(menu);
    // The reset after the if runs unconditionally, so each group starts counting afresh. For
    // example, if only AutotuneOption is accessible here, a separator follows it, and if neither
    // exploration-constant option is accessible, the next group adds no second separator.
    if(hasOptions) menu.addSeparator(); hasOptions = false;

    hasOptions |= new TuneExplorationConstantOption().addToMenu(menu);
    hasOptions |= new TuneExplorationConstantVsReferenceOption().addToMenu(menu);
    if(hasOptions) menu.addSeparator(); hasOptions = false;

    hasOptions |= new AiVsAiOption().addToMenu(menu);
    hasOptions |= new GraphAiComparisonOption().addToMenu(menu);
    hasOptions |= new GraphAiComparisonOption2().addToMenu(menu);
    hasOptions |= new ArenaCompareABFlagsAll().addToMenu(menu);
    hasOptions |= new ArenaCompareImplementations2().addToMenu(menu);
    hasOptions |= new ProvideABDepthSpeed().addToMenu(menu);
    if(hasOptions) menu.addSeparator(); hasOptions = false;

    // The same provider is added twice with different constructor flags, and each addToMenu result
    // counts toward this group's separator.
    hasOptions |= new CompareImplementationsOption(false).addToMenu(menu);
    hasOptions |= new CompareImplementationsOption(true).addToMenu(menu);
    if(hasOptions) menu.addSeparator(); hasOptions = false;

    // The last group gets no separator after it, so the menu never ends in one.
    hasOptions |= new Externals().addToMenu(menu);
  }

}
