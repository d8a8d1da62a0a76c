/*
 * Keeps the stone layout, group membership and a shrinking list of empty cells, and splits each
 * turn into a grow phase and a create phase, tracked by groupsToGrow. generateActions offers moves
 * as indexes into empties, and applyAction resolves them through popEmpties; creating a group
 * hands the turn over and recounts the new mover's groups. The hash covers the stones, the mover
 * and the mover's remaining growth count, so applyAction and nullMove both remove the last two and
 * then add them back around each change.
 */
package game.st.symplest;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.Domain;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * Each turn the mover grows each of their groups by one cell, then starts a new group
 * on a cell with no friendly neighbour. A player who has to pass loses.
 */
public class Itsy extends BaseGame {
    /**
     * Holds an index into empties, not a cell, so the same instance names whichever cell sits at
     * that index in the game it is resolved against.
     */
    public static final class AddFromEmpty extends Add {
        public AddFromEmpty(int idx) { super(idx); }
        @Override public int toCell(Domain resolver) {
            Itsy g = (Itsy)resolver;
            return g.empties[cell()];
        }
    }
    /**
     * Holds one prebuilt action per empties index, shared by all copies; entries at or past
     * numEmpties are never offered.
     */
    private ActionInstance[] addList;
    private int[] board; // From Cell to color
    private int[] cellGroups; // cell to group ID
    private int[] groupOwners; // From group ID to color
    private int nextId;
    private boolean[] groupsGrown; // From group ID to grown this turn
    /**
     * Live empty cells occupy positions 0 to numEmpties-1, and a removal moves the last entry into
     * the gap, so order is not kept.
     */
    int[] empties; // sized for the number of cells the topology has
    private int numEmpties;
    /**
     * Counts how many of the mover's groups must still grow this turn; 0 means the mover is in the
     * create phase.
     */
    private int groupsToGrow;
    private long[][] ghashes;

    public Itsy() { }
    @Override
    public Itsy deepCopy() { return new Itsy(this); }

    /**
     * State arrays are cloned, while addList and ghashes are shared because no move modifies them.
     */
    public Itsy(Itsy that) {
        super(that);
        board = that.board.clone();
        cellGroups = that.cellGroups.clone();
        groupOwners = that.groupOwners.clone();
        nextId = that.nextId;
        if (that.groupsGrown != null)
            groupsGrown = that.groupsGrown.clone();
        groupsToGrow = that.groupsToGrow;
        empties = that.empties.clone();
        numEmpties = that.numEmpties;
        addList = that.addList;
        ghashes = that.ghashes;
    }

    @Override public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        int numCells = topology.cellCount();
        board = new int[numCells];
        empties = new int[topology.cellCount()];
        addList = new ActionInstance[topology.cellCount()];
        numEmpties = 0;
        for (int cell : topology.liveCells()) {
            addList[numEmpties] = new AddFromEmpty(numEmpties);
            empties[numEmpties++] = cell;
        }

