/*
 * Runs a two-player connection game with stacked discs. White (1) links the W region to the E
 * region, and black (2) links the S region to the N region. board holds each cell's owner and
 * cellHeight holds its stack size. A move either places a disc on an empty cell or moves from one
 * of the mover's stacks onto an orthogonally adjacent enemy stack of equal height. That move hands
 * the source cell to the opponent and raises the target stack by one. After each move checkForWin
 * searches depth-first over orthogonal steps and over the diagonal steps that connected() allows,
 * and drawables reuses that search to draw a minimal winning chain.
 */
package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import world.piece.skin.DiscSkin;

public class Escabel extends BaseGame {
    // Direction indexes into the adjacency table
    protected static final int NW = 0;
    static final int N = 1;
    static final int NE = 2;
    static final int E = 3;
    protected static final int SE = 4;
    protected static final int S = 5;
    protected static final int SW = 6;
    protected static final int W = 7;
    /**
     * Used both for move generation and for the orthogonal step of the win search.
     */
    protected static final int[] ORTH_DIRNS = new int[]{N, E, S, W};
    // diagonals NW,NE,SE,SW and the two orthogonal cells that cross-cut them
    protected static final int CROSSCUTS[][] = new int[][]{{NW, N, W}, {NE, N, E}, {SE, S, E}, {SW, S, W}};
    /**
     * Row stride in hashes: the key row is owner * MAX_HEIGHT + height, so owner 2 at height 3
     * uses row 103.
     */
    private static final int MAX_HEIGHT = 50;
    /**
     * Indexed [player][cell] and true for that player's goal-region cells; row 0 is unused, and
     * copies share this array.
     */
    protected boolean[][] endPositions;
    /**
     * Cell ids of each player's starting region, used to seed the win search; copies share these
     * arrays by reference.
     */
    protected int[][] startPositions;
    /**
     * Scratch stack for checkForWin; a cell-count size suffices because each cell is marked
     * connected before it is pushed, so it is pushed at most once.
     */
    protected int[] stack;
    //region Member Variables
    protected int board[];
    /**
     * Zero exactly on empty cells: add raises it to at least 1, and flip only keeps or raises an
     * occupied cell's height.
     */
    protected int cellHeight[];
    //endregion

    //region Construction and Initialization
    public Escabel(Escabel target) {
        super(target);
        // Board and heights are copied so moves on the copy leave this game untouched; the region
        // tables are shared because nothing writes them after init; each copy gets its own search
        // stack.
        board = Arrays.copyOf(target.board, target.board.length);
        cellHeight = Arrays.copyOf(target.cellHeight, target.cellHeight.length);
        endPositions = target.endPositions;
        startPositions = target.startPositions;
        stack = new int[target.stack.length];
    }

    public Escabel() {
    }

    @Override
    public Escabel deepCopy() {
        return new Escabel(this);
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);

        // Set up Board state
        int numCells = topology.cellCount();
        board = new int[numCells];
        cellHeight = new int[numCells];
        // Player 2 is set as the first mover here.
        mover = 2;

        // One row per player id (1..numPlayers); cells are flagged below from the named regions.
        endPositions = new boolean[numPlayers + 1][numCells + 1];
        startPositions = new int[numPlayers + 1][];
        stack = new int[numCells];

        //White connects West to East
        startPositions[1] = topology.findRegion("W").cellIds;
        for (int cell : topology.findRegion("E").cellIds) {
            endPositions[1][cell] = true;
        }
        System.out.println("White connects " + Arrays.toString(topology.findRegion("W").cellIds) + " to " + Arrays.toString(topology.findRegion("E").cellIds));
        //Black connects South to North
        startPositions[2] = topology.findRegion("S").cellIds;
        for (int cell : topology.findRegion("N").cellIds) {
            endPositions[2][cell] = true;
        }
        System.out.println("Black connects " + Arrays.toString(topology.findRegion("S").cellIds) + " to " + Arrays.toString(topology.findRegion("N").cellIds));

