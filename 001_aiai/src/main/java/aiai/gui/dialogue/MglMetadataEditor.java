/*
 * A modal dialog lists every file ending in mgl under the application's mgl folder in a tree and
 * edits the selected file, parsed as JSON into a map. Seven boolean flags appear as True/False/N/A
 * radio groups and five comma-joined category lists as checkbox grids. Selecting a node runs
 * valueChanged, getSelectedFilePath and loadFile, which fill the widgets through booleanToGUI and
 * listToGUI. Save runs updateAndSave, which copies the widgets back through booleanFromGUI and
 * listFromGUI, serializes the map and overwrites currentFile. Widgets are keyed by their JSON
 * keys, so the constructor builds them all before applying the initial selection.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;
import aiai.core.utility.Environment;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import springutils.SpringUtilities;

/**
 * Modal dialogue to edit the metadata of .mgl files.
 * Dialogue is augmented with a tree showing the file names
 * and allowing for access.
 */
public class MglMetadataEditor extends JDialog implements ActionListener, TreeSelectionListener {

    /**
     * These public labels are also checkbox texts in the family and mechanism grids, so ticked
     * ones are written into the file verbatim as category values.
     */
    public static final String VARIABLE_POWERS = "Variable Powers";
    public static final String COMBINATORIAL_2012 = "Combinatorial 2012";
    public static final String COMBINATORIAL_2013 = "Combinatorial 2013";
    public static final String COMBINATORIAL_2014 = "Combinatorial 2014";
    public static final String COMBINATORIAL_2015 = "Combinatorial 2015";
    public static final String COMBINATORIAL_2016 = "Combinatorial 2016";
    public static final String COMBINATORIAL_2017 = "Combinatorial 2017";
    public static final String COMBINATORIAL_2018 = "Combinatorial 2018";
    public static final String COMBINATORIAL_2019 = "Combinatorial 2019";
    public static final String COMBINATORIAL_2020 = "Combinatorial 2020";
    public static final String COMBINATORIAL_2021 = "Combinatorial 2021";
    public static final String UNEQUAL_SPACES = "Unequal Spaces";
    /**
     * Number of columns in each checkbox grid built by createMulti.
     */
    private static final int COLS = 5;
    /**
     * Handed, together with the end list below, to JSONUtilities.objectToString as its two
     * ordering lists when updateAndSave serializes a file.
     */
    private static final String[] PREFERRED_MGL_FILE_START_ORDER =
            {"extends", "external", "variant", "experimental", "bugged", "embargoed", "lorderix", "abstract", "detail", "world"};
    private static final String[] PREFERRED_MGL_FILE_END_ORDER = new String[]{"search", "heuristics", "class"};
    /**
     * Texts and action commands of the three radio buttons per flag; booleanToGUI and
     * booleanFromGUI switch on these exact strings, and N/A means the key is absent.
     */
    private static final String N_A = "N/A";
    private static final String FALSE = "False";
    private static final String TRUE = "True";
    private static final long serialVersionUID = 3833740886955915749L;
    private static final String SAVE = "Save";
    private static final String CLOSE = "Close";

    /**
     * File tree whose selection drives loading; built in fillTree and read by getSelectedFilePath.
     */
    private JTree searchBox;
    /**
     * Public result: set to the selected tree path on Save and to null on Close.
     */
    public String selectedFile;
    /**
     * Tree path of the entry matching the domain's current file, found in recurseAddFiles; stays
     * null when no entry matches.
     */
    private TreePath startSelection = null;
    /**
     * Radio groups keyed by flag name, which is also the JSON key they read and write; filled by
     * createOptionalBoolean.
     */
    private final Map<String, ButtonGroup> buttonGroups = new HashMap<>();
    /**
     * Checkbox arrays keyed by category name, which is also the key inside the categories map;
     * filled by createMulti.
     */
    private final Map<String, JCheckBox[]> multiLists = new HashMap<>();

    /**
     * Minimum width of the tree pane, also subtracted from the screen width in the constructor.
     */
    private static final int TREE_WIDTH = 200;
    private static final double MARGIN_PCT = 0.1;
    private static final int SPACING = 10;

