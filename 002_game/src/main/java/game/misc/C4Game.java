/*
 * Plays Connect 4 on a 6x7 board. Each player's stones are bits in a long, and an array of slots
 * tracks the lowest empty cell of every column that is not yet full. applyNthAction drops a stone
 * through a slot, advances or removes that slot, runs a shift-based line test, switches the mover
 * and recomputes the hash. Copies made by deepCopy share the read-only tables built in init (cell
 * flags, move objects, topology) but clone the mutable board state, so search can play moves on a
 * copy without touching the original.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.GenericFactory;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.Game;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.utility.random.FastRandom;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import game.GameController;
import game.GameDrawer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

/**
 * Represent a game of connect 4.
 * 
 * Each player's stones on the 6x7 board are held as bits in a long, using 8 bits
 * per row so that line tests can shift the bits without wrapping between rows.
 */


public final class C4Game implements Game {
 
    private static final long PRIME = 524287;
    /**
     * Slot index for the first move; on the opening position slot 3 still holds cell 3, the bottom
     * of the centre column.
     */
    private static final int[] PLAY_CENTRE_COLUMN = { 3 };
    private static final ThreadLocal<FastRandom> TLR = new ThreadLocal<FastRandom>() {
        @Override
        protected FastRandom initialValue() {
            return new FastRandom(ThreadLocalRandom.current().nextLong());
        }
    };

    private static final int ROWS = 6;
    private static final int COLS = 7;
    /**
     * Cell ids from 35 up are the top row (5 * 7), so a drop there fills its column.
     */
    private static final int TOP = 35;

    /**
     * One entry per column that is not yet full, holding the cell id where the next stone in that
     * column lands. Order changes as full columns are swap-removed, so slot i is not column i.
     * Package-visible so Drop can read it.
     */
    int[] empties;
    private int numEmpties;
    private long[] bits;
    private long[] flagForCell;
    /**
     * One Drop per slot index, built once in init and shared with every copy.
     */
    private Drop[] allMoves;
    /**
     * Player to move, 1 or 2; xor with 3 toggles between them.
     */
    private int mover;
    /**
     * 0 while no four-in-a-row exists, otherwise the player who made one.
     */
    private int winner;

    private static final class Drop extends Add {
        public Drop(int cell) {
            super(cell);
        }

        @Override
        public int toCell(Domain resolver) {
            // The action resolves against the game it is asked about, reading that game's empties
            // slot named by cell(), so the same Drop object lands on different cells as the board
            // fills.
            C4Game game = (C4Game) resolver;
            return game.empties[cell()];
        }
    }
    
    private Topology topology;
    private BoardSkin boardSkin;
    private int histCount;
    private long lastHashDelta;
    private long hash;
    private boolean debug;
    private Object config;
    private FastRandom rng;
    private long[] actionHashes;
    
    public C4Game(C4Game that) {
        // Trims empties to the live slots; bits is cloned because moves change it, while
        // flagForCell, allMoves and topology are only read after init and are shared. actionHashes
        // and rng are left null and rebuilt on demand.
        this.empties = Arrays.copyOf(that.empties, that.numEmpties);
        this.numEmpties = that.numEmpties;
        this.bits = that.bits.clone();
        this.flagForCell = that.flagForCell;
        this.allMoves = that.allMoves;
        this.mover = that.mover;
        this.winner = that.winner;
        this.topology = that.topology;
        this.boardSkin = that.boardSkin;
        this.histCount = that.histCount;
        this.debug = that.debug;
        this.lastHashDelta = that.lastHashDelta;
        this.hash = that.hash;
        this.config = that.config;
    }
    
    public C4Game() {
    }
    
    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        Object topMap = JSONUtilities.searchValueForKey(json, "topology");
        // A topology already set is kept, so only a fresh instance builds one from the json.
        if (topology == null) {
            topology = (Topology) GenericFactory.instance(this, topMap, "topology.SquareAll");
        }
        Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
        boardSkin = (BoardSkin) GenericFactory.instance(this, skinMap, "skin.RectangleBoard");
        debug = JSONUtilities.findBoolean(json, "debug", false);
        
