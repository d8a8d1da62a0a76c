/*
 * Presents a modal two-column dialog, one column per player, with a combo box for the Navia and
 * seven for the Maseitai, each filled with the names of the PieceDefinitions entries of that type.
 * All boxes start from a random pick, and every change to a Maseitai box recounts both players'
 * total dratp cost. The Random button redraws everything, OK copies the selections into the public
 * fields only when the Navias differ, and Cancel or closing the window sets userCancelled; OK and
 * Cancel hide the dialog so the caller's blocking display returns.
 */
package aiai.gui.dialogue;

import aiai.Context;

import game.NaviaDratp2.PieceDefinitions;
import game.NaviaDratp2.PieceType;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog choosing each player's Navia and army of seven Maseitai for a Navia Dratp game,
 * starting from a random choice. navia1, navia2, army1 and army2 hold the piece names when
 * userCancelled is false.
 */
public class NaviaDratpArmySelection extends JDialog implements ActionListener
{
    private static final long serialVersionUID = -2512520380167870213L;
    private static final String BUTTON_TEXT_OK = "OK";
    private static final String BUTTON_TEXT_CANCEL = "Cancel";
    private static final String BUTTON_TEXT_RANDOM = "Random";
    private static final String CHANGED = "changed";
    /**
     * army(p) returns this many names, so army1 and army2 hold exactly this many after OK.
     */
    public static final int ARMY_SIZE = 7;

    /**
     * The arrays have three slots so players index them as 1 and 2 directly; slot 0 stays null.
     */
    private final JComboBox<String>[] naviaList;
    private final JComboBox<String>[][] armyList;
    private final JLabel[] costLabels;

    public boolean userCancelled = false;
    public String navia1;
    public String navia2;
    public List<String> army1;
    public List<String> army2;

    @SuppressWarnings("unchecked")
    public NaviaDratpArmySelection()
    {
        super((Frame) Context.get("mainWindow"), "Navia Dratp army selection", Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window counts as cancelling.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                userCancelled = true;
            }
        });
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
        getContentPane().add(top);

        String[] navias = names(PieceType.Navia);
        String[] maseitai = names(PieceType.Maseitai);

        naviaList = new JComboBox[3];
        armyList = new JComboBox[3][ARMY_SIZE];
        costLabels = new JLabel[3];
        JPanel players = new JPanel(new GridLayout(1, 2, 10, 0));
        top.add(players);
        for (int p = 1; p <= 2; p++)
        {
            JPanel side = new JPanel();
            side.setLayout(new BoxLayout(side, BoxLayout.PAGE_AXIS));
            side.setBorder(BorderFactory.createTitledBorder(p == 1 ? "First player" : "Second player"));
            side.add(new JLabel("Navia"));
            naviaList[p] = new JComboBox<>(navias);
            side.add(naviaList[p]);
            side.add(new JLabel("Maseitai"));
            for (int i = 0; i < ARMY_SIZE; i++)
            {
                armyList[p][i] = new JComboBox<>(maseitai);
                // Only the Maseitai boxes send this command, so picking a Navia does not recount
                // costs.
                armyList[p][i].setActionCommand(CHANGED);
                armyList[p][i].addActionListener(this);
                side.add(armyList[p][i]);
            }
            costLabels[p] = new JLabel();
            side.add(costLabels[p]);
            players.add(side);
        }
        randomise(navias, maseitai);

        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.LINE_AXIS));
        top.add(buttonArea);
        for (String text : new String[] { BUTTON_TEXT_RANDOM, BUTTON_TEXT_OK, BUTTON_TEXT_CANCEL })
        {
            JButton b = new JButton(text);
            b.setActionCommand(text);
            b.addActionListener(this);
            buttonArea.add(b);
        }

        pack();
        setLocationRelativeTo((Frame) Context.get("mainWindow"));
    }

    private static String[] names(PieceType type)
    {
        List<String> result = new ArrayList<>();
        for (PieceDefinitions pd : PieceDefinitions.values())
        {
            if (pd.type == type)
                result.add(pd.name());
        }
        return result.toArray(new String[0]);
    }

    /**
     * Two different Navias, and for each player seven different Maseitai.
     */
    private void randomise(String[] navias, String[] maseitai)
    {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        int n1 = r.nextInt(navias.length);
        // Adds an offset from 1 to length - 1 and wraps, so n2 never equals n1; with five Navias,
        // n1 = 3 and a draw of 1 give (3 + 1 + 1) % 5 = 0.
        int n2 = (n1 + 1 + r.nextInt(navias.length - 1)) % navias.length;
        naviaList[1].setSelectedIndex(n1);
        naviaList[2].setSelectedIndex(n2);
        for (int p = 1; p <= 2; p++)
        {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < maseitai.length; i++)
                order.add(i);
            // The first seven shuffled indices are distinct, so no player gets a Maseitai twice,
            // while the two players may share pieces.
            Collections.shuffle(order, r);
            for (int i = 0; i < ARMY_SIZE; i++)
                armyList[p][i].setSelectedIndex(order.get(i));
        }
        updateCosts();
    }

    private List<String> army(int p)
    {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < ARMY_SIZE; i++)
            result.add((String) armyList[p][i].getSelectedItem());
        return result;
    }

    private void updateCosts()
    {
        for (int p = 1; p <= 2; p++)
        {
            // Returns early while a label has not been made yet, since the cost is written
            // straight into it.
            if (costLabels[p] == null)
                return;
            int cost = 0;
            // Sums dratpCost over the seven boxes, counting a repeated Maseitai once per box.
            for (String name : army(p))
                cost += PieceDefinitions.valueOf(name).dratpCost;
            costLabels[p].setText("Total dratp cost: " + cost);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        switch (e.getActionCommand())
        {
        case CHANGED:
            updateCosts();
            return;
        case BUTTON_TEXT_RANDOM:
            // Rebuilds the name arrays from PieceDefinitions, which yields the same names in the
            // same order as the ones the boxes were filled with.
            randomise(names(PieceType.Navia), names(PieceType.Maseitai));
            return;
        case BUTTON_TEXT_OK:
            // Leaves the dialog open and the fields untouched when both players hold the same
            // Navia, so the user can change one.
            if (naviaList[1].getSelectedItem().equals(naviaList[2].getSelectedItem()))
            {
                JOptionPane.showMessageDialog(this, "The two players need different Navias.", "Navia Dratp", JOptionPane.WARNING_MESSAGE);
                return;
            }
            navia1 = (String) naviaList[1].getSelectedItem();
            navia2 = (String) naviaList[2].getSelectedItem();
            army1 = army(1);
            army2 = army(2);
            // Reset because an earlier window close on the same dialog may have set it.
            userCancelled = false;
            setVisible(false);
            return;
        case BUTTON_TEXT_CANCEL:
            userCancelled = true;
            setVisible(false);
            return;
        default:
            // Any other command only prints a message and leaves the dialog as it is.
            System.out.println("Unexpected message " + e.getActionCommand() + " in actionPerformed");
        }
    }
}
