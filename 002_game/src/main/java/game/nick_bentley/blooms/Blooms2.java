package game.nick_bentley.blooms;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.GroupGame;

import java.util.BitSet;
import java.util.List;

/**
 * Two-player Blooms variant.
 * <pre>
 *   Each player owns two colours and may place one piece of each colour per turn
 *   (the very first move of the game places a single piece).
 *
 *   At the end of each turn, enemy groups without liberties are captured.
 *   The first player to reach the required number of captured pieces wins.
 * </pre>
 */
public final class Blooms2 extends GroupGame
{
    private static final int NO_LAST = 0;
    private static final int YELLOW = 1;
    private static final int RED = 3;
    private static final int DARK = 2;
    private static final int GREY = 4;

    // Player ID => the colours that player places
    private static final int[][] PLAYER_COLOURS = { {}, { YELLOW, RED }, { DARK, GREY } };
    private static final int[] COLOUR_TO_OWNER = { 0, 1, 2, 1, 2 };
    private static final int[] TO_SIBLING = { 0, RED, GREY, YELLOW, DARK };

    // The last piece type added, or 0 if we are now ready to accept any colour.
    private int lastCol;

    private int numEmpties;

    // Stores the number of captures for each player.
    private int[] captured;
    private int counts;

    private BitSet empties;
    private BitSet onboard;


    // ------------------------------------------------------------------------
    // Instantiation
    // ------------------------------------------------------------------------
    public Blooms2(final Blooms2 that) {
        super(that);
        this.lastCol = that.lastCol;
        this.captured = that.captured.clone();
        this.counts = that.counts;
        this.numEmpties = that.numEmpties;
        this.empties = (BitSet) that.empties.clone();
        this.onboard = (BitSet) that.onboard.clone();
    }

    @Override
    public void init(Object resolver, final Object json) throws FactoryException {
        super.init(resolver, json);
        numEmpties = 0;
        empties = new BitSet(topology.cellCount());
        onboard = new BitSet(topology.cellCount());
        for (final int cell : topology.liveCells()) {
            empties.set(cell);
            onboard.set(cell);
            numEmpties++;
        }
        captured = new int[numPlayers + 1];
        counts = JSONUtilities.findInt(json, "numCaptures", 1);
        lastCol = NO_LAST;
    }

    public Blooms2() { }

    @Override
    public Blooms2 deepCopy() { return new Blooms2(this); }


    // ------------------------------------------------------------------------
    // Performance critical stuff...
    // ------------------------------------------------------------------------
    @Override
    public List<ActionInstance> generateActions() {
        if (actions.size() > 0) return actions;

        for (int cell = empties.nextSetBit(0); cell >= 0; cell = empties.nextSetBit(cell + 1)) {
            for (int col : PLAYER_COLOURS[mover]) {
                if (col == lastCol) continue;

                actions.add(new AddBloom(col, cell, null, AddBloom.CAT_NORMAL));
            }
        }

        if (lastCol != NO_LAST) {
            actions.add(new SkipSecondPlacement());
        }

        return actions;
    }

    @Override
    public int numActions() {
        // With no colour placed yet, each empty cell offers both of the mover's colours, giving
        // two actions per empty cell.
        if (lastCol == NO_LAST) return 2 * numEmpties;
        // After one placement only the sibling colour remains, plus one skip action at index
        // numEmpties.
        return numEmpties + 1;                          // option to skip
    }

    @Override
    public void applyAction(final ActionInstance ai) {
        switch (ai.idx()) {
            case Option.IDX:              // Skip second placement
                advancePlayer();
                break;

            case Add.IDX:
                int to = ai.toCell(this);
                int col = ((AddBloom) ai).colour;
                doAdd(to, col);
                break;

            default:
                break;
        }
    }

    /**
     * Places the piece, then either records it as the first of two placements or ends the turn.
     */
    private final void doAdd(int to, final int col) {
        board[to] = col;
        merge(to);
        empties.clear(to);
        --numEmpties;

        // The very first move of the game places only one piece
        if (histCount != 0 && lastCol == NO_LAST) {
            lastCol = board[to];
        } else {
            // Turn complete, so advance to next player's turn
            advancePlayer();
        }
    }

