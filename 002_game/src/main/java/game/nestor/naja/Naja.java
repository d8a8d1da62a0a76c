/*
 * Runs a game in which players lay four-edge naja paths along the grid lines between board cells,
 * and each path claims the cell walls beside it. init sizes the cell board, scatters bonfires away
 * from the border and centre, pre-marks the edges that lead off the board at border vertices, and
 * precomputes cell neighbours. generateActions offers every shape and vertex pair whose four edges
 * are free, or a forced pass when none fits. applyAction marks each used edge at both ends and
 * records wall owners. On a pass it flood-fills wall-bounded regions to score players 1 and 2 and
 * set the winner. drawables renders bonfires, najas, scores, the shape palette, and, once a winner
 * is set, owned regions.
 */
package game.nestor.naja;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.StrictController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

public final class Naja extends BaseGame {

    /**
     * The eight naja shapes, each given as the sequence of edge directions
     * (0-3) walked from its starting vertex.
     */
    private static final int[][] NAJA_DIRECTIONS = {
        {0, 1, 2, 1},
        {1, 2, 3, 2},
        {2, 3, 0, 3},
        {3, 0, 1, 0},
        {2, 1, 0, 1},
        {3, 2, 1, 2},
        {0, 3, 2, 3},
        {1, 0, 3, 0},
    };

    /**
     * Bonfire bit in the board map.
     */
    private static final int F_BONFIRE = 1 << 28;

    /**
     * The opposite of each direction.
     */
    private static final int OPP[] = {2, 3, 0, 1};

    /**
     * Each side's owner gets 3 bits, so the four sides use bits 0 to 11, well below the bonfire
     * bit at 28. Owner values from 1 to 7 fit.
     */
    private static final int OWNER_BITS = 3;

    private static final int OWNER_MASK = (1 << OWNER_BITS) - 1;

    /**
     * Owner 0 marks an unclaimed wall. scoreRegion also uses slot 0 of its scores array for
     * regions open to the board edge.
     */
    private static final int UNOWNED = 0;

    /**
     * Per vertex, bit d is set when the edge in direction d is already used
     * by a naja or leads off the board.
     */
    int[] corners;

    /**
     * Per cell, the owner of the wall on each side packed in OWNER_BITS-wide
     * fields, plus the bonfire bit.
     */
    int[] board;

    /**
     * The vertex each naja was played on, in order of play.
     */
    int[] najaCorner;

    /**
     * The shape of each naja played, in order of play.
     */
    int[] najaIndex;

    /**
     * The count of najas played. Only entries of najaCorner and najaIndex below this index are
     * valid.
     */
    int najaCount;

    /**
     * Computation reused as cell neighbourhood is constant. -1 indicates a
     * neighbouring cell that would lie off the board.
     */
    int[][] boardAdjacencies;

    /**
     * Creates an empty game.
     *
     */
    public Naja() {
    }

    @Override
    public final Naja deepCopy() {
        return new Naja(this);
    }

    /**
     * Create a deep copy.
     *
     * @param that the game to copy.
     */
    public Naja(Naja that) {
        super(that);
        this.corners = that.corners.clone();
        this.board = that.board.clone();
        this.najaCorner = that.najaCorner.clone();
        this.najaIndex = that.najaIndex.clone();
        this.najaCount = that.najaCount;
        // Adjacencies never change after init, so the copy shares this array instead of cloning
        // it.
        this.boardAdjacencies = that.boardAdjacencies;
    }

    @Override
    public final void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        // Topology dimensions count vertices, so there is one fewer cell each way. A 10x10 vertex
        // grid gives 9x9 = 81 cells.
        int cols = topology.dimensions()[0] - 1;
        int rows = topology.dimensions()[1] - 1;
        board = new int[cols * rows];
        // This is the total grid edges divided by four edges per naja, plus one. For 9x9 cells:
        // 9*10 + 9*10 = 180, 180/4 = 45, plus 1 = 46.
        int maxNaja = (rows * (cols + 1) + cols * (rows + 1)) / 4 + 1;
        najaCorner = new int[maxNaja];
        najaIndex = new int[maxNaja];

