/*
 * Piece skin using one image file for every side and set, recoloured per side from a fixed table,
 * with royal pieces bordered in burnt umber. Unlike the other skins here the class and rotateImage
 * are not final, so subclasses can change rotation and flipping.
 */
package game.chess.skins;

import aiai.core.graphics.Colours;

public class Faerie implements SkinFileOption
{
    /**
     * Slot 0 is null; sides 1 and 2 get ivory and the dark faerie shade.
     */
    private static final Colours [] PIECE_COLOURS =
        {null, Colours.IVORY, Colours.FAERIE_CHESS_DARK};
        
    private final String filePath;
    
    public Faerie(String filePath)
    {
    	this.filePath = filePath;
    }
    
    @Override
	public final boolean changeColours(int who, int set)
    {
        return true;
    }
    
    @Override
	public boolean rotateImage(int who, int set)
    {
        return false;
    }
    
    @Override
	public final String filename(int who, int set)
    {
        return filePath;
    }
    
    @Override
	public final Colours pieceColour(int who,int set,boolean isRoyal)
    {
        return PIECE_COLOURS[who];
    }
    
    @Override
	public final Colours borderColour(int who,int set,boolean isRoyal)
    {
        return isRoyal?Colours.BURNT_UMBER:Colours.BLACK;
    }
    
    @Override
	public final int numberOfSets()
    {
        return 1;
    }

    @Override
	public double scaleFactor(int who, int set)
    {
    	return 0.90;
    }

    @Override
	public String backgroundImage(int who, int set)
    {
        return null;
    }

    @Override
	public boolean allowFlipping(int set)
    {
        return false;
    }
}
