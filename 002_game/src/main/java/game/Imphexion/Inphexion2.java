/*
 * Plays a two-player hex connection game on bitboards held in longs, one bit per cell, so a board
 * can have at most 64 cells. board holds four layers: bumped pieces, each player's pieces and
 * blocked cells; start and end hold each player's target edges, built in init. The first move
 * places a piece anywhere. After that the mover slides an enemy piece to an empty neighbour and
 * fills the vacated cell with their own piece, which can trap enemy pieces that the mover must
 * then relocate before play passes. After each regular move, a flood fill over the players' pieces
 * checks whether one edge has been joined to the other.
 */
package game.Imphexion;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

public class Inphexion2 extends BaseGame
{
    private static final int BUMPED = 0;		// a bit for each trapped piece that must be bumped

    private static final int BLOCKED = 3;	// cells a bumped piece may not move into until the turn passes

    private long [] board; // 0 for bumped pieces, 1 and 2 for the players and 3 for blocks
    
    /**
     * Bits of each player's first edge: player 1 gets row 0, player 2 gets column 0.
     */
    private long [] start;
    
    /**
     * Bits of the opposite edges: player 1 gets the last row, player 2 the last column.
     */
    private long [] end;
    
    /**
     * lmask clears column 0 and rmask the last column, so sideways shifts cannot wrap into the
     * next row; bmask keeps only the cellCount real cell bits.
     */
    private long lmask, rmask, bmask;

    public Inphexion2() {}

    @SuppressWarnings("unchecked")
	@Override
	public Inphexion2 deepCopy() { return new Inphexion2(this); }

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
    	super.init(resolver, json);
    	// init state
        board = new long[numPlayers + 2];
        start = new long[numPlayers + 2];
        end = new long[numPlayers + 2];

        int ROWS = topology.dimensions()[1];
        int COLS = topology.dimensions()[0];
        
        // Cells are numbered row*COLS + col. On a 5x5 board player 2 gets start cells 0,5,10,15,20
        // and end cells 4,9,14,19,24, while player 1 gets 0-4 and 20-24.
        for (int r = 0; r < ROWS; r++)
        {
        	int scell = r*COLS;
        	int ecell = r*COLS + COLS - 1;
            start[2] |= 1L << scell;
            end[2] |= 1L << ecell;
        }
        
        for (int c = 0; c < COLS; c++)
        {
        	int scell = c;
        	int ecell = topology.cellCount() - 1 -c;
            start[1] |= 1L << scell;
            end[1] |= 1L << ecell;        	
        }
        