        najaCount = 0;

        // Cell index board.length / 2 never gets a bonfire. For 81 cells this is cell 40.
        int centre = board.length / 2;

        // The random order of cells comes from a Random seeded with the game seed.
        int[] scramble = FastMaths.randomPermutation(new Random(seed), board.length);
        // The bonfire count is read from the "bonfires" entry, defaulting to 5. A value of zero or
        // less places none, because the check comes before the first placement.
        int fires = JSONUtilities.findInt(json, "bonfires", 5);
        int r, c;
        for (int cell : scramble) {
            r = cell / cols;
            c = cell % cols;
            // Border cells and the centre are skipped. If too few interior cells exist, fewer
            // bonfires than requested are placed.
            if (cell == centre || r == 0 || c == 0 || r == rows - 1 || c == cols - 1) {
                continue;
            }
            if (fires <= 0) {
                break;
            }
            // Plain assignment is enough because the board is still empty, so the cell holds only
            // the bonfire bit.
            board[cell] = F_BONFIRE;
            if (--fires == 0) {
                break;
            }
        }

        this.corners = new int[topology.cellCount()];

        // Edges leaving the board are marked as already used, so itFits rejects any shape that
        // would step off. Direction 0 is blocked on the top vertex row (row rows), 2 on row 0, 1
        // on column cols and 3 on column 0. Corner vertices get two bits.
        for (int col = 0; col <= cols; col++) {
            corners[topology.calcCellId(col, rows)] |= 1;
            corners[topology.calcCellId(col, 0)] |= 1 << 2;
        }
        for (int row = 0; row <= rows; row++) {
            corners[topology.calcCellId(cols, row)] |= 1 << 1;
            corners[topology.calcCellId(0, row)] |= 1 << 3;
        }

