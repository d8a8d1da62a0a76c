/*
 * Option of type 1, labelled Take, that ends the auction.
 */
package game.cduncan.pippinzip;

import aiai.core.action.hashless.Option;

public final class TakeAction extends Option {
	static final int OTYPE = 1;

	public TakeAction() {
		super(OTYPE, "Take");
	}
}
