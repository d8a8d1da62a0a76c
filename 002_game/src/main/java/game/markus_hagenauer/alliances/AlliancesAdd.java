package game.markus_hagenauer.alliances;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class AlliancesAdd extends Add {
	/** The colour the player wants to move to the destination. */
	final int colour;

	public AlliancesAdd(int colour, int cell) {
		super(cell);
		this.colour = colour;
	}

	@Override
	public String notation(Domain resolver) {
		AlliancesGame game = (AlliancesGame) resolver;
		// Notation is the colour letter followed by the cell, for example "O" plus the cell's
		// description.
		return AlliancesGame.getColourAbbreviation(colour) + game.topology().cellToDescription(toCell(resolver));
	}

	@Override
	public int fromCell(Domain resolver) {
		// The resolver must be an AlliancesGame.
		AlliancesGame game = (AlliancesGame) resolver;
		// Place from off the board
		return game.offCell(colour);
	}
}
