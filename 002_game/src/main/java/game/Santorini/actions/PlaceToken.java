package game.Santorini.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Santorini.state.SantoriniState;

/**
 * Add action that places a token on one cell, with a style number, a display prefix and the
 * successor state.
 */
public class PlaceToken extends Add {
	public static final int IDX = 1010;
	
	public final SantoriniState nextState;
	public final int style;
	public final String name;
	
	public PlaceToken(long relhash, int i, int style, String style_name, SantoriniState nextState) {
		super(relhash, i);
		this.nextState = nextState;
		// The prefix is fixed at construction: "Token-" when there is no style name, or
		// "Token(X)-" for style name X.
		name = (style_name == null) ? "Token-" : ("Token(" + style_name + ")-");
		this.style = style;
	}
	/**
	 * Shorthand for style 0 with no style name, giving the plain "Token-" prefix.
	 */
	public PlaceToken(long relhash, int i, SantoriniState nextState) { this(relhash, i, 0, null, nextState); }

	@Override public String notation(Domain resolver) {
		return name + ((Game)resolver).topology().cellToDescription(toCell(resolver));
	}

	@Override public int idx() { return IDX; }
}
