/*
 * Builds one centred image set per animal number by loading that animal's picture from a resource
 * beside this class, scaled to the cell size. Each set is stored under the key that Mammalath's
 * drawables look up for that animal.
 */
package game.fikes.mammalath;

import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class AnimalSkin extends BasePieceSkin {

	@Override
	public int createGraphics(Topology t, int width, int height,
			Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {

		// Index 0 is skipped because animal 0 means a cell with no animal.
		for (int animal = 1; animal < Mammalath.ANIMAL_IMAGES.length; animal++) {
			final String name = Mammalath.ANIMAL_IMAGES[animal];
			if (name == null)
				continue;
			URL url = ResourceUtilities.locateResource(AnimalSkin.class, name);
			BufferedImage img = FileImage.loadLocalImage(width, height, url, true);
			ImageSet man = new ImageSet(
					-width / 2, -height / 2, 16, img);
			imageSets.put(AnimalSkin.key(animal), man);
		}

		return width;
	}
	
	public static String key(int animal) {
		return AnimalSkin.class.getSimpleName() + "#" + animal;
	}
}
