/*
 * Runs a two-player sliding game in which each side's pieces start on opposite edge rows, move
 * like chess queens through empty cells and leave a neutral cell behind on every move. The state
 * is four bitboards indexed by role, and applyAction folds the pieces, the turn's move counter and
 * the pass count into the incremental hash. After every player has passed in a row, each player
 * scores the neutral cells touching their pieces, and drawables shows that division once the game
 * has ended.
 */
package game.st.sterritory;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

public final class SimpleTerritoryGame extends BaseGame {
    private static final int NEUTRALS=0, EMPTIES=3; // Players' pieces are in 1 and 2
    private Context2D context;
    private IBitBoard2D[] board;
    private int turnCount;

    /**
     * Holds one hash for each value of turnCount from 0 to 2; the copy constructor shares this
     * array between copies.
     */
    private long[]tcHashes;
    public SimpleTerritoryGame() { }
    @Override public final SimpleTerritoryGame deepCopy() { return new SimpleTerritoryGame(this); }
    /**
     * Boards are deep-copied so that moves on the copy leave this game untouched, while context
     * and tcHashes are shared.
     */
    public SimpleTerritoryGame(SimpleTerritoryGame that) {
        super(that);
        context = that.context;
        board = new IBitBoard2D[that.board.length];
        for (int i=0; i<board.length; ++i)
            board[i] = that.board[i].deepCopy();
        turnCount=that.turnCount;
        tcHashes = that.tcHashes;
    }
    @Override public final void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        context = new Context2D(topology.dimensions());

        board = new IBitBoard2D[numPlayers+2]; // NEUTRALS=0, WHITE=1, BLACK=2, EMPTIES=3
        for (int i=0; i<board.length; ++i)
            board[i] = context.createBitBoard2D();

