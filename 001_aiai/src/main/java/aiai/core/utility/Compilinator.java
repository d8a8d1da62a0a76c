package aiai.core.utility;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles the Java source of a class at run time, in memory, and loads the result, so a game can
 * name its class's source file instead of a class on the class path.
 *
 * @param <T> the type the compiled class is used as.
 */
public class Compilinator<T> {

	private final ClassLoader parent;

	/**
	 * @param parent the loader that resolves the classes the source uses; null for the loader of
	 * this class.
	 */
	public Compilinator(ClassLoader parent) {
		this.parent = parent != null ? parent : Compilinator.class.getClassLoader();
	}

	/**
	 * @param className the name of the class, with or without its package.
	 * @param source the text of the compilation unit that declares it.
	 * @return the loaded class.
	 * @throws FactoryException if no compiler is available, the source does not compile, or it
	 * does not declare the class.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> compile(String className, String source) throws FactoryException {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// The system compiler is null on a runtime that lacks the compiler tools.
		if (compiler == null)
			throw new FactoryException("No Java compiler available (run with a JDK) to compile " + className);

		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		Map<String, ByteArrayOutputStream> classBytes = new HashMap<>();
		StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, null);
		// Keeps each compiled class in memory under its binary name instead of writing class
		// files.
		JavaFileManager manager = new ForwardingJavaFileManager<JavaFileManager>(standard) {
			@Override
			public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind,
					FileObject sibling) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Nested and other classes in the unit get their own entries, so the loader below
				// can define them too.
				classBytes.put(name, bytes);
				return new SimpleJavaFileObject(URI.create("bytes:///" + name.replace('.', '/') + kind.extension), kind) {
					@Override
					public OutputStream openOutputStream() {
						return bytes;
					}
				};
			}
		};

		// The unit's URI ends in the simple name plus .java, since javac requires a public class
		// to be in a file of that name.
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		JavaFileObject unit = new SimpleJavaFileObject(URI.create("string:///" + simpleName + ".java"),
				JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return source;
			}
		};

		String classPath = System.getProperty("java.class.path");
		// Passing this process's class path lets the source use the program's own classes.
		boolean compiled = compiler.getTask(null, manager, diagnostics,
				classPath == null ? null : Arrays.asList("-classpath", classPath),
				null, Collections.singletonList(unit)).call();
		if (!compiled) {
			StringBuilder message = new StringBuilder("Could not compile " + className + ":");
			for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics())
				message.append("\n").append(d.getKind()).append(" at ").append(d.getLineNumber()).append(':')
						.append(d.getColumnNumber()).append(' ').append(d.getMessage(null));
			throw new FactoryException(message.toString());
		}

		// An exact name wins. Otherwise a class whose name ends in the simple name is taken, e.g.
		// "Foo" finds "games.Foo".
		String binaryName = classBytes.containsKey(className) ? className : null;
		for (String name : classBytes.keySet())
			if (binaryName == null && (name.equals(simpleName) || name.endsWith("." + simpleName)))
				binaryName = name;
		if (binaryName == null)
			throw new FactoryException("Compiled source does not declare " + className);

		// The parent is asked first, so a class of the same name already on the class path is
		// loaded from there, not from classBytes.
		ClassLoader loader = new ClassLoader(parent) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				ByteArrayOutputStream bytes = classBytes.get(name);
				if (bytes == null)
					return super.findClass(name);
				byte[] code = bytes.toByteArray();
				// Every compile makes a new loader, so compiling the same name again gives a
				// distinct class.
				return defineClass(name, code, 0, code.length);
			}
		};
		try {
			return (Class<T>) loader.loadClass(binaryName);
		} catch (ClassNotFoundException e) {
			throw new FactoryException("Could not load compiled " + className, e);
		}
	}
}
