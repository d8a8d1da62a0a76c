/*
 * Draws a ball-shaped piece image for each owner colour in each of four eye placements and stores
 * it in the shared image map. For every (owner, direction) pair, createGraphics paints two eyes
 * onto a coloured ball and files the result under key(owner, direction), so callers look images up
 * through the same key method. The value returned is the width passed in.
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.BallImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

/** A display style for testing, which shows creatures with eyes facing each of four directions */
public class WormSkin extends BasePieceSkin
{

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
                            EnumSet<DisplayFlag> flags)
  {
    AgentColour[] agents = AgentColour.values();
    // With no player count given, every colour index is used; the loop bound is inclusive, so
    // owners 0 through numAgents all get images.
    int numAgents = numPlayers > 0 ? numPlayers : agents.length - 1;
    for (int owner = 0; owner <= numAgents; owner++)
    {
      Point mid = new Point(width / 2, height / 2);
      for (int d = 0; d < 4; d++)
      {
        Color baseColour = agents[owner].pieceColour;
        BufferedImage imgWorm = new BallImage(width + 1, baseColour);
        ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgWorm);

        Graphics2D g2d = (Graphics2D) imgWorm.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Eyes
        int r = width / 12;

        // These offsets place each eye's bounding-box corner relative to the centre for direction
        // d; with width 48, r is 4, so for d 0 both eyes sit 20 px above the centre and 24 px
        // apart.
        int rightX[] = {-6 * r, 0 * r, -6 * r, -5 * r};
        int leftX[] = {0 * r, 0 * r, 0 * r, -5 * r};
        int rightY[] = {-5 * r, -6 * r, 0 * r, -6 * r};
        int leftY[] = {-5 * r, 0 * r, 0 * r, 0 * r};

        Color iris = new Color(250, 240, 200, 255);
        g2d.setPaint(iris);
        g2d.fillArc(mid.x + leftX[d], mid.y+ leftY[d], 7 * r, 7 * r, 0, 360);
        g2d.fillArc(mid.x +rightX[d], mid.y + rightY[d], 7 * r, 7 * r, 0, 360);
        Color pupil = new Color(0, 0, 0, 255);
        g2d.setPaint(pupil);
        // Pupils share the iris corner but are 4r wide instead of 7r, so they sit toward the
        // top-left of each eye.
        g2d.fillArc(mid.x + leftX[d], mid.y + leftY[d], 4 * r, 4 * r, 0, 360);
        g2d.fillArc(mid.x + rightX[d], mid.y + rightY[d], 4 * r, 4 * r, 0, 360);

        imageSets.put(key(owner, d), imgSetA);
      }
    }
    return width;
  }

  public static String key(int who, int dirn)
  {
    return WormSkin.class.getSimpleName() + "#" + who + "/" + dirn;
  }
}
