package game.Santorini;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Measured results of power against power, as used to pick fair pairings: statMatrix[i][j] is the
 * mean score (1 win, 0.5 draw, 0 loss) of power indexNames[i] against indexNames[j] over the games
 * between them, played from both seats, NaN where no games were played.
 * <p>
 * The figures come from the classpath resource {@value #RESOURCE}, a comma separated table whose
 * first line names the powers (the first cell is ignored) and whose following lines give one
 * power's name and its scores against each power of the first line. Empty cells mean no games.
 * Without the resource every pairing is unknown.
 */
public final class SantoriniPowerStats {

	/**
	 * The leading slash makes Class.getResourceAsStream look from the classpath root, not from
	 * this class's package.
	 */
	static final String RESOURCE = "/santorini/powerStats.csv";

	/** Display names of the powers, in the order of the matrix rows and columns. */
	public static final String[] indexNames;
	/** Mean score of the row's power per pairing; NaN when not measured. */
	public static final double[][] statMatrix;

	static {
		// read fills this list, so it must exist before the call and become indexNames only
		// afterwards.
		List<String> names = new ArrayList<>();
		statMatrix = read(RESOURCE, names);
		indexNames = names.toArray(new String[0]);
	}

	/**
	 * Reads a table of the form above from a classpath resource: the power names go into names,
	 * in matrix order, and the scores are returned. A missing or unreadable table gives none.
	 */
	public static double[][] read(String resource, List<String> names) {
		// A missing resource gives a null stream, which try-with-resources does not close and
		// which falls through to the empty result.
		try (InputStream in = SantoriniPowerStats.class.getResourceAsStream(resource)) {
			if (in != null) {
				List<String[]> rows = new ArrayList<>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				// Blank lines are dropped. The limit -1 keeps trailing empty cells, so "Pan,0.5,,"
				// still has four cells, the last two meaning no games.
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					if (!line.trim().isEmpty()) rows.add(line.split(",", -1));
				if (!rows.isEmpty()) {
					String[] header = rows.get(0);
					for (int i = 1; i < header.length; i++) names.add(header[i].trim());
					double[][] matrix = new double[names.size()][names.size()];
					for (double[] row : matrix) Arrays.fill(row, Double.NaN);
					for (String[] row : rows.subList(1, rows.size())) {
						// A row naming a power not in the header is ignored. A repeated row
						// overwrites the cells of the first one.
						int r = names.indexOf(row[0].trim());
						if (r < 0) continue;
						// A short row leaves the rest of its matrix row NaN. Cells beyond the
						// header's columns are ignored.
						for (int c = 1; c < row.length && c <= names.size(); c++) {
							String cell = row[c].trim();
							if (!cell.isEmpty()) matrix[r][c - 1] = Double.parseDouble(cell);
						}
					}
					return matrix;
				}
			}
		} catch (IOException | NumberFormatException e) {
			System.err.println("Cannot read " + resource + ": " + e);
		}
		// A bad number can fail after the header has filled names. Clearing leaves names and the
		// matrix the same size: both empty.
		names.clear();
		return new double[0][0];
	}

	private SantoriniPowerStats() {
	}
}
