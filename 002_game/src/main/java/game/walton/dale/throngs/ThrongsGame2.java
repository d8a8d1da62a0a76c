/*
 * Implements a two-player stone game on a cell topology. The opening has three placements (one
 * black stone, then two white) and a side choice, after which each turn has two phases: the mover
 * adds, captures or selects a cell, and may then move a stone within a step budget. The board,
 * side, phase, pending cell and budget decide what generateActions offers. applyAction updates
 * them while keeping an incremental XOR hash in step, XORing each state component out before the
 * change and back in after it. Passes and selections decide when the game ends, and the winner is
 * the player whose colour has more stones.
 */
package game.walton.dale.throngs;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class ThrongsGame2 extends BaseGame {
    /**
     * Phases within one turn: a selection phase, optionally followed by a move, done twice. The
     * values index tthashes, which has five entries.
     */
    private static final int TT_SELECT_1 = 0;
    private static final int TT_MOVE_1 = 1;
    private static final int TT_SELECT_2 = 2;
    private static final int TT_MOVE_2 = 3;

    /**
     * Cell contents: 0 empty, 1 white, 2 black, as the opening placements and stateDescription
     * show.
     */
    private int[] board;
    /**
     * Colour (1 or 2) of the player to act. advp flips it together with the mover, so whether it
     * equals mover records which colour player 1 holds.
     */
    private int side;
    /**
     * Cell the pending move must start from, or -1 when no move is pending; it is hashed through
     * row 0 of hashes.
     */
    private int lastCell;
    private int turnType;
    /**
     * Step budget for the pending move. It indexes arhashes, which has eight entries, so it must
     * stay between 0 and 7.
     */
    private int actionsRemaining;
    /**
     * Stones on the board per colour, with index 0 unused. Each count indexes a column of
     * schashes, so it must stay below 1000.
     */
    private int[] pieceCounts;
    /**
     * Per colour, the passes and selections made since its last reset. There are at most two per
     * turn, matching the three columns of sphashes.
     */
    private int[] passes;
    private long[][] sphashes;
    private long[][] schashes;
    private long[] tthashes;
    private long[] arhashes;

    // Contribution of a cell's contents to the action count, indexed by side then board value
    private static final int[][] BOARD_TO_ACTIONS = { null, { 0, 1, -1 }, { 0, -1, 1 } };

    public ThrongsGame2() {
    }

    @Override
    public final ThrongsGame2 deepCopy() { return new ThrongsGame2(this); }
    /**
     * Clones the mutable state arrays so copies evolve independently, but shares the hash tables,
     * which are only read after initHashes.
     */
    public ThrongsGame2(ThrongsGame2 that) {
        super(that);
        this.board = that.board.clone();
        this.pieceCounts = that.pieceCounts.clone();
        this.passes = that.passes.clone();
        this.side = that.side;
        this.lastCell = that.lastCell;
        this.turnType = that.turnType;
        this.actionsRemaining = that.actionsRemaining;
        this.sphashes = that.sphashes;
        this.schashes = that.schashes;
        this.tthashes = that.tthashes;
        this.arhashes = that.arhashes;
    }

    @Override
    public final void init(final Object resolver, final Object json) throws FactoryException {
        super.init(resolver, json);
        this.board = new int[topology.cellCount()];
        this.pieceCounts = new int[numPlayers + 1];
        this.passes = new int[numPlayers + 1];
        // Opening placement colours depend on histCount rather than on side.
        this.side = this.mover;
        this.maxMoves = 1000;
        this.lastCell = -1;
        this.actionsRemaining = 0;
    }

    @Override
    public final List<ActionInstance> generateActions() {
        if (!this.actions.isEmpty()) {
            return this.actions;
        }

        // Opening placements may go on any empty live cell.
        if (this.histCount < 3) {
            for (final int cell : this.topology.liveCells()) {
                if (this.board[cell] == 0) {
                    this.actions.add(new Add(cell));
                }
            }
            return this.actions;
        }

        if (this.histCount == 3) {
            this.actions.add(new ChooseSide(2, "Play black"));
            this.actions.add(new ChooseSide(1, "Play white"));
            return this.actions;
        }

        final BitSet reachable = new BitSet(this.topology.cellCount());
        // A move is pending: offer every cell reachable from lastCell within the budget, plus a
        // pass that gives up the move.
        if (this.lastCell != -1) {
            reachable.clear();
            this.recurseAddActions(reachable, this.lastCell, this.actionsRemaining);
            for (int to = reachable.nextSetBit(0); to >= 0; to = reachable.nextSetBit(to + 1)) {
                // The recursion always marks its start cell, so it is excluded here.
                if (this.lastCell != to) {
                    this.actions.add(new Move(this.lastCell, to));
                }
            }
            this.actions.add(new VoluntaryPass());
            return this.actions;
        }

        for (final int cell : this.topology.liveCells()) {
            final int value = this.countActions(cell);
            // An empty cell needs more own than opponent neighbours, or a tie when it has no empty
            // neighbour. For example, two own and one opponent neighbour give 1.
            if (this.board[cell] == 0 && (value > 0 || (value == 0 && this.noEmptyNeighbours(cell)))) {
                this.actions.add(new Add(cell));
            } else if (this.board[cell] == (this.side ^ 3) && value > 1) {
                this.actions.add(new Capture(cell));
            } else if (this.board[cell] == this.side && value >= 1) {
                this.actions.add(new Select(cell));
            }
        }
        this.actions.add(new VoluntaryPass());
        return this.actions;
    }

    private final boolean noEmptyNeighbours(final int cell) {
        for (final int ncell : this.topology.neighbours()[cell]) {
            if (this.board[ncell] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Net own-minus-opponent stones on the cell and its neighbours, seen from side; empty cells
     * add nothing.
     */
    private final int countActions(final int cell) {
        int count = BOARD_TO_ACTIONS[this.side][this.board[cell]];
        for (final int ncell : this.topology.neighbours()[cell]) {
            count += BOARD_TO_ACTIONS[this.side][this.board[ncell]];
        }
        return count;
    }

    /**
     * Marks the cells reachable from to with a budget of value. A step to an empty neighbour costs
     * 1. With a budget of 2 or more, a jump along a radial over a run of stones to the first empty
     * cell costs the run length plus one. For example, budget 3 and ray [stone, stone, empty] land
     * on ray[2] with 3 - 1 - 2 = 0 left. Cells may be visited more than once, and the bit set
     * absorbs the duplicates.
     */
    private final void recurseAddActions(final BitSet reachable, final int to, final int value) {
        reachable.set(to);
        if (value <= 0) {
            return;
        }

        for (final int cell : this.topology.neighbours()[to]) {
            if (this.board[cell] == 0) {
                this.recurseAddActions(reachable, cell, value - 1);
            }
        }
        if (value <= 1) {
            return;
        }

        for (final int[] ray : this.topology.radials()[to]) {
            if (ray.length > 1 && this.board[ray[0]] != 0) {
                // The bound ridx < value keeps the jump cost of ridx + 1 within the budget.
                for (int ridx = 1; ridx < value && ridx < ray.length; ++ridx) {
                    if (this.board[ray[ridx]] == 0) {
                        this.recurseAddActions(reachable, ray[ridx], value - 1 - ridx);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void applyAction(final ActionInstance ai) {
        // Removes the old mover, budget, phase and pending cell from the hash; they are XORed back
        // in at the end. Board and count changes in between must therefore go through the
        // hash-aware helpers.
        this.hash ^= this.phashes[this.mover];
        this.hash ^= this.arhashes[this.actionsRemaining];
        this.hash ^= this.tthashes[this.turnType];
        if (this.lastCell != -1) {
            this.hash ^= this.hashes[0][this.lastCell];
            this.lastCell = -1;
        }

        final int from = ai.fromCell(this);
        final int to = ai.toCell(this);
        switch (ai.idx()) {
        case Add.IDX:
            // The budget is counted before the stone is placed, so the empty target adds nothing,
            // and the addition costs one. For example, three own and one opponent neighbour give 2
            // - 1 = 1.
            this.actionsRemaining = Math.max(0, this.countActions(to) - 1);
            if (this.histCount == 0) {
                this.addPiece(to, 2);
            } else if (this.histCount < 3) {
                this.addPiece(to, 1);
            } else {
                this.addPiece(to, this.side);
            }
            // An addition resets both colours' pass counts, which puts off the end of the game.
            this.clearPasses();
            this.lastCell = to;
            this.advt();
            break;
        case Capture.IDX:
            // The count includes the captured stone at -1, and two more are spent. For example,
            // four own neighbours give 4 - 1 - 2 = 1.
            this.actionsRemaining = Math.max(0, this.countActions(to) - 2);
            this.removePiece(to);
            this.addPiece(to, this.side);
            this.clearPasses();
            this.lastCell = to;
            this.advt();
            break;
        case Move.IDX:
            this.actionsRemaining = 0;
            this.removePiece(from);
            this.addPiece(to, this.side);
            this.lastCell = -1;
            this.advt();
            break;
        case VoluntaryPass.IDX:
            // A pass in a selection phase counts toward the end of the game; a pass in a move
            // phase only gives up the move.
            if (this.turnType == 0 || this.turnType == 2) {
                this.incPasses(this.side);
            }
            this.advt();
            break;
        case ChooseSide.IDX:
            // Choosing white (1) calls advp, which advances the player and flips side to black.
            // Choosing black keeps the chooser to move. Player 1 holds white exactly when mover
            // equals side afterwards.
            this.side = ((ChooseSide)ai).choice();
            if (this.side != 2) {
                this.advp();
            }
            if (this.mover != this.side) {
                // Folds the colour assignment into the hash, so states that differ only in who
                // holds which colour hash differently.
                this.hash ^= this.phashes[0];
            }
            break;
        case Select.IDX:
            // The stone counts itself, so the budget is at least 1. A selection is recorded as a
            // pass, so turns made only of selections and moves move the game toward its end.
            this.actionsRemaining = Math.max(0, this.countActions(to));
            this.lastCell = to;
            this.incPasses(this.side);
            this.advt();
            break;
        }

        if (this.lastCell != -1) {
            this.hash ^= this.hashes[0][this.lastCell];
        }
        this.hash ^= this.tthashes[this.turnType];
        this.hash ^= this.arhashes[this.actionsRemaining];
        this.hash ^= this.phashes[this.mover];
    }

    private void removePiece(final int cell) {
        final int value = this.board[cell];
        this.decScores(value);
        this.hash ^= this.hashes[value][cell];
        this.board[cell] = 0;
    }
    private void addPiece(final int cell, final int value) {
        this.incScores(value);
        this.board[cell] = value;
        this.hash ^= this.hashes[value][cell];
    }

    private void clearPasses() {
        for (int colour = 1; colour <= 2; ++colour) {
            this.clearPasses(colour);
        }
    }
    private void clearPasses(final int colour) {
        this.hash ^= this.sphashes[colour][this.passes[colour]];
        this.passes[colour] = 0;
        this.hash ^= this.sphashes[colour][this.passes[colour]];
    }
    private void incPasses(final int colour) {
        this.hash ^= this.sphashes[colour][this.passes[colour]];
        ++this.passes[colour];
        this.hash ^= this.sphashes[colour][this.passes[colour]];
    }

    private void incScores(final int colour) {
        this.hash ^= this.schashes[colour][this.pieceCounts[colour]];
        ++this.pieceCounts[colour];
        this.hash ^= this.schashes[colour][this.pieceCounts[colour]];
    }
    private void decScores(final int colour) {
        this.hash ^= this.schashes[colour][this.pieceCounts[colour]];
        --this.pieceCounts[colour];
        this.hash ^= this.schashes[colour][this.pieceCounts[colour]];
    }

    /**
     * Before histCount 4, only the third placement (histCount 2) hands over the turn, for the side
     * choice. After that, a selection with no budget skips its move phase, and the turn passes
     * after the second selection or its move.
     */
    private void advt() {
        if (this.histCount < 4) {
            if (this.histCount == 2) {
                this.advp();
            }
            return;
        }
        switch (this.turnType) {
        case TT_SELECT_1:
            if (this.actionsRemaining <= 0) {
                this.turnType = TT_SELECT_2;
                this.actionsRemaining = 0;
                this.lastCell = -1;
            } else {
                this.turnType = TT_MOVE_1;
            }
            break;
        case TT_MOVE_1:
            this.turnType = TT_SELECT_2;
            this.actionsRemaining = 0;
            this.lastCell = -1;
            break;
        case TT_SELECT_2:
            if (this.actionsRemaining <= 0) {
                this.advp();
            } else {
                this.turnType = TT_MOVE_2;
            }
            break;
        case TT_MOVE_2:
            this.advp();
            break;
        }
    }

    /**
     * Flips player and side together. If the incoming side passed or selected in both phases of
     * its last turn and nobody added or captured since, the winner is computed. That side's count
     * is then reset for its new turn.
     */
    private void advp() {
        this.advancePlayer();
        this.side ^= 3;
        if (this.passes[this.side] >= 2) {
            this.calcWinner();
        }
        this.clearPasses(this.side);
        this.turnType = TT_SELECT_1;
        this.lastCell = -1;
        this.actionsRemaining = 0;
    }

    private boolean player1White() {
        if (this.mover == this.side) {
            return true;
        }
        return false;
    }

    @Override
    public final String stateDescription() {
        if (this.histCount < 4) {
            switch (this.histCount) {
            case 0:
                return "Player 1 to place a black piece.";
            case 1:
            case 2:
                return "Player 1 to place a white piece.";
            case 3:
                return "Player 2 to choose Black or White";
            }
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("\nBlack: ").append(this.pieceCounts[2]);
        sb.append("\nWhite: ").append(this.pieceCounts[1]);
        if (this.isTerminal()) {
            return super.stateDescription() + sb.toString();
        }
        if (this.actionsRemaining > 0) {
            return this.getOwnerName() + " to move " + this.topology.cellToDescription(this.lastCell) + sb.toString();
        }
        return this.getOwnerName() + " to select a cell (add/replace/select)" + sb.toString();
    }

    @Override
    public String getPlayerName(final int who) {
        if (this.histCount < 4) {
            return who == 1 ? "Player 1" : "Player 2";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(who == 1 ? "p1" : "p2");
        if (player1White()) {
            sb.append(who == 1 ? "(White)" : "(Black)");
        } else {
            sb.append(who == 1 ? "(Black)" : "(White)");
        }
        return sb.toString();
    }

    /**
     * More white stones win for whichever player holds white, and more black stones for the other;
     * equal counts give -1.
     */
    private void calcWinner() {
        if (this.pieceCounts[1] > this.pieceCounts[2]) {
            this.winner = player1White() ? 1 : 2;
        } else if (this.pieceCounts[1] < this.pieceCounts[2]) {
            this.winner = player1White() ? 2 : 1;
        } else {
            this.winner = -1;
        }
    }

    @Override
    public final List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public final List<DrawableItem> drawables(final Object resolver) {
        final List<DrawableItem> drawables = super.drawables(resolver);
        for (final int cell : this.topology.liveCells()) {
            if (this.board[cell] != 0) {
                drawables.add(new DrawableItem(cell, GoStoneSkin.key(this.board[cell])));
            }
        }
        // While a move is pending, the remaining budget is drawn in gold on the start cell.
        if (this.histCount > 3 && this.actionsRemaining > 0 && this.lastCell >= 0) {
            this.drawText(drawables, (Drawer)resolver, Integer.toString(this.actionsRemaining), this.lastCell, Colours.GOLD.getColour());
        }
        return drawables;
    }
    @Override
    protected void drawText(final List<DrawableItem> result, final Drawer drawer, final String text, final int cell, final Color colour) {
        // Text images are cached in the drawer under a key built from the text and colour, so each
        // is rendered once.
        final String key = text + "#" + colour.getRGB();
        if (!drawer.containsKey(key)) {
            // The image is five sixths of a cell on each side and offset by half its size to
            // centre it on the cell.
            final BufferedImage bi = FontUtilities.createTextImage(text, 1.0, colour, drawer.cellSize() * 5 / 6, drawer.cellSize() * 5 / 6);
            drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
        }
        result.add(new DrawableItem(cell, key));
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // pieceCounts is indexed by colour; from the side choice on, player 1 may hold black.
        return this.histCount < 4 || player1White() ? this.pieceCounts : new int[] {this.pieceCounts[0], this.pieceCounts[2], this.pieceCounts[1]};
    }

    @Override
    public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
        // Every table draws from one generator in turn, so reordering these calls changes all hash
        // values. The table sizes bound passes (3), piece counts (1000), phases (5) and budgets
        // (8).
        final Random r = HashGenerator.classRng(this.getClass());
        this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        this.sphashes = HashGenerator.hashArray2D(r, playerDim, 3);
        this.schashes = HashGenerator.hashArray2D(r, playerDim, 1000);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        this.tthashes = HashGenerator.hashArray1D(r, 5);
        this.arhashes = HashGenerator.hashArray1D(r, 8);
    }

    @Override
    public void nullMove() { defaultNullMove(); }

    @Override
    public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits) {
        // Shuffles the actions. After the side choice it drops passes while histCount is below
        // half the live cell count, drops selections too in that span when debug is set, and drops
        // moves whose target the opponent could capture.
        final int numActions = this.numActions();
        final int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions);
        if (this.histCount < 4) {
            return order;
        }
        final boolean isOpening = (this.histCount < (this.topology.liveCells().length / 2));
        final int[] newOrder = new int[order.length];
        int count = 0;
        for (final int idx : order) {
            final ActionInstance ai = this.actions.get(idx);
            if (ai.idx() == VoluntaryPass.IDX && isOpening) {
                continue;
            } else if (ai.idx() == Select.IDX && isOpening && debug) {
                continue;
            } else if (ai.idx() == Move.IDX && this.couldBeCaptured(ai.toCell(this))) {
                continue;
            }
            newOrder[count++] = idx;
        }
        // If at most one action survives, the full shuffled order is returned instead.
        if (count > 1) {
            return Arrays.copyOf(newOrder, count);
        }
        return order;
    }
    /**
     * Starts at 1 for the arriving stone and adds each neighbour from side's view. Below -1 means
     * the opponent's own count there exceeds 1, the Capture threshold. For example, three opponent
     * neighbours and no own ones give 1 - 3 = -2. The stone is still on its origin, so it counts
     * if that cell neighbours the target.
     */
    private boolean couldBeCaptured(final int cell) {
        int count = 1;
        for (final int ncell : this.topology.neighbours()[cell]) {
            count += BOARD_TO_ACTIONS[this.side][this.board[ncell]];
        }
        if (count < -1) {
            return true;
        }
        return false;
    }
}
