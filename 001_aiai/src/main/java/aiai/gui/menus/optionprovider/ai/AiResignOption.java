/*
 * Menu option that opens a dialog for the win and draw horizon values and stores the chosen pair
 * in the shared Context under resignationHorizon and drawHorizon.
 */
package aiai.gui.menus.optionprovider.ai;

import aiai.Context;
import aiai.gui.dialogue.ResignationOptionSelection;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

public class AiResignOption extends CommonOptionProvider {

    @Override
    public String displayName() { return "Win/Draw Horizon settings..."; }

    @Override
    public char mnemonic() { return 'W'; }

    /**
     * The accelerator is derived from the mnemonic, so changing 'W' changes both.
     */
    @Override
    public KeyStroke accelerator() { return CommonOptionProvider.osAccelerator2(mnemonic()); }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                try {
                    ResignationOptionSelection dlg = new ResignationOptionSelection();
                    dlg.setVisible(true);

                    // On cancel nothing is written, so earlier horizon values in Context stay as
                    // they were.
                    if (dlg.userCancelled) return;

                    Context.put("resignationHorizon", dlg.winHorizonValue);
                    Context.put("drawHorizon", dlg.drawHorizonValue);
                }
                catch(Throwable t) {
                    // Catches any Throwable from building, showing or reading the dialog and only
                    // prints it.
                    t.printStackTrace();
                }
            }
        };
    }
}
