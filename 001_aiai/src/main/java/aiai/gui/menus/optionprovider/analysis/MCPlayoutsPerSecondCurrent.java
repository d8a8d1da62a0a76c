/*
 * Runs the playout-rate test on the current game only, through MCPlayoutsPerSecond.oneTest on the
 * context's domain wrapper. The returned HTML is written to its own file in analysis/reports under
 * the application location and opened in the desktop browser.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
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
// MC Playouts/second on the current game only
//
///////////////////////////////////////////////////////////////////////////////
public class MCPlayoutsPerSecondCurrent extends BackgroundReportTask
{
  //-------------------------------------------------------------------------

  @Override
  public String displayName()
  {
    return "MC Playouts/Second (This Game)";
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
      // Unlike the all-games task, the listener is not passed on, so no progress is reported
      // during the test.
      result = MCPlayoutsPerSecond.oneTest(Context.getDomainWrapper());
      
      final String baseFolder = FileUtils.getAppLocation();
      final File base = new File(baseFolder);
      final File folder = new File(base, "analysis/reports/");
      // mkdirs also creates any missing parent folders.
      if (!folder.exists())
      {
        folder.mkdirs();
      }
      final File reportFile = new File(folder, "MCPlayoutsPerSecond_OneGame.html");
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
    // This is reached only after an exception: it returns the report text if the test finished but
    // writing or browsing failed, and the empty string if the test itself threw.
    return result;
  }
  

  //-------------------------------------------------------------------------

}
