package game.walton.dale.muster;

import world.topology.SquareAll;

/**
 * Topology Class
 */
public class MMTopology extends SquareAll
{
    @Override
    protected void setAdjacencies()
    {
        super.setAdjacencies();
        final int COLS = this.dimensions[0];
        final int ROWS = this.dimensions[1];
        // Corners are cut in thirds of the column count; each test's mirror index COLS*ROWS-1-cell
        // removes the opposite corner in the same step.
        final int BOUND = COLS / 3;
        for (int row = 0; row < ROWS; row++)
        {
            // for any row, we unlink cells from the col...
            for (int col = 0; col < COLS; col++)
            {
                int cell = col + (row * COLS);
                // check left & right
                if (col < BOUND * 2 - 1 - 2 * row)
                {
                    this.unlink(cell); // left corner
                    this.unlink(ROWS * COLS - 1 - cell); // right corner
                }
                // Top cut keeps a cell only when the row is at most BOUND plus twice the column.
                if (row > BOUND + 2 * col)
                {
                    this.unlink(cell); // top corner
                    this.unlink(ROWS * COLS - 1 - cell); // bottom corner
                }
            }
        }
    }
}
