/*
 * A Modify action aimed at one colour within a cell's pieces. It is displayed as a removal
 * starting at the cell's centreCell, with no target cell. Both keyCells and notation scan
 * piecesForCell and select the pieces whose colour matches.
 */
package game.cooperj.homeworlds;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.Modify;
import aiai.core.domain.Domain;

import java.util.Arrays;

public class Catastrophe extends Modify
{
	final int colour;
	public static final int IDX = 7;
	
	public Catastrophe(final int cell,final int colour)
	{		
		super(cell);
		this.colour = colour;
	}

	@Override
	public int idx()
	{
	    return IDX;
	}

	@Override
    public int toCell(final Domain resolver)
    {
		return -1;
    }
    
	@Override
	public int fromCell(final Domain resolver)
	{
		return ((HomeworldsGame)resolver).centreCell(cell());
	}	
	/**
	 * Collects targetCell for each piece of the chosen colour in piecesForCell order, then trims
	 * the array to the count found. It returns an empty array if none match.
	 */
	@Override
	public <T extends Domain> int [] keyCells(final T resolver)
	{
		final HomeworldsGame game = (HomeworldsGame)resolver;
		final Piece [] all = game.piecesForCell(cell());
		final int []  results = new int[all.length];
		int count = 0;
		for (Piece p : all)
		{
			if (p.colour == colour)
				results[count++] = game.targetCell(p);
		}
		return Arrays.copyOf(results, count);
	}
	@Override
	public ActionDisplayType displayType()
	{
		return ActionDisplayType.REMOVE;
	}	
	
	@Override
	public String notation(final Domain resolver)
	{
		final HomeworldsGame game = (HomeworldsGame)resolver;
		StringBuilder captures = new StringBuilder();
		final Piece [] all = game.piecesForCell(cell());
		boolean starRemains = false;
		for (Piece p : all)
		{
			if (p.colour == colour) 
			{
				if (captures.length() != 0)
					captures.append(",");
				captures.append(Utils.pieceName(p));
			}
			if (p.isStar() && p.colour != colour)
				starRemains = true;
		}
		// When no star of another colour is present, every other piece in the cell is added to the
		// list as well.
		if (!starRemains)
			for (Piece p : all)
			{
				if (p.colour == colour) 
					continue;
				if (captures.length() != 0)
					captures.append(",");
				captures.append(Utils.pieceName(p));
			}
		
	   	return "[CATASTROPHE] "+((HomeworldsGame)resolver).topology().cellToDescription(cell())+" x " +captures.toString();
	}	
}
