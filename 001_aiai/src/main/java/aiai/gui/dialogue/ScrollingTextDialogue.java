/*
 * Builds a modeless report window that is disposed on close: the constructor picks the content
 * type from the text, sizes the scroll pane around its natural size within fixed bounds, and
 * places a Close button below. The owner comes from the static owner helper, since it must be
 * found before the JDialog superclass is built.
 */
package aiai.gui.dialogue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import springutils.GuiGlobals;

/**
 * Non-modal window showing a report in a scrolling pane; text holding html, line-break, heading,
 * paragraph or table tags is shown as HTML, anything else as plain text.
 */
public class ScrollingTextDialogue extends JDialog {
    private static final long serialVersionUID = -6070766689217187719L;
    private static final Dimension MAX_SIZE = new Dimension(900, 700);

    public ScrollingTextDialogue(String title, String text) {
        super(owner(), title, ModalityType.MODELESS);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        String body = (text == null) ? "" : text;
        // (?is) makes the match case-insensitive and lets . cross line breaks; the tag must be
        // followed by whitespace, / or >, so "<br>" or "<P class" count but "<pre>" does not.
        pane.setContentType(body.matches("(?is).*<(html|br|h[1-6]|p|table)[\\s/>].*") ? "text/html" : "text/plain");
        pane.setText(body);
        pane.setCaretPosition(0);

        JScrollPane scroller = new JScrollPane(pane);
        Dimension preferred = scroller.getPreferredSize();
        // Adds 20 pixels of room, then clamps to 300..900 wide and 150..700 high; for example, a
        // preferred 1200x100 becomes 900x150.
        scroller.setPreferredSize(new Dimension(Math.max(300, Math.min(MAX_SIZE.width, preferred.width + 20)),
                Math.max(150, Math.min(MAX_SIZE.height, preferred.height + 20))));

        JPanel buttons = new JPanel();
        buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        buttons.add(close);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroller, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.PAGE_END);
        // Enter closes the window.
        getRootPane().setDefaultButton(close);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * The window holding the default dialog parent, or none.
     */
    private static Window owner() {
        Component parent = GuiGlobals.getDefaultDialogParent();
        if (parent == null) return null;
        // A component not yet in a window yields null, which leaves the dialog without an owner.
        return (parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
    }
}
