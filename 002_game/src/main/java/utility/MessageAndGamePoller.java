package utility;

import aiai.core.identity.Identity;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import remote.RemoteCalls;

/**
 * Asks the game website in the background, every POLL_SECONDS, how many unread messages the
 * logged-in user has and in how many games it is his move; when either count changes, and at least
 * every REFRESH_POLLS polls (for changes the counts do not show, e.g. a player joining), every
 * registered listener is told on the event thread.
 */
public class MessageAndGamePoller {

	/**
	 * Delay between the end of one poll and the start of the next, so a slow request never
	 * overlaps the following one.
	 */
	private static final long POLL_SECONDS = 20;
	/**
	 * With 20 s polls, listeners hear from the poller at least every 60 s even when the counts
	 * stay the same.
	 */
	private static final int REFRESH_POLLS = 3;

	/**
	 * Copy-on-write, so fire's loop on the event thread runs over a snapshot while views add or
	 * remove themselves.
	 */
	private static final List<MessageOrGameListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * One daemon thread: polls run strictly one at a time, and the thread never keeps the
	 * application from exiting.
	 */
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		final Thread t = new Thread(r, "Message and game poller");
		t.setDaemon(true);
		return t;
	});

	/** Counts and user of the last poll; -1 means not yet known, so the next poll always reports. */
	private static volatile int lastGameCount = -1;
	private static volatile int lastMessageCount = -1;
	private static volatile String lastUser = "";
	/**
	 * Polls since the last notice; fire resets it to 0.
	 */
	private static volatile int pollsSinceNotice = 0;

	/**
	 * Starts the regular polling (the main window makes one poller).
	 */
	public MessageAndGamePoller() {
		// The first poll comes after one full interval, not at once.
		executor.scheduleWithFixedDelay(() -> poll(false), POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
	}

	public static void addToListeners(final MessageOrGameListener listener) {
		// Each listener is kept once, so it is never told twice per notice.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void removeFromListeners(final MessageOrGameListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Something changed here (e.g. moves were uploaded): polls at once, in the background, and
	 * tells the listeners whether or not the counts changed.
	 */
	public static void notifyChange() {
		// Queued on the same thread as the scheduled polls, so the two never run at the same time.
		executor.execute(() -> poll(true));
	}

	private static void poll(final boolean always) {
		try {
			if (!Identity.isLoggedIn()) {
				// Reset so the first poll after a log-in always reports.
				lastGameCount = lastMessageCount = -1;
				// While logged out, only an explicit notifyChange tells the listeners; the counts
				// are zero.
				if (always)
					fire(0, 0);
				return;
			}

			final String user = Identity.getUsername();
			final WebResponse response = RemoteCalls.loginAndGetStatus(user, Identity.getPassword());
			if (!response.isSuccess()) {
				// Not shown to the user every few seconds; the next explicit action reports it.
				System.out.println("Poll failed: " + response.responseBody);
				return;
			}

			final Map<String, Object> json = JSONUtilities.stringToMap(response.responseBody);
			final int games = JSONUtilities.findInt(json, "gameCount", 0);
			final int messages = JSONUtilities.findInt(json, "messageCount", 0);
			// A change of user counts as a change even when both counts are the same.
			final boolean changed = games != lastGameCount || messages != lastMessageCount || !user.equals(lastUser);
			lastGameCount = games;
			lastMessageCount = messages;
			lastUser = user;
			// Short-circuit: the counter only goes up when nothing changed and no notice was asked
			// for. At the third such poll it reaches REFRESH_POLLS and fires.
			if (changed || always || ++pollsSinceNotice >= REFRESH_POLLS)
				fire(games, messages);
		}
		catch (final Exception e) {
			// The poller must survive network trouble; it tries again at the next tick.
			e.printStackTrace();
		}
	}

	private static void fire(final int games, final int messages) {
		// Reset on the poller thread before the handover, so the next poll counts from this
		// notice.
		pollsSinceNotice = 0;
		// Listeners are Swing components, so they are called on the event thread with the counts
		// captured here.
		SwingUtilities.invokeLater(() -> {
			for (final MessageOrGameListener listener : listeners) {
				try {
					// One listener's exception is printed and does not stop the others.
					listener.notifyChange(games, messages);
				}
				catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
