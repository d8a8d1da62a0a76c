package game.hypergrid;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.domain.SelfSortingDomain;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;
import game.PieceLayerGameDrawer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/** The game of Hypergrid.
  * 
  * Positions are hashed in several parts.
  * 
  * 1) The pieces on the board, using shashes[][][] indexed by [height][colour][cell], XOR'd in or out on play.
  * 
  * 2) A pending trigger, using hashes[][] indexed by trigger colour and trigger cell. The last colour played
  * is hashed with hashes[colour][9].
  * 
  * 3) Whose turn it is, using phashes[].
  * 
  * 4) The reserve piece counts (pchashes) and the blocked lines (blhashes).
  */
public final class Hypergrid extends BaseGame implements SelfSortingDomain {
    static final Color[] PIECE_COLS = { Colours.RED.getColour(), Colours.GREEN.getColour(), Colours.YELLOW.getColour(), Colours.BLUE.getColour(), Colours.PURPLE.getColour() };
    
    // Bit shifting to get values out of fields.
    private static final int COL_SHIFT = 3, HT_SHIFT = 5, HEIGHT_BITS = 31;

    static class LineStructure { 
        public final int displayCell;
        public final int[] cells;
        public LineStructure(int displayCell, int...cells) {
            this.displayCell = displayCell;
            this.cells = cells;
        }
    }
    
    static final String CELL_NAMES[] = {
        "*0","a0","b0","c0","d0",
         "*1","a1","b1","c1","d1",
         "*2","a2","b2","c2","d2",
         "*3","a3","b3","c3","d3",
         "*4","a4","b4","c4","d4" }; /** Names for individual cells. */
    // Positions of specials cells.
    private static final int[] SCORE_CELLS = {-1,15,5};  /** Cells where each player's score is drawn. */
    private static final int[] BLOCK_CELLS = {9, 14, 19,  21, 22, 23,  24, 20}; /** Cells where each line's block marker is drawn. */
	static final int[] BOARD_CELLS = {6, 7, 8, 11, 12, 13, 16, 17, 18};
    private static final LineStructure LINES[] = {
                    new LineStructure(BLOCK_CELLS[0], 0,1,2),
                    new LineStructure(BLOCK_CELLS[1], 3,4,5),
                    new LineStructure(BLOCK_CELLS[2], 6,7,8),
                    new LineStructure(BLOCK_CELLS[3], 0,3,6),
                    new LineStructure(BLOCK_CELLS[4], 1,4,7),
                    new LineStructure(BLOCK_CELLS[5], 2,5,8),
                    new LineStructure(BLOCK_CELLS[6], 0,4,8),
                    new LineStructure(BLOCK_CELLS[7], 2,4,6),
    };
    /**
     * For each board cell, the cells within one step of it, itself included. Triggers reach only
     * these cells, except Whirl.
     */
    private static final int REACH[][] = { {0,1,3,4}, {0,1,2,3,4,5}, {1,2,4,5}, {0,1,3,4,6,7}, {0,1,2,3,4,5,6,7,8}, {1,2,4,5,7,8}, {3,4,6,7}, {3,4,5,6,7,8}, {4,5,7,8} };
    
    static final String COLOUR_NAMES[] = { "Red", "Green", "Yellow", "Blue", "Purple" }; /** Names for the colours. */
    private static final int RED = 0, GREEN = 1, YELLOW = 2, BLUE = 3, PURPLE = 4,
                             MAX_COLOURS = 5;                /** Number of different colours. */
    /**
     * Capped at 19 so 5 height bits plus 19 three-bit colours fit in one long.
     */
    private static final int MAX_HEIGHT = 19;
    /**
     * Each colour starts with this many pieces per player, so a reserve count runs from 0 up; the
     * piece-count hashes allow up to twice this.
     */
    private static final int MAX_PIECES = 6;
    
    private int turnCount; /**How many times advancePlayer has been called this move.  */
    private int lastCol;  /** Last colour played; it cannot be played again straight away. */
    private int triggerCol;   /** What to trigger next.  */
    private int triggerCell;
    private int scores[];  /** Each player's score so far. */
    private int[][] counts; /** Each player's number of pieces of each colour so far. */
    /**
     * Each stack entry is a height in the low 5 bits with 3-bit colours above it, top piece
     * lowest. With 19 levels that uses 5 + 57 = 62 bits of the long.
     */
    private long[] board; /** A stack of 3-bit piece colours with the height in the bottom 5 bits. */
    /** The colour that completed each line, or -1 if the line is not blocked. */
    private int blocks[];
    
