package search;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.utility.json.JSONUtilities;

import java.util.HashMap;
import java.util.Map;

import search.book.Book;
import search.node.Node;

/**
 * Base of the Monte Carlo tree searches: holds the common budget and selection parameters, and runs
 * each search as a reset followed by a continued search on the fresh tree.
 */
public abstract class BaseSearch implements Search
{
	public static final float DEFAULT_EXPLORATION_CONSTANT = 0.7f;

	/** Multiplier of the exploration term of UCB. */
	protected float expConst = DEFAULT_EXPLORATION_CONSTANT;
	/** Iteration budget; zero or less means no limit. */
	protected int searchMaxIterations = -1;
	/** Time budget in seconds; zero or less means no limit. */
	protected double searchMaxSeconds = 1.0;
	protected boolean quietMode = false;
	/** Returns the only legal move at once, without searching. */
	protected boolean allowShortcuts = false;
	/** Sort mode of NodeSorters used to pick the move at the root. */
	protected String rootSelectionMode = "score";
	/** A leaf is simulated from directly until it has this many visits, and then expanded. */
	protected int visitsBeforeExpansion = 1;
	protected boolean isSearchValid = false;
	/**
	 * The same map is returned by stats(), so a caller holding it sees later searches change it.
	 */
	protected final Map<String, Object> stats = new HashMap<>();

	/** Starts a new tree for the domain. */
	abstract void resetSearch(Domain domain);

	/** Searches from the tree set up by resetSearch and returns the chosen action's description. */
	protected abstract String continueSearch(WorkerListener searchListener, Domain newDomain, Book endings) throws Exception;

	@Override
	public void init(Map<String, Object> params)
	{
		// Calls this object's defaults(), so a subclass's overridden defaults supply the fallback
		// values.
		Map<String, Object> defaults = defaults();
		// Stored as float; the default 0.7 becomes DEFAULT_EXPLORATION_CONSTANT.
		expConst = (float)JSONUtilities.findDouble(params, "explore", defaults);
		searchMaxIterations = JSONUtilities.findInt(params, "maxIterations", defaults);
		searchMaxSeconds = JSONUtilities.findDouble(params, "maxSearchSecs", defaults);
		// Both budgets unlimited only gives a warning; the setting is kept.
		if (searchMaxIterations <= 0 && searchMaxSeconds <= 0.0)
			System.out.println("Search may not terminate!");

		quietMode = JSONUtilities.findBoolean(params, "quietMode", defaults);
		rootSelectionMode = JSONUtilities.findString(params, "rootSelection", defaults);
		allowShortcuts = JSONUtilities.findBoolean(params, "shortcutMode", defaults);
		visitsBeforeExpansion = JSONUtilities.findInt(params, "visitsBeforeExpansion", defaults);
	}

	@Override
	public Map<String, Object> defaults()
	{
		Map<String, Object> defaults = new HashMap<>();
		defaults.put("explore", 0.7);	// DEFAULT_EXPLORATION_CONSTANT, written exactly
		defaults.put("maxIterations", -1);
		defaults.put("maxSearchSecs", 1.0);
		defaults.put("quietMode", Boolean.FALSE);
		defaults.put("rootSelection", "score");
		defaults.put("shortcutMode", Boolean.FALSE);
		defaults.put("visitsBeforeExpansion", 1);
		return defaults;
	}

	/**
	 * Every search starts from a fresh tree, so a tree left by an earlier search is never mistaken
	 * for one built while pondering.
	 */
	@Override
	public String search(WorkerListener searchListener, Domain domain, Book endings) throws Exception
	{
		// The reset must run first: continueSearch reads the tree and fields it sets up.
		resetSearch(domain);
		return continueSearch(searchListener, domain, endings);
	}

	@Override
	public void ponder(WorkerListener searchListener, Domain domain, Book endings, Node lastRoot, String lastMove) throws Exception
	{
		// Nothing to do: these searches build a new tree for every move, so a tree grown while the
		// opponent thinks would be thrown away.
	}

	/** Applies the nth action to the state; subclasses override it to record the moves made. */
	protected void applyAction(Domain domState, int moveIndex)
	{
		domState.applyNthAction(moveIndex);
	}

	protected String displayName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public boolean isSearchValid()
	{
		return isSearchValid;
	}

	@Override
	public Map<String, Object> stats()
	{
		return stats;
	}

	@Override
	public String toString()
	{
		// The iteration budget is shown only when it is set.
		return displayName() + "(" + ((searchMaxIterations > 0) ? "its=" + searchMaxIterations + ", " : "")
				+ "secs=" + Definitions.twodp.format(searchMaxSeconds) + ")";
	}
}
