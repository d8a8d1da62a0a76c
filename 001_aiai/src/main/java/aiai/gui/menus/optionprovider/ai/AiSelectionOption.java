/*
 * Per-player menu option that shows the AI currently assigned to one player index and opens a
 * dialog to change it. After the dialog, it tells the player-position manager and the sidebar game
 * info that the players changed, then refreshes the view.
 */
package aiai.gui.menus.optionprovider.ai;

import aiai.DisplayController;
import aiai.gui.PlayerPositionManager;
import aiai.gui.actor.ActorInterface;
import aiai.gui.actor.ActorManager;
import aiai.gui.dialogue.AiSelectionDialog;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.sidebar.GameInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class AiSelectionOption extends CommonOptionProvider {

    /**
     * Player index used for the ActorManager lookup, the dialog and the label.
     */
    final int index;

    public AiSelectionOption(int index) { super(); this.index = index; }

    @Override
    public String displayName()
    {
        // The label is rebuilt from ActorManager on every call, e.g. "Player 2: <summary>...";
        // with no AI assigned it reads just "Human", without the index.
        ActorInterface ai = ActorManager.aiForPlayer(index);
        if (ai != null)
            return "Player " + index + ": " + ai.summary(false) + "...";
        return "Human";
    }

    @Override
    public char mnemonic() { return 0; }

    @Override
    public KeyStroke accelerator() { return null; }

    @Override
    public OptionAccessType accessLevel() { return OptionAccessType.ANY_DEV; }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    ActorInterface ai = ActorManager.aiForPlayer(index);
                    JDialog dlg = new AiSelectionDialog(index, ai, true);
                    dlg.setVisible(true);
                    // These notifications run once setVisible has returned, after the dialog.
                    PlayerPositionManager.aiChange();
                    GameInfo.playersChanged();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Sits outside the try, so the view refreshes even when the dialog or the
                // notifications throw.
                DisplayController.refreshView(null);
            }
        };
    }


}
