package aiai.analysis;

import aiai.core.MglCompliant;
import aiai.core.domain.Domain;
import aiai.core.domain.GenericFactory;
import aiai.core.utility.FactoryException;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import search.AlphaBeta;
import search.ChessAlphaBeta;
import search.GUCT;
import search.MobileAlphaBeta;
import search.Search;
import search.UCT;
import search.hash.HashTable;

/**
 * Builds configured search instances for the analysis code, and measures how well a search plays
 * a game.
 */
public final class SearchUtils
{
    /**
     * These keys are written into the search's own defaults map, so each must match what the
     * search reads in init.
     */
    private static final String MAX_ITERATIONS = "maxIterations";
    private static final String MAX_SECONDS = "maxSearchSecs";
    private static final String SEARCH_DEPTH = "searchDepth";

    /** Games played for each measurement of strength. */
    private static final int STRENGTH_GAMES = 10;
    /** Win rate against a random player that counts as competent play. */
    private static final double COMPETENT = 0.9;
    /** Iteration budgets tried by recommendIts, doubling from the first. */
    private static final int FIRST_ITS = 16;
    private static final int LAST_ITS = 1 << 16;

    private SearchUtils()
    {
        // Static helpers only.
    }

    /**
     * @param className full or simple class name of the search
     * @param its       iteration budget (depth for the minimax searches, which have no iteration
     *                  budget), ignored if not positive
     * @param secs      time budget in seconds, ignored if not positive
     * @param config    settings laid over the defaults and the budgets, may be null
     * @return a new, initialised search
     */
    public static Search getInstance(String className, int its, double secs, Map<String, Object> config)
        throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
        InvocationTargetException
    {
        // namedSearch gives null for a name it does not know, and that is turned into a checked
        // ClassNotFoundException here.
        Search s = search.SearchUtils.namedSearch(className);
        if (s == null)
            throw new ClassNotFoundException("No search called " + className);
        return configure(s, its, secs, config);
    }

    public static Search getInstance(Class<? extends Search> searchClass, int its, double secs, Map<String, Object> config)
        throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        // Only a public no-argument constructor works here; any other shape throws
        // NoSuchMethodException.
        return configure(searchClass.getConstructor().newInstance(), its, secs, config);
    }

    private static Search configure(Search s, int its, double secs, Map<String, Object> config)
    {
        Map<String, Object> params = s.defaults();
        if (its > 0)
        {
            // The budget goes to maxIterations if the search has that key, or has neither key. It
            // goes to searchDepth only when the search has a depth and no iteration count.
            if (params.containsKey(MAX_ITERATIONS) || !params.containsKey(SEARCH_DEPTH))
                params.put(MAX_ITERATIONS, its);
            else
                params.put(SEARCH_DEPTH, its);
        }
        if (secs > 0)
            params.put(MAX_SECONDS, secs);
        // Applied after the budgets, so an entry in config overrides its and secs.
        if (config != null)
            params.putAll(config);
        s.init(params);
        return s;
    }

    /**
     * @return the strongest general purpose search (GUCT, which also proves results) with the
     *         given time per move.
     */
    public static Search getBestInstance(double secs)
    {
        // -1 sets no iteration budget, so only the time per move bounds the search.
        return configure(new GUCT(), -1, secs, null);
    }

    /**
     * @return plain UCT with the given time per move, as a reference opponent.
     */
    public static Search getVanillaInstance(double secs)
    {
        return configure(new UCT(), -1, secs, null);
    }

    /**
     * @return the transposition table the search used in its last search, or null if it has none.
     */
    public static HashTable getTable(Search s)
    {
        if (s instanceof GUCT)
            return ((GUCT) s).table;
        if (s instanceof AlphaBeta)
            return ((AlphaBeta) s).positionTable;
        if (s instanceof ChessAlphaBeta)
            return ((ChessAlphaBeta) s).positionTable;
        if (s instanceof MobileAlphaBeta)
            return ((MobileAlphaBeta) s).moveTable;
        return null;
    }

    /**
     * @return the share of points (a draw is half) that the search scores against a random player,
     *         over a few games from the start of the game, playing each side in turn.
     */
    public static double checkStrength(Search s, Domain dom)
    {
        Domain start = startState(dom);
        Search random = new search.test.Random();
        random.init(random.defaults());
        int points = 0;
        int played = 0;
        for (int i = 0; i < STRENGTH_GAMES; i++)
        {
            Domain game = start.deepCopy();
            // Seats alternate 1, 2, 1, 2, so the search moves first in half the games.
            int seat = 1 + (i % 2);
            Play.PlayStats stats = Play.playNoLogging(null, 0, null, new Domain[] { game },
                seat == 1 ? new Search[] { s, random } : new Search[] { random, s }, false);
            // Games that fail or do not finish are left out of both the points and the count.
            if (stats.domFatalError || !game.isTerminal())
                continue;
            played++;
            // Each counted game adds 0, 1 or 2 points for a loss, draw or win (mcScore gives -1, 0
            // or +1). For example, 7 wins, 2 draws and 1 loss give 16 of 20, which is 0.8.
            points += 1 + game.mcScore(seat);
        }
        // With no counted games the result is 0.0, never a division by zero.
        return played == 0 ? 0.0 : points / (2.0 * played);
    }

    /**
     * @return the smallest iteration budget, doubling from 16, at which a search of the same class
     *         scores at least 90% against a random player; -1 for searches without an iteration
     *         budget or if even 65536 iterations fall short.
     */
    public static int recommendIts(Search s, Domain dom)
        throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        // A search whose defaults have no maxIterations key cannot be given a budget, so it gets
        // no recommendation.
        if (!s.defaults().containsKey(MAX_ITERATIONS))
            return -1;
        Domain start = startState(dom);
        // Tries 16, 32, ..., 65536: at most 13 budgets of 10 games each.
        for (int its = FIRST_ITS; its <= LAST_ITS; its *= 2)
        {
            // A new instance for each budget, so nothing learnt at one budget carries into the
            // next.
            Search trial = s.getClass().getConstructor().newInstance();
            Map<String, Object> params = trial.defaults();
            params.put(MAX_ITERATIONS, its);
            // Replaces any default time budget, so only the iteration count differs between
            // trials.
            params.put(MAX_SECONDS, -1.0);
            params.put("quietMode", Boolean.TRUE);
            trial.init(params);
            if (checkStrength(trial, start) >= COMPETENT)
                return its;
        }
        return -1;
    }

    /**
     * @return the domain itself if nothing has been played, otherwise a new game built from its
     *         configuration.
     */
    static Domain startState(Domain dom)
    {
        // A fresh, unfinished game is copied, so the caller's domain is never played on.
        if (dom.historyCount() == 0 && !dom.isTerminal())
            return dom.deepCopy();
        try
        {
            MglCompliant fresh = GenericFactory.instance(null, dom.config(), null);
            return (Domain) fresh;
        }
        catch (FactoryException e)
        {
            // The factory's checked exception is rethrown unchecked, so callers need not declare
            // it.
            throw new IllegalArgumentException("Can't rebuild " + dom.name() + " from its configuration", e);
        }
    }
}
