/*
 * Runs a debuggable alpha-beta search to a chosen depth on a deep copy of the current game state,
 * then shows the explored search tree in a modal JTree. The constructor builds a toolbar with
 * heuristic and search-settings editors, a search chooser, depth buttons 1 to 12 and a close
 * button, all routed to actionPerformed. Any command that actionPerformed does not match by name
 * is parsed as a depth. A depth press writes limits into searchParams, runs the search and
 * rebuilds the tree under the fixed root: decorate turns each search node into labelled tree rows,
 * replaying each move on its own domain copy. A popup trigger on a row rebuilds the chain of move
 * descriptions from its tree path and opens a GamePopup on a copy of the wrapper with that
 * history.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.TurnType;
import aiai.core.utility.Environment;
import aiai.core.utility.ResourceUtilities;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.utility.ControlUtilities;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import search.DebuggableSearch;
import search.Heuristic;
import search.SearchUtils;
import search.node.AlphaBetaNode;
import search.node.DisplayNode;

/**
 * Display a jtree of nodes explored by an AB search
 */

public class ABExplorer extends JDialog implements TreeSelectionListener, ActionListener, MouseListener
{

    /**
     * Per-row icons: SKIPPED marks children not searched at the parent's last depth, CUT marks
     * out-of-range children, ALPHA and BETA mark the side to move, RANDOM marks chance turns, and
     * INFO marks informational rows.
     */
    private static final ImageIcon SKIPPED = new ImageIcon(Toolkit.getDefaultToolkit()
                                                                 .getImage(ResourceUtilities.locateResource("/res/drawable/", "skipped16.png")));
    private static final ImageIcon CUT     = new ImageIcon(Toolkit.getDefaultToolkit()
                                                                  .getImage(ResourceUtilities.locateResource("/res/drawable/", "cut16.png")));
    private static final ImageIcon INFO    = new ImageIcon(Toolkit.getDefaultToolkit()
                                                                  .getImage(ResourceUtilities.locateResource("/res/drawable/", "info16.png")));
    private static final ImageIcon ALPHA   = new ImageIcon(Toolkit.getDefaultToolkit()
                                                                  .getImage(ResourceUtilities.locateResource("/res/drawable/", "alpha16.png")));
    private static final ImageIcon BETA    = new ImageIcon(Toolkit.getDefaultToolkit()
                                                                  .getImage(ResourceUtilities.locateResource("/res/drawable/", "beta16.png")));
    private static final ImageIcon RANDOM  = new ImageIcon(Toolkit.getDefaultToolkit()
                                                                   .getImage(ResourceUtilities.locateResource("/res/drawable/", "die16.png")));

    /**
     * These strings serve as both button labels and action commands; the four names are matched in
     * actionPerformed, and every other command is read as a search depth.
     */
    private static final String SEARCH        = "Search";
    private static final String CLOSE         = "Close";
    private static final String MOD_AB        = "Settings";
    private static final String MOD_HEURISTIC = "Heuristics";
    /**
     * Comparator results used when sorting children in decorate: a negative value puts the first
     * argument earlier.
     */
    private static final int    A_FIRST       = -1;
    private static final int    B_FIRST       = 1;
    private static final int    SAME          = 0;

    /**
     * User object of every tree node except the root. The move field holds the action description
     * that showPosition collects to rebuild a history. It is null for info rows, so they cannot be
     * opened as positions. toString supplies the row text.
     */
    static class NodeData
    {
        final String move;
        final String label;
        final ImageIcon icon;

        public NodeData( String theMove, String theLabel, ImageIcon theIcon )
        {
            move  = theMove;
            label = theLabel;
            icon  = theIcon;
        }

        public String toString()
        {
            return label;
        }
    }


    private static final long serialVersionUID = -3536170717624783731L;

    /**
     * The root node is created once as a plain "Start" string node; each search replaces its
     * children, and the renderer gives it the default icon because it holds no NodeData.
     */
    private final DefaultMutableTreeNode root;
    private final JScrollPane            pane;
    private final JTree                  tree;

