/*
 * Holds the Linear Pursuit game state and rules: a 32-entry board whose cells 0..15 form an outer
 * ring and 16..31 an inner ring, each entry packing owner and piece type. generateActions lists
 * the mover's legal moves, applyAction updates the board, the XOR hash and the winner, and
 * calcHeuristics scores material for minimax search. The static tables CONNECTIONS, EDGES and
 * INITIAL are shared with LPBoard, which lays cells out from them, and drawables hands each piece
 * to LPPieceSkin by owner and type.
 */
package game.linear_pursuit;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.EnumSet;
import java.util.List;

public class LPGame extends BaseGame implements MinimaxGame {

	static final int KING = 1;
	static final int QUEEN = 2;
	static final int ROOK = 3;
	static final int BISHOP = 4;
	static final int KNIGHT = 5;
	static final int PAWN = 6;
	
	static final int RING_SIZE = 16;
	
    /**
     * Inner-ring adjacency: CONNECTIONS holds the cross links used by most pieces and EDGES the
     * two ring neighbours used by the knight; entries 0..15 stay null because outer cells only
     * move straight inward.
     */
    static final int[][] CONNECTIONS = new int[32][];
    static final int[][] EDGES = new int[32][];
    static {
        CONNECTIONS[16] = new int[]{23, 25};
        CONNECTIONS[17] = new int[]{21, 24, 28, 30};
        CONNECTIONS[18] = new int[]{22, 31};
        CONNECTIONS[19] = new int[]{23, 29};
        CONNECTIONS[20] = new int[]{25, 28, 31};
        CONNECTIONS[21] = new int[]{17, 27};
        CONNECTIONS[22] = new int[]{18, 25};
        CONNECTIONS[23] = new int[]{16, 19, 26, 28};
        CONNECTIONS[24] = new int[]{17, 31};
        CONNECTIONS[25] = new int[]{16, 20, 22, 29};
        CONNECTIONS[26] = new int[]{23, 30};
        CONNECTIONS[27] = new int[]{21, 31};
        CONNECTIONS[28] = new int[]{17, 20, 23};
        CONNECTIONS[29] = new int[]{19, 25};
        CONNECTIONS[30] = new int[]{17, 26};
        CONNECTIONS[31] = new int[]{18, 20, 24, 27};
        EDGES[16] = new int[]{31, 17};
        EDGES[17] = new int[]{16, 18};
        EDGES[18] = new int[]{17, 19};
        EDGES[19] = new int[]{18, 20};
        EDGES[20] = new int[]{19, 21};
        EDGES[21] = new int[]{20, 22};
        EDGES[22] = new int[]{21, 23};
        EDGES[23] = new int[]{22, 24};
        EDGES[24] = new int[]{23, 25};
        EDGES[25] = new int[]{24, 26};
        EDGES[26] = new int[]{25, 27};
        EDGES[27] = new int[]{26, 28};
        EDGES[28] = new int[]{27, 29};
        EDGES[29] = new int[]{28, 30};
        EDGES[30] = new int[]{29, 31};
        EDGES[31] = new int[]{30, 16};
    }

	// convenience encoding: owner * 8 + type.
	private final static int OWNER_W = 8;
	/**
	 * For example OWNER_B + ROOK = 19, so owner(19) = 19 >> 3 = 2 and piece(19) = 19 & 7 = 3.
	 */
	private final static int OWNER_B = 16; 
	
