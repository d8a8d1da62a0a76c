/*
 * Checks that deep copies of a JotunheimGame domain stay identical to their source while the game
 * tree is searched by iterative deepening until a time limit. test drives recurseAndTest with
 * maximum depths 0 to 99, and each call compares a node against its copy before and after move
 * generation and after searching its children. Results and mismatch reports collect in one shared
 * StringBuilder. Any failure or timeout is raised as an IllegalStateException, which ends the
 * whole search and is caught in test.
 */
package aiai.analysis.game.jotunheim;

import aiai.core.domain.Domain;

import game.Jotunheim.JotunheimGame;

import search.WorkerListener;

public class JotunheimErrors
{

    /**
     * Test for errors in the JotunheimGame class.
     * 
     * Searches the game tree to increasing depths, checking copies against the original,
     * until the given duration (in seconds) runs out or an error is found.
     */
    public static String test(WorkerListener listener, Domain dom, int duration)
    {
        listener.startWork(duration);
        StringBuilder sb = new StringBuilder();
        long end = System.currentTimeMillis()+duration*1000;
        try 
        {
            int maxDepth = 0;
            // Each pass searches again from the root with a depth limit one higher than the last,
            // so shallow errors are found before deep ones.
            for(; maxDepth < 100; maxDepth++)
            {
                recurseAndTest(maxDepth, 0, duration, end, dom, listener, sb);
                listener.reportProgress("Search to depth " + maxDepth + " completed");
            }
            sb.append("Full-depth search completed without errors");
        } 
        catch (IllegalStateException e)
        {
                // The message is either "Time out!" or "Error found!"; for an error,
                // reportMismatch has already written the details before this message is appended.
                sb.append(e.getMessage());
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            sb.append("Unexpected error during search: ").append(e);
        }
        // An empty buffer means no report was written.
        if (sb.length() == 0)
            sb.append("Search timed out");
        return sb.toString();
    }


    private static void recurseAndTest(int maxDepth, int depth, int totalTime, long end, Domain dom, WorkerListener listener, StringBuilder sb) throws Exception
    {
        // The time check runs at every node, so a deep pass can be cut off partway through.
        if (System.currentTimeMillis()>end)
            throw new IllegalStateException("Time out!");
        // Integer division truncates to whole seconds: with duration 10 and 3.7 s left, timeLeft
        // is 3 and progress reports 7.
        int timeLeft = (int) ((end - System.currentTimeMillis()) / 1000); 
        int timeSoFar = totalTime - timeLeft; 
        listener.reportProgress(timeSoFar); 
        
        // The copy is taken before dom is queried or searched, so every later comparison is
        // against the state this node had on entry.
        Domain copy = dom.deepCopy();
        
        // If at end of game, return.
        if (dom.isTerminal())
            return;
        
        
        // Any mismatch throws at once, so only the first error found is reported.
        if (!((JotunheimGame)dom).isSamePosition((JotunheimGame) copy))
            {reportMismatch(sb, dom, copy, "State mismatch after copy: "+ ((JotunheimGame)dom).reportPositionDifferences((JotunheimGame) copy)); throw new IllegalStateException("Error found!");}
        // Make sure movelist matches
        if (dom.numActions() != copy.numActions())
            {reportMismatch(sb, dom, copy, "Move list mismatch after copy"); throw new IllegalStateException("Error found!");}

        // Check if state still matches after the move lists were generated
        if (!((JotunheimGame) dom).isSamePosition((JotunheimGame) copy))
            {reportMismatch(sb, dom, copy, "State mismatch after generate: "+ ((JotunheimGame)dom).reportPositionDifferences((JotunheimGame) copy)); throw new IllegalStateException("Error found!");}
        
        // The depth limit is tested after the checks, so nodes at the deepest level are still
        // compared with their copies.
        if (depth>=maxDepth)
            return;
        
        for(int i=0;i<dom.numActions();i++)
        {
            // Each action is applied to its own fresh copy, so dom itself is never changed by the
            // search below it. The checks after the loop catch any change that leaks back anyway.
            Domain copy2 = dom.deepCopy();
            copy2.applyNthAction(i);
            // try to make the move
            recurseAndTest(maxDepth, depth+1, totalTime, end, copy2, listener, sb);
        }

        // Check if move-list still the same after recursion
        if (dom.numActions() != copy.numActions()) 
            {reportMismatch(sb, dom, copy, "Move list mismatch after recursion"); throw new IllegalStateException("Error found!");}
        // Check if state still matches after recurse.
        if (!((JotunheimGame) dom).isSamePosition((JotunheimGame) copy))
            {reportMismatch(sb, dom, copy, "State mismatch after recursiom: "+ ((JotunheimGame)dom).reportPositionDifferences((JotunheimGame) copy)); throw new IllegalStateException("Error found!");}
    }

    /**
     * Writes the domain name and initial-state description on one line, then each action
     * description followed by a comma, then a closing brace.
     */
    public static String domainStateString(Domain domain) 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(domain.name()).append(" ").append(domain.getInitialStateDescription()).append("\n");
        
        for(int m=0;m<domain.numActions();m++)
            sb.append(domain.actionDescription(m)).append(",");
        
        sb.append("}");
        return sb.toString();
    }

    /**
     * Appends the test name and then the state strings of the original and the copy, one after the
     * other, so they can be compared.
     */
    private static void reportMismatch(StringBuilder sb, Domain dom, Domain copy, String testDescription)
    {
        sb.append("Test: ").append(testDescription).append(" - mismatch discovered.\n");
        sb.append("Original:\n");
        sb.append(domainStateString(dom));
        sb.append("Copy:\n");
        sb.append(domainStateString(copy));
    }


}
