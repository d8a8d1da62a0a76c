/*
 * Scans every mgl file that FileUtils finds and loads each one's configuration. It builds four
 * indexes (categories, authors, search keys and per-file summaries) and writes them as
 * tab-indented JSON into configuration/indexes under the application folder. It runs as a
 * background report task, giving the listener each file's name and a running count. The category,
 * author and search maps hold lists of relative filenames. A file whose processing throws anything
 * is listed under BROKEN, and any entries it added before the failure are kept. Files matching
 * NON_INDEXED get those categories instead of author, category and search entries, but still get
 * instruction checks and summaries.
 */
package aiai.gui.menus.optionprovider.categories;

import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import java.io.File;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.KeyStroke;

public class IndexOption extends BackgroundReportTask
    {
    public static final String BAD_HASHES = "BadHashes";
    private static final int RECENT_PERIOD = 7;
    public static final String RECENT = "Recent Changes";
    public static final String BROKEN = "broken";
    public static final String UNCATEGORISED = "uncategorised";
    public static final String NO_AUTHOR = "No author!";
    public static final String NO_INSTRUCTIONS = "No instructions";
    public static final String UNOPTIMISED = "unoptimised";
    /**
     * A file matches a flag if its config sets that flag to true, or if its parent folder path
     * ends with the flag, ignoring case; for example a parent path ending in "Experimental"
     * matches "experimental".
     */
    private static final String[] NON_INDEXED = {"variant", "experimental", "bugged", "embargoed", "abstract",
            "placeholder", UNOPTIMISED};
    /**
     * Config keys whose comma-separated string values become search keys.
     */
    private static final String[] SEARCH_LIST = {"author","artist","publisher","name","play","components",
            "family","mechanism","history"};
    /**
     * Terms left out of the search index even when they appear in a searched field.
     */
    private static final Set<String> SEARCH_EXCLUDED = new HashSet<String>();

    static
        {
        SEARCH_EXCLUDED.add("board");
        SEARCH_EXCLUDED.add("combinatorial");
        }



    @Override
    public String displayName()
        {
        return "Index mgl files";
        }
    @Override
    public KeyStroke accelerator()
        {
        return null;
        }

    @Override
    public char mnemonic()
        {
        return 'X';
        }
    @Override
    public OptionAccessType accessLevel()
        {
        return OptionAccessType.NEVER;
        }
    
    @Override
    public String doTheWork(SwingWorkerListener listener) throws Exception
        {
        List<String> matchingFiles = FileUtils.findMatchingFiles("mgl","mgl");
        Map<String,List<String>> categories = new ConcurrentHashMap<>();
        Map<String,List<String>> authors = new ConcurrentHashMap<>();
        Map<String,List<String>> search = new ConcurrentHashMap<>();
        List<String> summaries = new ArrayList<>();
        // The total is announced once here; each file's name and running count are then reported
        // before that file is processed.
        listener.startWork(matchingFiles.size());
        int progress = 0;
        for(String fullFilename : matchingFiles)
            {
            String filename = FileUtils.relativeFilename(fullFilename);
            listener.reportProgress(filename);
            listener.reportProgress(progress++);
            try
                {
                Map<String,Object> allConfig = DomainWrapper.defaultForTesting(fullFilename).domConfig();
                // Author, categories, instructions and summary fields come from the "detail"
                // section. Flags and keys such as parameters are looked up across the whole config
                // through JSONUtilities.
                Map<String,Object> config = (Map<String, Object>) allConfig.get("detail");
                File file = FileUtils.fixFileName(filename);
                Date fileDate = new Date(file.lastModified());

                // The cutoff is now minus RECENT_PERIOD*24 = 168 hours. A file modified 3 days ago
                // is listed under RECENT; one modified 8 days ago is not.
                Date currentDate = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentDate);
                cal.add(Calendar.HOUR, -24*RECENT_PERIOD);
                Date alertDate = cal.getTime();

                if(alertDate.before(fileDate))
                    categories.computeIfAbsent(RECENT,f->new ArrayList<>()).add(filename);

                boolean excluded = false;
                // The loop does not stop at the first match, so one file can land in several
                // NON_INDEXED categories.
                for(String s : NON_INDEXED)
                    if( (JSONUtilities.findBoolean(allConfig, s,false)) ||
                        (new File(filename).getParent().toLowerCase().endsWith(s.toLowerCase())) )
                        {
                        categories.computeIfAbsent(s,f->new ArrayList<>()).add(filename);
                        excluded = true;
                        }
                if(!excluded)
                    {
                    //Deal first with author
                    String author = (String) config.get("author");
                    // Authors are comma-separated and trimmed, so "A, B" indexes the file under
                    // "A" and "B". An empty author string splits to one empty element and files it
                    // under NO_AUTHOR. A missing author key throws here and sends the file to
                    // BROKEN.
                    String [] auths = author.split(",");
                    for(String auth : auths)
                        {
                        if(!auth.isEmpty())
                            authors.computeIfAbsent(auth.trim(),f->new ArrayList<>()).add(filename);
                        else
                            categories.computeIfAbsent(NO_AUTHOR,f->new ArrayList<>()).add(filename);
                        }

                    //Now deal with various categories

                    //Categories
                    Map<String,Object> cat = (Map<String,Object>) config.get("categories");
                    // Only the values of the categories map are used. Each value is itself
                    // comma-separated, so "race, war" adds the file to both "race" and "war". A
                    // file with no categories map is filed under UNCATEGORISED.
                    if(cat!=null)
                        {
                        for(Map.Entry<String,Object> c : cat.entrySet())
                            {
                            String [] catNames = c.getValue().toString().split(",");
                            for(String catName : catNames)
                                categories.computeIfAbsent(catName.trim(), f -> new ArrayList<>()).add(filename);
                            }
                        }
                    else
                        categories.computeIfAbsent(UNCATEGORISED, f->new ArrayList<>()).add(filename);

                    //parameters
                    if(JSONUtilities.containsKey(allConfig, "parameters"))
                        categories.computeIfAbsent("parameters",f->new ArrayList<>()).add(filename);

                    //heuristics
                    if(JSONUtilities.containsKey(allConfig, "heuristics"))
                        categories.computeIfAbsent("heuristics",f->new ArrayList<>()).add(filename);

                    //external
                    if(JSONUtilities.containsKey(allConfig, "external"))
                        categories.computeIfAbsent("external",f->new ArrayList<>()).add(filename);

                    //lorderix
                    if(JSONUtilities.containsKey(allConfig, "lorderix"))
                        categories.computeIfAbsent("lorderix",f->new ArrayList<>()).add(filename);

                    //bad hashing
                    if(!JSONUtilities.findBoolean(allConfig, "useGuctHashing", true))
                        categories.computeIfAbsent(BAD_HASHES,f->new ArrayList<>()).add(filename);

                    //board topology
                    String boardType = (String) JSONUtilities.objectFromPath(allConfig, "world.board.topology.class");
                    // Only the last dotted segment of the topology class names the category; for
                    // example "x.y.HexTopology" gives "HexTopology".
                    if(boardType!=null && !boardType.isEmpty())
                        {
                        String [] bt = boardType.split("\\.");
                        categories.computeIfAbsent(bt[bt.length-1],f->new ArrayList<>()).add(filename);
                        }

                    //search
                    String name = new File(filename).getName().toLowerCase();

                    // Every indexed file can be searched by its lower-cased file name, extension
                    // included; for example "Chess.mgl" is keyed as "chess.mgl".
                    search.computeIfAbsent(name,f->new ArrayList<>()).add(filename);
                    for(String s : SEARCH_LIST)
                        {
                        // The "" default means an absent field adds no search keys.
                        String val = JSONUtilities.findString(allConfig,s,"");
                        if(!val.isEmpty())
                            {
                            String [] keys = val.split(",");
                            for(String k : keys)
                                if(!k.isEmpty())
                                    {
                                    // Accents are stripped and case folded so searches match plain
                                    // spellings; surrounding spaces are trimmed.
                                    k = removeDiacriticalMarks(k).toLowerCase().trim();
                                    // The exclusion test runs after normalising, so "Board" and "
                                    // board" are both dropped.
                                    if(!SEARCH_EXCLUDED.contains(k))
                                        search.computeIfAbsent(k,f->new ArrayList<>()).add(filename);
                                    }
                            }
                        }
                    }

                //Instructions
                String instructions = (String) config.get("instructions");
                // This check and the summary below run for every file whose config loaded,
                // including files flagged by NON_INDEXED.
                if(instructions==null || instructions.isEmpty())
                    categories.computeIfAbsent(NO_INSTRUCTIONS,f->new ArrayList<>()).add(filename);
                //Summaries
                {
                String name = JSONUtilities.findString(config, "name", "");
                String bgg_url = JSONUtilities.findString(config, "bgg_url", "");
                String description = JSONUtilities.findString(config, "description", "");
                // Each file adds one summary: its name, bgg_url and description joined by
                // newlines, with blanks where a field is missing. Summaries form a plain list and
                // are not keyed by filename.
                summaries.add(name+"\n"+bgg_url+"\n"+description);
                }
                }
            catch(Throwable e)
                {
                // The filename is printed first so the stack trace that follows can be matched to
                // its file.
                System.err.println(filename);
                e.printStackTrace();
                categories.computeIfAbsent(BROKEN,f->new ArrayList<>()).add(filename);
                }
            }
        listener.endWork("Search complete");
        //Having indexed these, we now write them out
        //We want the lists written to a known location
        String baseFolder = FileUtils.getAppLocation();
        File base = new File(baseFolder);
        File folder = new File(base, "configuration/indexes");
        // mkdirs creates any missing parent folders. Files.write then overwrites any existing
        // index files.
        if(!folder.exists())
            folder.mkdirs();
        File authorIndex = new File(folder, "authors.mgi");
        File categoryIndex = new File(folder, "categories.mgi");
        File searchIndex = new File(folder, "search.mgi");
        File summaryIndex = new File(folder, "summaries.mgi");
        // getBytes encodes with the platform default charset.
        Files.write(authorIndex.toPath(), JSONUtilities.objectToString("\t", authors).getBytes());
        Files.write(categoryIndex.toPath(), JSONUtilities.objectToString("\t",categories).getBytes());
        Files.write(searchIndex.toPath(), JSONUtilities.objectToString("\t",search).getBytes());
        Files.write(summaryIndex.toPath(), JSONUtilities.objectToString("\t",summaries).getBytes());
        return "Lists complete - see file system for details";
        }

    /**
     * NFD splits an accented letter into a base letter plus combining marks, and the regex deletes
     * the marks, so "é" becomes "e".
     */
    private static String removeDiacriticalMarks(String string)
        {
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        }

    }
