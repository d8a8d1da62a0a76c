package aiai.gui.menus.optionprovider.research;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import java.text.NumberFormat;
import java.util.Map;

import search.AlphaBeta;
import search.parallel.ParallelAB;

/**
 * Tests efficiency of parallel alpha-beta
 * 
 * @see search.parallel.ParallelAB
 *
 */
public class ParallelTestOption extends BackgroundReportTask {

	@Override
	public String displayName() {
		return "||el efficiency test...";
	}

	@Override
	public char mnemonic() {
		return '\u0000';
	}

	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.GAME_DEV;
	}

	@Override
	public String doTheWork(SwingWorkerListener listener) throws Exception {
		DomainWrapper dw = Context.getDomainWrapper();
		Domain dom = dw.initialState().deepCopy();
		AlphaBeta ab = new AlphaBeta();
		ParallelAB ps = new ParallelAB();
		Map<String, Object> params = ps.defaults();
		int processors = Runtime.getRuntime().availableProcessors();
		int[][] results = new int[80][processors + 1];
		StringBuilder sb = new StringBuilder();
		sb.append("<TABLE>\n");
		sb.append("<TR>");
		sb.append("<TH>Control (AB)</TH>");
		for (int p = 1; p <= processors; p++) {
			sb.append("<TH>||el ").append(p).append((p==1) ? "thread</TH>"
					                                                  : "threads</TH>");
		}
		sb.append("</TR>\n");
		listener.startWork(results.length);
		for (int move = 0; move < results.length && !dom.isTerminal(); move++) {
			sb.append("<TR>");
			ab.init(ab.defaults());
			String action = ab.search(null, dom, null);
			results[move][0] = (Integer)ab.stats().get("Iterations");
			Integer depth = (Integer)ab.stats().get("Depth");
			
			sb.append("<TD>")
				.append(action).append("<BR/>its=").append(format(results[move][0]))
				.append("<BR/>depth=").append((depth == null) ? "---" : depth.toString())
				.append("<BR/>score=").append(ab.rootNode().conciseDescription(dom.getOwner()))
				.append("<BR/><STRONG>").append("100%</STRONG>")
				.append("</TD>");
			for (int p = 1; p <= processors; p++) {
				params.put("searchThreadCount", p);
				ps.init(params);
				String paction = ps.search(null, dom, null);
				Integer its = (Integer)ps.stats().get("Iterations");
				results[move][p] = (its == null) ? 0 : its.intValue();
				
				Integer depth2 = (Integer)ps.stats().get("Depth");
				
				sb	
					.append("<TD>").append((paction.equals(action)) ? action
																		: "<span color=\"blue\">" + paction + "</span>")
					.append("<BR/>its=").append(format(results[move][p]))
					.append("<BR/>depth=").append((depth2 == null) ? "---" : depth2.toString())
					.append("<BR/>score=").append(ps.rootNode().conciseDescription(dom.getOwner()))
					.append("<BR/><STRONG>").append((results[move][0] == 0) ? "DIV!" : (100 * results[move][p]/results[move][0]))
					.append("%</STRONG>")
					.append("</TD>");
			}
			sb.append("</TR>\n");
			DomainUtils.actionIndex(dom, action);
			listener.reportProgress(move + 1);
		}
		listener.endWork("");
		sb.append("</TABLE>\n");
		
		return sb.toString();
	}

	/**
	 * Format an iteration count using the default locale's integer format.
	 */
	private static String format(int its) {
		NumberFormat format =
					NumberFormat.getIntegerInstance();
		return format.format(its);
	}
}
