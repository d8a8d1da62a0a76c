/*
 * Shows a modeless dialog that replays a recorded game move by move, lets the user edit a note for
 * each move, and runs searches that analyse a position or annotate the whole game. The move list,
 * the board view and the annotation editor are kept in step by setCurrentIndex. Toolbar navigation
 * and list selection both go through it, and it writes the editor text back to the game before
 * switching. Automatic annotation runs as a chain of steps queued one after another on the Swing
 * event queue. The steps share the domain being advanced, the last search, and the per-move
 * variance and solved arrays. Animated GIF and saved-game export go through file choosers and a
 * parameter editor dialog.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.analysis.Annotate;
import aiai.analysis.SearchUtils;
import aiai.analysis.treeview.TreeViews;
import aiai.analysis.utility.NodeUtilities;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.icons.main.GlyphImages;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.Conversion;
import aiai.core.utility.FieldDescription;
import aiai.core.utility.ParsePageList;
import aiai.gui.GameViewPanel;
import aiai.gui.menus.optionprovider.analysis.GameTrajectory;
import aiai.gui.sidebar.MoveAnalysisJTree;
import aiai.gui.utility.ControlUtilities;
import aiai.gui.utility.ExtraDialogs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import search.GUCT;
import search.Search;
import search.book.endings.EndGameTable;
import search.node.DisplayNode;

import springutils.GuiGlobals;

/**
 * Review dialog: the toolbar buttons report to it as the ActionListener, and the move list reports
 * to it as the ListSelectionListener.
 */
@SuppressWarnings("serial")
//---------------------------------------------------------------------------
public class ReviewGame extends JDialog implements ActionListener, ListSelectionListener
{
    /**
     * Keys for the animation parameter map built in actionPerformed, with each FieldDescription
     * giving the help text. Each value is read back later with a fixed cast, so the map must still
     * hold the type put in here.
     */
    @FieldDescription(desc="Width of game part of file")
    private static final String GIF_WIDTH = "gifWidth";
    @FieldDescription(desc="Height of game part of file (annotations will be extend height by 10%)")
    private static final String GIF_HEIGHT = "gifHeight";
    @FieldDescription(desc="Time between frames.")
    private static final String ANIMATION_SPEED_MS = "animationSpeed(ms)";
    @FieldDescription(desc="Loop back to beginning at end?")
    private static final String LOOP_ANIMATION = "loopAnimation";
    @FieldDescription(desc="Repeat the last frame N additional times.")
    private static final String REPEAT_LAST = "repeatLast";
    @FieldDescription(desc="Repeat the first frame N additional times.")
    public static final String REPEAT_FIRST = "repeatFirst";
    @FieldDescription(desc="Display move ordering - only recommended for strict placement games.")
    public static final String MOVE_NUMBERS = "moveNumbers";
    @FieldDescription(desc="Text for first frame.")
    private static final String PRELUDE = "prelude";
    @FieldDescription(desc="Text for last frame.")
    public static final String AFTERWORD = "afterword";
    @FieldDescription(desc="True if annotation required.")
    public static final String INCLUDE_ANNOTATION = "includeAnnotation";
    @FieldDescription(desc="Foreground colour for prelude/afterword.")
    public static final String FOREGROUND_COLOUR = "foregroundColour";
    @FieldDescription(desc="Background colour for prelude/afterword.")
    public static final String BACKGROUND_COLOUR = "backgroundColour";
    @FieldDescription(desc="List of pages to include (default = all).")
    public static final String PAGE_LIST = "pageList";

    
    private static final long serialVersionUID = -4518439186062547833L;

    // Strings for action buttons.
    private static final String START ="to start";
    private static final String END = "to end";
    private static final String LEFT = "LEFT";
    private static final String RIGHT = "RIGHT";
    private static final String ANNOTATE = "Annotate";
    private static final String ANALYSE = "Analyse";
    private static final String SECOND_GUESS = "AiChoices";
    private static final String ANIMATE = "Animate";
    private static final String NUMBERING = "Numbering";
    private static final String SAVE = "Save";

