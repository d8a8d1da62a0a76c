/*
 * Ranks the legal moves of one position by pooling points from several sources, and renders the
 * result as HTML. The opening library, the endgame library and the game's own recommended order
 * each award POINTS to their first six moves. Each non-abstract search class not marked debug,
 * stupid, mirror or broken is then run on the position. It scores once by its sorted root children
 * and then AGG_POINTS more times by its chosen move. All sources add into one votes array indexed
 * by action, which orders the committee table at the head of the report.
 */
package aiai.analysis.position;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import search.Heuristic;
import search.Search;
import search.SearchTypes;
import search.SearchUtils;
import search.WorkerListener;
import search.book.endings.EndGameTable;
import search.book.openings.OpeningTable;
import search.hash.EndGameEntry;
import search.hash.OpeningEntry;
import search.node.DisplayNode;
import search.util.NodeSorters;

public class MoveAnalysis {
	/**
	 * Points for first to sixth place. They sum to 26, which matches AGG_POINTS, so a search's
	 * repeated-run score carries the same total as its ranked score.
	 */
	private static final int[] POINTS = {10,6,4,3,2,1};
	private static final int AGG_POINTS = 26;
	/**
	 * Pairs an action index with its description so moves can be sorted by votes while still
	 * indexing the votes array.
	 */
	private static class Moves {
		final int idx;
		final String desc;
		public Moves(int idx,String desc){
			this.idx = idx;
			this.desc = desc;
		}
	}
	/**
	 * Gets one search's opinion from a single run. When the root has children, they are sorted by
	 * score and the top six take POINTS by place, each at its action index n(); six or more
	 * children spend all 26 points. When the root is null or has no children, the returned move
	 * alone gets 10.
	 */
	private static int[] testPosition(DomainWrapper dw, Search search, EndGameTable endings) throws Exception {
		int[] votes = new int[dw.domain().numActions()];
		String best = search.search(null, dw.domain(), endings);
		DisplayNode root = search.rootNode();
		DisplayNode[] children = root==null?null: root.children();

		if (children!=null) {
			DisplayNode[] nodes = NodeSorters.sort(search.rootNode(), dw.domain(),"score");
			for (int i=0;i<POINTS.length && i<nodes.length;i++) {
				if (nodes[i]!=null) votes[nodes[i].n()] += POINTS[i];
			}
		} else {
			int idx = DomainUtils.actionIndex(dw.domain(), best);
			votes[idx] += POINTS[0];
		}
		return votes;
	}
	
	/**
	 * Runs the same search AGG_POINTS times and gives one point per run to the returned move. A
	 * search that always agrees puts all 26 on one move, while one that wavers spreads them, say
	 * 20 and 6.
	 */
	private static int[] aggPosition(DomainWrapper dw, Search search, EndGameTable endings) throws Exception {
		int[] votes = new int[dw.domain().numActions()];
		for (int i=0;i<AGG_POINTS;i++) {
			String best = search.search(null, dw.domain(), endings);
			int idx = DomainUtils.actionIndex(dw.domain(), best);
			votes[idx]++;
		}
		return votes;
	}