        // Set up initial board position
        String setup = JSONUtilities.findString(json, "setup","none");
        switch (setup) {
            case "Pattern 1":
                for (int cell : topology.liveCells()) {
                    final int[] pos = topology.getCell(cell).gridPos;
                    // Fills a checkerboard: a cell goes to player 1 when its two grid coordinates
                    // share parity, so (0,0) and (1,1) are white and (0,1) is black; add gives
                    // each cell height 1 and updates the hash.
                    add( (pos[0] & 1) == (pos[1] & 1) ? 1 : 2, cell);
                }
                break;
            case "Pattern 2":
                for (int cell : topology.liveCells()) {
                    final int[] pos = topology.getCell(cell).gridPos;
                    add( (pos[0] & 1) == (pos[1] & 1) ? 2 : 1, cell);
                }
                break;
            case "none":
                break;
        }

    }

    @Override
    public void initHashes() {
        // These sizes reach the override at the end of the class, which scales the piece dimension
        // by MAX_HEIGHT, so two players give 5 * 50 = 250 rows.
        initHashes(
                // HACK: numPlayers*2+1 is number of pieces
                (numPlayers * 2) + 1, topology.cellCount(), (numPlayers * 2) + 1);
    }
    //endregion

    //region Move Generation and Application
    @Override
    public List<ActionInstance> generateActions() {
        // actions doubles as a cache: a non-empty list is returned unchanged rather than
        // regenerated.
        if (actions.size() > 0) {
            return actions;
        }
        // Add Actions
        for (int cell = 0; cell < board.length; cell++) {
            if (board[cell] == 0) {
                actions.add(new Add(cell));
            } else if (getOwner(cell) == mover) {
                // Translate/Flip Actions
                for (int d : ORTH_DIRNS) {
                    int ncell = topology.adjacencies()[cell][d];
                    // The mover's stack has height of at least 1, so an equal-height neighbour is
                    // never empty, and with owner != mover it must be an enemy stack; an index of
                    // -1 means off-board.
                    if (ncell >= 0 && cellHeight[cell] == cellHeight[ncell] && getOwner(ncell) != mover) {
                        // Possible Flip
                        actions.add(new Translate(cell, ncell));
                    }
                }
            }
        }
        return actions;
    }

    private int getOwner(int cell) {
        return board[cell];
    }

    //region Heavy Lifting
    private void add(int who, int to) {
        // XORs out the key for the old (owner, height), changes the cell, then XORs in the new
        // key; on an empty cell the old key is row 0, and adding to make a black height-1 stack
        // XORs in row 51.
        hash ^= hashes[(board[to] * MAX_HEIGHT) + cellHeight[to]][to];
        board[to] = who;
        cellHeight[to]++;
        hash ^= hashes[(board[to] * MAX_HEIGHT) + cellHeight[to]][to];
    }

    /**
     * Same hash discipline as add, but sets owner and height to arbitrary values, as needed when a
     * move hands the source cell over.
     */
    private void flip(int who, int cell, int newHt) {
        hash ^= hashes[(board[cell] * MAX_HEIGHT) + cellHeight[cell]][cell];
        board[cell] = who;
        cellHeight[cell] = newHt;
        hash ^= hashes[(board[cell] * MAX_HEIGHT) + cellHeight[cell]][cell];
    }
    //endregion

    @Override
    public void applyAction(ActionInstance ai) {
        if (!ai.isPass()) {
            // A pass changes no cells but still switches the side to move.
            if (ai.idx() == Add.IDX) {
                // Add
                add(mover, ai.toCell(this));
            } else {
                int from = ai.fromCell(this);
                // The source keeps its height but passes to the opponent, and the target goes to
                // the mover one disc taller: white height 2 moving onto black height 2 leaves
                // black height 2 behind and white height 3 on the target.
                flip(mover ^ 3, from, cellHeight[from]);

                int to = ai.toCell(this);
                flip(mover, to, cellHeight[to] + 1);
            }
        }
        // The side-to-move key is swapped so that positions differing only in the player to move
        // hash differently.
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];

        // Check for win, minimum 2*edgelength-1 moves
        if (histCount >= 2 * topology.dimensions()[0] - 1) {
            if (checkForWin(mover) != null) {
                winner = mover;
            }
        }
    }
    //endregion

    //region Rule Checking
    protected boolean[] checkForWin(int player) {
        // Marks visited cells; the array is returned as evidence of the chain, or null is returned
        // when no goal cell is reached.
        boolean[] connected = new boolean[board.length];

        // Use stack based recursion
        int ptr = 0;

        // Seeds are the player's stones in the start region; if there are none the loop never runs
        // and the result is null.
        for (int cell : startPositions[player]) {
            if (board[cell] == player) {
                connected[cell] = true;
                stack[ptr++] = cell;
            }
        }

        while (ptr > 0) {
            // Does it connect startPositions to endPositions
            int cell = stack[--ptr];

            // Adjacency
            int[] adj = topology.adjacencies()[cell];
            for (int d : ORTH_DIRNS) {
                int ncell = adj[d];
                if (ncell >= 0 && board[ncell] == player && !connected[ncell]) {
                    connected[ncell] = true;
                    stack[ptr++] = ncell;
                    // The search returns on the first goal cell pushed, so connected holds only
                    // the cells visited so far, not the whole group.
                    if (endPositions[player][ncell]) {
                        return connected;
                    }
                }
            }

            // Cross-cuts
            for (int[] d : CROSSCUTS) {
                // d[0] is the diagonal neighbour; d[1] and d[2] are the two orthogonal cells the
                // diagonal crosses.
                int ncell = topology.adjacencies()[cell][d[0]];

                if (ncell >= 0 && board[ncell] == player && !connected[ncell] && connected(player, cell, ncell, d)) {
                    // Player has connected cell diagonally
                    connected[ncell] = true;
                    stack[ptr++] = ncell;
                    if (endPositions[player][ncell]) {
                        return connected;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public boolean isTerminal() {
        if (super.isTerminal())
            return true; // checks for wins etc
        // When numActions() reports zero, the player who moved last (mover ^ 3) is made the
        // winner.
        if (numActions() == 0) {
            // The last player to move wins.
            winner = mover ^ 3;
            return true;
        }
        return false;
    }

    /**
     * A diagonal link is refused only when both crossing cells are enemy stacks that out-stack the
     * friendly pair. Friendly heights 1 and 3 against enemy heights 1 and 2 tie on the minimum and
     * win on the maximum, so the link holds. Friendly 1 and 2 against enemy 1 and 2 is refused.
     */
    protected boolean connected(int player, int cell, int xpos, int[] cut) {
        int lpos = topology.adjacencies()[cell][cut[1]];
        int rpos = topology.adjacencies()[cell][cut[2]];

        // If either crossing cell is empty or friendly, the diagonal always counts.
        if (board[lpos] == (player ^ 3) && board[rpos] == (player ^ 3)) {
            int minFriend = Math.min(cellHeight[cell], cellHeight[xpos]);
            int maxFriend = Math.max(cellHeight[cell], cellHeight[xpos]);

            int minEnemy = Math.min(cellHeight[lpos], cellHeight[rpos]);
            int maxEnemy = Math.max(cellHeight[lpos], cellHeight[rpos]);

            return (minFriend > minEnemy || (minFriend == minEnemy && maxFriend > maxEnemy));
        }
        return true;
    }
    //endregion

    //region Display and Render
    //region Logging and Display
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        Drawer drawer = (Drawer) resolver;

        // Drawn this way only when the game is over and the winner actually has a chain; the
        // searches run on copies.
        if (isTerminal() && new Escabel(this).checkForWin(winner) != null) {
            // Draws filled stones etc
            Escabel test = new Escabel(this);
            // winner comes from isTerminal. This branch is taken only when checkForWin finds a
            // path for winner.
            boolean[] connected = test.checkForWin(winner);

            // Repeat until fixpoint reached
            for (boolean changes = true; changes; ) {
                changes = false;
                for (int cell = 0; cell < board.length; cell++) {
                    // Only points which are currently part of the connection
                    if (connected[cell]) {
                        // Try and make the connection not exist
                        test.board[cell] = 0;

                        if (test.checkForWin(winner) != null) {
                            // We've created some new redundancy
                            connected[cell] = false;
                            changes = true; // Might be more redundancy to fix
                        } else {
                            // Still needed so put it back
                            test.board[cell] = winner;
                        }
                    }
                }
                if (changes) {
                    connected = test.checkForWin(winner);
                }
            }

            // Draw
            for (int cell = 0; cell < cellHeight.length; cell++) {
                if (connected[cell]) {
                    results.add(new DrawableItem(cell, DiscSkin.key(board[cell])));
                    if (cellHeight[cell] > 1) {
                        drawText(results, drawer, Integer.toString(cellHeight[cell]), cell, Colours.GOLD.getColour());
                    }
                } else if (cellHeight[cell] != 0) {
                    results.add(new DrawableItem(cell, DiscSkin.key(board[cell]) + "x"));
                    if (cellHeight[cell] > 1) {
                        drawText(results, drawer, Integer.toString(cellHeight[cell]), cell, Colours.GOLD.getColour());
                    }
                }
            }
        } else {
            // Add pieces
            for (int cell = 0; cell < cellHeight.length; cell++) {
                if (cellHeight[cell] != 0) {
                    results.add(new DrawableItem(cell, DiscSkin.key(board[cell])));
                    if (cellHeight[cell] > 1) {
                        drawText(results, drawer, Integer.toString(cellHeight[cell]), cell, Colours.GOLD.getColour());
                    }
                }
            }
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }
    //endregion

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new DiscSkin());
        return skins;
    }
    //endregion
    //endregion

    //region ZobristHashing
    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        // The piece dimension is multiplied by MAX_HEIGHT so each (owner, height) pair gets its
        // own row; chashes gets two more entries than phashes.
        Random r = HashGenerator.classRng(this.getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim * MAX_HEIGHT/*required for stacks*/, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }
    //endregion

    @Override
    public void nullMove() {defaultNullMove();}

}
