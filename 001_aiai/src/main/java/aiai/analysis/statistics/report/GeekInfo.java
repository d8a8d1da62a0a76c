/*
 * Reads the "bgg_url" string from the domain's configuration, turns it into a game id and fetches
 * that one entry from BoardGameGeek, keeping the entry's map, the fetch time and any error message
 * in the inherited config map. A new fetch is needed when no entry is stored, when the stored time
 * is missing, or when the entry is more than thirty days old. The stored entry then supplies five
 * cells for the summary table and CSV and a small table for the report section; when there is no
 * entry, the section shows the error message instead.
 */
package aiai.analysis.statistics.report;

import aiai.analysis.statistics.GeekRatings;
import aiai.core.Definitions;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.WorkerListener;

/**
 * The game's figures on BoardGameGeek (ratings, rank, weight, players, time), read through the
 * "bgg_url" of its file and kept for a month.
 */
public class GeekInfo extends BaseGameStat
{
  private static final String GEEK = "geek";
  private static final String FETCHED = "fetchedAt";
  private static final String ERROR = "error";
  /**
   * The long literal 30L keeps the product in long arithmetic: 30 * 24 * 3600 * 1000 =
   * 2,592,000,000, which is more than Integer.MAX_VALUE.
   */
  private static final long MAX_AGE_MS = 30L * 24 * 3600 * 1000;
  private static final String REPORT_NAME = "BoardGameGeek";

  public GeekInfo(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
  {
    super(dw, parent);
  }

  private String url()
  {
    return JSONUtilities.findString(dw.domConfig(), "bgg_url", "");
  }

  @Override
  protected void doCalculations(WorkerListener listener)
  {
    // Clearing the old error first means that after a successful fetch the report no longer shows
    // the message from a failed run.
    config.remove(ERROR);
    int id = GeekRatings.idFromUrl(url());
    // The time is stamped even when the fetch fails, but updateRequired still asks again because
    // no entry is stored under GEEK.
    config.put(FETCHED, System.currentTimeMillis());
    // A negative id counts as no usable link, and any stored entry is dropped so the error message
    // is shown.
    if (id < 0)
    {
      config.remove(GEEK);
      config.put(ERROR, "The game file has no BoardGameGeek link.");
      return;
    }
    try
    {
      listener.reportProgress("Asking BoardGameGeek about game " + id);
      // fetch takes a list of ids and answers with a map keyed by id, so a missing key means the
      // site returned nothing for this game.
      GeekRatings.GeekEntry e = GeekRatings.fetch(Collections.singletonList(id)).get(id);
      if (e == null)
        config.put(ERROR, "BoardGameGeek has no game " + id + ".");
      else
        config.put(GEEK, e.toMap());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      config.put(ERROR, "BoardGameGeek could not be read: " + e.getMessage());
    }
  }

  @Override
  protected boolean updateRequired()
  {
    Object fetched = config.get(FETCHED);
    if (!(fetched instanceof Number) || !config.containsKey(GEEK))
      return true;
    return System.currentTimeMillis() - ((Number) fetched).longValue() > MAX_AGE_MS;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> geek()
  {
    Object o = config.get(GEEK);
    // Returns null when nothing is stored or the stored value is not a map, for example after a
    // run where the game had no link.
    return (o instanceof Map) ? (Map<String, Object>) o : null;
  }

  private static String number(Map<String, Object> geek, String key)
  {
    Object o = geek.get(key);
    if (!(o instanceof Number))
      return "";
    double d = ((Number) o).doubleValue();
    // Whole values print without decimals, so 7.0 gives "7" while 7.256 goes through twodp; a
    // missing or non-numeric key gives an empty cell.
    return d == Math.rint(d) ? Long.toString((long) d) : Definitions.twodp.format(d);
  }

  @Override
  protected List<String> results()
  {
    List<String> results = new ArrayList<>();
    Map<String, Object> geek = geek();
    // The key order must match the header order in headers(): geek rating, average, votes, rank,
    // weight.
    for (String key : new String[] { "bayesAverage", "average", "usersRated", "rank", "weight" })
      results.add(geek == null ? "" : number(geek, key));
    return results;
  }

  @Override
  protected List<String> headers()
  {
    List<String> headers = new ArrayList<>();
    headers.add("BGG Geek rating");
    headers.add("BGG Average");
    headers.add("BGG Votes");
    headers.add("BGG Rank");
    headers.add("BGG Weight");
    return headers;
  }

  @Override
  public void paragraph(StringBuilder report)
  {
    report.append("<div class=\"section\">\n");
    report.append("<h2 id=\"").append(getClass().getSimpleName()).append("\">").append(REPORT_NAME).append("</h2>\n");
    Map<String, Object> geek = geek();
    if (geek == null)
    {
      report.append("<p class=\"boring\">").append(config.getOrDefault(ERROR, "No information.")).append("</p>\n");
    }
    else
    {
      report.append("<table class=\"compact_report\">\n");
      row(report, "Name", String.valueOf(geek.get("name")));
      row(report, "Geek rating", number(geek, "bayesAverage"));
      row(report, "Average rating", number(geek, "average"));
      row(report, "Votes", number(geek, "usersRated"));
      // A rank of 0 is shown as "not ranked".
      row(report, "Board game rank", "0".equals(number(geek, "rank")) ? "not ranked" : number(geek, "rank"));
      row(report, "Weight (1-5)", number(geek, "weight"));
      row(report, "Published", number(geek, "yearPublished"));
      // If either bound is missing, only the dash and the other number appear, for example "2-".
      row(report, "Players", number(geek, "minPlayers") + "-" + number(geek, "maxPlayers"));
      row(report, "Playing time (minutes)", number(geek, "playingTime"));
      report.append("</table>\n");
      report.append("<p class=\"footnote\">From <a href=\"").append(url()).append("\">").append(url()).append("</a>.</p>\n");
    }
    report.append("</div>\n\n");
  }

  private static void row(StringBuilder report, String label, String value)
  {
    report.append("<tr><th>").append(label).append("</th><td>").append(value).append("</td></tr>\n");
  }

  @Override
  public void htmlTableOfContents(StringBuilder sb)
  {
    // The anchor is the simple class name, which is also the id of the section heading written by
    // paragraph.
    sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("\">").append(REPORT_NAME).append("</a></li>\n");
  }

  @Override
  public boolean isGameConsumer()
  {
    // Reads only the game file and the web service, so no logged games have to be played first.
    return false;
  }

  @Override
  public Map<String, Object> params()
  {
    return new HashMap<>();
  }

  @Override
  public void setParams(Map<String, Object> params)
  {
    // No parameters.
  }
}
