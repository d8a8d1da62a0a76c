/*
 * Plays Tak on square boards up to 8x8, using one bit per cell: each player's owners mask marks
 * the cells whose top piece they own, two more masks mark walls and capstones on top, and each
 * cell's stack is a long with one owner bit per piece and the top piece in bit 0. generateActions
 * lists placements and stack moves for the mover, and applyAction updates the masks, stacks,
 * reserves and an XOR hash together. applyAction then checks for roads with a shift-based flood
 * fill and, on a full board or an emptied reserve, decides the game by counting flat tops. When a
 * move of more than one piece can keep going, applyAction stores a continuation (cell, direction,
 * pieces left) and does not pass the turn, so the next generateActions offers only further drops
 * in that direction or a pass. In the first two plies each player places a stone of the opponent's
 * colour, and heuristics and move ordering support minimax and MCTS search.
 */
package game.Tak;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Implementation of the board game Tak.
 */
public final class TakGame extends BaseGame implements MinimaxGame {
    // common constants
    private static final int N = 0, E = 1, S = 2,  W = 3;
    /**
     * Offsets of the stone, wall and capstone reserve counters within a player's three off-board
     * display slots; see getPieceOffPos.
     */
    static final int STONE_OFF = 0, WALL_OFF = 1, CAP_OFF = 2;
    
    /**
     * An 8x8 board uses all 64 bits of a long, so every cell mask and the edge masks fit in one
     * long.
     */
    private static final int MAX_DIM = 8;
    private static final int MAX_STONES = 50;
    private static final int MAX_CAPS = 2;
    /**
     * Stack depth limit for the hash tables: a stack is a long holding one bit per piece, so it
     * can record at most 64 levels.
     */
    private static final int MAX_HEIGHT = 64;
    /**
     * Maps player 1 to stack bit 0 and player 2 to stack bit 1, and index 0 is unused; the reverse
     * mapping (bit + 1) recovers the owner in applyAction.
     */
    private static final int [] PLAYER_TO_FLAG = {-1, 0, 1};
    
    private static final String BAD_BOARD_DIMENSIONS = "Board size must be one of { 3x3, 4x4, 5x5, 6x6, 8x8}!";
    /**
     * Column indexes into counts and into the COUNTS_BY_SIZE rows: capstones come first, then
     * stones.
     */
    private static final int CAP_IDX = 0;
    private static final int STONE_IDX = 1;

    /**
     * Reserve sizes as {capstones, stones}, indexed by side length; only sizes 3, 4, 5, 6 and 8
     * are filled, so init rejects a 7x7 board through its null row.
     */
    private static final int [][] COUNTS_BY_SIZE = new int[9][];
    static {
        COUNTS_BY_SIZE[3] = new int [] {0, 10};
        COUNTS_BY_SIZE[4] = new int [] {0, 15};
        COUNTS_BY_SIZE[5] = new int [] {1, 21};
        COUNTS_BY_SIZE[6] = new int [] {1, 30};
        COUNTS_BY_SIZE[8] = new int [] {MAX_CAPS, MAX_STONES};
    }
    /**
     * Full-board masks with size*size low bits set, e.g. 25 bits for 5x5; applyAction ends the
     * game when both players' owners together equal this mask.
     */
    private static final long [] ALL_BY_SIZE = new long[9];
    static {
        ALL_BY_SIZE[3] = 0x1ff;
        ALL_BY_SIZE[4] = 0xffff;
        ALL_BY_SIZE[5] = 0x1ffffff;
        ALL_BY_SIZE[6] = 0XfffffffffL;
        ALL_BY_SIZE[8] = 0xffffffffffffffffL;
    }
    
    /**
     * Masks indexed by side length; calcHeuristics adds the feature weight when every bit of a
     * pattern is a non-wall top of one player, and otherwise adds the partial weight per matched
     * bit.
     */
    private static final long [][] GOOD_POSITIONS = {
        // preferred piece patterns per board size
        {0L}, {0L}, {0L}, {0x10}, {0x660L}, {0x23880L}, 
        {0x8708000L, 0x4384000L, 0x21C200L, 0x10E100L},
        {0x83820000L},
        {0x1038100000L, 0x81C080000L, 0x10381000L, 0x81C0800L},
    };
   
    /**
     * Masks indexed by side length; they are used by the centred-capstone bonus and, through their
     * lowest set bit, as one target cell in third-ply move ordering.
     */
    private static final long [] CENTRES = new long[9];
    static {
        CENTRES[3] = 0x10;
        CENTRES[4] = 0x660;
        CENTRES[5] = 0x1000;
        CENTRES[6] = 0x30c000;
        CENTRES[7] = 0x1000000;
        CENTRES[8] = 0x10000000;
    }
    
