/*
 * Shared base for promotion rules: the constructor ignores both arguments, and by default no
 * captured piece forces promotion.
 */
package game.chess.promotion;

import aiai.core.world.topology.Topology;

import game.chess.piece.Piece;

public abstract class BasePromotionRule implements PromotionRule {

	protected BasePromotionRule(Object definition, Topology topology) {
		super();
	}

	@Override
	public boolean isForcedPromotionAfterCapture(Piece victim) {
		return false;
	}
}
