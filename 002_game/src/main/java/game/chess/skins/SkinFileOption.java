package game.chess.skins;

import aiai.core.graphics.Colours;

/**
 * A self-contained selection of piece graphics and colours for chess-like games.
 *
 */
public interface SkinFileOption {

    /**
     * @return The number of different graphical styles the chess-like variant supports.
     */
    int numberOfSets();

    /**
     * @param who The player or piece ID to which it is being applied.
     * @param set The index of the set being fetched.
     * @return The path of the image file for the appropriate set.
     */
    String filename(int who, int set);

    /**
     * @param who The player or piece ID to which it is being applied.
     * @param set The index of the set being fetched.
     * @return The colour of the piece.
     */
    Colours pieceColour(int who, int set, boolean isRoyal);

    /**
     * @param who The player or piece ID to which it is being applied.
     * @param set The index of the set being fetched.
     * @return The colour of the border around the piece.
     */
    Colours borderColour(int who, int set, boolean isRoyal);

    /**
     * @param set The index of the set being fetched.
     * @return {@code true} if the image is able to be flipped, otherwise {@code false}
     */
    boolean allowFlipping(int set);

    /**
     * @param who The player ID to which it is being applied.
     * @param set The index of the set being fetched.
     * @return {@code true} if shape colouring should be applied to the image, otherwise
     *         {@code false}
     */
    boolean changeColours(int who, int set);

    /**
     * @param who The player ID to which it is being applied.
     * @param set The index of the set being fetched.
     * @return {@code true} if the image should be rotated before drawing, otherwise
     *         {@code false}
     */
    boolean rotateImage(int who, int set);

    /**
     * @param who The player ID to which it is being applied.
     * @param set The index of the set being fetched.
     * @return The scale factor for the appropriate set of images.
     */
    double scaleFactor(int who, int set);

    /**
     * @param who The player or piece ID to which it is being applied.
     * @param set The index of the set being fetched.
     * @return The path to the background image for the piece, if one exists;
     *         otherwise {@code null}
     */
    String backgroundImage(int who, int set);

}
