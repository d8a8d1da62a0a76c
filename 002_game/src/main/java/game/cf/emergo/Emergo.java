/*
 * Emergo game state for search: each cell holds a stack of pieces, mirrored by per-player
 * bitboards that the move generators shift diagonally to find neighbours. generateActions fills
 * the inherited actions list in a fixed priority: maximal capture chains when any capture exists,
 * otherwise drops while the mover still has pieces off the board, otherwise single diagonal steps.
 * Jump search edits board and bitboards in place and undoes each jump without touching the hash.
 * applyAction keeps the hash in step by XORing per-piece stack keys, then settles wins, repetition
 * draws and length draws. calcHeuristics scores stacks by guard height and the prisoners held
 * beneath them.
 */
package game.cf.emergo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Emergo extends BaseGame implements MinimaxGame
{
    /**
     * Draw messages returned by stateDescription when winner is -1.
     */
    private static final String DRAW_REASON_REPS = "Draw by repetiton";
    private static final String DRAW_REASON_STALEMATE_W = "Draw (White cannot move)";
    private static final String DRAW_REASON_STALEMATE_B = "Draw (Black cannot move)";
    private static final String DRAW_REASON_LENGTH = "Draw (game too long)";

    /**
     * Left-shift amount for the large board; the per-size masks below are chosen together in init
     * and copied into lMask, rMask, alive and allEdges.
     */
    private static final int LARGE_SHIFT = 5;

    private static final long LEFT_EDGE_L= 68853957121L;
    private static final long RIGHT_EDGE_L = 1101663313936L;
    private static final long ALL_EDGE_L = 2132589945375L;
    private static final long ALL_BUT_LEFT_L=-68853957122L;
    private static final long ALL_BUT_RIGHT_L=-1101663313937L;
    /**
     * All playable cells of the large board; empty-cell sets are ANDed with it so bits beyond the
     * board never count as empty.
     */
    private static final long ALIVE_L = 2199023255551L;

    private static final int SMALL_SHIFT = 4;
    private static final long LEFT_EDGE_S= 2113665L;
    private static final long RIGHT_EDGE_S = 16909320L;
    private static final long ALL_EDGE_S = 31605903L;
    private static final long ALL_BUT_LEFT_S=-2113666L;
    private static final long ALL_BUT_RIGHT_S=-16909321L;
    private static final long ALIVE_S = 33554431L;

    /**
     * Direction codes index OPPOSITES, so each entry there is the reverse of the direction at the
     * same position.
     */
    private static final int SE= 2;
    private static final int SW= 3;
    private static final int NW= 0;
    private static final int NE= 1;
    private static final int[] ALL_DIRECTIONS = { NW, NE, SE, SW};
    private static final int[] OPPOSITES = { SE, SW, NW, NE };
    /**
     * A stack bit of 1 means a player 1 piece and 0 a player 2 piece, so a stack's owner is looked
     * up from its top bit.
     */
    private static final int[] BIT_TO_OWNER = { 2, 1 };  // Stack bit 0 belongs to player 2, bit 1 to player 1

    /**
     * Upper bound on jump chain length, used to size jumpStack and captureStack.
     */
    private static final int MAX_PIECES=12;
    /**
     * The low 24 bits of a board cell hold the stack, so stacks can be up to 24 pieces high.
     */
    private static final int STACK_MASK = (1 << 24) - 1;

    /**
     * Size of turnHashes, so histCount+1 must stay below this for applyAction to index it.
     */
    private static final int MAX_TURNS = 1000;

    /**
     * Indexed by player 1 and 2; setBoardNoHash also sets a bit in index 0 when it writes a
     * height-0 cell.
     */
    private long[] bitboards;
    // Each cell holds the height above bit 24 and the stack bits below, top piece at bit height-1
    private int[] board, off;
    /**
     * Row stride used by the shift helpers: 4 on the small board and 5 on the large one.
     */
    private int size;
    private long lMask, rMask, allEdges;
    private long alive;
    /**
     * Player who made the first step move, or 0 while only drops have been made; calcHeuristics
     * gives this player firstMoveWt.
     */
    private int firstMover;
    /**
     * Mode 2 turns off repetition tracking, which leaves repetitions null.
     */
    private int mode;
    private long[][] offhashes;
    private long[][][] stackhashes;
    private long[] turnHashes;

    int weakPrisonerWt = 0;
    int strongPrisonerWt = 1;
    int firstMoveWt = 10;
    int whiteFlatOpeningWt = 1;
    int pieceWt = 1;

    /**
     * Indexed by guard count; a stack is at most 12 pieces, and the weight stops rising at a guard
     * of 6.
     */
    int guardWts[] = { 0, 1, 4, 9, 16, 25, 36, 36, 36, 36, 36, 36, 36 };
    int strongCentreWt = 10;
    int weakEdgeWt = 3;

    String drawReason;
    /**
     * Counts how often each position key has been reached after the drop phase; a third occurrence
     * is a draw.
     */
    Map<Long,Integer> repetitions;

    /**
     * Length of the longest capture chain found so far in the current generateJumps pass.
     */
    private int maxJump;
    private final int[] jumpStack = new int[MAX_PIECES];
    private final int[] captureStack = new int[MAX_PIECES];

    public Emergo()
    {}

    @Override
    public Emergo deepCopy()
    {
        return new Emergo(this);
    }

    /**
     * Board arrays are cloned so the copy can be changed on its own, while the hash key tables are
     * shared by reference because they never change after initHashes.
     */
    public Emergo(final Emergo that)
    {
        super(that);

        bitboards = that.bitboards.clone();
        board = that.board.clone();
        off = that.off.clone();
        size = that.size;
        lMask = that.lMask;
        rMask = that.rMask;
        alive = that.alive;
        allEdges = that.allEdges;
        firstMover = that.firstMover;
        offhashes = that.offhashes;
        stackhashes = that.stackhashes;
        turnHashes = that.turnHashes;

        weakPrisonerWt = that.weakPrisonerWt;
        strongPrisonerWt = that.strongPrisonerWt;
        firstMoveWt = that.firstMoveWt;
        whiteFlatOpeningWt = that.whiteFlatOpeningWt;
        pieceWt = that.pieceWt;
        strongCentreWt = that.strongCentreWt;
        weakEdgeWt = that.weakEdgeWt;

        mode = that.mode;
        // With mode 2 repetitions stays null in the copy, matching init.
        if(mode != 2)
            repetitions = new HashMap<>(that.repetitions);
        drawReason = that.drawReason;
    }

    @Override
    public void init(final Object resolver, final Object json) throws FactoryException
    {
        super.init(resolver, json);

        // A first dimension of 7 picks the small board with 25 cells and 8 pieces per player; any
        // other value picks the 41-cell board with 12 each.
        boolean isSmall = topology.dimensions()[0] == 7;

        size = isSmall  ? 4 : 5;
        lMask = isSmall ? ALL_BUT_LEFT_S : ALL_BUT_LEFT_L;
        rMask = isSmall ? ALL_BUT_RIGHT_S : ALL_BUT_RIGHT_L;
        alive = isSmall ? ALIVE_S : ALIVE_L;
        allEdges = isSmall  ? ALL_EDGE_S : ALL_EDGE_L;

        bitboards = new long[3];
        board = new int[isSmall  ? 25 : 41];
        // Index 0 is unused; off[p] is how many pieces player p still has to drop.
        off = isSmall ? new int[]{0, 8, 8} : new int[]{0, 12, 12};
        firstMover = 0;

        weakPrisonerWt = JSONUtilities.findInt(json, "weakPrisonerWt", weakPrisonerWt);
        strongPrisonerWt = JSONUtilities.findInt(json, "strongPrisonerWt", strongPrisonerWt);
        firstMoveWt = JSONUtilities.findInt(json, "firstMoveWt", firstMoveWt);
        whiteFlatOpeningWt = JSONUtilities.findInt(json, "whiteFlatOpeningWt", whiteFlatOpeningWt);
        pieceWt = JSONUtilities.findInt(json, "pieceWt", pieceWt);
        strongCentreWt = JSONUtilities.findInt(json, "strongCentreWt", strongCentreWt);
        weakEdgeWt = JSONUtilities.findInt(json, "weakEdgeWt", weakEdgeWt);

        mode = JSONUtilities.findInt(json, "mode", 1);

        if(mode != 2)
            repetitions = new HashMap<>();
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        // A non-empty list is a cached result from an earlier call on this position and is
        // returned as it is.
        if(!actions.isEmpty())
            return actions;

        // Captures are mandatory, so any legal single jump means only capture chains are
        // generated.
        long alljumps =calculateForcedCaptures();
        if(alljumps !=0)
            generateJumps();
        else
        if(off[mover]>0)
        {
            // If the opponent can already capture something, the mover may drop anywhere;
            // otherwise drops onto cells where the new piece could be jumped at once are left out.
            final long enemyCaptures = calcCaptures(mover^3);
            if(enemyCaptures == 0)
                dropSafe();
            else
                dropAnywhere();
        }
        else
        {
            generateMoves();
        }

        // With no legal move a ForcedPass is added, which applyAction records as a stalemate draw.
        if(actions.isEmpty())
            actions.add(new ForcedPass());

        return actions;
    }

    /**
     * Adds a drop on each empty cell that calcVulnerable does not mark for the opponent, so a new
     * piece cannot be jumped straight away.
     */
    private void dropSafe()
    {
        final long friend = bitboards[mover];
        final long enemy = bitboards[mover^3];
        final long occupied = (friend|enemy);
        // Middle index of board: 12 on the 25-cell board and 20 on the 41-cell one.
        final int centre = (board.length-1)/2;

        final long vulnerable = calcVulnerable(mover^3);
        long empty = (~occupied) & alive;
        empty &= ~vulnerable;

        while(empty !=0)
        {
            final int cell = Long.numberOfTrailingZeros(empty);
            final long currentPiece = (1L << cell);
            empty &= (~currentPiece);

            // histCount<=0 means the first action of the game, which may not take the centre.
            if(histCount<=0 && cell == centre)
                continue;   // No early occupations of centre

            actions.add(new EmergoAdd(cell));
        }
    }

    /**
     * Adds a drop on every empty playable cell, used when the opponent already has a capture
     * available.
     */
    private void dropAnywhere()
    {
        final long friend = bitboards[mover];
        final long enemy = bitboards[mover^3];
        final long occupied = (friend|enemy);
        long empty = (~occupied) & alive;

        while(empty !=0)
        {
            final int cell = Long.numberOfTrailingZeros(empty);
            final long currentPiece = (1L << cell);
            empty &= (~currentPiece);

            actions.add(new EmergoAdd(cell));
        }
    }

    /**
     * Starts a depth-first search from each of the mover's pieces in all four directions; addJumps
     * keeps only the longest chains in actions.
     */
    private void generateJumps()
    {
        long pieces = bitboards[mover];
        maxJump = 0;
        while(pieces != 0)
        {
            final int cell = Long.numberOfTrailingZeros(pieces);
            final long currentPiece = 1L<<cell;
            pieces &= ~currentPiece;

            for(int d : ALL_DIRECTIONS)
                addJumps(cell, cell, 0, d);
        }
    }

    /**
     * Recursively extends a capture chain from cell from; returns true if a jump in this direction
     * was possible, so the caller knows whether its chain ended. When no further jump follows, the
     * chain is kept only if it is at least maxJump long, and a longer chain clears all shorter
     * ones already added. The board is changed for the recursion and restored by undoJumpNoHash
     * before returning, so callers see it unchanged.
     */
    private boolean addJumps(final int start, final int from, final int depth, final int direction)
    {
        // Build list of jump moves
        final long piece = 1L<<from;

        if(!canJump(piece, direction))
            return false;

        final int jumpee = Long.numberOfTrailingZeros(shiftD(piece, direction));
        // The real jump is made so that later jumps in the chain see the moved stacks and the cell
        // just left, which is now empty.
        final int to = applyJumpNoHash(from, direction);  // Update board, bitboard but not key

        // captureStack and jumpStack hold the chain so far by depth; deeper calls overwrite
        // entries above their own depth.
        captureStack[depth] = jumpee;
        jumpStack[depth] = to;

        final int newDepth = depth+1;
        boolean jumpMade = false;

        for(int d : ALL_DIRECTIONS)
            {
                // Jumping straight back over the stack just captured is skipped.
                if (d == OPPOSITES[direction])
                    continue;

                jumpMade |= addJumps(start, to, newDepth , d);
            }

        if(!jumpMade)
        {
            if(newDepth > maxJump )
            {
                actions.clear();
                maxJump = newDepth;
            }

            // Also true right after the clear above, so the new longest chain is added; equally
            // long chains are added alongside it.
            if( newDepth >= maxJump )
                actions.add(new EmergoJump(start, Arrays.copyOf(captureStack, newDepth), Arrays.copyOf(jumpStack, newDepth)));
        }

        undoJumpNoHash(to, from, direction);
        return true;
    }

    /**
     * Finds the captured cell and the landing cell two steps away in the given direction, then
     * moves the stacks; the caller must have checked canJump first.
     */
    private final int applyJumpNoHash(final int from, final int direction)
    {
        final long piece = 1L<<from;
        long step = shiftD(piece, direction);
        int jumpee = Long.numberOfTrailingZeros(step);
        step = shiftD(step,direction);
        int to = Long.numberOfTrailingZeros(step);

        applyJumpNoHash(from, jumpee, to);
        return to;
    }

    /**
     * Moves the jumping stack from from to to and puts the captured stack's top piece at the
     * bottom of the jumper. Example: a jumper of height 1 with stack 1 takes from a via stack of
     * height 2 with stack 0b01; the jumper becomes height 2 with stack 0b10, still topped by
     * player 1, and via is left as height 1 with stack 1, now owned by player 1.
     */
    private final void applyJumpNoHash(final int from, final int via, final int to)
    {
        int pheight = getHeight(from);
        int pstack = getStack(from);
        int cheight = getHeight(via);
        int cstack = getStack(via);

        pheight++;
        cheight--;
        pstack <<=1;
        pstack |= (cstack >> cheight);
        // Keeps only the bits below the removed top piece.
        cstack &= ((1 << cheight) - 1);

        clearBoardNoHash(from);
        setBoardNoHash(via, cheight,cstack);
        setBoardNoHash(to, pheight, pstack);
    }

    /**
     * Reverses applyJumpNoHash: bit 0 of the landing stack goes back on top of the captured stack,
     * and the rest returns to from.
     */
    private final void undoJumpNoHash(final int to, final int from, final int direction)
    {
        final long piece = 1L<<from;
        final long step = shiftD(piece, direction);
        final int jumpee = Long.numberOfTrailingZeros(step);

        int pheight = getHeight(to);
        int pstack = getStack(to);
        int cheight = getHeight(jumpee);
        int cstack = getStack(jumpee);
        final int bit = pstack&1;
        pstack>>=1;
        pheight--;
        cstack |= (bit << cheight);
        cheight++;

        clearBoardNoHash(to);
        setBoardNoHash(jumpee, cheight,cstack);
        setBoardNoHash(from, pheight,pstack);
    }

    private final int getHeight(final int cell)
    {
        return board[cell] >> 24;
    }

    private final int getStack(final int cell)
    {
        return board[cell] & STACK_MASK;
    }

    /**
     * Writes a cell and moves its bit to the owner of the top piece; a height of 0 gives owner 0,
     * so neither player's bitboard keeps the cell.
     */
    private final void setBoardNoHash(final int cell, final int height, final int stack)
    {
        board[cell]  = height << 24 | stack;

        // No hash calc
        final long bit = 1L << cell;
        final int owner = height>0  ?  BIT_TO_OWNER[stack >> (height-1)] : 0;

        bitboards[1] &= ~bit;
        bitboards[2] &= ~bit;
        bitboards[owner] |= bit;
    }

    private final void clearBoardNoHash(final int cell)
    {
        board[cell] = 0;

        // No hash calc
        final long bit = 1L << cell;
        bitboards[1] &= ~bit;
        bitboards[2] &= ~bit;
    }

    /**
     * True when the next cell in the direction holds an enemy-topped stack and the cell beyond it
     * is empty and on the board.
     */
    private final boolean canJump(final long piece, final int direction)
    {
        final long friend = bitboards[mover];
        final long enemy = bitboards[mover^3];
        final long occupied = (friend|enemy);
        final long empty = (~occupied) & alive;

        long step = shiftD(piece, direction);
        step &= enemy;
        step = shiftD(step, direction);
        step &= empty;

        if(step != 0)
            return true;

        return false;
    }
    /**
     * Adds a one-cell step to each empty neighbour of each of the mover's stacks; only used when
     * there are no captures and no pieces left to drop.
     */
    private void generateMoves()
    {
        final long friend = bitboards[mover];
        final long enemy = bitboards[mover^3];
        final long occupied = (friend|enemy);
        final long empty = (~occupied) & alive;

        long pieces = bitboards[mover];

        while(pieces != 0)
        {
            final int cell = Long.numberOfTrailingZeros(pieces);
            final long currentPiece = (1L << cell);
            pieces &= (~currentPiece);

            long step = shiftNW(currentPiece);
            if (0 != (step & empty))
                actions.add(new EmergoStep(cell, NW));

            step = shiftNE(currentPiece);
            if (0 != (step & empty))
                actions.add(new EmergoStep(cell, NE));

            step = shiftSW(currentPiece);
            if (0 != (step & empty))
                actions.add(new EmergoStep(cell, SW));

            step = shiftSE(currentPiece);
            if (0 != (step & empty))
                actions.add(new EmergoStep(cell, SE));
        }
    }

    /**
     * Returns the set of landing cells of every single capture the mover has; a non-zero result
     * makes captures compulsory.
     */
    private long calculateForcedCaptures()
    {
        final long activePieces = bitboards[mover];
        final long enemy = bitboards[mover^3];
        final long occupied = (activePieces|enemy);
        final long empty = (~occupied) & alive;

        long step = shiftNW(activePieces);
        step &= enemy;
        step = shiftNW(step);
        step &= empty;

        long step2 = shiftNE(activePieces);
        step2 &= enemy;
        step2 = shiftNE(step2);
        step2 &= empty;
        step |= step2;

        step2 = shiftSW(activePieces);
        step2 &= enemy;
        step2 = shiftSW(step2);
        step2 &= empty;
        step |= step2;

        step2 = shiftSE(activePieces);
        step2 &= enemy;
        step2 = shiftSE(step2);
        step2 &= empty;
        step |= step2;

        return step;
    }

    /**
     * lMask and rMask drop the pieces that would leave the board on a shift, so bits do not wrap
     * onto the far side.
     */
    private final long shiftNW(long bitplane)
    {
        return (bitplane & lMask) << (size-1); // NW Overflow
    }

    private final long shiftNE(long bitplane)
    {
        return (bitplane & rMask) << size; // NE Overflow
    }

    private final long shiftSE(long bitplane)
    {
        return (bitplane & rMask) >> (size-1); // SE Overflow
    }

    private final long shiftSW(long bitplane)
    {
        return (bitplane & lMask) >> size; // SW Overflow
    }

    /**
     * An unknown direction returns the bitplane unshifted.
     */
    private final long shiftD(final long bitplane, final int direction)
    {
        switch(direction)
        {
            case NW:
                return shiftNW(bitplane);
            case NE:
                return shiftNE(bitplane);
            case SW:
                return shiftSW(bitplane);
            case SE:
                return shiftSE(bitplane);
            default:
                return bitplane;
        }
    }

    /**
     * Index of the neighbour of from in direction dirn; if that shift leaves no bit,
     * numberOfTrailingZeros gives 64.
     */
    public final int resolveDirection(final int from, final int dirn)
    {
        long bitplane = 1L << from;
        bitplane = shiftD(bitplane, dirn);

        return Long.numberOfTrailingZeros(bitplane);
    }

    /**
     * Maps an internal cell index to the topology's cell id: each band of dimensions()[0] cells
     * holds one even row of size cells followed by one odd row of the rest. Example on the small
     * board (width 7, size 4): cell 5 gives band 0, offset 5, so row 1, column 2*1+1 = 3; cell 2
     * gives row 0, column 4.
     */
    final int cellToTopologyCell(final int cell)
    {
        final int dblrow = cell / topology.dimensions()[0];
        final int dblcol = cell % topology.dimensions()[0];
        final int row = dblcol < size ? 2*dblrow : 2*dblrow+1;
        final int natcol = dblcol % size;
        final int col = (row&1) == 0 ? (natcol*2) : (natcol*2+1);

        final int topCell = topology.calcCellId(col,row);
        return topCell;
    }

    public String cellName(final int cell)
    {
        return topology.cellToDescription(cellToTopologyCell(cell));
    }

    /**
     * Returns empty cells where a piece dropped by the opponent of player could be jumped at once
     * by player: a player piece on one side and an empty cell on the other side along the same
     * diagonal.
     */
    private final long calcVulnerable(final int player)
    {
        final long friend = bitboards[player];
        final long enemy = bitboards[player ^ 3];
        final long occupied = (friend | enemy);
        final long empty = (~occupied) & alive;

        final long testNW = empty & shiftSE(empty) & shiftNW(friend);
        final long testNE = empty & shiftSW(empty) & shiftNE(friend);
        final long testSW = empty & shiftNE(empty) & shiftSW(friend);
        final long testSE = empty & shiftNW(empty) & shiftSE(friend);

        return testNW | testNE | testSW | testSE;
    }

    /**
     * Returns enemy-topped stacks that player could jump now: a player piece on one side and an
     * empty cell beyond along the same diagonal.
     */
    private final long calcCaptures(final int player)
    {
        final long friend = bitboards[player];
        final long enemy = bitboards[player ^ 3];
        final long occupied = (friend | enemy);
        final long empty = (~occupied) & alive;

        final long testNW = enemy & shiftSE(empty) & shiftNW(friend);
        final long testNE = enemy & shiftSW(empty) & shiftNE(friend);
        final long testSW = enemy & shiftNE(empty) & shiftSW(friend);
        final long testSE = enemy & shiftNW(empty) & shiftSE(friend);

        return testNW | testNE | testSW | testSE;
    }

    @Override
    public void applyAction(final ActionInstance ai)
    {
        switch(ai.idx())
        {
            case ForcedPass.IDX:
                winner = -1;
                drawReason = mover == 1 ? DRAW_REASON_STALEMATE_W : DRAW_REASON_STALEMATE_B;
                break;
            case EmergoAdd.IDX:
            {
                // The off-board count key is XORed out before the drop and the key for the new
                // count is XORed in at the end.
                hash ^= offhashes[mover][off[mover]];
                final int to = ((EmergoAction) ai).internalTo(this);

                // Once the opponent has dropped everything, the mover places all remaining pieces
                // as one stack, with every bit 1 for player 1 and 0 for player 2; for example
                // player 1 with 3 left places height 3, stack 0b111.
                if (off[mover ^ 3] == 0) {
                    int stack = ((mover & 1) == 0) ? 0 : (1 << (off[mover])) - 1;
                    setBoardNoHash(to, off[mover], stack);
                    hash ^= stackhash(to, off[mover], stack);
                    off[mover] = 0;
                } else {
                    setBoardNoHash(to, 1, (mover & 1));
                    hash ^= stackhash(to, 1, (mover & 1));
                    off[mover]--;
                }
                hash ^= offhashes[mover][off[mover]];

                break;
            }

            case EmergoStep.IDX:
            {
                final int from = ((EmergoAction) ai).internalFrom(this);
                final int to = ((EmergoAction) ai).internalTo(this);
                // A step moves the whole stack, so its hash key moves from one cell to the other
                // unchanged.
                int ht = getHeight(from);
                int stack = getStack(from);
                hash ^= stackhash(from, ht,stack);
                clearBoardNoHash(from);
                setBoardNoHash(to, ht,stack);
                hash ^= stackhash(to, ht,stack);

                // Only the first step of the game sets firstMover.
                if(firstMover == 0)
                    firstMover = mover;

                break;
            }

            case EmergoJump.IDX:
            {
                final int[] captures = ((EmergoJump) ai).captures;
                final int[] tos = ((EmergoJump) ai).landings;
                int from = ((EmergoJump) ai).from;
                // Each jump XORs out the old from and via stack keys and XORs in the new via and
                // to keys; from ends empty, so its new key is 0.
                for (int i = 0; i < tos.length; i++) {
                    final int via = captures[i];
                    final int to = tos[i];
                    hash ^= stackhash(from, getHeight(from), getStack(from));
                    hash ^= stackhash(via, getHeight(via), getStack(via));
                    applyJumpNoHash(from, via, to);
                    hash ^= stackhash(via, getHeight(via), getStack(via));
                    hash ^= stackhash(to, getHeight(to), getStack(to));
                    from = to;
                }
                break;
            }
            default:
                break;
        }

        // The mover wins when the opponent has no stacks on top and no pieces left to drop.
        if(bitboards[mover^3]==0 && off[mover^3] ==0)
        {
            winner = mover;
        }

        hash ^= turnHashes[histCount];

        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];

        hash ^= turnHashes[histCount+1];

        // Repetition and length draws are only checked after both drop phases end and when the
        // move has not already decided the game.
        if(mode != 2 && off[1] == 0 && off[2] == 0 && winner == 0)
        {
            // XORs turnHashes[histCount+1] out again, removing the term added on the line above.
            final Long repKey = hash ^ turnHashes[histCount+1];
            final Integer repsObj = repetitions.get(repKey);
            final int reps = (repsObj == null) ? 1 : repsObj+1;
            repetitions.put(repKey, reps);

            if(reps>=3)
            {
                winner = -1;
                drawReason = DRAW_REASON_REPS;
            }

            if(winner == 0 && histCount+1 >= maxMoves)
            {
                winner = -1;
                drawReason = DRAW_REASON_LENGTH;
            }
        }
    }


    /**
     * XOR of one key per piece, chosen by the piece's colour bit, the cell and its level; an empty
     * stack hashes to 0, so clearing a cell needs no XOR.
     */
    private final long stackhash(final int cell, final int ht, final int stack)
    {
        long h = 0;
        int s = stack;
        for(int i=0; i<ht; i++)
        {
            h ^= stackhashes[s&1][cell][i];
            s >>= 1;
        }

        return h;
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new EmergoStack());
        return skins;
    }

    @Override
    public String stateDescription()
    {
        if(winner == 0) {
            return super.stateDescription() + "\n" + getPlayerName(1) + " off: " + off[1] + ", " + getPlayerName(2) + " off: " + off[2];
        }
        if(winner == -1) {
            return drawReason;
        }

        return super.stateDescription();
    }

    @Override
    public List<DrawableItem> drawables(final Object resolver)
    {
        final List<DrawableItem> drawables = super.drawables(resolver);
        final Drawer drawer = (Drawer) resolver;

        // Stacks are drawn in the non-orthogonal style only when the skin is an
        // EmergoConnectionsBoard.
        final boolean isOrth = !(skin instanceof EmergoConnectionsBoard);

        for(int cell = 0; cell < board.length; cell++)
        {
            if(board[cell]!=0)
            {
                final int ht = getHeight(cell);
                final int stack = getStack(cell);
                EmergoStack.render(isOrth, drawer, ht, stack);
                drawables.add(new DrawableItem(cellToTopologyCell(cell), EmergoStack.key(ht, stack)));
            }
        }

        // Off-board piles are drawn on the two positions just past the last topology cell, with
        // their count shown when more than one is left.
        if(off[1]>0)
        {
            EmergoStack.render(isOrth, drawer, 1, 1);
            drawables.add(new DrawableItem(topology.cellCount(), EmergoStack.key(1, 1)));

            if(off[1]>1)
                drawText(drawables, drawer, Integer.toString(off[1]), topology.cellCount());
        }

        if(off[2]>0)
        {
            EmergoStack.render(isOrth, drawer, 1, 0);
            drawables.add(new DrawableItem(topology.cellCount()+1, EmergoStack.key(1, 0)));

            if(off[2]>1)
                drawText(drawables, drawer, Integer.toString(off[2]), topology.cellCount()+1);
        }

        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Counts stacks by the owner of their top piece, not individual pieces.
        int[] count = new int[numPlayers+1];
        for(int cell = 0; cell < board.length; cell++) {
            if (board[cell] != 0) {
                final int height = getHeight(cell);
                final int stack = getStack(cell);
                final int owner = BIT_TO_OWNER[stack >> (height - 1)];
                count[owner]++;
            }
        }

        return count;
    }

    /**
     * Renders a number image once per key and caches it in the drawer, then places it on the given
     * cell.
     */
    private static void drawText(final List<DrawableItem> result, final Drawer drawer, final String key, final int cell)
    {
        if(!drawer.containsKey(key))
        {
            final BufferedImage bi = FontUtilities.createTextImage(key, 1.0, Colours.GOLD.getColour(), drawer.cellSize(), drawer.cellSize());
            drawer.add(key, new ImageSet( -bi.getWidth()/2, -bi.getHeight()/2, 16, bi));
        }

        result.add(new DrawableItem(cell, key));
    }

    @Override
    public Drawer getDrawer(final int width, final int height, final EnumSet<DisplayFlag> flags)
    {
        return new EmergoGameDrawer(this, width, height, flags);
    }

    @Override
    public void initHashes(final int pieceDim, final int boardDim, final int playerDim)
    {
        final Random r = HashGenerator.classRng(getClass());
        hashes=HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes=HashGenerator.hashArray1D(r, playerDim);
        chashes=HashGenerator.hashArray1D(r, playerDim+2);

        // 13 off-count keys per player cover counts 0 to 12; stack keys cover two colours and 25
        // levels per cell.
        offhashes=HashGenerator.hashArray2D(r,playerDim+1,13);
        stackhashes=HashGenerator.hashArray3D(r,2,boardDim,25);

        turnHashes=HashGenerator.hashArray1D(r, MAX_TURNS);
    }

    @Override
    public int[] calcHeuristics()
    {
        int[] scores = new int[numPlayers + 1];

        int count = 0;
        // True while either player still has pieces to drop.
        final boolean isOpening = off[1]>0 || off[2]>0;

        for(int cell = 0; cell < board.length; cell++)
        {
            if (board[cell] != 0)
            {
                final int height = getHeight(cell);
                final int stack = getStack(cell);
                // The owner comes from the top bit: 1 gives player 1 and 0 gives player 2.
                final int owner = ((1<<(height-1))&stack)==0  ? 2 : 1;
                // For example, height 3 with stack 0b110 gives owner 1, guard 2 and 1 prisoner,
                // scoring pieceWt + 4 + strongPrisonerWt, plus strongCentreWt when off the edge.
                final int guard = countTop(height, stack);
                final int trapped = countPrisoners(height, stack);

                // Counts occupied cells, not pieces, for the opening bonus below.
                count++;
                final boolean isOnEdge = ((1L << cell) & allEdges) != 0;

                scores[owner] += pieceWt;

                scores[owner] += guardWts[guard];

                if(guard>1 && !isOnEdge)
                    scores[owner] += strongCentreWt;

                if(guard>1)       // only guards
                    scores[owner] += strongPrisonerWt * trapped;

                if(guard ==1)  // 1 enemy under friendly
                    scores[owner] += weakPrisonerWt * trapped;

                if(guard == 1 && height>1 && isOnEdge )
                    scores[owner] += weakEdgeWt;
            }
        }

        if(isOpening)
            scores[1] += count*whiteFlatOpeningWt;

        // While firstMover is still 0 the bonus goes to the unused score slot 0.
        scores[firstMover]+= firstMoveWt;

        return scores;
    }

    /**
     * Counts how many pieces from the top down match the top piece's colour, stopping at the first
     * that differs.
     */
    private static final int countTop(final int height, final int stack)
    {
        final int obit = (stack >> (height-1)) & 1;
        int count = 0;
        for(int i=height-1; i>=0; i--)
        {
            if(((stack >> i) & 1)!=obit)
                break;

            count++;
        }
        return count;
    }

    /**
     * Counts pieces anywhere in the stack whose colour differs from the top piece.
     */
    private static final int countPrisoners(final int height, final int stack)
    {
        final int obit = (stack >> (height-1)) & 1;
        int count = 0;
        for(int i=height-1; i>=0; i--)
        {
            if(((stack >> i) & 1)!=obit)
                count++;
        }
        return count;
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
    {
        return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
    }

    @Override
    public boolean isStable()
    {
        // Captures are mandatory, so if the first action is a jump every action is; a position
        // with a capture pending is unstable. This call also fills the cached action list.
        List<ActionInstance> actions = generateActions();
        ActionInstance a0 = actions.get(0);
        return !(a0 instanceof EmergoJump);
    }

    @Override
    public boolean isHeuristic()
    {
        return true;
    }
}
