/*
 * Game state and rules for a two-player game where each piece faces one of six directions and acts
 * only along that facing line; a target cannot be taken when its shield faces the attacker. Each
 * cell packs the owner in its low two bits and the facing above them. init fills or empties the
 * board from the config, generateActions builds and caches the legal actions for the current
 * phase, and applyAction updates board, counts, reserves, phase flags and the XOR-maintained
 * Zobrist hash. With moveThenRotate, one turn is split into a move and then a rotation by the same
 * player. A game ends when one side is wiped out, on a forced pass, or on a material count after a
 * capture-free stretch or a run of rotations.
 */
package game.st.secutarii;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.GraphicResolutionGameController;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class Secutarii extends BaseGame implements MinimaxGame 
{
	/**
	 * A capture is refused when the attacker's facing equals the direction opposite the target's
	 * shield direction, so the shield blocks attacks that come straight into it.
	 */
	private static final int[] SHIELD_DIRN = new int[] {5,0,1,2,3,4};	// facing dir to shield dir (dir+5)%6
	/**
	 * Rule variants read from the config in init; they also pick the suffixes that name() appends.
	 */
	private boolean startEmpty, moveThenRotate, moveOverFriends, moveWithoutCapture;

	/**
	 * Number of player turns without a capture after which calcWinner scores the game on material;
	 * clockHash has 100 slots, well above this.
	 */
	private static final int MAX_MOVES_WITHOUT_CAPTURE = 30;
    /**
     * Packed cell contents: 0 means empty, otherwise the owner (1 or 2) is in bits 0-1 and the
     * facing (0-5) from bit 2 up, e.g. player 2 facing 4 is 2|(4<<2) = 18.
     */
    private int[] board;
    /**
     * Pieces on the board per player, with index 0 unused; a capture decrements the loser's entry,
     * and zero ends the game.
     */
    private int[] counts;
    /**
     * Reserve pieces each player still has to place; while the mover has any, only placements are
     * generated.
     */
    private int[] off;
    /**
     * Turns since the last capture; advanced on every change of mover once player 2's reserve is
     * empty.
     */
    private int clock = 0;
    /**
     * Zobrist keys per clock value; copies share this array rather than cloning it, since it is
     * only read.
     */
    private long[] clockHash;
    /**
     * isRotatePhase marks the rotation half of a split turn, and isFreeRotatePhase marks a single
     * turn where any piece of either side may be turned; their hash keys are phashes[0] and
     * hashes[0][1], toggled together with the flags.
     */
    private boolean isRotatePhase, isFreeRotatePhase;
    private boolean p2winsDraws;	// player 2 wins drawn positions; otherwise they are draws
    
	@Override
	public Secutarii deepCopy() {
        return new Secutarii(this);
    }

    public Secutarii() {}

    /**
     * Board, counts and reserves are cloned so a search copy can apply actions without changing
     * this state; the remaining inherited fields come from super(that).
     */
    public Secutarii(final Secutarii that) {
        super(that);
        this.board = that.board.clone();
        this.counts = that.counts.clone();
        this.off = that.off.clone();
        this.isRotatePhase = that.isRotatePhase;
        this.isFreeRotatePhase = that.isFreeRotatePhase;
        this.clock = that.clock;
        this.clockHash = that.clockHash;
        p2winsDraws = that.p2winsDraws;
        startEmpty = that.startEmpty;
        moveThenRotate = that.moveThenRotate;
        moveOverFriends = that.moveOverFriends;
        moveWithoutCapture = that.moveWithoutCapture;
    }

    @Override
    public void init(final Object component, final Object ref) throws FactoryException 
    {
        super.init(component,ref);
        
        // counts and off keep index 0 for the empty owner, so player numbers 1 and 2 index them
        // directly.
        board = new int[topology.cellCount()];
        counts = new int[numPlayers + 1];
        off = new int[numPlayers + 1];
        // A seeded generator, so the same seed reproduces the same shuffled cell order and the
        // same random facings.
        Random r = new Random(seed);
        int[] cells = FastMaths.randomPermutation(r,board.length);
        p2winsDraws = JSONUtilities.findBoolean(ref, "p2winsDraws", true);
        startEmpty = JSONUtilities.findBoolean(ref, "startEmpty", false);
        moveThenRotate = JSONUtilities.findBoolean(ref, "moveThenRotate", false);
        moveOverFriends = JSONUtilities.findBoolean(ref, "moveOverFriends", false);
        moveWithoutCapture = JSONUtilities.findBoolean(ref, "moveWithoutCapture", false);
        
        	
        if (!startEmpty)
        {	// make random setup
            // Pieces alternate 2,1,2,... along a shuffled cell order (p ^= 3 toggles between 2 and
            // 1), so when the number of eligible cells is odd, player 2 gets the extra piece.
            int p = 2;	// start with p2
            for (int cell : cells) 
            {
                // The cell at index cellCount()/2 and every dead cell stay empty.
                if (cell != topology.cellCount()/2 && !topology.deadCells()[cell]) 
                {
                    board[cell] = p|(r.nextInt(6)<<2);
                    counts[p]++;
                    p ^= 3;
                }
            }
        }
        else
        {
        	// Empty start: each player holds half the live cells in reserve, rounded down, e.g. 61
        	// live cells gives 30 each.
        	off = new int[] {0, topology.liveCells().length/2, topology.liveCells().length/2};
        }
        
        this.isRotatePhase = false;
        // A random setup with split turns opens with one free rotation turn for player 2.
        if (!startEmpty && moveThenRotate)
        {
        	this.isFreeRotatePhase = true;
        	mover = 2;
        }
        clock = 0;
    }

    @Override
    public void initHashes() 
    {	// Zobrist hashing
        final Random r = HashGenerator.classRng(getClass());
        // hashes has one row per packed cell value up to 26, which covers the largest value 22;
        // chashes is keyed by consecutivePasses, clockHash by clock, and phashes by mover, with
        // index 0 reused as the rotate-phase marker.
        hashes = HashGenerator.hashArray2D(r, 9 + 6 + 6 + 6, topology.cellCount());
        chashes = HashGenerator.hashArray1D(r, 10);
        clockHash = HashGenerator.hashArray1D(r, 100);
        phashes = HashGenerator.hashArray1D(r, numPlayers + 1);
    }

    @Override
    public List<ActionInstance> generateActions() 
    {
        // A non-empty cached list is returned as it is, so this relies on the list being cleared
        // whenever the state changes, as nullMove does.
        if (!actions.isEmpty()) 
        {
            return actions;
        }
        // Placement comes before everything else: each empty live cell with each direction, e.g.
        // 10 empty cells and 6 directions give 60 AddPiece actions.
        if (off[mover] > 0) 
        {	// place reserve piece on any empty cell
            for (final int cell : topology.liveCells()) 
            {
                if (board[cell] == 0) 
                {
                    for (int d = 0; d < topology.numDirections(); d++) 
                    {
                        actions.add(new AddPiece(cell, d));
                    }
                }
            }
            return actions;
        }
        // Free rotation: any occupied cell, of either player, may be turned to any other facing,
        // or the player may pass.
        if (isFreeRotatePhase)
        {
        	for (final int cell : topology.liveCells())
            {
            	if (board[cell] == 0)
            		continue;
            	final int dirn = board[cell] >> 2;
                for(int d = 0; d < topology.numDirections(); d++) 
                {
                	if (d != dirn)
                		actions.add(new RotatePiece(cell, d));
                }
            }
            actions.add(new VoluntaryPass());
            return actions;
        }
        
        for (final int cell : topology.liveCells())
        {
            // Unpack owner and facing; an empty cell gives owner 0 and never matches mover.
            final int owner = board[cell]&3;
            final int dirn = board[cell] >> 2;
            if (owner == mover && isMovePhase()) 
            {	// search along the lines for targets, caching moves
            	// Only the cells along the piece's current facing can be reached.
            	int[] line = topology.radials()[cell][dirn];
            	
            	// Free-move variant: the scan steps over friendly pieces, offers empty cells and
            	// unshielded enemies, and stops at the first enemy whether or not that enemy can
            	// be taken.
            	if (moveWithoutCapture)
            	{
            		for(int ncell : line) 
                    {
                    	int nowner = board[ncell]&3;
                        if (nowner != mover) 
                        {	// cache any moves onto vacant cells, or captures without shields present.
                        	final int ndirn = board[ncell] >> 2;
                        	if (nowner == 0 || (nowner == (mover^3) && dirn != topology.opp(SHIELD_DIRN[ndirn])))
                        	{
                        		// Without split turns, the new facing is chosen as part of the
                        		// move; with them the facing is kept, and changing it is left to
                        		// the following rotate phase.
                        		if (!moveThenRotate)
                        		{
		                        	for(int d = 0; d < topology.numDirections(); d++)
			                            actions.add(new MovePiece(cell, ncell, d));
                        		}
                        		else
                        		{
                        			actions.add(new MovePiece(cell, ncell, dirn));
                        		}
                        	}
                        	if (nowner == (mover^3))
                        		break;
                        }
                    }
            	}
            	else
            	{
            		// Capture-only variant: empty cells are passed over, a friendly piece ends the
            		// scan unless moveOverFriends is set, and the first enemy ends it after being
            		// offered, if it is unshielded.
            		for(int ncell : line) 
                    {
                    	int nowner = board[ncell]&3;	final int ndirn = board[ncell] >> 2;
                        if (nowner != 0)
                        {
                        	if (nowner == (mover^3) && dirn != topology.opp(SHIELD_DIRN[ndirn]))
                        	{
                        		if (!moveThenRotate)
	                        	{
		                        	for(int d = 0; d < topology.numDirections(); d++) 
			                            actions.add(new MovePiece(cell, ncell, d));
                        		}
                        		else
                        		{
                        			actions.add(new MovePiece(cell, ncell, dirn));
                        		}
                        	}
                        	if (nowner == (mover^3) || !moveOverFriends)
                        		break;
                        }	
                    }
            	}
            }
            
            // Without split turns both phases hold at once, so each piece offers its moves and its
            // other facings in the same list.
            if (owner == mover && isRotatePhase())
            {
            	for(int d = 0; d < topology.numDirections(); d++) 
                {
                	if (d != dirn)
	                    actions.add(new RotatePiece(cell, d));
                }
            	if (moveThenRotate)
            		actions.add(new VoluntaryPass());
            }
        }
        // With no legal action, a ForcedPass is added, which applyAction scores as a loss for the
        // mover.
        if (actions.isEmpty()) 
        {	// only if nothing is available
            actions.add(new ForcedPass());
        }
        return actions;
    }
    
    /**
     * Without moveThenRotate both phase tests are true on every turn; with it, the isRotatePhase
     * flag makes exactly one of them true.
     */
    private final boolean isRotatePhase()
    {
    	return !moveThenRotate || isRotatePhase;
    }
    
    private final boolean isMovePhase()
    {
    	return !moveThenRotate || !isRotatePhase;
    }

    /**
     * Each hashed term is XORed out before it changes and XORed back in afterwards; the chashes
     * term for consecutivePasses is removed first and re-added at the end for the updated count.
     */
    @Override
    public void applyAction(final ActionInstance ai) 
    {
        hash ^= chashes[consecutivePasses];
        // Any action ends a pending rotate or free-rotate phase, and the phase's marker key is
        // removed from the hash here.
        if (isRotatePhase)
        {
        	hash ^= phashes[0];
        	isRotatePhase = false;
        }
        if (isFreeRotatePhase)
        {
        	isFreeRotatePhase = false;
        	hash ^= hashes[0][1];
        }
        
        if ((ai instanceof ForcedPass)) 
        {	// forced pass
            // A forced pass loses: the opponent is recorded as the winner before the turn passes.
            winner = mover ^ 3;
            advancePlayer();
        } 
        else 
        if ((ai instanceof VoluntaryPass)) 
        {
            advancePlayer();
        } 
        else
        if ((ai instanceof AddPiece)) 
        {
            final int to = ai.toCell(this);
            hash ^= hashes[board[to]][to];
            board[to] = mover | (((AddPiece) ai).dirn << 2);
            hash ^= hashes[board[to]][to];
            consecutivePasses = 0;
            this.off[mover]--;
            counts[mover]++;
            // In split-turn mode, once both reserves are empty after this placement, the next turn
            // is a free rotation.
            if (off[1] == 0 && off[2] == 0 && moveThenRotate)
            {
            	this.isFreeRotatePhase = true;
            	hash ^= hashes[0][1];
            }
            advancePlayer();
        } 
        else 
        if (ai instanceof MovePiece) 
        {
            // normal move
            final int from = ai.fromCell(this);
            final int to = ai.toCell(this);
			// A non-empty target is an enemy capture; in free-move mode an empty target counts as
			// no capture, and the clock keeps running.
			if (board[to] != 0) 
			{	// capture
				hash ^= hashes[board[to]][to];
				resetClock();
				counts[mover ^ 3]--;
				// Taking the opponent's last piece on the board wins at once.
				if (counts[mover^3] == 0)
					winner = mover;
			}

            board[to] = mover | (((MovePiece) ai).dirn << 2);
            hash ^= hashes[board[to]][to];
            hash ^= hashes[board[from]][from];
            board[from] = 0;
            consecutivePasses = 0;
			// Split turn: the same player stays on to rotate, so advancePlayer and its clock step
			// wait until the rotation is done.
			if (moveThenRotate)
			{
				isRotatePhase = true;
				hash ^= phashes[0];
			}
			else
            	advancePlayer();
        } 
        else 
        if (ai instanceof RotatePiece) 
        {
            RotatePiece ra = (RotatePiece) ai;
            final int cell = ra.cell();
            hash ^= hashes[board[cell]][cell];
            // Keep the owner bits and replace the facing.
            board[cell] = board[cell] & 3 | (ra.dirn << 2);
            hash ^= hashes[board[cell]][cell];
            // consecutivePasses counts rotations since the last placement or move; because of the
            // post-increment, the fifth rotation in a row (count 4 before it) ends the game on
            // material.
            if (consecutivePasses++ >= 4)
        	{
            	calcWinner();
        	}
        	advancePlayer();
        }
        hash ^= chashes[consecutivePasses];
    }

	/**
	 * Decides on pieces on the board only, ignoring reserves: equal counts go to player 2 if
	 * p2winsDraws is set and to -1 otherwise, e.g. 7 against 5 makes player 1 the winner.
	 */
	private void calcWinner() 
	{
		if (counts[1] == counts[2])
		    winner = (p2winsDraws ? 2 : -1);
		else 
		if (counts[1] > counts[2])
		    winner = 1;
		else winner = 2;
	}

    private void resetClock() 
    {
        hash ^= clockHash[clock];
        clock = 0;
        hash ^= clockHash[clock];
    }

    /**
     * Runs on every change of mover, so clock counts single turns, not rounds; after a capture it
     * is reset to 0 and then reads 1 once the turn passes.
     */
    private void advanceClock() 
    {
        if (off[2] > 0) 
        {	// p2 still has pieces to place; do not advance
            return;
        }
        hash ^= clockHash[clock];
        clock++;
        hash ^= clockHash[clock];
        // Reaching 30 turns without a capture scores the game on material.
        if (clock >= MAX_MOVES_WITHOUT_CAPTURE) 
        {
            calcWinner();
        }
    }

    @Override
    protected void advancePlayer() 
    {
        // The mover key is swapped around the base advance so the hash reflects the new mover;
        // advanceClock's own hash update happens in between.
        hash ^= phashes[mover];
        super.advancePlayer();
        advanceClock();
        hash ^= phashes[mover];
    }

    @Override
    public List<Skin> skins() 
    {
        final List<Skin> skins = super.skins();
        skins.add(new WarriorSkin());
        return skins;
    }

    @Override
    public Controller getController(final int width, final int height) 
    {
        return new GraphicResolutionGameController(this, width, height);
    }

    /**
     * One drawable for each occupied cell, keyed by owner and facing in the same form that
     * WarriorSkin registers its images under.
     */
    @Override
    public List<DrawableItem> drawables(final Object component) 
    {
        final List<DrawableItem> results = super.drawables(component);
        final int numCells = topology.cellCount();
        for (int cell = 0; cell < numCells; cell++) 
        {
            if (board[cell] != 0) 
            {
                final int owner = board[cell]&3;
                final int dirn = board[cell] >> 2;
                final String key = WarriorSkin.key(owner, dirn);
                results.add(new DrawableItem(cell, key));
            }
        }
        return results;
    }

    /**
     * The suffix lists the enabled variants separated by commas, then (dimensions()[1]+1)/2; e.g.
     * startEmpty and p2winsDraws with a second dimension of 9 give "(setup,=->p2,5)".
     */
    @Override
    public String name() 
    {
    	final StringBuilder sb = new StringBuilder();
    	if (startEmpty)
    		sb.append("setup");
    	if (moveThenRotate)
    	{
    		if (sb.length() > 0)
    			sb.append(",");
    		sb.append("split");
    	}
    	if (p2winsDraws)
    	{
    		if (sb.length() > 0)
    			sb.append(",");
    		sb.append("=->p2");
    	}
    	if (moveOverFriends)
    	{
    		if (sb.length() > 0)
    			sb.append(",");
    		sb.append("over");
    	}
    	if (moveWithoutCapture)
    	{
    		if (sb.length() > 0)
    			sb.append(",");
    		sb.append("free");
    	}
    	if (sb.length() > 0)
			sb.append(",");
    	sb.append((topology.dimensions()[1]+1)/2);
        
        return super.name()+" ("+sb.toString()+")";
    }

    /**
     * @return The number of pieces (for each player) that each player has on the board.
     */
    @Override
    public int[] getOwnedPieceCounts() 
    {
        // Counted afresh from the board rather than read from counts.
        final int[] count = new int[numPlayers + 1];
        for (final int cell : topology.liveCells()) 
        {
            if (board[cell] != 0) 
            {
                final int owner = board[cell]&3;
                count[owner]++;
            }
        }
        return count;
    }

    /**
     * The checks run in order: terminal first, then free rotation, then placement, and last the
     * move or rotate half of the turn; w and b show counts[1] and counts[2].
     */
    @Override
    public String stateDescription() 
    {
    	final StringBuilder sb = new StringBuilder();
    	sb.append("\nw=").append(counts[1]).append(" b=").append(counts[2]);
    	sb.append("\nmovesWithoutCapture=").append(this.clock);
        if (isTerminal())
            return super.stateDescription() + sb.toString();
    	if (isFreeRotatePhase)
    	{
    		return getOwnerName()+" to rotate any piece"+sb.toString();
    	}
    	
    	if (off[mover] > 0)
    	{
    		return getOwnerName() + " to place a piece";
    	}
    	
    	if (!moveThenRotate)
    	{
    		return getOwnerName() + " to capture a piece"+sb.toString();
    	}
    	
    	if (isMovePhase())
    	{
    		return getOwnerName() + " to capture a piece"+sb.toString();
    	}
    	if (isRotatePhase())
    	{
    		return getOwnerName() + " to rotate a piece"+sb.toString();
    	}
        return super.stateDescription() + sb.toString();
    }

    /**
     * Switches mover.
     */
    @Override
    public void nullMove() 
    {
        // Calls the base advancePlayer directly, so the clock does not advance and the per-mover
        // keys are not swapped; phashes[0] is toggled instead, and the cached actions are cleared
        // so the next generateActions rebuilds them for the new mover.
        super.advancePlayer();
        hash ^= phashes[0];
        histCount++;
        actions.clear();
        actionHashes = null;
    }

    @Override
    public int[] recommendedMoveOrder(final int searchPlayer, int maxDepth, final int currentDepth, final int numVisits) 
    {
        // Only placement turns are filtered; at that point generateActions has produced nothing
        // but AddPiece actions, so the cast holds.
        final int[] order = super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
        
        // during placement, keep only pieces whose facing and shield neighbours are both on the board
        if (off[mover] <= 0)
        	return order;
        final int[] results = new int[order.length];
        int end = 0;
        for (final int pos : order) 
        {
            final AddPiece ap = (AddPiece) actions.get(pos);
            final int to = ap.toCell(this);
            
            // Keep placements whose cell has a neighbour both in the facing direction and in the
            // shield direction (adjacency >= 0); if none qualifies, the returned order is empty.
            if (topology.adjacencies()[to][ap.dirn] >= 0 && topology.adjacencies()[to][SHIELD_DIRN[ap.dirn]] >= 0)
            {
            	results[end++] = pos;
            }
        }
        return Arrays.copyOf(results, end);
    }

    /**
     * Material dominates at 1000 per piece, on the board or in reserve. Each piece then scans its
     * facing line up to the first enemy: +1 per friend or empty cell, +100 if that enemy is
     * unshielded, or +10 to the enemy's score if its shield blocks; e.g. two empty cells followed
     * by an unshielded enemy add 102.
     */
    @Override
    public int[] calcHeuristics() 
    {
        final int[] score =
            { 0, (counts[1] + off[1]) * 1000, (counts[2] + off[2]) * 1000 };
        for (final int cell : topology.liveCells()) 
        {
            final int who = board[cell]&3;
            if (who != 0) 
            {
				final int dirn = board[cell] >> 2;
				final int[] line = topology.radials()[cell][dirn];
            	int free = 0, friend = 0, block = 0, attack = 0;
            	
		            for(int ncell : line) 
		            {
		            	int nowner = board[ncell]&3;
		            	final int ndirn = board[ncell] >> 2;
		                if (nowner == who)
		                	friend++;
		                else
		                if (nowner == 0)
		                	free++;
		                else
		                if (dirn == topology.opp(SHIELD_DIRN[ndirn]))
			                block++;
		                else
		                	attack++;
		                
		                // Unlike move generation, friendly pieces never stop this scan.
		                if (nowner == (who ^ 3))
		                	break;
		            }
            	score[who] += 100*attack + friend + free;
            	score[who ^ 3] += 10*block;
            }
        }
        return score;
    }

    @Override
    public boolean isStable() { return true; }
    
}
