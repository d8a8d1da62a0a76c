/*
 * Implements a two-player connection game on a grid: player 1 links region S to region N, and
 * player 2 links region E to region W. A move either places a stone on an empty cell or sweeps a
 * line. A placement turns runs of adjacent opposing stones in the mover's two directions into the
 * mover's. A sweep converts a full line of opposing stones that starts on the opponent's start
 * side, and each player may sweep a given line only once. Each move updates the board, the
 * per-line sweep flags and the incremental hash together. generateActions, numActions and
 * specialMoveForIndex must list sweeps in the same order so that an action index picks the same
 * move everywhere.
 */
package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.world.topology.Topology;

import game.StrictPlacementGame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import world.piece.skin.GoStoneSkin;

public class Squer extends StrictPlacementGame
{
    /**
     * Indexed by player, with row 0 unused: the two topology direction indices along which that
     * player's placements flip stones; the first of them is also the direction a sweep follows.
     */
    static final int[][] PLAYER_DIRNS = new int[][]{null, {3, 1}, {0, 2}};

    /**
     * Owner of each cell: 0 for empty and 1 or 2 for a player, so mover ^ 3 always gives the
     * opponent.
     */
    int[] board;

    // Positions on CONNECTION lines that sweeps were made from
    private boolean[][] sweeps;

    /** Cells to form connections from and to for a win */
    private int[][][] sidesToConnect;

    /**
     * A placement action that also records which of the owner's PLAYER_DIRNS entries it follows;
     * generateActions only creates it with dirn 0.
     */
    public static final class Sweep extends Add
    {
        final int dirn;

        public Sweep(final long relhash, final int cell, final int dirn)
        {
            super(relhash, cell);
            this.dirn = dirn;
        }

        @Override
        public String notation(final Domain resolver)
        {
            // The direction name is looked up for the player that owns the resolver game, not for
            // anything stored in this action.
            final Topology t = ((Game) resolver).topology();
            return "Sweep-" + t.cellToDescription(cell()) + "-" +
                    t.directionName(PLAYER_DIRNS[((Game) resolver).getOwner()][dirn]);
        }

        @Override
        public int[] keyCells(final Domain resolver)
        {
            final Squer g = ((Squer) resolver);
            final Topology t = g.topology();
            // Sized by the larger dimension, which bounds the swept cell plus the opponent run
            // behind it.
            final int[] results = new int[Math.max(t.dimensions()[0], t.dimensions()[1])];
            int count = 0;
            results[count++] = cell();

            // Collects the swept cell and then the unbroken run of opponent stones beyond it in
            // the mover's direction, stopping at the first cell that is not the opponent's; after
            // canSweep has passed, this is the whole rest of the line.
            for (final int ncell : t.radials()[cell()][PLAYER_DIRNS[g.mover][dirn]])
                if (g.board[ncell] == (g.mover ^ 3))
                    results[count++] = ncell;
                else
                    break;

            return Arrays.copyOf(results, count);
        }
    }

    public Squer()
    {
    }

    @Override
    public void init(final Object resolver, final Object json) throws FactoryException
    {
        super.init(resolver, json);

        board = new int[topology.cellCount()];
        // One flag per row or column index for each player; row 0 of the outer array is allocated
        // but never read.
        sweeps = new boolean[numPlayers + 1][Math.max(topology.dimensions()[0], topology.dimensions()[1])];

        // Index [p][0] is the side player p's connection starts from and [p][1] the side it must
        // reach; sweeps are made from the opponent's start side.
        sidesToConnect = new int[numPlayers + 1][2][];
        sidesToConnect[1][0] = topology.findRegion("S").cellIds;
        sidesToConnect[1][1] = topology.findRegion("N").cellIds;
        sidesToConnect[2][0] = topology.findRegion("E").cellIds;
        sidesToConnect[2][1] = topology.findRegion("W").cellIds;
    }

    public Squer(final Squer target)
    {
        super(target);
        board = target.board.clone();
        // Only rows 1 and 2 are copied, and row 0 stays null; the shown code reads only the player
        // rows.
        sweeps = new boolean[target.sweeps.length][];
        sweeps[1] = target.sweeps[1].clone();
        sweeps[2] = target.sweeps[2].clone();

        sidesToConnect = target.sidesToConnect;  // Don't modify, don't need to copy
    }

