/*
 * Plays a placement game on a Cairo board, holding each cell's owner and a bitmask of the board
 * sides the cell lies on, read from the JSON "sides" lists during init. Move generation
 * flood-fills empty cells from the south-side cells to find the empty region that touches all four
 * sides. Moves are offered only inside that region, and after an opening period a move must still
 * leave such a region. When nothing qualifies, a forced pass is offered, and applying it ends the
 * game. Scores count each player's stones next to the region, and the same fill drives the state
 * text and the drawing.
 */
package game.markus_hagenauer.cairo;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;

public class CairoGame extends BaseGame {

    /**
     * ALL_EDGES is 1|2|4|8 = 15, the mask of a region that reaches every side.
     */
    private static final int N = 0, E = 1, S = 2, W = 3, ALL_EDGES = (1<<N)|(1<<E)|(1<<S)|(1<<W);

    /**
     * Owner of each cell, with 0 meaning empty.
     */
    int[] board;
    int[] edges; // Bitmask of adjacent sides
    /**
     * Ids of the cells on each side, filled by populate in init.
     */
    int[] nCells;
    int[] eCells;
    int[] wCells;
    int[] sCells;

    /**
     * Scratch buffer that both flood fills use as a queue. It is allocated on first use at board
     * size and is not copied, so each copy allocates its own.
     */
    int[] stack;

    public CairoGame() {
    }

    @Override
    public CairoGame deepCopy() {
        return new CairoGame(this);
    }

    /**
     * Only board is cloned, because moves write into it; edges and the side lists are written only
     * in init and can be shared.
     */
    public CairoGame(CairoGame that) {
        super(that);
        this.board = that.board.clone();
        this.edges = that.edges; // No need to clone.
        this.nCells = that.nCells;
        this.eCells = that.eCells;
        this.sCells = that.sCells;
        this.wCells = that.wCells;
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);

        // Both arrays are sized from the topology set up by super.init, and edges must exist
        // before populate writes side bits into it.
        board = new int[topology.cellCount()];
        edges = new int[topology.cellCount()];