    /**
     * Folder and file glyphs, installed as application-wide UIManager tree icons in fillTree.
     */
    private static final Icon OPEN =
            GlyphImages.FOLDER_OPEN.toIcon(IconDecorations.NONE);
    private static final Icon CLOSED =
            GlyphImages.FOLDER_CLOSED.toIcon(IconDecorations.NONE);
    private static final Icon GAME =
            GlyphImages.GAME_FILE.toIcon(IconDecorations.NONE);

    /**
     * Shows the path of the loaded file; changed only in loadFile after a successful parse.
     */
    private final JLabel title;

    /**
     * Parsed contents of currentFile, edited in place by the FromGUI methods before serialization;
     * null until the first successful load, which makes updateAndSave return at once.
     */
    private Map<String,Object> currentConfig;
    /**
     * Path the next save overwrites: the last file loaded, which can differ from the tree
     * selection if a later load failed.
     */
    private String currentFile;

    /**
     * Tree node whose user object is the file or folder name; getSelectedFilePath joins those
     * names into a path.
     */
    public static class IconTreeNode extends DefaultMutableTreeNode
    {
        private static final long serialVersionUID = -6873491686868130934L;

        public ImageIcon myIcon;

        public String label;

        public String hover;

        public String path;
        public IconTreeNode(final String filename, final String filepath)
        {
            super(filename);
        }
    }

    public MglMetadataEditor()
    {
        // Application-modal, so other windows are blocked while the dialog is shown; the owner is
        // the frame stored in Context under mainWindow.
        super((Frame) Context.get("mainWindow"),"File viewer | *.mgl", ModalityType.APPLICATION_MODAL);
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
        getContentPane().add(topPanel);

        final DomainWrapper dw = Context.getDomainWrapper();
        // When the open domain has a file, it is handed to fillTree so the matching tree entry can
        // be preselected.
        final File current = dw.hasFileName()?FileUtils.fixFileName(dw.getFileName()):null;

        // Creates searchBox, which the next line wraps, and records startSelection for the end of
        // the constructor.
        fillTree(current,FileUtils.getAppLocation() + "mgl", "mgl");
        final JScrollPane searchPane = new JScrollPane(searchBox);
        searchPane.setMinimumSize(new Dimension(TREE_WIDTH, 0));
        topPanel.add(searchPane);

        final Dimension dm = Environment.getScaledScreenResolution();
        int width = (int) (dm.getWidth() - TREE_WIDTH);
        int height = (int) dm.getHeight();

        System.out.println("getGraphicsConfiguration - Obtained screen size: "  + width + "," + height);
        width = (int) (width * (1.0 - MARGIN_PCT));
        height = (int) (height * (1.0 - MARGIN_PCT));

        @SuppressWarnings("SpellCheckingInspection")
        final JPanel editFields = new JPanel();
        editFields.setLayout(new BoxLayout(editFields, BoxLayout.PAGE_AXIS));
        topPanel.add(editFields);
        title = new JLabel(selectedFile);
        editFields.add(title);
        // Each flag becomes a True/False/N/A row registered under its name; the same seven names
        // are read in loadFile and written in updateAndSave, so a new flag needs all three places.
        createOptionalBoolean(editFields, "variant");
        createOptionalBoolean(editFields, "external");
        createOptionalBoolean(editFields, "experimental");
        createOptionalBoolean(editFields, "bugged");
        createOptionalBoolean(editFields, "embargoed");
        createOptionalBoolean(editFields, "lorderix");
        createOptionalBoolean(editFields, "abstract");
        // Each category becomes a titled checkbox grid; its name is the key inside the categories
        // map and must match the listToGUI and listFromGUI calls.
        createMulti(editFields, "play",
                new String[]{"Random","Random Setup","Asymmetric","Impartial","Word",
                        "Puzzle","Combinatorial","Deduction","Realtime","Themed",
                        "Wargame","Hidden Information","Cooperative","Risk Management",
                        "Continuous Space","Multiplayer"});
        createMulti(editFields, "family",
                new String[]{"Backgammon","Chess",COMBINATORIAL_2012,COMBINATORIAL_2013,COMBINATORIAL_2014,
                        COMBINATORIAL_2015,COMBINATORIAL_2016,COMBINATORIAL_2017,COMBINATORIAL_2018,
                        COMBINATORIAL_2019,COMBINATORIAL_2020,COMBINATORIAL_2021,UNEQUAL_SPACES,
                        "Draughts/Checkers games","Fictional","Go",
                        "Hunting games","Impartial","Kickstarter","Line games","Mancala games",
                        "Mill games","Minimal","Nim","Project GIPF",
                        "Shibumi","Tafl games","Tix","Traditional",
                        "Yavalath"});

        createMulti(editFields, "mechanism",
                new String[]{"Action points","Auction","Capture","Connection","Growing Board",
                        "King of the Hill","Line","Majority","Maze",
                        "Movement","No Board", "Pattern",
                        "Race","Scoring","Shared Pieces",
                        "Shrinking Board","Stacking","Stalemate","Strict Placement",
                        "Territory","Tile",VARIABLE_POWERS,
                        "Worker Placement"});
        createMulti(editFields, "components",
                new String[]{"Cards","Dice","Board"});
        createMulti(editFields, "skillLevel",
                new String[]{"Beginner","Standard","Advanced"});
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        topPanel.add(buttonPanel);
        buttonPanel.add(Box.createHorizontalGlue());
        // Both buttons reach actionPerformed through their action commands.
        final JButton ok = new JButton(SAVE);
        ok.setActionCommand(SAVE);
        ok.addActionListener(this);
        buttonPanel.add(ok);
        final JButton cancel = new JButton(CLOSE);
        cancel.setActionCommand(CLOSE);
        cancel.addActionListener(this);
        buttonPanel.add(cancel);
        // Runs last because selecting the path fires valueChanged, which loads the file and needs
        // the title, every button group and every checkbox array to exist already.
        if (startSelection != null) {
            searchBox.expandPath(startSelection);
            searchBox.scrollPathToVisible(startSelection);
            searchBox.setSelectionPath(startSelection);
        }
        pack();
    }

