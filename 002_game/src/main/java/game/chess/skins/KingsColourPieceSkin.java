/*
 * Piece skin with two image sets: set 0 reads the first file and every other set the second.
 * Pieces are recoloured by side from a fixed table rather than rotated, royal pieces get a burnt
 * umber border, and all are scaled to 0.90 with no background or flipping.
 */
package game.chess.skins;

import aiai.core.graphics.Colours;

/**
 * Piece skin with a traditional ivory/brown scheme and two sets of piece images.
 */
public final class KingsColourPieceSkin implements SkinFileOption
{
    /**
     * Index is the side number: 1 ivory, 2 dark brown, 0 null.
     */
    private static final Colours [] PIECE_COLOURS =
        {null, Colours.IVORY, Colours.DARK_BROWN};
        
    private final String filePath1;
    private final String filePath2;
    
    public KingsColourPieceSkin(String filePath1,String filePath2)
    {
    	this.filePath1 = filePath1;
    	this.filePath2 = filePath2;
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
        // Any set other than 0, including out-of-range values, falls to the second file.
        return (set == 0) ? filePath1 : filePath2;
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
        return 2;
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
