/*
 * Menu option that asks for a thinking time in seconds and applies it. The time is stored in
 * Context as thinkTime, pushed to every actor, and then the AI menu is updated.
 */
package aiai.gui.menus.optionprovider.ai;

import aiai.Context;
import aiai.gui.actor.ActorManager;
import aiai.gui.dialogue.ThinkTimeSliderDialogue;
import aiai.gui.menus.AIMenu;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AiThinkingTimeOption extends CommonOptionProvider {


    @Override
    public String displayName() { return "Set Thinking Time (s)..."; }

    @Override
    public char mnemonic() { return 'T'; }

    @Override
    public ActionListener toListener() {

        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                try {
                    double time = ThinkTimeSliderDialogue.getValue();
                    // Zero or negative values return here without changing Context or any actor.
                    if (time <= 0) return;

                    Context.put("thinkTime", Double.valueOf(time));
                    ActorManager.setAllThinkingTimes(time);
                    // Called after the actors have received the new time.
                    AIMenu.updateAIs();
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        };
    }

}
