package game.silverman.permute;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.SwapSides;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.awt.Color;
import java.util.List;
import java.util.Random;

/**
 * Players take turns rotating 2x2 blocks of coloured counters and then bandaging a cell to make it
 * a fixed wildcard; the winner is decided by group sizes.
 */
public final class PermuteGame extends BaseGame
{
    /**
     * Indexed by player number, giving the colour layers that player owns; index 0 is unused.
     */
    private static final int[][] PLAYER_LAYERS_2P = new int[][] {
        null,
        new int[]{1},
        new int[]{2}
        };
    
    private static final int[][] PLAYER_LAYERS_3P = new int[][] {
        null,
        new int[]{1},
        new int[]{2},
        new int[]{3}
        };
    
    private static final int[][] PLAYER_LAYERS_4P = new int[][] {
        null,
        new int[]{1},
        new int[]{2},
        new int[]{3},
        new int[]{4}
        };

    /**
     * In the two-player four-colour game, player 1 owns layers 1 and 2 and player 2 owns layers 3
     * and 4.
     */
    private static final int[][] PLAYER_LAYERS_2P4C = new int[][] {
        null,
        new int[]{1,2},
        new int[]{3,4}
        };
    
    /**
     * Rows of the hashes table after the colour layers: 5 keys the last rotated top-left cell and
     * 6 keys the rotation direction (0 clockwise, 1 widdershins).
     */
    private static final int TOP_LEFT_HASH = 5;
    private static final int CLOCKWISE_HASH = 6;
    /**
     * Largest group size counted; scores arrays have MAX_SCORE+1 entries indexed by size.
     */
    private static final int MAX_SCORE = 200;
    
	private Context2D context;
	
	private IBitBoard2D[] board;                // 0=Wildcard, then one layer per colour.
	
	/**
	 * Top-left cell of the block rotated last turn, or -1 when no rotation is pending.
	 */
	private int topLeft;
	private boolean clockwise;
	private boolean fourColours, extendedMoves, fewestGroups, swapped, rotateTwice;
	
	private int[][] playerLayers;
	private Color[] COLOURS;
	private String[] NAMES; 
	
	public PermuteGame()
		{
		}
	
	// On cloning a game, copy over all relevant information.
	public final PermuteGame deepCopy()
		{
		return new PermuteGame(this);
		}
	
	public PermuteGame(final PermuteGame that)
		{
		super(that);
		
		// Shared rather than copied, as it is never modified.
		this.context = that.context;  // Read-only.
		this.board = new IBitBoard2D[that.board.length];
		for (int i=0;i<board.length;++i)
			board[i] = that.board[i].deepCopy();
		
		this.topLeft = that.topLeft;
		this.clockwise = that.clockwise;
		this.fourColours = that.fourColours;
		this.extendedMoves = that.extendedMoves;
		this.fewestGroups = that.fewestGroups;
		this.swapped = that.swapped;
		this.rotateTwice = that.rotateTwice;
		// These arrays are shared between copies and are not modified after init.
		this.playerLayers = that.playerLayers;
      this.COLOURS = that.COLOURS;
      this.NAMES = that.NAMES;
		}

