/*
 * Supplies GodsCommon with the three image files for this piece.
 */
package game.st.geniusloci.img;

public class Saltator  extends GodsCommon
{
    @Override
    protected String[] filenames()
    {
        return new String[]{"jump.png","jump_x.png","jump_a.png"};
    }
}
