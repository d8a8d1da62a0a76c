/*
 * Plays rounds of a triangle-capture game on a square grid. init precomputes, for every live cell,
 * each triangle that has that cell as its apex: its two prong cells, its size, its orientation and
 * the cells captured inside it, so generateActions and applyAction only look these tables up. A
 * move slides a player's stone in a straight line over neutral stones onto an apex whose two
 * prongs that player already holds, and turns the stones inside neutral. When a round ends,
 * calcWinner scores it and then either sets winner or calls prepareForRound to deal a new board.
 * Copies share the precomputed tables and clone the state that changes.
 */
package game.xoliba;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;

import game.BaseGame;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public class XolibaGame extends BaseGame
{
    // Indices to the adjacency array
    static final int NW = 0;
    static final int N = 1;
    static final int NE = 2;
    static final int E = 3;
    static final int SE = 4;
    static final int S = 5;
    static final int SW = 6;
    static final int W = 7;

    /**
     * Holds 0 for dead cells, a player id for that player's stones and NEUTRAL for neutral stones;
     * in the hash, neutral stones use index 0 rather than 4.
     */
    private int[] board;
    private int[] counts; // How many of each player's stones have been captured
    /**
     *  For each cell, the pairs of prong cells of every triangle that has that cell as its apex.
     */
    int[][][] triangles;

    /**
     *  Same as triangles, but only size-of-triangle for each prong.
     */
    int[][] tsize;

    /**
     *  Same as triangles, but only orientation for each prong.
     */
    int[][] orientation;
    
    /**
     * captures[cell][t] lists the cells scanned when triangle t with apex cell is played; its
     * length is CAPTURES_BY_SIZE of that triangle's size.
     */
    private int[][][] captures;
    private int movesSinceLastCapture = 0; // Required to determine the end of game
    private int round = 0;
    /**
     * Counts consecutive passes per player; applyAction resets a player's entry whenever that
     * player moves.
     */
    private int[] passes;
    private int[] cumulativeScores;
    /**
     * Signed score for each round: positive when player 1 scored, negative when player 2 scored, 0
     * when neither did.
     */
    private int[] allScores;
    
    // Used to decide how to draw the last triangle played
    private int lastCell;
    private int lastSize;
    private int lastOrientation;
    
    private static final int WINNING_SCORE = 50;
    /**
     * Indexed by numPlayers: a round ends once any player has lost 15 stones in a two-player game,
     * or 10 in a three-player game.
     */
    private static final int[] MAX_CAPTURED_PIECES = new int[] { 0, 0, 15, 10 };
    private static final String[] PLAYER_NAMES = { "White","Red","Blue","Green","White"};
    private static final int NEUTRAL = 4;

    /**
     * How many stones get captured by playing a triangle of the given size
     */
    private static final int[] CAPTURES_BY_SIZE = new int[] { 1,6,13 };

    /**
     * Each row gives the two prong directions, which are at equal distance from the apex, and the
     * step direction used to scan each row from the first prong's side to the second's. For
     * {NW,NE,E}, the prongs lie NW and NE of the apex and rows are scanned eastward.
     */
    static final int[][] DIRNS = new int[][] 
                                { {NW,NE,E},
                                  {NE,SE,S},
                                  {SE,SW,W},
                                  {SW,NW,N} };
    
    /**
     * For each entry in this array, the first item is the direction to the first prong, the third is the
     * direction to the second prong (at twice the distance) and also the direction to iterate along each row,
     * and the second is the direction from the first prong towards the second prong
     */
    static final int[][] DIRNS2 = new int[][]
            { {NE,NW,N}, {NW,NE,N}, {NE,SE,E}, {SE,NE,E}, {SE,SW,S}, 
              {SW,SE,S}, {NW,SW,W}, {SW,NW,W} };
    
    /**
     * The opposite of each direction index; for example, OPP[NE] is SW.
     */
    private static final int[] OPP = new int[] { SE, S, SW, W, NW, N, NE, E };

    /**
     * There are 12 orientation groups, and init allocates three slots per group for each cell
     * before trimming the unused ones.
     */
    private static final int MAX_TRIANGLES_PER_POINT = DIRNS.length + DIRNS2.length;
    
    /**
     * prepareForRound checks these cells to choose which player starts.
     */
    private static final int[] CORNERS = new int[] { 1, 5, 7, 13, 35, 41, 47, 43 };

    /**
     * The starting capacity of allScores; calcWinner doubles it whenever more rounds are played.
     */
    private static final int MAX_ROUNDS = 20;


	public XolibaGame()
	{		
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver,json);
		board = new int[topology.cellCount()];
		cumulativeScores = new int[numPlayers+1];
		allScores = new int[MAX_ROUNDS];
        triangles = new int[topology.cellCount()][][];
        tsize = new int[topology.cellCount()][];
        orientation = new int[topology.cellCount()][];
        captures = new int[topology.cellCount()][][];
        
        for (int cell=0; cell < triangles.length; cell++) {
        	if (!topology.deadCells()[cell]) {
        		int[][] radials = topology.radials()[cell];
        		
    	        // These tables are filled up to idx and are trimmed to that length after both
    	        // direction loops finish.
    	        triangles[cell] = new int[MAX_TRIANGLES_PER_POINT*3][2];
    	        tsize[cell] = new int[MAX_TRIANGLES_PER_POINT*3];
    	        orientation[cell] = new int[MAX_TRIANGLES_PER_POINT*3];
    	        captures[cell] = new int[MAX_TRIANGLES_PER_POINT*3][];
    	        int idx = 0;
    	        int dnIdx = 0;
    	        for (int[] dirns: DIRNS) {
    	        	int d1 = dirns[0];
    	        	int d2 = dirns[1];
    	        	// A triangle of size dist+1 exists only while both radials reach that far.
    	        	for (int dist=0,max=Math.min(radials[d1].length, radials[d2].length); dist < max; dist++) {
    	        		triangles[cell][idx][0] = radials[d1][dist];
    	        		triangles[cell][idx][1] = radials[d2][dist];
    	        		tsize[cell][idx] = dist+1;
    	        		orientation[cell][idx] = dnIdx;
    	        		
    	        		captures[cell][idx] = new int[CAPTURES_BY_SIZE[dist]];
    	        		int cidx=0;
    	        		// Row dist2 runs from the d1 radial to the d2 radial at distance dist2,
    	        		// stepping dirns[2]. Both row ends are stored only for rows before the
    	        		// prong row, and the cells strictly between the ends are always stored.
    	        		// For size 1, only the N cell between the NW and NE neighbours is stored.
    	        		for (int dist2=0; dist2 <= dist; dist2++) {
    	        			// The prongs of the triangle are not stored in captures
    	        			int from = radials[d1][dist2];
    	        			int to = radials[d2][dist2];
    	        			if (dist2 < dist) captures[cell][idx][cidx++] = from;
    	        			if (dist2 < dist) captures[cell][idx][cidx++] = to;
    	        			while (from != to) {
    	        				from = topology.adjacencies()[from][dirns[2]];
    	        				if (from != to) {
    	        					captures[cell][idx][cidx++] = from;
    	        				}
    	        			}
    	        		}
    	        		
    	        		idx++;
    	        	}
    	        	dnIdx++;
    	        }
    	        for (int[] dirns: DIRNS2) {
    	        	int d1 = dirns[0];
    	        	int d2 = dirns[2];
    	        	// The second prong lies at twice the first prong's distance, so the d2 radial
    	        	// must be at least 2*(dist+1) long; index 1+2*dist is that distance.
    	        	for (int dist=0,max=Math.min(radials[d1].length, radials[d2].length / 2); dist < max; dist++) {
    	        		triangles[cell][idx][0] = radials[d1][dist];
    	        		triangles[cell][idx][1] = radials[d2][1+(2*dist)];
    	        		tsize[cell][idx] = dist+1;
    	        		orientation[cell][idx] = dnIdx;
    	        		
    	        		captures[cell][idx] = new int[CAPTURES_BY_SIZE[dist]];
    	        		// This scan starts from the first prong's own radials, running back in the
    	        		// OPP direction and along dirns[1], and steps across each row by dirns[2].
    	        		int[][] radialsFromObtuse = topology.radials()[triangles[cell][idx][0]];
    	        		int cidx=0;
    	        		for (int dist2=0; dist2 <= dist; dist2++) {
    	        			// The prongs of the triangle are not stored in captures
    	        			int from = radialsFromObtuse[OPP[dirns[0]]][dist2];
    	        			int to = radialsFromObtuse[dirns[1]][dist2];
    	        			if (dist2 < dist) captures[cell][idx][cidx++] = from;
    	        			if (dist2 < dist) captures[cell][idx][cidx++] = to;
    	        			while (from != to) {
    	        				from = topology.adjacencies()[from][dirns[2]];
    	        				if (from != to) {
    	        					captures[cell][idx][cidx++] = from;
    	        				}
    	        			}
    	        		}
    	        		
    	        		idx++;
    	        	}
    	        	dnIdx++;
    	        }
    	        
    	        triangles[cell] = Arrays.copyOf(triangles[cell],idx);
    	        tsize[cell] = Arrays.copyOf(tsize[cell],idx);
    	        orientation[cell] = Arrays.copyOf(orientation[cell],idx);
    	        captures[cell] = Arrays.copyOf(captures[cell],idx);
        	} else {
    	        triangles[cell] = new int[0][2];
    	        tsize[cell] = new int[0];
    	        captures[cell] = new int[0][0];
        	}
        }
		
		prepareForRound();
	}

	/**
	 * Fill the board with pieces randomly and set up other stuff
	 */
	void prepareForRound() {
		// The generator is reseeded and one permutation is discarded for each round already
		// played, so round r deals the (r+1)th permutation. Every copy with the same seed
		// therefore deals the same sequence of boards.
		Random random = new Random(seed);
		for (int i=0; i < round; i++) {
			// Ensures that the permutations line up with those in other copies of the game, and also with one another
			FastMaths.randomPermutation(random,board.length);
		}
		
		int[] cells = FastMaths.randomPermutation(random, board.length);
		int idx=0;
		for (int cell: cells) {
			if (!topology.deadCells()[cell]) {
				// In permutation order, the first 17 live cells get player 1, the next 17 get
				// player 2, and the rest are neutral; each placed stone is folded into hash.
				if (idx < 17) {
					board[cell] = 1;
					hash ^= hashes[1][cell];
				} else if (idx < 34) {
					board[cell] = 2;
					hash ^= hashes[2][cell];
				} else {
					board[cell] = 4;
					hash ^= hashes[0][cell];
				}
				idx++;
			}
		}
		
		// Capture counts, passes and the no-capture counter restart for each round, while
		// cumulativeScores carries over.
		counts = new int[numPlayers+1];
		movesSinceLastCapture = 0;
		passes = new int[numPlayers+1];

		// rcount is the number of player 1 stones minus player 2 stones on the CORNERS cells. For
		// example, with 5 versus 3, rcount is 2 and player 2 moves first; a tie gives the first
		// move to player 1.
		int rcount=0;
		for (int cell: CORNERS) {
			if (board[cell] == 1) rcount++;
			if (board[cell] == 2) rcount--;
		}
		
		mover = rcount > 0 ? 2 : 1;
		
		// A value of -1 means drawables has no recent triangle to highlight.
		lastCell = -1;
		lastSize = -1;
		lastOrientation = -1;
	}
	
	public XolibaGame(XolibaGame target)
	{
		super(target);
		counts = target.counts.clone();
		board = target.board.clone();
		movesSinceLastCapture = target.movesSinceLastCapture;
		passes = target.passes.clone();
		cumulativeScores = target.cumulativeScores.clone();
		allScores = target.allScores.clone();
		round = target.round;
		lastCell = target.lastCell;
		lastSize = target.lastSize;
		lastOrientation = target.lastOrientation;
		
		// These tables are written only in init, so copies share them instead of cloning them.
		triangles = target.triangles;
		captures = target.captures; // Static stuff does not get copied
		tsize = target.tsize;
		orientation = target.orientation;
	}
	
	@Override
	public XolibaGame deepCopy() {
		return new XolibaGame(this);
	}

    @Override
	public List<ActionInstance> generateActions()
    {
        // The cached list is returned until it is cleared, as nullMove does.
        if (!actions.isEmpty()) return actions;

        for(int cell=0; cell<board.length; cell++) {
            if(board[cell] == mover) {
                // Each radial is walked outward from the mover's stone, and every neutral cell
                // passed is a possible apex to land on; the walk stops at a stone or a dead cell.
                for(int[] radial: topology.radials()[cell]) {
                	for (int rcell : radial) {
                		if (board[rcell] != NEUTRAL) {
                			break; // Stop this radial at the first cell that is not neutral
                		} else {
                			for (int p=0; p < triangles[rcell].length; p++) {
                				int[] prongs = triangles[rcell][p];
                				// Both prongs must hold the mover's stones other than the moving
                				// stone, which leaves its cell.
                				if (prongs[0] != cell && prongs[1] != cell && board[prongs[0]] == mover && board[prongs[1]] == mover) {
                					actions.add(new TriangleMove(cell, rcell, p));
                				}
                			}
                		}
                	}
                }
            }
        }
        if(actions.isEmpty()) {
            // A pass is offered only when no triangle move exists.
            actions.add(new ForcedPass(-1));
        }
        
        return actions;
    }

    /**
     * Moves the piece to the apex of the triangle, captures the stones inside it, and ends the round
     * when a capture limit, the no-capture limit or repeated passing is reached.
     */
	@Override
	public void applyAction(ActionInstance ai)
	{
		if (!ai.isPass())
		{
            TriangleMove t = (TriangleMove)ai;
            int from = t.getFrom();
            int to = t.getTo();
            
            // The stone's hash component moves from `from` to `to`, and the neutral component
            // (index 0) moves the other way, matching the swap with the neutral stone that was on
            // `to`.
            board[to] = board[from];
    		board[from] = NEUTRAL;
    		hash ^= hashes[mover][from];
    		hash ^= hashes[mover][to];
            hash ^= hashes[0][from];
            hash ^= hashes[0][to];
            
            ++movesSinceLastCapture;
            
            // Kept so that drawables can outline the triangle that was just played.
            lastCell = to;
            lastSize = tsize[to][t.tidx];
            lastOrientation = orientation[to][t.tidx];
            
            // Apply captures
            for (int ccell : captures[to][t.tidx]) {
            	// Cells holding 0 or NEUTRAL are skipped. Each captured stone turns neutral, adds
            	// one to its owner's lost count and resets the no-capture counter.
            	int owner = board[ccell];
            	if (owner != 0 && owner != NEUTRAL) {
            		hash ^= hashes[owner][ccell];
            		hash ^= hashes[0][ccell];
					board[ccell] = NEUTRAL;
					counts[owner]++;
            		movesSinceLastCapture = 0;
            	}
            }
            
            passes[mover] = 0;
    		
    		// The round ends after 30 moves without a capture or when a player's lost count
    		// reaches the limit. The return skips advancePlayer because the new deal in
    		// prepareForRound picks the next mover.
    		if (movesSinceLastCapture >= 30 || counts[1] >= MAX_CAPTURED_PIECES[numPlayers] || 
            		counts[2] >= MAX_CAPTURED_PIECES[numPlayers] ||
            		(numPlayers == 3 && counts[3] >= MAX_CAPTURED_PIECES[numPlayers])) {
        		calcWinner();
        		return;
            } 
        } else {
            passes[mover]++;
            // Two consecutive passes by the same player end the round.
            if(passes[mover] >= 2) {
            	calcWinner();
        		return;
            }
        }

        advancePlayer();
		
		// Flips the side-to-move component of the hash on every turn change.
		hash ^= phashes[0];
	}

	/**
	 * Finds the winner for this round and updates scores
	 */
	private void calcWinner() {
		// A player's largest triangle is the biggest tsize among triangles whose apex and both
		// prongs hold that player's stones.
		int[] largestTriangle = new int[numPlayers+1];
		for (int cell=0; cell < board.length; cell++) {
			int owner = board[cell];
			if (owner > 0 && owner <= numPlayers) {
				for (int t=0; t < triangles[cell].length; t++) {
					if (tsize[cell][t] > largestTriangle[owner] && board[triangles[cell][t][0]] == owner && board[triangles[cell][t][1]] == owner) {
						largestTriangle[owner] = tsize[cell][t];
					}
				}			
			}
		}
		
		// The array is grown before writing, so round can exceed MAX_ROUNDS.
		if (round >= allScores.length) {
			allScores = Arrays.copyOf(allScores, allScores.length * 2);
		}
		// Only a strictly larger triangle scores, earning its size times the stones the opponent
		// lost. For example, if player 1's best triangle is 3 and player 2 has lost 8 stones,
		// player 1 gains 24 and allScores[round] becomes 24; equal sizes score nothing.
		if (largestTriangle[1] > largestTriangle[2]) {
			allScores[round] = counts[2]*largestTriangle[1];
			cumulativeScores[1] += counts[2]*largestTriangle[1];
			if (cumulativeScores[1] >= WINNING_SCORE) {
				winner = 1;
			}
		} else if (largestTriangle[2] > largestTriangle[1]) {
			allScores[round] = -(counts[1]*largestTriangle[2]);
			cumulativeScores[2] += counts[1]*largestTriangle[2];
			if (cumulativeScores[2] >= WINNING_SCORE) {
				winner = 2;
			}
		}
		
		// allScores starts with MAX_ROUNDS entries and is grown above when more rounds are played.
		round++;
		// Once a winner exists, no new deal is made, so the final board stays for drawables to
		// show.
		if (winner==0) {
			prepareForRound();
		}
	}

	@Override
	public String getPlayerName(int playerId)
	{
		return PLAYER_NAMES[playerId];
	}
	
	@Override
	public String stateDescription()
	{
		if (winner != 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(getPlayerName(winner)).append(" won after ").append(round).append(round > 1 ? " rounds" : " round");
			for (int i=1; i <=numPlayers; i++) {
				sb.append("\n").append(getPlayerName(i)).append(": score=").append(cumulativeScores[i]).append(" (");
				for (int r=0; r<round; r++) {
					if (r>0) sb.append(",");
					// Player 1 is credited with the positive round scores and player 2 with the
					// negative ones as absolute values; other rounds show 0.
					sb.append((i==1 && allScores[r] > 0) || (i==2 && allScores[r] < 0) ? Math.abs(allScores[r]) : 0);
				}
				sb.append(")");
			}
			return sb.toString();
		}

		// Uses the same largest-triangle search as calcWinner.
		int[] largestTriangle = new int[numPlayers+1];
		for (int cell=0; cell < board.length; cell++) {
			int owner = board[cell];
			if (owner > 0 && owner <= numPlayers) {
				for (int t=0; t < triangles[cell].length; t++) {
					if (tsize[cell][t] > largestTriangle[owner] && board[triangles[cell][t][0]] == owner && board[triangles[cell][t][1]] == owner) {
						largestTriangle[owner] = tsize[cell][t];
					}
				}			
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Round "+(round+1)).append(". ");
		sb.append(super.stateDescription());
		for (int i=1; i <=numPlayers; i++) {
			sb.append("\n");
			sb.append(getPlayerName(i));
			sb.append(": best \u0394="); // Delta is just the greek symbol used in the manual
			sb.append(largestTriangle[i]);
			sb.append(", captures=");
			// The count is the stones lost by every other player, so the estimate is what
			// calcWinner would add if this player held the strictly largest triangle.
			int count=0;
			for (int j=1; j<=numPlayers; j++) {
				if (j!=i) count += counts[j];
			}
			sb.append(count);
			sb.append(", score=");
			sb.append(cumulativeScores[i]);
			sb.append(" (+ estimated ");
			sb.append(count*largestTriangle[i]);
			sb.append(" this round)");
		}
		return sb.toString();
	}
	
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		
		// After the game ends, every complete triangle held by each player is drawn.
		if (winner != 0) {
			for (int cell: topology.liveCells()) {
				int owner = board[cell];
				if (owner > 0 && owner <= numPlayers) {
					for (int tidx=0; tidx < triangles[cell].length; tidx++) {
						if (board[triangles[cell][tidx][0]] == owner && board[triangles[cell][tidx][1]] == owner) {
							results.add(new DrawableItem(cell, XolibaTriangleSkin.key(owner,tsize[cell][tidx], orientation[cell][tidx])));		
						}
					}			
				}
			}
		} else if (lastCell >= 0) {
			// In a two-player game after a move, mover^3 swaps 1 and 2 and names the player who
			// just moved, because applyAction has already advanced mover.
			String key = XolibaTriangleSkin.key(mover ^ 3, lastSize, lastOrientation);
			System.out.println("Drawing " + key + " at " + topology.cellToDescription(lastCell));
			results.add(new DrawableItem(lastCell, key));		
		}
		
		for (int cell = 0; cell < board.length; cell++) {
			// Dead cells (0) draw nothing, and neutral stones use piece key 0.
			switch (board[cell])
			{
				case 0:
					break;
				case NEUTRAL:
	                results.add(new DrawableItem(cell, XolibaPieceSkin.key(0)));
					break;
				default:
	                results.add(new DrawableItem(cell, XolibaPieceSkin.key(board[cell])));
					break;
			}
		}
		return results;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		return super.countPieces(board);
	}
	
	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new XolibaPieceSkin());
		skins.add(new XolibaTriangleSkin());
		return skins;
	}
	
	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
		return new XolibaGameDrawer(this, width, height, flags);
	}
	
	@Override
	public void nullMove()
	{
		// Passes the turn without touching the board; the cached actions and action hashes are
		// cleared so that generateActions rebuilds them for the new mover.
		advancePlayer();
		hash ^= phashes[0];
		++histCount;
		actions.clear();
		actionHashes = null;
	}

}
