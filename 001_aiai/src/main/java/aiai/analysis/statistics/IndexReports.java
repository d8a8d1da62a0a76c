/*
 * Builds one HTML page that indexes game reports published on a web server. invoke appends the
 * page head, a sortable table head, one row per report, and then the definitions and closing
 * markup to a single StringBuilder. processFiles fetches the directory listing, pulls out each
 * href target and resolves it to a report page. parseFile downloads that page, and extractValues
 * scans it into a key-to-text map using plain substring searches between fixed start and end
 * markers. The static HttpClient is created in processFiles and reused by parseFile, so report
 * pages can only be fetched after the listing request has set it up.
 */
package aiai.analysis.statistics;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import search.WorkerListener;

/**
 * Code to index HTML game reports on the report repository.
 */
public final class IndexReports
{

    //------------------------------------------------------------------------

    private static final String FNORD = "<span style=\"display: none;\">fnord</span> ";

    /**
     * Placeholder written into every cell that has no value. It also serves as a sentinel:
     * extractValues and parseFile compare against this exact object by reference, so only the
     * constant itself counts as blank, not an equal string cut from a page.
     */
    private static final String BLANK = "&nbsp;";

    //------------------------------------------------------------------------

    // Should have a trailing slash
    private static final String REPORT_ROOT = "http://reports.example/uploads/AiAiReports/";

    //------------------------------------------------------------------------

    private static final String KEY_DATE = "DATE", KEY_GT_COMPLEXITY = "GTC", KEY_GAME_LENGTH = "gameLength", KEY_BRANCHING_FACTOR = "branchingFactor", KEY_TITLE = "title";
    /**
     * Map keys are internal labels only; they never appear in the generated HTML.
     */
    private static final String KEY_HOTNESS = "hotness", KEY_DEPTH = "depth", KEY_SURPRISE = "surprise";

    private static final String KEY_KOLMOGOROV_COMPLEXITY = "kolmogorov", KEY_PLAYOUT_SPEED_RATIO = "playout";
    private static final String KEY_DRAWS = "draws", KEY_P1 = "bias";

    private static final String KEY_SS_COMPLEXITY = "SSC", KEY_SS_COMPLEXITY_CONF = "SSC_CONF";
    private static final String KEY_SIZE = "boardSize", KEY_RESPONSE_DISTANCE = "responseDistance";

    /**
     * extractValues seeds every key listed here with BLANK, so each values.get in parseFile
     * returns text rather than null. A new key left out of this array would show up as the word
     * null in its cell whenever its section is missing.
     */
    private static final String[] ALL_KEYS = new String[]{KEY_DATE, KEY_GT_COMPLEXITY, KEY_GAME_LENGTH, KEY_BRANCHING_FACTOR, KEY_TITLE,
                                                          KEY_HOTNESS, KEY_DEPTH, KEY_SURPRISE,
                                                          KEY_KOLMOGOROV_COMPLEXITY, KEY_PLAYOUT_SPEED_RATIO,
                                                          KEY_DRAWS, KEY_P1, KEY_SS_COMPLEXITY, KEY_SS_COMPLEXITY_CONF, KEY_SIZE, KEY_RESPONSE_DISTANCE};

    //------------------------------------------------------------------------

    private static HttpClient client;

    //------------------------------------------------------------------------

    public static final String invoke(WorkerListener listener) throws URISyntaxException, IOException, InterruptedException
    {
        // The order of appends is the order of the document: head and intro, table head, rows,
        // table close with definitions, then footer and closing tags.
        StringBuilder sb = new StringBuilder();
        addHeader(sb);
        addTableHeader(sb);
        // Network fetches happen here, so IOException and InterruptedException from any request
        // propagate out of invoke and the partly built page is discarded.
        processFiles(listener, REPORT_ROOT, sb);
        addTableFooter(sb);
        addFooter(sb);
        return sb.toString();
    }

    //------------------------------------------------------------------------

