package game.Jotunheim;

import game.Santorini.SantoriniPowerStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Measured results of power against power, as used to pick fair pairings: statMatrix[i][j] is the
 * mean score (1 win, 0.5 draw, 0 loss) of power indexNames[i] against indexNames[j] over the games
 * between them, played from both seats, NaN where no games were played.
 * The figures come from the classpath resource {@value #RESOURCE}, a table of the form that
 * SantoriniPowerStats reads.
 */
public final class JotunheimPowerStats {

	static final String RESOURCE = "/jotunheim/powerStats.csv";

	/** Display names of the powers, in the order of the matrix rows and columns. */
	public static final String[] indexNames;
	/** Mean score of the row's power per pairing; NaN when not measured. */
	public static final double[][] statMatrix;

	static {
		// read fills names while it parses, in matrix order. The array is taken only after it
		// returns, so indexNames[i] labels both row i and column i.
		List<String> names = new ArrayList<>();
		// Runs when the class loads; any failure while reading surfaces as
		// ExceptionInInitializerError on the first use of either field.
		statMatrix = SantoriniPowerStats.read(RESOURCE, names);
		indexNames = names.toArray(new String[0]);
	}

	private JotunheimPowerStats() {
	}
}
