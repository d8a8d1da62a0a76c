/*
 * Implements Bug on a 19-cell hexagon held in a 5x5 grid, with each cell a bit of an int, so every
 * bug (a connected group of one player's stones) is a bit plane. Play moves through three phases,
 * tracked by bugsToGrow and bugsToCapture: placing a stone, choosing which bug eats when several
 * can, and growing the eater by one cell. After each stone, applyAction updates the owner, bug-id
 * and plane arrays together and merges groups. It then looks for enemy bugs that match a
 * neighbouring friendly bug in BUG_LOOKUP. generateActions offers the moves of whichever phase is
 * pending, and the turn passes only when no phase is pending. init must run first, since it builds
 * the masks and shifts behind every neighbour computation.
 */
package game.nick_bentley.bug;

import static game.nick_bentley.bug.BugConstants.E;
import static game.nick_bentley.bug.BugConstants.N;
import static game.nick_bentley.bug.BugConstants.NW;
import static game.nick_bentley.bug.BugConstants.S;
import static game.nick_bentley.bug.BugConstants.SE;
import static game.nick_bentley.bug.BugConstants.W;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FactoryException;
import aiai.core.utility.ResourceUtilities;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import world.piece.skin.GoStoneSkin;

public class BugGame extends BaseGame {
    /**
     * The live cells of the 5x5 grid; indices 0, 1, 5, 19, 23 and 24 lie outside the hexagon and
     * are never scanned.
     */
    static final int[] LIVE_CELLS = new int[]{2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22};
    /**
     * cellToOwner holds 0 for an empty cell or player 1 or 2 (mover ^ 3 gives the opponent).
     * cellToBug holds the bug slot of an occupied cell and -1 otherwise.
     */
    int[] cellToOwner, cellToBug;
    /**
     * A slot holding 0 is free; applyAddOrGrow fills the first free slot and capture frees one.
     */
    int[] bugs; // list of bugs, each represented by a plane
    /**
     * biggestGroup is the largest bug size formed so far and caps placements. bugsToGrow and
     * bugsToCapture are bitsets of bug slots, and valid has one bit per live cell.
     */
    int biggestGroup, bugsToGrow, bugsToCapture, valid;
    /**
     * Per-direction shift amounts and pre-shift masks, indexed by the BugConstants direction
     * values; only init assigns them.
     */
    int[] shifts, masks;
    boolean mergingAllowed;

    public BugGame() {
    }

    @Override
    public BugGame deepCopy() {
        return new BugGame(this);
    }

    /**
     * Arrays that change during play are cloned so a copy can be played on its own. shifts and
     * masks are shared because nothing after init writes them.
     */
    public BugGame(BugGame that) {
        super(that);
        cellToOwner = that.cellToOwner.clone();
        cellToBug = that.cellToBug.clone();
        bugs = that.bugs.clone();
        bugsToGrow = that.bugsToGrow;
        bugsToCapture = that.bugsToCapture;
        biggestGroup = that.biggestGroup;
        mergingAllowed = that.mergingAllowed;
        valid = that.valid;
        shifts = that.shifts;
        masks = that.masks;
    }

