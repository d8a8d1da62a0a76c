/*
 * Shows a modal dialog in which each player of a Jotunheim game is given a power, starting from a
 * suggested set and showing each chosen power's image. The constructor either asks JotunheimHelper
 * for a two-player set or draws random powers until validateCombination reports no conflict, then
 * builds one combo box and image per player. Combo changes update powerNames and the image; OK
 * checks the combination again and asks before accepting a conflicting one. The caller reads
 * powerNames and userCancelled once the dialog is hidden.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.analysis.game.jotunheim.JotunheimHelper;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JotunheimPowerSelection extends JDialog implements ActionListener {
    private static final long serialVersionUID = 5539585005677273466L;
    private static final String POWER_ = "power_";
    private static final String BUTTON_TEXT_OK = "OK";
    private static final String BUTTON_TEXT_CANCEL = "Cancel";
    JComboBox<String>[] powerList;
    JLabel[] powerImages;
    public String[] powerNames;
    
    /**
     * Starts true, so closing the window without a button still counts as cancelled; only an
     * accepted OK sets it false.
     */
    public boolean userCancelled = true;
    /**
     * Seat labels indexed by player count: rows 0 and 1 are empty, so only 2 to 4 players have
     * labels, and the four-player row pairs seats into two teams.
     */
    private static final String PLACES[][] = {{},{},{"First player","Second player"},{"First player","Second player","Third player"},{"Team 1/First","Team 2/First","Team 1/Second","Team 2/Second"}};
    
    public JotunheimPowerSelection(int numPlayers, boolean showExperimental) {
        super((Frame)Context.get("mainWindow"), "Select powers", Dialog.ModalityType.APPLICATION_MODAL);
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
        getContentPane().add(top);

        String[] powers = JotunheimHelper.powerList(numPlayers,showExperimental,"PUBLISHED");
        powerNames = new String[numPlayers];
        powerImages = new JLabel[numPlayers];
        powerList = new JComboBox[numPlayers];
        JPanel powerArea = new JPanel();
        powerArea.setLayout(new BoxLayout(powerArea, BoxLayout.LINE_AXIS));
        if (numPlayers == 2) {
            // Two-player games replace the freshly sized array with whatever chooseFromStats
            // returns.
            powerNames = JotunheimHelper.chooseFromStats(showExperimental,"PUBLISHED");
        } else {
            // Generate a set of random powers but make sure that they won't all conflict!
            
            boolean valid = false;
            
            while (!valid) {
                for (int p = 0; p < numPlayers; p++)
                {
                    // The random index runs from 1 to powers.length - 1, so the first entry of the
                    // list is never drawn here; the outer loop repeats until validateCombination
                    // returns an empty string.
                    powerNames[p] = powers[ThreadLocalRandom.current().nextInt(powers.length-1)+1 ];
                }
                valid = JotunheimHelper.validateCombination(powerNames).isEmpty();
            }
        }
        for (int p = 0; p < numPlayers; p++)
        {
            top.add(new JLabel(PLACES[numPlayers][p]));
            powerList[p] = new JComboBox<>(powers);
            powerList[p].setSelectedItem(powerNames[p]);
            top.add(powerList[p]);
            powerList[p].setActionCommand(POWER_+p);
            powerList[p].addActionListener(this);
            // powerImage receives the 1-based seat number alongside the power name.
            powerImages[p] = new JLabel(new ImageIcon(JotunheimHelper.powerImage(powerNames[p],p+1)));
            powerArea.add(powerImages[p]);
        }
        top.add(new JLabel("Selected powers:"));
        top.add(powerArea);
        
        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new BoxLayout(buttonArea,BoxLayout.LINE_AXIS));
        top.add(buttonArea);
        JButton b1 = new JButton(BUTTON_TEXT_OK);
        b1.setActionCommand(BUTTON_TEXT_OK);
        b1.addActionListener(this);
        buttonArea.add(b1);

        JButton b2 = new JButton(BUTTON_TEXT_CANCEL);
        b2.setActionCommand(BUTTON_TEXT_CANCEL);
        b2.addActionListener(this);
        buttonArea.add(b2);

        pack();
        this.setLocationRelativeTo((Frame)Context.get("mainWindow"));
    }
    
    private void updateListItem(int idx)
    {
        powerNames[idx] = (String)powerList[idx].getSelectedItem();
        powerImages[idx].setIcon(new ImageIcon(JotunheimHelper.powerImage(powerNames[idx],idx+1)));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        switch(e.getActionCommand())
        {
        // Commands power_0 to power_3 carry the seat index after the prefix, so power_2 updates
        // seat 2.
        case POWER_+0:
        case POWER_+1:
        case POWER_+2:
        case POWER_+3:
            updateListItem(Integer.parseInt(e.getActionCommand().substring(POWER_.length())));
        return;
        case BUTTON_TEXT_OK:
            String reasons = JotunheimHelper.validateCombination(powerNames);
            if (!reasons.isEmpty())
            {
                int response = JOptionPane.showConfirmDialog(null, "This combination of powers will not play well together for the following reasons:\n\n"+reasons+"\nDo you wish to continue?", "Interaction Warning", JOptionPane.YES_NO_OPTION);
                // Answering No or closing the warning leaves the dialog open with the current
                // selection.
                if (response != JOptionPane.YES_OPTION) return;
            }
            
            userCancelled = false;
            this.setVisible(false);
            return;
        case BUTTON_TEXT_CANCEL:
            userCancelled = true;
            this.setVisible(false);
            return;
        }
        System.out.println("Unexpected message "+e.getActionCommand()+" in actionPerformed");
    }
}
