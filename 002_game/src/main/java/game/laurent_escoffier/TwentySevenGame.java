/*
 * Plays a stack-moving race along a single row of cells, each holding one packed stack. init puts
 * a red-based white stack at the left end, a red-based black stack at the right end and one grey
 * piece on each cell between. applyAction moves the pieces chosen by generateActions and closes up
 * emptied cells. After two passes in a row it compares the two end stacks to set the winner.
 */
package game.laurent_escoffier;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;

//-----------------------------------------------------------------------------

public final class TwentySevenGame extends BaseGame
{
// struct: each element describes stack on virtual cell (index of the array)
// stack = h y1 .. y27; 5+2*27 bits = 59 bits (less than 8 bytes = long)
// h = height = number of pieces (0..27) - 5 bits
// yi: pieceColour (0=GREY, 1=W, 2=B, 3=RED)
// from bottom up: yN .. y1
//-----------------------------

	private static final int GREY  = 0;
	private static final int WHITE = 1;
	private static final int BLACK = 2;
	private static final int RED   = 3;

	/**
	 * Indexed by cell along the row; the value 0 is an empty cell.
	 */
	long[] board;										// one stack per board cell

	private static final int MODE_STANDARD  = 0;
	private static final int MODE_ADVANCED  = 1;
	private static final int MODE_DIFFICULT = 2;
	private int mode;

	/**
	 * White (1) moves toward higher cells, black (2) toward lower ones.
	 */
	private static final int[] DIRN = {0,+1,-1};		// direction of movement, indexed by player

	public TwentySevenGame() {super();}

	@Override
	public TwentySevenGame deepCopy()
	{
		return new TwentySevenGame(this);
	}

	public TwentySevenGame(TwentySevenGame that)
	{
		super(that);
		// clone copies the long values, so the copy's stacks change independently.
		this.board = that.board.clone();
		this.mode = that.mode;
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		final int COLS = topology.dimensions()[0];

		board = new long[COLS];

		StackUtils.add(board,      0,RED);
		for (int i=0;i< TwentySevenBoard.PIECE_CT/3;++i)
			StackUtils.add(board,      0,WHITE);

		for (int i=1;i<COLS-1;++i)
			StackUtils.add(board,      i,GREY);

		StackUtils.add(board,COLS-1,RED);
		for (int i=0;i< TwentySevenBoard.PIECE_CT/3;++i)
			StackUtils.add(board,COLS-1,BLACK);

		final String gameType = JSONUtilities.findString(json,"gameType","standard");
		switch (gameType)
		{
		case "standard" : mode=MODE_STANDARD ; break;
		case "advanced" : mode=MODE_ADVANCED ; break;
		case "difficult": mode=MODE_DIFFICULT; break;
		default         : mode=MODE_STANDARD ;
		}
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		if (!actions.isEmpty()) return actions;

		if (histCount>100)throw new UnsupportedOperationException("Excessively long game error: "+this.stateDebug());

		// Each move travels as many cells as the mover has stacks on top, signed by direction:
		// white topping 3 stacks moves exactly 3 cells right.
		int distance = 0;
		for (long s:board)
		{
			if (StackUtils.owner(s)==mover)
				distance += DIRN[mover];
		}
		if (distance!=0)
		{
			for (int cell=0;cell<board.length;++cell)
			{
				final int dest = cell+distance;
				// Only occupied destinations inside the row qualify, so a move never lands on an
				// empty cell or past an end.
				if (dest>=0 && dest<board.length && board[dest]!=0)
				{
					if (StackUtils.owner(board[cell])==mover)
					{
						// Normally the bottom piece stays behind; difficult mode, or advanced mode
						// over a non-red base, also lets the whole stack move.
						int maxH = StackUtils.height(board[cell])-1;
						if (mode==MODE_DIFFICULT || (mode==MODE_ADVANCED && StackUtils.bottomPiece(board[cell])!=RED))
							maxH++;		// the bottom piece may move as well
						for (int h=1;h<=maxH;++h)
						{
							final MoveStack ms = new MoveStack(cell,dest,h);
							actions.add(ms);
						}
					}
				}
			}
		}

		if (actions.isEmpty())
			actions.add(new ForcedPass());

		return actions;
	}

	@Override
	public void applyAction(ActionInstance ai)
	{
		if (ai.isPass())
		{
			if (++consecutivePasses>=2)
				checkWinner();
		}
		else
		{
			final MoveStack ms = (MoveStack)ai;
			final int h = ms.count;
			// Takes the top h pieces in their order, pops them from the source and pushes them
			// unchanged onto the destination.
			final long top = StackUtils.topN(board[ms.getFrom()],h);

			StackUtils.truncate(board,ms.getFrom(),h);
			StackUtils.add(board,ms.getTo(),h,top);

			// An emptied source is closed up. For white, cells 0 to from-1 each shift right by one
			// and cell 0 empties; for black, the cells after from shift left and the last cell
			// empties.
			if (board[ms.getFrom()]==0)
			{// remove vacant cell
				if (mover==WHITE)
				{
					for (int cell=ms.getFrom()-1;cell>=0;--cell)
					{
						board[cell+1] = board[cell];
					}
					board[0] = 0;
				}
				else
				{// BLACK
					for (int cell=ms.getFrom()+1;cell<board.length;++cell)
					{
						board[cell-1] = board[cell];
					}
					board[board.length-1] = 0;
				}
			}
			consecutivePasses = 0;
		}
		advancePlayer();
	}

	private int checkWinner()
	{
		// White's stack is the rightmost non-empty one and black's the leftmost. The taller stack
		// wins, and equal heights give a winner of -1.
		long wstack = 0;
		for (int cell=board.length-1;wstack==0 && cell>=0;--cell)
			wstack = board[cell];

		long bstack = 0;
		for (int i=0;bstack==0 && i<board.length;++i)
			bstack = board[i];

		int score = StackUtils.height(wstack) - StackUtils.height(bstack);
		if (score > 0)
			winner = WHITE;
		else
		if (score < 0)
			winner = BLACK;
		else
			winner = -1;

		return score;
	}

	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new TwentySevenStack());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables(resolver);
		final Drawer drawer = (Drawer)resolver;

		for (int cell=0;cell<board.length;++cell)
		{
			if (board[cell]!=0)
			{
				// render returns at once when an image for this exact stack is already cached.
				TwentySevenStack.render(drawer,board[cell]);
				drawables.add(new DrawableItem(cell,TwentySevenStack.key(board[cell])));
			}
		}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		int[] count = new int[4];
		// Counts stacks by top colour; empty cells land in index 0 along with grey-topped stacks.
		for (long s:board)
			count[StackUtils.owner(s)]++;
		return count;
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}

//-----------------------------------------------------------------------------