    @Override
    public void applyActionForCell(final int cell)
    {
        board[cell] = mover;
        // Adds the stone's key and xors out the current player's key; the next player's key goes
        // back in after advancePlayer.
        hash ^= hashes[mover][cell] ^ phashes[mover];
        flipAdjacent(cell, PLAYER_DIRNS[mover][0]);
        flipAdjacent(cell, PLAYER_DIRNS[mover][1]);
        // When the board fills up, the placing player's connection is checked before the turn
        // passes, because checkWin only looks at the player to move.
        if (numEmpties() == 0) checkWin();
        advancePlayer();
        hash ^= phashes[mover];
        checkWin();
    }

    @Override
    public void specialMoveForIndex(final int n)
    {
        // Indices past the empties are sweeps, in the order generateActions lists them; e.g. with
        // 5 empties, n = 6 gives target 1, the second sweepable cell.
        final int target = n - numEmpties();
        int count = 0;
        for (final int cell : sidesToConnect[mover ^ 3][0])
            if (canSweep(cell) && count++ == target)
            {
                board[cell] = mover;
                hash ^= hashes[mover][cell] ^ hashes[mover ^ 3][cell];  // Add and remove
                hash ^= (phashes[mover] ^ phashes[mover ^ 3]);          // Switch player
                // canSweep required every cell on this radial to hold an opponent stone, so this
                // converts the entire line.
                flipAdjacent(cell, PLAYER_DIRNS[mover][0]);
                // Records the line index (gridPos[1] for player 1, gridPos[0] for player 2) so
                // that canSweep rejects this line for this player from now on.
                sweeps[mover][topology.getCell(cell).gridPos[mover == 1 ? 1 : 0]] = true;
                advancePlayer();
                checkWin();
                return;
            }

        // Reached when n is at least numEmpties() plus the number of sweeps available.
        throw new UnsupportedOperationException("Move out of range :( - n=" + n + ", target=" + target + ", count=" + count);
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        if (!actions.isEmpty()) return actions;

        for (int eidx = 0; eidx < numEmpties(); ++eidx)
        {
            // relHash is the hash change this placement causes: the stone key plus both player
            // keys.
            final long relHash = hashes[mover][peekEmpties(eidx)] ^ phashes[mover] ^ phashes[peekNextPlayer()];
            actions.add(new AddFromEmpty(relHash, eidx));
        }

        for (final int cell : sidesToConnect[mover ^ 3][0])
            if (canSweep(cell))
            {
                // board[cell] is the opponent's here, so the two cell keys swap the stone; only
                // the swept cell is included, not the rest of the line.
                final long relHash = hashes[mover][cell] ^ hashes[board[cell]][cell]
                        ^ phashes[mover] ^ phashes[peekNextPlayer()];
                actions.add(new Sweep(relHash, cell, 0));
            }

        return actions;
    }

    /**
     * A sweep needs an opponent stone at the cell, a line this mover has not swept yet, and
     * opponent stones on every cell of the radial beyond it; any empty cell or own stone along the
     * way rules it out.
     */
    final boolean canSweep(final int cell)
    {
        if (board[cell] != (mover ^ 3)) return false;
        if (sweeps[mover][topology.getCell(cell).gridPos[mover == 1 ? 1 : 0]]) return false;

        for (final int ncell : topology.radials()[cell][PLAYER_DIRNS[mover][0]])
            if (board[ncell] != (mover ^ 3)) return false;

        return true;
    }

    private int countSweeps()
    {
        int count = 0;
        for (final int cell : sidesToConnect[mover ^ 3][0])
            if (canSweep(cell)) ++count;
        return count;
    }

    @Override
    public int numActions()
    {
        if (isTerminal()) return 0;

        // countSweeps must match the sweeps that generateActions lists, so that indices line up
        // with specialMoveForIndex.
        return numEmpties() + countSweeps();
    }

    /**
     * Walks outward from cell and converts consecutive opponent stones, stopping at the first cell
     * that is empty or the mover's; no closing stone of the mover's is needed.
     */
    private void flipAdjacent(final int cell, final int dirn)
    {
        for (final int ncell : topology.radials()[cell][dirn])
            if (board[ncell] == (mover ^ 3))
            {
                board[ncell] = mover;
                hash ^= hashes[mover][ncell] ^ hashes[mover ^ 3][ncell];
            }
            else
                return;
    }

