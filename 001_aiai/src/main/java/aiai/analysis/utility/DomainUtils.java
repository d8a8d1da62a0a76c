/*
 * Compares two domains by their legal moves and by their owners' recommended move orders, and
 * writes an HTML report of where they differ. The equality checks exit early on cheap mismatches
 * such as owner or count, then test set membership. The report goes into a folder named by the
 * current time in milliseconds under the application location. Both positions are rendered to PNG
 * files beside the report. Each domain's moves and recommendations are listed in its own column,
 * coloured by whether the other domain has the same entry at the same place, somewhere else, or
 * not at all.
 */
package aiai.analysis.utility;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/** Utility functions for comparing the moves of two domains and reporting their differences. */
public final class DomainUtils
{
  /** @return true if the move lists are the same for both domains, for the owner of the first of the domains provided. */
  public static boolean domainsHaveEqualMoveLists(Domain dom1, Domain dom2)
  {
    // Moves generated for different sides cannot be compared, so a mismatch of owners is treated
    // as unequal.
    if (dom1.getOwner() != dom2.getOwner())
      return false;

    // The count check comes first so that the one-way containment test below compares lists of the
    // same size.
    if (dom1.numActions() != dom2.numActions())
      return false;

    // Check moves by notation.
    Set<String> moves = new HashSet<>();
    for (ActionInstance ai : dom1.generateActions())
    {
      // Each notation is computed against the domain that generated the action: dom1 here and dom2
      // in the loop below.
      moves.add(ai.notation(dom1));
    }

    for (ActionInstance ai : dom2.generateActions())
    {
      if (!moves.contains(ai.notation(dom2)))
        return false;
    }

    return true;
  }

  /** @return true if the recommended moves are the same for both domains, each for its own owner. */
  public static boolean domainsHaveEqualRecommendationLists(Domain dom1, Domain dom2)
  {
    // Each domain is asked for the order of its own owner; the three trailing arguments are passed
    // as -1 in both calls and in appendRec.
    int[] r1 = dom1.recommendedMoveOrder(dom1.getOwner(), -1, -1, -1);
    int[] r2 = dom2.recommendedMoveOrder(dom2.getOwner(), -1, -1, -1);

    // Order is ignored after the length check, so r1 {2,0} and r2 {0,2} count as equal, while
    // {2,0} against {2,1} does not.
    if (r1.length != r2.length)
      return false;

    // Check moves by index.
    boolean[] recommendations = new boolean[Math.max(dom1.numActions(), dom2.numActions())];

    // The flag array is sized to the larger action count, so any index below either domain's
    // numActions fits; for example, 5 and 7 actions give 7 slots.
    for (int mv : r1)
    {
      recommendations[mv] = true;
    }

    for (int mv : r2)
    {
      if (!recommendations[mv])
        return false;
    }

    return true;
  }

  /**
   * Builds <app location>/analysis/diff/<millis>/<DomainClass>_<initial state description>.html,
   * sanitised by FileUtils, and creates the folder if needed; the file itself is not created here.
   */
  private static File getLogFile(Domain dom)
  {
    String baseFolder = FileUtils.getAppLocation();
    File base = new File(baseFolder);
    File folder = new File(base, "analysis/diff/" + System.currentTimeMillis());

    if (!folder.exists())
      folder.mkdirs();

    StringBuilder name = new StringBuilder();
    name.append(dom.getClass().getSimpleName()).append("_").append(dom.getInitialStateDescription()).append(".html");

    return new File(folder, FileUtils.sanitiseFileName(name.toString()));
  }

  public static String reportDifferences(Domain initialState, Domain dom1, Domain dom2) throws Exception
  {
    // The PNG files are written into the report's own folder so the relative src="dom1.png" links
    // in the HTML resolve.
    File f = getLogFile(dom1);
    File folder = f.getParentFile();

    List<String> lines = new ArrayList<>();
    lines.add("<html>");
    lines.add("<head></head>");
    lines.add("<body>");

    // The heading uses only dom1's class and initial state description.
    lines.add("<h1>" + dom1.getClass().getSimpleName() + " " +
        dom1.getInitialStateDescription() +
        " difference report</h1>");

    lines.add("<p>");
    lines.add("<table rules=\"all\">");
    lines.add("<tr><th/><th>Domain 1</th><th>Domain 2</th></tr>");

    // Output the images to the correct locations
    BufferedImage img1 = new BufferedImage(640, 400, BufferedImage.TYPE_INT_ARGB);
    // Both positions are drawn into 640x400 ARGB images with uncluttered display flags and written
    // as PNG before the HTML is written.
    dom1.getDrawer(640, 400, DisplayFlag.uncluttered()).render(img1.createGraphics(), dom1, DisplayFlag.uncluttered(), false);
    File dom1imgFile = new File(folder, "dom1.png");
    ImageIO.write(img1, "png", dom1imgFile);

    BufferedImage img2 = new BufferedImage(640, 400, BufferedImage.TYPE_INT_ARGB);
    dom2.getDrawer(640, 400, DisplayFlag.uncluttered()).render(img2.createGraphics(), dom2, DisplayFlag.uncluttered(), false);
    File dom2imgFile = new File(folder, "dom2.png");
    ImageIO.write(img2, "png", dom2imgFile);

    lines.add("<tr><th>Position</th><td><img src=\"dom1.png\"></td><td><img src=\"dom2.png\"></td></tr>\n");

    // Note inline moves for the two domains, highlighting differences.
    StringBuilder moves = new StringBuilder();
    moves.append("<tr><th>Moves</th>");
    moves.append("<td>");
    // appendMoves is called twice with its arguments swapped, so each column is coloured relative
    // to the other domain.
    appendMoves(moves, dom1, dom2);
    moves.append("</td><td>");
    appendMoves(moves, dom2, dom1);
    moves.append("</td></tr>\n");
    lines.add(moves.toString());

    StringBuilder rec = new StringBuilder();
    rec.append("<tr><th>Recommended</th>");
    rec.append("<td>");
    appendRec(rec, dom1, dom2);
    rec.append("</td><td>");
    appendRec(rec, dom2, dom1);
    rec.append("</td></tr>\n");
    lines.add(rec.toString());

    lines.add("</table>\n");
    lines.add("</p>\n");

    lines.add("</body>\n");
    lines.add("</html>\n");

    // Files.write writes each list entry as one line; the returned path lets the caller find the
    // report.
    Files.write(f.toPath(), lines);

    return f.toString();
  }

