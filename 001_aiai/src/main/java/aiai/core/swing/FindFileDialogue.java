/*
 * A modal search dialog lets the user pick a game file path by typing a keyword. The constructor
 * loads a keyword index mapping each keyword to a list of paths, then lays out a text field, a
 * result list beside a keyword legend, a status label and OK/Cancel buttons. Every edit to the
 * text field runs updateList, which strips diacritics, collects the paths under all keys
 * containing the text, and ranks them with matchQuality. Closing through OK, Cancel or a
 * double-click hides and disposes the dialog and leaves the chosen path, or null, in the public
 * selection field for the caller to read after the blocking setVisible(true) call returns.
 */
package aiai.core.swing;

import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FindFileDialogue extends JDialog implements ActionListener, DocumentListener
{
    /**
     * Upper bound on matches shown; a larger result set leaves the list empty and only reports the
     * count.
     */
    private static final int                  MAX_LIST_LENGTH       = 500;

    private static final long                 serialVersionUID      = -2703656845319672299L;

    private static final String               BUTTON_TEXT_OK        = "OK";
    private static final String               BUTTON_TEXT_CANCEL    = "Cancel";

    private static final String               INSTRUCTIONS          = "<html>Valid keywords:<br/>" +
                                                                      "<table><tr><td><em>File name</em></td><td><em>Game name</em></td><td><em>Author</em></td></tr>" +
                                                                      "<tr><td><em>Year</em></td><td>Random Setup</td><td>Traditional</td></tr>" +
                                                                      "<tr><td>Asymmetric</td><td>Impartial</td><td>Deduction</td></tr>" +
                                                                      "<tr><td>King of the Hill</td><td>Word</td><td>Puzzle</td></tr>" +
                                                                      "<tr><td>Realtime</td><td>Themed</td><td>Wargame</td></tr>" +
                                                                      "<tr><td>Risk Management</td><td>Cooperative</td><td>Tix</td></tr>" +
                                                                      "<tr><td>Continuous Space</td><td>Multiplayer</td><td>Line</td></tr>" +
                                                                      "<tr><td>Project GIPF</td><td>Mancala games</td><td>Yavalath</td></tr>" +
                                                                      "<tr><td>Mill games</td><td>Tafl games</td><td>Chess</td></tr>" +
                                                                      "<tr><td>Draughts/Checkers</td><td>Shibumi</td><td>Pattern</td></tr>" +
                                                                      "<tr><td>Hunting</td><td>Nim</td><td>Backgammon</td></tr>" +
                                                                      "<tr><td>Hidden Information</td><td>Go</td><td>Minimal</td></tr>" +
                                                                      "<tr><td>Fictional</td><td>Kickstarter</td><td>Connection</td></tr>" +
                                                                      "<tr><td>Race</td><td>Capture</td><td>Maze</td></tr>" +
                                                                      "<tr><td>Stalemate</td><td>Territory</td><td>Scoring</td></tr>" +
                                                                      "<tr><td>Action points</td><td>Tile</td><td>Stacking</td></tr>" +
                                                                      "<tr><td>Strict Placement</td><td>Majority</td><td>Movement</td></tr>" +
                                                                      "<tr><td>Worker Placement</td><td>Variable Powers</td><td>Auction</td></tr></table>" +
                                                                      "</html>";

    private static final int                  VISIBLE_LIST_LENGTH   = 25;

    private final DefaultListModel<String>    model                 = new DefaultListModel<>();
    private final JTextField                  searchString          = new JTextField();
    private final JLabel                      feelgood              = new JLabel("Enter keyword");
    final         JList<String>               list                  = new JList<>(model);

    /**
     * Keyword index from search.mgi: each key is matched by substring against the normalised,
     * lower-cased search text, and its value lists the file paths it leads to.
     */
    private final Map<String, List<String>> kvs;

    /**
     * Result of the dialog: the selected path after OK or a double-click, null after Cancel, and
     * null after OK when no row is selected.
     */
    public        String                      selection             = null;

    /**
     * Instantiates a new find file dialogue.
     *
     * @param owner the owner
     */
    public FindFileDialogue(final Window owner) throws IOException
    {
        // APPLICATION_MODAL makes setVisible(true) block the caller until the dialog is hidden, so
        // selection is settled when control returns.
        super(owner, "Find File", Dialog.ModalityType.APPLICATION_MODAL);

        final String mglDefinitionString = FileUtils.loadResFile("configuration/indexes/search.mgi");
        // The raw cast assumes the JSON is an object whose values are lists of strings, which is
        // how updateList streams them.
        kvs = (Map) JSONUtilities.stringToJSON(mglDefinitionString);

        final JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS));

        getContentPane().add(topPanel);

        // Text entry
        searchString.getDocument().addDocumentListener(this);
        topPanel.add(searchString);

        topPanel.add(new JSeparator(SwingConstants.HORIZONTAL));

        // Search panel
        final JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.LINE_AXIS));
        topPanel.add(searchPanel);

        //  List and instructions
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(final MouseEvent evt)
            {
                // Double-click?
                if (evt.getClickCount() < 2)
                    return;

                selection = list.getSelectedValue();

                // The dialog closes only when a non-empty value was double-clicked; otherwise it
                // stays open while selection keeps whatever getSelectedValue returned.
                if (selection != null && !selection.isEmpty())
                {
                    setVisible(false);
                    dispose();
                }
            }
        });
        list.setVisibleRowCount(VISIBLE_LIST_LENGTH);
        // The prototype value sizes every cell from this sample string instead of measuring each
        // entry.
        list.setPrototypeCellValue("mgl/Chess Family/Chess/Cazeaux/ReallyLongFileName.mgl");
        searchPanel.add(new JScrollPane(list));
        searchPanel.add(Utils.topJustify(new JLabel(INSTRUCTIONS)));

        topPanel.add(Utils.leftJustify(feelgood));

        // OK/Cancel
        final JPanel buttonPanel = new JPanel();
        topPanel.add(buttonPanel);

        final JButton b1 = new JButton(BUTTON_TEXT_OK);
        buttonPanel.add(b1);
        b1.setActionCommand(BUTTON_TEXT_OK);
        b1.addActionListener(this);

        final JButton b2 = new JButton(BUTTON_TEXT_CANCEL);
        buttonPanel.add(b2);
        b2.setActionCommand(BUTTON_TEXT_CANCEL);
        b2.addActionListener(this);

        // Size and position the window.
        pack();
        // Centres the packed dialog over its owner.
        setLocationRelativeTo(owner);
    }

    @Override
    public void actionPerformed(final ActionEvent event)
    {
        // Both buttons hide and dispose the dialog; OK takes the current selected value, and
        // Cancel clears selection.
        switch (event.getActionCommand())
        {
            case BUTTON_TEXT_OK:
                selection = list.getSelectedValue();
                setVisible(false);
                dispose();

                break;

            case BUTTON_TEXT_CANCEL:
                selection = null;
                setVisible(false);
                dispose();
                break;
        }
    }

    /**
     * All three document callbacks rerun the search on the whole current text, so each keystroke
     * or paste rebuilds the list from scratch.
     */
    @Override public void insertUpdate(final DocumentEvent e) {updateList(searchString.getText());}
    @Override public void removeUpdate(final DocumentEvent e) {updateList(searchString.getText());}
    @Override public void changedUpdate(final DocumentEvent e){updateList(searchString.getText());}

    /**
     * Clears the status label and the list first, so every early return leaves an empty list
     * showing only its message.
     */
    private void updateList(final String text)
    {
        feelgood.setText("");
        model.clear();

        // If text too short just return.
        if (text.length() <= 1)
        {
            // Zero or one typed character is refused, so a single character never triggers a
            // search.
            feelgood.setText("More characters required");
            return;
        }

        // Diacritics are stripped and the text is lower-cased before matching; the keys themselves
        // are compared as stored.
        final String searchText = removeDiacriticalMarks(text).toLowerCase();

        // Gathers the paths of every key containing the text into a set, so a path reached through
        // several keywords appears once.
        final Set<String> set = kvs
                .entrySet()
                .stream()
                .filter(entry -> entry.getKey().contains(searchText))
                .map(Map.Entry::getValue)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        if (set.size() == 0)
        {
            feelgood.setText("No matches found");
            return;
        }

        if (set.size() > MAX_LIST_LENGTH)
        {
            feelgood.setText("Too many matches (" + set.size() + ")");
            return;
        }

        // Sort by match quality, then favour items starting with the search text
        final String[] vals = set.toArray(new String[]{});

        // Lower matchQuality sorts first; ties put paths whose full lower-cased text starts with
        // the search ahead of the others, then fall back to plain string order.
        Arrays.sort(vals, (a,b) -> {
            final int aMatch = matchQuality(searchText, a);
            final int bMatch = matchQuality(searchText, b);

            if (aMatch != bMatch)
                return (int)Math.signum(aMatch - bMatch);

            if (a.toLowerCase().startsWith(searchText))
            {
                if (b.toLowerCase().startsWith(searchText))
                    return a.compareTo(b);
                else
                    return -1;
            }
            else
            if (b.toLowerCase().startsWith(searchText))
            {
                return 1;
            }

            return a.compareTo(b);
        });

        for (final String s : vals)
            model.addElement(s);

        feelgood.setText(set.size() + " matches displayed");
    }


    /**
     * Scores a path in tiers, lower being better: an exact file name "<search>.mgl" scores minus
     * twice the path length, a file-name prefix minus the length, then the last "/<search>.mgl" or
     * "/<search>" position negated, then the first plain occurrence. For "chess", "mgl/Chess
     * Family/Chess/Chess.mgl" (32 chars) scores -64 and "mgl/Chess Family/Chess/Chessgi.mgl" (34
     * chars) scores -34; within the top two tiers longer paths rank first.
     */
    private static int matchQuality(final String search, final String item)
    {
        // Splitting on "/" leaves the file name as the last element; a path without "/" is treated
        // whole as the file name.
        final String[] parts = item.split("/");

        // Search term AND .mgl file name exactly match
        if (parts[parts.length-1].toLowerCase().equals(search + ".mgl"))
            return -2*item.length();

        // Filename beginning matches search term
        if (parts[parts.length-1].toLowerCase().startsWith(search))
            return -1*item.length();

        // A path segment is the search term as an .mgl file, later is better
        int test = item.toLowerCase().lastIndexOf("/" + search + ".mgl");
        // Negating the index gives a later match a lower score, so deeper path segments rank
        // first.
        if (test >= 0)
            return -test;

        // A path segment starts with the search term, later is better
        test = item.toLowerCase().lastIndexOf("/" + search);
        if (test >= 0)
            return -test;

        // Search term anywhere in the item, earlier is better
        test = item.toLowerCase().indexOf(search);
        // Plain substring hits score their index, so earlier occurrences rank first; paths reached
        // only through a keyword, without the text in them, score their length, placing shorter
        // ones first.
        if (test >= 0)
            return test;

        // No match
        return item.length();
    }


    /**
     * Remove diacritical marks.
     *
     * @param string the string
     * @return the string
     */
    private static String removeDiacriticalMarks(final String string) {
        // NFD splits accented letters into a base letter plus combining marks, and the regex then
        // deletes the marks, so "é" becomes "e".
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }


}
