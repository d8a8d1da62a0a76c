/*
 * Plays a two-layer placement game on a 7 by 7 board where players drop pieces on empty cells. A
 * placement that makes a line of three of the mover's bottom pieces leaves the same player to move
 * again: they pick one of those three to become a tower, and the other two are removed. Pieces
 * live in four bitboards read by getOwner and getHeight, free cells in the empties array, and a
 * pending promotion in promotionCell, which decides whether generateActions offers placements or
 * Promotion actions. The hash follows every bitboard change, the pending promotion and the player
 * to move. A line of three of the mover's towers wins; a full board with nothing pending is a
 * draw.
 */
package game.nestor.lot;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.SwapSides;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.ScaledDiscsSkin;

public final class LOT extends BaseGame {
    private static final int SIZE = 7;
    /**
     * Rows are 8 bits apart although only 7 columns are used, so bit 7 of each row is never set
     * and the shifts in lineTest cannot join pieces across a row end.
     */
    private static final int ROW_OFFSET = 8;
    private static final int BOTTOM = 0;
    private static final int TOP = 2;
    /**
     * array of length (rows * col) where each value represents the empty cells...
     * valid indexes 0 .. numEmpties
     */
    int[] empties;
    /**
     * Count of live entries in empties; the slot just past them holds the most recently placed
     * cell, which the swap action reads.
     */
    private int numEmpties;
    /**
     * bitboards indexed by layer + player - 1: bottom-layer pieces of players 1 and 2
     * at 0 and 1, top-layer towers of players 1 and 2 at 2 and 3; bit = col + row * 8
     */
    private long[] board;
    /**
     * cell of the piece just placed that completed a line of three, -1 when no promotion is pending
     */
    private int promotionCell = -1;

    public LOT() {}

    @Override
    public LOT deepCopy() {
        return new LOT(this);
    }

    @Override
    public void init(final Object resolver, final Object json) throws FactoryException {
        super.init(resolver, json);
        final int numCells = topology.cellCount();
        empties = new int[numCells];
        for (int i = 0; i < numCells; ++i) empties[i] = i; // all cells empty
        numEmpties = numCells;
        board = new long[4];
    }

    public LOT(final LOT target) {
        super(target);
        empties = Arrays.copyOf(target.empties, target.empties.length);
        numEmpties = target.numEmpties;
        board = target.board.clone();
        promotionCell = target.promotionCell;
    }

    /**
     * Maps a cell to its bitboard bit from its grid column and row; e.g. column 2, row 3 gives bit
     * 2 + 3 * 8 = 26.
     */
    private final long flagForCell(final int cellId) {
        final int[] coords = topology.getCell(cellId).gridPos;
        return 1L << (coords[0] + (coords[1] * ROW_OFFSET));
    }

    private final void setCellAt(final int cell, final int who, final int layer) {
        final long flag = flagForCell(cell);
        final int idx = boardIdx(who, layer);
        board[idx] |= flag;
        hash ^= hashes[idx][cell];
    }

    private static final int boardIdx(final int who, final int layer) {
        // E.g. player 2 on the top layer gives 2 + 2 - 1 = 3.
        return layer + who - 1;
    }

    /**
     * Returns 2 for a tower and 0 for both a bottom piece and an empty cell, so callers must check
     * ownership separately.
     */
    private final int getHeight(final int cell) {
        final long flag = flagForCell(cell);
        if ((flag & board[boardIdx(1, TOP)]) > 0L
         || (flag & board[boardIdx(2, TOP)]) > 0L) {
            return 2;
        }
        if ((flag & board[boardIdx(1, BOTTOM)]) > 0L
         || (flag & board[boardIdx(2, BOTTOM)]) > 0L) {
            return 0;
        }
        return 0;
    }

    private final int getOwner(final int cellId) {
        final long flag = flagForCell(cellId);
        if ((flag & board[boardIdx(1, BOTTOM)]) > 0L
         || (flag & board[boardIdx(1, TOP)]) > 0L) {
            return 1;
        }
        if ((flag & board[boardIdx(2, BOTTOM)]) > 0L
         || (flag & board[boardIdx(2, TOP)]) > 0L) {
            return 2;
        }
        return 0;
    }

