/*
 * Shows one game instance in a modal dialog owned by the main window, with a square game view and
 * a Close button that hides the dialog.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.utility.Environment;
import aiai.gui.GameViewPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 *
 * Popup dialog showing a single game instance
 *
 *
 */
public class GamePopup extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 3833740886955915749L;

    private static final String CLOSE = "Close";
    
    GameViewPanel view;

    private static final double MARGIN_PCT = 0.1;

    /**
     * Create the popup dialog to show the instance
     *
     * @param dw The game instance to show
     */
    public GamePopup(final DomainWrapper dw)
    {
        super((Frame)Context.get("mainWindow"),dw.domain().name(),ModalityType.APPLICATION_MODAL);
        final JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.PAGE_AXIS));
        getContentPane().add(topPanel);

        // Square side is the smaller screen dimension less 10 percent; a 1920 by 1080 screen gives
        // 1728 by 972 and so a 972-pixel square.
        Dimension dm = Environment.getScaledScreenResolution();

        int width = (int)(dm.getWidth());

        int  height = (int)(dm.getHeight());
        width = (int)(width * (1.0 - MARGIN_PCT));
        height = (int)(height * (1.0- MARGIN_PCT));
        int sz = Math.min(width,height);
        view = new GameViewPanel(sz,sz,false,false, Drawer.ActionDisplayOption.NONE);
        topPanel.add(view);
        // Loads the given wrapper directly rather than reading the game from a file.
        view.loadGame(dw);
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.LINE_AXIS));
        topPanel.add(buttonPanel);
        buttonPanel.add(Box.createHorizontalGlue());
        final JButton cancel = new JButton(CLOSE); 
        cancel.setActionCommand(CLOSE);
        cancel.addActionListener(this);
        buttonPanel.add(cancel);
        pack();
        setLocationRelativeTo((Frame)Context.get("mainWindow"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Close hides the dialog, which returns control to the code that showed it.
            switch (e.getActionCommand())
            {
                case CLOSE:
                    setVisible(false);                    
                    break;
                default:
                    System.out.println("Unexpected message "+e.getActionCommand()+" in AiSelectionDialog/actionPerformed");
                    break;
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

}
