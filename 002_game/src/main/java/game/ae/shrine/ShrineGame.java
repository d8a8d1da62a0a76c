/*
 * Runs a stone-placing game on a Cairo pentagon topology where each turn's stone colour cycles
 * red, white, blue by move count, and each cell carries a fixed colour read from the JSON. init
 * builds the per-cell colours, the list of edge cells and a connection table of adjacencies plus
 * two diagonals. applyAction places a stone and joins it into a connected group of stones of any
 * colour, then tests that group. A group of at least 11 stones wins for the player who placed it
 * when the cells it seals off from the board edge cover all three cell colours. drawables reruns
 * the same test after a win to highlight the enclosing stones.
 */
package game.ae.shrine;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.domain.GenericFactory;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.topology.Cairo;

public class ShrineGame extends BaseGame {
    public static final int CELL_TYPE_WHITE = 1;
    public static final int CELL_TYPE_BLUE = 2;
    public static final int CELL_TYPE_RED = 3;
    /**
     * Groups smaller than this leave checkWinner before any flood fill.
     */
    private static final int MIN_CELLS_FOR_SHRINE = 11;
    /**
     * Fixed cell colours indexed by cell id: 1 white, 2 blue, 3 red, 0 when no list names the
     * cell; ShrineBoard reads the same array.
     */
    public int[] cellTypes;
    /**
     * Stone colour placed on each cell, 0 while empty.
     */
    private int[] board;
    /**
     * Live cells with fewer than five neighbours, used as flood-fill seeds.
     */
    private int[] edgeCells;
    /**
     * Group id per occupied cell; ids start at 2 because getNextId increments before returning, so
     * 0 means no group.
     */
    private int[] cellGroups;
    /**
     * Stone count per group id; an id merged into another drops to 0.
     */
    private int[] groupCounts;
    private int nextId;
    /**
     * Per-cell neighbour list for the enclosure test: adjacencies plus two diagonal cells, with
     * missing neighbours removed.
     */
    private int[][] allConnections;

    public ShrineGame() {
    }

    @Override
    public ShrineGame deepCopy() {
        return new ShrineGame(this);
    }

    /**
     * Per-move arrays are cloned; cellTypes, edgeCells and allConnections are shared because
     * nothing after init writes them.
     */
    public ShrineGame(ShrineGame that) {
        super(that);
        this.cellTypes = that.cellTypes;
        this.board = that.board.clone();
        this.nextId = that.nextId;
        this.cellGroups = that.cellGroups.clone();
        this.groupCounts = that.groupCounts.clone();
        this.lastCellPlayed = that.lastCellPlayed;
        this.edgeCells = that.edgeCells;
        this.allConnections = that.allConnections;
    }

    public void init(Object resolver, Object json) throws FactoryException {
        Object topMap = JSONUtilities.searchValueForKey(json, "topology");
        if (this.topology == null) {
            this.topology = (Topology) GenericFactory.instance(this, topMap, "topology.SquareAll");
        }

        // Lists are applied in order white, blue, red, so a cell named in several lists keeps the
        // last colour.
        this.cellTypes = new int[this.topology.cellCount()];
        Object cellColours = JSONUtilities.searchValueForKey(json, "cellColours");
        for (Object o : (List) JSONUtilities.findList(cellColours, "white", null)) {
            Cell cell = this.topology.descriptionToCell(o.toString());
            if (cell == null) {
                System.out.println("Can't find " + o + " in topology map");
                continue;
            }
            cellTypes[cell.cellId] = CELL_TYPE_WHITE;
        }

        for (Object o : (List) JSONUtilities.findList(cellColours, "blue", null)) {
            Cell cell = this.topology.descriptionToCell(o.toString());
            if (cell == null) {
                System.out.println("Can't find " + o + " in topology map");
                continue;
            }
            cellTypes[cell.cellId] = CELL_TYPE_BLUE;
        }

        for (Object o : (List) JSONUtilities.findList(cellColours, "red", null)) {
            Cell cell = this.topology.descriptionToCell(o.toString());
            if (cell == null) {
                System.out.println("Can't find " + o + " in topology map");
                continue;
            }
            cellTypes[cell.cellId] = CELL_TYPE_RED;
        }

        super.init(resolver, json);

        int numCells = this.topology.cellCount();
        this.board = new int[numCells];
        this.cellGroups = new int[numCells];
        this.groupCounts = new int[numCells];
        this.nextId = 1;

        // Sized for every cell, then trimmed to the number found.
        this.edgeCells = new int[board.length];
        int ptr = 0;
        for (int cell : this.topology.liveCells()) {
            if (this.topology.neighbours()[cell].length < 5) {
                this.edgeCells[ptr++] = cell;
            }
        }
        this.edgeCells = Arrays.copyOf(edgeCells, ptr);

        this.lastCellPlayed = -1;

        allConnections = new int[board.length][0];
        for (int cell : this.topology.liveCells()) {
            // Padding to seven slots leaves 5 and 6 for the diagonals; step yields a negative for
            // a missing cell, and the loop below drops every negative entry.
            allConnections[cell] = Arrays.copyOf(this.topology.adjacencies()[cell], 7);
            // Add the two diagonal connections, which depend on the pentagon's orientation
            switch (((Cairo) this.topology).cellOrientation(cell)) {
                case 0:
                    allConnections[cell][5] = step(cell, 4, 0);
                    allConnections[cell][6] = step(cell, 1, 2);
                    break;

                case 1:
                    allConnections[cell][5] = step(cell, 1, 0);
                    allConnections[cell][6] = step(cell, 2, 3);
                    break;

                case 2:
                    allConnections[cell][5] = step(cell, 2, 1);
                    allConnections[cell][6] = step(cell, 3, 0);
                    break;

                case 3:
                    allConnections[cell][5] = step(cell, 0, 1);
                    allConnections[cell][6] = step(cell, 3, 4);
                    break;
            }

            // Compacts non-negative entries to the front in place; count never passes d, so no
            // entry is overwritten before it is read.
            int count = 0;
            for (int d = 0; d < 7; d++) {
                if (allConnections[cell][d] >= 0) {
                    allConnections[cell][count++] = allConnections[cell][d];
                }
            }
            allConnections[cell] = Arrays.copyOf(allConnections[cell], count);
        }
    }

