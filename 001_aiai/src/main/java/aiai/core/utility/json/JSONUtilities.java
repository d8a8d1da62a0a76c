package aiai.core.utility.json;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads JSON text (which may hold // and /* *&#47; comments) into trees of Map&lt;String,Object&gt;,
 * List&lt;Object&gt;, String, Integer (or Long when too big), Double and Boolean; finds, sets, merges
 * and copies values in such trees, and prints them back as JSON.
 * <p>
 * The find methods look a key up first in the given map, then in the maps nested inside it, nearest
 * first; a key holding dots that is not found as it is, is then read as a path such as "a.b.0".
 */
public final class JSONUtilities {

	/** Marks a key that is absent, as opposed to one holding null. */
	private static final Object NOT_FOUND = new Object();

	private static final String INDENT = "\t";

	private JSONUtilities() {
	}

	//////////////////////////////////////////
	// Parsing
	//////////////////////////////////////////

	/**
	 * @return the map, list or value that the text holds.
	 */
	public static Object stringToJSON(String text) throws JSONParserException {
		// A null or blank text throws, because there is no value to read.
		return new Parser(text).parseDocument();
	}

	/**
	 * @return the object that the text holds; the text must hold an object.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> stringToMap(String text) throws JSONParserException {
		Object json = stringToJSON(text);
		// A top-level array or a plain value throws instead of giving null.
		if (!(json instanceof Map))
			throw new JSONParserException("Expected a JSON object but found " + describeType(json));
		return (Map<String, Object>) json;
	}

	//////////////////////////////////////////
	// Finding values
	//////////////////////////////////////////

	/**
	 * @return the value of the first map, nearest the top, that holds key; null if none does.
	 */
	public static Object searchValueForKey(Object json, String key) {
		// Unlike the find methods, this never reads a dotted key as a path, and a key holding null
		// gives null just as an absent key does.
		Map<?, ?> holder = mapHolding(json, key);
		return holder == null ? null : holder.get(key);
	}

	/**
	 * @return the value of key in json itself (not in nested maps); null if json is not a map.
	 */
	public static Object valueForKey(Object json, String key) {
		return json instanceof Map ? ((Map<?, ?>) json).get(key) : null;
	}

	/**
	 * @return true when a find method would find key in json.
	 */
	public static boolean containsKey(Object json, String key) {
		// Also true for a key present with null, because only NOT_FOUND counts as absent.
		return lookup(json, key) != NOT_FOUND;
	}

	/**
	 * Follows a dotted path from json, e.g. "detail.name" or "lines.2" (a list index).
	 *
	 * @return the value at the end of the path, or null if the path leads nowhere.
	 */
	public static Object objectFromPath(Object json, String path) {
		// Null stands both for a path that leads nowhere and for a null at its end.
		Object found = followPath(json, path);
		return found == NOT_FOUND ? null : found;
	}

	/**
	 * As objectFromPath, but takes defaults.get(path) when the path leads nowhere or to null.
	 */
	public static Object objectFromPath(Object json, String path, Map<String, Object> defaults) {
		Object found = objectFromPath(json, path);
		if (found == null && defaults != null)
			found = defaults.get(path);
		return found;
	}

	public static int findInt(Object json, String key, int defaultValue) {
		// The int cast keeps the low 32 bits of a larger long; text goes through toLong, so "0x10"
		// gives 16 and "2.9" gives 2.
		return (int) toLong(find(json, key, null), defaultValue);
	}

	public static int findInt(Object json, String key, Map<String, Object> defaults) {
		// With a defaults map the fallback is defaults.get(key), then 0; defaults is looked up by
		// the whole key, not by path steps.
		return (int) toLong(find(json, key, defaults), 0);
	}

	public static long findLong(Object json, String key, long defaultValue) {
		return toLong(find(json, key, null), defaultValue);
	}

	public static long findLong(Object json, String key, Map<String, Object> defaults) {
		return toLong(find(json, key, defaults), 0);
	}

	public static double findDouble(Object json, String key, double defaultValue) {
		return toDouble(find(json, key, null), defaultValue);
	}

	public static double findDouble(Object json, String key, Map<String, Object> defaults) {
		return toDouble(find(json, key, defaults), 0);
	}

	public static boolean findBoolean(Object json, String key, boolean defaultValue) {
		return toBoolean(find(json, key, null), defaultValue);
	}

	public static boolean findBoolean(Object json, String key, Map<String, Object> defaults) {
		return toBoolean(find(json, key, defaults), false);
	}

	public static String findString(Object json, String key, String defaultValue) {
		Object value = find(json, key, null);
		// A map or list value comes back as its indented JSON text.
		return value == null ? defaultValue : toText(value);
	}

	public static String findString(Object json, String key, Map<String, Object> defaults) {
		Object value = find(json, key, defaults);
		return value == null ? null : toText(value);
	}

	/**
	 * @return the live list held under key (so changes to it change json), a new one-element list
	 * when key holds a single value, or the default; null when neither gives anything.
	 */
	@SuppressWarnings("unchecked")
	public static <L extends List<?>> L findList(Object json, String key, Map<String, Object> defaults) {
		Object value = find(json, key, defaults);
		// A list that is found is the live one; a single value is wrapped in a new list, so adding
		// to that list leaves json unchanged.
		if (value == null || value instanceof List)
			return (L) value;
		List<Object> single = new ArrayList<>();
		single.add(value);
		return (L) single;
	}

	/**
	 * @return the strings of the list held under key, or null if key is absent.
	 */
	public static String[] findStringArray(Object json, String key) {
		// A single value gives a one-element array, and a Java array is read element by element;
		// null elements stay null.
		List<Object> list = asList(find(json, key, null));
		if (list == null)
			return null;
		String[] result = new String[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i) == null ? null : toText(list.get(i));
		return result;
	}

	/**
	 * @return the numbers of the list held under key, or null if key is absent.
	 */
	public static int[] findIntArray(Object json, String key) {
		List<Object> list = asList(find(json, key, null));
		if (list == null)
			return null;
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (int) toLong(list.get(i), 0);
		return result;
	}

	/**
	 * @return the rows of a list of lists held under key, or null if key is absent.
	 */
	public static String[][] find2DStringArray(Object json, String key) {
		List<Object> rows = asList(find(json, key, null));
		if (rows == null)
			return null;
		String[][] result = new String[rows.size()][];
		for (int r = 0; r < result.length; r++) {
			// A row that is not a list becomes a one-element row; a null row becomes an empty one.
			List<Object> row = asList(rows.get(r));
			result[r] = new String[row == null ? 0 : row.size()];
			for (int c = 0; c < result[r].length; c++)
				result[r][c] = row.get(c) == null ? null : toText(row.get(c));
		}
		return result;
	}

	//////////////////////////////////////////
	// Changing values
	//////////////////////////////////////////

	/**
	 * Sets key where a find method would find it.
	 *
	 * @return false, changing nothing, if key is not in json.
	 */
	public static boolean setParameter(Object json, String key, Object value) {
		// This changes the map that find would read, the one nearest the top, which need not be
		// json itself.
		Map<String, Object> holder = writableMapHolding(json, key);
		if (holder != null) {
			holder.put(key, value);
			return true;
		}
		// A dotted key is tried as a path only when no map holds it whole.
		return key.indexOf('.') >= 0 && setOjectByPath(json, key, value);
	}

	/**
	 * Sets the value at the end of a dotted path; every step but the last must already exist.
	 *
	 * @return false, changing nothing, if the path does not lead to a map or to a list index.
	 */
	@SuppressWarnings("unchecked")
	public static boolean setOjectByPath(Object json, String path, Object value) {
		int dot = path.lastIndexOf('.');
		// Without a dot, last is the whole path and is set on json itself; "a.b.c" sets "c" in the
		// value at "a.b".
		Object parent = dot < 0 ? json : followPath(json, path.substring(0, dot));
		String last = path.substring(dot + 1);
		if (parent instanceof Map) {
			((Map<String, Object>) parent).put(last, value);
			return true;
		}
		if (parent instanceof List) {
			List<Object> list = (List<Object>) parent;
			int index = toIndex(last);
			// On a list only an existing index can be replaced; nothing is appended.
			if (index >= 0 && index < list.size()) {
				list.set(index, value);
				return true;
			}
		}
		// Also reached when a step of the path is missing, because followPath then gives
		// NOT_FOUND.
		return false;
	}

	/**
	 * Copies every entry of overrides into base, merging maps found under the same key in both, so
	 * overrides wins only where it gives a value. Values are copied, so base shares nothing with
	 * overrides.
	 *
	 * @return base, or a copy of overrides when base is null.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> overrides) {
		// base is changed in place, e.g. base {"a": {"x": 1, "y": 2}} with overrides {"a": {"y":
		// 3}} becomes {"a": {"x": 1, "y": 3}}.
		if (base == null)
			return overrides == null ? null : deepCopy(overrides);
		if (overrides == null)
			return base;
		for (Map.Entry<String, Object> entry : overrides.entrySet()) {
			Object mine = base.get(entry.getKey());
			Object theirs = entry.getValue();
			// Only two maps are merged; lists, or a map meeting a non-map, are replaced whole, and
			// a null in overrides replaces the base value.
			if (mine instanceof Map && theirs instanceof Map)
				merge((Map<String, Object>) mine, (Map<String, Object>) theirs);
			else
				base.put(entry.getKey(), copyValue(theirs));
		}
		return base;
	}

	/**
	 * @return a copy of json in which every nested map and list is a new one.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> deepCopy(Map<String, Object> json) {
		// Keys become Strings and their order is kept; values other than maps and lists are the
		// same objects.
		return json == null ? null : (Map<String, Object>) copyValue(json);
	}

	//////////////////////////////////////////
	// Writing
	//////////////////////////////////////////

	/**
	 * @return json as indented JSON text.
	 */
	public static String objectToString(Object json) {
		return objectToString("", json);
	}

	/**
	 * @param indent put before every line after the first.
	 * @return json as indented JSON text.
	 */
	public static String objectToString(String indent, Object json) {
		return objectToString(null, null, indent, json);
	}

	/**
	 * As objectToString(indent, json), but the keys of each object listed in first come first, in
	 * that order, and those listed in last come last.
	 */
	public static String objectToString(List<String> first, List<String> last, String indent, Object json) {
		// first and last apply to the objects at every depth, not only the top one.
		StringBuilder sb = new StringBuilder();
		write(sb, json, indent, first, last);
		return sb.toString();
	}

	/**
	 * @return json on one line, e.g. for a description.
	 */
	public static String objectDetail(Map<String, Object> json) {
		StringBuilder sb = new StringBuilder("{");
		String separator = "";
		for (Map.Entry<String, Object> entry : json.entrySet()) {
			Object value = entry.getValue();
			// e.g. {"size": 9} gives {"size": {"type": "Integer", "default": 9}}.
			sb.append(separator).append(quote(entry.getKey())).append(": {\"type\": ")
					.append(quote(value == null ? "null" : value.getClass().getSimpleName()))
					.append(", \"default\": ");
			writeCompact(sb, value);
			sb.append('}');
			separator = ", ";
		}
		return sb.append('}').toString();
	}

	/**
	 * @return the text "key": value, where value is quoted unless it already is a JSON object, a
	 * JSON array or a key-value pair (which is wrapped as an object).
	 */
	public static String stringKV(String key, String value) {
		String body = value == null ? "null" : value.trim();
		// A value that starts with a quote is taken as key-value text and wrapped as an object:
		// "\"a\": 1" gives {"a": 1}.
		if (body.startsWith("\""))
			body = "{" + body + "}";
		else if (!body.equals("null") && !body.startsWith("{") && !body.startsWith("["))
			body = quote(value);
		return quote(key) + ": " + body;
	}

	public static String stringKV(String key, long value) {
		return quote(key) + ": " + value;
	}

	/**
	 * @return the given "key": value texts joined into a JSON object.
	 */
	public static String stringObject(String... keyValues) {
		return "{" + String.join(", ", keyValues) + "}";
	}

	//////////////////////////////////////////
	// Helpers
	//////////////////////////////////////////

	private static Object find(Object json, String key, Map<String, Object> defaults) {
		Object value = lookup(json, key);
		// Defaults are used both when key is absent and when it holds null.
		if ((value == NOT_FOUND || value == null) && defaults != null)
			return defaults.get(key);
		return value == NOT_FOUND ? null : value;
	}

	private static Object lookup(Object json, String key) {
		Map<?, ?> holder = mapHolding(json, key);
		if (holder != null)
			return holder.get(key);
		// A key found whole wins over reading it as a path, so a key named "a.b" hides the path a
		// then b.
		return key.indexOf('.') >= 0 ? followPath(json, key) : NOT_FOUND;
	}

	/**
	 * Breadth first, so the map nearest the top wins.
	 */
	private static Map<?, ?> mapHolding(Object json, String key) {
		// Lists are walked as well as maps, so maps inside arrays are searched; within one level,
		// the maps' iteration order decides (text order for parsed maps).
		Deque<Object> queue = new ArrayDeque<>();
		if (json instanceof Map || json instanceof List)
			queue.add(json);
		while (!queue.isEmpty()) {
			Object node = queue.poll();
			Collection<?> children;
			if (node instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) node;
				if (map.containsKey(key))
					return map;
				children = map.values();
			} else {
				children = (List<?>) node;
			}
			for (Object child : children)
				if (child instanceof Map || child instanceof List)
					queue.add(child);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> writableMapHolding(Object json, String key) {
		return (Map<String, Object>) mapHolding(json, key);
	}

	private static Object followPath(Object json, String path) {
		Object node = json;
		// The -1 limit keeps empty steps, so "a." looks for the key "" inside a instead of
		// stopping at a; keys that hold a dot cannot be reached by a path.
		for (String step : path.split("\\.", -1)) {
			if (node instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) node;
				if (!map.containsKey(step))
					return NOT_FOUND;
				node = map.get(step);
			} else if (node instanceof List) {
				List<?> list = (List<?>) node;
				int index = toIndex(step);
				if (index < 0 || index >= list.size())
					return NOT_FOUND;
				node = list.get(index);
			} else {
				return NOT_FOUND;
			}
		}
		return node;
	}

	private static int toIndex(String step) {
		try {
			// A non-numeric step gives -1, which every caller treats as out of range, just as it
			// treats negative numbers.
			return Integer.parseInt(step);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> asList(Object value) {
		if (value == null)
			return null;
		if (value instanceof List)
			return (List<Object>) value;
		List<Object> list = new ArrayList<>();
		if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++)
				list.add(Array.get(value, i));
		} else {
			list.add(value);
		}
		return list;
	}

	private static long toLong(Object value, long defaultValue) {
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		if (value instanceof String) {
			String text = ((String) value).trim();
			try {
				// Long.decode also reads "0x1F" and "#1F" as hex and a leading 0 as octal, so
				// "010" gives 8.
				return Long.decode(text);
			} catch (NumberFormatException e) {
				try {
					// Decimal text is cut toward zero: "2.9" gives 2, "-2.9" gives -2, and "NaN"
					// gives 0.
					return (long) Double.parseDouble(text);
				} catch (NumberFormatException e2) {
					return defaultValue;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Booleans are not converted here and give the default, unlike in toLong.
	 */
	private static double toDouble(Object value, double defaultValue) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	private static boolean toBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value instanceof String) {
			String text = ((String) value).trim();
			if (text.equalsIgnoreCase("true"))
				return true;
			if (text.equalsIgnoreCase("false"))
				return false;
		}
		return defaultValue;
	}

	private static String toText(Object value) {
		if (value instanceof String)
			return (String) value;
		// Maps and lists become their JSON text; other values become their toString.
		if (value instanceof Map || value instanceof List)
			return objectToString(value);
		return String.valueOf(value);
	}

	private static Object copyValue(Object value) {
		if (value instanceof Map) {
			Map<String, Object> copy = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				copy.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
			return copy;
		}
		if (value instanceof List) {
			List<Object> copy = new ArrayList<>();
			for (Object element : (List<?>) value)
				copy.add(copyValue(element));
			return copy;
		}
		return value;
	}

	private static String describeType(Object json) {
		if (json instanceof List)
			return "an array";
		return json == null ? "null" : "a " + json.getClass().getSimpleName();
	}

	private static void write(StringBuilder sb, Object value, String indent, List<String> first, List<String> last) {
		// Each nested level is indented by one more tab; an empty object is written as {}.
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if (map.isEmpty()) {
				sb.append("{}");
				return;
			}
			String inner = indent + INDENT;
			sb.append("{");
			String separator = "\n";
			for (Object key : orderedKeys(map, first, last)) {
				sb.append(separator).append(inner).append(quote(String.valueOf(key))).append(": ");
				write(sb, map.get(key), inner, first, last);
				separator = ",\n";
			}
			sb.append("\n").append(indent).append("}");
			return;
		}
		List<Object> list = value instanceof Iterable || (value != null && value.getClass().isArray())
				? elements(value) : null;
		if (list == null) {
			writeCompact(sb, value);
			return;
		}
		// A list holding no map, list or array goes on one line; a single nested value puts every
		// element on its own line.
		boolean flat = true;
		for (Object element : list)
			flat &= !(element instanceof Map || element instanceof Iterable
					|| (element != null && element.getClass().isArray()));
		if (flat) {
			writeCompact(sb, list);
			return;
		}
		String inner = indent + INDENT;
		sb.append("[");
		String separator = "\n";
		for (Object element : list) {
			sb.append(separator).append(inner);
			write(sb, element, inner, first, last);
			separator = ",\n";
		}
		sb.append("\n").append(indent).append("]");
	}

	private static void writeCompact(StringBuilder sb, Object value) {
		if (value == null || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Number) {
			// Numbers are written as Java prints them, so doubles may read 1.0E10, NaN or
			// Infinity, all of which the parser reads back.
			sb.append(value);
		} else if (value instanceof Map) {
			sb.append("{");
			String separator = "";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append(separator).append(quote(String.valueOf(entry.getKey()))).append(": ");
				writeCompact(sb, entry.getValue());
				separator = ", ";
			}
			sb.append("}");
		} else if (value instanceof Iterable || value.getClass().isArray()) {
			sb.append("[");
			String separator = "";
			for (Object element : elements(value)) {
				sb.append(separator);
				writeCompact(sb, element);
				separator = ", ";
			}
			sb.append("]");
		} else if (value instanceof Enum) {
			// Enums are written by name, and any other object as the quoted text of its toString.
			sb.append(quote(((Enum<?>) value).name()));
		} else {
			sb.append(quote(value.toString()));
		}
	}

	private static List<Object> elements(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Iterable) {
			for (Object element : (Iterable<?>) value)
				list.add(element);
		} else {
			for (int i = 0; i < Array.getLength(value); i++)
				list.add(Array.get(value, i));
		}
		return list;
	}

	private static Set<Object> orderedKeys(Map<?, ?> map, List<String> first, List<String> last) {
		// A key named in both first and last comes first, because the set keeps a key where it was
		// first added; keys in last are left out of the middle run, which keeps the map's own
		// order.
		Set<Object> keys = new LinkedHashSet<>();
		if (first != null)
			for (String key : first)
				if (map.containsKey(key))
					keys.add(key);
		for (Object key : map.keySet())
			if (last == null || !last.contains(key))
				keys.add(key);
		if (last != null)
			for (String key : last)
				if (map.containsKey(key))
					keys.add(key);
		return keys;
	}

	private static String quote(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				default:
					// Non-ASCII is escaped too, so a written file reads back the same in any
					// encoding (FileUtils reads them as ISO8859_1).
					if (c < 0x20 || c > 0x7e)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * A recursive descent parser for JSON with comments. It also takes a comma before a closing
	 * bracket, and NaN and Infinity, which objectToString writes for such doubles.
	 */
	private static final class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			// A null text is read as empty and then fails in parseDocument.
			this.text = text == null ? "" : text;
		}

		Object parseDocument() throws JSONParserException {
			skipSpace();
			if (pos >= text.length())
				throw error("No JSON value in the text");
			Object value = parseValue();
			skipSpace();
			// Anything but space and comments after the value is an error, so a text holding two
			// values fails.
			if (pos < text.length())
				throw error("Unexpected text after the JSON value");
			return value;
		}

		private Object parseValue() throws JSONParserException {
			if (pos >= text.length())
				throw error("Unexpected end of text");
			char c = text.charAt(pos);
			switch (c) {
				case '{':
					return parseObject();
				case '[':
					return parseArray();
				case '"':
					return parseString();
				case 't':
					return literal("true", Boolean.TRUE);
				case 'f':
					return literal("false", Boolean.FALSE);
				case 'n':
					return literal("null", null);
				case 'N':
					return literal("NaN", Double.NaN);
				case 'I':
					return literal("Infinity", Double.POSITIVE_INFINITY);
				default:
					// This is checked before numbers, because "-Infinity" also starts with '-'.
					if (c == '-' && text.startsWith("-Infinity", pos))
						return literal("-Infinity", Double.NEGATIVE_INFINITY);
					// Also accepts a leading '+' or '.', which strict JSON does not.
					if (c == '-' || c == '+' || (c >= '0' && c <= '9') || c == '.')
						return parseNumber();
					throw error("Unexpected character '" + c + "'");
			}
		}

		private Map<String, Object> parseObject() throws JSONParserException {
			Map<String, Object> map = new LinkedHashMap<>();
			pos++; // '{'
			skipSpace();
			// peek gives '\0' past the end, so a text cut short gets an "Expected" error rather
			// than an index exception.
			if (peek() == '}') {
				pos++;
				return map;
			}
			while (true) {
				skipSpace();
				if (peek() != '"')
					throw error("Expected a quoted key");
				String key = parseString();
				skipSpace();
				if (peek() != ':')
					throw error("Expected ':' after key \"" + key + "\"");
				pos++;
				skipSpace();
				// A repeated key replaces the earlier value but keeps the earlier key's place.
				map.put(key, parseValue());
				skipSpace();
				char c = peek();
				// pos moves past the separator before it is checked, hence pos - 1 in the error.
				pos++;
				if (c == '}')
					return map;
				if (c != ',')
					throw error("Expected ',' or '}' in object", pos - 1);
				skipSpace();
				// A comma just before '}' is accepted, as in {"a": 1,}.
				if (peek() == '}') {
					pos++;
					return map;
				}
			}
		}

		private List<Object> parseArray() throws JSONParserException {
			List<Object> list = new ArrayList<>();
			pos++; // '['
			skipSpace();
			if (peek() == ']') {
				pos++;
				return list;
			}
			while (true) {
				skipSpace();
				list.add(parseValue());
				skipSpace();
				char c = peek();
				pos++;
				if (c == ']')
					return list;
				if (c != ',')
					throw error("Expected ',' or ']' in array", pos - 1);
				skipSpace();
				// A comma just before ']' is accepted too.
				if (peek() == ']') {
					pos++;
					return list;
				}
			}
		}

		private String parseString() throws JSONParserException {
			// start is the opening quote, so an unterminated string is reported where it began.
			int start = pos++;
			StringBuilder sb = new StringBuilder();
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == '"')
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= text.length())
					break;
				char e = text.charAt(pos++);
				switch (e) {
					case 'b':
						sb.append('\b');
						break;
					case 'f':
						sb.append('\f');
						break;
					case 'n':
						sb.append('\n');
						break;
					case 'r':
						sb.append('\r');
						break;
					case 't':
						sb.append('\t');
						break;
					case 'u':
						// Exactly four hex digits make one UTF-16 unit; a character outside the
						// BMP needs two escapes.
						if (pos + 4 > text.length())
							throw error("Bad \\u escape", pos - 2);
						try {
							sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						} catch (NumberFormatException ex) {
							throw error("Bad \\u escape", pos - 2);
						}
						pos += 4;
						break;
					default:
						sb.append(e); // \" \\ \/ and any other escaped character stand for themselves
				}
			}
			throw error("Unterminated string", start);
		}

		private Object parseNumber() throws JSONParserException {
			int start = pos;
			if (peek() == '-' || peek() == '+')
				pos++;
			boolean decimal = false;
			// Digits, '.', 'e' and 'E' are gathered loosely; a bad mix such as "1.2.3" fails in
			// parseDouble and is reported as a bad number.
			while (pos < text.length()) {
				char c = text.charAt(pos);
				if (c >= '0' && c <= '9') {
					pos++;
				} else if (c == '.' || c == 'e' || c == 'E') {
					decimal = true;
					pos++;
					// A sign is accepted only right after e or E.
					if ((c == 'e' || c == 'E') && pos < text.length() && (peek() == '-' || peek() == '+'))
						pos++;
				} else {
					break;
				}
			}
			String number = text.substring(start, pos);
			try {
				if (decimal)
					return Double.parseDouble(number);
				// Whole numbers become an Integer when they fit, otherwise a Long: 3000000000 is a
				// Long.
				long value = Long.parseLong(number.startsWith("+") ? number.substring(1) : number);
				if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
					return (int) value;
				return value;
			} catch (NumberFormatException e) {
				try {
					// Whole numbers too big for a long fall back to a Double.
					return Double.parseDouble(number);
				} catch (NumberFormatException e2) {
					throw error("Bad number '" + number + "'", start);
				}
			}
		}

		private Object literal(String word, Object value) throws JSONParserException {
			// Only the word itself is checked; "trueX" reads true and then fails at X in the
			// caller.
			if (!text.startsWith(word, pos))
				throw error("Unexpected word");
			pos += word.length();
			return value;
		}

		private char peek() {
			return pos < text.length() ? text.charAt(pos) : '\0';
		}

		private void skipSpace() throws JSONParserException {
			while (pos < text.length()) {
				char c = text.charAt(pos);
				// A byte-order mark is skipped like space.
				if (Character.isWhitespace(c) || c == '\uFEFF') {
					pos++;
				} else if (text.startsWith("//", pos)) {
					// A // comment runs to the end of the line, and the line break is then skipped
					// as space.
					while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != '\r')
						pos++;
				} else if (text.startsWith("/*", pos)) {
					int end = text.indexOf("*/", pos + 2);
					if (end < 0)
						throw error("Unterminated comment");
					pos = end + 2;
				} else {
					return;
				}
			}
		}

		private JSONParserException error(String message) {
			return error(message, pos);
		}

		private JSONParserException error(String message, int at) {
			// Line and column count from 1; only '\n' starts a new line, so a '\r' counts as a
			// column.
			int line = 1;
			int column = 1;
			for (int i = 0; i < at && i < text.length(); i++) {
				if (text.charAt(i) == '\n') {
					line++;
					column = 1;
				} else {
					column++;
				}
			}
			// Shows up to 30 characters of text from the fault onward.
			String context = text.substring(at, Math.min(text.length(), at + 30));
			return new JSONParserException(message + " at line " + line + ", column " + column
					+ (context.isEmpty() ? "" : " near \"" + context + "\""));
		}
	}
}