        numEmpties = 7;
        // Every column starts with its bottom cell (ids 0 to 6) as the landing cell.
        empties = new int[numEmpties];
        for (int col = 0; col < 7; col++) {
            empties[col] = col;
        }
        int cellCount = ROWS * COLS;
        flagForCell = new long[cellCount];
        for(int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                int cellid = row * COLS + col;
                // Rows use 8 bits with the eighth left empty, e.g. cell 8 (row 1, col 1) maps to
                // bit 9. This empty gap is what stops lineTest shifts from carrying a stone into
                // the next row.
                int bitId = row * 8 + col;
                flagForCell[cellid] = 1L << bitId;
            }
        }
        // Indexed by player id; index 0 is never set by moves.
        bits = new long[3];
        
        allMoves = new Drop[7];
        for(int col = 0; col < 7; col++) {
            allMoves[col] = new Drop(col);
        }
        
        mover = 1;
    }
 
    @Override
    public Map<String, Object> mglDefaults() {
        Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("detail.name", this.getClass().getSimpleName());
        defaults.put("type.movement", "turnBased");
        defaults.put("debug",Boolean.FALSE);
        defaults.put("type.realtime",Boolean.FALSE);
        defaults.put("type.timeStep", 0);
        defaults.put("startPlayer", 1);
        defaults.put("numPlayers", 2);
        defaults.put("playoutMoveLimit", -1);
        defaults.put("search.gameMoveLimit", -1);
        return defaults;
    }

    /**
     * Internal method for placing stones.
     */
    public void setCellAt(int cellId, int who) {
        long flag = flagForCell[cellId];
        bits[who] |= flag;
    }
    
    @Override
    public boolean isTerminal() {
        // A full board with no winner is a terminal draw.
        if (winner > 0 || numEmpties == 0) {
            return true;
        }
        return false;
    }

    @Override
    public List<ActionInstance> generateActions() {
        // Action i means "drop into slot i", matching the index that applyNthAction expects.
        List<ActionInstance> actions = new ArrayList<ActionInstance>();
        for(int i = 0; i < numEmpties; i++) {
            actions.add(allMoves[i]);
        }
        return actions;
    }

    @Override
    public void applyNthAction(int n) {
        int cell = empties[n];
        setCellAt(cell, mover);
        if (cell >= TOP) {
            // Column full: the last live slot moves into slot n, so slot indices after this move
            // can refer to different columns.
            empties[n] = empties[--numEmpties];
        } else {
            // Next stone in this column lands one row higher, e.g. cell 3 becomes cell 10.
            empties[n] += COLS;
        }
        // No player can hold four stones before the seventh move, so the line test is skipped
        // until then. Only the mover is tested, as only their stones changed.
        if (++histCount >= 7) {
            winner = lineTest(bits[mover], mover);
        }
        mover ^= 3;
        // The hash is derived from the two bitboards rather than built up incrementally;
        // lastHashDelta is the xor of old and new.
        long newHash = bits[1] + bits[2] * PRIME;
        lastHashDelta = hash ^ newHash;
        hash = newHash;
        // Cached per-action deltas refer to the old position and are dropped.
        actionHashes = null;
    }

    @Override
    public void applyActionOrIndex(int n, ActionInstance action) {
        applyNthAction(n);
    }

    @Override
    public String stateDescription() {
        if (isTerminal()) {
            if (winner == 0) {
                return STATE_DESCRIPTIONS[1];
            } else if (winner <= 0) {
                return STATE_DESCRIPTIONS[-winner];
            }
            String pname = getPlayerName(winner);
            return pname + " won";
        }
        String pname = getOwnerName();
        return pname + " to move";
    }

    @Override
    public int numActions() {
        return numEmpties;
    }

    @Override
    public C4Game deepCopy() {
        return new C4Game(this);
    }

    /**
     * Returns retValue if testBits holds four in a row, else 0. Each pair of steps first marks
     * stones that have a neighbour one step away, then marks those that have such a pair two steps
     * further. Example: bits 0 to 3 (cols 0 to 3 of row 0) give adjE = 0b1110, and adjE & (adjE <<
     * 2) leaves bit 3 set.
     */
    private static final int lineTest(long testBits, int retValue) {
        long result = 0;
        long adjE  = testBits & (testBits << 1);
        result |= adjE  & (adjE  << 2);
        // A shift of 8 is one row up. Shifts of 7 and 9 are the two diagonals; an overflow off
        // either side lands on a column-7 bit, which is always empty.
        long adjN  = testBits & (testBits << 8);
        result |= adjN & (adjN << 16);
        long adjNE = testBits & (testBits << 7);
        result |= adjNE & (adjNE << 14);
        long adjNW   = testBits & (testBits << 9);
        result |= adjNW & (adjNW << 18);
        // Only bits up to 46 are used, so any non-zero result is positive, and -result has its
        // sign bit set. This gives 1 for a line and 0 otherwise, with no branch.
        return (int) (((-result >>> 63) & 1L) * retValue);
    }
    
    // Drawable

    @Override
    public List<Skin> skins() {
        List<Skin> skins = new ArrayList<Skin>();
        skins.add(boardSkin);
        skins.add(new GoStoneSkin());
        return skins;
    }
    
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = new ArrayList<DrawableItem>();
        for (String s : boardSkin.displayKeys(null)) {
            results.add(new DrawableItem(-1, s));
        }
        int numCells = topology.cellCount();
        for (int cell = 0; cell < numCells; cell++) {
            int owner = getCellAt(cell);
            // In a finished game, the winner's stones that lie on a winning line keep the plain
            // stone key. Every other stone gets the "x" key variant.
            if (isTerminal()) {
                if(owner == winner) {
                    if(checkWin(cell)) {
                        results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName()+"#"+owner));
                    } else {
                        results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName()+"#"+owner+"x"));
                    }
                } else if(owner != 0) {
                    results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName()+"#"+owner+"x"));
                }
            } else {
                if (owner != 0) {
                    results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName()+"#"+owner));
                }
            }
            
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        int[] count = new int[3];
        for (int cell : topology.liveCells()) {
            int owner = getCellAt(cell);
            if (owner > 0) {
                count[owner]++;
            }
        }
        return count;
    }
    
    boolean checkWin(int cell) {
        // Both calls count the start cell itself, so a sum of 5 or more means at least four stones
        // through it along directions d and d + 4.
        for (int d = 0; d < 4; d++) {
            if (checkLine(cell, d) + checkLine(cell, d + 4) >= 5) {
                return true;
            }
        }
        return false;
    }

    int checkLine(int cell, int d) {
        int count = 0;
        // Walks from cell along adjacency direction d until it steps off the board (a negative id)
        // or reaches a cell not owned by winner.
        for (int pos = cell; pos >= 0 && getCellAt(pos) == winner; pos = topology.adjacencies()[pos][d]) {
            count++;
        }
        return count;
    }
    
    public int getCellAt(int cellId) {
        long flag = flagForCell[cellId];
        if ((bits[1] & flag) != 0) {
            return 1;
        }
        if ((bits[2] & flag) != 0) {
            return 2;
        }
        return 0;
    }

    @Override
    public int numAgents() {
        return 2;
    }

    @Override
    public String name() {
        return "Connect 4";
    }

    @Override
    public int getOwner() {
        return mover;
    }

    @Override
    public String getPlayerName(int playerId) {
        return AgentColour.forIndex(playerId).displayName;
    }

    @Override
    public final String getOwnerName() {
        return getPlayerName(mover);
    }

    @Override
    public int mcScore(int player) {
        // A draw and an unfinished game both score 0; otherwise the score is +1 for the winner and
        // -1 for the other player.
        if (winner <= 0) {
            return 0;
        }
        return winner == player ? 1 : -1;
    }

    @Override
    public int historyCount() {
        return histCount;
    }

    @Override
    public void reify() {
         
    }
    
    @Override
    public void evaluate() {
        // Random playout that changes this game in place until a win or a full board; callers
        // wanting to keep the position should work on a deepCopy.
        while (!isTerminal()) {
            int numActions = numActions();
            int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
            applyNthAction(moveIndex);
        }
        
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
        if (histCount == 0) {
            return PLAY_CENTRE_COLUMN;
        }
        if (debug) {
            // Debug mode draws from the FastRandom cached for this game (seeded per thread).
            // Otherwise it uses ThreadLocalRandom directly.
            return FastMaths.fastRandomPermutation(getRng(), numActions());
        }
        return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
    }

    private FastRandom getRng() {
        if (rng == null) {
            rng = TLR.get();
        }
        return rng;
    }

    @Override
    public String actionDescription(int n) {
        // Builds the whole action list just to describe one entry.
        return generateActions().get(n).notation(this);
    }
    
    @Override
    public long getSeed() {
        return -1;
    }

    @Override
    public String getInitialStateDescription() {
        return "";
    }

    @Override
    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
        return new GameDrawer(this, width, height, flags);
    }

    @Override
    public Controller getController(int width, int height) {
        return new GameController(this, width, height);
    }

    @Override
    public long hash() {
        return hash;
    }

    @Override
    public long lastHashDelta() {
        return lastHashDelta;
    }

    @Override
    public long relativeActionHash(int index) {
        if (actionHashes == null) {
            actionHashes = new long[numActions()];
        }
        // Zero marks an entry not yet computed. The delta is found by playing the action on a copy
        // and xoring its hash with this one; the cache lasts until the next move clears it.
        if (actionHashes[index] == 0) {
            C4Game g = this.deepCopy();
            g.applyNthAction(index);
            actionHashes[index] = hash ^ g.hash();
        }
        return actionHashes[index];
    }

    @Override
    public boolean isHeuristic() {
        return false;
    }

    @Override
    public TurnType getTurnType() {
        return TurnType.CHOICE;
    }

    @Override
    public String getTurnTypeDescription() {
        return TurnType.CHOICE.toString();
    }

    @Override
    public double[] randomActionWeights() {
        return FastMaths.flatDistribution(numActions());
    }

    @Override
    public Object config() {
        return config;
    }

    @Override
    public String describeMe() {
        return JSONUtilities.stringObject(
            JSONUtilities.stringKV("type", "game"),
            JSONUtilities.stringKV("name", getClass().getCanonicalName())
        );
    }

    @Override
    public Topology topology() {
        return topology;
    }

    @Override
    public boolean isFogOfWar() {
        return false;
    }

    @Override
    public boolean shouldResign(int player) {
        return false;
    }

    @Override
    public void prepareForSearch() {
        
    }

    @Override
    public Object query(String property) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsZobristHashing() {
        return DomainUtils.isHashSafe(this);
    }

    @Override
    public void nullMove() {
        mover ^= 3;
        // A pass uses its own hash formula, so the hash after a pass differs from the hash of the
        // same stones reached by normal moves. histCount still rises, which counts toward the
        // seven-move threshold for line tests.
        long newHash = ~(bits[1] * 31 + bits[2]);
        lastHashDelta = hash ^ newHash;
        hash = newHash;
        actionHashes = null;
        histCount++;
    }
}
