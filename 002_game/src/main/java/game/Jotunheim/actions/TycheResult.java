/*
 * Records a Tyche draw as an Option: an advanced draw passes 0 and "Drew Advanced" to Option, a
 * simple one passes 1 and "Drew Simple"; nextState is the phase that follows.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

import game.Jotunheim.state.JotunheimState;

public class TycheResult extends Option {

	public final JotunheimState nextState;
	public final boolean advanced;


	public TycheResult(long relhash, boolean advanced, JotunheimState nextState) {
		super(relhash, advanced ? 0 : 1, advanced ? "Drew Advanced" : "Drew Simple");
		this.nextState = nextState;
		this.advanced = advanced;
	}


	@Override
	public int idx() {
		return IDX;
	}


	public static final int IDX = 1026;

}
