/*
 * Stress-tests a Santorini domain by iterative deepening: test runs depth-limited walks for depths
 * 0 to 99, and recurseAndTest checks each node against a deep copy of itself, comparing position
 * and action count. Children are expanded on their own copies, so each node is compared with its
 * copy again after its subtree is explored. A mismatch writes both states into the shared report
 * builder and aborts with IllegalStateException, as does passing the wall-clock deadline.
 */
package aiai.analysis.game.santorini;

import aiai.core.domain.Domain;

import game.Santorini.SantoriniGame;

import search.WorkerListener;

public class SantoriniErrors {

	
	/**
	 * Check for various kinds of state/action mix-ups
	 */
	public static String test(WorkerListener listener, Domain dom, int duration)
	{
		listener.startWork(duration);
		StringBuilder sb = new StringBuilder();
		// Deadline in milliseconds; duration is in seconds, so 30 gives now plus 30000.
		long end = System.currentTimeMillis() + 1000 * duration;
		try
		{
			for(int maxDepth = 0; maxDepth < 100; maxDepth++)
			{
				// Each pass re-walks every shallower level, so checks at low depths repeat many
				// times.
				recurseAndTest(maxDepth, 0, duration, end, dom, listener, sb);
				listener.reportProgress("Search to depth " + maxDepth + " completed");
			}
			sb.append("Full-depth search completed without errors");
		}
		catch(IllegalStateException e)
		{
			// The message is "Time out!" at the deadline, or "Error found!" after reportMismatch
			// has already written details.
			sb.append(e.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sb.append(e.toString());
		}
		// An empty builder means no report was written.
		if(sb.length() == 0)
			sb.append("Search timed out");
		return sb.toString();
	}
	
	private static void recurseAndTest(int maxDepth, int depth, int totalTime, long end, Domain dom, WorkerListener listener, StringBuilder sb) throws Exception
	{
		if(System.currentTimeMillis() > end)
		{
			throw new IllegalStateException("Time out!");
		}
		// seconds left until the deadline, turned into seconds elapsed
		int timeSoFar = (int)((end - System.currentTimeMillis()) / 1000L);
		// With totalTime 60 and 45 seconds left, this reports 15 seconds elapsed.
		timeSoFar = totalTime - timeSoFar;
		listener.reportProgress(timeSoFar);
		Domain copy = dom.deepCopy();
		if(dom.isTerminal())
			return;
		if(!((SantoriniGame)dom).isSamePosition((SantoriniGame)copy))
		{
			reportMismatch(sb, dom, copy, "State mismatch after copy: " + ((SantoriniGame)dom).reportPositionDifferences((SantoriniGame)copy));
			throw new IllegalStateException("Error found!");
		}
		if(dom.numActions() != copy.numActions())
		{
			reportMismatch(sb, dom, copy, "Move list mismatch after copy");
			throw new IllegalStateException("Error found!");
		}
		// Re-checked because numActions was just called on both, which may generate moves and
		// alter state.
		if(!((SantoriniGame)dom).isSamePosition((SantoriniGame)copy))
		{
			reportMismatch(sb, dom, copy, "State mismatch after generate: " + ((SantoriniGame)dom).reportPositionDifferences((SantoriniGame)copy));
			throw new IllegalStateException("Error found!");
		}
		if(depth >= maxDepth)
			return;
		for(int m = 0; m < dom.numActions(); m++)
		{
			// A fresh copy per child keeps applyNthAction from changing dom, so later indices m
			// still refer to dom's own move list.
			Domain copy2 = dom.deepCopy();
			copy2.applyNthAction(m);
			recurseAndTest(maxDepth, depth+1, totalTime, end, copy2, listener, sb);
		}
		// Confirms the subtree walk left dom matching the copy taken before it.
		if(dom.numActions() != copy.numActions())
		{
			reportMismatch(sb, dom, copy, "Move list mismatch after recursion");
			throw new IllegalStateException("Error found!");
		}
		if(!((SantoriniGame)dom).isSamePosition((SantoriniGame)copy))
		{
			reportMismatch(sb, dom, copy, "State mismatch after recursiom: " + ((SantoriniGame)dom).reportPositionDifferences((SantoriniGame)copy));
			throw new IllegalStateException("Error found!");
		}
	}
	
	public static String domainStateString(Domain domain)
	{
		StringBuilder sb = new StringBuilder();
		// Domain name and initial-state description, then each action description followed by a
		// comma.
		sb.append(domain.name()).append(" ").append(domain.getInitialStateDescription()).append("\n");
		sb.append("\nActions: {");
		for(int m = 0; m < domain.numActions(); m++)
			sb.append(domain.actionDescription(m)).append(",");
		sb.append("}");
		return sb.toString();
	}
	
	private static void reportMismatch(StringBuilder sb, Domain dom, Domain copy, String testDescription)
	{
		sb.append("Test: ").append(testDescription).append(" - mismatch discovered.\n");
		sb.append("Original:\n");
		sb.append(domainStateString(dom));
		sb.append("Copy:\n");
		sb.append(domainStateString(copy));
	}
}
