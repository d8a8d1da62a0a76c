/*
 * Runs a two-player game on a square grid where pieces sit on the non-corner edge cells and are
 * pushed inward along straight lines. generateActions picks the phase from shared state: kings and
 * then pawns are placed while offKings or off hold pieces, then one swap step is flagged by
 * isSwapMove, then the mover pushes from its own edge cells. applyAction carries out each action
 * and keeps the incremental hash in step with every change to the board, the supplies, the mover
 * and the pass count. When the passes reach the player count, scoreGroups sizes the connected
 * interior groups to pick the winner.
 */
package game.nestor.fuse;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Exchange;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.DraughtsManSkin;

public final class FuseGame extends BaseGame
{
    private static final int[]   SIGN    = { 0, 1, -1 };
    private static final int     PAWN    = 1;
    private static final int     KING    = 2;

    private int       numKings;
    private boolean   normalScoring;
    private boolean   randomSetup;
    private boolean   isSwapMove;

    /**
     * Signed code per cell: magnitude 1 is a pawn and 2 a king, the sign gives the owner (positive
     * for player 1, negative for player 2), and 0 is empty.
     */
    private int[]     board;
    /**
     * off and offKings hold the pawns and kings each player still has to place, indexed by player
     * 1 and 2.
     */
    private int[]     off;
    private int[]     offKings;
    /**
     * directions[i] is the radial index that points inward from edges[i]; the two arrays are
     * parallel.
     */
    private int[]     directions;
    private int[]     edges;
    private boolean[] onBoard;

    /**
     * Keys for supply counts: rows 1 and 2 key the pawn counts, rows 3 and 4 key the king counts,
     * and the column is the count itself.
     */
    private long[][] ohashes;

    /**
     * Indexed by board code plus 2: codes -2 and -1 give player 2, 0 gives no owner, and 1 and 2
     * give player 1.
     */
    private static final int[] OWNER_LOOKUP = new int[] { 2, 2, 0, 1, 1 };

    /**
     * Constructor
     */
    public FuseGame()
    {
    }

    /**
     * @return A deep copy of this game.
     */
    @Override
	public final FuseGame deepCopy()
    {
        return new FuseGame(this);
    }

    /**
     * Copy constructor.
     * @param other
     */
    public FuseGame(final FuseGame other)
    {
        super(other);
        this.numKings       = other.numKings;
        this.normalScoring  = other.normalScoring;
        this.randomSetup    = other.randomSetup;
        this.isSwapMove     = other.isSwapMove;

        // The board and the supplies change during play, so they are cloned; edges, directions,
        // onBoard and ohashes are only assigned in init or initHashes, so they are shared.
        this.board          = other.board.clone();
        this.offKings       = other.offKings.clone();
        this.off            = other.off.clone();
        this.edges          = other.edges;
        this.directions     = other.directions;
        this.onBoard        = other.onBoard;
        this.ohashes        = other.ohashes;
    }

