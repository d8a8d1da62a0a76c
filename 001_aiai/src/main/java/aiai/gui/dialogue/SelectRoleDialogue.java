/*
 * Shows a modal list of radio buttons, one per Role, with the current role from the shared context
 * preselected, plus OK and Cancel. Each radio click updates the role field immediately. OK or
 * Cancel only sets isOK and hides the dialog, so callers read role and isOK afterwards.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.gui.menus.optionprovider.Role;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class SelectRoleDialogue extends JDialog implements ActionListener 
{
    private static final long serialVersionUID = -3536170717624783731L;

    private static final String BUTTON_TEXT_OK     = "OK";
    private static final String BUTTON_TEXT_CANCEL = "Cancel";

    public  static final String USER         = "User";
    public  static final String PRO          = "Pro";
    public  static final String GAME_DEV     = "Game Designer";
    public  static final String SUPERUSER    = "Superuser";
    public  static final String AI_DEV       = "AI Developer";

    public Role role;
    /**
     * Starts true, and only Cancel sets it false.
     */
    public boolean isOK = true;

    public SelectRoleDialogue()
    {
        super((Frame) Context.get("mainWindow"), "Select Role", Dialog.ModalityType.APPLICATION_MODAL);
        setSize(600, 480);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Get the top pane and set its layout.
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.PAGE_AXIS));
        getContentPane().add(topPanel);
        
        ButtonGroup group = new ButtonGroup();
        
        // The stored value is parsed with Role.valueOf, so it must be an enum constant name; a
        // missing or empty value defaults to USER.
        String roleName = (String) Context.get("userRole");
        
        role = (roleName == null || roleName.isEmpty() ? Role.USER 
                                                       : Role.valueOf(roleName));

        for (Role r : Role.values())
        {
            JRadioButton button = new JRadioButton(r.role+": "+r.description);
            // The role text is the action command, so it has to equal one of the string constants
            // above for actionPerformed to map it back to a Role.
            button.setActionCommand(r.role);
            button.addActionListener(this);
            if (r == role)
            {
                button.setSelected(true);
            }
            topPanel.add(button);
            group.add(button);
        }

        topPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
        JPanel buttonPanel = new JPanel();
        topPanel.add(buttonPanel);
        JButton b1 = new JButton(BUTTON_TEXT_OK);
        buttonPanel.add(b1);
        b1.setActionCommand(BUTTON_TEXT_OK);
        b1.addActionListener(this);
        JButton b2 = new JButton(BUTTON_TEXT_CANCEL);
        buttonPanel.add(b2);
        b2.setActionCommand(BUTTON_TEXT_CANCEL);
        b2.addActionListener(this);
        pack();
        setLocationRelativeTo((Frame) Context.get("mainWindow"));        
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Commands that match no case are ignored and leave role unchanged.
        switch (e.getActionCommand())
        {
            case USER :
            {
                role = Role.USER;
                break;
            }
            case PRO :
            {
                role = Role.PRO;
                break;
            }
            case GAME_DEV :
            {
                role = Role.GAME_DEV;
                break;
            }
            case AI_DEV :
            {
                role = Role.AI_DEV;
                break;
            }
            case SUPERUSER :
            {
                // The SUPERUSER string maps to the enum constant SUPER_USER.
                role = Role.SUPER_USER;
                break;
            }
            case BUTTON_TEXT_OK :
            {
                isOK = true;
                setVisible(false);
                break;
            }
            case BUTTON_TEXT_CANCEL :
            {
                isOK = false;
                setVisible(false);
                break;
            }
        }
    }
}