    /**
     * Indexes into the per-phase weight arrays held in immutables; calcPhase chooses one.
     */
    private static final int PHASE_END = 2;
    private static final int PHASE_MID = 1;
    private static final int PHASE_START = 0;
    
    // state variables
    long FLAGS_TOP, FLAGS_BOTTOM, FLAGS_LEFT, FLAGS_RIGHT;
    /**
     * Complements of the edge columns, applied before a sideways shift in isConnected so that bits
     * cannot wrap into the neighbouring row.
     */
    long MASK_LEFT, MASK_RIGHT;
    /**
     * Indexed by player number, with slot 0 unused; a bit is set where that player owns the top
     * piece of the cell.
     */
    long [] owners;
    /**
     * Marks the cells whose top piece is a capstone; a moved capstone takes its bit with it to the
     * destination.
     */
    long capstones;
    long walls;
    /**
     * Per-cell stack: bit 0 is the top piece and bit heights-1 the bottom, with 0 for player 1 and
     * 1 for player 2; heights holds the piece count.
     */
    long [] stacks;
    int [] heights;
    /**
     * counts[player][CAP_IDX or STONE_IDX] holds the remaining reserve; row 0 is unused.
     */
    int [][] counts;
    /**
     * Pending carry continuation; all three are -1 when there is none, and while set they are
     * folded into the hash.
     */
    int contDirn, contPos, contHt;
    /**
     * Index in actions where wall placements begin, just after the plain stone placements.
     */
    int addPartition;

    /**
     * Hash tables and heuristic weights, shared by reference between copies.
     */
    TakImmutables immutables;
    TakGameDrawer takGameDrawer;
    
    /** Empty constructor */
    public TakGame() {
    }
    
    /**
     * Builds immutables before super.init, because initHashes stores its tables in immutables.
     * Reads topology only after super.init, then rejects non-square or unsupported sizes, builds
     * the edge masks, fills both reserves and clears the continuation.
     */
    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        immutables = new TakImmutables(json);
        super.init(resolver, json);
        owners = new long [numPlayers+1];
        capstones = 0;
        walls = 0;
        stacks = new long[topology.cellCount()];
        heights = new int[topology.cellCount()];

        int rows = topology.dimensions()[1];
        int cols = topology.dimensions()[0];
        if (rows != cols || rows > MAX_DIM || cols > MAX_DIM || COUNTS_BY_SIZE[cols] == null) {
            throw new UnsupportedOperationException(BAD_BOARD_DIMENSIONS);
        }
        
        // Example for 5x5: the left column holds bits 0, 5, 10, 15 and 20, the right column is
        // that shifted by 4, the bottom row is 0x1f and the top row is 0x1f shifted by 20.
        FLAGS_LEFT = 0;
        for (int r = 0; r < rows; ++r) {
            FLAGS_LEFT |= 1L << (r * cols);
        }
        FLAGS_RIGHT = FLAGS_LEFT << (cols-1);
        MASK_LEFT = ~FLAGS_LEFT;
        MASK_RIGHT = ~FLAGS_RIGHT;
        FLAGS_BOTTOM = (1L << cols) - 1;
        FLAGS_TOP = FLAGS_BOTTOM << ((rows-1) * cols);
        
