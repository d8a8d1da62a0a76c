package world.piece.skin;

/**
 * Half of an X: a single diagonal stroke, e.g. to mark a cell hit once where an X marks one hit
 * twice.
 */
public class HalfXSkin extends GlyphPieceSkin
{

  /**
   * Every player gets the same stroke.
   */
  @Override
  protected int glyph(int who)
  {
    // BOX DRAWINGS LIGHT DIAGONAL UPPER RIGHT TO LOWER LEFT
    return 0x2571;
  }

  @Override
  protected char glyphFallback(int who)
  {
    // Every player gets the same fallback.
    return '/';
  }

}
