/*
 * Plays a stone-placement game in which each turn places one to three stones, and the winner is
 * the player whose largest connected group is biggest when the board fills. applyActionForCell
 * stores the stone and calls merge to update group ids and sizes. It then records the mover's
 * largest group in counts and sets counts[0] to the number of moves the next turn gets. Once
 * movesUsed reaches moveCount, the turn passes and that allowance is loaded into moveCount. A
 * pass, when the ruleset allows it, ends the turn early through specialMoveForIndex, and a
 * full-board tie is broken by checkAllGroups.
 */
package game.nick_bentley.ketchup;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.StrictPlacementGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

@SuppressWarnings({"CloneableClassWithoutClone", "CloneableClassInSecureContext"})
public class Ketchup extends StrictPlacementGame {

    // Each constant sets three switches that applyActionForCell, generateActions and numActions
    // read; init picks one by its name from the JSON.
    public enum Ruleset {
        KETCHUP_3(false, true, false),
        KETCHUP_4(true, false, false),
        CATCHUP_6(true, false, true);

        /**
         * Lets the mover pass once at least one stone has been placed in the current turn.
         */
        final boolean canPass;
        /**
         * When true, the next-turn check runs on every placement; when false, it runs only when
         * the placement grew the mover's largest group.
         */
        final boolean wheneverBehind;
        /**
         * When true, drawing level with the opponent's largest group also gives the next turn
         * three moves.
         */
        final boolean equalCounts;

        Ruleset(boolean canPass, boolean wheneverBehind, boolean equalCounts) {
            this.canPass = canPass;
            this.wheneverBehind = wheneverBehind;
            this.equalCounts = equalCounts;
        }
    }

    // Snapshot of one group's size and owner, used only to rank groups in checkAllGroups.
    private static class Group {
        int size;
        int owner;

        public Group(int size, int owner) {
            this.size = size;
            this.owner = owner;
        }
    }


    // Owner of each cell: 0 for empty, otherwise the player number.
    private int[] board;
    // counts[1] and counts[2] hold each player's largest group size; counts[0] holds the allowance
    // being built for the next turn, 2 unless raised to 3.
    private int[] counts;
    // Moves allowed in the current turn; movesUsed counts those already made in it.
    private int moveCount;
    private int movesUsed;
    private Ruleset ruleSet;

    // Group ids start at 1; cellGroups maps a cell to its group id, groupCounts and groupOwners
    // are indexed by that id. groupCounts is sized to cellCount+1 because nextId grows by one per
    // placement, reaching cellCount, and cells are never emptied.
    private int[] cellGroups;
    private int[] groupCounts;
    private int[] groupOwners;
    private int nextId;

    public Ketchup() {

    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);

        int numCells = topology.cellCount();
        board = new int[numCells];
        cellGroups = new int[numCells];
        groupCounts = new int[numCells+1];
        groupOwners = new int[numCells];
        // The first turn gets a single move; later turns take their allowance from counts[0].
        moveCount = 1;
        movesUsed = 0;
        nextId = 1;

        // Defaults to CATCHUP_6; Ruleset.valueOf throws IllegalArgumentException for a name that
        // matches no constant.
        String rules = JSONUtilities.findString(json, "ruleset", Ruleset.CATCHUP_6.name());
        ruleSet = Ruleset.valueOf(rules);

