/*
 * A dialog, modal to its document, that shows one image button per graphically resolvable action,
 * four to a row, with a Cancel button below. Each button carries its action's notation as its
 * command. A click stores that notation in actionSelected, or null for Cancel, and hides the
 * dialog. The constructor only builds and positions the dialog; the caller must show it and then
 * read actionSelected.
 */
package game;

import aiai.core.action.ActionInstance;
import aiai.core.action.ActionResolvesGraphically;
import aiai.core.domain.Domain;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import springutils.GuiGlobals;

/**
 * A modal dialog which shows the given actions as image buttons for the user to choose from.
 */
public class SelectActionGraphicallyDlg extends JDialog implements ActionListener
{
	private static final long 	serialVersionUID 	= -7213639994555473154L;
	private static final String BUTTON_TEXT_CANCEL 	= "Cancel";
	
	/**
	 * Holds the chosen action's notation. It stays null after Cancel or if no button was pressed.
	 */
	public String actionSelected;
	

	public SelectActionGraphicallyDlg(final Drawer drawer, final Domain dom, final List<ActionInstance> actions, final int x, final int y, 
			final boolean isFlip) 
	{
		super(GuiGlobals.getDefaultDialogParent(), "Select option", Dialog.ModalityType.DOCUMENT_MODAL);

		final JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
		getContentPane().add(top);
		
		final JPanel options = new JPanel();
		// Zero rows lets the grid add as many rows as it needs, with four buttons in each.
		options.setLayout(new GridLayout(0, 4));
		top.add(options);
		
		for(final ActionInstance ai : actions)
		{
			if(ai instanceof ActionResolvesGraphically)
			{
				final String key = ((ActionResolvesGraphically)ai).destinationImageKey(drawer,dom, isFlip);
				// When the drawer has no image for the key, the key is drawn as text at cell size
				// and added to the drawer. It is offset by half its size so it centres on a point,
				// and later dialogs reuse it.
				if(!drawer.containsKey(key))
				{
					//No image for this key yet, so render the key as text
					final BufferedImage bi = FontUtilities.createTextImage(key,1.0,Color.BLACK,drawer.cellSize(),drawer.cellSize());
					drawer.add(key,new ImageSet(-bi.getWidth()/2,-bi.getHeight()/2,16,bi));
				}
				
				final ImageSet imageSet = drawer.get(key);
				// A flipped board shows the rotated image, so the options match the board's
				// orientation.
				final JButton button = new JButton(new ImageIcon((isFlip) ? imageSet.getRotatedImage() : imageSet.getImage()));
				options.add(button);
				
				// The command string is the notation that actionPerformed copies into
				// actionSelected.
				button.setActionCommand(ai.notation(dom));
				button.addActionListener(this);
			}
			else
				System.out.println("Error! Unexpected option found: " + ai.notation(dom));
		}
		
		top.add(new JSeparator(SwingConstants.HORIZONTAL));
		
		final JButton cancelButton = new JButton(BUTTON_TEXT_CANCEL);
		cancelButton.setActionCommand(BUTTON_TEXT_CANCEL);
		cancelButton.addActionListener(this);
		
		top.add(cancelButton);

		pack();
		setLocationRelativeTo(GuiGlobals.getDefaultDialogParent());
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Every command except the Cancel text is taken as an action's notation.
		switch(e.getActionCommand())
		{
			default:
				this.actionSelected = e.getActionCommand();
				break;
				
			case BUTTON_TEXT_CANCEL:
				this.actionSelected = null;
				break;
		}
		
		// Hiding the dialog ends the modal wait, so the caller can go on and read the result.
		setVisible(false);
	}
}
