/*
 * Helpers for the test code: a loose comparison of file paths, a filter that decides whether a
 * domain file takes part in tests, and rendering of a domain wrapper's current state to an image.
 * isValid first rejects by name substrings without loading anything. It then loads the domain
 * config through DomainWrapper.defaultForTesting and rejects on boolean tags, printing each
 * decision to standard output.
 */
package aiai.analysis.utility;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;

/** Utility functions used by the testing code. */
public class TestUtilities
{
  /**
   * A private constructor prevents instances, since every member is static.
   */
  private TestUtilities()
  {};

  /**
   * Each key is looked up as a boolean in the domain config, and any true value rejects the file.
   */
  private static final String[] INVALID_TAGS = new String[]{"variant", "experimental", "bugged", "abstract", "slowPerformance", "placeholder"};

  public static boolean isProbablySameFile(String filename1, String filename2)
  {
    // Case and separator style are ignored, then either path may be a suffix of the other;
    // "C:\Games\Chess.json" becomes "c:*games*chess.json", which ends with "games*chess.json" from
    // "games/chess.json", giving true.
    String fixed1 = filename1.toLowerCase().replace('\\', '*').replace('/', '*');
    String fixed2 = filename2.toLowerCase().replace('\\', '*').replace('/', '*');
    return fixed1.endsWith(fixed2) || fixed2.endsWith(fixed1);
  }

  /**
   * Reject variant games
   * Reject experimental games
   * Reject games with embargoed resources
   */
  public static boolean isValid(String filename)
  {
    // These substring checks are case-sensitive and run before loading, so matching files are
    // never instantiated.
    if (filename.contains("Bugged"))
    {
      System.out.println("Rejected " + filename + ": bugged");
      return false;
    }
    if (filename.contains("Experimental"))
    {
      System.out.println("Rejected " + filename + ": experimental");
      return false;
    }
    if (filename.contains("Embargoed"))
    {
      System.out.println("Rejected " + filename + ": embargoed");
      return false;
    }

    Map<String, Object> json;
    try
    {
      // A FactoryException or IOException while building the config counts as a rejection; other
      // exceptions propagate to the caller.
      json = DomainWrapper.defaultForTesting(filename).domConfig();
    } catch (FactoryException | IOException e)
    {
      System.out.println("Rejected " + filename + ": Can't instantiate");
      return false;
    }

    for (String badKey : INVALID_TAGS)
    {
      // A default of false means a missing tag never rejects.
      if (JSONUtilities.findBoolean(json, badKey, false))
      {
        System.out.println("Rejected " + filename + ": " + badKey);
        return false;
      }
    }

    // Looper is always excluded.
    if (filename.contains("Looper"))
      return false;

    System.out.println("Accepted " + filename);
    return true;
  }

  /**
   * Render the image for a domain wrapper.
   * @param dw the domain wrapper
   * @param w the image width
   * @param h the image height
   * @return the rendered image
   */
  public static BufferedImage domainStateImage(DomainWrapper dw, int w, int h)
  {
    Domain dom = dw.domain();
    Drawer drawer = dom.getDrawer(w, h, DisplayFlag.uncluttered());
    // The image is w by h ARGB, and uncluttered flags are used both to create the drawer and to
    // render.
    BufferedImage image = new BufferedImage(w,h, BufferedImage.TYPE_INT_ARGB);
    drawer.render(image.createGraphics(), dom, DisplayFlag.uncluttered(), false);
    return image;
  }
}