    /**
     * Returns early while histCount is below twice the smaller dimension minus one, e.g. 9 on a
     * 5x5 board; otherwise it flood-fills from the mover's stones on its start side.
     */
    private void checkWin()
    {
        // No connection is possible before this many moves
        if (histCount < Math.min(topology.dimensions()[0], topology.dimensions()[1]) * 2 - 1) return;

        final boolean[] isConnected = new boolean[board.length];
        for (final int cell : sidesToConnect[mover][0])
            isConnected[cell] = (board[cell] == mover);

        // Repeats full passes over the board, spreading to mover-owned neighbours, until a pass
        // marks no new cell.
        boolean hasChanges = true;
        while (hasChanges)
        {
            hasChanges = false;

            for (int cell = 0; cell < board.length; ++cell)
                if (isConnected[cell])
                    for (final int ncell : topology.neighbours()[cell])
                        if (board[ncell] == mover)
                        {
                            hasChanges |= !isConnected[ncell];
                            isConnected[ncell] = true;
                        }

            // The far side is checked after every pass so a win returns at once; if the fill stops
            // short of it, winner is left unchanged.
            for (final int cell : sidesToConnect[mover][1])
                if (isConnected[cell])
                {
                    winner = mover;
                    return;
                }
        }
    }

    @Override
    public Squer deepCopy()
    {
        return new Squer(this);
    }

    @Override
    public List<DrawableItem> drawables(final Object resolver)
    {
        final Drawer drawer = (Drawer) resolver;
        final List<DrawableItem> results = super.drawables(resolver);
        // Player 2's sweeps are drawn as columns and player 1's as rows, matching the gridPos
        // index each one stores.
        for (int c = 0; c < topology.dimensions()[0]; ++c)
            if (sweeps[2][c]) drawLine(results, drawer, c, -1);  // North-south sweep
        for (int r = 0; r < topology.dimensions()[1]; ++r)
            if (sweeps[1][r]) drawLine(results, drawer, -1, r);  // West-east sweep

        for (int cell = 0; cell < board.length; ++cell)
            if (board[cell] != 0)
                results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + (board[cell] ^ 3)));

        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        return super.countPieces(board);
    }

    /**
     * Exactly one of col and row is non-negative. The line is anchored on that column's cell in
     * row 0, or on that row's cell in column 0. Its image is built once per key and is then reused
     * from the drawer.
     */
    private void drawLine(final List<DrawableItem> result, final Drawer drawer, final int col, final int row)
    {
        final String key = "line" + col + "/" + row;
        System.out.println("Drawing Line " + key);
        final int cell = col >= 0 ? topology.calcCellId(col, 0) : topology.calcCellId(0, row);

        if (!drawer.containsKey(key))
        {
            // The line width is cellSize / sqrt(2) rounded down to an even number, e.g. cellSize
            // 50 gives 35.35, then 35, then 34.
            final int cellSize = drawer.cellSize();
            // Depends on size and skins
            final int lw = (int) (cellSize / Math.sqrt(2)) / 2 * 2;  // Go Counter thickness

            final int w;
            final int h;
            final Rectangle2D shape;
            if (col >= 0)
            {
                w = cellSize;
                h = topology.dimensions()[1] * w;
                // The strip is centred across one cell's width and runs the full height of the
                // rows.
                shape = new Rectangle2D.Double(w / 2 - lw / 2, 0, lw, h);
            }
            else
            {
                h = cellSize;
                w = topology.dimensions()[0] * h;
                shape = new Rectangle2D.Double(0, h / 2 - lw / 2, w, lw);
            }

            final BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g2d = bi.createGraphics();
            g2d.setColor(new Color(49, 62, 173));
            g2d.fill(shape);
            drawer.add(key, new ImageSet(-cellSize / 2, -h + cellSize / 2, 16, bi));
        }
        result.add(new DrawableItem(cell, key));
    }

    @Override
    public String getPlayerName(final int playerId)
    {
        switch (playerId)
        {
            case 1:
                return AgentColour.BLACK.displayName;
            case 2:
                return AgentColour.WHITE.displayName;
            default:
                return "";
        }
    }

    @Override
    public List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }
}
