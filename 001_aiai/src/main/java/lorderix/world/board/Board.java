package lorderix.world.board;

import aiai.core.world.topology.Topology;

import lorderix.world.piece.Piece;

/**
 * The cells of a game board: who owns each cell (0 empty, -1 a hole), the pieces on them, the
 * empty cells and the board hash. The changing methods take apply: when false they change nothing
 * and only return the board hash the change would give.
 */
public interface Board
{
    Topology topology();

    int cellOwner(int cellId);

    /**
     * @return the uid of the piece in the cell, or else its owner.
     */
    int cellValue(int cellId);

    boolean isEmpty(int cellId);

    /**
     * @return the owner of each cell, indexed by cell id (the live array).
     */
    int[] cells();

    Piece pieceAt(int cell);

    /**
     * @return the neighbour of the cell in the direction, or -1 if there is none.
     */
    int nextCell(int cellId, int direction);

    /**
     * @return the cell last changed.
     */
    int lastCell();

    int emptyCellCount();

    /**
     * @return the empty cells; only the first emptyCellCount entries count (the live array).
     */
    int[] emptyCellRef();

    /**
     * Unlike emptyCellRef, this is a copy trimmed to emptyCellCount entries.
     */
    int[] emptyCellCopy();

    /**
     * n counts from 0 and must be below emptyCellCount.
     */
    int nthEmptyCell(int n);

    /**
     * @return the position of the cell in emptyCellRef.
     */
    int emptyCellIndex(int cellId);

    /**
     * Gives the n-th empty cell to the owner.
     *
     * @return the cell filled.
     */
    int addFromEmpty(int emptyCellId, int value);

    /**
     * Sets the owner of a cell that is not among the empty cells.
     */
    void addIgnoreEmpties(int cellId, int value);

    long hash();

    /**
     * @return the hash of the contents of the cell.
     */
    long hash(int cellId);

    /**
     * With apply false nothing changes, so the hash of a change can be had without playing it.
     */
    long add(int cellId, int value, boolean apply);

    long add(int cellId, Piece piece, boolean apply);

    long translate(int oldCell, int newCell, boolean apply);

    long remove(int cellId, boolean apply);

    long swap(int cell1, int cell2, boolean apply);

    long changeOwner(int cell, int owner, boolean apply);

    /**
     * Exchanges two owners across the whole board, not the contents of two cells.
     */
    long swapSides(int owner1, int owner2, boolean apply);
}