    // Applies the n-th action directly, without generating the action list.
    @Override
    public void applyNthAction(int n) {
        // Index layout matches numActions: n >> 1 is the empty-cell rank and n & 1 selects the
        // colour. For example, n = 5 gives the third empty cell with the second colour.
        if (lastCol == NO_LAST) {

            int eidx = n >> 1;
            int col = PLAYER_COLOURS[mover][n & 1];

            int cell = getNthEmpty(eidx);
            doAdd(cell, col);
        } else if (n == numEmpties) {
            advancePlayer();
        } else {
            int eidx = n;
            int col = TO_SIBLING[lastCol];

            int cell = getNthEmpty(eidx);
            doAdd(cell, col);
        }

        // The history count must rise after doAdd, because doAdd reads histCount == 0 to detect
        // the first move.
        histCount++;
        actions.clear();
        // Cached actions are cleared so that generateActions rebuilds them for the new state.
        actionHashes = null;                 // Actions have changed, so invalidate hashes
    }

    /**
     * Returns the cell of the eidx-th set bit in ascending order, or -1 if eidx is out of range.
     */
    private final int getNthEmpty(int eidx) {
        int count = 0;
        for (int cell = empties.nextSetBit(0); cell >= 0; cell = empties.nextSetBit(cell + 1)) {
            if (count == eidx) return cell;
            ++count;
        }
        return -1;
    }

    @Override
    public void applyActionOrIndex(int n, ActionInstance action) {
        throw new UnsupportedOperationException("Not compatible with AB search!");
    }

    @Override
    public void advancePlayer() {
        // Captures must be resolved before the winner check, which reads the updated capture
        // count.
        checkForCaptures();
        checkForWinner();

        // Not in the middle of 2nd placement for this player
        lastCol = NO_LAST;

        super.advancePlayer();
    }


    @Override
    public void nullMove() {
        advancePlayer();
        histCount++;                         // Null moves still count towards the history
        actions.clear();                     // no need to remember actions, they're not valid any more
        actionHashes = null;                 // no need to check actionHashes either, they're not valid any more
    }

    private void checkForCaptures() {

        BitSet checked = new BitSet(nextId);            // Don't check the same group twice...
        BitSet captures = new BitSet(nextId);           // Gather all the groups we're clearing off, here until we're done.

        boolean haveCaptured = false;

        // Get the occupied cells...
        BitSet occupied = (BitSet) empties.clone();
        // The complement of empties includes dead cells, so the and with onboard keeps live
        // occupied cells only.
        occupied.flip(0, board.length);
        occupied.and(onboard);

        // Go through all pieces on the board ...
        for (int cell = occupied.nextSetBit(0); cell >= 0; cell = occupied.nextSetBit(cell + 1)) {
            // mover ^ 3 maps player 1 to 2 and 2 to 1. Empty cells map to owner 0 and never match.
            if (COLOUR_TO_OWNER[board[cell]] != (mover ^ 3)) continue;           // Skip empty spaces and allies

            // Get anchor
            int gid = cellGroups[cell];

            // Skip groups we've already determined the capture status for.
            if (checked.get(gid)) continue;
            // A group is marked checked before its liberty test, so a group that survives is not
            // tested again.
            checked.set(gid);

            // Groups are only collected here and cleared afterwards, so removing one group cannot
            // give liberties to another in the same pass.
            if (!cellGroupHasLiberties(cell)) {                 // No liberties, so the group is captured
                captures.set(gid);
                captured[mover] += groupCounts[gid];
                // Captured stones become empty cells, so numEmpties rises by the group size.
                numEmpties += groupCounts[gid];

                // Note that we've got captures, so that we clear them off all at once
                haveCaptured = true;
            }
        }

        if (haveCaptured) {
            // Clear off all the captured groups
            for (int dead = occupied.nextSetBit(0); dead >= 0; dead = occupied.nextSetBit(dead + 1)) {

                if (captures.get(cellGroups[dead])) {
                    empties.set(dead);
                    board[dead] = 0;
                    --groupCounts[cellGroups[dead]];
                    cellGroups[dead] = 0;
                }
            }
        }
    }

    private void checkForWinner() {
        if (captured[mover] >= counts) {
            winner = mover;
        }
    }


