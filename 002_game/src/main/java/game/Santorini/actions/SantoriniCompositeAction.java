/*
 * Bundles several actions into one composite action with a successor state and a last marker. The
 * nested Builder collects actions and optional settings through setters, then Build hands them to
 * the constructor with from, to and the state.
 */
package game.Santorini.actions;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.CompositeAction;

import game.Santorini.state.SantoriniState;

import java.util.ArrayList;

public class SantoriniCompositeAction extends CompositeAction {
	public static final int IDX = 1009;
	
	public static class Builder {
		private ArrayList<ActionInstance> actions = new ArrayList<ActionInstance>();
		/**
		 * Stays at -2 unless setLast is called.
		 */
		private int last = -2;
		private String notation = null;
		/**
		 * Left null by default; expandKeyCells replaces it with an empty array instead.
		 */
		private int[] keyCells = null;
		/**
		 * Defaults to a comma unless setJoinCharacter changes it.
		 */
		private String joiner = ",";

		public void addAction(ActionInstance action) {
			actions.add(action);
		}
		public void setLast(int last) {
			this.last = last;
		}
		public void expandKeyCells() {
			keyCells = new int[0];
		}
		public void setKeyCells(int[] newKeyCells) {
			keyCells = newKeyCells;
		}
		public void setNotation(String notation) {
			this.notation = notation;
		}
		public void setJoinCharacter(String joinChar) {
			this.joiner = joinChar;
		}
		
		public SantoriniCompositeAction Build(long relhash, int from, int to, SantoriniState nextState) {
			// Each call passes the builder's own list object, not a copy made here, together with
			// its current settings.
			return new SantoriniCompositeAction(relhash, actions, keyCells, from, to, last, notation, joiner, nextState);
		}
	}
	
	public final SantoriniState nextState;
	public final int last;
	
	public SantoriniCompositeAction(long relhash, ArrayList<ActionInstance> actions, int[] keyCells, int from, int to, int last, String notation, String joinCharacter, SantoriniState nextState) {
		super(relhash, actions, keyCells, from, to, notation, joinCharacter);
		this.nextState = nextState;
		this.last = last;
	}
	
	@Override public int idx() { return IDX; }
}