        for (int cell : topology.liveCells()) {
            int[] p = topology.getCell(cell).gridPos;
            // Row 0 starts with player 1's pieces and the last row with player 2's, every other
            // live cell starts empty, and the neutral board starts blank.
            if (p[1] == 0)
                board[1].set(cell);
            else if (p[1]+1 == topology.dimensions()[1])
                board[2].set(cell);
            else
                board[3].set(cell);
        }
        // The first player gets one move and every later turn gets two, because applyAction resets
        // the counter to 2 each time the player changes.
        turnCount = 1;
    }

    @Override public final List<ActionInstance> generateActions() {
        if (!actions.isEmpty()) return actions;
        // Each piece slides along each radial and stops at the first cell that is not empty, so
        // both pieces and neutral cells block; a radial of empty, empty, neutral yields two moves.
        for (int mc=board[mover].nextSetBit(0); mc>=0; mc = board[mover].nextSetBit(mc+1)) {
            for (int[] steps : topology.radials()[mc]) {
                for (int step : steps) {
                    if (board[EMPTIES].get(step))
                        actions.add(new Translate(mc, step));
                    else break;
                }
            }
        }
        // When no piece can slide, a pass is the only action.
        if (actions.isEmpty()) actions.add(new ForcedPass());
        return actions;
    }

    @Override public final void applyAction(ActionInstance ai) {
        // Unhash the pass count and turn count; they are rehashed with their new values below.
        hash ^= chashes[consecutivePasses];
        hash ^= tcHashes[turnCount];
        if (ai.isPass()) {
            // A pass ends the turn even when a move is left, because it forces the counter to 0.
            turnCount = 0;
            if (++consecutivePasses >= numPlayers) calcWinner();
        } else {
            int to = ai.toCell(this), fm = ai.fromCell(this);
            hash ^= hashes[mover][fm];
            board[mover].clear(fm);
            // The vacated cell becomes neutral rather than empty, so a cell never becomes free
            // again; the origin held a piece, so it was never in EMPTIES.
            board[NEUTRALS].set(fm);
            hash ^= hashes[NEUTRALS][fm];

            board[mover].set(to);
            board[EMPTIES].clear(to);
            hash ^= hashes[mover][to];

            consecutivePasses = 0;
            --turnCount;
        }
        // Trace: with 2 moves left, one move leaves 1 and the next leaves 0, so the mover hands
        // over and the counter goes back to 2; the rehash below therefore never sees 0.
        if (turnCount == 0) {
            advancePlayer();
            turnCount = 2; // Using turn count for # moves left in turn
        }
        // Rehash as above.
        hash ^= tcHashes[turnCount];
        hash ^= chashes[consecutivePasses];

    }
    /**
     * A strict lead names that player the winner, while a tie sets winner to -1 and hashes slot 0
     * of phashes.
     */
    private void calcWinner() {
        int[] s = calcScores();
        if (s[1] > s[2]) {
            winner = 1;
            hash ^= phashes[winner];
        } else if (s[2] > s[1]) {
            winner = 2;
            hash ^= phashes[winner];
        } else {
            winner = -1;
            hash ^= phashes[0];
        }
    }
    private final int[] calcScores() {
        int s[] = new int[numPlayers+1]; // 0 is ignored
        for (int i = 1; i<= numPlayers; ++i) {
            // Inclusive adjacency covers the pieces and their neighbours, using hex neighbours on
            // six-direction grids; ANDing with NEUTRALS keeps only the neutral cells touching the
            // player's pieces, and a cell touching both players scores for both.
            IBitBoard2D pieces = topology.numDirections() == 6 ?
                    board[i].allHexAdjacentInclusive(context)
                    : board[i].allAdjacentInclusive(context);
            pieces.and(board[NEUTRALS]);
            s[i] = pieces.cardinality();
        }
        return s;
    }
    @Override public final List<Skin> skins() { List<Skin> result = super.skins();
        result.add(new GoStoneSkin());
        result.add(new QueenPiece());
        return result;
    }
    @Override public String stateDescription() {
        int[] s = calcScores();
        return super.stateDescription() + "\nMoves remaining: " + turnCount
                + "\nWhite: " + s[1] + "pts, Black: " + s[2] + "pts";
    }
    @Override public final List<DrawableItem> drawables(Object resolver) { List<DrawableItem> rslt = super.drawables(resolver);
        if (isTerminal()) {
            IBitBoard2D[] owned = new IBitBoard2D[3];
            owned[1] = topology.numDirections() == 6
                    ? board[1].allHexAdjacentInclusive(context)
                    : board[1].allAdjacentInclusive(context);
            owned[2] = topology.numDirections() == 6
                    ? board[2].allHexAdjacentInclusive(context)
                    : board[2].allAdjacentInclusive(context);

            owned[1].and(board[NEUTRALS]);
            owned[2].and(board[NEUTRALS]);
            // Neutral cells touching both players' pieces are found and removed from both sets, so
            // they are drawn as unclaimed.
            IBitBoard2D disjunction = owned[1].deepCopy();
            disjunction.and(owned[2]);
            owned[1].andNot(disjunction);
            owned[2].andNot(disjunction);
            // Pieces are drawn first, then each player's claimed cells; empty cells and shared
            // neutral cells get the key(0) stone with the "x" suffix.
            for (int mc :topology.liveCells()) {
                if (board[1].get(mc)) {
                    rslt.add(new DrawableItem(mc, QueenPiece.key(1)));
                } else if (board[2].get(mc)) {
                    rslt.add(new DrawableItem(mc, QueenPiece.key(2)));
                } else if (owned[1].get(mc)) {
                    rslt.add(new DrawableItem(mc, GoStoneSkin.key(1)));
                } else if (owned[2].get(mc)) {
                    rslt.add(new DrawableItem(mc, GoStoneSkin.key(2)));
                } else {
                    rslt.add(new DrawableItem(mc, GoStoneSkin.key(0) + "x"));
                }
            }
            return rslt;
        }
        // During play only neutral cells and pieces are drawn, neutrals as key(0) stones and
        // pieces as queens; empty cells stay blank.
        for (int player =0; player<=numPlayers; ++player)
            for (int mc=board[player].nextSetBit(0); mc>=0; mc=board[player].nextSetBit(mc+1))
                rslt.add(new DrawableItem(mc, player==0?GoStoneSkin.key(player):QueenPiece.key(player)));
        return rslt;

    }

    @Override public int[] getOwnedPieceCounts() {
        // Counts cover all four boards, so index 0 holds neutral cells and index 3 holds empty
        // cells, besides the two players.
        int[] result = new int[board.length];
        for (int i=0; i<board.length; ++i)
            if (board[i] != null)
                result[i] = board[i].cardinality();
        return result;
    }

    @Override public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim+2);
        // Three values cover turnCount of 0, 1 and 2.
        tcHashes = HashGenerator.hashArray1D(r, 3);
    }

    @Override public void nullMove() { defaultNullMove(); }
}