    /**
     * This is the working copy that gets searched and replayed; it is replaced when the heuristics
     * are edited. dw keeps the caller's wrapper for its config, action history and popup copies.
     */
    private        Domain         domain;
    private final DomainWrapper   dw;
    private final JComboBox<String> searchBox;

    /**
     * Holds the last depth button pressed; it stays -1 until the first search runs.
     */
    private int               currentDepth = -1;
    private DebuggableSearch  search;
    private Map<String,Object> searchParams;
    /**
     * Captured once from the initial copy and used as the index of "our" score in the heuristic
     * row.
     */
    private final int         searchOwner;

    public ABExplorer( DomainWrapper theDomainWrapper )
    {
        // Application-modal, so the rest of the application is blocked until the dialog is hidden;
        // the parent frame is looked up in Context under "mainWindow".
        super((Frame)Context.get("mainWindow"), "AlphaBetaExplorer", Dialog.ModalityType.APPLICATION_MODAL);

        // A deep copy, so searches and replays here never move the wrapper's own domain.
        domain      = theDomainWrapper.domain().deepCopy();
        dw          = theDomainWrapper;
        searchOwner = domain.getOwner();

        // Requests 90% of the scaled screen; for example, 1920x1080 gives 1728x972.
        Dimension screenSize = Environment.getScaledScreenResolution();
        int screenW          = (int) (screenSize.getWidth()*0.9);
        int screenH          = (int) (screenSize.getHeight()*0.9);
        setSize(screenW, screenH);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS));
        getContentPane().add(topPanel);

        root = new DefaultMutableTreeNode("Start");
        tree = new JTree(root);
        tree.addTreeSelectionListener(this);
        tree.addMouseListener(this);
        // The renderer keeps the default text and selection painting and only swaps in the
        // NodeData icon, leaving nodes such as the root with their default icon.
        tree.setCellRenderer(new DefaultTreeCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTreeCellRendererComponent( final JTree t,
                                                           final Object value,
                                                           final boolean sel,
                                                           final boolean expanded,
                                                           final boolean leaf,
                                                           final int row,
                                                           final boolean isFocus )
            {
                super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, isFocus);

                DefaultMutableTreeNode jnode = (DefaultMutableTreeNode) value;

                if( jnode.getUserObject() instanceof NodeData )
                {
                    NodeData data = (NodeData) jnode.getUserObject();
                    setIcon(data.icon);
                }

                return this;
            }
        });

        pane = new JScrollPane(tree);
        topPanel.add(pane);

        JLabel label = new JLabel("[Context Menu] on a move to see the position after that move.  Double-click to expand.");
        topPanel.add(ControlUtilities.leftJustify(label));

        JLabel cutLabel = new JLabel("CUT: Move cut because outside alpha-beta range.");
        topPanel.add(ControlUtilities.leftJustify(cutLabel));

        JLabel skippedLabel = new JLabel("SKIPPED: move not updated on last pass because a sibling caused a cutoff.");
        topPanel.add(ControlUtilities.leftJustify(skippedLabel));

        JPanel toolBar = new JPanel();
        toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.LINE_AXIS));

        topPanel.add(toolBar);

        // end spiel and controls
        JButton heuristics = new JButton(MOD_HEURISTIC);
        heuristics.setActionCommand(MOD_HEURISTIC);
        heuristics.addActionListener(this);

        toolBar.add(heuristics);

        JButton params = new JButton(MOD_AB);
        params.setActionCommand(MOD_AB);
        params.addActionListener(this);

        toolBar.add(params);

        // The chooser lists the debuggable AB searches. "AlphaBeta" is preselected before the
        // listener is attached, so that selection does not fire a SEARCH event.
        String[] searches = SearchUtils.listDebuggableABSearches();

        searchBox = new JComboBox<>(searches);
        toolBar.add(searchBox);

        searchBox.setActionCommand(SEARCH);
        String searchName = "AlphaBeta";

        searchBox.setSelectedItem(searchName);
        searchBox.addActionListener(this);

        // If no search has this name, search and searchParams stay null, and the guard in
        // actionPerformed makes depth buttons do nothing.
        search = (DebuggableSearch)SearchUtils.namedSearch(searchName);

        if( search != null )
        {
            searchParams = search.defaults();
        }

        // Each button's command is its depth as a string, such as "7", which actionPerformed turns
        // back into an int.
        for( int depth=1; depth<=12; ++depth )
        {
            JButton button = new JButton(""+depth);
            button.setActionCommand(""+depth);
            button.addActionListener(this);
            toolBar.add(button);
        }

        JButton button = new JButton(CLOSE);
        button.setActionCommand(CLOSE);
        button.addActionListener(this);

        toolBar.add(button);

        pack();
        setLocationRelativeTo((Frame) Context.get("mainWindow"));
    }

    /**
     * Recursively mirrors an AlphaBetaNode into tree rows: first info rows for the state, the turn
     * type, hash and heuristic, and the search depth, then one row per child. Each child row
     * recurses with a domain copy advanced by that child's action. Search nodes of other types add
     * nothing.
     */
    private void decorate( DefaultMutableTreeNode treeNode, Domain dom, DisplayNode searchNode )
    {
        if( searchNode instanceof AlphaBetaNode )
        {
            AlphaBetaNode node = (AlphaBetaNode) searchNode;

            // Newlines in the state description are flattened because a tree row shows one line;
            // info rows are created with allowsChildren false.
            treeNode.add(new DefaultMutableTreeNode(new NodeData(null, dom.stateDescription().replace("\n", "  "), INFO), false));
            if( dom.getTurnType() != TurnType.CHOICE )
                treeNode.add(new DefaultMutableTreeNode(new NodeData(null, dom.getTurnType().toString()+" turn: "+dom.getTurnTypeDescription(), INFO), false));

            // Any exception from the cast or from calcHeuristics just omits the hash and heuristic
            // row.
            try
            {
                int[] scores = ((Heuristic) dom).calcHeuristics();
                // Computes own score minus the sum of the other agents' scores, with agents
                // indexed from 1. For example, with two agents, owner 1 and scores 10 and 4, the
                // result is 20-10-4 = 6.
                int sum = 2*scores[searchOwner];
                for( int i=1; i<=dom.numAgents(); ++i )
                    sum -= scores[i];
                treeNode.add(new DefaultMutableTreeNode(new NodeData(null, "hash="+Long.toHexString(dom.hash())+", heuristic="+sum, INFO), false));
            }
            catch( Exception e )
            {
                // ignore: doesn't implement Heuristic
            }

            if( node.lastSearchDepth >= 0 )
                treeNode.add(new DefaultMutableTreeNode(new NodeData(null, "@depth="+node.lastSearchDepth, INFO), false));

            // Sorting a clone leaves the search node's own child order untouched.
            DisplayNode[] children = searchNode.children().clone();

            // Nulls sort last and AlphaBetaNodes sort before other nodes. Then a lower rangeMin
            // comes first, then a higher rangeMax, then junk before non-junk, then more visits.
            // For example, [-5<v<10] and [-5<v<20] place the second first.
            Arrays.sort(children, (a, b) ->
            {
                if( b == null && a == null )
                    return SAME;

                if( b == null )
                    return A_FIRST;

                if( a == null )
                    return B_FIRST;

                if( a instanceof AlphaBetaNode && !(b instanceof AlphaBetaNode) )
                    return A_FIRST;

                if( b instanceof AlphaBetaNode && !(a instanceof AlphaBetaNode) )
                    return B_FIRST;

                AlphaBetaNode a1 = (AlphaBetaNode) a;
                AlphaBetaNode b1 = (AlphaBetaNode) b;

                if( a1.rangeMin < b1.rangeMin )
                    return A_FIRST;
                if( b1.rangeMin < a1.rangeMin )
                    return B_FIRST;

                if( a1.rangeMax > b1.rangeMax )
                    return A_FIRST;
                if( b1.rangeMax > a1.rangeMax )
                    return B_FIRST;

                // A child counts as junk if it was searched shallower than its parent, never
                // visited, or falls outside its alpha-beta range.
                boolean aJunk = a1.lastSearchDepth < node.lastSearchDepth || a1.visits()==0 || !a1.isInRange();
                boolean bJunk = b1.lastSearchDepth < node.lastSearchDepth || b1.visits()==0 || !b1.isInRange();

                if( aJunk && !bJunk )
                    return A_FIRST;
                if( bJunk && !aJunk )
                    return B_FIRST;

                // Subtracting b from a sorts by visits in descending order; for example, 3 and 9
                // visits put the 9-visit child first.
                return b.visits()-a.visits();
            });

            for( DisplayNode dn : children )
            {
                try
                {
                    if( dn instanceof AlphaBetaNode )
                    {
                        AlphaBetaNode searchChild = (AlphaBetaNode) dn;

                        // Only children searched at least as deep as this node and visited get
                        // full statistics; the rest are labelled SKIPPED but are still expanded
                        // recursively.
                        if( searchChild.lastSearchDepth >= node.lastSearchDepth && searchChild.visits() != 0 )
                        {
                            String move = dom.actionDescription(searchChild.n());
                            // Chance turns add the action's weight to two decimals. Range bounds
                            // equal to plus or minus 1073741823 print as "min" and "max". The mrs
                            // part appears only when meanRandomScore is non-zero.
                            String label = move+(dom.getTurnType()==TurnType.RANDOM?" p="+Definitions.twodp.format(dom.randomActionWeights()[searchChild.n()]) : "")
                                           + (searchChild.isInRange() ? "" : " xxx CUT xxx")
                                           + " visits=" + searchChild.visits()
                                           + " score=" + searchChild.value + "(" + searchChild.valueDescription() + ")"
                                           + (searchChild.meanRandomScore!=0 ? " mrs=" + searchChild.meanRandomScore : "")
                                           + " range=[" + (searchChild.rangeMin == -1073741823 ? "min" : Integer.toString(searchChild.rangeMin)) + " < v < " + (searchChild.rangeMax == 1073741823 ? "max" : Integer.toString(searchChild.rangeMax)) + "]";
                            // The action is applied to a copy so that dom stays at the parent
                            // position for the remaining siblings.
                            Domain childDom  = dom.deepCopy();
                            childDom.applyNthAction(searchChild.n());

                            // CUT takes precedence, then RANDOM on chance turns. Otherwise ALPHA
                            // is chosen when the mover at dom matches the current domain's owner,
                            // and BETA when it does not.
                            ImageIcon icon = !searchChild.isInRange() ? CUT
                                             : (dom.getTurnType() == TurnType.RANDOM ? RANDOM
                                                                                     : (domain.getOwner() == dom.getOwner() ? ALPHA
                                                                                                                            : BETA));

                            DefaultMutableTreeNode treeChild = new DefaultMutableTreeNode(new NodeData(move, label, icon), true);
                            treeNode.add(treeChild);
                            decorate(treeChild, childDom, searchChild);
                        }
                        else
                        {
                            String move = dom.actionDescription(searchChild.n());
                            String label = move+(dom.getTurnType()==TurnType.RANDOM?" p="+Definitions.twodp.format(dom.randomActionWeights()[searchChild.n()]) : "")
                                           + " xxx SKIPPED xxx";
                            Domain childDom  = dom.deepCopy();
                            childDom.applyNthAction(searchChild.n());

                            DefaultMutableTreeNode treeChild = new DefaultMutableTreeNode(new NodeData(move, label, SKIPPED), true);
                            treeNode.add(treeChild);
                            decorate(treeChild, childDom, searchChild);
                        }
                    }
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Selection changes are ignored; positions open only through the popup trigger.
     */
    @Override
    public void valueChanged( final TreeSelectionEvent e )
    {

    }

    /**
     * Named commands return from inside the switch. Only a command outside the switch reaches the
     * depth search below, where Integer.parseInt throws for non-numeric text and the outer catch
     * prints it.
     */
    @Override
    public void actionPerformed( final ActionEvent e )
    {
        try
        {
            switch( e.getActionCommand() )
            {
                case MOD_HEURISTIC:
                {
                    // The config is copied into a new map and its "heuristics" entry is handed to
                    // the editor.
                    Map<String,Object> dc = new HashMap<>();
                    dc.putAll(dw.domConfig());
                    Map<String,Object> h = (Map<String,Object>) JSONUtilities.objectFromPath(dc, "heuristics");
                    GenericMglEditorDialog dlg = new GenericMglEditorDialog("Set domain parameters", h);
                    dlg.setVisible(true);

                    // On confirm, the domain is rebuilt from dw with the same board size and seed,
                    // and the wrapper's action history is replayed so that the searched position
                    // matches the game again.
                    if( !dlg.isCancelled )
                    {
                        int[] history = dw.actionHistory();
                        long seed = domain.getSeed();
                        int boardSize = dw.boardSize();
                        domain = new DomainWrapper(dw, boardSize, seed, null).domain();

                        for( int action : history )
                        {
                            domain.applyNthAction(action);
                        }
                    }
                    return;
                }

                case MOD_AB:
                {
                    // The settings editor works on searchParams, which take effect at the next
                    // depth press when they are passed to init.
                    GenericMglEditorDialog dlg = new GenericMglEditorDialog("Set search parameters", searchParams);
                    dlg.setVisible(true);
                    return;
                }

                case SEARCH:
                {
                    // Switching search replaces searchParams with the new search's defaults, so
                    // earlier edits to the settings are lost.
                    search = (DebuggableSearch) SearchUtils.namedSearch((String)searchBox.getSelectedItem());
                    searchParams = search.defaults();
                    System.out.println("Selected search: " + search.toString());
                    return;
                }

                case CLOSE:
                {
                    // Only hides the dialog; the window's own close button disposes it through
                    // DISPOSE_ON_CLOSE.
                    setVisible(false);
                    return;
                }
            }

            if( search != null ) // a depth button must have been pressed
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                currentDepth = Integer.parseInt(e.getActionCommand());
                // Time and iteration limits are set to -1, and the depth comes from the pressed
                // button.
                searchParams.put("maxSearchSecs", -1.0);
                searchParams.put("searchDepth", currentDepth);
                searchParams.put("maxIterations", -1);
                // prepareForDebug runs before init, and both run before search, on every press;
                // only domain is passed to search, with the other arguments null.
                search.prepareForDebug(new HashMap<>());
                search.init(searchParams);
                search.search(null, domain, null);
                DisplayNode sroot = search.rootNode();
                // The old results are cleared before the summary row and the new subtree are
                // added; reload then tells the JTree that the structure under root has changed.
                root.removeAllChildren();
                Map<String,Object> stats = search.stats();
                StringBuilder sb = new StringBuilder();
                // Depth and seconds are shown only when both stats are present; otherwise the
                // summary starts directly with ", PV:".
                Integer  depth    = (Integer)stats.get("Depth");
                Double   duration = (Double)stats.get("Seconds");
                if( depth != null && duration != null )
                    sb.append("Depth ").append(depth).append(", secs=").append(duration);
                int[]   PV = (int[])stats.get("PV");

                sb.append(", PV:").append(pvToString(PV, domain));
                root.add(new DefaultMutableTreeNode(new NodeData(null, sb.toString(), INFO), false));
                decorate(root, domain, sroot);
                ((DefaultTreeModel) tree.getModel()).reload(root);
                setCursor(Cursor.getDefaultCursor());
            }
        }
        catch( Exception e1 )
        {
            e1.printStackTrace();
        }
    }

    /**
     * Walks the principal variation on a copy, printing each action description and applying the
     * move. When an index falls outside 0..numActions-1, that move and all later ones print as
     * "#n", or "rnd" on a chance turn, and are not applied. For example, {2,7,1} with 5 actions
     * after move 2 gives "[desc2,#7,#1]". A null pv gives "[]".
     */
    private static String pvToString( int[] pv, Domain domain )
    {
        if( pv == null )
        {
            return "[]";
        }

        StringBuilder sb     = new StringBuilder();
        Domain        copy   = domain.deepCopy();
        boolean       borked = false;

        for( int move : pv )
        {
            // An empty builder marks the first element, which gets the opening bracket; later
            // elements get a comma.
            sb.append(sb.length()==0 ? "[" : ",");
            if( move < 0 || move >= copy.numActions() )
            {
                borked = true;
                sb.append(copy.getTurnType()==TurnType.RANDOM?"rnd":"#"+move);
            }
            else
            {
                if( borked )
                {
                    sb.append(copy.getTurnType()==TurnType.RANDOM?"rnd":"#"+move);
                }
                else
                {
                    sb.append(copy.actionDescription(move));
                    copy.applyNthAction(move);
                }
            }
        }

        sb.append("]");
        return sb.toString();
    }

    @Override public void mouseClicked( final MouseEvent e )
    {

    }

    @Override public void mouseEntered( final MouseEvent e )
    {

    }

    @Override public void mouseExited( final MouseEvent e )
    {

    }

    /**
     * Popup triggers are checked on both press and release, because Swing platforms differ on
     * which mouse event reports them.
     */
    @Override public void mousePressed( final MouseEvent e )
    {
        if( e.isPopupTrigger() )
        {
            // Determine if a node was clicked. We get the row at the
            // click point.
            int selRow = tree.getRowForLocation(e.getX(), e.getY());

            // Get the path to the mouse cursor. This will be used if
            // we need to select a row.
            TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
            // A row index of -1 means the click missed every row.
            if( selRow != -1 )
            {
                showPosition(selPath);
            }
        }
    }

    /**
     * Collects move descriptions from the clicked node up through its parents, reverses them into
     * root-first order and opens a GamePopup on a copy of dw with that history. Info rows return
     * early because their move is null.
     */
    private void showPosition( final TreePath selPath )
    {
        List<String> moves    = new ArrayList<>();
        DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();
        if( !(lastNode.getUserObject() instanceof NodeData) )
        {
            return;
        }
        String lastMove = ((NodeData) lastNode.getUserObject()).move;
        if( lastMove == null )
        {
            return;
        }
        moves.add(lastMove);

        // The walk stops at the root, whose user object is a plain String rather than NodeData;
        // info rows cannot have children, so every parent passed on the way is a move row.
        while( lastNode.getParent()!= null )
        {
            lastNode = (DefaultMutableTreeNode) lastNode.getParent();
            Object o = lastNode.getUserObject();
            if( !(o instanceof NodeData) )
            {
                break;
            }

            String move = ((NodeData) o).move;
            moves.add(move);
        }

        try
        {
            String[] history = new String[moves.size()];
            int count = 0;

            // Reverses leaf-first order into root-first order; for example, [c,b,a] becomes
            // [a,b,c].
            for( int i=moves.size()-1; i >= 0; --i )
            {
                history[count++] = moves.get(i);
            }

            JDialog dlg = new GamePopup(DomainWrapper.copyWithAltHistory(dw, history));
            dlg.setVisible(true);
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors mousePressed so that the position opens whichever event carries the popup trigger.
     */
    @Override public void mouseReleased( final MouseEvent e )
    {
        // show the player's position
        if( e.isPopupTrigger() )
        {
            // Determine if a node was clicked. We get the row at the click point.
            int selRow = tree.getRowForLocation(e.getX(), e.getY());

            // Get the path to the mouse cursor. This will be used if we need to select a row
            TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());

            if( selRow != -1 )
            {
                showPosition(selPath);
            }
        }
    }
}