    // State data
    private final GameViewPanel view;
    /**
     * The game under review; it owns the annotation array, which is indexed the same way as
     * moveList.
     */
    final DomainWrapper currentGame;
    /**
     * Built once from the game and passed to every search this dialog starts.
     */
    private final EndGameTable endings;
    final JEditorPane annotationArea;
    /**
     * Stays -1 until the first setCurrentIndex, which is how that method knows there is no editor
     * text yet to store.
     */
    int currentIndex = -1;
    /**
     * Entry 0 holds the label "Start" and entry i holds the i-th move of the game history.
     */
    String [] moveList;
    private boolean showNumbers = false;
    
    /**
     * Progress dialog for automatic annotation, created again on each run of annotate and updated
     * by every step.
     */
    ProgressMonitor monitor;
    /**
     * Per entry, the spread of child mean values from the search made before that move; the first
     * value above 0.2 marks the middle game.
     */
    double [] variance;
    /**
     * Per entry, the depth reported for the root of the search before that move; the first
     * non-negative value marks the end game.
     */
    int [] solved;
    /**
     * Search from the previous annotation step, whose position is the next step's starting
     * position, so it is reused rather than repeated.
     */
    Search lastSearch = null;

    //------------------------------------------------------------------------
    
    class ListPlus extends JList<String>
    {
        public ListPlus(String[] values)
        {
            super(values);
        }

        private static final long serialVersionUID = 6768859539755270062L;
        
        /**
         * Shows the stored annotation of the entry under the mouse as its tooltip. locationToIndex
         * gives -1 when the list is empty, and then there is no tooltip.
         */
        public String getToolTipText(MouseEvent evt) {
            int index = locationToIndex(evt.getPoint());
            if (index > -1)
                return currentGame.annotation()[index];
            return null;
        }
    }
    
    //------------------------------------------------------------------------

