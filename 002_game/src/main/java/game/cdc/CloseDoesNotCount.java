package game.cdc;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.action.standard.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

/**
 * Players take turns either placing a number (1..max(rows,cols)) in an empty cell, or blocking an empty cell with an X.
 * A placed number can no longer be used in the rest of its row and column.
 * If an empty cell has no numbers left that it allows, it is blocked with an X automatically.
 * A number scores its value when it equals the count of numbers placed in its row, and again for its column.
 */
public class CloseDoesNotCount extends BaseGame
{
	/** Shift of the owner above the value in a board cell */
	private static final int PLAYER_OFFSET = 5;
	/** Board value of a blocked cell */
	private static final int X_ID = -2;
	/** each cell is 0 (empty), X_ID (blocked) or (owner << PLAYER_OFFSET) | value */
	int [] board;
	/** bitset per cell of the values that may still be placed there (bits 1..max) */
	int [] allowed;
	/** counts of placed numbers (min) and of cells not blocked (max) per line */
	int [] nsMin, nsMax, weMin, weMax;

	/**
	 * The rows and cols in the board
	 */
	int ROWS, COLS;
	
	/**
	 * One move: a number or X_ID placed in cell. The relhash is the Zobrist entry built by
	 * makeHash for the mover at generation time.
	 */
	private static final class AddNumber extends AbstractActionInstance
	{
		final int cell;
		final int piece;
		
		public AddNumber(long relhash, int cell, int piece)
		{
			super(relhash);
			this.cell = cell;
			this.piece = piece;
		}

		@Override
		public int fromCell(Domain resolver) {
			// Placement moves have no source cell.
			return -1;
		}

		@Override
		public int toCell(Domain resolver) 
		{
			return cell;
		}

		@Override
		public String notation(Domain resolver) 
		{
			Topology topology = ((CloseDoesNotCount)resolver).topology();
			if (piece == X_ID)
				return "X"+topology.cellToDescription(cell);
			else
				return ""+piece+topology.cellToDescription(cell);
		}

		@Override
		public ActionDisplayType displayType() 
		{
			return ActionDisplayType.ADD;
		}
	}
	
	public CloseDoesNotCount()
	{
		// the sizes are set from the config in init
	}
	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		// board dimensions from the config
		ROWS = JSONUtilities.findInt(json, "rows",6);
		COLS = JSONUtilities.findInt(json,"cols",6);
		// MAX is the largest placeable number; the allowed bitsets, the hash table size and the
		// debug string all depend on it.
		int MAX = ROWS>COLS ? ROWS : COLS;
		// ROWS and COLS must be set before super.init, because it reads the config that the
		// topology is built from.
		super.init(resolver, json);
		
		board = new int[topology.cellCount()];
		allowed = new int[topology.cellCount()];
		for (int i=0; i<allowed.length; ++i)
			allowed[i] = (1 << (MAX+1)) - 2;	// all values allowed (up to MAX)
		
		nsMin = new int[ROWS];
		nsMax = new int[ROWS];
		weMin = new int[COLS];
		weMax = new int[COLS];
		for (int i=0; i<ROWS; ++i)
		{
			nsMin[i] = 0;
			nsMax[i] = COLS;
		}
		for (int i=0; i<COLS; ++i)
		{
			weMin[i] = 0;
			weMax[i] = ROWS;
		}
		
