/*
 * Paints the board by tinting each cell's square by the player colour in YonmoqueGame.OWNED_CELLS.
 * It also maps each cell index to a screen point for pieces and draws a wood table behind. Both
 * board methods call prepare with the topology and size before reading the inherited layout
 * fields.
 */
package game.yonmoque;

import aiai.core.graphics.FeltTexture;
import aiai.core.graphics.R150;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.RectangleBoard;

public class YonmoqueBoard extends RectangleBoard {

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color xlo, Color xhi) {
        prepare(t, width, height);
        for (int cell = 0; cell < t.cellCount(); cell++) {
            int[] coords = t.getCell(cell).gridPos;
            // The square's top-left corner comes from the cell's grid position times the spacing.
            int x = offsetX + marginX + coords[0] * spacing;
            int y = offsetY + marginY + coords[1] * spacing;
            BufferedImage felt = null;
            // Blue-owned cells get blue felt and white-owned cells yellow felt, while neutral
            // cells (value 0) get the R150 pattern.
            switch (YonmoqueGame.OWNED_CELLS[cell]) {
                case YonmoqueGame.PBLUE : felt = FeltTexture.createArbitraryBackground(Color.GRAY, Color.BLUE.darker(), spacing, spacing);
                             break;
                case YonmoqueGame.PWHITE : felt = FeltTexture.createArbitraryBackground(Color.YELLOW, Color.WHITE, spacing, spacing);
                              break;
                default : felt = new R150(Color.WHITE, Color.BLUE, spacing, spacing);
                          break;
            }
            g2dBoard.drawImage(felt, x, y, null);
        }
    }
    @Override
    public List<XYZ> createPositions(Topology t, int width, int height) {
        List<XYZ> positions = new ArrayList<XYZ>();
        prepare(t, width, height);
        for (int c = 0; c < t.cellCount(); c++) {
            // Cells are laid out in row-major order with row 0 at the bottom; with 5 columns, cell
            // 7 is column 2, row 1.
            int i = c % cols;
            int j = c / cols;
            int x = offsetX + marginX + i * spacing + spacing/2;
            // The y value is measured up from the image's bottom edge to the centre of the square.
            int y = height - offsetY - marginY - j * spacing - spacing/2 - 1;
            positions.add(new XYZ(x, y));
        }
        return positions;
    }
    @Override
    public BufferedImage drawTable(Topology t, int width, int height, Color xlo, Color xhi) {
        // The table always uses these two gold-brown shades, whatever xlo and xhi are passed.
        Color lo = new Color(180, 140, 0);
        Color hi = new Color(200, 160, 0);
        return new WoodTexture(width, height, lo, hi);
    }
    
}
