/*
 * Gives three reflection services: copying an object through a public constructor that takes its
 * own class, estimating a class's footprint from class-file sizes, and rendering a Domain object's
 * declared fields as text. The size estimate walks each superclass chain and the types of public
 * fields, using a visited set created per getFullSize call so each class is counted at most once
 * and cyclic field references end. The dump likewise walks the Domain's superclass chain, printing
 * each class's declared fields and expanding arrays recursively.
 */
package aiai.core.utility;

import aiai.core.domain.Domain;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.tools.JavaFileObject;

public final class ReflectionHelper {
    /**
     * Holds the copy constructor found for each runtime class, so the reflective lookup happens
     * once per class.
     */
    static final Map<Class<?>,Constructor<?>> constructors = new HashMap<>();

    public static final <T> T invokeCopyConstructor(T obj) {
        Class<?> objClass = obj.getClass();

        try {
            Constructor<?> cons = constructors.get(objClass);
            if(cons == null) {
                // getConstructor needs a public constructor whose single parameter is exactly the
                // runtime class; one taking a supertype is not found. Any failure, including an
                // exception thrown inside the constructor, is rethrown as
                // UnsupportedOperationException.
                cons = objClass.getConstructor(objClass);
                constructors.put(objClass,cons);
            }
            return (T) cons.newInstance(obj);
        } catch(Exception e) {
            throw new UnsupportedOperationException("Could not find a copy constructor for "+objClass.getCanonicalName(),e);
        }
    }

    public static <T> long getClassSize(Class<T> clazz) {
        ClassLoader classLoader = clazz.getClassLoader();
        // Classes from the bootstrap loader, and primitive types, count as 0.
        if (classLoader == null)
            return 0;
        // The resource name is the simple name plus ".class", resolved relative to the class's
        // package; the loop sums bytes until read returns -1, and any failure is printed and
        // counted as 0.
        try(InputStream is = clazz.getResourceAsStream(clazz.getSimpleName() + JavaFileObject.Kind.CLASS.extension)) {
            byte[] buffer = new byte[16556];
            long result = 0;
            for (int len = is.read(buffer); len > 0; len = is.read(buffer))
                result += len;
            return result;
        } catch (Exception e) {
            System.out.println(clazz.getCanonicalName() + ": error");
            e.printStackTrace();
            return 0;
        }

    }

    private static <T> long getFieldSize(Set<Class<?>> visited, Class<T> clazz) {
        // getFields returns public fields only, inherited ones included; array types are unwrapped
        // to their innermost element, so an int[][] field counts as int, which is 0.
        Field[] fields = clazz.getFields();
        long sum = 0;
        for (Field f : fields) {
            Class<?> fclass = f.getType();
            while(fclass.isArray())
                fclass = fclass.getComponentType();
            sum += getHierarchySize(visited,fclass);
        }
        return sum;
    }

    private static <T> long getHierarchySize(Set<Class<?>> visited, Class<T> clazz) {
        long sum = 0l;
        Class<?> c = clazz;
        while (c != null) {
            // Set.add returns false for a class already counted, so shared supertypes contribute
            // once per getFullSize call; for B extends A this sums B's bytes and field types, then
            // A's, then Object's, which is 0 as a bootstrap class.
            if(visited.add(c)) {
                sum += getClassSize(c) + getFieldSize(visited, c);
            }
            c = c.getSuperclass();
        }
        return sum;
    }

    public static <T> long getFullSize(Class<T> clazz) {
        Set<Class<?>> visited = new HashSet<>();
        return getHierarchySize(visited,clazz);
    }

    private static <T> void getFieldValues(StringBuilder sb,Class<T> clazz, Domain domain) {
        // Declared fields cover this class's own fields of any access, static ones included, but
        // not inherited ones; dumpClassHierarchy passes each superclass separately. A field that
        // cannot be made accessible or read is printed as a stack trace and left out.
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            try {
                f.setAccessible(true);
                String fieldName = f.getName();
                Object newObj = f.get(domain);
                Class<?> fclass = f.getType();
                if(fclass.isArray()) {
                    // Array fields whose name contains "hashes" are shown as "[...]" instead of
                    // their elements.
                    if(fieldName.contains("hashes")) {
                        sb.append(fieldName).append(": [...],\n");

                    } else {
                        sb.append(fieldName).append(": [\n");
                        recurseArray(sb,fclass.getComponentType(),newObj);
                        sb.append("],\n");
                    }
                } else
                    sb.append(fieldName).append(":").append(newObj).append(",\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void recurseArray(StringBuilder sb,Class<?> childType, Object newObj) {
        if (newObj == null) {
            sb.append("null");
        } else if (childType.isArray()) {
            for (Object v : (Object[]) newObj) {
                sb.append("[\n");
                recurseArray(sb,childType.getComponentType(), v);
                sb.append("],\n");
            }
        } else {
            // A primitive array is not an Object[], so each primitive component needs its own
            // cast; the canonical name of a primitive class is its keyword, and long values print
            // in binary, e.g. 5 as "0b101".
            switch (childType.getCanonicalName()) {
                case "boolean":
                    for (boolean val : (boolean[]) newObj)
                        sb.append(val).append(",");
                    break;
                case "short":
                    for (short val : (short[]) newObj)
                        sb.append(val).append(",");
                    break;
                case "int":
                    for (int val : (int[]) newObj)
                        sb.append(val).append(",");
                    break;
                case "long":
                    for (long val : (long[]) newObj)
                        sb.append("0b").append(Long.toBinaryString(val)).append(",");
                    break;
                case "float":
                    for (float val : (float[]) newObj)
                        sb.append(val).append(",");
                    break;
                case "double":
                    for (double val : (double[]) newObj)
                        sb.append(val).append(",");
                    break;
                case "char":
                    for (char val : (char[]) newObj)
                        sb.append(val).append(",");
                    break;
                case "byte":
                    for (byte val : (byte[]) newObj)
                        sb.append(val).append(",");
                    break;
                default:
                    for (Object val : (Object[]) newObj)
                        sb.append(val).append(",");
                    break;
            }
        }

    }

    private static void dumpClassHierarchy(StringBuilder sb,Set<Class<?>> visited, Domain domain) {
        sb.append("[");
        Class<?> c = domain.getClass();
        while (c != null) {
            if(visited.add(c)) {
                // Output looks like "[a.B: {x:1,\n},a.A: {},java.lang.Object: {},],\n", one entry
                // per class from the runtime class upward.
                sb.append(c.getCanonicalName()).append(": {");
                getFieldValues(sb,c, domain);
                sb.append("},");
            }
            c = c.getSuperclass();
        }
        sb.append("],\n");
    }


    public static String dumpDomain(Domain domain) {

        StringBuilder sb = new StringBuilder();
        Set<Class<?>> visited = new HashSet<>();
        dumpClassHierarchy(sb, visited, domain);
        return sb.toString();
    }


    public static Field getNamedField(Class<?> clazz, String fieldName) {
        Class<?> temp = clazz;
        while(temp != null) {
            try {
                Field f = temp.getDeclaredField(fieldName);
                // Searching up the chain finds private fields of superclasses; when names are
                // shadowed the nearest subclass's field wins, and null means no class in the chain
                // declares the name.
                if(f != null) return f;
            } catch(NoSuchFieldException e) {}
            temp = temp.getSuperclass();
        }

        return null;
    }
}