  /**
   * Colours each of dom's recommended moves black when ref recommends the same action index at the
   * same rank, olive when its description appears anywhere in ref's recommendations, and red
   * otherwise. The black test compares indices, but the olive test compares descriptions. For
   * example, dom [3,1] against ref [3,4], where action 1 and action 4 share a description, gives 3
   * black and 1 olive.
   */
  private static void appendRec(StringBuilder rec, Domain dom, Domain ref)
  {
    int[] refRecs = ref.recommendedMoveOrder(ref.getOwner(), -1, -1, -1);

    Set<String> refMoves = new HashSet<>();
    for (int m : refRecs)
    {
      refMoves.add(ref.actionDescription(m));
    }

    int[] domRecs = dom.recommendedMoveOrder(dom.getOwner(), -1, -1, -1);
    for (int midx = 0; midx < domRecs.length; midx++)
    {
      // Breaks go between entries only, never before the first.
      if (midx > 0)
        rec.append("<br/>\n");

      int m = domRecs[midx];
      String label = dom.actionDescription(m);
      // The bounds check is needed when dom recommends more moves than ref.
      if (midx < refRecs.length && m == refRecs[midx])
      {
        rec.append("<span style=\"color:black\">").
            append(m + 1).append(". ").append(label).
            append(", hash:").append(Long.toHexString(dom.relativeActionHash(m))).
            append("</span>");

      } else if (refMoves.contains(label))
      {
        // It's recognised but in a different location.
        rec.append("<span style=\"color:olive\">").
            append(m + 1).append(". ").append(label).
            append(", hash:").append(Long.toHexString(dom.relativeActionHash(m))).
            append("</span>");

      } else
      {
        // Unrecognised move: red move name, move index +1.
        rec.append("<span style=\"color:red\">").
            append(m + 1).append(". ").append(label).
            append(", hash:").append(Long.toHexString(dom.relativeActionHash(m))).
            append("</span>");
      }
    }
  }

  /**
   * Lists every action of dom in index order with index+1, description and hex relativeActionHash.
   * An entry is black when ref has the same description at the same index, olive when ref has that
   * description elsewhere, and red when ref lacks it.
   */
  private static void appendMoves(StringBuilder moves, Domain dom, Domain ref)
  {
    Set<String> refMoves = new HashSet<>();
    for (int m = 0; m < ref.numActions(); m++)
    {
      refMoves.add(ref.actionDescription(m));
    }

    for (int m = 0; m < dom.numActions(); m++)
    {
      if (m > 0)
        moves.append("<br/>\n");

      String label = dom.actionDescription(m);

      // Checking m against ref's count keeps ref.actionDescription within range when dom has more
      // actions.
      if (m < ref.numActions() && label.equals(ref.actionDescription(m)))
      {
        // Black move name, move index +1.
        moves.append("<span style=\"color:black\">").
            append(m + 1).append(". ").append(label).
            append(", hash:").append(Long.toHexString(dom.relativeActionHash(m))).
            append("</span>");

      } else if (refMoves.contains(label))
      {
        // It's recognised but in a different location.
        moves.append("<span style=\"color:olive\">").
            append(m + 1).append(". ").append(label).
            append(", hash:").append(Long.toHexString(dom.relativeActionHash(m))).
            append("</span>");

      } else
      {
        // Unrecognised move: red move name, move index +1.
        moves.append("<span style=\"color:red\">").
            append(m + 1).append(". ").append(label).
            append(", hash:").append(Long.toHexString(dom.relativeActionHash(m))).
            append("</span>");
      }
    }
  }
}
