/*
 * Gathers facts about a game that follow directly from its domain and configuration, and renders
 * them as two HTML report sections. doCalculations fills the inherited config map with derived
 * flags (hash safety, random setup, heuristic, node selection). It also copies description entries
 * from the domain configuration and renders an image of a replayed game into the report folder.
 * paragraph and htmlTableOfContents then read only that map, and the anchor ids each writes must
 * stay equal. No summary columns are contributed, since results and headers are both empty.
 */
package aiai.analysis.statistics.report;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.logging.Fields;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.WorkerListener;

/**
 * Questions which can be trivially answered through the metadata or
 * our implemented sub-methods.
 * 
 * Also includes a starting position image, taken from the representative game.
 * 
 */
public final class InferredInfo extends BaseGameStat
{    
	// Entries from the game description which we inherit into our table.
	private static final String[] FROM_MGL = new String[]
			{
				"play", "family", 
				"mechanism", "implementation", 
				"components", "skillLevel",
				"description", "instructions", 
				"implementationDetails", "controls"
			};
	
	/**
	 * Config keys for the derived flags. paragraph reads them back with defaults true, false,
	 * false and true, so when every key is absent only the threat remark appears.
	 */
	private static final String KEY_HASHSAFE = "hashSafe";
	private static final String KEY_RANDOM_SETUP = "random";
	private static final String KEY_HEURISTIC = "heuristic";
	private static final String KEY_UCB = "UCB";
	
	/**
	 * Config key for the image path relative to the report; it is only set when rendering the
	 * image succeeds.
	 */
	private static final String START = "startPosition"; 
	//-------------------------------------------------------------------------
	
	/**
	 * Construct the object 
	 * @throws JSONParserException 
	 * @throws IOException 
	 */
	public InferredInfo(final DomainWrapper dw, final GameReport parent) 
			throws IOException, JSONParserException
	{		
		super(dw, parent);
	}
	
	//-------------------------------------------------------------------------	
	// Reporting member functions.
	
	@Override
	public void paragraph(final StringBuilder report)
	{
		report.append("<div class=\"section\">\n");
		// The id is the simple class name plus "_rules", for example "InferredInfo_rules", and the
		// link written in htmlTableOfContents must use the same text.
		report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_rules").append("\">").append("Rules").append("</h2>\n");
		
		final String rules = JSONUtilities.findString(config, "instructions", "");
		final String notes = JSONUtilities.findString(config, "implementationDetails", "");
		final String controls = JSONUtilities.findString(config, "controls", "");
		
		report.append("<p><img src=\"").append(config.get(START)).append("\"/></p>\n");
		report.append("<p class=\"footnote\">Representative game (in the sense of being of mean length).  Wherever you see the 'representative game' referred to in later sections, this is it!</p>\n");
		
		// The isEmpty guard also keeps charAt(0) in range. Text starting with '<' is taken as
		// markup and appended bare; otherwise it is wrapped, so "Move one stone" becomes "<p>Move
		// one stone</p>" plus a newline.
		if (!rules.isEmpty())
			report.append(rules.charAt(0) == '<' ? "" : "<p>").append(rules).append(rules.charAt(0) == '<' ? "" : "</p>\n");
		if (!controls.isEmpty())
			report.append(controls.charAt(0) == '<' ? "" : "<p>").append(controls).append(controls.charAt(0) == '<' ? "" : "</p>\n");
		// Notes always go into a footnote paragraph, whatever character they start with.
		if (!notes.isEmpty())
			report.append("<p class=\"footnote\">").append(notes).append("</p>\n");
		
		report.append("</div>\n\n");
		
		//-------------------------------------------------------------
		
		report.append("<div class=\"section\">\n");
		report.append("<h2 id=\"").append(getClass().getSimpleName()).append("_misc").append("\">").append("Miscellaneous").append("</h2>\n");
		
		report.append("<p>").append("General comments:").append("</p>\n");
		report.append("<ul>\n");
		
		// Defaults to true, so a report whose config lacks the key shows no hashing warning.
		final boolean hashSafe = JSONUtilities.findBoolean(config, KEY_HASHSAFE, true);
		if (!hashSafe)
			report.append("<li>Does not support Zobrist hashing.</li>\n");
		final boolean random = JSONUtilities.findBoolean(config, KEY_RANDOM_SETUP, false);
		if(random)
			report.append("<li>Has random setup.</li>\n");
		
		final boolean heuristic = JSONUtilities.findBoolean(config, KEY_HEURISTIC, false);
		if (heuristic)
			report.append("<li>Requires αβ search to play well.</li>\n");
		
		// Defaults to true, so when the key is absent the threat remark is still printed.
		final boolean UCB = JSONUtilities.findBoolean(config, KEY_UCB, true);
		if (UCB)
			report.append("<li>Requires accurate responses to threats.</li>\n");
		
