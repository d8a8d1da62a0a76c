/*
 * Finds concrete classes assignable to a given type, either among loose class files or inside jar
 * archives, and returns them as Class objects. Loose files go through Loader, which first asks the
 * application class loader for the class by its binary name and otherwise defines it from the
 * file's bytes, caching the result per path in a map shared by every Loader. Jar archives are read
 * entry by entry, and each top-level class is loaded through a URLClassLoader over that jar. Both
 * routes keep a class only if requiredClass.isAssignableFrom it and it is not abstract.
 */
package aiai.core.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Class to find all classes within a file or zip package that implement a required type.
 * Note: jar scanning does not list nested classes, only top-level classes.
 */
public class MglDescriberLister {

        private static class Loader extends ClassLoader {
            /**
             * Static and keyed by the path string given to load, so a path loaded once returns the
             * same Class from any later Loader, even though callers create a new Loader for each
             * file.
             */
            private static final ConcurrentHashMap<String, Class<? extends Object>> classCache = new ConcurrentHashMap<>();

            public Loader() {
            }

            public <T> Class<T> load(String filename) throws Exception {
                Class c = classCache.get(filename);
                if (c != null) {
                    return c;
                } else {
                    // A file under a class path folder is loaded by its name through the
                    // application's own loader; any other file is defined from its bytes in the
                    // catch block.
                    try {
                        c = Class.forName(className(filename), false, MglDescriberLister.class.getClassLoader());
                        classCache.put(filename, c);
                        return c;
                    } catch (Exception e) {
                       // fall back to defining the class directly from the file bytes
                       System.out.println("Delegation failed for "+filename);
                       System.out.println("Loading "+filename);
                       File file = new File(filename);
                       long length = file.length();
                       byte[] code = new byte[(int) length];
                       try(FileInputStream in = new FileInputStream(file)) {
                           in.read(code);
                       };

                        // A null name lets defineClass take the name from the bytes; the class
                        // belongs to this Loader, whose parent is the system class loader because
                        // the no-argument ClassLoader constructor is used.
                        c = defineClass(null, code, 0, code.length);
                        resolveClass(c);
                        // Caching here makes later loads of this path return this Class instead of
                        // defining a separate, distinct class in another Loader.
                        classCache.put(filename, c);
                        return c;
                    }
                }
            }

            /** The binary name of a class file in a class path folder, e.g. "a.b.C$1" for a/b/C$1.class. */
            private static String className(String filename) throws ClassNotFoundException {
                // Each class path entry is made absolute with a trailing separator, so
                // "/app/classes" matches only files under "/app/classes/" and not
                // "/app/classes2/"; a file outside every entry ends in ClassNotFoundException,
                // which sends load to its byte-defining branch.
                for (String root : System.getProperty("java.class.path").split(File.pathSeparator)) {
                    String folder = new File(root).getAbsolutePath() + File.separator;
                    if (filename.startsWith(folder))
                        return filename.substring(folder.length(), filename.length() - ".class".length()).replace(File.separatorChar, '.');
                }
                throw new ClassNotFoundException(filename);
            }
        }

        private static List<String> list() throws IOException, URISyntaxException {
            List<String> files = new ArrayList<>();
            files.addAll(FileUtils.listFiles(".class"));
            return files;
        }

        private static <T> List<Class<T>> filterByClass(List<String> files, Class<?> c) {
            List<Class<T>> results = new ArrayList<>();
            for (String filename : files) {

                    Loader l = new Loader();
                    try {
                        Class<T> newClass = l.load(filename);
                        // Interfaces carry the abstract modifier, so only concrete classes pass; c
                        // itself passes if it is a concrete class.
                        if (c.isAssignableFrom(newClass) && !Modifier.isAbstract(newClass.getModifiers())) {
                            results.add(newClass);
                        }
                    } catch (Exception e) {
                        // A failure for one file is printed and only that file is skipped, so the
                        // result holds whatever loaded.
                        e.printStackTrace();
                    }
            }
            return results;
        }

        @Deprecated
        public static <T> List<Class<T>> implementingClasses(Class<?> requiredClass) throws IOException, URISyntaxException {
            // The jar scan of the class path runs only when no loose class file matched, so loose
            // and jar matches are never combined.
            List<Class<T>> list =  filterByClass(list(), requiredClass);
            if(list == null || list.isEmpty()) {
                list = findClassesInJar(requiredClass);
            }
            return  list;
        }