	@Override
	public final void init(final Object resolver,final Object json)
		throws FactoryException
		{
		super.init(resolver,json);

		fourColours = JSONUtilities.findBoolean(json,"fourColours",false);
      extendedMoves = JSONUtilities.findBoolean(json,"extendedMoves",false);
      fewestGroups = JSONUtilities.findBoolean(json,"fewestGroups",false);
      rotateTwice = JSONUtilities.findBoolean(json,"rotateTwice",false);

		// Any unsupported player count falls back to the two-player layout.
		switch(numPlayers)
			{
			default:
			case 2:
				playerLayers = fourColours ? PLAYER_LAYERS_2P4C : PLAYER_LAYERS_2P;
				break;
			case 3:
				playerLayers = PLAYER_LAYERS_3P;
				break;
			case 4:
				playerLayers = PLAYER_LAYERS_4P;
				break;
			}
		
		// Create the BitBoards.
		this.context = new Context2D(topology.dimensions());
		// Two layers with two players and two colours, otherwise four; board has one extra slot
		// for the wildcard layer 0.
		final int numLayers = (numPlayers == 2 && !fourColours) ? 2 : 4;
		board = new IBitBoard2D[numLayers+1];
		for (int layer=0; layer<=numLayers; ++layer)
		    board[layer] = context.createBitBoard2D();
		
		final int COLS = topology.dimensions()[0]; 
		final int ROWS = topology.dimensions()[1]; 
		
		// Lay out the starting pattern of colours from the parity of each cell's row and column.
		final boolean altSetup = JSONUtilities.findBoolean(json,"altSetup",false);
		for (int row=0; row<ROWS; ++row)
			for (int col=0; col<COLS; ++col)
				{
				final int cell = (row*COLS)+col;
				int layer = -1;
				
				if (altSetup)
					{  // Option
					if (numLayers == 2)
						{
						// Each colour covers two adjacent columns per row, alternating by row,
						// e.g. row 0 columns 0-1 get layer 2 and columns 2-3 get layer 1.
						layer = ((col&2)>>1) == (row&1) ? 2 : 1;
						}
					else if ((col&1) == 0)
						layer = ((row&1) == 0) ? 3 : 1;
					else
						layer = ((row&1) == 0) ? 2 : 4;
					}
				else
					{  // Default
					if (numLayers == 2)
						{
						// A checkerboard: cells where row and column parity match are layer 2.
						layer = ((row&1) == (col&1)) ? 2 : 1;
						}
					else if ((col&1) == 0)
						layer = ((row&1) == 0) ? 3 : 1;
					else
						layer = ((row&1) == 0) ? 4 : 2;
					}
				
				board[layer].set(cell);
				// The starting hash covers every starting piece.
				hash ^= hashes[layer][cell];
				}
		
		// Runs after the default pattern so the game settings can override it.
		processMglStartSection(json);
		
		// No block has been rotated yet.
		topLeft = -1;
		
		// Index 0 is the wildcard colour; indices 1 to 4 are the piece colours, which can be set
		// in the settings.
		COLOURS = new Color[]{
		            Colours.SILVER.getColour(),
              new Color(JSONUtilities.findInt(json,"pieceColour1",0xf18819)),
              new Color(JSONUtilities.findInt(json,"pieceColour2",0xf9eb21)),
              new Color(JSONUtilities.findInt(json,"pieceColour3",0x36a9e1)),
              new Color(JSONUtilities.findInt(json,"pieceColour4",0x67b42e)),
              };
    // Each player's name joins their two colour names, e.g. "Orange/Yellow"; slots 3 and 4 are
    // empty.
    if (fourColours && numPlayers == 2)
      {
      NAMES = new String[]{
        null,
        JSONUtilities.findString(json,"pieceName1","Orange")+"/"+JSONUtilities.findString(json,"pieceName2","Yellow"),
        JSONUtilities.findString(json,"pieceName3","Blue")+"/"+JSONUtilities.findString(json,"pieceName4","Green"),
        "",
        ""
        };
      }
    else
      {
      NAMES = new String[]{
        null,
        JSONUtilities.findString(json,"pieceName1","Orange"),
        JSONUtilities.findString(json,"pieceName2","Yellow"),
        JSONUtilities.findString(json,"pieceName3","Blue"),
        JSONUtilities.findString(json,"pieceName4","Green"),
        };
      }
		}
	
	/**
	 * With extendedMoves the turn sequence is fixed by histCount, shifted by one once the sides
	 * are swapped, e.g. histCount 1, 4, 7 are bandage turns. Otherwise a bandage follows any
	 * rotation.
	 */
	private final boolean isBandageTurn()
	    {
	    if (extendedMoves)
          {
          if (swapped)
              return (histCount-2)%3 == 0;
          else
              return (histCount-1)%3 == 0; // Bandage then two Clockwise/Widdershins moves.
          }
	    else
	        return topLeft != -1;
	    }
	
	// Clears any existing colour from each cell before assigning it to the owner.
	@Override
	public void setPiecesForOwner(final int who,final String...posns)
		{
		for (String cellName : posns)
            {
            final int cell = topology.descriptionToCell(cellName).cellId;
            // Clearing first keeps each cell on exactly one colour layer.
            clear(cell);
            // Here who is treated as a layer index directly.
            board[who].set(cell);
            hash ^= hashes[who][cell];
            }
		}
	
