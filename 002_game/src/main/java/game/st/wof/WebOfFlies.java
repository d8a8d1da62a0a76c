/*
 * Runs a multi-player capture game on a board of spiders, flies and rocks, keeping an incremental
 * hash in step with each board change. init deals each player spiders of strengths 1 to 8 to
 * random cells and fills the rest with flies or rocks. For the first numPlayers turns the only
 * moves are swaps of two live cells; after that spiders capture along rays. When every player
 * passes in a row, calcWinner compares surviving spiders from the strongest down and stores the
 * winners as a bit mask that mcScore and stateDescription read.
 */
package game.st.wof;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Exchange;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

@SuppressWarnings("unused")
public final class WebOfFlies extends BaseGame implements MinimaxGame
{
	private static final int ROCK = 2, FLY = 1;
	
	private int [] board;
	private int [][] playerPieces;
	private boolean useFlies;
	
	public WebOfFlies() { super(); }
	
	@Override
	public final WebOfFlies deepCopy() 
	{
		return new WebOfFlies(this);
	}
	
	public WebOfFlies(WebOfFlies that) 
	{
		super(that);
		this.board = that.board.clone();
		this.useFlies = that.useFlies;
		this.playerPieces = new int[numPlayers+1][];
		for(int who=0; who<=numPlayers; who++)
			this.playerPieces[who] = that.playerPieces[who].clone();		
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		board = new int[topology.cellCount()];
		
		int [] liveCells = topology.liveCells();
		int [] scramble = FastMaths.randomPermutation(new Random(seed), liveCells.length);
		playerPieces = new int[numPlayers+1][9];

		int idx = 0;
		for(int who=1; who<=numPlayers; who++)
		{
			int size = 8;
			// Two players get two spiders of each strength, larger games one, so there must be at
			// least 16 live cells, or 8 per player, before the rest become flies or rocks.
			int count = (numPlayers == 2 ? 2 : 1);
			for(int quantity=0; quantity < count; quantity++)
				for(int strength=0; strength<8; strength++)
				{
					int liveCellIdx = scramble[idx++];
					int cell = liveCells[liveCellIdx];
					setCell(cell, who, strength+1);
					playerPieces[who][strength+1]++;
				}
		}

		// flies or rocks
		useFlies = JSONUtilities.findBoolean(json, "useFlies", true);
		
		
		// Place rocks / flies
		for(; idx<scramble.length; idx++)
		{
			int cell = liveCells[scramble[idx]];
			setCell(cell, 0, useFlies ? FLY : ROCK);
		}
	}
	

	@Override
	public String name()
	{
		if(numPlayers == 2 && useFlies) return "Web of Flies";
		
		StringBuilder sb = new StringBuilder();
		sb.append("Web of Flies (").append(numPlayers);
		sb.append("p").append(useFlies ? "" : ", rocks").append(")");
		return sb.toString();
	}

	private void setCell(int cell, int who, int what)
	{
		// Neutral cells hold their kind directly; a spider packs owner into the high bits and
		// strength minus one into the low three, so player 2 strength 5 stores (2<<3)|4 = 20. With
		// four players values reach 39, which is why initHashes makes 40 rows. The old value is
		// not hashed out here, so callers clear it first.
		int cellVal = (who == 0) ? what : ((who << 3) | (what-1));

		hash ^= hashes[cellVal][cell];
		board[cell] = cellVal;		
	}

	private int owner(int cell) {
		// Flies and rocks are below 8, so their owner reads as 0; strength is meaningful only for
		// spiders.
		return board[cell] >> 3;
	}
	
	private int strength(int cell) {
		return 1+(board[cell] & 7);
	}
	
	private boolean isEmpty(int cell)
	{
		if(board[cell] == 0) return true;
		return false;
	}
	
	private boolean isFly(int cell)
	{
		if(board[cell] == FLY) return true;
		return false;		
	}

	private boolean isRock(int cell)
	{
		if(board[cell] == ROCK) return true;
		return false;		
	}

	@Override
	public final List<ActionInstance> generateActions()
	{
		if(!actions.isEmpty())
			return actions;

		// Opening phase: each player may swap any two live cells, empty ones included, and nothing
		// else.
		if(histCount < numPlayers)
		{
			for(int from : topology.liveCells())
				for(int to : topology.liveCells())
					if(from < to)
						actions.add(new Exchange(from, to));
			return actions;
		}

		for (int from : topology.liveCells()) 
		{
			if(owner(from) != mover)
				continue;

			int strength = strength(from);
			
			for(int [] ray : topology.radials()[from])
				for(int dist=0; dist<strength(from) && dist<ray.length; dist++)
				{
					int to = ray[dist];
					
					if(isEmpty(to))
						continue;

					// Own spiders on the ray are passed over, while the first rock, fly or enemy
					// spider ends the scan.
					if(owner(to) == mover)
						continue;

					if(isRock(to))
						break;
					
					// A piece of strength 3 reaches ray cells 0 to 2, so it can take a fly or an
					// enemy of strength up to 3 there, but never one of strength 4.
					if(owner(to) == 0 || strength(to) <= strength)
						actions.add(new Translate(from, to));

					break;					
				}
		}
				
		if (actions.isEmpty()) {
			actions.add(new ForcedPass());
		}

		return actions;
	}

