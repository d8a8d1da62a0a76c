/*
 * Runs one search on a copy of the current position and turns what it did into an HTML report.
 * searchAndReport drives the whole run and reads its figures from the search's stats map.
 * pvDescription replays the principal variation on a second copy to turn action indices into
 * notations. rootMoves lists the root's children, adding window columns when they are alpha-beta
 * nodes.
 */
package aiai.analysis.performance;

import aiai.analysis.SearchUtils;
import aiai.analysis.utility.Formatting;
import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import search.Search;
import search.WorkerListener;
import search.node.AlphaBetaNode;
import search.node.DisplayNode;
import search.node.Node;

/**
 * Runs one search on the current position and reports what it did: budget used, depth reached,
 * effective branching factor, the principal variation, and the value and search window of every
 * move at the root.
 */
public final class ABPostmortemAnalysis
{
	private ABPostmortemAnalysis()
	{
		// Static helpers only.
	}

	public static String searchAndReport(DomainWrapper dw, WorkerListener listener, String searchClass, Map<String, Object> searchConfig)
		throws Exception
	{
		// The search runs on this deep copy rather than on the wrapper's domain; the heading
		// numbers the coming move, so after 10 moves it reads move 11.
		Domain dom = dw.domain().deepCopy();
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>").append(Formatting.styleSheet()).append("</head><body>\n");
		sb.append("<h2>Search postmortem: ").append(dom.name()).append(", move ").append(dom.historyCount() + 1).append("</h2>\n");
		// A finished game gets a closed page at once, before any search is built or timed.
		if (dom.isTerminal())
		{
			sb.append("<p>The game is over; there is nothing to search.</p></body></html>");
			return sb.toString();
		}

		Search ai = SearchUtils.getInstance(searchClass, -1, -1, searchConfig);
		long start = System.nanoTime();
		String best = ai.search(listener, dom, null);
		// Elapsed nanoseconds divided by 1e9 give seconds, e.g. 2,500,000,000 ns is 2.5 s.
		double secs = (System.nanoTime() - start) / 1e9;
		Map<String, Object> stats = ai.stats();

		int actions = dom.numActions();
		// A missing stats key gives null and its rows are skipped; a value that is not a Number
		// would throw here.
		Number its = (Number) stats.get("Iterations");
		Number depth = (Number) stats.get("Depth");
		sb.append("<table class=\"compact_report\">\n");
		row(sb, "Search", ai.toString());
		row(sb, "Player", dom.getOwnerName());
		row(sb, "Chosen move", best);
		row(sb, "Legal moves", Integer.toString(actions));
		row(sb, "Time", Definitions.twodp.format(secs) + "s");
		if (its != null)
		{
			row(sb, "Iterations", its.toString());
			// The rate needs a non-zero time, otherwise the division gives infinity.
			if (secs > 0)
				row(sb, "Iterations per second", Long.toString(Math.round(its.doubleValue() / secs)));
		}
		if (depth != null)
		{
			row(sb, "Depth completed", depth.toString());
			// The guards keep the root well defined: depth 0 would divide by zero, and one
			// iteration gives 1 at any depth. For example, 1,000,000 iterations at depth 6 give
			// 10.
			if (its != null && depth.intValue() > 0 && its.doubleValue() > 1)
			{
				// The branching factor that would give this many iterations at this depth.
				double ebf = Math.pow(its.doubleValue(), 1.0 / depth.intValue());
				row(sb, "Effective branching factor", Definitions.twodp.format(ebf) + " of " + actions);
			}
		}
		// The instanceof test leaves out the row when the score is missing or not numeric.
		if (stats.get("searchScore") instanceof Number)
			row(sb, "Score", search.util.Formatting.abValueDescription(((Number) stats.get("searchScore")).intValue()));
		row(sb, "Valid", Boolean.toString(ai.isSearchValid()));
		sb.append("</table>\n");

		Object pv = stats.get("PV");
		// Only an int[] line is shown; any other type or a missing key leaves the section out.
		if (pv instanceof int[])
			sb.append("<h3>Principal variation</h3>\n<p>").append(pvDescription(dom, (int[]) pv)).append("</p>\n");

		Node root = ai.rootNode();
		if (root != null && root.children() != null)
			sb.append(rootMoves(dom, root));
		sb.append("</body></html>");
		return sb.toString();
	}

	private static void row(StringBuilder sb, String label, String value)
	{
		sb.append("<tr><th>").append(label).append("</th><td>").append(value).append("</td></tr>\n");
	}

	/**
	 * @return the moves of the line as notations, replayed on a copy of the position
	 */
	static String pvDescription(Domain dom, int[] pv)
	{
		Domain copy = dom.deepCopy();
		List<String> moves = new ArrayList<>();
		for (int mv : pv)
		{
			// The replay stops at the end of the game or at the first index out of range for the
			// replayed position, so a bad entry cuts the line short instead of throwing.
			if (copy.isTerminal() || mv < 0 || mv >= copy.numActions())
				break;
			moves.add(copy.actionDescription(mv));
			copy.applyNthAction(mv);
		}
		return moves.isEmpty() ? "(none)" : String.join(" ", moves);
	}

	/**
	 * @return a table of the root's children, best value first
	 */
	private static String rootMoves(Domain dom, Node root)
	{
		List<DisplayNode> children = new ArrayList<>();
		for (DisplayNode child : root.children())
		{
			if (child != null)
				children.add(child);
		}
		// Null children are dropped first so the sort cannot fail on them; the best mean value
		// comes first.
		children.sort((a, b) -> Float.compare(b.meanValue(), a.meanValue()));
		// The extra columns are chosen from the first child alone, so the cast below assumes every
		// child is an AlphaBetaNode when the first is.
		boolean ab = !children.isEmpty() && children.get(0) instanceof AlphaBetaNode;
		StringBuilder sb = new StringBuilder();
		// The count compares the children kept with the legal moves, e.g. "(12 of 30 searched)".
		sb.append("<h3>Moves at the root (").append(children.size()).append(" of ").append(dom.numActions()).append(" searched)</h3>\n");
		sb.append("<table class=\"compact_report\">\n<tr><th>Move</th><th>Value</th>");
		if (ab)
			sb.append("<th>Exact</th><th>Window</th><th>Depth</th>");
		sb.append("<th>Visits</th></tr>\n");
		for (DisplayNode child : children)
		{
			// An index outside the legal moves is shown raw, e.g. "#-1".
			String move = child.n() >= 0 && child.n() < dom.numActions() ? dom.actionDescription(child.n()) : "#" + child.n();
			sb.append("<tr><td>").append(move).append("</td><td>").append(child.valueDescription()).append("</td>");
			if (ab)
			{
				AlphaBetaNode n = (AlphaBetaNode) child;
				// The "Exact" column shows "yes" when isInRange holds and "bound" otherwise; the
				// next cell shows rangeMin and rangeMax.
				sb.append("<td>").append(n.isInRange() ? "yes" : "bound").append("</td>");
				sb.append("<td>").append(Arrays.toString(new int[] { n.rangeMin, n.rangeMax })).append("</td>");
				sb.append("<td>").append(n.lastSearchDepth).append("</td>");
			}
			sb.append("<td>").append(child.visits()).append("</td></tr>\n");
		}
		sb.append("</table>\n");
		return sb.toString();
	}
}