	@Override
	public String name()
	    {
	    final StringBuilder sb = new StringBuilder();
	    // Adds the active options to the name, separated by commas, e.g. "4 cols,min groups".
	    if (fourColours) 
	        sb.append(sb.length() > 0 ? "," : "").append("4 cols");
	    if (extendedMoves) 
            sb.append(sb.length() > 0 ? "," : "").append("1[1](2[1])*");
	    if (fewestGroups)
            sb.append(sb.length() > 0 ? "," : "").append("min groups");
	    if (sb.length() > 0)
	        return super.defaultName()+" ("+sb.toString()+")";
	    else
	        return super.defaultName();
	    }
	
	@Override
	public final List<ActionInstance> generateActions()
		{
		// The action list is built once per position and then reused.
		if (!actions.isEmpty())
			return actions;

		final IBitBoard2D friendlies = friendlies();
		
		if (isBandageTurn())
			{
            // A bandage may only go on the mover's own pieces that are not already wildcards,
            // within the block just rotated.
            final IBitBoard2D mobiles = friendlies.deepCopy();
			mobiles.andNot(board[0]);
			
			// Requires topLeft to be a valid cell; without extendedMoves this is guaranteed
			// because a bandage turn only comes after a rotation.
			if (mobiles.get(topLeft))
				actions.add(new Bandage(topLeft));
			
			// Adjacency directions 3, 5 and 4 give the other three cells of the 2x2 block measured
			// from the top-left cell.
			final int topRight = topology.adjacencies()[topLeft][3];			
			if (mobiles.get(topRight))
				actions.add(new Bandage(topRight));
			
            final int botLeft = topology.adjacencies()[topLeft][5];            
            if (mobiles.get(botLeft))
                actions.add(new Bandage(botLeft));
            
            final int botRight = topology.adjacencies()[topLeft][4];            
            if (mobiles.get(botRight))
                actions.add(new Bandage(botRight));
            
            return actions;
			}
		
		// Create a mask of the non-wildcard cells.
		final IBitBoard2D mobile = board[0].deepCopy();
		// Inverting the wildcard layer leaves the cells that may still move.
		mobile.flip(context);
		
		// Consider Widdershins.
		//
		// Find 2x2 blocks containing no wildcards by shifting E/SW/E.
		final IBitBoard2D temp = mobile.deepCopy();
		temp.shiftEast(context);
		temp.and(mobile);
		temp.shiftSouthWest(context);
		temp.and(mobile);
		temp.shiftEast(context);
		temp.and(mobile);
		
		// Find 2x2 blocks containing at least one friendly piece.
		final IBitBoard2D anyFriend = friendlies.deepCopy();
		anyFriend.shiftEast(context);
		anyFriend.or(friendlies);
		anyFriend.shiftSouthWest(context);
		anyFriend.or(friendlies);
		anyFriend.shiftEast(context);
		anyFriend.or(friendlies);
		
		// Keep only blocks with a friendly piece.
		temp.and(anyFriend);
		
		for (final int layer : playerLayers[mover])
			{
			// Find 2x2 blocks made up entirely of this friendly colour.
			final IBitBoard2D allSame = board[layer].deepCopy();
			allSame.shiftEast(context);
			allSame.and(board[layer]);
			allSame.shiftSouthWest(context);
			allSame.and(board[layer]);
			allSame.shiftEast(context);
			allSame.and(board[layer]);

            // Rotating such a block changes nothing, so exclude it.
            temp.andNot(allSame);
			}
		
		for (int cell = temp.nextSetBit(0); cell >= 0; cell = temp.nextSetBit(cell+1))
		    {
            // Skip the block just rotated, unless repeating the same direction is allowed.
            if (topology.adjacencies()[cell][0] != topLeft || !clockwise && rotateTwice)
                {
                // Adjacency direction 0 gives the diagonal cell passed as the move's destination.
                actions.add(new Widdershins(cell,topology.adjacencies()[cell][0]));
                }
             }
		
        // Consider Clockwise.
        //
        // Find 2x2 blocks containing no wildcards by shifting W/NE/W.
        final IBitBoard2D temp1 = mobile.deepCopy();
        temp1.shiftWest(context);
        temp1.and(mobile);
        temp1.shiftNorthEast(context);
        temp1.and(mobile);
        temp1.shiftWest(context);
        temp1.and(mobile);
        
        // Find 2x2 blocks containing at least one friendly piece.
        final IBitBoard2D anyFriend1 = friendlies.deepCopy();
        anyFriend1.shiftWest(context);
        anyFriend1.or(friendlies);
        anyFriend1.shiftNorthEast(context);
        anyFriend1.or(friendlies);
        anyFriend1.shiftWest(context);
        anyFriend1.or(friendlies);
        
        // Keep only blocks with a friendly piece.
        temp1.and(anyFriend1);
        
        for (final int layer : playerLayers[mover])
            {
            // Find 2x2 blocks made up entirely of this friendly colour.
            final IBitBoard2D allSame = board[layer].deepCopy();
            allSame.shiftWest(context);
            allSame.and(board[layer]);
            allSame.shiftNorthEast(context);
            allSame.and(board[layer]);
            allSame.shiftWest(context);
            allSame.and(board[layer]);
            
            // Rotating such a block changes nothing, so exclude it.
            temp1.andNot(allSame);
            }
        
        for (int cell = temp1.nextSetBit(0); cell >= 0; cell = temp1.nextSetBit(cell+1))
            {
            // Skip the block just rotated, unless repeating the same direction is allowed.
            if (cell != topLeft || clockwise && rotateTwice)
                {
                actions.add(new Clockwise(cell,topology.adjacencies()[cell][4]));                
                }
            }
        
        // The second player gets a single chance to swap sides.
        if (histCount == 2)
            actions.add(new SwapSides(-1));

        // When no move is legal the player must pass, so the list is never empty.
        if (actions.isEmpty()) actions.add(new ForcedPass());
	    
		return actions;
		}
	
