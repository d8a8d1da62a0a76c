/*
 * Plays a two-player game where each side's nine pieces slide along board rays to capture enemy
 * pieces or reach their own goal cell. init places the pieces from LOCS and precomputes
 * goal-closeness weights. generateActions builds AboyneMove entries whose from field is a piece
 * index, and applyAction updates board and pieces together so the two arrays stay in step.
 * calcHeuristics and recommendedMoveOrder reuse the same stuck and ray rules to score positions
 * and order moves for search. Copies duplicate both arrays but share DIST_WEIGHTS, which nothing
 * writes after init.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import game.HeuristicGame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import world.piece.skin.FilePieceSkinImpl;
import world.piece.skin.GoStoneSkin;

public class Aboyne extends HeuristicGame
{
	private static final String[] PIECE_IMAGES = new String[] { 
		null, "white_goal200.png", "black_goal200.png"
	};

	private static final int PIECE_COUNT = 9;
	/**
	 * First index in pieces for each player: player 1 owns indices 0..8 and player 2 owns 9..17.
	 * Slot 0 is unused.
	 */
	static final int []OFFSETS = new int[] { -1, 0, PIECE_COUNT };
	/**
	 * Maps a board value to its owner. Because board stores piece index plus one, 0 is empty, 1..9
	 * is player 1 and 10..18 is player 2.
	 */
	static final int []RLOOKUP = new int[] { 0,1,1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,2 };
	
	/**
	 * Per-player closeness to that player's goal: 256 at the goal, halved for each step of
	 * Chebyshev distance. Row 0 is unused.
	 */
	int[][] DIST_WEIGHTS;

	/**
	 * Each cell holds the occupying piece index plus one, or 0 when empty.
	 */
	protected int[] board;
	/**
	 * Each piece index holds its cell, or -1 once the piece has been captured.
	 */
	protected int[] pieces;
	
	/**
	 * A player wins by moving onto its own entry here, and may not move onto the enemy's entry
	 * while it is empty.
	 */
	private final static int[] GOALS = new int[] { -1, 36, 44 }; 
	
	//@formatter:off
	private static final String[] LOCS = new String[] {
		"i1", "i2", "i3", "i4", "h5", "h6", "g7", "f8", "e9",
		"e1", "d2", "c3", "b4",       "b5",
		"a6", "a7", "a8", "a9"
	};
	//@formatter:on

	private int numMovesWt;
	private int numLivingPiecesWt;
	private int numActivePiecesWt;
	private int cumGoalDistanceWt;
	private int numCapturesWt;
	
	// This is so woefully generic we can probably use it everywhere
	private static final FilePieceSkinImpl PIECE_SKIN = new FilePieceSkinImpl(PIECE_IMAGES);
	
	public Aboyne()
	{
	}
	
	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		
		final int numCells = topology.cellCount();
		board = new int[numCells];
		pieces = new int[2*PIECE_COUNT];;
		
		int count = 0;
		// count runs from 0 to 17, so the first nine names become player 1's pieces and the last
		// nine become player 2's.
		for(String cellName : LOCS)
		{
			pieces[count] = topology.descriptionToCell(cellName).cellId;
			board[pieces[count]] = count+1;
			count++;
		}

		DIST_WEIGHTS = new int[3][topology.cellCount()];
		for(int player = 1; player<=2; player++)
		{
			final int [] goal = topology.getCell(GOALS[player]).gridPos;
			for(int cell = 0; cell<topology.cellCount(); cell++)
			{
				final int [] cellPos = topology.getCell(cell).gridPos;
				final int dx = Math.abs(goal[0]-cellPos[0]);
				final int dy = Math.abs(goal[1]-cellPos[1]);
				final int dist = Math.max(dx, dy);
				// Example: goal at (4,4) and cell at (6,3) give dx 2 and dy 1, so dist is 2 and
				// the weight is 256>>2 = 64. A distance of 9 or more gives 0.
				DIST_WEIGHTS[player][cell] = 256>>dist;
			}
		}
		
		numMovesWt = JSONUtilities.findInt(json,"numMovesWt",0);
		numLivingPiecesWt = JSONUtilities.findInt(json,"numLivingPiecesWt",0);
		numActivePiecesWt = JSONUtilities.findInt(json,"numActivePiecesWt",0);
		numCapturesWt = JSONUtilities.findInt(json,"numCapturesWt",0);
		// Every weight defaults to 0 except goal distance, which defaults to 1, so by default a
		// score is the summed goal weights of the movable pieces.
		cumGoalDistanceWt = JSONUtilities.findInt(json,"cumGoalDistanceWt",1);
	}
	public Aboyne(final Aboyne target)
	{
		super(target);
		board = Arrays.copyOf(target.board, target.board.length);
		pieces = Arrays.copyOf(target.pieces, target.pieces.length);
		
		this.numMovesWt = target.numMovesWt;
		this.numLivingPiecesWt = target.numLivingPiecesWt;
		this.numActivePiecesWt = target.numActivePiecesWt;
		this.cumGoalDistanceWt = target.cumGoalDistanceWt;	
		this.numCapturesWt = target.numCapturesWt;
		
		this.DIST_WEIGHTS = target.DIST_WEIGHTS;
	}
	
	@Override
	public Map<String,Object> mglDefaults()
	{
		Map<String,Object> defaults = super.mglDefaults();
		defaults.put("size", 5);		
		return defaults;
	}
	
	@Override
	public List<ActionInstance> generateActions()
	{
		// The actions list works as a cache and is returned unchanged once it has been filled.
		if( actions.size()>0 ) return actions;		
		
		final int ENEMY = mover ^ 3;

		for( int p = OFFSETS[mover]; p<OFFSETS[mover]+PIECE_COUNT; p++ )
		{
			final int startCell = pieces[p];
			
			if( startCell != -1 )
			{
				// a piece next to an enemy piece cannot move
				boolean isStuck = false;
				// A piece is stuck if any neighbouring cell holds an enemy piece, whatever the
				// other neighbours hold.
				for( int cell:topology.neighbours()[startCell] )
				{
					isStuck |= (RLOOKUP[board[cell]] == ENEMY);
				}
				
				if( !isStuck )
				{
					for( int[] line: topology.radials()[startCell] )
					{
						// Own pieces and an empty enemy goal are passed over, so a piece slides
						// through them. The first empty cell or enemy piece ends the ray with one
						// move, so each ray yields at most one move.
						for( int cell:line )
						{
							int owner = RLOOKUP[board[cell]];
							if( ( owner==0 && cell!=GOALS[ENEMY] ) || owner==ENEMY )
							{
								// Hash of the resulting position: the piece's hash is moved from
								// start to target, and a captured enemy's hash is removed.
								long newhash = phashes[0]^hashes[mover][startCell]^hashes[mover][cell];
								if( owner == ENEMY )
								{
									newhash ^= hashes[ENEMY][cell]; 
								}
								// The from field holds the piece index p rather than a cell.
								// AboyneMove.fromCell turns it back into a cell.
								actions.add( new AboyneMove( newhash, p, cell ) );
								break;
							}
						}
					}
				}
			}
		}

		// A mover with no legal move gets a single forced pass, which applyAction scores as a
		// loss.
		if( actions.isEmpty() ) actions.add(new ForcedPass(phashes[0]));
		return actions;
	}


	@Override
	public void applyAction(final ActionInstance ai)
	{
		if( ai.isPass() )
		{
			// Passing hands the win to the opponent and does not advance the player.
			winner = mover ^ 3;
			return;
		}
		
		Translate t = (Translate) ai;
		int pieceId = t.getFrom();
		board[pieces[pieceId]] = 0;
		if( board[t.getTo()]!=0 )
		{
			// The target's board value minus one is the captured piece's index, which is then
			// marked -1 in pieces.
			final int captured = board[t.getTo()]-1;
			pieces[captured] = -1;
		}
		
		board[t.getTo()] = pieceId+1;
		pieces[pieceId] = t.getTo();
		
		// The win is checked for the player who just moved, before advancePlayer changes mover.
		if( t.getTo()==GOALS[mover] ) winner = mover;
		advancePlayer();	
	}
	
	@Override
	public Aboyne deepCopy() {
		return new Aboyne(this);
	}
	
	@Override
	public int[] getOwnedPieceCounts()
	{
		// Indexed by owner, so count[0] stays 0 because empty cells are skipped.
		int [] count = new int[1+numPlayers];
		for( int cell:topology.liveCells() )
		{
			if( board[cell] != 0 ) count[RLOOKUP[board[cell]]]++;
		}
		return count;
	}
	
	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		skins.add(PIECE_SKIN);
		return(skins);
	}

	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		
		for( int cell:topology.liveCells() )
		{
			if( cell == GOALS[1] )
			{
				results.add(new DrawableItem(cell, PIECE_SKIN.getClass().getSimpleName()+"#1"));
			}
			else if( cell == GOALS[2] )
			{
				results.add(new DrawableItem(cell, PIECE_SKIN.getClass().getSimpleName()+"#2"));
			}
			if( board[cell] != 0 )
			{
				results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName()+"#"+RLOOKUP[board[cell]]));
			}
		}
		return results;
	}

	@Override
	public int[] calcHeuristics()
	{
		int [] scores = new int[3];
	
		for(int who=1; who<=2; who++)
		{
			final int ENEMY = who ^ 3;
			
			int numMoves = 0;
			int numLivingPieces = PIECE_COUNT;
			int numActivePieces = 0;
			int numCaptures = 0;
			int cumGoalDistance = 0;
			
			for( int p = OFFSETS[who]; p<OFFSETS[who]+PIECE_COUNT; p++ )
			{
				boolean canMove = false;
				final int startCell = pieces[p];
				if( startCell != -1 )
				{
					boolean isStuck = false;
					for( int cell:topology.neighbours()[startCell] )
					{
						isStuck |= (RLOOKUP[board[cell]] == ENEMY);
					}
					
					if( !isStuck )
					{
						for( int[] line: topology.radials()[startCell] )
						{
							for( int cell:line )
							{
								int owner = RLOOKUP[board[cell]];
								// Here any empty cell counts as a target, the enemy goal included,
								// and a target holding an enemy piece also counts as a capture.
								if( owner==0 || owner==ENEMY )
								{
									canMove = true;
									numMoves++;
									if( owner == ENEMY ) numCaptures++;
									break;
								}
							}
						}
						
					}
				}
				else
				{
					// Removed from the living count when pieces[p] is -1, that is, when the piece has been captured.
					numLivingPieces--;
				}
				
				if( canMove )
				{
					numActivePieces++;
					// startCell is a live cell here, because canMove is only set for pieces not
					// marked -1.
					cumGoalDistance += DIST_WEIGHTS[who][startCell];
				}
			}
			
			// Example with default weights: two movable pieces at goal distances 1 and 3 score
			// 1*(128+32) = 160.
			scores[who] += numMovesWt*numMoves;
			scores[who] += numLivingPiecesWt*numLivingPieces;
			scores[who] += numActivePiecesWt*numActivePieces;
			scores[who] += cumGoalDistanceWt*cumGoalDistance;
			scores[who] += numCapturesWt*numCaptures;
		}		
		
		return scores;
	}


	private static final int WIN = -10000;
	private static final int CAPTURE = -500;
	
	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
	{
		int weights[] = new int[numActions()];
		// With a single action, the ordering is just index 0.
		if( weights.length==1 ) return new int[1];

		
		for(int i = 0; i<weights.length; i++)
		{
			final ActionInstance ai = actions.get(i);
			final int from = ai.fromCell(this);
			final int to = ai.toCell(this);
			if( board[to] != 0  )
			{
				weights[i] += CAPTURE;
			}
			if( to == GOALS[mover] )
			{
				weights[i] += WIN;
			}
			
			// Capture, win and approach all make the weight more negative. Example: capturing
			// while moving from distance 2 to distance 1 gives -500 + (64-128) = -564.
			weights[i] += DIST_WEIGHTS[mover][from]-DIST_WEIGHTS[mover][to];
		}

		return FastMaths.weightSort(weights);
	}
	
	
	/**
	 * Translate whose from field is a piece index. fromCell resolves it through pieces in the
	 * given Aboyne, so the result follows that position.
	 */
	public static class AboyneMove extends Translate
	{
		public AboyneMove(final long relhash, final int from, final int to)
		{
			super(relhash,from,to);
		}
	
		@Override
		public int fromCell(Domain resolver)
		{
			Aboyne am = (Aboyne) resolver;
			return am.pieces[getFrom()];
		}
	};

}
