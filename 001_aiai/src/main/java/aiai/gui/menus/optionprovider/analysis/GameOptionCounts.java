/*
 * Replays the current game from a copy of its initial state, recording at each position who was to
 * move and how many legal actions they had, and shows the result in a modeless dialog. The dialog
 * holds a bar chart with one bar per move, coloured by mover and scaled to the largest count,
 * above a comma-separated listing of turn, player and count.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * Shows the game and the number of options available to players at each move.
 */
public class GameOptionCounts extends CommonOptionProvider
{
	
	// Size of the rendered histogram image
	private static final int WIDTH 	= 1200;
	/**
	 * The chart's target size; the real width is rounded down to a whole number of equal columns.
	 */
	private static final int HEIGHT = 300;
	
	public GameOptionCounts()
	{
		
	}
	
	@Override
	public String displayName()
	{
		return "Move Option Counts...";
	}
	
	@Override
	public char mnemonic()
	{
		return 0;
	}
	
	@Override
	public KeyStroke accelerator()
	{
		// no keyboard shortcut
		return null;
	}
	
	@Override
	public OptionAccessType accessLevel()
	{
		return OptionAccessType.GAME_DEV;
	}
	
	@Override
	public ActionListener toListener()
	{
		return new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				analyseInWorkerThread(Context.getDomainWrapper());
			}
		};
	}
	
	public static void analyseInWorkerThread(DomainWrapper dw)
	{
		// Calculate and display
		int [] history = dw.actionHistory();
		int [] owners = new int[history.length];
		int [] moveCount = new int [history.length];
		// movesSoFar supplies the label for each entry of history, indexed the same way.
		String[] movesSoFar = dw.movesSoFar();
		
		Domain dom = dw.initialState().deepCopy();
		int max = 0;
		
		for (int i = 0; i < history.length; ++i)
		{
			// Owner and option count are read before the move is applied, so entry i describes the
			// position from which move i was chosen; max becomes the tallest bar.
			owners[i] = dom.getOwner();
			moveCount[i] = dom.numActions();
			max = Math.max(max, moveCount[i]);
			dom.applyNthAction(history[i]);
		}
		
		// With no moves there is nothing to draw, and history.length would be zero in the
		// column-width division below.
		if (history.length == 0)
		{
			JOptionPane.showMessageDialog(null, "Nothing to show - no moves have been made in this game");
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("Turn,Player,Move Count");
		
		// Create histogram image
		int colWidth = Math.max(1, WIDTH/history.length);
		int width = colWidth * history.length;
		int height = HEIGHT;
		BufferedImage bi = new BufferedImage(width, HEIGHT, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2d = bi.createGraphics();
	    
	    // Background - silver
		g2d.setColor(Colours.SILVER.getColour());
		g2d.fillRect(0, 0, width, HEIGHT);
		
		// Pick the smallest font so that every move label fits
		Font bestFont = null;
		for (String s : movesSoFar)
		{
			// Each label is fitted into a box min(150, 3 × colWidth) long and colWidth high
			// because it is later rotated into its column; the prefix uses history.length, the
			// widest move number, and the smallest resulting font is kept so all labels share one
			// size.
			Font f = FontUtilities.bestFontForLinearText(""+history.length + "." + s, Math.min(150, colWidth*3), colWidth);
			
			if (null == bestFont || f.getSize() < bestFont.getSize())
				bestFont = f;
		}
	    
		
		
	    for (int midx = 0; midx < history.length; ++midx)
	    {
	    	int x = colWidth * midx;
	    	// Multiplying before dividing keeps integer precision: with max 8 and 3 options the
	    	// bar is 300*3/8 = 112 pixels tall.
	    	int colHeight = HEIGHT * moveCount[midx]/max;
	    			
	    	int y = HEIGHT - colHeight;
	    	
			g2d.setColor(Colours.inferPlayerColour(owners[midx], dom.getPlayerName(owners[midx])).getColour());
			
			g2d.fillRect(x, y, colWidth, colHeight);
			
			// Add boundaries
			g2d.setColor(Colours.BLACK.getColour());
			g2d.drawRect(x, y, colWidth, colHeight);
			
			
			// Add a rotated version of the move text at the bottom
			if (colWidth > 20)
			{
				String [] label = new String[] {(midx + 1) + ". " + movesSoFar[midx]};
				
				BufferedImage txt = FontUtilities.renderLines(label, bestFont, Colours.MAROON.getColour(), HEIGHT, colWidth, FontUtilities.Justification.LEFT);
				
				// The label is trimmed, turned a quarter anticlockwise, centred on its column and
				// aligned to the image bottom.
				txt = ImageProcessing.trim(txt);
				txt = ImageProcessing.rotateAnticlockwise90(txt);
				g2d.drawImage(txt, x+(colWidth/2)-txt.getWidth()/2, HEIGHT-txt.getHeight(), null);
			}
			
			sb.append("<br/>");			
			// The listing numbers turns from 0, while the chart labels start at 1.
			sb.append(midx).append(",").append(dom.getPlayerName(owners[midx])).append(",").append(moveCount[midx]);						
	    }
	    
	    sb.append("</html>");
	    g2d.dispose();
	    
		// The dialog is owned by the main window and does not block it.
		JDialog dlg = new JDialog((Frame)Context.get("mainWindow"));									// create a modeless dialog
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.PAGE_AXIS));
		dlg.getContentPane().add(topPanel);

		// Title, images etc
		Border loweredbevel = BorderFactory.createLoweredBevelBorder();
		
		topPanel.add(new JLabel("Moves per turn"));
		
		JLabel label = new JLabel(new ImageIcon(bi));
		label.setBorder(loweredbevel);
		
		topPanel.add(label);
		
		JEditorPane area = new JEditorPane();
		area.setEditable(false);
		area.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
		area.setText(sb.toString());
		
		JScrollPane pane = new JScrollPane();
		pane.getViewport().add(area);
		
		topPanel.add(pane, BorderLayout.CENTER);
		
		dlg.pack();
		dlg.setVisible(true);
	}
}
