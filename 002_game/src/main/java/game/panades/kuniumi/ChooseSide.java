/*
 * Carries player 2's Sea or Land pick as an option's choice value.
 */
package game.panades.kuniumi;

import aiai.core.action.hashless.Option;

/** 
 * Choose Land or Sea.
 */
public final class ChooseSide extends Option
{
    public ChooseSide(int choice, String notation)
    {
        super(choice, notation);
    }

}
