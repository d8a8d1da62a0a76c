/*
 * Labels owner 1's pieces with an upper-case X and every other owner with a lower-case x, for both
 * the glyph and its fallback.
 */
package world.piece.skin;

/**
 * Shows piece ownership using different text labels
 */
public class XSkin extends GlyphPieceSkin
{

  @Override
  protected int glyph(int who)
  {
    return (who == 1) ? 'X' : 'x';
  }

  @Override
  protected char glyphFallback(int who)
  {
    return (who == 1) ? 'X' : 'x';
  }

  public static String key(int who)
  {
    return XSkin.class.getSimpleName() + "#" + who;
  }

}
