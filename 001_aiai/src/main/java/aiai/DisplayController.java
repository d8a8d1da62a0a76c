/*
 * Keeps the Swing interface in step with the current game through static calls, with the shared
 * `Context` map acting as the registry for both the active `DomainWrapper` and the named GUI
 * components. `changeDomainWrapper` installs a new game: it stores the wrapper, prepares actors
 * and menus, and then calls `refreshView` and `enableDisableControls`. The three factory methods
 * above it each build a wrapper with a fresh `GuiDomainNotifier` and pass it in. After moves or
 * searches, `refreshView` updates the board, move history, analysis tree and player info.
 * `markGameEnd` handles a finished game, and `enableDisableControls` sets which action buttons are
 * shown or enabled.
 */
package aiai;

import aiai.core.action.ActionInstance;
import aiai.core.action.OptionOptions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.TurnType;
import aiai.gui.DomainView;
import aiai.gui.MainWindow;
import aiai.gui.PlayerPositionManager;
import aiai.gui.StatusBar;
import aiai.gui.actor.ActorInterface;
import aiai.gui.actor.ActorManager;
import aiai.gui.menus.AIMenu;
import aiai.gui.menus.GameMenu;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.menus.optionprovider.Role;
import aiai.gui.menus.optionprovider.categories.AddRemoveFavourite;
import aiai.gui.sidebar.GameInfo;
import aiai.gui.sidebar.MoveAnalysisJTree;
import aiai.gui.sidebar.MoveAnalysisTreeView;
import aiai.gui.sidebar.MoveHistoryTable;
import aiai.gui.sidebar.TabbedSideBar;
import aiai.gui.utility.GuiDomainNotifier;
import aiai.gui.utility.ScoreClassification;

import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

import search.Search;
import search.node.DisplayNode;

/**
 * Utility class to handle common display interactions such as
 * initiating or finishing a game, refreshing the display (with or
 * without calling domain.display(), updating move history....)
 * 
 *
 */
