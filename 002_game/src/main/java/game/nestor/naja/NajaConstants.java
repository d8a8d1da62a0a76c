/*
 * Shared lookup tables for the Naja piece skin: player colours, eight orientation names, the
 * per-orientation offsets used to place and mark piece images, and the order of score slots for
 * each player count.
 */
package game.nestor.naja;

import aiai.core.graphics.Colours;

import java.awt.Color;

// Not actually constant, but may as well centralise them together.
public final class NajaConstants
{
    private NajaConstants() {}

    /**
     * Indexed by player number from 1, so slot 0 is null and is never read by NajaSkin.
     */
    static final Color[] COLOURS = new Color[] { null, Colours.WHITE.getColour(), Colours.BLACK.getColour(), Colours.GRAY.getColour(), Colours.PURPLE.getColour(), };
    static final String[] NAJA_NAME = new String[] { "En",  "Se",  "Ws",  "Nw",  "Es",  "Sw",  "Wn",  "Ne" };
    /**
     * Index matches NAJA_NAME and is in half-cell units, since NajaSkin multiplies these by
     * spacing / 2.
     */
    static final int[] OFF_X  = new int[] {0, -1, -4, -3,  0, -3, -4, -1 };
    static final int[] OFF_Y  = new int[] {-3,  0, -1, -4, -1,  0, -3, -4 };
    /**
     * These scale the marker radius (spacing / 10) to place the red drag marker relative to the
     * image offset.
     */
    static final int[] OFF_DX = new int[] {0, -1,  2,  3,  0,  3,  2, -1 };
    static final int[] OFF_DY = new int[] {3,  0, -1,  2, -1,  0,  3,  2 };

    static final int[] SCORE_POS_2P = new int[] { 0, 1 };
    static final int[] SCORE_POS_3P = new int[] { 0, 2, 1 };
    static final int[] SCORE_POS_4P = new int[] { 0, 3, 4, 1 };
    /**
     * Indexed by player count, so counts 0 and 1 have no layout and are null.
     */
    static final int[][] SCORE_POS = new int[][] { null, null, SCORE_POS_2P, SCORE_POS_3P, SCORE_POS_4P };

    static final int SCORE_POS_OFFSET = 0;
    static final int PIECE_POS_OFFSET = 5;
}
