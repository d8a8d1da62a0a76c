/*
 * Reads one MGL parameter as a list of actions and passes it to a subclass, which fills and
 * returns a new list. act checks that exactly one parameter is defined, resolves it against the
 * call arguments, and treats the first argument as the game. describeMe reports the op as JSON
 * together with its parameter defaults. identifyCaptureCell lets subclasses find the occupied
 * board cell that an action targets.
 */
package lorderix.ops.game.op.action;

import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.List;

import lorderix.action.ActionInstanceImpl;
import lorderix.action.BoardActionType;
import lorderix.domain.FactorySettings;
import lorderix.game.MglGame;
import lorderix.ops.OpException;
import lorderix.ops.general.BaseOp;
import lorderix.world.board.Board;

public abstract class ActionOp extends BaseOp
{

	@Override
	public String describeMe()
	{
		return JSONUtilities.stringObject(
				JSONUtilities.stringKV("type","action op"),
				JSONUtilities.stringKV("name",this.getClass().getCanonicalName()),
				JSONUtilities.stringKV("return","actions"),
				JSONUtilities.stringKV("params",JSONUtilities.objectDetail(mglDefaults()))
				);
	}	

	
	
	@Override
	public Object act(Object ... args)
	{
		// The parameter count is checked before resolving, so a misconfigured op fails here rather
		// than partway through processing.
		if(mglParams.size()!=1)
			throw new OpException(this.getClass().getCanonicalName() + " expected exactly one parameter in MGL definition.");
		
		Object test = FactorySettings.resolveMglParam(args, 0, mglParams);
		
		if(!(test instanceof List<?>))
		{
			throw new OpException(this.getClass().getCanonicalName() + " doesn't know how to convert "+mglParams.get(0).getClass().getName()+" to an action list");
		}
		
		// args[0] must be the game; any other type fails this cast.
		MglGame game = (MglGame) args[0];

		// Only the container type was checked, so a list holding other element types fails later,
		// when the subclass reads its elements.
		@SuppressWarnings("unchecked")
		List<ActionInstanceImpl> source = (List<ActionInstanceImpl>) test;
		// dest starts empty and is filled by the subclass; its returned list becomes the result of
		// act.
		List<ActionInstanceImpl> results = new ArrayList<ActionInstanceImpl>(100);
		return processActions(game,source,results);
	}
	
	
	
	abstract protected List<ActionInstanceImpl> processActions(MglGame game,List<ActionInstanceImpl> source,List<ActionInstanceImpl> dest);
	

	/**
	 * ADD and REMOVE target p1 and TRANSLATE targets p2; every other case, including non-board
	 * action types, yields -1. A target is returned only if its owner is above 0. For example,
	 * TRANSLATE with p2=7 returns 7 when cell 7 is held by player 1, and -1 when cell 7 is empty.
	 */
	protected static final int identifyCaptureCell(Board b , ActionInstanceImpl ai )
	{
		int captureCell = -1;
		
		if(ai.actionType instanceof BoardActionType) // other TBD
		{
			switch( (BoardActionType) ai.actionType)
			{
				case ADD:
					captureCell = ai.p1;
					break;
					
				case REMOVE:
					captureCell = ai.p1;
					break;
					
				case SWAP:
					captureCell = -1;
					break;
					
				case SWAP_SIDES:
					captureCell = -1;
					break;
					
				case CHANGE_OWNER:
					captureCell = -1;
					break;

				case SET:
					break;
				
				case TRANSLATE:
					captureCell = ai.p2;
					break;
					
			}
		}
		if(captureCell!=-1)
			if(b.cellOwner(captureCell)>0)
				return captureCell;
		
		
		return -1;	
	}
}
