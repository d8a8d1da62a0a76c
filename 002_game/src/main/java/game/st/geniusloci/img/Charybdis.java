/*
 * Supplies GodsCommon with the three image files for this piece.
 */
package game.st.geniusloci.img;

public class Charybdis extends GodsCommon
{
    @Override
    protected String[] filenames()
    {
        return new String[]{"anticlock.png","anticlock_x.png","anticlock_a.png"};
    }
}
