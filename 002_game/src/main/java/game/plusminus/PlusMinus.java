/*
 * Runs the game on one int per cell, where 0 is empty and a piece is encoded as its owner times
 * two plus its sign. A placement or move sets lastCell, and applyAction then resolves the
 * reactions around it. If exactly one pull or push is possible it is played automatically, if none
 * is possible the turn ends, and if several are possible lastCell stays set so that
 * generateActions offers them as forced Translate moves. Every landing cell of the turn is
 * gathered in chain and checked for a run of five at turn end. The incremental hash keys cell
 * contents, the pending lastCell, the mover and the round counter.
 */
package game.plusminus;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/**
 * Plus Minus: players place plus or minus pieces. A placed or moved piece pulls in
 * adjacent pieces of the opposite sign and pushes away adjacent pieces of the same sign,
 * which can set off a chain of forced moves. Five in a row wins.
 */
@SuppressWarnings("deprecation")
public class PlusMinus extends BaseGame
{
    /**
     * Placement rounds allowed; count starts here, and the game is drawn when it reaches 0.
     */
    private static final int PIECES_PER_PLAYER = 40;
    /**
     * Shared empty chain. Its length, 0, also selects the hashes row that keys the pending
     * reaction cell, since no piece has the value 0.
     */
    private static final int[] EMPTY_ARRAY = {};

    /**
     * Sign bit of a cell value, where value = (owner << 1) | sign; for example, player 2's plus is
     * (2 << 1) | 1 = 5.
     */
    final static int MINUS = 0, PLUS = 1;
    /**
     * Largest cell value (player 2's plus), so hashes needs rows 0 to 5.
     */
    final static private int MAX_CELL_VAL = 5;
    
    /**
     * Rounds left, keyed in chashes; it drops after each placement by player 2.
     */
    private int count;
    private int[] board;
    /**
     * Cell of the piece whose reactions are pending, or -1 when the next action is a free
     * placement.
     */
    private int lastCell;
    /**
     * Cells where pieces landed this turn, in order; lastChain keeps the previous turn's list for
     * display.
     */
    private int[] chain;
    private int[] lastChain;

    public PlusMinus()
    {
    }

    @Override
    public PlusMinus deepCopy()
    {
        return new PlusMinus(this);
    }

    public PlusMinus(PlusMinus that)
    {
        super(that);
        this.lastCell = that.lastCell;
        this.board = that.board.clone();
        // These arrays are shared with the copy. setTrail and advancePlayerCheckLines replace them
        // rather than writing into them, so later changes here do not show in the copy.
        this.chain = that.chain;
        this.lastChain = that.lastChain;
        this.count = that.count;
    }
    
    @Override
    public void init(Object resolver, Object jsonvals) throws FactoryException
    {
        super.init(resolver, jsonvals);
        this.board = new int[topology.cellCount()];
        this.chain = EMPTY_ARRAY;
        this.lastChain = EMPTY_ARRAY;
        this.lastCell = -1;
        this.count = PIECES_PER_PLAYER;
    }

