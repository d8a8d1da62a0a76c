/*
 * Measures how fast game domains run under search and writes the figures as HTML tables. profile
 * builds one SpeedStats record for a domain's start position: median UCT and GUCT iteration
 * counts, median nanosecond timings of the basic domain operations, and alpha-beta cost by depth.
 * When asked, it also plays a game of up to 19 moves and records one SpeedStats per move. testItem
 * turns a record into table rows, catching any failure as a FAIL row. allTests runs testItem over
 * every matching file in one wide table, and oneItem covers a single domain in a transposed table.
 */
package aiai.analysis.performance;

import aiai.analysis.utility.TestUtilities;
import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.AlphaBeta;
import search.GUCT;
import search.Heuristic;
import search.Search;
import search.UCT;
import search.WorkerListener;

/**
 * All methods are static and keep no state between calls, so each report is built from scratch.
 */
public class Performance {

	/**
	 * Holds the figures for one position; the timing fields hold nanoseconds and the search fields
	 * hold iteration counts.
	 */
	public static class SpeedStats {

		/**
		 * UCT iterations at the position; profile stores a median of 11 runs and per-move records
		 * store a single run.
		 */
		int searchIts = 0;
		public int  searchItsHash;
		long playoutNS = 0;
		long generateNS = 0;
		long deepCopyNS = 0;
		long applyNS = 0;
		long numerateNS = 0;
		long heuristicNS = 0;
		long moveOrderNS = 0;
		long hashNS = 0;
		long actionHashNS = 0;


		/**
		 * The hash figures are copied from a GUCT table; a size of 0 makes report print N/A for
		 * hash efficiency.
		 */
		long hashTableSize = 0;
		long hashRequests = 0;
		long hashRecords = 0;
		long hashHits = 0;
		long hashMisses = 0;

		// Alpha-beta timings and iteration counts per search depth.
		List<Double> abDepthSecs = new ArrayList<Double>();
		List<Integer> abDepthIts = new ArrayList<Integer>();

		/**
		 * Stays null unless profile is run with perMove, and testItem checks for that null before
		 * writing per-move rows.
		 */
		List<SpeedStats> statsPerMove;

		/**
		 * The order must match the array from report, because testItem pairs HEADERS[i] with
		 * results[i]; both have 13 entries.
		 */
		public static String[] HEADERS = new String[]{
				"Search Its/Sec (UCT)",
				"Hashed Search Its/Sec (UCT)",
				"Generate speed (ns)",
				"Playout speed (ns) (UCT)",
				"Copy speed (ns)",
				"Apply speed (ns)",
				"Count speed (ns)",
				"Heuristic speed (ns)",
				"Move Order speed (ns)",
				"Hash speed (ns)",
				"Action hash speed (ns)",
				"Hash efficiency",
				"AB speeds by depth"
		};


		/**
		 * Integer percentage, truncated; for example top 3 and bottom 8 give 300/8 = 37, shown as
		 * "37%". A zero or negative bottom gives "--" and avoids division by zero.
		 */
		private static String pct(long top, long bottom) {
			if (bottom <= 0) return "--";
			return Long.toString((100*top)/bottom) +"%";
		}

		/**
		 * The heuristic and move-order columns use the passed domain only to decide between a
		 * number and N/A; moveOrderNS is measured for every domain but shown only for Heuristic
		 * ones.
		 */
		public String[] report(Domain dom) {
			return new String[] {
					Integer.toString(searchIts),
					Integer.toString(searchItsHash),
					Long.toString(generateNS),
					Long.toString(playoutNS),
					Long.toString(deepCopyNS),
					Long.toString(applyNS),
					Long.toString(numerateNS),
					(dom instanceof Heuristic) ? Long.toString(heuristicNS) : "N/A",
					(dom instanceof Heuristic) ? Long.toString(moveOrderNS) : "N/A",
					Long.toString(hashNS),
					Long.toString(actionHashNS),
					(hashTableSize > 0) ? 
							"r="+pct(hashRecords, hashTableSize)+",h="+pct(hashHits, hashRequests)+",m="+pct(hashMisses, hashRequests) :
								"N/A",
					summariseAB()
			};
		}