	// In the two-player four-colour game each player owns two colour layers.
	private IBitBoard2D friendlies()
	    {
	    if (numPlayers == 2 && fourColours)
	        {
	        // Player 1 gets layers 2 and 1, and player 2 gets layers 4 and 3.
	        final IBitBoard2D mobiles = board[(mover<<1)].deepCopy();
	        mobiles.or(board[(mover<<1)-1]);
	        return mobiles;
	        }
	    else
            return board[mover].deepCopy();
	    }
	
	@Override
	public final void applyAction(final ActionInstance ai)
		{
		final int from = ai.fromCell(this);
		final int to = ai.toCell(this);
		
		// A bandage undoes the topLeft and direction hash keys added by the rotation, so the
		// position hash no longer carries them.
		if (ai instanceof Bandage)
			{
			hash ^= hashes[TOP_LEFT_HASH][topLeft];
			topLeft = -1;
			hash ^= hashes[CLOCKWISE_HASH][clockwise ? 0 : 1];
			
			hash ^= hashes[0][from];
			board[0].set(from);
			
			advancePlayer();
			return;
			}
		
		if (ai instanceof Clockwise)
			{
		    // Cycles the four block cells so each piece moves one place clockwise.
		    rotate(from,topology.adjacencies()[from][3],to,topology.adjacencies()[to][7]);
		    
			// Record the rotated block for the following bandage turn.
		    topLeft = from;
			// The turn does not pass here; the same player must bandage next.
			hash ^= hashes[TOP_LEFT_HASH][topLeft];
			
		    clockwise = true;
		    hash ^= hashes[CLOCKWISE_HASH][0];
			return;
			}
		
		if (ai instanceof Widdershins)
            {
            // Widdershins records the destination cell as topLeft, so the bandage cells are
            // measured from it.
            rotate(from,topology.adjacencies()[from][1],to,topology.adjacencies()[to][5]);
            
            topLeft = to;
            hash ^= hashes[TOP_LEFT_HASH][topLeft];
            
            clockwise = false;
            hash ^= hashes[CLOCKWISE_HASH][1];
            return;
            }
		
		if (ai instanceof SwapSides)
		    {
		    // Exchanges the colour layers of the two players rather than renaming the players.
		    for (int i=0; i<playerLayers[1].length; ++i)
		        {
		        final IBitBoard2D tempM = board[playerLayers[1][i]];
		        board[playerLayers[1][i]] = board[playerLayers[2][i]];
		        board[playerLayers[2][i]] = tempM;
		        }
		    swapped = true;
		    hash ^= phashes[0];
	        advancePlayer();
	        return;
		    }
		
		// Check for a winner.
		calcWinner();
		}
	
