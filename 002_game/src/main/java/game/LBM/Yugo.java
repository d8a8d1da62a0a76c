/*
 * Runs a Go-like placement game on the engine's topology, with a two-turn opening and stones that
 * can survive capture. The first turn picks a komi from 0 to 10 and the second picks colours;
 * after that each turn is a placement, taking the button while nobody holds it, or a voluntary
 * pass. Two consecutive passes make countScores set the winner. board records who owns each cell
 * and cellGroups gives each stone a connected-group id kept current by merge, which the liberty
 * tests and captureGroup depend on, while advancePlayer and setPasses keep the running hash in
 * step with mover and the pass count.
 */
package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;

import world.piece.skin.DraughtsManSkin;

public class Yugo extends BaseGame {

    /**
     * Choice values carried by the colour Options at the second turn.
     */
    private static final int PLAY_BLACK = 1, PLAY_WHITE = 2;

    /**
     * buttonOwner stays 0 until a player takes the button; countScores gives that player an extra
     * half point.
     */
    private int komi, buttonOwner;

    private boolean p1Black;

    /**
     * Marks stones whose placement captured an opposing group; captureGroup leaves these on the
     * board.
     */
    private boolean[] isKing;
    /**
     * board holds 0 for empty or the owning player 1 or 2, and briefly -1 during the legality
     * probes; cellGroups holds 0 for an empty cell.
     */
    protected int[] board, cellGroups;
    protected int nextId;

    /**
     * Pre-increments, so after init the first id handed out is 2, and ids are never reused;
     * countScores sizes isAlive by nextId for that reason.
     */
    public int getNextId() {
        nextId++;
        return nextId;
    }

    public Yugo() {
        super();
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        final int numCells = topology.cellCount();
        board = new int[numCells];
        cellGroups = new int[numCells];
        nextId = 1;
        p1Black = true;

        // Whatever is read here is replaced by the Option picked on the first turn.
        komi = JSONUtilities.findInt(json, "komi", komi);
        isKing = new boolean[board.length];

        if (isDebug()) System.out.println("Debug mode");
    }

    /**
     * Clones the arrays so a copy can play on without changing this state; the mergers and
     * notCaptured scratch buffers are not copied, because each instance gets its own.
     */
    public Yugo(Yugo target) {
        super(target);
        board = target.board.clone();
        nextId = target.nextId;
        cellGroups = target.cellGroups.clone();
        isKing = target.isKing.clone();
        buttonOwner = target.buttonOwner;
        komi = target.komi;
        p1Black = target.p1Black;
    }

    @Override
    public Yugo deepCopy() {
        return new Yugo(this);
    }

    @Override
    public List<ActionInstance> generateActions() {
        // The list is cached and returned while non-empty; nullMove clears it.
        if (!actions.isEmpty()) return actions;

        switch (histCount) {
            case 0:
                for (int i=0; i<=10; i++) {
                    actions.add(new Option(i, "Komi="+i));
                }
                break;
            case 1:
                actions.add(new Option(PLAY_BLACK,"Play Black"));
                actions.add(new Option(PLAY_WHITE,"Play White"));
                break;

            default:
                for (int cell=0; cell<board.length; cell++) {
                    // A cell is offered if it has an empty neighbour, joins a friendly group that
                    // keeps a liberty elsewhere, or removes the last liberty of an adjacent enemy
                    // group.
                    if (board[cell]==0 && (cellHasLiberties(cell) || cellHasFriendWithLiberties(cell) || cellCanCapture(cell))) {
                        actions.add(new Add(cell));
                    }
                }
                actions.add(buttonOwner==0 ? new TakeTheButton() : new VoluntaryPass());
        }

        return actions;
    }

    @Override
    public void applyAction(ActionInstance ai) {
        switch (histCount) {

            case 0:
                Option o = (Option)ai;
                komi = o.choice();
                advancePlayer();
                break;

            case 1:
                o = (Option)ai;
                // Player 2 makes this choice. Choosing White sets p1Black and hands the move to
                // player 1; choosing Black keeps player 2 to move, so Black always moves first.
                p1Black = o.choice() == PLAY_WHITE;
                if (p1Black) advancePlayer();
                break;

            default:
                if (ai.isPass()) {
                    // Only the second pass in a row scores the game; a placement resets the count
                    // to 0.
                    setPasses(consecutivePasses+1);
                    if (consecutivePasses >= 2) {
                        double[] scores = countScores();
                        if (scores[1] == scores[2]) winner = -1;
                        else winner = scores[1]>scores[2] ? 1 : 2;
                    }
                } else if (ai.idx()!=TakeTheButton.IDX) {
                    int cell = ai.toCell(this);
                    board[cell] = mover;
                    merge(cell);

                    // A capture crowns the stone just placed, so that stone survives if its own
                    // group is captured later.
                    for (int ncell : topology.neighbours()[cell]) {
                        if (board[ncell]==(mover ^ 3) && cellGroupHasLiberties(ncell)==false) {
                            isKing[cell] = true;
                            captureGroup(ncell);
                        }
                    }
                    // Own group is tested only after enemy captures, since those captures may have
                    // freed the liberties it needs.
                    if (cellGroupHasLiberties(cell)==false) captureGroup(cell);
                    setPasses(0);
                } else {
                    buttonOwner = mover;
                }
                advancePlayer();
        }
    }

