package game.st.slg;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.SelfSortingDomain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

/**
 * Slither-like game in which players place barriers on cell edges.
 * A cell is claimed once its number of walls equals its tile value.
 * 
 * Players may either place barriers or pass. Each board entry holds the tile
 * value, the wall presence bits and the wall owner bits of a cell.
 *
 */
public class SlitherLikeGame2 extends BaseGame implements SelfSortingDomain
{
	/**
	 * Bits 0-2 hold the tile value, bits 3-6 mark a wall per direction and bits 7-10 mark a wall
	 * placed by player 2 per direction.
	 */
	private int[] board;				// per cell: tile value, walls and wall owners
	/**
	 * Zero means unclaimed, 1 or 2 the claiming player, and -1 a cell filled on a tie that scored
	 * for no one.
	 */
	private int[] owners;				// per cell, occupancy
	private double[] cumScores;			// current cumulative scores
	private int lastCell,lastDirn;		// last barrier added
	private int tileCount;				// remaining tiles
	private TieResolution tieResolution;

	/**
	 * Number of set bits in each 4-bit value; it turns the wall mask into a wall count.
	 */
	private static final int[] BITCOUNT = {0,1,1,2,1,2,2,3,1,2,2,3,2,3,3,4};
	
	private enum TieResolution
	{
		ACTIVE,NONE,OPPONENT;
	}

	private boolean swapEnabled;
	
	
	private	long[] hhashes,whashes;			// move history hashes, per-player hashes
	private long[][] shashes,ohashes;		// score & owner hashes		
	

	public SlitherLikeGame2()	{}

	public SlitherLikeGame2(SlitherLikeGame2 that)
	{
		super(that);
		board 			= that.board.clone();
		owners 			= that.owners.clone();
		cumScores		= that.cumScores.clone();
		lastCell		= that.lastCell;
		lastDirn		= that.lastDirn;
		tileCount		= that.tileCount;
		tieResolution	= that.tieResolution;
		swapEnabled		= that.swapEnabled;
		// The hash tables are shared between copies rather than cloned, so they must not be
		// changed after initHashes.
		hhashes			= that.hhashes;
		whashes			= that.whashes;
		shashes			= that.shashes;
		ohashes			= that.ohashes;
	}

	
	@Override
	public SlitherLikeGame2 deepCopy()
	{
		return new SlitherLikeGame2(this);
	}
	
	
	/**
	 * Initialises a new game from a given configuration description.
	 * 
	 * @param resolver
	 * @param json
	 * @throws FactoryException
	 */
	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		
		this.board 			= new int[topology.cellCount()];
		this.owners 		= new int[topology.cellCount()];
		this.cumScores		= new double[numPlayers+1];
		this.lastCell		= -1;
		this.lastDirn		= -1;
		this.tileCount		= 0;
		
		String range = JSONUtilities.findString(json,"range","0-3");
		
		// Seeding from the game seed makes the same configuration always produce the same tile
		// layout.
		Random r = new Random(seed);
		
		for (int c : topology.liveCells())
		{
			switch(range)
			{
			case "0-4":
		        this.board[c] = r.nextInt(5);
				break;
			case "1-3":
		        this.board[c] = r.nextInt(3)+1;
				break;
			case "1-4":
		        this.board[c] = r.nextInt(4)+1;
				break;
			case "1,3":
		        this.board[c] = 2*r.nextInt(2)+1;
				break;
			case "0-3":
		        this.board[c] = r.nextInt(4);
				break;
			}
	        
	        // Each initial tile value is folded into the hash, so later XORs on a changed board
	        // entry stay consistent with it.
	        this.hash ^= hashes[this.board[c]][c];
	        this.tileCount++;							
		}

