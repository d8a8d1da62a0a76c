/*
 * Cairo board skin that paints every cell white, whatever its index.
 */
package game.markus_hagenauer.cairo;

import java.awt.Color;

import world.board.skin.CairoBoard;

public class CCBoard extends CairoBoard {

    @Override
    protected Color getColourForCell(int cell) {
        return Color.WHITE;
    }

}
