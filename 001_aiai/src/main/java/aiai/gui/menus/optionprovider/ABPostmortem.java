/*
 * Menu task that asks the user to pick an AI and, for a non-human choice, runs an alpha-beta
 * postmortem analysis with that actor's search class name and configuration, returning the report
 * text.
 */
package aiai.gui.menus.optionprovider;

import aiai.Context;
import aiai.analysis.performance.ABPostmortemAnalysis;
import aiai.core.domain.DomainWrapper;
import aiai.gui.actor.ActorInterface;
import aiai.gui.utility.SwingWorkerListener;

public class ABPostmortem extends BackgroundReportTask
{
  public String  displayName()                               { return "αβ search postmortem"; }
  public char    mnemonic()                                  { return NO_MNEMONIC; }
  
  protected String doTheWork(final SwingWorkerListener listener) throws Exception
  {
    DomainWrapper dw = Context.getDomainWrapper();

    ActorInterface newAi = requestAI();
    
    if (newAi != null && !newAi.isHuman()) 
      return ABPostmortemAnalysis.searchAndReport(dw, listener, newAi.getSearch().getClass().getName(), newAi.getSearchConfig());

    // Null, for no selection or a human actor, makes the base task skip the results dialogue.
    return null;
  }


}
