/*
 * Freezes a set of cells, carrying the chosen cells, an odds value, a sky value and the successor
 * state. It extends AbstractActionInstance directly, so both its from cell and to cell report -1
 * and the cells are exposed only as key cells.
 */
package game.Santorini.actions;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.standard.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Santorini.state.SantoriniState;

import java.util.ArrayList;

public class KhioneFreeze extends AbstractActionInstance {
	public static final int IDX = 1028;
	
	public int[] cells;
	public double odds;
	public int sky;
	public SantoriniState nextState;

	/**
	 * Cached notation text, which stays null until notation is first requested.
	 */
	private String notation;
	
	public KhioneFreeze(long relhash, int[] c, double odds, int sky, SantoriniState nextState) {
		super(relhash);
		cells = c;
		this.odds = odds;
		this.sky = sky;
		this.nextState = nextState;
		notation = null;
	}

	@Override
	public int fromCell(Domain resolver) { return -1; }
	@Override
	public int toCell(Domain resolver) { return -1; }

	@Override public String notation(Domain resolver) {
		// The text is built once per instance with the first resolver and then reused, so later
		// changes to the public cells array are not reflected.
		if (notation == null) {
			// A non-empty array gives "Freeze" followed by each cell description, separated by
			// spaces; an empty array gives "Freeze None".
			if (this.cells.length != 0) {
				ArrayList<String> notations = new ArrayList<String>();
				notations.add("Freeze");
				for (int c : cells) {
					notations.add(((Game)resolver).topology().cellToDescription(c));
				}
				notation = String.join(" ", notations);
			} else {
				notation = "Freeze None";
			}
		}
		return notation;
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.MODIFY;
	}

	@Override
	public boolean isPass() { return false; }

	/**
	 * Returns the cells array itself, not a copy.
	 */
	@Override
	public int[] keyCells(Domain resolver) { return cells; }

	@Override
	public int idx() { return IDX; }
}
