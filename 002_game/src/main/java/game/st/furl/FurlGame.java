/*
 * Runs a two-player stacking game where board holds the owner of each cell and count holds its
 * stack height. generateActions offers furls, which pull an unbroken line of the mover's single
 * stones onto one cell, and unfurls, which spread a stack one stone per cell along a direction and
 * capture an opponent stone at the far end. applyAction keeps the Zobrist hash and the per-player
 * cumScores totals up to date incrementally through setCell and removeCell, so the heuristic never
 * rescans the board. Lookup tables built once in init are shared between copies.
 */
package game.st.furl;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class FurlGame extends BaseGame  implements MinimaxGame {


    /**
     * Upper bound on stack height: HEIGHT_SCORES and countHashes are both sized by it, so every
     * height used as an index must stay below 100.
     */
    private static final int MAX_COUNT = 100;

    long[][] countHashes;
    int[] board;
    int[] count;
    /**
     * Running sum of pieceScore over each player's stacks, indexed by player number 1 or 2.
     */
    int[] cumScores;

    int HEIGHT_SCORES[];
    int ROW_SCORES[];
    int EDGE_SCORES[];

    boolean multiFurl;

    public FurlGame() {
        super();
    }

    @Override
    public final FurlGame deepCopy() {
        return new FurlGame(this);
    }

    public FurlGame(final FurlGame that) {
        super(that);

        this.board = that.board.clone();
        this.count = that.count.clone();
        this.cumScores = that.cumScores.clone();

        this.multiFurl = that.multiFurl;
        // The score tables and count hashes are only assigned in init and initHashes, so copies
        // share them, while the mutable board state is cloned.
        this.countHashes = that.countHashes;
        this.HEIGHT_SCORES = that.HEIGHT_SCORES;
        this.ROW_SCORES = that.ROW_SCORES;
        this.EDGE_SCORES = that.EDGE_SCORES;
    }

    @Override
    public final void init(final Object context, final Object o) throws FactoryException {
        super.init(context, o);
        this.board = new int[topology.cellCount()];
        this.count = new int[topology.cellCount()];
        this.cumScores = new int[numPlayers + 1];
        this.multiFurl = JSONUtilities.findBoolean(o, "multiFurl", false);
        int ROWS = topology.dimensions()[1];

        // Height score rises triangularly up to half the rows, then falls by one for each extra
        // stone: with 8 rows, heights 0 to 3 score 0, 1, 3 and 6, height 4 scores 10 and height 5
        // scores 9.
        HEIGHT_SCORES = new int[MAX_COUNT];
        for(int ht=0; ht<HEIGHT_SCORES.length; ht++) {
            if (ht < ROWS/2) {
                HEIGHT_SCORES[ht] = ht*(ht+1)/2;
            } else {
                HEIGHT_SCORES[ht] = ((ROWS/2)*((ROWS/2)+1)/2) + (ROWS/2) - ht;
            }
        }
        ROW_SCORES = new int[ROWS];
        for(int row=0; row<ROWS; row++) {
            ROW_SCORES[row] = row*(row+1)/2;
        }
        // Each live cell scores the length of its shortest radial, capped at the number of
        // directions, so cells nearer an edge score less; dead cells keep 0.
        EDGE_SCORES = new int[board.length];
        for(int cell: topology.liveCells()) {
            EDGE_SCORES[cell] = topology.numDirections();
            for(int[] radial: topology.radials()[cell]) {
                EDGE_SCORES[cell] = Math.min(EDGE_SCORES[cell], radial.length);
            }
        }

        // With 8 rows, sparse packing gives player 1 rows 0 to 2 and player 2 rows 5 to 7, leaving
        // rows 3 and 4 empty; with 7 rows only row 3 stays empty.
        String packing = JSONUtilities.findString(o, "packing", "sparse");
        if (packing.equalsIgnoreCase("sparse")) {
            for(int cell: topology.liveCells()) {
                final int coords[] = topology.getCell(cell).gridPos;

                if (coords[1] < (ROWS + 1)/2 - 1) {
                    setCell(cell, 1);
                }
                if (coords[1] > ROWS/2) {
                    setCell(cell, 2);
                }
            }
        } else {
            // Otherwise the first half of the cell indices go to player 1 and each mirrored index
            // to player 2, and a pair is skipped when its first-half cell is dead.
            for(int cell = 0; cell<topology.cellCount()/2; cell++) {
                if (!topology.deadCells()[cell]) {
                    setCell(cell, 1);
                    setCell(topology.cellCount() - 1 - cell, 2);
                }
            }
        }
    }

    /**
     * Places a height-1 stack; the XORs assume the cell is empty, so callers clear an occupied
     * cell with removeCell first.
     */
    private void setCell(int cell, int who) {
        board[cell] = who;
        hash ^= hashes[who][cell];
        count[cell] = 1;
        hash ^= countHashes[1][cell];
        cumScores[who] += pieceScore(who, cell, 1);
    }

    /**
     * Adds a height term, a forward-reach term and an edge term. rank is the row the stack could
     * reach, counted from its owner's side: with 8 rows, player 2 at row 5 with height 2 gives 7 -
     * 3 = 4, worth 10; a rank beyond the board adds nothing.
     */
    private int pieceScore(int who, int cell, int height) {
        int ROWS = topology.dimensions()[1];
        int score = HEIGHT_SCORES[height];
        final int coords[] = topology.getCell(cell).gridPos;
        int rank = who == 1 ? coords[1] + height : (ROWS-1) - (coords[1] - height);
        if (rank >= 0 && rank < ROWS) {
            score += ROW_SCORES[rank];
        }
        score += EDGE_SCORES[cell];
        return score;
    }

    @Override
    public String name() {
        return "Furl (" + topology.getClass().getSimpleName() + " " + topology.parameters().get("size") + (multiFurl ? "++" : "") + ")";
    }

    @Override
    public String getInitialStateDescription() {
        return super.getInitialStateDescription();
    }

    @Override
    public final List<ActionInstance> generateActions() {
        // Actions already built for this position are returned as they are instead of being
        // generated again.
        if (!actions.isEmpty()) {
            return actions;
        }

        for (int cell : topology.liveCells()) {
            if (board[cell] != mover) {
                continue;
            }
            if (count[cell] == 1) {
                for (int d = 0; d < topology.numDirections(); d++) {
                    // single stone, each legal furl
                    for(int r: topology.radials()[cell][d]) {
                        // Walking outward, each further stone in an unbroken run of the mover's
                        // singles gives one furl onto this cell; the first empty, enemy or stacked
                        // cell ends the run.
                        if (board[r] != mover || count[r] != 1) {
                            break;
                        }
                        actions.add(new Furl(r, cell, d));
                    }
                }
            } else {
                for (int d = 0; d < topology.numDirections(); d++) {
                    // single direction
                    final int ray[] = topology.radials()[cell][d];
                    // A stack of height n needs n cells in this direction: the first n-1 must be
                    // empty and the nth empty or the opponent's, so height 3 lands on ray[2].
                    if (ray.length >= count[cell]) {
                        boolean isLegal = true;
                        for (int dist = 0; dist < count[cell] - 1; dist++) {
                            // no stones along the way before the final cell
                            if (board[ray[dist]] != 0) {
                                isLegal = false;
                            }
                        }
                        if (board[ray[count[cell] - 1]] == mover) {
                            // final cell blocked by own stone
                            isLegal = false;
                        }
                        if (isLegal) {
                            actions.add(new Unfurl(cell, ray[count[cell] - 1], d));
                        }
                    }
                }
                // Only with multiFurl may a stack also absorb lines of singles; otherwise a stack
                // can only unfurl.
                if (multiFurl) {
                    // multi furl
                    for (int d = 0; d < topology.numDirections(); d++) {
                        for (final int r : topology.radials()[cell][d]) {
                            if (board[r] != mover || count[r] != 1) {
                                break;
                            }
                            actions.add(new Furl(r, cell, d));
                        }
                    }
                }
            }
        }

        // A mover with no furl or unfurl still gets one action, the pass, which applyAction scores
        // as a loss.
        if (actions.isEmpty()) {
            actions.add(new ForcedPass());
        }

        return actions;
    }

    @Override
    public final void applyAction(ActionInstance ai) {
        if (ai.isPass()) {
            // mover has no legal move and loses
            winner = mover ^ 3;
            // phashes[0] enters the hash whenever a winner is set; the return skips the player
            // change.
            hash ^= phashes[0];
            return;
        }
        if (ai instanceof Furl) {
            Furl f = (Furl) ai;
            final int to = f.getTo();
            final int[] ray = topology.radials()[to][f.dirn];
            // Stones are removed from the nearest out to from, each adding one to the target's
            // height, so a single with two singles beyond it becomes height 3.
            int height = count[to];
            for(int r: ray) {
                removeCell(r);
                height++;
                if (r == f.getFrom()) {
                    // stop at the far end of the furled line
                    break;
                }
            }

            // The target cell keeps its owner, so only its score and its height key are swapped
            // from the old height to the new one.
            cumScores[mover] -= pieceScore(mover, to, count[to]);
            hash ^= countHashes[count[to]][to];
            count[to] = height;
            hash ^= countHashes[count[to]][to];
            cumScores[mover] += pieceScore(mover, to, count[to]);

        } else {
            Unfurl f = (Unfurl) ai;
            final int from = f.getFrom();
            final int[] ray = topology.radials()[from][f.dirn];
            int height = count[from];
            // Each step lays one mover stone after clearing any occupant; under the generator's
            // rule only the last cell can hold an opponent stone, which is captured. Height 3
            // fills ray[0] to ray[2].
            for(int r: ray) {
                if (board[r] != 0) {
                    removeCell(r);
                }
                setCell(r, mover);
                height--;
                if (height == 0) {
                    break;
                }
            }
            // The stack leaves its origin, which ends up empty.
            removeCell(from);
        }
        // winner is the opponent of the player who just moved, set before the player changes.
        if (checkForLoss()) {
            winner = mover ^ 3;
            hash ^= phashes[0];
        }

        // Swapping the old mover's key out and the new mover's key in keeps the hash matched to
        // the side to move.
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    private boolean checkForLoss() {
        // an opponent stone on the mover's home row loses the game
        int COLS = topology.dimensions()[0];
        // Scans the first COLS cell indices for player 1 and the last COLS for player 2, looking
        // for a stone of the other player; mover ^ 3 maps 1 to 2 and 2 to 1.
        for(int i=0; i<COLS; i++) {
            final int cell = mover == 1 ? i : topology.cellCount() - i - 1;
            if (board[cell] == (mover ^ 3)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Expects an occupied cell: it subtracts the score for the cell's current owner and height,
     * then clears both hash keys.
     */
    private void removeCell(int cell) {
        final int who = board[cell];
        final int height = count[cell];
        cumScores[who] -= pieceScore(who, cell, height);
        hash ^= hashes[who][cell];
        board[cell] = 0;
        hash ^= countHashes[height][cell];
        count[cell] = 0;
    }

    @Override
    public final List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new FurlCounter());
        return skins;
    }

    @Override
    public final List<DrawableItem> drawables(final Object context) {
        final List<DrawableItem> drawables = super.drawables(context);

        // add the board in order of elements
        for (int cell : topology.liveCells()) {
            if (board[cell] != 0 || count[cell] != 0) {
                // The skin key pairs owner and height, matching the images FurlCounter draws.
                drawables.add(new DrawableItem(cell, FurlCounter.key(board[cell], count[cell])));
            }
        }

        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }


    @Override
    public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
        Random r = HashGenerator.classRng(this.getClass());
        hashes = HashGenerator.hashArray2D(r, (pieceDim), (boardDim));
        // One key per height and cell, so heights must stay below MAX_COUNT.
        countHashes = HashGenerator.hashArray2D(r, (MAX_COUNT), (boardDim));
        phashes = HashGenerator.hashArray1D(r, (playerDim));
        chashes = HashGenerator.hashArray1D(r, (playerDim + 2));
    }


    @Override
    public void nullMove() {
        defaultNullMove();
    }

    @Override
    public boolean isHeuristic() { return true; }

    @Override
    public int[] calcHeuristics() {
        // Returns the live running-totals array itself, indexed by player, not a copy.
        return cumScores;
    }

    @Override
    public boolean isStable() {
        return true;
    }
}