	@Override
	protected void advancePlayer()
	    {
	    // The mover key is removed before the change and the new mover's key added after, so the
	    // hash always tracks whose turn it is.
	    hash ^= phashes[mover];
	    super.advancePlayer();
	    hash ^= phashes[mover];
	    }
	
	private void rotate(final int cellA, final int cellB, final int cellC, final int cellD)
	    {
	    // Every cell must hold a piece; clear throws otherwise. All four cells are read before any
	    // are written, so no piece is overwritten.
	    final int layerA = clear(cellA);
	    final int layerB = clear(cellB);
	    final int layerC = clear(cellC);
	    final int layerD = clear(cellD);
	    
	    set(cellB,layerA);
	    set(cellC,layerB);
	    set(cellD,layerC);
	    set(cellA,layerD);
        }
	
	private final void set(final int cell, final int layer)
	    {
        board[layer].set(cell);
        hash ^= hashes[layer][cell];
	    }
	
	/**
	 * Returns the colour layer that held the cell. The wildcard layer 0 is left set, so a bandage
	 * stays with the cell.
	 */
	private final int clear(final int cell)
        {
        for (int layer=1; layer<board.length; ++layer)
            {
            if (board[layer].get(cell))
                {
                board[layer].clear(cell);
                hash ^= hashes[layer][cell];
                return layer;
                }
            }
        
        // This cell was not occupied, which should not happen.
        throw new UnsupportedOperationException("Error clearing cell "+topology.cellToDescription(cell)); 
        }

	/**
	 * Compares group counts by size from largest to smallest. Optionally, players with more than
	 * the fewest groups are disqualified first. Ties that remain unbroken set the winner to -1.
	 */
	private final void calcWinner()
		{
		final int[][] groupScores = calcScores();
		
		final boolean[] disqualified = new boolean[numPlayers+1]; // No player disqualified initially.
        int count = numPlayers;   // Count of undisqualified players.
        
        // Minimum number of groups rule.
        if (fewestGroups)
            {
            final int[] sums = new int[numPlayers+1];
            for (int i=MAX_SCORE; i>0; --i)  // Add up number of groups for each player.
                {
                for (int who=1; who<=numPlayers; ++who)
                    sums[who] += groupScores[who][i];
                }
            
            int bestP = -1;  // Player with fewest groups.
            int lowV = Integer.MAX_VALUE;   // Fewest groups for winner.
            for (int who=1;who<=numPlayers; ++who)
                if (sums[who] < lowV)
                    lowV = sums[who];
            
            // Disqualify any player with more than the least groups.
            for (int who=1; who<=numPlayers; ++who)
                {
                // The last player tied on the fewest groups is recorded as the candidate.
                if (sums[who] == lowV)
                    bestP = who;
                else
                    {
                    --count;
                    disqualified[who] = true;
                    }
                }
            
            if (count == 1)
                {
                winner = bestP;
                return;
                }
            }
        
        // From the largest group size down, disqualify any player with fewer groups of that size than
        // the leader, until only one player remains.
		for (int i=MAX_SCORE; winner == 0 && i>0; --i)
		    {
            int bestP = -1;  // Player with most groups of size.
            int max = 0;     // Most groups of size.
		    // Find maximum groups of this size.
		    for (int who=1; who<=numPlayers; ++who)
		        if (!disqualified[who] && groupScores[who][i] > max)
		            max = groupScores[who][i];
		    
		    // No remaining player has a group of this size.
		    if (max == 0)
		        continue;
		    
		    // Disqualify any player with fewer than the most groups.
		    for (int who=1; who<=numPlayers; ++who)
		        {
		        if (!disqualified[who])
		            {
		            if (groupScores[who][i] == max)
		                bestP = who;
		            else
		                {
		                --count;
		                disqualified[who] = true;
		                }
		            }
		        }

		    if (count == 1)
		        winner = bestP;
		    }
		
		// No single winner.
		if (winner == 0)
            winner = -1;
		}
	
