/*
 * Implements a two-colour stone game on a topology of cells, where each cell holds 0 for empty, 1
 * for white or 2 for black. Player 1 places one black and two white stones, then player 2 picks a
 * colour. After that, generateActions scores every cell with countActions and spends that score on
 * adds, captures and moves, with recurseAddActions finding the move destinations. applyAction
 * updates the board and keeps an incremental XOR hash in step, using tables for pieces, per-colour
 * piece counts, per-colour pass counts and the mover. The side field holds the mover's colour, and
 * advp flips it each time the player advances, which can also trigger end-of-game scoring.
 */
package game.walton.dale.throngs;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class ThrongsGame extends BaseGame
{
    /**
     * Cell contents by cell index: 0 empty, 1 white, 2 black.
     */
    private int[] board;
    /**
     * Colour of the current mover; advp flips it together with advancePlayer, so player1White can
     * compare it with mover.
     */
    private int side;
    /**
     * Origins of the last CaptureMove and AddMove for drawing, or -1; both are reset at the start
     * of every applyAction.
     */
    private int lastCap, lastAdd;
    /**
     * Stones on the board per colour, indexed 1 white and 2 black; the count also indexes
     * schashes.
     */
    private int[] pieceCounts;
    /**
     * Passes per colour; an opponent placement or the start of that colour's normal-play turn
     * resets the count.
     */
    private int[] passes;

    /**
     * Hash keys for pass counts (3 per colour) and piece counts (1000 per colour); copies share
     * these arrays instead of cloning them.
     */
    private long[][] sphashes;
    private long[][] schashes;

    @Override
    public final ThrongsGame deepCopy() {
        return new ThrongsGame(this);
    }

    /**
     * Board and counters are cloned so copies can diverge independently, while the hash tables are
     * shared because this class only reads them after initHashes.
     */
    public ThrongsGame(ThrongsGame that) {
        super(that);
        this.board = that.board.clone();
        this.pieceCounts = that.pieceCounts.clone();
        this.passes = that.passes.clone();
        this.side = that.side;
        this.lastCap = that.lastCap;
        this.lastAdd = that.lastAdd;
        this.sphashes = that.sphashes;
        this.schashes = that.schashes;
    }

    public ThrongsGame() {
    }

    @Override
    public final void init(Object resolver, Object json)
            throws FactoryException {
        super.init(resolver, json);
        board = new int[topology.cellCount()];
        pieceCounts = new int[numPlayers + 1];
        passes = new int[numPlayers + 1];
        side = this.mover;
        maxMoves = 1000;
        lastAdd = -1;
        lastCap = -1;
    }

    /*
     * Actions.
     */

    private BitSet addNCaptures = null;

    // indexed by side, then cell value: +1 for the side's own piece, -1 for the opponent's
    private final static int BOARD_TO_ACTIONS[][] = new int[3][];
    static {
        BOARD_TO_ACTIONS[1] = new int[3];
        BOARD_TO_ACTIONS[1][1] = 1;
        BOARD_TO_ACTIONS[1][2] = -1;
        BOARD_TO_ACTIONS[2] = new int[3];
        BOARD_TO_ACTIONS[2][1] = -1;
        BOARD_TO_ACTIONS[2][2] = 1;
    }

    @Override
    public final List<ActionInstance> generateActions() {
        // The action list is cached per state, so a second call returns it instead of adding
        // duplicates.
        if (!actions.isEmpty()) {
            return actions;
        }

        // opening
        if (histCount < 3) {
            // For histCount 0 to 2, every empty live cell is offered; applyAction colours the
            // first stone black and the next two white.
            for (int cell : topology.liveCells()) {
                if (board[cell] == 0) {
                    actions.add(new Add(cell));
                }
            }
            return actions;
        }

        // side selection
        if (histCount == 3) {
            actions.add(new ChooseSide(2, "Play black"));
            actions.add(new ChooseSide(1, "Play white"));
            return actions;
        }

        // normal play
        BitSet reachable = new BitSet(topology.cellCount());
        // Marks every cell that an add or capture touches, as its cell or as its destination;
        // recommendedMoveOrder reads it afterwards.
        addNCaptures = new BitSet(topology.cellCount());
        for (int cell : topology.liveCells()) {
            // Selects the follow-on action for reachable cells: 2 gives Move, 3 gives AddMove
            // after an add, and 4 gives CaptureMove after a capture.
            int moveType = 2; 
            int value = countActions(cell);
            // An empty cell can take a stone if its score is positive, or zero with no empty
            // neighbour; adding spends one point. Example: two own neighbours and one opposing
            // give 2, so Add, leaving 1 for AddMove.
            if (board[cell] == 0 && (value > 0 || (value == 0 && noEmptyNeighbours(cell))))
            {
                value--;
                actions.add(new Add(cell));
                moveType = 3;
                addNCaptures.set(cell);
            }
            // A capture costs two points and needs a score above 1; the opposing stone itself
            // counts -1, so four own neighbours give 3, a Capture, and 1 left over. Opposing cells
            // that cannot be captured yield no moves.
            if (board[cell] == (side ^ 3))
            {
                if (value > 1) {
                    value -= 2;
                    actions.add(new Capture(cell));
                    moveType = 4;
                    addNCaptures.set(cell);
                } else {
                    value = 0;
                }
            }
            // Any remaining score is a movement budget; own stones reach here with moveType 2, so
            // their score becomes their Move range.
            if (value > 0)
            {
                reachable.clear();
                recurseAddActions(reachable, cell, value);
                for (int to = reachable.nextSetBit(0); to >= 0; to = reachable.nextSetBit(to+1)) {
                    if (cell != to) {
                        switch (moveType) {
                        case 2:
                            actions.add(new Move(cell, to));
                            break;
                        case 3:
                            actions.add(new AddMove(cell, to));
                            addNCaptures.set(to);
                            break;
                        case 4:
                            actions.add(new CaptureMove(cell, to));
                            addNCaptures.set(to);
                            break;
                        }
                    }
                }
            }
        }
        actions.add(new VoluntaryPass());
        return actions;
    }

    private final boolean noEmptyNeighbours(int cell)
    {
        for (int ncell : topology.neighbours()[cell]) {
            if (board[ncell] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scores a cell from the mover's view: +1 for each own stone and -1 for each opposing stone on
     * the cell and its neighbours, with empty cells adding 0. side must be 1 or 2, because row 0
     * of the table is null.
     */
    private final int countActions(int cell) {
        int count = BOARD_TO_ACTIONS[side][board[cell]];
        for (int ncell : topology.neighbours()[cell]) {
            count += BOARD_TO_ACTIONS[side][board[ncell]];
        }
        return count;
    }

    /**
     * Marks the cells reachable from to with a budget of value. A step to an empty neighbour costs
     * 1. With more than 1 left, a jump along a ray over occupied cells lands on the first empty
     * cell at index ridx, at a cost of ridx+1. Example: value 3 on a ray that is occupied and then
     * empty lands at index 1 with 1 left.
     */
    private final void recurseAddActions(BitSet reachable, int to, int value) {
        reachable.set(to);
        if (value > 0) {
            for (int cell : topology.neighbours()[to]) {
                if (board[cell] == 0) {
                    recurseAddActions(reachable, cell, value-1);
                }
            }
            if (value > 1) {
                for (int[] ray : topology.radials()[to])
                {
                    // A jump needs an occupied first cell on the ray; the scan stops at the first
                    // empty cell, so every cell jumped over is occupied.
                    if (ray.length > 1 && board[ray[0]] != 0) {
                        for (int ridx = 1; ridx < value && ridx < ray.length; ridx++) {
                            if (board[ray[ridx]] == 0) {
                                recurseAddActions(reachable, ray[ridx], value-1-ridx);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void applyAction(ActionInstance ai) {
        // The mover key is removed here and added back at the end, because the mover may change in
        // between.
        hash ^= this.phashes[this.mover];
        lastAdd = -1; lastCap = -1;
        int from = ai.fromCell(this);
        int to = ai.toCell(this);
        switch(ai.idx()) {
        case Add.IDX:
            if (histCount == 0) {
                addPiece(to, 2); // black;
            } else if (histCount < 3) {
                addPiece(to, 1); // white
            } else {
                addPiece(to, side);
            }
            break;
        // Capture turns the opposing stone into the mover's in place; Move uses replacePiece and
        // so leaves the opponent's pass count alone, while addPiece resets it.
        case Capture.IDX:
            removePiece(to);
            addPiece(to, side);
            break;
        case Move.IDX:
            removePiece(from);
            replacePiece(to, side);
            break;
        case AddMove.IDX:
            addPiece(to, side);
            lastAdd = from;
            break;
        case CaptureMove.IDX:
            removePiece(from);
            addPiece(to, side);
            lastCap = from;
            break;
        case VoluntaryPass.IDX:
            incPasses(side);
            break;
        case ChooseSide.IDX:
            this.side = ((ChooseSide)ai).choice();
            // Choosing white advances the player and flips side to black, so black opens normal
            // play either way; choosing black keeps player 2 as mover.
            if (this.side != 2) {
                advp();
            }
            // Toggles phashes[0] when player 1 ends up black, so the two colour assignments hash
            // differently.
            if (this.mover != this.side) {
                hash ^= this.phashes[0];
            }
            break;
        default:
            break;
        }
        // The turn passes after the third opening stone and, in normal play, after actions taken
        // at odd histCount, so one mover acts at histCount 4 and 5.
        if (histCount == 2 || (histCount > 3 && 1 == (histCount & 1))) {
           advp();
        }
        hash ^= this.phashes[this.mover];
    }

    private void removePiece(int cell) {
        int value = board[cell];
        decScores(value);
        hash ^= this.hashes[value][cell];
        board[cell] = 0;
    }

    private final void addPiece(int cell, int value) {
        // Placing a stone clears the opponent's passes, so their passes only count toward the end
        // of the game if this side then adds nothing.
        clearPasses(value ^ 3);
        replacePiece(cell, value);
    }

    private final void replacePiece(int cell, int value) {
        incScores(value);
        board[cell] = value;
        hash ^= this.hashes[value][cell];
    }

    /**
     * Each counter update XORs out the key for the old count and XORs in the key for the new one.
     */
    private void clearPasses(int colour) {
        hash ^= this.sphashes[colour][passes[colour]];
        passes[colour] = 0;
        hash ^= this.sphashes[colour][passes[colour]];
    }

    private void incPasses(int colour) {
        hash ^= this.sphashes[colour][passes[colour]];
        ++this.passes[colour];
        hash ^= this.sphashes[colour][passes[colour]];
    }

    private void incScores(int colour) {
        hash ^= this.schashes[colour][pieceCounts[colour]];
        ++this.pieceCounts[colour];
        hash ^= this.schashes[colour][pieceCounts[colour]];
    }

    private void decScores(int colour) {
        hash ^= this.schashes[colour][pieceCounts[colour]];
        --this.pieceCounts[colour];
        hash ^= this.schashes[colour][pieceCounts[colour]];
    }

    /**
     * In normal play, if the colour now to move already has two passes recorded, scoring runs
     * before that count is cleared for the new turn.
     */
    private void advp() {
        advancePlayer();
        this.side ^= 3;
        if (histCount > 3) {
            if (passes[side] >= 2) {
                calcWinner();
            }
            clearPasses(side);
        }
    }

    /**
     * True when player 1 holds white, that is, when mover 1 has side 1 or mover 2 has side 2.
     */
    private boolean player1White(){
        if (this.mover == this.side) {
            return true;
        }
        return false;
    }

    @Override
    public final String stateDescription() {
        if (histCount < 4) {
            switch(histCount) {
            case 0:
                return "Player 1 to place a black piece.";
            case 1:
            case 2:
                return "Player 1 to place a white piece.";
            case 3:
                return "Player 2 to choose Black or White";
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("\nBlack: ").append(this.pieceCounts[2]);
        sb.append("\nWhite: ").append(this.pieceCounts[1]);

        return super.stateDescription() + sb.toString();
    }

    @Override
    public String getPlayerName(int who) {
        if (histCount < 4) {
            return (who == 1) ? "Player 1" : "Player 2";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(who == 1 ? "p1" : "p2");
        if (player1White()) {
            sb.append(who == 1 ? "(White)" : "(Black)");
        } else {
            sb.append(who == 1 ? "(Black)" : "(White)");
        }
        return sb.toString();
    }

    /**
     * Compares stone counts by colour and gives the win to whichever player holds the larger
     * colour, found through player1White; equal counts set winner to -1.
     */
    private void calcWinner() {
        if (this.pieceCounts[1] > this.pieceCounts[2]) {
            this.winner = player1White() ? 1 : 2;
        } else if (this.pieceCounts[1] < this.pieceCounts[2]) {
            this.winner = player1White() ? 2 : 1;
        } else {
            winner = -1;
        }
    }

    /*
     * Drawing.
     */

    @Override
    public final List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }
    @Override
    public final List<DrawableItem> drawables(
            Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        for (int cell : topology.liveCells()) {
            if (board[cell] != 0) {
                drawables.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));
            }
        }
        // The origin of the last CaptureMove is drawn as a red "x" and the origin of the last
        // AddMove as a green "+".
        if (lastCap >= 0) {
            drawText(drawables, (Drawer) resolver, "x", lastCap, Colours.RED.getColour());
        }
        if (lastAdd >= 0) {
            drawText(drawables, (Drawer) resolver, "+", lastAdd, Colours.GREEN.getColour());
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // pieceCounts is indexed by colour; from the side choice on, player 1 may hold black.
        return histCount < 4 || player1White() ? pieceCounts : new int[] {pieceCounts[0], pieceCounts[2], pieceCounts[1]};
    }

    /*
     * Hashes.
     */

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {

        Random r = HashGenerator.classRng(getClass());

        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        // Pass counts index columns 0 to 2 and piece counts index 0 to 999.
        this.sphashes = HashGenerator.hashArray2D(r, playerDim, 3);
        this.schashes = HashGenerator.hashArray2D(r, playerDim, 1000);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }

    /**
     * Shuffles the action indices. In normal play it then drops passes while histCount is below
     * half the live cells, and drops any Move whose destination an add or capture also reaches or
     * that couldBeCaptured flags. If at most one index survives, it returns the full shuffled
     * order instead.
     */
    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth,
            int currentDepth, int numVisits) {
        int numActions = numActions();
        int order[] =
                FastMaths.randomPermutation(ThreadLocalRandom.current(),
                        numActions);

        if (histCount < 4) {
            return order;
        }

        boolean isOpening = histCount < topology.liveCells().length / 2;

        int[] newOrder = new int[order.length];
        int count = 0;
        for (int idx : order) {
            ActionInstance ai = actions.get(idx);
            if (ai.idx() == VoluntaryPass.IDX && isOpening) {
                continue;
            }
            if (ai.idx() == Move.IDX && addNCaptures.get(ai.toCell(this))) {
                continue;
            }
            if (ai.idx() == Move.IDX && couldBeCaptured(ai.toCell(this)))
            {
                continue;
            }
            newOrder[count++] = idx;
        }
        if (count > 1) {
            return Arrays.copyOf(newOrder, count);
        }
        return order;
    }

    /**
     * Repeats the Capture test from the opponent's view. The moved stone counts +1 and each
     * neighbour ±1 for the mover, and the opponent's score is the negative of that count, so a
     * count below -1 means their score exceeds 1. Example: three opposing neighbours and no own
     * ones give -2.
     */
    private boolean couldBeCaptured(int cell) {
        int count = 1;
        for (int ncell : topology.neighbours()[cell]) {
            count += BOARD_TO_ACTIONS[side][board[ncell]];
        }
        if (count < -1) {
            return true;
        }
        return false;
    }

    @Override
    public Controller getController(int width, int height)
    {
        return new ThrongsController(this, width, height);
    }
}
