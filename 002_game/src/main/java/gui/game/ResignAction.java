/*
 * Asks the user to confirm a resignation, ends the local game as resigned, then reports it to the
 * server with the game's full description and state. Once the server replies, the dialog is
 * closed. updateState enables the action only when the dialog is showing a current game, and swaps
 * between the normal and lowlighted icon.
 */
package gui.game;

import aiai.core.domain.Result;
import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;
import aiai.core.web.WebResponse;

import gui.MainWindow;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;

import aiai.core.identity.Identity;
import remote.ListType;
import remote.RemoteCalls;

public class ResignAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = -3539081899122675909L;
  private final ViewOrEditGameDlg parent;
  
  private static final Icon disabledIcon = GlyphImages.RESIGN.toIcon(IconDecorations.LOWLIGHT);
  private static final Icon enabledIcon = GlyphImages.RESIGN.toIcon(IconDecorations.NONE);

  
  public ResignAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "Resign");
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try 
    {
      int choice = 
        JOptionPane.showConfirmDialog(
            parent, "This will end the game. Are you sure?", "Resign", 
          JOptionPane.YES_NO_OPTION);
      
      // Zero is YES_OPTION. Choosing No or closing the confirm window leaves the game untouched.
      if (0!=choice) return; 

      // The local game is ended before the server call. An IOException therefore leaves it marked
      // resigned while the dialog stays open.
      parent.dw().endGame(Result.RESIGNED, parent.to_move, Identity.getUsername() + " resigned");
      
      try 
      {
        WebResponse ws = RemoteCalls.resign(Identity.getUsername(),
            Identity.getPassword(), parent.game_instance_id, 
        parent.dw().fullMglDescription(true),parent.dw().stateDescription());            
          
        if (ws.isSuccess())
          MainWindow.showInfo("You have successfully resigned from game #" + 
              parent.game_instance_id + " ("+ parent.currentGame.domain().name() + ")");
        else RemoteCalls.showError("Resign ", ws); 
        
        // The dialog closes whether the server reported success or an error. Only an IOException
        // keeps it open.
        parent.setVisible(false);
        parent.dispose();            
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        RemoteCalls.showException("Resign", ex);
      }
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }

  @Override
  public void updateState()
  {
    boolean isEnabled = parent.listType==ListType.CURRENT;
    this.setEnabled(isEnabled);
    this.putValue(SMALL_ICON,isEnabled ? enabledIcon : disabledIcon); 
  }

}
