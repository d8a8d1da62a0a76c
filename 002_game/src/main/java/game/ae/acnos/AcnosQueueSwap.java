/*
 * Swaps two slots in the moving player's piece queue and keeps the game hash in step. fromCell and
 * toCell turn the queue indices into the off-board cells used for display, through
 * getCellForOffboard.
 */
package game.ae.acnos;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

import game.ae.acnos.actions.AcnosAction;
import game.ae.acnos.piece.AcnosPiece;

/**
 * Action that swaps two entries in the mover's piece queue.
 *
 */
public class AcnosQueueSwap extends Translate implements AcnosAction
{

	public AcnosQueueSwap(int from, int to)
	{
		super(from, to);
	}

	@Override
	public int fromCell(Domain resolver)
	{
		final AcnosGame game = (AcnosGame) resolver;
		// The value is a queue index, not a board cell, so it is mapped into the player's
		// off-board positions.
		return game.getCellForOffboard(game.mover, getFrom());
	}

	@Override
	public int toCell(Domain resolver)
	{
		final AcnosGame game = (AcnosGame) resolver;
		return game.getCellForOffboard(game.mover, getTo());
	}

	@Override
	public String notation(Domain resolver)
	{
		return "Swap #" + getFrom() + ",#" + getTo(); 
	}

	@Override
	public int idx()
	{
		return IDX;
	}

	@Override
	public void apply(AcnosGame game)
	{
		// Both values are read before either is written, so the swap does not lose one of them.
		final int p1 = game.pieceQueue[game.mover][getFrom()];
		final int p2 = game.pieceQueue[game.mover][getTo()];
		game.pieceQueue[game.mover][getFrom()] = p2;
		game.pieceQueue[game.mover][getTo()] = p1;
		
		// XOR removes each old key from the hash and adds each new one. If from equals to, the
		// four XORs cancel out and the hash is unchanged.
		game.hash ^= game.pieceQueueHashes[game.mover][p1][getFrom()];
		game.hash ^= game.pieceQueueHashes[game.mover][p2][getFrom()];
		
		game.hash ^= game.pieceQueueHashes[game.mover][p2][getTo()];
		game.hash ^= game.pieceQueueHashes[game.mover][p1][getTo()];
	}
	
	/**
	 * This is the action-type index returned by idx().
	 */
	public static final int IDX = 10010;

	@Override
	public AcnosPiece getPiece(AcnosGame game)
	{
		// A swap moves no single piece, so no piece is returned.
		return null;
	}
}
