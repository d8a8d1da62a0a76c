/*
 * Runs playout-rate tests on all games through MCPlayoutsPerSecond.allTests, which receives the
 * listener for progress. The returned HTML is written to analysis/reports under the application
 * location and then opened in the desktop browser.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.analysis.statistics.MCPlayoutsPerSecond;
import aiai.core.utility.FileUtils;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.utility.SwingWorkerListener;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

///////////////////////////////////////////////////////////////////////////////
//
// MC Playouts/second on each game.
//
///////////////////////////////////////////////////////////////////////////////
public class MCPlayoutsPerSecondAll extends BackgroundReportTask
{
  //-------------------------------------------------------------------------

  @Override
  public String displayName()
  {
    return "MC Playouts/Second (All Games)";
  }

  //-------------------------------------------------------------------------

  @Override
  public char mnemonic()
  {
    return 0;
  }

  //-------------------------------------------------------------------------

  @Override
  public String doTheWork(final SwingWorkerListener swl)
  {
    String result = "";
    
    try
    {
      // The whole report text comes from this call, and the listener passed in lets the tests
      // report progress.
      result = MCPlayoutsPerSecond.allTests(swl);
      
      final String baseFolder = FileUtils.getAppLocation();
      final File base = new File(baseFolder);
      final File folder = new File(base, "analysis/reports/");
      // mkdirs also creates any missing parent folders.
      if (!folder.exists())
      {
        folder.mkdirs();
      }
      final File reportFile = new File(folder, "MCPlayoutsPerSecond.html");
      final List<String> list = new ArrayList<String>();
      list.add(result);
      // The single-element list is written as one line, replacing any earlier report of the same
      // name.
      Files.write(reportFile.toPath(), list);
      Desktop.getDesktop().browse(new File(reportFile.toString()).toURI());
      return "";
      
    }
    catch (final Exception e1)
    {
      e1.printStackTrace();
    }
    // This is reached only after an exception: it returns the report text if the tests finished
    // but writing or browsing failed, and the empty string if the tests themselves threw.
    return result;
  }
  

  //-------------------------------------------------------------------------

}
