/*
 * Supplies Xiangqi piece images in two sets from paths given to the constructor. Set 0 uses the
 * first path for every player, recolours it by player, borders royal pieces in maroon, and scales
 * by 0.9. Set 1 chooses the path by player, with no recolouring and the constructor's scale.
 * Images are never rotated or flipped.
 */
package game.chess.skins;

import aiai.core.graphics.Colours;

public final class XiangqiFormatting implements SkinFileOption {

    private static final Colours[] PIECE_COLOURS = {null, Colours.IVORY, Colours.DARK_BROWN};
    private final String[] filePath;
    private final double scale;
    public XiangqiFormatting(double scale, String... filePath) {
        this.filePath = filePath;
        this.scale = scale;
    } // Constructor with the path to the skin file

    @Override
    public final boolean changeColours(int who, int set) {
        return set == 0;
    }

    @Override
    public final boolean rotateImage(int who, int set) {
        return false;
    }

    @Override
    public final String filename(int who, int set) {
        // Set 1 indexes filePath by who, so who 2 needs at least three paths.
        return set == 1? filePath[who] : filePath[0];
    }

    @Override
    public final Colours pieceColour(int who, int set, boolean isRoyal) {
        // who 1 gets ivory, who 2 gets dark brown, and who 0 gets the null entry.
        return set == 0? PIECE_COLOURS[who] : null;
    }

    @Override
    public final Colours borderColour(int who, int set, boolean isRoyal) {
        return set == 0? (isRoyal? Colours.MAROON : Colours.BLACK) : null;
    }

    @Override
    public final int numberOfSets() {return 2;}

    @Override
    public double scaleFactor(int who, int set) {
        return set == 0? 0.9 : scale;
    }

    @Override
    public String backgroundImage(int who, int set) {
        return null;
    }

    @Override
    public boolean allowFlipping(int set) {
        return false;
    }
}