	public static String test(DomainWrapper dw,WorkerListener listener,OpeningTable openings,EndGameTable endings) throws Exception {
		
		System.out.println("Starting test...");
		int[] votes = new int[dw.domain().numActions()];
		Moves[] moves = new Moves[dw.domain().numActions()];
		for (int i=0;i<moves.length;i++) moves[i] = new Moves(i,dw.domain().actionDescription(i));
		// Library and game-order points go into votes before any search runs; each helper returns
		// an empty string when it has nothing to show.
		String openingTable = openingTable(dw, openings, votes);
		String endGameTable = endgameTable(dw, endings, votes);
		String gameOrderTable = gameOrder(dw,votes);
		List<Class<? extends Search>> searchClasses = SearchUtils.listAllSearches();
		// Progress advances one unit per listed class, including classes skipped below, so it
		// reaches the list size after the loop.
		listener.startWork(searchClasses.size());
		int count=0;
		StringBuilder searchTable = new StringBuilder();
		searchTable.append("<H1>").append("Search Votes Details").append("</H1>");
		searchTable.append("<P>The available nodes are sorted by score, with the moves scored GP-style (10 for first place, 6 for second, etc.).</P>");
		searchTable.append("<TABLE>");
		searchTable.append("<TR><TH>Search</TH>");
		for (Moves m : moves) {
			searchTable.append("<TH>").append(m.desc).append("</TH>");
		}
		searchTable.append("</TR>");
		StringBuilder aggregateTable = new StringBuilder();
		aggregateTable.append("<H1>").append("Aggregated Votes Details").append("</H1>");
		aggregateTable.append("<P>The search is run N times, with 1 point awarded for the best move each run.  N="+AGG_POINTS+" to give equal weight to the GP-scoring</P>");
		aggregateTable.append("<TABLE>");
		aggregateTable.append("<TR><TH>Search</TH>");
		for (Moves m : moves) {
			aggregateTable.append("<TH>").append(m.desc).append("</TH>");
		}
		aggregateTable.append("</TR>");
		for (Class<? extends Search> s : searchClasses) {
			System.out.println("== Seeking opinion from " + s.getName()+" ==");
			listener.reportProgress(count++);
			if (Modifier.isAbstract(s.getModifiers())) continue;
			// A separate instance is built only to read the search types; this needs a public
			// no-argument constructor, and an exception here is not caught inside test.
			EnumSet<SearchTypes> searchTypes = s.getConstructor().newInstance().searchTypes();
			if (searchTypes.contains(SearchTypes.DEBUG) 
					|| searchTypes.contains(SearchTypes.STUPID) 
					|| searchTypes.contains(SearchTypes.MIRROR)
					|| searchTypes.contains(SearchTypes.BROKEN)) continue;
			Class<Search> sc = (Class<Search>) Class.forName(s.getCanonicalName());
			Search search = sc.getConstructor().newInstance();
			Map<String, Object> args = search.defaults();
			search.init(args);
			try {
				final int[] svotes = testPosition(dw,search,endings);
				searchTable.append("<TR>");
				searchTable.append("<TD>").append(s.getSimpleName()).append("</TD>");
				for (int i=0;i<svotes.length;i++) {
					searchTable.append("<TD>").append(svotes[i]==0?"--":Integer.toString(svotes[i])).append("</TD>");
					votes[i] += svotes[i];
				}
				searchTable.append("</TR>");
			} catch (Throwable t) {
				t.printStackTrace();
				searchTable.append("<TR>");
				searchTable.append("<TD>").append(s.getSimpleName()).append("</TD>");
				searchTable.append("<TD>").append("Error").append("</TD>");
				searchTable.append("</TR>");
			}
			try {
				final int[] agg = aggPosition(dw,search,endings);
				aggregateTable.append("<TR>");
				aggregateTable.append("<TD>").append(s.getSimpleName()).append("</TD>");
				for (int i=0;i<agg.length;i++) {
					aggregateTable.append("<TD>").append(agg[i]==0?"--":Integer.toString(agg[i])).append("</TD>");
					votes[i] += agg[i];
				}
				aggregateTable.append("</TR>");
			} catch (Throwable t) {
				t.printStackTrace();
				aggregateTable.append("<TR>");
				aggregateTable.append("<TD>").append(s.getSimpleName()).append("</TD>");
				aggregateTable.append("<TD>").append("Error").append("</TD>");
				aggregateTable.append("</TR>");
			}
		}
		listener.reportProgress(count++);
		searchTable.append("</TABLE>");
		aggregateTable.append("</TABLE>");
		StringBuilder votesTable = new StringBuilder();
		votesTable.append("<H1>").append("Best Move by Committee").append("</H1>");
		votesTable.append("<TABLE>");
		votesTable.append("<TR><TH>Move</TH><TH>Votes</TH></TR>");
		// Sorts by votes, highest first. Arrays.sort on objects is stable and moves starts in
		// action order, so tied moves keep the lower index first.
		Arrays.sort(moves, (a,b)->{
			return Integer.compare(votes[b.idx], votes[a.idx]);
		});
		for (Moves m : moves) {
			votesTable.append("<TR><TH>").append(m.desc).append("</TH><TH>").append(votes[m.idx]).append("</TH></TR>");
		}
		votesTable.append("</TABLE>");
		
		StringBuilder sb = new StringBuilder();
		sb.append(votesTable);
		sb.append(openingTable);
		sb.append(endGameTable);
		sb.append(gameOrderTable);
		sb.append(searchTable);
		sb.append(aggregateTable);
		
		return sb.toString();
	}