    /**
     * Clears the cell on whichever layers hold it and toggles the hash only for those, so clearing
     * an empty cell leaves the hash unchanged.
     */
    private final void clearCellAt(final int cell) {
        final long flag = flagForCell(cell);
        final long mask = ~flag;
        for (int i = 0 ; i < board.length ; ++i) {
            if ((flag & board[i]) != 0L) {
                board[i] &= mask;
                hash ^= hashes[i][cell];
            }
        }
    }

    /**
     * Each test keeps a bit only if the bits one and two steps back along the same axis are also
     * set: shift 1 along a row, 8 along a column, and 7 and 9 along the diagonals. Pieces at
     * columns 0, 1 and 2 of row 0 set bits 0, 1 and 2, and bit 2 survives the row test.
     */
    private static final boolean lineTest(final long bits) {
        final long htest = bits & (bits << 1) & (bits << 2);
        if (htest > 0L) return true;
        final long vtest = bits & (bits << ROW_OFFSET) & (bits << (ROW_OFFSET << 1));
        if (vtest > 0L) return true;
        final long ldiag = bits & (bits << (ROW_OFFSET - 1)) & (bits << ((ROW_OFFSET - 1) << 1));
        if (ldiag > 0L) return true;
        final long rdiag = bits & (bits << (ROW_OFFSET + 1)) & (bits << ((ROW_OFFSET + 1) << 1));
        if (rdiag > 0L) return true;
        return false;
    }

    @Override
    public final boolean isTerminal() {
        // With a promotion pending the game goes on even when no empties remain; a full board
        // with no line of three towers is a draw.
        if (winner == 0 && numEmpties == 0 && promotionCell < 0) winner = -1;
        return winner != 0;
    }

    @Override
    public List<ActionInstance> generateActions() {
        // Actions are cached in the list and reused while it is non-empty.
        if (actions.size() > 0) return actions;
        if (promotionCell >= 0) {
            // Lines where the pending cell is an end: the next two cells in any of the eight
            // directions must be the mover's bottom pieces.
            for (int direction = 0 ; direction < 8 ; ++direction) {
                final int c1 = topology.adjacencies()[promotionCell][direction];
                final int c2 = c1 < 0 ? -1 : topology.adjacencies()[c1][direction];
                if (c1 < 0 || getOwner(c1) != mover || getHeight(c1) != 0
                 || c2 < 0 || getOwner(c2) != mover || getHeight(c2) != 0) {
                    continue;
                }
                actions.add(new Promotion(promotionCell, c1, c2));
                actions.add(new Promotion(c1, promotionCell, c2));
                actions.add(new Promotion(c2, promotionCell, c1));
            }
            // Lines where the pending cell is the middle, using a neighbour on each side along the
            // four axes. Each line found gives three actions, one for each choice of tower cell.
            for (int direction = 0 ; direction < 4 ; ++direction) {
                final int c1 = topology.adjacencies()[promotionCell][direction];
                final int c2 = topology.adjacencies()[promotionCell][topology.opp(direction)];
                if (c1 < 0 || getOwner(c1) != mover || getHeight(c1) != 0
                 || c2 < 0 || getOwner(c2) != mover || getHeight(c2) != 0) {
                    continue;
                }
                actions.add(new Promotion(promotionCell, c1, c2));
                actions.add(new Promotion(c1, promotionCell, c2));
                actions.add(new Promotion(c2, promotionCell, c1));
            }
        } else {
            for (int i = 0 ; i < numEmpties ; ++i) {
                actions.add(new AddFromEmpty(i));
            }
            // After the first placement the second player may instead take over that piece;
            // empties[numEmpties] still holds its cell.
            if (histCount == 1) {
                actions.add(new SwapSides(empties[numEmpties]));
            }
        }
        return actions;
    }

