/*
 * Collects three settings for a random game in a modal dialog: the caller constructs it, calls
 * setVisible(true), which blocks until the dialog hides, then reads userCancelled, uniquenessSel,
 * ll and ul. The constructor lays out one radio button per uniqueness mode and two cost sliders,
 * all reporting to actionPerformed. That method tells the sources apart by action command: OK
 * checks and copies the slider values, Cancel sets the flag, and any other command is a mode key
 * that is stored straight away rather than at OK.
 */
package aiai.gui.dialogue;

import aiai.Context;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

/**
 * Modal dialog for a random Navia Dratp game: how unique the Maseitai must be, and the range of
 * each army's total dratp cost. uniquenessSel, ll and ul hold the choice when userCancelled is
 * false.
 */
public class NaviaDratpRandomArmySelection extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 8093318316618373574L;

    /**
     * These texts are also the action commands that actionPerformed switches on, so no uniqueness
     * key may equal either of them.
     */
    private static final String BUTTON_TEXT_OK = "OK";
    private static final String BUTTON_TEXT_CANCEL = "Cancel";

    /**
     * Uniqueness modes understood by the game, with their descriptions.
     */
    private static final String[][] UNIQUENESS = {
        { "global", "No Maseitai appears twice in the game" },
        { "army", "No Maseitai appears twice in one army" },
        { "off", "Maseitai may repeat" } };

    /**
     * Range of an army's total cost offered by the sliders; seven Maseitai cost from about 25 to
     * about 130.
     */
    private static final int MIN_COST = 20;
    /**
     * The starting values of ll and ul must lie in this range, since JSlider rejects an initial
     * value outside min..max.
     */
    private static final int MAX_COST = 130;

    private final JSlider lowerLimit;
    private final JSlider upperLimit;

    public boolean userCancelled = false;
    public String uniquenessSel = "global";
    /**
     * These defaults are the sliders' starting positions; only OK overwrites them.
     */
    public int ll = 40;
    public int ul = 60;

    public NaviaDratpRandomArmySelection()
    {
        // Application modality makes setVisible(true) block the caller until setVisible(false) or
        // a window close.
        super((Frame) Context.get("mainWindow"), "Random Army selection", Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window counts as cancelling.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // JDialog hides on close by default, so the blocked caller resumes and sees a
                // cancellation.
                userCancelled = true;
            }
        });
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
        getContentPane().add(top);

        top.add(new JLabel("Uniqueness"));
        ButtonGroup group = new ButtonGroup();
        for (String[] mode : UNIQUENESS)
        {
            // The button whose key equals uniquenessSel, "global", starts selected, and the
            // ButtonGroup keeps exactly one selected after that.
            JRadioButton button = new JRadioButton(mode[1], mode[0].equals(uniquenessSel));
            button.setActionCommand(mode[0]);
            button.addActionListener(this);
            group.add(button);
            top.add(button);
        }
        top.add(Box.createVerticalStrut(20));

        top.add(new JLabel("Lowest total dratp cost of an army"));
        // Field initialisers run before this constructor body, so ll is already 40 here.
        lowerLimit = slider(ll);
        top.add(lowerLimit);
        top.add(Box.createVerticalStrut(20));
        top.add(new JLabel("Highest total dratp cost of an army"));
        upperLimit = slider(ul);
        top.add(upperLimit);
        top.add(Box.createVerticalStrut(20));

        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.LINE_AXIS));
        top.add(buttonArea);
        JButton okButton = new JButton(BUTTON_TEXT_OK);
        okButton.setActionCommand(BUTTON_TEXT_OK);
        okButton.addActionListener(this);
        buttonArea.add(okButton);
        JButton cancelButton = new JButton(BUTTON_TEXT_CANCEL);
        cancelButton.setActionCommand(BUTTON_TEXT_CANCEL);
        cancelButton.addActionListener(this);
        buttonArea.add(cancelButton);

        pack();
        setLocationRelativeTo((Frame) Context.get("mainWindow"));
    }

    private static JSlider slider(int value)
    {
        // With these settings the sliders show labels every 10 from 20 to 130, with minor ticks
        // every 5.
        JSlider slider = new JSlider(MIN_COST, MAX_COST, value);
        slider.setMajorTickSpacing(10);
        slider.setMinorTickSpacing(5);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        return slider;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        switch (e.getActionCommand())
        {
        case BUTTON_TEXT_OK:
            // Equal limits are accepted; for lower 70 and upper 50 the warning shows, the dialog
            // stays open and ll and ul keep their old values.
            if (lowerLimit.getValue() > upperLimit.getValue())
            {
                JOptionPane.showMessageDialog(this, "The lowest cost must not be above the highest.", "Random Army selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            ll = lowerLimit.getValue();
            ul = upperLimit.getValue();
            // Clears a flag left by an earlier cancel if the same dialog is shown again.
            userCancelled = false;
            setVisible(false);
            return;
        case BUTTON_TEXT_CANCEL:
            userCancelled = true;
            setVisible(false);
            return;
        default:
            // A uniqueness radio button; its command is the mode.
            uniquenessSel = e.getActionCommand();
        }
    }
}
