/*
 * Rewrites a list of actions one at a time by evaluating a test task on each action and then
 * running either the "then" or the "else" task on it. A non-null result from the chosen task is
 * kept and a null result drops the action. init builds all three tasks from the configuration, so
 * it must run before processActions.
 */
package lorderix.ops.game.op.action;

import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lorderix.action.ActionInstanceImpl;
import lorderix.domain.GenericTask;
import lorderix.game.MglGame;
import lorderix.ops.OpException;

public class Conditional extends ActionOp
{

	/**
	 * Built by init from the "test", "then" and "else" keys.
	 */
	GenericTask variable,ifTrue,ifFalse;
	

	@Override
	protected List<ActionInstanceImpl> processActions(MglGame game, List<ActionInstanceImpl> source, List<ActionInstanceImpl> dest)
	{
		for(ActionInstanceImpl ai: source)
		{
			boolean result=false;
			Object test = variable.act(game,ai);
			
			// Numbers are truncated by intValue, so 0.5 counts as false. Collections count as true
			// when non-empty.
			if(test instanceof Boolean)
				result = (Boolean) test;
			else if(test instanceof Number)
				result = ((Number)test).intValue()!=0;
			else if(test instanceof Collection<?>)
				result = ((Collection<?>)test).size()>0;
			else
				throw new UnsupportedOperationException("Conditional doesn't know how to convert "+ test.getClass() + " into a true/false value");

			// at the moment, we only support tasks that return/affect a single action
			Object modifiedAI = result ? ifTrue.act(game,ai) : ifFalse.act(game,ai);
			// A non-null result must be an ActionInstanceImpl, or this cast fails.
			if(modifiedAI!=null)
				dest.add((ActionInstanceImpl) modifiedAI);
			
		}				
		return dest;
	}
	
	
	/*
	  
	 	{ 	"op" : "conditional",
	 		"test" : <task>
	 		"then" : <task>
	 		"else" : <task>
	 	}
	 	
	 */

	
	@Override
	public void init(Object resolver, Object cfg) throws FactoryException,OpException
	{
		// The base init runs first, before the three keys are read.
		super.init(resolver,cfg);
		Object value = JSONUtilities.searchValueForKey(cfg,"test");
		variable = toClass(resolver,value);

		Object thenTask = JSONUtilities.searchValueForKey(cfg,"then");
		ifTrue = toClass(resolver,thenTask);

		Object elseTask = JSONUtilities.searchValueForKey(cfg,"else");
		ifFalse = toClass(resolver,elseTask);
		
	}

	@Override
	public Map<String, Object> mglDefaults()
	{
		Map<String, Object> results = super.mglDefaults();
		// Null entries still list the keys, so describeMe shows them among the parameters.
		results.put("test",null);
		results.put("then",null);
		results.put("else",null);
		
		return results;
	}
}
