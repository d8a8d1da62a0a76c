/*
 * Runs a Go-like game in which a group left without liberties is marked smothered instead of being
 * removed. A placement merges into neighbouring groups, then smothers enemy groups left without
 * liberties, and then its own group if it has none. While the mover has smothered stones, the only
 * moves relocate a smothered stone that touches an enemy, which frees nearby smothered groups and
 * splits the old group. A swap is offered on the second turn, and a player with no move passes and
 * loses.
 */
package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

//Captures are smothers

public class Fugo extends BaseGame {
    //region Member Variables
    private boolean p1Black;
    protected int[] board;
    /**
     * Per-cell smothered flag; smotheredCount tallies flagged stones per owner, and both are
     * changed only by smotherGroup and unsmother, which count just the cells whose flag flips.
     */
    protected boolean isSmothered[];
    protected int smotheredCount[];
    /**
     * Group id per stone; merge and kill keep touching same-owner stones on one id, and kill sets
     * a cell it empties back to 0.
     */
    protected int[] cellGroups;
    protected int nextId;

    /**
     * Pre-increments, so with nextId starting at 1 the first id handed out is 2; ids are never
     * reused.
     */
    public int getNextId() {return ++nextId;}
    //endregion

    //region Contruction and Initialization
    public Fugo() {
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        int numCells = topology.cellCount();
        board = new int[numCells];
        cellGroups = new int[numCells];
        isSmothered = new boolean[numCells];
        smotheredCount = new int[numPlayers + 1];
        nextId = 1;
        // -1 until the first Add records a cell; SwapSides later targets this cell.
        lastCell = -1;
        p1Black = true;

        if (isDebug()) {
            System.out.println("Debug mode");
        }
    }

    public Fugo(Fugo target) {
        super(target);
        // State arrays are cloned so the copy can move independently; disruptions is not copied
        // and is allocated lazily by kill.
        board = target.board.clone();
        nextId = target.nextId;
        cellGroups = target.cellGroups.clone();
        isSmothered = target.isSmothered.clone();
        smotheredCount = target.smotheredCount.clone();
        p1Black = target.p1Black;
        lastCell = target.lastCell;
    }

    @Override
    public Fugo deepCopy() {return new Fugo(this);}


    //endregion

