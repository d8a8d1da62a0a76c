/*
 * Plays Hexapawn on a rectangular grid, keeping one bitboard of pawns per player, indexed by
 * player number 1 or 2. init places each side on its home row, or on two rows when the board has
 * more than four rows, and marks the far row as that side's goal. generateActions builds moves by
 * shifting the mover's bitboard, masking it and shifting it back, and caches them in actions until
 * the list is cleared. applyAction moves a pawn, removes any captured pawn, keeps the XOR hash in
 * step, checks for a win and passes the turn. A player with no move gets a forced pass and loses.
 */
package game.gardner.hexapawn;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;

/**
 * Hexapawn.
 */
public final class Hexapawn extends BaseGame
{
	/**
	 * Shared by every copy; it creates the bitboards and is passed to every shift.
	 */
	private Context2D context;
	/**
	 * Pawns of players 1 and 2 at indices 1 and 2, so this.mover and mover ^ 3 index it directly
	 * (1 ^ 3 = 2, 2 ^ 3 = 1).
	 */
	private IBitBoard2D[] board;
	/**
	 * Goal row for each player, with the same indexing; a pawn on any cell of it wins.
	 */
	private IBitBoard2D[] goals;

	public Hexapawn ()
	{
	}

	/**
	 * @return a deep copy of the instance
	 */
	@Override
	public final Hexapawn deepCopy ()
	{
		return new Hexapawn (this);
	}
	