    @Override
    public void init(Object referer, Object params) throws FactoryException {
        super.init(referer, params);
        final int numCells = topology.cellCount(), ROWS, COLS;
        cellToOwner = new int[numCells];
        cellToBug = new int[numCells];
        bugs = new int[19];
        bugsToGrow = 0;
        biggestGroup = 1;
        Arrays.fill(cellToBug, -1);
        // Only a 5x5 grid, which holds the side-3 hexagon, is accepted, because the mask and shift
        // tables and LIVE_CELLS assume it.
        if ((ROWS = topology.dimensions()[1]) != 5 || (COLS = topology.dimensions()[0]) != 5)
            throw new IllegalArgumentException("Sorry, this implementation is only for size 3 boards.");
        mergingAllowed = JSONUtilities.findBoolean(params, "mergingAllowed", true);

        // set up the edge masks and shift amounts for the six directions
        {
            masks = new int[6];
            int mnw = 0; // mask for NW plane
            // NW moves a bit by +4, up one row and left one column. Column 0 and the top row are
            // therefore cleared first, so such bits neither wrap into column 4 nor run off the
            // top.
            for (int r = 0; r < ROWS; r++)
                mnw |= 1L << r * COLS;
            for (int c = 0; c < COLS; c++)
                mnw |= 1L << c + (ROWS - 1) * COLS;
            masks[NW] = ~mnw;

            int mn = 0;
            for (int c = 0; c < COLS; c++)
                mn |= 1L << c + (ROWS - 1) * COLS;
            masks[N] = ~mn;

            int me = 0;
            // The column-4 cells are bits 4, 9, 14, 19 and 24, that is (r + 1) * COLS - 1.
            for (int r = 0; r < ROWS; r++)
                me |= 1L << (r + 1) * COLS - 1;
            masks[E] = ~me;

            int mse = 0;
            for (int r = 0; r < ROWS; r++)
                mse |= 1L << (r + 1) * COLS - 1;
            for (int c = 0; c < COLS; c++)
                mse |= 1L << c;
            masks[SE] = ~mse;

            int ms = 0;
            for (int c = 0; c < COLS; c++)
                ms |= 1L << c;
            masks[S] = ~ms;

            int mw = 0;
            for (int r = 0; r < ROWS; r++)
                mw |= 1L << r * COLS;
            masks[W] = ~mw;

            // In NW, N, E, SE, S, W order these give +4, +5, +1, -4, -5, -1, using ROWS in place
            // of COLS since both are 5.
            shifts = new int[]{ROWS - 1, ROWS, 1, -ROWS + 1, -ROWS, -1};
        }

        // valid lets neighbour sets be trimmed to cells on the hexagon.
        for (int cell : topology.liveCells()) {
            valid |= 1L << cell;
        }
    }

    /**
     * A plane is connected when flooding out from its lowest bit reaches every bit in it.
     */
    boolean isConnected(int p) {
        return getMaximalShape(p, BitTwiddling.bottomBit(p)) == p;
    }

    /**
     * Each pass adds any plane cells next to the current region in all six directions, and passes
     * repeat until one adds nothing. The result is the part of plane connected to bit, plus bit
     * itself.
     */
    int getMaximalShape(int plane, int bit) {
        // Put given one bit into the output
        int accreted = bit, last;
        boolean changes = true;
        while (changes) {
            last = accreted;

            // If any neighbours are in the given plane, add them in:
            accreted |= plane & shift(NW, accreted);
            accreted |= plane & shift(N, accreted);
            accreted |= plane & shift(E, accreted);
            accreted |= plane & shift(SE, accreted);
            accreted |= plane & shift(S, accreted);
            accreted |= plane & shift(W, accreted);

            changes = accreted != last;
        }
        return accreted;
    }

    int shift(int d, int layer) {
        // Masking first drops bits that would cross an edge; a positive offset then shifts left
        // and a negative one right. Example: cell 12 shifted N becomes bit 17, while cell 4
        // shifted E is masked away rather than wrapping to 5.
        return shifts[d] > 0 ? (layer & masks[d]) << shifts[d] : (layer & masks[d]) >> -shifts[d];
    }

    // ACTION GENERATION

    @Override
    public List<ActionInstance> generateActions() {
        // A non-empty list is this state's cached result and is returned as it is.
        if (!actions.isEmpty())
            return actions;

        // Grow phase: only empty cells next to a growing bug are offered.
        if (bugsToGrow != 0) {
            // find empty cells next to the bugs that may grow
            int grows = 0;
            for (int bugId = 0; bugId < bugs.length; bugId++) {
                if (!groupCanGrow(bugId)) continue;

                grows |= bugs[bugId];
            }
            int newCells = shift(NW, grows) | shift(N, grows) |
                shift(E, grows) | shift(SE, grows) | shift(S, grows)
                | shift(W, grows);
            newCells &= ~grows; // only cells outside the growing bugs

            // Drops neighbour bits that land on grid cells outside the hexagon.
            newCells &= valid;
            for (int cell : LIVE_CELLS) {
                if (cellToOwner[cell] != 0)
                    continue;
                if (!isSet(newCells, cell))
                    continue;
                if (isLegalForGrow(cell))
                    actions.add(new Add(cell));
            }
        } else if (bugsToCapture != 0) {
            // Eat phase: one CaptureBug action for each bug able to eat.
            for (int bugId = 0; bugId < bugs.length; bugId++)
                if (isSet(bugsToCapture, bugId))
                    actions.add(new CaptureBug(bugId));
        } else {
            for (int cell : LIVE_CELLS) {
                if (cellToOwner[cell] != 0)
                    continue;
                if (isLegalForPlacement(cell))
                    actions.add(new Add(cell));
            }
            // With no legal placement the mover must pass, which applyAction treats as the end of
            // the game with the mover as winner.
            if (actions.isEmpty())
                actions.add(new ForcedPass());
        }
        return actions;
    }

