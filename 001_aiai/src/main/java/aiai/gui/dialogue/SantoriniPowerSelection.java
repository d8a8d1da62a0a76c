/*
 * Builds a modal dialog where two to four players each pick a Santorini power from a combo box,
 * with each pick's image shown beside it. The constructor first fills powerNames with a starting
 * set: random valid powers for three or four players, or a stats-based choice for two. It then
 * builds one labelled combo box per player. Selection changes flow through actionPerformed into
 * updateListItem, which keeps powerNames and the images in step with the boxes. Callers read
 * powerNames and userCancelled after the dialog hides.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.analysis.game.santorini.SantoriniHelper;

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

public class SantoriniPowerSelection extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 5539585005677273465L;

    /**
     * Combo box action commands are this prefix plus the player index, e.g. "power_2" for the
     * third player, and actionPerformed matches these strings.
     */
    private static final String POWER_ = "power_";
    private static final String BUTTON_TEXT_OK         = "OK";
    private static final String BUTTON_TEXT_CANCEL     = "Cancel";

    JComboBox<String>[] powerList;
    JLabel [] powerImages;

    public String [] powerNames;
    /**
     * Starts true, so the dialog counts as cancelled unless OK is accepted.
     */
    public boolean userCancelled = true;

    /**
     * Indexed by player count, then seat; rows 0 and 1 are empty, so only two to four players have
     * labels.
     */
    private static final String [][] PLACES =
        { {}, {},
          {"First player", "Second player"},
          {"First player", "Second player", "Third player"},
          {"Team 1/First", "Team 2/First", "Team 1/Second", "Team 2/Second"}
        };

    public SantoriniPowerSelection(int numPlayers, boolean showExperimental)
    {
        super((Frame) Context.get("mainWindow"), "Select powers", Dialog.ModalityType.APPLICATION_MODAL);
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
        getContentPane().add(top);
        // Get powers
        String [] powers = SantoriniHelper.powerList(numPlayers, showExperimental, "PUBLISHED");
        powerImages = new JLabel[numPlayers];
        powerList = new JComboBox[numPlayers];
        JPanel powerArea = new JPanel();
        powerArea.setLayout(new BoxLayout(powerArea, BoxLayout.LINE_AXIS));
        if (numPlayers != 2)
        {
            String rval;
            powerNames = new String[numPlayers];
            boolean valid = false;
            while (!valid)
            {
                for (int p=0; p<numPlayers; p++)
                {
                    // Picks an index from 1 to powers.length-1, so the entry at index 0 is never
                    // chosen at random.
                    powerNames[p] = powers[ThreadLocalRandom.current().nextInt(powers.length-1) + 1];
                }
                // An empty result means the combination passed validation; otherwise the whole set
                // is redrawn on the next pass.
                rval = SantoriniHelper.validateCombination(powerNames);
                if (rval.isEmpty())
                {
                    valid = true;
                }
            }
        }
        else
        {
            // Two-player games take their starting powers from the helper instead of from random
            // draws.
            powerNames = SantoriniHelper.chooseFromStats(showExperimental, "PUBLISHED");
        }
        for (int p=0; p<numPlayers; p++)
        {
            top.add(new JLabel(PLACES[numPlayers][p]));
            powerList[p] = new JComboBox<String>(powers);
            powerList[p].setSelectedItem(powerNames[p]);
            top.add(powerList[p]);
            powerList[p].setActionCommand(POWER_+p);
            powerList[p].addActionListener(this);
            // The image helper is given the seat as a 1-based number, the same way updateListItem
            // calls it.
            powerImages[p] = new JLabel(new ImageIcon(SantoriniHelper.powerImage(powerNames[p], p+1)));
            powerArea.add(powerImages[p]);
        }
        top.add(new JLabel("Selected powers:"));
        top.add(powerArea);
        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.LINE_AXIS));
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
        setLocationRelativeTo((Frame) Context.get("mainWindow"));        
    }
    
    private void updateListItem(int idx)
    {
            // Copies the box's current pick back into powerNames, so OK validates what is on
            // screen.
            powerNames[idx] = (String) powerList[idx].getSelectedItem();
            powerImages[idx].setIcon(new ImageIcon(SantoriniHelper.powerImage(powerNames[idx], idx+1)));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        switch (e.getActionCommand())
        {
            case BUTTON_TEXT_OK :
            {
                // Non-empty reasons do not block OK; the user may accept the warning and continue,
                // while any other answer leaves the dialog open.
                String reasons = SantoriniHelper.validateCombination(powerNames);
                if (!reasons.isEmpty())
                {
                    int response = JOptionPane.showConfirmDialog(null, "This combination of powers will not play well together for the following reasons:\n\n"+reasons+"\nDo you wish to continue?", "Interaction Warning", JOptionPane.YES_NO_OPTION);
                    if (response != JOptionPane.YES_OPTION)
                    {
                        return;
                    }
                }
                this.userCancelled = false;
                setVisible(false);
                break;
            }
            case BUTTON_TEXT_CANCEL :
            {
                this.userCancelled = true;
                setVisible(false);
                break;
            }
            // Each case covers one seat; only seats 0 to 3 are handled, matching the four-player
            // maximum in PLACES.
            case POWER_+0 :
            {
                updateListItem(0);
                break;
            }
            case POWER_+1 :
            {
                updateListItem(1);
                break;
            }
            case POWER_+2 :
            {
                updateListItem(2);
                break;
            }
            case POWER_+3 :
            {
                updateListItem(3);
                break;
            }
            default:
            {
                System.out.println("Unexpected message "+e.getActionCommand()+" in actionPerformed");
                break;
            }
        }
        
    }
        
}
