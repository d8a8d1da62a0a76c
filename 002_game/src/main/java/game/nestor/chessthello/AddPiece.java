package game.nestor.chessthello;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

/**
 * An action which places a piece from the mover's off-board supply
 */
final class AddPiece extends Add {

	final int piece;
	
	public AddPiece(int cell, int piece) {
		super(cell);
		this.piece = piece;
	}
	
	@Override
	public String notation(Domain resolver) {
		// The piece letter goes before the base notation, for example "Q" followed by the target
		// cell.
		return ""+Chessthello.ABBREVIATIONS[piece] + super.notation(resolver);
	}
	
	@Override
	public int fromCell(Domain resolver) {
		// The source is a virtual off-board cell set aside for this piece and player.
		return ((Chessthello)resolver).offcell(((Chessthello)resolver).mover, this.piece);
	}
	
}
