package game.LBM.partisans;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.awt.Color;
import java.util.List;
import java.util.Random;

import world.piece.skin.chess.ChessImageSkin;

/**
 * Partisans game.
 */
public final class PartisansGame extends BaseGame
{
	/** Via this we compute our moves. */
	private Context2D context;

	/** Bits indexed by mover, and the neutral. A whole board per player. */
	private IBitBoard2D[] board;

	/** Queen cells, indexed by player. */
	private int[][] queens;

	/** Where to shoot from, if known. */
	private int shootFrom;

	/**
	 * No-arg constructor; the state is populated by init().
	 */
	public PartisansGame()
	{
	}

	/**
	 * @return a deep copy of this object.
	 */
	@Override
	public final PartisansGame deepCopy()
	{
		return new PartisansGame(this);
	}
	
	/**
	 * Deep copy constructor, called via deepCopy(), and having the
	 * responsibility for replicating all state information.
	 * 
	 * @param that another board state instance that must not reference any
	 *             mutable objects in common with this object.
	 */
	public PartisansGame(PartisansGame that)
	{
		super(that);

		// Shared, not copied
		this.context = that.context;
		
		// Bitboards are deep-copied so that moves on the copy leave the source untouched; the
		// context is immutable enough to share.
		this.board = new IBitBoard2D[that.board.length];

		for (int who = 0; who < this.board.length; who++)
		{
			if (that.board[who] != null)
				this.board[who] = that.board[who].deepCopy();
		}
	
		// Slot 0 stays null; queens are indexed by player 1 and 2 only.
		int qsubs[][] = new int[3][];
		{
			qsubs[1] = that.queens[1].clone();
			qsubs[2] = that.queens[2].clone();
		}
		queens = qsubs;

		this.shootFrom = that.shootFrom;
	}