    @Override
    public List<ActionInstance> generateActions()
    {        
        if (!actions.isEmpty()) return actions;

        // A set lastCell means a reaction is pending, and only its forced moves are legal.
        if (lastCell != -1)
        {
            // Sign bit of the piece that just landed.
            final int sign = board[lastCell]&1;
            
            // Forced moves
            for (int[][] radials = topology.radials()[lastCell]; radials != null;)
            {
                for (int[] ray : radials)
                {
                    // Each ray lists cells outward from lastCell, and both the neighbour ray[0]
                    // and the cell beyond it, ray[1], are needed.
                    if (ray.length < 2)
                        continue;
                    
                    // Opposite sign with an empty cell between is pulled in
                    if (board[ray[0]]==0 && board[ray[1]]!=0 && (sign != (1&board[ray[1]])))
                    {
                        actions.add(new Translate(ray[1], ray[0]));
                    }
                    // Same sign adjacent with an empty cell behind is pushed away
                    else if (board[ray[1]]==0 && board[ray[0]]!=0 && sign == (1&board[ray[0]]))
                    {
                        actions.add(new Translate(ray[0], ray[1]));
                    }
                }
                radials = null;
            }
        }
        else
        {            
            // Create normal options
            for (int cell : topology.liveCells())
            {
                // Each empty live cell offers both a plus and a minus placement.
                if (board[cell] == 0)
                {
                    actions.add(new Add(cell, PLUS));
                    actions.add(new Add(cell, MINUS));
                }
            }
        }
        
        return actions;
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        if (ai.idx() == Add.IDX)
        {
            final int to = ai.toCell(this);
            // Encodes owner and sign; for example, player 1 placing a minus gives (1 << 1) | 0 =
            // 2.
            final int boardVal  = (mover << 1) | ((Add)ai).sign;
            setTrail(boardVal, to);
            
            // Count down remaining pieces after each round
            if (mover == 2)
            {
                hash ^= chashes[count];
                --count;
                hash ^= chashes[count];
            }
        }
        else // Translate
        {
            // Unkeys the pending marker at the old lastCell before setTrail moves it.
            if (lastCell != -1)
                hash ^= hashes[EMPTY_ARRAY.length][lastCell];
            final int from = ai.fromCell(this);
            final int to = ai.toCell(this);
            int boardVal = clear(from);
            setTrail(boardVal, to);
        }
        
        // Starting at 1 makes the loop run at least once. Each pass counts the reactions around
        // the newest lastCell. Exactly one is applied, and the loop repeats from the cell it moved
        // to; zero or several end the loop, leaving sideEffects at 0 or 2.
        int sideEffects = 1;
        while (sideEffects == 1)
        {
            sideEffects = 0;
            int f = -1;
            int t = -1;
            final int sign = board[lastCell]&1;
            
            // Forced moves from the last moved piece; a single one is applied automatically
            for (int[][] radials = topology.radials()[lastCell]; radials != null;)
            {
                for (int[] ray : radials)
                {
                    if (ray.length < 2) // ray too short near the edge
                        continue;
                    if (board[ray[0]]==0 && board[ray[1]]!=0 && (sign != (1&board[ray[1]])))
                    {
                        // Breaks at the second reaction, leaving sideEffects at 2 so that the
                        // player must choose.
                        if (++sideEffects > 1) break;
                        f = ray[1];
                        t = ray[0];
                    }
                    else if (board[ray[1]]==0 && board[ray[0]]!=0 && sign == (1&board[ray[0]]))
                    {
                        if (++sideEffects > 1) break;
                        f=ray[0];
                        t=ray[1];
                    }
                }
                break;
            }
            if (sideEffects == 1)
            {
                // Applies the single forced move; setTrail moves lastCell to t and extends chain.
                int boardVal  = clear(f);
                setTrail(boardVal, t);
            }
        }
        
        // No reaction is left, so the turn is over.
        if (sideEffects == 0)
            this.lastCell = -1;
        
        // Keys the still-pending reaction cell, so states that differ only in it hash differently.
        if (lastCell != -1)
            hash ^= hashes[EMPTY_ARRAY.length][lastCell];
        
        if (lastCell == -1)
        {
            // Lines are checked and the turn passes only when no reaction is pending; otherwise
            // the same player picks the reaction next.
            advancePlayerCheckLines();
        }
        
        // Out of pieces is a draw
        if (this.winner == 0 && count <= 0)
        {
            this.winner = -1;
        }
    }

    /**
     * Empties a cell, unkeys its value and returns that value so the piece can be set down
     * elsewhere.
     */
    private int clear(int from)
    {
        int boardVal = board[from];
        hash ^= hashes[boardVal][from];
        board[from] = 0;
        return boardVal;
    }

    /**
     * Places the value at to, keys it, makes to the new lastCell and appends it to this turn's
     * chain, replacing the chain array with a longer copy each time.
     */
    private void setTrail(int boardVal, int to)
    {
        // New trail
        board[to] = boardVal;
        hash ^= hashes[boardVal][to];
        this.lastCell = to;
        // Live chains
        this.chain = Arrays.copyOf(this.chain, this.chain.length+1);
        this.chain[this.chain.length-1] = lastCell;
    }

 
    /**
     * Checks every cell where a piece landed this turn, so runs made by pushed or pulled pieces
     * count too. Two cells giving different winners make a draw (-1), and once the result is a
     * draw the remaining cells are skipped.
     */
    private void advancePlayerCheckLines()
    {
        // Check lines through every cell of the chain then advance player.
        for (int cell : this.chain)
        {
            if (winner == 0)
                winner = checkWin(cell);
            else if (winner != -1) // a second, different winner makes it a draw
            {
                int result = checkWin(cell);
                if (result > 0 && winner != result)
                    winner = -1;
            }
        }
        // Clear Trail
        this.lastChain = this.chain;
        this.chain = EMPTY_ARRAY;
        // Advance player.
        hash ^= phashes[mover];
        // xor 3 swaps player 1 and player 2.
        mover ^= 3; // toggle bit 1 and 0
        hash ^= phashes[mover];
    }

