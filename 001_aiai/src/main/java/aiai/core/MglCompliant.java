package aiai.core;

import java.util.Map;

/**
 * An object that GenericFactory builds from the json of an .mgl file.
 */
public interface MglCompliant {
	/** Reads the object's settings from json; resolver is the object that asked for it. */
	void init(Object resolver, Object json) throws Exception;

	/** @return the values init uses when the json does not give them. */
	Map<String, Object> mglDefaults();

	/** @return a json description of the object. */
	String describeMe();
}
