/*
 * Builds an HTML list of the player's games ranked by BoardGameGeek ratings, read from the site's
 * XML interface. orderedGamesHtml scans the mgl files for a bgg_url in their detail block and
 * groups the files by the id that idFromUrl takes from it. It then calls fetch, which sends
 * batched "thing" requests read by parseThings, and userRatings, which sends one "collection"
 * request. Both go through request, which asks again while the server answers 202. Numeric fields
 * fall back to 0 when a tag or attribute is missing or does not parse, so 0 stands for unknown as
 * well as zero.
 */
package aiai.analysis.statistics;

import aiai.analysis.utility.Formatting;
import aiai.core.Definitions;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONResolver;
import aiai.core.utility.json.JSONUtilities;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import search.WorkerListener;

/**
 * Ratings of the games from BoardGameGeek: the public figures of each game named by a "bgg_url"
 * in its file, and optionally one user's own ratings, read from the site's XML interface.
 */
public final class GeekRatings
{
	private static final String API = "https://boardgamegeek.com/xmlapi2/";
	/**
	 * Group 1 captures the digits after /boardgame/, /boardgameexpansion/ or /thing/, so a path
	 * holding "/thing/45/" gives 45.
	 */
	private static final Pattern ID_IN_URL = Pattern.compile("/(?:boardgame|boardgameexpansion|thing)/(\\d+)");
	/** The interface accepts this many ids in one request. */
	private static final int BATCH = 20;
	private static final int TIMEOUT_MS = 20000;
	/** The collection request answers 202 while it prepares the data; it is asked again. */
	private static final int RETRIES = 5;

	private GeekRatings()
	{
		// Static helpers only.
	}

	/**
	 * The public figures of one game.
	 */
	public static final class GeekEntry
	{
		public final int id;
		/**
		 * Starts empty so parseThings can tell that no name has been taken yet.
		 */
		public String name = "";
		public double average;
		public double bayesAverage;
		/** Rank among all board games, or 0 if not ranked. */
		public int rank;
		public int usersRated;
		public double weight;
		public int yearPublished;
		public int minPlayers;
		public int maxPlayers;
		public int playingTime;

		GeekEntry(int id)
		{
			this.id = id;
		}

		/**
		 * @return the figures as a map, for caching in a report's JSON
		 */
		public Map<String, Object> toMap()
		{
			Map<String, Object> m = new HashMap<>();
			// Whole numbers are stored widened to long and the others as double.
			m.put("id", (long) id);
			m.put("name", name);
			m.put("average", average);
			m.put("bayesAverage", bayesAverage);
			m.put("rank", (long) rank);
			m.put("usersRated", (long) usersRated);
			m.put("weight", weight);
			m.put("yearPublished", (long) yearPublished);
			m.put("minPlayers", (long) minPlayers);
			m.put("maxPlayers", (long) maxPlayers);
			m.put("playingTime", (long) playingTime);
			return m;
		}
	}

