/*
 * Builds the Settings menu from display toggles and option objects. It has no access check, so it
 * is added for every user. Toggles are static ToggleOption members that add themselves directly,
 * while AI, animation and miscellaneous settings use newly created option objects. Both kinds
 * return a boolean that is OR-ed into a flag. Each group reseeds the flag with its first call's
 * result, and a separator follows the group only when the flag is true.
 */
package aiai.gui.menus;

import aiai.gui.menus.optionprovider.SelectRoleOption;
import aiai.gui.menus.optionprovider.ToggleOption;
import aiai.gui.menus.optionprovider.VisualiserSettingsOption;
import aiai.gui.menus.optionprovider.ai.AiResignOption;
import aiai.gui.menus.optionprovider.ai.AiThinkingTimeOption;
import aiai.gui.menus.optionprovider.animation.AnimationOption;
import aiai.gui.menus.optionprovider.animation.AnimationTimeOption;
import aiai.gui.menus.optionprovider.file.FileListCountOption;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

//-----------------------------------------------------------------
/** These options just adjust various elements of the Visualiser.
  */
public class SettingsMenu extends BaseMenu
    {
    public static void createMenu(final JMenuBar parent)
        {
        // Settings menu items
        final JMenu menuSettings = new JMenu("Settings");
        // The mnemonic lets the menu be opened from the keyboard with the platform's menu modifier
        // plus S.
        menuSettings.setMnemonic(KeyEvent.VK_S);
        menuSettings.getAccessibleContext()
                    .setAccessibleDescription("Settings menu; options to modify display of board, GUI, and other methods.");
        parent.add(menuSettings);

        // Basic screen display
        boolean hasOptions = ToggleOption.ShowInnerBoardLabels.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowBoardLabels.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowAdjacencies.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowPlayerSides.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowHandicaps.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowBoard.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowGrid.addToMenu(menuSettings);
        hasOptions |= ToggleOption.FlipView.addToMenu(menuSettings);

        if (hasOptions)
            menuSettings.addSeparator();

        // Game display
        hasOptions = ToggleOption.ShowHoverText.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowOrder.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowLast.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowAvailableFromPos.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowAvailable.addToMenu(menuSettings);
        hasOptions |= ToggleOption.DragAndDrop.addToMenu(menuSettings);

        if (hasOptions)
            menuSettings.addSeparator();

        // Options to display the boards, trees, and tables in different windows/tabs/..
        hasOptions = ToggleOption.ShowRules.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowHistory.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowSearchTable.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowSearchTree.addToMenu(menuSettings);
        hasOptions |= ToggleOption.ShowABFeedback.addToMenu(menuSettings);

        if (hasOptions)
            menuSettings.addSeparator();

        // Options related to the AI search
        hasOptions = new AiThinkingTimeOption().addToMenu(menuSettings);
        hasOptions |= new AiResignOption().addToMenu(menuSettings);
        hasOptions |= ToggleOption.AutoAiMove.addToMenu(menuSettings);
        hasOptions |= ToggleOption.AutoForcedMove.addToMenu(menuSettings);
        hasOptions |= ToggleOption.AutoForcedPass.addToMenu(menuSettings);
        hasOptions |= ToggleOption.AutoRandom.addToMenu(menuSettings);

        if (hasOptions)
            menuSettings.addSeparator();

        // Options related to animation
        hasOptions = new AnimationOption().addToMenu(menuSettings);
        hasOptions |= new AnimationTimeOption().addToMenu(menuSettings);

        if (hasOptions)
            menuSettings.addSeparator();

        // Assorted other
        hasOptions = ToggleOption.SaveConfigOnExit.addToMenu(menuSettings);
        hasOptions |= new SelectRoleOption().addToMenu(menuSettings);
        hasOptions |= new FileListCountOption().addToMenu(menuSettings);
        hasOptions |= new VisualiserSettingsOption().addToMenu(menuSettings);
        }
    }
