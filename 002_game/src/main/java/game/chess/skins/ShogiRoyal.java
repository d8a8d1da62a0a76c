/*
 * Supplies piece images from a table of paths indexed first by set and then by player, so the
 * number of sets is the table's outer length. Only set 0 is recoloured, and only there are players
 * above 1 rotated. Player 1 gets dark brown pieces and all others ivory, and royal pieces get a
 * burnt umber border instead of black.
 */
package game.chess.skins;

import aiai.core.graphics.Colours;

public final class ShogiRoyal implements SkinFileOption {

    private static final Colours[] PIECE_COLOURS = {null, Colours.IVORY, Colours.DARK_BROWN};
    private final String[][] filePaths;
    public ShogiRoyal(String[][] filePaths) {this.filePaths = filePaths;} // Constructor with the path to the skin file

    @Override
    public final boolean changeColours(int who, int set) {
        return set == 0;
    }

    @Override
    public final boolean rotateImage(int who, int set) {
        return set == 0 && who > 1;
    }

    @Override
    public final String filename(int who, int set) {return filePaths[set][who];}

    @Override
    public final Colours pieceColour(int who, int set, boolean isRoyal) {
        // The null entry at index 0 is never picked, because who == 1 maps to 2 and every other
        // who maps to 1.
        return PIECE_COLOURS[who == 1? 2 : 1];
    }

    @Override
    public final Colours borderColour(int who, int set, boolean isRoyal) {
        return isRoyal? Colours.BURNT_UMBER : Colours.BLACK;
    }

    @Override
    public final int numberOfSets() {return filePaths.length;}

    @Override
    public double scaleFactor(int who, int set) {
        return 0.9;
    }

    @Override
    public String backgroundImage(int who, int set) {
        return null;
    }

    @Override
    public boolean allowFlipping(int set) {
        return true;
    }
}