		String balance = JSONUtilities.findString(json,"balance","Swap");
		switch (balance)
		{
		case "0.5 Komi":
			// Komi is added to player 2's starting score only; the swap option is used when no
			// komi is chosen.
			cumScores[2] = 0.5;
			break;
		case "1.5 Komi":
			cumScores[2] = 1.5;
			break;
		case "2.0 Komi":
			cumScores[2] = 2.0;
			break;
		case "2.5 Komi":
			cumScores[2] = 2.5;
			break;
		case "Swap":
			swapEnabled = true;
		}
		
		String res = JSONUtilities.findString(json,"tieResolution","Opponent");
		switch (res)
		{
		case "Active Player":
			this.tieResolution = TieResolution.ACTIVE;
			break;
		case "No Score":
			this.tieResolution = TieResolution.NONE;
			break;
		case "Opponent":
			this.tieResolution = TieResolution.OPPONENT;
		}
	}
	
	
	@Override
	public String name()
	{
		final String range = JSONUtilities.findString(this.config(),"range","0-3");
		final String balance = JSONUtilities.findString(this.config(),"balance","Swap");
		final String res = JSONUtilities.findString(this.config(),"tieResolution","Opponent");
		final String size = ""+topology.dimensions()[0] + "x" + topology.dimensions()[1]; 
		
		return super.name() + "(" + size + "," + range + "," + balance + "," + res + ")";
	}
	
	
	@Override
	public String getInitialStateDescription()
	{
		return "";
	}
	
	@Override
	public List<ActionInstance> generateActions()
	{
		if (this.actions.size() > 0)
			return this.actions;
		
		for (int c : topology.liveCells())
		{
			if (canPlaceWall(c, 0))
				actions.add(new AddBarrier(c, 0));
			
			if (canPlaceWall(c, 1))
				actions.add(new AddBarrier(c, 1));
			
			// Directions 0 and 1 are listed for every cell; directions 2 and 3 only on the board
			// edge, where no neighbour lists the same edge through 0 or 1. This keeps each edge
			// listed once.
			if (topology.adjacencies()[c][2] < 0 && canPlaceWall(c, 2))
				actions.add(new AddBarrier(c, 2));
			
			if (topology.adjacencies()[c][3] < 0 && canPlaceWall(c, 3))
				actions.add(new AddBarrier(c, 3));
		}
		
		// Swapping is offered only as the reply to the very first move.
		if (swapEnabled && histCount == 1)
			actions.add(new SwapSides(-1));
		
		// Passing is not allowed on the first move of the game.
		if (histCount > 1) // Player can opt to voluntarily pass.
			actions.add(new VoluntaryPass());
		
        return actions;
	}

	
	/**
	 * Returns true if the specified cell is a valid target to place a wall 
	 * in the specified direction
	 * 
	 * @param c
	 * @param dirn
	 * @return true if valid.
	 */
	private final boolean canPlaceWall(int c, int dirn)
	{
		// Bit 3+dirn marks an existing wall; a wall is allowed only if one of the two cells it
		// bounds can still be claimed.
		return (
				((this.board[c] & (1 << (dirn + 3))) == 0) &&			// this dirn is unused...
				(active(c) || active(topology.adjacencies()[c][dirn]))	// either cell is active
		);
	}
	
	
	/**
	 * Returns true if the cell is an active one, available to place barriers upon.
	 * 
	 * @param c
	 * @return
	 */
	private boolean active(final int c)
	{
		// A negative index means no neighbour on that side. Zero-value tiles are never active,
		// because no wall count can be needed to claim them.
		return c >= 0 && this.owners[c] == 0 && value(this.board[c]) > 0; 
	}
	
	
	/**
	 * Convenience method, returns the value of the tile located in a cell,
	 * encoded in the lower 3 bits of the cell contents.
	 * 
	 * @param contents A 32-bit integer in which the lower 3 bits encode the tile
	 * value, the next 4 bits mark walls per direction and the 4 bits above those
	 * mark which player owns each wall.
	 * @return The value of the piece on the cell.
	 */
	private static final int value(int contents)
	{
		return contents & 0x7;
	}

	
	/**
	 * Returns total number walls per cell
	 * 
	 * @param contents
	 * @return number of walls
	 */
	private static final int wallCount(int contents)
	{
		// Shifting by 3 drops the value bits and the mask keeps only the four wall bits, e.g.
		// value 2 with walls in directions 0 and 2 gives 0b0101 and a count of 2.
		return BITCOUNT[(contents>>>3) & 0xf];
	}
	
	
	@Override
	public void applyAction(ActionInstance ai)
	{
		if (ai.isPass())
		{
			this.hash ^= this.chashes[this.consecutivePasses];
			this.consecutivePasses++;
	        this.hash ^= this.chashes[this.consecutivePasses];
			
			// Two passes in a row end the game.
			if (this.consecutivePasses > 1)
				calcWinner();
			advancePlayer();
		}
		else if (ai.isSwapSides())
		{
			/* update state */
			this.hash ^= this.chashes[this.consecutivePasses];
			this.consecutivePasses = 0;
	        this.hash ^= this.chashes[this.consecutivePasses];
	        
			// switch side colours on barrier cell
	        int wall = ((this.mover - 1) << (7+lastDirn)) | (1 << (3 + lastDirn));
	        int value = value(this.board[this.lastCell]);
	        this.hash ^= this.hashes[this.board[this.lastCell]][this.lastCell];
	        this.board[this.lastCell] = (value | wall);
	        this.hash ^= this.hashes[this.board[this.lastCell]][this.lastCell];
	        // the same wall as the neighbour records it, and a tile the first wall claimed
	        int next = topology.adjacencies()[this.lastCell][this.lastDirn];
	        if (next >= 0)
	        	setWall(next, topology.opp(this.lastDirn), this.mover);
	        for (int c : new int[] {this.lastCell, next})
	        	if (c >= 0 && this.owners[c] == (this.mover^3))
	        	{
	        		this.hash ^= this.ohashes[this.mover^3][c] ^ this.ohashes[this.mover][c];
	        		this.owners[c] = this.mover;
	        	}
	        
	        // swap roles
	        this.hash ^= this.shashes[1][(int)this.cumScores[1]];
	        this.hash ^= this.shashes[2][(int)this.cumScores[2]];
	        // mover^3 maps player 1 to 2 and 2 to 1. The opponent's score, including any komi,
	        // moves to the swapping player.
	        this.cumScores[this.mover] += this.cumScores[this.mover^3];
	        this.cumScores[this.mover^3] = 0;
	        this.hash ^= this.shashes[1][(int)this.cumScores[1]];
	        this.hash ^= this.shashes[2][(int)this.cumScores[2]];
	        
	        advancePlayer();
		}
		else
		{
			this.lastCell = ((AddBarrier)ai).cell();
			// The last wall is stored so that a later swap can recolour it.
			this.lastDirn = ((AddBarrier)ai).barrierD;
	        
			/* update state */
			this.hash ^= this.chashes[this.consecutivePasses];
			this.consecutivePasses = 0;
	        this.hash ^= this.chashes[this.consecutivePasses];
	        // update board
	        addWallToCell(this.lastCell, this.lastDirn);
			
	        // The same edge is also recorded on the neighbouring cell, from the opposite
	        // direction, so both cells count the wall.
	        int next = topology.adjacencies()[this.lastCell][this.lastDirn];
	        if (next >= 0)
	        	addWallToCell(next,topology.opp(this.lastDirn));
	        
	        // Once no unclaimed tiles remain the game ends at once, without passes.
	        if (this.tileCount <= 0)
	        	calcWinner();
	        advancePlayer();
		}
	}

	/**
	 * Determines current winner based on current cumulative scores
	 */
    private void calcWinner()
    {
    	if (this.cumScores[1] > this.cumScores[2])
    		this.winner = 1;
    	else if (this.cumScores[1] < this.cumScores[2])
    		this.winner = 2;
    	else this.winner = -1; // draw
    }   
	

	/**
	 * Adds the mover's wall to a cell. Once the cell's wall count equals its
	 * value, the player owning the majority of its walls claims it and scores
	 * its value; ties are resolved by the configured tie resolution.
	 * 
	 * @param cell
	 * @param dirn
	 */
	private void addWallToCell(int cell, int dirn)
	{
		setWall(cell, dirn, this.mover);
		
		int value = value(board[cell]);
		int wallCount = wallCount(board[cell]);
		// A cell is claimed once, at the moment its wall count reaches its value. Further walls on
		// an owned cell change nothing here.
		if (wallCount == value && this.owners[cell] == 0)
		{
			// update cell owner if filled and not already owned
			int p2Count = BITCOUNT[(board[cell]>>>7)];
			
			/* resolve a tie thusly */
			int who = this.mover;
			int p1Count = wallCount-p2Count;
			if (p1Count > p2Count)
				who = 1;
			else if(p2Count > p1Count)
				who = 2;
			else
			{
				switch(this.tieResolution)
				{
				case ACTIVE:
					who = this.mover;
					break;
				case OPPONENT:
					who = this.mover^3;
					break;
				case NONE:
					who = -1;
					break;
				}
			}
			
			// A filled cell counts as used even when a tie gives no score.
			this.tileCount--;
			if (who > 0)
			{
				updateScore(who, value);
				this.owners[cell] = who;
				this.hash ^= this.ohashes[who][cell];
			}
			else
			{
				this.owners[cell] = -1;
				// Cells with no owner use player slot 0 of the owner hashes.
				this.hash ^= this.ohashes[0][cell];
			}
		}
	}

	
	/**
	 * Adds a value to a player's score and updates the hash accordingly.
	 * 
	 * @param who
	 * @param value
	 */
	private void updateScore(int who, int value)
	{
		// A score is used as an index, so it is truncated to an int and must stay below 1000.
		this.hash ^= this.shashes[who][(int)this.cumScores[who]];
		this.cumScores[who] += value;
        this.hash ^= this.shashes[who][(int)this.cumScores[who]];
	}
	
	/**
	 * Sets a wall on a target cell/dirn, and updates hash accordingly
	 * 
	 * @param cell
	 * @param dirn
	 * @param who
	 */
	private void setWall(int cell, int dirn, int who)
	{
        // Sets the presence bit and, for player 2, the owner bit of this direction.
        int wall = ((who - 1) << (7+dirn)) | (1 << (3 + dirn));
		this.hash ^= this.hashes[this.board[cell]][cell];
		this.board[cell] |= wall;
        this.hash ^= this.hashes[this.board[cell]][cell];
	}
	
	
	@Override
	public void advancePlayer()
	{
        // XORing the old mover out and the new mover in keeps the side to move in the hash.
        this.hash ^= phashes[mover];
		super.advancePlayer();
        this.hash ^= phashes[mover];
        // hhashes has 1000 entries, so histCount must stay below that.
        this.hash ^= hhashes[histCount];		
	}
	
	
	@Override
	public String stateDescription() 
	{
		StringBuilder sb = new StringBuilder(super.stateDescription());
		sb.append("\n").append(getPlayerName(1)).append(": ").append(this.cumScores[1]);
		sb.append("\n").append(getPlayerName(2)).append(": ").append(this.cumScores[2]);
		return sb.toString();
	}

	
	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new CounterSkin());
		skins.add(new BarrierSkin());
		return skins;
	}
	
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> result = super.drawables(resolver);
		
		for (int c : topology.liveCells())
		{
			int value = value(this.board[c]);
			result.add(new DrawableItem(c, CounterSkin.key(value,this.owners[c])));
		}

		for (int c : topology.liveCells())
		{
			if (isWall(c,0))
				result.add(new DrawableItem(SLGBoard.internalToDisplay(this.topology,c,0), BarrierSkin.key(wallOwner(c, 0), 0)));
			
			if (isWall(c,1))
				result.add(new DrawableItem(SLGBoard.internalToDisplay(this.topology,c,1), BarrierSkin.key(wallOwner(c, 1), 1)));
			
			if (topology.adjacencies()[c][2] < 0 && isWall(c, 2))
				result.add(new DrawableItem(SLGBoard.internalToDisplay(this.topology,c,2), BarrierSkin.key(wallOwner(c,2), 2)));
			
			if (topology.adjacencies()[c][3] < 0 && isWall(c, 3))
				result.add(new DrawableItem(SLGBoard.internalToDisplay(this.topology,c,3), BarrierSkin.key(wallOwner(c,3), 3)));
		}

		return result;
	}


	/**
	 * @param c wall's cell
	 * @param dirn wall's direction
	 * @return the owner of the wall
	 */
	private int wallOwner(int c, int dirn)
	{
		// Owner bit 0 gives player 1 and owner bit 1 gives player 2.
		return 1 + ((this.board[c]>>>(dirn+7)) & 1);
	}


	/**
	 * Checks whether a wall has been placed on a cell + dirn pairing
	 * 
	 * @param c
	 * @param dirn
	 * @return true if a wall exists
	 */
	private boolean isWall(int c, int dirn)
	{
		if ((this.board[c] & (1 << (dirn + 3))) != 0)
			return true;
		else
			return false;
	}


	@Override
	public int[] getOwnedPieceCounts()
	{
		int[] count = new int[this.numPlayers+1];
		for (int c : topology.liveCells())
		{
			if (isWall(c, 0))
				count[wallOwner(c, 0)]++;
			if (isWall(c, 1))
				count[wallOwner(c, 1)]++;
			if (topology.adjacencies()[c][2] < 0 && isWall(c, 2))
				count[wallOwner(c, 2)]++;
			if (topology.adjacencies()[c][3] < 0 && isWall(c, 3))
				count[wallOwner(c, 3)]++;
		}
		return count;
	}


	@Override
	public void initHashes()
	{
		// 2048 covers every 11-bit board entry a cell can hold.
		initHashes(2048,this.topology.cellCount(),numPlayers+1);
	}


	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim)
	{
        Random r = HashGenerator.classRng(this.getClass());
        this.hashes 		= HashGenerator.hashArray2D(r,pieceDim,boardDim);
        this.ohashes 		= HashGenerator.hashArray2D(r,playerDim,boardDim);
        this.shashes 		= HashGenerator.hashArray2D(r,playerDim,1000);		// max # of scores, needs thought
        this.phashes		= HashGenerator.hashArray1D(r,playerDim); 			// current player hashes
        this.chashes		= HashGenerator.hashArray1D(r,playerDim+2); 		// consecutive passes hashes
        this.hhashes		= HashGenerator.hashArray1D(r,1000);				// max # of moves, needs thought
        this.whashes		= HashGenerator.hashArray1D(r,playerDim);			// per-player hashes
	}


	@Override
	public void nullMove()
	{
		advancePlayer();
		this.histCount++;
		this.resetActions();
	}


	@Override
	public int compare(int first, int second)
	{
		SlitherLikeGame2 g1 = this.deepCopy();
		SlitherLikeGame2 g2 = this.deepCopy();
		
		g1.applyNthAction(first);
		g2.applyNthAction(second);
		
		// Both outcomes are scored from the current mover's view. The move that leads to the
		// higher score sorts first.
		double aScore = g1.cumScores[this.mover];
		double bScore = g2.cumScores[this.mover];

		// Returns -1, 0 or 1. Score differences below 1, such as 0.5, still give a sign.
		return (int) Math.signum(bScore-aScore);
	}
}
