/*
 * Supplies GodsCommon with the three image files for this piece.
 */
package game.st.geniusloci.img;

public class Pulsor extends GodsCommon
{
    @Override
    protected String[] filenames()
    {
        return new String[]{"repulsor.png","repulsor_x.png","repulsor_a.png"};
    }
}
