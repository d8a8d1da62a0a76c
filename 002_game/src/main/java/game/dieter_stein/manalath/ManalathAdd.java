package game.dieter_stein.manalath;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

/**
 * Add of a disc of a given colour, drawn from that colour's supply indicator.
 */
public class ManalathAdd extends Add
{
    final int colour;


    public ManalathAdd(int colour, int cell)
    {
    	super(cell);
    	
        this.colour = colour;
    }


    /**
     * The supply indicator cell for this colour is the "from" cell.
     */
    @Override
    public int fromCell(Domain resolver)
    {
    	// The "from" cell depends on the current mover, so it is the indicator of the side to
    	// move.
    	return ((Manalath)resolver).cellForColour(colour);
    }


    @Override
    public String notation(Domain resolver)
    {
    	// Suffix "p" marks colour 1 and "o" colour 2.
    	return super.notation(resolver) + (colour == 1 ? "p" : "o");
    }
}