    private void updateAndSave() {
        // Nothing has been loaded yet, so there is nothing to write.
        if (currentConfig == null) return;

        // Radio choices go into the map first; True or False sets the key, N/A removes it from the
        // top level.
        booleanFromGUI(currentConfig,"variant");
        booleanFromGUI(currentConfig,"external");
        booleanFromGUI(currentConfig,"experimental");
        booleanFromGUI(currentConfig,"bugged");
        booleanFromGUI(currentConfig,"embargoed");
        booleanFromGUI(currentConfig,"lorderix");
        booleanFromGUI(currentConfig,"abstract");

        try { 
            // A categories value that is not a map is dropped from the detail object and replaced
            // below, so the list values always land in a map.
            Object temp = JSONUtilities.searchValueForKey(currentConfig,"categories");
            if (temp != null && !(temp instanceof Map)) {
                Map<String,Object> details = (Map<String,Object>) JSONUtilities.searchValueForKey(currentConfig,"detail");
                details.remove("categories");
                temp = null;
            }
            // A missing categories map is created empty under the detail object and filled by the
            // listFromGUI calls.
            if (temp == null) {
                temp = new HashMap<>();
                Map<String,Object> details = (Map<String,Object>) JSONUtilities.searchValueForKey(currentConfig,"detail");
                details.put("categories",temp);
            }
            
            Map<String,Object> categories = (Map<String,Object>) temp;        
            // Each category is stored as one comma-joined string, replacing what the file held.
            listFromGUI(categories,"play");
            listFromGUI(categories,"family");
            listFromGUI(categories,"mechanism");
            listFromGUI(categories,"components");
            listFromGUI(categories,"skillLevel");
            
            // Serializes the whole edited map, including keys this dialog does not show.
            String body = JSONUtilities.objectToString(Arrays.asList(PREFERRED_MGL_FILE_START_ORDER), Arrays.asList(PREFERRED_MGL_FILE_END_ORDER), "", currentConfig);
            
            Path path = Paths.get(currentFile);
            System.out.println("Updating file " + currentFile);

            // Overwrites the file as ISO-8859-1; the default options of newBufferedWriter create
            // or truncate it.
            try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.ISO_8859_1)) {
                writer.write(body);
            }
        } catch (Throwable t) {
            // Any failure from the casts, lookups or write is printed and shown in an error
            // dialog; edits already applied to currentConfig remain in memory.
            t.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error saving " + currentFile + ":\n" + t, "Save", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void loadFile(String selectedFilePath) throws Exception {
        File test = new File(selectedFilePath);
        // Folders and paths that are not existing files are ignored, leaving the current file and
        // fields as they were.
        if (test.isDirectory()) return;
        if (!test.exists()) return;

        System.out.println("Loading " + test);

        // currentFile is set after parsing. If parsing throws, the title, currentFile and
        // currentConfig all stay on the previous file.
        String mglDefinitionString = FileUtils.loadResFile(selectedFilePath); 
        currentConfig = JSONUtilities.stringToMap(mglDefinitionString);
        currentFile = selectedFilePath;
        title.setText(currentFile);
        // A flag value that is not a Boolean throws a ClassCastException here, which reaches
        // valueChanged after currentFile has already switched.
        booleanToGUI(currentConfig,"variant");
        booleanToGUI(currentConfig,"external");
        booleanToGUI(currentConfig,"experimental");
        booleanToGUI(currentConfig,"bugged");
        booleanToGUI(currentConfig,"embargoed");
        booleanToGUI(currentConfig,"lorderix");
        booleanToGUI(currentConfig,"abstract");

        try {
            // A missing or non-map categories value becomes null, and listToGUI is then called
            // with null for every category.
            Object temp = JSONUtilities.searchValueForKey(currentConfig,"categories");
            if (!(temp instanceof Map<?,?>)) temp = null;
            Map<String,Object> categories = (Map<String,Object>) temp;

            listToGUI(categories,"play");
            listToGUI(categories,"family");
            listToGUI(categories,"mechanism");
            listToGUI(categories,"components");
            listToGUI(categories,"skillLevel");
        } catch (Throwable t) {
            // Category errors are only printed; the flags already shown stay.
            t.printStackTrace();
        }
    }

    /**
     * Selects one radio button: False for false, True for true, N/A when the key is missing; the
     * ButtonGroup clears the others. The key must have been registered by createOptionalBoolean,
     * otherwise group is null.
     */
    private void booleanToGUI(Object json, String key) {
        final Boolean value = (Boolean) JSONUtilities.searchValueForKey(json,key);
        ButtonGroup group = buttonGroups.get(key);
        Enumeration<AbstractButton> buttons = group.getElements();
        while (buttons.hasMoreElements()) {
            AbstractButton button = buttons.nextElement();
            switch (button.getActionCommand()) {
                case FALSE: {
                    if (value != null && !value) button.setSelected(true);
                    break;
                }
                case TRUE: {
                    if (value != null && value) button.setSelected(true);
                    break;
                }
                case N_A: {
                    if (value == null) button.setSelected(true);
                    break;
                }
            }
        }
    }

    /**
     * Writes the selected radio choice back; when setParameter returns false the value is put
     * directly into the top-level map. N/A removes only the top-level entry, and with no button
     * selected the map is unchanged.
     */
    private void booleanFromGUI(Object json, String key) {
        ButtonGroup group = buttonGroups.get(key);
        Enumeration<AbstractButton> buttons = group.getElements();
        while (buttons.hasMoreElements()) {
            AbstractButton button = buttons.nextElement();
            if (!button.isSelected()) continue;
            switch (button.getActionCommand()) {
                case FALSE: {
                    if (!JSONUtilities.setParameter(json, key, Boolean.FALSE)) {
                        ((Map)json).put(key, Boolean.FALSE);
                    } 
                    break;
                }
                case TRUE: {
                    if (!JSONUtilities.setParameter(json, key, Boolean.TRUE)) {
                        ((Map)json).put(key, Boolean.TRUE);
                    } 
                    break;
                }
                case N_A: {
                    ((Map)json).remove(key);
                    break;
                }
            }
        }
    }
    
    private void listToGUI(Object json, String key) {
        // Wrapping in commas and lowercasing makes each box match only a whole entry,
        // case-insensitively. Example: "Capture,Line" becomes ",capture,line,", so box Line
        // matches via ",line," but Line games does not; a space after a comma, as in "Capture,
        // Line", stops Line from matching.
        final String values = ","+JSONUtilities.findString(json,key,"").toLowerCase()+",";
        JCheckBox[] group = multiLists.get(key);
        System.out.println("Testing " + key + ": " + values);
        // Every box is set, so boxes whose value is absent from the file are cleared.
        for (JCheckBox box : group) {
            box.setSelected(values.contains(","+box.getText().toLowerCase()+","));
        }
    }
    
    /**
     * Joins ticked box texts in display order with bare commas, e.g. Cards and Board ticked gives
     * "Cards,Board", the form listToGUI reads back. With nothing ticked the key is still written,
     * holding an empty value.
     */
    private void listFromGUI(Object json, String key) {
        final StringBuilder sb = new StringBuilder();
        JCheckBox[] group = multiLists.get(key);
        for (JCheckBox box : group) {
            if (box.isSelected()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(box.getText());
            }
        }
        // Falls back to a direct put into the categories map when setParameter returns false.
        if (!JSONUtilities.setParameter(json, key, sb.toString())) {
            ((Map)json).put(key, sb.toString());
        }
    }
    
    /**
     * The label is also the JSON key: it captions the row and keys the group in buttonGroups.
     */
    private void createOptionalBoolean(final JPanel parent, final String label) {
        JPanel boxPanel = new JPanel();
        parent.add(boxPanel);
        boxPanel.add(new JLabel(label));
        ButtonGroup bg = new ButtonGroup();
        // No button starts selected; booleanToGUI picks one on each load.
        addRadioButton(TRUE, boxPanel, bg);
        addRadioButton(FALSE, boxPanel, bg);
        addRadioButton(N_A, boxPanel, bg);
        buttonGroups.put(label, bg);
    }

    /**
     * Lays the values out as checkboxes in a COLS-wide grid inside a panel titled with the key,
     * then registers the boxes under that key.
     */
    private void createMulti(JPanel parent, String label, final String[] values) {
        
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(label));
        parent.add(panel);
        
        JPanel flow = new JPanel();
        
        SpringLayout layout = new SpringLayout();
        flow.setLayout(layout);
        panel.add(flow);
        JCheckBox[] boxes = new JCheckBox[values.length];
        for (int i = 0; i < values.length; i++) {
            boxes[i] = new JCheckBox(values[i]);
            flow.add(boxes[i]);
        }
        // pad the last row so the grid is complete
        for (int i = 0; i < ((values.length+COLS-1)/COLS)*COLS - values.length; i++) {
            // Empty labels fill the unused cells of the last row.
            flow.add(new JLabel(""));
        }

        // Rows are values.length divided by COLS, rounded up. Example: 16 play values give
        // (16+4)/5 = 4 rows and 20 cells, so 4 empty labels were added; the 3 components values
        // give 1 row and 2 labels.
        SpringUtilities.makeGrid(flow, (values.length+COLS-1)/COLS, COLS, SPACING, SPACING, SPACING, SPACING);
        
        multiLists.put(label,boxes);
    }

    /**
     * The action command equals the visible text, which the TRUE, FALSE and N_A switches compare
     * against.
     */
    private static void addRadioButton(String label, JPanel panel, ButtonGroup bg) {
        JRadioButton b = new JRadioButton(label);
        b.setActionCommand(label);
        bg.add(b);
        panel.add(b);
    }

    private void fillTree(final File current, final String rootPath, String fileExtension)
    {
        // The root label mgl becomes the first segment of every path getSelectedFilePath builds,
        // although the root is hidden.
        final IconTreeNode root = new IconTreeNode("mgl", null);
        recurseAddFiles(current,root, new File(rootPath), fileExtension);

        // Set before the JTree is created so its UI picks up these icons; the keys are global
        // UIManager defaults, so later trees get them too.
        UIManager.put("Tree.closedIcon", CLOSED);
        UIManager.put("Tree.openIcon", OPEN);
        UIManager.put("Tree.leafIcon", GAME);

        searchBox = new JTree(root);
        searchBox.setRootVisible(false);
        // Single selection makes getLastSelectedPathComponent the one entry to load.
        searchBox.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // From here on every selection change calls valueChanged and loads a file.
        searchBox.addTreeSelectionListener(this);
    }

    private void recurseAddFiles(File current, final IconTreeNode parent,
                                 final File currentFolder, String extension)
    {
        // listFiles returns null for a non-directory or on an I/O error, so such a folder
        // contributes nothing.
        final File[] entries  = currentFolder.listFiles();
        if (entries == null)
            return;
        // Sorted by String.compareTo, which is case-sensitive: upper-case names come before
        // lower-case ones.
        Arrays.sort(entries,(final File f1,final File f2) -> f1.getName().compareTo(f2.getName()));
        for (final File fileEntry : entries) {
            if (fileEntry == null) {
                continue;
            }
            // Folders are always added and recursed into, even when they hold no matching files.
            if (fileEntry.isDirectory())
            {
                final String name = fileEntry.getName();
                final IconTreeNode folder = new IconTreeNode(name, null);
                parent.add(folder);
                recurseAddFiles(current,folder, fileEntry, extension);
            }
            else
            {
                final String name = fileEntry.getName();
                final String loname = name.toLowerCase();
                // Suffix test on the lower-cased name, so both MGL and mgl endings match; the
                // extension is given without a dot.
                if (loname.endsWith(extension))
                {
                    final IconTreeNode child = new IconTreeNode(name, fileEntry.getAbsolutePath());
                    parent.add(child);
                    try {
                        // isSameFile compares the files the paths point to, not the path text; if
                        // several entries match, the last one wins. A failure is printed and the
                        // entry stays in the tree unselected.
                        if (current != null && Files.isSameFile(fileEntry.toPath(),current.toPath())) {
                            startSelection = new TreePath(child.getPath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        try {
            // Save records the selected path and writes currentFile, the last loaded file, which
            // may differ from the selection; Close clears the result and hides the dialog, ending
            // the modal display.
            switch (e.getActionCommand()) {
                case SAVE:
                    selectedFile = getSelectedFilePath();
                    updateAndSave();
                    break;
                case CLOSE:
                    selectedFile = null;
                    this.setVisible(false);
                    break;
                default:
                    System.out.println("Unexpected message " + e.getActionCommand() + " in AiSelectionDialog/actionPerformed");
                    break;
            }
        } catch (final Exception ex) {
            // Errors are printed and the dialog stays open.
            ex.printStackTrace();
        }
    }

    /**
     * Walks from the selected node up to the root, prepending each name with File.separatorChar
     * between them. Example: leaf chess.mgl in folder board gives "chess.mgl", then
     * "board/chess.mgl", then "mgl/board/chess.mgl" with a slash separator. The result is a
     * relative path starting at the root label; with nothing selected the loop does not run.
     */
    private final String getSelectedFilePath() {
        final StringBuilder sb = new StringBuilder();
        for (DefaultMutableTreeNode jTreeNode =
             (DefaultMutableTreeNode) searchBox.getLastSelectedPathComponent();
             jTreeNode != null;
             jTreeNode = (DefaultMutableTreeNode) jTreeNode.getParent()) {
            if (sb.length() > 0)
                sb.insert(0, File.separatorChar);
            sb.insert(0, jTreeNode.getUserObject());
        }
        return sb.toString();
    }

    /**
     * Any selection change, including picking a folder or clearing the selection, goes through
     * loadFile, which ignores paths that are not existing files.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        try {
            loadFile(getSelectedFilePath());
        } catch (Exception e1) {
            // Load errors are printed only; the fields keep showing the previous file unless the
            // failure came after the flags were set.
            e1.printStackTrace();
        }
    }
}