		report.append("</ul>\n");
		
		// doCalculations stored "" for any entry missing from the domain configuration, so an
		// empty value simply hides its line.
		final String play = JSONUtilities.findString(config, "play", "");
		final String family = JSONUtilities.findString(config, "family", "");
		final String mechanism = JSONUtilities.findString(config, "mechanism", "");
		final String implementation = JSONUtilities.findString(config, "implementation", "");
		final String components = JSONUtilities.findString(config, "components", "");
		final String level = JSONUtilities.findString(config, "skillLevel", "");
		
		if (!play.isEmpty())
			report.append("<p>").append("Play: ").append(play).append("</p>\n");
		if (!family.isEmpty())
			report.append("<p>").append("Family: ").append(family).append("</p>\n");
		if (!mechanism.isEmpty())
			report.append("<p>").append("Mechanism(s): ").append(mechanism).append("</p>\n");
		if (!implementation.isEmpty())
			report.append("<p>").append("Implementation: ").append(implementation).append("</p>\n");
		if (!components.isEmpty())
			report.append("<p>").append("Components: ").append(components).append("</p>\n");
		if (!level.isEmpty())
			report.append("<p>").append("Level: ").append(level).append("</p>\n");
				
		report.append("</div>\n\n");
	}
	
	@Override
	public void htmlTableOfContents(StringBuilder sb) 
	{
		// These link targets must stay equal to the ids written by paragraph for the two sections.
		sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_rules").append("\">").append("Rules").append("</a></li>\n");
		sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("_misc").append("\">").append("Miscellaneous").append("</a></li>\n");
	}
	
	@Override
	public boolean isGameConsumer()
	{
		return true;
	}
	
	//-------------------------------------------------------------------------

	@Override
	protected List<String> results() 
	{
		// Returns no values; headers is empty too, so the two lists stay the same length.
		final List<String> results = new ArrayList<>();
		
		return results;
	}

	@Override
	protected List<String> headers() 
	{
		final List<String> headers = new ArrayList<>();
		
		return headers;
	}

	@Override
	protected void doCalculations(final WorkerListener listener) 
	{		
		final Map<String,Object> domConfig = dw.domConfig();
		listener.startWork(1);
		
		// The hash check runs on a deep copy, not on the wrapper's own initial state.
		config.put(KEY_HASHSAFE, DomainUtils.isHashSafe(dw.initialState().deepCopy()));
		config.put(KEY_RANDOM_SETUP, DomainUtils.mayHaveRandomSetup(dw));
		config.put(KEY_HEURISTIC, dw.domain().isHeuristic());
		
		// True only when nodeSelectionMethod is exactly "UCB"; an absent key gives "" and so
		// false.
		config.put(KEY_UCB, "UCB".equals(JSONUtilities.findString(domConfig, "nodeSelectionMethod", "")));
		
		// Every listed key is written, with "" when absent, so the isEmpty checks in paragraph
		// decide which lines appear.
		for (final String key : FROM_MGL)
			config.put(key, JSONUtilities.findString(domConfig, key, ""));
		
		try
		{
			final int[] history;
			final Domain dom;
			// Without an explicit history, the parent's representative game supplies both the move
			// array and the seed used to build a fresh domain instance.
			if (optionalHistory == null)
			{
				final Map<Fields,Object> gameInfo = parent.getRepresentativeGame();
				history = (int[])gameInfo.get(Fields.Moves);
				dom = dw.newInstance(((Number)gameInfo.get(Fields.Seed)).longValue());								
			}
			else
			{
				history = optionalHistory;
				dom = dw.newInstance(optionalSeed);
			}
			
			final File folder = reportFile.getParentFile();
			// createTempFile adds a unique part to the sanitised domain name, so repeated runs
			// create new image files in the report's folder rather than overwrite one.
			final File imgFile = File.createTempFile(FileUtils.sanitiseFileName(dw.domain().name()), ".png", folder);
			
			DomainUtils.animateMoves(imgFile, dom, history, 0, parent.imageWidth, parent.imageHeight);
			// The path is stored relative so that the img src written by paragraph resolves from
			// the report file.
			config.put(START, relativeFilename(imgFile.toString()));
		}
		catch (final IOException e)
		{
			// On failure the trace is printed and START stays unset; the flags already stored are
			// kept.
			e.printStackTrace();
		}
		
		listener.endWork("inferred info complete.");
	}

	@Override
	protected boolean updateRequired() 
	{
		// Always true, so this information is recomputed on every run.
		return true;
	}

	@Override
	public Map<String, Object> params() 
	{
		return new HashMap<>();
	}

	@Override
	public void setParams(final Map<String, Object> params) 
	{
		// Nothing, yet.
	}
}
