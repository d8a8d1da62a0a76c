package game.Santorini;

import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.NewBoardSkin;

public class SantoriniBoard extends NewBoardSkin
{
    /**
     * Indexed 1..3 by player; slot 0 is unused.
     */
    final String[] powerName = new String[4];

    @Override
    public void init(Object resolver, Object json)
    {
        super.init(resolver, json);

        // A missing god name is stored as the empty string, which calcPositions reads as "no third
        // player".
        for (int i=1;i<=3;i++)
            powerName[i] = JSONUtilities.findString(json, "godsName#" + i, "");
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi, Object remainingItems)
    {
    }

    @Override
    protected List<XYZ> calcPositions(Topology t, int dx, int dy, int width, int height, int realHeight, double angle)
    {
        if (angle != 0)
            throw new UnsupportedOperationException("Rotated grids not supported yet");

        posns = new ArrayList<>();

        // Centre the grid in the available area
        int offsetX = (width - (cellSize * cols)) / 2;
        int offsetY = (height - (cellSize * rows)) / 2;

        for (int c = 0; c < t.cellCount(); c++)
        {
            int[] coords = t.getCell(c).gridPos;
            int x = offsetX + dx + coords[0] * cellSize + cellSize / 2;
            int y = offsetY + dy + coords[1] * cellSize + cellSize / 2;

            // Flips the axis so y is measured from the bottom of realHeight.
            y = realHeight - y;   // fix Y axis

            posns.add(new XYZ(x,y));
        }

        int cardW = width / 4;
        // The card aspect ratio is width/height ≈ 0.575, so for a 400-pixel width, cardW is 100
        // and cardH is about 173.
        int cardH = (int) (cardW / 0.5748502994011976);

        // Now add the gods positions, which have their own positions
        int cOff = (int)((width/5.5)/100);

        // The layout depends only on whether player 3 has a god name.
        if (powerName[3] != null && !powerName[3].isEmpty())
        {
            //we have three powers, so centre the power cards but ensure they don't run off the screen

            if (cardH > ((realHeight * 0.95) / 3))
            {
                cardH = (int)((realHeight * 0.95) / 3);
                cardW = (int)(cardH * 0.5748502994011976);
            }
            int cardSpacing = (realHeight - (3 * cardH)) / 4; //find spacing between the cards
            int ys[] = new int[4];
            // Card positions are 1-based like players; slot 0 is unused.
            ys[0] = -1;
            ys[2] = cardH;
            ys[3] = 2 * cardH;
            for (int i = 1; i <= 3; i++)
                posns.add(new XYZ(cOff, ys[i] + i * cardSpacing));

        }
        else
        {
            //only two powers, so centre the cards top and bottom but ensure they don't run off the screen

            if (cardH > ((realHeight * 0.95) / 2))
            {
                cardH = (int)((realHeight * 0.95) / 2);
                cardW = (int)(cardH * 0.5748502994011976);
            }
            int cardSpacing = (realHeight - (2 * cardH)) / 3; //find spacing between the cards
            int ys[] = new int[3];
            ys[0] = -1;
            // The two cards sit symmetrically about the vertical middle of realHeight, half a
            // spacing either side of it.
            ys[1] = (realHeight/2) - cardH - (cardSpacing/2);
            ys[2] = (realHeight/2) + (cardSpacing/2);
            for (int i = 1; i <= 2; i++)
                posns.add(new XYZ(cOff, ys[i]));
        }

        return posns;
    }
}
