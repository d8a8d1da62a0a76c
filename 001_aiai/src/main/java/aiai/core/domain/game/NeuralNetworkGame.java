package aiai.core.domain.game;

import aiai.core.domain.nn.model.DomainModel;

/**
 * A game that a neural network can play: its state as input planes and its actions as network
 * output indices.
 */
public interface NeuralNetworkGame extends Game {
	/** @return the shape of the network's input planes and the number of its outputs. */
	DomainModel getModel();

	/** @return the input planes, [plane][x][y]. */
	int[][][] getLayers();

	/**
	 * The result is a network output index, so it must lie within getModel().modelLabelCount().
	 */
	int nthActionToNNIndex(int n);

	int nNIndexToNthAction(int index);

	/** Applies the action at a network index; @return false if it is not legal. */
	boolean applyNNIndex(int index);

	boolean isLegalNNIndex(int index);
}