    // Hashes.
    private long[][][] shashes;
    private long pchashes[][];  /** Piece counts. Indexed by player and number of pieces. */
    private long[][] blhashes;   /** Blocked lines. Indexed by colour and line. */

    
    public Hypergrid() {
    }

    // Game contract.
    // ==============    
    @Override public Hypergrid deepCopy() {
        return new Hypergrid(this);
    }
    
    /** Copies all mutable state. That is, all state that can change during a game. */
    public Hypergrid(Hypergrid that) {
        super(that);
        // The board, counts, scores and blocks are cloned so moves on the copy never reach this
        // game.
        this.board = that.board.clone();
        counts = new int[that.counts.length][];
        // Index 0 of counts is left null; only players 1 and 2 hold reserves.
        for (int who = 1; who <= numPlayers; ++who)
            counts[who] = that.counts[who].clone();
        scores = that.scores.clone();
        lastCol = that.lastCol;
        blocks = that.blocks.clone();
        triggerCol = that.triggerCol;
        triggerCell = that.triggerCell;
        turnCount = that.turnCount;
        // The hash tables are read-only, so they are shared.
        shashes = that.shashes;
        pchashes = that.pchashes;
        blhashes = that.blhashes;
    }

    @Override public final void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        board = new long[BOARD_CELLS.length];
        counts = new int[3][];
        // Both players start with a full reserve of every colour; counts is sized for exactly two
        // players.
        counts[1] = new int[] { MAX_PIECES, MAX_PIECES, MAX_PIECES, MAX_PIECES, MAX_PIECES };
        counts[2] = new int[] { MAX_PIECES, MAX_PIECES, MAX_PIECES, MAX_PIECES, MAX_PIECES };
        scores = new int[numPlayers + 1];
        lastCol = -1;
        blocks = new int[LINES.length];
        Arrays.fill(blocks, -1);
        triggerCol = -1;
        triggerCell = -1;
        // Starting at 1 makes the first call to advancePlayer change the mover, so the first
        // player gets a single action.
        turnCount = 1;
    }
    
    @Override public final List<ActionInstance> generateActions() {
        // Actions are cached until the next move clears the list, so a second call returns the
        // same list.
        if (!actions.isEmpty())
            return actions;
        
        // No trigger pending: place a colour.
        if (triggerCol < 0) {
            for (int col = 0; col < MAX_COLOURS; ++col) {
                // The colour played last cannot be played again straight away, and the mover must
                // still hold one.
                if (col != lastCol && counts[mover][col] > 0) {
                    for (int cell = 0; cell < board.length; ++cell) {
                        if (boardHeight(cell) < MAX_HEIGHT)
                            actions.add(new AddColour(cell, col));
                    }
                }
            }
        }
        else {
            switch (triggerCol) {
            case RED:  // Burn: any piece in reach.
                for (int cell : REACH[triggerCell])
                    for (int idx = 0; idx < boardHeight(cell); ++idx)
                        actions.add(new Burn(cell, idx));
                break;
            case GREEN:  // Shake: any stack in reach with more than one piece.
                for (int cell : REACH[triggerCell])
                    if (boardHeight(cell) > 1) {
                        actions.add(new ShakeBottomToTop(cell));
                        actions.add(new ShakeFlip(cell));
                    }
                break;
            case YELLOW:    // Blow: any piece onto a nonempty stack in reach.
                for (int from = 0; from < board.length; ++from)
                    for (int idx = 0; idx < boardHeight(from); ++idx)
                        for (int to : REACH[triggerCell])
                            if (from != to && boardHeight(to) < MAX_HEIGHT && boardHeight(to) > 0)
                                actions.add(new Blow(from, idx, to));
                break;
            case BLUE:  // Whirl: any 2 nonempty cells change places. Reach is ignored.
                // Each pair is listed once, from < to, since swapping is symmetric.
                for (int from = 0; from < board.length - 1; ++from) {
                    if (boardHeight(from) > 0) {
                        for (int to=from+1; to < board.length; ++to)
                            if (boardHeight(to) > 0)
                                actions.add(new Whirl(from, to));
                    }
                }
            break;
            case PURPLE: // Transform: any piece in reach that isn't purple.
                for (int from : REACH[triggerCell])
                    for (int idx = 0; idx < boardHeight(from); ++idx)
                        if (colour(from, idx) != PURPLE)
                            actions.add(new Transform(from, idx));
                break;
            }
            // Every trigger may be declined, so a pass is always offered when one is pending.
            actions.add(new VoluntaryPass());
        }
        // Only reached with no trigger pending and no legal placement, so the turn still ends.
        if (actions.isEmpty())
            actions.add(new ForcedPass());
        return actions;
    }
    
    // Utilities.
    // ==========
    /** @return the height of the specified cell in the board. */
    final int boardHeight(int cell) {
        return (int)(board[cell] & HEIGHT_BITS);
    }
    
    /** @return the colour of the piece at the specified level in the specified cell.
      * Level number goes from top to bottom. */
    private final int colour(int cell, int level) {
        // Level 0 is the top piece, so level 2 of a stack lies 5 + 6 = 11 bits up.
        return (int)((board[cell] >>> HT_SHIFT + (level * COL_SHIFT)) & 7);
    }

    @Override public void applyAction(ActionInstance ai) {
        if (ai.isPass()) {
           if (ai instanceof ForcedPass) {
               // A forced pass clears the last colour played.
               if (lastCol >= 0)
                   hash ^= hashes[lastCol][MAX_COLOURS + 4];
               lastCol = -1;
           }
           // Blocks are re-checked after every action, passes included, so a broken line frees up
           // once fewer than two of its tops keep the block colour.
           releaseBlocks();
           advancePlayer();
           return;
        }
        else if (triggerCol >= 0) {
            HypergridAction act = (HypergridAction) ai;
            final int from = act.trueFrom();
            final int to = act.trueTo();
            final int level = act.level();
            // The case numbers must match the idx() each action class reports.
            switch (ai.idx()) {
            case Blow.IDX:  // Move a piece onto the top of another stack.
                final int col = removePiece(from, level);
                addToTop(to, col);
                break;
            case Burn.IDX:  // Remove a piece.
                removePiece(from, level);
                break;
            case Transform.IDX: // Return a piece to the mover's reserve.
                final int gone = removePiece(from, level);
                incColour(gone);
                break;
            case ShakeFlip.IDX:
                flip(from);
                break;
            case ShakeBottomToTop.IDX: // Shake bottom to top
                // Shake bottom to top lifts the lowest piece, at level height - 1, onto the top.
                final int mo = removePiece(from, boardHeight(from) - 1);
                addToTop(from, mo);
                break;
            case Whirl.IDX:
                swap(from, to);
                break;
            }
            advancePlayer();
        }
        else {
            AddColour ac = (AddColour)ai;
            final int to = ac.cell();
            final int col = ac.colour;
            addToTop(to, col);
            decColour(col);
            // Track the last colour played in the hash.
            if (lastCol >= 0)
                hash ^= hashes[lastCol][MAX_COLOURS + 4];
            lastCol = col;
            hash ^= hashes[lastCol][MAX_COLOURS + 4];
            // A stack reaching three or more pieces triggers its colour's power; the mover then
            // acts again before the turn passes.
            if (boardHeight(to) >= 3)
                triggerAction(to, col);
            else
                advancePlayer();
        }
        releaseBlocks();
    }
    
    private final void decColour(int colour) {
        // The old count's hash goes out and the new one comes in, so the hash tracks the current
        // count.
        hash ^= pchashes[mover][counts[mover][colour]];
        --counts[mover][colour];
        hash ^= pchashes[mover][counts[mover][colour]];
    }
    
    private final void incColour(int col) {
        hash ^= pchashes[mover][counts[mover][col]];
        ++counts[mover][col];
        hash ^= pchashes[mover][counts[mover][col]];
    }
    
    private final void swap(int from, int to) {
        // Both stacks' piece hashes are removed before the swap and added back after, since
        // shashes depend on the cell.
        updateHash(from); updateHash(to);
        final long temp = board[from];
        board[from] = board[to];
        board[to] = temp;
        updateHash(to); updateHash(from);
        countLines();
    }
    
    private final void flip(int cell) {
        updateHash(cell);
        final int ht = boardHeight(cell);
        // The colours are reversed three bits at a time, so the top piece becomes the bottom one.
        long colours = board[cell] >> HT_SHIFT;
        long newStack = 0;
        for (int h = 0; h < ht; ++h) {
            newStack <<= COL_SHIFT;
            newStack |= colours & 7;
            colours >>>= COL_SHIFT;
        }
        board[cell] = (newStack << HT_SHIFT) | ht;
        updateHash(cell);
        countLines();
    }
    
    private final int removePiece(int cell, int level) {
        // The stack is unhashed while still whole, since updateHash reads the current height.
        updateHash(cell);
        final int ht = boardHeight(cell);
        final long colours = board[cell] >>> HT_SHIFT;
        final int pos = level * COL_SHIFT;
        // Pieces above the removed level (bot) stay put; pieces below (top) shift up by one slot.
        // Removing level 1 from colours c0,c1,c2 leaves c0,c2.
        final long bot = colours & (1L << pos) - 1;
        final long val = (colours >>> pos) & 7L;
        final long top = (colours >>> pos + COL_SHIFT) << pos;
        board[cell] = ((top | bot) << HT_SHIFT) | ht - 1;
        updateHash(cell);
        countLines();
        return (int)val;
    }

    @Override public final void advancePlayer() {
        if (triggerCell >= 0) {
            hash ^= hashes[triggerCol][triggerCell];
            triggerCell = -1;
            triggerCol = -1;
        }
        hash ^= phashes[0];
        hash ^= phashes[mover];
        // The mover changes on every second call.
        if (++turnCount >= 2) {
            turnCount = 0;
            lastPlayer = mover;
            mover = peekNextPlayer(); // Rotate the movers.
            checkGameOver();
        }
        hash ^= phashes[mover];
    }
    
    /**
     * A line of three matching top colours scores one for the mover and blocks that line in that
     * colour until it breaks.
     */
    private final void countLines() {
        for (int line = 0; line < LINES.length; ++line)
            if (blocks[line] < 0) {
                int col = topCol(LINES[line].cells[0]);
                if (col >= 0 && col == topCol(LINES[line].cells[1]) && col == topCol(LINES[line].cells[2])) {
                    scores[mover]++;
                    blocks[line] = col;
                    hash ^= blhashes[col][line];
                }
            }
    }
    
    private final void releaseBlocks() {
        for (int line = 0; line < LINES.length; ++line)
            if (blocks[line] >= 0) {
                int count = 0;
                if (topCol(LINES[line].cells[0]) == blocks[line])
                    ++count;
                if (topCol(LINES[line].cells[1]) == blocks[line])
                    ++count;
                if (topCol(LINES[line].cells[2]) == blocks[line])
                    ++count;
                // Need two to live.
                if (count < 2) {
                    hash ^= blhashes[blocks[line]][line];
                    blocks[line] = -1;
                }
            }
    }
    
    /** @return the colour of the topmost piece in the specified cell, or -1 if it's empty. */
    private final int topCol(int cell) {
        if (boardHeight(cell) <= 0)
            return -1;
        return (int)(7 & board[cell] >> HT_SHIFT);
    }
    
    /**
     * Only checked when the mover changes, using the new mover's reserve; equal scores give winner
     * -1.
     */
    private final void checkGameOver() {
        // Game finishes when the mover has no more pieces.
        int remaining = counts[mover][RED] + counts[mover][GREEN] + counts[mover][YELLOW]
                      + counts[mover][BLUE] + counts[mover][PURPLE];
        if (remaining == 0) {
            if (scores[1] > scores[2])
                winner = 1;
            else
            if (scores[2] > scores[1])
                winner = 2;
            else
                winner = -1;
         }            
    }
    
    private final void triggerAction(int to, int colour) {
        triggerCell = to;
        triggerCol = colour;
        hash ^= hashes[triggerCol][triggerCell];
    }
    
    private final void addToTop(int cell, int colour) {
        updateHash(cell);
        final int ht = boardHeight(cell);
        // The height bits are cleared before the shift, so only colours move up and the new colour
        // takes the lowest slot.
        board[cell] &= ~31L;
        board[cell] <<= COL_SHIFT;
        board[cell] |= (long) (colour << HT_SHIFT);
        board[cell] |= ht + 1;
        updateHash(cell);
        countLines();
    }

    /** XORs the hash of every piece in the stack at the specified cell. */
    private final void updateHash(int cell) {
        // Position 0 is the top, so a piece's hash key follows its distance from the top and
        // changes whenever pieces go on top.
        final int ht = boardHeight(cell);
        long cols = board[cell] >>> HT_SHIFT;
        for (int h = 0; h < ht; ++h) {
            final int col = (int) (cols & 7L);
            hash ^= shashes[h][col][cell];
            cols >>= 3;
        }
    }

    @Override public final List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new ColSquareSkin());
        skins.add(new DiscSkin());
        skins.add(new PieceStack());
        return skins; 
    }

    @Override public final String stateDescription() {
        if (winner != 0)
            return super.stateDescription();
        if (triggerCol >= 0) {
            final String who = getOwnerName();
            switch (triggerCol) {
            case RED:  // Burn
                return who + " to burn a piece or pass";
            case GREEN:  // Shake
                return who + " to shake a stack or pass";
            case YELLOW:    // Blow
                return who + " to blow a piece or pass";
            case BLUE:  // Whirl
                return who + " to whirl or pass";
            case PURPLE: // Transform
                return who + " to transform a piece or pass";
            }
        }
            
        return super.stateDescription();
    }
    
    @Override public String getPlayerName(final int playerId) {
        return playerId == 1 ? "Player 1" : "Player 2";
    }
    
    @Override public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
        return new PieceLayerGameDrawer(this, width, height, flags);
    }
    
    @Override public Controller getController(int width, int height) {
        return new FeatureController(this, width, height);
    }

    @Override public final List<DrawableItem> drawables(Object resolver) {
        Drawer drawer = (Drawer)resolver;
        List<DrawableItem> drawables = super.drawables(resolver);
        // Scores.
        for (int who = 1; who <= numPlayers; ++who) {
            String score = Integer.toString(scores[who]);
            drawText(drawer, drawables, who + "#" + score, score, Colours.GOLD.getColour(), SCORE_CELLS[who], 1.d);
        }
        // Colour counts.
        for (int col = 0; col < MAX_COLOURS; ++col) {
            String count = counts[1][col] + "/" + counts[2][col];
            boolean active = counts[mover][col] > 0 && col != lastCol;
            int cell = offColourCell(col);
            drawables.add(new DrawableItem(cell, DiscSkin.key(col) + (active ? "" : "x")));
            drawText(drawer, drawables, count, count, Color.BLACK, cell, 1.5d);
        }
        // Blocks.
        for (int line = 0; line < LINES.length; ++line) {
            if (blocks[line] >= 0)
                drawText(drawer, drawables, "x" + blocks[line], "x", PIECE_COLS[blocks[line]], BLOCK_CELLS[line], 1.d);
        }
        // Board sketch.
        for (int cell = 0; cell < board.length; ++cell)
            if (board[cell] != 0)
                drawables.add(new DrawableItem(BOARD_CELLS[cell], ColSquareSkin.key(colour(cell, 0))));
        // Render pieces.
        for (int cell = 0; cell < board.length; ++cell)
            if (board[cell] != 0) {
                PieceStack.render(drawer, board[cell]);
                drawables.add(new DrawableItem(BOARD_CELLS[cell], PieceStack.key(board[cell])));
            }
        return drawables ;
    } // END drawables().

    @Override public int[] getOwnedPieceCounts() {
        int[] count = new int[numPlayers + 1];
        for (int cell = 0; cell < board.length; ++cell)
             if (board[cell] != 0)
                count[0]++;
       return count;
    }

    private static final void drawText(Drawer drawer, List<DrawableItem> result, String key, String text, Color colour, int cell, double scale) {
        if (!drawer.containsKey(key)){
            BufferedImage bi = FontUtilities.createTextImage(text, scale, colour, drawer.cellSize(), drawer.cellSize());
            drawer.add(key, new ImageSet(-bi.getWidth()/2, -bi.getHeight()/2, 17, bi));
        }
        result.add(new DrawableItem(cell, key));
    } 
    
    @Override public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
        Random r = HashGenerator.classRng(getClass());
        // The extra column at boardDim holds the last-colour-played hashes. MAX_COLOURS + 4
        // indexes that column only when boardDim is 9.
        hashes = HashGenerator.hashArray2D(r, MAX_COLOURS, boardDim + 1);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        // Counts can only rise above MAX_PIECES through returned pieces; the table allows up to
        // twice the start.
        pchashes = HashGenerator.hashArray2D(r, playerDim, MAX_PIECES * 2 + 1);
        blhashes = HashGenerator.hashArray2D(r, MAX_COLOURS, LINES.length);
        shashes = HashGenerator.hashArray3D(r, MAX_HEIGHT + 1, MAX_COLOURS, boardDim);
    }
    
    /** @return the cell where the reserve pieces of the specified colour are drawn. */
    public static final int offColourCell(int colour) {
        return colour;
    }

    public final String levelName(int cell, int level) {
        int col = (int)((board[cell] >>> HT_SHIFT + (level * COL_SHIFT)) & 7);
        return COLOUR_NAMES[col];
    }

    /**
     * Each action is tried on a copy, and the order sorts by the mover's score afterwards, highest
     * first.
     */
    @Override public int compare(final int a, final int b) {
        Hypergrid g1 = deepCopy();
        Hypergrid g2 = deepCopy();
        g1.applyNthAction(a);
        g2.applyNthAction(b);
        final int[] g1scores = g1.scores;
        final int[] g2scores = g2.scores;
        // Order actions by descending score for the mover.
        final int aScore = g1scores[mover]; 
        final int bScore = g2scores[mover];
        return bScore - aScore;
    }
    
    @Override
    public void nullMove() {
        // The turn passes without a move, and the cached actions are cleared so they are generated
        // again.
        advancePlayer();
        ++histCount;
        actions.clear();
        actionHashes = null;
    }
}
