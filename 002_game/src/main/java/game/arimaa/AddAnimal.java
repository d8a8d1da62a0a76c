/*
 * Placement action that carries the strength of the piece to place; its notation is the animal
 * name followed by the target cell.
 */
package game.arimaa;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class AddAnimal extends Add  {
	final int power;

	public AddAnimal(int cell, int power) {
	  super(cell);
	  this.power = power;
	}

	public String notation(Domain resolver) {
		return Arimaa.ANIMAL_NAMES[power]+" "+ ((Game) resolver).topology().cellToDescription(toCell(resolver));
	}
}
