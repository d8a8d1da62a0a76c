/*
 * Plays an Othello-like game on a fixed 6×6 board held as one bitboard per player, with an XOR
 * hash updated on every piece change through addCell and flip. A move is a placement next to
 * existing pieces that flips at least one enemy piece; a placement on a border cell is also
 * allowed only if it flips at least as many pieces as there are pieces in the two opposite rows or
 * columns. applyAction places the piece, flips along each radial, and after a border placement
 * rebuilds the board so the pieces are shifted inward and only the central 4×4 cells keep theirs.
 * A pass scores the game by piece count. init must run first, since it builds the context, boards,
 * masks and border.
 */
package game.jli.othellito;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;

public final class Othellito extends BaseGame {
    /**
     * These indices select entries of MASKS, and they are the values stored in GUTTERS.
     */
    private static final int BOTTOM = 0;
    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 3;

    /** Cells/cardinality. */
    private IBitBoard2D[] board;

    private Context2D context;

    /**
     * Each mask covers two full rows or columns on one side: BOTTOM is cells 0–11 and TOP is cells
     * 24–35.
     */
    private IBitBoard2D[] MASKS;

    /**
     * Holds the 20 outer-ring cells. A placement on one of these triggers shiftBoard.
     */
    private IBitBoard2D BORDER;

    /**
     * For each border cell, lists the sides opposite it. Bottom-row cell 2 maps to {TOP}, and
     * corner 0 maps to {TOP, RIGHT}. Interior cells keep empty arrays, so they need no removals
     * and cause no shift.
     */
    private static final int[][] GUTTERS;

    static {
        GUTTERS = new int[36][0];
        GUTTERS[0] = new int[]{2, 3};
        GUTTERS[1] = new int[]{2};
        GUTTERS[2] = new int[]{2};
        GUTTERS[3] = new int[]{2};
        GUTTERS[4] = new int[]{2};
        GUTTERS[5] = new int[]{2, 1};

        GUTTERS[11] = new int[]{1};
        GUTTERS[17] = new int[]{1};
        GUTTERS[23] = new int[]{1};
        GUTTERS[29] = new int[]{1};
        GUTTERS[35] = new int[]{0, 1};

        GUTTERS[34] = new int[]{0};
        GUTTERS[33] = new int[]{0};
        GUTTERS[32] = new int[]{0};
        GUTTERS[31] = new int[]{0};
        GUTTERS[30] = new int[]{0, 3};

        GUTTERS[24] = new int[]{3};
        GUTTERS[18] = new int[]{3};
        GUTTERS[12] = new int[]{3};
        GUTTERS[6] = new int[]{3};
    }


    String[] CELL_NAMES = {
            "-+", "A+", "B+", "C+", "D+", "++",
            "-4", "A4", "B4", "C4", "D4", "+4",
            "-3", "A3", "B3", "C3", "D3", "+3",
            "-2", "A2", "B2", "C2", "D2", "+2",
            "-1", "A1", "B1", "C1", "D1", "+1",
            "--", "A-", "B-", "C-", "D-", "+-"
    };

    // ----- Constructors ----------------------------------------------------

    public Othellito() {
    }

    @Override
    public Othellito deepCopy() {
        return new Othellito(this);
    }

