/*
 * Plays each strategy in MIRRORS against a standard search once from every seat, and records a
 * message whenever the mirror wins or draws. doCalculations stores the messages under WARNINGS in
 * the inherited config. paragraph prints every message, while results turns each mirror into "OK"
 * or "Warning" by looking for its success line. headers and results walk MIRRORS in the same order
 * so their columns line up. The reporting methods need WARNINGS to be set first.
 */
package aiai.analysis.statistics.report;

import aiai.core.domain.DomainWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.WorkerListener;
import search.test.Copy;
import search.test.Mirror;
import search.test.ReflectX;
import search.test.ReflectY;

/**
 * Plays mirroring strategies against a standard search, warning
 * whenever a mirroring strategy fails to lose.
 * 
 */
public class MirrorInfo extends BaseGameStat
{  
	/**
	 * Appended to the mirror's toString, this forms the exact string that results searches for, so
	 * the text must not differ between the two uses.
	 */
	private final static String SUCCESS_MESSAGE = " lost each game as expected.";
	private static final String WARNINGS = "WARNINGS";
	
	//-------------------------------------------------------------------------
	
	private final static Mirror[] MIRRORS = new Mirror[] 
				{
						new Mirror(), new ReflectX(), new ReflectY(), new Copy()
				};
	
	//-------------------------------------------------------------------------
	
	/**
	 * Construct the object
	 * @throws Exception 
	 */
	public MirrorInfo(final DomainWrapper dw, final GameReport parent) throws Exception
	{		
		super(dw, parent);
	}
	
	//-------------------------------------------------------------------------
	// Reporting member functions.
	
	@Override
	public void paragraph(final StringBuilder report)
	{
		report.append("<div class=\"section\">\n");
		report.append("<h2 id=\"").append(getClass().getSimpleName()).append("\">").append("Mirroring Strategies").append("</h2>\n");

		// Unchecked cast of the list stored by doCalculations; iterating fails if it has not run.
		final List<String> warnings = (List<String>)config.get(WARNINGS);
		report.append("<p>");
		for (final String s : warnings)
			report.append(s).append("<br/>\n");
		report.append("</p>\n");
		
		report.append("<p class=\"footnote\">").
			append(
					"Mirroring strategies attempt to copy the previous move.  "
						+ "On first move, they will attempt to play in the centre. "
						+ "If neither of these are possible, they will pick a random move. "
						+ "Each entry represents a different form of copying; direct copy, reflection in either the X or Y axis, half-turn rotation."
				  ).
			append("</p>\n");
		
		report.append("</div>\n\n");
	}
	
	@Override
	public void htmlTableOfContents(StringBuilder sb) 
	{
		sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("\">").append("Mirroring Strategies").append("</a></li>\n");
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
		
		final List<String> warnings = (List<String>)config.get(WARNINGS);
		for (final Mirror mirror : MIRRORS)
		{
			// "OK" only when the success line is present, which doCalculations adds only if the
			// mirror neither won nor drew in any seat.
			final String state = warnings.contains(mirror.toString() + SUCCESS_MESSAGE) ? "OK" : "Warning";
			results.add(state);
		}
		
		return results;
	}

	@Override
	protected List<String> headers() 
	{
		final List<String> headers = new ArrayList<>();
		for (final Mirror mirror : MIRRORS)
			headers.add(mirror.toString());
		return headers;
	}

	@Override
	protected void doCalculations(final WorkerListener listener) 
	{		
		// Heuristic games face AlphaBeta and others GUCT; quiet mode is set and each move is
		// limited to one second.
		final Search main = dw.domain().isHeuristic() ? new AlphaBeta() : new GUCT();
		
		final Map<String, Object> params = main.defaults();
		params.put("quietMode", Boolean.TRUE);
		params.put("maxSearchSecs", 1.0);
		main.init(params);
		
		final List<String> warnings = new ArrayList<String>();
		// One unit per game: four mirrors and two agents give eight, matching the single progress
		// step after each game.
		listener.startWork(MIRRORS.length * dw.domain().numAgents());
		int progress = 0;
		
		for (final Mirror mirror : MIRRORS)
		{
			listener.reportProgress(mirror.getClass().getSimpleName() + " vs " + main.getClass().getSimpleName());
			
			int wins=0, draws = 0;
			// who runs from 1 to the number of agents and is the seat the mirror plays.
			for (int who=1; who<=dw.initialState().numAgents(); ++who)
			{
				try
				{
					// Each game starts from a copy built with an empty move history, so games
					// share no moves.
					DomainWrapper dw1 = DomainWrapper.copyWithAltHistory(dw, new int[0]);
	
					while (!dw1.domain().isTerminal())
					{
						// The mirror moves when it owns the turn; otherwise the main search picks
						// the move.
						final String move = dw1.domain().getOwner() == who ? mirror.search(dw1) : main.search(null, dw1.domain(), null);
						dw1.applyAction(move);
					}
					
					// A score of 0 counts as a draw and 1 as a win for the mirror's seat; any
					// other score adds no message and no count.
					switch (dw1.domain().mcScore(who))
					{
						case 0:
							warnings.add(mirror.toString() + " drew against " + main.toString() + " playing " + position(who) + ", moves: " + Arrays.toString(dw1.movesSoFar()));
							++draws;
							break;
						case 1:
							warnings.add(mirror.toString() + " won against " + main.toString() + " playing " + position(who) + ", moves: " + Arrays.toString(dw1.movesSoFar()));
							++wins;
							break;
						default:
							break;
					}
				}
				catch (final Exception e)
				{
					// A game that throws is printed and counts as neither win nor draw; progress
					// still advances below.
					e.printStackTrace();
				}
				
				listener.reportProgress(progress++);
			}
			
			// The success line is added only when no seat produced a win or a draw.
			if (wins==0 && draws==0)
				warnings.add(mirror.toString() + SUCCESS_MESSAGE);
		}
	
		listener.endWork("mirror tests complete.");
		// Stored after all games, so updateRequired stays true until the whole run completes.
		config.put(WARNINGS, warnings);
	}
	
	/**
	 * @param who player number, starting at 1
	 * @return ordinal label for the player's position
	 */
	private static final String position(final int who)
	{
		// Remainders 1, 2 and 3 return fixed labels; any other gives the number plus "th", so 4
		// becomes "4th" and 12 becomes "12th".
		switch (who % 20)
		{
			case 1: 
				return "1st";
			case 2:
				return "2nd";
			case 3: 
				return "3rd";
			default:
				return who+"th";
		}
	}

	@Override
	protected boolean updateRequired() 
	{
		// True until doCalculations has stored WARNINGS; after that the games are not replayed.
		return !config.containsKey(WARNINGS);
	}

	@Override
	public Map<String, Object> params() 
	{
		return new HashMap<>();
	}

	@Override
	public void setParams(final Map<String, Object> params) 
	{
		// Do nothing.
	}
}