        counts = new int[3][2];
        for (int p = 1; p <= 2; ++p) {
            counts[p][0] = COUNTS_BY_SIZE[cols][0];
            counts[p][1] = COUNTS_BY_SIZE[cols][1];
        }
        contDirn = -1;
        contPos = -1;
        contHt = -1;
        addPartition -= contDirn;
    }
    
    /**
     * Copy constructor
     * @param that is the object to copy from
     */
    public TakGame(TakGame that) {
        // Clones owners, stacks, heights and counts, so that search can mutate a copy without
        // touching this board; immutables and the drawer stay shared.
        super(that);
        owners = that.owners.clone();
        capstones = that.capstones;
        walls = that.walls;
        stacks = that.stacks.clone();
        heights = that.heights.clone();
        FLAGS_TOP = that.FLAGS_TOP;
        FLAGS_BOTTOM = that.FLAGS_BOTTOM;
        FLAGS_LEFT = that.FLAGS_LEFT;
        FLAGS_RIGHT = that.FLAGS_RIGHT;
        MASK_LEFT = that.MASK_LEFT;
        MASK_RIGHT = that.MASK_RIGHT;
        counts = new int[3][2];
        for (int p = 1; p <= 2; ++p) {
            counts[p][0] = that.counts[p][0];
            counts[p][1] = that.counts[p][1];
        }
        contDirn = that.contDirn;
        contPos = that.contPos;
        contHt = that.contHt;
        addPartition = that.addPartition;
        immutables = that.immutables;
        takGameDrawer = that.takGameDrawer;
    }
    
    @Override
    public TakGame deepCopy() {
        return new TakGame(this);
    }

    /**
     * The cached list is returned while it is non-empty, so anything that changes the state
     * without regeneration must clear actions, as nullMove does.
     */
    @Override
    public List<ActionInstance> generateActions() {
        // check if we previously generated moves
        if (actions.size() > 0) {
            return actions;
        }

        int size = topology.dimensions()[0];
        // Opening plies: only flat placements on empty cells are offered, and applyAction gives
        // each stone to the opponent.
        if (histCount < 2) {
            for (int cell = 0; cell < heights.length; ++cell) {
                if (heights[cell] != 0) {
                    continue;
                }
                if (counts[mover][STONE_IDX] > 0) {
                    actions.add(new TakAddStone(cell));
                }
            }
            
            return actions;
        }
        if (contDirn >= 0 && contPos >= 0 && contHt >= 0) {
            final int next = topology.adjacencies()[contPos][contDirn];
            // Offers the next drop of a carry in the same direction. For example, a carry of 3
            // leaves contHt = 2, so drops of 1 or 2 pieces are offered, and the pass ends the
            // carry without moving more.
            final int maxct = Math.min(contHt, heights[contPos] - 1);
            for (int ct = 1; ct <= maxct; ++ct) {
                actions.add(new TakMove(contPos, next, contDirn, ct));
            }
            actions.add(new VoluntaryPass(-1L));
            return actions;
        }
        if (counts[mover][STONE_IDX] > 0) {
            for (int cell = 0; cell < heights.length; ++cell) {
                if (heights[cell] != 0) {
                    continue;
                }
                actions.add(new TakAddStone(cell));
            }
        }
        // Everything before this index is a plain stone placement.
        addPartition = actions.size();
        if (counts[mover][STONE_IDX] > 0) {
            for (int cell = 0; cell < heights.length; ++cell) {
                if (heights[cell] != 0) {
                    continue;
                }
                actions.add(new TakAddWall(cell));
            }
        }
        if (counts[mover][CAP_IDX] > 0) {
            for (int cell = 0; cell < heights.length; ++cell) {
                if (heights[cell] != 0) {
                    continue;
                }
                actions.add(new TakAddCap(cell));
            }
        }
        // Stack moves start only from cells whose top the mover owns. The carry is capped at the
        // side length, so a height-7 stack on 5x5 offers 1 to 5 pieces.
        for (int cell = 0; cell < heights.length; ++cell) {
            if (!isFriend(cell)) {
                continue;
            }
            final int [] adj = topology.adjacencies()[cell];
            final int maxct = Math.min(size, heights[cell]);
            for (int dirn = 0; dirn < adj.length; ++dirn) {
                final int to = adj[dirn];
                // Capstones block every move, and a move is skipped when the neighbouring cell is
                // off the board (negative index).
                if (to < 0 || !notCapstone(to)) {
                    continue;
                }
                if (notWall(to)) {
                    for (int ct = 1; ct <= maxct; ++ct) {
                        actions.add(new TakMove(cell, to, dirn, ct));
                    }
                } else if (isCapstone(cell)) {
                    actions.add(new TakMove(cell, to, dirn, 1));
                }
            }
        }
        return actions;
    }
    
    /**
     * Bit tests on the top-piece masks; the cell must be within 0 to 63 for the shift to be
     * meaningful.
     */
    boolean isCapstone(int cell) {
        if ((capstones & (1L << cell)) != 0) {
            return true;
        }
        return false;
    }
    private boolean notCapstone(int cell) {
        if ((capstones & (1L << cell)) == 0) {
            return true;
        }
        return false;
    }
    
    boolean isWall(int cell) {
        if ((walls & (1L << cell)) != 0) {
            return true;
        }
        return false;
    }
    private boolean notWall(int cell) {
        if ((walls & (1L << cell)) == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Tests top ownership for whichever player is currently the mover.
     */
    boolean isFriend(int cell) {
        if ((owners[mover] & (1L << cell)) != 0) {
            return true;
        }
        return false;
    }
    
    @Override
    public void applyAction(ActionInstance ai) {
        // Removes the pending continuation from the hash first, so any action, including the pass,
        // ends a carry. Every board change below follows the same pattern: XOR the old state out
        // of the hash, mutate, then XOR the new state in.
        if (contPos >= 0) {
            hash ^= immutables.contPosHashes[contPos] ^
                    immutables.contDirnHashes[contDirn] ^
                    immutables.contSizeHashes[contHt];
            contPos = contDirn = contHt = -1;
        }
        final int from = ai.fromCell(this);
        final int to = ai.toCell(this);
        switch (ai.idx()) {
        case VoluntaryPass.IDX: // pass
            advancePlayer();
            break;
        case TakAddStone.IDX: // add stone
            // Opening placement: the stone and the reserve decrement both belong to the opponent
            // (mover^3), and no road or end check is made.
            if (histCount < 2) {
                owners[mover^3] |= (1L << to);
                stacks[to] = PLAYER_TO_FLAG[mover^3];
                heights[to] = 1;
                hashStack(to);
                reduceCount(mover^3, STONE_IDX);
                advancePlayer();
                break;
            }
            owners[mover] |= (1L << to);
            stacks[to] = PLAYER_TO_FLAG[mover];
            heights[to] = 1;
            hashStack(to);
            reduceCount(mover, STONE_IDX);
            // The road check comes before the reserve check, so a winner set here makes endGame
            // return without counting flats.
            checkWin();
            // Placing the mover's last piece ends the game by flat count.
            if (counts[mover][STONE_IDX] <= 0 && counts[mover][CAP_IDX] <= 0) {
                endGame();
            }
            advancePlayer();
            break;
        // No road check here, because isConnected ignores walls.
        case TakAddWall.IDX: // add wall
            owners[mover] |= (1L << to);
            walls |= (1L << to);
            stacks[to] = PLAYER_TO_FLAG[mover];
            heights[to] = 1;
            hashStack(to);
            reduceCount(mover, STONE_IDX);
            if (counts[mover][STONE_IDX] <= 0 && counts[mover][CAP_IDX] <= 0) {
                endGame();
            }
            advancePlayer();
            break;
        case TakAddCap.IDX: // add capstone
            owners[mover] |= (1L << to);
            capstones |= (1L << to);
            stacks[to] = PLAYER_TO_FLAG[mover];
            heights[to] = 1;
            hashStack(to);
            reduceCount(mover, CAP_IDX);
            checkWin();
            if (counts[mover][CAP_IDX] <= 0 && counts[mover][STONE_IDX] <= 0) {
                endGame();
            }
            advancePlayer();
            break;
        case TakMove.IDX: // move stack
            final TakMove m = (TakMove) ai;
            final int dirn = m.dirn;
            // The carried pieces are the low m.count bits, kept in order. Example: stack 0b0110 of
            // height 4 carrying 2 takes 0b10 and leaves 0b01 with height 2.
            final long stack = stacks[from] & ((1L << m.count) - 1);
            final boolean isCap = isCapstone(from);
            final boolean isWall = isWall(from);
            // XOR both cells' old stacks out of the hash before they are changed.
            hashStack(from);
            hashStack(to);
            
            stacks[from] >>>= m.count;
            heights[from] -= m.count;
            owners[mover] &= ~(1L << from);
            // The new top bit decides who owns the source cell; an emptied cell has no owner.
            if (heights[from] > 0) {
                owners[(int) ((stacks[from] & 1L) + 1L)] |= (1L << from);
            }
            // Only the top piece can carry a wall or capstone flag, and it has left the source.
            capstones &= ~(1L << from);
            walls &= ~(1L << from);
            // Shifting the destination down by the carried count puts the carried pieces on top in
            // their original order.
            stacks[to] <<= m.count;
            stacks[to] |= stack;
            heights[to] += m.count;
            // The carried top came from a mover-owned cell, so the mover now owns the destination.
            owners[mover ^ 3] &= ~(1L << to);
            owners[mover] |= (1L << to);
            if (isCap) {
                capstones |= (1L << to);
            }
            // Any wall on the destination is flattened; generateActions allows this only for a
            // lone capstone.
            walls &= ~(1L << to);
            if (isWall) {
                walls |= (1L << to);
            }
            hashStack(from);
            hashStack(to);
            checkWin();

            // The carry continues only if a next cell exists, more than one piece moved, the next
            // cell is not a capstone, and it is not a wall unless a capstone is carried. Otherwise
            // the turn passes here.
            final int next = topology.adjacencies()[to][dirn];
            if (next < 0 || m.count <= 1 || !notCapstone(next) || (!isCap && !notWall(next))) {
                advancePlayer();
                break;
            }
            contPos = to;
            contDirn = dirn;
            // contHt limits later drops to count-1 pieces, or to a single piece when the next cell
            // is a wall, which only the capstone may flatten. The turn is not advanced, so the
            // same player drops again.
            contHt = notWall(next) ? m.count - 1 : 1;
            hash ^= immutables.contPosHashes[contPos] ^
                    immutables.contDirnHashes[contDirn] ^
                    immutables.contSizeHashes[contHt];
            break;
        }
        
        // A board with no empty cell ends the game by flat count.
        final int size = topology.dimensions()[0];
        if ((owners[1] | owners[2]) == ALL_BY_SIZE[size]) {
            endGame();
        }
    }
    
    /**
     * Swaps the hash key for the old reserve value with the one for the new value; keys are chosen
     * by player and by count value, which stoneOffHashes covers from 0 to MAX_STONES.
     */
    private final void reduceCount(int who, int type) {
        hash ^= immutables.stoneOffHashes[who][counts[who][type]];        
        --counts[who][type];
        hash ^= immutables.stoneOffHashes[who][counts[who][type]];
    }
    
    /**
     * An XOR toggle that callers use in pairs around a change. Depth keys count from the bottom,
     * so the top piece uses index heights-1 and covered pieces keep their keys; an empty cell
     * contributes nothing.
     */
    private final void hashStack(int cell) {
        if (heights[cell] > 0) {
            if (isWall(cell)) {
                hash ^= immutables.typeHashes[cell][1];
            } else if (isCapstone(cell)) {
                hash ^= immutables.typeHashes[cell][2];
            }
            long s = stacks[cell];
            for (int i = heights[cell]-1; i >= 0; i--) {
                hash ^= immutables.stackHashes[cell][i][(int) (s & 1L)];
                s >>>= 1;
            }
        }
    }
    
    /**
     * Swaps the side-to-move key in the hash while changing mover.
     */
    @Override
    public void advancePlayer() {
        hash ^= phashes[mover];
        lastPlayer = mover;
        mover = peekNextPlayer();
        hash ^= phashes[mover];       
    }
    
    /**
     * Roads ignore walls but include capstones. The mover is tested first, so a move that
     * completes roads for both players wins for the mover.
     */
    private void checkWin() {
        if (isConnected(owners[mover] & ~walls, FLAGS_TOP, FLAGS_BOTTOM)) {
            winner = mover;
        } else if (isConnected(owners[mover] & ~walls, FLAGS_LEFT, FLAGS_RIGHT)) {
            winner = mover;
        } else if (isConnected(owners[mover^3] & ~walls, FLAGS_TOP, FLAGS_BOTTOM)) {
            winner = mover^3;
        } else if (isConnected(owners[mover^3] & ~walls, FLAGS_LEFT, FLAGS_RIGHT)) {
            winner = mover^3;
        }
    }
    
    /**
     * Does nothing once a winner is set. Otherwise it counts flat tops relative to mover, e.g. 6
     * against 4 gives +2 and mover wins, while equal counts set winner to -1 as a draw.
     */
    private void endGame() {
        if (winner != 0) {
            return;
        }
        int equilibrium = 0;
        for (int cell = 0; cell < heights.length; ++cell) {
            if (heights[cell] <= 0) {
                continue;
            }
            if (notWall(cell) && notCapstone(cell)) {
                if (isFriend(cell)) {
                    ++equilibrium;
                } else {
                    --equilibrium;
                }
            }
        }
        if (equilibrium == 0) {
            winner = -1;
        } else if (equilibrium > 0) {
            winner = mover;
        } else {
            winner = mover^3;
        }
    }
    
    /**
     * Flood fill over the bitboard: starting from the bits on one edge, it grows each round by one
     * cell up, down, left and right, restricted to bits. Example on 3x3 with bits 0x92 (middle
     * column): start 0x2, then 0x12, then 0x92, which touches the top row.
     */
    private boolean isConnected(long bits, long side1, long side2) {
        final int size = topology.dimensions()[0];
        // Returns false without searching before (size-1)*2 plies, e.g. 8 plies on 5x5.
        if (histCount < (size - 1) * 2) {
            return false;
        }
        long test = bits & side1;
        long last = 0L;
        do {
            // No growth since the last round, including an empty start, means the far edge cannot
            // be reached.
            if (test == last) {
                return false;
            }
            last = test;
            test |= (last << size);
            test |= (last >>> size);
            test |= (((last & MASK_RIGHT) << 1));
            test |= (((last & MASK_LEFT) >>> 1));
            test &= bits;
        } while ((test & side2) == 0);
        return true;
    }
    
    /**
     * Gives 0 for an unfinished game, for a draw (winner -1) and when there is no winner;
     * otherwise +1 or -1 from the player's view.
     */
    @Override
    public int mcScore(int player) {
        if (!isTerminal()) {
            return 0;
        }
        if (winner <= 0) {
            return 0;
        }
        return player == winner ? 1 : -1;
    }
    
    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new TakPiece());
        return skins;
    }
    
    /**
     * Piece images are cached in the drawer under a key built from type, height and stack bits,
     * and each image is made only the first time its key is missing.
     */
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        final TakGameDrawer drawer = (TakGameDrawer) resolver;
    
        final int numCells = topology.cellCount();
        for (int cell = 0; cell < numCells; ++cell) {
            if (heights[cell] == 0) {
                continue;
            }
            final String key = TakPiece.key(isCapstone(cell), isWall(cell), !isWall(cell), 
                        heights[cell], stacks[cell]);
            if (!drawer.containsKey(key)) {
                drawer.add(key, TakPiece.makeImage(drawer.cellSize(), isCapstone(cell), isWall(cell), !isWall(cell), 
                        heights[cell], stacks[cell]));
            }
            results.add(new DrawableItem(cell, key));
        }
        
        // During the opening the player who owns the pieces being placed is the opponent of mover.
        final int active = histCount < 2 ? mover ^ 3 : mover; 
        for (int who = 1; who <= 2; ++who) {
            if (counts[who][1] > 0) {
                final String stoneKey = TakPiece.key(false, false, false, 1, who - 1);
                if (!drawer.containsKey(stoneKey)) {
                    drawer.add(stoneKey, TakPiece.makeImage(drawer.cellSize(), false, false, false, 1, who - 1));
                }
                // An "x" suffix selects the inactive variant of a reserve key.
                results.add(new DrawableItem(getPieceOffPos(who, STONE_OFF), stoneKey + (who==active ? ""  : "x" )));
                drawText(results, drawer, Integer.toString(counts[who][1]), getPieceOffPos(who, STONE_OFF), who == active);
            }
            
            // Walls use the stone reserve, so the wall slot shows whenever stones remain, but only
            // after the opening.
            if (counts[who][1] > 0 && histCount >= 2) {
                final String wallKey = TakPiece.key(false, true, false, 1, who - 1);
                if (!drawer.containsKey(wallKey)) {
                    drawer.add(wallKey, TakPiece.makeImage(drawer.cellSize(), false, true, false, 1, who - 1));
                }
                results.add(new DrawableItem(getPieceOffPos(who, WALL_OFF), wallKey + (who==active ? ""  : "x" )));
            }
            if (counts[who][0] > 0 && histCount >= 2) {
                final String capKey = TakPiece.key(true, false, false, 1, who - 1);
                if (!drawer.containsKey(capKey)) {
                    drawer.add(capKey, TakPiece.makeImage(drawer.cellSize(), true, false, false, 1, who - 1));
                }
                results.add(new DrawableItem(getPieceOffPos(who, CAP_OFF), capKey + (who==active ? ""  : "x" )));
                drawText(results, drawer, Integer.toString(counts[who][0]), getPieceOffPos(who, CAP_OFF), who == active);
            }
        }
        return results;
    }
    
    /**
     * Counts the live cells whose top each player owns, not the pieces inside the stacks.
     */
    @Override
    public int[] getOwnedPieceCounts() {
        int [] count = new int[numPlayers + 1];
        for (final int cell : topology.liveCells()) {
            if (heights[cell] == 0) {
                continue;
            }
            if ((owners[1] & (1L << cell)) != 0) {
                count[1]++;
            }
            if ((owners[2] & (1L << cell)) != 0) {
                count[2]++;
            }
        }
        return count;
    }
    
    @Override
    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
        // Keeps the cached drawer unless its size or display flags have changed.
        if (takGameDrawer == null || takGameDrawer.hasChanged(width, height, flags)) {
            takGameDrawer = new TakGameDrawer(this, width, height, flags);
        }
        return takGameDrawer;
    }
    
    @Override
    public Controller getController(int width, int height) {
        return new TakController(this, width, height);
    }
    
    /**
     * Caches count text under the text itself, plus "x" when inactive; the active player's text is
     * gold and the other's is faint silver, centred by half-size negative offsets.
     */
    private static void drawText(List<DrawableItem> result, Drawer drawer, String key, int cell, boolean isActive) {
        if (!drawer.containsKey(key + (isActive ? "" : "x" ))) {
            BufferedImage bi = FontUtilities.createTextImage(key, 1.0, 
                    isActive ? Colours.GOLD.getColour() :  Colours.SILVER.getColour(50), drawer.cellSize()/2, 2*drawer.cellSize());
            drawer.add(key + (isActive ? "" : "x" ), new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
        }
        result.add(new DrawableItem(cell, key + (isActive ? "" : "x" )));
    }

    @Override
    public String stateDescription() {
        if (histCount < 2) {
            return getOwnerName() + " to add an opponent's (" + getPlayerName(mover^3) + ") stone";
        }
        return super.stateDescription();
    }
    
    /**
     * Reserve slots follow the board cells: cellCount + (player-1)*3 + piece, e.g. the player 2
     * capstone slot on 5x5 is 25+3+2 = 30.
     */
    private int getPieceOffPos(int player, int piece) {
        return topology.cellCount() + (player - 1) * 3 + piece;
    }
    
    /**
     * Uses the player whose reserve is drawn from, which is the opponent during the opening.
     */
    int getPieceOffPos(int piece) {
        return getPieceOffPos(histCount < 2 ? mover ^ 3 : mover, piece);
    }
    
    /*
     * MCTS / MinimaxSolver specific functions. 
     */
    
    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim) {
        // All tables are drawn from one class-based Random in a fixed order. stackHashes has cell
        // × 64 levels × 2 owners, typeHashes has 3 slots of which hashStack uses 1 and 2, and
        // contSizeHashes covers contHt up to MAX_DIM.
        final Random r = HashGenerator.classRng(this.getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        immutables.stackHashes = HashGenerator.hashArray3D(r, boardDim, MAX_HEIGHT, 2);
        immutables.typeHashes = HashGenerator.hashArray2D(r, boardDim, 3);
        immutables.contPosHashes = HashGenerator.hashArray1D(r, boardDim);
        immutables.contDirnHashes = HashGenerator.hashArray1D(r, 4);
        immutables.contSizeHashes = HashGenerator.hashArray1D(r, MAX_DIM + 1);
        immutables.stoneOffHashes = HashGenerator.hashArray2D(r, playerDim, MAX_STONES + 1);
        immutables.capOffHashes = HashGenerator.hashArray2D(r, playerDim, MAX_CAPS + 1);
    }

    @Override
    public boolean isHeuristic() {
        return true;
    }
    
    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
        final int cols = topology.dimensions()[0];
        switch (histCount) {
        case 0:
        case 1:
            // random-ish
            final int [] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
            final int [] newOrder = new int[4];
            int pos = 0;
            for (final int mv: order) {
                if (topology.neighbours()[actions.get(mv).toCell(this)].length == 2) {
                    newOrder[pos++] = mv;
                }                
           }
            return Arrays.copyOf(newOrder, pos);
        case 2:
            // Third ply: the candidate cells are the lowest bit of the CENTRES mask plus
            // knight-like jumps from the mover's lowest owned cell.
            final BitSet good = new BitSet(topology.cellCount());
            good.set(Long.numberOfTrailingZeros(CENTRES[cols]));
            final int cell = Long.numberOfTrailingZeros(owners[mover]);
            // Each path takes two steps in one direction and one sideways, giving the eight knight
            // offsets; paths that leave the board mark nothing.
            setPath(good, cell, N, N, E);
            setPath(good, cell, N, N, W);
            setPath(good, cell, E, E, N);
            setPath(good, cell, E, E, S);
            setPath(good, cell, S, S, E);
            setPath(good, cell, S, S, W);
            setPath(good, cell, W, W, N);
            setPath(good, cell, W, W, S);
            final int [] order2 = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
            final int [] newOrder2 = new int[18];
            pos = 0;
            for (final int mv: order2) {
                final ActionInstance ai = actions.get(mv);
                // Keeps only stone and capstone placements onto marked cells, in random order.
                if (!good.get(ai.toCell(this)) || (ai.idx() != TakAddStone.IDX && ai.idx() != TakAddCap.IDX)) {
                    continue;
                }
                newOrder2[pos++] = mv;
            }
            return Arrays.copyOf(newOrder2, pos);
        default:
            // use default recommendation
        }
        return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numActions());
    }

    /**
     * Follows the steps through the adjacency table and marks only the final cell.
     */
    private void setPath(BitSet good, int cell, int ... steps) {
        int pos = cell;
        for (final int d: steps) {
            pos = topology.adjacencies()[pos][d];
            if (pos < 0) {
                // off the board
                return;
            }
        }
        good.set(pos);
    }
    
    @Override
    public int[] calcHeuristics() {
        final int[] scores = new int[numPlayers + 1];
        final int cols = topology.dimensions()[0];
        final int phase = calcPhase();
        // Only the top side-length pieces of a stack can be moved, so the counts below look only
        // at those bits.
        final long movableMask = (1L << cols) - 1;
        for (int who = 1; who <= 2; ++who) {
            scores[who] += immutables.pieceWt[phase] * Long.bitCount(owners[who]);
            scores[who] += immutables.capOffWt[phase] * counts[who][0];
            scores[who] += immutables.stoneOnWt[phase] * (counts[who][1] - counts[who][1]);
            
            for (long pos : GOOD_POSITIONS[cols]) {           
                final long ppos = ~walls & owners[who] & pos;
                if (ppos == pos) {
                    scores[who] += immutables.featureWt[phase];
                } else {
                    scores[who] += immutables.partialFeatureWt[phase] * Long.bitCount(ppos);
                }
            }
        }
        for (int cell = 0; cell < heights.length; ++cell) {
            if (heights[cell] <= 0) {
                continue;
            }
            // owner number
            final int owner = (owners[1] & (1L << cell)) != 0 ? 1 : 2; 
            
            // number of player 2 pieces within the movable top of the stack
            final int p2Count = Long.bitCount(stacks[cell] & movableMask);
            // number of player 1 pieces within the movable top of the stack
            final int p1Count = Math.min(cols, heights[cell]) - p2Count;
            // stack owner count and opponent count
            int ownerCount = owner == 1 ? p1Count : p2Count;
            // Example on 5x5: stack 0b101 of height 3 gives p2Count 2 and p1Count 1, so owner 2
            // has ownerCount 2 and enemyCount 1.
            int enemyCount = owner == 1 ? p2Count : p1Count;
            int mvCt = 0;
            // mvCt counts the cells along each ray that the stack could reach: at most ownerCount
            // steps, stopping early at a wall or capstone.
            for (int [] ray : topology.radials()[cell]) {
                int dct = 0;
                for (int rc : ray) {
                    if ((++dct > ownerCount) || isWall(rc) || isCapstone(rc)) {
                        break;
                    }
                    mvCt += 1;
                }
            }
            if (isCapstone(cell)) {
                // Penalises a capstone whose top two stack bits differ, meaning it sits on a piece
                // of the other player.
                if (heights[cell] > 1 && ((stacks[cell] & 1L) != ((stacks[cell] >>> 1) & 1L))) {
                    scores[owner] -= immutables.weakCapPenalty[phase] * ownerCount;
                }
                if ((CENTRES[cols] & (1L << cell)) != 0) {
                    scores[owner] += immutables.centredCapWt[phase] * ownerCount;                
                }
                scores[owner] += immutables.capMovementWt[phase] * mvCt;
                scores[owner] += immutables.stackFriendWt[phase] * ownerCount;
                scores[owner ^ 3] += immutables.trappedPieceWt[phase] * enemyCount;
            } else if (isWall(cell)) {
                scores[owner] += immutables.wallOnWt[phase] * enemyCount;
            } else {
                scores[owner] += immutables.movementWt[phase] * mvCt;
                scores[owner] += immutables.stackFriendWt[phase] * ownerCount;
                scores[owner ^ 3] += immutables.trappedPieceWt[phase] * enemyCount;
                
                // A flat on top of exactly one enemy piece is penalised.
                if (heights[cell] == 2 && ownerCount == 1) {
                    scores[owner] -= immutables.coverSinglePenalty[phase];
                }
                // Counts neighbours owned by the stack's owner and by the opponent, and empty
                // neighbours (ti) as influence.
                int friends = 0, enemies = 0, ti = 0;
                for (int ncell : topology.neighbours()[cell]) {
                    if (heights[ncell] == 0) {
                        ++ti;
                    }
                    if ((owners[owner] & (1L << ncell)) != 0) {
                        ++friends;
                    } else if ((owners[owner ^ 3] & (1L << ncell)) != 0) {
                        ++enemies;
                    }
                }
                if (friends > enemies) {
                    scores[owner] += immutables.protectedStoneWt[phase];
                }
                if (friends < enemies) {
                    scores[owner] -= immutables.threatenedStoneWt[phase];
                }
                scores[owner] += immutables.influenceWt[phase] * ti;
            }
        }
        if (isDebug()) {
            for (int who = 1; who <= 2; ++who) {
            }
        }
        return scores;
    }
    
    /**
     * End phase when at most two cells are empty or either player has fewer than 3 stones left.
     * Mid phase when a capstone has been used or histCount reaches 2*cols-1, e.g. 9 on 5x5. Start
     * phase otherwise.
     */
    private int calcPhase() {
        if (Long.bitCount(owners[1] | owners[2]) > topology.cellCount() - 3) {
            return PHASE_END;
        }
        if (counts[1][STONE_IDX] < 3 || counts[2][STONE_IDX] < 3) {
            return PHASE_END;
        }
        final int cols = topology.dimensions()[0];
        if (counts[1][CAP_IDX] < COUNTS_BY_SIZE[cols][0] || counts[2][CAP_IDX] < COUNTS_BY_SIZE[cols][0]) {
            return PHASE_MID;
        }
        if (histCount >= 2 * cols - 1) {
            return PHASE_MID;
        }
        return PHASE_START;
    }
    
    /**
     * Passes the turn without a move and clears the cached actions and action hashes, so the next
     * generateActions rebuilds them.
     */
    @Override
    public void nullMove() {        
        advancePlayer();
        ++histCount;
        actions.clear();
        actionHashes = null;
    }

    /**
     * Reports the position as unstable while a carry continuation is pending.
     */
    @Override
    public boolean isStable() {
        return contPos < 0;
    }
}
