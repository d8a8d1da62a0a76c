/*
 * Estimates a game's complexity by comparing the size ReflectionHelper.getFullSize reports for the
 * domain's class with the size of the FillTheBoard reference game. doCalculations stores both
 * sizes and their ratio as strings in the inherited config. paragraph renders all three in a
 * table, and results exposes the size and ratio in the order headers gives. results needs
 * doCalculations to have run first, because it calls toString on the stored values.
 */
package aiai.analysis.statistics.report;

import aiai.core.Definitions;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.ReflectionHelper;
import aiai.core.utility.json.JSONParserException;

import game.misc.FillTheBoard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.WorkerListener;

/**
 * Estimate the Kolmogorov Complexity of the game
 * 
 */
public final class KolmogorovComplexityInfo extends BaseGameStat 
{  
	/**
	 * Config keys; every value under them is stored as an already formatted string.
	 */
	private static final String KEY_OUR_BYTES = "ourComplexity";
	private static final String KEY_REF_BYTES = "referenceComplexity";
	private static final String KEY_RATIO = "ratio";
		
	//-------------------------------------------------------------------------
	
	/**
	 * Construct the object
	 * @throws JSONParserException 
	 * @throws IOException 
	 */
	public KolmogorovComplexityInfo(final DomainWrapper dw, final GameReport parent) throws IOException, JSONParserException
	{		
		super(dw, parent);		
	}
		
	//-------------------------------------------------------------------------
	// Reporting member functions.
	
	@Override
	public void paragraph(StringBuilder report) 
	{
		report.append("<div class=\"section\">");
		// The id is the bare simple class name, which the link in htmlTableOfContents must match.
		report.append("<h2 id=\"").append(getClass().getSimpleName()).append("\">").append("Kolomogorov Complexity Analysis").append("</h2>\n");
		
		Object ourBytes = config.get(KEY_OUR_BYTES);
		Object referenceBytes = config.get(KEY_REF_BYTES);
		Object ratio = config.get(KEY_RATIO);
		
		report.append("<table class = \"compact_report\">\n");
			report.append("<tr>");
				report.append("<th>").append("Size (bytes)").append("</th>");
				report.append("<td>").append(ourBytes).append("</td>");
			report.append("</tr>\n");
			
			report.append("<tr>");
				report.append("<th>").append("Reference Size").append("</th>");
				report.append("<td>").append(referenceBytes).append("</td>");
			report.append("</tr>\n");
			
			report.append("<tr>");
				report.append("<th>").append("Ratio").append("</th>");
				report.append("<td>").append(ratio).append("</td>");
			report.append("</tr>\n");
		report.append("</table>\n");
		
		report.append("<p class=\"footnote\">");
		report.append("Ai Ai calculates the size of the implementation, and compares it to the Ai Ai implementation of the simplest possible game (which just fills the board). ");
		report.append("Note that this estimate may include some graphics and heuristics code as well as the game logic. ");
		report.append("See ");
		report.append("<a href=\"https://en.wikipedia.org/wiki/Kolmogorov_complexity\">");
		report.append("the wikipedia entry");
		report.append("</a>");
		report.append(" for more details. ");
		report.append("</p>\n");
		
		report.append("</div>\n\n");
	}
	
	@Override
	public void htmlTableOfContents(StringBuilder sb)
	{
		sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("\">").append("Kolomogorov Complexity Analysis").append("</a></li>\n");
	}
	
	@Override
	public boolean isGameConsumer()
	{
		return false;
	}
	
	//-------------------------------------------------------------------------

	@Override
	protected List<String> results() 
	{
		final List<String> results = new ArrayList<>();
		// Order must follow headers: the size first, then the ratio, which is labelled "Kolmogorov
		// Complexity".
		results.add(config.get(KEY_OUR_BYTES).toString());
		results.add(config.get(KEY_RATIO).toString());
		return results;
	}

	@Override
	protected List<String> headers() 
	{
		final List<String> headers = new ArrayList<>();
		headers.add("Implementation Size (bytes)");
		headers.add("Kolmogorov Complexity");		
		return headers;
	}

	@Override
	protected void doCalculations(final WorkerListener listener) 
	{		
		listener.startWork(1);
		
		// The reference game's size is the denominator of the ratio.
		final long ftbSize = ReflectionHelper.getFullSize(FillTheBoard.class);
		final long ourSize = ReflectionHelper.getFullSize(dw.domain().getClass());
		
		config.put(KEY_OUR_BYTES, Long.toString(ourSize));
		config.put(KEY_REF_BYTES, Long.toString(ftbSize));
		// Example: ourSize 24000 and ftbSize 8000 give 3.0 before formatting with
		// Definitions.twodp. Casting both to double avoids integer division; a zero reference size
		// would yield Infinity or NaN.
		config.put(KEY_RATIO, Definitions.twodp.format((double)ourSize/(double)ftbSize));

		listener.endWork("Complexity info complete.");
	}

	@Override
	protected boolean updateRequired() 
	{
		// Always true, so the sizes are measured again on every run.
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
