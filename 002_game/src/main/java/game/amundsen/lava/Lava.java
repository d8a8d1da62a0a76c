/*
 * Plays a two-player stacking game: each cell holds a stack whose colours are packed one bit per
 * level into a long, with its height kept in a parallel array. The owner of a stack is the colour
 * of its top bit, and each cell is marked on that owner's bitboard. generateActions lists moves
 * along the rays from the mover's cells. applyAction lifts the top N pieces off one stack and
 * drops them, plus one new piece in the mover's colour, onto another stack, then checks whether
 * the board is full. The hash is updated in place by XORing each touched stack's contribution out
 * before a change and back in after, using tables from initHashes.
 */
package game.amundsen.lava;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class Lava extends BaseGame implements MinimaxGame
{
    //~ Static fields/initializers ---------------------------------------------

    /** Maximum possible stack height. */
    private static final int MAX_HEIGHT = 100;

    //~ Instance fields --------------------------------------------------------

    /** Bitboard representations of player pieces. */
    private IBitBoard2D[] board;

    /** Context for wrapping parameters and methods. */
    private Context2D context;

    /** Bitfield representation of stacks as 1 (black) and 0 (red). */
    private long[] stacks;

    /** The height of the internal stacks. */
    private int[] heights;

    /** Per-bit, per-cell and per-level values for stack hashing. */
    private long[][][] stackhashes;

    /** Heuristic weight for occupying territory. */
    private int territoryWt = 10;

    /** Heuristic weight for retaining pieces. */
    private int pieceWt = 100;

    /** Penalty for retaining indefensible pieces. */
    private int h1penalty = 10;

    /** Bonus for attacking valuable pieces. */
    private int attackWt = 50;

    //~ Constructors -----------------------------------------------------------

    /** Ghost constructor. */
    public Lava()
    {
    }

    @Override
    public Lava deepCopy()
    {
        return new Lava(this);
    }

    /**
     * Copy constructor.
     *
     * @param that Original Lava instance.
     */
    public Lava(final Lava that)
    {
        super(that);
        // The context and stackhashes are shared with the original, while the bitboards, stacks
        // and heights are copied, so moves applied to the copy leave the original's position as it
        // was.
        this.context = that.context;
        // Slot 0 stays null because players are numbered 1 and 2, and mover ^ 0b11 switches
        // between them (1 ^ 3 = 2, 2 ^ 3 = 1).
        this.board = new IBitBoard2D[] { null, that.board[1].deepCopy(), that.board[2].deepCopy() };
        this.stacks = that.stacks.clone();
        this.heights = that.heights.clone();
        this.stackhashes = that.stackhashes;
        this.territoryWt = that.territoryWt;
        this.pieceWt = that.pieceWt;
        this.h1penalty = that.h1penalty;
        this.attackWt = that.attackWt;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void init(final Object resolver, final Object json) throws FactoryException
    {
        super.init(resolver, json);

        // A move lands N pieces on a stack no taller than N and adds one, and N is at most the
        // longest ray, one cell less than the board's width; so the tallest stack, 2 * N + 1,
        // must fit in the 64 bits of a stack's long.
        if ((2 * (topology.dimensions()[0] - 1)) + 1 > 64) {
            throw new UnsupportedOperationException("Board size is too big for 64-bit stacks; maximum HexHex size is 16.");
        }

        context = new Context2D(topology.dimensions());
        board = new IBitBoard2D[] { null, context.createBitBoard2D(), context.createBitBoard2D() };

        stacks = new long[topology.cellCount()];
        heights = new int[topology.cellCount()];

        // Each player starts with one single-piece stack at the last cell of one ray from the
        // centre cell, cellCount / 2: player 1 on ray index 4 with bit 1, and player 2 on ray
        // index 1 with bit 0.
        int centre = topology.cellCount() / 2;
        int[] r1 = topology.radials()[centre][4];
        int[] r2 = topology.radials()[centre][1];
        int c1 = r1[r1.length - 1];
        int c2 = r2[r2.length - 1];

        board[1].set(c1);
        heights[c1] = 1;
        stacks[c1] = 1L;

        board[2].set(c2);
        heights[c2] = 1;
        stacks[c2] = 0L;

        territoryWt = JSONUtilities.findInt(json, "territoryWt", 10);
        pieceWt = JSONUtilities.findInt(json, "pieceWt", 100);
        h1penalty = JSONUtilities.findInt(json, "h1penalty", 10);
        attackWt = JSONUtilities.findInt(json, "attackWt", 50);
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        // Actions are built once per position in the inherited list, and a list that is not empty
        // is returned as it is.
        if (!actions.isEmpty()) {
            return actions;
        }

        for (int from = board[mover].nextSetBit(0); from >= 0; from = board[mover].nextSetBit(from + 1)) {
            for (int[] ray: topology.radials()[from]) {
                validateAndAddMove(from, ray);
            }
        }

        // With no legal move the mover must pass, so the returned list is never empty.
        if (actions.isEmpty()) {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    /**
     * Adds a move of N pieces to the cell N steps along the ray for each N from 1 up to the
     * stack's height, but only when the target stack is no taller than N. The scan passes over
     * empty and own cells but stops after the first enemy cell, so an enemy stack can be landed on
     * but not jumped. Example: from a stack of height 3, with an empty first cell and an enemy
     * stack of height 2 on the second cell, moves N=1 and N=2 are added and the scan stops.
     */
    private void validateAndAddMove(final int from, final int[] ray)
    {
        for (int dist = 0, N = dist + 1; (dist < heights[from]) && (dist < ray.length); dist++, N++) {
            int to = ray[dist];
            if (heights[to] <= N) {
                actions.add(new Translate(from, to, N));
            }

            if (board[mover ^ 0b11].get(ray[dist])) {
                return;
            }
        }
    }

    @Override
    public void applyAction(final ActionInstance ai)
    {
        if (ai.isPass()) {
            advancePlayer();
            return;
        }

        // apply move
        final int from = ai.fromCell(this);
        final int to = ai.toCell(this);
        final int N = ((Translate)ai).distance;

        // The top N levels are the high bits, so shifting right by height - N brings them down to
        // bit 0; for example height 3, stack 0b101 and N 2 give 0b10.
        final long movingStack = stacks[from] >>> (heights[from] - N);
        remove(from, N);
        addAndIncrement(to, N, movingStack);

        // do I win? if so, game over
        calcWinner();

        // change mover
        hash ^= phashes[mover];
        // The old mover's key is XORed out before advancePlayer and the new mover's key in after,
        // so the hash records whose turn it is.
        advancePlayer();
        hash ^= phashes[mover];
    }

    /**
     * Stacks the moving bits above the target's levels and then adds one piece in the mover's
     * colour; only player 1 needs a bit set, since player 2's colour is 0. Example: target 0b0 at
     * height 1 with moving 0b10, N 2 and mover 1 gives 0b100 | 0b1000 = 0b1100 at height 4, and
     * the mover then owns the cell.
     */
    private void addAndIncrement(final int to, final int N, final long movingStack)
    {
        hash ^= stackhash(to, heights[to], stacks[to]);

        stacks[to] |= movingStack << heights[to];
        if (mover == 1) {
            stacks[to] |= 1L << (N + heights[to]);
        }
        heights[to] = N + heights[to] + 1;

        board[mover].set(to);
        board[mover ^ 0b11].clear(to);

        hash ^= stackhash(to, heights[to], stacks[to]);
    }

    /**
     * Keeps only the low height - N bits and gives the cell to the colour of the new top bit. An
     * emptied cell adds no hash term, which matches stackhash returning 0 for height 0. Example:
     * height 3, 0b101 and N 2 leave 0b1 at height 1, owned by player 1.
     */
    private void remove(final int from, final int N)
    {
        hash ^= stackhash(from, heights[from], stacks[from]);
        stacks[from] &= (1L << (heights[from] - N)) - 1;
        heights[from] -= N;
        board[mover].clear(from);
        if (heights[from] != 0) {
            int newOwner = (stacks[from] >>> (heights[from] - 1)) == 0 ? 2 : 1;
            board[newOwner].set(from);
            hash ^= stackhash(from, heights[from], stacks[from]);
        }
    }

    /**
     * The game is scored only once every live cell is occupied, and the player owning more cells
     * wins. Equal counts set winner to -1, which Math.max maps to slot 0 of chashes.
     */
    private void calcWinner()
    {
        final int p1 = board[1].cardinality();
        final int p2 = board[2].cardinality();
        if (p1 + p2 < topology.liveCells().length) {
            return;
        }

        if (p1 > p2) {
            winner = 1;
        }
        else if (p2 > p1) {
            winner = 2;
        }
        else {
            winner = -1;
        }
        hash ^= chashes[Math.max(0, winner)];
    }

    /**
     * Compute hash.
     *
     * @param cell   Cell location.
     * @param ht     Height
     * @param stack  State of stack.
     *
     * @return Hashcode contribution by stack.
     */
    private final long stackhash(final int cell, final int ht, final long stack)
    {
        long h = 0;
        long s = stack;

        // Each level XORs in the term chosen by its colour bit, cell and level index, and that
        // level index must stay below MAX_HEIGHT.
        for (int i = 0; i < ht; i++) {
            h ^= stackhashes[(int)(s & 1L)][cell][i];
            s >>= 1;
        }
        return h;
    }

    /**
     * Tests bit 0 and shifts right ht times; for example stack 0b101 at height 3 gives 2 for
     * player 1 and 1 for player 2.
     */
    private static int countPieces(final int who, final int ht, final long stack)
    {
        int ct = 0;
        long s = stack;

        for (int i = 0; i < ht; i++) {
            // Stacks store one colour bit per level: 1 is black (player 1) and 0 is red
            // (player 2).
            if (((s & 1L) == 1L) == (who == 1)) {
                ct += 1;
            }
            s >>>= 1;
        }
        return ct;
    }

    @Override
    public String stateDescription()
    {
        return super.stateDescription() + "\n"
               + getPlayerName(1) + ": " + board[1].cardinality() + "\n"
               + getPlayerName(2) + ": " + board[2].cardinality();
    }

    @Override
    public String getPlayerName(final int playerId)
    {
        return (playerId == 1) ? "Black" : "Red";
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new PieceStack());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(final Object resolver)
    {
        List<DrawableItem> drawables = super.drawables(resolver);

        // Draw pieces.
        Drawer drawer = (Drawer)resolver;
        // Each occupied cell's image is registered under the key built from its height and bits,
        // and render skips keys the drawer already has; the cell then refers to that key.
        for (int cell : topology.liveCells()) {
            int ht = heights[cell];
            if (ht != 0) {
                PieceStack.render(drawer, ht, stacks[cell]);
                drawables.add(new DrawableItem(cell, PieceStack.key(ht, stacks[cell])));
            }
        }

        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Counts owned cells, one per stack whatever its height, and leaves slot 0 at 0.
        final int[] count = new int[3];
        count[1] = board[1].cardinality();
        count[2] = board[2].cardinality();
        return count;
    }

    @Override
    public void initHashes(final int pieceDim, final int boardDim, final int playerDim)
    {
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2); // Winner: draw/P1/P2
        stackhashes = HashGenerator.hashArray3D(r, 2, boardDim, MAX_HEIGHT);
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }

    /**
     * Scores each player from their own stacks. Each owned stack adds pieceWt, plus height times
     * own pieces minus enemy pieces (height 3 with 2 own pieces and 1 enemy piece adds 5), and a
     * single-piece stack credits h1penalty to the opponent. Cells within reach along the rays add
     * territoryWt once each.
     */
    @Override
    public int[] calcHeuristics()
    {
        final int[] scores = new int[numPlayers + 1];
        for (int who = 1; who <= numPlayers; who++) {
            final IBitBoard2D territory = context.createBitBoard2D();

            scores[who] += board[who].cardinality() * pieceWt;
            for (int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell + 1)) {

                final int ht = heights[cell];
                final int mine = countPieces(who, heights[cell], stacks[cell]);
                final int enemy = countPieces(who ^ 0b11, heights[cell], stacks[cell]);

                scores[who] += (ht * mine) - enemy;
                if (ht == 1) {
                    scores[who ^ 0b11] += h1penalty;
                }

                for (int[] ray: topology.radials()[cell]) {

                    for (int d = 0; (d < ray.length) && (d < ht); d += 1) {
                        final int r = ray[d];
                        if (board[who].get(r) || !board[who ^ 0b11].get(r)) {
                            territory.set(r);
                        }
                        else {
                            // This is the same landing test as move generation: an enemy stack at
                            // distance d + 1 scores attackWt only if its height is at most d + 1.
                            // Either way the ray stops at the first enemy.
                            if (heights[r] <= (d + 1)) {
                                scores[who] += attackWt;
                            }
                            break;
                        }
                    }
                }
            }

            scores[who] += territory.cardinality() * territoryWt;
        }

        return scores;
    }

    @Override
    public boolean isStable()
    {
        return true;
    }
}