        cellGroups = new int[numCells];
        groupOwners = new int[numCells];
        groupsGrown = null;
        groupsGrown = new boolean[0];
        // Group ids start at 1, so slot 0 of groupOwners stays 0 and is never counted for a
        // player; groupsToGrow starts at 0, so the first move creates a group.
        nextId = 0;
    }

    @Override public List<ActionInstance> generateActions() {
        if (!actions.isEmpty()) return actions;
        if (groupsToGrow == 0) { // If there are no groups to grow, then really anything goes - but not adjacent
            for (int eidx = 0; eidx < numEmpties; ++eidx) {
                int cell = empties[eidx];
                if (noFriendlyNeighbouringGroups(cell))
                    actions.add(addList[eidx]);
            }
        } else { // if there are groups to grow, then there's a specific move for each one
            for (int eidx = 0; eidx < numEmpties; ++eidx) {
                int cell = empties[eidx];
                int gid = exactlyOneFriendlyNeighbouringGroup(cell);
                // A cell touching two different friendly groups is excluded, so groups never
                // merge, and so is a cell whose only friendly group has already grown this turn.
                if (gid >= 0 && !groupsGrown[gid])
                    actions.add(addList[eidx]);
            }
        }
        // The pass comes when no un-grown group has a cell to grow into, or, in the create phase,
        // when every empty cell touches a friendly stone; applyAction then makes the mover lose.
        if (actions.isEmpty()) actions.add(new ForcedPass());
        return actions;
    }

    /**
     * Returns the id of the single friendly group around the cell, or -1 when there is none or
     * there are two distinct ones; several neighbours from the same group still count as one.
     */
    private int exactlyOneFriendlyNeighbouringGroup(int cell) {
        int gid = -1;
        for (int ncell : topology.neighbours()[cell]) {
            if (board[ncell] == mover) {
                if (gid < 0)
                    gid = cellGroups[ncell];
                else if (cellGroups[ncell] != gid)
                    return -1;
            }
        }
        return gid;
    }

    private boolean noFriendlyNeighbouringGroups(int cell) {
        for (int ncell : topology.neighbours()[cell]) {
            if (board[ncell] == mover) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void applyAction(ActionInstance ai) {
        // Mover and growth count are unhashed first because the create branch below changes both.
        hash ^= ghashes[mover][groupsToGrow];
        hash ^= phashes[mover];
        int cell;
        int gid;
        switch (ai.idx()) {
            case ForcedPass.IDX: // This will execute only for forced passes
                hash ^= chashes[1];
                winner = mover ^ 3; // the player who has to pass loses
                break;
            case Add.IDX:
                // The action carries an empties index; popEmpties turns it into the cell and
                // removes that cell from the empty list.
                cell = popEmpties(((Add) ai).cell());
                board[cell] = mover;
                hash ^= hashes[mover][cell];
                if (groupsToGrow == 0) {
                    // Create phase: the stone starts group nextId+1, then the turn passes and
                    // groupsToGrow is recounted for the new mover. Example: after player 1 founds
                    // group 3 while player 2 owns only group 2, player 2 must grow one group.
                    cellGroups[cell] = ++nextId;
                    groupOwners[nextId] = mover;
                    advancePlayer();
                    groupsGrown = new boolean[nextId+1]; // index 0 isn't used but get the size right anyway
                    for (gid=0; gid<=nextId; ++gid)
                        if (groupOwners[gid] == mover) ++groupsToGrow;
                } else {
                    // Grow phase: the target was generated with exactly one un-grown friendly
                    // group around it, so gid is that group.
                    gid = exactlyOneFriendlyNeighbouringGroup(cell);
                    cellGroups[cell] = gid;
                    groupsGrown[gid] = true;
                    --groupsToGrow;
                }
                break;
        }

        hash ^= ghashes[mover][groupsToGrow];
        hash ^= phashes[mover];

    }

    /**
     * Swap-remove takes constant time; the last entry moves into idx, so after the list changes
     * the same index refers to a different cell.
     */
    private int popEmpties(int idx) {
        int cell = empties[idx];
        empties[idx] = empties[--numEmpties];
        return cell;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        Drawer drawer = (Drawer)resolver;
        for (int cell=0; cell<board.length; ++cell) {
            int owner = board[cell];
            if (owner != 0) {
                String modifier = "";
                // The mover's stones use the "x" variant when their group needs no growth right
                // now: all of them in the create phase, and grown groups in the grow phase.
                if (owner==mover && (groupsToGrow==0 || groupsGrown[cellGroups[cell]]))
                    modifier = "x";
                results.add(new DrawableItem(cell, GoStoneSkin.key(owner)+modifier));
            }
        }
        // Each legal placement gets a green star at its cell.
        for (ActionInstance ai : generateActions()) {
            if (!ai.isPass()) {
                int eidx = ((AddFromEmpty)ai).cell();
                drawText(results, drawer, "*", empties[eidx], Colours.GREEN.getColour(), drawer.cellSize(), drawer.cellSize());
            }
        }

        return results;
    }
    @Override
    public int[] getOwnedPieceCounts() { return countPieces(board); }
    /**
     * The text image is built once per key and stored in the drawer, so later calls only add a
     * reference to it.
     */
    void drawText(List<DrawableItem> result, Drawer drawer, String key, int cell, Color colour, int w, int h) {
        if (!drawer.containsKey(key)) { // Have to generate it
            BufferedImage bi = FontUtilities.createTextImage(key, 1.0, colour, w, h);
            drawer.add(key, new ImageSet(-bi.getWidth()/2, -bi.getHeight()/2, 16, bi));
        }
        result.add(new DrawableItem(cell, key));
    }

    @Override
    public String stateDescription() {
        if (winner != 0)
            return super.stateDescription();
        if (groupsToGrow == 0)
            return getOwnerName() + " to create a new group";
        return getOwnerName() + " to grow a group";
    }

    @Override public List<Skin> skins() { List<Skin> result = super.skins();
        result.add(new GoStoneSkin());
        return result;
    }

    @Override public void initHashes(int pieceDim, int boardDim, int playerDim) {
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim+2);
        ghashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
    }
    @Override
    public void nullMove() {
        hash ^= ghashes[mover][groupsToGrow];
        hash ^= phashes[mover];

        if (groupsToGrow==0) {
            advancePlayer();
            groupsGrown = new boolean[nextId+1]; // index 0 isn't used but get the size right anyway
            for (int gid=0; gid<=nextId; ++gid)
                if (groupOwners[gid] == mover)
                    ++groupsToGrow;
        } else {
            --groupsToGrow;
        }
        hash ^= ghashes[mover][groupsToGrow];
        hash ^= phashes[mover];

        ++histCount;
        actions.clear();
        actionHashes = null;
    }
}