		/**
		 * Builds an HTML table with one row per depth searched; the depth is the list index plus
		 * one.
		 */
		private String summariseAB() {
			StringBuilder sb = new StringBuilder();
			sb.append("<TABLE>");
			sb.append("<TR><TH>Depth</TH><TH>Duration(ms)</TH><TH>Iterations</TH><TH>x</TH></TR>");
			
			for (int i=0;i<abDepthSecs.size();i++) {
				sb.append("<TR>");
				sb.append("<TD>").append(1+i).append("</TD>");
				// Seconds are turned into whole milliseconds by truncation, so 0.0047 s shows as
				// 4.
				sb.append("<TD>").append((int) (abDepthSecs.get(i)*1000)).append("</TD>");
				sb.append("<TD>").append(abDepthIts.get(i)).append("</TD>");		
				sb.append("<TD>");
				if (i == 0) {
					sb.append("&nbsp;");
				} else {
					// The growth factor from the previous depth; for example 40 then 200
					// iterations give 200/40 = 5.0, formatted with Definitions.twodp. Depth 1 has
					// no predecessor, so it gets a blank cell.
					sb.append(Definitions.twodp.format(abDepthIts.get(i) / (double) abDepthIts.get(i-1)));
				}				
				sb.append("</TD>");
				sb.append("</TR>");
			}

			sb.append("</TABLE>");
			return sb.toString();
		}

	}


