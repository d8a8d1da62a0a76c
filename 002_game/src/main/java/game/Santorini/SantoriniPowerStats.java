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

	static final String RESOURCE = "/santorini/powerStats.csv";

	/** Display names of the powers, in the order of the matrix rows and columns. */
	public static final String[] indexNames;
	/** Mean score of the row's power per pairing; NaN when not measured. */
	public static final double[][] statMatrix;

	static {
		String[] names = new String[0];
		double[][] matrix = new double[0][0];
		try (InputStream in = SantoriniPowerStats.class.getResourceAsStream(RESOURCE)) {
			if (in != null) {
				List<String[]> rows = new ArrayList<>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					if (!line.trim().isEmpty()) rows.add(line.split(",", -1));
				if (!rows.isEmpty()) {
					String[] header = rows.get(0);
					names = new String[header.length - 1];
					for (int i = 1; i < header.length; i++) names[i - 1] = header[i].trim();
					matrix = new double[names.length][names.length];
					for (double[] row : matrix) Arrays.fill(row, Double.NaN);
					for (String[] row : rows.subList(1, rows.size())) {
						int r = Arrays.asList(names).indexOf(row[0].trim());
						if (r < 0) continue;
						for (int c = 1; c < row.length && c <= names.length; c++) {
							String cell = row[c].trim();
							if (!cell.isEmpty()) matrix[r][c - 1] = Double.parseDouble(cell);
						}
					}
				}
			}
		} catch (IOException | NumberFormatException e) {
			System.err.println("Cannot read " + RESOURCE + ": " + e);
			names = new String[0];
			matrix = new double[0][0];
		}
		indexNames = names;
		statMatrix = matrix;
	}

	private SantoriniPowerStats() {
	}
}
