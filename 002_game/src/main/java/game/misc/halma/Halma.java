/*
 * Implements two-player Halma as a minimax game on a grid topology: each side moves its pieces
 * into the other side's starting cells, either by stepping to an empty neighbour or by jumping
 * over occupied cells. init reads the start cells from JSON and builds each player's goal set and
 * a smoothed gradient. generateActions lists moves, and applyAction plays them while keeping
 * board, pieces, positions, cumScores and the Zobrist hash in step. With flatten on, a whole jump
 * chain is one Jump action. With it off, each hop is applied on its own: lastCell and forbidden
 * carry the chain across calls, and EndSequence or a dead end passes the turn.
 */
package game.misc.halma;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.game.MinimaxGame;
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
import aiai.core.world.topology.Cell;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import world.piece.skin.DiscSkin;

/**
 * Halma for two players.
 */
public final class Halma extends BaseGame implements MinimaxGame {
    /**
     * Board position to occupying piece: piece index shifted left by 3, or'ed with the player
     */
    private int[] board;

    /**
     * Each occupying player's piece positions
     * Each element has an index that is the occupying player, then all piece cells
     */
    private int[][] pieces;

    /**
     * Cell of the piece in the middle of a jump sequence, or -1 if none
     */
    private int lastCell;

    /**
     * Cumulative gradients for pieces
     */
    private int[] cumScores;

    /**
     * Board squares that can't be jumped to during this turn
     */
    private BitSet forbidden;

    /**
     * Per player, the cells that player must fill, which are the other player's starting cells.
     */
    private BitSet[] goals;

    /**
     * Per player, the set of cells its pieces occupy, kept in step with pieces and board.
     */
    private BitSet[] positions;

    /**
     * Completed turns; indexes turnHashes and is compared with movesToClear.
     */
    private int turnCount;

    /**
     * When set, a piece may jump a piece at any distance along a ray, landing the same distance
     * beyond it.
     */
    private boolean longJumps;

    // Zobrist
    private long[] turnHashes;

    /**
     * How many turns until pieces still in their own start area lose the game
     */
    private int movesToClear;

    /**
     * Restricts steps and jumps to the direction indices in FORWARDS for the mover.
     */
    private boolean onlyForwards;

    /**
     * Generate each whole jump sequence as a single action
     */
    private boolean flatten;

    /**
     * Per player and cell, a non-negative score that grows towards that player's goal; built once
     * in init and shared between copies.
     */
    private int[][] GRADIENTS;

    /**
     * Direction indices allowed under onlyForwards, by player; index 0 is an empty placeholder.
     */
    private static final int[][] FORWARDS = new int[][]{new int[0], new int[]{1, 2, 3}, new int[]{5, 6, 7}};

