package search.test;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.utility.ClassDescription;
import aiai.core.world.topology.Topology;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Mirroring maps cell c to cellCount-1-c, which is a 180-degree turn only where cells are numbered
 * in that symmetric way.
 */
@ClassDescription(desc = "Attempts to mirror the opponent's move by rotating through 180 degrees if possible; if not, " +
                         "returns a random move.  Good for testing new games.")
public class Mirror
{
    protected final java.util.Random rand = new java.util.Random();
    protected final boolean quietMode = true;

    /**
     * Returns the indices of the actions on the middle cell, for example cell 4 of 9; an even cell
     * count has no single middle cell and yields an empty array.
     */
    protected static int[] centreMoves(int cellCount, List<? extends ActionInstance> newActions, Game game)
    {
        int[] results = new int[newActions.size()];
        int count = 0;

        // If the number of cells is odd, then the centre cell number is n/2 (rounded down)
        if ((cellCount & 1) == 1)
        {
            int centre = cellCount/2;
            for (int i = 0; i < newActions.size(); i++)
            {
                ActionInstance ai = newActions.get(i);
                if (ai.isKeyCell(game, centre))
                {
                    results[count++] = i;
                }
            }
        }

        return Arrays.copyOf(results, count);
    }

    /**
     * Falls back to any action index below fallbackMax when the list is empty; fallbackMax must be
     * positive.
     */
    protected int choose(int[] list, int fallbackMax)
    {
        if (list.length > 0)
        {
            return list[rand.nextInt(list.length)];
        }
        return rand.nextInt(fallbackMax);
    }

    public String search(DomainWrapper dw)
    {
        int bestMoveIndex = 0;

        // Works on a copy so that generating actions cannot change the caller's domain.
        Domain domain = dw.domain().deepCopy();
        long start_at = System.currentTimeMillis();
        int n = domain.numActions();

        int[] history = dw.actionHistory();

        Game game = (Game) domain;
        Topology topology = game.topology();

        List<? extends ActionInstance> newActions = domain.generateActions();

        // If our AI is to start the game, then it is obvious:  choose a central move if possible
        // Simply have a bias for central moves here.
        if (history.length == 0)
        {
            int cellCount = topology.cellCount();

            bestMoveIndex = choose(centreMoves(cellCount, newActions, game), n);

            return selectedMove(domain, bestMoveIndex, start_at);
        }

        // The game has already started, and we will consider whether the previous move allows us to attempt a 180 rotation

        // Deep copy again - we'll wind back to the penultimate move so we can work out what move we need to mirror.
        Domain penultimate = dw.initialState().deepCopy();

        // Apply all but the last move to the penultimate state
        for (int i = 0; i < history.length-1; i++)
        {
            penultimate.applyNthAction(history[i]);
        }

        // And work out what the last move was, so we can mirror it on the new board.
        ActionInstance previous = penultimate.generateActions().get(history[history.length-1]);

        if (previous.isPass())
        {
            int passIdx = -1;

            for (int i = 0; i < newActions.size(); i++)
            {
                ActionInstance ai = newActions.get(i);

                // This tests reference identity, so it only matches when the domain hands back the
                // same action object; otherwise the first pass found is used.
                if (ai == previous)
                    return selectedMove(domain, i, start_at);

                if (ai.isPass())
                    passIdx = i; // We'll save this in case we don't find a better option
            }

            // With no pass available, the pass's cells (negative values are kept by newCell) go
            // through the cell matching below.
            if (passIdx >= 0)
                return selectedMove(domain, passIdx, start_at);
        }

        int from = previous.fromCell(penultimate);
        int to   = previous.toCell(penultimate);
        String lastMoveNotation = previous.notation(penultimate);

        int newFrom = newCell(topology, from);
        int newTo   = newCell(topology, to);

        // We either have a fromCell or a toCell
        int[] candidates = new int[newActions.size()];
        int counter = 0;

        for (int i = 0; i < newActions.size(); i++)
        {
            ActionInstance ai = newActions.get(i);

            // Bit of a fudge.  If the action we choose involves the movement of an existing piece (for example in Chess),
            // we are effectively forcing it to follow exactly the same path.  Depending on the rules, this may or may not be permissible.
            if (ai.fromCell(game) == newFrom && ai.toCell(game) == newTo)
            {
                candidates[counter++] = i;
            }
        }

        if (counter == 1)
            return selectedMove(domain, candidates[0], start_at);

        if (counter > 1)
        {
            // More than one candidate - either a simple case of two identical boards with differing rotations, or perhaps in a
            // multi-placement game, we have more than one action for the given from-to cells.
            // We'll compare the notations here, looking through the candidates to find the best
            int bestMatch = -1;
            int bestAi = -1;

            for (int i = 0; i < counter; i++)
            {
                // Ties are split by the longest common suffix of the notations.
                int matches = countMatches(lastMoveNotation, newActions.get(candidates[i]).notation(domain));

                if (matches > bestMatch)
                {
                    bestMatch = matches;
                    bestAi = candidates[i];
                }
                else if (matches == bestMatch)
                {
                    // Reservoir-style tie break; i is at least 1 here because the first candidate
                    // always sets bestMatch, so nextInt never gets zero.
                    if (ThreadLocalRandom.current().nextInt(i) == 0)
                    {
                        bestAi = candidates[i];
                    }
                }
            }

            if (bestAi >= 0)
                return selectedMove(domain, bestAi, start_at);
        }

        // This is when we don't have any real options here
        return randomMove(domain, n, start_at);
    }

    private static int countMatches(String notation1, String notation2)
    {
        // Counts the matching characters from the end of both notations
        int count = 0;

        // Stops at the first mismatch, so "a1b3" against "c2b3" scores 2.
        for (int pos = 0; pos < notation1.length() && pos < notation2.length(); pos++)
        {
            if (notation1.charAt(notation1.length() - 1 - pos) == notation2.charAt(notation2.length() - 1 - pos))
            {
                count++;
            }
            else break;
        }

        return count;
    }

    private String randomMove(Domain domain, int n, long start_at)
    {
        long bonneChance;
        int bestMoveIndex;
        bonneChance = rand.nextInt(n);

        bestMoveIndex = (int) bonneChance;
        return selectedMove(domain, bestMoveIndex, start_at);
    }

    private static String selectedMove(Domain domain, int bestMoveIndex, long start_at)
    {
        return domain.actionDescription(bestMoveIndex);
    }


    protected int newCell(Topology t, int oldCell)
    {
        // Negative cells stand for "no cell" and are passed through unchanged.
        if (oldCell < 0) return oldCell; // pass move

        // For example, with 9 cells, cell 0 maps to 8 and cell 4 maps to itself.
        return t.cellCount()-1-oldCell;
    }

    protected String displayName()
    {
        return "Mirror player; copies with 180\u00b0 rotation.";
    }

    public String toString()
    {
        return "Rotation (Half turn)";
    }
}
