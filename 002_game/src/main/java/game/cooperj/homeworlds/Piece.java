/*
 * Immutable record of one piece: its colour, its size, whether it is a star or a ship, its owner
 * and its position, with -1 meaning off the board. Every change produces a new instance.
 */
package game.cooperj.homeworlds;

public class Piece {

    final int idx, colour, size, type, owner, cell;

    public Piece
            (final int idx, final int colour, final int size, final int type, final int owner, final int cell) {
        this.idx = idx;
        this.colour = colour;
        this.size = size;
        this.type = type;
        this.owner = owner;
        this.cell = cell;
    }

    public Piece(final int idx, final int colour, final int size) {
        this(idx, colour, size, 0, 0, -1);
    }

    public long calcHash(final long[][][][][] pieceHashes) {
        // Index offsets map sizes 1 to 3 onto 0 to 2 and cell -1 onto slot 0. For example, a size
        // 2 piece off the board reads [1][colour][type][owner][0].
        return pieceHashes[size - 1][colour][type][owner][cell + 1];
    }

    public Piece modify(final int newOwner, final int newType, final int newCell) {
        return new Piece(idx, colour, size, newType, newOwner, newCell);
    }

    public Piece recycle() {
        // Returning a piece to the bank resets type, owner and cell while keeping its identity,
        // colour and size.
        return new Piece(idx, colour, size, 0, 0, -1);
    }

    public boolean isOff() {
        if (cell < 0) {
            return true;
        }
        return false;
    }

    public boolean isStar() {
        // On the board, type 0 is a star and type 1 a ship; off-board pieces are neither.
        if (cell >= 0 && type == 0) {
            return true;
        }
        return false;
    }

    public boolean isShip() {
        if (cell >= 0 && type == 1) {
            return true;
        }
        return false;
    }
    
}
