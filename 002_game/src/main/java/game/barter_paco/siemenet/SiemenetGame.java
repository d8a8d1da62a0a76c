/*
 * Two-player game on a board that holds each player's pieces in a bitboard, plus one shared pawn.
 * The parity of histCount sets the phase: on even counts the mover slides the pawn in a straight
 * line, and on odd counts places a piece next to it. Only placement advances the player. When a
 * phase has no legal action a ForcedPass is generated, and applying it scores the board and sets
 * the winner. Scoring sums the sizes of orthogonally connected groups of at least three pieces,
 * and applyAction updates the Zobrist hash step by step.
 */
package game.barter_paco.siemenet;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.awt.Color;
import java.util.List;
import java.util.Random;

import world.piece.skin.chess.ChessImageSkin;

public final class SiemenetGame extends BaseGame
{
	/**
	 * Cell index of the shared pawn, hashed under piece index 0.
	 */
	private int					pawnPos;
	private Context2D			context;
	/**
	 * Indexed by player id 1 and 2, with slot 0 left null, so mover and mover ^ 3 index it
	 * directly.
	 */
	private IBitBoard2D[]		board;
	
	//-------------------------------------------------------------------------
	
	public SiemenetGame()
	{
	}
	
	@Override
	public final SiemenetGame deepCopy()
	{
		return new SiemenetGame(this);
	}
	
	/**
	 * Each player's bitboard is deep-copied, so moves on the copy leave this game's pieces alone,
	 * while the context is shared by reference.
	 */
	public SiemenetGame(final SiemenetGame other)
	{
		super(other);
		
		pawnPos = other.pawnPos;
		context = other.context;
		
		IBitBoard2D[] tmp = new IBitBoard2D[3];
		tmp[1] = other.board[1].deepCopy();
		tmp[2] = other.board[2].deepCopy();
		board = tmp;
	}
	
	@Override
	public final void init(final Object resolver, final Object svg) throws FactoryException
	{
		super.init(resolver, svg);

		// The pawn starts at the middle cell index, for example cell 24 of a 49-cell board.
		pawnPos = topology.cellCount() / 2;
		
		context = new Context2D(topology.dimensions());
		
		IBitBoard2D[] tmp = new IBitBoard2D[3];
		tmp[1] = context.createBitBoard2D();
		tmp[2] = context.createBitBoard2D();
		board = tmp;
	}
	
	@Override
	public final List<ActionInstance> generateActions()
	{
		if (!actions.isEmpty())	// TODO why was this here?
			return actions;
		
		// Even histCount is the pawn phase and odd is the placement phase.
		if ((histCount & 1) == 0)
		{
			for (int d = 1; d < topology.numDirections(); d += 2)	// Only odd directions, so as to move in straight lines
			{
				final int[] cells = topology.radials()[pawnPos][d];
				
				for (int i : cells)
				{
					// mover ^ 3 turns 1 into 2 and 2 into 1, so an opposing piece stops the walk
					// along this line, while the mover's own pieces are passed over but never
					// landed on.
					if (board[mover ^ 3].get(i))
						break;
					if (board[mover].get(i))
						continue;
					actions.add(new Translate(pawnPos, i));
				}
			}
			// A pass keeps the list non-empty, and applying it ends the game.
			if (actions.isEmpty())
				actions.add(new ForcedPass());
			return actions;
		}
		else
		{
			// Placement is limited to cells adjacent to the pawn, and cells holding either
			// player's piece are skipped.
			for (int i : topology.neighbours()[pawnPos])
			{
				if (board[1].get(i) || board[2].get(i))
					continue;
				actions.add(new Add(i));
			}
			if (actions.isEmpty())
				actions.add(new ForcedPass());
			return actions;
		}
	}
	
