/*
 * Carries a from-to move plus the number of pieces moved, which Lava.applyAction reads.
 */
package game.amundsen.lava;

public class Translate extends aiai.core.action.hashless.Translate
{
    final int distance;

    public Translate(final int from, final int to, final int distance)
    {
        super(from, to);
        this.distance = distance;
    }
}
