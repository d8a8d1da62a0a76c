package lorderix.ops.general;

import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import java.util.Collection;
import java.util.Map;

import lorderix.domain.GenericTask;
import lorderix.ops.OpException;

/**
 * Flexible conditional based on the test being pointed at something that can be
 * converted to a True/False value.
 * 
 * params test: an expression that can be converted into a true/false value.
 * then: an statement
 * that will be performed if the test evaluates to true; if omitted, nothing
 * will be done; must be either evaluable to a final value (e.g. const, fact) or
 * a task to be performed; returns whatever is performed. else: an statement
 * that will be performed if the test evaluates to false; if omitted, nothing
 * will be done; must be either evaluable to a final value (e.g. const, fact) or
 * a task to be performed; returns whatever is performed.
 */

public class If extends BaseOp {

	GenericTask variable;
	GenericTask ifTrue;
	GenericTask ifFalse;

	@Override
	public Object act(Object... args) {
		boolean result = false;

		// The test is required; a definition without "test" leaves variable null and this call
		// throws.
		Object test = variable.act(args);
		if (test instanceof Boolean) {
			result = (Boolean) test;
		} else if (test instanceof Number) {
			// Only the integer part is used, so 0.5 counts as false here, unlike in And and Or.
			result = ((Number) test).intValue() == 0 ? false : true;
		} else if (test instanceof Collection) {
			// A collection is true only when it has at least one element.
			result = ((Collection<?>) test).size() > 0;
		} else {
			// A null test result also reaches this branch and throws when asked for its class.
			throw new UnsupportedOperationException("If doesn't know how to convert "
					+ test.getClass() + " into a true/false value");
		}

		if (result) {
			// A missing branch returns null instead of failing.
			return ifTrue == null ? null : ifTrue.act(args);
		} else {
			return ifFalse == null ? null : ifFalse.act(args);
		}
	}

	@Override
	public String describeMe() {
		return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "logical op"), JSONUtilities
				.stringKV("name", this.getClass().getCanonicalName()), JSONUtilities.stringKV(
				"return", "variable, depends on parameters"), JSONUtilities.stringKV("params",
				JSONUtilities.objectDetail(mglDefaults())));
	}

	@Override
	public void init(Object resolver, Object mgl) throws FactoryException, OpException {
		Object value = JSONUtilities.searchValueForKey(mgl, "test");
		variable = toClass(resolver, value);

		Object thenTask = JSONUtilities.searchValueForKey(mgl, "then");
		ifTrue = toClass(resolver, thenTask);

		Object elseTask = JSONUtilities.searchValueForKey(mgl, "else");
		ifFalse = toClass(resolver, elseTask);
	}

	@Override
	public Map<String, Object> mglDefaults() {
		Map<String, Object> results = super.mglDefaults();
		results.put("test", null);
		results.put("then", null);
		results.put("else", null);
		return results;
	}

}
