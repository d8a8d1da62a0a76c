/*
 * Holds an Iris position as two bitboards of stones, one per player, plus a swap-removal list of
 * empty cells, and keeps an XOR hash in step with every change. Moves are addressed by index, so
 * generateActions, numActions and applyNthAction must walk the empty list with the same filters in
 * the same order; the nth action then means the same cell in all three. After a single interior
 * opening stone, a turn either places one stone and then a second interior stone not adjacent to
 * it, places a perimeter stone together with its mirrored cell, or passes; lastCell marks the
 * first stone of an unfinished turn. When the board fills or two passes follow each other,
 * calcScores flood-fills each player's groups and calcWinner ranks them by how many perimeter
 * cells they touch.
 */
package game.cduncan.iris;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.VoluntaryPass;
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

import world.piece.skin.GoStoneSkin;

/**
 * Iris game.
 */
public final class IrisGame extends BaseGame {

    /**
     * Coloured perimeter cell sequences, one per board size.
     */
    static final String[][] EDGE_CELL_SEQ = {
        {"e1", "d2", "c3", "b4", "a5", "a6", "a7", "a8", "a9", "b9", "c9", "d9",  // size 9 border
            "e9", "f8", "g7", "h6", "i5", "i4", "i3", "i2", "i1", "h1", "g1", "f1"},
        {"f1", "e2", "d3", "c4", "b5", "a6", "a7", "a8",  // size 11 border
            "a9", "a10", "a11", "b11", "c11", "d11",
            "e11", "f11", "g10", "h9", "i8", "j7", "k6", "k5",
            "k4", "k3", "k2", "k1", "j1", "i1",
            "h1", "g1"},
        {"g1", "f2", "e3", "d4", "c5", "b6", "a7", "a8", "a9", "a10", "a11", "a12",  // size 13 border
            "a13", "b13", "c13", "d13", "e13",
            "f13", "g13", "h12", "i11", "j10", "k9", "l8", "m7",
            "m6", "m5", "m4", "m3", "m2", "m1",
            "l1", "k1", "j1", "i1", "h1"}
    };

    /**
     * Converts a percentage to a 0-255 channel, e.g. 98.8 gives round(251.94) = 252 and 4.7 gives
     * round(11.985) = 12.
     */
    private final static int channel (double pct) { return (int) Math.round(2.55 * pct); }
    private final static Color RED = new Color(channel(98.8), 0, channel(4.7));
    private final static Color ORANGE = new Color(channel(98.8), channel(50.2), 0);
    private final static Color YELLOW = new Color(channel(98.8), channel(89.4), 0);
    private final static Color GREEN = new Color(channel(4.7), channel(98.8), 0);
    private final static Color BLUE = new Color(0, 0, channel(91.0));
    private final static Color PURPLE = new Color(channel(58.0), 0, channel(98.8));
    final static Color GRAY = new Color(channel(81.2), channel(81.2), channel(81.2));

    /**
     * Rows are indexed like EDGE_CELL_SEQ, and IrisBoard cycles each row along the matching
     * sequence.
     */
    final static Color[][] EDGE_CELL_COL = {  // by size
            {RED, BLUE, YELLOW, GREEN},  // 9
            {RED, PURPLE, BLUE, GREEN, YELLOW},  // 11
            {RED, ORANGE, YELLOW, GREEN, BLUE, PURPLE}  // 13
    };

    /**
     * Upper bound on a group's perimeter count, which sizes the score tables. It equals the 36
     * cells of the largest edge sequence.
     */
    private static final int MAX_SCORE = 36;

    private Context2D context;
    /**
     * Index 0 stays null; entries 1 and 2 hold each player's stones, so a player number indexes
     * the array directly.
     */
    private IBitBoard2D[] cellOwners;
    /**
     * Only the first numEmpties entries are live. Removal moves the last live entry into the hole,
     * so the order changes after every stone.
     */
    private int[] empties;
    private int numEmpties;
    /**
     * Holds -1 when no turn is half done. Otherwise it holds the first stone of the mover's
     * two-stone turn, which is also folded into the hash through hashes[0].
     */
    private int lastCell;

    public IrisGame() {
    }

