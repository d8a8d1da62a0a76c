/*
 * Implements a stacking game in which each cell holds a stack recorded as a height plus a bit
 * mask, one bit per level from the bottom, with a set bit meaning a player-2 piece. A move lifts
 * the top pieces of a stack and slides them along a ray over empty cells. When the destination has
 * a higher distance value than the source, the stack gains that many new pieces in the mover's
 * colour, so moves from an empty cell create pieces from nothing. A move that traps an opponent
 * stack leaves the same player to move, and the next action set is limited to moves of the trapped
 * stacks. Passing loses the game. The hash combines per-level stack keys, keys for the trapped
 * cells and the side-to-move key.
 */
package game.amundsen.exnihilo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class ExNihiloGame extends BaseGame {
    private int MAX_STACK = 100;
    // which dude is on top (0-empty)
    private int[] who;
    private int[] height;
    private int[] stack;
    /**
     * Holds the cells found trapped by the last move; when this array is non-empty, move
     * generation is limited to these cells.
     */
    private int[] trapped;
    int[] distance;     // how far each cell to edge (0: edge, 1: 2nd ring)
    private long[][][] stackHashes;
    private boolean wasOnePiece;   // history: if prev move was 1-piece move

    public ExNihiloGame() {
        super();
    }

    @Override
    public final ExNihiloGame deepCopy() {
        return new ExNihiloGame(this);
    }

    public ExNihiloGame(ExNihiloGame that) {
        super(that);
        who = that.who.clone();
        height = that.height.clone();
        stack = that.stack.clone();
        distance = that.distance.clone();
        trapped = that.trapped.clone();
        wasOnePiece = that.wasOnePiece;
        // stackHashes is shared rather than cloned; it is only assigned in initHashes and only
        // read afterwards.
        stackHashes = that.stackHashes;
    }

    @Override
    public final void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        who = new int[topology.cellCount()];
        height = new int[topology.cellCount()];
        stack = new int[topology.cellCount()];
        distance = new int[topology.cellCount()];
        // middle cell is most distant
        int cdist = topology.radials()[topology.cellCount() / 2][0].length;
        for (int cell : topology.liveCells()) {
            // distance is 0 at edge, 1 for 2nd ring etc
            int dist = Integer.MAX_VALUE;
            for (int[] ray : topology.radials()[cell]) {
                dist = Math.min(dist, ray.length);
            }
            // The distance value is cdist minus the cell's shortest ray. For example, with cdist
            // 4, a cell whose shortest ray has 4 cells gets 0, and one with a ray of 1 cell gets
            // 3.
            distance[cell] = cdist - dist;
        }
        trapped = new int[0];
    }

    /**
     * Shared across all cells during one generation pass, so once any trapping move has been
     * found, non-trapping moves of later cells are also rejected.
     */
    boolean trapMovesFound = false;

    @Override
    public final List<ActionInstance> generateActions() {
        if (!actions.isEmpty())
            return actions;
        trapMovesFound = false;

        // After a trapping move the player was not advanced, so these moves start from the trapped
        // cells, whoever owns them.
        if (this.trapped.length > 0) {
            // only the trapped pieces may move
            for (int cell : trapped) {
                doMovesForCell(cell);
            }
            if (actions.isEmpty()) {
                // trapped pieces cannot move, generate a pass
                actions.add(new ForcedPass());
            }
            return actions;
        }

        for (int cell : topology.liveCells()) {
            // The mover may move from own stacks and from empty cells; only cells whose top piece
            // is the opponent's are skipped.
            if (who[cell] != (mover ^ 3)) {
                doMovesForCell(cell);
            }
        }

        if (actions.isEmpty()) {
            actions.add(new ForcedPass());
        }

        return actions;
    }

    private void doMovesForCell(int cell) {
        // For an empty cell the loop runs once with numPieces 0, so its only moves create pieces
        // on cells with a higher distance value. Otherwise it tries every count from 1 up to the
        // full stack.
        for (int numPieces = Math.min(height[cell], 1);
             numPieces <= height[cell]; ++numPieces) {
            // lift numPieces off the cell for now; restored below
            int tempWho = who[cell];
            int tempHt = height[cell];
            // Lowering the source height first keeps the lifted stack from blocking its own rays,
            // and lets the trap test see the source as it will be after the move.
            height[cell] -= numPieces;
            who[cell] = stackOwner(stack[cell], height[cell]);

            for (int[] ray : topology.radials()[cell]) {
                for (int rcell : ray) {
                    // Targets must be empty; the slide stops at the first occupied cell.
                    if (height[rcell] > 0)
                        break;
                    // part of a stack may always move
                    if (numPieces < tempHt ||
                    // a whole stack only when going up the hill
                            distance[cell] < distance[rcell]) {
                        boolean isTrapMove = checkTrapped(tempWho, cell, rcell,
                                numPieces);
                        // The first trapping move clears everything gathered so far; afterwards
                        // only trapping moves are added.
                        if (isTrapMove && !trapMovesFound) {
                            // trapping moves take precedence: drop the others
                            actions.clear();
                            trapMovesFound = true;
                        }
                        if (isTrapMove || !trapMovesFound) {
                            // a move is trapping an opponent piece -- we
                            // cannot move anything unless it traps too
                            actions.add(new Move(cell, rcell, numPieces));
                        }
                    }
                }
            }
            who[cell] = tempWho;
            height[cell] = tempHt;
        }
    }

    private boolean checkTrapped(int owner, int from, int to, int numPieces) {
        // Only a move that leaves the mover's piece on top can trap: either the top piece is
        // already the mover's, or new mover pieces are added on top.
        if (owner == mover || distance[from] < distance[to]) {
            // This mirrors the height that applyAction gives the destination, so lifting 2 pieces
            // onto a cell with a distance value 1 higher is tested as a 3-high stack.
            int newHeight = numPieces + Math.max(0, distance[to] - distance[from]);
            for (int[] ray : topology.radials()[to]) {
                int d = 0;
                // d is the index of the first occupied cell on the ray, or the ray length when all
                // of its cells are empty.
                while (d < ray.length && height[ray[d]] == 0) {
                    ++d;
                }
                // is this ray trapped?
                if (isTrapped(ray, newHeight, d))
                    return true;
            }
        }
        return false;
    }

    private boolean isTrapped(int[] ray, int ht, int dist) {
        // the far stack, mirrored about the first piece, must lie on the ray
        if (dist + dist + 1 < ray.length) {
            // does ray[dist] have the same height as new stack tower?
            if (height[ray[dist]] == ht
                && height[ray[dist+dist+1]] == ht) {

                // opponent stack first, our stack beyond it?
                if (who[ray[dist]] == (mover ^ 3)
                    && who[ray[dist+dist+1]] == mover) {
                    // ensure space between
                    if (emptyBetween(ray, dist, dist+dist+1))
                        return true;
                }
            }
        }
        return false;
    }

    private boolean emptyBetween(int[] ray, int pivot, int endpoint) {
        for (int d = pivot + 1; d < endpoint; ++d) {
            if (height[ray[d]] > 0)
                return false;
        }
        return true;
    }

    @Override
    public final void applyAction(ActionInstance ai) {
        if (ai.isPass()) {
            // Passing hands the win to the opponent; phashes[0] marks the finished position
            // instead of a side to move.
            winner = mover ^ 3;
            hash ^= phashes[0];
            return;
        }
        // The old side-to-move key and the old trapped-cell keys come out first, so that the new
        // ones can be added at the end.
        hash ^= phashes[mover];
        for (int cell : trapped) {
            hash ^= hashes[0][cell];
        }
        wasOnePiece = false;

        int from = ai.fromCell(this);
        int to = ai.toCell(this);
        // cast to a (real) Move instance
        int numPieces = ((Move) ai).numPieces;

        // effect move on the from-cell
        int fromHt = height[from] - numPieces;
        // For example, stack 0b1101 of height 4 lifting 2 pieces leaves the bottom bits 0b01 at
        // height 2, whose top bit 1 is 0, so player 1 is on top.
        int fromStack = lower(stack[from], fromHt);
        int fromWho = stackOwner(fromStack, fromHt);

        // pieces gained by moving up the hill
        int dh = Math.max(0, distance[to] - distance[from]);
        int toHt = numPieces + dh;
        // Shifting the source mask down puts the lifted pieces at bit 0; in the example this gives
        // 0b11.
        int toStack = upper(stack[from], fromHt);
        // who[from] is still the old top owner at this point, because it is overwritten only after
        // the hashing below.
        int toWho = dh > 0 ? mover : who[from];
        // new pieces take the mover's colour
        toStack = topOff(toStack, numPieces, dh);

        // The old from-stack levels are XORed out before the arrays change and the new ones in
        // after. The destination is always empty in generated moves, so only its new levels are
        // hashed.
        dohash(from);
        who[from] = fromWho;
        stack[from] = fromStack;
        height[from] = fromHt;
        dohash(from);

        who[to] = toWho;
        stack[to] = toStack;
        height[to] = toHt;
        dohash(to);

        wasOnePiece = toHt == 1;

        // One slot per ray, up to six, trimmed to the number found.
        this.trapped = new int[6];
        int count = 0;
        // Traps are looked for only around a destination whose top piece is the mover's, the same
        // condition that checkTrapped uses.
        if (who[to] == mover) {
            for (int[] ray : topology.radials()[to]) {
                int d = 0;
                while (d < ray.length && height[ray[d]] == 0) {
                    ++d;
                }
                // is this ray trapped?
                if (isTrapped(ray, toHt, d))
                    this.trapped[count++] = ray[d];
            }
        }
        this.trapped = Arrays.copyOf(this.trapped, count);

        // The turn passes only when nothing is trapped; otherwise the same player moves again.
        if (this.trapped.length == 0) {
            advancePlayer();
        }

        // hash in the new trapped cells
        for (int cell : trapped) {
            hash ^= hashes[0][cell];
        }
        hash ^= phashes[mover];
    }

    // extract bottom ht bits from stack
    private static final int lower(int stack, int ht) {
        return stack & ((1 << ht) - 1);
    }

    // extract upper bits from stack counting from ht
    private static final int upper(int stack, int ht) {
        return stack >>> ht;
    }

    /**
     * Sets levels numPieces to numPieces+dh-1 for player 2; for player 1 those bits are already 0
     * from the shift in upper.
     */
    private int topOff(int toStack, int numPieces, int dh) {
        int val = toStack;
        if (mover == 2)
            for (int h = numPieces; h < numPieces+dh; ++h)
                val |= (1 << h);
        return val;
    }

    private static final int stackOwner(int stack, int ht) {
        // For an empty stack, returns 0 rather than reading a bit.
        if (ht == 0)
            return 0;
        // The top piece is bit ht-1, so bit 0 gives player 1 and bit 1 gives player 2.
        return ((stack >>> (ht - 1)) & 1) + 1;
    }

    private void dohash(int cell) {
        // Each level h contributes the key for its colour bit at that cell, so the hash depends on
        // the exact stack order.
        for (int h = 0; h < height[cell]; ++h)
            hash ^= stackHashes[h][stack[cell] >> h & 1][cell];
    }

    @Override
    public final List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new StackPiece());      // for the normal piece
        return skins;
    }

    @Override
    public final String stateDescription() {
        if (isTerminal())
            return super.stateDescription();
        if (this.trapped.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(getOwnerName()).append(" to move a trapped piece at {");
            for (int cell : trapped) {
                sb.append(" ").append(topology.cellToDescription(cell));
            }
            sb.append(" }");
            return sb.toString();
        }
        return super.stateDescription();
    }

    @Override
    public final List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        Drawer drawer = (Drawer) resolver;
        for (int cell : topology.liveCells()) {
            if (height[cell] > 0) {
                // build the stack image if not cached yet
                StackPiece.render(drawer, stack[cell], height[cell]);
                drawables.add(new DrawableItem(cell,
                        StackPiece.key(stack[cell], height[cell])));
            }
        }
        return drawables;
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
        int[] order = super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
        // This applies to the first action, and to the second action when the first did not leave
        // a single piece.
        if (histCount == 0 || (histCount == 1 && !wasOnePiece)) {
            // early on, drop single-piece moves onto cells with an
            // even-length ray
            int[] results = new int[order.length];
            int pos = 0;
            for (int idx : order) {
                Move m = (Move) actions.get(idx);
                // total is the destination height after the move: the lifted pieces plus the
                // pieces gained.
                int total = m.numPieces +
                        Math.max(0, distance[m.toCell(this)] - distance[m.fromCell(this)]);
                boolean safe = true;
                for (int[] ray : topology.radials()[m.toCell(this)]) {
                    if ((ray.length & 1) == 0)
                        safe = false;
                }
                // Keeps moves that make stacks of two or more, and single-piece moves only onto
                // cells whose rays all have odd length.
                if (total > 1 || safe) {
                    results[pos++] = idx;
                }
            }
            return Arrays.copyOf(results, pos);
        }
        return order;
    }

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        Random r = HashGenerator.classRng(getClass());
        // trapped cells
        hashes = HashGenerator.hashArray2D(r, 1, boardDim);
        // players;
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        // compressed stack
        stackHashes = HashGenerator.hashArray3D(r, MAX_STACK + 1, 2, boardDim);
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(who);
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }
}