    /**
     * Moves two cells, first in dirn1 then in dirn2; a negative from the first step is returned
     * unchanged.
     */
    private int step(int cell, int dirn1, int dirn2) {
        int next = this.topology.adjacencies()[cell][dirn1];
        if (next < 0) {
            return next;
        }
        return this.topology.adjacencies()[next][dirn2];
    }

    @Override
    public List<ActionInstance> generateActions() {
        if (!this.actions.isEmpty()) {
            return actions;
        }

        // A placement is legal on an empty cell whose own colour differs from the stone colour and
        // whose neighbours hold no stone of that colour.
        int pieceToPlace = turnToColour();
        // phash is the hash change for handing on the turn; folding it into each action's hash
        // matches the two phashes toggles in applyAction.
        long phash = phashes[mover] ^ phashes[peekNextPlayer()];
        for (int cell : topology.liveCells()) {
            boolean isValid = true;
            isValid &= (board[cell] == 0);
            isValid &= (cellTypes[cell] != pieceToPlace);

            for (int ncell : topology.neighbours()[cell]) {
                isValid &= (board[ncell] != pieceToPlace);
            }

            if (isValid) {
                long relhash = hashes[pieceToPlace][cell] ^ phash;
                actions.add(new Add(relhash, cell));
            }
        }

        // With no legal placement the only action is a pass, which applyAction scores as a loss
        // for the passer.
        if (actions.size() == 0) {
            actions.add(new ForcedPass(phash));
        }

        return actions;
    }

