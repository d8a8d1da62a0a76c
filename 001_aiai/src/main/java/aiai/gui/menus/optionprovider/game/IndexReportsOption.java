/*
 * Menu action that runs IndexReports.invoke in a background worker with no dialog first. It writes
 * the HTML string invoke returns to analysis/temp/reportsIndex.html under the application folder
 * and opens that file in the system browser. The worker's own return value stays empty, so the
 * browser page is the only output a user sees.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.analysis.statistics.IndexReports;
import aiai.core.utility.FileUtils;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class IndexReportsOption extends CommonOptionProvider {

    @Override
    public String displayName() {
        return "Index Reports";
    }

    @Override
    public char mnemonic() {
        return 0;
    }

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.ADVANCED;
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                try {

                    Workers.BackgroundWorker worker = Workers.getWorker(displayName());

                    worker.setBackgroundAction(new Workers.BackgroundAction() {
                        @Override
                        public String doAction(PropertyChangeListener listener) {
                            String result = "";
                            try {

                                String stats = IndexReports.invoke(new SwingWorkerListener(worker));

                                String baseFolder = FileUtils.getAppLocation();

                                File base = new File(baseFolder);
                                File folder = new File(base, "analysis/temp/");
                                // mkdirs creates both analysis and temp in one call when neither
                                // exists yet.
                                if (!folder.exists()) folder.mkdirs();

                                // The file name is fixed, so each run overwrites the previous
                                // index instead of adding a new file.
                                File reportFile = new File(folder, "reportsIndex.html");

                                // Try-with-resources closes the writer, flushing all text, before
                                // the browser is asked to open the file. UTF-8 is named explicitly
                                // rather than relying on the platform default.
                                try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(reportFile), StandardCharsets.UTF_8)) {
                                    out.write(stats);

                                }

                                Desktop.getDesktop().browse(new File(reportFile.toString()).toURI());

                            } catch (Exception e) {
                                // A failure at any step prints the trace, and the worker still
                                // returns the empty string.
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
