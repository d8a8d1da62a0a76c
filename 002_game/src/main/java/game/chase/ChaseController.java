/*
 * Turns a mouse gesture into the notation strings of the legal actions it matches. The press and
 * release points are each snapped to a cell, then the domain's legal actions are generated. An
 * AddPips action is kept when its destination is the release cell; a ChaseMove or PipTransfer
 * needs both its origin and destination to match. Other action kinds are ignored.
 */
package game.chase;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;

import game.GameController;

import java.util.ArrayList;
import java.util.List;

/**
 * Chase Controller implementation ...
 *
 */
public class ChaseController extends GameController {

    public ChaseController(final Game game1, int width, int height) {
        super(game1, width, height);
    }

    @Override
    public String[] clickActions(Drawer drawer , Domain dom, int downX, int downY, int upX, int upY, int lastUpX, int lastUpY , boolean isFlip)
        {
        // from down to up, collect the matching actions
        int[] cellDown = closestCell(dom,downX,downY,true) ;
        int[] cellUp = closestCell(dom,upX,upY,false) ;
        List<? extends ActionInstance> allMoves ;
        try {
            allMoves = dom.generateActions() ;
            }
        catch(Exception e)
            {
            // something went wrong ...
            e.printStackTrace();
            // When generating actions throws, the result is null rather than an empty array.
            return null ;
            }
        List<ActionInstance> actions = new ArrayList<>() ;
        for (ActionInstance ai : allMoves)
            {
            switch(ai.idx())
                {
                // add pips
                case AddPips.IDX:
                    {
                    // matched on the release cell only
                    if (cellUp==null || cellUp.length<=0 || cellUp[0] != ai.toCell(dom)) continue ;
                    actions.add(ai) ;
                    }
                    break;
                // move from one cell to another
                case ChaseMove.IDX:
                // Moves and transfers fall through to one shared test: the press cell must be the
                // action's origin and the release cell its destination.
                case PipTransfer.IDX:
                    {
                    // Here `continue` skips to the next action in the loop, not just out of the
                    // switch.
                    if (cellDown==null || cellDown.length<=0 || cellDown[0] != ai.fromCell(dom)) continue ;
                    if (cellUp==null || cellUp.length<=0 || cellUp[0] != ai.toCell(dom)) continue ;
                    actions.add(ai) ;
                    }
                    break;
                default:
                    break;
                }
            }

        // put the prompts into strings for notation ...
        String[] prompts = new String[actions.size()] ;
        // Prompts keep the generation order, and their notation is read from the same domain the
        // actions came from.
        for (int i=0;i<actions.size();i++)
            {
            ActionInstance ai1 = actions.get(i) ;
            prompts[i] = ai1.notation(dom) ;
            }
        return prompts ;
        }

    }