    /**
     *  Builds a modeless review dialog for the given game.
     */
    public ReviewGame(DomainWrapper game) 
    {
        // Parented to the main window from the Context registry, and modeless so the main window
        // stays usable while the review is open.
        super((Frame) Context.get("mainWindow"), "Game Review", ModalityType.MODELESS);
        currentGame = game;
        endings = new EndGameTable(game);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS));
        getContentPane().add(topPanel);
        
        JPanel gameStuff = new JPanel();
        gameStuff.setLayout(new BoxLayout(gameStuff, BoxLayout.LINE_AXIS));
        topPanel.add(gameStuff);
        // One more entry than the history has moves: moves are copied into slots 1 onward, and
        // slot 0 is the starting position. A game of 30 moves gives 31 entries.
        moveList = new String[currentGame.historyCount() + 1];
        System.arraycopy(game.movesSoFar(), 0, moveList, 1, moveList.length - 1);
        moveList[0] = "Start";
        // Sized to match moveList so that step i of annotation can write index i.
        variance = new double[moveList.length];
        solved = new int[moveList.length];
        moveDisplay = new ListPlus(moveList);
        JScrollPane listScrollPane = new JScrollPane(moveDisplay);
        gameStuff.add(listScrollPane);
        
        //Create the game area.
        String [] keys = DisplayFlag.mglKeys();
        // The board uses the current display settings from the Context registry, plus
        // available-move marking.
        Map<String, Object> map = Context.get(keys);
        EnumSet<DisplayFlag> flags = DisplayFlag.flagsFromMgl(map);
        flags.add(DisplayFlag.AVAILABLE_MOVE);
        view = new GameViewPanel(false, Drawer.ActionDisplayOption.NONE, flags);
        view.loadGame(game, (String) null);
        gameStuff.add(view);
        
        JButton left  = ControlUtilities.makeNavigationButton(GlyphImages.LEFT, LEFT, "Previous move", "Prev. Move", this);
        JButton right  = ControlUtilities.makeNavigationButton(GlyphImages.RIGHT, RIGHT, "Next move", "Next Move", this);
        JButton start  = ControlUtilities.makeNavigationButton(GlyphImages.TO_START, START, "To Start", "First move", this);
        JButton end  = ControlUtilities.makeNavigationButton(GlyphImages.TO_END, END, "To End", "Last Move", this);
        JButton annotate  = ControlUtilities.makeNavigationButton(GlyphImages.ANNOTATE, ANNOTATE, "Annotate", "Annotate", this);
        JButton analyse  = ControlUtilities.makeNavigationButton(GlyphImages.THINK, ANALYSE, "Analyse", "Analyse", this);
        JButton aiChoices  = ControlUtilities.makeNavigationButton(GlyphImages.EXAMINE_AI_CHOICES, SECOND_GUESS, "AI Explainer", "AI Explainer", this);
        JButton saveGame  = ControlUtilities.makeNavigationButton(GlyphImages.SAVE_AS, SAVE, "Save game", "Save game", this);
        JButton animate  = ControlUtilities.makeNavigationButton(GlyphImages.SAVE_MOVIE, ANIMATE, "Save animation", "Save animation", this);
        JButton numbering  = ControlUtilities.makeNavigationButton(GlyphImages.NUMBERING, NUMBERING, "Move numbering", "Move numbering", this);
        
        annotationArea = new JEditorPane();
        annotationArea.setBorder(BorderFactory.createTitledBorder("Annotation"));
        topPanel.add(annotationArea);

        // Add a toolbar to drive the replay.
        JToolBar toolBar = new JToolBar("Still draggable");
        toolBar.setFloatable(false);

        //Lay out the buttons from left to right.
        toolBar.add(start);
        toolBar.add(left);
        toolBar.add(right);
        toolBar.add(end);
        toolBar.add(annotate);
        toolBar.add(analyse);
        toolBar.add(aiChoices);
        toolBar.add(numbering);
        toolBar.add(saveGame);
        toolBar.add(animate);
        topPanel.add(toolBar);
        
        // Opens on the final position of the game, which is the index the view reports as its end.
        setCurrentIndex(view.end());
        
        pack();
        setLocationRelativeTo((Frame) Context.get("mainWindow"));
        
        // Registered last, so the initial selection made by setCurrentIndex above does not call
        // back into valueChanged.
        moveDisplay.getSelectionModel().addListSelectionListener(this);
    }

    
    
    //------------------------------------------------------------------------

    private void setCurrentIndex(int newIndex)
    {
        // Stops repeat work when the list selection change echoes back through valueChanged to the
        // index already shown.
        if (currentIndex == newIndex)
            return;
        
        // Save changes to annotation.
        if (currentIndex >= 0)
        {
            // Stores the editor text against the entry being left before its contents are
            // replaced; without this, edits are lost on navigation.
            String annotation = annotationArea.getText();
            currentGame.annotate(currentIndex, annotation);
        }
        
        // The editor text is set later on the event queue, so getText during the rest of this
        // event still returns the old entry's text.
        changeAnnotext(currentGame.annotation()[newIndex]);
        // The list, the board view and currentIndex are moved together, so all three show the same
        // entry.
        moveDisplay.setSelectedIndex(newIndex);
        currentIndex = newIndex;
        view.setIndex(newIndex);
        repaint();
    }
    
    /** Handles the toolbar button commands.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Only the navigation cases use this; each clamps it into 0..moveList.length-1.
            int newIndex = 0;
            switch (e.getActionCommand())
            {
                case SECOND_GUESS : 
                    // Errors from the three search actions are printed and reported in a message
                    // box rather than passed back to Swing.
                    try { secondGuess(); } catch (Exception ex) { ex.printStackTrace(); JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Search failed - can't analyse this game :("); }
                    break;
                case ANIMATE : 
                    String gifXtn = "gif";
                    // Nothing happens if the file chooser returns null.
                    String fileName = ExtraDialogs.selectFile(null, false, "Animated .GIF", gifXtn);
                    if (fileName != null)
                    {
                        Map<String,Object> params = new HashMap<String, Object>();
                        // Defaults shown in the editor: 800x800 frames, one second per frame,
                        // looping, the current numbering toggle, orange text on black, and a page
                        // list covering every entry.
                        params.put(GIF_WIDTH, 800);
                        params.put(GIF_HEIGHT, 800);
                        params.put(ANIMATION_SPEED_MS, 1000);
                        params.put(LOOP_ANIMATION, true);
                        params.put(REPEAT_FIRST, 0);
                        params.put(REPEAT_LAST, 0);
                        params.put(MOVE_NUMBERS, showNumbers);
                        params.put(PRELUDE, "");
                        params.put(AFTERWORD, "");
                        params.put(FOREGROUND_COLOUR, "0xFF8000");
                        params.put(BACKGROUND_COLOUR, "0x000000");
                        params.put(INCLUDE_ANNOTATION, true);
                        // The page list is parsed against moveList.length. With 31 entries the
                        // default text is "0-31".
                        params.put(PAGE_LIST, "0-"+moveList.length);
                        GenericMglEditorDialog settings = new GenericMglEditorDialog("Choose Animation Parameters", params);
                        settings.setVisible(true);
                        // After the dialog closes, values are read from the same map, so whatever
                        // it holds then is what the animation uses.
                        if (!settings.isCancelled)
                        {
                            // Queued on the event queue so the settings dialog is closed before
                            // the animation is written.
                            SwingUtilities.invokeLater(new Runnable(){
                                public void run() {
                                    String gifFile = fileName;
                                    // Appends the .gif extension unless the chosen name already
                                    // ends in "gif".
                                    if (!fileName.endsWith(gifXtn))
                                        gifFile += "."+gifXtn;
                                    // The display flags are read fresh, matching how the
                                    // constructor builds the board view.
                                    String [] keys = DisplayFlag.mglKeys();
                                    Map<String, Object> map = Context.get(keys);
                                    EnumSet<DisplayFlag> flags = DisplayFlag.flagsFromMgl(map);
                                    flags.add(DisplayFlag.AVAILABLE_MOVE);
                                    
                                    currentGame.saveGifAnimation(gifFile, 
                                            (Integer)params.get(GIF_WIDTH),
                                            (Integer)params.get(GIF_HEIGHT),
                                            flags,
                                            (Integer)params.get(ANIMATION_SPEED_MS),
                                            (Boolean)params.get(LOOP_ANIMATION),
                                            (Boolean)params.get(MOVE_NUMBERS),
                                            true,
                                            (Integer)params.get(REPEAT_FIRST),
                                            (Integer)params.get(REPEAT_LAST),
                                            (Boolean)params.get(INCLUDE_ANNOTATION),
                                            (String)params.get(PRELUDE),
                                            (String)params.get(AFTERWORD),
                                            Conversion.stringToColor((String)params.get(FOREGROUND_COLOUR)),
                                            Conversion.stringToColor((String)params.get(BACKGROUND_COLOUR)),
                                            ParsePageList.parse((String)params.get(PAGE_LIST),moveList.length));

                                }});
                        }
                    }
                    break;
                case SAVE :
                    // Same pattern as the animation export: the mgs extension is added when
                    // missing, and a cancelled chooser does nothing.
                    String saveName = ExtraDialogs.selectFile(null, false, "Lorderix Saved Game", "mgs");
                    if (saveName != null)
                    {
                        if (!saveName.endsWith("mgs"))
                            saveName += ".mgs";
                        currentGame.save(saveName, true, null);
                    }
                    break;
                case NUMBERING :
                    // The toggle drives both the board view and the default for the next
                    // animation's move numbers.
                    showNumbers = !showNumbers;
                    view.moveNumbers = showNumbers;
                    view.repaint();
                    break;
                case ANNOTATE : 
                    try { annotate(); } catch (Exception ex) { ex.printStackTrace(); JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Search failed - can't annotate this game :("); }
                    break;
                case ANALYSE :                    
                    try { analyse(); } catch (Exception ex) { ex.printStackTrace(); JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Search failed - can't analyse this game :("); }
                    break;
                case LEFT : 
                    // Clamped, so LEFT at the start stays at 0 and RIGHT at the last entry stays
                    // there.
                    newIndex = Math.max(currentIndex - 1, 0);
                    setCurrentIndex(newIndex);
                    break;
                case RIGHT : 
                    newIndex = Math.min(currentIndex + 1, moveList.length - 1);
                    setCurrentIndex(newIndex);
                    break;
                case START : 
                    newIndex = 0;
                    setCurrentIndex(newIndex);
                    break;
                case END : 
                    newIndex = moveList.length - 1;
                    setCurrentIndex(newIndex);
                    break;
                default :
                    System.out.println("Unexpected message " + e.getActionCommand() + " in AiSelectionDialog/actionPerformed");
            }
        }
        catch (Exception ex)
        {
            // Catches anything left from the cases above, so a failing action is printed rather
            // than thrown into the event dispatch thread.
            ex.printStackTrace();
        }
    }
    
    private void analyse() throws Exception
    {
        // Works on a copy of the position the board is showing, so the search cannot change the
        // game being reviewed.
        Domain dom = view.domainCopy();
        Search s = new GUCT();
        // Starts from the GUCT defaults, which the user edits in place; cancelling skips the
        // search entirely.
        Map<String, Object> mgl = s.defaults();
        GenericMglEditorDialog settings = new GenericMglEditorDialog("Search Parameters", mgl);
        settings.setVisible(true);
        if (settings.isCancelled)
            return;
        s.init(mgl);
        // Runs synchronously on the calling thread, so the dialog stays unresponsive until the
        // search returns.
        s.search(null, dom, endings);
        JDialog dlg = new JDialog();
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
        dlg.getContentPane().add(topPanel);
        MoveAnalysisJTree tree = new MoveAnalysisJTree(30, 300);
        // The sorted node list is passed only when the search reports stats; otherwise the tree
        // gets null.
        tree.updateTable(dom, s.rootNode(), s.stats() == null ? null : (DisplayNode[]) s.stats().get("SortedNodeList"));
        topPanel.add(tree);
        
        // The result window shows the move tree beside a 600x600 picture of the search tree, drawn
        // with the visualiser settings from the Context registry.
        BufferedImage bi = TreeViews.draw(s, dom, 600, 600, null, 
                (Map) Context.get("searchVisualiserSettings"));
        ImageIcon icon = new ImageIcon(bi);
        JLabel label = new JLabel(icon);
        Border loweredbevel = 
                BorderFactory.createLoweredBevelBorder();        
        label.setBorder(loweredbevel);
        topPanel.add(label);
        dlg.pack();
        dlg.setVisible(true);
    }

    private void secondGuess()
    {
        // Hands the whole game to a worker-thread analysis; this dialog does not wait for it.
        GameTrajectory.analyseInWorkerThread(currentGame);
    }
    
    private void annotate() throws Exception
    {
        // A probe search on the initial position measures how many iterations fit in a budget of
        // 1.0. That count sets how much time to suggest.
        Domain test = currentGame.initialState().deepCopy();
        int baseActions = test.numActions();
        Search s = SearchUtils.getBestInstance(1.0);
        s.search(null, test, endings);
        
        // The target number of iterations per position grows with the cube of the branching
        // factor. With 20 actions that is 8000.
        int minIts = baseActions * baseActions * baseActions;
        Integer ips = (Integer)s.stats().get("Iterations");
        
        // Gives the time per position relative to the probe, never less than 1. If the probe made
        // 4000 iterations, 8000/4000 gives 2. If it reported none, the value is 1.
        double weakTime = Math.max(ips == null ? 1 : minIts / ips.doubleValue(), 1);
        // Each entry gets one probe-sized search plus the weak one. With weakTime 2 and 31
        // entries, 3*31 = 93 seconds, shown as "1m".
        double totalTime = (1 + weakTime) * moveList.length;

        StringBuilder sb = new StringBuilder();
        sb.append("<html><body style='width: 600px;'>");
        sb.append("<p>Disclaimer: this animation scheme is experimental at best, and I suggest that you treat it as mere inspiration for your own annotations.</p>");
        sb.append("<p>&nbsp;</p>");
        sb.append("<p>Some of the notation is based on chess annotation, and <em>\"Towards A World-Champion Level Computer Chess Tutor\"</em> by David Levy ");
        sb.append("had some useful suggestions; but the AI is based on UCT, not AlphaBeta so most is my own ideas.</p>");
        sb.append("<TABLE>");
        sb.append("<TR>");
        sb.append("<TH>Win (p1)</TH><TD>1-0</TD><TD>&nbsp;</TD>");
        sb.append("<TH>Win (p2)</TH><TD>0-1</TD><TD>&nbsp;</TD>");
        sb.append("<TH>Draw</TH><TD>½-½</TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TH>Winning (p1)</TH><TD>+-</TD><TD>&nbsp;</TD>");
        sb.append("<TH>Winning (p2)</TH><TD>-+</TD><TD>&nbsp;</TD>");
        sb.append("<TH>Even</TH><TD>=</TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TH>Ahead (p1)</TH><TD>+=</TD><TD>&nbsp;</TD>");
        sb.append("<TH>Ahead (p2)</TH><TD>=+</TD><TD>&nbsp;</TD>");
        sb.append("<TH>Unclear</TH><TD>∞</TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TH>Brilliant</TH><TD>!!</TD><TD>&nbsp;</TD>");
        sb.append("<TH>Good</TH><TD>!</TD><TD>&nbsp;</TD>");
        sb.append("<TH>Interesting</TH><TD>!?</TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TH>Blunder</TH><TD>??</TD><TD>&nbsp;</TD>");
        sb.append("<TH>Mistake</TH><TD>?</TD><TD>&nbsp;</TD>");
        sb.append("<TH>Dubious</TH><TD>?!</TD>");
        sb.append("</TR>");
        sb.append("</TABLE>");
        sb.append("<p>&nbsp;</p>");
        sb.append("<p>Suggested minimum settings: ");
        if (totalTime <= 1)
            sb.append(" 1s ");
        else if (totalTime < 60)
            sb.append((int)totalTime).append("s");
        else if (totalTime < 3600)
            sb.append((int)totalTime / 60).append("m");
        else
            sb.append((int)totalTime / 3600).append("h");
        sb.append("</p>");
        
        // The slider centre is at least 10 seconds per entry. Worked: 93 seconds and 31 entries
        // give mode 310, min about 10.3, max about 1033. maxM = 18 exceeds 10, so the slider is in
        // minutes from 1 to 18, centred on 6.
        double mode = Math.max(totalTime, 10 * moveList.length);
        double min = mode / 30;
        double max = min * 100;
        int modeM = (int) Math.ceil(mode/60);
        int minM = (int) Math.ceil(min/60);
        int maxM = (int) Math.ceil(max/60);
        int response;
        if (maxM > 10)
        {
            sb.append("<p>Units: minutes.</p></body></html>");
            // Minute values are converted back to seconds, so response is always in seconds.
            response = 60 * SliderDialogue.getValue("Select thinking time...", sb.toString(), minM, maxM, modeM, true);
        }
        else
        {
            sb.append("<p>Units: seconds.</p></body></html>");
            response = SliderDialogue.getValue("Select thinking time...", sb.toString(), (int)min, (int)max, (int)mode, true);
        }
        // A response of zero or less is taken as a cancel.
        if (response <= 0)
            return;
        
        // Progress runs from 0 to the entry count, and each step sets it to its own index.
        monitor = new ProgressMonitor(this, "Annotation Progress", "Starting...", 0, moveList.length);
        final Domain dom = currentGame.initialState().deepCopy();
        final Domain initialState = currentGame.initialState().deepCopy();
        // The chosen total is split evenly across entries. For example, 360 seconds over 31
        // entries gives about 11.6 per search.
        final double timer = ((double)response) / moveList.length;
        Search first = SearchUtils.getBestInstance(timer);
        // Entry 0 is annotated from a search of the initial position. That search is kept as
        // lastSearch, which the step for move 1 reuses as its before-move search.
        first.search(null, dom, endings);
        currentGame.annotate(0, Annotate.first(dom, first));
        lastSearch = first;
        // Later steps are queued one at a time, so Swing can repaint and handle the progress
        // monitor's cancel between moves.
        if (1 < moveList.length)
        {
            SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    annotateDoTheWork(timer, dom, initialState, 1);
                }});
        }
    }
    
    void annotateDoTheWork(final double timer, final Domain dom, final Domain initialState, final int index)
    {
        try {
            Search weak;
            // lastSearch already searched the position now in dom, because the previous step's
            // strong search was made on that position after its move.
            if (lastSearch != null)
                weak = lastSearch;
            else
            {
                weak = SearchUtils.getBestInstance(timer);
                weak.search(null, dom, endings);
            }
            
            // Both measures are taken from the search before the move at this index. The phase
            // labels at the end of the chain use them.
            variance[index] = calcVariance(weak.rootNode());
            solved[index] = NodeUtilities.getDepth(weak.rootNode());
            
            System.out.println("Variance["+index+"]="+variance[index]);
            // Apply move to dom to see if game is over, in which case
            // we don't do a strong search.
            Domain postMove = dom.deepCopy();
            // Applying the move to a copy leaves dom at the before-move position, which Annotate
            // needs along with both searches.
            String move = moveList[index];
            String notes = "";
            DomainUtils.applyAction(postMove, move);
            // After a move that ends the game, there is no later position to search, so the
            // last-move note is built from the before-move search alone.
            if (postMove.isTerminal())
            {
                notes = Annotate.last(dom, weak, move);
                currentGame.annotate(index, notes);
            }
            else
            {
                // The after-move search is the one the note is built from, alongside the
                // before-move search. It also becomes lastSearch for the next step.
                Search strong = SearchUtils.getBestInstance(timer);
                strong.search(null, postMove, endings);
                notes = Annotate.annotate(dom, weak, strong, move);
                currentGame.annotate(index, notes);
                System.out.println("Applying "+index+". "+move);
                // dom is only advanced in the non-terminal case, and only after both searches,
                // keeping it at the position the next step expects.
                DomainUtils.applyAction(dom, move);
                if (dom.isTerminal())
                    System.out.println("Domain now in terminal state");
                lastSearch = strong;
            }
            // for convenience, post the evaluation for the current node (before the move is applied)
            monitor.setProgress(index);
            monitor.setNote(notes);
            // Cancelling stops the chain before the next step is queued. Annotations already
            // written stay in the game.
            if (monitor.isCanceled())
            {
                System.out.println("User cancelled");
                return;
            }
            // Each step queues the next with index + 1 until every entry after Start is done.
            if (index + 1 < moveList.length)
            {
                 SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        annotateDoTheWork(timer, dom, initialState, index + 1);
                    }});
            }
            else
            {
                // After the last move, the final state's description is stored at index
                // moveList.length, and the editor is refreshed for the entry on show.
                currentGame.annotate(moveList.length, dom.stateDescription());
                changeAnnotext(currentGame.annotation()[currentIndex]);
                // The loop scans from entry 1. A non-negative depth adds the end-game note and
                // stops the scan. Before that, the first variance above 0.2 adds the middle-game
                // note. With solved = {-1,-1,-1,4} and variance = {0,0.1,0.3,0.5}, entry 2 gets
                // the middle note and entry 3 the end note.
                boolean foundMiddle = false;
                boolean foundEnd = false;
                // Look for start of middle game, end game
                for (int i  = 1; i < moveList.length && ! foundEnd; ++i)
                {
                    if (solved[i] >= 0)
                    {
                        String ann = currentGame.annotation()[i];
                        currentGame.annotate(i, ann + " The beginning of the end game.");
                        foundEnd = true;
                    }
                    else if (!foundMiddle && variance[i] > 0.2)
                    {
                        String ann = currentGame.annotation()[i];
                        currentGame.annotate(i, ann + " The beginning of the middle game.");
                        foundMiddle = true;
                    }
                }
                // The monitor is closed only on completion; a step that throws is printed and ends
                // the chain without closing it.
                monitor.close();
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    public void valueChanged(ListSelectionEvent e)
    {
        // Called for each selection change, including changes made by setCurrentIndex itself.
        int newIndex = moveDisplay.getSelectedIndex();
        setCurrentIndex(newIndex);
    }

    public void changeAnnotext(final String value)
    {
        // Queued on the event queue, so the text is replaced after the current event has been
        // handled.
        SwingUtilities.invokeLater(new Runnable() { @Override public void run() { annotationArea.setText(value); } } );
    }
    
    
    
    /**
     * Move list whose tooltips show each entry's annotation; selecting an entry jumps the board to
     * it.
     */
    public ListPlus moveDisplay;
    
    /** Calculates the standard deviation of the mean values of the
     *  non-null children of this node; returns 0 if there are none.
     */
    private static double calcVariance(DisplayNode n)
    {
        float max = -1;
        float min = 1;
        float sum = 0;
        float sumSq = 0;
        int count = 0;
        // Only non-null children are counted; with none, count stays 0 and the result is 0.
        for (DisplayNode child : n.children())
        {
            if (child != null)
            {
                float val = child.meanValue();
                max = Math.max(max, val);
                min = Math.min(min,  val);
                sum += val;
                sumSq += val*val;
                ++count;
            }
        }
        if (count == 0)
            return 0;
        // Population standard deviation, computed as the root of the mean of squares minus the
        // square of the mean. Children with means 0.5 and -0.5 give sqrt(0.5/2 - 0) = 0.5.
        return (float)Math.sqrt(sumSq / count - (sum*sum)/(count*count));
    }
}
