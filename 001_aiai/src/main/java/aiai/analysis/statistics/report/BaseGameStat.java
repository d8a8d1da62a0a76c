/*
 * Shared base for report statistics: it owns the per-statistic folder, the JSON config file inside
 * it, and the in-memory config map that subclasses fill. The constructor loads any saved config;
 * calculate then decides whether to rerun doCalculations and, if so, writes the updated map back
 * as JSON. Subclasses supply results and headers, which the base formats as HTML table cells or
 * CSV fields. setSingleHistory stores a history and seed before calculate, and subclasses can
 * check optionalHistory to replay that game.
 */
package aiai.analysis.statistics.report;

import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import search.WorkerListener;

public abstract class BaseGameStat implements GameStat
{

  private static final String COMMA = ",";
  private static final String CELL_END = "</td>";
  private static final String CELL_START = "<td>";
  /**
   * Null unless setSingleHistory has been called; optionalSeed only has meaning when this is set.
   */
  protected int[] optionalHistory;
  protected long optionalSeed;
  final File reportFile;
  Map<String, Object> config;
  final DomainWrapper dw;
  final GameReport parent;

  public BaseGameStat(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
  {
    this.dw = dw;
    this.parent = parent;

    String domName = FileUtils.sanitiseFileName(dw.domain().name());
    
    String baseFolder = FileUtils.getAppLocation();
    File base = new File(baseFolder);
    
    // Each statistic class gets its own folder, analysis/reports/<domain>/stats/<class name>,
    // under the application location.
    File folder = new File(base, "analysis/reports/" + domName + "/stats/" + this.getClass().getSimpleName());

    if (!folder.exists())
    {
      folder.mkdirs();
    }
    reportFile = new File(folder, domName + ".json");
    System.out.println("File: " + reportFile);

    config = new HashMap<>();
    String mglDefinitionString = "";
    try
    {
      // A missing or unparsable file leaves config as an empty map; on a parse error, the raw text
      // is printed.
      if (reportFile.exists())
      {
        mglDefinitionString = FileUtils.loadResFile(reportFile.toString());
        config = JSONUtilities.stringToMap(mglDefinitionString);
      }

    }
    catch (Exception e)
    {
      System.out.println("Error in\n" + mglDefinitionString);
      e.printStackTrace();
    }
  }

  @Override
  public void calculate(WorkerListener listener, boolean forceUpdate)
  {

    boolean update = forceUpdate;
    // The work runs if it is forced, if no JSON file exists yet, or if the subclass reports stale
    // data; updateRequired is called even when forced, because |= does not short-circuit.
    update |= !reportFile.exists();
    update |= updateRequired();

    if (update)
    {

      doCalculations(listener);

      // config is serialised after doCalculations so that values it added, such as image paths,
      // are saved; a write failure is printed and the in-memory map is kept.
      String result = JSONUtilities.objectToString(config);

      try (PrintWriter out = new PrintWriter(reportFile))
      {
        out.print(result);
        out.flush();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

    }
    else
    {
      System.out.println(this.getClass().getSimpleName() + " for " + dw.domain().name() + " does not need updated stats");
    }
  }

  protected abstract void doCalculations(WorkerListener listener);

  protected abstract boolean updateRequired();

  protected abstract List<String> results();
  protected abstract List<String> headers();

  @Override
  public void tableCells(StringBuilder report)
  {
    report.append(CELL_START);
    // Results are wrapped as <td>a</td><td>b</td>; an empty list still yields one empty cell.
    report.append(results().stream().collect(Collectors.joining(CELL_END + CELL_START)));
    report.append(CELL_END);
  }

  @Override
  public void tableHeaders(StringBuilder report)
  {
    report.append(CELL_START);
    report.append(headers().stream().collect(Collectors.joining(CELL_END + CELL_START)));
    report.append(CELL_END);
  }

  @Override
  public void csvCells(StringBuilder report)
  {
    report.append(results().stream().collect(Collectors.joining(COMMA)));
    // A trailing comma is always added so that the next statistic's fields can be appended
    // directly.
    report.append(COMMA);
  }

  @Override
  public void csvHeaders(StringBuilder report)
  {
    report.append(headers().stream().collect(Collectors.joining(COMMA)));
    report.append(COMMA);
  }

  @Override
  public void setSingleHistory(DomainWrapper dw)
  {
    optionalHistory = dw.actionHistory();
    optionalSeed = dw.domain().getSeed();
  }
  
  protected final String relativeFilename(String filename)
  {
    Path pathBase = Paths.get(parent.reportFile.getParent());
    Path pathAbsolute = Paths.get(filename);
    Path pathRelative = pathBase.relativize(pathAbsolute);
    return pathRelative.toString();
  }
  
  /**
   * Maps 0 to 1 onto black, red, yellow, white: below 0.25, brightness rises to full red; up to
   * 0.75, hue moves from red to yellow (0.5 gives hue 0.25 / 3, about 0.083, an orange); above
   * that, saturation falls to 0 at 1.0, giving white.
   */
  protected final Color heatColour(float normalised)
  {
    if (normalised < 0.25)
    {
      return new Color(Color.HSBtoRGB(0, 1, normalised * 4));
    }

    if (normalised < 0.75)
    {
      return new Color(Color.HSBtoRGB((normalised - 0.25f) / 3, 1, 1));
    }

    return new Color(Color.HSBtoRGB(1 / 6.f, 1 - 4.0f * (normalised - 0.75f), 1));
  }

}
