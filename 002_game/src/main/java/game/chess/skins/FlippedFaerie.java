/*
 * Reuses the faerie colouring but rotates images for sides above 1 and permits flipping.
 */
package game.chess.skins;

public final class FlippedFaerie extends Faerie
{
	public FlippedFaerie(String filePath)
	{
		super(filePath);
	}
	
    @Override
	public final boolean rotateImage(int who, int set)
    {
        if (who>1)
            return true;
        return false;
    }
    
    @Override
	public boolean allowFlipping(int set)
    {
        return true;
    }
}
