package aiai.analysis;

import aiai.analysis.utility.TestUtilities;
import aiai.core.domain.DomainWrapper;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import search.BanditCaching;
import search.Search;
import search.UCT;
import search.node.DisplayNode;

/**
 * Compares how UCT and other searches distribute visits across the root's actions for one domain
 * state.
 */
public class UCTVarianceTests {
    /**
     * Play the dw with the passed in search class and return its root node.
     */
    private static DisplayNode playOut(DomainWrapper dw, Class<? extends Search> s, Map<String, Object> mgl) throws Exception {

        // We have the class so we need to create a search instance from that class and initialise it from the mgl
        Search srch = s.getConstructor().newInstance();
        // Search defaults are applied first and the caller's settings override them.
        Map<String,Object> mgl2 = srch.defaults();
        mgl2.putAll(mgl);
        srch.init(mgl2);

        // Search to the required point
        srch.search(null, dw.domain().deepCopy(), null);
        return srch.rootNode();
    }

    /**
     * Compare the root child visit counts of UCT with those of the given searches.
     *
     * Outputs a directory with a csv file and an image of the domain state, then opens it.
     */
    @SafeVarargs
    public static void testAgainst(DomainWrapper dw, Map<String, Object> mgl, Class<? extends Search>...searches) throws Exception {

        Date today = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // A timestamped folder to the second keeps each run's report separate.
        String folderName = "./reports/testAgainstUct/" + format.format(today);
        (new File(folderName)).mkdirs();

        File imagefile = new File(folderName + "/" + filenameFromDW(dw) + ".png");
        ImageIO.write(TestUtilities.domainStateImage(dw, 1000, 1000), "png", imagefile);

        // Write the visit counts of each search
        File csvFile = new File(folderName + "/" + filenameFromDW(dw) + ".csv");
        try (BufferedWriter br = new BufferedWriter(new FileWriter(csvFile))) {
            // Write out the headers
            writeCsvHeaders(br, dw);

            {
                DisplayNode n = playOut(dw, UCT.class, mgl);
                writeCsvEntry(br, UCT.class, n);
            }

            for (Class<? extends Search> srch : searches) {
                DisplayNode r = playOut(dw, srch, mgl);
                writeCsvEntry(br, srch, r);
            }
        }
        Desktop.getDesktop().open(new File(folderName));

    }

    private static String filenameFromDW(DomainWrapper dw) {
        File f = new File(dw.getFileName());
        String name =  f.getName();
        // Appending the history count tells apart reports for different positions in the same game
        // file.
        return name.toLowerCase().replace(".mgl", "_") + dw.domain().historyCount();
    }

    /**
     * Compare UCT with BanditCaching on the given domain.
     */
    public static void uctVsBanditCaching(DomainWrapper dw) throws Exception {
        Map<String, Object> mgl = new HashMap<>();
        // A negative time limit together with a large iteration cap makes the iteration count
        // govern the search length.
        mgl.put("maxSearchSecs", -1.0);
        mgl.put("quietMode", false);
        mgl.put("shortcutMode", true);
        mgl.put("maxIterations", 1000000);
        testAgainst(dw, mgl, BanditCaching.class);
    }

    private static void writeCsvEntry(BufferedWriter br, Class<? extends Search> s, DisplayNode n) throws Exception {
        br.write(s.getSimpleName());
        // Writes one column per root child. A null child is an action never expanded, written as 0
        // visits.
        for (DisplayNode child : n.children()) {
            br.write(",");
            if (child == null) {
                br.write("0");
            } else {
                br.write(Integer.toString(child.visits()));
            }
        }
        br.newLine();
    }

    private static void writeCsvHeaders(BufferedWriter br, DomainWrapper dw) throws Exception {
        br.write("Nodes");
        // Headers come from the domain's action list; rows line up with them only if the number of
        // root children equals numActions.
        for (int i=0; i<dw.domain().numActions(); i++) {
            br.write(",");
            br.write(dw.domain().actionDescription(i));
        }
        br.newLine();
    }
}
