/*
 * Builds an HTML report that replays the current game from its initial state and, at each
 * position, runs a GUCT search (and, for heuristic domains, an AlphaBeta search) to compare the
 * move actually played with the move the search prefers. analyseInWorkerThread gathers search
 * parameters through dialogs and estimates the run time from a pre-scan of the move history. It
 * then hands one shared domain copy and both searches to a background worker that calls doTheWork.
 * doTheWork writes PNG images and the HTML page into a fresh folder from getLogFile, then opens
 * the page in the desktop browser.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.analysis.treeview.TreeViews;
import aiai.analysis.utility.Trajectory;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.FileUtils;
import aiai.core.utility.LongDurationWarning;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.node.DisplayNode;

/**
 * Evaluate the game at each move to mark mistakes.
 */
public class GameAnalysisReport extends CommonOptionProvider
{
	
	public GameAnalysisReport()
	{
	}
	
	@Override
	public String displayName()
	{
		return "Game Analysis Report...";
	}
	
	@Override
	public char mnemonic()
	{
		return 0;
	}
	
	@Override
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.GAME_DEV;
	}
	
	@Override
	public ActionListener toListener()
	{
		// The domain wrapper is looked up when the menu item fires, so the report covers whatever
		// game is current at that moment.
		return e -> analyseInWorkerThread(Context.getDomainWrapper());
	}
		
	public static void analyseInWorkerThread(DomainWrapper dw)
	{
		// Analysis works on a deep copy of the initial state, so replaying moves never touches the
		// wrapper's own state; this same copy is later advanced move by move inside doTheWork.
		Domain dom = dw.initialState().deepCopy();
		
		Search uct = new GUCT();
		Map<String,Object> uctParams = uct.defaults();
		// These defaults are overridden before the dialog opens, and init later receives the map
		// as it stands once the dialog closes.
		uctParams.put("shortcutMode", Boolean.FALSE);
		uctParams.put("nodeSelectionMethod", GUCT.NodeSelectionMethod.UCB.toString());
		GenericMglEditorDialog uctSettingDlg = new GenericMglEditorDialog("GUCT Search Parameters", uctParams);
		uctSettingDlg.setVisible(true);
		
		// Cancelling the first dialog aborts the whole report before either search is initialised.
		if (uctSettingDlg.isCancelled)
			return;
		
		uct.init(uctParams);
		Search ab = new AlphaBeta();
		
		Map<String,Object> abParams = ab.defaults();
		abParams.put("shortcutMode", Boolean.FALSE);
				
		// The AlphaBeta dialog and init are reached only for heuristic domains; for other domains
		// every AB step in doTheWork is skipped by the same isHeuristic test.
		if (dom.isHeuristic())
		{
			GenericMglEditorDialog abSettingDlg = new GenericMglEditorDialog("AB Search Parameters", abParams);
			abSettingDlg.setVisible(true);
			
			if (abSettingDlg.isCancelled)
				return;
			
			ab.init(abParams);
		}
		
		// Do a pre-scan to estimate the number of evaluations that we're likely to get through
		// Then we can warn the user if it's likely to take a long time
		int [] history = dw.actionHistory();
		
		// testCount starts at one root search per played position and then adds one per legal
		// action at each position, matching the child searches doTheWork runs. For example, 10
		// moves with 5 legal actions each give 10 + 50 = 60.
		int testCount = history.length;		// one search per position
		{
			Domain temp = dom.deepCopy();
			
			for (int mv : history)
			{
				try
				{
					// numActions is read before applyNthAction so it counts the options at the
					// position where the move was chosen. An exception is printed and the scan
					// carries on, so the estimate can come out low while the report still runs.
					testCount += temp.numActions();
					temp.applyNthAction(mv);	
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Warn the user if we expect this to take a long time
		double multiplier = JSONUtilities.findDouble(uctParams, "maxSearchSecs", 1.0);
		
		if (dom.isHeuristic())
			multiplier += JSONUtilities.findDouble(abParams, "maxSearchSecs", 1.0);
		
		double duration = multiplier * testCount;
		// A null message means the estimate is short enough that no warning is shown; the int cast
		// drops fractional seconds.
		String durationMessage = LongDurationWarning.longOperationMessage((int)duration);
		
		if(null != durationMessage) 
			JOptionPane.showMessageDialog((Frame)Context.get("mainWindow"),durationMessage);
		
		// Copied into a final local so the anonymous background action can capture it.
		final int workScope = testCount;
		
		final Workers.BackgroundWorker worker = Workers.getWorker("AI Sanity Check");
		worker.setBackgroundAction(new Workers.BackgroundAction()
		{
			@Override
			public String doAction(PropertyChangeListener listener)
			{
				try
				{
					// The progress scope is doubled for heuristic domains because each UCT search
					// is matched by an AB search on the same position.
					doTheWork(dom, uct, ab, history, new SwingWorkerListener(worker), dom.isHeuristic() ? workScope*2 : workScope);
				}
				catch (Throwable t)
				{
					// Any failure in the background is only printed, and the worker still returns
					// an empty result.
					t.printStackTrace();
				}
					
				return "";
			}
		});
		worker.execute();
	}
	
	/**
	 * For each position in history, renders the board and runs UCT from it, recording the ratings
	 * of the played and preferred moves. It draws the tree, then searches every non-terminal child
	 * to fill a per-move table, and repeats all of this with AB for heuristic domains. Finally it
	 * plays the recorded move on dom to reach the next position, so dom ends at the final
	 * position. The page lists the blow-by-blow table first, then the trajectory histograms.
	 */
	static void doTheWork
	(
			Domain		dom, 
			Search		uct,
			Search		ab,
			int [] 		history,
			SwingWorkerListener	swl,
			int			testCount
	)
	throws IOException, Exception
	{
		// getLogFile makes a new folder for each run, so image names only need to be unique within
		// this run.
		File f = getLogFile(dom);					// parent folder is created if needed
		
		File folder = f.getParentFile();			// folder to hold content
		Drawer drawer = dom.getDrawer(600, 400, DisplayFlag.uncluttered());
		
		List<String> reportLines = new ArrayList<String>();
		List<String> detailLines = new ArrayList<String>();
		
		reportLines.add("<html>");
		reportLines.add("<head></head>");
		reportLines.add("<body>");
		reportLines.add("<h1>"+dom.name() + " play analysis</h1>");
		
		// These arrays are indexed by move number, filled in the main loop and passed to
		// addHistogram; the AB arrays keep their default values for non-heuristic domains.
		int[]    movers = new int   [history.length];
		String[] moveLabels = new String[history.length];
		
		String[] abMvSummary = new String[history.length];
		String[] uctMvSummary = new String[history.length];
		
		String[] abBestSummary = new String [history.length];
		String[] uctBestSummary = new String [history.length];
				
		double[] mvScoresAB = new double[history.length];
		double[] bestScoresAB = new double[history.length];
		String []bestMovesAB = new String [history.length];

		double[] mvScoresUCT = new double[history.length];
		double[] bestScoresUCT = new double[history.length];
		String []bestMovesUCT = new String[history.length];
		
		swl.startWork(testCount);
		int workCount = 0;
		// imageCount is shared by board, UCT, AB and histogram images so every file name in the
		// folder differs, e.g. dom0, uct1, ab2, dom3.
		int imageCount = 0;
		
		detailLines.add("<h1>Blow by Blow</h1>");
		detailLines.add("<table rules=\"all\">");
		detailLines.add("<tr><th>Current position</th><th>Search tree (UCT)</th><th>Move evaluation (UCT)<br>(Selected move in bold)</th><th>Search tree (AB)</th><th>Move evaluation (AB)</th></tr>");
		
		for (int midx = 0; midx < history.length; ++midx)
		{
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("<tr>");
			
			// Render domain
			BufferedImage domImg = new BufferedImage(640, 400, BufferedImage.TYPE_INT_ARGB);
			// The board is rendered before the move is applied, so each row shows the position
			// from which the played move was chosen.
			drawer.render(domImg.createGraphics(), dom, DisplayFlag.uncluttered(), false);
			File domImgFile = new File(folder, "dom" + (imageCount++) + ".png");
			ImageIO.write(domImg, "png", domImgFile);
			sb.append("<td><img src=\"" + domImgFile.getName() + "\"><br>" + dom.stateDescription() + "</td>");
			
			// Move actually played in the game
			int mv = history[midx];
			
			// Record data
			movers[midx] =  dom.getOwner();
			moveLabels[midx] = dom.actionDescription(mv);
			
			// Search tree (UCT) and move evaluation (UCT)
			bestMovesUCT[midx] = uct.search(null, dom, null);
			swl.reportProgress(workCount++);
			
			// uct.rootNode() must be read here, before the child searches below replace it, so
			// these scores describe the search from the current position.
			mvScoresUCT[midx] = getNodeScore(uct.rootNode(), mv);
			uctMvSummary[midx] = getSummary(uct.rootNode(), mv);			
			
			// The preferred move comes back as a string; actionIndex turns it into a child index
			// so its score can be read from the same root.
			int uctMv = DomainUtils.actionIndex(dom, bestMovesUCT[midx]);
			bestScoresUCT[midx] = getNodeScore(uct.rootNode(), uctMv);
			uctBestSummary[midx] = getSummary(uct.rootNode(), uctMv);

			// The tree is drawn before the child loop for the same reason: later searches
			// overwrite the UCT root.
			BufferedImage uctTree = TreeViews.draw(uct, dom, 400, 400, null, (Map<String, Object>) Context.get("searchVisualiserSettings"));
			File uctFile = new File(folder, "uct" + (imageCount++) + ".png");
			ImageIO.write(uctTree, "png", uctFile);
			
			sb.append("<td><img src=\"" + uctFile.getName() + "\"></td>");
			
			StringBuilder moveTable = new StringBuilder();
			moveTable.append("<table>");
			moveTable.append("<tr><th>Move</th><th>Value (as " + dom.getPlayerName(1) + ")</th></tr>");
			
			// child nodes
			for (int child = 0; child < dom.numActions(); ++child)
			{
				// Each child is evaluated on its own copy so dom stays at the current position;
				// terminal children are not searched and show their state description instead of a
				// value.
				Domain chDom = dom.deepCopy();
				chDom.applyNthAction(child);
				if (chDom.isTerminal())
				{
					moveTable.append ("<tr><td>" + dom.actionDescription(child) + "</td><td>" + chDom.stateDescription() + "</td></tr>");
				}
				else
				{
					String best = uct.search(null, chDom, null);
					swl.reportProgress(workCount++);
					
					int bestId = DomainUtils.actionIndex(chDom, best);
					// After searching chDom, rootNode belongs to that child search, so bestNode is
					// the reply preferred from the child position; its description as player 1
					// fills the value column.
					DisplayNode bestNode = uct.rootNode().nthChild(bestId);
					
					moveTable.append("<tr><td>");
					// The played move is set in bold in both the move and value cells.
					if (mv == child)
						moveTable.append("<strong>");
					
					moveTable.append(dom.actionDescription(child));
					
					if (mv == child)
						moveTable.append("</strong>");
					
					moveTable.append("</td><td>");
					
					if (mv == child)
						moveTable.append("<strong>");
					
					moveTable.append(bestNode.conciseDescription(1));
					
					if (mv == child)
						moveTable.append("</strong>");
					
					moveTable.append("</td></tr>");
				}
			}
			moveTable.append("</table>");
			sb.append("<td>" + moveTable + "</td>");
			
			// The AB block mirrors the UCT one using ab's root, so its scores and tree must also
			// be taken before its own child searches; rows for non-heuristic domains get only
			// three cells.
			if (dom.isHeuristic())
			{
				// Search tree (AB) and move evaluation (AB)
				bestMovesAB[midx] = ab.search(null, dom, null);
				
				swl.reportProgress(workCount++);			
				
				mvScoresAB[midx] = getNodeScore(ab.rootNode(), mv);
				abMvSummary[midx] = getSummary(ab.rootNode(), mv);
				
				int abMv = DomainUtils.actionIndex(dom, bestMovesAB[midx]);
				bestScoresAB[midx] = getNodeScore(ab.rootNode(), abMv);
				abBestSummary[midx] = getSummary(ab.rootNode(), abMv);

				BufferedImage abTree = TreeViews.draw(ab, dom, 400, 400, null, (Map<String, Object>) Context.get("searchVisualiserSettings"));
				File abFile = new File(folder, "ab" + (imageCount++) + ".png");
				ImageIO.write(abTree, "png", abFile);
				sb.append("<td><img src=\"" + abFile.getName() + "\"></td>");

				StringBuilder moveTable1 = new StringBuilder();
				moveTable1.append("<table>");
				moveTable1.append("<tr><th>Move</th><th>Value (as " + dom.getPlayerName(1) + ")</th></tr>");
				
				// child nodes
				for (int child = 0; child < dom.numActions(); ++child)
				{
					Domain chDom = dom.deepCopy();
					chDom.applyNthAction(child);
					
					if (chDom.isTerminal())
					{
						moveTable1.append ("<tr><td>" + dom.actionDescription(child) + "</td><td>" + chDom.stateDescription() + "</td></tr>");
					}
					else
					{
						String best = ab.search(null, chDom, null);
						swl.reportProgress(workCount++);
						
						int bestId = DomainUtils.actionIndex(chDom, best);
						DisplayNode bestNode = ab.rootNode().nthChild(bestId);

						moveTable1.append("<tr><td>");
						if (mv == child)
							moveTable1.append("<strong>");
						
						moveTable1.append(dom.actionDescription(child));
						
						if (mv == child)
							moveTable1.append("</strong>");
						
						moveTable1.append("</td><td>");
						
						if (mv == child)
							moveTable1.append("<strong>");
						
						moveTable1.append(bestNode.conciseDescription(1));
						
						if (mv == child)
							moveTable1.append("</strong>");
						
						moveTable1.append("</td></tr>");
					}
				}
				moveTable1.append("</table>");
				sb.append("<td>" + moveTable1 + "</td>");
			}
			
			sb.append("</tr>");
			detailLines.add(sb.toString());
			
			// Advancing dom here, after every search for this row, is what moves the loop to the
			// next position.
			dom.applyNthAction(mv);
		}
		
		
		detailLines.add("</table>");
		// The detail table is placed ahead of the histograms in the page.
		reportLines.addAll(detailLines);
		
		addHistogram(reportLines, folder, imageCount++, "UCT rating (played move)", dom, movers, moveLabels, mvScoresUCT, uctMvSummary);
		// For the best-move histograms the preferred-move strings serve as bar labels in place of
		// the played-move labels.
		addHistogram(reportLines, folder, imageCount++, "UCT rating (best move according to UCT)", dom, movers, bestMovesUCT, bestScoresUCT, uctBestSummary);
		if (dom.isHeuristic())
		{
			addHistogram(reportLines, folder, imageCount++, "AB rating (move played)", dom, movers, moveLabels, mvScoresAB, abMvSummary);
			addHistogram(reportLines, folder, imageCount++, "AB rating (best move according to AB)", dom, movers, bestMovesAB, bestScoresAB, abBestSummary);
		}
				
		reportLines.add("</body>\n");
		reportLines.add("</html>\n");
		
		// Files.write writes each list entry as one line; the browser is opened only after the
		// file is written and progress is closed.
		Files.write(f.toPath(), reportLines);		
		swl.endWork("");
		Desktop.getDesktop().browse(new File(f.toString()).toURI());		
	}
	
    /**
     * Return location to which log file is written
     * @return the report file inside a new timestamped folder
     */
    static File getLogFile(Domain dom)
    {
		String baseFolder = FileUtils.getAppLocation();
		File base = new File(baseFolder);
		// The millisecond timestamp gives each run its own folder, so an earlier report is not
		// overwritten.
		File folder = new File(base, "analysis/diff/"+ System.currentTimeMillis());
		
		if (!folder.exists())
			folder.mkdirs();
		
		StringBuilder name = new StringBuilder();
		// The name is the domain's simple class name, an underscore and its initial state
		// description, sanitised afterwards so it is usable as a file name.
		name.append(dom.getClass().getSimpleName()).append("_").append(dom.getInitialStateDescription()).append(".html");

		return new File(folder, FileUtils.sanitiseFileName(name.toString()));
    }
    
    /**
     * Returns the idx-th child's mean value as seen by player 1: when the child's score owner is
     * any other player the mean is negated, so a child owned by player 2 with mean 0.4 scores
     * -0.4.
     */
    static double getNodeScore(DisplayNode parent, int idx)
    {
    	DisplayNode child = parent.nthChild(idx);
    	
    	return child.scoreOwner() == 1 ? child.meanValue() : - child.meanValue();
    }
    
    /**
     * Returns the idx-th child's concise description from player 1's side, the text passed
     * alongside each score to the trajectory histogram.
     */
    static String getSummary(DisplayNode parent, int idx)
    {
    	DisplayNode child = parent.nthChild(idx);
    	return child.conciseDescription(1);
    }
    
    /**
     * Appends a heading and one trajectory image per call; imgCount keeps each pos_N file
     * distinct, and the score array may hold UCT or AB values despite its parameter name.
     */
    static void addHistogram
    (
    		List<String> reportLines,
    		File folder,
    		int	imgCount,
    		String title, 
    		Domain	domain, 
    		int[] movers, 
    		String[] moveLabels,
    		double[] mvScoresUCT,
    		String[] summary
    )
    throws IOException
    {
      	reportLines.add("<h2>Game Trajectory - " + title + "</h2>");

		BufferedImage bi = Trajectory.trajectoryHistogram(1200, 300, domain, movers, moveLabels, mvScoresUCT, summary);
		File imgFile = new File(folder, "pos_" + imgCount + ".png");
		ImageIO.write(bi, "png", imgFile);
		reportLines.add("<p><img src=\"" + imgFile.getName() + "\"></p>");
		
    }

}
