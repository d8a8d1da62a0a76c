package aiai.core.utility.json;

import aiai.core.utility.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Completes a game definition from the files it "extends": each parent file is read and the
 * definition merged over it, so the definition's own values win.
 */
public final class JSONResolver {

	private static final String EXTENDS = "extends";

	private JSONResolver() {
	}

	/**
	 * Follows the "extends" chain until it ends, is empty or names a file already read. A name
	 * starting with "./" is taken relative to the folder of the file that named it.
	 *
	 * @return the merged definition (a new map when there is a parent, else definition itself).
	 */
	public static Map<String, Object> resolveDependencies(Map<String, Object> definition)
			throws IOException, JSONParserException {
		Map<String, Object> result = definition;
		Set<String> filesLoaded = new HashSet<>();
		// findString also searches nested maps, so an "extends" key at any depth is followed.
		String parentFile = JSONUtilities.findString(definition, EXTENDS, "");
		String lastFile = null;

		while (parentFile != null && !parentFile.isEmpty()) {
			// A "./" name in the definition itself is used as given, because no file has been read
			// yet.
			if (parentFile.startsWith("./") && lastFile != null) {
				String folder = new File(lastFile).getParent();
				parentFile = (folder == null ? "" : folder + "/") + parentFile.substring(2);
			}
			// A file named twice ends the chain, so a cycle of "extends" stops.
			if (!filesLoaded.add(parentFile)) {
				break;
			}

			Map<String, Object> parent = JSONUtilities.stringToMap(FileUtils.loadResFile(parentFile));
			lastFile = parentFile;
			// This has to be read before the merge, which would overwrite it with the child's own
			// "extends" value and end the chain at a file already read.
			parentFile = JSONUtilities.findString(parent, EXTENDS, "");
			// parent is the base, so nearer definitions win; the definition is not changed,
			// because merge copies its values.
			result = JSONUtilities.merge(parent, result);
		}
		return result;
	}
}