    @Override
    public String stateDescription() {
        if (isTerminal()) return super.stateDescription();
        final StringBuilder sb = new StringBuilder();
        sb.append(mover == 1 ? "White to " : "Black to ");
        if (histCount == 1) {
            sb.append("move or swap");
        } else if (promotionCell >= 0) {
            sb.append("promote and remove");
        } else {
            sb.append("move");
        }
        return sb.toString();
    }

    @Override
    public void applyAction(final ActionInstance ai) {
        if (ai instanceof SwapSides) {
            // The opponent has a single bottom piece at this point, so its lowest set bit is that
            // piece.
            final int cell = flagToCell(Long.numberOfTrailingZeros(board[boardIdx(mover ^ 3, BOTTOM)]));
            clearCellAt(cell);
            setCellAt(cell, mover, BOTTOM);
        } else if (ai instanceof Promotion) {
            final Promotion p = (Promotion) ai;
            // The promoted cell's bottom piece is cleared before the cell is set on the top layer,
            // and the two removed cells go back into the live range of empties.
            clearCellAt(p.promotion);
            clearCellAt(p.remove1);
            empties[numEmpties++] = p.remove1;
            clearCellAt(p.remove2);
            empties[numEmpties++] = p.remove2;
            setCellAt(p.promotion, mover, TOP);
            // Tower lines are checked only from history count 19.
            if (histCount >= 19 && lineTest(board[boardIdx(mover, TOP)])) {
                winner = mover;
            }
            // Removes the pending-promotion key that was added when promotionCell was set.
            hash ^= hashes[4][promotionCell];
            promotionCell = -1;
        } else {
            final int idx = ((AddFromEmpty) ai).cell(); // index of selected cell within empties array
            final int cell = empties[idx]; // value of cell from empties array
            // swap the placed cell past the end of the live range so it will not be selected again
            empties[idx] = empties[--numEmpties]; // move to OOB slot
            empties[numEmpties] = cell; // keep in cache as will be OOB once placed
            setCellAt(cell, mover, BOTTOM);
            // A promotion can start only from history count 4. When one is triggered the same
            // player moves again, because the player change below is skipped.
            if (histCount >= 4) {
                if (lineTest(board[boardIdx(mover, BOTTOM)])) {
                    promotionCell = cell;
                    hash ^= hashes[4][promotionCell];
                }
            }
        }
        // The player to move changes only when no promotion is pending, and the player's key is
        // swapped in the hash around the change.
        if (promotionCell < 0) {
            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];
        }
    }

    /**
     * Inverts flagForCell, assuming cell ids run row by row: bit 26 gives row 3, column 2, cell
     * 23.
     */
    private static final int flagToCell(final int idx) {
        final int col = idx & (ROW_OFFSET - 1); // cheap modulo 8
        final int row = idx >>> 3; // cheap divide by 8
        return (row * SIZE) + col;
    }


    @Override
    public List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new ScaledDiscsSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(final Object resolver) {
        final List<DrawableItem> results = super.drawables(resolver);
        for (final int cell : topology.liveCells()) {
            final int owner = getOwner(cell);
            final int level = getHeight(cell);
            if (owner > 0) {
                // level >> 1 turns height 2 into 1 for a tower, and 0 for a bottom piece.
                final String key = ScaledDiscsSkin.key(level >> 1, owner);
                results.add(new DrawableItem(cell, key));
            }
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        int[] count = new int[numPlayers + 1];
        for (final int cell : topology.liveCells()) {
            final int owner = getOwner(cell);
            if (owner > 0) {
                ++count[owner];
            }
        }
        return count;
    }

    @Override
    public void initHashes() {
        // Tables 0 to 3 follow the bitboards and table 4 keys the pending promotion cell; player
        // keys come from phashes.
        initHashes(numPlayers + 4, topology.cellCount(), numPlayers + 1);
    }

    @Override
    public void nullMove() {
        // Drops any pending promotion before the default null move.
        promotionCell = -1;
        defaultNullMove();
    }
}
