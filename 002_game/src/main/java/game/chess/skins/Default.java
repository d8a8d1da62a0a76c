/*
 * Piece skin where every side and set uses the single image file given to the constructor,
 * recoloured rather than rotated. Body colour comes from the side number, and border colour
 * depends only on whether the piece is royal. Pieces are scaled to 0.90 of their cell, with no
 * background image and no flipping.
 */
package game.chess.skins;

import aiai.core.graphics.Colours;

/**
 * Piece skin with a traditional ivory/brown scheme and a single image file.
 */
public final class Default implements SkinFileOption
{
    /**
     * Indexed by side: 1 gives ivory, 2 dark brown; 0 maps to null and any higher side is out of
     * range.
     */
    private static final Colours [] PIECE_COLOURS =
        {null, Colours.IVORY, Colours.DARK_BROWN};
        
    private final String filePath;
    
    public Default(String filePath)
    {
    	this.filePath = filePath;
    }
    
    @Override
	public final boolean changeColours(int who, int set)
    {
        return true;
    }
    
    @Override
	public final boolean rotateImage(int who, int set)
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