    private static void addTableFooter(StringBuilder sb)
    {
        // Closes the table body opened by addTableHeader before any of the definitions text is
        // added.
        sb.append("\t</tbody>\n</table>");

        sb.append("<h2>Definitions</h2>\n");
        sb.append(
                "<p>Note that the measures in this table are estimates, and are only accurate if the AI can play at a good level. " +
                        "They may, therefore, be completely wrong on occasion!</p>\n");
        // Each dt/dd pair explains one column of the table, in roughly the same order as the
        // headers.
        sb.append("<dl>\n");
        sb.append("<dt>Board Size</dt><dd>Number of distinct cells in the board topology.</dd>\n");
        sb.append("<dt>State Space Complextity</dt><dd>Log (base 10) of the number of positions that can be reached.</dd>\n");
        sb.append("<dt>Game Tree Complextity</dt><dd>Log (base 10) of the number of possible games that can be played.</dd>\n");
        sb.append("<dt>Mean Length</dt><dd>Mean game length.</dd>\n");
        sb.append("<dt>Mean Branches</dt><dd>mean number o moves available.</dd>\n");
        sb.append("<dt>Hotness</dt><dd>% of positions where doing something is better than nothing.</dd>\n");
        sb.append("<dt>Depth</dt><dd>% change in evaluation between a long and short search.</dd>\n");
        sb.append(
                "<dt>Surprise</dt><dd>% of positions that look bad after a short search but good after a long one.</dd>\n");
        sb.append(
                "<dt>Kolomogorov Complexity Ratio</dt><dd>Ratio of amount of code required to implement this game in Ai Ai, compared to a small reference implementation.</dd>\n");
        sb.append("<dt>Playout Time Ratio</dt><dd>Ratio of time required for a playout, compared with Connect 4.</dd>\n");
        sb.append(
                "<dt>Player 1 Win%</dt><dd>Estimated player 1 win rate. Take with a pinch of salt; this is strongly dependent on AI strength." +
                        "And also: the swap rule almost always results in an advantage for the second player, but is very hard for the AI to use effectively.</dd>\n");
        sb.append(
                "<dt>Draw %</dt><dd>Estimated draw rate. Take with a pinch of salt; this is strongly dependent on AI strength.</dd>\n");
        sb.append(
                "<dt>Response distance</dt><dd>Distance between move and response /  maximum board distance; " + FNORD +
                        "smaller numbers suggest more tactical/forcing moves. Or a small board.</dd>\n");

        sb.append("</dl>\n");
    }

    //------------------------------------------------------------------------

    private static void addTableHeader(StringBuilder sb)
    {
        // Thirteen header cells, in the same order as the thirteen td cells that parseFile writes
        // per row; adding or moving a column means changing both places. The class sortable is
        // what the sorttable.js script loaded in addHeader looks for.
        sb.append("<table class=\"sortable\">\n\t<thead>\n" +
                "\t\t<th>Game</th>\n" +
                "\t\t<th>Date</th>\n" +
                "\t\t<th>Board Size</th>\n" +
                "\t\t<th>State Space<br/>Complexity<br/>(Reliability)</th>\n" +
                "\t\t<th>Game Tree<br/>Complexity</th>\n" +
                "\t\t<th>Hotness</th>\n" +
                "\t\t<th>Depth</th>\n" +
                "\t\t<th>Surprise</th>\n" +
                "\t\t<th>Kolomogorov<br/>Complexity<br/>Ratio</th>\n" +
                "\t\t<th>Playout<br/>Time Ratio</th>\n" +
                "\t\t<th>Player 1 Win%</th>\n" +
                "\t\t<th>Draw %</th>\n" +
                "\t\t<th>Response Distance</th>\n" +
                "\t</thead>\n" +
                "\t<tbody>\n");
    }

    //------------------------------------------------------------------------

