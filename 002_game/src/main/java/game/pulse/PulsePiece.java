package game.pulse;

import aiai.core.action.hashless.Modify;
import aiai.core.domain.Domain;

/**
 * Pulse all the pieces in front of this piece towards the edge
 */
public class PulsePiece extends Modify
{
	final int pieceIndex;

	public static final int IDX = 9001;

	public PulsePiece(int cell, int pieceIndex)
	{
		super(cell);
		this.pieceIndex = pieceIndex;
	}

	@Override
	public <T extends Domain> String notation(T resolver) 
	{
		PulseGame game = ((PulseGame)resolver);
		// Looks up where this piece is now from the mover's slot list, so it must be called while
		// the owner is the mover.
		int cell = game.on[game.mover][pieceIndex];
		return game.topology().cellToDescription(cell)+" pulses";
	}

	@Override
	public int idx() 
		{ return IDX; }
	
}
