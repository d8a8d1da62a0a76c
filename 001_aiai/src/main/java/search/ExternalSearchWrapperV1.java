/*
 * Loads a Search implementation by name during init and forwards each call to it. init must run
 * first: search and ponder throw IllegalStateException until a delegate exists, while rootNode,
 * stats, isSearchValid, searchTypes, isCompatible and toString return null, empty, false or the
 * bare class name. The delegate is configured with its own defaults overlaid by the given
 * parameters.
 */
package search;

import aiai.core.domain.Domain;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import search.book.Book;
import search.node.Node;

/**
 * Runs a search class loaded at run time, named by "classPath" and found either on the class path
 * or in the folder "extensionFolder". The loaded class must implement Search and have a public
 * constructor without arguments; every call is passed on to it.
 */
public class ExternalSearchWrapperV1 implements Search
{
	private static final String CLASS_PATH = "classPath";
	private static final String EXTENSION_FOLDER = "extensionFolder";

	private Search delegate;
	private String classPath = "";

	@Override
	public void init(Map<String, Object> params)
	{
		// Kept in a field so defaults and toString can report it; with the empty default,
		// Class.forName fails and load turns that into IllegalArgumentException.
		classPath = JSONUtilities.findString(params, CLASS_PATH, "");
		final String folder = JSONUtilities.findString(params, EXTENSION_FOLDER, "");
		delegate = load(classPath, folder);

		// Given keys win over the delegate's defaults: a default "maxSearchSecs" of 2.0 with 0.5
		// in params reaches the delegate as 0.5; the wrapper's own keys are passed on too.
		final Map<String, Object> config = delegate.defaults();
		if (params != null)
			config.putAll(params);
		delegate.init(config);
	}

	private Search load(String className, String folder)
	{
		try
		{
			final Class<?> cls;
			// With no folder the class must already be on the application class path.
			if (folder.isEmpty())
				cls = Class.forName(className);
			else
			{
				final File location = FileUtils.fixFileName(folder);
				// Parented to this class's loader, so Search is the same type here and in the extension.
				final URLClassLoader loader = new URLClassLoader(new URL[] { location.toURI().toURL() }, getClass().getClassLoader());
				cls = loader.loadClass(className);
			}
			// A class without a public no-argument constructor, or one that is not a Search, fails
			// here and is reported as IllegalArgumentException naming the class.
			return (Search) cls.getConstructor().newInstance();
		}
		catch (Exception | LinkageError e)
		{
			throw new IllegalArgumentException("Can't load external search " + className + (folder.isEmpty() ? "" : " from " + folder), e);
		}
	}

	private Search delegate()
	{
		if (delegate == null)
			throw new IllegalStateException("No external search loaded; set " + CLASS_PATH + " and call init first");
		return delegate;
	}

	@Override
	public Map<String, Object> defaults()
	{
		// The wrapper's keys are written last, so "maxSearchSecs" is always 1.0 here whatever the
		// delegate's default, and "extensionFolder" is always empty.
		final Map<String, Object> defaults = (delegate == null) ? new HashMap<>() : delegate.defaults();
		defaults.put(CLASS_PATH, classPath);
		defaults.put(EXTENSION_FOLDER, "");
		defaults.put("maxSearchSecs", 1.0);
		return defaults;
	}

	@Override
	public String search(WorkerListener listener, Domain domain, Book endings) throws Exception
	{
		return delegate().search(listener, domain, endings);
	}

	@Override
	public void ponder(WorkerListener listener, Domain domain, Book endings, Node lastRoot, String lastMove) throws Exception
	{
		delegate().ponder(listener, domain, endings, lastRoot, lastMove);
	}

	@Override
	public Node rootNode()
	{
		return (delegate == null) ? null : delegate.rootNode();
	}

	@Override
	public Map<String, Object> stats()
	{
		return (delegate == null) ? new HashMap<>() : delegate.stats();
	}

	@Override
	public boolean isSearchValid()
	{
		return delegate != null && delegate.isSearchValid();
	}

	@Override
	public EnumSet<SearchTypes> searchTypes()
	{
		// Copied so that adding EXPERIMENTAL leaves the delegate's own set unchanged.
		final EnumSet<SearchTypes> types = (delegate == null) ? EnumSet.noneOf(SearchTypes.class) : EnumSet.copyOf(delegate.searchTypes());
		types.add(SearchTypes.EXPERIMENTAL);
		return types;
	}

	@Override
	public boolean isCompatible(Domain domain)
	{
		return delegate != null && delegate.isCompatible(domain);
	}

	@Override
	public String toString()
	{
		return "External(" + ((delegate == null) ? classPath : delegate.toString()) + ")";
	}
}
