/*
 * Plays a queens-and-shots game with Othello-style capture: a shot places the mover's stone and
 * flips each line of enemy stones it closes against a mover's piece. board[1] and board[2] hold
 * each side's stones and its queens, while board[0] marks only queen cells, so flips can skip
 * queens. A turn is a queen move, then a shot from the queen's new cell held in shootFrom, except
 * the first move, which ends the turn at once. Queen moves and shots pass over the mover's own
 * pieces but stop at the first enemy piece.
 */
package game.rey_alicea.desdemona;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.awt.Color;
import java.util.List;
import java.util.Random;

import world.piece.skin.chess.ChessImageSkin;

public final class Iago extends BaseGame {

    private Context2D context;
    //0 is the queens, then 1 is black, 2 is white (each including its queens).
    private IBitBoard2D[] board;
    //The cell of each queen. 0 is null, then 1 is black, 2 is white.
    private int[][] queens;
    //If this is not -1, then the current player is shooting with the queen here, and not controlling pieces.
    private int shootFrom;


    public Iago() {
        super();
    }

    @Override
    final public Iago deepCopy() {
        return new Iago(this);
    }

    public Iago(Iago that) {
        super(that);
        context = that.context;
        board = new IBitBoard2D[that.board.length];
        for (int who = 0; who < board.length; who++) {
            if (that.board[who] != null) board[who] = that.board[who].deepCopy();
        }
        queens = new int[][]{null, that.queens[1].clone(), that.queens[2].clone()};
        shootFrom = that.shootFrom;
    }

