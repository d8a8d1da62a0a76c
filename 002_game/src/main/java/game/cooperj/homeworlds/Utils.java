/*
 * Builds piece names: off-board pieces are named by colour and size alone, and placed pieces by a
 * type name wrapping colour and size.
 */
package game.cooperj.homeworlds;

public class Utils {

    public static final String pieceName(final Piece p) {
        return pieceName(p.cell, p.type, p.colour, p.size);
    }

    public static final String pieceName
            (final int cell, final int type, final int colour, final int size) {
        if (cell < 0) {
            return Constants.COLOURNAMES[colour] + size;
        }
        return Constants.TYPENAMES[type] + "(" + Constants.COLOURNAMES[colour] + size + ")";
    }

}
