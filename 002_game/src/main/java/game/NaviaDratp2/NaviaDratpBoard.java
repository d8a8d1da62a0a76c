/*
 * Lays out and paints the board on the extended grid of cells. prepare derives a square cell pitch
 * from the topology and panel size, right-aligns the grid and centres it vertically, which leaves
 * a left strip for 15 card slots. createPositions turns each cell index into a pixel position with
 * row 0 at the bottom, then appends the 15 card slot positions. drawBoard paints the side bands,
 * the wood checkerboard, the keep squares and the summoning and reduction icons, placing the icons
 * at cells from the inherited position list. Both entry points call prepare first so the layout
 * fields are current.
 */
package game.NaviaDratp2;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.RectangleBoard;
import world.board.skin.components.Grids;

public class NaviaDratpBoard extends RectangleBoard
{

    public int cardHeight;
    public int cardWidth;

    public int spacing() {
        return spacing;
    }

    @Override
    protected void prepare(Topology t, int width, int height) {
        spacing = cellSize(t, width, height);
        sW = spacing * cols + spacing / 2;
        sH = spacing * rows + spacing / 2;
        // All spare width goes to the left of the grid, where the cards sit, while the spare
        // height is split evenly above and below.
        offsetX = width - sW;
        offsetY = (height - sH) >> 1;
        marginX = spacing / 4;
        marginY = spacing / 4;
        // The inner height is cut into 15 slots and a card takes 95% of one, e.g. 735 px gives 49
        // px slots and 46 px cards. A card is likewise 95% of the left strip's width.
        cardHeight = ((height - 2*offsetY - 2 * marginY) / 15)*19/20;
        cardWidth = offsetX*19/20;
    }

    @Override
    protected void drawBoard(Graphics2D g2d, Topology t, int width, int height,
                             Color lo, Color hi) {
        prepare(t, width, height);

        BufferedImage img;
        // Inner board size: the extended grid minus four columns and two rows of cells plus the margin.
        int sWinner = sW - 4* spacing - spacing/ 2;
        int sHinner = sH- 2* spacing - spacing/ 2;

        //Highlighters:
        Rectangle2D r2d = new Rectangle2D.Float(offsetX + spacing / 4, offsetY + spacing / 4,
                2*spacing, 7*spacing);
        // Draws translucent dark bands 2 cells wide and 7 high, on the left from the top and on
        // the right from the third row down. With the 11 by 9 layout they cover the graveyard
        // columns: 0–1 of rows 2–8 and 9–10 of rows 0–6.
        g2d.setColor(Colours.BLACK.getColour(150));
        g2d.fill(r2d);
        ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(), r2d, 1, 11, 2);

