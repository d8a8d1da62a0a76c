package aiai.core.skin;

import aiai.core.graphics.ImageSet;
import aiai.core.world.topology.Topology;

import java.util.EnumSet;
import java.util.Map;

/**
 * Makes the images that drawable items name by key.
 */
public interface Skin {
	/** @return the image keys this skin draws for the state. */
	String[] displayKeys(Object state);

	/**
	 * Renders the skin's images at the given cell size into imageSets, under their keys.
	 *
	 * @return the cell spacing used.
	 */
	int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags);
}