public final class DisplayController
{
    private DisplayController()
    {
        // Throwing here, not just hiding the constructor, means reflective instantiation also
        // fails.
        throw new UnsupportedOperationException("This class contains static methods only. Do not instantiate");
    }
    public static DomainWrapper setDomainWrapperFromPos(String filename) throws Exception
    {
        // After installation, the method returns whatever `Context` now holds, which is the
        // wrapper just built.
        changeDomainWrapper(new DomainWrapper(filename, -1, -1L, new GuiDomainNotifier(), true));
        return Context.getDomainWrapper();
    }    
    public static DomainWrapper setDomainWrapper(DomainWrapper dw) throws Exception
    {
        // Wraps the given wrapper in a new `DomainWrapper` with its own GUI notifier, rather than
        // installing the caller's object directly.
        changeDomainWrapper(new DomainWrapper(dw,new GuiDomainNotifier()));
        return Context.getDomainWrapper();
    }
    public static DomainWrapper setDomainWrapper(String filename, int size) throws Exception
    {
        changeDomainWrapper(new DomainWrapper(filename, size, -1L, new GuiDomainNotifier(), true));
        return Context.getDomainWrapper();
    }
    /**
     * @param dw is the domain that should be made current.  This is a fully initialised domain (eg, wrapping Otto, Zhadu, Chess etc)
     */
    public static void changeDomainWrapper(DomainWrapper dw)
    {
        // This must come first, because every later step, including `refreshView` and
        // `enableDisableControls`, reads the wrapper back through `Context.getDomainWrapper()`.
        Context.put("domainWrapper", dw);
        Context.setTogglesFromMgl(dw.domConfig());
        // The results of `getOpenings` and `getEndings` are discarded; they are called only for
        // their effect on `Context`.
        Context.getOpenings();
        Context.getEndings();

        DomainUtils.preheatDomain(dw.initialState());
        String roleName = (String)Context.get("userRole");
        // A missing or empty `userRole` falls back to `USER`; any other unrecognised name makes
        // `Role.valueOf` throw `IllegalArgumentException` and aborts the rest of the switch.
        Role role = (roleName != null && !roleName.isEmpty()) ? Role.valueOf(roleName) : Role.USER;

        // Roles with `AI_DEV` access go through `ensureEnoughAIsForDomain`, and all others through
        // `setAIsForDomain`.
        if ( role.canAccess(OptionAccessType.AI_DEV))
            ActorManager.ensureEnoughAIsForDomain(dw);
        else
            ActorManager.setAIsForDomain(dw);
        
        AIMenu.updateAIs();
        // Passes the domain name as the status message; with no search given, `refreshView` also
        // clears the analysis tree and the search visualiser.
        refreshView(dw.domain().name());
        enableDisableControls();
        MainWindow.setTitle(Context.getDomainWrapper().titleDescription());
        GameMenu.gameChanged();
        TabbedSideBar.gameChanged();
        PlayerPositionManager.aiChange();
        GameInfo.playersChanged();
        AddRemoveFavourite.refresh();
    }
    public static void enableDisableControls()
    {
        DomainWrapper dw = Context.getDomainWrapper();
        Domain dom = Context.getDomainWrapper().domain();
        // The returned actions are ignored here; the call is made so that `getTurnType`,
        // `numActions` and `actionDescription` below reflect the current state.
        dom.generateActions();    // to calculate the turn details
        // `allMovesCovered` accumulates which control already accounts for the turn, and each
        // later control is shown only while it is still false. For example, a non-terminal state
        // with one legal non-random action shows the forced button labelled with action 0, and
        // then hides the option, pass and swap buttons.
        boolean allMovesCovered = dw.isTerminal();
        JButton randomMoveButton = (JButton)Context.get("randomMoveButton");
        if (randomMoveButton != null)
        {
            randomMoveButton.setVisible( !allMovesCovered && dom.getTurnType() == TurnType.RANDOM);
            if (!allMovesCovered && dom.getTurnType() == TurnType.RANDOM)
                randomMoveButton.setText(dom.getTurnTypeDescription() );
            // This is only applied when the random button is registered, so without that button a
            // random turn does not suppress the controls below.
            allMovesCovered |= (dom.getTurnType() == TurnType.RANDOM);
        }
        JButton forcedButton = (JButton)Context.get("forcedButton");
        if (forcedButton != null)
        {
            forcedButton.setVisible(  !allMovesCovered && dom.numActions() == 1);
            if (!allMovesCovered && dom.numActions() == 1)
                forcedButton.setText(dom.actionDescription(0));
            allMovesCovered |= (dom.numActions() == 1);
        }
        // Slots are indexed by `opt.choice()`, which must lie in `0..OPTION_CONTEXTS.length-1` or
        // an `ArrayIndexOutOfBoundsException` is thrown. Two options with the same choice leave
        // only the later one.
        OptionOptions[] options = new OptionOptions[StatusBar.OPTION_CONTEXTS.length];
        if (!allMovesCovered)
        {
            for (ActionInstance ai : dom.generateActions())
            {
                if (ai instanceof OptionOptions)
                {
                    OptionOptions opt = (OptionOptions)ai;
                    options[opt.choice()] = opt;
                    System.out.println(opt.notation(dom));
                }
            }
        }
        // Button `i` is the component stored under `OPTION_CONTEXTS[i]`; it is shown with the
        // option's notation when slot `i` is filled, and hidden otherwise.
        for (int i = 0; i < StatusBar.OPTION_CONTEXTS.length; ++i)
        {
            JButton opt = (JButton)Context.get(StatusBar.OPTION_CONTEXTS[i]);
            if (opt != null)
            {
                if (options[i] != null)
                {
                    opt.setText(options[i].notation(dom));
                    opt.setVisible(true);
                }
                else
                    opt.setVisible(false);
            }
        }
        
        java.awt.Component passButton = (java.awt.Component)Context.get("passButton");
        if (passButton != null)
        {
            passButton.setVisible(!allMovesCovered && DomainUtils.canPass(dom));
        }
        java.awt.Component swapButton = (java.awt.Component)Context.get("swapButton");
        if (swapButton != null)
        {
            swapButton.setVisible(!allMovesCovered && DomainUtils.canSwap(dw.domain()));
        }
        
        java.awt.Component undoButton = (java.awt.Component)Context.get("undoButton");
        java.awt.Component restartButton = (java.awt.Component)Context.get("restartButton");
        // History controls use `setEnabled` rather than visibility, so they stay on screen. Undo
        // and restart need at least one history entry, and redo depends only on `canRedo`.
        if (undoButton != null)
            undoButton.setEnabled(dw.historyCount() > 0);
        if (restartButton != null)
            restartButton.setEnabled(dw.historyCount() > 0);
        java.awt.Component redoButton = (java.awt.Component)Context.get("redoButton");
        if (redoButton != null)
            redoButton.setEnabled(dw.canRedo());
    }
    /**
     * If at least 1 player is human, and at least 1 is AI, persist the game.
     * Refresh the display,
     * Write the final game state in the status display
     * clear any map data, and
     * reset any AI displays to show "final state" message
     */
    public static void markGameEnd()
    {
        if (ActorManager.hasHumanPlayers() && ActorManager.hasAiPlayers())
        {
            List<ActorInterface> actors = ActorManager.getActors();
            String[] playerNames = new String[actors.size()];
            for (int p=1; p<=Context.getDomainWrapper().domain().numAgents(); ++p)
                playerNames[p] = actors.get(p).getActorName();
            Context.getDomainWrapper().persistFinishedGame(playerNames);
        }
        ((DomainView)Context.get("domainView")).gameEndDisplay();
        String str = Context.getDomainWrapper().stateDescription();
        StatusBar.setMessage(str);
        // `validate` and `repaint` make Swing lay out and redraw the emptied panel; `removeAll`
        // alone would leave stale children painted.
        JPanel visualiser = (JPanel)Context.get("searchVisualiser");
        if (visualiser != null)
        {
            visualiser.removeAll();
            visualiser.validate();
            visualiser.repaint();
        }
        GameInfo pi = (GameInfo)Context.get("playerInfo");
        pi.update(-1, "");
    }

