/*
 * Menu action that builds a GameReport for the current domain and lets the user edit its
 * parameters when there are any. It then calculates the report in a background worker and opens
 * the resulting file in the system browser. setParams runs on the event thread before the worker
 * starts. Inside the worker, calculate is called before report, and report returns the file that
 * is opened.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.statistics.report.GameReport;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Map;

public class GameReportOption extends CommonOptionProvider {


    @Override
    public String displayName() {
        return "Game Report...";
    }

    @Override
    public char mnemonic() {
        return 0;
    }

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.ALWAYS;
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                try {
                    DomainWrapper dw = Context.getDomainWrapper();
                    GameReport report = new GameReport(dw);

                    Map<String,Object> params = report.params();
                    // An empty parameter map skips both the printout and the editor dialog. The
                    // empty map is still passed to setParams below.
                    if(!params.isEmpty()) {
                        // Values were provided -- maybe an overriding set?
                        System.out.println(JSONUtilities.objectToString(params));
                        GenericMglEditorDialog settings = new GenericMglEditorDialog(displayName(),params);
                        settings.setVisible(true);
                        if(settings.isCancelled) return;
                    }
                    // params is the same map the dialog was given, so any edits stored in it reach
                    // the report here.
                    report.setParams(params);


                    // The worker name and the dialog title both come from displayName.
                    Workers.BackgroundWorker worker = Workers.getWorker(displayName());

                    worker.setBackgroundAction(new Workers.BackgroundAction() {
                        @Override
                        public String doAction(PropertyChangeListener listener) {
                            String result = "";
                            try {
                                report.calculate(new SwingWorkerListener(worker),false);
                                File reportFile = report.report();
                                Desktop.getDesktop().browse(reportFile.toURI());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // result is never reassigned, so the worker always returns an empty
                            // string. The report reaches the user only through the browser.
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
