/*
 * Menu action that asks for a search time and a round count, then runs ComplexityStats.test on the
 * current domain in a background worker. The worker writes the returned HTML to a new file under
 * analysis/temp in the application folder and opens it in the system browser. The domain and both
 * parameters are read on the event thread before the worker starts. The background action then
 * uses them as captured locals.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.statistics.ComplexityStats;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexityStatsOption extends CommonOptionProvider {

    @Override
    public String displayName() {
        return "Complexity Statistics...";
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
                    DomainWrapper dw = Context.getDomainWrapper();


                    // The dialog starts from 0.1 seconds and 100 rounds. The values are read back
                    // from this same map after the dialog closes, so edits made in the dialog must
                    // land in mgl to take effect.
                    Map<String,Object> mgl = new HashMap<>();
                    mgl.put("maxSearchSecs",0.1);
                    mgl.put("NumberOfRounds",100);


                    GenericMglEditorDialog settings = new GenericMglEditorDialog("Complexity Parameters",mgl);
                    settings.setVisible(true);
                    // Cancelling ends the action before any worker is created.
                    if(settings.isCancelled) return;

                    Workers.BackgroundWorker worker = Workers.getWorker("Complexity");
                    // The third arguments repeat the seeded values and act as the defaults for
                    // findDouble and findInt.
                    double duration = JSONUtilities.findDouble(mgl,"maxSearchSecs",0.1);
                    int numRounds = JSONUtilities.findInt(mgl,"NumberOfRounds",100);

                    worker.setBackgroundAction(new Workers.BackgroundAction() {
                        @Override
                        public String doAction(PropertyChangeListener listener) {
                            String result = "";
                            try {
                                // FIXME -- Move this stuff into ComplexityStats so its in the API
                                result = ComplexityStats.test(dw, new SwingWorkerListener(worker),duration,numRounds);

                                String baseFolder = FileUtils.getAppLocation();

                                File base = new File(baseFolder);
                                File folder = new File(base, "analysis/temp/");
                                if (!folder.exists()) folder.mkdirs();

                                // The millisecond timestamp in the name gives each run its own
                                // file instead of overwriting an earlier report.
                                File reportFile = new File(folder, "complexity_" + System.currentTimeMillis() + ".html");

                                List<String> list = new ArrayList<>();
                                list.add(result);

                                // Files.write stores the one-element list as a single line
                                // followed by a line separator, encoded as UTF-8.
                                Files.write(reportFile.toPath(), list);

                                Desktop.getDesktop().browse(new File(reportFile.toString()).toURI());

                            } catch (Exception e) {
                                // If any step fails, the trace is printed and the worker still
                                // returns what it has: the empty string if the test itself threw.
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
