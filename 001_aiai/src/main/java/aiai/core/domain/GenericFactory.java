package aiai.core.domain;

import aiai.core.MglCompliant;
import aiai.core.utility.Compilinator;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;

/**
 * Creates MglCompliant objects from JSON config, either by compiling a named source file or by
 * loading a class from a fixed set of package prefixes.
 */
public class GenericFactory<T extends MglCompliant> {
    private static final String DEFAULT_MGL_CLASS = "MglGameImplementation";

    /**
     * Create concrete version of object, looking inside json for config.
     *
     * @param json config object.
     * @return the object.
     * @throws FactoryException if we could not load an object with the right interface, or its not in the list of classes we load from.
     */
    public static <T extends MglCompliant> T instance(Object resolver, Object json, String defaultClass) throws FactoryException {
        return instance(resolver, json, null, defaultClass);
    }

    /**
     * Create concrete version of object, looking inside json for config.
     *
     * @param json config object.
     * @return the object.
     * @throws FactoryException if we could not load an object with the right interface, or its not in the list of classes we load from.
     */
    public static <T extends MglCompliant> T instance(Object resolver, Object json, String keyPath, String defaultClass) throws FactoryException {
        final String className = partialClassName(json, keyPath, defaultClass);
        // A classFile entry takes priority over the classpath, and its source is compiled at
        // runtime under className.
        final String classFile = (String) JSONUtilities.objectFromPath(json, "classFile");

        try {
            Class<T> newClass;
            if (classFile != null) {
                // read file with compiler.
                Compilinator<T> compilinator = new Compilinator<>(null);
                newClass = compilinator.compile(className, FileUtils.loadResFile(classFile));

            } else {
                // class should already be on the classpath.
                newClass = classForName(className);
            }
            // A public no-argument constructor is required; init then receives the resolver and
            // the full json.
            T newObject = newClass.getConstructor().newInstance();
            newObject.init(resolver, json);
            return newObject;

        } catch (Exception e) {
            // Every failure, including compilation, a missing constructor or an init error, is
            // wrapped with the class name.
            throw new FactoryException("Failed to create new " + className, e);
        }
    }

    /**
     * Find the class name from keyPath.class, keyPath, class, the default class,
     * or DEFAULT_MGL_CLASS, in that order.
     */
    private static String partialClassName(Object json, String keyPath, String defaultClass) {
        Object o = null;
        if (keyPath != null) {
            // A keyPath value may be an object with a class field or the class name itself; the
            // first is tried first.
            o = JSONUtilities.objectFromPath(json, keyPath + "." + "class");
            if (o == null) o = JSONUtilities.objectFromPath(json, keyPath);
        }
        if (o == null) {
            o = JSONUtilities.objectFromPath(json, "class");
        }
        if (o == null) o = defaultClass;

        if (o == null) o = DEFAULT_MGL_CLASS;

        // This cast throws ClassCastException if the found entry is not a string.
        return (String) o;
    }

    private static <T extends MglCompliant> Class<T> classForName(String name) throws FactoryException {
        // The empty prefix comes first, so a fully qualified name is tried as given. The first
        // prefix that loads a class wins, so a short name that exists in two packages resolves to
        // the earlier one.
        final String[] PREFIXES = new String[]
                {
                        "",
                        "game.",
                        "world.",
                        "world.board.",
                        "world.piece.",
                        "world.topology.",
                        "world.board.skin.",
                        "world.piece.skin.",
                        "lorderix.",
                        "lorderix.game.",
                        "lorderix.ops.",
                        "lorderix.world.",
                        "lorderix.world.piece.",
                        "lorderix.world.board.",
                        "lorderix.world.skin.",
                        "lorderix.ops.general.",
                        "lorderix.ops.game.",
                        "lorderix.ops.game.rule.",
                };

        Class<T> loadedClass = null;
        for (String prefix : PREFIXES) {
            loadedClass = tryLoad(prefix + name);
            if (loadedClass != null)
                return loadedClass;
        }
        // didn't find it? Nothing that is in our list of ones to find.
        throw new FactoryException(name + " is not in the list of  MglCompliant classes, or does not have an empty constructor.");
    }

    private static <T extends MglCompliant> Class<T> tryLoad(String name) {
        try {
            // The cast is unchecked; a class without the expected type fails only when it is used
            // or instantiated.
            return (Class<T>) Class.forName(name);
        } catch (Exception e) {
            // Any load failure gives null, so the next prefix is tried.
            return null;
        }
    }
}
