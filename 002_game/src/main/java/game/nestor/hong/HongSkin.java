/*
 * Maps orientation codes 1 and 2 to piece images, with index 0 for vacant cells.
 */
package game.nestor.hong;

import world.piece.skin.LocalFilePieceSkin;

public class HongSkin extends LocalFilePieceSkin
{
  private static final String[] names = new String[] {
    null,  // Vacant
    "horizontal.png",
    "vertical.png"
  };

  public static final int H = 1;
  public static final int V = 2;

  public HongSkin()
  {
    super(names);
  }


  /**
   * These keys match the ones HongAdd and Hong.drawables request.
   */
  public static final String getKey(final int orientation)
    {
    return key(HongSkin.class.getSimpleName(),orientation);
    }

}
