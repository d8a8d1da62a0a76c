/*
 * Replays the current game's recorded moves from its initial state and rates each one with a GUCT
 * search and, for heuristic domains, an AlphaBeta search as well. analyseInWorkerThread first
 * gathers search settings through modal dialogs on the calling thread and warns if the estimated
 * run time is long. It then hands the replay loop to a background worker. For each step the worker
 * records the mover and scores both the move actually played and the move each search prefers,
 * then applies the played move to a shared domain copy. The collected arrays are drawn as stacked
 * trajectory histograms in a dialog.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.analysis.utility.Trajectory;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.LongDurationWarning;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.node.DisplayNode;

///////////////////////////////////////////////////////////////////////////////
//
// An Analysis panel which evaluates a game trajectory using a number of different algorithms.
//
///////////////////////////////////////////////////////////////////////////////
public class GameTrajectory extends CommonOptionProvider
{
  //-------------------------------------------------------------------------

  @Override
  public String displayName()
  {
    return "Game Trajectory...";
  }

  //-------------------------------------------------------------------------

  @Override
  public char mnemonic()
  {
    return 'J';
  }

  //-------------------------------------------------------------------------

  @Override
  public KeyStroke accelerator()
  {
    return osAcceleratorExtended(KeyEvent.VK_J);
  }

  //-------------------------------------------------------------------------

  @Override
  public OptionAccessType accessLevel()
  {
    return OptionAccessType.GAME_DEV;
  }
  
  //-------------------------------------------------------------------------

  @Override
  public ActionListener toListener()
  {
    return
        new ActionListener()
        {
          @Override
          public void actionPerformed(final ActionEvent e)
          {
            // The analysis works from the wrapper's initial state and action history, not from the
            // position currently on screen.
            analyseInWorkerThread(Context.getDomainWrapper());
          }
        };
  }
  
  //------------------------------------------------------------------------
  
  /**
   * Analyse the history of the game as it is currently.
   * @param dw
   */
  public static void analyseInWorkerThread(final DomainWrapper dw)
  {
    // A deep copy is used so that replaying the history in the worker advances this copy rather
    // than the wrapper's own initial state.
    final Domain dom = dw.initialState().deepCopy();
    
    final Search uct = new GUCT();
    // The GUCT defaults are set to shortcutMode off and UCB node selection before the map goes to
    // the editing dialog; init reads the map only after the dialog closes.
    final Map<String, Object> uctParams = uct.defaults();
    uctParams.put("shortcutMode", Boolean.FALSE);
    uctParams.put("nodeSelectionMethod", GUCT.NodeSelectionMethod.UCB.toString());
    final GenericMglEditorDialog uctSettingDlg = new GenericMglEditorDialog("GUCT Search Parameters", uctParams);
    uctSettingDlg.setVisible(true);
    // Cancelling either settings dialog abandons the analysis before any search or worker is
    // created.
    if (uctSettingDlg.isCancelled)
      return;
    uct.init(uctParams);

    final Search ab    = new AlphaBeta();
    final Map<String, Object> abParams  = ab.defaults();
    abParams.put("shortcutMode", Boolean.FALSE);
    // AlphaBeta is initialised only for heuristic domains; every later use of ab is guarded by the
    // same isHeuristic check, so an uninitialised ab is never searched.
    if (dom.isHeuristic())
    {
      final GenericMglEditorDialog abSettingDlg = new GenericMglEditorDialog("AB Search Parameters", abParams);
      abSettingDlg.setVisible(true);
      if (abSettingDlg.isCancelled)
        return;
      ab.init(abParams);
    }
    
    // actionHistory contains all moves in the trajectory which will be considered.
    final int[] history = dw.actionHistory();

    // Estimate the total search time, show a warning if it is long.

    double multiplier     = JSONUtilities.findDouble(uctParams, "maxSearchSecs", 1.0);
    if (dom.isHeuristic())
      multiplier += JSONUtilities.findDouble(abParams,  "maxSearchSecs", 1.0);
    // The estimate is the summed per-move search seconds times the number of moves, with 1.0 used
    // for a missing key; e.g. GUCT 2.0 plus AB 3.0 over 40 moves gives 5.0 * 40 = 200 seconds.
    final double duration = multiplier * history.length;
    // The cast drops fractional seconds, and a null message means no warning is shown.
    final String durationMessage = LongDurationWarning.longOperationMessage((int) duration);
    if (durationMessage != null)
      JOptionPane.showMessageDialog((Frame) Context.get("mainWindow"), durationMessage);
    
    final Workers.BackgroundWorker worker = Workers.getWorker("AI Sanity Check");
    worker.setBackgroundAction
    (
      new Workers.BackgroundAction()
      {
        @Override
        public String doAction(final PropertyChangeListener listener)
        {
          // The result stays empty; the output of this task is the dialog, not the returned
          // string.
          String result = "";
          try
          {
            // Setup the arrays that hold the data
            final int[] movers = new int[history.length];
            // Every array is indexed by position in the history, so entry midx describes the state
            // just before move midx is applied; the AB arrays keep default values when the domain
            // is not heuristic.
            final String moveLabels[] = new String[history.length];
            final String[] abMvSummary = new String[history.length];
            final String[] uctMvSummary = new String[history.length];
            final String[] abBestSummary = new String[history.length];
            final String[] uctBestSummary = new String[history.length];
            final double[] mvScoresAB = new double[history.length];
            final double[] bestScoresAB = new double[history.length];
            final String[] bestMovesAB = new String[history.length];
            final double[] mvScoresUCT = new double[history.length];
            final double[] bestScoresUCT = new double[history.length];
            final String[] bestMovesUCT = new String[history.length];
            
            final SwingWorkerListener swl = new SwingWorkerListener(worker);
            swl.startWork(history.length);
            // Loop over the moves in the history, rating each one.
            for (int midx = 0; midx < history.length; midx++)
            {
              swl.reportProgress(midx);
              final int mv = history[midx];
              // The owner is read before the move is applied, so it is the player who makes move
              // midx.
              movers[midx] = dom.getOwner(); // current mover
              moveLabels[midx] = dom.actionDescription(mv);
              // rootNode() holds the tree of the latest search, so the played-move and best-move
              // lookups must run before the next search or before applyNthAction moves on.
              bestMovesUCT[midx] = uct.search(null, dom, null);
              mvScoresUCT[midx] = getNodeScore(uct.rootNode(), mv);
              uctMvSummary[midx] = getSummary(uct.rootNode(), mv);
              // The best move comes back as a string; actionIndex turns it into a child index so
              // its node can be scored the same way as the played move.
              final int uctMv = DomainUtils.actionIndex(dom, bestMovesUCT[midx]);
              bestScoresUCT[midx] = getNodeScore(uct.rootNode(), uctMv);
              uctBestSummary[midx] = getSummary(uct.rootNode(), uctMv);
              if (dom.isHeuristic())
              {
                bestMovesAB[midx] = ab.search(null, dom, null);
                mvScoresAB[midx] = getNodeScore(ab.rootNode(), mv);
                abMvSummary[midx] = getSummary(ab.rootNode(), mv);
                final int abMv = DomainUtils.actionIndex(dom, bestMovesAB[midx]);
                bestScoresAB[midx] = getNodeScore(ab.rootNode(), abMv);
                abBestSummary[midx] = getSummary(ab.rootNode(), abMv);
              }
              // Applying the played move, not either recommendation, keeps the replay on the
              // recorded game.
              dom.applyNthAction(mv);  // And progress to the next state.              
            }
            swl.endWork("");
            
            final JDialog dlg = new JDialog((Frame) Context.get("mainWindow"));
            final JPanel topPanel = new JPanel();
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS));
            dlg.getContentPane().add(topPanel);
            
            // Now bring up a display showing the output.
            addHistogram(topPanel,"UCT rating (played move)", dom, movers, moveLabels, mvScoresUCT, uctMvSummary);
            // The best-move charts use each search's recommended move strings as bar labels
            // instead of the played-move descriptions.
            addHistogram(topPanel,"UCT rating (best move according to UCT)", dom, movers, bestMovesUCT, bestScoresUCT, uctBestSummary);
            if (dom.isHeuristic())
            {
              addHistogram(topPanel,"AB rating (move played)", dom, movers, moveLabels, mvScoresAB, abMvSummary);
              addHistogram(topPanel,"AB rating (best move according to AB)", dom, movers, bestMovesAB, bestScoresAB, abBestSummary);
            }
            dlg.pack();
            dlg.setVisible(true);
          }
          catch (final Throwable t)
          {
            // Any failure, including inside a search, is printed, no dialog appears, and the empty
            // result is still returned.
            t.printStackTrace();
          }
          return result;
        }
        
        // Scores are expressed from player 1's side: a child's mean is kept if its score owner is
        // 1 and negated otherwise, so a mean of 0.3 owned by player 2 becomes -0.3; a missing
        // child scores 0.0.
        private double getNodeScore(final DisplayNode parent, final int idx)
        {
          final DisplayNode n = parent.nthChild(idx);
          if (n == null) return 0.0;
          return (n.scoreOwner() == 1) ? n.meanValue() : -n.meanValue();
        }

        private String getSummary(final DisplayNode parent, final int idx)
        {
          // A missing child is shown as "???" in the summary instead of a value description.
          final DisplayNode n = parent.nthChild(idx);
          if (n == null) return "???";
          return n.valueDescription();
        }
        
        /**
         * Helper method to add a histogram to our UI
         * 
         * @param topPanel
         * @param title
         * @param domain
         * @param movers
         * @param moveLabels
         * @param mvScoresUCT
         * @param summary
         */
        private void addHistogram(final JPanel topPanel, final String title, final Domain domain, final int[] movers, final String[] moveLabels, final double[] mvScoresUCT, final String[] summary)
        {
          // Each histogram adds a title label followed by a 1200x300 image label, and the
          // page-axis layout stacks them top to bottom.
          final Border loweredbevel = BorderFactory.createLoweredBevelBorder();
          topPanel.add(new JLabel(title));          
          final JLabel label = new JLabel(Trajectory.trajectoryHistogramAsIcon(1200, 300, domain, movers, moveLabels, mvScoresUCT, summary));
          label.setBorder(loweredbevel);
          topPanel.add(label);
        }
        
      }
    );
    // execute starts the background action, and this method returns without waiting for it.
    worker.execute();
  }
  
  //-------------------------------------------------------------------------  

}
