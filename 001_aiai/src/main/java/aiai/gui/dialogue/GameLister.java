/*
 * Shows a modal dialog with a tree of the game files found under a folder beside the application,
 * a preview panel and a description pane, and leaves the chosen path in selectedFile for the
 * caller to read once the dialog is hidden. The constructor builds the tree, preselects the
 * currently loaded game if it is among the files, and lays out tree, preview and description side
 * by side. Each file selection rebuilds the description and either loads the game into the preview
 * or starts a timer that steps a playout once a second. OK, Cancel, a double click on a file and
 * closing the window all cancel that timer before the dialog goes away.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.IconDecorations;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.icons.main.GlyphImages;
import aiai.core.utility.Environment;
import aiai.core.utility.FileUtils;
import aiai.gui.GameViewPanel;
import aiai.gui.RulesPane;
import aiai.gui.dialogue.animation.Animation;
import aiai.gui.dialogue.animation.Playout;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 *
 * Dialog to browse and preview the game files found under a folder
 *
 *
 */
public class GameLister extends JDialog implements ActionListener, TreeSelectionListener, MouseListener
{
    private static final long serialVersionUID = 3833740886955915749L;

    private static final String OK = "OK";
    private static final String CANCEL = "Cancel";
    
    /**
     * Square preview panel sized in the constructor; both loadGame and the timed Playout draw into
     * it.
     */
    GameViewPanel view;
    private JTree searchBox;
    private final RulesPane gameDescription;
    /**
     * Result for the caller: the path built from tree node names after OK or a double click, null
     * after Cancel, and still null if the window was closed without a choice.
     */
    public  String selectedFile;
    /**
     * Drives the random-game preview; replaced on each file selection and cancelled on every path
     * that hides or closes the dialog, since otherwise it keeps animating into the view.
     */
    Timer timer;
    
    /** enumeration of the modes to operate the viewer in */
    public enum AnimationMode
    {
        RANDOM_GAME,
        REPLAY,
        PUZZLE,
        STATIC;
    }

    /**
     * Tree path to the node of the currently loaded game, set by fillTree when a listed file is
     * that same file; stays null when nothing matches.
     */
    private TreePath startSelection=null;


    private final JScrollPane descriptionPane;

    /**
     * Tree width in pixels, fraction of the available size kept as margin, share of the width
     * aimed at the preview, and lower bound for the first description width estimate.
     */
    private static final int TREE_WIDTH = 200;
    private static final double MARGIN_PCT = 0.1;
    private static final double GAME_PCT = 0.6;
    private static final int MIN_DESC_WIDTH = 400;

    /**
     * Data structure for storing icons to display in the tree
     *
     */
    @SuppressWarnings("javadoc")
    public static class IconTreeNode extends DefaultMutableTreeNode
    {
        private static final long serialVersionUID = -6873491686868130934L;
        public ImageIcon myIcon;
        public String    label;
        public String    hover;
        public String    path;

        /**
         * Only the file name becomes the node's user object, and getSelectedFilePath rebuilds
         * paths from these names.
         */
        public IconTreeNode(String filename,String filepath)
        {
            super(filename);
        }
    }

    /**
     * Folder and game icons that fillTree installs into UIManager before the tree is created.
     */
    private static final Icon OPEN = GlyphImages.FOLDER_OPEN.toIcon(IconDecorations.NONE),
                              CLOSED = GlyphImages.FOLDER_CLOSED.toIcon(IconDecorations.NONE),
                              GAME = GlyphImages.GAME_FILE.toIcon(IconDecorations.NONE);
    /**
     * What mode to operate the viewer in.
     */
    AnimationMode animationMode;

