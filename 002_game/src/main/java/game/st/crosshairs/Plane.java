/*
 * Holds one plane's fixed owner and its changeable height, heading and board cell, and turns them
 * into a hash value and an image key. A new plane starts at height 0, direction 0 and location -1.
 * copy() gives an independent duplicate, since all four fields are plain ints.
 */
package game.st.crosshairs;

public final class Plane
{

    //-------------------------------------------------------------------------

    /**
     * Piece owner/type
     */
    final int owner;
    
    /**
     * Height [0..6]
     */
    public int height;
    
    /**
     * Direction [0..5]
     */
    public int direction;

    /**
     * Location
     */
    public int location;

    //-------------------------------------------------------------------------

    /**
     * Most pieces
     */
    final static int MAX_PIECE_VAL = 84;

    //-------------------------------------------------------------------------

    /**
     * Constructor
     */
    Plane(final int who)
    {
        owner = who;
        height = 0;
        direction = 0;
        location = -1;
    }

    /**
     * Copy constructor
     * @param that
     */
    private Plane(final Plane that)
    {
        this.owner = that.owner;
        this.height = that.height;
        this.direction = that.direction;
        this.location = that.location;
    }

    //-------------------------------------------------------------------------

    Plane copy()
    {
        return new Plane(this);
    }

    long planeHash(final long[][][][] planeHashes)
    {
        // Owner is 1-based and location may be -1, so both are shifted to zero-based indices:
        // owner 2 at location -1 reads planeHashes[1][height][direction][0].
        return planeHashes[owner - 1][height][direction][location + 1];
    }
    
    //-------------------------------------------------------------------------

    String imageKey()
    {
        return PlaneSkin.key(owner, height, direction);
    }

    //-------------------------------------------------------------------------

}
