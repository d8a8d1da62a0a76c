/*
 * Plays random games in two fixed LeapFrog rule files side by side and reports the first point
 * where they disagree. On each turn the legal moves of both domains are turned into notation sets.
 * If the sets differ, or one game ends while the other does not, a report is returned. It lists
 * the moves so far, the action indices used in each domain and the set differences. Games that
 * finish the same way are counted on standard output, and a fresh game starts.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.KeyStroke;

/**
 * Checks differences between the move lists of two MGLs. 
 */
public class DifferenceEngine extends BackgroundReportTask
{
    /**
     * Both paths are loaded through DomainWrapper.defaultForTesting; changing them changes which
     * pair of rule files is compared.
     */
    protected static final String DOM_1 = "mgl/DraughtsFamily/LeapFrog.mgl";
    protected static final String DOM_2 = "mgl/DraughtsFamily/LeapFrog2.mgl";
    @Override public String displayName()
    {
        return "Move List Differences (LeapFrog)";
    }

    @Override public char  mnemonic()
    {
        return 0;
    }
    @Override public KeyStroke accelerator()
    {
        return null;
    }
    @Override public OptionAccessType accessLevel()
    {
        return OptionAccessType.GAME_DEV;
    }


    @Override protected String doTheWork(SwingWorkerListener listener) throws Exception
    {
        DomainWrapper dw1 = DomainWrapper.defaultForTesting(DOM_1);
        DomainWrapper dw2 = DomainWrapper.defaultForTesting(DOM_2);

        int count = 0;
        // The only exits from this loop are a returned report or an exception, so the task keeps
        // playing games until a difference is found.
        while(true)
        {
            // Each buffer holds up to 1000 moves and is indexed by the domain's history count.
            int history1[] = new int[1000];
            int history2[] = new int[1000];
            String[] moves = new String[1000];

            Domain dom1 = dw1.newInstance();
            Domain dom2 = dw2.newInstance();
            while(!dom1.isTerminal() && !dom2.isTerminal())
            {
                List<? extends ActionInstance> ai1 = dom1.generateActions();
                List<? extends ActionInstance> ai2 = dom2.generateActions();
                Set<String> dom1Moves = new HashSet<String>();
                for(int i = 0; i < ai1.size(); i++)
                {
                    dom1Moves.add(ai1.get(i).notation(dom1));
                }
                Set<String> dom2Moves = new HashSet<String>();
                for(int i = 0; i < ai2.size(); i++)
                {
                    dom2Moves.add(ai2.get(i).notation(dom2));
                }
                // The set comparison does not use i. It runs once for each action of the second
                // domain and returns on the first mismatch, so it makes no comparison when the
                // second domain has no actions.
                for(int i = 0; i < ai2.size(); i++)
                {
                    if(!dom1Moves.equals(dom2Moves))
                    {
                        return reportDifferences(moves, history1, history2, dom1, dom2, dom1Moves, dom2Moves);
                    }
                }
                // The random pick comes from the first domain's list. The same notation is then
                // looked up in the second domain, because equal notation sets need not list their
                // actions in the same order.
                int n = ThreadLocalRandom.current().nextInt(ai1.size());
                // The move is recorded before it is applied, so moves[k] holds the k-th move
                // played.
                moves[dom1.historyCount()] = ai1.get(n).notation(dom1);
                int n2 = DomainUtils.actionIndex(dom2, moves[dom1.historyCount()]);
                history1[dom1.historyCount()] = n;
                dom1.applyNthAction(n);
                history2[dom2.historyCount()] = n2;
                dom2.applyNthAction(n2);
            }
            // The inner loop stops as soon as either game ends. If only one is terminal, the
            // report is built without move sets.
            if(dom1.isTerminal() != dom2.isTerminal())
            {
                return reportDifferences(moves, history1, history2, dom1, dom2, null, null);
            }
            System.out.println("Passed: " + (++count));
        }
    }
    
    /**
     * Trims each array to the relevant history count so only played moves appear. When sets are
     * given, it prints their union and then each one-sided difference. For example, {a,b} and
     * {b,c} give the union {a,b,c}, "In #1 but not #2" {a} and "In #2 but not #1" {c}.
     */
    private static String reportDifferences(String[] moves, 
            int[] history1, 
            int[] history2, 
            Domain dom1, 
            Domain dom2,
            Set<String> dom1Moves,
            Set<String> dom2Moves)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Moves: ").append(Arrays.toString(Arrays.copyOf(moves, dom1.historyCount()))).append("\n");
        sb.append("History 1: ").append(Arrays.toString(Arrays.copyOf(history1, dom1.historyCount()))).append("\n");
        sb.append("History 2: ").append(Arrays.toString(Arrays.copyOf(history2, dom2.historyCount()))).append("\n");
        if(dom1Moves != null && dom2Moves != null)
        {
            Set<String> union = new HashSet<String>(dom1Moves);
            union.addAll(dom2Moves);
            sb.append("All moves:\n");
            sb.append(union).append("\n");
            
            Set<String> diff12 = new HashSet<String>(union);
            diff12.removeAll(dom2Moves);
            sb.append("\nIn #1 but not #2:\n").append(diff12).append("\n");
            Set<String> diff21 = new HashSet<String>(union);
            diff21.removeAll(dom1Moves);
            sb.append("\nIn #2 but not #1:\n").append(diff21).append("\n");
        }
        return sb.toString();
    }
    
}