    public Othellito(Othellito that) {
        super(that);

        // Only player boards 1 and 2 are copied, because who(), the move code and scoring read
        // only those two.
        this.board = new IBitBoard2D[numPlayers + 1];
        this.board[1] = that.board[1].deepCopy();
        this.board[2] = that.board[2].deepCopy();

        this.context = that.context;

        // Those private objects cannot be changed so we can simply copy their references.
        this.MASKS = that.MASKS;
        this.BORDER = that.BORDER;
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        // Cell numbering, masks and gutters all assume 36 cells laid out in rows of six, with cell
        // = row*6 + column.
        if (topology.dimensions()[0] != 6 || topology.dimensions()[1] != 6) {
            throw new UnsupportedOperationException("Size 6 only, sorry!");
        }
        context = new Context2D(topology.dimensions());
        board = new IBitBoard2D[]{ context.createBitBoard2D(), context.createBitBoard2D(), context.createBitBoard2D()};
        // The four starting pieces sit diagonally in the centre: player 1 on 14 and 21, player 2
        // on 15 and 20. Each goes through addCell so it enters the hash.
        addCell(1, 14);
        addCell(2, 15);
        addCell(2, 20);
        addCell(1, 21);

        MASKS = new IBitBoard2D[]{
                context.createBitBoard2D(),
                context.createBitBoard2D(),
                context.createBitBoard2D(),
                context.createBitBoard2D()
        };

        for (int cell : new int[]{0,1,2,3,4,5,6,7,8,9,10,11}) {
            MASKS[BOTTOM].set(cell);
        }

        for (int cell : new int[]{0, 6, 12, 18, 24, 30, 1,7,13,19,25, 31}) {
            MASKS[LEFT].set(cell);
        }

        for (int cell : new int[]{24,25,26,27,28,29,30, 31, 32, 33, 34, 35}) {
            MASKS[TOP].set(cell);
        }

        for (int cell : new int[]{4, 10, 16, 22, 28, 34, 5, 11, 17, 23, 29, 35}) {
            MASKS[RIGHT].set(cell);
        }

        BORDER = context.createBitBoard2D();

        for (int cell : new int[]{0, 1, 2, 3, 4, 5, 11, 17, 23, 29, 35, 34, 33, 32, 31, 30, 24, 18, 12, 6}) {
            BORDER.set(cell);
        }
    }

    /**
     * Every placement must go through here or through flip, so the hash keeps matching the board.
     */
    private void addCell(int who, int cell) {
        board[who].set(cell);
        hash ^= hashes[who][cell];
    }