	/**
	 * @return the BoardGameGeek id in a link such as https://boardgamegeek.com/boardgame/123/name,
	 *         or -1 if there is none
	 */
	public static int idFromUrl(String url)
	{
		if (url == null)
			return -1;
		Matcher m = ID_IN_URL.matcher(url);
		// find rather than matches, so the id may sit anywhere in the link; a run of digits too
		// long for an int makes Integer.parseInt throw.
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/**
	 * @return the figures of the games, by id; games the site does not answer for are left out
	 */
	public static Map<Integer, GeekEntry> fetch(List<Integer> ids) throws Exception
	{
		Map<Integer, GeekEntry> result = new HashMap<>();
		// Ids go out in slices of BATCH; 45 ids make three requests, for positions 0–19, 20–39 and
		// 40–44.
		for (int from = 0; from < ids.size(); from += BATCH)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = from; i < Math.min(ids.size(), from + BATCH); i++)
			{
				if (sb.length() > 0)
					sb.append(',');
				sb.append(ids.get(i));
			}
			Document doc = request(API + "thing?stats=1&id=" + sb);
			// A null document, after the server kept answering 202, drops that whole batch; for a
			// repeated id the later entry wins.
			if (doc != null)
				result.putAll(parseThings(doc));
		}
		return result;
	}

	/**
	 * Reads the items of a "thing" answer.
	 */
	static Map<Integer, GeekEntry> parseThings(Document doc)
	{
		Map<Integer, GeekEntry> result = new HashMap<>();
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++)
		{
			Element item = (Element) items.item(i);
			GeekEntry e = new GeekEntry(intAttr(item, "id"));
			NodeList names = item.getElementsByTagName("name");
			for (int n = 0; n < names.getLength(); n++)
			{
				Element name = (Element) names.item(n);
				// A primary name always replaces the current one, while any other name is taken
				// only while none is set. Names [alternate A, primary B, alternate C] therefore
				// end as B.
				if ("primary".equals(name.getAttribute("type")) || e.name.isEmpty())
					e.name = name.getAttribute("value");
			}
			// Each helper reads the value attribute of the first matching tag anywhere under the
			// item.
			e.yearPublished = intValue(item, "yearpublished");
			e.minPlayers = intValue(item, "minplayers");
			e.maxPlayers = intValue(item, "maxplayers");
			e.playingTime = intValue(item, "playingtime");
			e.average = doubleValue(item, "average");
			e.bayesAverage = doubleValue(item, "bayesaverage");
			e.usersRated = intValue(item, "usersrated");
			e.weight = doubleValue(item, "averageweight");
			NodeList ranks = item.getElementsByTagName("rank");
			for (int r = 0; r < ranks.getLength(); r++)
			{
				Element rank = (Element) ranks.item(r);
				// Only the overall board game rank is kept; a missing or non-numeric value leaves
				// 0, which the table shows as "-".
				if ("boardgame".equals(rank.getAttribute("name")))
					e.rank = parseInt(rank.getAttribute("value"));
			}
			result.put(e.id, e);
		}
		return result;
	}

	/**
	 * @return the user's own ratings, by game id; empty for a blank user name
	 */
	public static Map<Integer, Double> userRatings(String username) throws Exception
	{
		Map<Integer, Double> result = new HashMap<>();
		if (username == null || username.trim().isEmpty())
			return result;
		// The trimmed name is URL-encoded; rated=1 asks only for games the user has rated.
		Document doc = request(API + "collection?rated=1&stats=1&username=" + URLEncoder.encode(username.trim(), "UTF-8"));
		if (doc == null)
			return result;
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++)
		{
			Element item = (Element) items.item(i);
			NodeList ratings = item.getElementsByTagName("rating");
			if (ratings.getLength() > 0)
			{
				// Only the first rating element counts; the v > 0 test drops values that are
				// missing or did not parse, which fall back to 0.
				double v = parseDouble(((Element) ratings.item(0)).getAttribute("value"));
				if (v > 0)
					result.put(intAttr(item, "objectid"), v);
			}
		}
		return result;
	}

	private static Document request(String address) throws Exception
	{
		// After each 202 the wait grows: 2, 4, 6, 8 and 10 seconds, about 30 seconds in all,
		// before null is returned.
		for (int attempt = 0; attempt < RETRIES; attempt++)
		{
			HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			int code = con.getResponseCode();
			if (code == HttpURLConnection.HTTP_ACCEPTED)
			{
				con.disconnect();
				Thread.sleep(2000L * (attempt + 1));
				continue;
			}
			// Any other status throws, which ends fetch or userRatings, and the whole report with
			// them.
			if (code != HttpURLConnection.HTTP_OK)
				throw new java.io.IOException("BoardGameGeek answered " + code + " for " + address);
			try (InputStream in = con.getInputStream())
			{
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				// Entity references stay as reference nodes in the parsed tree rather than being
				// replaced by their text.
				f.setExpandEntityReferences(false);
				DocumentBuilder b = f.newDocumentBuilder();
				return b.parse(in);
			}
		}
		return null;
	}

	private static int intAttr(Element e, String attr)
	{
		return parseInt(e.getAttribute(attr));
	}

	private static int intValue(Element item, String tag)
	{
		NodeList l = item.getElementsByTagName(tag);
		return l.getLength() == 0 ? 0 : parseInt(((Element) l.item(0)).getAttribute("value"));
	}

	private static double doubleValue(Element item, String tag)
	{
		NodeList l = item.getElementsByTagName(tag);
		return l.getLength() == 0 ? 0 : parseDouble(((Element) l.item(0)).getAttribute("value"));
	}

	private static int parseInt(String s)
	{
		try
		{
			// Catching RuntimeException covers both a NumberFormatException and a null string;
			// either gives 0.
			return Integer.parseInt(s.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	private static double parseDouble(String s)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	/**
	 * One game of the player and its rating.
	 */
	private static final class RatedGame
	{
		final String file;
		final String name;
		final GeekEntry entry;
		/**
		 * Boxed so that null marks a game the user has not rated.
		 */
		final Double userRating;

		RatedGame(String file, String name, GeekEntry entry, Double userRating)
		{
			this.file = file;
			this.name = name;
			this.entry = entry;
			this.userRating = userRating;
		}
	}

	/**
	 * Lists the games of the player that have a BoardGameGeek link, best rated first: by the
	 * user's own rating when a user is given (games the user has not rated after them), then by
	 * the site's Bayesian average.
	 */
	@SuppressWarnings("unchecked")
	public static String orderedGamesHtml(WorkerListener listener, String username) throws Exception
	{
		List<String> files = FileUtils.findMatchingFiles("mgl", "mgl");
		// One step for each file, plus one for the ratings request and one for the user request.
		listener.startWork(files.size() + 2);
		Map<Integer, List<String[]>> gamesById = new HashMap<>();
		int progress = 0;
		for (String fn : files)
		{
			listener.reportProgress(progress++);
			try
			{
				// A file that fails to load or parse is reported and skipped, so one broken file
				// does not stop the list.
				Map<String, Object> config = JSONResolver.resolveDependencies(JSONUtilities.stringToMap(FileUtils.loadResFile(fn)));
				Object d = config.get("detail");
				if (!(d instanceof Map))
					continue;
				Map<String, Object> detail = (Map<String, Object>) d;
				int id = idFromUrl(JSONUtilities.findString(detail, "bgg_url", ""));
				if (id < 0)
					continue;
				String name = JSONUtilities.findString(detail, "name", fn);
				// Several files may link to the same id; grouping sends each id once, while each
				// file still gets its own row.
				gamesById.computeIfAbsent(id, k -> new ArrayList<>()).add(new String[] { FileUtils.relativeFilename(fn), name });
			}
			catch (Exception e)
			{
				System.out.println("Skipping " + fn + ": " + e);
			}
		}

		listener.reportProgress("Asking BoardGameGeek about " + gamesById.size() + " games");
		Map<Integer, GeekEntry> entries = fetch(new ArrayList<>(gamesById.keySet()));
		listener.reportProgress(progress++);
		Map<Integer, Double> mine = userRatings(username);
		listener.reportProgress(progress++);

		List<RatedGame> games = new ArrayList<>();
		for (Map.Entry<Integer, List<String[]>> e : gamesById.entrySet())
		{
			GeekEntry entry = entries.get(e.getKey());
			for (String[] game : e.getValue())
				games.add(new RatedGame(game[0], game[1], entry, mine.get(e.getKey())));
		}
		// The user columns appear only when at least one rating came back, so an unknown or blank
		// user gives the plain table.
		boolean byUser = !mine.isEmpty();
		// A game the site did not answer for counts as -1, below any real average. For example,
		// user ratings 8, none and 7 sort to 8, 7, none once the order is reversed. Ties fall back
		// to the Bayesian average, also best first.
		Comparator<RatedGame> order = Comparator.comparingDouble(g -> g.entry == null ? -1 : g.entry.bayesAverage);
		if (byUser)
			order = Comparator.<RatedGame>comparingDouble(g -> g.userRating == null ? -1 : g.userRating).thenComparing(order);
		games.sort(order.reversed());

		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"UTF-8\">\n<title>Games by BGG rating</title>\n");
		sb.append(Formatting.styleSheet());
		sb.append("</head>\n<body>\n<h1>Games by BoardGameGeek rating</h1>\n");
		if (byUser)
			sb.append("<p class=\"description\">Ordered by the ratings of ").append(username.trim()).append(".</p>\n");
		sb.append("<table class=\"compact_report\">\n<tr><th>#</th><th>Game</th><th>File</th>");
		if (byUser)
			sb.append("<th>").append(username.trim()).append("</th>");
		sb.append("<th>Geek rating</th><th>Average</th><th>Votes</th><th>Rank</th><th>Weight</th><th>Year</th></tr>\n");
		int row = 1;
		for (RatedGame g : games)
		{
			sb.append("<tr><td>").append(row++).append("</td>");
			// The site's name wins over the file's own name when the site gave one.
			sb.append("<td>").append(g.entry != null && !g.entry.name.isEmpty() ? g.entry.name : g.name).append("</td>");
			sb.append("<td>").append(g.file).append("</td>");
			if (byUser)
				sb.append("<td>").append(g.userRating == null ? "" : Definitions.twodp.format(g.userRating)).append("</td>");
			if (g.entry == null)
			{
				// The single cell spans the six figure columns so the row keeps its width.
				sb.append("<td colspan=\"6\" class=\"boring\">not found</td>");
			}
			else
			{
				sb.append("<td>").append(Definitions.twodp.format(g.entry.bayesAverage)).append("</td>");
				sb.append("<td>").append(Definitions.twodp.format(g.entry.average)).append("</td>");
				sb.append("<td>").append(g.entry.usersRated).append("</td>");
				sb.append("<td>").append(g.entry.rank > 0 ? Integer.toString(g.entry.rank) : "-").append("</td>");
				sb.append("<td>").append(Definitions.twodp.format(g.entry.weight)).append("</td>");
				sb.append("<td>").append(g.entry.yearPublished).append("</td>");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n</body>\n</html>\n");
		listener.endWork("Ratings complete");
		return sb.toString();
	}
}