    /**
     * All eight direction indices into adjacencies and radials.
     */
    private static final int[] ALL = new int[]{0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Leaves every field of this class unset; init must run before the game is used or copied.
     */
    public Halma() {

    }

    @Override
    public Halma deepCopy() {
        return new Halma(this);
    }

    /**
     * Clones the mutable state (board, pieces, cumScores, positions and forbidden) so moves on the
     * copy leave the source untouched. The goals BitSets, GRADIENTS and turnHashes are shared by
     * reference, since nothing writes to them after init.
     */
    public Halma(Halma that) {
        super(that);

        // Row 0 stays null, as in init; players are numbered from 1.
        pieces = new int[numPlayers + 1][];
        for (int who = 1; who <= numPlayers; ++who) {
            pieces[who] = that.pieces[who].clone();
        }
        board = that.board.clone();
        cumScores = that.cumScores.clone();

        flatten = that.flatten;
        lastCell = that.lastCell;
        forbidden = that.forbidden == null ? null : (BitSet) that.forbidden.clone();

        positions = new BitSet[numPlayers + 1];
        for (int who = 1; who <= numPlayers; ++who) {
            positions[who] = (BitSet) that.positions[who].clone();
        }
        goals = that.goals.clone();

        turnCount = that.turnCount;
        longJumps = that.longJumps;
        turnHashes = that.turnHashes;
        movesToClear = that.movesToClear;
        onlyForwards = that.onlyForwards;
        GRADIENTS = that.GRADIENTS;
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);

        // A zero entry means empty; an occupant is never zero because the player number in the low
        // three bits is at least 1.
        board = new int[topology.cellCount()];
        positions = new BitSet[numPlayers + 1];
        goals = new BitSet[numPlayers + 1];
        for (int who = 1; who <= numPlayers; ++who) {
            positions[who] = new BitSet(topology.cellCount());
            goals[who] = new BitSet(topology.cellCount());
        }

        // Each element of start lists one player's cells in order: the first element is player 1,
        // the second player 2. A piece id is the cell's position in its where list.
        final List<Object> start = (List<Object>) JSONUtilities.searchValueForKey(json, "start");
        // Gradient magnitude depends only on the first board dimension: 100 below 10, else 200.
        final int base = topology.dimensions()[0] < 10 ? 100 : 200;
        GRADIENTS = new int[numPlayers + 1][topology.cellCount()];
        pieces = new int[numPlayers + 1][];
        int who = 1;
        for (final Object element : start) {
            final String[] where = JSONUtilities.findStringArray(element, "where");
            pieces[who] = new int[where.length];
            int pid = 0;
            for (final String s : where) {
                Cell cid = topology().descriptionToCell(s);
                if (cid == null) {
                    throw new IllegalArgumentException("Can't find " + s);
                }
                final int cell = cid.cellId;
                board[cell] = (pid << 3) | who;
                hash ^= hashes[who][cell];
                pieces[who][pid] = cell;
                positions[who].set(cell);
                // who ^ 3 maps 1 to 2 and 2 to 1. One side's starting cells therefore become the
                // other side's goals and score +base in its gradient, while they score -base in
                // the owner's own gradient.
                goals[who ^ 3].set(cell);
                GRADIENTS[who ^ 3][cell] = base;
                GRADIENTS[who][cell] = -base;
                ++pid;
            }
            ++who;
        }
        // Ten smoothing passes spread the +base goal and -base start values so the gradient rises
        // towards the goal; normalise then shifts it so the lowest live cell is 0.
        for (int player = 1; player <= numPlayers; ++player) {
            for (int i = 0; i < 10; ++i) {
                GRADIENTS[player] = smooth(GRADIENTS[player]);
            }
            GRADIENTS[player] = normalise(GRADIENTS[player]);
        }

        // Starts as the gradient sum over each player's starting cells; applyAction keeps it
        // current, so calcHeuristics needs no rescan.
        cumScores = new int[numPlayers + 1];
        for (int player = 1; player <= numPlayers; ++player) {
            for (int cell : pieces[player]) {
                cumScores[player] += GRADIENTS[player][cell];
            }
        }

        lastCell = -1;
        forbidden = null;

        turnCount = 0;
        // Defaults: flatten on, short jumps, a 30-turn limit for clearing the start area, any
        // direction.
        flatten = JSONUtilities.findBoolean(json, "flatten", true);
        longJumps = JSONUtilities.findBoolean(json, "longJumps", false);
        movesToClear = JSONUtilities.findInt(json, "movesToClear", 30);
        onlyForwards = JSONUtilities.findBoolean(json, "onlyForwards", false);
    }

    /**
     * Each live cell becomes the integer mean of itself and its neighbours, e.g. a cell at 100
     * with three neighbours at 0 becomes 100 / 4 = 25. Cells outside liveCells come out 0, and
     * integer division truncates negative sums towards zero.
     */
    private int[] smooth(final int[] in) {
        final int[] out = new int[in.length];
        for (final int cell : topology.liveCells()) {
            int sum = in[cell];
            for (final int ncell : topology.neighbours()[cell]) {
                sum += in[ncell];
            }
            sum = sum / (topology.neighbours()[cell].length + 1);
            out[cell] = sum;
        }
        return out;
    }

    /**
     * Normalise the gradient so that it goes from 0 to max and not negative
     */
    private int[] normalise(final int[] in) {
        // Only live cells are scanned and shifted, e.g. live values -30, 0, 45 become 0, 30, 75;
        // other cells stay 0.
        final int[] out = new int[in.length];
        int min = Integer.MAX_VALUE;
        for (final int cell : topology.liveCells()) {
            min = Math.min(min, in[cell]);
        }
        for (final int cell : topology.liveCells()) {
            out[cell] = in[cell] - min;
        }
        return out;
    }

    @Override
    public String name() {
        return super.name() + (longJumps ? "(long jumps)" : "");
    }