    @Override
	public final void init(final Object resolver, final Object json) throws FactoryException
    {
        super.init(resolver,json);

        this.numKings       = JSONUtilities.findInt(json, "numKings", 0);
        this.normalScoring  = "normal".equals(JSONUtilities.findString(json, "scoring", "normal"));
        this.randomSetup    = "random".equals(JSONUtilities.findString(json, "setup", "random"));
        this.isSwapMove     = false;

        final int COLS = this.topology.dimensions()[0];
        final int ROWS = this.topology.dimensions()[1];

        // Append all the edge positions, each with the direction pointing into the board from its side
	    int edgeCells = 2*(COLS+ROWS-4);
	    // The perimeter without its corners: an 8x8 board has 2*(8+8-4) = 24 edge cells, 12 per
	    // player. The four loops walk the ring in one rotational order, so neighbouring indices
	    // are neighbouring edge cells and the last index wraps round to the first.
	    this.edges = new int[edgeCells];
	    this.directions = new int[edgeCells];
	    int count = 0;
	    for (int x=1; x<ROWS-1; ++x)
	    {
	    	this.directions[count] = 1;
	    	this.edges[count++] = this.topology.calcCellId(0, x);
	    }
	    for (int y=1; y<COLS-1; ++y)
	    {
	    	this.directions[count] = 2;
	    	this.edges[count++] = this.topology.calcCellId(y, ROWS-1);
	    }
	    for (int x=ROWS-2; x>=1; --x)
	    {
	    	this.directions[count] = 3;
	    	this.edges[count++] = this.topology.calcCellId(COLS-1, x);
	    }
	    for (int y=COLS-2; y>=1; --y)
	    {
	    	this.directions[count] = 0;
	    	this.edges[count++] = this.topology.calcCellId(y, 0);
	    }

	    // Only the interior is marked, so the whole outer ring is excluded; an 8x8 board has 36
	    // such cells.
	    this.onBoard = new boolean[this.topology.cellCount()];
	    for (int x=1; x<ROWS-1; ++x)
	    {
		    for (int y=1; y<COLS-1; ++y)
		    {
		    	this.onBoard[this.topology.calcCellId(y, x)] = true;
		    }
	    }

        this.board = new int[this.topology.cellCount()];
        final int piecesPerSide = edgeCells/2;
        // A random setup fills every edge cell and leaves both supplies at zero, so play starts
        // straight in the push phase. Otherwise the board starts empty and each side must place
        // numKings kings and the rest as pawns; for example, 12 per side with numKings 2 gives 10
        // pawns.
        if (this.randomSetup)
        {
        	// Need placement to be interesting - never allow the same player to have 3 consecutive pieces
        	Random r = new Random(this.seed);
        	int[] pieces = new int[this.edges.length];
        	for (int who=1; who<=2; ++who)
        	{
        		for (int i=0; i<piecesPerSide; ++i)
	        		if (i<this.numKings)
	        			pieces[i + (who-1)*piecesPerSide] = KING*SIGN[who];
	        		else
	        			pieces[i + (who-1)*piecesPerSide] = PAWN*SIGN[who];
        	}
        	boolean isLegal = false;
        	int loopCount = 0;
        	// The adjacency check wraps from the last index to the first, because edges forms a
        	// closed ring.
        	while (!isLegal)
        	{
        		loopCount++;
        		isLegal = true;
        		FastMaths.scramble(r, pieces);
        		for (int pos=0; pos<pieces.length; ++pos)
        		{
        			int owner = OWNER_LOOKUP[2+pieces[pos]];
        			int prev = OWNER_LOOKUP[2+pieces[(pos == 0) ? pieces.length-1 : pos-1]];
        			int next = OWNER_LOOKUP[2+pieces[(pos == pieces.length-1) ? 0 : pos+1]];
        			if (owner == prev && owner == next)
        			{
        				isLegal = false;
        				break;
        			}
        		}
        	}
	        for (int i = 0; i < pieces.length; ++i)
	        	setCell(this.edges[i], pieces[i]);

	        this.off = new int[3];
	        this.offKings = new int[3];

	        System.out.println("Successful arrangement after " + loopCount + " iterations");
        }
        else
        {
	        int[] offNum = new int[3];
	        offNum[1] = piecesPerSide-this.numKings;
	        offNum[2] = piecesPerSide-this.numKings;
	        this.off = offNum;

	        int[] offKingsNum = new int[3];
	        offKingsNum[1] = this.numKings;
	        offKingsNum[2] = this.numKings;
	        this.offKings = offKingsNum;
        }

        this.mover = 1;
    }

    /**
     * @param id some Cell
     * @return Owner of Cell.
     */
    private final int cellOwner(final int id)
    {
        return OWNER_LOOKUP[this.board[id]+2];
    }

    /**
     * @param id some Cell
     * @return Type of Cell.
     */
    private final int cellType(final int id)
    {
        // Gives 1 for a pawn, 2 for a king and 0 for empty; scoring uses it as the piece's weight.
        return Math.abs(this.board[id]);
    }

