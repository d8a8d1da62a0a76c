/*
 * Implements a two-player game on a 3x3 board, in which each side owns a king, a queen and a rook.
 * In the drop phase, generateActions offers placements of any piece still held off the board;
 * after that it offers chess-style slides and single jumps over an adjacent enemy piece. Each cell
 * stores one int that packs the owner in bits 2 and 3 and the piece type in bits 0 and 1. This
 * lets checkWinner find three of a kind by ANDing cells together, and lets applyAction use the
 * packed value directly as the hash row. The off array keeps a bitmask per player of the pieces
 * still in hand, and offcell maps those pieces to display cells past the board. Running out of
 * moves produces a ForcedPass, and applying it hands the win to the opponent.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.chess.ChessImageSkin;

public final class TicTacChess extends BaseGame
{
    //-------------------------------------------------------------------------

    private static final int KING = 1;
    private static final int QUEEN = 2;
    private static final int ROOK = 3;
    /**
     * Order used by the drop phase, so all king drops are listed before queen drops and queen
     * drops before rook drops.
     */
    private static final int[] ALL_PIECES = new int[] {KING, QUEEN, ROOK};

    //-------------------------------------------------------------------------

    /**
     * Array of pieces to encode board state
     */
    private int[]	board;

    /**
     * Offboard "stacks", one per player, storing presence of each type of piece
     */
    private int[]	off;   // bitmask: bit n is set while piece n (1: king, 2: queen, 3: rook) is off the board

    // Hashing
    private long[]	turnHash;

    /**
     * A placement that also records which piece is dropped, used for notation and for the display
     * source cell.
     */
    private static class AddPiece extends Add
    {
        final int piece;

        public AddPiece(int cell, int piece)
        {
            super(cell);
            this.piece = piece;
        }

        @Override
        public String notation(Domain resolver)
        {
            switch (this.piece)
            {
                  case KING  -> {return "K" + super.notation(resolver);}
                  case QUEEN -> {return "Q" + super.notation(resolver);}
                  case ROOK  -> {return "R" + super.notation(resolver);}
                  default    -> {return super.notation(resolver);}
            }
        }

        /**
         * The source is the mover's off-board stack cell for this piece; it reads game.mover at
         * call time, so it matches only while the placing player is still to move.
         */
        @Override
        public int fromCell(Domain resolver)
        {
            TicTacChess game = (TicTacChess) resolver;
            return game.offcell(game.mover, this.piece);
        }
    }

    //-------------------------------------------------------------------------

    public TicTacChess()
    {
    }

    @Override
    public final TicTacChess deepCopy()
    {
        return new TicTacChess(this);
    }

    /**
     * Copy constructor
     */
    public TicTacChess(TicTacChess that)
    {
        super(that);
        this.board = that.board.clone();
        this.off = that.off.clone();
        this.turnHash = that.turnHash;    // don't need to clone this, it never changes
    }

    @Override
    public final void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        this.board = new int[this.topology.cellCount()];
        this.off = new int[]{0, 14, 14};    // king, queen and rook bits set for both players
    }

    //-------------------------------------------------------------------------

    @Override
    public final List<ActionInstance> generateActions()
    {
        if (!this.actions.isEmpty())
        {
            return this.actions;
        }

        // Six plies are taken as the drop phase, three pieces for each side.
        if (this.histCount < 6)
        {
            // Drop phase
            for (int piece: ALL_PIECES)
            {
                for (int cell = 0; cell < this.board.length; ++cell)
                {
                    // A piece can be dropped only while its bit is still set in the mover's off
                    // mask, for example bit 2 (value 4) for the queen.
                    if (this.board[cell] == 0 && 0 != (((1 << piece) & this.off[this.mover])))
                    {
                        this.actions.add(new AddPiece(cell, piece));
                    }
                }
            }
        }
        else
        {
            // Play phase
            for (int cell = 0; cell < this.board.length; ++cell)
            {
                if (owner(cell) == this.mover)
                {
                    // Empty cells decode to piece 0, but they never reach here because owner 0
                    // never equals mover.
                    switch (piece(cell))
                    {
                    case KING:
                      {
                            for (int ncell: this.topology.neighbours()[cell])
                            {
                                if (this.board[ncell] == 0)
                                {
                                    this.actions.add(new Translate(cell, ncell));
                                }
                            }
                        }
                        break;
                    case QUEEN:
                      {
                            for (int[] ray: this.topology.radials()[cell])
                            {
                                for (int target: ray)
                                {
                                    if (this.board[target] != 0)
                                    {
                                        break;
                                    }
                                    this.actions.add(new Translate(cell, target));
                                }
                            }
                        }
                        break;
                    case ROOK:
                      {
                            // Only radial indices 1, 3, 5 and 7 are followed, so the rook uses
                            // half of the directions the queen walks, and stops at the first
                            // occupied cell in each.
                            for (int d = 1; d < 8; d = d + 2)
                            {
                                for (int target: this.topology.radials()[cell][d])
                                {
                                    if (this.board[target] != 0)
                                    {
                                        break;
                                    }
                                    this.actions.add(new Translate(cell, target));
                                }
                            }
                        }
                        break;
                    }

                    // Add jumps over an adjacent opponent piece to the empty cell beyond
                    for (int[] ray: this.topology.radials()[cell])
                    {
                        // A jump needs at least two cells on the ray, an enemy on the first and an
                        // empty second. An empty first cell gives owner 0, which never matches the
                        // opponent's number 1 or 2.
                        if (ray.length > 1 && owner(ray[0]) == (this.mover ^ 3) && this.board[ray[1]] == 0)
                        {
                            this.actions.add(new Translate(cell, ray[1]));
                        }
                    }
                }
            }
        }

        // A ForcedPass is added only when neither phase produced any move.
        if (this.actions.isEmpty())
        {
            this.actions.add(new ForcedPass());
        }

        return this.actions;
    }

    private int piece(final int cell)
    {
        // Low two bits hold the piece type, for example 10 & 3 = 2, a queen.
        return this.board[cell] & 3;
    }

    private int owner(final int cell)
    {
        // Bits above the low two hold the owner, for example 10 >>> 2 = 2, so the queen belongs to
        // player 2; empty cells give 0.
        return this.board[cell] >>> 2;
    }

    @Override
    public final void applyAction(final ActionInstance ai)
    {
        if (ai.idx() == Translate.IDX)
        {
            int from = ai.fromCell(this);
            int to = ai.toCell(this);
            // The whole packed value moves, so ownership travels with the piece and is also used
            // as the hash row.
            final int piece = this.board[from];

            this.hash ^= this.hashes[piece][from];
            this.board[from] = 0;
            this.board[to] = piece;
            this.hash ^= this.hashes[piece][to];
        }
        else if (ai.idx() == AddPiece.IDX)
        {
            int to = ai.toCell(this);

            // For example, player 2 dropping a rook gives (2 << 2) | 3 = 11, which is below the 16
            // hash rows made in initHashes.
            final int piece = (this.mover << 2) | (((AddPiece)ai).piece);
            this.board[to] = piece;
            this.hash ^= this.hashes[piece][to];
            // Clearing the piece's bit takes it out of the hand, so it cannot be offered as a drop
            // again.
            this.off[this.mover] &= ~(1 << (((AddPiece)ai).piece));
        }
        else if (ai.idx() == ForcedPass.IDX)
        {
            // The mover is credited with no moves, so the opponent wins. The method returns before
            // the mover swap and the turn-hash update.
            this.winner = this.mover ^ 3;
            this.hash ^= this.chashes[this.winner];
            return;
        }

        // The winner is checked before the mover changes, so checkWinner's this.mover is the
        // player who just moved.
        checkWinner();

        this.hash ^= this.phashes[this.mover];
        this.mover = this.mover ^ 3;
        this.hash ^= this.phashes[this.mover];

        // The position's hash also depends on histCount through turnHash, whose length is maxMoves
        // + 10.
        this.hash ^= this.turnHash[this.histCount];
    }

    private void checkWinner()
    {
        // While histCount is below 4, no line test is made.
        if (this.histCount < 4)
        {
            return;
        }

        // The three cells of each line are ANDed, and 0xC keeps only the owner bits, which survive
        // only if all three cells share an owner. For example, 5 & 6 & 7 = 4 gives a win, while 5
        // & 9 & 6 = 0 does not, and any empty cell in a line zeroes it. Cells 0 to 8 are read as
        // three rows of three.
        final int test =
                0xC & (board[0] & board[1] & board[2] |
                board[3] & board[4] & board[5] |
                board[6] & board[7] & board[8] |
                board[0] & board[3] & board[6] |
                board[1] & board[4] & board[7] |
                board[2] & board[5] & board[8] |
                board[0] & board[4] & board[8] |
                board[2] & board[4] & board[6]);

        if (test != 0)
        {
            // The player who just moved is credited with any completed line.
            this.winner = this.mover;
        }
    }

    //-------------------------------------------------------------------------

    @Override
    public final List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new ChessImageSkin());
        return skins;
    }

    @Override
    public final List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> drawables = super.drawables(resolver);

        for (int cell = 0; cell < this.board.length; ++cell)
        {
            switch (piece(cell))
            {
            case KING:  drawables.add(new DrawableItem(cell, ChessImageSkin.key(owner(cell), 0)));
                        break;
            case QUEEN: drawables.add(new DrawableItem(cell, ChessImageSkin.key(owner(cell), 1)));
                        break;
            case ROOK:  drawables.add(new DrawableItem(cell, ChessImageSkin.key(owner(cell), 2)));
                        break;
            }
        }

        for (int who = 1; who <= this.numPlayers; ++who)
        {
            // Bits 1, 2 and 3 of off (values 2, 4 and 8) are the king, queen and rook still in
            // hand.
            if ((this.off[who] & 2) != 0)
            {
                drawables.add(new DrawableItem(offcell(who, KING), ChessImageSkin.key(who, 0)));
            }
            if ((this.off[who] & 4) != 0)
            {
                drawables.add(new DrawableItem(offcell(who, QUEEN), ChessImageSkin.key(who, 1)));
            }
            if ((this.off[who] & 8) != 0)
            {
                drawables.add(new DrawableItem(offcell(who, ROOK), ChessImageSkin.key(who, 2)));
            }
        }

        return drawables;
    }

    private int offcell(int who, int piece)
    {
        // Player 1's king, queen and rook sit at cellCount + 0, 1 and 2, and player 2's at
        // cellCount + 9, 10 and 11; for example, with 9 cells, player 2's rook is at cell 20.
        return (this.topology.cellCount() + (who == 1 ? 0 : 9) + piece - 1);
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        int[] counts = new int[3];
        // Each set bit of off is a piece in hand, so 3 minus the count is the number of pieces on
        // the board; the initial mask of 14 gives 0.
        counts[1] = 3 - Integer.bitCount(this.off[1]);
        counts[2] = 3 - Integer.bitCount(this.off[2]);
        return counts;
    }

    //-------------------------------------------------------------------------

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        Random rng = HashGenerator.classRng(this.getClass());
        // There are 16 hash rows so that every packed cell value, up to 11 here, has a row; the
        // pieceDim argument is not used.
        this.hashes = HashGenerator.hashArray2D(rng, 16, boardDim);
        this.phashes = HashGenerator.hashArray1D(rng, playerDim);
        this.chashes = HashGenerator.hashArray1D(rng, playerDim + 2);
        this.turnHash = HashGenerator.hashArray1D(rng, this.maxMoves + 10);
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }

    //-------------------------------------------------------------------------

}