    private static void processFiles(WorkerListener listener, String url, StringBuilder sb)
            throws IOException, InterruptedException
    {
        // The client is rebuilt on every call and stored in the static field that parseFile reads.
        // It speaks HTTP/1.1, follows redirects except from HTTPS to HTTP, and gives up on
        // connecting after 20 seconds.
        client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20))
                .build();

        // Each request may take up to two minutes before send fails with a timeout.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMinutes(2))
                .GET()
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // The listing is cut at each href=, so segment 0 holds the text before the first link and
        // is skipped. For example, the fragment <a href="Chess/">Chess/</a> yields the segment
        // "Chess/">Chess/</a>, whose quote-split index 1 is Chess/.
        String[] lines = response.body().split("href=");
        // The total equals the number of href occurrences, which matches the loop range 1 to
        // lines.length - 1.
        listener.startWork(lines.length - 1);
        for (int i = 1; i < lines.length; ++i)
        {
            // This assumes a double quote directly follows href=; if a segment has no quote, index
            // 1 does not exist and an ArrayIndexOutOfBoundsException ends the run.
            final String file = lines[i].split("\"")[1];
            listener.reportProgress("Processing " + file);
            addEntry(sb, url, file);
            // Reports the count completed so far, from 1 up to the total given to startWork. Pages
            // skipped in parseFile are still counted.
            listener.reportProgress(i);
        }
        listener.endWork((lines.length - 1) + " files processed");
    }

    //------------------------------------------------------------------------

    private static void addEntry(StringBuilder sb, String parent, String url) throws IOException, InterruptedException
    {
        // Links ending in .html are taken as report pages, and every other link as a report
        // folder.
        if (url.endsWith(".html"))
        {
            parseFile(sb, parent + url);
        } else
        {
            // For a folder, the report is expected inside it under the folder's name plus .html.
            // For example, Chess/ resolves to parent + Chess/ + Chess.html. replace changes every
            // slash, so a nested link like a/b/ would become a.htmlb.html.
            parseFile(sb, parent + url + url.replace("/", ".html"));
        }
    }

    //------------------------------------------------------------------------

    private static void parseFile(StringBuilder sb, String url) throws IOException, InterruptedException
    {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMinutes(2))
                .GET()
                .build();
        // Reuses the static client created in processFiles; calling this first would find it null.
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        Map<String, String> values = extractValues(response.body());
        // A page without the Full Report marker produces no row, only a console line.
        if (values == null)
        {
            System.out.println(url + " not indexed");
            return;
        }

        sb.append("<tr>");
        // The page URL becomes the link target and the extracted title becomes the link text. Both
        // are inserted exactly as read.
        sb.append("<td>").append("<a href=\"").append(url).append("\">").append(values.get(KEY_TITLE))
                .append("</a>").append("</td>");
        sb.append("<td>").append(values.get(KEY_DATE)).append("</td>");
        sb.append("<td>").append(values.get(KEY_SIZE)).append("</td>");
        // Reference check against the BLANK constant. It is true when no SSC section set the
        // value, or when extractValues reset it because confidence was below 10. In those cases a
        // bare blank is written instead of "value (confidence)".
        if (values.get(KEY_SS_COMPLEXITY) == BLANK)
        {
            sb.append("<td>").append(BLANK).append("</td>");
        } else
        {
            // The confidence shown here has already been turned into low, high or exact by
            // extractValues.
            sb.append("<td>").append(values.get(KEY_SS_COMPLEXITY)).append(" (")
                    .append(values.get(KEY_SS_COMPLEXITY_CONF)).append(")</td>");
        }
        sb.append("<td>").append(values.get(KEY_GT_COMPLEXITY)).append("</td>");
        sb.append("<td>").append(values.get(KEY_HOTNESS)).append("</td>");
        sb.append("<td>").append(values.get(KEY_DEPTH)).append("</td>");
        sb.append("<td>").append(values.get(KEY_SURPRISE)).append("</td>");
        sb.append("<td>").append(values.get(KEY_KOLMOGOROV_COMPLEXITY)).append("</td>");
        sb.append("<td>").append(values.get(KEY_PLAYOUT_SPEED_RATIO)).append("</td>");
        sb.append("<td>").append(values.get(KEY_P1)).append("</td>");
        sb.append("<td>").append(values.get(KEY_DRAWS)).append("</td>");
        sb.append("<td>").append(values.get(KEY_RESPONSE_DISTANCE)).append("</td>");
        sb.append("</tr>");
    }

    //------------------------------------------------------------------------

    private static Map<String, String> extractValues(String body)
    {
        // Pages without this phrase are not treated as reports; null tells parseFile to skip them.
        if (!body.contains("Full Report"))
        {
            return null;
        }
        Map<String, String> results = new HashMap<>();
        for (String key : ALL_KEYS)
        {
            // Seeding every key first means a missing section or marker leaves BLANK in place
            // rather than an absent key.
            results.put(key, BLANK);
        }
        extractTitle(results, body);
        extractGeneratedDate(results, body);

        // Report content is split into section divs. Each piece is cut at its first closing div,
        // so only text before that point is searched. Segment 0, before the first section, is
        // skipped.
        String[] entries = body.split("<div class=\"section\">");
        for (int i = 1; i < entries.length; ++i)
        {
            String row = entries[i].split("</div>")[0];
            // Sections are processed in page order, so a later section that matches the same
            // markers overwrites an earlier value.
            processSection(results, row);
        }
        // Runs after all sections, so a swap heatmap anywhere on the page replaces any win rate
        // from the bias section with Swap and clears the draw rate.
        if (body.contains("SwapMap_swapHeatmap"))
        {
            results.put(KEY_P1, "Swap");
            results.put(KEY_DRAWS, BLANK);
        }

        // This is a reference comparison, so the value is parsed only when extract stored a string
        // for it. If that string is not a plain number, for example one carrying a percent sign,
        // parseDouble throws NumberFormatException and the whole run stops.
        if (results.get(KEY_SS_COMPLEXITY_CONF) != BLANK)
        {
            double d = Double.parseDouble(results.get(KEY_SS_COMPLEXITY_CONF));
            // Buckets the confidence value. For example, 5 blanks both the complexity and the
            // confidence, 50 gives low, 80 gives high, and 100 or more gives exact.
            if (d < 10)
            {
                results.put(KEY_SS_COMPLEXITY, BLANK);
                results.put(KEY_SS_COMPLEXITY_CONF, BLANK);
            } else if (d < 75)
            {
                results.put(KEY_SS_COMPLEXITY_CONF, "low");
            } else if (d < 100)
            {
                results.put(KEY_SS_COMPLEXITY_CONF, "high");
            } else
            {
                results.put(KEY_SS_COMPLEXITY_CONF, "exact");
            }
        }

        return results;
    }

    //------------------------------------------------------------------------

    private static void extractTitle(Map<String, String> results, String body)
    {
        // The title runs from just after "Full Report for " to the closing title tag. For example,
        // a page title "Full Report for Chess" gives Chess.
        extract(results, KEY_TITLE, body, "Full Report for ", "</title>");
    }

    //------------------------------------------------------------------------

    private static void processSection(Map<String, String> results, String body)
    {
        // The checks are independent ifs, not else-ifs, so one section containing several markers
        // feeds several extractors.
        if (body.contains("HistoricGamesAnalysis_complexity"))
        {
            extractComplexity(results, body);
        }
        if (body.contains("TemperatureInfo_quality"))
        {
            extractQuality(results, body);
        }

        if (body.contains("KolmogorovComplexityInfo"))
        {
            extractKolomogorov(results, body);
        }

        if (body.contains("PlayoutComplexityInfo"))
        {
            extractSpeedRatio(results, body);
        }

        if (body.contains("BiasInfo"))
        {
            extractBias(results, body);
        }

        if (body.contains("SSCAnalysis_ssc"))
        {
            extractSSC(results, body);
        }

        if (body.contains("HistoricGamesAnalysis_actions"))
        {
            extractMoveClassification(results, body);
        }
    }

    //------------------------------------------------------------------------

    private static void extractMoveClassification(Map<String, String> results, String body)
    {
        // Board size and response distance are read from the section that has the actions marker.
        extract(results, KEY_SIZE, body, "<th>Board Size</th><td>", "</td>");
        extract(results, KEY_RESPONSE_DISTANCE, body, "<th>Response distance%</th><td>", "</td>");
    }

    //------------------------------------------------------------------------

    private static void extractSSC(Map<String, String> results, String body)
    {
        extract(results, KEY_SS_COMPLEXITY, body, "<th>State Space Complexity (log 10)</th><td>", "</td>");
        // The first <th>Confidence</th> in this section wins. The raw text is bucketed later in
        // extractValues.
        extract(results, KEY_SS_COMPLEXITY_CONF, body, "<th>Confidence</th><td>", "</td>");
    }

    //------------------------------------------------------------------------

    private static void extractBias(Map<String, String> results, String body)
    {
        // The win rate ends at the plus-minus sign, not at the cell end, which drops the error
        // margin. For example, "55.2 ± 1.3" yields "55.2 " with its trailing space.
        extract(results, KEY_P1, body, "win %</th><td>", "±");
        extract(results, KEY_DRAWS, body, "<th>Draw %</th><td>", "</td>");
    }

    //------------------------------------------------------------------------

    private static void extractSpeedRatio(Map<String, String> results, String body)
    {
        // The speed ratio is taken from a row labelled low is good.
        extract(results, KEY_PLAYOUT_SPEED_RATIO, body, "<th>Ratio (low is good)</th><td>", "</td>");
    }

    //------------------------------------------------------------------------

    private static void extractKolomogorov(Map<String, String> results, String body)
    {
        // The marker is a bare Ratio header, so this relies on the section check in processSection
        // to pick the right table.
        extract(results, KEY_KOLMOGOROV_COMPLEXITY, body, "<th>Ratio</th><td>", "</td>");
    }

    //------------------------------------------------------------------------

    private static void extractComplexity(Map<String, String> results, String body)
    {
        // The intro includes the 10^ prefix, so only the exponent is kept. For example, 10^45
        // yields 45.
        extract(results, KEY_GT_COMPLEXITY, body, "<th>Complexity</th><td>10^", "</td>");
        extract(results, KEY_GAME_LENGTH, body, "<th>Game length</th><td>", "</td>");
        extract(results, KEY_BRANCHING_FACTOR, body, "<th>Branching factor</th><td>", "</td>");
    }

    //------------------------------------------------------------------------

    private static void extractQuality(Map<String, String> results, String body)
    {
        // These rows use td labels rather than th headers, unlike the other sections.
        extract(results, KEY_HOTNESS, body, "<td>Hot turns</td><td>", "</td>");
        extract(results, KEY_DEPTH, body, "<td>Depth</td><td>", "</td>");
        extract(results, KEY_SURPRISE, body, "<td>Surprising turns</td><td>", "</td>");
    }

    //------------------------------------------------------------------------

    private static void extractGeneratedDate(Map<String, String> results, String body)
    {
        // The date is everything from "Generated at " up to the next comma. For example,
        // "Generated at 3 May 2021, 10:00" yields "3 May 2021".
        extract(results, KEY_DATE, body, "Generated at ", ",");
    }

    //------------------------------------------------------------------------

    private static void extract(Map<String, String> results, String key, String body, String intro, String outro)
    {
        // Only the first occurrence of intro is used, and the search for outro starts after it.
        int idx = body.indexOf(intro);
        if (idx >= 0)
        {
            int end = body.indexOf(outro, idx + intro.length());
            // If intro or outro is missing, nothing is written and the key keeps its previous
            // value, which is BLANK unless an earlier section set it.
            if (end >= 0)
            {
                // Takes the text strictly between the markers, with neither marker included and no
                // trimming.
                results.put(key, body.substring(idx + intro.length(), end));
            }
        }
    }

    //------------------------------------------------------------------------

    private static void addFooter(StringBuilder sb)
    {
        sb.append("<h2>Footnotes</h2>\n");
        // Also closes the body and html elements opened by addHeader, so this must be the last
        // append.
        sb.append(
                "<p>Thanks very much to Dr. Sam Porter, who generated many of the reports here.</p>\n\n</body>\n</html>");
    }

    //------------------------------------------------------------------------

    private static void addHeader(StringBuilder sb)
    {
        // Opens html, head and body. The head loads sorttable.js for the sortable table class and
        // defines the table styling. The body elements stay open until addFooter closes them.
        sb.append("<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "<meta charset=\"utf-8\"/>\n" +
                "<title>Ai Ai Game Reports</title>\n" +
                "\t<meta name=\"keywords\" content=\"Boardgames, Ai Ai, Computational Complexity\">\n" +
                "\t<meta name=\"author\" content=\"Jordan Reed\">\n" +
                "\t<style>\n" +
                "\t\th2 {border-collapse: collapse; margin-top: 0.1em; }\n" +
                "\n" +
                "\t\ttable {font-family: \\\"Trebuchet MS\\\", Arial, Helvetica, sans-serif; border-collapse: collapse; width: 100%; }\n" +
                "\t\ttable td, table th { border: 1px solid #ddd; padding: 8px; }\n" +
                "\t\ttable tr:nth-child(even){background-color: #f2f2f2;}\n" +
                "\t\ttable tr:hover {background-color: #ddd;}\n" +
                "\t\ttable th { padding-top: 12px; padding-bottom: 12px; text-align: left; background-color: #4CAF50; color: white; }\n" +
                "\n" +
                "\t\t.section { border-radius: 25px; border: 2px solid #4CAF50; padding: 20px; margin-bottom: 5px; } //background: #73AD21;\n" +
                "\t\t.footnote { font-size: small; font-style: italic; }\n" +
                "\n" +
                "\t\t.boring { font-style: italic; color:silver; }\n" +
                "\t\t.description { text-align: center; font-style: italic; }\n" +
                "\t\ttable.sortable thead {\n" +
                "\t\t\tbackground-color:#eee;\n" +
                "\t\t\tcolor:#666666;\n" +
                "\t\t\tfont-weight: bold;\n" +
                "\t\t\tcursor: default;\n" +
                "\t\t}\n" +
                "\t</style>\n" +
                "\t<script src=\"sorttable.js\"></script>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "<h2>Ai Ai Game Reports</h2>\n" +
                "<p>This is a repository of game reports generated in Ai Ai.  More recent reports will be more detailed" +
                " than the older ones, as I frequently make improvements to the code.</p>\n" +
                "\n" +
                "<p>Report generation is time consuming, and I don't have time to create all the reports I'd like to.  " +
                "If you generate any reports, please email them to me, and I'll add them to the page – I'm boardbot on gmail and most other places.</p>\n" +
                "\n" +
                "<p>\n" +
                "Note that statistics like first player advantage* can be heavily dependent on things like search depth, heuristics, and other AI qualities. \n" +
                "This is how Ai Ai sees the game, and may not always correspond to reality. The pie rule is particularly troublesome here - the consequences \n" +
                "of swapping are not apparent to late in the game, so without very strong AI, a game can appear biased towards the first player (or, why add \n" +
                "the pie rule in the first place?) when actually the second player has a - hopefully smaller - advantage. \n" +
                "</p>\n" +
                "<p><em>*In fact, with perfect play, all games would end with the same result; so it isn't even a meaningful concept " +
                "until imperfect players are thrown into the mix.</em></p>\n");
    }

    //------------------------------------------------------------------------

}
