package world.piece.skin;

/**
 * A piece skin that loads one image file per player from a list of file names indexed by player.
 */
public class FilePieceSkinImpl extends FilePieceSkin
{
    /**
     * File names indexed by player; index 0 and null entries get no image.
     */
    private final String[] filenames;

    public FilePieceSkinImpl(String[] filenames)
    {
        // The array is kept without a copy, so the caller's later changes show here.
        this.filenames = filenames;
    }

    @Override
    protected String filename(int who)
    {
        // Players past the end of the array get null, just as null entries do.
        return who < filenames.length ? filenames[who] : null;
    }
}