    @Override
    public List<ActionInstance> generateActions() {
        // The list is cached and rebuilt only when empty, so anything that changes state must
        // clear it first; nullMove does so via resetActions.
        if (actions.size() > 0) {
            return actions;
        }
        // Moves
        // Any occupied cell can be moved into any unoccupied adjacent cell
        if (flatten) {
            // Either step or jump within a turn
            for (final int cell : pieces[mover]) {
                // all cells that have been reached so far
                final BitSet visited = new BitSet(topology.cellCount());
                // visited holds the origin and every step target, so a jump chain yields no second
                // action to an already reached cell and none back to the origin.
                visited.set(cell);
                // Step
                for (final int d : onlyForwards ? FORWARDS[mover] : ALL) {
                    // A negative adjacency means no cell in that direction.
                    final int ncell = topology.adjacencies()[cell][d];
                    if (ncell < 0) {
                        continue;
                    }
                    if (board[ncell] == 0) {
                        actions.add(new Step(cell, ncell, stepPriority(cell, ncell)));
                        visited.set(ncell);
                    }
                }
                // Jump
                final int temp = board[cell];
                board[cell] = 0; // temporarily treat this as unoccupied to simulate jump
                if (onlyForwards) {
                    recurseAddShortJumps(cell, visited, cell, FORWARDS[mover]);
                } else if (longJumps) {
                    recurseAddLongJumps(cell, visited, cell, ALL);
                } else {
                    recurseAddShortJumps(cell, visited, cell, ALL);
                }
                // Restores the piece, so generation leaves the board as it found it.
                board[cell] = temp;
            }
            // With no step or jump for any piece, the mover gets a ForcedPass, which applyAction
            // treats as ending the game.
            if (actions.isEmpty()) {
                actions.add(new ForcedPass());
            }
            return actions;
        }
        // Mid-sequence, only the piece at lastCell may hop on, to a cell outside forbidden, or
        // stop with EndSequence, which is always offered.
        if (lastCell != -1) { // continuing a jump sequence
            if (onlyForwards) {
                for (final int d : FORWARDS[mover]) {
                    addShortJump(lastCell, topology.radials()[lastCell][d]);
                }
            } else if (longJumps) {
                for (final int[] ray : topology.radials()[lastCell]) {
                    addLongJump(lastCell, ray);
                }
            } else {
                for (final int[] ray : topology.radials()[lastCell]) {
                    addShortJump(lastCell, ray);
                }
            }
            actions.add(new EndSequence(lastCell));
            return actions;
        }
        // Start of a turn in hop-by-hop mode: each piece may step to an empty neighbour or make
        // one jump; further hops come on later calls if canJumpAgain keeps the turn.
        for (final int cell : pieces[mover]) {
            if (onlyForwards) {
                for (final int d : FORWARDS[mover]) {
                    final int ncell = topology.adjacencies()[cell][d];
                    if (ncell < 0) {
                        continue;
                    }
                    if (board[ncell] == 0) {
                        actions.add(new Step(cell, ncell, stepPriority(cell, ncell)));
                    }
                }
                for (final int d : FORWARDS[mover]) {
                    addShortJump(cell, topology.radials()[cell][d]);
                }
            } else {
                // Step
                if (longJumps) {
                    for (final int ncell : topology.neighbours()[cell]) {
                        if (board[ncell] == 0) {
                            actions.add(new Step(cell, ncell, stepPriority(cell, ncell)));
                        }
                    }
                    for (final int[] ray : topology.radials()[cell]) {
                        addLongJump(cell, ray);
                    }
                } else {
                    for (final int ncell : topology.neighbours()[cell]) {
                        if (board[ncell] == 0) {
                            actions.add(new Step(cell, ncell, stepPriority(cell, ncell)));
                        }
                    }
                    for (final int[] ray : topology.radials()[cell]) {
                        addShortJump(cell, ray);
                    }
                }
            }
        }
        if (actions.isEmpty()) {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    /**
     * Adds chained jumps over adjacent pieces, each landing cell only once
     */
    private void recurseAddShortJumps(final int start, final BitSet visited, final int current, final int[] dirns) {
        // Each landing becomes a Jump from the original start, so a chain start→a→b yields
        // Jump(start,a) and Jump(start,b). ray[0] must hold a piece and ray[1] be empty, and
        // marking to as visited before recursing stops cycles.
        for (final int d : dirns) {
            final int[] ray = topology.radials()[current][d];
            if (ray.length <= 1) {
                continue;
            }
            final int via = ray[0];
            final int to = ray[1];
            if (board[via] != 0 && board[to] == 0) // jump possible
            {
                if (visited.get(to)) {
                    continue;
                }
                actions.add(new Jump(start, to, jumpPriority(start, to)));
                visited.set(to);
                recurseAddShortJumps(start, visited, to, dirns);
            }
        }
    }

    /**
     * Adds chained long jumps: a piece can be jumped from a distance if the same number
     * of cells beyond it are empty. Each landing cell is used only once.
     */
    private void recurseAddLongJumps(final int start, final BitSet visited, final int current, final int[] dirns) {
        for (final int d : dirns) {
            final int[] ray = topology.radials()[current][d];
            if (ray.length <= 1) {
                continue;
            }
            // pivot ends at the first occupied index on the ray, or at the ray length if the ray
            // holds no piece.
            int pivot = 0;
            while (pivot < ray.length && board[ray[pivot]] == 0) {
                ++pivot;
            }
            // The landing is as far beyond the piece as the piece is from the current cell. With
            // ray[2] occupied, pivot is 2 and dest is 5, so ray[3], ray[4] and ray[5] must be
            // empty. A pivot of 0 gives dest 1, an ordinary short jump.
            final int dest = pivot * 2 + 1;
            if (dest < ray.length && !visited.get(ray[dest])) {
                // Cells between the pivot and the destination must be empty
                boolean isJump = true;
                for (int j = pivot + 1; j <= dest; ++j) {
                    if (board[ray[j]] != 0) {
                        isJump = false;
                        break;
                    }
                }
                if (isJump) {
                    final int to = ray[dest];
                    actions.add(new Jump(start, to, jumpPriority(start, to)));
                    visited.set(to);
                    recurseAddLongJumps(start, visited, to, dirns);
                }
            }
        }
    }

    /**
     * Outside debug, every step has priority 10. In debug, vec sums the signs of the grid
     * displacement: from (2,3) to (3,4) vec is 2, giving player 1 priority 8 and player 2 priority
     * 12.
     */
    private int stepPriority(final int cell, final int ncell) {
        if (debug) {
            final int[] c0 = topology.getCell(cell).gridPos;
            final int[] c1 = topology.getCell(ncell).gridPos;
            final int vec
                    = (int) (Math.signum(c1[0] - c0[0]) + Math.signum(c1[1] - c0[1]));
            return mover == 1 ? 10 - vec : 10 + vec;
        }
        return 10;
    }

    /**
     * Same scheme around 1, so in debug a (+1,+1) jump gives -1 for player 1 and 3 for player 2;
     * outside debug every jump is 1, below every step's 10.
     */
    private int jumpPriority(final int cell, final int ncell) {
        if (debug) {
            final int[] c0 = topology.getCell(cell).gridPos;
            final int[] c1 = topology.getCell(ncell).gridPos;
            final int vec
                    = (int) (Math.signum(c1[0] - c0[0]) + Math.signum(c1[1] - c0[1]));
            return mover == 1 ? 1 - vec : 1 + vec;
        }
        return 1;
    }

    /**
     * Adds a single jump over the adjacent piece along the ray, if possible.
     */
    private final void addShortJump(final int cell, final int[] ray) {
        if (ray.length <= 1) {
            return;
        }
        // isForbidden keeps a chain from landing on a cell it has already left this turn.
        if (board[ray[0]] != 0 && board[ray[1]] == 0 && !isForbidden(ray[1])) {
            actions.add(new Jump(cell, ray[1], jumpPriority(cell, ray[1])));
        }
    }

    /**
     * Single-hop form of recurseAddLongJumps for hop-by-hop mode; it skips forbidden landings
     * instead of keeping a visited set.
     */
    private final void addLongJump(final int cell, final int[] ray) {
        int pivot = 0;
        while (pivot < ray.length && board[ray[pivot]] == 0) {
            ++pivot;
        }
        final int dest = pivot * 2 + 1;
        if (dest < ray.length && !isForbidden(ray[dest])) {
            // Cells between the pivot and the destination must be empty
            for (int j = pivot + 1; j <= dest; ++j) {
                if (board[ray[j]] != 0) {
                    return;
                }
            }
            actions.add(new Jump(cell, ray[dest], jumpPriority(cell, ray[dest])));
        }
    }

    /**
     * forbidden is null whenever no jump sequence is in progress, which counts as nothing
     * forbidden.
     */
    private final boolean isForbidden(final int cell) {
        return forbidden != null && forbidden.get(cell);
    }

    @Override
    public void applyAction(final ActionInstance ai) {
        // Ends a jump sequence: xors out the hashes[0] key of each forbidden cell, undoing the key
        // added as the chain left it, then passes the turn.
        if (ai instanceof EndSequence) {
            if (lastCell >= 0) {
                lastCell = -1;
                for (int cell = forbidden.nextSetBit(0); cell >= 0; cell = forbidden.nextSetBit(cell + 1)) {
                    hash ^= hashes[0][cell];
                }
                forbidden = null;
            }
            nextTurn();
            return;
        }
        if (ai.isPass()) {
            // On a pass the game ends and the player with more pieces in its goal set wins; equal
            // counts give -1.
            final BitSet inGoal1 = (BitSet) positions[1].clone();
            inGoal1.and(goals[1]);
            final BitSet inGoal2 = (BitSet) positions[2].clone();
            inGoal2.and(goals[2]);
            if (inGoal1.cardinality() > inGoal2.cardinality()) {
                winner = 1;
            } else if (inGoal1.cardinality() < inGoal2.cardinality()) {
                winner = 2;
            } else {
                winner = -1;
            }
            nextTurn();
            return;
        }
        // The piece id comes from the board entry's upper bits and is kept, so pieces[mover][pid]
        // follows the piece. Hash, positions and cumScores each drop the from term and add the to
        // term.
        final int from = ai.fromCell(this);
        final int to = ai.toCell(this);
        final int pid = board[from] >>> 3;
        board[from] = 0;
        hash ^= hashes[mover][from];
        positions[mover].clear(from);
        cumScores[mover] -= GRADIENTS[mover][from];
        board[to] = (pid << 3) | mover;
        hash ^= hashes[mover][to];
        pieces[mover][pid] = to;
        positions[mover].set(to);
        cumScores[mover] += GRADIENTS[mover][to];
        // The mover wins only when its occupied cells equal its goal set exactly. Otherwise, once
        // turnCount + 1 reaches movesToClear (29 for the default 30), any mover piece still in its
        // own start area, the opponent's goal set, hands the opponent the win.
        if (goals[mover].equals(positions[mover])) {
            winner = mover;
        } else if (turnCount + 1 >= movesToClear
                && positions[mover].intersects(goals[mover ^ 3])) {
            winner = mover ^ 3;
        }
        // Only in hop-by-hop mode does a jump keep the turn: lastCell records the piece, the cell
        // left is forbidden and hashed with hashes[0], and nextTurn is skipped so the same player
        // moves again.
        if (!flatten && (ai instanceof Jump) && canJumpAgain(from, to)) {
            lastCell = to;
            hash ^= hashes[0][from];
            if (forbidden == null) {
                forbidden = new BitSet(topology.cellCount());
            }
            forbidden.set(from);
        } else {
            // A step, a last hop or any flattened move ends the turn, clearing chain state and its
            // hash keys first.
            if (lastCell >= 0) {
                lastCell = -1;
                for (int cell = forbidden.nextSetBit(0); cell >= 0; cell = forbidden.nextSetBit(cell + 1)) {
                    hash ^= hashes[0][cell];
                }
                forbidden = null;
            }
            nextTurn();
        }
    }

    /**
     * xor removes the old turn-count and mover keys and xor again adds the new ones, so the hash
     * tracks both turn number and side to move.
     */
    private void nextTurn() {
        hash ^= turnHashes[turnCount];
        ++turnCount;
        hash ^= turnHashes[turnCount];
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    /**
     * Mirrors the generateActions jump rules for the piece now at to and also rejects landing back
     * on from; from is not yet in forbidden here, hence the explicit check.
     */
    private boolean canJumpAgain(final int from, final int to) {
        if (onlyForwards) {
            for (final int d : FORWARDS[mover]) {
                final int[] ray = topology.radials()[to][d];
                if (ray.length <= 1) {
                    continue;
                }
                if (board[ray[0]] != 0 && board[ray[1]] == 0
                        // Halma rule
                        && ray[1] != from && !isForbidden(ray[1])) {
                    return true;
                }
            }
        } else if (longJumps) {
            for (final int[] ray : topology.radials()[to]) {
                int pivot = 0;
                while (pivot < ray.length && board[ray[pivot]] == 0) {
                    ++pivot;
                }
                final int dest = pivot * 2 + 1;
                if (dest < ray.length && !isForbidden(ray[dest])
                        // Halma rule
                        && ray[dest] != from) {
                    // Cells between the pivot and the destination must be empty
                    boolean isJump = true;
                    for (int j = pivot + 1; j <= dest; ++j) {
                        if (board[ray[j]] != 0) {
                            isJump = false;
                        }
                    }
                    if (isJump) {
                        return true;
                    }
                }
            }
        } else {
            for (final int[] ray : topology.radials()[to]) {
                if (ray.length <= 1) {
                    continue;
                }
                if (board[ray[0]] != 0 && board[ray[1]] == 0
                        // Halma rule
                        && ray[1] != from && !isForbidden(ray[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new DiscSkin());
        return skins;
    }

    /**
     * During a hop-by-hop chain, every piece but the one at lastCell uses the x-suffixed skin key
     * and each cell left gets a red x; once the game is over all pieces use the plain key.
     */
    @Override
    public List<DrawableItem> drawables(final Object resolver) {
        final List<DrawableItem> results = super.drawables(resolver);
        final Drawer drawer = (Drawer) resolver;
        final boolean gameOver = isTerminal();
        for (int who = 1; who <= numPlayers; ++who) {
            for (final int cell : pieces[who]) {
                if (cell == lastCell || lastCell == -1 || gameOver) {
                    results.add(new DrawableItem(cell, DiscSkin.key(who)));
                } else {
                    results.add(new DrawableItem(cell, DiscSkin.key(who) + "x"));
                }
            }
        }
        if (!gameOver && forbidden != null) {
            for (int cell = forbidden.nextSetBit(0); cell >= 0; cell = forbidden.nextSetBit(cell + 1)) {
                drawText(results, drawer, "x", "rx", cell, Colours.RED.getColour(), drawer.cellSize(), drawer.cellSize());
            }
        }
        return results;
    }

    // Draws a text marker on a cell, caching its image under the key
    private static void drawText(
            final List<DrawableItem> result, final Drawer drawer, final String text, final String key, final int cell, final Color colour, final int w, final int h) {
        // The image is built only the first time a key is seen and offset by minus half its width
        // and height.
        if (!drawer.containsKey(key)) {
            final BufferedImage bi = FontUtilities.createTextImage(text, 1.0, colour, w, h);
            drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
        }
        result.add(new DrawableItem(cell, key));
    }

    @Override
    public String stateDescription() {
        return super.stateDescription() + "\nTurn " + turnCount + "/" + movesToClear;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        final int[] count = new int[numPlayers + 1];
        for (int who = 1; who <= numPlayers; ++who) {
            count[who] = pieces[who].length;
        }
        return count;
    }

    @Override
    protected void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
        // Row 0 of hashes keys forbidden cells, rows 1 and 2 each player's pieces; turnHashes is
        // indexed by turnCount.
        final Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, 255, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        turnHashes = HashGenerator.hashArray1D(r, 1000);
    }

    @Override
    public void nullMove() {
        nextTurn();
        ++histCount;
        resetActions();
    }

    @Override
    public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits) {
        // Ordering depends only on each action's priority value.
        return FastMaths.priorityOrdering(generateActions());
    }

    @Override
    public int[] calcHeuristics() {
        // Near the turn limit and outside a jump sequence, an isolated piece costs 10 outside its
        // goal and 40 in its start area, so one matching both costs 50.
        final int[] scores = cumScores.clone(); // our result

        // near the turn limit, penalise isolated pieces
        if (turnCount + 1 >= movesToClear && forbidden == null) {
            for (int who = 1; who <= numPlayers; ++who) {
                for (final int cell : pieces[who]) {
                    int ns = 0;
                    for (final int ncell : topology.neighbours()[cell]) {
                        // The low three bits of a board entry give the occupying player.
                        if ((board[ncell] & 7) == who) {
                            ++ns;
                        }
                    }
                    // isolated and outside own goal
                    if (ns == 0 && !goals[who].get(cell)) {
                        scores[who] -= 10;
                    }

                    // isolated and still in own start area
                    if (ns == 0 && goals[who ^ 3].get(cell)) {
                        scores[who] -= 40;

                    }
                }
            }
            return scores;
        }
        return scores;
    }

    @Override
    public boolean isStable() {
        // Positions mid-way through a hop-by-hop chain are unstable; flattened play never sets
        // forbidden, so its positions are always stable.
        if (forbidden == null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isHeuristic() {
        return true;
    }
}
