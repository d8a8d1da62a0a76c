/*
 * Searches for hash collisions by listing every state reachable from the current position, one
 * depth at a time, for about ten seconds. States are kept in a map keyed by hash. When a new state
 * hits an existing key, the two are compared by legal-move lists or by recommendation lists,
 * depending on the constructor flag. A mismatch is written out as a difference report and opened
 * in the desktop browser. reportCt is shared by the outer loop and the recursive helper, and both
 * stop once ten reports are made.
 */
package aiai.gui.menus.optionprovider.analysis;

import aiai.Context;
import aiai.analysis.utility.DomainUtils;
import aiai.core.domain.Domain;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.Workers;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;

///////////////////////////////////////////////////////////////////////////////
//
// Looks for hash-table collisions, and displays details for them.
//
///////////////////////////////////////////////////////////////////////////////
public class HashVisualiser extends CommonOptionProvider
{
  //-------------------------------------------------------------------------

  /** Apply moves for this length of time */
  private final static long TEST_TIME_MS = 10000;
  
  /** Maximum number of collisions to report */
  private final static int MAX_REPORT_CT = 10;
  
  //-------------------------------------------------------------------------

  final boolean moveVerification;
  
  //-------------------------------------------------------------------------
  
  /**
   * @param moveVerification Verify against the legal moves if true, otherwise we verify against the recommendations
   */
  public HashVisualiser(final boolean moveVerification)
  {
    // The flag is fixed per instance and also picks the display-name suffix.
    this.moveVerification = moveVerification;
  }

  //-------------------------------------------------------------------------

  @Override
  public String displayName()
  {
    return "Hash Collision Visualiser" + (moveVerification ? " (moves)" : " (recommendations)");
  }

  //-------------------------------------------------------------------------

  @Override
  public char mnemonic()
  {
    return 0;
  }

  //-------------------------------------------------------------------------

  @Override
  public KeyStroke accelerator()
  {
    return null;
  }

  //-------------------------------------------------------------------------

  @Override
  public OptionAccessType accessLevel()
  {
    return OptionAccessType.GAME_DEV;
  }
  
  //-------------------------------------------------------------------------

  @Override
  public ActionListener toListener()
  {
    return new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          final Workers.BackgroundWorker worker = Workers.getWorker(displayName());
          worker.setBackgroundAction
          (
            new Workers.BackgroundAction()
            {
              // This count spans the whole run and is checked both by the deepening loop and at
              // the top of each recursive call, so recursion unwinds quickly once the limit is
              // reached.
              int reportCt = 0;
              
              @Override
              public String doAction(final PropertyChangeListener listener)
              {
                try
                {
                  // The walk starts from a copy of the current state; initialState is used only as
                  // input to reportDifferences.
                  final Domain start = Context.getDomainWrapper().domain().deepCopy();
                  final Domain initialState = Context.getDomainWrapper().initialState();
                  // The map persists across depths, so a state found at one depth is also compared
                  // with states stored at shallower depths.
                  final Map<Long, Domain> hashedGames = new HashMap<Long, Domain>();

                  int depth = 0;
                  final long startTime = System.currentTimeMillis();
                  // Each pass rebuilds the tree from start and hashes only states exactly depth
                  // moves away; the time limit is checked only between passes, so a deep pass can
                  // run past ten seconds.
                  while (TEST_TIME_MS > System.currentTimeMillis() - startTime && reportCt < MAX_REPORT_CT)
                  {
                    addAndReport(hashedGames, initialState, start, depth);
                    depth++;
                  }
                }                                
                catch (final Exception e1)
                {
                  e1.printStackTrace();
                }
                
                return "";
              }
              
              private void addAndReport(final Map<Long, Domain> hashedGames, final Domain initialState, final Domain dom, final int depth) throws Exception
              {
                if (reportCt >= MAX_REPORT_CT)
                  return;
                if (depth == 0)
                {
                  final Long h = dom.hash();
                  // On a hash hit with matching lists, nothing is stored or reported; only the
                  // first state seen for each hash is kept.
                  if (hashedGames.containsKey(h))
                  {
                    final Domain dom2 = hashedGames.get(h);
                    if ((moveVerification && !DomainUtils.domainsHaveEqualMoveLists(dom, dom2)) ||
                        (!moveVerification && !DomainUtils.domainsHaveEqualRecommendationLists(dom, dom2)))
                    {
                      ++reportCt;
                      // reportDifferences returns a file name, which is printed with its ordinal
                      // and opened.
                      final String fileName = DomainUtils.reportDifferences(initialState, dom, dom2);
                      System.out.println(reportCt + ". " + fileName);
                      Desktop.getDesktop().browse(new File(fileName).toURI());
                    }
                  }
                  else
                  {
                    // A copy is stored so the map entry does not share an object with the
                    // recursion.
                    hashedGames.put(dom.hash(), dom.deepCopy());
                  }
                }
                else
                {
                  // Each action is applied to its own copy, so siblings start from the same parent
                  // state; the number of states visited grows as the branching factor raised to
                  // depth.
                  for (int m = 0; m < dom.numActions(); m++)
                  {
                    final Domain child = dom.deepCopy();
                    child.applyNthAction(m);
                    addAndReport(hashedGames, initialState, child, depth - 1);
                  }
                }
              }  
            }
          );
          
          worker.execute();          
        }
      };
  }

  //-------------------------------------------------------------------------

}