	/**
	 * Runs the whole-position measurements on dom, with the per-move game optionally in between.
	 * Each timed step uses its own deep copy so that no step changes the state another step
	 * measures.
	 */
	private static SpeedStats profile(Domain dom, boolean perMove) throws Exception {
		
		// These settings are laid over each engine's own defaults, so the UCT and GUCT runs share
		// the same limits.
		Map<String, Object> overrides = new HashMap<String, Object>();
		overrides.put("maxSearchSecs", 1.0);
		overrides.put("quietMode", true);
		overrides.put("shortcutMode", true);
		overrides.put("maxIterations", -1);
		
		SpeedStats stats = new SpeedStats();
		
		// Do searches.
		Search uct = new UCT();
		Map<String, Object> uctDefaults = uct.defaults();
		uctDefaults.putAll(overrides);
		uct.init(uctDefaults);
		// Eleven searches of the same start position; after sorting, index 5 is the median, which
		// damps outlier runs.
		int[] uctIterations  = new int[11];
		for (int i=0;i<11;i++) {	
			uct.search(null, dom, null);
			uctIterations[i] = (Integer) uct.stats().get("Iterations");
		}
		Arrays.sort(uctIterations);
		stats.searchIts = uctIterations[5];

		GUCT guct = new GUCT();
		Map<String, Object> guctDefaults = guct.defaults();
		guctDefaults.putAll(overrides);
		guct.init(guctDefaults);
		int[] guctIterations  = new int[11];
		for (int i=0;i<11;i++) {	
			guct.search(null, dom, null);
			guctIterations[i] = (Integer) guct.stats().get("Iterations");
		}
		Arrays.sort(guctIterations);
		stats.searchItsHash = guctIterations[5];

		if (guct.table != null) {
			stats.hashTableSize = (guct.table.table != null) ? guct.table.table.length : 0;
			stats.hashRecords = guct.table.records;
			stats.hashRequests = guct.table.requests;
			// Hits are worked out as requests minus records; for example 1000 requests and 300
			// records count as 700 hits.
			stats.hashHits = guct.table.requests - guct.table.records;
			stats.hashMisses = guct.table.misses;
		}

		// Per move stats.
		if (perMove) {

			// Do searches.
			Search perMoveUct = new UCT();
			// One UCT and one GUCT engine are reused for every move of the game.
			Map<String, Object> perMoveUctDefaults = perMoveUct.defaults();
			perMoveUctDefaults.putAll(overrides);
			perMoveUct.init(perMoveUctDefaults);

			GUCT perMoveHashGuct = new GUCT();
			Map<String, Object> hashGuctDefaults = perMoveHashGuct.defaults();
			hashGuctDefaults.putAll(overrides);
			perMoveHashGuct.init(hashGuctDefaults);

			stats.statsPerMove = new ArrayList<SpeedStats>();

			// The ++count < 20 test stops the game after at most 19 moves: count reaches 19 on the
			// last accepted move and 20 ends the loop.
			int count = 0;

			// The game is played on a copy, so dom stays at the start position for the median
			// measurements that follow.
			Domain dom2 = dom.deepCopy();
			while (!dom2.isTerminal() && ++count < 20) {

				SpeedStats perMoveStats  = new SpeedStats();
				stats.statsPerMove.add(perMoveStats);

				// Copy
				{
					long t0 = System.nanoTime();
					// The copy is timed and also replaces dom2, so the rest of the move works on
					// the fresh copy.
					dom2 = dom2.deepCopy();
					perMoveStats.deepCopyNS = System.nanoTime() - t0;
				}

				// Generate
				{
					long t0 = System.nanoTime();
					dom2.generateActions();
					perMoveStats.generateNS = System.nanoTime() - t0;
				}
				// Count
				{
					long t0 = System.nanoTime();
					dom2.numActions();
					perMoveStats.numerateNS = System.nanoTime() - t0;
				}


				// The UCT choice is kept so that the game can be advanced by that action at the
				// end of the move.
				String action = perMoveUct.search(null, dom2, null);
				perMoveStats.searchIts = (Integer) perMoveUct.stats().get("Iterations");

				perMoveHashGuct.search(null, dom2, null);
				perMoveStats.searchItsHash = (Integer) perMoveHashGuct.stats().get("Iterations");

				if(perMoveHashGuct.table != null) {
					// These assignments record the table state after this move's search in
					// perMoveStats, leaving the whole-game hash figures in stats untouched.
					perMoveStats.hashTableSize = (perMoveHashGuct.table.table != null) ? perMoveHashGuct.table.table.length : 0;
					perMoveStats.hashRecords = perMoveHashGuct.table.records;
					perMoveStats.hashRequests = perMoveHashGuct.table.requests;
					perMoveStats.hashHits = perMoveHashGuct.table.requests - perMoveHashGuct.table.records;
					perMoveStats.hashMisses = perMoveHashGuct.table.misses;
				}

				// Playout
				Domain dom3 = dom2.deepCopy();
				// Per-move timings are single measurements, not medians, so they are noisier than
				// the whole-position figures.
				long t0 = System.nanoTime();
				dom3.evaluate();
				perMoveStats.playoutNS = System.nanoTime() - t0;

				// Heuristics
				if (dom2 instanceof Heuristic) {
					Heuristic dom4 = (Heuristic) dom2.deepCopy();
					long t0h = System.nanoTime();
					dom4.calcHeuristics();
					long t2h = System.nanoTime();
					perMoveStats.heuristicNS = (t2h - t0h);
				}




				// Recommended move order.
				Domain dom5 = dom2.deepCopy();
				long t0m = System.nanoTime();
				dom5.recommendedMoveOrder(dom5.getOwner() , -1,-1,-1);
				long t2m = System.nanoTime();
				perMoveStats.moveOrderNS = (t2m - t0m);


				// Alpha Beta.
				if (dom2 instanceof Heuristic) {
					// Depth rises from 1 until a search takes more than half a second, with 99 as
					// the deepest possible; the slow depth is still recorded before the loop
					// stops.
					for (int i=1;i<100;i++) {
						Search ab = new AlphaBeta();
						Map<String,Object> defaults = ab.defaults();
						defaults.put("maxSearchSecs", -1.0);
						defaults.put("quietMode", true);
						defaults.put("shortcutMode", true);
						defaults.put("maxIterations", -1);
						defaults.put("searchDepth", i);
						ab.init(defaults );

						// This searches the current position dom2, so each move gets alpha-beta
						// rows for its own position.
						ab.search(null, dom2, null);
						perMoveStats.abDepthIts.add((Integer) ab.stats().get("Iterations"));
						perMoveStats.abDepthSecs.add((Double) ab.stats().get("Seconds"));

						double sec = ((Double) ab.stats().get("Seconds")).doubleValue();
						if (sec >0.5) break;
					}
				}




				// Apply
				{
					// The action string chosen by UCT is mapped back to an index in dom2's
					// actions, and applying it moves the game to the next position.
					int actionIndex  = DomainUtils.actionIndex(dom2, action);
					long t0a = System.nanoTime();
					dom2.applyNthAction(actionIndex);
					perMoveStats.applyNS = System.nanoTime() - t0a;
				}

			}
		}

		// Copy and generate - median of 101 runs.
		long[] cTimes = new long[101];
		// The copy made at each pass is the one whose action generation is timed, so both timings
		// come from the same run.
		long[] hTimes = new long[101];

		for (int i = 0; i < 101; i++) {
			long t1c = System.nanoTime();
			Domain dom6 = dom.deepCopy();
			long t2c = System.nanoTime();
			cTimes[i] = (t2c - t1c);

			long t1h = System.nanoTime();
			dom6.generateActions();
			long t2h = System.nanoTime();
			hTimes[i] = (t2h - t1h);

		}

		// Index 50 of 101 sorted samples is the median.
		Arrays.sort(hTimes);
		stats.generateNS= hTimes[50];

		Arrays.sort(cTimes);
		stats.deepCopyNS = cTimes[50];

		// Playout - median of 101 playouts.
		long[] pTimes = new long[101];
		for (int i = 0; i < 101; i++) {
			Domain dom3 = dom.deepCopy();
			long t0 = System.nanoTime();
			dom3.evaluate();
			long t2 = System.nanoTime();
			pTimes[i] = (t2 - t0);
		}
		Arrays.sort(pTimes);
		stats.playoutNS = pTimes[50];

		// Apply all actions and take the median.
		long[] aTimes = new long[dom.numActions()];
		// Each available action is applied once to a fresh copy, and the middle sorted value, at
		// length >> 1, is taken as the median.
		for (int i = 0; i < dom.numActions(); i++) {
			Domain dom3 = dom.deepCopy();
			long t0 = System.nanoTime();
			dom3.applyNthAction(i);
			long t2 = System.nanoTime();
			aTimes[i] = (t2 - t0);
		}
		Arrays.sort(aTimes);
		stats.applyNS = aTimes[aTimes.length >> 1];

		// Numerate.
		long[] nTimes = new long[101];
		for (int i = 0; i < 101; i++) {
			Domain dom6 = dom.deepCopy();
			long t1c = System.nanoTime();
			dom6.numActions();
			long t2c = System.nanoTime();
			nTimes[i] = (t2c - t1c);
		}
		Arrays.sort(nTimes);
		stats.numerateNS= nTimes[50];


		// Heuristics
		if (dom instanceof Heuristic) {
			long[] hhTimes = new long[101];
			for (int i = 0; i < 101; i++) {
				Heuristic dom3 = (Heuristic) dom.deepCopy();
				long t0h = System.nanoTime();
				dom3.calcHeuristics();
				long t2h = System.nanoTime();
				hhTimes[i] = (t2h - t0h);
			}
			Arrays.sort(hhTimes);
			stats.heuristicNS = hhTimes[50];
		}

		// Recommended move order.
		long[] omTimes = new long[101];
		for (int i = 0; i < 101; i++) {
			Domain dom5 = dom.deepCopy();
			long t0m = System.nanoTime();
			dom5.recommendedMoveOrder(dom5.getOwner(),-1,-1,-1);
			long t2m = System.nanoTime();
			omTimes[i] = (t2m - t0m);
		}
		Arrays.sort(omTimes);
		stats.moveOrderNS = omTimes[50];

		// Hash.
		long[] hTimes2 = new long[101];
		for (int i = 0; i < 101; i++) {
			Domain dom6 = dom.deepCopy();
			long t1c = System.nanoTime();
			dom6.hash();
			long t2c = System.nanoTime();
			hTimes2[i] = (t2c - t1c);
		}
		Arrays.sort(hTimes2);
		stats.hashNS = hTimes2[50];

		// Action hash all.
		{
			// Unlike the other figures, this is the total time to hash every generated action
			// relative to the position, not a median.
			Domain dom6 = dom.deepCopy();
			List<? extends ActionInstance> actions = dom6.generateActions();
			long actionHash = 0;
			for(ActionInstance ai : actions) {
				long t0h = System.nanoTime();
				ai.relativeHash(dom6);
				long t1h = System.nanoTime();
				actionHash += (t1h - t0h);
			}
			stats.actionHashNS = actionHash;
		}


		// Alpha Beta.
		if (dom instanceof Heuristic) {
			{
				// Same depth-by-depth cost survey as in the per-move loop, here on the start
				// position dom, filling the whole-position table.
				for (int i=1;i<100;i++) {
					Search ab = new AlphaBeta();
					Map<String,Object> defaults = ab.defaults();
					defaults.put("maxSearchSecs", -1.0);
					defaults.put("quietMode", true);
					defaults.put("shortcutMode", true);
					defaults.put("maxIterations", -1);
					defaults.put("searchDepth", i);
					ab.init(defaults );

					ab.search(null, dom, null);
					stats.abDepthIts.add((Integer) ab.stats().get("Iterations"));
					stats.abDepthSecs.add((Double) ab.stats().get("Seconds"));

					double sec = ((Double) ab.stats().get("Seconds")).doubleValue();
					if (sec >0.5) break;
				}
			}
		}

		return stats;
	}


