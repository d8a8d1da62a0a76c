/*
 * Builds a modal dialog with two sliders, each running from -1 to 9, for the resignation and draw
 * horizons, preset from shared Context values with Terminator defaults as fallback. OK copies both
 * slider values into the public fields and clears userCancelled, while Cancel only hides the
 * dialog. Because the dialog is application-modal, a caller's setVisible(true) returns only after
 * the dialog is hidden, and the caller then reads the public fields.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.gui.utility.ControlUtilities;
import aiai.gui.utility.Terminator;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Modal dialog for choosing the resignation and draw horizons.
 */
public class ResignationOptionSelection extends JDialog implements ActionListener
{

	private static final long serialVersionUID = 4013642795801473464L;

	private static final String BUTTON_TEXT_OK = "OK";
	private static final String BUTTON_TEXT_CANCEL = "Cancel";

	JSlider winHorizon;
	JSlider drawHorizon;

	/**
	 * Cleared only by OK; closing the dialog from its frame counts as Cancel.
	 */
	public boolean userCancelled = true;

	/**
	 * -1 means disabled, other values are the horizon
	 */
	public int winHorizonValue = -1;

	/**
	 * -1 means disabled, other values are the horizon
	 */
	public int drawHorizonValue = -1;

	public String uniquenessSel = "global";

	public ResignationOptionSelection() {
		// The owner frame comes from Context under "mainWindow", and the same lookup is used again
		// to center the dialog.
		super( (Frame) Context.get( "mainWindow" ), "Win/Draw Horizon settings", Dialog.ModalityType.APPLICATION_MODAL );
		JPanel top = new JPanel();
		top.setLayout( new BoxLayout( top, BoxLayout.PAGE_AXIS ) );
		getContentPane().add( top );

		//
		// resign win
		//
		top.add( ControlUtilities.leftJustify( new JLabel( "Resignation horizon (GUCT, Hybrid, AlphaBeta)" ) ) );
		// The stored value must lie in -1..9, because JSlider throws IllegalArgumentException for
		// an initial value outside its range.
		int value = Context.get( "resignationHorizon", Terminator.DEFAULT_WIN_HORIZON );
		System.out.println( "resignationHorizon=" + value );
		// Spacing the major ticks by 1 gives eleven labelled positions, and -1 stands for OFF as
		// the small print states.
		winHorizon = new JSlider( -1, 9, value );
		winHorizon.setMajorTickSpacing( 1 );
		winHorizon.setPaintTicks( true );
		winHorizon.setPaintLabels( true );
	    top.add( winHorizon );
	    top.add( Box.createVerticalStrut( 20 ) );
	    
	    //
		// resign draw
		//
		top.add( ControlUtilities.leftJustify( new JLabel( "Draw horizon (GUCT, Hybrid)" ) ) );
	    // The variable is reused for the draw horizon, and the same -1..9 rule applies.
	    value = Context.get( "drawHorizon", Terminator.DEFAULT_DRAW_HORIZON );
	    System.out.println( "drawHorizon=" + value );
		drawHorizon = new JSlider( -1, 9, value );
		drawHorizon.setMajorTickSpacing( 1 );
		drawHorizon.setPaintTicks( true );
		drawHorizon.setPaintLabels( true );
	    top.add( drawHorizon );
	    top.add( Box.createVerticalStrut( 20 ) );
	    
	    JLabel small = new JLabel( "<HTML><P>Small Print:<UL>" +
	    		"<LI>Some games may override these settings</LI>" +
	    		"<LI>AlphaBeta AIs can't detect draws</LI>" +
	    		"<LI>Choose -1 for OFF</LI>" +
	    		"</UL></P></HTML>" );
	    top.add( ControlUtilities.leftJustify( small ) );

		//
		// OK / Cancel
		//
		JPanel buttonArea = new JPanel();
		buttonArea.setLayout( new BoxLayout( buttonArea, BoxLayout.LINE_AXIS ) );
		top.add( buttonArea );

		JButton okButton = new JButton( BUTTON_TEXT_OK );
		okButton.setActionCommand( BUTTON_TEXT_OK );
		okButton.addActionListener( this );
		buttonArea.add( okButton );

		JButton cancelButton = new JButton( BUTTON_TEXT_CANCEL );
		cancelButton.setActionCommand( BUTTON_TEXT_CANCEL );
		cancelButton.addActionListener( this );
		buttonArea.add( cancelButton );

		// Packing first gives the dialog its final size, so the centering below places it
		// correctly.
		pack();

		setLocationRelativeTo( (Frame) Context.get( "mainWindow" ) );
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		// Each branch only hides the dialog rather than disposing it, so the fields stay readable
		// afterwards.
		switch ( e.getActionCommand() )
		{
		case BUTTON_TEXT_OK:
			{
				// The sliders are read only here: if the preset was 3 and OK is pressed unchanged,
				// winHorizonValue becomes 3, while after Cancel it keeps -1 or any earlier OK
				// result.
				winHorizonValue = winHorizon.getValue();
				drawHorizonValue = drawHorizon.getValue();
				userCancelled = false;
				setVisible( false );
				break;
			}

		case BUTTON_TEXT_CANCEL:
			{
				userCancelled = true;
				setVisible( false );
				break;
			}

		// This branch is reached only by a command that is neither OK nor Cancel.
		default:
			System.out.println( "Unexpected message " + e.getActionCommand() + " in actionPerformed" );
		}
	}

}
