/*
 * Replays the current game from a copy of its initial state and lists, for each position before a
 * move, who was to move and how many pieces each player and the neutral side own, in a modeless
 * HTML dialog. Counts come from the domain's "OwnedPieceCounts" query, and any failure while
 * building the listing shows an error message instead of the dialog.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Shows the number of pieces owned by each player at each move of the game.
 */
public class GameOwnerCounts extends CommonOptionProvider
{
	public GameOwnerCounts()
	{
		
	}
	
	@Override
	public String displayName()
	{
		return "Move Owned Piece Counts...";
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
		Domain dom = dw.initialState().deepCopy();
		
		// With no moves the listing would hold only its header, so a message is shown and no
		// dialog opens.
		if (history.length == 0)
		{
			JOptionPane.showMessageDialog(null, "Nothing to show - no moves have been made in this game");
			return;
		}
		
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<html>");
			sb.append("Turn,To move");
			
			// One header column per player, numbered 1 to numAgents, followed by a single column
			// for pieces that belong to no player.
			for (int p = 1 ; p <= dom.numAgents(); ++p)
			{
				sb.append(",#").append(dom.getPlayerName(p));				
			}
			
			sb.append(",#Neutral/Unidientified");
			
		    for (int midx = 0; midx < history.length; ++midx)
		    {
		    	// The query result is indexed by player number, with index 0 for unowned pieces;
		    	// it is read before the move, so each row is the position a move was played from
		    	// and the position after the last move is not listed.
		    	int [] counts = (int[]) dom.query("OwnedPieceCounts");
		    			    			    	
		    	sb.append("<br/>");			
				sb.append(midx).append(",").append(dom.getOwnerName());
				
				for (int p = 1; p <= dom.numAgents(); ++p)
					sb.append(",").append(counts[p]);			
				
				sb.append(",").append(counts[0]);
				
				// Applying the recorded move advances the copy to the position for the next row.
				dom.applyNthAction(history[midx]);				
		    }
		    
		    sb.append("</html>");
		    
			JDialog dlg = new JDialog((Frame)Context.get("mainWindow"));									// create a modeless dialog
			JPanel topPanel = new JPanel();
			topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.PAGE_AXIS));
			dlg.getContentPane().add(topPanel);
			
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
		catch (Throwable t)
		{
			// Any Throwable from the query, the cast or the replay ends here, so no partial dialog
			// is shown.
			JOptionPane.showMessageDialog(null, "Cannot show owner counts for this game");
		}
			
	}
}
