/*
 * Builds a square grid linked in all directions, then removes the corner blocks and a fixed set of
 * links between numbered cells.
 */
package game.egr.dance;

import world.topology.SquareAll;

public class TheDanceTopology extends SquareAll {
    @Override
    public void setAdjacencies() {
        super.setAdjacencies();
        final int COLS = dimensions[0];
        final int ROWS = dimensions[1];
        final int LAST = COLS * ROWS - 1;

        // These unlink calls remove a 2x2 block at each corner, with positions computed from COLS
        // and LAST.
        unlink(0);
        unlink(1);
        unlink(COLS);
        unlink(COLS + 1);
        unlink(COLS - 1);
        unlink(COLS - 2);
        unlink(2 * COLS - 1);
        unlink(2 * COLS - 2);
        unlink(LAST - 0);
        unlink(LAST - 1);
        unlink(LAST - COLS);
        unlink(LAST - (COLS + 1));
        unlink(LAST - (COLS - 1));
        unlink(LAST - (COLS - 2));
        unlink(LAST - (2 * COLS - 1));
        unlink(LAST - (2 * COLS - 2));

        // These pairs are absolute cell indices, not derived from dimensions, and each call
        // removes one link from the parent adjacency.
        unlink(3, 9);
        unlink(9, 15);
        unlink(15, 21);
        unlink(21, 29);
        unlink(29, 37);
        unlink(37, 45);
        unlink(45, 39);
        unlink(39, 33);
        unlink(33, 27);

        unlink(3, 11);
        unlink(11, 19);
        unlink(19, 27);
        unlink(15, 23);
        unlink(23, 31);
        unlink(31, 39);
        unlink(9, 17);
        unlink(17, 25);
        unlink(25, 33);
        unlink(29, 23);
        unlink(23, 17);
        unlink(17, 11);
        unlink(37, 31);
        unlink(31, 25);
        unlink(25, 19);

    }
}
