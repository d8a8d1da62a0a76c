/*
 * Produces a background report of reachable positions by depth across all games. The user edits
 * the parameters from UniquePositionsByDepth, and the tests run with the chosen "maxSearchSecs",
 * defaulting to 60. The HTML result is written to analysis/reports/ReachablePositionsbyDepth.html
 * under the application location and opened in the desktop browser.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.analysis.statistics.UniquePositionsByDepth;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.utility.SwingWorkerListener;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CountUniquePositions extends BackgroundReportTask
{
    @Override public String displayName()
    {
        return "Reachable Positions by Depth (all games)...";
    }
    @Override public char  mnemonic()
    {
        return 0;
    }
    
    @Override public String doTheWork(SwingWorkerListener listener)
    {
        String result = "";
        try
        {
            Map<String, Object> extras = UniquePositionsByDepth.parameters();
            GenericMglEditorDialog dlg = new GenericMglEditorDialog(displayName(), extras);
            dlg.setVisible(true);
            // Cancelling the parameter dialog returns an empty string, so no tests run and no file
            // is written.
            if(dlg.isCancelled)
            {
                return "";
            }
            
            result = UniquePositionsByDepth.allTests(listener, 
                    JSONUtilities.findDouble(extras, "maxSearchSecs", 60));
            
            String baseFolder = FileUtils.getAppLocation();
            File base = new File(baseFolder);
            File folder = new File(base,"analysis/reports/");
            if(!folder.exists())
            {
                // mkdirs also creates any missing parent folders of the reports folder.
                folder.mkdirs();
            }
            File reportFile = new File(folder, "ReachablePositionsbyDepth.html");
            
            List<String> list = new ArrayList<>();
            list.add(result);
            
            // Files.write writes each list element as a line, replacing any earlier report file.
            Files.write(reportFile.toPath(), list);
            
            Desktop.getDesktop().browse(new File(reportFile.toString()).toURI());
            // On success an empty string is returned, since the report appears in the browser. If
            // writing or browsing fails, the generated result is returned instead.
            return "";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return result;
        }
    }
}
