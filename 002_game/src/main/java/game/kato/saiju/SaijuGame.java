/*
 * Runs a three-symbol stone game on bitboards in which each stone has a colour (white, yellow,
 * pink or shadow) and a symbol (snow, flower or moon). Every change to a cell goes through set or
 * clear, which keep the eight layers and an XOR hash in step. The turnType field drives a phase
 * machine: generateActions lists the legal moves for the current phase, and applyAction performs
 * one, lowers the stock counts in off and moves on to the next phase and player. When at most one
 * shadow stone is left and only one colour/symbol kind remains in stock, fillLastColourIfNecessary
 * fills the board and calcWinner ranks the players through a chain of tiebreaks. The GUI methods
 * turn the layers and the off-board stock into skin drawables.
 */
package game.kato.saiju;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;
import game.BottomFirstGameDrawer;
import game.GameController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public final class SaijuGame extends BaseGame
{
    /**
     * stateDescription compares reason against this exact instance by reference, so it must be
     * assigned the constant itself and not an equal string.
     */
    private static final String REASON_SCORES = "Scores";

    /**
     * Layer 0 marks empty live cells. Each stone placed by set marks one colour layer (1–4, with 4
     * as shadow) and one symbol layer (5–7) on its cell.
     */
    private static final int L_EMPTIES	= 0;

    private static final int L_WHITE 	= 1;
    private static final int L_YELLOW 	= 2;
    private static final int L_PINK 	= 3;

    private static final int L_SHADOW 	= 4;

    private static final int L_SNOW 	= 5;
    private static final int L_FLOWER 	= 6;
    private static final int L_MOON 	= 7;

    /**
     * The order of these arrays fixes the order of AddSymbol actions, so the action indices stored
     * in history depend on it.
     */
    private static final int[] TYPE_LAYERS = {L_SNOW,L_FLOWER,L_MOON};
    private static final int[] PLAYER_COL_LAYERS = {L_WHITE,L_YELLOW,L_PINK};

    private Context2D 		context;
    private IBitBoard2D[]	board;

    /**
     * Stock of stones not yet placed. Each count starts at 4, while the shadow entries stay at 0.
     */
    private int[] 			off; //indexed by type,col (2 bits each)
    /**
     * Incremented by incTiebreakers and used as the fourth winner test, after scores and both
     * group tiebreaks.
     */
    private int[] 			tiebreakers; //indexed by player

    /**
     * offhashes[idx][count] and tbhashes[player][count] are keyed by the current count value, and
     * tthashes has one key per turnType.
     */
    private long[][]		offhashes;
    private long[]			tthashes;
    private long[][]		tbhashes;

    /**
     * Symbol layer of the coloured stone placed last in phase 3 or 5. Phases 4 and 6 place this
     * symbol, and phase 5 may not replace it again.
     */
    private int 			shadowType;
    /**
     * Phases 0–2 place the moon, flower and snow shadows. Phase 3 replaces a shadow with a
     * coloured stone, phase 4 refills that symbol, phase 5 is a second replace or a pass, and
     * phase 6 refills again and ends the turn.
     */
    private int				turnType;
    private String  		reason;

    private int[]			history;

    public SaijuGame()
    {
    }

    @Override
	public final SaijuGame deepCopy()
    {
        return new SaijuGame(this);
    }

    /**
     * The boards, stock, tiebreakers and history are copied so that the copy can be played on
     * independently. The context and hash tables are shared, because the shown code fills them
     * only in init and initHashes.
     */
    public SaijuGame(final SaijuGame that)
    {
	   super(that);
	   this.context = that.context;
	   this.board = new IBitBoard2D[that.board.length];
	   for (int who=0; who<this.board.length; ++who)
       {
		   if (that.board[who]!=null) this.board[who] = that.board[who].deepCopy();
       }

	   this.off = that.off.clone();
	   this.tiebreakers = that.tiebreakers.clone();

	   this.turnType = that.turnType;
	   this.shadowType = that.shadowType;

	   this.reason = that.reason;

	   this.offhashes = that.offhashes;
       this.tthashes = that.tthashes;
       this.tbhashes = that.tbhashes;

       this.history = that.history.clone();
    }

    /**
     * Low two bits plus 1 give colour layer 1–4. offIdxToType likewise adds 5 to the high bits to
     * get symbol layer 5–7.
     */
    private static final int offIdxToColour(final int idx)
    {
    	return 1+(idx&3);
    }

    private static final int offIdxToType(final int idx)
    {
    	return 5+(idx>>2);
    }

    /**
     * Example: pink flower gives toOffIdx(3,6) = (1<<2)|2 = 6. Going back, 1+(6&3) = 3 and
     * 5+(6>>2) = 6, so the index fits in 0–11.
     */
    private static final int toOffIdx(final int colour, final int type)
    {
    	return ((type-5)<<2)|(colour-1);
    }

 // Initialisation (i.e. setup the empty board, etc.) ////////////////////////////////////////////////

    @Override
	public final void init(final Object resolver, final Object json) throws FactoryException
    {
    	super.init(resolver,json);

 		this.context = new Context2D(this.topology.dimensions());

 		this.board = new IBitBoard2D[8];
 		for (int who=0; who<this.board.length; ++who)
 		{
 			this.board[who] = this.context.createBitBoard2D();
 		}

 		// Only live cells start empty, so shadow placement, which walks layer 0, never targets a
 		// cell outside the topology.
 		for (final int cell : this.topology.liveCells())
 		{
 			this.board[L_EMPTIES].set(cell);
 		}

    	this.off = new int[12];
    	Arrays.fill(this.off,4);

    	this.off[toOffIdx(4,L_SNOW)] = 0;
    	this.off[toOffIdx(4,L_FLOWER)] = 0;
    	this.off[toOffIdx(4,L_MOON)] = 0;

 		// Sized numPlayers+1 because players are numbered from 1.
 		this.tiebreakers = new int[1 + this.numPlayers];
    	this.shadowType = 0;
    	this.turnType = 0;

    	this.reason = "";

   		this.history = new int[1000];
    }

// Move Generation //////////////////////////////////////////////////////////////////////////////////

    @Override
	public final List<ActionInstance> generateActions()
    {
        // A non-empty list is reused as is, so actions are built at most once while the list stays
        // filled.
        if (!this.actions.isEmpty()) return this.actions;

        switch (this.turnType)
        {
        	// Every shadow-placing phase offers one AddShadow per empty cell.
        	case 0:
        	case 1:
        	case 2:
        	case 4:
        	case 6:
        	{
        		//place shadow stone
		        for (int cell = this.board[L_EMPTIES].nextSetBit(0); cell>=0; cell = this.board[L_EMPTIES].nextSetBit(cell+1))
		        {
		        	this.actions.add(new AddShadow(cell));
		        }
        		break;
        	}
            // Any colour/symbol kind with stock left may be placed, in snow, flower, moon order,
            // each over white, yellow, pink.
            case 3:
            {
            	//place coloured stone
            	for (int type : TYPE_LAYERS)
            	for (int colour : PLAYER_COL_LAYERS)
            	{
            		final int idx = toOffIdx(colour,type);
            		if (this.off[idx]>0) this.actions.add(new AddSymbol(idx));
            	}
            	break;
            }
            // The pass is always action 0 here; the shadowType symbol is left out of the symbol
            // moves that follow it.
            case 5:
            {
            	this.actions.add(new VoluntaryPass());
            	//place coloured stone
            	for (int type : TYPE_LAYERS) if (type!=this.shadowType)
            	for (int colour : PLAYER_COL_LAYERS)
            	{
            		final int idx = toOffIdx(colour,type);
            		if (this.off[idx]>0) this.actions.add(new AddSymbol(idx));
            	}
            	break;
            }
        }

        return this.actions;
    }

    @Override
	public void applyNthAction(final int n)
    {
    	// The index is recorded before it is applied; the history holds at most 1000 entries.
    	this.history[this.histCount] = n;

    	// Fills the actions list first, so that index n refers to the same list the mover chose
    	// from.
    	generateActions();
    	final ActionInstance ai = this.actions.get(n);
		applyActionOrIndex(n,ai);
    }

    /**
     * Works on a copy so that the symbol layer is not changed. The colour bits of idx are ignored,
     * and the result is -1 when no shadow of that symbol is on the board.
     */
    final int getCellForShadowSymbol(final int idx)
    {
        final IBitBoard2D pieces = this.board[offIdxToType(idx)].deepCopy();
    	pieces.and(this.board[L_SHADOW]);

    	return pieces.nextSetBit(0);
    }

    /**
     * Maps the 12 stock kinds to virtual cells just past the board. For example, white moon (idx
     * 8) gives cellCount+2, and shadow snow (idx 3) gives cellCount+(3*3)+0 = cellCount+9.
     */
    final int getCellForOffboardSymbol(final int idx)
    {
    	final int type = idx>>2;
    	final int colour = idx&3;
    	return this.topology.cellCount()+(colour*3)+type;
    }

    /**
     * Returns the stock index of the shadow kind that the current phase places, or -1 in phases 3
     * and 5.
     */
    final int getIdxForPendingShadowPiece()
    {
    	switch (this.turnType)
    	{
    		case 0: return toOffIdx(L_SHADOW,L_MOON);
    		case 1: return toOffIdx(L_SHADOW,L_FLOWER);
    		case 2: return toOffIdx(L_SHADOW,L_SNOW);
    		case 4:
    		case 6:
    			return toOffIdx(L_SHADOW,this.shadowType);
    		default: return -1;
    	}
    }

	@Override
	public final void applyAction(final ActionInstance ai)
    {
    	// A pass exists only in phase 5 and hands phase 3 to the next player. The mover and phase
    	// keys are removed before the change and added back after it, so the hash reflects the new
    	// state.
    	if (ai.isPass())
    	{
    		this.hash ^= this.phashes[this.mover];
    		this.hash ^= this.tthashes[this.turnType];

    		this.turnType = 3;
        	advancePlayer();

    		this.hash ^= this.tthashes[this.turnType];
        	this.hash ^= this.phashes[this.mover];
    		return;
    	}

    	this.hash ^= this.phashes[this.mover];
    	this.hash ^= this.tthashes[this.turnType];

        switch (this.turnType)
        {
            case 0:
            {
                //moon shadow stone
            	set(L_SHADOW,L_MOON,ai.toCell(this));

            	// Phase 0 to 1, with the turn passing to the next player.
            	this.turnType = 1;
            	advancePlayer();

            	break;
            }
            case 1:
            {
                //flower shadow stone
            	set(L_SHADOW,L_FLOWER,ai.toCell(this));

            	this.turnType = 2;
            	// In a two-player game the same player places both the flower and snow shadows.
            	if (this.numPlayers>2) advancePlayer();

            	break;
            }
            case 2:
            {
                //snow shadow stone
            	set(L_SHADOW,L_SNOW,ai.toCell(this));

            	this.turnType = 3;
            	advancePlayer();

            	break;
            }
            // The shadow of the chosen symbol is turned into the coloured stone on the same cell,
            // and that symbol becomes shadowType for the refill phase that follows.
            case 3:
            case 5:
            {
                final int idx = ((AddSymbol)ai).piece;
            	final int type = offIdxToType(idx);
            	final int colour = offIdxToColour(idx);
            	final int cell = getCellForShadowSymbol(idx);

         		clear(L_SHADOW,type,cell);
    	    	set(colour,type,cell);

    	    	// The old count's key is removed and the new one added, e.g. a count going 4→3
    	    	// swaps offhashes[idx][4] for offhashes[idx][3].
    	    	this.hash ^= this.offhashes[idx][this.off[idx]];
            	--this.off[idx];
            	this.hash ^= this.offhashes[idx][this.off[idx]];

            	this.hash ^= this.hashes[0][this.shadowType];
            	this.shadowType = type;
            	this.hash ^= this.hashes[0][this.shadowType];

            	// Emptying a kind's stock may leave only one kind, which triggers the final fill.
            	if (this.off[idx]==0) fillLastColourIfNecessary();

                // 3 becomes 4 and 5 becomes 6.
                ++this.turnType;

                break;
            }
            case 6:
            case 4:
            {
            	// When exactly one stone of this symbol remains in stock, it is placed directly as
            	// a coloured stone and the mover gains a tiebreak point. When none or several
            	// remain, a shadow stone is placed instead.
            	final int colour = lastColourOfType(this.shadowType);
            	if (colour>0)
            	{
	            	set(colour,this.shadowType,ai.toCell(this));

	            	final int idx = toOffIdx(colour,this.shadowType);
	    	    	this.hash ^= this.offhashes[idx][this.off[idx]];
	            	--this.off[idx];
	            	this.hash ^= this.offhashes[idx][this.off[idx]];

	            	incTiebreakers();
            	}
            	else
            	{
            		set(L_SHADOW,this.shadowType,ai.toCell(this));
            	}

            	fillLastColourIfNecessary();

            	// Phase 6 ends the player's turn, while phase 4 leads to phase 5 and its optional
            	// second replace.
            	if (this.turnType==6)
            	{
            		this.turnType = 3;
            		advancePlayer();
            	}
            	else this.turnType = 5;

            	break;
            }
        }

    	this.hash ^= this.tthashes[this.turnType];
    	this.hash ^= this.phashes[this.mover];
    }

    /**
     * The hash key follows the count value, so the old key is removed before the increment and the
     * new one added after it.
     */
    private final void incTiebreakers()
    {
    	this.hash ^= this.tbhashes[this.mover][this.tiebreakers[this.mover]];
    	++this.tiebreakers[this.mover];
    	this.hash ^= this.tbhashes[this.mover][this.tiebreakers[this.mover]];
    }

    /**
     * Returns -1 when no stone of the symbol is in stock, 0 once the stock total exceeds 1, and
     * otherwise the colour of the single stone. Example: white 0, yellow 1, pink 0 gives 2, while
     * white 1, yellow 1 returns 0 at yellow.
     */
    private int lastColourOfType(final int type)
    {
    	int count = 0;
    	int last = -1;
    	for (final int c : PLAYER_COL_LAYERS)
    	{
    		final int testLayer = toOffIdx(c,type);
    		final int test = this.off[testLayer];
    		if (test>0)
    		{
    			count += test;
    			if (count>1) return 0;
    			last = c;
    		}
    	}

    	return last;
    }

    /**
     * Counts kinds, not stones, so a single kind with 3 stones left still returns its index. Two
     * non-empty kinds return -1 as soon as the second is seen.
     */
    private int lastIdxStanding()
    {
    	int scount = 0;
    	int last = -1;
    	for (final int t : TYPE_LAYERS)
    	for (final int c : PLAYER_COL_LAYERS)
    	{
    		final int testLayer = toOffIdx(c,t);
    		final int test = this.off[testLayer];
    		if (test>0)
    		{
    			++scount;
    			if (scount>1) return -1;
    			last = testLayer;
    		}
    	}

    	return last;
    }


    private void fillLastColourIfNecessary()
    {
    	// Does nothing while two or more shadow stones are on the board.
    	if (this.board[L_SHADOW].cardinality()>1) return;

    	final int lastIdx = lastIdxStanding();
    	if (lastIdx<0) return;

    	// The mover gains a tiebreak point for triggering the fill.
    	incTiebreakers();

    	final int scell = this.board[L_SHADOW].nextSetBit(0);
    	if (scell>=0)
    	{
    		clear(L_SHADOW,offIdxToType(lastIdx),scell);
    		set(offIdxToColour(lastIdx),offIdxToType(lastIdx),scell);
    	}

    	// Every empty cell left receives the last kind, so after this layer 0 is empty.
    	for (int ecell = this.board[L_EMPTIES].nextSetBit(0); ecell>=0; ecell = this.board[L_EMPTIES].nextSetBit(ecell+1))
    	{
    		set(offIdxToColour(lastIdx),offIdxToType(lastIdx),ecell);
    	}
    	this.hash ^= this.offhashes[lastIdx][this.off[lastIdx]];
    	// The stock is zeroed directly, with the hash swap keyed by the old and new counts.
    	this.off[lastIdx] = 0;
    	this.hash ^= this.offhashes[lastIdx][this.off[lastIdx]];

    	calcWinner();
    }

    private void calcWinner()
    {
    	// Bit p stands for player p: 0x06 covers players 1 and 2, and 0x0E covers players 1–3.
    	int candidates = (this.numPlayers==2)?      0x06:0x0E;

    	candidates = screenCandidates(candidates,calcScores());
    	this.reason = REASON_SCORES;

    	// Each later test runs only among the players still tied, and reason records the last test
    	// applied.
    	if (Integer.bitCount(candidates)>1)
    	{
    		candidates = screenCandidates(candidates,calcGroupTiebreak(3));
    		this.reason = "Largest group containing all symbols";
    	}

    	if (Integer.bitCount(candidates)>1)
    	{
        	candidates = screenCandidates(candidates,calcGroupTiebreak(2));
        	this.reason = "Largest group containing 2 symbols";
    	}

    	if (Integer.bitCount(candidates)>1)
    	{
        	candidates = screenCandidates(candidates,this.tiebreakers);
        	this.reason = "Most shadow pieces removed";
    	}

    	//still tied - highest player wins
    	if (Integer.bitCount(candidates)>1)
    	{
    		// Keeps the highest-numbered tied player.
    		candidates = Integer.highestOneBit(candidates);
    		this.reason = "Turn order";
    	}

    	// Converts the single remaining bit back to a player number.
    	this.winner = Integer.numberOfTrailingZeros(candidates);
    }

    /**
     * Keeps the candidates whose score equals the best among them. Example: candidates 0x06 with
     * scores {0,7,5} gives 0x02, and {0,5,5} keeps 0x06. max starts at 0, so when every score is
     * zero all candidates stay.
     */
    private final static int screenCandidates(final int candidates, final int[] scores)
    {
    	int max = 0;
    	int temp = candidates;
    	while (temp!=0)
    	{
    		final int who = Integer.numberOfTrailingZeros(temp);
    		temp &= ~(1<<who);

    		max = Math.max(max,scores[who]);
    	}

    	int winners = 0;

    	temp = candidates;
    	while (temp!=0)
    	{
    		final int who = Integer.numberOfTrailingZeros(temp);
    		temp &= ~(1<<who);

    		if (max==scores[who]) winners |= (1<<who);
    	}

    	return winners;
    }

    /**
     * Like calcScores, but it only counts groups with exactly groupSymbols distinct symbols, and a
     * player's value is the size of their largest such group instead of a sum.
     */
    private int[] calcGroupTiebreak(final int groupSymbols)
    {
    	final int[] scores = new int[1+this.numPlayers];

    	for (final int colour : PLAYER_COL_LAYERS)
    	{
    		final IBitBoard2D test = this.board[colour].deepCopy();
    		// Peels off one connected group of this colour per pass, starting from the lowest
    		// remaining cell, until every cell is assigned.
    		while (!test.isEmpty())
    		{
    			final int cell = test.nextSetBit(0);
    			final IBitBoard2D island = this.context.createBitBoard2D(cell);
    			if (isHex()) BitBoard2DUtils.accreteHex(this.context,island,this.board[colour]);
    			else BitBoard2DUtils.accreteSquareOrtho(this.context,island,this.board[colour]);

    			test.andNot(island);

    			final int size = island.cardinality();
    			// Groups of fewer than 3 stones never score.
    			if (size<3) continue;

    			int count = 0;
    			for (final int t : TYPE_LAYERS)
    			{
    				if (island.intersects(this.board[t])) ++count;
    			}
    			if (count==groupSymbols)
    			{
           			final int p1 = countType(island,L_SNOW);
        			final int p2 = countType(island,L_MOON);

        			// A group goes to the player whose symbol has a strict majority in it; a tie
        			// for the most gives it to no one. In two-player games flower stones do not
        			// count towards the majority.
        			if (this.numPlayers==2)
        			{
        				//player 1 = snow, player 2 = moon
        				if (p1>p2) scores[1] = Math.max(scores[1],size);
        				if (p2>p1) scores[2] = Math.max(scores[2],size);
        			}
        			else
        			{
        				final int p3 = countType(island,L_FLOWER);

        				//player 1 = snow, player 2 = moon, player 3 = flower
        				if ((p1>p2)&&(p1>p3)) scores[1] = Math.max(scores[1],size);
        				if ((p2>p1)&&(p2>p3)) scores[2] = Math.max(scores[2],size);
        				if ((p3>p1)&&(p3>p2)) scores[3] = Math.max(scores[3],size);
        			}
    			}
    		}
    	}

    	return scores;
    }

    /**
     * Sums the value of every same-colour connected group of at least 3 stones that holds at least
     * two distinct symbols, crediting it to the player whose symbol has the majority.
     */
    private int[] calcScores()
    {
    	final int[] scores = new int[1+this.numPlayers];

    	for (final int colour : PLAYER_COL_LAYERS)
    	{
    		final IBitBoard2D test = this.board[colour].deepCopy();
    		while (!test.isEmpty())
    		{
    			final int cell = test.nextSetBit(0);
    			final IBitBoard2D island = this.context.createBitBoard2D(cell);
    			if (isHex()) BitBoard2DUtils.accreteHex(this.context,island,this.board[colour]);
    			else BitBoard2DUtils.accreteSquareOrtho(this.context,island,this.board[colour]);

    			test.andNot(island);

    			final int size = island.cardinality();
    			if (size<3) continue;

    			int count = 0;
    			for (final int t : TYPE_LAYERS)
    			{
    				if (island.intersects(this.board[t])) ++count;
    			}

    			if (count>1)
    			{
           			final int p1 = countType(island,L_SNOW);
        			final int p2 = countType(island,L_MOON);

        			// Groups holding all three symbols count double. Example: 5 white stones with
        			// 3 snow, 1 moon and 1 flower score 10 for player 1.
        			final int groupScore = (count==3) ? (2*size) : size;

        			if (this.numPlayers==2)
        			{
        				//player 1 = snow, player 2 = moon
        				if (p1>p2) scores[1] += groupScore;
        				if (p2>p1) scores[2] += groupScore;
        			}
        			else
        			{
        				final int p3 = countType(island,L_FLOWER);

        				//player 1 = snow, player 2 = moon, player 3 = flower
        				if ((p1>p2)&&(p1>p3)) scores[1] += groupScore;
        				if ((p2>p1)&&(p2>p3)) scores[2] += groupScore;
        				if ((p3>p1)&&(p3>p2)) scores[3] += groupScore;
        			}
    			}
    		}
    	}

    	return scores;
    }

    /**
     * Returns the number of cells in the group that carry the symbol; the group itself is left
     * unchanged.
     */
    private int countType(final IBitBoard2D island, final int layer)
    {
    	final IBitBoard2D test = island.deepCopy();
    	test.and(this.board[layer]);
    	return test.cardinality();
    }

    /**
     * Treats the board as hexagonal whenever some cells are not live, which selects the neighbour
     * rule used to grow groups.
     */
    private boolean isHex()
    {
    	if (this.topology.cellCount()!=this.topology.liveCells().length) return true;
    	return false;
    }

    /**
     * Marks the cell in both the colour and symbol layers and clears it from layer 0, XORing in
     * the key for this colour/symbol kind on this cell.
     */
    private final void set(final int colour, final int type, final int cell)
    {
    	final int idx = toOffIdx(colour,type);

    	this.hash ^= this.hashes[idx][cell];
    	this.board[colour].set(cell);
    	this.board[type].set(cell);
    	this.board[L_EMPTIES].clear(cell);
    }

    /**
     * Undoes set on the same cell; XOR with the same key removes it from the hash.
     */
    private final void clear(final int colour, final int type, final int cell)
    {
    	final int idx = toOffIdx(colour,type);

    	this.hash ^= this.hashes[idx][cell];
    	this.board[colour].clear(cell);
    	this.board[type].clear(cell);
    	this.board[L_EMPTIES].set(cell);
    }

// GUI //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
	public final List<Skin> skins()
    {
        final List<Skin> skins = super.skins();

        skins.add(new SaijuImageSkin());

        return skins;
    }

    @Override
	public final String stateDescription()
    {
   		// Scores are recomputed on every call, so the text shows the live group totals even before
   		// the game ends.
   		final int[] scores = calcScores();

    	final StringBuilder sb = new StringBuilder();
    	for (int who=1; who<=this.numPlayers; ++who)
    	{
    		sb.append("\n").append(getPlayerName(who)).append(": ").append(scores[who]);
    	}

    	if (isTerminal())
        {
        	// The tiebreak line is added only when a test beyond scores decided the winner.
        	return super.stateDescription() + sb.toString() + ((this.reason!=REASON_SCORES)?"\nTiebreaker: "+this.reason:"");
        }

        switch (this.turnType)
        {
            case 0:
            {
            	return getOwnerName()+" to place the Moon Shadow stone."+sb.toString();
            }
            case 1:
            {
            	return getOwnerName()+" to place the Flower Shadow stone."+sb.toString();
            }
            case 2:
            {
            	return getOwnerName()+" to place the Snow Shadow stone."+sb.toString();
            }
            case 3:
            {
            	return getOwnerName()+" to replace a Shadow stone with a coloured stone."+sb.toString();
            }
            case 4:
            case 6:
            {
            	return getOwnerName()+" to place the Shadow stone."+sb.toString();
            }
            case 5:
            {
            	return getOwnerName()+" to replace a Shadow stone with a coloured stone or pass."+sb.toString();
            }
        }

        return super.stateDescription()+ super.stateDescription() + sb.toString();
    }

    /**
     * Indexed by player number: player 1 holds snow, player 2 moon and player 3 flower, matching
     * the scoring comments.
     */
    private static final String[] NAMES = {"",	"Snow", 	"Moon", 	"Flower"};

    @Override
	public String getPlayerName(final int who)
    {
    	return NAMES[who];
    }

    @Override
	public final List<DrawableItem> drawables(final Object resolver)
    {
        final List<DrawableItem> drawables = super.drawables(resolver);

        for (final int cell : this.topology.liveCells())
        {
        	if (!this.board[L_EMPTIES].get(cell))
        	{
        		// A stone with no player colour layer is drawn as shadow; the symbol index comes
        		// from whichever symbol layer is set.
        		int colour = displayColour(L_SHADOW);

        		for (final int c : PLAYER_COL_LAYERS)
        		{
        			if (this.board[c].get(cell)) colour = displayColour(c);
        		}

            	int type = 0;

        		for (final int t : TYPE_LAYERS)
        		{
        			if (this.board[t].get(cell)) type = displayType(t);
        		}

        		drawables.add(new DrawableItem(cell,SaijuImageSkin.key(colour, type)));
        	}
        }

        if (!isTerminal())
        {
        	// One flag per virtual stock cell, cellCount to cellCount+11.
        	final boolean[] mentioned = new boolean[12];
        	for (final ActionInstance ai : generateActions())
        	{
        		final int offCell = ai.fromCell(this);
        		if (offCell>=0) mentioned[offCell-this.topology.cellCount()] = true;//mark symbols held by active player
        	}

        	for (int idx=0; idx<12; ++idx)
        	{
        		// Stock kinds that current moves do not use get the "x" key suffix, and the
        		// remaining count is drawn at the matching slot 12 cells further on.
        		if ((offIdxToColour(idx)!=4)&&(this.off[idx]>0))
        		{
            		final int cell = getCellForOffboardSymbol(idx);
            		final String mod = mentioned[cell-this.topology.cellCount()]?"":"x"; //stripe inactive symbols
            		drawables.add(new DrawableItem(cell,SaijuImageSkin.key(displayColour(offIdxToColour(idx)), displayType(offIdxToType(idx)))+mod));
        			drawText(drawables, (Drawer)resolver, Integer.toString(this.off[idx]), cell+12, Colours.SILVER.getColour());
        		}
        		else if ((offIdxToColour(idx)==4))
        		{
        			//Draw shadow stones too
            		final int cell = getCellForOffboardSymbol(idx);
            		final String mod = mentioned[cell-this.topology.cellCount()]?"":"x"; //stripe inactive symbols
            		drawables.add(new DrawableItem(cell,SaijuImageSkin.key(displayColour(offIdxToColour(idx)), displayType(offIdxToType(idx)))+mod));
        		}
        	}
       	}

        return drawables;
    }

	@Override
	protected void drawText(final List<DrawableItem> result, final Drawer drawer, final String text, final int cell, final Color colour)
	{
		// The key joins the text and RGB, so each distinct label image is created once per drawer
		// and then reused.
		final String key = text+"#"+colour.getRGB();
		if (!drawer.containsKey(key))
		{
			final BufferedImage bi = FontUtilities.createShadowedText(text,1.0,colour,drawer.cellSize()/2,drawer.cellSize()/2);
			drawer.add(key, new ImageSet(-bi.getWidth()/2, -bi.getHeight()/2, 16,bi));
		}

		result.add(new DrawableItem(cell, key));
	}

    @Override
	public Controller getController(final int width, final int height)
    {
        return new GameController(this,width,height);
    }

    @Override
	public Drawer getDrawer(final int width, final int height, final EnumSet<DisplayFlag> flags)
    {
        return new BottomFirstGameDrawer(this,width,height,flags);
    }

    /**
     * Maps layers to the skin's colour indices 0–3, and displayType maps symbols to 0–2. Any other
     * layer gives -1.
     */
    private static final int displayColour(final int layer)
    {
    	switch (layer)
    	{
    		case L_WHITE:  return 0;
    		case L_YELLOW:  return 1;
    		case L_PINK:  return 2;
    		case L_SHADOW: return 3;
    	}

    	return -1;
    }

    private static final int displayType(final int layer)
    {
    	switch (layer)
    	{
    		case L_SNOW:  return 0;
    		case L_FLOWER:  return 1;
    		case L_MOON:  return 2;
    	}

    	return -1;
    }
  //////////////////////////////////////////////////////////////////////////////////////////////
 // Collective API's ...
/////////////////////////////////////////////////////////////////////////////////////////////

   	@Override
	public int[] getOwnedPieceCounts()
   	{
   		// One count per layer, including empties, shadow and the symbol layers, so each stone is
   		// counted in two layers.
   		final int[] counts = new int[this.board.length];
   		for (int who=0; who<this.board.length; ++who)
   		{
   			if (this.board[who]!=null) counts[who] = this.board[who].cardinality();
   		}

   		return counts;
   	}


// Misc /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
	public String stateDebug()
    {
    	final StringBuilder sb = new StringBuilder();

    	sb.append("\nAvailable Moves {");
    	// Listing the moves may throw; the error is caught so that the rest of the debug text is
    	// still produced.
    	try
    	{
	    	final int n = numActions();
    		for (int i=0; i<n; ++i)
	    	{
	    		sb.append(actionDescription(i)).append(",");
	    	}
    	}
    	catch (final Throwable t)
    	{
    		sb.append("error - not available");
    	}
    	sb.append("}");

    	sb.append("\nHistory: ").append(this.histCount).append(" moves");
    	sb.append("\n: ").append(Arrays.toString(Arrays.copyOf(this.history,this.histCount)));
    	sb.append("\nHash: ").append(this.hash);
    	sb.append("\nOff: ").append(Arrays.toString(this.off));
    	sb.append("\nTurnType: ").append(this.turnType);

    	for (int layer=0; layer<this.board.length; ++layer)
    	{
        	sb.append("\n\nboard[").append(layer).append("]\n");
        	sb.append(this.board[layer].toString(this.context,"  "));
    	}

    	return sb.toString();
    }

	@Override
    public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		 // The generator is seeded from the class, so hash keys come out the same for every
		 // instance.
		 final Random r = HashGenerator.classRng(getClass());

	     // 12 kinds by board cells for stones, counts 0–4 for tiebreakers and stock, and 8 phase
	     // keys, which cover turnType 0–6.
	     this.hashes = HashGenerator.hashArray2D(r, 12, boardDim);
	     this.tbhashes = HashGenerator.hashArray2D(r, playerDim, 5);
	     this.phashes = HashGenerator.hashArray1D(r, playerDim);
	     this.chashes = HashGenerator.hashArray1D(r, playerDim+2);

	     this.offhashes = HashGenerator.hashArray2D(r, 12, 5);
	     this.tthashes = HashGenerator.hashArray1D(r, 8);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}

	/**
	 * Names the colour part of a stock index; any colour other than layers 1–4 gives an empty
	 * string.
	 */
	final static String colourName(final int idx)
	{
		final int colour = offIdxToColour(idx);
		switch (colour)
		{
			case L_WHITE: 	return "White";
			case L_YELLOW: 	return "Yellow";
			case L_PINK: 	return "Pink";
			case L_SHADOW: 	return "Shadow";
		}

		return "";
	}
}
