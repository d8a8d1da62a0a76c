package game.leduc.hermits;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.DiscSkin;

/**
 * <pre>
Game: Hermits

Players: Two.
Board: square or hexagonal grid.
Move: On your turn, you place one piece on an empty cell.
	Your only restriction on moves is that after you place your piece, the 
	contiguous group of your pieces containing it must have 1, 3, or 5 pieces. 
	The first move of the game may not be made on the centre cell.
	If no placement is possible, you pass.
Capture: There is no capture.
Winning: The game ends when all players have passed in succession. Players 
	compare their total number of groups, then singles, then groups of 3, 
	then groups of 5. If everything is still tied, the player who passed 
	last wins.
</pre>
 *
 */
public final class HermitsGame extends BaseGame {
	// data
	/**
	 * Group-size entries compared in turn to decide the winner:
	 * entry 0 (total group count), then singles, then groups of 3, then groups of 5.
	 */
	private static final int[] SCORE_ORDER = new int[]{0,1,3,5};
	
    /** cached context for convenience */
	private Context2D context;
    
    /** board[0] is for general board BitBoard, board[n] is for player n occupancy */
    private IBitBoard2D[] board;
    
    /** if set then topology is a hex. if not set then topology is a square */
    private boolean isHexBoard;
    
    // methods
    public HermitsGame() {
        // empty
    }
    
    @Override
    public final HermitsGame deepCopy() {
    	return new HermitsGame(this);
    }
    
    /**
     * Copy ctor
     * @param that
     */
    public HermitsGame(final HermitsGame that) {
    	super(that);
    	// copy data elements
        this.context = that.context; // shared reference, not copied
        this.board = new IBitBoard2D[that.board.length];
        for (int k=0; k < this.board.length; k++) {
        	this.board[k] = that.board[k].deepCopy();
        }
        this.isHexBoard = that.isHexBoard;
    }


    @Override
    public final void init(final Object resolver, final Object json) throws FactoryException 
    {
        super.init(resolver, json);
        this.context = new Context2D(this.topology.dimensions());
        // Index 0 starts as every live cell and so holds the empty cells; indices 1 and 2 start
        // empty for the two players.
        this.board = new IBitBoard2D[]{context.createBitBoard2D(), context.createBitBoard2D(), context.createBitBoard2D()};
        for (final int cell : topology.liveCells()) {
        	this.board[0].set(cell);
        }
        isHexBoard = JSONUtilities.findBoolean(json, "isHexBoard", false);
    }
    

    @Override
    public String name() {
        return defaultName();
    }

    /**
     * Every empty cell where the mover's resulting group has 1, 3 or 5 pieces,
     * except the centre cell on the first move; a forced pass if there is none.
     */
    @Override
    public final List<ActionInstance> generateActions() 
    {
        // Actions are cached per position; the list is returned as is once filled.
        if (!actions.isEmpty()) return actions;
        int cell = board[0].nextSetBit(0);
        while (cell >= 0) {
	    	// On the first move (no history) the cell at cellCount()/2 is barred, e.g. 4 on a 3x3
	    	// board; the board is assumed to have an odd cell count so this is the centre.
	    	if ((this.histCount != 0 || cell != this.topology.cellCount() / 2) && checkSize(cell) == true) {
                actions.add(new Add(cell));
	    	}
	    	cell = this.board[0].nextSetBit(1+cell);
        }   
        // With no legal placement the mover must pass, so the list is never empty.
        if (actions.isEmpty()) actions.add(new ForcedPass());
        return actions;
    }
    

    /**
     * Temporarily place the mover's piece on cell and check the size of the group containing it
     * @param cell
     * @return true if the group would have 1, 3 or 5 pieces
     */
    private final boolean checkSize(final int cell)
    {
    	IBitBoard2D island = this.context.createBitBoard2D(cell);
    	// The piece is placed before growing the group so that the group includes it, and is
    	// removed right after, leaving the board as it was.
    	board[mover].set(cell);
    	if (isHexBoard) {
    		BitBoard2DUtils.accreteHex(this.context, island, board[mover]);
    	} else {
    		BitBoard2DUtils.accreteSquareOrtho(this.context, island, board[mover]);
    	}
    	board[mover].clear(cell);
    	int size = island.cardinality();
    	// Sizes 2 and 4 are barred, so a piece joining a group of 2 making 3 is allowed, while one
    	// making 4 is not.
    	if (size == 1 || size == 3 || size == 5) {
    		return true;
    	}
    	return false;
    }


