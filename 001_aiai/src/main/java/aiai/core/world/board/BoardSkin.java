package aiai.core.world.board;

import aiai.core.MglCompliant;
import aiai.core.graphics.XYZ;
import aiai.core.skin.Skin;

import java.util.List;

/**
 * Draws a board and knows where each cell of it is.
 */
public interface BoardSkin extends Skin, MglCompliant {
	/** @return the size of a cell in pixels, as last drawn. */
	int getCellSize();

	/** @return the centre of each cell, indexed by cell id, as last drawn. */
	List<XYZ> getPositions();
}
