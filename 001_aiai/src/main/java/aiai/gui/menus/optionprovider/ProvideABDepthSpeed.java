/*
 * Menu option that asks for a maximum search depth, runs the alpha-beta depth timing analysis on
 * the current domain up to that depth, and shows the timings in a scrolling dialogue, all inside a
 * background action.
 */
package aiai.gui.menus.optionprovider;

import aiai.Context;
import aiai.analysis.performance.ABDepthSpeed;
import aiai.core.domain.DomainWrapper;
import aiai.core.swing.StandardDialogs;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.arena.ArenaOptionProvider;
import aiai.gui.utility.Workers;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

public class ProvideABDepthSpeed extends ArenaOptionProvider
{

  @Override
  public String displayName()
  {
    return "αβ speed by depth";
  }

  @Override
  public char mnemonic()
  {
    return NO_MNEMONIC;
  }
  
  public ActionListener toListener()
  {
    return toListener(displayName(), new Workers.BackgroundAction() {
      @Override
      public String doAction(PropertyChangeListener listener)
      {
        String result = "";
        try
        {
          DomainWrapper dw = Context.getDomainWrapper();
          // The prompt is seeded with 10, and the value returned becomes the upper depth passed to
          // plumDepths.
          int maxDepth = StandardDialogs.getInt( null, 10, "Maximum depth", "10");
          result = ABDepthSpeed.plumDepths(dw, null, maxDepth);
          JDialog dlg = new ScrollingTextDialogue("Depth timings", result);
          dlg.setVisible(true);
        }
        catch(Exception e1)
        {
          // Errors are only printed; the action then returns the timings if they were produced,
          // and the empty string otherwise.
          e1.printStackTrace();
        } 
        
        return result;
      }
    });
  }
  

}
