/*
 * Turns filter expressions into Node trees with a small recursive-descent Parser, tests each
 * power's descriptors against them to list power names, and then draws combinations, either freely
 * (randomPowers) or from measured pairings inside a fairness band (chooseFromStats). Each draw
 * goes through validateCombination, which checks flag bits and banList, and a rejected draw is
 * retried up to MAX_RETRIES times. Each draw uses a Random seeded by the caller, so a given seed
 * repeats its result. The static block must fill builtinTerms before it builds banList, because a
 * Ban made from a filter parses it, and parsing looks names up in builtinTerms.
 */
package game.Santorini;

import static game.Santorini.SantoriniPowers.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * Picks and checks combinations of Santorini powers: filter expressions over the powers' descriptors,
 * draws weighted by measured results, and the list of combinations that do not play well.
 */
public class SantoriniPowerSelection {
	/**
	 * Upper bound on redraws after a rejected combination, shared by both drawing methods.
	 */
	private static final int MAX_RETRIES = 1000;
	/**
	 * Maps a display name to its row and column in SantoriniPowerStats.statMatrix; it is empty
	 * when no statistics were read, and chooseFromStats then finds nothing.
	 */
	private static HashMap<String,Integer> indexMap = new HashMap<String,Integer>();
	private static Ban[] banList;
	static HashMap<String,Node> builtinTerms;

	static {
		int index = 0;
		for (String name : SantoriniPowerStats.indexNames) {
			indexMap.put(name, index++);
		}

		builtinTerms = new HashMap<String,Node>();
		try {
			// The order of these puts matters: later terms name earlier ones, and parse replaces a
			// known name with its stored node, so PUBLISHED holds the BASE_SET node itself.
			builtinTerms.put("BASE_SET", parse("Basic|Advanced|Man"));
			builtinTerms.put("PUBLISHED", parse("BASE_SET|Promo|Obsolete"));
			builtinTerms.put("PLAYABLE", parse("-Buggy -Unimplemented -Legacy -Wrong"));
			builtinTerms.put("UNLOCKED", parse("-Experimental -Wrong"));
			builtinTerms.put("SHOWABLE", parse("PLAYABLE UNLOCKED"));
		} catch (ParseException e) {
			// If one term fails to parse, the terms after it are never stored, and their names are
			// later matched as plain descriptors.
			System.err.println(e);
		}

		// A Ban fires when its first power is held by one player and any listed power by another;
		// the filter forms are expanded here into the powers they match.
		banList = new Ban[] {
			new Ban(NEMESIS, "Nemesis' power goes away when a worker is killed.", MEDUSA, THESEUS),
			new Ban(NEMESIS, "Nemesis' power is easy to block with extra workers.", "ExtraWorkers"),
			new Ban(NEMESIS, "Clio is invulnerable to Nemesis when on her spaces.", CLIO),
			new Ban(POSEIDON, "Poseidon's power makes him vulnerable to Medusa.", MEDUSA),
			new Ban(TERPSICHORE, "Terpsichore loses without freedom of movement.", NEMESIS, LIMUS),
			new Ban(TERPSICHORE, "Terpsichore loses without freedom of movement.  (Incompatible.)", HYPNUS, KHIONE_FREEZE),
			new Ban(CHRONUS, "Both players would win at the same time.", CHRONUS),
			new Ban(GAEA, "Both players get to add workers at the same time (starting with active player).", GAEA, GAEA_REPLACE, GAIA),
			new Ban(GAEA_REPLACE, "Both players get to add workers at the same time (starting with active player).", GAEA_REPLACE),
			new Ban(GAEA, "Low domes don't work well with Gaea's power.", ATLAS, SELENE),
			new Ban(MNEMOSYNE_OPEN, "Bug in Mnemosyne vs Persephone.", PERSEPHONE),
			new Ban(PANDORA, "Bug in Pandora vs Persephone.", PERSEPHONE),
			new Ban(PYGMALION_GALATEA, "Bug in Pygmalion vs Persephone.", PERSEPHONE),
			new Ban(DAEDALUS, "Only one master of the Labyrinth.  (Incompatible.)", DAEDALUS, ARIADNE),
			new Ban(ARIADNE, "Only one master of the Labyrinth.  (Incompatible.)", DAEDALUS, ARIADNE),
			new Ban(KHIONE_FREEZE, "Only one player can go first.", KHIONE_FREEZE),
			new Ban(AEOLUS, "Only use one Aeolus at a time.", AEOLUS),
			new Ban(HARPIES, "Officially banned as confusing, but playable on a computer.", TRITON, HERMES),
			new Ban(CHAOS, "Only one deck of powers.  (Incompatible.)", CHAOS),
			new Ban(CIRCE, "Circe's opponent can't have extra workers.  (Incompatible.)", "ExtraWorkers"),
			new Ban(CIRCE, "Circe shouldn't play against workers that become invisible.  (Incompatible.)", CLIO, CARYATIDS),
			new Ban(CIRCE, "Circe is pointless against herself.  (Incompatible.)", CIRCE),
			new Ban(CIRCE, "Circe wouldn't be able to take advantage of this power.", MELPOMENE),
			new Ban(ADONIS, "'If possible' and pushing your luck don't go well together.  (Incompatible.)", ICARUS),
		};
	}