    /**
     * Returns the cell's owner when the cell lies on a run of at least five cells of that owner
     * along one of three lines, each built from ray d and ray d+3; otherwise it returns the
     * current winner. len starts at 1 for the cell itself, so two matching cells on each side give
     * 5. Signs are ignored, and an empty cell returns the current winner. Each cell needs at least
     * six rays.
     */
    private int checkWin(int cell)
    {
        int who = board[cell]>>1;
        if (winner != -1 && who !=0) // Not a draw and the cell is occupied
        {
            for (int[][] radials = topology.radials()[cell]; radials != null;)
            {
                for (int d = 0; d< 3; ++d)
                {
                    // Check the ray and its opposite
                    int len = 1;
                    for (int r : radials[d])
                    {
                        int owner = board[r]>>1;
                        if (owner != who)
                            break;
                        ++len;
                    }
                    for (int r : radials[d+3])
                    {
                        int owner = board[r]>>1;
                        if (owner != who)
                            break;
                        ++len;
                    }
                    if (len >= 5)
                        return who;
                }
                return winner;
            }
        }
        return winner;
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new PlusMinusPieceSkin());
        return skins;
    }

    @Override
    public String stateDescription()
    {
        if (isTerminal())
        {
            return super.stateDescription();
        }

        // While a reaction is pending, the text names the player who chooses it and its cell.
        if (lastCell != -1)
        {
            return getOwnerName()+" to choose a reaction at "+topology.cellToDescription(lastCell);
        }
        return super.stateDescription();
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> drawables = super.drawables(resolver);
        // The resolver must be a PlusMinusDrawer, as getDrawer supplies.
        PlusMinusDrawer drawer = (PlusMinusDrawer)resolver;
        // Shows the current turn's path, otherwise the previous turn's, otherwise clears it with
        // null.
        if (chain.length > 0)
        {
            drawer.renderPath(chain, false);
            drawables.add(new DrawableItem(chain[0], "path"));
        }
        else if (lastChain.length > 0)
        {
            drawer.renderPath(lastChain, false);
            drawables.add(new DrawableItem(lastChain[0], "path"));
        }
        else
        {
            drawer.renderPath(null, false);
        }
        
        if (lastCell != -1)
        {
            // Dim pieces that take no part in the pending reaction
            BitSet bits = new BitSet(this.board.length);
            bits.set(lastCell);
            for (ActionInstance ai : generateActions())
            {
                bits.set(ai.fromCell(this));
            }
            for (int cell =0; cell < this.board.length; ++cell)
            {
                if (this.board[cell] != 0)
                {
                    int owner = this.board[cell]>>1;
                    int pm = this.board[cell]&1;
                    String mod = bits.get(cell) ? "" : "x";
                    drawables.add(new DrawableItem(cell, PlusMinusPieceSkin.key(owner, pm==1)+mod));
                }
            }
        }
        else
        {
            // Draw normal case
            for (int cell =0; cell < this.board.length; ++cell)
            {
                if (this.board[cell] != 0)
                {
                    int owner = this.board[cell]>>1;
                    int pm = this.board[cell]&1;
                    drawables.add(new DrawableItem(cell, PlusMinusPieceSkin.key(owner, pm==1)));
                }
            }
        }
        
        // Draw reserves
        for (int who = 1; who <= 2; ++who)
        {
            // Reserves sit on off-board cells; only the mover's are plain, and only when no
            // reaction is pending.
            String mod = (lastCell == -1 && mover == who) ? "" : "x";
            drawables.add(new DrawableItem(getOffCell(who, PLUS), PlusMinusPieceSkin.key(who, true)+mod));
            drawables.add(new DrawableItem(getOffCell(who, MINUS), PlusMinusPieceSkin.key(who, false)+mod));
        }
        
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        int[] total = new int[numPlayers+1];
        for (int cell : topology.liveCells())
        {
            // The shift drops the sign bit, leaving owner 1 or 2, or 0 for an empty cell.
            int owner = this.board[cell]>>1;
            if (owner > 0)
                total[owner]++;
        }
        return total;
    }
    
    @Override
    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
    {
        return new PlusMinusDrawer(this, width, height, flags);
    }

    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        Random r = HashGenerator.classRng(getClass());
        // Six rows cover cell values 0 to 5, and PIECES_PER_PLAYER + 1 round keys cover count from
        // 40 down to 0.
        hashes = HashGenerator.hashArray2D(r, MAX_CELL_VAL+1, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, PIECES_PER_PLAYER+1);
    }

    /**
     * For example, on a board of 100 cells, player 2's plus reserve is 100 + 1 + 2 = 103.
     */
    final int getOffCell(int player, int sign)
    {
        // Reserve cells lie past the board: player 1 at +0/+1, player 2 at +2/+3
        return player == 1 ? this.board.length + sign : this.board.length + sign + 2;
    }

    /**
     * Reserve cell for the mover and sign; Add.fromCell uses it as the placement source.
     */
    final int getOffCell(int sign)
    {
        return getOffCell(this.mover, sign);
    }
    
    @Override
    public void nullMove()
    {
        // Drops any pending reaction, then ends the turn the way a normal turn ends, including the
        // line checks, and clears the cached actions and actionHashes so that the next
        // generateActions builds a fresh list.
        if (lastCell != -1)
            hash ^= hashes[EMPTY_ARRAY.length][lastCell];
        this.lastCell = -1;
        advancePlayerCheckLines();
        ++histCount;
        actions.clear();
        actionHashes = null;
    }
}