    /**
     * Check whether setup is complete, then generate valid moves
     */
    @Override
	public final List<ActionInstance> generateActions()
    {
		// The list is reused until it is cleared, as nullMove does, so the actions for one state
		// are built only once.
		if (!this.actions.isEmpty())
			return this.actions;

		if (this.isSwapMove)
		{
			// Every ordered pair of edge cells with different codes is offered, so each unordered
			// pair appears twice; a pawn and a king of the same owner also differ.
			for (int cell1: this.edges)
			{
				for (int cell2: this.edges)
					if (this.board[cell1]!=this.board[cell2])
						this.actions.add(new Exchange(cell1, cell2));
			}
		}
	    else if (this.offKings[1]+this.offKings[2] > 0)
	    {
	    	// While any king is off the board, every empty edge cell is offered. The AddPiece type
	    	// only changes the notation; applyAction decides whose piece is placed.
	    	for (int cell: this.edges)
	    	{
				if (this.board[cell] == 0)
				{
					this.actions.add(new AddPiece(cell, KING));
				}
			}
	    }
	    else if (this.off[1]+this.off[2] > 0)
	    {
	    	for (int cell: this.edges)
	    	{
				if (this.board[cell] == 0)
				{
					this.actions.add(new AddPiece(cell, PAWN));
				}
			}
	    }
	    else
	    {
	    	// From each edge cell the mover owns, a push may go 1 up to line.length-1-GAPS cells,
	    	// which keeps the moved chain off the line's last entry. Example: with 6 entries
	    	// before the last and 2 of them occupied, distances 1 to 4 are offered.
	    	for (int i=0; i<this.edges.length; ++i)
	    	{
	    		int cell = this.edges[i];
	    		int d = this.directions[i];
	    		final int[] line = this.topology.radials()[cell][d];
	    		if (this.cellOwner(cell)==this.mover)
	    		{
	    			int GAPS = countOccupied(line);
	    			for (int count=0; count<line.length-1-GAPS; ++count)
	    			{
	    				// The target is line[distance-1], the entry that pushLine drops the
	    				// pushing piece on.
	    				this.actions.add(new Push(cell, line[count], d, count+1));
	        		}
	    		}
	    	}
	    }
		// Any phase that yields no action leaves ForcedPass as the only choice.
		if (this.actions.isEmpty()) // Add pass move
	    {
	    	this.actions.add(new ForcedPass());
	    }
		return this.actions;
    }

    /**
     * @return How many occupied cells are in this line?
     */
    private final int countOccupied(final int[] line)
    {
    	int count = 0;
    	for (int i=0; i<line.length-1; ++i)
    		if (this.board[line[i]]!=0)
    			count++;
    	return count;
    }

    /**
     * Place a piece in Cell 'id' for Player 'who'.
     */
    private final void setCell(final int id, final int who, final int type)
    {
    	setCell(id, SIGN[who]*type);
    }
    
    private final void setCell(final int id, final int val)
    {
    	// XOR toggles the key for this code at this cell, so an occupied cell must go through
    	// removeCell first or the old code's key stays in the hash.
    	hash ^= hashes[val+2][id];
        this.board[id] = val;
    }

    /**
     * @param id some cellId
     * Remove Piece from Cell 'id' and return its previous value.
     */
    private final int removeCell(final int id)
    {
    	final int rval = this.board[id];
    	hash ^= hashes[rval+2][id];
        this.board[id] = 0;
        return rval;
    }