        // Neighbour order follows the direction numbering: 0 is row+1, 1 is col+1, 2 is row-1 and
        // 3 is col-1. On a 9-column board, cell 10 has {19, 11, 1, 9}.
        boardAdjacencies = new int[board.length][];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int cell = col + row * cols;
                boardAdjacencies[cell] = new int[]{
                    row + 1 < rows ? cell + cols : -1,
                    col + 1 < cols ? cell + 1 : -1,
                    row - 1 >= 0 ? cell - cols : -1,
                    col - 1 >= 0 ? cell - 1 : -1
                };
            }
        }
    }

    @Override
    public final List<ActionInstance> generateActions() {
        // A non-empty list is reused as already generated for this position. nullMove clears it.
        if (!actions.isEmpty()) {
            return actions;
        }
        // Every vertex is tried with all eight shapes, so there can be up to cellCount * 8 moves.
        for (int vertex = 0; vertex < topology.cellCount(); vertex++) {
            for (int nidx = 0; nidx < NAJA_DIRECTIONS.length; nidx++) {
                if (itFits(vertex, nidx)) {
                    actions.add(new AddNaja(vertex, nidx));
                }
            }
        }
        // When no shape fits anywhere, the only move is a forced pass, and applyAction turns a
        // pass into scoring.
        if (actions.isEmpty()) {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    /**
     * Walks the shape's four steps from the vertex and fails at the first edge already used or
     * leading off the board. Border edges are pre-marked, so the walk never follows an adjacency
     * off the grid. Only the outgoing bit needs testing because applyAction marks both ends of
     * every edge.
     */
    private final boolean itFits(int vertex, int nidx) {
        int cell = vertex;
        for (int d : NAJA_DIRECTIONS[nidx]) {
            if ((corners[cell] & (1 << d)) != 0) {
                return false;
            }
            cell = topology.adjacencies()[cell][d];
        }
        return true;
    }

    @Override
    public final void applyAction(ActionInstance ai) {
        int vertex, index;

        // A pass computes the winner from the current walls, then toggles the player hash and
        // hands over the turn like any move.
        if (ai.isPass()) {
            calcWinner();
            hash ^= phashes[0];
            advancePlayer();
            return;
        }

        vertex = ai.toCell(this);
        // The cast assumes every non-pass action reaching here is an AddNaja.
        index = ((AddNaja) ai).najaIdx;

        najaCorner[najaCount] = vertex;
        najaIndex[najaCount] = index;
        najaCount++;

        // Player 1's shapes use hash rows 0 to 7 and any other mover uses rows 8 to 15. So the
        // same shape at the same vertex hashes differently per player; for example, player 2
        // playing shape 3 toggles hashes[11][vertex].
        hash ^= hashes[mover == 1 ? index : index + NAJA_DIRECTIONS.length][vertex];

        // The outgoing direction is marked at the start vertex and the opposite direction at the
        // end vertex, so walks from either end treat the edge as used.
        int cell = vertex;
        for (int d : NAJA_DIRECTIONS[index]) {
            corners[cell] |= (1 << d);
            cell = topology.adjacencies()[cell][d];
            corners[cell] |= (1 << OPP[d]);
        }

        // In the second walk, each edge is a wall between the two cells on either side of it, and
        // both cells get the mover as owner of the side facing that edge. For example, direction 0
        // from vertex (3,2) sets side 1 of cell (2,2) and side 3 of cell (3,2). Off-board cells
        // are skipped by markOwner.
        cell = vertex;
        for (int d : NAJA_DIRECTIONS[index]) {
            int[] coords = topology.getCell(cell).gridPos;
            switch (d) {
                case 0:
                    markOwner(coords[0] - 1, coords[1], 1);
                    markOwner(coords[0], coords[1], 3);
                    break;
                case 1:
                    markOwner(coords[0], coords[1] - 1, 0);
                    markOwner(coords[0], coords[1], 2);
                    break;
                case 2:
                    markOwner(coords[0] - 1, coords[1] - 1, 1);
                    markOwner(coords[0], coords[1] - 1, 3);
                    break;
                case 3:
                    markOwner(coords[0] - 1, coords[1] - 1, 0);
                    markOwner(coords[0] - 1, coords[1], 2);
                    break;
            }
            cell = topology.adjacencies()[cell][d];
        }

        hash ^= phashes[0];
        advancePlayer();
    }

    /**
     * Cell coordinates outside the cell grid, as for edges on the border, are ignored. An edge is
     * laid only once because itFits rejects used edges, so the OR writes into an empty field. For
     * example, mover 2 on side 3 adds 2 << 9 = 1024.
     */
    private final void markOwner(int col, int row, int dirn) {
        final int cols = topology.dimensions()[0] - 1;
        final int rows = topology.dimensions()[1] - 1;
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return;
        }
        int cell = col + row * cols;
        board[cell] |= mover << dirn * OWNER_BITS;
    }

    /**
     * Only players 1 and 2 are compared. Any tie, including 0 to 0, sets winner to -1.
     */
    private final void calcWinner() {
        final int[] scores = calcScores();
        if (scores[1] > scores[2]) {
            winner = 1;
        } else if (scores[2] > scores[1]) {
            winner = 2;
        } else {
            winner = -1;
        }
    }

    /**
     * Each unvisited cell starts one flood fill, so every region is scored once. Only slots 0 to
     * numPlayers of the result are filled, and slot 0 collects regions open to the edge.
     */
    private final int[] calcScores() {
        boolean[] visited = new boolean[board.length];
        int[] scores = new int[board.length];
        for (int cell = 0; cell < board.length; cell++) {
            if (!visited[cell]) {
                scoreRegion(visited, scores, cell);
            }
        }
        return scores;
    }

    /**
     * Flood-fills the cells reachable through unclaimed walls, counting plain cells and bonfires.
     * For each player it tallies the owned wall sides seen from inside the region. It returns the
     * player credited with the score, or UNOWNED for open or tied regions.
     */
    private final int scoreRegion(boolean[] visited,
            int[] scores, int cell) {
        // A cell is pushed only when it is first marked visited, so the stack never holds more
        // than board.length entries.
        int[] stack = new int[board.length];
        int[] influence = new int[numPlayers + 1];
        int test, ncell;
        int top = 0;
        stack[top++] = cell;
        visited[cell] = true;

        int bonfires = 0, score = 0;
        boolean unbounded = false;

        for (int ptr = 0; ptr < top; ptr++) {
            test = stack[ptr];
            if ((board[test] & F_BONFIRE) == 0) {
                score++;
            } else {
                bonfires++;
            }

            for (int d = 0; d < 4; d++) {
                // The owner of side d sits in bits d*3 to d*3+2, because the shift binds before
                // the mask. The bonfire bit lies above all four fields.
                switch (board[test] >> d * OWNER_BITS & OWNER_MASK) {
                    case UNOWNED:
                        ncell = boardAdjacencies[test][d];
                        // A -1 neighbour means an open side faces off the board, so the region
                        // leaks out and is not credited to a player.
                        if (ncell == -1) {
                            unbounded = true;
                        } else if (!visited[ncell]) {
                            stack[top++] = ncell;
                            visited[ncell] = true;
                        }
                        break;
                    default:
                        influence[board[test] >> d * OWNER_BITS & OWNER_MASK]++;
                        break;
                }
            }
        }

        // Any bonfire replaces the whole count with a penalty. A region of 6 cells with 2 bonfires
        // scores -6, not 4.
        if (bonfires > 0) {
            score = -3 * bonfires;
        }

        // An open region adds to slot 0 and is reported as unowned, whatever walls border it.
        if (unbounded) {
            scores[UNOWNED] += score;
            return UNOWNED;
        }

        int max = 0;
        for (int value : influence) {
            max = Math.max(max, value);
        }

        int owner = 0, count = 0;
        // If several players share the top count, the region scores for no one. For example,
        // influences {0, 3, 3} give count 2.
        for (int idx = 1; idx < influence.length; idx++) {
            if (influence[idx] == max) {
                count++;
                owner = idx;
            }
        }

        if (count > 1) {
            return UNOWNED;
        }
        scores[owner] += score;
        return owner;
    }

    /**
     * Get the scores for each cell. Scores are packed into the top 29 bits,
     * owners in the bottom three.
     *
     * @return the packed score and owner of the region each cell belongs to
     */
    private final int[] mapScores() {
        int[] map = new int[board.length];
        boolean[] visited = new boolean[board.length];
        for (int cell = 0; cell < board.length; cell++) {
            if (!visited[cell]) {
                // A fresh scores array and a copy of visited taken before the fill isolate exactly
                // the cells this fill adds, and each of them gets the packed value. For example,
                // owner 2 with score 5 packs to 5 << 3 | 2 = 42. Tied regions pack to 0.
                int[] scores = new int[board.length];
                boolean[] save = visited.clone();
                int owner = scoreRegion(visited, scores, cell);
                for (int test = 0; test < board.length; test++) {
                    if (visited[test] && !save[test]) {
                        map[test] = scores[owner] << OWNER_BITS | owner;
                    }
                }
            }
        }
        return map;
    }

    @Override
    public final List<Skin> skins() {
        // The keys used in drawables (FireSkin.key, NajaSkin.key and DiscSkin.key) come from these
        // skins registering their images.
        List<Skin> skins = super.skins();
        skins.add(new FireSkin());
        skins.add(new NajaSkin());
        skins.add(new DiscSkin());
        return skins;
    }

    @Override
    public final Controller getController(int width, int height) {
        return new StrictController(this, width, height);
    }

    @Override
    public final List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);

        int cols = topology.dimensions()[0] - 1;

        int row, col;

        // A bonfire at cell (col, row) is drawn at the vertex with the same column and row, and
        // the skin's image offset places it.
        for (int cell = 0; cell < board.length; cell++) {
            row = cell / cols;
            col = cell % cols;
            if ((board[cell] & F_BONFIRE) != 0) {
                drawables.add(new DrawableItem(
                        topology.calcCellId(col, row),
                        FireSkin.key()));
            }
        }

        for (int nidx = 0; nidx < najaCount; nidx++) {
            // Najas are coloured by play order, 1 + index % numPlayers. With two players, najas 0,
            // 2, 4 belong to player 1.
            int who = 1 + nidx % numPlayers;
            drawables.add(new DrawableItem(
                    najaCorner[nidx],
                    NajaSkin.key(who, najaIndex[nidx], false)));
        }

        int[] scores = calcScores();
        int cell;
        for (int who = 1; who <= numPlayers; who++) {
            // Score labels use drawing positions past the vertex count, chosen per player count
            // from SCORE_POS.
            cell = topology.cellCount() + 0;
            cell += NajaConstants.SCORE_POS[numPlayers][who - 1];

            // The resolver must be a Drawer, since drawScore caches the score images in it.
            drawScore(drawables, (Drawer) resolver, cell,
                    String.format("%2d", scores[who]), who);

        }

        // While no winner is set, the eight shapes are shown in the current mover's colour at
        // their palette positions.
        if (winner == 0) {
            for (int idx = 0; idx < NAJA_DIRECTIONS.length; idx++) {
                cell = getCellForNajaIndex(idx);
                drawables.add(new DrawableItem(
                        cell,
                        NajaSkin.key(mover, idx, true)));
            }
        }

        // Once winner is non-zero, which includes -1 for a tie, discs mark cells of regions with a
        // player owner and a positive score. Open, tied and bonfire regions get none.
        if (this.winner != UNOWNED) {
            int[] map = mapScores();
            int score, owner;
            for (cell = 0; cell < board.length; cell++) {
                owner = map[cell] & OWNER_MASK;
                score = map[cell] >> OWNER_BITS;
                row = cell / cols;
                col = cell % cols;
                if (owner <= 0 || score <= 0) {
                    continue;
                }
                drawables.add(new DrawableItem(
                        topology.calcCellId(col, row),
                        DiscSkin.key(owner)));
            }
            return drawables;
        }

        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Slot 0 counts bonfires, and player slots count najas by play order. With 2 players and 5
        // najas, player 1 has 3 and player 2 has 2.
        int[] count = new int[numPlayers + 1];
        for (int cell = 0; cell < board.length; cell++) {
            if ((board[cell] & F_BONFIRE) != 0) {
                count[0]++;
            }
        }
        for (int nidx = 0; nidx < najaCount; nidx++) {
            int who = 1 + nidx % numPlayers;
            count[who]++;
        }
        return count;
    }

    /**
     * Shapes map to fixed drawing positions beyond the topology's cells, offset from cellCount +
     * 5. For example, shape 2 maps to cellCount + 16.
     */
    final int getCellForNajaIndex(int idx) {
        final int cellBase = topology.cellCount() + 5;
        final int cells[] = {
            cellBase + 1, cellBase + 4, cellBase + 11, cellBase + 12,
            cellBase + 6, cellBase + 19, cellBase + 16, cellBase + 7
        };
        return cells[idx];
    }

    private static final void drawScore(List<DrawableItem> result,
            Drawer drawer, int cell, String display, int owner) {
        // Images are cached under keys like "1/ 7" (owner, slash, padded score), so each distinct
        // score string per player is rendered once, one cell wide per character.
        String key = owner + "/" + display;
        Color col = NajaConstants.COLOURS[owner];
        if (!drawer.containsKey(key)) {
            BufferedImage bi
                    = FontUtilities.createTextImage(display, 1.0, col,
                            display.length() * drawer.cellSize(),
                            drawer.cellSize());
            drawer.add(key,
                    new ImageSet(0, -bi.getHeight(), 16, bi));
        }
        result.add(new DrawableItem(cell, key));
    }

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        // hashes gets 16 rows, one per shape for each side of the mover test in applyAction, each
        // boardDim wide.
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, NAJA_DIRECTIONS.length * 2, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    /**
     * Passes the turn without placing a naja or scoring, toggling the same player hash as a move.
     * It drops cached actions so generateActions rebuilds them for the next mover.
     */
    @Override
    public void nullMove() {
        hash ^= phashes[0];
        advancePlayer();
        histCount++;
        actions.clear();
        actionHashes = null;
    }

}
