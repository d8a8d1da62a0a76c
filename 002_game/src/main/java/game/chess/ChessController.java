package game.chess;

import aiai.core.action.ActionInstance;
import aiai.core.action.ActionResolvesGraphically;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;
import game.SelectActionGraphicallyDlg;
import game.chess.actions.Add;
import game.chess.actions.Capture;
import game.chess.actions.MultiStep;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Interacts with the user to construct action chains.
 */
public final class ChessController extends GameController
{
   public ChessController(Game game, int width, int height) { super(game, width, height); }

   @Override
   public String[] clickActions(Drawer drawer, Domain dom, int downX, int downY, int upX, int upY, int lastUpX, int lastUpY, boolean isFlip)
   {
      final boolean allowKeyCellSelection = ((ChessEngine)dom).data.allowKeyCellSelection;
      final int [] cellUp = closestCell(dom, upX, upY, false);
      // A lone -1 means the release point matched no cell.
      if ((cellUp != null) && ((cellUp.length != 1) || (cellUp[0] != -1)))
      {
         final int to = cellUp[0];
         int from = -1;
         final int [] cellDown = closestCell(dom, downX, downY, true);
         // The press point counts only when it picks out exactly one cell. If it does not, the
         // previous release is used, which lets a move be made with two separate clicks.
         if ((cellDown != null) && (cellDown.length == 1))
            from = cellDown[0];
         if ( from == -1 )
         {
            final int [] cellLastUp = closestCell(dom, lastUpX, lastUpY, false);
            if ((cellLastUp != null) && (cellLastUp.length == 1))
               from = cellLastUp[0];
         }
         final List<? extends ActionInstance> allMoves = dom.generateActions();
         final List<ActionInstance> actions = new ArrayList<>();
         for (ActionInstance ai : allMoves)
            if (((from == ai.fromCell(dom)) ||      // Selection from "from" cell to anywhere (but may need qualification if promotion)
                   ((ai instanceof Add) && (from == to)))       && // Also sensible for a selection onto a "take-back" cell (but may need qualification if promotion)
                   ((to == ai.toCell(dom)) ||                 // The to cell is as indicated
                    (allowKeyCellSelection && ai.isKeyCell(dom,to)))||   // Also if to cell is a designated key cell and key cell selection is allowed
                   ((ai instanceof Capture) &&          // Capture if from-cell & dest are as indicated & the Capture refers to the to-cell. 
                    (from == ai.fromCell(dom)) &&
                    (from == ai.toCell(dom))           && 
                    (to == ((Capture)ai).cap)))
                  actions.add(ai);

         // A graphical picker is shown only when every candidate has its own image, or for a
         // single multi-step move that returns to its start. Otherwise the notations go back as
         // prompts, and the array may be empty.
         if (((actions.size() > 1) && canResolveGraphically(drawer, dom, actions, isFlip)) || isIgui(dom,actions))
         {
            SelectActionGraphicallyDlg dlg =  new SelectActionGraphicallyDlg(drawer, dom, actions, upX, upY, isFlip);
            dlg.setVisible(true);
            final String actionSelected = dlg.actionSelected;
            return (actionSelected != null) ? new String[]{actionSelected} : null;
         }
         final String [] prompts = new String [actions.size()];
         for (int i=0 ; i<actions.size() ; i++)
            prompts[i] = actions.get(i).notation(dom);
         return prompts;  
      }
      return null;     
   }

   /** True if the only action is a multi-step action that starts and ends on the same cell. */
   private static boolean isIgui(Domain dom, List<ActionInstance> actions)
   {
      if ( actions.size() != 1 )
         return false;
      ActionInstance ai = actions.get(0);
      if ( !(ai instanceof MultiStep) ) return false;
      if ( ai.fromCell(dom) == ai.toCell(dom) ) return true;
      return false;
   }

   /** True if every action resolves graphically with a distinct destination image. */
   private static boolean canResolveGraphically(Drawer drawer, Domain dom, List<ActionInstance> actions, boolean isFlip)
   {
      Set<String> s = new HashSet<>();
      for (ActionInstance ai : actions)
      {
         if (ai instanceof ActionResolvesGraphically)
         {
            // A repeated image key means two actions would look the same, so text prompts are used
            // instead.
            if (!s.add(((ActionResolvesGraphically)ai).destinationImageKey(drawer,dom,isFlip)))
               return false;
         }
         else
            return false;
      }
      return true;
   }
}