    @Override
    final public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        context = new Context2D(topology.dimensions());
        board = new IBitBoard2D[numPlayers + 1];
        for (int who = 0; who < board.length; who++) {
            board[who] = context.createBitBoard2D();
        }
        queens = new int[][]{
                null,
                new int[]{
                        topology.descriptionToCell("a4").cellId,
                        topology.descriptionToCell("g1").cellId,
                        topology.descriptionToCell("d10").cellId,
                        topology.descriptionToCell("j7").cellId},
                new int[]{
                        topology.descriptionToCell("a7").cellId,
                        topology.descriptionToCell("g10").cellId,
                        topology.descriptionToCell("d1").cellId,
                        topology.descriptionToCell("j4").cellId}
        };
        // Queens are set both in their owner's board and in board[0], the queen mask.
        for (int who = 1; who <= numPlayers; who++)
            for (int cell : queens[who]) {
                board[who].set(cell);
                board[0].set(cell);
            }
        shootFrom = -1;
    }

    @Override
    final public List<ActionInstance> generateActions() {
        if (!actions.isEmpty()) return actions;

        if (shootFrom != -1) {
            for (int[] ray : topology.radials()[shootFrom]) {
                for (int rcell : ray) {
                    // A shot stops at any enemy stone or queen but passes over the mover's own
                    // pieces without landing on them.
                    if (board[mover ^ 3].get(rcell)) break;
                    if (board[mover].get(rcell)) continue;
                    actions.add(new Add(rcell));
                }
            }
            // A shot with no target yields a ForcedPass, which also ends the shooting state.
            if (actions.isEmpty()) actions.add(new ForcedPass());
            return actions;
        }
        //Generates queen's moves.
        for (int idx = 0; idx < queens[mover].length; idx++) {
            int cell = queens[mover][idx];
            for (int[] ray : topology.radials()[cell]) {
                for (int rcell : ray) {
                    if (board[mover ^ 3].get(rcell)) break;
                    if (board[mover].get(rcell)) continue;
                    actions.add(new MoveQueen(idx, cell, rcell));
                }
            }
        }
        //If the player can't move they must pass.
        if (actions.isEmpty()) actions.add(new ForcedPass());

        return actions;
    }

    @Override
    final public void applyAction(ActionInstance ai) {
        hash ^= chashes[consecutivePasses];
        hash ^= phashes[mover];
        int from = ai.fromCell(this);
        int to = ai.toCell(this);
        switch (ai.idx()) {
            //Add a stone.
            case Add.IDX:
                consecutivePasses = 0;
                hash ^= hashes[0][shootFrom];
                shootFrom = -1;
                hash ^= hashes[mover][to];
                board[mover].set(to);
                // Walks each line from the new stone over enemy stones that are not queens; if at
                // least one was crossed and the next cell holds a mover's stone or queen, the run
                // is flipped. With enemy, enemy, own, ridx is 2 and cells 0 and 1 change owner; a
                // run ending on an empty cell, an enemy queen or the board edge flips nothing.
                for (int[] r : topology.radials()[to]) {
                    int ridx;
                    for (ridx = 0; ridx < r.length && (board[mover ^ 3].get(r[ridx]) && !board[0].get(r[ridx])); ridx++) {
                    }
                    if (ridx < r.length && ridx > 0 && board[mover].get(r[ridx])) {
                        for (int i = 0; i < ridx; i++) {
                            hash ^= hashes[mover ^ 3][r[i]];
                            board[mover ^ 3].clear(r[i]);
                            hash ^= hashes[mover][r[i]];
                            board[mover].set(r[i]);
                        }
                    }
                }
                advancePlayer();
                break;
            //Move a queen.
            case (MoveQueen.IDX):
                consecutivePasses = 0;
                hash ^= hashes[mover + 2][from];
                hash ^= hashes[mover + 2][to];
                queens[mover][((MoveQueen) ai).idx] = to;
                // Queen cells are also in the owner's board, so the stone-layer key and bit move
                // with the queen, as does the board[0] mask.
                hash ^= hashes[mover][from];
                board[mover].clear(from);
                board[0].clear(from);
                hash ^= hashes[mover][to];
                board[mover].set(to);
                board[0].set(to);
                board[mover].set(to);
                // At histCount 0 the opening queen move ends the turn; any later queen move leaves
                // the same player to shoot.
                if (histCount == 0) {
                    advancePlayer();
                } else {
                    shootFrom = to;
                    hash ^= hashes[0][shootFrom];
                }
                break;
            //Pass.
            case ForcedPass.IDX:
                // A pass while shooting also drops the shooting cell and its hash key.
                if (shootFrom != -1) {
                    hash ^= hashes[0][shootFrom];
                    shootFrom = -1;
                }
                consecutivePasses++;
                // Counts include each side's queen cells; neither side's queen count changes,
                // since queens only move to empty cells and flips skip queens, so the result
                // depends on stones alone.
                if (consecutivePasses >= 2) {
                    int b = board[1].cardinality();
                    int w = board[2].cardinality();
                    if (w > b) winner = 2;
                    else if (w < b) winner = 1;
                    else winner = -1;
                }
                advancePlayer();
                break;
        }
        hash ^= phashes[mover];
        hash ^= chashes[consecutivePasses];
    }

    @Override
    public String getPlayerName(int who) {
        return who == 1 ? "Black" : "White";
    }

    @Override
    final public String stateDescription() {
        return super.stateDescription() +
                "\n" + getPlayerName(1) + ": " + board[1].cardinality() +
                "\n" + getPlayerName(2) + ": " + board[2].cardinality();
    }

    @Override
    public List<Skin> skins() {
        final Color COLOURS[] = new Color[]{
                Colours.GRAY.getColour(),
                Colours.IVORY.getColour(),
                Colours.DARK_BROWN.getColour()
        };
        List<Skin> skins = super.skins();
        skins.add(new ChessImageSkin());
        skins.add(new SquareSkin(COLOURS));
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        // Boards include queen cells, so a mask of queen cells keeps squares from being drawn
        // under queens.
        IBitBoard2D queened = context.createBitBoard2D();
        for (int who = 1; who <= numPlayers; who++)
            for (int cell : queens[who]) {
                results.add(new DrawableItem(cell, ChessImageSkin.key(who ^ 3, 1)));
                queened.set(cell);
            }

        for (int cell : topology.liveCells()) {
            if (queened.get(cell)) continue;
            if (board[1].get(cell)) results.add(new DrawableItem(cell, SquareSkin.key(2)));
            if (board[2].get(cell)) results.add(new DrawableItem(cell, SquareSkin.key(1)));
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        int[] counts = new int[3];
        // Each side's count is its board cardinality, queens included, plus 4.
        counts[1] = board[1].cardinality() + 4;
        counts[2] = board[2].cardinality() + 4;
        return counts;
    }

    @Override
    final public void initHashes(int pieceDim, int boardDim, int playerDim) {
        Random r = HashGenerator.classRng(this.getClass());
        // Two extra piece rows hold the queen keys, and chashes is indexed by consecutivePasses.
        hashes = HashGenerator.hashArray2D(r, pieceDim + 2, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }
}
