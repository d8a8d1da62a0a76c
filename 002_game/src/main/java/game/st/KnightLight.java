/*
 * Placement game for two sides. init puts one stone for each side at the board centre. On each
 * turn the mover drops a stone on an empty cell that is a knight's jump from one of its own stones
 * and touches any occupied cell. applyAction records the stone in board and pieces and keeps the
 * XOR hash in step, then checkWin looks for five in a line through the new stone. When every
 * player passes in a row the game ends with winner -1.
 */
package game.st;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.GoStoneSkin;

public class KnightLight extends BaseGame {

    private int[] knightMoves;
    private int[] stepMoves;
    /**
     * Cell contents: 0 for empty, otherwise the number of the player whose stone is there.
     */
    private int[] board;
    /**
     * Per-player lists of occupied cells in placement order; index 0 is null so a player number
     * indexes its own row.
     */
    private int[][] pieces;

    public KnightLight() {
        super();
    }
    @Override
    public void init(final Object resolver, final Object json) throws FactoryException {
        super.init(resolver, json);
        knightMoves = topology.findDirections("knight").directions;
        stepMoves = topology.findDirections("all").directions;
        System.out.println("Knight moves: " + Arrays.toString(knightMoves));
        System.out.println("Steps: " + Arrays.toString(stepMoves));
        
        board = new int[topology.cellCount()];
        final int w = topology.dimensions()[0];
        final int h = topology.dimensions()[1];
        // Integer halving picks the start cells: on a 13 by 13 board white goes to (6,6) and black
        // to (6,7).
        final int centreX = w / 2;
        final int centreY = h / 2;
        final int whiteStart = topology.calcCellId(centreX, centreY);
        board[whiteStart] = 1;
        final int blackStart = topology.calcCellId(centreX, centreY + 1);
        board[blackStart] = 2;
        pieces = new int[][] { null, new int[] { whiteStart }, new int[] { blackStart } };
        mover = 1;
    }
    public KnightLight(final KnightLight target) {
        super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        // Arrays.copyOf copies only the outer array, so each player's row is shared with target;
        // applyAction therefore replaces a row with a longer copy instead of writing into it.
        pieces = Arrays.copyOf(target.pieces, target.pieces.length);
        knightMoves = target.knightMoves;
        stepMoves = target.stepMoves;
    }
    @Override
    public List<ActionInstance> generateActions() {
        // A non-empty actions list is returned as it stands, so repeated calls for one position do
        // not add duplicates.
        if (actions.size() > 0) { return actions; }
        
        for (final int cell : pieces[mover]) {
            final int[] tos = topology.adjacencies()[cell];
            for (final int step : knightMoves) {
                final int to = tos[step];
                if ((to >= 0) && (board[to] == 0)) {
                    if (isReachable(to)) { actions.add(new Add(to)); }
                }
            }
        }
        if (actions.size() == 0) { actions.add(new ForcedPass(phashes[0])); }
        return actions;
    }
    /**
     * True when any stepMoves neighbour of the cell holds a stone of either player.
     */
    private final boolean isReachable(final int to) {
        final int[] adj = topology.adjacencies()[to];
        for (final int d : stepMoves) {
            if (adj[d] >= 0) {
                if (board[adj[d]] != 0) {
                    return true;
                }
            }
        }
        return false;        
    }
    @Override
    public final KnightLight deepCopy() {
        return new KnightLight(this);
    }
    @Override
    public final void applyAction(final ActionInstance ai) {
        // The old pass-count term is XORed out here and the updated one back in at the end, so the
        // hash carries the pass count after the move.
        hash ^= chashes[consecutivePasses];
        
        if (ai.isPass()) {
            consecutivePasses++;
            if (consecutivePasses >= numPlayers) { winner = -1; }
        } else {
            consecutivePasses = 0;
            final int to = ai.toCell(this);
            board[to] = mover;
            hash ^= hashes[mover][to];
            pieces[mover] = Arrays.copyOf(pieces[mover], pieces[mover].length + 1);
            pieces[mover][pieces[mover].length - 1] = to;
            checkWin(to);
        }
        // The mover changes only when histCount is even; the old mover's hash term is removed
        // before advancePlayer and the new mover's term added after it.
        if ((histCount & 1) == 0) {
            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];
        }
        hash ^= chashes[consecutivePasses];
    }
    private final void checkWin(final int to) {
        // Direction i and direction i plus half the list are read as the two arms of one line.
        // With eight steps that gives four lines, and two stones on each arm plus the new one make
        // five.
        final int orientations = stepMoves.length >> 1;
        for (int didx = 0; didx < orientations; ++didx) {
            int length = 1 + count(to, stepMoves[didx]) + count(to, stepMoves[didx + orientations]);
            if (length >= 5) {
                winner = mover;
                break;
            }
        }
    }
    /**
     * Walks outward from the cell's neighbour in dirn while cells hold the mover's stones,
     * stopping at any other cell or at -1 off the board; the start cell is not counted.
     */
    private final int count(int to, final int dirn) {
        int count = 0;
        for (int pos = topology.adjacencies()[to][dirn]; pos >= 0; pos = topology.adjacencies()[pos][dirn]) {
            if (board[pos] == mover) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }
    @Override
    public List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }
    public List<DrawableItem> drawables(final Object resolver) {
        final List<DrawableItem> results = super.drawables(resolver);
        for (int cell = 0; cell < board.length; ++cell) {
            if (board[cell] != 0) {
                results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));
            }
        }
        return results;
    }
    @Override
    public int[] getOwnedPieceCounts() { return super.countPieces(board); }
    @Override
    public void nullMove() { defaultNullMove(); }

}
