package aiai.core.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import springutils.GuiGlobals;

/**
 * Utils for games which live in jars.
 * Changes working directory as required 
 * 
 */
public class FileUtils {

	private static final int[] ILLEGAL_CHARS = { '"', '<', '>', '|', 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
			15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, ':', '*', '?', '\\', '/' };

	static {
		// sanitiseFileName looks these up with Arrays.binarySearch, which only works on a sorted
		// array, so this sort must stay even if entries are added out of order.
		Arrays.sort(ILLEGAL_CHARS);
	}

	/**
	 * Code to locate the application folder. Called on startup.
	 * Falls back to the current working folder if nothing else is found.
	 */
	public static final String AI_AI_HOME = "AI_AI_HOME";
	private static final String APP_DIR;
	static {
		// Each later step runs only while temp is still null or empty. The working directory and
		// the application root are accepted only if they contain an mgl folder. The environment
		// variable is taken without that check.
		System.out.println("---- Locating application directory --");
		System.out.println("1. Checking environment variable AI_AI_HOME");
		String temp = System.getenv(AI_AI_HOME);
		if ((temp == null) || temp.isEmpty()) {
			System.out.println("2. Checking current working directory");
			temp = getCurrentWorkingDirectory();
			if (!testFile(new File(temp), "cwd")) temp = null;
		}
		if ((temp == null) || temp.isEmpty()) {
			try {
				System.out.println("3. Checking application root");
				temp = getAppRoot();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if ((temp == null) || temp.isEmpty()) {
			System.out.println("4. Asking user to select folder");
			JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setDialogTitle("Please select the /mgl/ folder");
			int returnVal = fc.showDialog(null, "Select");
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				// APP_DIR is the folder that contains mgl, so picking the mgl folder itself is
				// corrected to its parent.
				if (f.getName().equals("mgl")) {
					f = f.getParentFile();
				}
				temp = f.getAbsolutePath();
			}
		}
		if ((temp == null) || temp.isEmpty()) {
			System.out.println("5. Giving up");
			// This last fallback is not checked for mgl, so APP_DIR is never null.
			temp = System.getProperty("user.dir");
			JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(),
					"Failed to locate mgl file folder, defaulting to current working folder " + temp, "Games not Available",
					JOptionPane.ERROR_MESSAGE);
		}
		// APP_DIR always ends with a separator, so callers can append relative names directly, as
		// fixFileName and findMatchingFiles do.
		if (!temp.endsWith(File.separator)) temp += File.separator;
		APP_DIR = temp;
		System.out.println("-- " + APP_DIR + " will be used as the application directory --");		
	}
	
	public static final String getAppLocation() {
		return APP_DIR;
	}

	private static final String getAppRoot() throws Exception {
		File file = getAppFile();
		if (file == null) 
			return null;
		// Decoding turns URL escapes such as %20 back into plain characters.
		return URLDecoder.decode(file.getCanonicalPath(), "UTF-8") + File.separator;
	}
	
	/**
	 * Three ways of locating the folder that holds mgl are tried in turn. A null candidate moves
	 * straight on to the next way. A non-null candidate without mgl, whose parent also lacks mgl,
	 * ends the whole search with null.
	 */
	private static final File getAppFile() {
		//try referencing the application's resources directly via an absolute location (good in jars)
		File f = getAppFileByResourceLocationMethod();
		if (testFile(f, "res")) return f;		
		if (f != null) {
			f = f.getParentFile();
			return testFile(f, "parent(res)") ? f : null;
		}		
		
		f = urlToFile(getAppLocationByCodeSourceMethod());
		if (testFile(f, "code")) return f;		
		if (f != null) {
			f = f.getParentFile();
			return testFile(f, "parent(code)") ? f : null;
		}		
		
		f = urlToFile(getAppLocationByClassFileMethod());
		if (testFile(f, "class")) return f;		
		if (f != null) {
			f = f.getParentFile();
			return testFile(f, "parent(class)") ? f : null;
		}		
		return null;
	}

