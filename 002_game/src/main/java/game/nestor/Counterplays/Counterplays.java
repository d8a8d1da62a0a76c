/*
 * Runs a stacking game on a triangular grid. Moves are placements of the mover's shapes, and for
 * each shape only placements on its highest legal cells are kept. Shapes, their orientations and
 * opponent shapes are mapped to off-board cell indices that follow the board cells. Actions are
 * built once into the inherited actions list, with temp as a reusable buffer for one shape at a
 * time.
 */
package game.nestor.Counterplays;

import aiai.core.action.ActionInstance;
import aiai.core.utility.FactoryException;

import game.nestor.common.AddShape;
import game.nestor.common.PolyStackingGame;
import game.nestor.common.Polyomino;

import java.util.ArrayList;
import java.util.List;

public class Counterplays extends PolyStackingGame {
	/**
	 * Twelve, the count of all rotations and reflections; it is also the row stride of the
	 * off-board grid.
	 */
	final static int MAX_ORIENTATIONS = Constants.SYMMETRY_NONE.length;
	
	static final int OPPT_OFF_X = 8, OPPT_OFF_Y = 5;
	
	public Counterplays() {
		super();
	}

	@Override
	public Counterplays deepCopy() {
		return new Counterplays(this);
	}
	
	public Counterplays(Counterplays that) {
		super(that);
	}

	@Override
	public void init(Object resolver, Object data) throws FactoryException
	{
		super.init(resolver, data);
	}
	
	@Override
	public List<ActionInstance> generateActions() {
		// Actions stay cached in the inherited list until something empties it, so repeated calls
		// return the same list.
		if (!actions.isEmpty()) return actions;
		if (null == temp) temp = new ArrayList<ActionInstance>(100);

		for (final Polyomino s : shapes[mover]) {
			if (s == null )
				continue;

			// only keep placements on the highest cells
			int height = 0, count = 0;
			for (final int cell : CELLS) {
				if (heights[cell] >= height) {
					//find ways to add shape
					for (final int[] op : s.getOrientations())
						if (isLegal(s, cell, op)) {
							// a higher cell was found, so drop the lower placements
							if (heights[cell] > height) {
								// The clear happens only when a legal placement is found on a
								// higher cell, so a higher cell with no legal placement discards
								// nothing.
								temp.clear();
								height = heights[cell];
							}
				
							temp.add(new AddShape(s, cell, op));
						}
				}
				
				// on an empty board, there's no real choice of start cell
				if (histCount == 0 && ++count > 1)
					break;
			}
			actions.addAll(temp);
			temp.clear();
		}
		return actions;
	}

	@Override
	// TODO precompute?
	public int offCell(Polyomino s, int[] op) {
		// Orientations are matched by reference; with no match the index stays 0.
		int oidx = 0;
		for (int i = 0; i < s.getOrientations().length; i++)
			if (op == s.getOrientations()[i])
				oidx = i;

		// Off-board cells follow the board cells in a 12-wide grid, so shape index 2 in
		// orientation 3 lands at cellCount + 27, row 2, column 3.
		return topology.cellCount() + s.getIndex() * MAX_ORIENTATIONS + oidx;
	}

	@Override
	// support class of shapes
	public Polyomino[] getAllShapes() {
		return Shapes.values();
	}

	/**
	 * Three columns from column 8 on rows 5 to 8, the first being 5*12+8 = 68; there are twelve
	 * entries, so sidx must be 0 to 11.
	 */
	static final int[] OPPT_CELLS = { 
			5*MAX_ORIENTATIONS+OPPT_OFF_X+0, 5*MAX_ORIENTATIONS+OPPT_OFF_X+1, 5*MAX_ORIENTATIONS+OPPT_OFF_X+2, 
			6*MAX_ORIENTATIONS+OPPT_OFF_X+0, 6*MAX_ORIENTATIONS+OPPT_OFF_X+1, 6*MAX_ORIENTATIONS+OPPT_OFF_X+2, 
			7*MAX_ORIENTATIONS+OPPT_OFF_X+0, 7*MAX_ORIENTATIONS+OPPT_OFF_X+1, 7*MAX_ORIENTATIONS+OPPT_OFF_X+2,
			8*MAX_ORIENTATIONS+OPPT_OFF_X+0, 8*MAX_ORIENTATIONS+OPPT_OFF_X+1, 8*MAX_ORIENTATIONS+OPPT_OFF_X+2 };
	
	@Override
	public int opptTitleCell() {
		// The title cell is the same cell as opponent shape 0, cellCount + 68.
		return topology.cellCount() + OPPT_CELLS[0];
	}

	@Override
	public int opptOffCell(int sidx) {
		return topology.cellCount() + OPPT_CELLS[sidx];
	}
}
