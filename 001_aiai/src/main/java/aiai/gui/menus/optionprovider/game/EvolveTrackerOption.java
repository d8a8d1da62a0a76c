/*
 * Menu action that asks for a .csv genome file and opens an EvolutionSummary window on the chosen
 * path. The chooser starts in analysis/evolve under the application folder.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.core.utility.FileUtils;
import aiai.gui.dialogue.EvolutionSummary;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.ExtraDialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

public class EvolveTrackerOption extends CommonOptionProvider {
    @Override
    public String displayName() {
        return "Genetic Tuning Viewer...";
    }

    @Override
    public char mnemonic() {
        return 0;
    }

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.GAME_DEV;
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                try {

                    File f = new File(FileUtils.getAppLocation());
                    File an = new File(f,"analysis");
                    File ev = new File(an,"evolve");

                    // The chooser starts in the app's analysis/evolve folder and filters on the
                    // csv extension. A null result means no file was chosen, and the action ends
                    // without opening a window.
                    String filename = ExtraDialogs.selectFile(null,true,ev,"Select .csv genome file","csv");

                    if(filename == null) return;

                    System.out.println("Loading " + filename);

                    EvolutionSummary es = new EvolutionSummary(filename);
                    es.setVisible(true);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
    }
}