	/**
	 * Returns {first, second, stronger} or an empty array; the bounds are offsets from an even 0.5
	 * score. Example: 0.05 and 0.15 accept stronger-side scores from 0.55 to 0.65, so a stored 0.4
	 * becomes 0.6 for the other power and is kept.
	 */
	public static String[] chooseFromStats(String filter, double minUnfair, double maxUnfair, long seed) {
		// "Convert" from names to indexes.
		String[] powers = powerList(filter);
		int[] powerIndices = new int[powers.length];
		int n = 0;
		for (String name : powers) {
			// Powers without a statistics row are skipped, so n can be smaller than powers.length.
			Integer x = indexMap.get(name);
			if (x != null) {
				powerIndices[n++] = x;
			}
		}

		// Pick any combinations within our allowed artificial uncertainty that
		// we can.
		ArrayList<String[]> selected = new ArrayList<String[]>(n * (n - 1) / 2);
		// A local class, so addMatch can reach powerIndices and selected.
		class Inner {
			double min, max;

			Inner(double min, double max) {
				this.min = .5 + min;
				this.max = .5 + max;
			}

			boolean addMatch(int left, int right) {
				int leftPower = powerIndices[left];
				int rightPower = powerIndices[right];

				int strong = leftPower;
				double ratio = SantoriniPowerStats.statMatrix[leftPower][rightPower];
				// No statistics for this pairing.
				if (Double.isNaN(ratio)) return false;
				// The stronger side is always the one measured: a score below one half is
				// mirrored, and the power in the other seat is named stronger.
				if (ratio < .5) {
					ratio = 1 - ratio; // Take other side of the weakest ratio
					strong = rightPower;
				}
				if (ratio < min || ratio > max) return false;

				selected.add(new String[] { SantoriniPowerStats.indexNames[leftPower],
							            SantoriniPowerStats.indexNames[rightPower], SantoriniPowerStats.indexNames[strong] } );
				return true;
			}
		}
		Inner inner = new Inner(minUnfair, maxUnfair);

		// Each unordered pair is tried in both seat orders, since statMatrix[a][b] and
		// statMatrix[b][a] are stored separately.
		for (int i = 0; i < n - 1; i++) {
			for (int j = i + 1; j < n; j++) {
				int matches = 0;
				if (inner.addMatch(i, j)) {
					matches++;
				}
				if (inner.addMatch(j, i)) {
					matches++;
				}
				// When only one seat order fits, its entry is added twice, so every accepted pair
				// has two entries and the same chance of being drawn.
				if (matches == 1) {
					selected.add(selected.get(selected.size() - 1));
				}
			}
		}
		if (selected.size() == 0) return new String[0];

		Random rand = new Random(seed);
		for (int retryCount = 0; retryCount < MAX_RETRIES; retryCount++) {
			String[] result = selected.get(rand.nextInt(selected.size()));
			// Only the two power names are validated; the third entry just names the stronger one.
			String[] chosen = Arrays.copyOfRange(result, 0, 2);
			String errors = validateCombination(chosen);
			if (errors.isEmpty()) {
				return result;
			}
			System.out.println(Arrays.toString(chosen) + " combination rejected:\n" + errors);
		}
		return new String[0];
	}