    /**
     * @param resolver Drawer to get sizes/locations for drawing stuff
     */
    @Override
    public List<DrawableItem> drawables(final Object resolver) {
        final Drawer drawer = (Drawer) resolver;
        List<DrawableItem> results = super.drawables(resolver);

        // Draw the mover's available colours in their reserve positions first...
        for (int test : PLAYER_COLOURS[mover]) {
            // Skip the colour already placed this turn
            if (lastCol == test) continue;

            results.add(new DrawableItem(cellForColour(test), PieceSkin.key(test)));
        }

        for (int cell = 0; cell < board.length; cell ++) {
            // Draw board positions
            if (board[cell] != 0)
                results.add(new DrawableItem(cell, PieceSkin.key(board[cell])));
            else if (!topology.deadCells()[cell])
                results.add(new DrawableItem(cell, PieceSkin.key(0)));
        }

        // Display captured pieces
        for (int who = 1; who <= 2; who ++) {
            // Display in corners if non-zero
            if (captured[who] > 0) {
                // Capture piles follow the four reserve cells: player 1 at cellCount + 4, player 2
                // at cellCount + 5.
                int cell = topology.cellCount() + 3 + who;
                // PieceSkin key 6 is the p2 capture image and key 5 is the p1 capture image, so
                // each player's pile uses the other player's pieces.
                results.add(new DrawableItem(cell, PieceSkin.key(who == YELLOW ? 6 : 5)));
                drawText(results, drawer, Integer.toString(captured[who]), cell, Colours.WHITE.getColour());
            }
        }

        if (isDebug()) {
            for (int cell = 0; cell < board.length; cell++) {
                drawText(results, drawer, cellGroups[cell] + "/" + groupCounts[cellGroups[cell]] + (empties.get(cell) ? "*" : ""), cell, Colours.WHITE.getColour());
            }
        }

        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        int[] count = new int[3];
        for (final int cell : topology.liveCells()) {
            if (board[cell] != 0) count[COLOUR_TO_OWNER[board[cell]]]++;
        }
        return count;
    }

    private final boolean scoresImmutable() {
        // Scores are fixed once every empty cell is an eye and every group touches at least three of them.
        int[] eyes = new int[nextId];

        // The loop runs to nextId inclusive, although the eyes array has only nextId entries.
        for (int gid = 1; gid <= nextId; gid ++) {
            if (groupCounts[gid] <= 0) continue;
            for (int cell = empties.nextSetBit(0); cell >= 0; cell = empties.nextSetBit(cell + 1)) {
                // Any empty cell that is not an eye makes the scores changeable, whichever group
                // is being examined.
                if (!isEye(cell)) return false;
                if (isAdjacentToGroup(cell, gid))  {
                    eyes[gid] ++;
                }
            }
            if (eyes[gid] < 3) return false;
        }

        return true;
    }


    private boolean isAdjacentToGroup(int cell, int gid) {
        for(int n : topology.neighbours()[cell]) {
            if (cellGroups[n] == gid) return true;
        }
        return false;
    }



    private boolean isEye(int cell) {
        int [] neighbours = topology.neighbours()[cell];

        // Empty spaces with friendly neighbours are eyes (even if they might be falsies)
        for (int ncell : neighbours) {
            // All neighbours must share the owner of the first neighbour. An all-empty
            // neighbourhood also passes, because owner 0 equals owner 0.
            if (COLOUR_TO_OWNER[board[ncell]] != COLOUR_TO_OWNER[board[neighbours[0]]]) return false;
        }
        return true;
    }

    /**
     * Reserve cells lie just past the board: Yellow at +0, Red at +1, Dark at +2, Grey at +3.
     * These match the order in BloomsBoard.createPositions.
     */
    int cellForColour(int ccell) {
        switch (ccell) {
            case YELLOW:
                return topology.cellCount();
            case DARK:
                return topology.cellCount() + 2;
            case RED:
                return topology.cellCount() + 1;
            case GREY:
                return topology.cellCount() + 3;
            default:
                return -1;
        }
    }

    @Override
    public String getPlayerName(int playerId) {
        switch (playerId) {
            case 1:
                return "Yellow/Red";
            case 2:
                return "Black/Grey";
            default:
                return "";
        }
    }

    @Override
    public String stateDescription() {
        if (isTerminal()) {
            return super.stateDescription() + "\n" + getPlayerName(1) + "=" + captured[1] + ", " + getPlayerName(2) + "=" + captured[2];
        }

        StringBuilder sb = new StringBuilder();
        sb.append(getOwnerName());
        sb.append(" to play ");
        switch (this.mover) {
            case 1:
                if (lastCol == NO_LAST)
                    sb.append("any colour.\n");
                if (lastCol == RED)
                    sb.append("Yellow.\n");
                if (lastCol == YELLOW)
                    sb.append("Red.\n");
                break;
            case 2:
                if (lastCol == NO_LAST)
                    sb.append("any colour.\n");
                if (lastCol == GREY)
                    sb.append("Black.\n");
                if (lastCol == DARK)
                    sb.append("grey.\n");
                break;
        }

        // Resignation is suggested only when the scores are unequal and cannot change.
        if (captured[1] != captured[2] && scoresImmutable()) {
            sb.append(captured[1] > captured[2] ? getPlayerName(2) : getPlayerName(1));
            sb.append(" cannot catch up. Resignation suggested!");
        }

        return sb.toString();
    }

    @Override
    public String getInitialStateDescription() {
        return Integer.toString(counts) + (counts > 1 ? " captures to win" : " capture to win");
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new PieceSkin());
        return skins;
    }
}
