/*
 * A cell-to-cell Translate that also carries a piece number.
 */
package game.rey_alicea;

import aiai.core.action.hashless.Translate;

public class TTranslate extends Translate
{
    final int piece;
    public TTranslate(int piece, int from, int to)
    {
        super(from, to);
        this.piece=piece;
    }

}
