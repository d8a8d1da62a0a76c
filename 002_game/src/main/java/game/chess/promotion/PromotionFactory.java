/*
 * Chooses a promotion rule from the definition's "rule" string, matched case-insensitively. A
 * missing key becomes an empty string and, like any unknown name, throws
 * UnsupportedOperationException naming the definition.
 */
package game.chess.promotion;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

public final class PromotionFactory {

	public static final PromotionRule promotionRule(Object definition, Topology topology) {
		final String ruleType = JSONUtilities.findString(definition, "rule", "");
		// Each constructor receives the whole definition, so rule-specific keys such as
		// "promotions" sit beside "rule".
		switch(ruleType.toLowerCase()) {
			case "cbpromotion":
				return new CaissaBritanniaPromotion(definition, topology);
			case "zone":
				return new PromotionZone(definition, topology);
			case "chushogi":
				return new ChuShogiPromotion(definition, topology);
			case "largeshogicapturepromotions":
				return new LargeShogiCapturePromotions(definition, topology);
			case "nopromotions":
				return new NoPromotions(definition, topology);
			default:
				break;
		}

		throw new UnsupportedOperationException("Definition does not contain a valid promotion rule: " + definition);
	}
}
