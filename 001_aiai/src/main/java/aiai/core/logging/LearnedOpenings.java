package aiai.core.logging;

import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Positions reached in finished games, by hash, with the summed score of the player who moved into
 * them and how often they were reached; kept in one file per game and board size.
 */
public class LearnedOpenings {
    private static final String VERSION_NUMBER = "1.0";

    /**
     * Running totals for one position: score sums each game's points, count the games.
     */
    public static class LearnedOpeningsNode {
        public LearnedOpeningsNode(int score, int count) {
            this.score = score;
            this.count = count;
        }
        public int score;
        public int count;
    }

    String version = VERSION_NUMBER;
    public final Map<Long, LearnedOpeningsNode> positions = new HashMap<>();

    /**
     * Reads the positions stored so far for this game, if any; a file that cannot be read leaves
     * the table empty.
     */
    public LearnedOpenings(DomainWrapper dw) {
        File in = getLogFile(dw);
        if (!in.exists())
            return;
        try (BufferedReader br = new BufferedReader(new FileReader(in))) {
            // The first line is kept as the version and written back unchanged by persist. Every
            // later line is a position.
            version = br.readLine();
            String line;
            while ((line = br.readLine()) != null) {
                String[] vals = line.split(",");
                // Lines with fewer than three fields, a blank line among them, are skipped. Extra
                // fields are ignored.
                if (vals.length < 3)
                    continue;
                // Unsigned parsing reads back the full 64-bit range that Long.toHexString writes.
                // For example, ffffffffffffffff reads back as -1.
                long hash = Long.parseUnsignedLong(vals[0], 16);
                positions.put(hash, new LearnedOpeningsNode(Integer.parseInt(vals[1]), Integer.parseInt(vals[2])));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records one more game through the position.
     *
     * @param score the points of the player who moved into it.
     * @return how many games have now reached the position.
     */
    public int markMove(long hash, int score) {
        LearnedOpeningsNode node = positions.get(hash);
        if (node == null) {
            node = new LearnedOpeningsNode(0, 0);
            positions.put(hash, node);
        }
        node.score += score;
        node.count += 1;
        return node.count;
    }

    /**
     * Rewrites the whole file: the version line, then one "hash,score,count" line per position,
     * with the hash in hexadecimal.
     */
    public void persist(DomainWrapper dw) {
        File out = getLogFile(dw);
        // The file is truncated and holds exactly this table, including positions read at
        // construction.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(out, false))) {
            bw.write(version);
            // HashMap order, so the line order can differ between saves.
            for (Map.Entry<Long, LearnedOpeningsNode> entry : positions.entrySet()) {
                // The break comes before each entry, so the version is alone on the first line and
                // the file has no trailing newline.
                bw.newLine();
                bw.write(Long.toHexString(entry.getKey()));
                bw.write(",");
                bw.write(Integer.toString(entry.getValue().score));
                bw.write(",");
                bw.write(Integer.toString(entry.getValue().count));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File getLogFile(DomainWrapper dw) {
        String baseFolder = FileUtils.getAppLocation();
        File base = new File(baseFolder);
        File folder = new File(base, "analysis/learnedOpenings");
        // Creating the folder here means persist can open the file in it.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        StringBuilder name = new StringBuilder();
        // For example, a domain whose name() is Hex at board size 11 gives Hex_size_11.txt before
        // sanitising.
        name.append(dw.domain().name())
            .append("_size_").append(dw.boardSize())
            .append(".txt");

        return new File(folder, FileUtils.sanitiseFileName(name.toString()));
    }
}
