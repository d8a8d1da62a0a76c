/*
 * Action placing a token of a given style on one cell. The display prefix is fixed at
 * construction, and the next state is supplied by the caller.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

import game.Jotunheim.state.JotunheimState;

public class PlaceToken extends Add
{

    public final JotunheimState nextState;
    public final int style;
    public final String name;
    
    public static final int IDX = 1010;
    public PlaceToken(long relhash, int cell, int style, String name, JotunheimState nextState)
    {
        super(relhash, cell);
        this.nextState = nextState;
        // A null name gives the prefix "Token-"; the name "X" gives "Token(X)-", so notation reads
        // Token(X)- followed by the cell description.
        this.name = (name == null) ? "Token-" : "Token(" + name + ")-";
        this.style = style;
    }
    
    // shortcut for default string name and style
    public PlaceToken(long relhash, int cell, JotunheimState nextState)
    {
        this(relhash, cell, 0, null, nextState);
    }
    public String notation(Domain resolver)
    {    
        return name + ((Game)resolver).topology().cellToDescription(toCell(resolver));
    }
    public int idx() { return IDX; }
    
}
