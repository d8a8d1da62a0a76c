/*
 * Plays a two-player capture game on cells that each hold either a tile facing one of eight
 * directions or a flag left behind by a capture. ALLEIGANCE gives which player owns each side of a
 * tile for a given facing, STRENGTH gives that side's strength, and OPP maps a direction to its
 * opposite. generateActions lists every capture the mover may make, and applyAction moves the
 * tile, plants a flag at the vacated cell and adds the captured side's strength to the mover's
 * score. Two passes in a row end the game. drawables and getOwnedPieceCounts decode the same board
 * values that applyAction writes.
 */
package game.st.merx;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;
import game.GraphicResolutionGameController;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class MerxGame extends BaseGame
{
	// ===============================================
	private static final int [][] ALLEIGANCE =
	{
		{ 1, 1, 1, 2, 2, 2, 2, 1 },  //0
		{ 1, 1, 2, 2, 2, 2, 1, 1 },  //1
		{ 1, 2, 2, 2, 2, 1, 1, 1 },  //2
		{ 2, 2, 2, 2, 1, 1, 1, 1 },  //3
		{ 2, 2, 2, 1, 1, 1, 1, 2 },  //4
		{ 2, 2, 1, 1, 1, 1, 2, 2 },  //5
		{ 2, 1, 1, 1, 1, 2, 2, 2 },  //6
		{ 1, 1, 1, 1, 2, 2, 2, 2 },  //7
	};
	
	// ===============================================
	private static final int [][] STRENGTH =
	{
		{ 2, 3, 4, 1, 2, 3, 4, 1 }, //0
		{ 3, 4, 1, 2, 3, 4, 1, 2 }, //1
		{ 4, 1, 2, 3, 4, 1, 2, 3 }, //2
		{ 1, 2, 3, 4, 1, 2, 3, 4 }, //3
		{ 2, 3, 4, 1, 2, 3, 4, 1 }, //4
		{ 3, 4, 1, 2, 3, 4, 1, 2 }, //5
		{ 4, 1, 2, 3, 4, 1, 2, 3 }, //6
		{ 1, 2, 3, 4, 1, 2, 3, 4 }, //7
	};
	
	// ===============================================
	private static final int [] OPP = 
	{
		4,		// 0 -> 4
		5,		// 1 -> 5
		6,		// 2 -> 6
		7,		// 3 -> 7
		0,		// 4 -> 0
		1,		// 5 -> 1
		2,		// 6 -> 2
		3,		// 7 -> 3
	};
	
	// ===============================================
    protected int[] board;
    /**
     * Score per player, indexed by player number from 1; the code shown never adds to slot 0.
     */
    protected int[] ownedCount;
    /**
     * Counts passes in a row; any real move resets it to zero.
     */
    protected int passCount;
    
    // ===============================================
    public MerxGame() {	
    }

    // ===============================================
    @Override
	public void init(Object resolver,Object config) throws FactoryException
    {
    	super.init(resolver,config); 	    	

        int p = topology.cellCount();
        board = new int[p];
        
        // Seeding from seed makes the same layout for the same seed. Every cell starts as a tile
        // with a random facing from 0 to 7, none as a flag.
        Random r = new Random(seed);
        for(int i=0; i<board.length; i++)
        	board[i] = r.nextInt(8);
        
        ownedCount = new int[numPlayers+1];
        passCount = 0;
    }

    // ===============================================
    public MerxGame(MerxGame rhs)
    {
        super(rhs);
        
        // The arrays are copied so that moves on the copy leave this board and these scores
        // unchanged.
        board = Arrays.copyOf(rhs.board, rhs.board.length);
        ownedCount = Arrays.copyOf(rhs.ownedCount, rhs.ownedCount.length);
        passCount = rhs.passCount;
    }
    
	// =============================================================
	@Override
	public String stateDescription()
	{
		if(winner!=0) return super.stateDescription();		
		// mover^3 turns 1 into 2 and 2 into 1, so the second number is the opponent's score.
		return getOwnerName()+" to move ("+ownedCount[mover]+" vs "+ownedCount[mover^3]+")";
	}

    // ===============================================
    @Override
    public List<ActionInstance> generateActions()
    {
    	// Returns the list already built for this position; nullMove empties it so it is rebuilt.
    	if(actions.size()>0) return actions;

    	for (int cell = 0; cell < board.length; cell++) 
        {
           int mineVal = board[cell];
            if (mineVal < 0) continue; // A space
            for (int d = 0; d < 8; d++) 
            {
                // Check ownership
                if (ALLEIGANCE[mineVal][d] != mover) continue;
                // Get neighbor
                int ncell = topology.adjacencies()[cell][d];
                if (ncell < 0) continue; // Off the board
                int neighbourVal = board[ncell];
                if (neighbourVal < 0) continue; // Space
                // Ensure the neighbor is non-allied
                if (ALLEIGANCE[neighbourVal][OPP[d]] == mover) continue;
                // Worked case, mover 1: a tile facing 0 looks in direction 0 at a neighbour also
                // facing 0. ALLEIGANCE[0][0] is 1, and the neighbour's facing side OPP[0]=4 has
                // ALLEIGANCE[0][4]=2, so the neighbour is not allied. STRENGTH[0][0]=2 and
                // STRENGTH[0][4]=2 tie, which still allows the capture, giving eight moves worth 2
                // each.
                int strength = STRENGTH[mineVal][d];
                int nStrength = STRENGTH[neighbourVal][OPP[d]];
                // Non overpowerable
                if (strength < nStrength) continue;
                // Propose move for each direction
                for (int endD = 0; endD < 8; endD++) 
                {
                	// Hash of the source tile leaving, the captured tile leaving, the tile arriving
                	// at ncell with facing endD and the flag left at cell. Every endD gives its own move.
                	long relhash = hashes[mineVal][cell] ^ hashes[neighbourVal][ncell] ^ hashes[endD][ncell]
                			^ hashes[8 + 4*(mover-1) + (nStrength-1)][cell] ^ phashes[0];
                	// Profit is the defending side's strength, from 1 to 4. It becomes both the
                	// score gained and the number of flags FlagSkin draws at the vacated cell.
                	ActionInstance ai = new MerxAction(relhash,cell,ncell,nStrength,endD);
                	actions.add(ai);
                }
             }
        }
        // When no capture exists the mover has to pass, which is what lets two passes end the
        // game.
        if(actions.size()==0) actions.add(new ForcedPass(phashes[0]));
        return actions;
    }

    // ===============================================
    @Override 
    public void applyAction(ActionInstance ai)
    {
 	    if(ai.isPass())
 	    {
 	    	passCount++;
 	    	// Two passes in a row mean neither side can capture. The higher score wins, and equal
 	    	// scores set winner to -1.
 	    	if(passCount>1)
 	    	{
 	    		// end of game
 	    		if(ownedCount[1]>ownedCount[2]) winner=1;
 	    		else if(ownedCount[2]>ownedCount[1]) winner=2;
 	    		else winner=-1;
 	    	}
 	    }
	    else
	    {
	    	MerxAction ma = (MerxAction)ai;
	    	passCount = 0;
	        // The capturing tile overwrites the captured one at the destination, taking its chosen
	        // facing.
	        board[ma.getTo()] = ma.direction;
	        // Leaves a flag packed as the negative of owner times 8 plus profit. For player 2 with
	        // profit 3 this is -(16|3) = -19. Profit never exceeds 4, so it fits in the low three
	        // bits.
	        board[ma.getFrom()] = -((mover << 3) | ma.profit);
	        ownedCount[mover] += ma.profit;
	    }
 	    advancePlayer();   
   }

    // ===============================================
	@Override
	public MerxGame deepCopy()
	{	return new MerxGame(this);	
	}	

	// =============================================================
	@Override
    public List<Skin> skins()
    {
    	List<Skin> skins = super.skins();
    	skins.add(new MerxSkin());
    	skins.add(new FlagSkin());
    	return skins;
    }

	// =============================================================
	@Override
	public Controller getController(int wid,int hgt)
	{	return new GraphicResolutionGameController(this,wid,hgt);
	}
	
	// =============================================================
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		for (int cell = 0; cell < board.length; cell++) 
		{
			// Non-negative values are tile facings. Negative ones are flags, unpacked by reversing
			// applyAction: -19 gives val 19, size 3 and owner 2.
			if(board[cell]>=0)
				results.add(new DrawableItem(cell,MerxSkin.key(board[cell])));
			else
			{
				int val = -board[cell];
				int size = val&7;
				int owner = val >> 3;
				results.add(new DrawableItem(cell,FlagSkin.key(owner,size)));
			}
		}
		return results;
	}
	
	// ==============================================================
	@Override
	public int[] getOwnedPieceCounts()
	{
		
		int count[] = new int[numPlayers+1];
		for (int cell = 0; cell < board.length; cell++) 
		{
			// Slot 0 counts the tiles still on the board, and each other slot counts the flags
			// that player has left.
			if(board[cell]>=0) count[0]++;
			else
			{
				int val = -board[cell];
				int owner = val >> 3;
				count[owner]++;
			}
		}
		return count;
	}
	
    // ===============================================
    @Override
    public void initHashes()
    {
    	// The first dimension covers the tile facings 0..7 and one entry per flag owner and size.
    	initHashes(8+4*numPlayers,topology.cellCount(),1+numPlayers);
    } 
    
	// ===============================================
	@Override
	public void nullMove()
	{
		// Passes the turn without a move. It toggles the same phashes[0] term that every generated
		// move carries, counts one more history step and drops the cached actions so that
		// generateActions rebuilds them for the new mover.
		advancePlayer();
		hash ^= phashes[0];
		histCount++;
	    actions.clear();
	    actionHashes = null;
	}
}