    /**
     * Maps a player number to a piece colour for drawing: when p1Black is set, player 1 draws as
     * colour 2 and player 2 as colour 1.
     */
    int swapsies(int player) {
        if (player==0) return 0; //neutral piece
        return p1Black ? player ^ 3 : player;
    }

    private final int MAX_MERGERS = 64;
    private final int[] mergers = new int[MAX_MERGERS];

    /**
     * Joins the stone to the lowest group id among its same-coloured neighbours and relabels the
     * others. With neighbour groups 5, 3 and 7, minGroup becomes 5, then 3 with 5 queued, then 7
     * is queued, so the cell and groups 5 and 7 all become 3. Each neighbour adds at most one
     * entry to mergers.
     */
    protected void merge(int cellId) {
        final int value = board[cellId];
        int mCount = 0;
        int minGroup = Integer.MAX_VALUE;
        for (int ncell : topology.neighbours()[cellId]) {
            if (ncell<0 || board[ncell]!=value) continue;
            int newGroup = cellGroups[ncell];
            if (minGroup==Integer.MAX_VALUE) {
                minGroup = newGroup;
            } else if (minGroup < newGroup) {
                mergers[mCount++] = newGroup;
            } else if (minGroup > newGroup) {
                mergers[mCount++] = minGroup;
                minGroup = newGroup;
            }
        }
        // With no same-coloured neighbour the stone starts a new single-stone group.
        if (minGroup != Integer.MAX_VALUE) {
            cellGroups[cellId] = minGroup;
            for (int g=0; g<mCount; g++) merge(minGroup, mergers[g]);
        } else {
            int next = getNextId();
            cellGroups[cellId] = next;
        }
    }

    /**
     * Scans the whole board, costing one pass per merged group.
     */
    private void merge(int min, int max) {
        if (min==max) return;
        for (int i=0; i<cellGroups.length; i++) if (cellGroups[i]==max) cellGroups[i]=min;
    }

    @Override
    public void advancePlayer() {
        // mover ^ 3 swaps players 1 and 2, and each player's hash key is XORed out before the
        // switch and in after it.
        hash ^= phashes[mover];
        lastPlayer = mover;
        mover ^= 3;
        hash ^= phashes[mover];
    }

    /**
     * Swaps the hash contribution of the old pass count for the new one, in the same way
     * advancePlayer does for the mover.
     */
    private void setPasses(int newval) {
        hash ^= chashes[consecutivePasses];
        consecutivePasses = newval;
        hash ^= chashes[consecutivePasses];
    }

    /**
     * The button holder gets half a point (an untaken button puts it at index 0, which is not
     * read); komi goes to the White player.
     */
    private double[] countScores() {
        double[] score = new double[numPlayers+1];

        //Set komi/button offsets
        score[buttonOwner] += 0.5;
        score[p1Black ? 2 : 1] += komi;

        // Groups touching an empty cell are alive; flood empty regions with the colours that reach them
        final boolean[] isAlive = new boolean[nextId+1];
        // ncolours is a per-empty-cell bit set: bit 1 means a player-1 stone can reach the cell
        // through empty cells, and bit 2 means a player-2 stone can.
        final int[] ncolours = new int[board.length];
        final int[] stack = new int[board.length];
        for (int cell=0; cell < board.length; cell++) {
            if (board[cell] == 0) { //unoccupied
                for (int ncell : topology.neighbours()[cell]) isAlive[cellGroups[ncell]] = true;

            } else {
                // Breadth-first flood through empty cells only. The flag check pushes each empty
                // cell at most once per colour, so the stack cannot overflow.
                int flag = board[cell];
                int ptr = 0;
                stack[ptr++] = cell;
                int next = 0;
                while (next < ptr) {
                    int test = stack[next++];
                    for (int ncell : topology.neighbours()[test]) {
                        if (board[ncell] == 0) {
                            if ((ncolours[ncell] & flag) == 0) {
                                stack[ptr++] = ncell;
                                ncolours[ncell] |= flag;
                            }
                        }
                    }
                }
            }
        }

        // Count scores - dead and unoccupied cell accounting
        for (int cell=0; cell<board.length; cell++) {
            if (board[cell]==0) {
                // A value of 3, reached by both colours, scores for nobody. For example, an empty
                // region bordered only by player-2 stones has value 2 and gives player 2 one point
                // per cell.
                if (ncolours[cell]==1 || ncolours[cell]==2) score[ncolours[cell]]+=1;
            } else if (isAlive[cellGroups[cell]]) {
                score[board[cell]]+=1;
            } else {
                // A group next to no empty cell counts as dead, and its stones score for the
                // opponent.
                score[board[cell] ^ 3]+=1;
            }
        }

        return score;
    }

