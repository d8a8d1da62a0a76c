/*
 * Replays the current game's move history and rates each position with GUCT and, for heuristic
 * games, alpha-beta. Each position gets two ratings: one for the move actually played and one for
 * the search's own best move. The user first edits each search's parameters, and a warning may be
 * shown for a long estimated running time. The searching runs in a background worker on a copy of
 * the initial state, filling parallel arrays indexed by move number. The results are drawn as bar
 * charts in a dialog on the main window.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.utility.LongDurationWarning;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.node.DisplayNode;

public class GameAnalysis extends CommonOptionProvider
{
    @Override public String displayName()
    {
        return "AI Sanity Check...";
    }
    @Override public char  mnemonic()
    {
        return 0;
    }
    @Override public OptionAccessType accessLevel()
    {
        return OptionAccessType.AI_DEV;
    }
    
    
    @Override public ActionListener toListener()
    {
        return new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                DomainWrapper dw = Context.getDomainWrapper();
                analyseInWorkerThread(dw);
            }
        };
    }
    
    
    /**
     * Requires dw's initial state and action history. Cancelling either parameter dialog ends the
     * call before any search or worker starts.
     */
    public static void analyseInWorkerThread(DomainWrapper dw)
    {
        // The replay applies moves to this copy, not to the object returned by initialState().
        final Domain dom = dw.initialState().deepCopy();

        Search uct = new GUCT();
        Map<String, Object> uctParams = uct.defaults();
        // Both searches leave shortcut mode, and GUCT is set to UCB node selection, before the
        // user sees the parameters; the dialog can still change them.
        uctParams.put("shortcutMode", Boolean.FALSE);
        uctParams.put("nodeSelectionMethod", GUCT.NodeSelectionMethod.UCB.toString());
        GenericMglEditorDialog uctSettingDlg = new GenericMglEditorDialog("GUCT Search Parameters", uctParams);
        uctSettingDlg.setVisible(true);
        if(uctSettingDlg.isCancelled)
        {
            return;
        }
        uct.init(uctParams);

        Search ab = new AlphaBeta();
        Map<String, Object> abParams = ab.defaults();
        abParams.put("shortcutMode", Boolean.FALSE);
        // AB parameters are edited and init is called only for heuristic games. Otherwise ab is
        // never searched below.
        if(dom.isHeuristic())
        {
            GenericMglEditorDialog abSettingDlg = new GenericMglEditorDialog("AB Search Parameters", abParams);
            abSettingDlg.setVisible(true);
            if(abSettingDlg.isCancelled)
            {
                return;
            }
            ab.init(abParams);
        }
        final int[] history = dw.actionHistory();

        // Estimated seconds equal GUCT's maxSearchSecs, plus AB's for heuristic games (each
        // defaulting to 1), times the move count. For example, 2 plus 3 seconds over 40 moves
        // gives 200. The value is truncated to int, and a null message means no warning is shown.
        double multiplier = JSONUtilities.findDouble(uctParams, "maxSearchSecs", 1);
        if(dom.isHeuristic())
        {
            multiplier += JSONUtilities.findDouble(abParams, "maxSearchSecs", 1);
        }
        double duration = multiplier * history.length;
        String durationMessage = LongDurationWarning.longOperationMessage((int)duration);
        if(durationMessage != null)
        {
            JOptionPane.showMessageDialog((Frame)Context.get("mainWindow"), durationMessage);
        }
        Workers.BackgroundWorker worker = Workers.getWorker("AI Sanity Check");
        worker.setBackgroundAction(new Workers.BackgroundAction()
        {
            @Override
            public String doAction(PropertyChangeListener listener)
            {
                String result = "";
                try
                {
                    // All arrays share the index midx. The AB arrays keep null and zero entries
                    // for non-heuristic games.
                    int[] movers = new int[history.length];
                    String[] moveLabels = new String[history.length];
                    String[] abMvSummary = new String[history.length];
                    String[] uctMvSummary = new String[history.length];
                    String[] abBestSummary = new String[history.length];
                    String[] uctBestSummary = new String[history.length];
                    double[] mvScoresAB = new double[history.length];
                    double[] bestScoresAB = new double[history.length];
                    String[] bestMovesAB = new String[history.length];
                    double[] mvScoresUCT = new double[history.length];
                    double[] bestScoresUCT = new double[history.length];
                    String[] bestMovesUCT = new String[history.length];

                    SwingWorkerListener swl = new SwingWorkerListener(worker);
                    swl.startWork(history.length);

                    for(int midx = 0; midx < history.length; midx++)
                    {
                        swl.reportProgress(midx);
                        // The mover and label are taken before the move is applied, so they
                        // describe the position in which the move was chosen.
                        int mv = history[midx];
                        movers[midx] = dom.getOwner();
                        moveLabels[midx] = dom.actionDescription(mv);

                        bestMovesUCT[midx] = uct.search(null, dom, null);
                        mvScoresUCT[midx] = getNodeScore(uct.rootNode(), mv);
                        uctMvSummary[midx] = getSummary(moveLabels[midx], uct.rootNode(), mv);
                        // The best move comes back as a string and is mapped to an action index by
                        // notation, so its child under the same root node can be scored.
                        int uctMv = DomainUtils.actionIndex(dom, bestMovesUCT[midx]);
                        bestScoresUCT[midx] = getNodeScore(uct.rootNode(), uctMv);
                        uctBestSummary[midx] = getSummary(bestMovesUCT[midx], uct.rootNode(), uctMv);

                        if(dom.isHeuristic())
                        {
                            bestMovesAB[midx] = ab.search(null, dom, null);
                            mvScoresAB[midx] = getNodeScore(ab.rootNode(), mv);
                            abMvSummary[midx] = getSummary(moveLabels[midx], ab.rootNode(), mv);
                            int abMv = DomainUtils.actionIndex(dom, bestMovesAB[midx]);
                            bestScoresAB[midx] = getNodeScore(ab.rootNode(), abMv);
                            abBestSummary[midx] = getSummary(bestMovesAB[midx], ab.rootNode(), abMv);
                        }

                        // Applying the played move advances dom to the next position. Afterwards
                        // dom holds the final position, which the drawing code uses only for
                        // player names.
                        dom.applyNthAction(mv);
                    }
                    swl.endWork("");
                    
                    JDialog dlg = new JDialog((Frame)Context.get("mainWindow"));
                    JPanel topPanel = new JPanel();
                    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS));
                    dlg.getContentPane().add(topPanel);
                    addHistogram(topPanel, "UCT rating (played move)", dom, movers, moveLabels, mvScoresUCT, uctMvSummary);
                    addHistogram(topPanel, "UCT rating (best move according to UCT)", dom, movers, bestMovesUCT, bestScoresUCT, uctBestSummary);

                    if(dom.isHeuristic())
                    {
                        addHistogram(topPanel, "AB rating (move played)", dom, movers, moveLabels, mvScoresAB, abMvSummary);
                        addHistogram(topPanel, "AB rating (best move according to AB)", dom, movers, bestMovesAB, bestScoresAB, abBestSummary);
                    }
                    
                    dlg.pack();
                    dlg.setVisible(true);
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }
                return result;
            }
            
            // Keeps the child's mean value when its scoreOwner is 1 and negates it otherwise. For
            // example, a mean of 0.4 owned by player 2 gives -0.4.
            private double getNodeScore(DisplayNode parent, int idx)
            {
                DisplayNode child = parent.nthChild(idx);
                return child.scoreOwner() == 1 ? child.meanValue() : -child.meanValue();
            }
            // The result joins the child's value description with its visit count, such as
            // "<description>, v=250".
            private String getSummary(String label, DisplayNode parent, int idx)
            {
                DisplayNode child = parent.nthChild(idx);
                return child.valueDescription() + ", v=" + child.visits(); 
            }
            private void addHistogram(JPanel topPanel, 
                                      String title, 
                                      Domain domain,
                                      int movers[],
                                      String[] moveLabels,
                                      double[] mvScores,
                                      String[] summary)
            {
                Border loweredbevel = BorderFactory.createLoweredBevelBorder();
                topPanel.add(new JLabel(title));
                JLabel label = new JLabel(drawHistogram(domain, movers, moveLabels, mvScores, summary));
                label.setBorder(loweredbevel);
                topPanel.add(label);
            }
            // Requires at least one move. About 3000 pixels are split into equal columns by
            // integer division, so 40 moves give 75-pixel columns and width 3000, and 70 moves
            // give 42 and width 2940.
            private Icon drawHistogram(Domain domain, 
                                       int movers[],
                                       String[] moves,
                                       double[] scores,
                                       String[] summary)
            {
                int colWidth = 3000 / moves.length;
                int width = colWidth * moves.length;
                int height = 300;
                BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = bi.createGraphics();
                g2d.setColor(Colours.SILVER.getColour());
                g2d.fillRect(0, 0, width, height);
                Font bestFont = null;
                // One font serves every column: the smallest of the per-label best fits. Each
                // label is measured with the move count as its number prefix, in a box min(150,
                // 3·colWidth) long and colWidth high.
                for(String s : moves)
                {
                    Font f = FontUtilities.bestFontForLinearText(moves.length + "." + s, Math.min(150,colWidth*3), colWidth);
                    if(bestFont == null || f.getSize() < bestFont.getSize())
                    {
                        bestFont = f;
                    }
                }
                for(int midx = 0; midx < moves.length; midx++)
                {
                    int x = colWidth * midx;
                    // Bars use 150 pixels per unit of score, so ±1 fills half the 300-pixel image.
                    // For example, 0.4 draws 60 pixels from y=90 to y=150, and -0.4 draws from
                    // y=150 to y=210.
                    int colHeight = (int)(150 * Math.abs(scores[midx]));
                    // positive scores rise above the centre line, negative ones hang below it
                    int y = scores[midx] > 0 ? height / 2 - colHeight : height / 2;
                    // The bar is filled in the colour inferred for the player who made that move.
                    g2d.setColor(Colours.inferPlayerColour(movers[midx], domain.getPlayerName(movers[midx])).getColour());
                    g2d.fillRect(x, y, colWidth, colHeight);
                    g2d.setColor(Colours.BLACK.getColour());
                    g2d.drawRect(x, y, colWidth, colHeight);
                    String[] label = { 
                            (midx + 1) + ". " + moves[midx], 
                            summary[midx]
                    };
                    // The label is rendered horizontally with a length up to the image height and
                    // a height of the column width. It is then trimmed and turned anticlockwise to
                    // run up the column, centred on the column and the middle line.
                    BufferedImage txt = FontUtilities.renderLines(label, 
                            bestFont,
                            Colours.MAROON.getColour(), 
                            height, 
                            colWidth, 
                            FontUtilities.Justification.LEFT);
                    txt = ImageProcessing.trim(txt);
                    txt = ImageProcessing.rotateAnticlockwise90(txt);
                    g2d.drawImage(txt, x + colWidth/2 - txt.getWidth()/2, height/2 - txt.getHeight()/2, null);
                }
                // The graphics context is released before the finished image is wrapped as the
                // icon.
                g2d.dispose();
                return new ImageIcon(bi);
            }
        });
        worker.execute();
    }
}