	public Hexapawn (Hexapawn that)
	{
		super (that);

		this.context = that.context;

		{
			IBitBoard2D[] newBoard = new IBitBoard2D[3];	// index 0 unused

			// Deep copies, so moves on the copy leave this instance's boards untouched.
			newBoard[1] = that.board[1].deepCopy ();
			newBoard[2] = that.board[2].deepCopy ();

			this.board = newBoard;
		}
		
		// goals never change, so they are shared
		this.goals = that.goals;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void init (Object resolver, Object json) throws FactoryException
	{
		super.init (resolver, json);
		
		this.context = new Context2D (topology.dimensions ());
		
		{
			IBitBoard2D[] newBoard = new IBitBoard2D[3];

			newBoard[1] = this.context.createBitBoard2D ();
			newBoard[2] = this.context.createBitBoard2D ();

			this.board = newBoard;
		}
		
		{
			IBitBoard2D[] newGoals = new IBitBoard2D[3];
			
			newGoals[1] = this.context.createBitBoard2D ();
			newGoals[2] = this.context.createBitBoard2D ();

			this.goals = newGoals;
		}

		// Cells are numbered row by row: col is in the first row, col + cols in the second, and
		// lastCell - col runs back along the last row. On a 3 by 3 board lastCell is 8, player 1
		// starts on 0, 1, 2 and player 2 on 8, 7, 6.
		final int cols = topology.dimensions ()[0];
		final int rows = topology.dimensions ()[1];
		final int lastCell = cols * rows - 1;
		
		for (int col = 0; col < cols; col++)
		{
			this.board[1].set (col);
			
			if (rows > 4)
			{
				this.board[1].set (col + cols);
			}

			this.board[2].set (lastCell - col);
			
			if (rows > 4)
			{
				this.board[2].set (lastCell - col - cols);
			}
		}
		
		// Each side's goal is the opponent's home row; on 3 by 3, goals[1] is 6, 7, 8 and goals[2]
		// is 0, 1, 2.
		for (int col = 0; col < cols; col++)
		{
			this.goals[1].set (lastCell - col);
			this.goals[2].set (col);
		}
	}
	
	@Override
	public final List<ActionInstance> generateActions ()
	{
		// regenerate actions if the previous actions were erased:
		if (!this.actions.isEmpty ())
		{
			// actions already exist that can be used
			return this.actions;
		}
		
		// all occupied cells:
		final IBitBoard2D occupied = this.board[1].deepCopy ();
		
		// The union of both sides blocks advances onto any pawn.
		occupied.or (this.board[2]);

		if (this.mover == 1)
		{
			// captures:
			IBitBoard2D nw = this.board[1].deepCopy ();
			// Shift to the diagonal neighbour, keep only cells holding an enemy, then shift back,
			// which leaves the source cells of pawns able to capture that way; addMoves finds each
			// target through column d of the adjacencies.
			nw.shiftNorthWest (this.context);
			nw.and (this.board[this.mover ^ 3]);
			nw.shiftSouthEast (this.context);
			addMoves (nw, 0);

			IBitBoard2D ne = this.board[1].deepCopy ();
			ne.shiftNorthEast (this.context);
			ne.and (this.board[this.mover ^ 3]);
			ne.shiftSouthWest (this.context);
			addMoves (ne, 2);

			// advances:
			IBitBoard2D n = this.board[1].deepCopy ();
			// An advance needs the cell ahead to be free of both sides, so andNot uses occupied
			// rather than the enemy board.
			n.shiftNorth (this.context);
			n.andNot (occupied);
			n.shiftSouth (this.context);
			addMoves (n, 1);
		}
		else if (this.mover == 2)
		{
			// captures:
			IBitBoard2D sw = this.board[2].deepCopy ();
			sw.shiftSouthWest (this.context);
			sw.and (this.board[this.mover ^ 3]);
			sw.shiftNorthEast (this.context);
			addMoves (sw, 6);

			// captures:
			IBitBoard2D se = this.board[2].deepCopy ();
			se.shiftSouthEast (this.context);
			se.and (this.board[this.mover ^ 3]);
			se.shiftNorthWest (this.context);
			addMoves (se, 4);

			// advances:
			IBitBoard2D s = this.board[2].deepCopy ();
			s.shiftSouth (this.context);
			s.andNot (occupied);
			s.shiftNorth (this.context);
			addMoves (s, 5);
		}

		// With no capture or advance the mover gets a ForcedPass, which applyAction turns into a
		// loss.
		if (this.actions.size () == 0)
		{
			// force pass
			this.actions.add (new ForcedPass ());
		}

		return this.actions;
	}

	/**
	 * Adds one Translate for each set bit of pieces, from that cell to
	 * topology.adjacencies()[cell][d].
	 */
	private void addMoves (IBitBoard2D pieces, int d)
	{
		for (int cell = pieces.nextSetBit (0);
				cell >= 0;
					cell = pieces.nextSetBit (cell + 1))
		{
			actions.add (new Translate (cell, topology.adjacencies ()[cell][d]));
		}
	}
	
	@Override
	public void applyActionOrIndex (int n, ActionInstance action)
	{
		// The hash before the move, so lastHashDelta is the XOR of every piece key and player key
		// the move changed.
		final long oldHash = this.hash;
		
		applyAction (action);
		
		this.histCount++;

		this.lastHashDelta = (oldHash ^ this.hash);

		resetActions ();
	}

	/**
	 * Apply an action instance to the current domain.
	 * 
	 * @param ai action instance
	 */
	@Override
	public final void applyAction (ActionInstance ai)
	{
		if (ai.isPass ())
		{
			// A pass means the mover had no move, so the opponent wins.
			this.winner = this.mover ^ 3;
			
			advancePlayer ();
			
			return;
		}
		
		final int from = ai.fromCell (this);
		final int to = ai.toCell (this);
		
		// Each board change is paired with an XOR of the matching hash key, so the hash follows
		// the position without being recomputed.
		this.board[this.mover].clear (from);
		this.hash ^= hashes[this.mover][from];
		
		// capture
		if (this.board[this.mover ^ 3].get (to))
		{
			this.board[this.mover ^ 3].clear (to);
			this.hash ^= hashes[this.mover ^ 3][to];
		}

		this.board[this.mover].set (to);
		this.hash ^= hashes[this.mover][to];
		
		// Must run before advancePlayer, because it tests the goal row of this.mover, the side
		// that just moved.
		checkWinner ();
		
		advancePlayer ();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void advancePlayer ()
	{
		// remove the hash for this player
		this.hash ^= phashes[this.mover];
		
		super.advancePlayer ();
		
		// insert the hash for the new player
		this.hash ^= phashes[this.mover];
	}

	private final void checkWinner ()
	{
		if (this.board[this.mover].intersects (this.goals[this.mover]))
		{
			this.winner = this.mover;
		}
	}

	@Override
	public final List<Skin> skins ()
	{
		final List<Skin> skins = super.skins ();
		
		skins.add (new PieceSkin ());
		
		return skins;
	}

	@Override
	public final List<DrawableItem> drawables (Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables (resolver);

		// One DrawableItem per pawn, keyed by PieceSkin.key so it uses the image that player's
		// skin registered.
		for (int who = 1; who <= 2; who++)
		{
			for (int cell = this.board[who].nextSetBit (0);
					cell >= 0;
						cell = this.board[who].nextSetBit (cell + 1))
			{
				drawables.add (new DrawableItem (cell, PieceSkin.key (who)));
			}
		}

		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts ()
	{
		// Index 0 stays 0; only players 1 and 2 are counted.
		final int[] count = new int[this.numPlayers + 1];
		
		for (int who = 1; who <= 2; who++)
		{
			count[who] = this.board[who].cardinality ();
		}
		
		return count;
	}
	
	@Override
	public final void nullMove ()
	{
		// Passes the turn without moving a pawn; clearing actions makes the next generateActions
		// rebuild the list for the new mover.
		advancePlayer ();
		
		this.histCount++;
		this.actions.clear ();
		this.actionHashes = null;
	}
}
