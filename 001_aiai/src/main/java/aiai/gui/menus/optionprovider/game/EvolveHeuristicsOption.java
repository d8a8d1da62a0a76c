/*
 * Menu action that lets the user edit the genetic tuner's parameter map and checks it with
 * GeneticHeuristicTuner.validate. It then runs GeneticHeuristicTuner.test on the current domain in
 * a background worker and shows the returned text in a scrolling dialog. The same map object
 * passes from params through the editor dialog and validation into the test, so the tuner sees
 * whatever values the user left in it.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.genetic.GeneticHeuristicTuner;
import aiai.core.domain.DomainWrapper;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class EvolveHeuristicsOption extends CommonOptionProvider {

    @Override
    public String displayName() {
        return "Evolve heuristics...";
    }

    @Override
    public char mnemonic() {
        return 'E';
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
                    DomainWrapper dw = Context.getDomainWrapper();

                    Map<String,Object> vals = GeneticHeuristicTuner.params();

                    GenericMglEditorDialog settings = new GenericMglEditorDialog("Genetic Tuner Parameters",vals);
                    settings.setVisible(true);
                    if(settings.isCancelled) return;

                    // An empty warnings string skips the confirmation step entirely. Any other
                    // text is shown to the user, who must accept it before the run starts.
                    String warnings = GeneticHeuristicTuner.validate(vals);

                    if(!warnings.isEmpty()) {
                        int result = JOptionPane.showConfirmDialog(null,warnings);
                        // showConfirmDialog returns 0 (YES_OPTION) only for Yes. No, Cancel or
                        // closing the dialog return other values and abort the run.
                        if(result != 0) {
                            return;
                        }
                    }

                    Workers.BackgroundWorker worker = Workers.getWorker("Evolving");

                    worker.setBackgroundAction(new Workers.BackgroundAction() {
                        @Override
                        public String doAction(PropertyChangeListener listener) {
                            String result = "";
                            try {
                                // The tuner reports progress through a SwingWorkerListener that
                                // wraps this worker. The results dialog is opened from inside the
                                // background action after test returns.
                                result = GeneticHeuristicTuner.test(new SwingWorkerListener(worker),dw,vals);
                                JDialog d = new ScrollingTextDialogue("Evolve playouts results",result);
                                d.setVisible(true);
                            } catch (Exception e) {
                                // If test throws, the trace is printed, no results dialog appears
                                // and the worker returns the empty string.
                                e.printStackTrace();
                            }

                            return result;
                        }
                    });


                    worker.execute();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
    }
}