	/**
	 * Returns matching display names in sorted order; a parse error prints and gives an empty
	 * array. An empty expression matches every power, because an empty Intersection tests true.
	 */
	public static String[] powerList(String expression) {
		Node cond;

		try {
			cond = parse(expression);
		} catch (ParseException e) {
			System.err.println(e);
			return new String[0];
		}

		List<String> results = new ArrayList<>(SantoriniPowers.values().length);
		for (SantoriniPowers p : SantoriniPowers.values()) {
			if (cond.test(p.descriptors())) {
				results.add(p.displayName);
			}
		}

		// A fixed order is what lets a given seed reproduce the same pick. The player without a
		// power comes first, as callers that draw a power skip entry 0.
		results.sort(null);
		if (results.remove(MAN.displayName)) results.add(0, MAN.displayName);
		return results.toArray(new String[] {});
	}

	private static class Ban {
		final SantoriniPowers primary;
		public final String reason;
		final SantoriniPowers[] bans;

		public Ban(SantoriniPowers primary, String reason, SantoriniPowers... bans) {
			this.primary = primary;
			this.reason = reason;
			this.bans = bans;
		}

		/**
		 * Runs while the class is loading, so powerList and builtinTerms must already work at this
		 * point.
		 */
		public Ban(SantoriniPowers primary, String reason, String filter) {
			this.primary = primary;
			this.reason = reason;
			String[] names = powerList(filter);
			SantoriniPowers[] powers = new SantoriniPowers[names.length];
			for (int i = 0; i < names.length; i++) {
				powers[i] = SantoriniPowers.toPower(names[i]);
			}

			this.bans = powers;
		}

		/**
		 * Only the first seat holding the primary power is examined, but every other seat is
		 * checked against bans. Example: {CHRONUS, CHRONUS} finds the primary at 0 and a banned
		 * CHRONUS at 1.
		 */
		public boolean isBanned(SantoriniPowers[] powers) {
			for (int i = 0; i < powers.length; i++) {
				if (powers[i] == primary) {
					for (int j = 0; j < powers.length; j++) {
						if (i == j) continue;
						for (SantoriniPowers b : bans) {
							if (powers[j] == b) {
								return true;
							}
						}
					}
					break;
				}
			}
			return false;
		}
	}