	/**
	 * Starting layout, with zero meaning empty; outer cells 4 and 12 and inner cells 20 and 28
	 * start empty.
	 */
	final static int[] INITIAL = new int[32];
	static {
		INITIAL[0] = OWNER_W + KING;
		INITIAL[1] = OWNER_W + BISHOP;
		INITIAL[2] = OWNER_W + KNIGHT;
		INITIAL[3] = OWNER_W + ROOK;
		INITIAL[5] = OWNER_B + ROOK;
		INITIAL[6] = OWNER_B + KNIGHT;
		INITIAL[7] = OWNER_B + BISHOP;
		INITIAL[8] = OWNER_B + KING;
		INITIAL[9] = OWNER_B + BISHOP;
		INITIAL[10] = OWNER_B + KNIGHT;
		INITIAL[11] = OWNER_B + ROOK;
		INITIAL[13] = OWNER_W + ROOK;
		INITIAL[14] = OWNER_W + KNIGHT;
		INITIAL[15] = OWNER_W + BISHOP;
		
		INITIAL[16] = OWNER_W + PAWN;
		INITIAL[17] = OWNER_W + PAWN;
		INITIAL[18] = OWNER_W + PAWN;
		INITIAL[19] = OWNER_W + PAWN;
		INITIAL[21] = OWNER_B + PAWN;
		INITIAL[22] = OWNER_B + PAWN;
		INITIAL[23] = OWNER_B + PAWN;
		INITIAL[24] = OWNER_B + PAWN;
		INITIAL[25] = OWNER_B + PAWN;
		INITIAL[26] = OWNER_B + PAWN;
		INITIAL[27] = OWNER_B + PAWN;		
		INITIAL[29] = OWNER_W + PAWN;
		INITIAL[30] = OWNER_W + PAWN;
		INITIAL[31] = OWNER_W + PAWN;				
	}
	/**
	 * Current position in the INITIAL encoding; the copy constructor clones it so copies do not
	 * share it.
	 */
	public int[] board;
 
	// Points for each piece type
	private static final int[] PIECE_SCORES = new int[] {
		0, 32, 0, 16, 16, 16, 1	
	};
	
	// Points for each piece type when pawns are worth 2.
	private static final int[] PIECE_SCORES2 = new int[] {
		0, 32, 0, 16, 16, 16, 2	
	};
	
	public LPGame() {
	}

	public LPGame(LPGame that) {
		super(that);
		this.board = that.board.clone();
	}	
	