	/**
	 * Returns HTML rows and never throws, since any Throwable becomes a FAIL row. forMultiple
	 * chooses the wide layout with one row per record; otherwise the figures are laid out with one
	 * row per header.
	 */
	private static String testItem(DomainWrapper dw, boolean perMove, boolean forMultiple) {
		StringBuilder sb = new StringBuilder(1000);
		// The label is taken before the wrapper is replaced by its clean copy, so it reflects the
		// wrapper that was passed in.
		String fn = dw.hasFileName() ? dw.getFileName() : dw.domain().name();
		try {
						
			dw = DomainWrapper.cleanCopy(dw);

			// The skip check applies only in the multi-file run; a single item is always profiled.
			if (dw.hasFileName() && forMultiple && !TestUtilities.isValid(dw.getFileName())) {
				sb.append("<tr><th>").append(dw.getFileName()).append("</th>");
				sb.append("<td colspan=\"3\">");
				sb.append("<span style=\"color:green\">");				
				sb.append("SKIPPED");
				sb.append("</span>");
				sb.append("</td>");
				sb.append("</tr>");
				return sb.toString();
			}
			
			SpeedStats ss = profile(dw.newInstance(), perMove);

			if (forMultiple) {

				String[] results = ss.report(dw.domain());

				sb.append("<tr>");
				sb.append("<th>").append(fn).append("</th>");
				for (String result : results) {
					sb.append("<td>").append(result).append("</td>");
				}
				sb.append("</tr>");

				if (ss.statsPerMove != null) {
					int count = 0;
					for (SpeedStats moveStat : ss.statsPerMove) {

						sb.append("<tr>");
						// Per-move rows are labelled with the file name plus a zero-based move
						// number, such as name#0.
						sb.append("<th>").append(fn).append("#").append(count++).append("</th>");

						String[] moveResults = moveStat.report(dw.domain());
						for (String moveResult : moveResults) {
							sb.append("<td>").append(moveResult).append("</td>");						
						}
						sb.append("</tr>");
					}
				}				
			} else {

				// Transposed layout: one row per header, with the whole-position value first and
				// then one column per move.
				sb.append("<tr>");
				sb.append("<th>").append(fn).append("</th>");
				sb.append("<th>").append("&nbsp;").append("</th>");
				sb.append("</tr>");

				String[] results = ss.report(dw.domain());
				for (int i = 0; i < results.length; i++) {
					sb.append("<tr>");
					sb.append("<th>").append(SpeedStats.HEADERS[i]).append("</th>");
					sb.append("<td>").append(results[i]).append("</td>");

					if (ss.statsPerMove != null) {
						for (SpeedStats moveStat : ss.statsPerMove) {
							// report is rebuilt for each header and move, and only the i-th entry
							// is used.
							sb.append("<td>").append(moveStat.report(dw.domain())[i]).append("</td>");
						}

					}
					sb.append("</tr>");
				}

			}

		} catch (Throwable t) {

			t.printStackTrace();

			sb.append("<tr>");
			sb.append("<th>").append(fn).append("</th>");
			sb.append("<td colspan=\"3\">");
			sb.append("<span style=\"color:red\">");				
			sb.append("FAIL");
			sb.append("</span>");
			sb.append("</td>");
			sb.append("</tr>");

		}
		return sb.toString();

	}


