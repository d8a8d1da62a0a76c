/*
 * Option with the constant value 15 and a fixed label; unlike most actions here it carries no next
 * state.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

/** Pass caused by the Geras.
 */
public class GerasPass extends Option
{

    public static final int IDX = 1004;
    public GerasPass(long relhash)
    {
        super(relhash, 15, "Pass due to Geras");
    }
    @Override
    public int idx() { return IDX; }
    
}
