/*
 * Supplies ant images by player number, with slot 0 empty, and builds the drawing key for a
 * player's ant.
 */
package game.nestor.antomata;

import world.piece.skin.LocalFilePieceSkin;

public
class AntSkin extends LocalFilePieceSkin {

	private static final String[] FILES = 
		new String[] { null,
			"ant_black.png",
			"ant_red.png",
			"ant_green.png",
			"ant_gold.png"
		};
	
	public AntSkin() {
		super(FILES);
	}
	
	public static final String key(int who) {
		return key(AntSkin.class.getSimpleName(), who);
	}

}
