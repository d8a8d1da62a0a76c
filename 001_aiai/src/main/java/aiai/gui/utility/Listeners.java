/*
 * Factories for the Swing listeners behind the game's menu and button commands. Most of them first
 * refuse to act while an actor is busy, showing a warning dialog, and then work on the shared
 * DomainWrapper from Context. Moves made by hand go through DomainNotifier.applyAction with a null
 * actor, while AI moves and hints are handed to Workers to run on a background thread. Exceptions
 * inside a listener are printed to the console and never propagated to Swing.
 */
package aiai.gui.utility;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FastMaths;
import aiai.gui.DomainView;
import aiai.gui.PlayerPositionManager;
import aiai.gui.actor.ActorInterface;
import aiai.gui.actor.ActorManager;
import aiai.gui.actor.Human;
import aiai.gui.menus.AIMenu;
import aiai.gui.sidebar.GameInfo;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JOptionPane;

import springutils.GuiGlobals;

/**
 * A collection of (factories for) game-specific listeners to control workers
 */
public class Listeners
{
    /**
     * Refuses while busy or once the game is over; otherwise the side to move plays through
     * Workers.moveInWorkerThread.
     */
    public static ActionListener moveOnce()
    {
        return e ->
        {
            try
            {
                if (ActorManager.isBusy())
                {
                    JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // Move for AI players if within limits
                DomainWrapper dw = Context.getDomainWrapper();

                if (dw.isTerminal())
                {
                    JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "The game has finished. " + dw.stateDescription(), "Game over!", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                Workers.moveInWorkerThread();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        };
    }


    /**
     * Same guards as moveOnce, but asks Workers to think without moving.
     */
    public static ActionListener hint()
    {
        return e ->
        {
            try
            {
                if (ActorManager.isBusy())
                {
                    JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                DomainWrapper dw = Context.getDomainWrapper();

                if (dw.isTerminal())
                {
                    JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "The game has finished. " + dw.stateDescription(), "Game over!", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                Workers.thinkInWorkerThread();

            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        };
    }

    /**
     * Does nothing when no actor is busy, so no warning is shown here.
     */
    public static ActionListener stopThinking()
    {
        return e ->
        {
            if (ActorManager.isBusy())
            {
                // DomainNotifier.applyAction reads this flag to skip automatic moves and the next
                // AI move, then clears it.
                Context.put("stopEngaged", true);

                // Have to interrupt the AI actor
                ActorManager.interrupt();
            }
        };
    }


    /**
     * Undo is refused while an actor is thinking; the text returned by undoMove is shown by
     * refreshView.
     */
    public static ActionListener undo()
    {
        return e ->
        {
            String result = "";
            if (ActorManager.isBusy())
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                return;
            }

            try
            {
                result = Context.getDomainWrapper().undoMove();
                DisplayController.enableDisableControls();
            }
            catch (Exception e1)
            {
                // If undoMove throws, the view is still refreshed, showing the empty result
                // string.
                e1.printStackTrace();
            }

            DisplayController.refreshView(result);
        };
    }

    /**
     * Mirrors undo, using redoMove and refreshing the view even after a failure.
     */
    public static ActionListener redo()
    {
        return e ->
        {
            String result = "";
            if (ActorManager.isBusy())
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                return;
            }

            try
            {
                result = Context.getDomainWrapper().redoMove();
                DisplayController.enableDisableControls();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            DisplayController.refreshView(result);
        };
    }

    /**
     * After confirmation, hands the current wrapper back to DisplayController and redraws the
     * board view if one is registered under "domainView".
     */
    public static ActionListener restart()
    {
        return e ->
        {
            if (ActorManager.isBusy())
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                return;
            }

            try
            {
                if (JOptionPane.showConfirmDialog(GuiGlobals.getDefaultDialogParent(), "The current game will be abandoned. Are you sure?", "Confirm Restart",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    DomainWrapper dw = Context.getDomainWrapper();
                    DisplayController.setDomainWrapper(dw);     // Shouldn't need to set up ActorUI - that's attached directly to the context

                    DisplayController.refreshView("Game restarted (same random seed)");
                    DomainView dv = (DomainView) Context.get("domainView");
                    if (dv != null)
                    {
                        dv.forceRedraw();
                    }
                }
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        };
    }

    /**
     * After confirmation, replaces the game with a new DomainWrapper built from the current one
     * and a fresh random long seed.
     */
    public static ActionListener reseed()
    {
        return e ->
        {
            if (ActorManager.isBusy())
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                return;
            }

            try
            {
                if (JOptionPane.showConfirmDialog(GuiGlobals.getDefaultDialogParent(), "The current game will be abandoned. Are you sure?", "Confirm Restart",
                        JOptionPane.YES_NO_OPTION
                ) == JOptionPane.YES_OPTION)
                {
                    DomainWrapper dw = Context.getDomainWrapper();
                    // The seed comes from ThreadLocalRandom, so each reseed gives a different
                    // game.
                    DisplayController.setDomainWrapper(new DomainWrapper(dw, -1, ThreadLocalRandom.current().nextLong(), null));

                    DisplayController.refreshView("Game restarted (new random seed)");
                    DomainView dv = (DomainView) Context.get("domainView");
                    if (dv != null)
                    {
                        dv.forceRedraw();
                    }
                }
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        };

    }


    /**
     * With a null actor, "Swap" is applied directly, or replaced by a pass if it is not legal and
     * a pass is.
     */
    public static ActionListener swap()
    {
        return e ->
        {
            if (ActorManager.isBusy())
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                return;
            }

            try
            {
                DomainNotifier.applyAction("Swap", null);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        };
    }

    /**
     * Plays the first listed action by converting index 0 to its notation, because applyAction
     * works on notation strings.
     */
    public static ActionListener forced()
    {
        return e ->
        {
            if (ActorManager.isBusy())
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                return;
            }

            try
            {
                DomainNotifier.applyAction(Context.getDomainWrapper().domain().actionDescription(0), null);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        };
    }

    /**
     * Picks a weighted random index and converts it to notation before applying it.
     */
    public static ActionListener random()
    {
        return e ->
        {
            if (ActorManager.isBusy())
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                return;
            }

            try
            {
                // Weights come from randomActionWeights, so likelier outcomes are chosen more
                // often.
                int idx = FastMaths.selectRandom(ThreadLocalRandom.current(), Context.getDomainWrapper().domain().randomActionWeights());
                DomainNotifier.applyAction(Context.getDomainWrapper().domain().actionDescription(idx), null);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        };
    }


    /**
     * The n-th UI option is converted to notation by the wrapper and applied as a hand-made move.
     */
    public static ActionListener option(int n)
    {
        return e ->
        {
            if (ActorManager.isBusy())
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                return;
            }

            try
            {
                DomainNotifier.applyAction(Context.getDomainWrapper().optionToNotation(n), null);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        };
    }

    /**
     * Applies "Pass" as a hand-made move; if passing is illegal, applyAction takes no action but
     * still refreshes the display.
     */
    public static ActionListener pass()
    {
        return e ->
        {
            if (ActorManager.isBusy())
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                return;
            }

            try
            {
                DomainNotifier.applyAction("Pass", null);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        };
    }


    /**
     * Stores true in Context under key when the item becomes selected and false otherwise, redraws
     * the board if reRender is set, and shows message on every change in either direction.
     */
    public static ItemListener setToggle(String key, boolean reRender, String message)
    {
        return e ->
        {
            Context.put(key, e.getStateChange() == ItemEvent.SELECTED);
            if (reRender)
            {
                DomainView dv = (DomainView) Context.get("domainView");
                if (dv != null)
                {
                    dv.forceRedraw();
                }
            }
            if (message != null)
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), message);
            }
        };
    }

    /**
     * Same toggle without a message dialog.
     */
    public static ItemListener setToggle(String key, boolean reRender)
    {
        return setToggle(key, reRender, null);
    }

    /**
     * side -1 makes every player human; side 0 gives each human player the default AI; any other
     * side makes that player human and gives everyone else the AI that player had.
     */
    public static ActionListener chooseSides(int side)
    {
        return e ->
        {
            if (ActorManager.isBusy())
            {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Ai Ai is busy thinking", "Busy", JOptionPane.WARNING_MESSAGE);
                return;
            }

            try
            {
                Domain dom = Context.getDomainWrapper().domain();
                int n = dom.numAgents();

                switch (side)
                {
                    case -1:
                        // Players are numbered from 1 to numAgents inclusive.
                        for (int p = 1; p <= n; p++)
                        {
                            ActorManager.setActor(p, new Human());
                        }
                        break;
                    case 0:
                        for (int p = 1; p <= n; p++)
                        {
                            if (ActorManager.aiForPlayer(p).isHuman())
                            {
                                ActorManager.setActor(p, ActorManager.defaultActor());
                            }
                        }
                        break;
                    default:
                        ActorInterface player = ActorManager.aiForPlayer(side);
                        // Config and search class are read before that player is replaced by a
                        // Human at the next step, which would otherwise lose them.
                        Map<String, Object> tempConfig = player.getSearchConfig();
                        // If the chosen player was already human, the class name is null and the
                        // others get the default actor; e.g. side 2 of 3 held by AI config X gives
                        // players 1 and 3 actors built from X.
                        String tempSearchName = player.isHuman() ? null : player.getSearchClass().getName();

                        ActorManager.setActor(side, new Human());

                        for (int p = 1; p <= n; p++)
                        {
                            if (p != side)
                            {
                                if (tempConfig != null && tempSearchName != null)
                                {
                                    ActorManager.setActor(p, ActorManager.actorFromConfig(tempConfig, tempSearchName, false));
                                }
                                else
                                {
                                    ActorManager.setActor(p, ActorManager.defaultActor());
                                }
                            }
                        }
                        break;
                }

                // Menus, seat positions and player info are refreshed after every branch.
                AIMenu.updateAIs();
                PlayerPositionManager.updateUIs(side);
                GameInfo.playersChanged();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        };

    }
}
