/*
 * Per-player direction index arrays for a piece's steps, captures and dashes.
 */
package game.chess.generator;

public interface DirectionProvider 
{
	int[] stepDirections(int player);
	
	int[] captureDirections(int player);
	
	int[] dashDirections(int player);
}
