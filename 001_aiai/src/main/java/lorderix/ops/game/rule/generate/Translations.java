/*
 * Generates translation actions. For every live cell whose owner passes the configured filter, and
 * whose piece matches the optional piece class, one action is built to each target cell. The
 * targets are in a list resolved at call time from the "cellLister" parameters. init prepares
 * those parameters through FactorySettings and reads the owner type, named owner and piece type.
 * act then walks the topology's live cells and returns the actions as a list.
 */
package lorderix.ops.game.rule.generate;

import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lorderix.action.ActionInstanceImpl;
import lorderix.action.BoardActions;
import lorderix.domain.FactorySettings;
import lorderix.game.MglGame;
import lorderix.ops.OpException;
import lorderix.world.board.MglBoard;
import lorderix.world.piece.Piece;

public class Translations extends BaseGenerateRule
{

	Class<? extends Piece> pieceType = null;
	OwnerTypes ownerType = null;
	int ownerId = -1;
	
	protected List<Object> mglParams;

	@Override
	public void init(Object resolver, Object json)
	{
		super.init(resolver,json);
		// A failure while preparing the parameters is rethrown as IllegalArgumentException, so a
		// bad definition fails at init rather than during play.
		Object params = JSONUtilities.searchValueForKey(json, "cellLister");
		try
		{
			mglParams = FactorySettings.addParams(resolver, params);
		}
		catch (OpException | FactoryException e)
		{
			throw new IllegalArgumentException(e);
		}
		
		Map<String,Object> defaults = mglDefaults();
		ownerType = getOwnerType(json,defaults);
		// ownerId is only set for NAMED. Otherwise it stays -1, and act never compares against it.
		if (ownerType == OwnerTypes.NAMED) ownerId = getPlayerId(json,defaults, ((MglGame)resolver).agents());
		pieceType = getPiece(json,defaults);
	}

	@Override
	public Map<String,Object> mglDefaults()
	{
		Map<String,Object> defaults = super.mglDefaults();
		defaults.put("ownerType", "current");
		defaults.put("who", null);
		defaults.put("pieceType",null);
		return defaults;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object act(Object... args)
	{
		MglGame game = (MglGame) args[0];
		MglBoard board = game.board();
		Topology t = board.topology();
		int currentPlayer = game.currentAgent();
		List<Integer> toCells = null;
		try
			{
			// Target cells come from the first prepared parameter, resolved against the act
			// arguments. Any failure here becomes an UnsupportedOperationException.
			toCells = (List<Integer>) FactorySettings.resolveMglParam(args,0,mglParams); 
			}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new UnsupportedOperationException("Expected list of integers not found, got " +
					((toCells == null) ? "null" : toCells.getClass().getCanonicalName()), e);
		}

		List<ActionInstanceImpl> acts = new ArrayList<>(100);
		for (int cellId : t.liveCells())
		{
			// ANY accepts any occupied cell (owner not 0), while CURRENT and NAMED need an exact
			// owner match.
			if ((ownerType == OwnerTypes.ANY && board.cellOwner(cellId)!=0) ||
					(ownerType == OwnerTypes.CURRENT && board.cellOwner(cellId)==currentPlayer) ||
					(ownerType == OwnerTypes.NAMED && board.cellOwner(cellId)==ownerId))
			{
				// A null pieceType skips the piece check. Otherwise the piece's class must equal
				// it exactly, so a subclass does not match.
				if (pieceType == null ||
					(board.pieceAt(cellId)!= null && board.pieceAt(cellId).getClass() == pieceType))
				{
					for (Integer c : toCells)
					{
						// One action per target, e.g. 3 matching cells and 4 targets give 12
						// actions. addNextActorAction is passed through to each one.
						acts.add(BoardActions.translate(board,addNextActorAction,cellId,c));
					}
				}
			}
		}
		return acts;
	}

	

}
