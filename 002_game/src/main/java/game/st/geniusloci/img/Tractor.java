/*
 * Supplies GodsCommon with the three image files for this piece.
 */
package game.st.geniusloci.img;

public class Tractor extends GodsCommon
{
    @Override
    protected String[] filenames()
    {
        return new String[]{"atractor.png","atractor_x.png","atractor_a.png"};
    }
}
