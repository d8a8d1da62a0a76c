package search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import search.meta.DrunkenAI;
import search.meta.TutorialSearchWrapper;
import search.parallel.ParallelAB;
import search.test.Random;

/**
 * Finds the searches of the player by name.
 */
public final class SearchUtils
{
	/** Every search that can be created without further configuration. */
	private static final List<Class<? extends Search>> SEARCHES = Arrays.asList(
			AlphaBeta.class, FullAlphaBeta.class, MobileAlphaBeta.class, ChessAlphaBeta.class, ParallelAB.class,
			Minimax.class, Negamax.class, MTDf.class,
			UCT.class, UCT2.class, UCB.class, GUCT.class, TDUCT.class, GRAVE.class, LGM.class, BanditCaching.class,
			MC.class, MCTTS.class, Hybrid.class,
			DrunkenAI.class, TutorialSearchWrapper.class, Random.class);

	private SearchUtils()
	{
		// Exists only to defeat instantiation.
	}

	/** @return a new, modifiable list of the search classes. */
	public static List<Class<? extends Search>> listAllSearches()
	{
		// Returns a copy, so callers can add or remove searches without touching SEARCHES, whose
		// size Arrays.asList fixes.
		return new ArrayList<>(SEARCHES);
	}

	/** @return the simple names of the searches whose trees can be inspected in debug mode. */
	public static String[] listDebuggableABSearches()
	{
		List<String> names = new ArrayList<>();
		for (Class<? extends Search> c : SEARCHES)
		{
			// Only the listed searches are checked, so a search that can only be reached through
			// Class.forName is never reported here.
			if (DebuggableSearch.class.isAssignableFrom(c))
				names.add(c.getSimpleName());
		}
		return names.toArray(new String[0]);
	}

	/**
	 * @param name the simple or full class name of a search
	 * @return a new, uninitialised instance of the search, or null if there is no search of that name
	 */
	public static Search namedSearch(String name)
	{
		if (name == null)
			return null;

		Class<?> found = null;
		for (Class<? extends Search> c : SEARCHES)
		{
			// There is no break, so the last match in SEARCHES wins. A name matching no listed
			// class is tried as a full class name.
			if (c.getSimpleName().equals(name) || c.getName().equals(name))
				found = c;
		}
		if (found == null)
		{
			try
			{
				found = Class.forName(name);
			}
			catch (ClassNotFoundException e)
			{
				return null;
			}
		}
		// A class that exists but is not a Search gives null rather than an exception.
		if (!Search.class.isAssignableFrom(found))
			return null;

		try
		{
			// Needs a public constructor without arguments; any reflective failure is rethrown
			// unchecked.
			return (Search) found.getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Can't create search " + name, e);
		}
	}
}
