/*
 * Builds a short description of where a class was loaded from: "Name $ jarName $ manifestTime" for
 * a class inside a jar, "Name $ fileTime" for a loose class file, "Name $ (no manifest)" when the
 * class file resource is not found, or "Name $ " plus the exception text on failure. Timestamps
 * use the pattern dd/MM/yyyy HH:mm:ss.
 */
package aiai.core.utility;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class VersionInfo {

    private VersionInfo() {
    }

    public static String getVersion(Class<?>classe) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");


        String version = null;

        // Everything after the last dot, so "a.b.C" gives "C"; with no dot lastIndexOf is -1 and
        // the whole name is kept.
        String shortClassName = classe.getName().substring(classe.getName().lastIndexOf(".") + 1);

        try {
            ClassLoader cl = VersionInfo.class.getClassLoader();

            // create the url
            String resourcePath = classe.getName().replace('.', '/');
            // The lookup uses VersionInfo's class loader, not the loader of classe.
            URL url = cl.getResource(resourcePath + ".class");

            if (url == null) {
                version = shortClassName + " $ (no manifest)";
            } else {


                String path = url.getPath();
                String jarExt = ".jar";
                int index = path.indexOf(jarExt);

                if (index != -1) // Case of a jar file
                {
                    // For a jar URL the path looks like "file:/lib/app-1.2.jar!/a/b/C.class", so
                    // cutting after the first ".jar" leaves "file:/lib/app-1.2.jar", a file URI
                    // that new URI accepts, and its name minus ".jar" gives "app-1.2".
                    String jarPath = path.substring(0, index + jarExt.length());
                    File file = new File(jarPath);
                    String jarVersion = file.getName();

                    try (JarFile jarFile = new JarFile(new File(new URI(jarPath)))) {
                        // Get the manifest entry.
                        JarEntry entry = jarFile.getJarEntry("META-INF/MANIFEST.MF");

                        // Extract the version from the path
                        version = shortClassName + " $ " + jarVersion.substring(0, jarVersion.length() - jarExt.length()) + " $ " + sdf.format(new Date(entry.getTime()));
                    }

                } else // Case of a non jar file
                {
                    // extract the version from the file timestamp
                    File file = new File(path);
                    // The reported time is the modification time of the file at the URL's path,
                    // the class file itself.
                    version = shortClassName + " $ " + sdf.format(new Date(file.lastModified()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            version = shortClassName + " $ " + e.toString();
        }

        return version;
    }

}