	/**
	 * Returns counts indexed by owner and then by group size; the first index runs to
	 * board.length, which covers every player.
	 */
	private final int[][] calcScores()
		{
		// Count of groups of each size, per layer.
        final int[][] gscores = new int[board.length][MAX_SCORE+1];
        
        for (int layer=1; layer<board.length; ++layer)
			{
			// Loop until no counters are left to allocate to a group.
            final IBitBoard2D cells = board[layer].deepCopy();
			while (!cells.isEmpty())
				{
				// Take any remaining cell.
				final int cell = cells.nextSetBit(0);
				// Generate a corresponding starting group.
				final IBitBoard2D island = context.createBitBoard2D(cell);
				// Then use the BitBoard2DUtils method to grow the group.
				BitBoard2DUtils.accreteSquareOrtho(context,island,cells);
				// Increase the size count for that player.
				if (numPlayers == 2 && fourColours)
			        gscores[(layer+1)/2][island.cardinality()]++;  // In the four-colour game, layers 1/2 score for player 1 and 3/4 for player 2.
				else
				    gscores[layer][island.cardinality()]++;
				// Remove these cells from the available set.
				cells.andNot(island);
				}
			}
        
        return gscores;
		}
	
	@Override
	public final List<Skin> skins()
		{
		final List<Skin> skins = super.skins();
		skins.add(new SquareCounterSkin(COLOURS));
		skins.add(new DiscSkin(COLOURS));
		return skins;
		}
	
	@Override
    public String getPlayerName(final int who)
	    {
        // Index 0 of NAMES is null, so only player numbers should be passed in.
        return NAMES[who];
	    }
	
	@Override
	public final String stateDescription()
	    {
        final int[][] scores = calcScores();
        final int[] sums = new int[numPlayers+1];
        for (int i=MAX_SCORE; i>0; --i)  // Add up number of groups for each player.
            {
            for (int who=1; who<=numPlayers; ++who)
                sums[who] += scores[who][i];
            }
	    
        final StringBuilder sb = new StringBuilder();
        for (int who=1; who<=numPlayers; ++who)
			{
			sb.append("\n");
			sb.append(getPlayerName(who)).append(": ");
			boolean first = true;
			// Lists group sizes from largest to smallest, leaving out single cells, though they
			// still count in the group total.
			for (int score=MAX_SCORE; score>1; --score)
				for (int n=0; n<scores[who][score]; ++n)
					{
					if (!first)
						sb.append(",");
					first = false;
					sb.append(score);
					}
			sb.append(" : ").append(sums[who]).append(" groups");
			}
		
        if (isTerminal())
            return super.stateDescription()+sb.toString();
        else if (isBandageTurn())
		    return getOwnerName()+" to bandage "+sb.toString();
		else
		    return getOwnerName()+" to rotate "+sb.toString();
	    }
	
    @Override
    public final List<DrawableItem> drawables(final Object resolver)
        {
        final List<DrawableItem> drawables = super.drawables(resolver);
        
        for (final int cell : topology.liveCells())
            {
            for (int layer=1; layer<board.length; ++layer)
                {
                if (board[layer].get(cell))
                    {
                    drawables.add(new DrawableItem(cell,SquareCounterSkin.key(layer)));
                    // A wildcard cell draws a disc over its counter in the same layer colour.
                    if (board[0].get(cell))
                        drawables.add(new DrawableItem(cell,DiscSkin.key(layer)));
                    }
                }
            }

        return drawables;
        }
	 
    @Override
    public int[] getOwnedPieceCounts()
        {
        final int[] counts = new int[numPlayers+1];
        // Layer number equals player number here, which only holds for layouts with one colour per
        // player.
        for (int who=1; who<=numPlayers; ++who)
            counts[who] = board[who].cardinality();
        return counts;
        }

	@Override
	public final void initHashes(final int pieceDim,final int boardDim,final int playerDim)
		{
		final Random rng = HashGenerator.classRng(getClass());
		// Seven rows: layer 0 for wildcards, layers 1 to 4 for colours, then rows 5 and 6 for
		// topLeft and direction.
		hashes = HashGenerator.hashArray2D(rng,7,boardDim);
		phashes = HashGenerator.hashArray1D(rng,playerDim);
		chashes = HashGenerator.hashArray1D(rng,playerDim+2);
		}

	@Override public void nullMove()
		{
		// advancePlayer swaps the side-to-move key itself, which defaultNullMove would swap back.
		advancePlayer();
		histCount++;
		resetActions();
		}
}
