/*
 * Implements a two-player game on the shared topology in which the first action places a piece and
 * the pawn on any live cell. Each later action slides the pawn along a ray over empty cells and
 * leaves a piece of the mover on the cell where it stops. The second action of the game may
 * instead swap the owner of the pawn's cell. After every action checkWinner ends the game once the
 * pawn has no empty neighbour. The position hash is updated incrementally: hashes[0] keys the
 * pawn, hashes[owner] keys the pieces and phashes keys the side to move.
 */
package game.ae.trike;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.DiscSkin;
import world.piece.skin.chess.ChessImageSkin;

public final class TrikeGame extends BaseGame {
    private int pawnPos;    // cell of the pawn, -1 before it is placed
    /**
     * Sized from the topology in init and indexed by cell id; 0 means empty, otherwise the player
     * number, which is also the row of hashes used for that piece.
     */
    private int[] board;    // board[c] = who owns piece

    public TrikeGame() {
        super();
    }

    @Override
    public final TrikeGame deepCopy() {
        return new TrikeGame(this);
    }

    public TrikeGame(TrikeGame that) {
        super(that);
        pawnPos = that.pawnPos;
        // The board is cloned so that actions applied to the copy do not change this game; pawnPos
        // is a primitive and is copied directly.
        board = that.board.clone();
    }

    @Override
    public final void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        pawnPos = -1;
        board = new int[topology.cellCount()];
    }

    @Override
    public final List<ActionInstance> generateActions() {
        // Generation only appends to the cached list, so a non-empty list means this position was
        // already expanded.
        if (!actions.isEmpty())
            return actions;

        if (pawnPos == -1) {
            // place a piece and the pawn
            for (int cell : topology.liveCells()) {
                actions.add(new Add(cell));
            }
            return actions;
        }

        // move
        for (int[] ray : topology.radials()[pawnPos]) {
            for (int rcell : ray) {
                if (board[rcell] != 0)
                    break;      // either ourself or them
                actions.add(new Translate(pawnPos, rcell));
            }
        }

        // histCount 1 is the second action of the game, the only point where the swap is offered.
        if (histCount == 1) {
            // a swap
            actions.add(new SwapSides(pawnPos));
        }

        // With no slide and no swap the mover must pass rather than be left with an empty action
        // list.
        if (actions.isEmpty())
            actions.add(new ForcedPass());

        return actions;
    }

    @Override
    public final void applyAction(ActionInstance ai) {
        int to = ai.toCell(this);

        switch (ai.idx()) {
            case Add.IDX:     // add a piece and move the pawn
                board[to] = mover;      // place piece
                pawnPos = to;
                // pawnPos was -1 before this action, so there is no old pawn key to XOR out, only
                // the new one in.
                hash ^= hashes[0][pawnPos];
                hash ^= hashes[mover][to];
                break;
            case Translate.IDX:     // translate pawn
                // The old pawn key is removed before pawnPos changes, and the new key is added
                // after, so the hash keeps exactly one pawn term.
                hash ^= hashes[0][pawnPos];
                pawnPos = to;
                hash ^= hashes[0][pawnPos];
                board[to] = mover;
                hash ^= hashes[mover][to];
                break;
            case 2:     // swap
                break;
            case SwapSides.IDX:     // change owner
                // The old owner's key is removed and the new owner's key is added, so the cell
                // keeps exactly one piece term.
                hash ^= hashes[board[to]][to];
                board[to] = mover;
                hash ^= hashes[board[to]][to];
                break;
            default:        // forced pass
                ;
        }
        // The winner is checked while mover is still the player who just acted; only then is the
        // side-to-move key swapped from the old mover to the new one.
        checkWinner();
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    private final void checkWinner() {
        boolean stuck = true;
        // The pawn is stuck when every neighbour of its cell is occupied; its own cell is always
        // occupied, because each placing or sliding action writes board[to].
        for (int cell : topology.neighbours()[pawnPos]) {
            if (board[cell] == 0) {
                stuck = false;
                break;
            }
        }

        // the pawn is stuck, so game over
        if (stuck) {
            // Each occupied cell counts -1 for player 1 and +1 for player 2. For example, a pawn
            // on a player-1 cell with four player-2 and two player-1 neighbours gives -1 + 4 - 2 =
            // 1, so player 2 wins.
            int sum = board[pawnPos] * 2 - 3;       // owner 1 -> -1, owner 2 -> +1
            for (int cell : topology.neighbours()[pawnPos]) {
                sum += board[cell] * 2 - 3;
            }
            // A zero sum is only possible with an even number of counted cells, and that case sets
            // winner to -1.
            if (sum > 0)
                winner = 2;
            else if (sum < 0)
                winner = 1;
            else
                winner = -1;
        }
    }

    @Override
    public final List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new DiscSkin());      // for the normal piece
        skins.add(new ChessImageSkin());        // for the pawn
        return skins;
    }

    @Override
    public final String stateDescription() {
        // histCount 0 is the opening action that places the first piece together with the pawn.
        if (histCount == 0)
            return getOwnerName() + " to place a piece and the pawn";
        else if (histCount == 1)
            return getOwnerName() + " to move or swap";
        else
            return super.stateDescription();
    }

    @Override
    public final List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        for (int cell : topology.liveCells()) {
            if (board[cell] != 0)
                drawables.add(new DrawableItem(cell,
                        DiscSkin.key(board[cell])));
        }
        // The pawn is added after all the pieces, and only once it has been placed.
        if (pawnPos != -1)
            drawables.add(new DrawableItem(pawnPos, ChessImageSkin.key(0, 5)));
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        // The generator is seeded per class; hashes has one row per piece kind, row 0 for the pawn
        // and row n for pieces of player n.
        Random r = HashGenerator.classRng(getClass());
        // pieces
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        // players;
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }
}
