package game.trad.konane;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Remove;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.GoStoneSkin;

/**
 * Konane: a jumping game played with Go stones
 * on a full board, with multi-jumps
 * @nodoc
 */
public class Konane extends BaseGame {
	// per-player masks of the cells holding that player's stones
	// in the initial checkerboard layout
	private long[] playerMask;

    // maximum number of captures in a single jump sequence
    private static final int MAX_JUMPS = 3;
	
    // board cells are represented as bits in a 64-bit bitboard
	long bits;
    long lmask, rmask, tmask, allmask;
    int lastCell;
    
    public Konane() { }
    
	@Override
	public void init(Object resolver, Object json)
		throws FactoryException {
		
		super.init(resolver, json);
		
        // calculate masks of cells with a neighbour above, left and right,
        // and the checkerboard mask for each player
        allmask = topology.cellCount() == 64 ? -1L : (1L << topology.cellCount())-1L;
        // Every cell starts occupied, so the board begins full and the first two moves only remove
        // stones.
        bits = topology.cellCount() == 64 ? -1L : (1L << topology.cellCount())-1L;
        playerMask = new long[numPlayers+1];
        for (int cell=0; cell<topology.cellCount(); cell++) {
            int [] adj = topology.adjacencies()[cell];
            if (adj[0]>=0)
                tmask |= 1L << cell;
            if (adj[3]>=0)
                lmask |= 1L << cell;
            if (adj[1]>=0)
                rmask |= 1L << cell;
            int [] coords = topology.getCell(cell).gridPos;
            // Cells whose row and column parity agree go to player 1, the rest to player 2, giving
            // the checkerboard.
            playerMask[(coords[0]&1)==(coords[1]&1)?1:2] |= 1L << cell;
        }
        System.out.println("tmask"+Long.toBinaryString(tmask));
        System.out.println("lmask"+Long.toBinaryString(lmask));
        System.out.println("rmask"+Long.toBinaryString(rmask));
        System.out.println("playerMask[1]"+Long.toBinaryString(playerMask[1]));
        System.out.println("playerMask[2]"+Long.toBinaryString(playerMask[2]));
        
        // No removal yet; histCount==1 relies on the first applyAction setting this.
        lastCell = -1;
	}
	
	public Konane(Konane target) {
		super(target);
		
		// copy the bitboard and masks from target
		bits = target.bits;
        lmask = target.lmask;
        rmask = target.rmask;
        tmask = target.tmask;
        allmask = target.allmask;
        lastCell = target.lastCell;
        // The player masks never change after init, so the array is shared rather than copied.
        playerMask = target.playerMask;
	}
	
	@Override
	public List<ActionInstance> generateActions() {
		if (actions.size() > 0) 
			return actions;
		if (histCount==0) { // first player removes one of their stones from a corner or the centre
			int COUNT = topology.cellCount();
	        int COLS = topology.dimensions()[0];
	        // The centre index uses COLS for both coordinates, so the opening assumes a square
	        // board.
	        int CENTRE = topology.calcCellId(COLS/2, COLS/2);
			// The four corners and the four cells around the centre; only those holding the
			// mover's colour become legal removals.
			int [] legal = {0,COLS-1,COUNT-1,COUNT-COLS,
                            CENTRE-1,CENTRE,CENTRE-COLS-1,CENTRE-COLS};
			
			for (int cell : legal) {
				if ((1L<<cell & playerMask[mover]) != 0)
					actions.add(new Remove(-1L, cell));
			}
			return actions;
		}
		else if (histCount==1) { // second player removes a stone adjacent to the first removal
			// Any neighbour of the first removed cell is offered; on a checkerboard those all hold
			// the second player's colour.
			for (int cell : topology.neighbours()[lastCell]) 
				actions.add(new Remove(-1L, cell));
			return actions;
		}
        int COLS = topology.dimensions()[0];
        
        // mask for own pebbles
        long friend = playerMask[mover] & bits;
        long enemy = playerMask[mover^3] & bits;
        long empty = ~bits & allmask;
        
        // initial mask of all enemy pebbles which are adjacent to one of our pebbles
        long l = (enemy & lmask) >>> 1;
        long r = (enemy & rmask) << 1;
        long u = (enemy & tmask) << COLS;
        long d = (enemy) >>> COLS;

        // mask of all captured pebbles leaving an empty space where we can capture to
        long el = (((empty & lmask) >>> 1) & lmask) >>> 1;
        long er = (((empty & rmask) << 1) & rmask) << 1;
        long eu = (((empty & tmask) << COLS) & tmask) << COLS;
        long ed = (empty) >>> COLS * 2;
        
        int [] caps = new int[MAX_JUMPS];
        // A stone can jump only when the adjacent enemy and the empty landing cell lie in the same
        // direction.
        long mobile = (friend & r & er) | (friend & l & el) | (friend & u & eu) | (friend & d & ed);
        while (mobile != 0) {
        	int cell = Long.numberOfTrailingZeros(mobile);
        	long cflag = 1L << cell;
        	mobile &= ~cflag;
        	// Direction codes passed on are the topology's radial indices, matched to the shift
        	// that proved the first hop.
        	if ((cflag & r & er) != 0)
	        	addHops(3,enemy,empty,caps,cell);
        	if ((cflag & l & el) != 0)
	        	addHops(1,enemy,empty,caps,cell);
        	if ((cflag & u & eu) != 0)
	        	addHops(2,enemy,empty,caps,cell);
        	if ((cflag & d & ed) != 0)
	        	addHops(0,enemy,empty,caps,cell);
        }
		return actions;
	}
	