	/**
	 * Returns one "* reason" line per problem, or an empty string when the combination may be
	 * played; toPower throws for an unknown name.
	 */
	public static String validateCombination(String... powerNames) {
		SantoriniPowers[] powers = new SantoriniPowers[powerNames.length];
		for (int i = 0; i < powers.length; i++) {
			powers[i] = SantoriniPowers.toPower(powerNames[i]);
		}

		StringBuilder sb = new StringBuilder();

		// Bit 0x2000 marks a once-per-game power; it is refused only in three-player games.
		if (powers.length == 3) {
			for (SantoriniPowers p : powers) {
				if ((p.flags & 0x2000) != 0) {
					sb.append("* It is too easy to force hero powers to be used in 3p games.\n");
					break;
				}
			}
		}

		// Bit 0x4 marks a power as buggy; one message covers however many buggy powers there are.
		for (SantoriniPowers p : powers) {
			if (( p.flags & 4) != 0) {
				sb.append("* Bug in implementation of " + p.name() + ".\n");
				break;
			}
		}

		// Bans that share a reason print it once; for example {DAEDALUS, ARIADNE} fires two bans
		// with the same text.
		Set<String> messages = new TreeSet<>();
		for (Ban b : banList) {
			if (b.isBanned(powers) && !messages.contains(b.reason)) {
				messages.add(b.reason);
				sb.append("* ");
				sb.append(b.reason);
				sb.append("\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Powers are drawn with replacement, so one power can be drawn for two seats unless a ban
	 * forbids it. An empty list, or MAX_RETRIES rejections, gives every player "Man".
	 */
	public static String[] randomPowers(int numPlayers, String[] possiblePowers, long seed) {
		String[] powers = new String[numPlayers];

		Random rand = new Random(seed);
		int retryCount = 0;
		if (possiblePowers.length != 0) {
			for ( ; retryCount < MAX_RETRIES; retryCount++) {
				for (int i = 0; i < numPlayers; i++) {
					powers[i] = possiblePowers[rand.nextInt(possiblePowers.length)];
				}
				String errors = validateCombination(powers);
				if (errors.isEmpty()) {
					return powers;
				}
				System.out.println(Arrays.toString(powers) + " combination rejected: " + errors);
			}
		}

		for (int i = 0; i < numPlayers; i++) {
			powers[i] = "Man";
		}
		return powers;
	}

	public static String[] randomPowers(int numPlayers, String expression, long seed) {
		// With more than two players the expression is intersected with "3P" or "4P". Since
		// descriptors add only 2P to 4P, five players match no power and all get "Man".
		String filter = numPlayers > 2 ?
			numPlayers  + "P ("+ expression + ")" : expression;

		return randomPowers(numPlayers, powerList(filter), seed);
	}

	abstract static class Node {
		abstract public boolean test(List<String> terms);
	}

	private static class Negate extends Node {
		private final Node node;

		Negate(Node node) {
			this.node = node;
		}

		@Override
		public boolean test(List<String> terms) {
			return !node.test(terms);
		}
	}
	
	/**
	 * Matches a descriptor exactly, letter case included.
	 */
	private static class Term extends Node {
		private final String t;

		Term(String t) {
			this.t = t;
		}

		@Override
		public boolean test(List<String> terms) {
			for (String term : terms) {
				if (t.equals(term)) {
					return true;
				}
			}
			return false;
		}
	}

	private static class Union extends Node {
		private final List<Node> nodes;

		Union(List<Node> nodes) {
			this.nodes = nodes;
		}

		@Override
		public boolean test(List<String> terms) {
			for (Node n : nodes) {
				if (n.test(terms)) {
					return true;
				}
			}
			return false;
		}
	}

	private static class Intersection extends Node {
		private final List<Node> nodes;

		Intersection(List<Node> nodes) {
			this.nodes = nodes;
		}

		@Override
		public boolean test(List<String> terms) {
			for (Node n : nodes) {
				if (!n.test(terms)) {
					return false;
				}
			}

			return true;
		}
	}

	static class ParseException extends Exception {
		private static final long serialVersionUID = 5501781997191601797L;

		ParseException(String s) {
			super(s);
		}
	}

	static Node parse(String s) throws ParseException {
		return new Parser(s).parse();
	}

	/**
	 * Grammar: a union is intersections joined by '|'; an intersection is terms side by side; a
	 * term is a parenthesised union, '-' before a term for negation, or a name. So "Basic|Advanced
	 * -Buggy" reads as Basic or (Advanced and not Buggy).
	 */
	private static class Parser {
		String s;
		int i;

		Parser(String s) {
			this.s = s;
			this.i = 0;
		}

		void skipWS() {
			while (Character.isWhitespace(chr())) {
				i++;
			}
		}

		void advance() {
			i++;
			skipWS();
		}

		/**
		 * Returns 0 at the end of the input, which every loop and case treats as the end.
		 */
		char chr() {
			return i < s.length() ? s.charAt(i) : 0;
		}

		/**
		 * Each call stops at the first character that is not '|', which leaves ')' or the end for
		 * its caller to check.
		 */
		Node parseUnion() throws ParseException {
			ArrayList<Node> conjs = new ArrayList<>();
			for (;;) {
				Node conj = parseIntersection();
				if (conj == null) {
					throw new ParseException("Empty subexpression");
				}
				conjs.add(conj);

				if (chr() != '|') break;
				advance();
			}
			return conjs.size() == 1 ? conjs.get(0) : new Union(conjs);
		}

		Node parseIntersection() throws ParseException {
			ArrayList<Node> terms = new ArrayList<>();
			Node term;

			while ((term = parseTerm()) != null) {
				terms.add(term);
			}
			return terms.size() == 1 ? terms.get(0) : new Intersection(terms);
		}

		Node parseTerm() throws ParseException {
			switch (chr()) {
			case '(':
				{
					advance();
					Node result = parseUnion();
					if (chr() != ')') {
						throw new ParseException("Unmatched parens");
					}
					advance();
					return result;
				}

			case '-':
				{
					advance();
					Node term = parseTerm();
					return new Negate(term);
				}

			case 0:
			case ')':
			case '|':
				return null;

			default:
				{
					int start = i;
					// Names are runs of letters, digits and underscores; anything else ends the
					// name.
					while (Character.isLetterOrDigit(chr()) || chr() == '_') {
						i++;
					}
					if (start == i) {
						if (chr() == 0) return null;
						throw new ParseException("Invalid character at " + s.substring(start));
					}
					String t = s.substring(start, i);
					skipWS();
					// A builtin name gives back its shared stored node rather than a new Term.
					Node result = builtinTerms.get(t);
					return result == null ? new Term(t) : result;
				}
			}
		}

		Node parse() throws ParseException {
			skipWS();
			Node result = parseUnion();
			// Input the parser stopped on, such as a stray ')' in "Basic)", is reported rather
			// than silently ignored.
			if (chr() != 0) {
				throw new ParseException("Invalid character at " + s.substring(i));
			}
			return result;
		}
	}
}
