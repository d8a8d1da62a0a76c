/*
 * Base for menu options that compute a text report off the event thread and then show it.
 * Subclasses supply doTheWork, and toListener wires each menu click to a background worker that
 * calls it and, when text comes back, opens a scrolling results dialogue.
 */
package aiai.gui.menus.optionprovider;

import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

public abstract class BackgroundReportTask extends CommonOptionProvider
{

  public ActionListener toListener()
  {
    return new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Any "..." is stripped, so a label like "Compare..." gives the worker name "Compare" and
        // the dialogue title "Compare results".
        final Workers.BackgroundWorker worker = Workers.getWorker(displayName().replace("...", ""));
        
        worker.setBackgroundAction(new Workers.BackgroundAction()
        {
          @Override
          public String doAction(PropertyChangeListener listener)
          {
            String result = "";
            try
            {
              result = doTheWork(new SwingWorkerListener(worker));
              
              // Null or empty output means there is nothing to report, so no dialogue opens.
              if(result==null || result.isEmpty()) return "";
              
              JDialog d = new ScrollingTextDialogue(displayName().replace("...", "") + " results", result);
              d.setVisible(true);
            }
            catch(Throwable t)
            {
              // Failures from doTheWork or from the dialogue are only printed; the action still
              // returns whatever result had been assigned.
              t.printStackTrace();
            }
            return result;
          }
        });
        
        worker.execute();
      }
    };
  }

  protected abstract String doTheWork(SwingWorkerListener listener) throws Exception;

}