    @Override
	public final void applyAction(final ActionInstance ai)
    {
	    // The pass-count key is XORed out here and back in at the end, so the hash follows
	    // whatever value consecutivePasses ends with.
	    hash ^= chashes[this.consecutivePasses];

		switch (ai.idx())
	    {
        case AddPiece.IDX:
		{
            this.consecutivePasses = 0;
            final int to = ai.toCell(this);
            // The supplies, not the action, choose the piece: player 1 kings, then player 2 kings,
            // then player 1 pawns, then player 2 pawns. The mover stays the same through
            // placement, so on 8x8 with 2 kings player 1 makes all 24 placements; the turn passes
            // and the swap step opens only once player 2's pawn supply is empty.
            if (this.offKings[1] > 0)
            {
                addPiece(to, 1, KING);
            }
            else if (this.offKings[2]>0)
            {
            	addPiece(to, 2, KING);
            }
            else if (this.off[1]>0)
            {
                addPiece(to, 1, PAWN);
            }
            else
            {
            	addPiece(to, 2, PAWN);
            }
            if (this.off[2]==0)
            {
    	        advancePlayer();
    	        this.isSwapMove = true;
            }
    		break;
		}
		case ForcedPass.IDX: // Pass
		{
			if (++this.consecutivePasses >= this.numPlayers)
			{
				// A tie sets winner to -1.
				final int[] scores = scoreGroups();
				if (scores[1] > scores[2])
					this.winner = 1;
				else if (scores[2] > scores[1])
					this.winner = 2;
				else
					this.winner = -1;
			}
	        advancePlayer();
			break;
		}
        case Push.IDX:
		{
			this.consecutivePasses = 0;
			final int from = ai.fromCell(this);
			final int dirn = ((Push)ai).direction;
			final int dist = ((Push)ai).distance;
			pushLine(from, dirn, dist);
	        advancePlayer();
			break;
		}
        case Exchange.IDX:
		{
			this.consecutivePasses = 0;
			final int from = ai.fromCell(this);
		    final int to = ai.toCell(this);
		    // Both cells are cleared through removeCell before being refilled, so the hash drops
		    // the old codes before it adds the new ones.
		    final int v1 = removeCell(from);
		    final int v2 = removeCell(to);
		    setCell(from, v2);
		    setCell(to, v1);
		    this.isSwapMove = false;
		    advancePlayer();
		    break;
		}
		default:
		    break;
	    }
	    hash ^= chashes[this.consecutivePasses];
    }
    
    private void addPiece(int cell, int who, int type)
    {
        if (type==KING)
        {
	        // Swaps the count key, for example player 2 going from 3 kings to 2 toggles
	        // ohashes[4][3] and then ohashes[4][2].
	        hash ^= this.ohashes[who+2][this.offKings[who]];
	        --this.offKings[who];
	        hash ^= this.ohashes[who+2][this.offKings[who]];
        }
        else
        {
	        hash ^= this.ohashes[who][this.off[who]];
	        --this.off[who];
	        hash ^= this.ohashes[who][this.off[who]];
        }
        setCell(cell, who, type);
	}

	/**
     * Advance to the next player.
     */
    @Override
    public void advancePlayer()
    {
    	hash ^= phashes[this.mover];
        this.mover ^= 3;
    	hash ^= phashes[this.mover];
    }

	/**
	 * Calculate size of all groups on the board - scoring is either the largest group
	 * or the product of all group sizes, depending on game settings
	 * @return int[] indexed by player id containing group size scores
	 */
	private int[] scoreGroups()
	{
		// Flood-fills each same-owner group over interior cells only, reading stack as a queue
		// through pos. A group's size sums cellType, so a king weighs 2 and a pawn 1. Example:
		// player 1 groups of sizes 3 and 2 score 3 under normal scoring and 6 under product
		// scoring; a player with no group scores 0 or 1.
		boolean[] visited = new boolean[this.topology.cellCount()];
		int[] result = new int[this.numPlayers+1];
		int[] groupScore = new int[this.numPlayers+1];
		for (int i=1; i<=2; ++i)
		{
			groupScore[i] = 1;
		}

		int[] stack = new int[this.topology.cellCount()];
		for (final int cell: this.topology.liveCells())
		{
			int who = cellOwner(cell);
			if (!visited[cell] && who!=0 && this.onBoard[cell])
			{
				int top = 0;
				stack[top++] = cell;
				visited[cell] = true;
				int size = cellType(cell);
				for (int pos=0; pos < top; ++pos)
				{
					for (int n: this.topology.neighbours()[stack[pos]])
					{
						if (!visited[n] && who == cellOwner(n) && this.onBoard[n])
						{
							stack[top++] = n;
							visited[n] = true;
							size += cellType(n);
						}
					}
				}
				result[who] = Math.max(size, result[who]);
				groupScore[who] *= size;
			}
		}
		return (this.normalScoring) ? result : groupScore;
	}