    @Override
    public final void applyAction(final ActionInstance ai) {
    	// The pass-count key is XORed out before the count changes and the new one XORed in
    	// afterwards, so the hash tracks the current count.
    	hash ^= chashes[consecutivePasses];
		if (ai.isPass()) {
			consecutivePasses ++;
			// The game ends once every player has passed in a row.
			if (consecutivePasses >= this.numPlayers) {
				calcWinner();
			}
		} else {
			consecutivePasses = 0;
	        int to = ai.toCell(this);
	        this.hash ^= hashes[this.mover][to];
	        this.board[this.mover].set(to);
	        // A filled cell is taken out of the empty set so it is never offered again.
	        this.board[0].clear(to);
		}
    	hash ^= chashes[consecutivePasses];
    	// Mover key is swapped out and in around advancePlayer so the hash follows whose turn it
    	// is.
    	hash ^= phashes[mover];
        advancePlayer();
    	hash ^= phashes[mover];
    }
    
    
    /**
     * Count hermits to determine winner
     */
    private final void calcWinner()
    {
    	int[][] groupScores = calcScores();
    	// The first entry where the players differ decides: total groups, then singles, then 3s,
    	// then 5s.
    	for (int test : SCORE_ORDER) {
    		if (groupScores[1][test] > groupScores[2][test]) {
    			this.winner = 1;
    			return;
    		} else if (groupScores[2][test] > groupScores[1][test]) {
    			this.winner = 2;
    			return;
    		}
    	}
    	// On a full tie, mover is the player after the last passer once advancePlayer has run, so
    	// it is not the last passer unless the turn order returns to them.
    	this.winner = this.mover;
    	return;
    }


	/**
     * Count each player's groups by size
     * Entry 0 is total count	
     */
    private final int[][] calcScores()
    {
    	// Six columns cover group sizes 1 to 5 plus the total at entry 0; a group of 6 or more
    	// would overflow this array.
    	int[][] gscores = new int[this.numPlayers + 1][6];
    	for (int who=1; who <= numPlayers; who++) {
    		// A copy is consumed so each group is counted once; growth uses the full board so
    		// whole groups are found.
    		IBitBoard2D cells = this.board[who].deepCopy();
    		while (cells.isEmpty() == false) {
		    	int cell = cells.nextSetBit(0);
		    	IBitBoard2D island = this.context.createBitBoard2D(cell);
		    	if (isHexBoard) {
		    		BitBoard2DUtils.accreteHex(this.context, island, this.board[who]);
		    	} else {
		    		BitBoard2DUtils.accreteSquareOrtho(this.context, island, this.board[who]);
		    	}
		    	int size = island.cardinality();
		    	gscores[who][size] ++;
		    	gscores[who][0] ++;
		    	// Removes the counted group from the copy; the loop ends once every piece is in
		    	// some group.
		    	cells.andNot(island);
    		}
    	}
    	return gscores;
    }


	@Override
	public final List<Skin> skins() 
	{
        final List<Skin> skins = super.skins();
        skins.add(new DiscSkin());
        return skins;
	}
	
    @Override
    public final String stateDescription() {
    	int[][] scores = calcScores();
    	StringBuilder sb = new StringBuilder();
    	for (int who=1; who <= numPlayers; who++) {
    		sb.append("\n");
    		sb.append(this.getPlayerName(who)).append(": ");
    		sb.append(scores[who][1]).append("x1,");
    		sb.append(scores[who][3]).append("x3,");
    		sb.append(scores[who][5]).append("x5");
    		sb.append("=").append(scores[who][0]);
    	}
    	return super.stateDescription()+sb.toString();
    }

	@Override
	public final List<DrawableItem> drawables(final Object linearPointFactory) 
	{
        final List<DrawableItem> drawables = super.drawables(linearPointFactory);       
        for (final int cell : this.topology.liveCells())  {
        	for (int who=1; who <= this.numPlayers; who++) {
        		if (this.board[who].get(cell)) {
        			drawables.add(new DrawableItem(cell, DiscSkin.key(who)));
        		}
        	}
        }
        return drawables;
	}	    

	@Override
	public int[] getOwnedPieceCounts() {
		final int[] counts = new int[3];
		counts[1] = this.board[1].cardinality();
		counts[2] = this.board[2].cardinality();
		return counts;
	}
	
	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
		final Random r = HashGenerator.classRng(getClass());
		this.hashes = HashGenerator.hashArray2D(r, playerDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
    	// Pass counts run from 0 up to the number of players, so at least playerDim + 1 keys are
    	// needed.
    	this.chashes = HashGenerator.hashArray1D(r, playerDim+2);
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}

	
}