    //region Move Generation and Application
    @Override
    public List<ActionInstance> generateActions() {
        if (!actions.isEmpty())
            return actions;

        // A mover holding smothered stones may only relocate one that touches an enemy; ordinary
        // placement is not offered then.
        if (smotheredCount[mover] > 0) {
            // Smothered stones next to an enemy must be moved
            for (int from = 0; from < board.length; from++) {
                if ((board[from] == mover) && isSmothered[from] && hasEnemyNeighbour(from)) {
                    for (int to = 0; to < board.length; to++) {
                        // The destination must differ from the source and either have its own
                        // liberty or join a friendly group that keeps one; the source stone is
                        // still on the board during this check.
                        if (to != from && board[to] == 0 && (cellHasLiberties(to) || cellHasFriendWithLiberties(to))) {
                            actions.add(new Translate(from, to));
                        }
                    }
                }
            }
        } else {
            for (int cell = 0; cell < board.length; cell++) {
                if (board[cell] == 0) {
                    // Cell Empty
                    if (cellHasLiberties(cell) || cellHasFriendWithLiberties(cell) || cellCanSmother(cell)) {
                        actions.add(new Add(cell));
                    }
                }
            }
        }
        // On the second turn the swap is offered alongside the normal moves, pointing at the first
        // stone played.
        if (histCount == 1) {
            actions.add(new SwapSides(lastCell));
        }
        // A pass appears only when nothing else is legal, and applying it loses the game.
        if (actions.isEmpty()) {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    @Override
    public void applyAction(ActionInstance ai) {
        // Action index numbers match method indexes
        switch (ai.idx()) {
            //add
            case Add.IDX:
                final int cell = ai.toCell(this);
                addToBoard(cell);
                lastCell = cell;
                break;
            // translate
            case Translate.IDX:
                final int from = ai.fromCell(this);

                // Doing any local damage first
                for (int ncell : topology.neighbours()[from]) {
                    if (board[ncell] == (mover ^ 3)) {
                        if (isSmothered[ncell]) {
                            unsmother(ncell);
                        }
                    }
                }
                unsmother(from);
                kill(from);

                final int to = ai.toCell(this);
                // Placing at the destination can smother enemy groups or the mover's new group
                // again.
                addToBoard(to);
                break;
            case SwapSides.IDX:
                // The first stone changes owner to player 2, and p1Black flips the names and stone
                // colours; its group id is left as it was.
                p1Black = false;
                board[lastCell] = 2;
                break;
            case ForcedPass.IDX:
                // The passing player loses.
                winner = mover ^ 3;
                break;
        }

        advancePlayer();
    }
    //endregion

    //region Heavy Lifting
    void addToBoard(int cell) {
        // merge runs first so that liberty checks see the joined group; enemy groups are tested
        // before the mover's own group.
        board[cell] = mover;
        merge(cell);
        for (int ncell : topology.neighbours()[cell]) {
            if (board[ncell] == (mover ^ 3)) {
                if (!isSmothered[ncell] && !cellGroupHasLiberties(ncell)) {
                    smotherGroup(ncell);
                }
            }
        }

        if (!cellGroupHasLiberties(cell)) {
            smotherGroup(cell);
        }
    }

    /**
     * Maps player id to stone colour for drawing: while p1Black holds, 1 and 2 are exchanged;
     * after a swap the id is used as is, and 0 (empty) is unchanged.
     */
    int swapsies(int player) {
        if (player == 0) {
            return player;
        } else {
            return p1Black ? player ^ 3 : player;
        }
    }

    private final int MAX_MERGERS = 64;
    /**
     * Scratch list of group ids to fold into the smallest one; one call can record at most 64
     * entries.
     */
    private final int[] mergers = new int[MAX_MERGERS];

    /**
     * Gives the cell the smallest group id among its same-valued neighbours and folds the larger
     * ids into it. Neighbour groups 5, 3, 5 give min 5, then mergers [5] with min 3, then [5, 5].
     * The cell gets 3 and group 5 is relabelled 3; relabelling 5 a second time finds nothing. With
     * no matching neighbour, the cell gets a fresh id.
     */
    protected void merge(int cellId) {
        int value = board[cellId];
        int mCount = 0;
        int minGroup = Integer.MAX_VALUE;

        for (int ncell : topology.neighbours()[cellId]) {
            if (ncell >= 0) {
                if (board[ncell] == value) {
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
        }

        if (minGroup != Integer.MAX_VALUE) {
            cellGroups[cellId] = minGroup;
            for (int g = 0; g < mCount; g++) {
                merge(minGroup, mergers[g]);
            }
        } else {
            final int next = getNextId();
            cellGroups[cellId] = next;
        }
    }

    /**
     * Relabels by scanning every cell; equal ids are a no-op.
     */
    private void merge(int min, int max) {
        if (min != max) {
            for (int i = 0; i < cellGroups.length; i++) {
                if (cellGroups[i] == max) {
                    cellGroups[i] = min;
                }
            }
        }
    }

    @Override
    public void advancePlayer() {
        // Keeps the hash's side-to-move key in step with mover.
        hash ^= phashes[mover];
        lastPlayer = mover;
        mover ^= 0x3;
        hash ^= phashes[mover];
    }
    //endregion

    //region Cell Queries
    private boolean hasEnemyNeighbour(int cell) {
        for (int ncell : topology.neighbours()[cell]) {
            if (board[ncell] == (mover ^ 3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every cell for the group's id; only newly flagged cells raise the owner's count, so
     * calling this on a group that is already smothered leaves the counts unchanged.
     */
    private void smotherGroup(int cell) {
        int group = cellGroups[cell];
        for (int groupcell = 0; groupcell < cellGroups.length; groupcell++) {
            if (cellGroups[groupcell] == group) {
                if (!isSmothered[groupcell]) {
                    smotheredCount[board[groupcell]]++;
                }
                isSmothered[groupcell] = true;
            }
        }
    }

    private void unsmother(int cell) {
        int group = cellGroups[cell];
        for (int groupcell = 0; groupcell < cellGroups.length; groupcell++) {
            if (cellGroups[groupcell] == group && isSmothered[groupcell]) {
                smotheredCount[board[groupcell]]--;
                isSmothered[groupcell] = false;
            }
        }
    }

    /**
     * Scratch list of cells from a broken group, sized to the board on first use.
     */
    int disruptions[] = null;

    /**
     * Empties the cell and gives each remaining member of its old group a fresh id, then merges
     * each member with its neighbours again. If group 7 is a line a-b-c and b is removed, a and c
     * end up as two separate groups.
     */
    protected void kill(int cell) {
        if (disruptions == null)
            disruptions = new int[board.length];
        int count = 0;

        final int oldId = cellGroups[cell];

        cellGroups[cell] = 0;
        board[cell] = 0;

        // Regroup the remaining cells of the old group
        for (int groupcell = 0; groupcell < board.length; groupcell++) {
            if (cellGroups[groupcell] == oldId) {
                cellGroups[groupcell] = getNextId();
                disruptions[count++] = groupcell;
            }
        }
        for (int i = 0; i < count; i++) {
            int dcell = disruptions[i];
            merge(dcell);
        }
    }

    protected boolean cellCanSmother(int cell) {
        // Marking the candidate with -1 makes it neither empty nor either player's, so it stops
        // counting as a liberty for its neighbours.
        board[cell] = -1;
        boolean canCapture = false;

        for (int ncell : topology.neighbours()[cell]) {
            if (ncell >= 0) {
                if (board[ncell] == (mover ^ 3)) {
                    //if cell has no liberties then we can capture
                    canCapture = !cellGroupHasLiberties(ncell);
                }
            }
            if (canCapture)
                break;
        }
        board[cell] = 0;
        return canCapture;
    }

    private boolean cellGroupHasLiberties(int cell) {
        // Checks the cell itself first, then every other cell carrying the same group id.
        if (cellHasLiberties(cell)) {
            return true;
        } else {
            int group = cellGroups[cell];
            for (int c = 0; c < cellGroups.length; c++) {
                if (cellGroups[c] == group && c != cell) {
                    if (cellHasLiberties(c)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean cellHasLiberties(int cell) {
        for (int lcell : topology.neighbours()[cell]) {
            if (lcell >= 0 && board[lcell] == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean cellHasFriendWithLiberties(int cell) {
        // Temporarily fills the cell, as in cellCanSmother, so that a friendly group does not
        // count the candidate as its own liberty; the cell is reset to 0, so it must be empty on
        // entry.
        board[cell] = -1;
        boolean hasLiberties = false;
        for (int ncell : topology.neighbours()[cell]) {
            if (ncell >= 0) {
                if (board[ncell] == mover) {
                    hasLiberties = cellGroupHasLiberties(ncell);
                }
            }
            if (hasLiberties)
                break;
        }
        board[cell] = 0;
        return hasLiberties;
    }
    //endregion

    int lastCell;

    //region Logging and Display
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);

        for (int cell = 0; cell < board.length; cell++) {
            switch (board[cell]) {
                case 0:
                    break;
                default:
                    // Colours are chosen through swapsies, so they follow who took the swap rather
                    // than the raw player id.
                    results.add(new DrawableItem(cell, GoStoneSkin.key(swapsies(board[cell]))));
                    break;
            }
        }


        // Also prints each cell's group id to stdout, with x for smothered, starting a new line
        // every dimensions()[0] cells.
        for (int cell = 0; cell < board.length; cell++) {
            if (cell % topology.dimensions()[0] == 0) {
                System.out.println();
            }
            System.out.print(topology.cellToDescription(cell) + ":" + cellGroups[cell] + (isSmothered[cell]? "x":" ") + "    ");
        }

        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }

    @Override
    public String getPlayerName(int playerId) {
        // Names are fixed until two moves have been made; after that they follow whether the swap
        // was taken. Any other id gives "".
        switch (playerId) {
            case 1: {
                if (histCount < 2)
                    return "Black (p1)";
                else
                    return p1Black ? "Black (p1)" : "White (p1)";
            }
            case 2: {
                if (histCount < 2)
                    return "White (p2)";
                else
                    return p1Black ? "White (p2)" : "Black (p2)";
            }
        }
        return "";
    }

    @Override
    public List<aiai.core.skin.Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }
    //endregion

    @Override
    public void nullMove() {
        // Passes the turn without touching the board, counts it in histCount and clears the cached
        // actions and their hashes so they are regenerated.
        advancePlayer();
        histCount++;
        actions.clear();
        actionHashes = null;
    }
}