	// adds a jump for each successive enemy/empty pair along the ray in direction dirn
	private void addHops(int dirn,long enemy,long empty,int [] caps,int cell) {
    	int count = 0;
    	// The ray alternates enemy, landing, enemy, landing; each hop that fits adds a separate
    	// move, so stopping after any hop is legal.
    	int [] ray = topology.radials()[cell][dirn];
    	for (int c=0;c+1<ray.length;c+=2) {
    		long enemyFlag = 1L << ray[c];
    		long emptyFlag = 1L << ray[c+1];
    		if((enemyFlag&enemy)==0 || (emptyFlag&empty)==0)
    			break;
    		// A ray allowing more than MAX_JUMPS hops would overflow caps.
    		caps[count++] = ray[c];
    		actions.add(new KJump(cell,ray[c+1],Arrays.copyOf(caps,count)));
    	}
	}
	
	@Override
	public Konane deepCopy() {
		return new Konane(this);
	}
	
	@Override
	public void applyAction(ActionInstance ai) {
		// The first two moves are removals; only the removed cell matters, and it is kept for the
		// second player's choice.
		if (histCount<2) {
			int cell = ai.fromCell(this);
			lastCell = cell;
			hash ^= hashes[mover][cell];
			bits &= ~(1L << cell);
			mover ^= 3;
			hash ^= phashes[0];
			return;
		}
		
		KJump t = (KJump) ai;
		int from= t.getFrom(), to = t.getTo();
		long fromCell = 1L << from, toCell = 1L << to;
		bits &= ~fromCell;
		bits |= toCell;
		hash ^= hashes[mover][from];
		hash ^= hashes[mover][to];
		for (int cap : t.captures) {
			long capCell = 1L << cap;
			bits &= ~capCell;
			hash ^= hashes[mover^3][cap];
		}
		
		mover ^= 3;
		hash ^= phashes[0];
		
		
		// if the new mover has no jumps, the other player wins
		int COLS = topology.dimensions()[0];

        // mask for own pebbles
        long friend = playerMask[mover] & bits;
        long enemy = playerMask[mover^3] & bits;
        long empty = ~bits & allmask;
        
        // initial mask of all enemy pebbles which are adjacent to one of our pebbles
        long l = (enemy & lmask) >>> 1;
        long r = (enemy & rmask) << 1;
        long u = (enemy & tmask) << COLS;
        long d = (enemy) >>> COLS;

        // mask of all captured pebbles leaving an empty space where we can capture to
        long el = (((empty & lmask) >>> 1) & lmask) >>> 1;
        long er = (((empty & rmask) << 1) & rmask) << 1;
        long eu = (((empty & tmask) << COLS) & tmask) << COLS;
        long ed = (empty) >>> COLS * 2;
        
        long mobile = (friend & r & er) | (friend & l & el) | (friend & u & eu) | (friend & d & ed);
        if (mobile == 0)
        	winner = mover^3;
	}
	
	@Override
	public String getPlayerName(int playerId) {
		if (playerId==1)
			return "Black";
		if (playerId==2)
			return "White";
		return super.getPlayerName(playerId);
	}
	
    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        
        skins.add(new GoStoneSkin());
        
        return skins;
    }
    	
	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);
		
		for (int cell : topology.liveCells()) {
            if ((playerMask[1] & 1L << cell & bits) != 0)
                results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName()+"#"+2));
            if ((playerMask[2] & 1L << cell & bits) != 0)
                results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName()+"#"+1));
		}
		
		return results;
	}
	
	@Override
	public int [] getOwnedPieceCounts() {
		int [] count = new int[numPlayers+1];
		
        for (int cell : topology.liveCells()) {
            if ((playerMask[1] & 1L << cell & bits) != 0)
                count[1]++;
            if ((playerMask[2] & 1L << cell & bits) != 0)
                count[2]++;
		}
		return count;
	}
	
	@Override
	public void nullMove() {
		mover ^= 3;
		hash ^= phashes[0];
		++histCount;
        actions.clear();
        actionHashes = null;
	}
}
