package aiai.core.domain.nn.model;

/**
 * The shape of a neural network for a game: the number and size of its input planes and the
 * number of its outputs (one per possible action).
 */
public interface DomainModel {
	/**
	 * getLayers returns planes of this count, width and height, as [plane][x][y].
	 */
	int modelPlaneCount();

	int modelPlaneWidth();

	int modelPlaneHeight();

	int modelLabelCount();
}