    public void applyAction(ActionInstance ai) {
        if (ai.isPass()) {
            // For players 1 and 2, xor with 3 gives the other player.
            winner = mover ^ 3;
        } else {
            int pieceToPlace = turnToColour();
            int cell = ai.toCell(this);
            lastCellPlayed = cell;
            board[cell] = pieceToPlace;
            hash ^= hashes[pieceToPlace][cell];
            // merge runs first so checkWinner sees the updated group id and count.
            merge(cell);
            checkWinner(cell);
        }

        // The turn is handed on only after the winner check, so checkWinner credits the player who
        // just moved.
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    /**
     * Returns null for a group under 11 stones; otherwise returns which cells the edge can reach,
     * and sets winner when the unreached cells cover exactly the three colours.
     */
    private boolean[] checkWinner(int lastCell) {
        int activeGroup = cellGroups[lastCell];
        if (MIN_CELLS_FOR_SHRINE > groupCounts[activeGroup]) {
            return null;
        }

        // Visited cells are marked with -1 in this copy of the groups.
        int[] cells = cellGroups.clone();
        int[] queue = new int[board.length];
        boolean[] soggy = new boolean[board.length];

        // Get all the edge cells onto the queue.
        int top = 0;
        // Edge cells in the active group are marked reachable but not queued, so the fill never
        // passes through the group's stones.
        for (int cell : edgeCells) {
            soggy[cell] = true;
            if (cells[cell] != activeGroup) {
                queue[top++] = cell;
                cells[cell] = -1;
            }
        }

        // Floodfill from there.
        for (int ptr = 0; ptr < top; ++ptr) {
            int cell = queue[ptr];
            for (int ncell : allConnections[cell]) {
                // Marked before the group test, so group stones bordering the reachable region are
                // marked too.
                soggy[ncell] = true;   // Reachable from the edge

                if (cells[ncell] == -1 || cells[ncell] == activeGroup) {
                    continue;
                }
                queue[top++] = ncell;
                cells[ncell] = -1;
            }
        }

        // Collect the cell colours enclosed by the active group
        int colours = 0;
        for (int cell : topology.liveCells()) {
            if (soggy[cell]) {
                continue;
            }
            // Example: white 1, blue 2, red 3 give bits 2, 4 and 8, so a win needs colours to
            // equal 14; an unreached uncoloured cell sets bit 1 and prevents it.
            colours |= 1 << cellTypes[cell];
        }

        if (colours == ((1 << CELL_TYPE_WHITE) | (1 << CELL_TYPE_BLUE) | (1 << CELL_TYPE_RED))) {
            winner = mover;
        }
        return soggy;
    }

    // Temporaries
    private final int MAX_MERGERS = 64;
    /**
     * Group ids to fold into the smallest neighbouring id during one merge call; the array is
     * reused across calls.
     */
    private final int[] mergers = new int[MAX_MERGERS];
    private int lastCellPlayed;

    /**
     * Ids are never reused, so groupCounts doubles once the next id reaches its length.
     */
    private int getNextId() {
        ++nextId;
        if (nextId >= groupCounts.length) {
            groupCounts = java.util.Arrays.copyOf(groupCounts, groupCounts.length * 2);
        }
        return nextId;
    }

    /**
     * Joins the new stone to the lowest neighbouring group id and folds every other neighbouring
     * id into it. Example: neighbour groups 7, 4, 9 leave 4 as minimum with 7 and 9 queued. With
     * no occupied neighbour the stone starts a fresh group of one.
     */
    protected void merge(int cellId) {
        int mCount = 0;
        int minGroup = Integer.MAX_VALUE;
        for (int ncell : topology.neighbours()[cellId]) {
            if (ncell < 0) {
                continue;
            } else if (board[ncell] == 0) {
                continue;
            } else {
                int newGroup = cellGroups[ncell];
                if (minGroup == Integer.MAX_VALUE) {
                    minGroup = newGroup;
                } else if (minGroup < newGroup) {
                    // The same id may be queued twice; merging it again moves no cells and adds 0.
                    mergers[mCount++] = newGroup;
                } else if (minGroup > newGroup) {
                    mergers[mCount++] = minGroup;
                    minGroup = newGroup;
                }
            }
        }

        if (minGroup != Integer.MAX_VALUE) {
            cellGroups[cellId] = minGroup;
            groupCounts[minGroup]++;
            for (int g = 0; g < mCount; ++g) {
                merge(minGroup, mergers[g]);
            }
        } else {
            int next = getNextId();
            cellGroups[cellId] = next;
            groupCounts[next] = 1;
        }
    }

    /**
     * Relabels every cell of group max as min by a full scan and moves its count across.
     */
    private void merge(int min, int max) {
        if (min == max) {
            return;
        }
        groupCounts[min] += groupCounts[max];
        groupCounts[max] = 0;
        for (int i = 0; i < cellGroups.length; i++) {
            if (cellGroups[i] == max) {
                cellGroups[i] = min;
            }
        }
    }

    private int turnToColour() {
        // Colour depends only on move count: 0 red, 1 white, 2 blue, repeating.
        switch (histCount % 3) {
            case 0:
                return CELL_TYPE_RED;
            case 1:
                return CELL_TYPE_WHITE;
            case 2:
                return CELL_TYPE_BLUE;
        }
        return -1;
    }

    @Override
    public List<Skin> skins() {
        List<Skin> results = super.skins();
        results.add(new ShrineStoneSkin());
        return results;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);

        // checkWinner can set winner, so it is saved and restored to keep drawing free of side
        // effects; the test only runs once the game has a winner.
        int savedWinner = winner;
        boolean[] isSoggy = (winner == 0) ? null : checkWinner(lastCellPlayed);
        winner = savedWinner;
        for (int cell = 0; cell < board.length; ++cell) {
            if (board[cell] == 0) {
                continue;
            }

            // A stone gets the key 0 image when it is itself reachable from the edge but touches
            // an unreached cell, which picks out the inner wall of the enclosure.
            boolean isAdjacent = false;
            for (int ncell : allConnections[cell]) {
                isAdjacent |= ((isSoggy != null) && !isSoggy[ncell]);
            }

            if (isAdjacent && !isSoggy[cell]) {
                isAdjacent = false;
            }

            if (isAdjacent) {
                results.add(new DrawableItem(cell, ShrineStoneSkin.key(0)));
            } else {
                results.add(new DrawableItem(cell, ShrineStoneSkin.key(board[cell])));
            }
        }
        return results;
    }

    public int[] getOwnedPieceCounts() {
        int[] count = new int[this.numPlayers + 1];
        // Only slot 0 is filled, with the move count.
        count[0] = histCount;
        return count;
    }

    public String stateDescription() {
        if (this.winner != 0) {
            return super.stateDescription();
        } else {
            // Indexed by the cell type constants that turnToColour returns.
            final String[] COLOUR_LOOKUP = {null, "White", "Blue", "Red"};
            return getPlayerName(mover) + " to add a " + COLOUR_LOOKUP[turnToColour()] + " stone.";
        }
    }

    public void initHashes() {
        // Four piece kinds cover index 0 and the three stone colours used in hashes[pieceToPlace].
        this.initHashes(4, topology.cellCount(), numPlayers + 1);
    }

    @Override
    public void nullMove() {
        this.defaultNullMove();
    }
}
