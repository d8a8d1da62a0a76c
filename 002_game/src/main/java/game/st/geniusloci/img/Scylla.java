/*
 * Supplies GodsCommon with the three image files for this piece.
 */
package game.st.geniusloci.img;

public class Scylla extends GodsCommon
{
    @Override
    protected String[] filenames()
    {
        return new String[]{"clock.png","clock_x.png","clock_a.png"};
    }
}
