package game;

import aiai.core.domain.game.Game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Top scores per game class are kept in Preferences as one string, split by ASCII control
 * characters 30 and 31.
 */
public class HighScores implements Comparable<HighScores> {

	private static final String RECORD_SEPARATOR = Character.toString((char) 30);
	private static final String FIELD_SEPARATOR = Character.toString((char) 31);

	private static final int ENTRY_LIMIT = 5;
	public final int score;
	public final String details;

	private HighScores(int score, String details) {
		this.score = score;
		this.details = details;
	}

	/**
	 * Get list of scores for game class
	 * @param game game whose class keys the stored scores
	 * @return List of highScores
	 */
	public static List<HighScores> getHighScores(Game game) {

		String all = Preferences.userNodeForPackage(game.getClass()).get("hsList", "");

		String rows[] = all.split(RECORD_SEPARATOR);
		List<HighScores> result = new ArrayList<>();
		for (String rec : rows) {
			if (!rec.isEmpty()) {
				// The -1 limit keeps trailing empty fields, so an empty details string still
				// yields fields[1].
				String fields[] = rec.split(FIELD_SEPARATOR, -1);
				HighScores hs = new HighScores(Integer.parseInt(fields[0]), fields[1]);
				result.add(hs);
			}
		}
		return result;
	}

	/**
	 * Persist list of high scores
	 * @param game game whose class keys the stored scores
	 * @param highScores scores to store
	 */
	private static void persistHighScores(Game game, List<HighScores> highScores) {
		StringBuilder sb = new StringBuilder();
		for (HighScores hs : highScores) {
			if (sb.length() > 0) {
				sb.append(RECORD_SEPARATOR);
			}
			sb.append(hs.score).append(FIELD_SEPARATOR).append(hs.details);
		}
		Preferences.userNodeForPackage(game.getClass()).put("hsList", sb.toString());
	}

	/**
	 * Add possible high score
	 * @param game game whose class keys the stored scores
	 * @param score score achieved
	 * @param details description stored with the score
	 */
	public static void addHighScore(Game game, int score, String details) {

		List<HighScores> highScores = getHighScores(game);
		HighScores hs = new HighScores(score, details);
		// An identical score and details pair is not added twice.
		if (!highScores.contains(hs)) {
			highScores.add(hs);
		}
		Collections.sort(highScores);
		// Only the best five are stored after the descending sort.
		persistHighScores(game, highScores.subList(0, Math.min(ENTRY_LIMIT, highScores.size())));
	}


	@Override
	public int compareTo(HighScores o) {
		// Subtraction can overflow for scores that are far apart in sign.
		return o.score - score; // sort descending
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((details == null) ? 0 : details.hashCode());
		result = prime * result + score;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HighScores other = (HighScores) obj;
		if (details == null) {
			if (other.details != null)
				return false;
		} else if (!details.equals(other.details))
			return false;
		if (score != other.score)
			return false;
		return true;
	}

}
