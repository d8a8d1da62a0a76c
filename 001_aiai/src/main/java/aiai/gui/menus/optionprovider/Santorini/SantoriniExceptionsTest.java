/*
 * Adds a game-developer report that stress-tests a Hybrid search on one fixed Santorini position.
 * doTheWork replays thirteen moves of a power game between Hypnus and Zeus, then plays 1000 games
 * from that position with the search choosing every move, reporting progress after each game.
 * playGame returns 1 whenever a game throws and appends the last move, the chain of exception
 * messages and the root stack trace. The report is therefore an error-rate line followed by every
 * failure log.
 */
package aiai.gui.menus.optionprovider.Santorini;

import aiai.analysis.SearchUtils;
import aiai.analysis.game.santorini.SantoriniHelper;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import java.io.PrintWriter;
import java.io.StringWriter;

import search.Hybrid;
import search.Search;

public class SantoriniExceptionsTest extends BackgroundReportTask{

	
	@Override
	public String displayName() {
		return "Santorini Errors";
	}
	
	@Override
	public char mnemonic() {
		return 0;
	}
	
	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.GAME_DEV;
	}
	
	@Override
	public String doTheWork(SwingWorkerListener listener) throws Exception {
		StringBuilder sb = new StringBuilder();
		Domain dom =  SantoriniHelper.powerGame("Hypnus","Zeus");
		DomainUtils.applyAction(dom, "b2");
		DomainUtils.applyAction(dom, "c3");
		DomainUtils.applyAction(dom, "b4");
		DomainUtils.applyAction(dom, "d3");
		DomainUtils.applyAction(dom, "c3->d4");
		DomainUtils.applyAction(dom, "Tile-e5");
		DomainUtils.applyAction(dom, "d3->e3");
		DomainUtils.applyAction(dom, "Tile-e4");
		DomainUtils.applyAction(dom, "b2->c2");
		DomainUtils.applyAction(dom, "Tile-c1");
		DomainUtils.applyAction(dom, "b4->b3");
		DomainUtils.applyAction(dom, "Tile-a4");
		DomainUtils.applyAction(dom, "c2->d2");
		double THINK_TIME = 0.1;
		// One search instance is reused for all 1000 games.
		Search hybrid = SearchUtils.getInstance(Hybrid.class.getCanonicalName(), -1, THINK_TIME, null);
		
		int errorCountHybrid = 0;
		int count = 0;
		listener.startWork(1000);
		for(int i=0;i<1000; i++) {
			errorCountHybrid += playGame("=== GUCTDebug ===",dom,hybrid,sb);
			count++;
			listener.reportProgress(count);
			listener.reportProgress(count+"/1000: "+dom.name()+": ("+errorCountHybrid+")");
		}
		listener.endWork("");
		
		// Dividing the error count by 10 turns a count out of 1000 games into a whole percent,
		// e.g. 37 failures give 3%. The line is inserted at the front so it comes before the
		// failure logs.
		sb.insert(0,"Hybrid error rate: "+(errorCountHybrid/10)+"%\n\n");
		return sb.toString();
	}

	/**
	 * Plays one game to the end on the object returned by deepCopy, reassigning only the local
	 * parameter, so the caller keeps its starting domain reference. Returns 0 when the game
	 * reaches a terminal state and 1 if anything is thrown. In the failure case, action holds the
	 * last move returned by the search before the exception.
	 */
	private static int playGame(String title, Domain dom, Search s, StringBuilder sb) {
		String action = "";
		try {
			dom = dom.deepCopy();
			while(!dom.isTerminal()) {
				action = s.search(null, dom, null);
				DomainUtils.applyAction(dom, action);
			}
		} catch(Exception e) {
			sb.append(title).append("\n");
			sb.append("Last move: ").append(action).append("\n");
			Throwable t = null;
			// Walks the cause chain, appending every non-null message; t ends as the innermost
			// cause, whose stack trace is then written into the report.
			for(Throwable ei = e; ei != null; ei = ei.getCause()) {
				//Print out and find the root exception
				if(ei.getMessage()!=null)
					sb.append(ei.getMessage()).append("\n");
				t = ei;
			}
			if(t != null) {
				StringWriter sw = new StringWriter();
				t.printStackTrace(new PrintWriter(sw));
				sb.append(sw.toString());
			}
			sb.append("\n");
			return 1; 
		}
		return 0;
	}
}