        lmask = ~start[2];
        rmask = ~end[2];
        // With 25 cells this is -1L >>> 39, the low 25 bits set.
        bmask = -1L >>> (64 - topology.cellCount());
    }

    public Inphexion2(Inphexion2 target)
	{
		super(target);
		// Complete state
		board = target.board.clone();
		// Don't have to worry about shared immutable variables
		start = target.start;
		end = target.end;
		lmask = target.lmask;
		rmask = target.rmask;
		bmask = target.bmask;
	}
	/**
	 * setAt and clearAt toggle the same hash key, so the hash stays right only if setAt is called
	 * on a clear bit and clearAt on a set bit.
	 */
	private void setAt(int cell, int who)
    {
        board[who] |= (1L << cell);
        hash ^= hashes[who][cell];       
    }

    private void clearAt(int cell, int who)
    {
        board[who] &= ~(1L << cell);
        hash ^= hashes[who][cell];      
    }

    /**
     * Reads only the two player layers; bumped and blocked bits do not affect the result.
     */
    private int getAt(int cell)
    {
        if ((1L & (board[1] >>> cell)) == 1) return 1;
        if ((1L & (board[2] >>> cell)) == 1) return 2;
        return 0;
    }

    private boolean isPiece(int cell, int who)
    {
        if ((1L & (board[who] >>> cell)) == 1) return true;
        return false;
    }

    /**
     * A blocked cell with no piece still counts as empty here.
     */
    private boolean isEmpty(int cell)
    {
        long all = (board[2] | board[1]);
        if ((1L & (all >>> cell)) == 0) return true;
        return false;
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        // Once filled, the action list is returned unchanged until something clears it.
        if (actions.size() > 0) return actions;

        if (histCount == 0)
        {
            for (int cell = 0; cell < topology.cellCount(); cell++)
            {
                actions.add(new Add(cell));
            }
        }
        else if (board[0] != 0) // move a bumped piece to any free, unblocked cell
        {
                // For each bumped piece, one Translate to every cell that has no piece, is not
                // blocked and lies inside bmask. Bumped bits 0b1010 visit from = 1, then 3.
                long bumped = board[BUMPED];
                int from = Long.numberOfTrailingZeros(bumped);
                while (bumped != 0)
                {
                    long empties = ~(board[1] | board[2] | board[3]);
                    empties = bmask & empties;
                    int to = Long.numberOfTrailingZeros(empties);
                    while (empties != 0)
                    {
                        actions.add(new Translate(from, to));
                        empties = empties & ~(1L << to);
                        to = Long.numberOfTrailingZeros(empties);
                    }
                    bumped = bumped & ~(1L << from);
                    from = Long.numberOfTrailingZeros(bumped);
                }
        }
        else // move an enemy piece
        {
            // mover^3 maps player 1 to 2 and 2 to 1, so this walks the opponent's pieces and
            // offers each empty neighbour.
            long opponent = board[mover^3];
            int from = Long.numberOfTrailingZeros(opponent);
            while (opponent != 0)
            {
                for (int to : topology.neighbours()[from])
                if (isEmpty(to))
                {
                    actions.add(new Translate(from, to));
                }
                opponent = opponent & ~(1L << from);
                from = Long.numberOfTrailingZeros(opponent);
            }
        }
        // With nothing legal, a ForcedPass is the only action, and applying it gives the win to
        // the opponent.
        if (actions.isEmpty()) actions.add(new ForcedPass());
        return actions;
    }


    @Override
    public void applyAction(ActionInstance ai)
    {
    	if (ai.isPass())
    	{
    		winner = mover^3;
    		hash ^= chashes[1];
    		return;
    	}
    	int from = ai.fromCell(this);
        int to = ai.toCell(this);
        
        // While bumps are pending, each action relocates one trapped enemy piece and drops its
        // bumped bit; the turn passes only after the last one, so the same mover makes every
        // relocation.
        if (thereAreBumps())
        {
            setAt(to, mover^3);
            clearAt(from, mover^3);
            clearAt(from, BUMPED);
            if (noBumps()) advancePlayer();
            return;
        }

        if (histCount == 0)
        {
            setAt(to, mover);
            advancePlayer();
            return;
        }
        
        setAt(to, mover^3);
        clearAt(from, mover^3);

        setAt(from, mover); // own piece goes into the cell the enemy piece left

        // Only the vacated cell gained a mover piece, so only its neighbours can become trapped. A
        // trapped cell is marked bumped and blocked, so its piece must leave and no other bumped
        // piece may land there this turn.
        for (int cell : topology.neighbours()[from])
        {
            if (isPiece(cell, mover^3) && checkSurrounded(cell, mover))
            {
                setAt(cell, BUMPED);
                setAt(cell, BLOCKED);
            }
        }
        
        checkConnections();
    
        if (noBumps()) advancePlayer();
    }

    private void checkConnections()
    {
    	// Skipped until histCount+1 reaches twice the shorter side; on a 7x7 board the check first
    	// runs when histCount is 13.
    	if (histCount+1 < Math.min(topology.dimensions()[0], topology.dimensions()[1]) * 2)
    	{
    		return;
    	}
    	
    	// Check the player to move first.
    	checkConnections(mover);
    	
    	// Then the other player, if the mover has not connected.
    	if (winner == 0)
    	{
    		checkConnections(mover^3);
    	}
    }
    
    private void checkConnections(int who)
    {
    	long COLS = topology.dimensions()[0];

        long b = board[who];
        
        // The fill starts from the player's pieces on the start edge and each pass adds adjacent
        // pieces of that player, until it stops growing or touches the end edge.
        long accretion = b & start[who];
        long temp = 0L;
        while ( (accretion != temp) && (0L == (accretion & end[who])) )
        {
            b = board[who];
            temp = accretion;
            // The six shifts reach cells i-COLS+1, i-COLS, i-1, i+COLS-1, i+COLS and i+1. An
            // edge-column mask is applied before a shift that would wrap rows, and bmask drops
            // bits pushed past the last cell. With COLS 5, cell 7 reaches 3, 2, 6, 11, 12 and 8.
            accretion |= ((accretion & rmask) >>> (COLS - 1L)) & b;
            accretion |= (accretion >>> COLS) & b;
            accretion |= ((accretion & lmask) >>> 1) & b;
            accretion |= ((accretion & lmask) << (COLS - 1L)) & b;
            accretion &= bmask;
            accretion |= (accretion << COLS) & b;
            accretion &= bmask;
            accretion |= ((accretion & rmask) << 1) & b;
            accretion &= bmask;
        }
        
        // Only reaching the end edge sets the winner; a fill that stops growing leaves winner
        // unchanged.
        if ((accretion & end[who]) != 0L) winner = who;
    }
    
    private final boolean thereAreBumps()
    {
        if (board[BUMPED] != 0) return true;      
        return false;
    }

    private final boolean noBumps()
    {
        if (board[BUMPED] == 0) return true;
        return false;
    }

    @Override
    public void advancePlayer()
    {
    	// The outgoing mover's key is removed and the incoming one added, so the hash records
    	// whose turn it is.
    	hash ^= phashes[mover]; 
    	super.advancePlayer();
    	hash ^= phashes[mover];
        
        // Blocked cells last only for the turn that made them; each is cleared through clearAt so
        // its hash key is removed as well.
        while (board[BLOCKED] != 0) // free the blocked cells for the next turn
        {
            int from = Long.numberOfTrailingZeros(board[BLOCKED]);
            clearAt(from, BLOCKED);
        }
    }

    /**
     * True only if every listed neighbour of test holds a piece of the given player, and callers
     * pass the mover here. A cell with fewer listed neighbours needs fewer pieces.
     */
    private boolean checkSurrounded(int test, int enemy)
    {
        for (int cell : topology.neighbours()[test])
        if (!isPiece(cell, enemy)) return false;
        return true;
    }

    @Override
    public void initHashes()
    {
        // The first count matches board's length, so setAt and clearAt can index hashes with any
        // layer from 0 to 3.
        initHashes(numPlayers+2, topology.cellCount(), numPlayers+2);
    }

    @Override
    public String stateDescription()
    {
        if (isTerminal())
        {
            // A finished game must carry a player number or a negative draw code, which indexes
            // STATE_DESCRIPTIONS.
            if (winner == 0) throw new UnsupportedOperationException("Use negative winner to show draw");
            if (winner < 0) return STATE_DESCRIPTIONS[(-winner)];
            String pname = getPlayerName(winner);
            return pname + " won";
        }
        String pname = getOwnerName();
        // The phase checks follow the same order as generateActions.
        if (histCount == 0)
        {
            return pname + " to add a piece";
        }
        if (board[BUMPED] != 0)
        {
            return pname + " to bump a trapped piece";
        }
        return pname + " to move an enemy piece";
    }

    @Override
    public List<Skin> skins() {
    	List<Skin> skins = super.skins();
    	skins.add(new GoStoneSkin());
    	return skins;
    }
    
    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
    	List<DrawableItem> results = super.drawables(resolver);
    	// Only the player layers are drawn, one stone per owned live cell.
    	for (int cell : topology.liveCells())
    	{
    		int owner = getAt(cell);
    		if (owner > 0)
    		{
    			results.add(new DrawableItem(cell, GoStoneSkin.key(owner)));
    		}
    	}
    	return results;
	}
    
    @Override
    public int[] getOwnedPieceCounts()
    {
    	// Indexed by player number; slot 0 stays 0.
    	int [] count = new int[numPlayers+1];
    	for (int cell : topology.liveCells())
    	{
    		int owner = getAt(cell);
    		if (owner > 0)
    		{
    			count[owner]+= 1;
    		}
    	}
    	return count;
    }

	@Override
	public void nullMove()
	{
        // Without this, the next side would start in the relocation phase with the previous turn's
        // bumps.
        while (board[BUMPED] != 0) // drop any pending bumps
        {
            int from = Long.numberOfTrailingZeros(board[BUMPED]);
            clearAt(from, BUMPED);
        }
        // advancePlayer swaps the side-to-move key itself, which defaultNullMove would swap back.
        advancePlayer();
        // The action cache is reset because generateActions returns any non-empty cached list
        // unchanged.
        histCount++;
        resetActions();
	}
}