	/**
	 * Instantiate with appropriate topology and players.
	 */
	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);		// Must call

		// This we don't know until now...
		this.context = new Context2D(this.topology.dimensions());
		
		// So we can setup the bitboards (as we know the bitset size!)
		this.board = new IBitBoard2D[numPlayers + 1];

		for (int who = 0; who < this.board.length; who++)
			this.board[who] = this.context.createBitBoard2D();
		
		// Each player has four queens at fixed opening cells, so this assumes a board that has
		// these descriptors.
		int qsubs[][] = new int[3][];
		{
			qsubs[1] = new int[] 
					{// Descriptors are let:row, as displayed;
					this.topology.descriptionToCell("a4").cellId,
					this.topology.descriptionToCell("g1").cellId,
					this.topology.descriptionToCell("d10").cellId,
					this.topology.descriptionToCell("j7").cellId
					};

			qsubs[2] = new int[] 
					{// Descriptors are let:row, as displayed;
					this.topology.descriptionToCell("a7").cellId,
					this.topology.descriptionToCell("g10").cellId,
					this.topology.descriptionToCell("d1").cellId,
					this.topology.descriptionToCell("j4").cellId
					};
		}

		// And we need place the queens, AND initial add the same cell to 0 board
		queens = qsubs;
		
		for (int who = 1; who <= numPlayers; who++)
			for (int cell : queens[who])
			{
				board[who].set(cell);
				// Board 0 marks every queen cell, whichever the owner.
				board[0].set(cell);
			}
		
		// -1 means no shot is pending.
		this.shootFrom = -1;
	}
	
	/**
	 * Call ONLY as a start of turn action. Details the possible actions
	 * available to the player on a given move.
	 * 
	 * @return the actions valid for the current player.
	 */
	@Override
	public final List<ActionInstance> generateActions()
	{
		// If supplied as argument or already filtered...
		if (!actions.isEmpty()) return actions;

		int cell;
		
		// If we are shooting we get another action
		if (shootFrom != -1)
		{
			// After a queen move, the moving queen shoots along each ray from where it landed. It
			// stops at the first opponent piece and skips the mover's own cells.
			for (final int[] ray : topology.radials()[shootFrom])
			for (final int rcell : ray)
			{
				// Players are 1 and 2, so mover ^ 3 gives the opponent.
				if (board[mover ^ 3].get(rcell)) break;		// Blocked by opponent
				if (!board[mover].get(rcell))
					actions.add(new Add(rcell));
			}
			
			// Even if we have no moves, we must STILL do something
			if (actions.isEmpty())
				actions.add(new ForcedPass());
			
			return actions;
		}
		
		// Queens slide along rays with the same blocking rules as shots.
		for (int idx = 0; idx < queens[mover].length; idx++)
		{
			cell = queens[mover][idx];
			
			for (final int[] ray : topology.radials()[cell])
			for (final int rcell : ray)
			{
				if (board[mover ^ 3].get(rcell)) break;		// Blocked by opponent
				if (!board[mover].get(rcell))
					actions.add(new MoveQueen(idx, cell, rcell));
			}
		}
			
		// Even if we have no moves, we must STILL do something
		if (actions.isEmpty())
			actions.add(new ForcedPass());
						
		return actions;
	}

	/**
	 * Apply the action descriptor to the state.
	 * 
	 * @param ai the generic action to apply
	 */
	@Override
	public final void applyAction(final ActionInstance ai)
	{
		// The outgoing mover
		hash ^= phashes[mover];

		final int from = ai.fromCell(this);
		final int to = ai.toCell(this);
		
		switch (ai.idx())
		{
		// Shot placement clears the pending shot and its hash term before the stone is added, then
		// passes the turn.
		case Add.IDX:
			
			// Place the shot stone
			hash ^= hashes[0][shootFrom];
			shootFrom = -1;
			
			hash ^= hashes[mover][to];
			board[mover].set(to);
			advancePlayer();
			
			break;

		case MoveQueen.IDX:
			
			// Handle queens as well as board state
			hash ^= hashes[mover + 2][from];
			// Queen positions are hashed in layers mover + 2, which is why initHashes allocates
			// two extra piece layers.
			hash ^= hashes[mover + 2][to];
			queens[mover][((MoveQueen)ai).idx] = to;
			hash ^= hashes[mover][from];
								
			board[mover].clear(from);
			board[0].clear(from);
			hash ^= hashes[mover][to];
			board[mover].set(to);
			board[0].set(to);
		
			board[mover].set(to);
			
			
			// No shot on the very first move
			if (this.histCount == 0)
				advancePlayer();
			else
			{
				shootFrom = to;
				hash ^= hashes[0][shootFrom];
			}
	
			break;
			
		case ForcedPass.IDX:
			// Index 4 ends the game in the opponent's favour.
			winner = mover ^ 3;
			hash ^= chashes[winner];
			advancePlayer();
			break;
			
		default:
			break;
		}

		// The incomer
		hash ^= phashes[mover];

		return;
	}

	@Override
	public final String stateDescription()
	{
		// Auto-detect terminal state
		if (isTerminal()) return super.stateDescription();

		// While a shot is pending, the same player acts again, so the description reflects that.
		if (shootFrom != -1)
			return getOwnerName() + " to shoot a stone";
	
		return getOwnerName() + " to move a queen";
	}

	/**
	 * Add our skins here.
	 * 
	 * @return the full set of available skins.
	 */
	@Override
	public List<Skin> skins()
	{
		final Color[] COLOURS = new Color[]
				{
					Colours.GRAY.getColour(),
					Colours.IVORY.getColour(),
					Colours.DARK_BROWN.getColour()
				};

		List<Skin> skins = super.skins();
		skins.add(new ChessImageSkin());
		skins.add(new SquareSkin(COLOURS));		
		return skins;
	}

	/**
	 * Return a description of the drawable items and their states.
	 * 
	 * @return a list of the drawables with individual states.
	 */
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		int cell;		
		
		// A scratch bit set
		IBitBoard2D queened = context.createBitBoard2D();
		
		// The queens
		for (int who = 1; who <= numPlayers; who++)
			for (int idx = 0; idx < queens[who].length; idx++)
			{
				cell = queens[who][idx];
				results.add(new DrawableItem(cell, ChessImageSkin.key(who, 1)));
				queened.set(cell);
			}

		// The stones, on cells without a queen
		for (int cellId : topology.liveCells())
		{
			if (queened.get(cellId)) continue;
			if (board[1].get(cellId)) results.add(new DrawableItem(cellId, SquareSkin.key(1)));
			if (board[2].get(cellId)) results.add(new DrawableItem(cellId, SquareSkin.key(2)));
		}

		return results;
	}

	/**
	 * @return the number of currently owned pieces indexed by the owning player
	 *         number in the usual way.
	 */
	@Override
	public int[] getOwnedPieceCounts()
	{
		int[] counts = new int[3];
		// The four queens are added to the stones on that player's board; this still counts queen
		// cells if they are set there.
		counts[1] = 4 + board[1].cardinality();
		counts[2] = 4 + board[2].cardinality();
		return counts;
	}
	
	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		// A bit extra for the queens
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim+2, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);

		// Two extra terminal hashes, since winner can be 1 or 2 within an index range sized by
		// players.
		chashes = HashGenerator.hashArray1D(r, playerDim+2);
	
		return;
	}
	
	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}