    /**
     * With a search, the analysis tree, the visualiser and the player info are driven from its
     * root and its `SortedNodeList` statistic, and `message` is not shown. Without one, these
     * displays are cleared and `message` goes to the status bar.
     */
    public static void refreshView(Domain searchContext, Search optionalSearch, String message)
    {
        DomainView dv = (DomainView)Context.get("domainView");
        if (dv != null)
            dv.repaint();
        MoveHistoryTable moves = (MoveHistoryTable)Context.get("moveHistoryList");
        if (moves != null)
            moves.updateList();
        DomainWrapper dw = Context.getDomainWrapper();
        if (optionalSearch != null)
        {
            DisplayNode root = optionalSearch.rootNode();
            @SuppressWarnings("unchecked")
            Map<String, ? extends Object> stats = optionalSearch.stats();
            // This may be null; in that case the player info falls back to the domain's owner with
            // empty feedback.
            DisplayNode[] displayNodes = (DisplayNode[])stats.get("SortedNodeList");
            MoveAnalysisJTree.updateIfEnabled(searchContext, root, displayNodes);
            // The same `searchVisualiser` entry is cast to `JPanel` in the other branch and in
            // `markGameEnd`.
            MoveAnalysisTreeView visualiser = (MoveAnalysisTreeView)Context.get("searchVisualiser");
            if (visualiser != null)
                visualiser.setRoot(optionalSearch, searchContext);
            // Any exception while building the feedback is printed and swallowed, so the tree and
            // visualiser updates already made remain.
            try
            {
                GameInfo pi = (GameInfo)Context.get("playerInfo");
                if (pi != null && displayNodes != null && displayNodes.length > 0)
                {
                    DisplayNode displayNode = displayNodes[0];
                    String feedback = "";
                    if (displayNode != null)
                    {
                        // Produces text in the form "`<node description> (<score class>)`", using
                        // the first, best-ranked node and the classification of its mean value.
                        feedback = displayNode.description(searchContext, searchContext.actionDescription(displayNode.n())) +  " (" + ScoreClassification.classify(displayNode.meanValue()).description + ")";
                    }
                    pi.update(root.scoreOwner(), feedback);
                }
                else if (pi != null)
                {
                    pi.update(dw.domain().getOwner(), "");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Passing all nulls clears the move analysis tree when it is enabled.
            MoveAnalysisJTree.updateIfEnabled(null, null,null);
            JPanel visualiser = (JPanel)Context.get("searchVisualiser");
            if (visualiser != null)
                visualiser.removeAll();
            GameInfo pi = (GameInfo)Context.get("playerInfo");
            if (pi != null)
                pi.update(dw.domain().getOwner(), "");
            StatusBar.setMessage(message);
        }
    }
    public static void refreshView(String message)
    {
        refreshView(null, null, message);
    }
    public static void refreshViewAndDomain(String message)
    {
        DomainView dv = (DomainView)Context.get("domainView");
        // Unlike `refreshView`, this dereferences `domainView` without a null check, so the view
        // must already be registered.
        dv.forceRedraw();
        refreshView(message);
    }
    protected void setBusy()
    {
    }
    protected void setReady()
    {
    }
    public static void setThinking(boolean isThinking)
    {
        // The component stored as `stopButton` is shown only while an AI is thinking.
        java.awt.Component thinkButton = (java.awt.Component)Context.get("stopButton");
        if (thinkButton != null)
            thinkButton.setVisible(isThinking);
    }
    /**
     * Called when an AI player has changed, or AI configuration has changed, to ensure that everything is kept in sync
     */
    public static void actorChanged()
    {
        // Repeats the actor-related subset of `changeDomainWrapper`'s notifications, without
        // refreshing the view or the controls.
        AIMenu.updateAIs();
        PlayerPositionManager.aiChange();
        GameInfo.playersChanged();
    }
}