    /**
     * A placement is legal when the new cell joined with every adjacent friendly bug forms a bug
     * no larger than biggestGroup. Example: while biggestGroup is 1, a cell next to a one-stone
     * friendly bug would make size 2 and is refused.
     */
    private boolean isLegalForPlacement(int cell) {
        if (mergingAllowed) {
            int plane = 1 << cell;
            for (int ncell : topology.neighbours()[cell]) {
                if (cellToOwner[ncell] != mover)
                    continue;
                plane |= bugs[cellToBug[ncell]];
            }
            if (BitTwiddling.countBits(plane) <= biggestGroup)
                return true;
            return false;
        } else {
            // count rises whenever a friendly neighbour's bug differs from the previous one's. So
            // count < 2 holds only when all friendly neighbours share one bug, or when there are
            // none.
            int count = 0;
            int plane = 1 << cell;
            int last = -1;
            for (int ncell : topology.neighbours()[cell]) {
                if (cellToOwner[ncell] != mover)
                    continue;
                plane |= bugs[cellToBug[ncell]];
                if (last != cellToBug[ncell])
                    count++;
                last = cellToBug[ncell];
            }
            if (count < 2 && BitTwiddling.countBits(plane) <= biggestGroup)
                return true;
            return false;
        }
    }

    private boolean groupCanGrow(int groupIdx) {
        return isSet(bugsToGrow, groupIdx);
    }

    /**
     * A grown cell may touch friendly stones of growing bugs only, so growth never joins a bug
     * that is not growing.
     */
    private boolean isLegalForGrow(int cell) {
        for (int ncell : topology.neighbours()[cell]) {
            if (cellToOwner[ncell] != mover)
                continue;
            if (!groupCanGrow(cellToBug[ncell]))
                return false;
        }
        return true;
    }

    @Override
    public void applyAction(ActionInstance ai) {
        if (ai.isPass()) {
            // End game
            winner = mover;
            advancePlayer();
        } else if (ai.idx() == CaptureBug.IDX) {
            final int bugId = ((CaptureBug) ai).bugId;
            final int b = bugs[bugId];
            // Eat every neighbouring enemy bug of the same shape, then let the chosen bug grow.
            bugsToCapture = 0;
            int possVictims = (shift(NW, b) | shift(N, b) |
                shift(E, b) | shift(SE, b) | shift(S, b)
                | shift(W, b)) & ~b;
            bugsToGrow = 1 << bugId;
            for (int cell : LIVE_CELLS) {
                if (cellToOwner[cell] != (mover ^ 3) || !isSet(possVictims, cell))
                    continue;
                if (canCapture(b, bugs[cellToBug[cell]])) {
                    capture(cellToBug[cell]);
                }
            }
        } else {
            // Placement and growth both add one stone here and then look for new captures, so a
            // growth can lead straight into further eating.
            int to;
            // merge groups!
            final int aggregate = applyAddOrGrow(to = ai.toCell(this));
            biggestGroup = Math.max(biggestGroup, BitTwiddling.countBits(aggregate));

            // find the mover's bugs that can eat a neighbouring enemy bug
            bugsToGrow = 0;
            bugsToCapture = 0;
            int cell, bugsVisited = 0;
            int bugId;
            int b; // victim plane
            for (int victimCell : LIVE_CELLS) {
                if (cellToOwner[victimCell] != (mover ^ 3) || isSet(bugsVisited, cellToBug[victimCell]))
                    continue;
                final int possCaptors;
                bugsVisited |= 1 << (bugId = cellToBug[victimCell]);

                b = bugs[bugId];
                possCaptors = (shift(NW, b) | shift(N, b) |
                    shift(E, b) | shift(SE, b) | shift(S, b)
                    | shift(W, b)) & ~b;
                for (int captorCell : LIVE_CELLS) {
                    if (!isSet(possCaptors, captorCell) || cellToOwner[captorCell] != mover)
                        continue;
                    if (canCapture(bugs[cellToBug[captorCell]], b) && canGrowAfterEating(b, cellToBug[captorCell])) {
                        bugsToCapture |= 1 << cellToBug[captorCell];
                    }
                }
            }
            // With two or more possible eaters, bugsToCapture stays set and the mover chooses one
            // through CaptureBug on the next action.
            if (BitTwiddling.exactlyOneBitSet(bugsToCapture)) {
                // Only one bug can eat, so eat with it straight away and let it grow.
                bugId = BitTwiddling.lowBitPos(bugsToCapture);
                b = bugs[bugId];

                bugsToGrow = bugsToCapture;
                bugsToCapture = 0;
                int possVictims = (shift(NW, b) | shift(N, b) |
                    shift(E, b) | shift(SE, b) | shift(S, b)
                    | shift(W, b)) & ~b;
                bugsToGrow = 1 << bugId;
                for (int i = 0; i < LIVE_CELLS.length; i++) {
                    cell = LIVE_CELLS[i];
                    if (cellToOwner[cell] != (mover ^ 3) || !isSet(possVictims, cell))
                        continue;
                    if (canCapture(b, bugs[cellToBug[cell]])) {
                        capture(cellToBug[cell]);
                    }

                }
            }
        }
        // The mover keeps the turn while eating or growing is pending.
        if (bugsToGrow == 0 && bugsToCapture == 0)
            advancePlayer();
    }

