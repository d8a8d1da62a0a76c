package aiai.core.action;

import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

/**
 * An action that shows the image of its result at its destination while the player chooses it.
 */
public interface ActionResolvesGraphically extends ActionInstance {
	/** @return the key of the image to draw at the destination cell. */
	String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip);
}
