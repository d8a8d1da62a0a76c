/*
 * Supplies Shogi piece images from fixed file paths in three sets, with no recolouring or borders
 * and a fixed scale of 0.9. Set 0 uses the traditional file, set 1 the diagonal file, and set 2
 * the split file when one was given. Pieces of players above 1 are rotated.
 */
package game.chess.skins;

import aiai.core.graphics.Colours;

public final class Shogi implements SkinFileOption {

    private final String tradPath, diagPath, splitPath;
    public Shogi(String tradFile, String diagFile) {this(tradFile, diagFile, null);}
    public Shogi(String tradFile, String diagFile, String splitPath) {
        tradPath = tradFile;
        diagPath = diagFile;
        this.splitPath = splitPath;
    } // Constructor with the path to the skin file

    @Override
    public final boolean changeColours(int who, int set) {return false;}

    @Override
    public final boolean rotateImage(int who, int set) {
        return who > 1;
    }

    @Override
    public final String filename(int who, int set) {
        return switch (set) {
            case 0 -> tradPath;
            // With the two-argument constructor splitPath is null, so set 2 falls back to the
            // diagonal file; for example, filename(0, 2) returns diagPath.
            case 2 -> splitPath != null? splitPath : diagPath;
            default -> diagPath;
        };
    }

    @Override
    public final Colours pieceColour(int who, int set, boolean isRoyal) {return null;}

    @Override
    public final Colours borderColour(int who, int set, boolean isRoyal) {return null;}

    @Override
    public final int numberOfSets() {return 3;}

    @Override
    public double scaleFactor(int who, int set) {
        return 0.9;
    }

    @Override
    public String backgroundImage(int who, int set) {
        // Uses the same null check as filename, so the background appears only when set 2 really
        // draws the split file.
        return set == 2 && splitPath != null? "img/split/shogipiece.png" : null;
    }

    @Override
    public boolean allowFlipping(int set) {
        return true;
    }
}
