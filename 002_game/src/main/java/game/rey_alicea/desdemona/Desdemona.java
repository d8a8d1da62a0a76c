/*
 * Runs a queens-and-shots game on bitboards: a turn is a queen slide, then a shot from that
 * queen's new cell, except the very first move, which ends the turn at once. board[1] and board[2]
 * hold stones only, queens live in queens, and generateActions rebuilds board[0] as their union to
 * block slides and shots. shootFrom links the two steps: MoveQueen sets it and a shot clears it.
 * applyAction keeps a Zobrist-style hash in step with every change, and two passes in a row end
 * the game on stone count.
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

public final class Desdemona extends BaseGame {

    private Context2D context;
    //0 is all pieces, then 1 is black, 2 is white.
    private IBitBoard2D[] board;
    //The cell of each queen. 0 is null, then 1 is black, 2 is white.
    private int[][] queens;
    //If this is not -1, then the current player is shooting with the queen here, and not controlling pieces.
    private int shootFrom;


    public Desdemona() {
        super();
    }

    @Override
    final public Desdemona deepCopy() {
        return new Desdemona(this);
    }

    public Desdemona(Desdemona that) {
        super(that);
        context = that.context;
        board = new IBitBoard2D[that.board.length];
        for (int who = 0; who < board.length; who++) {
            if (that.board[who] != null) board[who] = that.board[who].deepCopy();
        }
        // Each row is cloned so moves in the copy leave the original's queens alone; row 0 stays
        // null.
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
        // -1 means no queen has just moved, so the next step is a queen move.
        shootFrom = -1;
    }

    @Override
    final public List<ActionInstance> generateActions() {
        if (!actions.isEmpty()) return actions;

        //Computes the union of all stones and queens.
        board[0].clear();
        // The union is rebuilt on every call because applyAction never updates board[0].
        board[0].or(board[1]);
        board[0].or(board[2]);
        for (int who = 1; who <= numPlayers; who++) {
            for (int cell : queens[who]) board[0].set(cell);
        }

        if (shootFrom != -1) {
            for (int[] ray : topology.radials()[shootFrom]) {
                for (int rcell : ray) {
                    //Union, so stops on any stone or queen.
                    if (board[0].get(rcell)) break;
                    actions.add(new Add(rcell));
                }
                //Looks for pieces into which to fire.
                int ridx;
                // Counts the run of enemy stones at the start of the ray; queens are not in
                // board[mover ^ 3], so a queen ends the run. A flip needs at least one such stone
                // and an empty cell straight after it: with enemy, enemy, empty, ridx is 2 and the
                // shot lands on ray[2].
                for (ridx = 0; ridx < ray.length && board[mover ^ 3].get(ray[ridx]); ridx++) {
                }
                //If there are no enemy pieces in this shot then it can't be fired.
                if (ridx < ray.length && ridx > 0 && !board[0].get(ray[ridx]))
                    actions.add(new AddFlip(ridx, ray));
            }
            //If a queen has moved, then continue only with shots.
            return actions;
        }
        //Generates queen's moves.
        for (int idx = 0; idx < queens[mover].length; idx++) {
            int cell = queens[mover][idx];
            for (int[] ray : topology.radials()[cell]) {
                for (int rcell : ray) {
                    if (board[0].get(rcell)) break;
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
        // The pass-count and mover keys are XORed out here and back in at the end, after
        // consecutivePasses and mover may have changed, so the hash follows both.
        hash ^= chashes[consecutivePasses];
        hash ^= phashes[mover];
        int from = ai.fromCell(this);
        int to = ai.toCell(this);
        switch (ai.idx()) {
            case (AddFlip.IDX):
                consecutivePasses = 0;
                // Row 0 of hashes keys the shooting cell, so leaving the shooting state removes
                // its key.
                hash ^= hashes[0][shootFrom];
                shootFrom = -1;
                int ridx = ((AddFlip) ai).ridx;
                int[] ray = ((AddFlip) ai).ray;
                // Enemy stones before the landing cell are cleared, then those cells and the
                // landing cell ray[ridx] are set for the mover.
                for (int i = 0; i < ridx; i++) {
                    hash ^= hashes[mover ^ 3][ray[i]];
                    board[mover ^ 3].clear(ray[i]);
                }
                for (int i = 0; i <= ridx; i++) {
                    hash ^= hashes[mover][ray[i]];
                    board[mover].set(ray[i]);
                }
                advancePlayer();
                break;
            case Add.IDX:
                consecutivePasses = 0;
                hash ^= hashes[0][shootFrom];
                shootFrom = -1;
                // A plain shot sets its target in the opponent's board, mover ^ 3, not in the
                // shooter's.
                hash ^= hashes[mover ^ 3][to];
                board[mover ^ 3].set(to);
                advancePlayer();
                break;
            case (MoveQueen.IDX):
                consecutivePasses = 0;
                // Queen keys use rows mover + 2, that is 3 and 4, above the stone rows; initHashes
                // allocates the two extra rows.
                hash ^= hashes[mover + 2][from];
                hash ^= hashes[mover + 2][to];
                queens[mover][((MoveQueen) ai).idx] = to;
                // At histCount 0 the opening queen move ends the turn without a shot; any later
                // queen move leaves the same player to shoot from the new cell.
                if (histCount == 0) {
                    advancePlayer();
                } else {
                    shootFrom = to;
                    hash ^= hashes[0][shootFrom];
                }
                break;
            case ForcedPass.IDX:
                consecutivePasses++;
                // Two passes in a row end the game: more stones wins and equal counts give winner
                // -1; queens are not counted because the stone boards do not hold them.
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
        // Queen and square skins take the player number flipped, so player 1 draws with key 2 and
        // player 2 with key 1.
        for (int who = 1; who <= numPlayers; who++)
            for (int cell : queens[who]) results.add(new DrawableItem(cell, ChessImageSkin.key(who ^ 3, 1)));
        for (int cell : topology.liveCells()) {
            if (board[1].get(cell)) results.add(new DrawableItem(cell, SquareSkin.key(2)));
            if (board[2].get(cell)) results.add(new DrawableItem(cell, SquareSkin.key(1)));
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        int[] counts = new int[3];
        // Each side adds its four queens, which the stone boards do not contain.
        counts[1] = board[1].cardinality() + 4;
        counts[2] = board[2].cardinality() + 4;
        return counts;
    }

    @Override
    final public void initHashes(int pieceDim, int boardDim, int playerDim) {
        Random r = HashGenerator.classRng(this.getClass());
        // Two extra piece rows hold queen keys, and chashes has playerDim + 2 entries, indexed by
        // consecutivePasses.
        hashes = HashGenerator.hashArray2D(r, pieceDim + 2, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }
}