        counts = new int[numPlayers+1];
        counts[0] = 2;
    }

    // Copy constructor; the arrays are copied, so moves played on the copy leave the source
    // unchanged.
    public Ketchup(Ketchup target) {
        super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        cellGroups = Arrays.copyOf(target.cellGroups, target.cellGroups.length);
        groupCounts = Arrays.copyOf(target.groupCounts, target.groupCounts.length);
        groupOwners = Arrays.copyOf(target.groupOwners, target.groupOwners.length);
        counts = Arrays.copyOf(target.counts, target.counts.length);
        moveCount = target.moveCount;
        nextId = target.nextId;
        movesUsed = target.movesUsed;
        ruleSet = target.ruleSet;
    }

    @Override
    public List<ActionInstance> generateActions() {
        // Returns the cached list while it is filled; the pass is appended after the base
        // placements, so it takes the last index, as numActions counts it.
        if (!actions.isEmpty()) {
            return actions;
        }
        super.generateActions();
        if (ruleSet.canPass && movesUsed > 0) {
            ActionInstance pass = new ForcedPass();
            actions.add(pass);
        }

        return actions;
    }

    @Override
    public void applyActionForCell(int cell) {
        board[cell] = mover;
        int size = merge(cell);
        // size is compared before counts[mover] is updated, so this operand is true only when the
        // new group beats the mover's old maximum.
        boolean checkMoves = ruleSet.wheneverBehind | (size > counts[mover]);
        counts[mover] = Math.max(counts[mover], size);
        // A lone stone never earns the bonus. Example: mover 1 had a largest group of 2 and the
        // opponent 3; joining stones into a group of 4 makes counts[1]=4 > 3, so counts[0] becomes
        // 3 and the opponent's next turn has three moves.
        if (checkMoves && counts[mover] > 1) {
            if (counts[mover] > counts[mover^3]) {
                counts[0] = 3;
            }
            if (ruleSet.equalCounts && counts[mover]==counts[mover^3]) {
                counts[0] = 3;
            }
        }
        movesUsed++;

        // Cells are never emptied, so a full board ends the game; the larger best group wins, and
        // equal ones go to checkAllGroups.
        if (numEmpties() == 0) {
            if (counts[1] > counts[2]) {
                winner = 1;
            } else {
                if (counts[1] < counts[2]) {
                    winner = 2;
                } else {
                    checkAllGroups();
                }
            }
        }

        // Turn end: switch players, load the allowance earned this turn, and reset counts[0] to
        // the default of 2.
        if (movesUsed >= moveCount) {
            advancePlayer();
            moveCount = counts[0];
            counts[0] = 2;
            movesUsed = 0;
        }
    }


    @Override
    public void specialMoveForIndex(int n) {
        // Same turn-end steps as applyActionForCell; the pass also toggles phashes[0] in the hash.
        advancePlayer();
        moveCount = counts[0];
        counts[0] = 2;
        movesUsed = 0;
        hash ^= phashes[0];
    }

    @Override
    public int numActions() {
        // One action per empty cell, plus the pass once a stone has been placed this turn under a
        // ruleset that allows passing.
        return movesUsed > 0 && ruleSet.canPass ? numEmpties()+1 : numEmpties();
    }

    // Collects each distinct group id once, splits the groups by owner, sorts both lists largest
    // first and compares them pair by pair; the first differing size decides. Example: sizes 5,3,2
    // against 5,3,1 give player 1 the win at the third pair.
    private void checkAllGroups() {
        Map<Integer, Group> groups = new HashMap<Integer, Group>();
        for (int cell : topology.liveCells()) {
            int owner = board[cell];
            if (owner==0) continue;

            int groupId = cellGroups[cell];
            Integer key = groupId;
            if (!groups.containsKey(key)) {
                groups.put(key, new Group(groupCounts[groupId], owner));
            }
        }

        List<Group> wlist = new ArrayList<Group>();
        List<Group> blist = new ArrayList<Group>();

        for (Group g : groups.values()) {
            if (g.owner==1) {
                wlist.add(g);
            } else {
                blist.add(g);
            }
        }

        wlist.sort((a,b) -> Integer.compare(b.size,a.size));
        blist.sort((a,b) -> Integer.compare(b.size,a.size));

        for (int i=0;i<wlist.size() && i<blist.size();i++) {
            if (wlist.get(i).size > blist.get(i).size) {
                winner=1;
                return;
            } else if (wlist.get(i).size < blist.get(i).size) {
                winner=2;
                return;
            }
        }
        // Every compared pair matched, so the player with more groups wins; equal group counts set
        // winner to -1.
        if (wlist.size() > blist.size()) {
            winner=1;
        } else if (wlist.size() < blist.size()) {
            winner = 2;
        } else {
            winner = -1;
        }
    }

    // Gives the new stone a fresh id of size 1, then folds each same-owner neighbour's group into
    // the smaller id, so connected stones always share the lowest id among them. Example: new id 7
    // touching groups 3 and 5 merges 7 into 3, then 5 into 3, and returns groupCounts[3].
    private int merge(int cellId) {
        int value = board[cellId];
        int newId = nextId;
        cellGroups[cellId] = nextId;
        groupCounts[nextId] = 1;
        nextId++;
        for (int nextCell : topology.neighbours()[cellId]) {
            if (board[nextCell]==value) {
                int min = Math.min(cellGroups[cellId], cellGroups[nextCell]);
                int max = Math.max(cellGroups[cellId], cellGroups[nextCell]);
                if (min!=max) {
                    merge(min, max);
                }

                // newId ends as the surviving id, since every merge keeps the smaller one.
                newId = Math.min(newId, min);
            }
        }
        return groupCounts[newId];
    }

    // Adds group max's size to min and relabels its cells with a full scan of cellGroups, which
    // costs time linear in the board size for each merge.
    private void merge(int min, int max) {
        if (min==max) return;
        groupCounts[min] += groupCounts[max];
        groupCounts[max] = 0;
        for (int i=0;i<cellGroups.length;i++) {
            if (cellGroups[i]==max) {
                cellGroups[i]=min;
            }
        }
    }

    @Override
    public void evaluate() {
        int numActions = numActions();
        int stepCounter = 0;
        try {
            // Random playout from this state; a negative maxMovesInPlayout means no step limit.
            // numActions is refreshed after each move because the empties and the pass option
            // change.
            while (!isTerminal() && (maxMovesInPlayout < 0 || stepCounter++ < maxMovesInPlayout)) {
                if (numActions==0) {
                    throw new UnsupportedOperationException("No moves available, but game not in terminal state."+stateDebug());
                }
                int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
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

    @Override
    public Ketchup deepCopy() {
        return new Ketchup(this);
    }

    @Override
    public String stateDescription() {
        if (isTerminal()) {
            return super.stateDescription();
        } else {
            String pname = getOwnerName();
            return pname+" to move "+(movesUsed+1)+"/"+moveCount+" (w="+counts[1]+", b="+counts[2]+")";
        }
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);

        int numCells = topology.cellCount();

        if (isTerminal()) {
            for (int cell = 0; cell < numCells; cell++) {
                int owner = board[cell];
                if (owner == 0) {
                    continue;
                }

                // At game end, stones in a group as large as their owner's best are drawn
                // normally, and the rest are drawn with an x-suffixed key.
                if (counts[owner] == groupCounts[cellGroups[cell]]) {
                    results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner));
                } else {
                    results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner + "x"));
                }
            }
        } else {
            for (int cell=0;cell<numCells;cell++) {
                int owner = board[cell];
                if (owner==0) continue;
                results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName()+"#"+owner));
            }
        }

        return results;
    }


    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }


}
