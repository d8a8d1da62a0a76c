package aiai.analysis;

import aiai.analysis.integrity.AbstractIntegrityTest;
import aiai.analysis.integrity.DuplicateMoves;
import aiai.analysis.integrity.HashCodes;
import aiai.analysis.integrity.HashDuplicates;
import aiai.analysis.integrity.HashOrdering;
import aiai.analysis.integrity.Invariance;
import aiai.analysis.integrity.Metrics;
import aiai.analysis.integrity.NoKo;
import aiai.analysis.integrity.ReplayFromDescriptions;
import aiai.analysis.integrity.ReplayFromIndices;
import aiai.analysis.integrity.SuspiciouslyShortGame;
import aiai.analysis.integrity.TableEfficiency;
import aiai.analysis.utility.TestUtilities;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.WorkerListener;

/**
 * Integrity checks of the games: the integrity tests on random games of the current game or of
 * every game file, the hash checks alone, reflection checks of the game classes and a survey of
 * the metadata of the game files. Each returns an HTML report.
 */
public final class Tests
{
	/** Sample games played for the current game's report. */
	private static final int GAMES_PER_DOMAIN = 3;
	/** Random games longer than this are cut off (and then fail the terminal state checks). */
	private static final int MAX_MOVES = 5000;

	private Tests()
	{
		// Static helpers only.
	}

	/**
	 * @return every check, the slow ones (table efficiency, metrics) last.
	 */
	static AbstractIntegrityTest[] allChecks()
	{
		// The order here is the column order of the report. Keep the slow searching checks last.
		return new AbstractIntegrityTest[] { new ReplayFromIndices(), new ReplayFromDescriptions(), new Invariance(),
			new DuplicateMoves(), new SuspiciouslyShortGame(), new HashCodes(), new HashDuplicates(), new HashOrdering(),
			new NoKo(), new TableEfficiency(), new Metrics() };
	}

	/**
	 * @return the checks that take no search, for runs over every game file.
	 */
	static AbstractIntegrityTest[] quickChecks()
	{
		return new AbstractIntegrityTest[] { new ReplayFromIndices(), new ReplayFromDescriptions(), new Invariance(),
			new DuplicateMoves(), new SuspiciouslyShortGame(), new HashCodes(), new HashDuplicates(), new HashOrdering(),
			new NoKo() };
	}

	static AbstractIntegrityTest[] hashChecks()
	{
		return new AbstractIntegrityTest[] { new HashCodes(), new HashDuplicates(), new HashOrdering(), new NoKo() };
	}

	/**
	 * A random game from a fresh instance, as action indices and notations.
	 */
	static final class SampleGame
	{
		final long seed;
		final int[] ns;
		final String[] moves;
		final boolean finished;

		SampleGame(long seed, int[] ns, String[] moves, boolean finished)
		{
			this.seed = seed;
			this.ns = ns;
			this.moves = moves;
			this.finished = finished;
		}
	}

	static SampleGame randomGame(DomainWrapper dw, long seed)
	{
		Domain dom = dw.newInstance(seed);
		List<Integer> ns = new ArrayList<>();
		List<String> moves = new ArrayList<>();
		// A game cut off at MAX_MOVES is recorded with finished false.
		while (!dom.isTerminal() && ns.size() < MAX_MOVES)
		{
			// nextInt needs a positive bound, so a non-terminal state with no actions throws
			// IllegalArgumentException.
			int n = ThreadLocalRandom.current().nextInt(dom.numActions());
			// The description is taken before the move is applied, because it describes the action
			// in the current state.
			moves.add(dom.actionDescription(n));
			ns.add(n);
			dom.applyNthAction(n);
		}
		int[] indices = new int[ns.size()];
		for (int i = 0; i < indices.length; i++)
			indices[i] = ns.get(i);
		// The seed fixes only the starting instance; the moves come from ThreadLocalRandom. That
		// is why the indices are kept for replay.
		return new SampleGame(seed, indices, moves.toArray(new String[0]), dom.isTerminal());
	}

	/**
	 * @return a table row: the label, then one cell per check run on a fresh instance.
	 */
	static String checkRow(DomainWrapper dw, String label, SampleGame game, AbstractIntegrityTest[] checks)
	{
		return checkRow(dw, label, game, checks, true);
	}