	/**
	 * Push pieces along a line until one lands on an empty Cell
	 */
	private void pushLine(int from, int dirn, int dist)
	{
		final int[] line = this.topology.radials()[from][dirn];
		// shift is a queue: each occupied cell met is lifted onto its tail, and once dist cells
		// have been read its head is dropped on the current cell. The loop ends when the queue
		// empties at an empty cell. Example: with c1 and c3 occupied among line cells c0 to c5 and
		// dist 2, the pushed piece lands on c1, c1's piece moves to c2, and c3 stays where it is.
		final int[] shift = new int[line.length-1];
		int r = 0; // Read position
		int top = 0, bottom = 0; // Head/tail of queue

		shift[top++] = removeCell(from);

		while (bottom < top)
		{
			final int to = line[r++];
			if (this.board[to]!=0)
			{
				shift[top++] = removeCell(to);
			}
			// Only deliver piece if we've passed beyond 'dist' cells
	        if (r >= dist)
	        {
			    setCell(to,shift[bottom++]);
	        }
		}
	}

	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
        skins.add(new DraughtsManSkin());
        return skins;
	}

    /**
     * @return String message to display
     */
	@Override
	public final String stateDescription()
	{
		// generateActions fills the action cache as a side effect; the checks below follow the
		// same phase order it uses.
		int[] scores = scoreGroups();
		StringBuilder sb = new StringBuilder();
		sb.append("\nScores: ");
		sb.append(getPlayerName(1) + "=" + scores[1]);
		sb.append(", ");
		sb.append(getPlayerName(2) + "=" + scores[2]);

	    if (isTerminal())
	    	return super.stateDescription() + sb.toString();
	    else if (generateActions().get(0).isPass())
	    	return getPlayerName(this.mover) + " must pass."+ sb.toString();
	    else if (this.isSwapMove)
	    	return getPlayerName(this.mover) + " to swap two pieces." + sb.toString();
	    else if (this.offKings[1] > 0)
	    	return getPlayerName(this.mover) + " to add a " + getPlayerName(1) + " King." + sb.toString();
        else if (this.offKings[2]>0)
        	return getPlayerName(this.mover) + " to add a " + getPlayerName(2) + " King." + sb.toString();
	    else if (this.off[1]>0)
	    	return getPlayerName(this.mover) + " to add a " + getPlayerName(1) + " piece." + sb.toString();
        else if (this.off[2]>0)
        	return getPlayerName(this.mover) + " to add a " + getPlayerName(2) + " piece." + sb.toString();
	    else
	    	return super.stateDescription() + sb.toString();
	}

	/**
     * @return A list of drawable items (for visualisation).
     */
    @Override
    public final List<DrawableItem> drawables(final Object resolver)
    {
        final List<DrawableItem> drawables = super.drawables(resolver);
        for (int cell : this.topology.liveCells())
        {
            if (this.board[cell]!=0)
                drawables.add(new DrawableItem(cell, DraughtsManSkin.key(cellOwner(cell), KING == cellType(cell))));
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        int[] result = new int[this.numPlayers + 1];
        // Counts the pieces on every live cell, edges included; pieces still in the supplies are
        // not counted.
        for (int cell: this.topology.liveCells())
        {
            if (this.board[cell] !=0)
            	result[cellOwner(cell)]++;
        }
        return result;
    }

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        final Random r = HashGenerator.classRng(getClass());
        // The five rows match board codes -2 to 2 shifted by 2; ohashes has COLS+ROWS columns,
        // more than the largest supply count of COLS+ROWS-4.
        this.hashes = HashGenerator.hashArray2D(r,5,boardDim);
        this.ohashes = HashGenerator.hashArray2D(r,5,this.topology.dimensions()[0]+this.topology.dimensions()[1]);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        this.chashes = HashGenerator.hashArray1D(r, playerDim+2);
    }
        
    @Override
	public void nullMove()
	{
        // Passes the turn without touching the board, drops any pending swap step, and empties the
        // action cache so that generateActions rebuilds it.
        advancePlayer();
        this.isSwapMove = false;
        this.histCount++;
        this.actions.clear();
        this.actionHashes = null;
	}
}
