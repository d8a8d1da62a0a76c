/*
 * Tries to prove the value of a position by running one-second GUCT searches in shortcut mode.
 * Where a search cannot settle a position, it expands every move and solves each child the same
 * way. Results are scored from the root owner's view (1 win, 0 draw, -1 loss) and combined minimax
 * style. A 1000-unit progress range is split evenly among children.
 */
package aiai.analysis.position;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;

import java.util.Map;

import search.GUCT;
import search.WorkerListener;
import search.node.SolvingNode;

public class Solver {
	private static final int THINK_TIME = 1;
	
	public static String test(DomainWrapper dw,WorkerListener listener) throws Exception {
		listener.startWork(1000);
		
		StringBuilder sb = new StringBuilder();
		final int owner = dw.domain().getOwner();
		long start = System.currentTimeMillis();
		// Works on a deep copy so the wrapper's domain is untouched; elapsed time is truncated to
		// whole seconds.
		final int verdict = recurseAndTest(listener,0,1000,sb,"",owner,dw.domain().deepCopy());
		if (verdict == 1) {
			sb.append("Solved in ").append((System.currentTimeMillis()-start)/1000).append("s").append(": win for ").append(dw.domain().getOwnerName());
		} else if (verdict == 0){
			sb.append("Solved in ").append((System.currentTimeMillis()-start)/1000).append("s").append(": draw");
		} else {
			sb.append("Solved in ").append((System.currentTimeMillis()-start)/1000).append("s").append(": loss for ").append(dw.domain().getOwnerName());
		}
		listener.endWork("");
		return sb.toString();
	}
	private static int recurseAndTest(WorkerListener listener,int progressOff,double progressRange,StringBuilder report,String leadingSequence,int owner,Domain dom) throws Exception {
		listener.reportProgress(progressOff);
		System.out.println(leadingSequence);
		GUCT search = new GUCT();
		Map<String, Object> defaults = search.defaults();
		defaults.put("maxSearchSecs",(double)THINK_TIME);
		defaults.put("quietMode", Boolean.TRUE);
		defaults.put("shortcutMode", Boolean.TRUE);	
		search.init(defaults);
		String best = search.search(null, dom,null);
		SolvingNode root = search.rootNode();
		// A node counts as solved only when both the root and the chosen move's child carry a
		// known value; otherwise it is expanded.
		if (root.isKnown()) {
			int idx = DomainUtils.actionIndex(dom, best);
			SolvingNode bestNode = root.nthChild(idx);
			if (bestNode.isKnown()) {
				StringBuilder temp = new StringBuilder();
				temp.append(leadingSequence).append("(").append(dom.getOwnerName()).append(" to move): ").append(bestNode.valueDescription()).append(", key move=").append(best).append(", score=").append(bestNode.knownScore(owner));
				report.append(temp).append("\n");
				System.out.println(temp);
				listener.reportProgress((int)(progressOff + progressRange));
				return bestNode.knownScore(owner);
			}
		}
		System.out.println(leadingSequence + ": failed to solve. Extending.\n");
		
		// Each child gets an equal slice of progress; with 1000 and four moves, each gets 250 and
		// the third starts at offset 500.
		double range = progressRange/dom.numActions();
		
		// friend starts true, so a position with no actions returns -1.
		boolean friend = true;
		boolean canWin = false,canDraw = false, canLose = false;
		for (int nth = 0; nth < dom.numActions();nth++) {
			// A fresh copy per move keeps dom at this position for the next sibling.
			Domain domCopy = dom.deepCopy();
			domCopy.applyNthAction(nth);
			String seq = leadingSequence + (leadingSequence.length()>0?",":"") + dom.actionDescription(nth);
			final int result = recurseAndTest(listener,progressOff+(int)(range*nth),range,report,seq,owner,domCopy);
			// A win where the owner moves, or a loss where the opponent moves, decides the node
			// without trying later moves.
			if (result == 1 && owner == dom.getOwner()) return result; 
			if (result == -1 && owner != dom.getOwner()) return result; 
			friend = owner == dom.getOwner();
			canWin |= result == 1;
			canDraw |= result == 0;
			canLose |= result == -1; 
		}
		listener.reportProgress((int)(progressOff + progressRange));
		// friend is whether the owner moves here. It selects the best outcome for the owner, or
		// else the worst.
		if (friend && canWin) return 1;
		if (friend && canDraw) return 0;
		if (friend) return -1;
		if (canLose) return -1;
		if (canDraw) return 0;
		return 1;
	}
}
