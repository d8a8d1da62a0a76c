/*
 * Runs a three-player stacking capture game on a seeded random board. Each occupied cell holds one
 * stack owned by one player, and a move slides a whole stack onto the first occupied cell along a
 * radial if that cell's owner is the one the mover may capture. init deals single pieces in turn,
 * and generateActions lists captures with XOR hash deltas from calcHash. applyAction updates
 * scores before merging the two stacks, whose layer colours are packed as base-3 digits in stacks
 * for GreenSkin to draw. Once consecutive passes reach the player count, decideWinner picks the
 * strict score leader.
 */
package game.nestor.green;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;
import game.GameDrawer;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class GreenGame extends BaseGame
{
	public GreenGame()
	{
		// The capture cycle is black takes green, green takes white, white takes black. The table
		// is static, so every constructor writes the same three entries into one shared array.
		CAPTURES[G_BLACK] = G_GREEN;
		CAPTURES[G_GREEN] = G_WHITE;
		CAPTURES[G_WHITE] = G_BLACK;
	}	
	
	/**
	 * Copying constructor
	 * 
	 * @param split the game to copy
	 */
	public GreenGame(final GreenGame split)
	{
		super(split);
		CAPTURES[G_BLACK] = G_GREEN;
		CAPTURES[G_GREEN] = G_WHITE;
		CAPTURES[G_WHITE] = G_BLACK;
		board = Arrays.copyOf(split.board, split.board.length);
		greens = Arrays.copyOf(split.greens, split.greens.length);
		height = Arrays.copyOf(split.height, split.height.length);
		scores = Arrays.copyOf(split.scores, split.scores.length);
		stacks = Arrays.copyOf(split.stacks, split.stacks.length);
		// The hash tables are shared by reference, not copied, so a copy keeps producing the same
		// hash deltas as the game it came from.
		hhashes = split.hhashes;
		ghashes = split.ghashes;
		cphashes = split.cphashes;
		}

	private static final int G_BLACK = 1;
	private static final int G_GREEN = 2;
	private static final int G_WHITE = 3;
	/**
	 * POWERS_OF_3[h] is 3^h, which shifts a moving stack's digits above the h layers already on
	 * the target cell.
	 */
	static final long[] POWERS_OF_3 = new long[64];
	static
	{
		POWERS_OF_3[0] = 1;
		for(int i = 1; i < POWERS_OF_3.length; i++)
		{
			POWERS_OF_3[i] = POWERS_OF_3[i - 1] * 3L;
		}
	}
	static final int[] CAPTURES = new int[4];
	/**
	 * Owner of each cell's stack, from 1 to 3, or 0 when the cell is empty.
	 */
	int[] board;
	/**
	 * Number of green pieces inside each stack, summed on every merge.
	 */
	int[] greens;
	int[] height;
	/**
	 * Indexed by player id 1 to 3; slot 0 is unused.
	 */
	int[] scores;
	/**
	 * Keyed by owner, cell and stack height, so a stack's hash changes whenever its height does.
	 */
	long[][][] hhashes;
	long[][][] ghashes;
	/**
	 * One key per consecutive-pass count, XORed out and in as that counter changes.
	 */
	long[] cphashes;
	/**
	 * Stack layers as base-3 digits, each digit being owner minus 1, with the lowest digit at the
	 * bottom.
	 */
	long[] stacks;

	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		/**
		 * place the pieces on the board in a random order
		 */
			int cellCount = topology.cellCount();
			board = new int[cellCount];
			greens = new int[cellCount];
			height = new int[cellCount];
			stacks = new long[cellCount];
			scores = new int[4];
			
			Random rand = new Random(seed);
			
			int count = 0;
			int[] cells = FastMaths.randomPermutation(rand, cellCount);
			for(int cell : cells)
			{
				// Owners cycle 1, 2, 3 along the shuffled cells, so counts differ by at most one;
				// with 10 cells black gets 4 and green and white get 3 each.
				int owner = 1 + (count++ % 3);
				board[cell] = owner;
				stacks[cell] = owner - 1;
				if(owner == G_GREEN)
				{
					greens[cell] = 1;
				}
				height[cell] = 1;
				// Scores start as piece counts, so each player's score equals the total height of
				// the stacks they own.
				scores[owner]++;
			}
	}


	public List<ActionInstance> generateActions()
	{
		// Returns the list already built for this position instead of rescanning.
		if(!actions.isEmpty()) return actions;
		for(int cell=0;cell<board.length;cell++)
		{	if(board[cell]==mover)
			{	for(int radial[] : topology.radials()[cell])
				{
					for(int scell : radial)
					{
						// Only the first occupied cell along a radial matters: a capturable stack
						// there gives a move, and any other occupied cell blocks the rest of that
						// line.
						if(board[scell]==CAPTURES[mover])
						{	long relHash = calcHash(cell,scell);
							actions.add(new Translate(relHash,cell,scell));
							break;
						}
						else if(board[scell]!=0)
						{
							break;
						}
					}
				}
			}
		}
		if (actions.isEmpty())
		{
			// A pass changes only the player to move and the pass counter, so the delta swaps
			// those two pairs of keys.
			long relHash = phashes[mover] ^ phashes[peekNextPlayer()] ^ cphashes[consecutivePasses]^cphashes[consecutivePasses+1];
			actions.add(new ForcedPass(relHash));
		}
		return actions;
	}
	
	/**
	 * Builds the hash change a capture from from to to would cause, before the board changes. The
	 * source and target stacks' height and ownership keys are XORed out, and the merged stack's
	 * keys are XORed in at to, using the mover's owner and the summed height.
	 */
	long calcHash(int from,int to)
	{
		long result = 0L;
		result ^= phashes[mover] ^ phashes[peekNextPlayer()];
		
		int owner = board[from];
		// remove the moving stack from the from
		result ^= hhashes[owner][from][height[from]];
		result ^= hashes[owner][from];
		// remove the to stack
		result ^= hhashes[board[to]][to][height[to]];
		result ^= hashes[board[to]][to];
		// add the new composite
		result ^= hhashes[owner][to][height[from]+height[to]];
		result ^= hashes[owner][to];
		// adjust consecutive passes
		result ^= cphashes[consecutivePasses]^cphashes[0];
		return result;
	}
	
	public void initHashes()
	{
		initHashes(4, topology.cellCount(), 4);
	}

	public void initHashes(int hashesD1, int hashesD2, int phashesD)
	{
		Random r = HashGenerator.classRng(getClass());
		// The third dimension is cellCount + 1, so any height up to a stack holding every piece
		// has a key.
		hhashes = HashGenerator.hashArray3D(r, hashesD1, hashesD2, hashesD2 + 1);
		hashes = HashGenerator.hashArray2D(r, hashesD1, hashesD2);
		phashes = HashGenerator.hashArray1D(r, phashesD);
		// cphashes has one more entry than phashes because generateActions reads the key at
		// consecutivePasses + 1.
		cphashes = HashGenerator.hashArray1D(r, phashesD + 1);
	}

	public int mcScore(final int player)
	{
		// A winner of -1 (all three scores equal) scores 0 for everyone. Otherwise every player
		// whose score equals the maximum gets 1, so tied leaders all count as winning.
		if (winner==-1) return 0;
		int max = Math.max(scores[G_WHITE],Math.max(scores[G_BLACK],scores[G_GREEN]));
		return scores[player]==max ? 1 : -1;
	}
	
	public String stateDescription()
	{	String scoreDescription = " (Black: " + scores[1] + ", Green: " + scores[2] + ", White: " + scores[3] + ")";
		if(winner==0)
		{
			return super.stateDescription()+ scoreDescription;
		}
		else if(winner>0 || (winner==-1))
		{
			return super.stateDescription()+ scoreDescription;
		}
		else
		{	int max = Math.max(scores[G_WHITE],Math.max(scores[G_BLACK],scores[G_GREEN]));
			StringBuilder sb = new StringBuilder();
			sb.append("Black ");
			sb.append(scores[G_BLACK]==max?"wins (":"loses (");
			sb.append(scores[G_BLACK]);
			sb.append("pts), ");
			sb.append("Green ");
			sb.append(scores[G_GREEN]==max?"wins (":"loses (");
			sb.append(scores[G_GREEN]);
			sb.append("pts), ");
			sb.append("White ");
			sb.append(scores[G_WHITE]==max?"wins (":"loses (");
			sb.append(scores[G_WHITE]);
			sb.append("pts)");
			return sb.toString();
		}
	}
	public void applyAction(ActionInstance rawAi)
	{
		if (rawAi.isPass())
		{
			consecutivePasses++;
			if (consecutivePasses >= numPlayers)
			{
				decideWinner();
			}
		}
		else
		{
			Translate ai = (Translate) rawAi;
			consecutivePasses = 0;
			int to = ai.getTo();
			int from = ai.getFrom();
			// Scores are updated first because updateScores reads the target's owner and height
			// before the merge overwrites them.
			updateScores(from,to);
			
			// place the stack
			stacks[to] = stacks[from] * POWERS_OF_3[height[to]] + stacks[to];
			board[to] = board[from];
			height[to] += height[from];
			greens[to] += greens[from];
			
			// remove the stack
			board[from] = 0;
			height[from] = 0;
			greens[from] = 0;
			stacks[from] = 0L;
		}
		advancePlayer();
	}

	void updateScores(int from,int to)
	{
		// the captured owner loses the height of the target stack
		scores[board[to]] -= height[to];
		
		// and the mover gains it
		scores[mover] += height[to];
		
	}
	
	/**
	 * A strict leader wins. If all three scores are equal the result is -1, and any other tie at
	 * the top is -5.
	 */
	void decideWinner()
	{
		if (scores[3] > scores[1] && scores[3] > scores[2])
		{
			winner = 3;
		}
		else if (scores[1] > scores[3] && scores[1] > scores[2])
		{
			winner = 1;
		}
		else if (scores[2] > scores[1] && scores[2] > scores[3])
		{
			winner = 2;
		}
		else if(scores[2]==scores[1] && scores[2]==scores[3])
		{   winner = -1;
		}
		else
		{	winner = -5;
		}
	}

	public GreenGame deepCopy()
	{
		return new GreenGame(this);
	}

	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GreenSkin());
		return skins;
	}


	public String getPlayerName(int playerid)
	{
		switch (playerid)
		{
			case G_BLACK:
				return "Black";
			case G_GREEN:
				return "Green";
			case G_WHITE:
				return "White";
			default:
				return super.getPlayerName(playerid);
		}
	}
	
	public List<DrawableItem> drawables(Object resolver)
	{	List<DrawableItem> results = super.drawables(resolver);
		GameDrawer drawer = (GameDrawer)resolver;
		for (int cell=topology.cellCount()-1; cell>=0; cell--)
		{
			if(board[cell]>0)
			{	String key = GreenSkin.key(stacks[cell],height[cell]);
				if(!drawer.containsKey(key))
				{
					drawer.add(key, GreenSkin.makeImage(drawer.cellSize(), stacks[cell], height[cell]));
				}
				results.add(new DrawableItem(cell,key));
			}
		}
		return results;
	}

	public int[] getOwnedPieceCounts()
	{
		// Counts the stacks each player owns, not the pieces inside them.
		int[] count = new int[4];
		for(int cell=topology.cellCount()-1;cell>=0;cell--)
		{
			if(board[cell]>0) { count[board[cell]]++; }
		}
		return count;
	}

	public void nullMove()
	{
		defaultNullMove();
	}
}