	private static String openingTable(DomainWrapper dw, OpeningTable openings, int[] votes) {

		StringBuilder openingTable = new StringBuilder();
		openingTable.append("<H1>").append("Opening library").append("</H1>");
		boolean openingExists = false;
		openingTable.append("<TABLE>");
		openingTable.append("<TR><TH>Move</TH><TH>Value</TH><TH>Count</TH></TR>");
		Domain dom = dw.domain();
		List<OpeningEntry> entries = new ArrayList<>();
		for (int n=0;n < dom.numActions();n++) {
			final OpeningEntry entry = getOpeningMove(openings,dom, n);
			if (entry!=null) {
				entries.add(entry);
				openingExists = true;
			}
		}
		// Orders ascending by lowerBound using the sign of the difference, so the entry with the
		// smallest lower bound comes first and takes 10 points.
		Collections.sort(entries,(a,b)->(int)Math.signum(a.lowerBound()-b.lowerBound()));
		int vidx=0;
		for (OpeningEntry entry:entries) {
			// The lookup key was the position hash XOR the move's relative hash. XORing the
			// position hash out of the entry's hash leaves the relative hash, which the wrapper
			// maps back to an action index.
			int index = dw.childFromRelativeHash(entry.getHash() ^ dw.domain().hash());
			openingTable.append("<TR><TD>").append(dom.actionDescription(index)).append("</TD><TD>").append(entry.description()).append("</TD><TD>").append(entry.resultCount()).append("</TD></TR>");
			if (vidx<POINTS.length) {
				votes[index]+=POINTS[vidx++];
			}
		}
		openingTable.append("</TABLE>");
		// The HTML is built even when no entry was found, then discarded.
		if (!openingExists) return "";
		return openingTable.toString();
	}
	private static OpeningEntry getOpeningMove(OpeningTable openings,
			Domain dom, int n) {
		// Without an opening table every move yields no entry, so the section is omitted and adds
		// no votes.
		if (openings==null) return null;
		return openings.viewEntry(dom.hash() ^ dom.relativeActionHash(n));
	}
	private static String endgameTable(DomainWrapper dw, EndGameTable endings, int[] votes) {

		StringBuilder openingTable = new StringBuilder();
		openingTable.append("<H1>").append("Endgame library").append("</H1>");
		boolean openingExists = false;
		openingTable.append("<TABLE>");
		openingTable.append("<TR><TH>Move</TH><TH>Value</TH><TH>Depth</TH></TR>");
		Domain dom = dw.domain();
		List<EndGameEntry> entries = new ArrayList<>();
		final int owner = dom.getOwner();
		for (int n=0;n < dom.numActions();n++) {
			// Looks up the position after move n by XORing the move's relative hash into the
			// current position hash; a miss gives null and the move is skipped.
			final EndGameEntry entry = (EndGameEntry) endings.table.getNoCreate(dom.hash() ^ dom.relativeActionHash(n));
			if (entry!=null) {
				entries.add(entry);
				// Move index and side to move are written onto the entry object itself, so each
				// row still knows its move after sorting.
				entry.moveIndex = n;
				entry.owner = owner;
				openingExists = true;
			}
		}
		// Uses EndGameEntry's own ordering; the first six after sorting take POINTS.
		Collections.sort(entries);
		int vidx=0;
		for (EndGameEntry entry:entries) {
			openingTable.append("<TR><TD>").append(dom.actionDescription(entry.moveIndex)).append("</TD><TD>").append(entry.description()).append("</TD><TD>").append(entry.depth).append("</TD></TR>");
			if (vidx<POINTS.length) {
				votes[entry.moveIndex]+=POINTS[vidx++];
			}
		}
		openingTable.append("</TABLE>");
		if (!openingExists) return "";
		return openingTable.toString();
	}
	
	private static String gameOrder(DomainWrapper dw, int[] votes) {
		StringBuilder table = new StringBuilder();
		table.append("<H1>").append("Ranking recommended by game").append("</H1>");
		table.append("<TABLE>");
		table.append("<TR><TH>Move</TH></TR>");
		Domain dom = dw.domain();
		// Only domains that also implement Heuristic get this section and its votes.
		if (!(dom instanceof Heuristic)) return "";
		// Indexes are taken in the returned order, the first six getting POINTS; every listed move
		// gets a row.
		int[] order = dom.recommendedMoveOrder(dom.getOwner(), -1, -1, -1);
		int vidx=0;
		for (int orderIdx:order) {
			table.append("<TR><TD>").append(dom.actionDescription(orderIdx)).append("</TD></TR>");
			if (vidx<POINTS.length) {
				votes[orderIdx]+=POINTS[vidx++];
			}
		}
		table.append("</TABLE>");
		return table.toString();
	}
}
