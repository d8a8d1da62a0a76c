package world.piece.skin;

/**
 * Shows player 1's pieces as cats and player 2's as dogs.
 */
public class Animals extends GlyphPieceSkin
{

  /**
   * Every player other than 1 gets the dog, player 0 included.
   */
  @Override
  protected int glyph(int who)
  {
    // CAT FACE for player 1, DOG FACE for the others
    return (who == 1) ? 0x1F431 : 0x1F436;
  }

  @Override
  protected char glyphFallback(int who)
  {
    // Same split as glyph: C for player 1, D for every other player.
    return (who == 1) ? 'C' : 'D';
  }

}