		mover = 1;
		maxMoves = 200;
	}

	/**
	 * Copy constructor used by deepCopy. Every array is copied so that search on the copy leaves
	 * this state untouched.
	 */
	public CloseDoesNotCount(CloseDoesNotCount target)
	{
		super(target);
		
		this.board = Arrays.copyOf(target.board, target.board.length);
		this.allowed = Arrays.copyOf(target.allowed, target.allowed.length);
		nsMin = Arrays.copyOf(target.nsMin, target.nsMin.length);
		nsMax = Arrays.copyOf(target.nsMax, target.nsMax.length);
		weMin = Arrays.copyOf(target.weMin, target.weMin.length);
		weMax = Arrays.copyOf(target.weMax, target.weMax.length);
		ROWS = target.ROWS;
		COLS = target.COLS;
	}
	/**
	 * Renders a bitset from MAX down to 1, with "-" for a cleared bit. For MAX=6, 126 gives
	 * "654321".
	 */
	final String debugAllowed(int value)
	{
		StringBuilder sb = new StringBuilder();
		for (int i=ROWS>COLS?ROWS:COLS; i>0; --i)
			sb.append((value & (1<<i)) > 0 ? ""+i : "-");
		return sb.toString();
	}
	
	/**
	 * Only empty cells are touched. A cell whose last allowed value goes is blocked through add,
	 * and blocking never calls back here, so the recursion is one level deep.
	 */
	private void removeRow(int row, int value)
	{
		// remove this from allowed values in the row
		int mask = ~(1<<value);
		for (int col=0; col<COLS; ++col)
		{
			int cell = topology.calcCellId(col,row);
			if (board[cell] == 0)
			{
				allowed[cell] &= mask;
				if (allowed[cell] == 0)
					add(cell,X_ID,0);	// removes one cell from the board
			}
		}
	}
	private void removeCol(int col, int value)
	{
		// remove this from allowed values in the col
		int mask = ~(1<<value);
		for (int row=0; row<ROWS; ++row)
		{
			int cell = topology.calcCellId(col,row);
			if ((board[cell] == 0))
			{
				allowed[cell] &= mask;
				if (allowed[cell] == 0)
					add(cell,X_ID,0);	// removes one cell from the board
			}
		}
	}
	private void add(int cell, int piece, int owner)
	{
		// gridPos is (col,row).
		int[] coords = topology.getCell(cell).gridPos;
		int row = coords[1];
		int col = coords[0];
		// Any negative piece is stored as X_ID. Otherwise the owner sits above bit PLAYER_OFFSET,
		// so a value must stay below 32 to decode.
		board[cell] = (piece < 0) ? X_ID : (owner<<PLAYER_OFFSET)|piece;
		if (piece == X_ID)
		{
			// removed a cell, update the max of that row/col (NB bit pattern doesn't need updating)
			nsMax[row]--;
			weMax[col]--;
		}
		else
		{
			nsMin[row]++;
			weMin[col]++;
			// eliminate this value from all related squares
			removeRow(row, piece);
			removeCol(col, piece);
		}
	}
	
	/* (non-Javadoc)
	 * @see game.BaseGame#isTerminal()
	 */
	@Override
	public boolean isTerminal() 
	{
		// the game ends when no actions are left
		if (winner != 0)
			return true;
		// numActions fills the action list. If anything throws, the game is treated as over.
		try
		{
			if (numActions() != 0)
				return false;
			int[] scores = countScore();
			// higher score wins, a tie goes to the player who moved last
			if (scores[1]>scores[2])
				winner = 1;
			else if (scores[1]<scores[2])
				winner = 2;
			else
				winner = lastPlayer;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see game.BaseGame#stateDescription()
	 */
	@Override
	public String stateDescription() 
	{
		int[] scores = countScore();
		if (isTerminal())
		{
			switch (winner)
			{
			case 1: return "White won "+scores[1]+" vs "+scores[2];
			case 2: return "Black won "+scores[2]+" vs "+scores[1];
			default: return "Draw "+scores[1]+" each";
			}
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append((mover==1)?"White":"Black").append(" to move");
			sb.append("\nWhite: ").append(scores[1]).append("pts");
			sb.append("\nBlack: ").append(scores[2]).append("pts");
			return sb.toString();
		}
	}
	
	/* (non-Javadoc)
	 * @see game.BaseGame#initHashes()
	 */
	@Override
	public void initHashes() 
	{
		int MAX = ROWS>COLS?ROWS:COLS;
		// There are MAX+1 slots per player: numbers 1..MAX and then X. For MAX=6 and 2 players
		// this gives 15.
		int highest = (MAX+1)*numPlayers + 1;
		initHashes(highest, topology.cellCount(), numPlayers + 1);
	}
	
	private long makeHash(int pieceId, int cell)
	{
		long result = 0L;
		int MAX = ROWS>COLS?ROWS:COLS;
		// For MAX=6, player 1 uses indices 1..6 for numbers and 7 for X, and player 2 uses 8..13
		// and 14. The hash depends on the current mover, so it is only valid while the mover is
		// unchanged.
		int pidx = (pieceId == X_ID) ? (MAX+1)*mover : (MAX+1)*(mover-1)+pieceId;
		result ^= hashes[pidx][cell];
		return result;
	}
	
	/* (non-Javadoc)
	 * @see game.BaseGame#generateActions()
	 */
	@Override
	public List<ActionInstance> generateActions() 
	{
		// The list is cached. It is assumed to be cleared whenever the state changes.
		if (actions.size() > 0)
			return actions;

		for (int cell=0; cell<board.length; ++cell)
			if (board[cell] == 0)
			{
				int MAX = ROWS>COLS?ROWS:COLS;
				for (int piece=1; piece<=MAX; ++piece)
					if ((allowed[cell] & (1<<piece)) > 0)
					{
						long addhash = makeHash(piece,cell);
						actions.add(new AddNumber(addhash,cell,piece));
					}
					
				// finally we can always leave a hidden square
				{
					long addhash = makeHash(X_ID,cell);
					actions.add(new AddNumber(addhash,cell,X_ID));
				}
			}
		return actions;
	}
	
	private int[] countScore()
	{
		int [] scores = new int[numPlayers+1];
		for (int cell=0; cell<board.length; ++cell)
		{
			int value = board[cell];
			// Empty (0) and blocked (negative) cells are skipped.
			if (value > 0)
			{
				int owner = value >> PLAYER_OFFSET;
				value = value - (owner<<PLAYER_OFFSET);
				int[] coords = topology.getCell(cell).gridPos;
				int row = coords[1];
				int col = coords[0];
				// A number scores once for each direction whose count of placed numbers equals it.
				// A cell can score twice its value.
				if (value == nsMin[row])
					scores[owner] += value;
				if (value == weMin[col])
					scores[owner] += value;
			}
		}
		return scores;
	}
	
	/* (non-Javadoc)
	 * @see game.BaseGame#applyAction(aiai.core.action.ActionInstance)
	 */
	@Override
	public void applyAction(ActionInstance rawAi)
	{
		AddNumber ai = (AddNumber)rawAi;
		// add may cascade automatic X blocks into other cells. All of them are credited to this
		// move but stored without an owner.
		add(ai.cell,ai.piece,mover);
		advancePlayer();
	}
	
	/* (non-Javadoc)
	 * @see game.BaseGame#deepCopy()
	 */
	@Override
	public CloseDoesNotCount deepCopy()
	{
		return new CloseDoesNotCount(this);
	}
	
	/* (non-Javadoc)
	 * @see game.BaseGame#skins()
	 */
	@Override
	public List<Skin> skins() 
	{
		List<Skin> skins = super.skins();
		skins.add(new X());
		skins.add(new Ortho());
		return skins;
	}
	
	/* (non-Javadoc)
	 * @see game.BaseGame#drawables(java.lang.Object)
	 */
	@Override
	public List<DrawableItem> drawables(Object resolver) 
	{
		List<DrawableItem> results = super.drawables(resolver);
		for (int cell : topology.liveCells())
		{
			int piece = board[cell];
			if (piece > 0)
			{
				int owner = piece >> PLAYER_OFFSET;
				int value = piece - (owner << PLAYER_OFFSET);
				String key = null;
				// At game end, bars mark each scoring direction. A number that scored in neither
				// direction is drawn faded.
				if (isTerminal())
				{
					int[] coords = topology.getCell(cell).gridPos;
					int row = coords[1];
					int col = coords[0];
					int flags = 0;
					if (value == weMin[col])
						flags |= Ortho.VBAR;
					if (value == nsMin[row])
						flags |= Ortho.HBAR;
					// Keys must match those built by Ortho.addVariant, and only labels '1'..'9'
					// have images.
					key = Ortho.key(((char)('0'+value)),owner,flags,(flags==0));
				}
				else
					key = Ortho.key(((char)('0'+value)),owner,0,false);
				results.add(new DrawableItem(cell,key));
			}
			else if (piece == X_ID)
				results.add(new DrawableItem(cell,""+X.class.getSimpleName()+(isTerminal()?"x":"")));
		}
		return results;
	}
	
	/* (non-Javadoc)
	 * @see game.BaseGame#getOwnedPieceCounts()
	 */
	@Override
	public int[] getOwnedPieceCounts()
	{
		int [] count = new int[numPlayers+1];
		for (int cell : topology.liveCells())
		{
			int piece = board[cell];
			if (piece > 0)
			{
				int owner = piece >> PLAYER_OFFSET;
				++count[owner];
			}
		}
		return count;
	}
	
	/* (non-Javadoc)
	 * @see game.BaseGame#nullMove()
	 */
	@Override
	public void nullMove()
	{
		defaultNullMove();
	}

}
