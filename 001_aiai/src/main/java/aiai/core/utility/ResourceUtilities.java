/*
 * Resolves a resource to a URL or stream by trying several class-loader paths in turn, and for the
 * two-string variant falls back to a file under FileUtils.getAppLocation(). Each method returns
 * the first hit, or null when every attempt misses.
 */
package aiai.core.utility;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public final class ResourceUtilities {

    private ResourceUtilities() {
    }

    public static URL locateResource(Class<?> clazz, String relpath) {

        // Tries relpath as Class.getResource resolves it (relative to the class's package unless
        // it starts with "/"), then the package path as an absolute name, then the same under
        // "/src/"; for class a.b.C and "x.png" the last two are "/a/b/x.png" and "/src/a/b/x.png".
        URL url = clazz.getResource(relpath);
        if(url == null)
            url = clazz.getResource("/"+clazz.getPackageName().replace('.','/')+"/"+relpath);

        if(url == null)
            url = clazz.getResource("/src/"+clazz.getPackageName().replace('.','/')+"/"+relpath);


        return url;
    }

    public static InputStream locateResourceAsStream(Class<?> clazz, String relpath) {

        // Same search order as the URL variant; the returned stream is open and left for the
        // caller to close.
        InputStream stream = clazz.getResourceAsStream(relpath);
        if(stream == null)
            stream = clazz.getResourceAsStream("/"+clazz.getPackageName().replace('.','/')+"/"+relpath);

        if(stream == null)
            stream = clazz.getResourceAsStream("/src/"+clazz.getPackageName().replace('.','/')+"/"+relpath);

        return stream;
    }

    public static URL locateResource(String relativePath, String fileName) {
        URL imageURL = null;
        try {
            // The two parts are joined with no separator added between them.
            String file = relativePath + fileName;
            if (file.startsWith("/res")) {
                // Drops the leading "/res", so "/res/icons/a.png" is looked up first as
                // "/icons/a.png" and then unchanged.
                imageURL = ResourceUtilities.class.getResource(file.substring(4));
                if (imageURL != null) {

                    return imageURL;
                }
            }

            imageURL = ResourceUtilities.class.getResource(file);
            if (imageURL != null) {

                return imageURL;
            } else {
                System.out.println("File not available to class.getResource - " + file);
                // The last attempt is a file on disk; a missing file, or any Throwable raised
                // along the way, yields null.
                String imageLocation = FileUtils.getAppLocation() + file;
                File f = new File(imageLocation);
                if (f.exists()) {
                    try {
                        imageURL = f.toURI().toURL();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("Can't find file " + imageLocation);
                }
                if (imageURL == null) {
                    return null;
                } else {
                    return imageURL;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }


}