        Object sides = JSONUtilities.searchValueForKey(json, "sides");
        String[] n = JSONUtilities.findStringArray(sides, "N");
        nCells = new int[n.length];
        populate(n, nCells, N);
        String[] e = JSONUtilities.findStringArray(sides, "E");
        eCells = new int[e.length];
        populate(e, eCells, E);
        String[] s = JSONUtilities.findStringArray(sides, "S");
        sCells = new int[s.length];
        populate(s, sCells, S);
        String[] w = JSONUtilities.findStringArray(sides, "W");
        wCells = new int[w.length];
        populate(w, wCells, W);
    }

    /**
     * Turns each cell name into its id and sets that side's bit. A corner listed under both N and
     * E ends with mask 1|2 = 3.
     */
    private void populate(String[] cellNames, int[] cells, int edge) {
        for (int i = 0; i < cellNames.length; i++) {
            cells[i] = topology.descriptionToCell(cellNames[i]).cellId;
            edges[cells[i]] |= (1<<edge);
        }
    }

    @Override
    public List<ActionInstance> generateActions() {
        // Already generated, so return immediately.
        if (! actions.isEmpty()) return actions;

        // Mark empty cells in the region that touches all four sides.
        boolean[] isRelevant = allConnected2(sCells);

        // Find all cells to which the current player can play.
        for (int cell : topology.liveCells()) {
            if ((board[cell] == 0) && isRelevant[cell]) {
                if (canPlay(cell)) {
                    // The move's hash combines the mover's hash for that cell with phashes[0].
                    long relhash = hashes[mover][cell] ^ phashes[0];
                    actions.add(new Add(relhash, cell));
                }
            }
        }

        // A forced pass is added only when no cell passed both tests.
        if (actions.isEmpty()) {
            actions.add(new ForcedPass(phashes[0]));
        }
        return actions;
    }

    // Early moves are unrestricted; later a move must leave an empty region touching all four sides.
    private boolean canPlay(int cell) {
        // The opening moves skip the connectivity test. With a first dimension of 8 the threshold
        // is 8*3/2-1 = 11, so moves are free while histCount is below 11.
        if (histCount < topology.dimensions()[0] * 3/2 - 1) {
            return true;
        }
        // Add cell.
        board[cell] = mover;
        boolean isConnected = isConnected2(sCells);
        board[cell] = 0;
        return isConnected;
    }

    /**
     * Breadth-first fill over empty cells, with ptr reading and count writing into stack, and each
     * group's side mask accumulated as it spreads. It returns true as soon as the mask reaches
     * ALL_EDGES. visited is shared across start cells, so each region is searched once, and the
     * result is false if no empty start cell leads to all four sides.
     */
    private boolean isConnected2(int[] start) {
        boolean[] visited = new boolean[board.length];
        if (stack == null) {
            stack = new int[board.length];
        }

        // Start with each cell and propagate the edge mask to group members.
        for (int cell : start) {
            if (! visited[cell] && (board[cell] == 0)) {
                int count = 0, edge = edges[cell];
                stack[count++] = cell;
                visited[cell] = true;
                for (int ptr = 0; ptr < count; ++ptr) {
                    for (int ncell : topology.neighbours()[stack[ptr]]) {
                        if (! visited[ncell] && (board[ncell] == 0)) {
                            stack[count++] = ncell;
                            visited[ncell] = true;
                            edge |= edges[ncell];
                            if (edge == ALL_EDGES) return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same fill, but visited is fresh for each start cell. That way the array returned holds only
     * the first region that reaches all four sides, and an empty cell outside it counts as outside
     * the live region.
     */
    private boolean[] allConnected2(int[] start) {
        if (stack == null) {
            stack = new int[board.length];
        }

        // Start with each cell and propagate the edge mask to group members.
        for (int cell : start) {
            if (board[cell] == 0) {
                boolean[] visited = new boolean[board.length];
                int count = 0, edge = edges[cell];
                stack[count++] = cell;
                visited[cell] = true;
                for (int ptr = 0; ptr < count; ++ptr) {
                    for (int ncell : topology.neighbours()[stack[ptr]]) {
                        if (! visited[ncell] && (board[ncell] == 0)) {
                            stack[count++] = ncell;
                            visited[ncell] = true;
                            edge |= edges[ncell];
                        }
                    }
                }
                if (edge == ALL_EDGES) return visited;
            }
        }
        // Reached when no empty south-side cell belongs to a region touching all four sides; every
        // caller depends on such a region existing.
        throw new UnsupportedOperationException("Board in unexpected state!");
    }

    @Override
    public void applyAction(ActionInstance ai) {
        // A pass ends the game. For counts 5 and 3 the winner is player 1, and equal counts set
        // winner to -1.
        if (ai.isPass()) {
            int[] count = countCells();
            if (count[1] > count[2]) {
                winner = 1;
            } else if (count[2] > count[1]) {
                winner = 2;
            } else {
                winner = -1;
            }
        } else { // Add
            board[ai.toCell(this)] = mover;
        }
        // The hash is updated with the action's own hash whether the move was a pass or a
        // placement.
        hash ^= ai.relativeHash(null);
        advancePlayer();
    }

    /**
     * Counts each player's stones that have at least one neighbour in the live region; index 0
     * stays unused.
     */
    private int[] countCells() {
        int[] counts = new int[numPlayers+1];
        boolean[] visited = allConnected2(sCells);
        for (int cell : topology.liveCells()) {
            if (board[cell] != 0) {
                boolean isAdjacent = false;
                for (int ncell : topology.neighbours()[cell]) {
                    isAdjacent |= visited[ncell];
                }
                if (isAdjacent) ++counts[board[cell]];
            }
        }
        return counts;
    }


    @Override
    public String getPlayerName(int playerId) {
        // Any id other than 1 is named Black.
        return (playerId == 1) ? "Red" : "Black";
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new DiscSkin());
        return skins;
    }

    @Override
    public String stateDescription() {
        int[] count = countCells();
        if (winner != 0) {
            return super.stateDescription() +
                    "\n" + getPlayerName(1) + ": " + count[1] +
                    ", " + getPlayerName(2) + ": " + count[2];
        }
        // While the game is running the counts are provisional, hence the "Est." prefix.
        return super.stateDescription() + "\nEst. " +
                getPlayerName(1) + ": " + count[1] +
                ", " + getPlayerName(2) + ": " + count[2];
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        boolean[] visited = allConnected2(sCells);
        // During play, stones use their plain key and empty cells outside the live region get the
        // "Dead" marker. After the game ends, stones with no neighbour in the region get the "x"
        // key suffix.
        if (winner == 0) {
            for (int cell = 0; cell < board.length; cell++) {
                if (board[cell] != 0) {
                    drawables.add(new DrawableItem(cell, DiscSkin.key(board[cell])));
                } else {
                    if (! visited[cell]) {
                        drawables.add(new DrawableItem(cell, "Dead"));
                    }
                }
            }
        } else {
            for (int cell = 0; cell < board.length; cell++) {
                if (board[cell] != 0) {
                    String mod = "x";
                    for (int ncell : topology.neighbours()[cell]) {
                        // One neighbour inside the region is enough to clear the mark.
                        if (visited[ncell]) mod = "";
                    }
                    drawables.add(new DrawableItem(cell, DiscSkin.key(board[cell]) + mod));
                } else {
                    if (! visited[cell]) {
                        drawables.add(new DrawableItem(cell, "Dead"));
                    }
                }
            }
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }

    /**
     * Passes the turn without a move, folding phashes[0] into the hash as a forced pass would. It
     * also clears the cached actions and their hashes so generateActions rebuilds them.
     */
    @Override
    public void nullMove() {
        advancePlayer();
        // Need to force forced pass into hash.
        hash ^= phashes[0];
        histCount++;
        actions.clear();
        actionHashes = null;
    }
}
