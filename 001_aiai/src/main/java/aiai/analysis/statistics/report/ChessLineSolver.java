/*
 * Builds a grid of solver outcomes for a chess-style line game, pairing every three-piece set for
 * one side with every three-piece set for the other. For each pairing doCalculations configures a
 * game definition, runs a GUCT search of up to ten seconds and writes one HTML cell from the
 * solved status of the chosen move. The finished rows are cached in config under "ROWS". paragraph
 * wraps them with a header row built by the same enumeration, so column order matches cell order.
 * No logged games are read, and updateRequired always returns true.
 */
package aiai.analysis.statistics.report;

import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONResolver;
import aiai.core.utility.json.JSONUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.GUCT;
import search.Search;
import search.WorkerListener;
import search.node.SolvingNode;

public class ChessLineSolver extends BaseGameStat
{
    public ChessLineSolver(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException
    {
        super(dw, parent);
    }

    private static final int DURATION = 10;
    
    /**
     * PCS and ABB are parallel, so the abbreviation at each index labels the piece name at the
     * same index in table headings.
     */
    private static final String PCS[] = {"King", "Queen", "Rook", "Bishop", "Knight", "Pawn", "Experiment"};
    private static final String ABB[] = { "K",    "Q",     "R",     "B",     "N",      "P",            "X"};
    
    
    @Override
    protected void doCalculations(WorkerListener listener)
    {
        int count = 0;
        
        StringBuilder sb = new StringBuilder();
        
        listener.startWork(400);
        
        
        // Strictly increasing indices a1<a2<a3 pick each unordered set of three of the seven
        // pieces once, 35 in all, in lexicographic order from KQR to NPX; the bounds length-2 and
        // length-1 leave room for the later indices.
        for (int a1=0; a1<PCS.length-2; ++a1)
            for (int a2=a1+1; a2<PCS.length-1; ++a2)
                for (int a3=a2+1; a3<PCS.length; ++a3)
                {
                    sb.append("<tr>");
                    sb.append("<th>"); 
                    {
                        // Subject:
                        sb.append(ABB[a1]).append(ABB[a2]).append(ABB[a3]);
                    }
                    sb.append("</th>");
                    
                    // The second side runs through the same 35 sets, giving one cell per column in
                    // header order.
                    for (int b1=0; b1<PCS.length-2; ++b1)
                        for (int b2=b1+1; b2<PCS.length-1; ++b2)
                            for (int b3=b2+1; b3<PCS.length; ++b3)
                            {
                                int cellStart = sb.length();
                                try
                                {
                                    // The definition is reloaded and resolved for every pairing,
                                    // so each one starts from the unmodified file before its
                                    // pieces are set: "pieces" from the row set, "pieces2" from
                                    // the column set.
                                    String mglDefinitionString = FileUtils.loadResFile("mgl/MakeALine/ChessLine.mgl");
                                    Map<String, Object> gameDef = JSONUtilities.stringToMap(mglDefinitionString);
                                    gameDef = JSONResolver.resolveDependencies(gameDef);
                                    JSONUtilities.setParameter(gameDef, "pieces", PCS[a1]+","+PCS[a2]+","+PCS[a3]);
                                    JSONUtilities.setParameter(gameDef, "pieces2", PCS[b1]+","+PCS[b2]+","+PCS[b3]);
                                    DomainWrapper wrapper = new DomainWrapper(gameDef, false);
    
                                    
                                    // A new search is built for each pairing. With ten seconds per
                                    // cell, the 35 by 35 grid of 1225 cells needs about 12250
                                    // seconds, roughly three and a half hours.
                                    Search s = new GUCT();
                                    Map<String, Object> params = s.defaults();
                                    params.put("maxSearchSecs", 10.0);
                                    params.put("maxIterations", -1L);
                                    params.put("quietMode", Boolean.TRUE);
                                    s.init(params);

                                    // The search returns the chosen action as a string, and
                                    // actionIndex turns it into a child index against a fresh
                                    // initial state. That child of the root is cast to
                                    // SolvingNode, so a ClassCastException there lands in the
                                    // catch below.
                                    String best = s.search(null, wrapper.initialState().deepCopy(), null);
                                    int idx = DomainUtils.actionIndex(wrapper.initialState().deepCopy(), best);
                                    SolvingNode node = (SolvingNode) s.rootNode().nthChild(idx);
                                 
                                    sb.append("<td>");
                                    // Cell codes: "===" for a proven result with score 0 for
                                    // player 1, the concise description for player 1 followed by
                                    // the node depth for any other proven result, and "???" when
                                    // the search ended without proving the move.
                                    if (node.isKnown() && node.knownScore(1) == 0)
                                        sb.append("===");
                                    else
                                    if (node.isKnown())
                                    {
                                        sb.append(node.conciseDescription(1));
                                        sb.append(node.depth());
                                    }
                                    else
                                        sb.append("???");
                                    sb.append("</td>");

                                    
                                    // Progress counts only completed cells; pairings that throw
                                    // skip this call.
                                    listener.reportProgress(count++);
                                }
                                catch (Exception e)
                                {
                                   // On an exception any partial cell is discarded and a "---" cell
                                   // is written for that pairing, and the loop continues with the next one.
                                   sb.setLength(cellStart);
                                   sb.append("<td>---</td>");
                                   e.printStackTrace(); 
                                }
                            }
                    sb.append("</tr>\n");
                }

        // All rows are stored as one string, which paragraph appends unchanged below its header
        // row.
        config.put("ROWS", sb.toString());
        
        listener.endWork("");
    }

    @Override
    public void paragraph(StringBuilder report)
    {
        report.append("<div class=\"section\">");
        report.append("<h2 id=\"").append(this.getClass().getSimpleName()).append("\">Chess Line Outcomes</h2>");
        
        report.append("\n\n<table class=\"compact_report\">");
        
        report.append("<tr>");
        report.append("<th>").append("&nbsp;").append("</th>");
        for (int a1=0; a1<PCS.length-2; ++a1)
            for (int a2=a1+1; a2<PCS.length-1; ++a2)
                for (int a3=a2+1; a3<PCS.length; ++a3)
                {
                    report.append("<th>");
                    {
                        // Subject:
                        report.append(ABB[a1]).append(ABB[a2]).append(ABB[a3]);
                    }
                    report.append("</th>");
                }
        report.append("</tr>\n");
        
       report.append(config.get("ROWS"));
        
        report.append("</table>\n\n");
        
        report.append("</div>\n");
    }

    @Override
    public Map<String, Object> params()
    {
        Map<String, Object> params = new HashMap<>();
        return params;
    }
    
    /**
     * Adds no contents entry, so this section has no link in the report index.
     */
    @Override
    public void htmlTableOfContents(StringBuilder sb)
    {
    }

    @Override
    protected List<String> results()
    {
        List<String> results = new ArrayList<>();
        return results;
    }

    @Override
    protected List<String> headers()
    {
         List<String> headers = new ArrayList<>();
        return headers;
    }

    @Override
    public void setParams(Map<String, Object> params)
    {
        config.putAll(params);
    }

    /**
     * Always true, so the full grid is recomputed whenever an update is checked.
     */
    @Override
    protected boolean updateRequired()
    {
        return true;
    }

    @Override
    public boolean isGameConsumer()
    {
        return false;
    }

}
