/*
 * Shows a modal browser over the game files listed for one category in the categories index, with
 * a board preview and rules text for the selected file. Previous and Next step through the files
 * with wrap-around, each change reloading both panes through refresh. Launch stores the selected
 * file in fileToLaunch and Close clears it; both hide the dialog so the caller, unblocked by the
 * modal show, can read that field.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.utility.FileUtils;
import aiai.core.utility.ResourceUtilities;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.GameViewPanel;
import aiai.gui.RulesPane;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import springutils.GuiGlobals;

public class CategoryViewDialogue extends JDialog implements ActionListener {
    private static final long serialVersionUID = 8402232678809373264L;

    private static final String BUTTON_TEXT_NEXT = "Next";
    private static final String BUTTON_TEXT_PREV = "Previous";

    private static final String BUTTON_TEXT_LAUNCH = "Launch";
    private static final String BUTTON_TEXT_CANCEL = "Close";

    private static final String LIST_CHANGE = "ListChange";

    private JComboBox<String> list;
    private String[] files;
    private RulesPane gameDescription;
    private GameViewPanel view;
    private JScrollPane descriptionPane;
    /**
     * Null unless Launch was the last button pressed; read by the caller once the dialog is
     * hidden.
     */
    public String fileToLaunch;

    public CategoryViewDialogue(String category) throws Exception {
            super(GuiGlobals.getDefaultDialogParent(),
                    category + " Category View",
                    Dialog.ModalityType.APPLICATION_MODAL);

        String mglDefinitionString = FileUtils.loadResFile("configuration/indexes/categories.mgi");
        Map<String,Object> allConfig = JSONUtilities.stringToMap(mglDefinitionString);
        // The index maps category names to arrays of file names; files takes the array stored
        // under this category.
        files =  JSONUtilities.findStringArray(allConfig, category);

        // With no files the constructor returns right after the message, before any component is
        // added, so the dialog stays empty and fileToLaunch stays null.
        if (files == null || files.length  == 0) {
            JOptionPane.showMessageDialog(
                    GuiGlobals.getDefaultDialogParent(),
                    "No files of catgory " + category + " available.  Try re-indexing?");
            return;
        }

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
        getContentPane().add(top);

        // choicebox with the file names
        list = new JComboBox<> (files);
        // Selected before the listener is attached, so no refresh fires here; the constructor
        // calls refresh once at the end instead.
        list.setSelectedIndex(0);
        list.setActionCommand(LIST_CHANGE);
        list.addActionListener(this);
        top.add(list);

        JPanel grid = new JPanel();
        grid.setLayout(new BoxLayout(grid, BoxLayout.LINE_AXIS));
        top.add(grid);
        int preferredSize = 300;
        view = new GameViewPanel(300,300,false, false,
                Drawer.ActionDisplayOption.NONE);

        gameDescription = new RulesPane("");
        descriptionPane =  new JScrollPane(gameDescription);
        // Same 300 by 300 size as the preview, so the two panes sit side by side at equal size.
        descriptionPane.setPreferredSize(new Dimension(300,300));

        grid.add(view);
        grid.add(descriptionPane);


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

        JButton b3 = new JButton(BUTTON_TEXT_LAUNCH);
        b3.setActionCommand(BUTTON_TEXT_LAUNCH);
        b3.addActionListener(this);
        buttonArea.add(b3);

        JButton b4 = new JButton(BUTTON_TEXT_CANCEL);
        b4.setActionCommand(BUTTON_TEXT_CANCEL);
        b4.addActionListener(this);
        buttonArea.add(b4);

        // refresh reads list, view and gameDescription, so it can run only once every component
        // exists.
        refresh();
        pack();
        setLocationRelativeTo((Frame)Context.get("mainWindow"));
    }

    /**
     * Loads the selected file into both panes, laying out the rules HTML 50 px narrower than the
     * description viewport; any failure is printed and the panes keep what they showed.
     */
    private void refresh() {
        try {
            String file = (String)list.getSelectedItem();

            if (gameDescription != null) {
                DomainWrapper dw = DomainWrapper.defaultForTesting(file);
                gameDescription.updateRules(dw.metadataAsHtml(descriptionPane.getViewport().getSize().width - 50));
            }
            if (view != null) {
                view.loadGame(file);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            case LIST_CHANGE:
                refresh();
                break;

            case BUTTON_TEXT_CANCEL:
                fileToLaunch = null;
                setVisible(false);
                break;

            case BUTTON_TEXT_LAUNCH:
                fileToLaunch = (String)list.getSelectedItem();
                setVisible(false);
                break;

            case BUTTON_TEXT_PREV:
                // Stepping back from the first file wraps to the last: with 4 files, index 0 gives
                // -1, which becomes 3.
                int sel = list.getSelectedIndex() - 1;
                int max = list.getItemCount();
                if (sel < 0) {
                    sel = max - 1;
                }
                // setSelectedIndex also fires the combo box's LIST_CHANGE action, which itself
                // calls refresh.
                list.setSelectedIndex(sel);
                refresh();
                break;

            case BUTTON_TEXT_NEXT:
                // Stepping past the last file wraps back to index 0.
                sel = list.getSelectedIndex() + 1;
                max = list.getItemCount();
                if (sel >= max) {
                    sel = 0;
                }
                list.setSelectedIndex(sel);
                refresh();
                break;

            default:
                break;

        }
    }

}
