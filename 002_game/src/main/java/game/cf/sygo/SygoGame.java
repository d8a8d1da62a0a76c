/*
 * Plays a two-player Go-like area game on a cell topology. On each turn a player places a stone
 * away from their own stones, starts a "grow" that queues stones next to their own groups, or
 * passes. Stones live in `board`, and connected groups in `cellGroups`, with per-id count, owner
 * and liberty arrays. `merge` joins groups as stones land, while `doCaptures` and `captureGroup`
 * convert an enemy group whose liberties reach zero into the mover's stones instead of removing
 * it. `generateActions` builds moves from the `empties` list according to `turnType`, and
 * `applyAction` and `nullMove` drive that turn state while keeping an XOR `hash` of stones, mover,
 * pass count, turn type and the first-grow flag. The game is scored on two consecutive passes or a
 * full board, and JSON options enable eye-avoiding playouts and an opening filter.
 */
package game.cf.sygo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Domain;
import aiai.core.graphics.Colours;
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

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public class SygoGame extends BaseGame {
    /**
     * One reusable add action per slot of `empties`, built in `init`; entry i always means
     * "whatever cell is now at empties[i]", so the same array serves every copy and survives
     * removals.
     */
    private ActionInstance[] addList;
    /**
     * One hash key per TurnType ordinal, so positions that differ only in turn phase hash
     * differently.
     */
    private long[] tthashes;
    /**
     * 0 means empty, otherwise the owning player 1 or 2, which is why `mover ^ 3` gives the
     * opponent (1^3 = 2, 2^3 = 1).
     */
    private int[] board;
    /**
     * Cell of the latest add or grow stone, reset to -1 when a turn ends by pass or skip.
     */
    private int lastCell;
    /**
     * Set after the first completed grow of the game; until then, a grow by player 2 earns an
     * extra ADD_OR_SKIP turn. Setting it XORs phashes[0] into the hash once.
     */
    private boolean growPlayed;
    private TurnType turnType;
    /**
     * Group id per cell, where 0 means no group because getNextId issues ids from 1.
     */
    private int[] cellGroups;
    /**
     * Indexed by group id. Ids folded away by merge(min, max) keep a zero count and stale owner
     * and liberty entries.
     */
    private int[] groupCounts;
    private int[] groupOwners;
    private int[] groupLiberties;
    private int nextId;
    /**
     * Allocated at the start of each grow; marks groups that have already gained a stone in this
     * grow, so no group gains two.
     */
    private boolean[] groupsGrown;
    /**
     * Scratch flood-fill stack sized to the board, shared by the scoring and liberty floods, which
     * each use it within one call only.
     */
    private int[] stack;
    /**
     * Empty live cells occupy slots 0..numEmpties-1 in no particular order; removal swaps the last
     * slot into the gap.
     */
    int[] empties;
    private boolean smartPlayouts;
    private boolean restrictOpening;
    private boolean avoidEdges;
    /**
     * Raises each opening stress radius in recommendedMoveOrder by one; init sets it false.
     */
    private boolean genericTest;
    private int openingGroupCount;
    private int numEmpties;
    /**
     * Cells chosen in the current grow. They are already hashed but stay empty on the board until
     * applyGrowQueue places them.
     */
    private int[] growQueue;
    private int growQueueCt;
    /**
     * Scratch for merge(int) that gets at most one entry per same-colour neighbour of the placed
     * cell, so 64 caps that count.
     */
    private final int MAX_MERGERS = 64;
    private final int[] mergers = new int[MAX_MERGERS];
    
    /**
     * Pre-increments, so the first id is 1. When the id reaches the array length, the three
     * per-group arrays double, e.g. id 81 with length 81 grows them to 162.
     */
    public int getNextId() {
        nextId++;
        if (nextId >= groupCounts.length) {
            groupCounts = Arrays.copyOf(groupCounts, groupCounts.length * 2);
            groupOwners = Arrays.copyOf(groupOwners, groupOwners.length * 2);
            groupLiberties = Arrays.copyOf(groupLiberties, groupLiberties.length * 2);
        }
        return nextId;
    }
    
    /**
     * Leaves every array null, so init must run before the game is used.
     */
    public SygoGame() {
    }
    
    @Override
    public SygoGame deepCopy() {
        // Deep copy goes through the copy constructor below.
        return new SygoGame(this);
    }
        
    /**
     * Clones every array the game mutates so the copy can play on independently. `stack` gets a
     * fresh array since it only holds scratch data within a call. tthashes and addList are shared
     * because neither is written after setup, and each add action resolves through the game it is
     * applied to.
     */
    public SygoGame(SygoGame that) {
        super(that);
        this.board = that.board.clone();
        this.lastCell = that.lastCell;
        this.growPlayed = that.growPlayed;
        this.cellGroups = that.cellGroups.clone();
        this.groupCounts = that.groupCounts.clone();
        this.groupOwners = that.groupOwners.clone();
        this.groupLiberties = that.groupLiberties.clone();
        this.smartPlayouts = that.smartPlayouts;
        this.restrictOpening = that.restrictOpening;
        this.genericTest = that.genericTest;
        this.openingGroupCount = that.openingGroupCount;
        this.avoidEdges = that.avoidEdges;
        
        this.stack = new int[board.length];
        this.nextId = that.nextId;
        // groupsGrown stays null until the first grow begins.
        if (that.groupsGrown != null) {
            this.groupsGrown = that.groupsGrown.clone();
        }
        this.empties = that.empties.clone();
        this.numEmpties = that.numEmpties;
        
        this.growQueue = that.growQueue.clone();
        this.growQueueCt = that.growQueueCt;
        this.turnType = that.turnType;
        this.tthashes = that.tthashes;
        this.addList = that.addList;
    }
    
    /**
     * An Add whose cell() is a slot in empties rather than a board cell. toCell looks the slot up
     * in the given game at resolution time, e.g. with empties [4,7,9] slot 1 resolves to 7.
     */
    public static final class AddFromEmpty extends Add {
        public AddFromEmpty(int cell) {
            super(cell);
        }
        
        @Override
        public int toCell(Domain resolver) {
            SygoGame game = (SygoGame) resolver;
            return game.empties[cell()];
        }
    }
    
    /**
     * Records every live cell as empty and pairs slot i with its own AddFromEmpty. The group
     * arrays start at board size and are grown by getNextId. JSON flags default to false, except
     * debug, which defaults to true.
     */
    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        int numCells = topology.cellCount();
        board = new int[numCells];
        lastCell = -1;
        empties = new int[topology.cellCount()];
        addList = new ActionInstance[topology.cellCount()];
        numEmpties = 0;
        for (int cell: topology.liveCells()) {
            addList[numEmpties] = new AddFromEmpty(numEmpties);
            empties[numEmpties++] = cell;
        }
        
        cellGroups = new int[numCells];
        groupCounts = new int[numCells];
        groupOwners = new int[numCells];
        groupLiberties = new int[numCells];
        groupsGrown = null;
        nextId = 0;
        
        growQueue = new int[1 + topology.cellCount()/2];
        growQueueCt = 0;
        stack = new int[board.length];
        turnType = TurnType.ADD_OR_GROW;
        smartPlayouts = JSONUtilities.findBoolean(json, "smartPlayouts", false);
        restrictOpening = JSONUtilities.findBoolean(json, "restrictOpening", false);
        genericTest = false;
        debug = JSONUtilities.findBoolean(json, "debug", true);
        avoidEdges = JSONUtilities.findBoolean(json, "avoidEdges", false);
    }
    
    /**
     * Returns the cached list when it is already filled. Every branch appends a pass or Skip, so a
     * built list is never empty and is rebuilt only after being cleared. A cell is offered only if
     * placing there keeps a liberty or makes a capture that leaves the converted region a liberty.
     */
    @Override
    public List<ActionInstance> generateActions() {
        if (!actions.isEmpty()) {
            return actions;
        }
        int eidx, cell;
        switch (turnType) {
            // Any such empty cell. applyAction later uses noFriends to decide whether it is a
            // plain add or the first stone of a grow.
            case ADD_OR_GROW:
                for (eidx = 0; eidx < numEmpties; eidx++) {
                    cell = empties[eidx];
                    if (hasLiberties(cell) || hasSafeCapture(cell)) {
                        actions.add(addList[eidx]);
                    }
                }
                actions.add(new VoluntaryPass());
                break;
            // Compensation add: only cells touching none of the mover's stones, so it can never
            // start a grow.
            case ADD_OR_SKIP:
                for (eidx = 0; eidx < numEmpties; eidx++) {
                    cell = empties[eidx];
                    if (noFriends(cell)) {
                        if (hasLiberties(cell) || hasSafeCapture(cell)) {
                            actions.add(addList[eidx]);
                        }
                    }
                }
                actions.add(new Option(0, "Skip"));
                break;
            // Only cells beside a friendly stone whose groups have not grown yet in this grow.
            case GROW:
                for (eidx = 0; eidx < numEmpties; eidx++) {
                    cell = empties[eidx];
                    if (canGrowHere(cell)) {
                        if (hasLiberties(cell) || hasSafeCapture(cell)) {
                            actions.add(addList[eidx]);
                        }
                    }
                }
                actions.add(new Option(0, "Skip"));
                break;
        }
        
        return actions;
    }
    
    /**
     * Puts a trial mover stone on the cell so the flood in countLibertiesAfterCapture treats it as
     * part of the joined region, and restores 0 on both exits. An enemy neighbour group with
     * exactly one liberty is one this stone would take; it qualifies only if that group plus the
     * mover stones joined to it would still touch an empty cell.
     */
    private boolean hasSafeCapture(int cell) {
        int enemy = mover ^ 3;
        board[cell] = mover;
        for (int ncell: topology.neighbours()[cell]) {
            if (board[ncell] == enemy) {
                if (groupLiberties[cellGroups[ncell]] == 1 && countLibertiesAfterCapture(ncell) >= 1) {
                    board[cell] = 0;
                    return true;
                }
            }
        }
        board[cell] = 0;
        return false;
    }
    
    /**
     * Filling the cell removes one liberty from each adjacent friendly group. So a friendly
     * neighbour helps only if its group has more than one liberty; with exactly one it would be
     * left with none.
     */
    private boolean hasLiberties(int cell) {
        for (int ncell: topology.neighbours()[cell]) {
            if (board[ncell] == 0) {
                return true;
            }
            if (board[ncell] == mover) {
                if (groupLiberties[cellGroups[ncell]] > 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * True when no neighbour holds a mover stone; this separates a plain add from a grow.
     */
    private boolean noFriends(int cell) {
        for (int ncell: topology.neighbours()[cell]) {
            if (board[ncell] == mover) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * XORs out the pass-count, mover and turn-type keys first and XORs the new ones in at the end,
     * so the hash holds exactly one of each whatever the branch changes. Stone keys are updated
     * inside doAdd, doGrow and captureGroup.
     */
    @Override
    public void applyAction(ActionInstance ai) {
        hash ^= chashes[consecutivePasses];
        hash ^= phashes[mover];
        hash ^= tthashes[turnType.ordinal()];
        
        int cell;
        switch (ai.idx()) {
            case Add.IDX:
                // The action carries an empties slot; popEmpties turns it into the board cell and
                // drops it from the empty list.
                cell = popEmpties(((Add)ai).cell());
                consecutivePasses = 0;
                lastCell = cell;
                switch (turnType) {
                    case ADD_OR_GROW:
                        if (noFriends(cell)) {
                            doAdd(cell);
                        } else {
                            // A fresh grown-group table for each grow, covering every id issued so
                            // far.
                            groupsGrown = new boolean[nextId+1];
                            doGrow(cell);
                        }
                        break;
                    case ADD_OR_SKIP:
                        doAdd(cell);
                        break;
                    case GROW:
                        doGrow(cell);
                        break;
                }
                break;
            // Skip. In GROW it ends the grow by placing the queue, which doGrow left non-empty. In
            // ADD_OR_SKIP the queue is empty, so the turn passes without counting as a pass.
            case Option.IDX:
                if (growQueueCt > 0) {
                    applyGrowQueue();
                    advanceTurnAfterGrow();
                } else {
                    consecutivePasses = 0;
                    advancePlayer();
                    turnType = TurnType.ADD_OR_GROW;
                    growQueueCt = 0;
                    lastCell = -1;
                }
                break;
            // Offered only in ADD_OR_GROW. Two passes in a row score the game.
            case VoluntaryPass.IDX:
                if (growQueueCt > 0) {
                    applyGrowQueue();
                    advanceTurnAfterGrow();
                } else {
                    if (++consecutivePasses >= 2) {
                        checkWinner();
                    }
                    advancePlayer();
                    growQueueCt = 0;
                    turnType = TurnType.ADD_OR_GROW;
                    lastCell = -1;
                }
                break;
        }        

        
        // A full board also ends the game with the same scoring.
        if (winner == 0 && numEmpties == 0) {
            checkWinner();
        }
        
        hash ^= tthashes[turnType.ordinal()];
        hash ^= phashes[mover];
        hash ^= chashes[consecutivePasses];
    }
    
    /**
     * Swap-with-last removal, e.g. empties [4,7,9] with idx 0 returns 4 and leaves [9,7] live.
     * Because a cell moves slots, an AddFromEmpty index is meaningful only for the state it was
     * generated in.
     */
    private int popEmpties(int idx) {
        int cell = empties[idx];
        empties[idx] = empties[--numEmpties];
        return cell;
    }

    /**
     * The stone is queued and hashed now but stays off the board, so later grow choices this turn
     * still see the cell as empty. Captures are still resolved at once against the enemy groups'
     * liberty counts.
     */
    private void doGrow(int cell) {
        growQueue[growQueueCt++] = cell;
        hash ^= hashes[mover][cell];
        
        doCaptures(cell);
        for (int ncell: topology.neighbours()[cell]) {
            //bad cell if it is connected to a friendly group that has previously grown
            //we don't keep track of all grown stones, just track which groups have previously
            //grown and test against those.
            int gid = cellGroups[ncell];
            // An empty neighbour has group 0, whose owner is 0, so it never marks anything.
            groupsGrown[gid] |= groupOwners[gid] == mover;
        }
        
        // Stays in GROW while another cell qualifies; otherwise the grow is finished at once
        // rather than asking for a Skip.
        if (canGrowAgain()) {
            turnType = TurnType.GROW;
        } else {
            applyGrowQueue();
            advanceTurnAfterGrow();
        }
    }

    /**
     * Player 2's grow, if it is the first grow of the game, gives player 2 an extra ADD_OR_SKIP
     * turn; otherwise play passes on. Either way growPlayed ends up set, with phashes[0] XORed in
     * only on the flip.
     */
    private void advanceTurnAfterGrow() {
        if (mover == 2 && !growPlayed) {
            turnType = TurnType.ADD_OR_SKIP;
            growPlayed = true;
            hash ^= phashes[0];
        } else {
            advancePlayer();
            turnType = TurnType.ADD_OR_GROW;
            if (!growPlayed) {
                growPlayed = true;
                hash ^= phashes[0];
            }
        }
    }
    
    /**
     * Places queued stones in queue order and merges each, so a queued stone touching an earlier
     * one joins its group. Their hash keys were added in doGrow, so none are XORed here.
     */
    private void applyGrowQueue() {
        for (int i = 0; i < growQueueCt; i++) {
            int gcell = growQueue[i];
            board[gcell] = mover;
            merge(gcell);
        }
        growQueueCt = 0;
    }
    
    /**
     * Each distinct adjacent enemy group loses one liberty for this cell. The set stops a group
     * that touches the cell on two sides from being decremented twice. A group that hits zero is
     * converted by captureGroup.
     */
    private void doCaptures(int cell) {
        Set<Integer> gids = new HashSet<>();
        for (int ncell: topology.neighbours()[cell]) {
            if (board[ncell] == (mover ^ 3)) {
                if (gids.add(cellGroups[ncell]) && --groupLiberties[cellGroups[ncell]] == 0) {
                    captureGroup(ncell);
                }
            }
        }
    }
    
    /**
     * Converts the group in place. The flood walks cells carrying the group id, swaps each cell's
     * hash key from the old colour to the mover's, and collects the ids of mover groups it
     * borders. All of them fold into the lowest id, whose liberties are then recounted from the
     * captured cell.
     */
    private void captureGroup(int cell) {
        //flood search & merge groups as we go
        //update the hash for every cell we take over
        int group = cellGroups[cell];
        // The owner is set first so the id belongs to the mover even if it is the lowest and
        // survives the merges.
        groupOwners[group] = mover;
        boolean[] counted = new boolean[board.length];
        Set<Integer> gids = new HashSet<>();
        int lowest = group;
        int top = 0;
        stack[top++] = cell;
        gids.add(group);
        for (int ptr = 0; ptr < top; ptr++) {
            int test = stack[ptr];
            hash ^= hashes[board[test]][test];
            board[test] = mover;
            hash ^= hashes[board[test]][test];
            for (int ncell: topology.neighbours()[test]) {
                if (!counted[ncell]) {
                    counted[ncell] = true;
                    if (cellGroups[ncell] == group) {//our cell
                        stack[top++] = ncell;
                    } else {
                        // cellGroups > 0 skips cells with no group.
                        if (board[ncell] == mover && cellGroups[ncell] > 0) {//friendly group
                            if (gids.add(cellGroups[ncell])) {
                                lowest = Math.min(lowest, cellGroups[ncell]);
                            }
                        }
                    }
                }
            }
        }
        
        for (Integer gid: gids) {
            if (gid != lowest) {
                merge(lowest, gid);
            }
        }
        
        groupLiberties[lowest] = countGroupLiberties(cell);
    }
    
    /**
     * Needs at least one neighbouring mover stone and no neighbouring mover stone whose group
     * already grew; groupsGrown exists once a grow has begun.
     */
    private boolean canGrowHere(int cell) {
        boolean canGrowHere = false;
        boolean badCell = false;
        for (int ncell: topology.neighbours()[cell]) {
            int gid = cellGroups[ncell];
            canGrowHere |= board[ncell] == mover;
            badCell |= board[ncell] == mover && groupsGrown[gid];
        }               
        return canGrowHere && !badCell;
    }

    /**
     * Same test as the GROW branch of generateActions, stopping at the first qualifying cell.
     */
    private boolean canGrowAgain() {
        int eidx, cell;
        for (eidx = 0; eidx < numEmpties; eidx++) {
            cell = empties[eidx];
            if (canGrowHere(cell)) {
                if (hasLiberties(cell) || hasSafeCapture(cell)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The stone is placed before captures so the capture flood and later liberty counts see it.
     * Captures run before merge, so the new stone also joins stones the captures just converted.
     * The turn then passes.
     */
    private void doAdd(int cell) {
        board[cell] = mover;
        hash ^= hashes[mover][cell];
        doCaptures(cell);
        merge(cell);
        advancePlayer();
        turnType = TurnType.ADD_OR_GROW;
    }

    /**
     * Compares area counts; equal counts set winner to -1.
     */
    private void checkWinner() {
        int[] counts = count();
        if (counts[1] > counts[2]) {
            winner = 1;
        } else if (counts[2] > counts[1]) {
            winner = 2;
        } else {
            winner = -1;
        }
    }

    /**
     * Area scoring. Each stone counts for its owner, and an empty cell counts for a player only if
     * floods through empty cells reach it from that player's stones alone. `owners` holds bit 1 or
     * 2 per player, so a cell reached by both ends at 3, one reached by neither stays 0, and
     * neither scores.
     */
    private int[] count() {
        int[] counts = new int[numPlayers + 1];
        int[] owners = new int[board.length];
        for (int cell = 0; cell < board.length; cell++) {
            if (board[cell] != 0) {
                int owner = board[cell];
                //only fill 1 connected componet of player who owns the region
                int ptr = 0;
                stack[ptr++] = cell;
                for (int next = 0; next < ptr; next++) {
                    int test = stack[next];
                    for (int ncell: topology.neighbours()[test]) {
                        // The owner bit stops a player's flood re-entering a region, so later
                        // stones beside an already marked region only check their neighbours.
                        if (board[ncell] == 0 && (owners[ncell] & owner) == 0) {
                            stack[ptr++] = ncell;
                            owners[ncell] |= owner;
                        }
                    }
                }
            }
        }
        for (int cell = 0; cell < board.length; cell++) {
            if (board[cell] == 0) {
                if (owners[cell] == 1 || owners[cell] == 2) {
                    counts[owners[cell]]++;
                }
            } else {
                counts[board[cell]]++;
            }
        }
        return counts;
    }
    
    //next id is greater than any existing id
    //ids are never reused
    protected void merge(int cell) {
        // Joins the stone at cell to the lowest id among neighbouring same-colour groups, folds
        // the other ids into it and recounts liberties by flood. With no such neighbour, it opens
        // a new group whose liberties are its empty neighbours. E.g. neighbours in groups 5, 3, 5
        // give minGroup 3 and mergers [5, 5]; the second fold of 5 adds a zero count.
        int owner = board[cell];
        //our group is the lowest of all contiguous groups
        int mCount = 0;
        int minGroup = Integer.MAX_VALUE;
        for (int ncell: topology.neighbours()[cell]) {
            if (board[ncell] == owner) {
                int newGroup = cellGroups[ncell];
                if (minGroup == Integer.MAX_VALUE) {
                    minGroup = newGroup;
                } else if (minGroup < newGroup) {
                    mergers[mCount++] = newGroup;
                } else if (minGroup > newGroup) {
                    mergers[mCount++] = minGroup;
                    minGroup = newGroup;
                }
            }
        }
        if (minGroup != Integer.MAX_VALUE) {
            cellGroups[cell] = minGroup;
            // Counts the new stone into its group before the other groups are folded in.
            groupCounts[minGroup]++;
            for (int g = 0; g < mCount; g++) {
                merge(minGroup, mergers[g]);
            }
            groupLiberties[minGroup] = countGroupLiberties(cell);
        } else {
            int next = getNextId();
            cellGroups[cell] = next;
            groupCounts[next] = 1;
            groupOwners[next] = owner;
            groupLiberties[next] = countNeighbouringLiberties(cell);
        }
    }
    
    /**
     * Floods cells sharing the start cell's id and counts each distinct empty neighbour once;
     * stones with other ids stop the flood. Queued grow cells are still empty and count as
     * liberties.
     */
    private int countGroupLiberties(int cell) {
        int group = cellGroups[cell];
        boolean[] counted = new boolean[board.length];
        int top = 0;
        stack[top++] = cell;
        counted[cell] = true;
        int count = 0;
        for (int ptr = 0; ptr < top; ptr++) {
            int test = stack[ptr];
            for (int ncell: topology.neighbours()[test]) {
                if (!counted[ncell]) {
                    counted[ncell] = true;
                    if (board[ncell] == 0) {
                        count++;
                    } else if (cellGroups[ncell] == group) {//exclude other colours
                        stack[top++] = ncell;
                    }
                }
            }
        }
        return count;
    }
    
    /**
     * Starts at an enemy stone and spreads through its group and through any mover stone,
     * including the trial stone from hasSafeCapture. Each group reached is marked so the rest of
     * it is followed. Returns the number of distinct empty cells bordering that joined region.
     */
    private int countLibertiesAfterCapture(int cell) {
        //count liberties of the captured region joined with the mover's stones
        int group = cellGroups[cell];
        boolean[] counted = new boolean[board.length];
        boolean[]friendGps = new boolean[board.length];
        int top = 0;
        stack[top++] = cell;
        counted[cell] = true;
        friendGps[group] = true;
        int count = 0;
        for (int ptr = 0; ptr < top; ptr++) {
            int test = stack[ptr];
            for (int ncell: topology.neighbours()[test]) {
                if (!counted[ncell]) {
                    counted[ncell] = true;
                    if (board[ncell] == 0) {
                        count++;
                    } else if (friendGps[cellGroups[ncell]] || board[ncell] == mover) {//exclude other colours
                        friendGps[cellGroups[ncell]] = true;
                        stack[top++] = ncell;
                    }
                }
            }
        }
        return count;
    }
    
    /**
     * Branch-free empty count. (v+1)>>1 is 0 for an empty cell and 1 for a stone of either player,
     * and ^1 flips it, so v=0 gives 1 and v=2 gives (3>>1)^1 = 0.
     */
    private int countNeighbouringLiberties(int cell) {
        int count = 0;
        for (int ncell: topology.neighbours()[cell]) {
            count += ((board[ncell]+1) >> 1) ^ 1;
        }
        return count;
    }
    
    //merge group max into group min
    private void merge(int min, int max) {
        // Moves the stone count and relabels every cell of max in one pass over the board; callers
        // recount liberties for min afterwards.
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
    
    /**
     * Adds a stone skin per occupied cell on top of the base drawing, and in debug mode labels
     * each stone "group:liberties" in gold. During GROW, stones of groups that already grew use
     * the "x" skin variant, cells still open for growing get a green "*", and queued cells show
     * the mover's "x" stone with a "+".
     */
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        //default skin drawing
        List<DrawableItem> results = super.drawables(resolver);
        Drawer drawer = (Drawer) resolver;
        switch (turnType) {
            case ADD_OR_GROW:
            case ADD_OR_SKIP:
                for (int cell = 0; cell < board.length; cell++) {
                    if (board[cell] != 0) {
                        results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));
                        if (isDebug()) {
                            drawText(results, drawer, cellGroups[cell]+":"+groupLiberties[cellGroups[cell]], cell, Colours.GOLD.getColour(), drawer.cellSize(), drawer.cellSize());
                        }
                    }
                }
                break;
            case GROW:
                for (int cell = 0; cell < board.length; cell++) {
                    if (board[cell] != 0) {
                        results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell]) + (groupsGrown[cellGroups[cell]] ? "x" : "")));
                        if (isDebug()) {
                            drawText(results, drawer, cellGroups[cell]+":"+groupLiberties[cellGroups[cell]], cell, Colours.GOLD.getColour(), drawer.cellSize(), drawer.cellSize());
                        }
                    }
                }
                int eidx, cell;
                for (eidx = 0; eidx < numEmpties; eidx++) {
                    cell = empties[eidx];
                    if (canGrowHere(cell)) {
                        drawText(results, drawer, "*", cell, Colours.GREEN.getColour(), drawer.cellSize(), drawer.cellSize());
                    }
                }
                for (int i = 0; i < growQueueCt; i++) {
                    int gcell = growQueue[i];
                    results.add(new DrawableItem(gcell, GoStoneSkin.key(mover) + "x"));
                    drawText(results, drawer, "+", gcell, Colours.BLACK.getColour(), drawer.cellSize(), drawer.cellSize());
                }
                break;
        }
        return results;
    }
    
    @Override
    public int[] getOwnedPieceCounts() {
        // Piece counts come straight from the board through the base helper.
        return super.countPieces(board);
    }
    
    /**
     * Without smartPlayouts this defers to the base playout. Otherwise it plays random moves until
     * the game ends or maxMovesInPlayout steps pass (a negative value means no limit). It rejects
     * any add into a cell whose every neighbour is a mover stone of one group; a rejection still
     * uses a step and draws again from the same action count.
     */
    @Override
    public void evaluate() {
        if (!smartPlayouts) {
            super.evaluate();
            return;
        }
        int numActions = numActions();
        int stepCounter = 0;
        int moveIndex;
        ActionInstance ai; 
        int to;
        int[] ns;
        int g;
        boolean isEye;
        try {
            main: while (!isTerminal() && (maxMovesInPlayout < 0 || stepCounter++ < maxMovesInPlayout)) {
                if (numActions == 0) {
                    throw new UnsupportedOperationException("No moves available, but game not in terminal state." + stateDebug());
                }
                // The index is drawn from the current action count before the list is fetched.
                moveIndex = ThreadLocalRandom.current().nextInt(numActions);
                generateActions();
                ai = actions.get(moveIndex);
                
                if (ai.idx() == Add.IDX) {
                    to = ai.toCell(this);
                    ns = topology.neighbours()[to];
                    // The full eye test runs only when the first neighbour belongs to the mover.
                    if (board[ns[0]] == mover) {
                        g = cellGroups[ns[0]];
                        isEye = true;
                        for (int n: ns) {
                            isEye &= board[n] == mover && cellGroups[n] == g;
                        }
                        if (isEye) {
                            continue main;//next turn
                        }
                    }
                }
                applyNthAction(moveIndex);
                if (isTerminal()) {
                    return;
                }
                numActions = numActions();
            }
        } catch (Throwable t) {
            System.out.println(stateDebug());
            t.printStackTrace();
        }
    }
        
    /**
     * Applies only with restrictOpening and while histCount is below one and a half times the
     * first board dimension, e.g. 28 moves on a 19-wide board. It keeps, in random order, the
     * actions whose cell has the lowest stress, plus actions whose toCell is -1. Stress cones come
     * from mover stones (once growPlayed is set), enemy stones and empty edge cells with fewer
     * than four neighbours.
     */
    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
        if (!restrictOpening || histCount >= topology.dimensions()[0] * 3/2) {
            return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
        }
        //minimize the highest score
        int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
        int[] potentials = new int[board.length];
        int cell;
        // For width 19 this gives friendStress 6, enemyStress 4 and edgeStress 3; genericTest
        // makes them 7, 5 and 4.
        int friendStress = genericTest ? topology.dimensions()[0]/3 + 1 : topology.dimensions()[0]/3;
        int enemyStress = Math.max(0, friendStress - 2);
        int edgeStress = genericTest ? topology.dimensions()[0]/7 + 2 : topology.dimensions()[0]/7 + 1;
        for (cell = 0; cell < board.length; cell++) {
            if (board[cell] == mover) {
                if (growPlayed) {
                    smear(potentials, cell, friendStress);
                }
            } else if (board[cell] != 0) {
                smear(potentials, cell, enemyStress);
            } else if (topology.neighbours()[cell].length < 4) {
                smear(potentials, cell, edgeStress);
            }
        }
        
        // The minimum is taken over every cell, occupied ones included.
        int min = Integer.MAX_VALUE;
        for (cell = 0; cell < board.length; cell++) {
            min = Math.min(min, potentials[cell]);
        }
        
        int[] newOrder = new int[order.length];
        int count = 0;
        int eidx;
        boolean isGood;
        for (int oidx = 0; oidx < order.length; oidx++) {
            eidx = order[oidx];
            cell = actions.get(eidx).toCell(this);
            isGood = cell == -1 || potentials[cell] == min;
            if (isGood) {
                newOrder[count++] = eidx;
            }
        }
        
        return Arrays.copyOf(newOrder, count);
    }
    
    /**
     * Writes piece at the cell, then recurses into neighbours below piece-1, giving a cone that
     * drops by one per step. E.g. piece 3 leaves 3 at the cell, 2 beside it and 1 one step further
     * out. Values only rise and never go below 0, so recursion depth is bounded by piece.
     */
    private void smear(int[] potentials, int cell, int piece) {
        
        potentials[cell] = piece;
        for (int ncell: topology.neighbours()[cell]) {
            if (potentials[ncell] < piece - 1) {
                smear(potentials, ncell, piece - 1);
            }
        }
    }

    /**
     * Renders the text once per drawer, caches it under the text itself, and centres it on the
     * cell by offsetting half its width and height. Because the text is the cache key, the same
     * text drawn in another colour reuses the first image.
     */
    void drawText(List<DrawableItem> result, Drawer drawer, String key, int cell, Color colour, int w, int h) {
        if (!drawer.containsKey(key)) {
            BufferedImage bi = FontUtilities.createTextImage(key, 1.0, colour, w, h);
            drawer.add(key, new ImageSet(-bi.getWidth()/2, -bi.getHeight()/2, 16, bi));
        }
        result.add(new DrawableItem(cell, key));
    }
    
    @Override
    public String stateDescription() {
        // Scores are recounted on each call; player 1 is reported as White and player 2 as Black.
        int[] scores = count();
        if (winner != 0) {
            return super.stateDescription() + "\nWhite: " + scores[1] + ", Black: " + scores[2];
        } 
            
        switch (turnType) {
            case ADD_OR_GROW:
                return getOwnerName() + " to add/grow/pass" + "\nWhite: " + scores[1] + ", Black: " + scores[2];
            case ADD_OR_SKIP:
                return getOwnerName() + " to add (compensation move) or skip" + "\nWhite: " + scores[1] + ", Black: " + scores[2];
            case GROW:
                return getOwnerName() + " to grow a group" + "\nWhite: " + scores[1] + ", Black: " + scores[2];
            default:
                return super.stateDescription();
        }
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        // Adds the stone skin whose keys drawables uses, including the "x" variants.
        skins.add(new GoStoneSkin());
        return skins;
    }

    /**
     * chashes is indexed by consecutivePasses, and tthashes holds one key per TurnType. phashes[0]
     * serves as the growPlayed marker.
     */
    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim) {
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        tthashes = HashGenerator.hashArray1D(r, 3);//for turn type
    }

    /**
     * Acts like a pass or a grow-ending skip in applyAction, with the same hash bracketing. It
     * then advances histCount and clears the cached actions and action hashes so generateActions
     * rebuilds.
     */
    @Override
    public void nullMove() {
        hash ^= chashes[consecutivePasses];
        hash ^= phashes[mover];
        hash ^= tthashes[turnType.ordinal()];
        if (growQueueCt > 0) {
            applyGrowQueue();
            advanceTurnAfterGrow();
        } else {
            if (++consecutivePasses >= 2) {
                checkWinner();
            }
            advancePlayer();
            growQueueCt = 0;
            turnType = TurnType.ADD_OR_GROW;
            lastCell = -1;
        }
        hash ^= tthashes[turnType.ordinal()];
        hash ^= phashes[mover];
        hash ^= chashes[consecutivePasses];
        histCount++;
        actions.clear();
        actionHashes = null;
    }
    
    /**
     * ADD_OR_GROW is the normal turn, ADD_OR_SKIP the compensation add, and GROW a grow in
     * progress. Ordinals index tthashes, so the constant order fixes which key each phase uses.
     */
    enum TurnType {
        ADD_OR_GROW,
        ADD_OR_SKIP,
        GROW;
    }
}