	@Override
	public final void applyAction(final ActionInstance ai)
	{
		final int to = ai.toCell(this);
		
		switch (ai.idx())
		{
		case Add.IDX:		// Add a piece
		{
			// Only placement swaps the player hash and advances the mover, so the pawn move and
			// the placement of one turn belong to the same player.
			board[mover].set(to);
			hash ^= hashes[mover][to];		// Hash the move
			hash ^= phashes[mover];			// Unhash the player
			advancePlayer();
			hash ^= phashes[mover];			// And hash the next one
			break;
		}
		
		case Translate.IDX:		// Move the common pawn
		{
			// Translate leaves the mover and the player hash unchanged.
			hash ^= hashes[0][pawnPos];	// Unhash the old position of the pawn
			pawnPos = to;
			hash ^= hashes[0][pawnPos];	// And hash the new one
			break;
		}
		case ForcedPass.IDX:		// Forced pass ends the game
		{
			checkWinner();
			hash ^= phashes[0];
			break;
		}
		default:
			break;
		}		
	}

	private final void checkWinner()
	{
		final int[] scores = calcScores();
		// Equal scores set winner to -1.
		if (scores[1] > scores[2])
		{
			winner = 1;
		}
		else if (scores[2] > scores[1])
		{
			winner = 2;
		}
		else
		{
			winner = -1;
		}
	}
	
	private int[] calcScores()
	{
		int[] scores = new int[numPlayers + 1];
		
		for (int who = 1; who <= numPlayers; who++)
		{
			// The copy is consumed as islands are removed, so board[who] itself is left untouched.
			IBitBoard2D friends = board[who].deepCopy();
			
			for (int cell = friends.nextSetBit(0); cell >= 0; cell = friends.nextSetBit(cell+1))
			{
				IBitBoard2D island = context.createBitBoard2D(cell);
				
				// Grows the one-cell island across orthogonal neighbours inside friends, giving
				// the whole connected group that contains cell.
				BitBoard2DUtils.accreteSquareOrtho(context, island, friends);
				
				// Groups of fewer than three score nothing, so groups of 4 and 2 pieces give a
				// score of 4.
				if (island.cardinality() >= 3)
					scores[who] += island.cardinality();

				// Removing the island counts each group once, because nextSetBit then skips the
				// group's remaining cells.
				friends.andNot(island);
			}
		}
		
		return scores;
	}

	
	//-------------------------------------------------------------------------
	// Drawing stuff
	//-------------------------------------------------------------------------
	
	@Override
	public final List<Skin> skins()
	{
		Color[] COLOURS = new Color[] { Colours.GOLD.getColour(), Colours.IVORY.getColour(), Colours.DARK_BROWN.getColour()};
		
		List<Skin> skins = super.skins();
		skins.add(new SquareCounterSkin());
		skins.add(new ChessImageSkin(COLOURS));
		return skins;
	}
	
	@Override
	public final String stateDescription()
	{
		// Shows the running group totals under the same rule that decides the winner at the end.
		final int scores[] = calcScores();
	
		StringBuilder sb = new StringBuilder();
		
		sb.append("\n").append(getPlayerName(1)).append(": ").append(""+scores[1]).append(" points");
		sb.append("\n").append(getPlayerName(2)).append(": ").append(""+scores[2]).append(" points");
		
		if (isTerminal())
			return super.stateDescription() + sb.toString();
		
		if ((histCount & 1) == 0)
			return getOwnerName() + " to move the common pawn" + sb.toString();
			
		return getOwnerName() + " to add a piece" + sb.toString();
	}
	
	@Override
	public final List<DrawableItem> drawables(final Object obj)
	{
		final List<DrawableItem> drawables = super.drawables(obj);
		
		// First the pieces
		for (int who = 1; who <= numPlayers; who++)
			for (int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell+1))
				drawables.add(new DrawableItem(cell, SquareCounterSkin.key(who)));
		
		
		// And the pawn
		if (pawnPos != -1)
			drawables.add(new DrawableItem(pawnPos, 									// position
										  ChessImageSkin.key(0, 5)));
		
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts()
	{
		// Slot 0 counts the single shared pawn, followed by each player's piece count.
		return new int[]{1, board[1].cardinality(), board[2].cardinality()};
	}
	
	//-------------------------------------------------------------------------
	// Zobrist stuff
	//-------------------------------------------------------------------------

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		final Random r = HashGenerator.classRng(getClass());
		
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}
	
	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}
