/*
 * A separate subtype of the base translate, adding no fields or behaviour.
 */
package game.amundsen.seesaw;

import aiai.core.action.hashless.Translate;

/**
 * Specific translate.
 */
public class CaptureMove extends Translate
{
    public CaptureMove(final int from, final int to)
    {
        super(from, to);
    }
}
