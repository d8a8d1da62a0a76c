/*
 * Runs game-playing work off the Swing event thread. moveInWorkerThread makes the side to move
 * play. If the opening table has a move, that move is applied at once. Otherwise the actor's
 * oneMove runs in a SwingWorker, and its result is applied in done() after a minimum pause.
 * thinkInWorkerThread runs the same search without applying a move, then refreshes the view from a
 * copy of the domain. BackgroundWorker is a general-purpose worker that runs a BackgroundAction
 * and streams its property changes to a labelled feedback pane, which it removes when done.
 */
package aiai.gui.utility;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.domain.Domain;
import aiai.gui.actor.ActorInterface;
import aiai.gui.actor.ActorManager;
import aiai.gui.sidebar.FeedbackAggregator;
import aiai.gui.sidebar.FeedbackPane;

import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import search.book.openings.OpeningTable;

public class Workers
    {
    public static abstract class BackgroundAction 
        {
        /**
         * The returned string becomes the worker's result, and the listener passed in is the
         * feedback pane that receives progress events.
         */
        public abstract String doAction(PropertyChangeListener l);
        }
    
    public static class BackgroundWorker extends SwingWorker<String,String>
        {
        private BackgroundAction backgroundAction;
        /**
         * This same pane is handed to the action and registered as a property listener, so both
         * direct calls and the worker's own events reach it.
         */
        private final FeedbackPane listener; //Feedback display

        public BackgroundWorker(String label)
            {
            //label identifier for feedback streams. Make distinct
            listener = FeedbackAggregator.getFeedbackPane(label);
            // Registering the pane routes the worker's progress and state changes to it.
            addPropertyChangeListener(listener);
            }
        
        /**
         * This must be set before execute(), because doInBackground calls the action without a
         * check.
         */
        public void setBackgroundAction(BackgroundAction bg)
            {
            backgroundAction = bg;
            }

        protected String doInBackground() 
            {
            return backgroundAction.doAction(listener);
            }

        @Override
        protected void done() 
            {
            // done() runs on the event thread after the action returns or throws, so the pane is
            // removed in either case.
            FeedbackAggregator.removeFeedbackPane(listener);
            }
        }

    public static void moveInWorkerThread() 
        {
        int toMove = Context.getDomainWrapper().domain().getOwner();
    
        ActorInterface ai = ActorManager.aiForPlayer(toMove);
    
        // Human players and players with no actor get no worker; the GUI then waits for their
        // input instead.
        if (null!=ai && !ai.isHuman())
            {
            // Opening lookup is on unless the "useOpenings" setting is false.
            if (Context.get("useOpenings",true))
                {
                System.out.println("Looking for opening");
                OpeningTable table = Context.getOpenings();            
                if (null!=table)
                    {
                    int bestMove=table.getBestMoveFromPosition(Context.getDomainWrapper().domain());
                    // A negative index means the table has no entry for this position, so control
                    // falls through to a normal search.
                    if (bestMove >=0)
                        {
                        String move = Context.getDomainWrapper().domain().actionDescription(bestMove);
                        System.out.println("Opening move selected: "+move);
                        // A book move is applied right away on the calling thread, with no worker
                        // and no minimum pause.
                        DomainNotifier.applyAction(move,ai);
                        return;
                        }
                    }   
                }

            SwingWorker<String, String> t = new SwingWorker<String, String>() 
                {
                // start is captured when the worker is created, just before execute(), so elapsed
                // time includes the search. For example, with a 100 ms minimum and a 30 ms search,
                // the code sleeps 70 ms; with a 250 ms search it does not sleep.
                final long start = System.currentTimeMillis();
                final long duration=Context.get("minimumPauseBetweenMovesMs",100);
                
                protected String doInBackground() throws Exception 
                    {
                    return ai.oneMove(this);
                    }

                protected void done() 
                    {
                    try 
                        {
                        // get() rethrows any exception from the search wrapped in an
                        // ExecutionException; the catch below prints it, and no move is applied.
                        String move=get();
                        long elapsed=System.currentTimeMillis()-start;
                        if (elapsed<duration)
                            {
                            // done() runs on the Swing event thread, so this pause holds that
                            // thread until it ends.
                            Thread.sleep(duration-elapsed);
                            }
                        DomainNotifier.applyAction(move,ai);                             
                        } 
                    catch (Exception e) 
                        {
                        e.printStackTrace();
                        }
                    }
                };
            // The casts rely on Context storing PropertyChangeListener instances under "statusBar"
            // and "playerInfo", which then receive the worker's progress events.
            t.addPropertyChangeListener((PropertyChangeListener)Context.get("statusBar"));
            t.addPropertyChangeListener((PropertyChangeListener)Context.get("playerInfo"));
            t.execute();
            }
        }
    
    public static void thinkInWorkerThread() 
        {
        int toMove = Context.getDomainWrapper().domain().getOwner();
    
        ActorInterface playerAi = ActorManager.aiForPlayer(toMove);
    
        // for thinking call, use the player's actor if it is assigned, otherwise
        // use the default actor
        ActorInterface ai = null == playerAi || playerAi.isHuman() ? ActorManager.defaultActor() : playerAi;
    
        // The default actor can itself be null or human, in which case nothing is started.
        if (null!=ai && !ai.isHuman())
            {
            SwingWorker<String, String> t = new SwingWorker<String, String>() 
                {
                protected String doInBackground() throws Exception 
                    {
                    return ai.oneMove(this);
                    }

                protected void done() 
                    {
                    try 
                        {                    
                        // A deep copy is displayed so the view does not follow later changes to
                        // the live domain.
                        final Domain searchContext = Context.getDomainWrapper().domain().deepCopy();
                
                        DisplayController.refreshView(searchContext, ai.getSearch(), "");
                        } 
                    catch (Exception e) 
                        {
                        e.printStackTrace();
                        }
                    }
                };
             t.addPropertyChangeListener((PropertyChangeListener)Context.get("statusBar"));
             t.addPropertyChangeListener((PropertyChangeListener)Context.get("playerInfo"));
             t.execute();
            }
        }
    
    /**
     * Each call builds a new worker, because a SwingWorker can be executed only once.
     */
    public static BackgroundWorker getWorker(String label)
        {
        return new BackgroundWorker(label);
        }

    
    }
