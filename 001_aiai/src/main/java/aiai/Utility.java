package aiai;

import aiai.core.utility.FieldDescription;
import aiai.core.utility.MglConstants;
import aiai.gui.dialogue.ReviewGame;
import aiai.gui.dialogue.ScrollingTextDialogue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;

import search.Search;

/**
 * A collection of static utility methods for a few common operations
 * that may be called by multiple classes.
 * 
 *
 */
public final class Utility
{
    private Utility() {};
    /**
     * Prints the stack trace to stderr, and shows a dialogue listing the message of the
     * exception and of each of its causes.
     * 
     * @param e the exception that was thrown.
     */
    public static final void handleException(Exception e)
    {
        e.printStackTrace();
        StringBuilder sb = new StringBuilder();
        Throwable t = e;
        while (t != null)
        {
           sb.append(t.getMessage());
           sb.append('\n');
           t = t.getCause();
        }
        JDialog d = new ScrollingTextDialogue("Error", sb.toString());
        d.setVisible(true);
    }
    /**
     * @return the java major version, eg 7, 8 or 9, or -1 if couldn't be determined
     */
    public static int getJavaVersion()
    {
        try
        {
            String version = System.getProperty("java.version");
            int pos = version.indexOf('.');
            pos = version.indexOf('.', pos+1);
            version = (pos > 0) ? version.substring(0, pos) : version;
            System.out.println("java.version="+version);
            switch (version)
            {
                case "1.4": 
                    return 4;
                case "1.5": 
                    return 5;
                case "1.6": 
                    return 6;
                case "1.7": 
                    return 7;
                case "1.8": 
                    return 8;
                case "9": 
                    return 9;
                default:
                    return (int)Double.parseDouble(version);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return -1;
        }
    }
    /**
     * The named class must have a public no-argument constructor. It is initialised with its own
     * defaults.
     */
    public static final Search namedSearchWithDefaultSettings(String searchName) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
    {
        @SuppressWarnings("unchecked")
        Class<Search> searchClass = (Class<Search>)Class.forName(searchName);
        Search search = searchClass.getConstructor().newInstance();
        Map<String, Object> defaults = search.defaults();
        search.init(defaults);
        return search;
    }

    /**
     * Built lazily on first call and cached. The method is synchronized, so the map is built only
     * once, and callers receive the cached map itself.
     */
    private static Map<String,String> documentedDefinitions = null;
    private static final Set<Class<?>> ANNOTATED = new HashSet<Class<?>>();
    /**
     * Only these classes are scanned.
     */
    static
    {
        ANNOTATED.add(MglConstants.class);
        ANNOTATED.add(ReviewGame.class);
    }
    /**
     * Extracts the documentation from fields, as set by the FieldDescription annotation, and returns
     * as a map of the field's value to the description.
     * 
     * It puts all public static String fields of the annotated classes into the static map, documentedDefinitions
     * 
     * @return the map of documented fields
     */
    public static synchronized Map<String,String> documentedDefinitions()
    {
        if (documentedDefinitions == null)
        {
            documentedDefinitions = new HashMap<String,String>();
            for (Class<?> c : ANNOTATED)
            {
                for (Field field : c.getFields())
                {
                    int modifiers = field.getModifiers();
                    // getFields returns public members only, so in effect this keeps static String
                    // fields.
                    if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers)) continue;
                    if (!String.class.isAssignableFrom(field.getType())) continue;
                    // A field without the annotation throws inside the try; the exception is
                    // printed and the field is skipped. Equal values overwrite each other, and
                    // class order is unspecified.
                    FieldDescription description = field.getAnnotation(FieldDescription.class);
                    try
                    {
                        documentedDefinitions.put((String)field.get(null), description.desc());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return documentedDefinitions;
    }


}