	@Override
	public final void applyAction(ActionInstance ai)
	{
		// The pass-streak hash is removed here and the updated one added at the end, so the hash
		// also tracks consecutive passes.
		hash ^= chashes[consecutivePasses];
		if(ai.isPass())
		{
			if(++consecutivePasses >= numPlayers)
				calcWinner();
		}
		else
		if(ai.idx() == Translate.IDX)
		{
			int from = ai.fromCell(this);
			int to = ai.toCell(this);
			
			hash ^= hashes[board[to]][to];
			hash ^= hashes[board[from]][from];

			// The captured piece leaves the tally calcHeuristics reads; a captured fly lowers row
			// 0, which the heuristic never reads.
			playerPieces[owner(to)][strength(to)]--;
			setCell(to, owner(from), strength(from));
			board[from] = 0;
			
			consecutivePasses = 0;
		}
		else
		if(ai.idx() == Exchange.IDX)
		{
			int from = ai.fromCell(this);
			int to = ai.toCell(this);
			
			int fromVal = board[from];
			int toVal = board[to];
			
			hash ^= hashes[toVal][to];
			hash ^= hashes[fromVal][from];
			
			board[from] = toVal;
			board[to] = fromVal;

			hash ^= hashes[fromVal][to];
			hash ^= hashes[toVal][from];			
		}
		
		hash ^= phashes[mover];		
		advancePlayer();
		hash ^= phashes[mover];	
		hash ^= chashes[consecutivePasses];
	}

	
	private void calcWinner()
	{
		int[][] counts = new int[numPlayers+1][9];
		for(int cell : topology.liveCells())
		{
			int owner = owner(cell);
			if(owner > 0)
				counts[owner][strength(cell)]++;
		}
		
		boolean [] isDead = new boolean[numPlayers+1];
		int activeCount = numPlayers;
			
		// From strength 8 down, any survivor with fewer such spiders than the best survivor drops
		// out, stopping once one remains. If two players hold 2 and 1 strength-8 spiders, the
		// second drops at once and the mask becomes 1<<1 = 2.
		for(int power=8; activeCount>1 && power>=1; power--)
		{
			int maxCount = 0;
			for(int who=1; who<=numPlayers; who++)
				if(!isDead[who])
					maxCount = Math.max(maxCount, counts[who][power]);

			for(int who=1; who<=numPlayers; who++)
				if(!isDead[who] && counts[who][power] < maxCount)
				{
					activeCount--;
					isDead[who] = true;
				}
		}

		// No elimination at any strength is a draw, stored as -1.
		if(activeCount == numPlayers)
		{
			winner = -1;
			return;			
		}
		
		for(int who=1; who<=numPlayers; who++)
			if(!isDead[who])
				winner |= 1 << who;
	}

	@Override
	public int mcScore(int player)
	{
		if(winner == -1) return 0;
		// Player p won when bit p of the mask is set.
		return ((winner & (1L << player)) == 0) ? -1 : 1; 
	}

	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new WOFDrawables());
		return skins;
	}
	
	
	@Override
	public String stateDescription()
	{
		if(isTerminal()) 
		{
			// Non-positive winners index STATE_DESCRIPTIONS by their negation; positive ones are
			// the mask, possibly with several winners.
			if(winner <=0) return STATE_DESCRIPTIONS[-winner];
			
			StringBuilder sb = new StringBuilder();
			for(int who=1; who<=numPlayers; who++)
			{
				int flag = 1 << who;
				if((winner & flag) > 0)
				{
					if(sb.length() > 0)
						sb.append("\n");
					sb.append(getPlayerName(who));
					sb.append(" won");
				}
			}
			return sb.toString();
		}
		
		if(histCount < numPlayers)
			return getOwnerName() + " to swap two pieces.";

		return getOwnerName() + " to move";
	}

	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		
		for (int cell : topology.liveCells()) 
		{
			if(isEmpty(cell)) continue;
			
			int who = owner(cell);
			
			if(who == 0)
			{
				if(isFly(cell))
					drawables.add(new DrawableItem(cell, WOFDrawables.key(0,1))); 
				if(isRock(cell))
					drawables.add(new DrawableItem(cell, WOFDrawables.key(0,2))); 				
			}
			else
				drawables.add(new DrawableItem(cell, WOFDrawables.key(who, strength(cell))));
		}

		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		int counts[] = new int[numPlayers+1];
		for (int cell : topology.liveCells())
			if(!isEmpty(cell)) 
				counts[owner(cell)]++;
		return counts;
	}
		
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());
		// Forty rows cover every packed value from setCell, whatever pieceDim is passed.
		hashes = HashGenerator.hashArray2D(r,40,boardDim);
		phashes = HashGenerator.hashArray1D(r,playerDim);
		chashes = HashGenerator.hashArray1D(r,playerDim+2);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
	
	@Override
	public int[] calcHeuristics()
	{
		int[] scores = new int[numPlayers+1];
		
		for(int who=1; who<=numPlayers; who++)
		{
			int val = 0;
			// Builds a base-3 number with strength 8 as top digit: two strength-8 spiders alone
			// give 2*3^7 = 4374. Counts start at 2 or less and only drop, so one stronger spider
			// outweighs any number of weaker ones.
			for(int strength=8; strength>=1; strength--)
			{
				val *= 3;
				val += playerPieces[who][strength];
			}
			
			scores[who] = val; 
		}
		
		return scores;
	}
			
	@Override
	public boolean isStable()
	{
		return true;
	}	
	
	@Override
	public boolean isHeuristic()
	{
		return true;
	}	
}