        Rectangle2D r2d2 = new Rectangle2D.Float(offsetX + 9*spacing + spacing / 4,offsetY
                + 2*spacing + spacing / 4,2*spacing, 7*spacing);
        g2d.setColor(Colours.BLACK.getColour(150));
        g2d.fill(r2d2);
        ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(), r2d2, 1, 11, 2);

        Rectangle2D r2d3 = new Rectangle2D.Float(offsetX + spacing / 4, offsetY + 7*spacing + spacing / 4,
                2*spacing, 2*spacing);
        // Draws lighter 2 by 2 squares at the bottom-left and top-right. With the 11 by 9 layout
        // these cover the two GYULLAS_POOL_ALL blocks.
        g2d.setColor(Colours.WHITE.getColour(100));
        g2d.fill(r2d3);
        ImageProcessing.drawWithGlowingOutline(g2d, Colours.WHITE.getColour(), r2d3, 1, 11, 2);

        Rectangle2D r2d4 = new Rectangle2D.Float(offsetX + 9*spacing + spacing / 4, offsetY + spacing / 4,
                2*spacing, 2*spacing);
        g2d.setColor(Colours.WHITE.getColour(100));
        g2d.fill(r2d4);
        ImageProcessing.drawWithGlowingOutline(g2d, Colours.WHITE.getColour(), r2d4, 1, 11, 2);


        //Board:
        img = new WoodTexture(sWinner, sHinner, Colours.MAROON.getColour().darker(), Colours.MAROON.getColour());
        // Two wood textures are combined into a checkerboard of the inner size. It is drawn two
        // cells in from the left and one row down from the top, so it covers only the playing
        // area.
        BufferedImage img2 = new WoodTexture(sWinner, sHinner, Colours.GOLD.getColour(), Colours.GOLD.getColour().darker());
        img = Grids.checkeredGenerator(img, img2,Colours.MAROON.getColour().darker(),Colours.MAROON.getColour().brighter(),0,0,
                7,9,spacing,spacing,false);
        g2d.drawImage(img, offsetX + 2*spacing + spacing/4, offsetY + 1*spacing + spacing/4, null);

        //Keep rows:
        for (int p  = 0; p< 7; p++)
        {

            // Draws dark squares over columns 2 to 8 of the top and bottom rows, where the keep
            // cells lie.
            Rectangle2D r = new Rectangle2D.Float(offsetX +(2+p)* spacing + spacing / 4, offsetY + spacing / 4,
                    spacing, spacing);
            Rectangle2D r2 = new Rectangle2D.Float(offsetX + (2 + p) * spacing + spacing / 4, offsetY+ 8*spacing + spacing / 4,
                    spacing, spacing);
            g2d.setColor(Colours.BLACK.getColour(150));
            g2d.fill(r);
            g2d.fill(r2);
            ImageProcessing.drawWithGlowingOutline(g2d, Colours.MAROON.getColour(), r, 1, 11, 2);
            ImageProcessing.drawWithGlowingOutline(g2d, Colours.MAROON.getColour(), r2, 1, 11, 2);
        }
        
        
        BufferedImage SummonImg = FileImage.loadScaledImage((spacing * 4) / 5,spacing * 4 / 5,
                "nd/summon_square.png");
        ImageProcessing.makeLightTransparent(SummonImg, SummonImg.getWidth(), SummonImg.getHeight());
        for (int p = 1; p<= 2; p++)
        {
            for (int c: Constants.SUMMONING_SQUARES[p])
            {
                // posns must already hold the cell positions. Each icon is 4/5 of a cell, centred
                // on its cell, which leaves a margin around it.
                XYZ cellPos = posns.get(c);            
                g2d.drawImage(SummonImg, cellPos.x - SummonImg.getWidth()/2, cellPos.y - SummonImg.getHeight()/2, null);
            }        
            // Mirroring after player 1 makes player 2's summoning squares show the icon flipped
            // left to right.
            SummonImg = ImageProcessing.mirrorH(SummonImg);
        }    
        
        BufferedImage centreImg = FileImage.loadScaledImage(
                (spacing * 4) / 5,spacing * 4 / 5,
                "nd/gyullas_reduction_zone.png");
        ImageProcessing.makeLightTransparent(centreImg,
                centreImg.getWidth(), centreImg.getHeight());
        for (int c:Constants.REDUCTION_CELL_LIST)
        {
            XYZ cellPos = posns.get(c);
            g2d.drawImage(centreImg, cellPos.x - centreImg.getWidth()/2, cellPos.y - centreImg.getHeight()/2, null);
        }
        
    }

    /**
     * Draws nothing, so no grid lines are added over the checkerboard, which already marks the
     * cells.
     */
    @Override
    protected void drawGrid(Graphics2D g2d, Topology t, int width, int height,
                            Color lo, Color hi) {
    }

    @Override
    protected List<XYZ> createPositions(Topology t, int width, int height) {
        List<XYZ> positions = new ArrayList<XYZ>();
        prepare(t, width, height);
        for (int c=0;c < t.cellCount(); c++) {
            // Cells are placed row by row, cols per row, and y is measured up from the bottom, so
            // row 0 is drawn lowest. With 11 columns, for example, cell 16 is column 5 of row 1,
            // one pitch above the bottom row.
            int i = c % cols;
            int j = c / cols;

            int x = offsetX + marginX + i * spacing + spacing/2;
            int y = height - offsetY - marginY - j * spacing-spacing/2-1;
            positions.add(new XYZ(x,y));
        }
         // The 15 card slots follow the cells in the list, so slot k is at index cellCount + k.
         // They sit at x = spacing/2 and step down from the top of the inner area by the same slot
         // height used for cardHeight.
         int dh = (height -  2*offsetY - 2*marginY)/15;
        for (int i=0; i<15; i++) {
            positions.add(new XYZ(spacing/2, offsetY+marginY+dh*i));
        }
        return positions;
    }

}