	@Override
	public LPGame deepCopy() {
		return new LPGame(this);
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);	
		board = INITIAL.clone();
	}
	
	@Override
	public List<ActionInstance> generateActions() {
		// Actions are kept in the inherited list; if it is already filled it is returned as is.
		if (actions.size() > 0) {
			return actions;
		}
		// An outer-ring piece can only drop straight onto the inner cell 16 places further on, and
		// only if that cell is empty.
		for (int cell=0; cell < RING_SIZE; ++cell) {
			if (owner(board[cell]) != mover) {
				continue;
			}
			if (board[cell+RING_SIZE] != 0) {
				continue;
			}
			actions.add(new Translate(cell, cell+RING_SIZE));
		}
		for (int cell = RING_SIZE; cell < 32; ++cell) {
			int val = board[cell];
			if (owner(val) != mover) {
				continue;
			}
			switch (piece(val)) {
			case KING:
			{
				// A king steps to any connected cell not held by the mover, or passes through an
				// empty neighbour to a second one; landing back on its own cell is ruled out
				// because that cell holds the mover's piece.
				for (int step : CONNECTIONS[cell]) {
					if (owner(board[step]) != mover) {
						actions.add(new LPDoubleMove(cell, step));
					}
					if (board[step] == 0) {
						for (int step2 : CONNECTIONS[step]) {
							if (owner(board[step2]) != mover) {
								actions.add(new LPDoubleMove(cell, step, step2));
							}
						}
					}
				}
				break;
			}
			case ROOK:
			{
				for (int step : CONNECTIONS[cell]) {
					// A rook takes one step to any connected cell not held by the mover.
					if (owner(board[step])==0 || owner(board[step])!=mover) {
						actions.add(new LPDoubleMove(cell, step));
					}	
				}
				break;
			}
			case BISHOP:
			{
				// A bishop must pass through an empty connected cell, then take a second
				// connection to a cell not held by the mover.
				for (int step : CONNECTIONS[cell]) {
					if (board[step]!=0) {
						continue;
					}
					for (int step2 : CONNECTIONS[step]) {
						if (owner(board[step2]) != mover) {
							actions.add(new LPDoubleMove(cell, step, step2));
						}
					}
				}
				break;
			}			
			case KNIGHT:
			{
				// A knight also passes through an empty connected cell but then moves one place
				// around the ring via EDGES.
				for (int step : CONNECTIONS[cell]) {
					if (board[step] != 0) {
						continue;
					}
					for (int step2 : EDGES[step]) {
						if (owner(board[step2]) != mover) {
							actions.add(new LPDoubleMove(cell, step, step2));
						}
					}
				}
				break;
			}				
			case PAWN:
			{
				// Pawns move to empty cells or capture enemy pawns only.
				for (int step : CONNECTIONS[cell]) {
					if (owner(board[step])==0 || owner(board[step])!=mover && 
							piece(board[step])==PAWN) {
						actions.add(new LPDoubleMove(cell, step));
					}
				}
				break;
			}			
			} // end switch
		}
		// With no legal move the mover must pass, which applyAction scores as a win for the other
		// player.
		if (actions.isEmpty()) {
			actions.add(new ForcedPass());
		}
		return actions;
	}	// end generateActions()
	
	private static int owner(int val) {
		// For example 8 + KING = 9 gives owner 1, and empty cells give owner 0.
		return val >> 3;
	}

	private static int piece(int val) {
		return val & 0x07;
	}

	
	@Override
	public void applyAction(ActionInstance ai) {
		if (ai.isPass()) {
			// The pass also folds chashes[0] into the hash so the position differs from the
			// unpassed one.
			winner = mover ^ 3;	// 1->2, 2->1
			hash ^= chashes[0];
		}
		else {
			// Only the endpoints matter, so intermediate cells of an LPDoubleMove are untouched;
			// capturing a king wins at once.
			int from = ai.fromCell(this);
			int to = ai.toCell(this);
			int toVal = board[to];
			int fromVal = board[from];
			if (piece(toVal) == KING) {
				winner = mover;
			}
			// The hash drops any captured piece at to, then moves the mover's piece from from to
			// to, mirroring the board change below.
			if (toVal != 0) {
				hash ^= hashes[toVal][to];
			}
			board[to] = fromVal;
			hash ^= hashes[fromVal][to];
			hash ^= hashes[fromVal][from];
			board[from] = 0;
		}
		// The player key is XORed out for the old mover and in for the new one around
		// advancePlayer.
		hash ^= phashes[mover];
		advancePlayer();	// flip players, with hash twiddles.
		hash ^= phashes[mover];		
	}	// end applyAction()

	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new LPPieceSkin());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> result = super.drawables(resolver);	
		for (int cell=0; cell < board.length; ++cell) {
			if (board[cell]!=0) {
				result.add(new DrawableItem(cell, LPPieceSkin.key(owner(board[cell]), piece(board[cell]))));
			}
		}
		return result;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		// Counts are indexed by owner 1 or 2; index 0 stays zero.
		int[] count = new int[numPlayers+1];
		for (int cell : topology.liveCells()) {
			if (board[cell]!=0) {
				int owner = owner(board[cell]);
				if (owner>0) {
					count[owner]++;
				}
			}
		}
		return count;
	}

	@Override
	public void initHashes() {
		// 24 value slots cover every packed entry, the largest being OWNER_B + PAWN = 22.
		initHashes(24, topology.cellCount(), numPlayers+1);
	}

	@Override
	public int[] calcHeuristics() {
		int[] scores = new int[numPlayers+1];
		// Debug play uses the table where pawns score 2 instead of 1; QUEEN scores 0 in both since
		// no queen is placed.
		int[] table = isDebug() ? PIECE_SCORES2 : PIECE_SCORES;
		for (int cell=0; cell < RING_SIZE; ++cell) {
			int val = board[cell];
			if (val != 0) {
				boolean blocked = board[cell+RING_SIZE] != 0;
				// Outer pieces count for less: half their value if free to drop, a sixteenth if
				// blocked, so a rook (16) scores 8 or 1 and a king (32) 16 or 2.
				scores[owner(val)] += blocked ? table[piece(val)] >> 4 : table[piece(val)] >> 1;
			}
		}
		for (int cell=RING_SIZE; cell < board.length; ++cell) {
			int val = board[cell];
			if (val != 0) {
				scores[owner(val)] += table[piece(val)];
			}
		}
		return scores;
	}

	@Override
	public boolean isHeuristic() {
		return true;
	}

	@Override
	public void nullMove() {
		defaultNullMove();		
	}

	@Override
	public boolean isStable() {
		return true;
	}

	@Override
	public LPGameDrawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
		return new LPGameDrawer(this, width, height, flags);
	}

}
