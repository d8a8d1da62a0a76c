package game.nestor.squ;

import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.StrictPlacementGame2;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class SquGame extends StrictPlacementGame2 {
    /**************************************************************************
     * The different directions in which square sizes can be checked.
     *************************************************************************/
    private static final int[][] DIRNS = new int[][]{{1, 3, 2}, {3, 5, 4}, {5, 7, 6}, {7, 1, 0}};
    /**
     * The lowest-numbered corner cell of the largest square, or -1 if no square.
     */
    private int squareCell;
    /**
     * The largest square size, or 0 if no board squares.
     */
    private int squareSize;
    /**
     * The owner of the largest square, or 0 if no board squares.
     */
    private int squareOwner;
    /**
     * The pieces on the board.
     */
    private int[] board;
    /**
     * All the corner sets for each square containing each cell for each size of square.
     */
    private int[][][][] cellSizeSquareCorners;
    /**
     * The history of cells played.
     */
    private int[] cellHistory;

    public SquGame() {
        super();
    }

    @Override
    public final SquGame deepCopy() {
        return new SquGame(this);
    }

    public SquGame(SquGame that) {
        super(that);
        this.squareCell = that.squareCell;
        this.squareSize = that.squareSize;
        this.squareOwner = that.squareOwner;
        this.board = that.board.clone();
        this.cellHistory = that.cellHistory.clone();
        // The corner table is built only in init and never written afterwards, so copies share it
        // instead of cloning it.
        this.cellSizeSquareCorners = that.cellSizeSquareCorners;
    }

    @Override
    public final void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);

        this.squareCell = -1;
        this.squareSize = 0;
        this.squareOwner = 0;

        this.board = new int[topology.cellCount()];
        // Only the first 20 played cells are recorded, and later moves are not stored. Move
        // ordering uses this history only while it is still within 20.
        this.cellHistory = new int[20];

        // Entries stay null for size 0 and for cells that are not live. checkSquares skips nulls.
        cellSizeSquareCorners = new int[topology.cellCount()][topology.dimensions()[0]][][];
        for (int cell : topology.liveCells()) {
            int[][] rays = topology.radials()[cell];
            for (int size = 1; size < topology.dimensions()[0]; size++) {
                int[][] temp = new int[4][4];
                int count = 0;
                for (int[] ds : DIRNS) {
                    // A ray must hold at least size cells for its cell at step size to exist, because
                    // index 0 is the neighbour.
                    if (rays[ds[0]].length >= size && rays[ds[1]].length >= size) {
                        temp[count][0] = cell;
                        temp[count][1] = rays[ds[0]][size - 1];
                        temp[count][2] = rays[ds[1]][size - 1];
                        temp[count][3] = rays[ds[2]][size - 1];
                        count++;
                    }
                }
                // Trimmed to the 0 to 4 squares that fit on the board at this size.
                cellSizeSquareCorners[cell][size] = Arrays.copyOf(temp, count);
            }
        }

        this.mover = 1;
    }

    @Override
    public final List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new DiscSkin());
        skins.add(new SquareSkin());
        return skins;
    }

    @Override
    public final List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        if (squareCell >= 0) {
            drawables.add(new DrawableItem(squareCell, SquareSkin.key(squareOwner, squareSize)));
        }

        for (int cell : topology.liveCells()) {
            if (board[cell] != 0) {
                drawables.add(new DrawableItem(cell, DiscSkin.key(board[cell])));
            }
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        // Rows 0 to 2 hash pieces by player. Rows owner + 2 (3 and 4) hash the current largest
        // square by its size.
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim * 2, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }

    @Override
    public void advancePlayer() {
        // Derived from histCount: values 0 to 7 give movers 2,2,1,1,2,2,1,1, so each player places
        // two pieces in a row.
        mover = (2 ^ (histCount & 2)) | ((histCount >> 1) & 1);
    }

    @Override
    public void applyActionForCell(int cell) {
        // Removes the old mover from the hash and adds the new one after advancePlayer.
        hash ^= phashes[mover];
        hash ^= hashes[mover][cell];
        board[cell] = mover;
        // Must run before advancePlayer, because checkSquares credits the square to the current
        // mover.
        checkSquares(cell);
        advancePlayer();
        hash ^= phashes[mover];
        if (histCount < cellHistory.length) {
            cellHistory[histCount] = cell;
        }

        // The game ends when a square spans the whole board or the board is full. The winner is
        // the owner of the largest square; a full board with no square is a draw (-1).
        if (topology.dimensions()[1] - 1 == squareSize || numEmpties() == 0) {
            winner = squareOwner == 0 ? -1 : squareOwner;
        }
    }

    @Override
    public String getPlayerName(int who) {
        return who == 1 ? "Red" : "Black";
    }

    /**************************************************************************
     * Checks around a newly added piece to see if it completes any squares of greater size.
     *
     * @param cell The cell where the new piece was added.
     *************************************************************************/
    private void checkSquares(int cell) {
        // Sizes are scanned from largest down, so the first match is the biggest. Only squares
        // strictly larger than the current one can replace it.
        for (int size = topology.dimensions()[1] - 1; size >= squareSize + 1; size--) {
            if (cellSizeSquareCorners[cell][size] != null) {
                for (int[] square : cellSizeSquareCorners[cell][size]) {
                    if (board[cell] == board[square[1]] && board[cell] == board[square[2]] && board[cell] == board[square[3]]) {
                        if (squareSize > 0) {
                            // Removes the previous square's hash term before the new one is added.
                            hash ^= hashes[squareOwner + 2][squareSize];
                        }
                        squareSize = size;
                        squareOwner = mover;
                        // The lowest-numbered corner becomes the drawing anchor for SquareSkin.
                        squareCell = Math.min(Math.min(cell, square[1]), Math.min(square[2], square[3]));
                        hash ^= hashes[squareOwner + 2][squareSize];
                        return;
                    }
                }
            }
        }
    }

    /**************************************************************************
     * An alpha-beta search move-ordering heuristic defined for the game. Returns a sequence of moves like the normal
     * method, but moves that complete large squares around the recorded history cells are put first; if any such
     * square is forcing, the result is limited to those moves only.
     *
     * @param searchPlayer The player performing the search.
     * @param maxDepth    Maximum search depth.
     * @param currentDepth Current search depth.
     * @param numVisits   If 0 then the node has never been visited.
     * @return Ordered move sequence.
     *************************************************************************/
    @Override
    public int[] recommendedMoveOrder(int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits) {
        int DANGER_SIZE = 5;
        int[] results = super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
        if (histCount > 1 && histCount < cellHistory.length) {
            boolean[] goodMoves = new boolean[topology.cellCount()];
            boolean isForcing = false;
            for (int size = topology.dimensions()[0] - 1; size >= DANGER_SIZE && size > squareSize && !isForcing; size--) {
                for (int h = 0; h < histCount && h < cellHistory.length; h++) {
                    int cell = cellHistory[h];
                    for (int[] square : cellSizeSquareCorners[cell][size]) {
                        // square[0] is the history cell itself, so its owner decides whose square
                        // this is. who ^ 3 swaps players 1 and 2.
                        int who = board[square[0]];
                        int enemy = who ^ 3;
                        int emptyCorners = 0;
                        int enemies = 0;

                        for (int i = 1; i < 4; i++) {
                            if (board[square[i]] == 0) {
                                emptyCorners++;
                            }
                            if (board[square[i]] == enemy) {
                                enemies++;
                            }
                        }

                        // A square counts as threatening when it has no enemy corners and at most
                        // two empty ones. Its corners are then marked so moves there are tried
                        // first.
                        if (emptyCorners <= 2 && enemies == 0) {
                            for (int i = 1; i < 4; i++) {
                                goodMoves[square[i]] = true;
                            }
                            // The position is forcing when the square is one move from completion,
                            // or when the opponent of the mover needs two more corners.
                            isForcing |= emptyCorners == 1 || who != mover && emptyCorners == 2;
                        }
                    }
                }
            }
            int top = 0;
            // results holds indices into empties, so each entry is mapped to its cell before the
            // check. The swaps move good moves to the front but may reorder the rest.
            for (int eidx = 0; eidx < results.length; eidx++) {
                if (goodMoves[empties[results[eidx]]]) {
                    int temp = results[top];
                    results[top++] = results[eidx];
                    results[eidx] = temp;
                }
            }

            // When forcing, only the good moves are returned, which prunes all other moves.
            if (isForcing && top > 0) {
                return Arrays.copyOf(results, top);
            }
        }
        return results;
    }


}