    /**
     * Returns 0 for an empty cell, 1 or 2 for the owner. Player 1 is checked first.
     */
    private int who(int cell) {
        if (board[1].get(cell)) {
            return 1;
        } else if (board[2].get(cell)) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public List<ActionInstance> generateActions() {
        // The action list is cached: once filled, later calls return it unchanged until something
        // else clears it.
        if (actions.size() > 0) return actions;

        IBitBoard2D edges = board[1].deepCopy();
        edges.or(board[2]);

        // Candidates are only cells adjacent to some piece, whichever player owns it.
        edges = edges.allAdjacent(context);

        for (int cell = edges.nextSetBit(0); cell >= 0; cell = edges.nextSetBit(cell+1)) {
            int flips = countFlips(cell);
            if (flips > 0 && requiredRemovals(cell) <= flips) {
                actions.add(new Add(cell));
            }
        }
        // With no legal placement the only action is a forced pass, and applying that pass decides
        // the winner.
        if (actions.size() == 0) {
            actions.add(new ForcedPass(phashes[0]));
        }
        return actions;
    }

    /**
     * For each radial ray from the cell, counts the run of enemy pieces (mover^3 turns 1 into 2
     * and 2 into 1). The run counts only if a mover's piece closes it inside the ray. Along a ray
     * of enemy, enemy, own the count is 2; a run that reaches the end of the ray, or meets an
     * empty cell, adds 0.
     */
    private int countFlips(int cell) {
        int count = 0;
        for (int[] ray : topology.radials()[cell]) {
            int rcount = 0;
            int pos;
            for (pos = 0; pos < ray.length; pos++) {
                if (who(ray[pos]) == (mover ^ 3)) rcount++;
                else {
                    break;
                }
            }
            if (pos < ray.length && who(ray[pos]) == mover) {
                count += rcount;
            }
        }
        return count;
    }

    /**
     * Counts pieces of either player in the opposite-side masks for this cell. For bottom-row cell
     * 2 this is every piece in rows 4 and 5.
     */
    private int requiredRemovals(int cell) {
        IBitBoard2D outside = context.createBitBoard2D();
        for (int side : GUTTERS[cell]) {
            outside.or(MASKS[side]);
        }
        IBitBoard2D all = context.createBitBoard2D();
        all.or(board[1]);
        all.or(board[2]);
        outside.and(all);

        return outside.cardinality();
    }

    @Override
    public void applyAction(ActionInstance ai) {
        // A pass ends play by score: the higher piece count wins, and equal counts set winner to
        // -1.
        if (ai.isPass()) {
            int p1score = board[1].cardinality();
            int p2score = board[2].cardinality();
            if (p1score > p2score) {
                winner = 1;
            } else if (p1score < p2score) {
                winner = 2;
            } else {
                winner = -1;
            }
        } else {
            int to = ai.toCell(this);
            // The piece is placed before flipping; the flips depend only on pieces already on the
            // ray.
            addCell(mover, to);
            doFlips(to);

            if (BORDER.get(to)) {
                shiftBoard(to);
            }
        }
        // The current mover's hash term is removed before advancing and the new mover's is added
        // after, so the hash always includes whose turn it is.
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    /**
     * Sums one offset per gutter side: TOP adds -6 and RIGHT adds -1. For corner 0 the shift is
     * -7, so new cell 7 takes whatever owned cell 0. Only the 16 central cells are refilled, and
     * any piece that does not map onto one of them is dropped.
     */
    private void shiftBoard(int to) {
        int shift = 0;
        for (int side : GUTTERS[to]) {
            switch (side) {
                case RIGHT: shift--; break;
                case LEFT: shift++; break;
                case TOP: shift -= 6; break;
                case BOTTOM: shift += 6; break;
            }
        }
        IBitBoard2D[] temp = board;
        board = new IBitBoard2D[] { null, context.createBitBoard2D(), context.createBitBoard2D()};
        // The hash is rebuilt from scratch: the mover's turn term first, then each re-added piece
        // through addCell.
        hash = phashes[mover];
        for (int cell : new int[]{7, 8, 9, 10, 13, 14, 15, 16, 19, 20, 21, 22, 25, 26, 27, 28}) {
            for (int who = 1; who <= 2; who++) {
                if (temp[who].get(cell + shift)) {
                    addCell(who, cell);
                }
            }
        }
    }

    /**
     * Uses the same enemy-run scan as countFlips. A second pass then flips the run only when a
     * mover's piece closes it.
     */
    private void doFlips(int cell) {
        for (int[] ray : topology.radials()[cell]) {
            int ridx;
            for (ridx = 0; ridx < ray.length; ridx++) {
                if (who(ray[ridx]) != (mover ^ 3)) {
                    break;
                }
            }
            if (ridx < ray.length && who(ray[ridx]) == mover) {
                for (ridx = 0; ridx < ray.length; ridx++) {
                    if (who(ray[ridx]) == (mover ^ 3)) {
                        flip(ray[ridx]);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each flip XORs out the enemy's term and XORs in the mover's, keeping the hash in step with
     * the board.
     */
    private void flip(int cell) {
        hash ^= hashes[mover ^ 3][cell];
        board[mover ^ 3].clear(cell);
        board[mover].set(cell);
        hash ^= hashes[mover][cell];
    }

    @Override
    public void nullMove() {
        super.defaultNullMove();
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new SquareSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        // Each occupied live cell gets one drawable, keyed by its owner through SquareSkin.key.
        for (int cell : topology.liveCells()) {
            if (who(cell) != 0) {
                int owner = who(cell);
                results.add(new DrawableItem(cell, SquareSkin.key(owner)));
            }
        }
        return results;
    }

    // ----- Meta information ------------------------------------------------

    @Override
    public String getPlayerName(int who) {
        // Any value other than 1 is named "White".
        return who == 1 ? "Black" : "White";
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Index 0 stays 0; indices 1 and 2 hold each player's piece count.
        int[] counts = new int[3];
        counts[1] = board[1].cardinality();
        counts[2] = board[2].cardinality();
        return counts;
    }

}
