/*
 * Turns the stacking game into a two-player contest over neutral green pieces. Black and white
 * start with equal shares of a quarter to a third of the cells each, and the rest is green. Any
 * first occupied cell along a radial can be captured, and scores count the green pieces gathered
 * into each player's stacks. The class extends calcHash and initHashes with green-count keys,
 * breaks score ties by tallest stack, and supplies the weighted position evaluation calcHeuristics
 * for minimax search. Its player ids differ from GreenGame's, which is why GreenerSkin has its own
 * colour and letter order.
 */
package game.nestor.green;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.GameDrawer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GreenerGame extends GreenGame implements MinimaxGame
{	
	
	public GreenerGame()
	{}

	public GreenerGame(final GreenerGame other)
	{
		super(other);
		// The evaluation weights are copied so a search copy evaluates positions exactly as its
		// source does.
		capturedGreensWt = other.capturedGreensWt;
		pieceWt = other.pieceWt;
		guardWt = other.guardWt;
		captureWt = other.captureWt;
		greenWt = other.greenWt;
	}
	
	public GreenerGame deepCopy()
	{
		return new GreenerGame(this);
	}
	
	/**
	 * Green is id 3 here, so stacks digits are 0 black, 1 white, 2 green.
	 */
	static final int GR_BLACK = 1;
	static final int GR_WHITE = 2;
	static final int GR_GREEN = 3;
	
	private int capturedGreensWt;
	private int pieceWt;
	private int guardWt;
	private int captureWt;
	private int greenWt;
	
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
			int min = cellCount/4;
			int max = cellCount/3;
			// actual lies between cellCount/4 and cellCount/3. With 36 cells it is 9 to 12, so 10
			// would give 10 white, 10 black and 16 green.
			int actual = min+rand.nextInt(max-min+1);
			
			int count = 0;
			int[] cells = FastMaths.randomPermutation(rand, cellCount);
			for(int cell : cells)
			{
				int owner = GR_GREEN;
				// The first actual shuffled cells go to white, the next actual to black, and the
				// rest stay green.
				if(count<actual) { owner = GR_WHITE; }
				else if(count<2*actual) { owner = GR_BLACK; }
				board[cell] = owner;
				stacks[cell] = owner - 1;
				if(owner == GR_GREEN)
				{
					greens[cell] = 1;
				}
				height[cell] = 1;
				count++;
			}
			// Weights come from JSON keys, with defaults 1, 12, 3, 0 and 6.
			capturedGreensWt = JSONUtilities.findInt(json,"capturedGreensWt",1);
			pieceWt=JSONUtilities.findInt(json,"pieceWt",12);
			guardWt = JSONUtilities.findInt(json,"guardWt",3);
			captureWt = JSONUtilities.findInt(json,"captureWt",0);
			greenWt = JSONUtilities.findInt(json,"greenWt",6);
	}

	
	public List<ActionInstance> generateActions()
	{
		if(!actions.isEmpty()) return actions;
		for(int cell=0;cell<board.length;cell++)
		{	if(board[cell]==mover)
			{	for(int radial[] : topology.radials()[cell])
				{
					for(int scell : radial)
					{
						// Unlike GreenGame, any occupied cell can be the target, including green
						// stacks and the mover's own stacks.
						if(board[scell]!=0)
						{	long relHash = calcHash(cell,scell);
							actions.add(new Translate(relHash,cell,scell));
							break;
						}
					}
				}
			}
		}
		if (actions.isEmpty())
		{
			long relHash = phashes[mover] ^ phashes[peekNextPlayer()] ^ cphashes[consecutivePasses]^cphashes[consecutivePasses+1];
			actions.add(new ForcedPass(relHash));
		}
		return actions;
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
	long calcHash(int from,int to)
	{	long result = super.calcHash(from,to);
		// Every stack has a green-count key, zero greens included, so both stacks' keys go and the
		// merged stack's key comes in on every capture.
		result ^= ghashes[board[from]][from][greens[from]];
		result ^= ghashes[board[to]][to][greens[to]];
		result ^= ghashes[board[from]][to][greens[from]+greens[to]];
		return result;
	}
	public void initHashes(int hashesD1, int hashesD2, int phashesD)
	{
		Random r = HashGenerator.classRng(getClass());
		hhashes = HashGenerator.hashArray3D(r, hashesD1, hashesD2, hashesD2 + 1);
		hashes = HashGenerator.hashArray2D(r, hashesD1, hashesD2);
		// ghashes is drawn between hashes and phashes from the same class-seeded sequence, so
		// moving this call would change every key generated after it.
		ghashes = HashGenerator.hashArray3D(r, hashesD1, hashesD2, hashesD2 + 1);
		phashes = HashGenerator.hashArray1D(r, phashesD);
		cphashes = HashGenerator.hashArray1D(r, phashesD + 1);
	}
	/**
	 * Only greens in the target change hands. Merging onto the mover's own stack subtracts and
	 * adds the same amount, so it leaves the score unchanged.
	 */
	void updateScores(int from,int to)
	{	// the captured owner loses the greens in the target stack
		if(board[to]<scores.length) { scores[board[to]] -= greens[to]; }	
		// and the mover gains them
		scores[mover] += greens[to];
		
	}
	
	public int mcScore(final int player)
	{	
		// A draw gives 0. Otherwise only the recorded winner gets 1.
		if (winner==-1) return 0;
		return player==winner ? 1 : -1;
	}
	
	public String getPlayerName(int playerid)
	{	switch (playerid)
		{
		case GR_BLACK:
			return "Black";
		case GR_WHITE:
			return "White";
		case GR_GREEN:
			return "Green";
		default:
			return super.getPlayerName(playerid);
		}
	}
	
	void decideWinner()
	{
		// More captured greens wins outright. The tallest-stack and draw steps below are reached
		// only when black and white are equal.
		if(scores[GR_WHITE]>scores[GR_BLACK])
		{
			winner = GR_WHITE;
			return;
		}
		else if(scores[GR_BLACK]>scores[GR_WHITE])
		{
			winner = GR_BLACK;
			return;
		}
		// tie on greens: the tallest stack decides
		int[] max = new int[numPlayers+1];
		for(int cell=0,len=height.length;cell<len;cell++)
		{
			int player = board[cell];
			// Green-owned stacks are ignored, so only black and white heights compete.
			if(player==0 || player==GR_GREEN) { continue; }
			max[player] = Math.max(max[player],height[cell]);
		}
		if (max[GR_WHITE]>max[GR_BLACK])
		{
			winner = GR_WHITE;
			return;
		}
		else if (max[GR_BLACK]>max[GR_WHITE])
		{
			winner = GR_BLACK;
			return;
		}
		winner = -1;
	}
	
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		GameDrawer drawer = (GameDrawer)resolver;
		for (int cell=topology.cellCount()-1; cell>=0; cell--)
		{
			if(board[cell]>0)
			{	String key = GreenerSkin.key(stacks[cell],height[cell]);
				if(!drawer.containsKey(key))
				{
					drawer.add(key, GreenerSkin.makeImage(drawer.cellSize(), stacks[cell], height[cell]));
				}
				results.add(new DrawableItem(cell,key));
			}
		}
		return results;
	}
	
	public String stateDescription()
	{	
		// Heights are gathered per owner, including green, so the array needs room for index 3.
		int[] max = new int[numPlayers+2];
		for(int cell=0;cell<height.length;cell++)
		{	if(board[cell]!=0) { max[board[cell]] = Math.max(max[board[cell]],height[cell]);} 
		}
		
		String scoreDescription = " (Black: g="+scores[GR_BLACK]+" ht="+max[GR_BLACK]
					+", White: g="+scores[GR_WHITE]+" ht="+max[GR_WHITE]+")";
		if(winner==0)
		{
			return getPlayerName(mover) + " to move" + scoreDescription;
		}
		else if(winner>0) 
		{
			return getPlayerName(winner) + " won" + scoreDescription;
		}
		else {return STATE_DESCRIPTIONS[-winner] + scoreDescription; }
	}

	public List<Skin> skins()
	{
		// The list is built fresh from the inherited skin field rather than from super.skins(), so
		// GreenSkin is not offered for this game.
		List<Skin> skins = new ArrayList<Skin>();
		skins.add(skin);
		skins.add(new GreenerSkin());
        return skins;
	}
	
	/**
	 * Scores black and white per stack. Each starts at ten points per captured green and adds
	 * pieceWt for every stack owned. Along each radial the first occupied cell adds guardWt if it
	 * belongs to the same owner, captureWt plus capturedGreensWt per green if it belongs to the
	 * opponent, or greenWt if it is a green stack.
	 */
	public int[] calcHeuristics()
	{	int[] base = new int[scores.length];
		base[GR_WHITE] = 10*scores[GR_WHITE];
		base[GR_BLACK] = 10*scores[GR_BLACK];
		for(int cell=0;cell<board.length;cell++)
		{	int owner = board[cell];
			if(owner!=0)
			{	base[owner] += pieceWt;
				for(int radial[] : topology.radials()[cell])
				{
					for(int scell : radial)
					{	if(board[scell]==owner)
						{	base[owner] += guardWt;
							break;
						}
						else if(board[scell]==(owner^3)) 
						{ 	base[owner] += captureWt+greens[scell]*capturedGreensWt;
							break; 
						}
						else if(board[scell]==GR_GREEN)
						{	base[owner] += greenWt;
							break;
						}
					}
				}
			}
		}
		return base;
	}

	public void nullMove()
	{
		defaultNullMove();
	}

	public boolean isStable() {
		return true;
	}

	public boolean isHeuristic() {
		return true;
	}
}
