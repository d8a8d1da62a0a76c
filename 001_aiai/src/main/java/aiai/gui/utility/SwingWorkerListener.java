package aiai.gui.utility;

import aiai.Context;
import aiai.core.domain.Domain;

import java.util.Arrays;

import javax.swing.SwingWorker;

import search.WorkerListener;

/**
 * Reference implementation for controlling Swing threads from AI threads
 */
public class SwingWorkerListener implements WorkerListener
{
    public static final String KEY_UPPER_BOUND = "upperBound";
    public static final String KEY_CURRENT = "current";
    public static final String KEY_FEEL_GOOD = "feelGoodUCT";
    public static final String KEY_FEEL_GOOD_AB = "feelGoodAB";
    public static final String KEY_FINISH = "finish";
    public static final String KEY_UPPER_LIMIT = "upperLimit";
    public static final String KEY_LOWER_LIMIT = "lowerLimit";


    /**
     * Static, so the last line and both texts are shared by every listener instance.
     */
    public static int[] lastLine = null;
    public static String uctText = "", abText = "";

    private static final boolean debug = false;

    private final SwingWorker<String, String> _worker;

    /**
     * Build a worker listener in the context of a Swing worker thread
     *
     * @param worker Swing worker thread to use for UI responses
     */
    public SwingWorkerListener(SwingWorker<String, String> worker)
    {
        _worker = worker;
    }

    public void startWork(int endPoint)
    {
        uctText = "";
        abText = "";
        if (_worker != null)
        {
            // The old value is null, so every call fires, even with the same number.
            _worker.firePropertyChange(KEY_UPPER_BOUND, null, endPoint);
        }
    }

    /**
     * Report work completion on a simple pass or percentage scale (used most often when this is a "for each unit of work" marker
     *
     * @param stage A number of passes/units to add O(N) mode, or percentage to move on a 0-100 scale
     */
    public void reportProgress(int stage)
    {
        if (_worker != null)
        {
            _worker.firePropertyChange(KEY_CURRENT, null, stage);
        }
    }

    /**
     * Report progress in the 'feel good' field
     *
     * @param feelGoodMessage A string to display as a value judgement on progress, given an HTML rendering
     */
    public void reportProgress(String feelGoodMessage)
    {
        if (_worker != null)
        {
            uctText = feelGoodMessage;
            // The two texts are joined by a break only when both are non-empty.
            _worker.firePropertyChange(KEY_FEEL_GOOD, null, "<html>" + uctText + ((!abText.isEmpty() && !uctText.isEmpty()) ? "<br>" : "") + abText + "</html>");
        }
    }

    /**
     * Report progress in the 'feel good' field
     *
     * @param feelGoodMessage message describing the current search state
     * @param path            principal line of moves found so far
     * @param count           number of valid moves in the path
     */
    public void reportProgress(String feelGoodMessage, int[] path, int count)
    {
        StringBuilder builder = new StringBuilder();

        // append to the feelGood field
        try
        {
            // The path is replayed on a copy so the live game is not changed.
            Domain dom = Context.getDomainWrapper().domain().deepCopy();

            if (Context.get("ShowABFeedback", false) && !Arrays.equals(path, lastLine))
            {
                // The path is copied, so later edits to the caller's array don't change it.
                lastLine = path.clone();
            }

            builder.append("αβ is thinking: ");
            builder.append(feelGoodMessage);
            builder.append(" ");

            String save = "";
            // record the first three moves only
            for (int i = 0; path != null && i < path.length && i < count && path[i] < dom.numActions(); i++)
            {
                int move = path[i];

                switch (dom.getTurnType())
                {
                    case RANDOM:
                        save = "random";
                        break;
                    default:
                        // On a random turn "random" is shown instead of the move's description.
                        save = move < 0 ? "??" : dom.actionDescription(move);
                }

                if (i < 3)
                {
                    if (i > 0)
                    {
                        builder.append(" / ");
                    }
                    builder.append(save);
                }

                // Abort if search fails
                if (move < 0)
                {
                    break;
                }
                dom.applyNthAction(move);
            }

            if (count > 3)
            {
                // save holds the last move described, so a long line is shown as its first three
                // moves and its last. Example: count 5 shows m1 / m2 / m3 / ... / m5.
                builder.append(" / ... / ").append(save);
            }

            abText = builder.toString();
        }
        catch (Exception e)
        {
            // A failed replay is only logged; the previous αβ text is still sent.
            e.printStackTrace();
        }

        if (_worker != null)
        {
            _worker.firePropertyChange(KEY_FEEL_GOOD, null, "<html>" + uctText + (!abText.isEmpty() && !uctText.isEmpty() ? "<br/>" : "") + abText + "</html>");
        }
    }


    /**
     * Maintain a volatile isCancelled field, to allow a potentially long-running AI batch process to be interrupted
     */
    private volatile boolean isCancelled = false;

    /**
     * @return whether search should be abandoned
     */
    public boolean isStopRequested()
    {
        return isCancelled;
    }

    /**
     * End work, and inform users
     *
     * @param feelGoodMessage final message to report
     */
    public void endWork(String feelGoodMessage)
    {
        uctText = "";
        abText = "";
        if (_worker != null)
        {
            _worker.firePropertyChange(KEY_FINISH, null, feelGoodMessage);
        }
    }

    /**
     * Request a running batch process stop
     */
    public void stop()
    {
        System.out.println("Cancelling search");
        // Only sets the volatile flag; the search must poll isStopRequested to stop.
        isCancelled = true;
    }
}