	private static final File getAppFileByResourceLocationMethod() {
		try {
			URL url = FileUtils.class.getClassLoader().getResource("");
			String applicationDir = url.getPath();
			if (applicationDir.endsWith("bin/")) { //running unpackaged, strip the /bin/ from the end
				// Removes the 4 characters "bin/", e.g. "/proj/bin/" becomes "/proj/".
				applicationDir = applicationDir.substring(0, applicationDir.length() - 4);
				File file = new File(applicationDir);
				if (testFile(file, "bin folder")) return file;
			}
			if (url.getProtocol().equals("jar")) { //we're running in a jar, use the location of the jar
				// Inside a jar, the folder containing the jar file is used.
				applicationDir = new File(((JarURLConnection) url.openConnection()).getJarFileURL().getFile()).getParent();
				File file = new File(applicationDir);
				if (testFile(file, "jar")) return file;
				return null;
			} else {
				//resources are directly in the file system
				File file = new File(url.toURI());
				if (!testFile(file, "resource"))
					return null;
				else
					return file;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static boolean testFile(File file, String origin) {
		if (file == null) {
			System.out.println(origin + ": null");
			return false;
		}
		File mgl = new File(file, "mgl");
		System.out.println(origin + ": testing for presence of " + mgl + ". exists=" + mgl.exists() + ", dir=" + mgl.isDirectory());
		return mgl.exists() && mgl.isDirectory();
	}
	
	private static URL getAppLocationByCodeSourceMethod() {
		try {
			URL codeSourceLocation = FileUtils.class.getProtectionDomain().getCodeSource().getLocation();
			if (codeSourceLocation == null) return null;			
			return codeSourceLocation;
		} catch (Exception e1) {
			return null;
		}
	}

	private static URL getAppLocationByClassFileMethod() {	
		URL classResource = FileUtils.class.getResource(FileUtils.class.getSimpleName() + ".class");
		if (classResource == null) return null;
		String url = classResource.toString();
		String suffix = FileUtils.class.getCanonicalName().replace('.', '/') + ".class";		
		if (!url.endsWith(suffix)) return null;
		String base = url.substring(0, url.length() - suffix.length());
		String path = base;
		if (path.startsWith("jar:")) {
			// A class in a jar gives a base like "jar:file:/x/app.jar!/". Dropping the 4-character
			// "jar:" and the trailing "!/" leaves "file:/x/app.jar".
			path = path.substring(4, path.length() - 2);
		}		
		try {
			return new URL(path);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static File urlToFile(URL url) {
		return url == null ? null : urlToFile(url.toString());
	}
	
	private static File urlToFile(String url) {
		String path = url;
		if (path.startsWith("jar:")) {
			int index = path.indexOf("!/");
			path = path.substring(4, index);
		}			
		try {		
			// A URL such as "file:C:/x" has no slash before the drive letter. "file:/C:/x" is the
			// form that converts to a URI.
			if (OperatingSystem.getOS() == OperatingSystem.WINDOWS && path.matches("file:[A-Za-z]:.*")) {
				path = "file:/" + path.substring(5);
			}
			return new File(new URL(path).toURI());
		}			
		catch (Exception e) {
			// If URI conversion fails, a file: URL is used as a raw path with the scheme removed.
			// Any other URL is rejected.
			if (path.startsWith("file:")) {
				path = path.substring(5);
				return new File(path);
			}
			throw new IllegalArgumentException("Invalid URL: " + url);
		}
	}	
	
	public static final String relativeFilename(String target) {
		String appLocation = getAppLocation();
		Path baseDir = Paths.get( appLocation ); 
		Path path = Paths.get(target);
		// Inside the app folder, the path is made relative with forward slashes. Otherwise
		// everything before the first "/mgl/", matched case-insensitively, is dropped. For
		// example, "/o/MGL/g/x.mgl" gives "MGL/g/x.mgl". Without "/mgl/" the whole path is
		// returned.
		if (path.startsWith(baseDir)) {
			return baseDir.relativize(path).toString().replace('\\', '/');
		}
		//strip before /mgl/
		String shortened = path.toString().replace('\\', '/');
		int mglPos = shortened.toLowerCase().indexOf("/mgl/");
		if (mglPos >= 0) {
			shortened = shortened.substring(mglPos + 1);
		}
		return shortened;
	}
	

	/**
	 * Searches a folder (including subfolders) for files ending with a specific extension
	 *  
	 * @param currentFolder folder to search in
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	public static final void findMatchingFiles(List<String> matchingFiles, File currentFolder, String extension)  throws URISyntaxException, IOException  {		
		// listFiles returns null for a non-directory or an I/O error, which ends this branch
		// quietly.
		File [] entries = currentFolder.listFiles();
		if (entries == null) return;
		for(File fileEntry : entries) {
			if (fileEntry == null) continue;
			if (fileEntry.isDirectory())
				findMatchingFiles(matchingFiles, fileEntry, extension);
			else {							
				// This is a file
				String name = fileEntry.getName().toLowerCase();
				// The name is lowercased but the extension is compared as given. The String
				// overload lowercases it first, so direct callers must pass it in lowercase.
				if (name.endsWith(extension))
					matchingFiles.add(fileEntry.getAbsolutePath());
			}
		}		
	}

	public static final List<String> findMatchingFiles(String subpath, String extension)  throws URISyntaxException, IOException {
		String baseFolder = getAppLocation();
		System.out.println("looking in " + baseFolder + subpath);
		File saveFolderFile = new File(baseFolder + subpath);
		List<String> matchingFiles = new ArrayList<>();
		findMatchingFiles(matchingFiles, saveFolderFile, extension.toLowerCase());

		return matchingFiles;
	}	

	/**
	 * Use to validate a file entered into a "load" dialog
	 * @param filename
	 * @return null if file is OK, otherwise the error message
	 */
	public static String validateLoadFile(String filename) {
		if ((filename == null) || filename.isEmpty()) {
			// An empty string means no file was given. Callers must tell it apart from null, which
			// means the file is OK.
			return "";
		}
		String test = filename.toLowerCase();
		// Only the ending letters are compared, case-insensitively, with no dot required.
		boolean hasCorrectExtension = test.endsWith("mgc") || test.endsWith("mgl") || test.endsWith("mgs");
		if (!hasCorrectExtension)
			return filename + " is of the wrong type. Only .mgc (config), .mgl (game defintion) and .mgs (save game) files are supported.";

		// The file is resolved through fixFileName, so a name relative to the app folder, or one
		// with leading folders from elsewhere, still validates.
		File testFile = fixFileName(filename);
		return ((testFile == null) || !testFile.exists()) ? filename + " not found." : null;
	}	
	
	
	private static final Map<String,String> FILE_LOCATIONS = new HashMap<>();
	public static final String CURRENT_PATH = "CURRENT_PATH" ;


	/**
	 * We keep track of the last accessed file folder for multiple different file-chooser purposes.
	 * The current folder is stored under fromKey, and the folder stored under toKey (if any) is restored.
	 */
	public static void switchFolderContext(String fromKey, String toKey) {
		String currentFolder = Paths.get(".").toAbsolutePath().normalize().toString();
		FILE_LOCATIONS.put(fromKey, currentFolder);
		System.out.println(fromKey + " --> " + currentFolder);
		String nextFolder = FILE_LOCATIONS.get(toKey);
		System.out.println(toKey + " <-- " + nextFolder);
		// user.dir is replaced only when a folder was stored under toKey earlier.
		if (nextFolder != null) {
			System.setProperty("user.dir", nextFolder); //will have been previously cached in that context
		}
	}

	public static void storeFolderContext(String key, File location) {
		String currentFolder = location.getAbsolutePath();
		FILE_LOCATIONS.put(key, currentFolder);
	}	
	

	/**
	 * This routine removes invalid characters from filenames <b>ONLY</b> - not file paths!
	 * (it also adds padding if necessary to make the file a minimum of four characters.)
	 * @param badFileName
	 * @return a cleaned up filename.
	 */
	public static final String sanitiseFileName(String badFileName) {
		//Start by converting fancy accented characters to ASCII equivilents
		String normalised = Normalizer.normalize(badFileName, Normalizer.Form.NFD);
		normalised.replaceAll("[^\\p{ASCII}]", "");
		StringBuilder cleanName = new StringBuilder();
		for (char c: normalised.toCharArray()) {			
			// c <= 127 drops every non-ASCII char. After NFD an accented letter is split into its
			// base letter plus a combining mark, so "é" keeps "e".
			if (Arrays.binarySearch(ILLEGAL_CHARS, c) < 0 && c <= 127)
				cleanName.append(c);
		}
		//pad filenames to a minimum of four characters
		while (cleanName.length() < 4) cleanName.insert(0, "x");
		return cleanName.toString();
	}

	/**
	 * Hides logic for finding current working directory
	 */
	private static String getCurrentWorkingDirectory() {
		return System.getProperty("user.dir");
	}	

	public static final File fixFileName(String filename) {
		//first attempt to load the filename directly
		File file = new File(filename);
		if (file.exists()) return file;
		
		//if that fails, assume the filename is wrong but can be fixed by referencing the current application directory ...
		System.out.println("Can't find " + file + ". Searching...");
		file = new File(getAppLocation()+filename);
		if (file.exists()) return file;
		
		//can't find it? start stripping elements from the front of the path and retry
		System.out.println("Can't find " + file + ". Searching...");
		String baseFolder = getAppLocation();
		//TODO also consider which folder to search in if an absolute path was supplied?
		Path filePath = file.toPath().normalize();
		Path basePath = new File (baseFolder).toPath().normalize();
		// Tries ever longer tails of the path under the app folder. For base/a/mgl/x.mgl it tries
		// base/x.mgl, then base/mgl/x.mgl, then base/a/mgl/x.mgl. i > 0 keeps the first name
		// element out of the tail.
		for (int i = filePath.getNameCount() - 1; i > 0; i--) {
			Path subpath = filePath.subpath(i, filePath.getNameCount());
			Path newPath = basePath.resolve(subpath);
			System.out.println("Trying " + newPath);
			File f = newPath.toFile();
			if (f.exists()) {				
				System.out.println( "Success!");				
				return f;  
			}
		}	
		//complete failure? put our hands up and return the original value
		return file;
	}

	/**
	 * Loads the contents of a Game Defintion file from the file system or the classpath, returning it as a string
	 * Intended for use on external Game Definition files and AI definition files ONLY.
	 * Not for use with investigating systemResources.
	 */
	public static final String loadResFile(String fileName, boolean hasComments) throws IOException {
		StringBuilder sb = new StringBuilder();

		File file = fixFileName(fileName);		
		// try with resources required to properly close files
		try (InputStream inputStream = inputStream(file.getAbsolutePath());
			 InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "ISO8859_1");
			 BufferedReader bufferReader = new BufferedReader(inputStreamReader);){
			String strLine;
			// readLine drops line terminators and no newline is appended, so lines are joined back
			// to back.
			while ((strLine = bufferReader.readLine()) != null) {
				// We might have comments in our game file 
				if (hasComments) {
					// Everything from the first "//" is dropped, wherever it appears in the line.
					// A line starting with "//" contributes nothing.
					int cpos = strLine.indexOf("//");
					switch (cpos) {
						case 0:
							break;
	
						case -1:
							sb.append(strLine);
							break;
	
						default:
							sb.append(strLine.substring(0, cpos));
							break;
					}
				} else {
					sb.append(strLine);
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Loads contents of a file, stripping comments
	 * 
	 * @param fileName
	 * @return the contents of the file
	 * @throws IOException 
	 */
	public static final String loadResFile(String fileName) throws IOException {
		return loadResFile(fileName, true /* hasComments */);
	}
		
	/**
	 * Returns an inputstream for the specified file, falling back to 'our' classpath resources.
	 *
	 * @param fileName
	 * @return
	 * @throws IOException 
	 * @throws FileNotFoundException if the required file can't be found 
	 */
	public static final InputStream inputStream(String fileName) throws IOException {
		InputStream inputStream;
		try {
			inputStream = new FileInputStream(fileName);
		} 
		catch (FileNotFoundException fe) {
			// The same name is tried on the classpath. The not-found error is raised only if both
			// lookups fail.
			inputStream = FileUtils.class.getClassLoader().getResourceAsStream(fileName);
			if (inputStream == null) throw new FileNotFoundException("could not find file: " + fileName);
		}
        return inputStream;
    }
	


	/**
	 * Code to list files in a folder and its subfolders. 
	 */
	public static List<String> recurseGetResFiles(String path, String extension)  throws URISyntaxException {
		List<String> results = new ArrayList<>();
		URL url = ClassLoader.getSystemResource(path);
		File dir = new File(url.toURI());
		File [] entries = dir.listFiles();
		if (entries == null) return results; 
		for(File f: entries) {
			if (f == null) continue;
			if (f.isDirectory()) {
				results.addAll(recurseGetResFiles(f, extension));				
			}
			else {
				// Unlike findMatchingFiles, this comparison is case-sensitive.
				if (f.getName().endsWith(extension)) {
					results.add(f.getAbsolutePath()); 
				}
			}
		}
		return results;
	}	
	
	public static List<String> recurseGetResFiles(File dir, String extension) {
		List<String> results = new ArrayList<>();
		File [] entries = dir.listFiles();
		if (entries == null) return results; 
		for(File f: entries) {
			if (f == null) continue;
			if (f.isDirectory()) {
				results.addAll(recurseGetResFiles(f, extension));				
			}
			else {
				if (f.getName().endsWith(extension)) {
					results.add(f.getAbsolutePath()); 
				}
			}
		}
		return results;
	}	
	
	
	/**
	 * Code to list resource files in a folder and its subfolders. 
	 * @param fileExtension
	 * @throws IOException 
	 * @throws URISyntaxException 
	 */
	public static final List<String> listFiles(String fileExtension) throws IOException, URISyntaxException {	
		List<String> results = new ArrayList<>();
		// getResource("") can be null. The URL of this class file is then used instead, which is a
		// jar: URL when packaged.
		URL dirURL = FileUtils.class.getClassLoader().getResource("");
		
		if (dirURL == null) {
			// fall back to locating this class file
			String me = FileUtils.class.getName().replace(".", "/")+".class";
			dirURL = FileUtils.class.getClassLoader().getResource(me);
		}

		if (dirURL.getProtocol().equals("jar")) {
			/* A JAR path */
			String jarPath = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!")); //strip out only the JAR file
			try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"));) {
				Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					if (name.endsWith(fileExtension)) { //filter according to the path
						// This will include all subfolders; the full entry name is kept
						results.add(name);
					}
				}
			}
		} else {
			/* Unpacked files at a file path */
			results.addAll(recurseGetResFiles(new File(dirURL.toURI()), fileExtension));		
		}

		//and also search anywhere else on the classpath
		String[] classPath = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
		for (String classpathEntry: classPath) {
			results.addAll(recurseGetResFiles(new File(classpathEntry), fileExtension));		
		}		
		// the folder found above is on the class path too; list each file once
		return new ArrayList<>(new LinkedHashSet<>(results));
	}
	
}