    /**
     * Gives cell to the mover and files it into a bug. count is the number of friendly neighbour
     * cells, lowest the smallest bug slot among them, and aggregate the new cell joined with their
     * planes. Returns the resulting bug's plane.
     */
    int applyAddOrGrow(int to) {
        cellToOwner[to] = mover;
        int g, lowest = Integer.MAX_VALUE;
        int count = 0;
        int aggregate = 1 << to;
        int allTouched = 0;
        for (int ncell : topology.neighbours()[to]) {
            if (cellToOwner[ncell] != mover)
                continue;
            lowest = Math.min(lowest, cellToBug[ncell]);
            aggregate |= bugs[cellToBug[ncell]];
            allTouched |= (1 << cellToBug[ncell]);
            count++;
        }
        switch (count) {
            case 0:
                for (g = 0; bugs[g] != 0; g++) ;
                bugs[g] = aggregate;
                cellToBug[to] = g;
                break;
            case 1: // Joins existing
                bugs[lowest] = aggregate;
                cellToBug[to] = lowest;
                break;
            // Example: neighbours in bugs 3 and 5 set bugs[3] to the new cell plus bugs 3 and 5,
            // clear slot 5, and relabel every cell of bug 5 as 3. Two neighbours from the same bug
            // also arrive here and simply join it.
            default: // Several friendly neighbours, possibly of different bugs:
                bugs[lowest] = aggregate;
                cellToBug[to] = lowest;
                for (g = 0; g < bugs.length; g++)
                    if (g != lowest && (allTouched & (1 << g)) != 0)
                        bugs[g] = 0;
                // Empty cells hold -1, and 1 << -1 is bit 31, which no slot uses, so they are left
                // as they are.
                for (int cell = 0; cell < cellToBug.length; cell++)
                    if ((allTouched & (1 << cellToBug[cell])) != 0)
                        cellToBug[cell] = lowest;

                break;
        }
        return aggregate;
    }

    static boolean isSet(int value, int bit) {
        return (value & (1 << bit)) != 0;
    }

    /**
     * Tells whether bug bugId would have a cell to grow into once the cells in deaths are removed.
     * Such a cell must be next to the bug, on the board and empty. It must also neither hold nor
     * touch another friendly bug, the same rule isLegalForGrow applies.
     */
    private boolean canGrowAfterEating(int deaths, int bugId) {
        int plane = bugs[bugId];
        int newCells = (shift(NW, plane) | shift(N, plane) |
            shift(E, plane) | shift(SE, plane) | shift(S, plane)
            | shift(W, plane)) & ~plane;
        newCells &= valid;
        int friends = 0;

        int all = 0;
        int c;
        for (int cell : LIVE_CELLS) {
            if (cellToOwner[c = cell] == mover && cellToBug[c] != bugId) {
                friends |= bugs[cellToBug[c]];
            }

            if (cellToOwner[c] != 0) {
                all |= bugs[cellToBug[c]];
            }
        }
        // Counts the victim's cells as already empty.
        all &= ~deaths;
        int empty = ~all & valid;
        newCells &= empty;
        // Widens the other friendly bugs by one ring, so cells next to them are excluded as well.
        friends |= (shift(NW, friends) | shift(N, friends) |
            shift(E, friends) | shift(SE, friends) | shift(S, friends)
            | shift(W, friends)) & valid;
        newCells &= ~friends;
        if (newCells != 0)
            return true;
        return false;
    }

