/*
 * Displays the results of a genetic evolution run, loaded from a RawData file, one chart at a
 * time. The constructor lists one report per gene name, one per generation and four whole-run
 * reports, and reserves a blank image area of the graph size. doSummary maps the selected report
 * name back to the matching RawData plotting call and shows the returned image. Render, Previous
 * and Next all end in doSummary, the latter two wrapping around the list.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.analysis.genetic.RawData;
import aiai.core.utility.Environment;
import aiai.core.utility.ResourceUtilities;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class EvolutionSummary extends JDialog implements ActionListener {
    private static final long serialVersionUID = -6757613039656608562L;

    /**
     * Computed once when the class loads, 300 px smaller than the screen width and view height;
     * every chart and the blank placeholder use this size.
     */
    private static final int GRAPH_WIDTH = Environment.screenWidth() - 300;
    private static final int GRAPH_HEIGHT = Environment.viewHeight() - 300;

    private static final String BUTTON_TEXT_NEXT = "Next";
    private static final String BUTTON_TEXT_PREV = "Previous";

    private static final String BUTTON_TEXT_RENDER = "Render";
    private static final String BUTTON_TEXT_CANCEL = "Close";

    private static final String LIST_CHANGE = "ListChange";

    private static final String SUMMARY="Summary";

    private static final String EVERYTHING = "Everything";

    private static final String SCATTER = "Scatter";

    private static final String GENERATION = "Generation ";

    private static final String BEST = "Best";

    /**
     * Entries in order: gene names, then Generation 0 up to the last generation, then Summary,
     * Scatter, Everything and Best; doSummary decodes the selected text.
     */
    JComboBox<String> reports;
    JLabel imageArea;

    /**
     * Loaded once in the constructor; every report is drawn from it.
     */
    private final RawData raw;


    public EvolutionSummary(String filename) throws FileNotFoundException, IOException{
        super((Frame)Context.get("mainWindow"), "View Evolution", Dialog.ModalityType.APPLICATION_MODAL);

        raw = new RawData(filename);

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
        getContentPane().add(top);

        // List with list of things to choose among
        List<String> list = raw.geneNames();
        // Generations are numbered from 0, so a run of 3 generations adds Generation 0 to
        // Generation 2, and doSummary parses the number back out.
        for (int i = 0; i < raw.numGenerations(); i++) {
            list.add(GENERATION + i);
        }

        list.add(SUMMARY);
        list.add(SCATTER);
        list.add(EVERYTHING);
        list.add(BEST);

        reports = new JComboBox<> (list.toArray(new String[0]));
        top.add(reports);


        // TEXT summary of the contents
        JLabel summary = new JLabel(raw.toString());
        summary.setHorizontalAlignment(SwingConstants.LEFT);
        top.add(summary);



        // add an area
        BufferedImage blank = new BufferedImage(GRAPH_WIDTH, GRAPH_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        imageArea = new JLabel(new ImageIcon(blank));
        imageArea.setHorizontalAlignment(SwingConstants.LEFT);
        top.add(imageArea);

        // bottom row of buttons
        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.LINE_AXIS));
        top.add(buttonArea);

        JButton b1 = new JButton();
        b1.setActionCommand(BUTTON_TEXT_PREV);
        b1.addActionListener(this);
        b1.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(ResourceUtilities.locateResource("/res/drawable/","left.png"))));
        buttonArea.add(b1);

        JButton b2 = new JButton();
        b2.setActionCommand(BUTTON_TEXT_NEXT);
        b2.addActionListener(this);
        b2.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(ResourceUtilities.locateResource("/res/drawable/","right.png"))));
        buttonArea.add(b2);

        JButton b3 = new JButton(BUTTON_TEXT_RENDER);
        b3.setActionCommand(BUTTON_TEXT_RENDER);
        b3.addActionListener(this);
        buttonArea.add(b3);

        JButton b4 = new JButton(BUTTON_TEXT_CANCEL);
        b4.setActionCommand(BUTTON_TEXT_CANCEL);
        b4.addActionListener(this);
        buttonArea.add(b4);



        pack();
        setLocationRelativeTo((Frame)Context.get("mainWindow"));
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // Exceptions from plotting or from a bad generation number are printed, and the previous
        // image stays on screen.
        try {
            switch (e.getActionCommand()) {
                case LIST_CHANGE:
                    doSummary();
                    break;

                case BUTTON_TEXT_CANCEL:
                    setVisible(false);
                    break;

                case BUTTON_TEXT_RENDER:
                    doSummary();
                    break;

                case BUTTON_TEXT_PREV:
                    // Wraps from the first report to the last: with 10 entries, index 0 gives -1,
                    // which becomes 9.
                    int sel = reports.getSelectedIndex() - 1;
                    int max = reports.getItemCount();
                    if (sel < 0) {
                        sel = max - 1;
                    }
                    reports.setSelectedIndex(sel);
                    doSummary();
                    break;

                case BUTTON_TEXT_NEXT:
                    // Wraps from the last report back to index 0.
                    sel = reports.getSelectedIndex() + 1;
                    max = reports.getItemCount();
                    if (sel >= max) {
                        sel = 0;
                    }
                    reports.setSelectedIndex(sel);
                    doSummary();
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The fixed report names are tested before the Generation prefix and the gene fallback, so a
     * gene whose name equals one of those labels or starts with "Generation " gets that report
     * instead of its own.
     */
    private void doSummary() {
        String sel = (String)reports.getSelectedItem();
        BufferedImage bi = null;



        if (sel.equals(BEST)) {
            bi = raw.plotBest(GRAPH_WIDTH, GRAPH_HEIGHT);

        } else if (sel.equals(EVERYTHING)) {
            bi = raw.everything(GRAPH_WIDTH, GRAPH_HEIGHT);

        } else if (sel.equals(SCATTER)) {
            bi = raw.doScatter(GRAPH_WIDTH, GRAPH_HEIGHT);

        } else if (sel.equals(SUMMARY)) {
            bi = raw.doSummary(GRAPH_WIDTH, GRAPH_HEIGHT);

        } else if (sel.startsWith(GENERATION)) {
            // Strips the prefix and parses the rest: "Generation 12" gives n = 12.
            String idx = sel.substring(GENERATION.length());
            int n = Integer.parseInt(idx);
            bi = raw.generationSummary(GRAPH_WIDTH, GRAPH_HEIGHT, n);
        } else {
            // Any other entry came from raw.geneNames() and gets that gene's summary.
            bi = raw.genomeSummary(GRAPH_WIDTH, GRAPH_HEIGHT, sel);
        }
        imageArea.setIcon(new ImageIcon(bi));
    }

}