    /**
     * The bitboards are deep-copied and the empty list is cloned, but the Context2D is shared with
     * the source.
     */
    public IrisGame(IrisGame that) {
        super(that);

        cellOwners = new IBitBoard2D[numPlayers + 1];
        cellOwners[1] = that.cellOwners[1].deepCopy();
        cellOwners[2] = that.cellOwners[2].deepCopy();
        this.context = that.context;
        this.empties = that.empties.clone();
        this.numEmpties = that.numEmpties;
        this.lastCell = that.lastCell;
    }

    @Override
    public IrisGame deepCopy() {
        return new IrisGame(this);
    }

    @Override
    public final void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);

        final int COLS = topology.dimensions()[0];
        final int ROWS = topology.dimensions()[1];

        context = new Context2D(COLS, ROWS);

        cellOwners = new IBitBoard2D[]{null,
            context.createBitBoard2D(),
            context.createBitBoard2D()
        };

        // Sized for every cell, though only live cells that isEmpty reports as unowned are listed.
        empties = new int[topology.cellCount()];

        numEmpties = 0;
        for (final int c : topology.liveCells()) {
            if (this.isEmpty(c)) {
                empties[numEmpties++] = c;
            }
        }

        // No turn is half done at the start.
        lastCell = -1;
    }

    /**
     * XORs in the stone's hash, then moves the last-cell marker to this cell so the hash also
     * reflects the pending turn.
     */
    private final void setCell(final int cell, final int who) {
        cellOwners[who].set(cell);
        hash ^= hashes[who][cell];

        setLast(cell);
    }

    /**
     * Removes the old marker's hash before adding the new one; -1 contributes nothing.
     */
    private final void setLast(final int cell) {
        if (lastCell >= 0) {
            hash ^= hashes[0][lastCell];
        }
        lastCell = cell;
        if (lastCell >= 0) {
            hash ^= hashes[0][lastCell];
        }
    }

    private final boolean isEmpty(final int cell) {
        return !cellOwners[1].get(cell) && !cellOwners[2].get(cell);
    }

    private int owner(final int cell) {
        if (cellOwners[1].get(cell)) {
            return 1;
        } else if (cellOwners[2].get(cell)) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Results stay cached in actions until applyNthAction or nullMove clears them.
     */
    @Override
    public final List<ActionInstance> generateActions() {
        if (!actions.isEmpty()) {
            return actions;
        }

        // Opening move: one stone anywhere off the perimeter, with no pass.
        if (histCount == 0) {
            for (int eidx = 0; eidx < numEmpties; eidx++) {
                final int cell = empties[eidx];
                if (!isPerimeter(cell)) {
                    actions.add(new Add(cell));
                }
            }
        } else if (lastCell < 0) {
            // At the start of a turn any empty cell is allowed, perimeter included, followed by a
            // pass at index numEmpties.
            for (int eidx = 0; eidx < numEmpties; eidx++) {
                actions.add(new Add(empties[eidx]));
            }
            actions.add(new VoluntaryPass());
        } else {
            // For the second stone the cell must be interior and not touching the first; if none
            // qualifies, a pass is the only action.
            for (int eidx = 0; eidx < numEmpties; eidx++) {
                final int cell = empties[eidx];
                if (!isPerimeter(cell) && notAdjacent(lastCell, cell)) {
                    actions.add(new Add(cell));
                }
            }
            if (actions.size() == 0) {
                actions.add(new VoluntaryPass());
            }
        }

        return this.actions;
    }

    /**
     * Adjacency is read from the topology's neighbour list of cell, not from coordinates.
     */
    private boolean notAdjacent(final int last, final int cell) {
        for (final int ncell : topology.neighbours()[cell]) {
            if (ncell == last) {
                return false;
            }
        }

        return true;
    }

    /**
     * A cell with fewer than six neighbours lies on the board edge.
     */
    private boolean isPerimeter(final int cell) {
        return (topology.neighbours()[cell].length < 6);
    }

    /**
     * Must give the same count as generateActions without building the list. In the second-stone
     * case the result is at least 1, because a lone pass is offered.
     */
    @Override
    public final int numActions() {
        if (histCount == 0) {
            int count = 0;
            for (int eidx = 0; eidx < numEmpties; eidx++) {
                final int cell = empties[eidx];
                if (!isPerimeter(cell)) {
                    count++;
                }
            }

            return count;
        }

        if (lastCell < 0) {
            return numEmpties + 1;
        }

        int count = 0;
        for (int eidx = 0; eidx < numEmpties; eidx++) {
            final int cell = empties[eidx];
            if (!isPerimeter(cell) && notAdjacent(lastCell, cell)) {
                count++;
            }
        }

        return Math.max(1, count);
    }

    /**
     * Removes in constant time by swapping, e.g. with empties [4,9,7] and idx 0 it returns 4 and
     * leaves [7,9].
     */
    public final int popEmpties(final int idx) {
        final int cell = empties[idx];
        empties[idx] = empties[--numEmpties];
        return cell;
    }

    @Override
    public final void applyNthAction(int n) {
        // The pass-count hash is taken out here and put back after the move, so the hash follows
        // consecutivePasses as it changes.
        hash ^= chashes[consecutivePasses];

        // Each branch counts filtered cells in the same order as generateActions to find the nth
        // one.
        if (histCount == 0) {
            int count = 0;
            for (int eidx = 0; eidx < numEmpties; eidx++) {
                final int cell = empties[eidx];
                if (!isPerimeter(cell)) {
                    if (count++ == n) {
                        popEmpties(eidx);
                        doMove(cell);
                        advancePlayer();
                        break;
                    }
                }
            }
        } else if (lastCell >= 0) {
            boolean found = false;
            int count = 0;
            for (int eidx = 0; eidx < numEmpties; eidx++) {
                final int cell = empties[eidx];
                if (!isPerimeter(cell) && notAdjacent(lastCell, cell)) {
                    if (count++ == n) {
                        popEmpties(eidx);
                        found = true;
                        doMove(cell);
                        advancePlayer();
                        break;
                    }
                }
            }

            // No qualifying cell at index n means the lone pass offered when no second stone fits.
            if (!found) {
                doPass();
            }
        } else if (n >= 0 && n < numEmpties) {
            // Here n indexes empties directly. An interior stone leaves the mover unchanged with
            // lastCell set, so the same player places again.
            final int cell = popEmpties(n);
            doMove(cell);

            if (isPerimeter(cell)) {
                // Mirrors the index from the far end of the numbering, e.g. with 61 cells, cell 3
                // pairs with 57. The mover gets both stones and the turn ends.
                final int reflectedCell = topology.cellCount() - 1 - cell;
                findAndRemove(reflectedCell);
                doMove(reflectedCell);
                advancePlayer();
            }
        } else if (n == numEmpties) {
            doPass();
        }

        hash ^= chashes[consecutivePasses];
        histCount++;
        // Clearing the cache and actionHashes makes the next call rebuild them for the new
        // position.
        actions.clear();
        actionHashes = null;
    }

    /**
     * Any stone resets the pass run, and filling the last empty cell ends the game.
     */
    private void doMove(final int cell) {
        consecutivePasses = 0;
        setCell(cell, mover);

        if (numEmpties == 0) {
            calcWinner();
        }
    }

    /**
     * Two passes in a row end the game.
     */
    private void doPass() {
        advancePlayer();

        if (++consecutivePasses >= 2) {
            calcWinner();
        }
    }

    /**
     * Searches from the end and returns the slot it vacated, or -1 when the cell is not in the
     * live list.
     */
    private final int findAndRemove(final int cell) {
        for (int i = numEmpties - 1; i >= 0; --i) {
            if (empties[i] == cell) {
                empties[i] = empties[--numEmpties];
                return i;
            }
        }

        return -1;
    }

    /**
     * Ignores the action object and applies the move by index alone.
     */
    @Override
    public void applyActionOrIndex(int n, ActionInstance action) {
        this.applyNthAction(n);
    }

    @Override
    public final void applyAction(ActionInstance ai) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " does not support ActionInstances efficiently.  Call applyNthAction directly.");
    }

    @Override
    public final void advancePlayer() {
        // mover ^= 3 swaps players 1 and 2, and the player hash is swapped with it. Clearing
        // lastCell ends any half-finished turn.
        lastPlayer = mover;
        hash ^= phashes[mover];
        mover ^= 3;
        hash ^= phashes[mover];

        setLast(-1);
    }

    @Override
    public final List<Skin> skins() {
        final List<Skin> skins = super.skins();

        skins.add(new GoStoneSkin());

        return skins;
    }

    @Override
    public final String getPlayerName(int playerId) {
        return playerId == 1 ? "Black" : "White";
    }

    @Override
    public final String stateDescription() {
        final int[][] scores = calcScores();

        final StringBuilder sb = new StringBuilder();
        for (int who = 1; who <= numPlayers; who++) {
            sb.append("\n");
            sb.append(getPlayerName(who)).append(": ");
            boolean first = true;

            // Lists each player's group scores from largest to smallest, one entry per group, e.g.
            // "Black: 7,3,3". Groups touching no perimeter cell are left out.
            for (int score = MAX_SCORE; score > 0; score--) {
                for (int n = 0; n < scores[who][score]; n++) {
                    if (!first) {
                        sb.append(",");
                    }
                    first = false;

                    sb.append(score);
                }
            }
        }
        return super.stateDescription() + sb.toString();
    }

    @Override
    public final List<DrawableItem> drawables(Object resolver) {
        final List<DrawableItem> drawables = super.drawables(resolver);

        for (int who = 1; who <= numPlayers; who++) {
            for (int cell = cellOwners[who].nextSetBit(0);
                 cell >= 0;
                 cell = cellOwners[who].nextSetBit(cell + 1)) {
                // Stones use the skin key for who ^ 3, which maps player 1 to 2 and player 2 to 1.
                drawables.add(new DrawableItem(cell, GoStoneSkin.key(who ^ 3)));
            }
        }
        return drawables;
    }

    @Override
    public final int[] getOwnedPieceCounts() {
        final int[] count = new int[numPlayers + 1];
        for (int who = 1; who <= numPlayers; who++) {
            count[who] = cellOwners[who].cardinality();
        }

        return count;
    }

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        // All three tables come from one generator obtained for this class; chashes is indexed by
        // consecutivePasses.
        final Random r = HashGenerator.classRng(getClass());

        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    private final void calcWinner() {
        final int[][] groupScores = calcScores();
        // Compares group counts score by score from the top, and the first score where the counts
        // differ decides. E.g. Black has groups scoring 10 and 4, White 10 and 6: they tie at 10,
        // White leads 1 to 0 at 6, so diff is -1 and White wins.
        int diff = 0;

        // compare group counts from the largest perimeter score downwards
        for (int i = MAX_SCORE; diff == 0 && i > 0; i--) {
            diff = groupScores[1][i] - groupScores[2][i];
        }

        if (diff > 0) {
            winner = 1;
        } else if (diff < 0) {
            winner = 2;
        } else {
            // Identical counts at every score give -1.
            winner = -1;
        }

        // Folds the decided result into the hash.
        hash ^= phashes[0];
    }

    private final int[][] calcScores() {
        // gscores[player][k] counts that player's groups touching exactly k perimeter cells.
        final int[][] gscores = new int[numPlayers + 1][MAX_SCORE + 1];

        for (int who = 1; who <= numPlayers; who++) {
            final int[] groups = new int[topology.cellCount()];
            final int[] stack = new int[topology.cellCount()];
            int groupId = 0;

            final IBitBoard2D cells = cellOwners[who];
            for (int cell = cells.nextSetBit(0); cell >= 0; cell = cells.nextSetBit(cell + 1)) {
                // A cell already labelled by an earlier fill belongs to a group that has been
                // counted.
                if (groups[cell] > 0) {
                    continue;
                }

                groupId++;
                // A fresh visited set for each group means each neighbour is examined once per
                // fill, whether or not it is owned.
                final IBitBoard2D visited = context.createBitBoard2D();
                int gcount = 0;
                int top = 0;

                visited.set(cell);
                stack[top++] = cell;

                // flood fill the group, counting its perimeter cells
                for (int pos = 0; pos < top; pos++) {
                    // stack is read forward from pos while top grows, so the fill is breadth-first
                    // and stops when no new owned neighbour is queued.
                    final int test = stack[pos];

                    if (isPerimeter(test)) {
                        gcount++;
                    }
                    groups[test] = groupId;

                    for (final int ncell : topology.neighbours()[test]) {
                        if (visited.get(ncell)) {
                            continue;
                        }
                        visited.set(ncell);
                        if (owner(ncell) == who) {
                            stack[top++] = ncell;
                        }
                    }
                }

                // gcount indexes the row directly, so it must not exceed MAX_SCORE.
                gscores[who][gcount]++;
            }
        }

        return gscores;
    }

    @Override
    public final boolean isHeuristic() {
        return false;
    }

    @Override
    public final void nullMove() {
        // Passes the turn without touching the pass count or its hash, unlike doPass.
        histCount++;
        advancePlayer();
        actions.clear();
    }
}