    /**
     * Two bugs match when BUG_LOOKUP maps both planes to the same value; the aggressor's plane
     * must be a key, since equals is called on its value.
     */
    private static boolean canCapture(int aggressor, int victim) {
        Integer agg = BUG_LOOKUP.get(aggressor);
        Integer vic = BUG_LOOKUP.get(victim);
        return agg.equals(vic);
    }

    /**
     * Declared before the static block below, so the map already exists when the block fills it.
     */
    private static final Map<Integer, Integer> BUG_LOOKUP = new HashMap<Integer, Integer>();

    static {
        int count = 0;
        long t = System.currentTimeMillis();
        // Parse CSV

        //here we use the ResourceUtilities class to find the .txt file of valid bugs
        String resource = "bugList.txt";
        // Reads each line as comma-separated fields and parses the first two as key and value;
        // lines with fewer than two fields are skipped. Any exception is printed and ends loading,
        // keeping the rows read so far.
        try (InputStream input = ResourceUtilities.locateResourceAsStream(BugGame.class, resource);
             InputStreamReader isr = new InputStreamReader(input);
             BufferedReader br = new BufferedReader(isr);) {
            String line = null;
            while ((line = br.readLine()) != null) {
                String[] cells = line.split(",");
                if (cells.length > 1) {
                    BUG_LOOKUP.put(Integer.valueOf(cells[0]), Integer.valueOf(cells[1]));
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String OUT = "buglist.txt";
        System.out.println(
            "Loaded " + count + " rows from " + OUT + " in " + (System.currentTimeMillis() - t) + "ms!");

    }

    /**
     * Frees the slot for reuse and empties every cell of the bug.
     */
    private void capture(int bugId) {
        bugs[bugId] = 0;
        for (int bcell : LIVE_CELLS) {
            if (cellToBug[bcell] != bugId)
                continue;
            cellToOwner[bcell] = 0;
            cellToBug[bcell] = -1;
        }
    }

    // SKINS AND VISUALS

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object referer) {
        List<DrawableItem> results = super.drawables(referer);
        for (int cell : topology.liveCells()) {
            final int owner;
            if ((owner = cellOwner(cell)) != 0) {
                String key = GoStoneSkin.key(owner);
                // While eating or growing is pending, stones of bugs in the pending set use the
                // plain key and all other stones use the key with x appended.
                if (bugsToCapture != 0) {
                    if (isSet(bugsToCapture, cellToBug[cell]))
                        results.add(new DrawableItem(cell, key));
                    else
                        results.add(new DrawableItem(cell, key + "x"));
                } else if (bugsToGrow != 0) {
                    if (isSet(bugsToGrow, cellToBug[cell]))
                        results.add(new DrawableItem(cell, key));
                    else
                        results.add(new DrawableItem(cell, key + "x"));
                } else
                    results.add(new DrawableItem(cell, key));
            }
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Index 0 counts empty live cells, since owners 1 and 2 index the players.
        int count[] = new int[numPlayers + 1];
        for (int cell : topology.liveCells())
            count[cellOwner(cell)]++;
        return count;
    }

    @Override
    public String stateDescription() {
        if (winner != 0) {
            return super.stateDescription();
        } else {
            if (bugsToCapture != 0) {
                return getOwnerName() + " to eat";
            } else if (bugsToGrow != 0) {
                return getOwnerName() + " to grow";

            }
            return getOwnerName() + " to place";
        }
    }

    // UTILS
    private int cellOwner(int cell) {
        return cellToOwner[cell];
    }

    @Override
    public void nullMove() {
        // Cancels any pending eat or grow phase, so the next player starts by placing, and clears
        // the cached actions for the new state.
        bugsToGrow = 0;
        bugsToCapture = 0;
        advancePlayer();
        histCount++;
        actions.clear();
        actionHashes = null;
    }
}