	/**
	 * @param includeSlow false to leave out the checks that search (table efficiency, metrics)
	 */
	static String checkRow(DomainWrapper dw, String label, SampleGame game, AbstractIntegrityTest[] checks, boolean includeSlow)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<tr><th>").append(label).append("</th>");
		// Shows the move count, marked when the game hit the move cap.
		sb.append("<td>").append(game.ns.length).append(game.finished ? "" : " (unfinished)").append("</td>");
		for (AbstractIntegrityTest check : checks)
		{
			// A skipped check still gets a "-" cell, so the row stays under its header columns.
			if (!includeSlow && isSlow(check))
			{
				sb.append("<td class=\"boring\">-</td>");
				continue;
			}
			AbstractIntegrityTest.Outcome outcome;
			try
			{
				// Every check gets its own fresh instance from the same seed, so no check sees
				// another's moves.
				outcome = check.test(dw.newInstance(game.seed), game.ns, game.moves);
			}
			catch (Throwable t)
			{
				sb.append("<td><span style=\"color:red\">").append(t).append("</span></td>");
				continue;
			}
			if (!outcome.passed)
				System.out.println(label + ": " + check.description() + " failed: " + outcome.detail);
			sb.append(outcome.htmlCell());
		}
		sb.append("</tr>\n");
		return sb.toString();
	}

	static boolean isSlow(AbstractIntegrityTest check)
	{
		return check instanceof TableEfficiency || check instanceof Metrics;
	}

	private static String header(String title, AbstractIntegrityTest[] checks)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body><h2>").append(title).append("</h2>\n<table>\n<tr><th>Game</th><th>Moves</th>");
		for (AbstractIntegrityTest check : checks)
			sb.append("<th>").append(check.description()).append("</th>");
		sb.append("</tr>\n");
		return sb.toString();
	}

	private static String footer()
	{
		return "</table>\n<p>Red: a fault that breaks play. Orange: a fault that weakens the AI. "
			+ "Green: passed, or information only. Hover over a cell for the full failure.</p>\n</body></html>";
	}

	/**
	 * Every check on a few random games of the current game; the searching checks run on the first
	 * game only.
	 */
	public static String domTests(WorkerListener listener, DomainWrapper dw)
	{
		AbstractIntegrityTest[] checks = allChecks();
		StringBuilder sb = new StringBuilder(header("Integrity of " + dw.domain().name(), checks));
		listener.startWork(GAMES_PER_DOMAIN);
		for (int g = 0; g < GAMES_PER_DOMAIN; g++)
		{
			listener.reportProgress("Game " + (g + 1) + " of " + GAMES_PER_DOMAIN);
			SampleGame game = randomGame(dw, ThreadLocalRandom.current().nextLong());
			// The searching checks run only on the first game (g == 0).
			sb.append(checkRow(dw, dw.domain().name() + " #" + (g + 1), game, checks, g == 0));
			listener.reportProgress(g + 1);
		}
		sb.append(footer());
		listener.endWork("Integrity tests complete");
		return sb.toString();
	}

	/**
	 * The quick checks on one random game of every valid game file.
	 */
	public static String allTests(WorkerListener listener) throws Exception
	{
		return overAllFiles(listener, "Integrity of all games", quickChecks());
	}

	/**
	 * The hash checks on one random game of every valid game file.
	 */
	public static String hashTests(WorkerListener listener) throws Exception
	{
		return overAllFiles(listener, "Hash codes of all games", hashChecks());
	}

	private static String overAllFiles(WorkerListener listener, String title, AbstractIntegrityTest[] checks) throws Exception
	{
		List<String> files = FileUtils.findMatchingFiles("mgl", "mgl");
		StringBuilder sb = new StringBuilder(header(title, checks));
		listener.startWork(files.size());
		int count = 0;
		for (String fn : files)
		{
			// Progress counts files started, not files finished.
			listener.reportProgress(count++);
			listener.reportProgress(fn);
			String label = FileUtils.relativeFilename(fn);
			try
			{
				if (!TestUtilities.isValid(fn))
				{
					// The colspan covers the Moves column plus one column per check.
					sb.append("<tr><th>").append(label).append("</th><td colspan=\"").append(checks.length + 1)
						.append("\"><span style=\"color:green\">SKIPPED</span></td></tr>\n");
					continue;
				}
				DomainWrapper dw = DomainWrapper.defaultForTesting(fn);
				sb.append(checkRow(dw, label, randomGame(dw, ThreadLocalRandom.current().nextLong()), checks));
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				sb.append("<tr><th>").append(label).append("</th><td colspan=\"").append(checks.length + 1)
					.append("\"><span style=\"color:red\">CAN'T LOAD: ").append(t).append("</span></td></tr>\n");
			}
		}
		sb.append(footer());
		listener.endWork("Tests complete");
		return sb.toString();
	}

	/**
	 * Checks each game class by reflection: a public no-argument constructor (needed to build new
	 * instances), a deepCopy that returns the same class with the same hash and state, and no array
	 * field shared between the original and its copy through which a move on the copy changes the
	 * original.
	 */
	public static String reflectionTests(WorkerListener listener) throws Exception
	{
		List<String> files = FileUtils.findMatchingFiles("mgl", "mgl");
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body><h2>Reflection tests</h2>\n<table>\n");
		sb.append("<tr><th>Game</th><th>Class</th><th>Constructor</th><th>deepCopy</th><th>Shared arrays changed by the copy</th></tr>\n");
		listener.startWork(files.size());
		List<Class<?>> seen = new ArrayList<>();
		int count = 0;
		for (String fn : files)
		{
			listener.reportProgress(count++);
			String label = FileUtils.relativeFilename(fn);
			try
			{
				DomainWrapper dw = DomainWrapper.defaultForTesting(fn);
				// The fixed seed 1 is enough here, since only the class and copying are examined.
				Domain dom = dw.newInstance(1L);
				Class<?> c = dom.getClass();
				// Each class is checked once. Later files built on the same class get no row.
				if (seen.contains(c))
					continue;
				seen.add(c);
				sb.append("<tr><th>").append(label).append("</th><td>").append(c.getName()).append("</td>");
				sb.append(cell(checkConstructor(c)));
				// Play a move or two first, so the copy is of a position with some history.
				for (int i = 0; i < 2 && !dom.isTerminal(); i++)
					dom.applyNthAction(ThreadLocalRandom.current().nextInt(dom.numActions()));
				// Fingerprints must be taken before checkCopy moves on the copy. Otherwise a
				// change made through a shared array would already be in the fingerprint and go
				// unseen.
				Domain copy = dom.deepCopy();
				Map<String, String> shared = sharedArrays(dom, copy);
				// checkCopy plays a move on the copy, which shows which shared arrays it changes.
				sb.append(cell(checkCopy(dom, copy)));
				sb.append(cell(changedArrays(dom, shared)));
				sb.append("</tr>\n");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				sb.append("<tr><th>").append(label).append("</th><td colspan=\"4\"><span style=\"color:red\">CAN'T LOAD: ")
					.append(t).append("</span></td></tr>\n");
			}
		}
		sb.append("</table></body></html>");
		listener.endWork("Reflection tests complete");
		return sb.toString();
	}

	private static String cell(String problem)
	{
		// An empty string means no problem, which is what every check helper returns when it
		// passes.
		return problem.isEmpty() ? "<td><span style=\"color:green\">OK</span></td>"
			: "<td><span style=\"color:red\">" + problem + "</span></td>";
	}

	static String checkConstructor(Class<?> c)
	{
		try
		{
			if (!Modifier.isPublic(c.getConstructor().getModifiers()))
				return "no-argument constructor is not public";
			return "";
		}
		catch (NoSuchMethodException e)
		{
			return "no public no-argument constructor";
		}
	}

	static String checkCopy(Domain dom, Domain copy)
	{
		List<String> problems = new ArrayList<>();
		if (copy.getClass() != dom.getClass())
			problems.add("copy is a " + copy.getClass().getSimpleName());
		try
		{
			// getMethod also finds inherited public methods. A declaring class other than the game
			// class means the game does not override deepCopy.
			Method m = dom.getClass().getMethod("deepCopy");
			if (m.getDeclaringClass() != dom.getClass())
				problems.add("deepCopy inherited from " + m.getDeclaringClass().getSimpleName());
		}
		catch (NoSuchMethodException e)
		{
			problems.add("no deepCopy");
		}
		if (copy.hash() != dom.hash())
			problems.add("hash differs");
		if (copy.historyCount() != dom.historyCount())
			problems.add("history differs");
		// String.valueOf turns a null description into "null", so comparing two nulls does not
		// throw.
		if (!String.valueOf(copy.stateDescription()).equals(String.valueOf(dom.stateDescription())))
			problems.add("state differs");
		// A finished game has no move to try. The move check also needs at least one action, since
		// it plays action 0.
		if (!dom.isTerminal())
		{
			long before = dom.hash();
			copy.applyNthAction(0);
			if (dom.hash() != before)
				problems.add("a move on the copy changed the original");
		}
		return String.join(", ", problems);
	}

	/**
	 * @return the array fields (class.field) that the copy shares with the original, each with a
	 *         fingerprint of its contents
	 */
	static Map<String, String> sharedArrays(Object original, Object copy)
	{
		Map<String, String> shared = new LinkedHashMap<>();
		// Walks up the superclass chain, so private array fields of parent classes are checked
		// too.
		for (Class<?> c = original.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()) || !f.getType().isArray())
					continue;
				try
				{
					f.setAccessible(true);
					Object a = f.get(original);
					// Identity, not equality: only the very same array object in both counts as
					// shared. Empty arrays are skipped because no change can show in them.
					if (a != null && a == f.get(copy) && Array.getLength(a) > 0)
						shared.put(c.getName() + "." + f.getName(), Arrays.deepToString(new Object[] { a }));
				}
				catch (RuntimeException | IllegalAccessException e)
				{
					// Fields that cannot be opened are not checked.
				}
			}
		}
		return shared;
	}

	/**
	 * @return the shared arrays whose contents differ from their fingerprints: a move on the copy
	 *         changed the original through them. Shared arrays that never change (such as hash
	 *         key tables) are fine.
	 */
	static String changedArrays(Object original, Map<String, String> shared)
	{
		List<String> changed = new ArrayList<>();
		for (Map.Entry<String, String> e : shared.entrySet())
		{
			int dot = e.getKey().lastIndexOf('.');
			try
			{
				// The key is split at the last dot, since the class name has dots and the field
				// name has none.
				Field f = Class.forName(e.getKey().substring(0, dot)).getDeclaredField(e.getKey().substring(dot + 1));
				f.setAccessible(true);
				if (!Arrays.deepToString(new Object[] { f.get(original) }).equals(e.getValue()))
					changed.add(f.getDeclaringClass().getSimpleName() + "." + f.getName());
			}
			catch (ReflectiveOperationException | RuntimeException ex)
			{
				changed.add(e.getKey() + " (unreadable)");
			}
		}
		return String.join(", ", changed);
	}

	/**
	 * Surveys the metadata of every game file and lists what each lacks: a name, author,
	 * description, instructions, categories or a valid BoardGameGeek link. Files are not changed.
	 */
	@SuppressWarnings("unchecked")
	public static String mglCleanup(WorkerListener listener) throws Exception
	{
		List<String> files = FileUtils.findMatchingFiles("mgl", "mgl");
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body><h2>Game file clean-up</h2>\n<table>\n<tr><th>File</th><th>Missing or wrong</th></tr>\n");
		listener.startWork(files.size());
		int count = 0;
		int clean = 0;
		for (String fn : files)
		{
			listener.reportProgress(count++);
			String label = FileUtils.relativeFilename(fn);
			List<String> problems = new ArrayList<>();
			try
			{
				Map<String, Object> config = DomainWrapper.defaultForTesting(fn).domConfig();
				Object d = config.get("detail");
				// A detail entry that is not a map is treated as missing.
				Map<String, Object> detail = (d instanceof Map) ? (Map<String, Object>) d : null;
				if (detail == null)
				{
					problems.add("no detail section");
				}
				else
				{
					for (String key : new String[] { "name", "author", "description", "instructions" })
					{
						// An absent key reads as "", so it is reported the same as a blank one.
						if (JSONUtilities.findString(detail, key, "").trim().isEmpty())
							problems.add("no " + key);
					}
					if (!(detail.get("categories") instanceof Map))
						problems.add("no categories");
					String bgg = JSONUtilities.findString(detail, "bgg_url", "");
					// An empty bgg_url is allowed. Only a value that does not start with "http" is
					// reported.
					if (!bgg.isEmpty() && !bgg.startsWith("http"))
						problems.add("bgg_url is not a web address");
				}
			}
			catch (Throwable t)
			{
				problems.add("can't load: " + t);
			}
			if (problems.isEmpty())
			{
				clean++;
				continue;
			}
			sb.append("<tr><th>").append(label).append("</th><td>").append(String.join(", ", problems)).append("</td></tr>\n");
		}
		// Files with no problems get no row; they are only counted here.
		sb.append("</table>\n<p>").append(clean).append(" of ").append(files.size()).append(" files need nothing.</p></body></html>");
		listener.endWork("Clean-up survey complete");
		return sb.toString();
	}
}
