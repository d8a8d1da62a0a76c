/*
 * Implements a two-player game on a topology-defined board where each piece carries an owner and a
 * pip value from one to three. A turn runs through a fixed sequence: select, change the piece's
 * pips, then slide it exactly that many empty cells. That phase is tracked by lastCell, newValue
 * and validRemovals, which both generateActions and applyAction branch on. After a slide,
 * checkLines looks for three pieces whose pips are all equal or all different; if it finds any,
 * the same player must remove one of their own pieces and gains a point. The zobrist-style hash is
 * updated by XOR alongside every state change so that it stays in step with the board.
 */
package game.nehren;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Remove;
import aiai.core.action.hashless.Select;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class Triad extends BaseGame
{
    // Rows of the hash table used for the extra state besides the board contents.

    private final static int    LAST_CELL     = 0;
    private final static int    NEW_VAL       = 1;
    private final static int    REMOVE        = 2;

    /**
     * One encoded value per cell, with 0 for empty.
     */
    private int[]              board;

    // signal which kind of actions generateActions produces next
    private int                lastCell;
    private int                newValue;
    private int[]              validRemovals;
    /**
     * Indexed by player number, so slot 0 is unused; each entry counts the moves on which that
     * player formed at least one line.
     */
    private int[]              counts;

    /**
     * Indexed by player and then by count; only the player's current count is XORed into the hash.
     */
    private long[][]           countHashes;


    public Triad()
    {
    }


    @Override
    public final Triad deepCopy()
    {
        return new Triad(this);
    }


    public Triad(final Triad that)
    {
        super(that);
        // board and counts are mutated in place, so each copy needs its own array. validRemovals
        // is only ever replaced, never written element by element after it is filled, so copies
        // can share it.
        board = that.board.clone();
        counts = that.counts.clone();

        lastCell = that.lastCell;
        newValue = that.newValue;
        validRemovals = that.validRemovals;
        countHashes = that.countHashes;
    }


    @Override
    public final void init(final Object resolver, final Object json) throws FactoryException
    {
        super.init(resolver, json);

        board = new int[topology.cellCount()];
        counts = new int[numPlayers + 1];

        // Seeding from this.seed makes the random starting pips reproducible for a given seed.
        final var r = new Random(this.seed);

        for (var who = 1; who <= 2; who++)
        {
            final var start = new int[topology.dimensions()[0]];

            for (var i = 0; i < start.length; i++)
                start[i] = r.nextInt(3) + 1;

            // After sorting, player 1's cells run 0, 1, 2 ... with rising pips. Player 2 fills
            // from the last cell backwards, so its lowest pip also sits at the far end, mirroring
            // player 1.
            Arrays.sort(start);

            for (var i = 0; i < start.length; i++)
                setCell(who == 1 ? i : topology.cellCount() - 1 - i, who, start[i]);
        }

        // -1 and 0 mark "nothing selected"; neither adds a term to the hash, which is why the
        // update paths only XOR real indices.
        lastCell = -1;
        newValue = 0;
        validRemovals = null;
    }


    // A cell holds the owner above the two low bits and the pip count in them.
    private void setCell(final int cell, final int who, final int pips)
    {
        board[cell] = (who << 2) | pips;
        // Adds the new value's key for this cell; any old value's key must already have been XORed
        // out, as the ChangePips case does first.
        hash ^= hashes[board[cell]][cell];
    }


    private int owner(final int cell)
    {
        return board[cell] >>> 2;
    }


    private int pips(final int cell)
    {
        return board[cell] & 3;
    }


    @Override
    public String name()
    {
        return super.defaultName();
    }


    @Override
    public String getInitialStateDescription()
    {
        return super.getInitialStateDescription();
    }


    @Override
    public final List<ActionInstance> generateActions()
    {
        // The list built on an earlier call is returned unchanged while it is non-empty.
        if (!actions.isEmpty())
            return actions;

        // A pending removal takes priority over every other phase, so the same mover removes
        // before anything else happens.
        if (validRemovals != null)
        {
            for (final var cell : validRemovals)
                actions.add(new Remove(cell));
        }

        else if (lastCell >= 0)
        {
            if (newValue == 1)
            {
                // A one-pip piece moves to any empty neighbour.
                for (final int ncell : topology.neighbours()[lastCell])
                {
                    if (board[ncell] != 0)
                        continue;

                    actions
                        .add(new Translate(lastCell, ncell));
                }
            }

            else if (newValue > 1)
            {
                for (final var ray : topology.radials()[lastCell])
                {
                    // For n pips, the first n cells of a ray must all be empty, and the piece
                    // lands on the nth. For example, with newValue 3 and ray cells r0, r1, r2 all
                    // empty, this yields Translate to r2; if r1 is occupied, the inner loop breaks
                    // and the ray adds nothing.
                    if (ray.length < newValue)
                        continue;

                    for (var ridx = 0; ridx < newValue; ridx++)
                    {
                        if (board[ray[ridx]] != 0)
                            break;

                        if (ridx == newValue - 1)
                            actions
                                .add(new Translate(lastCell, ray[newValue - 1]));
                    }
                }
            }

            else
            {
                // Change phase: offers every other pip value that could still complete a slide
                // afterwards, so the move phase that follows always has an option.
                for (var pips = 1; pips <= 3; pips++)
                {
                    if (pips == pips(lastCell))
                        continue;

                    if (canMove(lastCell, pips))
                        actions.add(new ChangePips(lastCell, pips));
                }
            }
        }

        else
        {
            for (final int cell : topology.liveCells())
            {
                if (owner(cell) != mover)
                    continue;

                // && binds tighter than ||. A piece qualifies if it is not a one and has an empty
                // neighbour, or if a two-cell ray is open; an open three-cell ray also passes this
                // test, because its first two cells are empty.
                if (pips(cell) != 1 && hasEmptyNeighbour(cell) || canMove(cell, 2))
                    actions.add(new Select(cell));
            }

            // A mover with no selectable piece gets only ForcedPass, which loses the game.
            if (actions.size() == 0)
                actions.add(new ForcedPass());
        }

        return actions;
    }


    private boolean hasEmptyNeighbour(final int cell)
    {
        for (final int ncell : topology.neighbours()[cell])
        {
            if (board[ncell] == 0)
                return true;
        }

        return false;
    }


    /**
     * Mirrors the ray test in generateActions but stops at the first open ray.
     */
    private boolean canMove(final int cell, final int pips)
    {
        for (final var ray : topology.radials()[cell])
        {
            if (ray.length < pips)
                continue;

            for (var ridx = 0; ridx < pips; ridx++)
            {
                if (board[ray[ridx]] != 0)
                    break;

                if (ridx == pips - 1)
                    return true;
            }
        }

        return false;
    }


    @Override
    public final void applyAction(final ActionInstance ai)
    {
        switch (ai.idx())
        {
            case Translate.IDX:
            {
                final var from = ai.fromCell(this);
                final var to = ai.toCell(this);

                board[to] = board[from];
                // board[from] still holds the piece here, so both XORs use the same value; zeroing
                // it first would skip removing the old key.
                hash ^= hashes[board[to]][to];
                hash ^= hashes[board[from]][from];
                board[from] = 0;
                hash ^= hashes[LAST_CELL][lastCell];
                lastCell = -1;
                hash ^= hashes[NEW_VAL][newValue];
                newValue = 0;

                checkLines(to);

                // When checkLines found a line, the turn does not pass, so the same player makes
                // the Remove.
                if (validRemovals == null)
                {
                    hash ^= phashes[mover];
                    advancePlayer();
                    hash ^= phashes[mover];
                }

                break;
            }

            case Select.IDX:
            {
                final var to = ai.toCell(this);

                // The assignment inside the index stores the selected cell and hashes it in one
                // step.
                hash ^= hashes[LAST_CELL][lastCell = to];
                break;
            }

            case ChangePips.IDX:
            {
                final ChangePips cv = (ChangePips) ai;

                // Removes the old value's key before setCell adds the new one.
                hash ^= hashes[board[cv.cell]][cv.cell];
                setCell(cv.cell, mover, cv.pips);
                // The old newValue is 0 in this phase and had no hash term, so only the new value
                // is XORed in.
                hash ^= hashes[NEW_VAL][newValue = cv.pips];

                break;
            }

            case Remove.IDX:
            {
                // Each listed cell was XORed in by checkLines, and every one is XORed back out
                // whichever cell is removed.
                for (final var cell : validRemovals)
                    hash ^= hashes[REMOVE][cell];

                validRemovals = null;
                final var from = ai.fromCell(this);

                hash ^= hashes[board[from]][from];
                board[from] = 0;
                hash ^= phashes[mover];
                advancePlayer();
                hash ^= phashes[mover];

                break;
            }

            case ForcedPass.IDX:
            {
                // mover ^ 3 swaps 1 and 2, so the player who could not move loses.
                winner = mover ^ 3;
                hash ^= chashes[winner];
                break;
            }
        }
    }


    private void checkLines(final int cell)
    {
        long removes = 0;
        var to = -1;
        var from = -1;

        // Adjacency d and 4 + d are taken as opposite directions, which puts the moved piece in
        // the middle of a line of three.
        for (var d = 0; d < 4; d++)
        {
            to = topology.adjacencies()[cell][d];
            from = topology.adjacencies()[cell][4 + d];

            if (validLine(cell, to, from))
            {
                // The set of removable cells is held as a bitmask using 1L << cell, so cell
                // indices must stay below 64. Only the mover's own pieces are added, since the
                // moved piece is always the mover's.
                removes |= 1L << cell;
                if (owner(to) == mover) removes |= 1L << to;
                if (owner(from) == mover) removes |= 1L << from;
            }
        }

        // This loop covers lines where the moved piece sits at one end, with the next two cells of
        // a ray beyond it.
        for (final var ray : topology.radials()[cell])
        {
            if (ray.length > 1 && validLine(cell, ray[0], ray[1]))
            {
                removes |= 1L << cell;
                if (owner(ray[0]) == mover) removes |= 1L << ray[0];
                if (owner(ray[1]) == mover) removes |= 1L << ray[1];
            }
        }

        if (removes == 0) return;

        validRemovals = new int[Long.bitCount(removes)];
        var pos = 0;
        var rcell = -1;

        while (removes != 0)
        {
            // Takes cells from the lowest bit upwards, so validRemovals is in ascending order.
            rcell = Long.numberOfTrailingZeros(removes);
            removes &= ~(1L << rcell);

            validRemovals[pos++] = rcell;
            hash ^= hashes[REMOVE][rcell];
        }

        // One point per move however many lines it forms. With counts[mover] at 2, the increment
        // gives 3, which sets the winner; countHashes has four columns, for counts 0 to 3.
        hash ^= countHashes[mover][counts[mover]];

        if (++counts[mover] > 2)
        {
            winner = mover;
            hash ^= chashes[mover];
        }

        hash ^= countHashes[mover][counts[mover]];
    }


    @Override
    public String stateDebug()
    {
        final var sb = new StringBuilder();

        sb.append("\nAvailable Moves {");

        // A failure while listing actions is caught so that the rest of the state still prints.
        try
        {
            for (int i = 0, n = numActions(); i < n; i++)
                sb.append(actionDescription(i)).append(",");
        }

        catch (final Throwable t)
        {
            sb.append("error - not available");
        }

        sb.append("}");
        sb.append("\nHistory: ").append(this.histCount).append(" moves");
        sb.append("\nHash: ").append(this.hash);
        sb.append("\nBoard: ").append(Arrays.toString(this.board));
        sb.append("\nCounts: ").append(Arrays.toString(this.counts));
        sb.append("\nlastCell: ").append(this.lastCell);
        sb.append("\nnewValue: ").append(this.newValue);
        sb.append("\nmover: ").append(this.mover);
        sb.append("\nvalidRemovals: ").append(this.validRemovals == null ? "null" : Arrays.toString(this.validRemovals));

        return sb.toString();
    }


    private boolean validLine(final int movingCell, final int first, final int second)
    {
        // Each end must exist, indicated by a negative index when off-board, and be occupied; if
        // both ends are the mover's, the line does not count.
        if (first < 0 || second < 0 || board[first] == 0 || board[second] == 0) return false;
        if (owner(first) == mover && owner(second) == mover) return false;

        // One bit per distinct pip value. For 1,1,2 the mask is 0b110, two bits, so there is no
        // line; 2,2,2 gives one bit and 1,2,3 gives three, and both count.
        final var val = (1 << pips(movingCell)) | (1 << pips(first)) | (1 << pips(second));

        if (Integer.bitCount(val) == 2) return false;

        return true;
    }


    @Override
    public final List<Skin> skins()
    {
        final var skins = super.skins();
        skins.add(new DSixSkin());
        return skins;
    }


    @Override
    public String getPlayerName(final int who)
    {
        if (who == 1) return "Blue";
        return "White";
    }


    @Override
    public final String stateDescription()
    {
        if (winner != 0) return super.stateDescription();
        if (validRemovals != null) return getOwnerName() + " to remove a piece";

        if (lastCell >= 0) return newValue >= 1
            ? getOwnerName() + " to move the piece at " + topology.cellToDescription(lastCell)
            : getOwnerName() + " to change the piece at " + topology.cellToDescription(lastCell);

        return getOwnerName() + " to select a piece";
    }


    @Override
    public final List<DrawableItem> drawables(final Object resolver)
    {
        final var drawables = super.drawables(resolver);

        if (this.validRemovals != null)
        {
            var active = 0L;

            for (final var cell : validRemovals)
                active |= (1L << cell);

            for (final var cell : topology.liveCells())
            {
                // During removal, every piece that is not removable gets the "x" suffix in its
                // key.
                final var mods = (active & (1L << cell)) != 0 ? "" : "x";

                switch (owner(cell))
                {
                    case 1:
                        // Owner 1 uses skin colour index 2 and owner 2 uses index 1, matching the
                        // off-board choices below.
                        drawables.add(new DrawableItem(cell, DSixSkin.key(pips(cell), 2) + mods));
                        break;

                    case 2:
                        drawables.add(new DrawableItem(cell, DSixSkin.key(pips(cell), 1) + mods));
                        break;
                }
            }
        }

        else if (lastCell >= 0 && newValue >= 1)
        {
            for (final var cell : topology.liveCells())
            {
                final var mods = (cell) == lastCell ? "" : "x";

                switch (owner(cell))
                {
                    case 1:
                        drawables.add(new DrawableItem(cell, DSixSkin.key(pips(cell), 2) + mods));
                        break;

                    case 2:
                        drawables.add(new DrawableItem(cell, DSixSkin.key(pips(cell), 1) + mods));
                        break;
                }
            }
        }

        else if (lastCell >= 0)
        {
            for (final var cell : topology.liveCells())
            {
                final var mods = (cell) == lastCell ? "" : "x";

                switch (owner(cell))
                {
                    case 1:
                        drawables.add(new DrawableItem(cell, DSixSkin.key(pips(cell), 2) + mods));
                        break;

                    case 2:
                        drawables.add(new DrawableItem(cell, DSixSkin.key(pips(cell), 1) + mods));
                        break;
                }
            }

            // Draws the pip values available to ChangePips in the mover's off-board cells, using
            // the same canMove test as generateActions.
            for (var pips = 1; pips <= 3; pips++)
            {
                if (pips == pips(lastCell))
                    continue;

                if (canMove(lastCell, pips))
                    drawables.add(new DrawableItem(offCell(mover, pips), DSixSkin.key(pips, mover == 1 ? 2 : 1)));
            }
        }

        else
        {
            for (final var cell : topology.liveCells())
            {
                switch (owner(cell))
                {
                    case 1:
                        drawables.add(new DrawableItem(cell, DSixSkin.key(pips(cell), 2)));
                        break;

                    case 2:
                        drawables.add(new DrawableItem(cell, DSixSkin.key(pips(cell), 1)));
                        break;
                }
            }
        }

        // Each player's score is drawn in an off-board cell found by passing dimensions()[1] as
        // the pip argument to offCell.
        for (var who = 1; who <= numPlayers; who++)
            drawText(drawables, (Drawer) resolver, who + "/" + counts[who], Integer.toString(counts[who]), offCell(who, topology.dimensions()[1]), who == 1 ? Color.BLACK : Color.WHITE);

        return drawables;
    }


    private static final void drawText(final List<DrawableItem> result, final Drawer drawer, final String key, final String value, final int cell, final Color colour)
    {
        // Text images are cached in the drawer under "who/count", so each distinct label is
        // rendered only once; the image is offset by half its size so it centres on the cell.
        if (!drawer.containsKey(key))
        {
            final BufferedImage bi = FontUtilities.createTextImage(value, 1.0, colour,
                drawer.cellSize(),
                drawer.cellSize());
            drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
        }

        result.add(new DrawableItem(cell, key));
    }


    @Override
    public int[] getOwnedPieceCounts()
    {
        // Slot 0 is left as 0; each player's figure is 6 less one for every line they have scored.
        int[] owned = new int[3];
        owned[1] = 6 - counts[1];
        owned[2] = 6 - counts[2];
        return owned;
    }


    @Override
    public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
    {
        Random r = HashGenerator.classRng(getClass());

        // Twelve rows cover every board value up to 11 (owner 2 with 3 pips is 8 | 3), as well as
        // the three extra-state rows.
        hashes = HashGenerator.hashArray2D(r,3 * 4, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        // 2 << 1 is 4 columns, which holds counts 0 to 3.
        countHashes = HashGenerator.hashArray2D(r, playerDim, 2 << 1);
    }
    
    
    @Override
    public void nullMove()
    {
        defaultNullMove();
    }


    int offCell(final int who, final int pips)
    {
        // Off-board cells come after the board cells. Player 1's pips p maps to cellCount + p - 1,
        // and player 2's block is shifted by 3 * dimensions()[1]; for example, player 1 with 2
        // pips gets cellCount + 1.
        if (who == 1) return topology.cellCount() + pips - 1;
        return topology.cellCount() + pips - 1 + 3 * topology.dimensions()[1];
    }
}
