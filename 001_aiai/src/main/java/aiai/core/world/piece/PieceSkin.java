package aiai.core.world.piece;

import aiai.core.skin.Skin;

/**
 * Draws pieces.
 */
public interface PieceSkin extends Skin {
}