        private static <T> List<Class<T>> findClassesInJar(File f,Class<?> requiredClass) throws FileNotFoundException, IOException {
        List<Class<T>> matchingClasses = new ArrayList<>();
        try(JarInputStream jarFile = new JarInputStream(
                new FileInputStream(f))) {
            JarEntry jarEntry;
            ClassLoader classLoader = MglDescriberLister.class.getClassLoader();
            URL url = new URL("jar:file:" + f.getAbsolutePath()+"!/");
            System.out.println("Trying to find files in "+f.getAbsolutePath());
            // URLClassLoader asks its parent first, so a class the application loader can already
            // see resolves to that copy rather than a second one from the jar.
            try(URLClassLoader loader = new URLClassLoader(new URL[]{url},classLoader)) {

                while (true) {
                    jarEntry = jarFile.getNextJarEntry();
                    if (jarEntry == null) {
                        break;
                    }
                    if ((jarEntry.getName().endsWith(".class"))) {
                        // Entry names always use "/", so "a/b/C.class" becomes "a.b.C.class" and
                        // then, after dropping the 6 characters of ".class", "a.b.C".
                        String classname = jarEntry.getName().replaceAll("/", "\\.");
                        classname = classname.substring(0, classname.length() - 6);
                        if (!classname.contains("$")) { //contains a nested anonymous class which is not of interest

                            try {
                                // Initialisation is requested, so static initialisers of each
                                // top-level class in the jar run during the scan; an error raised
                                // there arrives as a LinkageError and only that class is skipped.
                                Class<T> myLoadedClass = (Class<T>) Class.forName(classname, true, loader);
                                // Like the loose-file path, this check excludes abstract
                                // classes and interfaces.
                                if (requiredClass.isAssignableFrom(myLoadedClass) && !Modifier.isAbstract(myLoadedClass.getModifiers())) {
                                    matchingClasses.add(myLoadedClass);
                                }
                            } catch (ClassNotFoundException | LinkageError e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return matchingClasses;

    }

    private static String getFileExtension(File file) {
        String name = file.getName();
        // The last dot is used, so "lib.tar.gz" gives "gz" and ".hidden" gives "hidden"; a name
        // with no dot gives "".
        int index = name.lastIndexOf(".");

        if (index < 0) {
            return "";
        }

        return name.substring(index + 1);
    }

    @Deprecated
    public static <T> List<Class<T>> findClassesInFile(File classFile, Class<?> requiredClass) throws Exception {
        List<Class<T>> matchingClasses = new ArrayList<>();

        // Extension tests ignore case, so "X.JAR" and "Y.Class" are handled as well; any other
        // regular file contributes nothing.
        if(getFileExtension(classFile).equalsIgnoreCase("jar")) {
            matchingClasses.addAll(findClassesInJar(classFile, requiredClass));
        } else if(classFile.isDirectory()) {
            for(File f : classFile.listFiles()) {
                if(f == null) continue;
                matchingClasses.addAll(findClassesInFile(f,requiredClass));
            }
        } else if(getFileExtension(classFile).equalsIgnoreCase("class")) {
            Loader l = new Loader();
            // Unlike filterByClass, a load failure here propagates to the caller instead of being
            // printed.
            Class<T> newClass = l.load(classFile.getAbsolutePath());
            if (requiredClass.isAssignableFrom(newClass) && !Modifier.isAbstract(newClass.getModifiers())) {
                matchingClasses.add(newClass);
            }
        }

        return matchingClasses;

    }

    private static <T> List<Class<T>> findClassesInJar(Class<?> requiredClass) throws FileNotFoundException, IOException {
        List<Class<T>> matchingClasses = new ArrayList<>();
        // Every classpath element is opened as a jar, except directory entries.
        for(String s : System.getProperty("java.class.path").split(System.getProperty("path.separator"))) {
            File f = new File(s);
            if (f.isDirectory()) continue;
            // An IOException from any remaining entry propagates, so one unreadable archive ends
            // the whole scan.
            matchingClasses.addAll(findClassesInJar(f,requiredClass));
        }

        return matchingClasses;
    }


}