	public static String allTests(WorkerListener listener, boolean perMove) throws Exception {
		StringBuilder sb = new StringBuilder(1000);

		// Progress is counted in files, and each file's position and name are reported before it
		// is profiled.
		List<String> fns = FileUtils.findMatchingFiles("mgl", "mgl");
		listener.startWork(fns.size());

		int count = 0;
		sb.append("<html>");
		sb.append("<body>");
		sb.append("<table>");
				
		sb.append("<tr>");
		sb.append("<th>Filename</th>");
		for (String resultHeader : SpeedStats.HEADERS) {
			sb.append("<th>").append(resultHeader).append("</th>");
		}
		sb.append("</tr>");
				
		for (String fn : fns) {
			listener.reportProgress(count++);
			listener.reportProgress(fn);

			try {
				
				// testItem already turns profiling failures into FAIL rows, so this catch deals
				// with errors raised while building the testing wrapper; such a file adds no row.
				sb.append(testItem(DomainWrapper.defaultForTesting(fn), perMove, true));			
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		sb.append("</table>");
		sb.append("</body>");
		sb.append("</html>");
		listener.endWork("Search complete");
		return sb.toString();

	}

	/**
	 * Runs one domain in the transposed layout; the listener is not used here.
	 */
	public static String oneItem(DomainWrapper dw, WorkerListener listener, boolean perMove) {
		StringBuilder sb = new StringBuilder(1000);
		sb.append("<html>");
		sb.append("<body>");
		sb.append("<table>");		
		sb.append(testItem(dw, perMove, false));
		sb.append("</table>");
		sb.append("</body>");
		sb.append("</html>");		
		return sb.toString();

	}

}