    int[] notCaptured = null;
    /**
     * Removes every non-king stone of the group. Each king gets a fresh id and is then re-merged,
     * so kings still next to each other rejoin one group. The return value is always -1 and no
     * caller uses it.
     */
    private int captureGroup(int cell) {
        final int group = cellGroups[cell];
        if (notCaptured==null) notCaptured = new int[board.length];
        int count = 0;
        for (int c=0; c<cellGroups.length; c++) {
            if (cellGroups[c]==group) {
                if (isKing[c]) {
                    notCaptured[count++] = c;
                    cellGroups[c] = getNextId();
                } else {
                    board[c]=0;
                    cellGroups[c]=0;
                }
            }
        }
        for (int i=0; i<count; i++) merge(notCaptured[i]);

        return -1;
    }

    /**
     * The -1 marks the probed cell as occupied by neither player, so it cannot count as a liberty
     * of the enemy group. The loop stops at the first neighbouring enemy group left without
     * liberties, and the cell is reset to 0 before returning.
     */
    protected boolean cellCanCapture(int cell) {
        board[cell] = -1;
        boolean canCapture = false;
        for (int ncell : topology.neighbours()[cell]) {
            if (ncell >= 0 && board[ncell]==(mover ^ 3)) {
                canCapture = !cellGroupHasLiberties(ncell);
            }
            if (canCapture) break;
        }
        board[cell] = 0;
        return canCapture;
    }

    /**
     * Checks the given stone first, then every other cell sharing its group id, so the cost grows
     * with board size.
     */
    private boolean cellGroupHasLiberties(int cell) {
        if (cellHasLiberties(cell)) return true;
        final int group = cellGroups[cell];
        for (int c=0; c<cellGroups.length; c++) {
            if (cellGroups[c]==group) {
                if (c!=cell && cellHasLiberties(c)) return true;
            }
        }
        return false;
    }

    private boolean cellHasLiberties(int cell) {
        for (int lcell : topology.neighbours()[cell]) {
            if (lcell>=0 && board[lcell]==0) return true;
        }
        return false;
    }

    /**
     * Uses the same -1 marker as cellCanCapture, so the friendly group must have a liberty other
     * than the cell being played.
     */
    private boolean cellHasFriendWithLiberties(int cell) {
        board[cell]=-1;
        boolean hasLiberties=false;
        for (int ncell : topology.neighbours()[cell]) {
            if (ncell>=0 && board[ncell]==mover) hasLiberties=cellGroupHasLiberties(ncell);
            if (hasLiberties) break;
        }
        board[cell]=0;
        return hasLiberties;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        // The button is drawn at index cellCount, one past the last cell, in the holder's colour
        // or the neutral colour when nobody holds it.
        results.add(new DrawableItem(topology.cellCount(), DraughtsManSkin.key(swapsies(buttonOwner), false)));

        for (int cell=0; cell<board.length; cell++) {
            switch (board[cell]) {
                case 0: break;
                default :
                    results.add(new DrawableItem(cell, DraughtsManSkin.key(swapsies(board[cell]), isKing[cell])));
            }
        }

        // Prints each cell's group id to standard output, starting a new line every
        // dimensions()[0] cells.
        for (int cell=0; cell<board.length; cell++) {
            if (cell%topology.dimensions()[0]==0) System.out.println();
            System.out.print(topology.cellToDescription(cell)+":"+cellGroups[cell]+"    ");
        }
        return results;
    }

    @Override
    public String getPlayerName(int playerId) {
        switch (playerId) {
            // Until the colour choice has been made, players have no colour, so generic names are
            // returned; id 0, the unheld button, gives an empty string.
            case 1: if (histCount < 2 ) return "Player 1"; return p1Black ? "Black (p1)" : "White (p1)";
            case 2: if (histCount < 2 ) return "Player 2"; return p1Black ? "White (p2)" : "Black (p2)";
            default: return "";
        }
    }

    @Override
    public String stateDescription() {
        double[] scores = countScores();

        if (isTerminal())
            return super.stateDescription()+"\n"
                    +getPlayerName(1)+"="+scores[1]+", "+getPlayerName(2)+"="+scores[2]+"\n"
                    +"(Button: "+getPlayerName(buttonOwner)+", Komi: "+komi+")";

        return getOwnerName()+" to move.\n"
                + "Est. "+getPlayerName(1)+"="+scores[1]+", "+getPlayerName(2)+"="+scores[2]+"\n"
                + "(Button: "+getPlayerName(buttonOwner)+", Komi: "+komi+")";
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new DraughtsManSkin());
        return skins;
    }

    /**
     * Passes the turn without touching the board or the pass count, and drops the cached actions
     * and actionHashes so they are rebuilt for the next mover.
     */
    @Override
    public void nullMove() {
        advancePlayer();
        histCount++;
        actions.clear();
        actionHashes = null;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }
}
