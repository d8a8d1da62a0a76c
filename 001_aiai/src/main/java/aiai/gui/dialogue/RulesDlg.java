/*
 * Builds a modeless rules window owned by the main window from Context: the HTML goes into a
 * RulesPane inside a scroll pane, with a Close button below that disposes the dialog. The caller
 * makes it visible, and closing it by the button or the window frame both dispose it.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.gui.RulesPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Non-modal window showing a game's rules and details as HTML, so play can go on beside it.
 */
public class RulesDlg extends JDialog {
    private static final long serialVersionUID = 3962386604939913170L;

    public RulesDlg(String html) {
        super((Frame) Context.get("mainWindow"), "Rules", ModalityType.MODELESS);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JScrollPane scroller = new JScrollPane(new RulesPane(html));
        // A fixed preferred size means long rules scroll instead of growing the window.
        scroller.setPreferredSize(new Dimension(660, 600));

        JPanel buttons = new JPanel();
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        buttons.add(close);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroller, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.PAGE_END);
        pack();
        setLocationRelativeTo((Frame) Context.get("mainWindow"));
    }
}