    /**
     * Create a dialog window to preview the MGL files found in the subpath from the application location
     *
     * @param animationMode  What type of move animation to display {@link AnimationMode}
     * @param subpath The subpath off the base directory to display MGL files found there
     * @param extension Which type of game files to select
     */
    public GameLister(final AnimationMode animationMode,final String subpath,final String extension)
    {
        // Application-modal and owned by the main window from Context, so setVisible(true) blocks
        // the caller until the dialog is hidden.
        super((Frame)Context.get("mainWindow"),"Choose Game | *."+extension,ModalityType.APPLICATION_MODAL);
        final JFrame frame =  (JFrame)Context.get("mainWindow");
        this.animationMode = animationMode;
        // Closing through the window decoration bypasses actionPerformed, so the timer is stopped
        // here as well.
        addWindowListener(new WindowAdapter()
        { 
            @Override
            public void windowClosing(WindowEvent e)  
            {
                if (timer != null)
                    timer.cancel();
                timer = null;
                e.getWindow().dispose();
            }
        });
        final JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.PAGE_AXIS));
        getContentPane().add(topPanel);
        final DomainWrapper dw = Context.getDomainWrapper();
        // Loaded game as a File so fillTree can preselect it; null when the domain has no file
        // name.
        final File current = dw.hasFileName() ? FileUtils.fixFileName(dw.getFileName()) : null;
        // Must run before searchPane is built, because it creates searchBox and sets
        // startSelection.
        fillTree(current,FileUtils.getAppLocation()+subpath, extension);
        final JScrollPane searchPane = new JScrollPane(searchBox);
        searchPane.setMinimumSize(new Dimension(TREE_WIDTH,0));
        Dimension dm = Environment.getScaledScreenResolution();

        // Available width is the frame width capped by the screen width less the tree; height is
        // the frame height capped by the screen.
        int width = Math.min(frame.getWidth(),(int)(dm.getWidth()-TREE_WIDTH));

        int  height = Math.min(frame.getHeight(),(int)(dm.getHeight()));
        System.out.println("getGraphicsConfiguration - Obtained screen size: " + width+"," +height);
        width = (int)(width * (1.0 - MARGIN_PCT));
        height = (int)(height * (1.0- MARGIN_PCT));
        // Example with a 1600 by 1000 frame on a 1920 by 1080 screen: 1600 and 1000 shrink to 1440
        // and 900, the first estimate is max(400, 576 - 200) = 400, leaving gameWidth 1040 and a
        // square of min(1040, 900) = 900.
        int descWidth = Math.max(MIN_DESC_WIDTH,(int)((width * (1.0 - GAME_PCT))-TREE_WIDTH));

        int gameWidth = width-descWidth;
        int sz = Math.min(gameWidth,height);
        // Recomputed so tree, square view and description add up to width; in the example it
        // becomes 1440 - 900 - 200 = 340, which can be below MIN_DESC_WIDTH when the height limits
        // the square.
        descWidth = width - sz - TREE_WIDTH;
        view = new GameViewPanel(sz,sz,false,false,Drawer.ActionDisplayOption.NONE);
        gameDescription = new RulesPane("");
        descriptionPane = new JScrollPane(gameDescription);
        descriptionPane.setPreferredSize(new Dimension(descWidth,0));
        // Two nested splits give tree, preview and description from left to right.
        final JSplitPane split1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,searchPane,view);
        final JSplitPane split2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,split1,descriptionPane);

        topPanel.add(split2);
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.LINE_AXIS));
        topPanel.add(buttonPanel);
        buttonPanel.add(Box.createHorizontalGlue());
        final JButton ok = new JButton(OK); 
        ok.setActionCommand(OK);
        ok.addActionListener(this);
        buttonPanel.add(ok);
        final JButton cancel = new JButton(CANCEL); 
        cancel.setActionCommand(CANCEL);
        cancel.addActionListener(this);
        buttonPanel.add(cancel);
        // Done only after view, gameDescription and descriptionPane exist, because
        // setSelectionPath fires valueChanged, which fills the description and preview for the
        // preselected game.
        if (startSelection != null)
        {
            searchBox.expandPath(startSelection);
            searchBox.scrollPathToVisible(startSelection);
            searchBox.setSelectionPath(startSelection);
        }
        
        
        pack();
        setLocationRelativeTo(frame);
    }

    /**
     * Load the MGL games from the subpath into a JTree representation.
     * This creates the tree then hides the root.
     *
     * @param current       The currently selected or loaded game, null if nothing is loaded currently
     * @param rootPath      The root directory to start building the hierarchy from
     * @param fileExtension The file type to build from (used to filter out non-matching files)
     */
    @SuppressWarnings("unchecked")
    private void fillTree(final File current, final String rootPath, final String fileExtension)
    {
        
        // The root label is hidden in the tree but is still the first element of every path
        // getSelectedFilePath builds.
        IconTreeNode root = new IconTreeNode("mgl",null);
        recurseAddFiles(current,root,new File(rootPath), fileExtension);
        // The tree's cell renderer reads these UIManager defaults when it is created, so they must
        // be set before new JTree; they also change the defaults for trees created later.
        UIManager.put("Tree.closedIcon",CLOSED);
        UIManager.put("Tree.openIcon",OPEN);
        UIManager.put("Tree.leafIcon",GAME);
        searchBox = new JTree(root);
        searchBox.setRootVisible(false);
        // Single selection keeps getLastSelectedPathComponent equal to the one chosen node.
        searchBox.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        searchBox.addTreeSelectionListener(this);
        searchBox.addMouseListener(this);
    }
    
    /**
     * Recursive compiler of the Jtree elements.
     *
     * @param current       The currently loaded game, null if none
     * @param parent        The tree node to add the entries to
     * @param currentFolder The folder to process
     * @param extension     The extension type we want to look for.    
     */
    private void recurseAddFiles(File current, IconTreeNode parent, File currentFolder, String extension)
    {
        // listFiles returns null when the folder is not a directory or cannot be read, which ends
        // this branch quietly.
        File[] entries = currentFolder.listFiles();
        if (entries == null)
            return;
        // Case-sensitive name order, so upper-case names sort before lower-case ones.
        Arrays.sort(entries,(f1,f2) -> f1.getName().compareTo(f2.getName()));
        for (File f : entries)
            if (f != null)
            {
                // Every subfolder gets a node, even when no matching file lies below it.
                if (f.isDirectory()) 
                {
                    String name = f.getName();        
                    IconTreeNode folder = new IconTreeNode(name,null);
                    parent.add(folder);
                    recurseAddFiles(current,folder,f, extension);
                }
                else
                {
                    //prune out non-extension files up front
                    String name = f.getName();
                    String loname = name.toLowerCase();
                    // Only the file name is lower-cased, so this matches when the extension is
                    // given in lower case.
                    if (loname.endsWith(extension))
                    {
                        IconTreeNode child = new IconTreeNode(name,f.getAbsolutePath());
                        parent.add(child);
                        try
                        {
                            // Compares file identity rather than path text, so a differently
                            // written path to the loaded game still preselects it; an IOException
                            // is printed and the node stays in the tree.
                            if (current!= null && Files.isSameFile(f.toPath(),current.toPath()))
                                startSelection = new TreePath(child.getPath());
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // OK stores the selected path and Cancel stores null; both stop the preview timer and
            // hide the dialog, which returns control to the code that showed it.
            switch (e.getActionCommand())
            {
                case OK:
                    selectedFile = getSelectedFilePath();
                    if (timer != null) 
                        timer.cancel();
                    timer = null;
                    setVisible(false);            
                    break;
                case CANCEL:
                    selectedFile = null;
                    if (timer != null) 
                        timer.cancel();
                    timer = null;
                    setVisible(false);                    
                    break;
                default:
                    System.out.println("Unexpected message "+e.getActionCommand()+" in AiSelectionDialog/actionPerformed");
                    break;
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Get the path to the file selected
     * @return A {@link String}
     */
    private final String getSelectedFilePath()
    {
        final StringBuilder sb = new StringBuilder();   
        // Walks from the selected node up to the root, prepending each name with a separator; a
        // file chess.mgl in folder board yields mgl, board and chess.mgl joined by the separator.
        // With no selection the loop never runs and the result is empty.
        for (DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)searchBox.getLastSelectedPathComponent();
                treeNode != null;	 //the root node's parent is null so exit when we get there
                treeNode = (DefaultMutableTreeNode)treeNode.getParent())
        {
            if(sb.length() > 0)sb.insert(0,File.separatorChar);
            sb.insert(0,treeNode.getUserObject());
        }
        return sb.toString();
   }

    @Override
    public void valueChanged(TreeSelectionEvent e)
    {
        try
        {
            String file = getSelectedFilePath();
            File test = FileUtils.fixFileName(file);
            // Folder selections return before the timer is touched, so a running preview keeps
            // going.
            if(test.isDirectory())
            {
                return;
            }
            

            // Stops the previous game's animation before a new preview starts.
            if (timer != null)
                timer.cancel();
            if (gameDescription != null)
            {
                final DomainWrapper dw = DomainWrapper.defaultForTesting(file);
                // Description comes from a fresh DomainWrapper for the file, wrapped to the
                // viewport width less 50 pixels.
                gameDescription.updateRules(dw.metadataAsHtml(descriptionPane.getViewport().getSize().width-50));
            }
            if (view != null)
                if (animationMode == AnimationMode.RANDOM_GAME)
                {
                    String path = file;
                    // Daemon timer named after the file; the task's initializer builds one Playout
                    // for this file, and run advances it every 1000 ms from the start, on the
                    // timer thread.
                    timer = new Timer("Animate "+file,true);
                    
                    timer.scheduleAtFixedRate(new TimerTask() 
                    {
                        Animation animation = null;
                        {
                            animation = new Playout(view,DomainWrapper.defaultForTesting(path));
                        }
                        @Override
                        public void run() 
                        {
                            animation.animate();
                        }
                    },0,1000);
                }
                else
                {
                    view.loadGame(file);
                }
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }


    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // A double click on a leaf row acts like OK; clicks off any row and non-leaf nodes are
        // ignored.
        if (e.getClickCount() != 2) 
            return;
        int selRow = searchBox.getRowForLocation(e.getX(), e.getY());
        if(selRow == -1) 
            return;
        TreeNode sel = (TreeNode)searchBox.getLastSelectedPathComponent();
        if(!sel.isLeaf())
            return;
        selectedFile = getSelectedFilePath();
        if (timer != null)
            timer.cancel();
        timer = null;
        setVisible(false);  
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

}
