/*
 * Common base for ops. `init` turns the definition's "arg" value into `mglParams` through
 * `FactorySettings.addParams` and keeps the raw definition in `data` under "init". `act` throws
 * until a subclass overrides it, and `toClass` builds a nested task from a definition that names a
 * class.
 */
package lorderix.ops.general;

import aiai.core.domain.GenericFactory;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorderix.domain.FactorySettings;
import lorderix.domain.GenericTask;
import lorderix.ops.OpException;

public abstract class BaseOp implements GenericTask {

	/**
	 * Exposed through `data()`; `init` stores the raw definition here.
	 */
	protected Map<String, Object> data = new HashMap<String, Object>();

	/**
	 * Null until `init` runs, so `act` in subclasses needs `init` first.
	 */
	protected List<Object> mglParams;

	@Override
	public Object act(Object... args) {
		throw new OpException("No operation has been defined");
	}

	@Override
	public Object data() {
		return data;
	}

	@Override
	public String name() {
		return this.getClass().getName();
	}

	@Override
	public void init(Object resolver, Object mgl) throws FactoryException, OpException {
		Object params = JSONUtilities.searchValueForKey(mgl, "arg");
		mglParams = FactorySettings.addParams(resolver, params);
		data.put("init", mgl);
	}

	@Override
	public Map<String, Object> mglDefaults() {
		return new HashMap<String, Object>();
	}

	/**
	 * A null definition gives null, so optional parts may be left out; a definition with an empty
	 * or missing "class" throws `OpException`.
	 */
	protected static final GenericTask toClass(Object resolver, Object classMgl) throws OpException,
			FactoryException {
		if (classMgl == null) {
			return null;
		}
		String className = JSONUtilities.findString(classMgl, "class", "");
		if (className != null && !className.isEmpty()) {
			return (GenericTask) GenericFactory.instance(resolver, classMgl, className);
		}
		throw new OpException("Don't know what to do with " + classMgl.toString());
	}

}
