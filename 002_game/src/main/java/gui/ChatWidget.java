package gui;

import aiai.core.swing.StandardDialogs;
import aiai.core.utility.Environment;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

/**
 * The message list under the games table (instance -1: the user's incoming messages) or in a game
 * view (the chat of that game instance), with local notices in colour; a double click on a
 * message replies to it.
 */
public class ChatWidget {

	/**
	 * 24-hour clock, for example 14:05:09.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	private final int instanceId;
	/**
	 * model and rows are kept in step: row i of the list is described by rows.get(i).
	 */
	private final DefaultListModel<String> model = new DefaultListModel<>();
	private final JList<String> list = new JList<>(model);
	/** The record behind each row; null for a local notice. */
	private final List<Map<String, Object>> rows = new ArrayList<>();
	/** Ids of the server messages already shown, so a reload adds only new ones. */
	private final Set<Object> shownIds = new HashSet<>();
	/** The user whose messages are shown; another user (or none) clears the list. */
	private String shownUser = "";

	/**
	 * @param parent the panel the message list is added to
	 * @param instanceId the game instance whose chat is shown, or -1 for the user's messages
	 */
	public ChatWidget(final JPanel parent, final int instanceId) {
		this.instanceId = instanceId;
		final JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setPreferredSize(new Dimension(Environment.screenWidth() / 2, Environment.viewHeight() / 6));
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent evt) {
				if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2) {
					final int index = list.locationToIndex(evt.getPoint());
					// locationToIndex gives -1 on an empty list and the nearest row otherwise, and
					// local notices have a null record.
					if (index >= 0 && index < rows.size())
						reply(rows.get(index));
				}
			}
		});
		parent.add(scrollPane);
	}

	/**
	 * Fetches the messages from the site (new unread messages, or this game's chat) and adds the
	 * ones not shown yet. Does nothing while logged out.
	 */
	@SuppressWarnings("unchecked")
	public void updateMessages() {
		if (!Identity.isLoggedIn()) {
			// The model is only changed on the event thread; logging out clears the list here.
			onEventThread(this::clearIfUserChanged);
			return;
		}
		try {
			// The network call runs on the calling thread; only the results are applied on the
			// event thread.
			final WebResponse response = instanceId < 0
					? RemoteCalls.myMessages(Identity.getUsername(), Identity.getPassword())
					: RemoteCalls.instanceMessages(Identity.getUsername(), Identity.getPassword(), instanceId);
			if (!response.isSuccess()) {
				RemoteCalls.showError("Messages", response);
				return;
			}
			final Map<String, Object> json = JSONUtilities.stringToMap(response.responseBody);
			// Null when the response has no records field.
			final List<Map<String, Object>> records = (List<Map<String, Object>>) json.get("records");
			onEventThread(() -> {
				// Clearing first means the ids of another user's messages cannot hide this user's
				// messages.
				clearIfUserChanged();
				if (records != null)
					for (final Map<String, Object> record : records)
						if (shownIds.add(record.get("msg_id")))
							add(format(record), record);
			});
		}
		catch (final Exception e) {
			e.printStackTrace();
			RemoteCalls.showException("Messages", e);
		}
	}

	/** Shows a notice from this program (not from the site) in blue. */
	public void localInfoMessage(final String message) {
		onEventThread(() -> add(local(message, "blue"), null));
	}

	/** Shows an error notice from this program in red. */
	public void localErrorMessage(final String message) {
		onEventThread(() -> add(local(message, "red"), null));
	}

	private void clearIfUserChanged() {
		// Logged out maps to "", the initial value, so a first logged-out call clears nothing.
		final String user = Identity.isLoggedIn() ? Identity.getUsername() : "";
		if (!user.equals(shownUser)) {
			shownUser = user;
			model.clear();
			rows.clear();
			shownIds.clear();
		}
	}

	private void add(final String text, final Map<String, Object> record) {
		model.addElement(text);
		rows.add(record);
		// Scrolls to the newest row.
		list.ensureIndexIsVisible(model.getSize() - 1);
	}

	private static void onEventThread(final Runnable r) {
		// Already on the event thread, the code runs at once, so the order of updates is kept.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	private static String local(final String message, final String colour) {
		// JList renders text starting with <html> as HTML, so the message is escaped.
		return "<html><span color=" + colour + ">" + LocalTime.now().format(TIME) + " "
				+ escapeHtml(message) + "</span></html>";
	}

	private static String format(final Map<String, Object> record) {
		final String text = JSONUtilities.findString(record, "message", "")
				.replace("\r\n", "\n").replace("\n\n", "\n").replace("\n", " // ");
		return "<html>" + escapeHtml(JSONUtilities.findString(record, "msg_date", ""))
				+ " <b>" + escapeHtml(JSONUtilities.findString(record, "username", "")) + "</b>"
				+ " <span color=gray>(" + escapeHtml(JSONUtilities.findString(record, "summary", "")) + ")</span> "
				+ escapeHtml(text) + "</html>";
	}

	/**
	 * Replies to a message: into the game chat when the message (or this widget) belongs to a
	 * game, else privately to its sender. Local notices have no record and get no reply.
	 */
	private void reply(final Map<String, Object> record) {
		if (record == null || !Identity.isLoggedIn())
			return;
		// The widget's own game wins. Otherwise the record's game is used, and -1 means a private
		// reply to the sender.
		final int gameId = instanceId >= 0 ? instanceId : JSONUtilities.findInt(record, "game_instance_id", -1);
		final String sender = JSONUtilities.findString(record, "username", "");
		final JFrame owner = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, list);
		final String message = StandardDialogs.promptForString(owner,
				gameId >= 0 ? "Reply in the chat of game #" + gameId : "Reply to " + sender, "");
		// Cancelling gives null, and an empty reply is not sent either.
		if (message == null || message.isEmpty())
			return;
		try {
			final WebResponse response = gameId >= 0
					? RemoteCalls.sendMessage(Identity.getUsername(), Identity.getPassword(), message, gameId)
					: RemoteCalls.sendMessageToPlayer(Identity.getUsername(), Identity.getPassword(), message, sender);
			RemoteCalls.messageOnCompletion("Reply", response);
			// reply is called from the mouse listener, so this reload runs on the event thread.
			// The list is only reloaded right away for a game chat.
			if (response.isSuccess() && instanceId >= 0)
				updateMessages();
		}
		catch (final Exception e) {
			e.printStackTrace();
			RemoteCalls.showException("Reply", e);
		}
	}

	/**
	 * Escapes &, <, > and " for the HTML rows.
	 */
	private static String escapeHtml(final String s) {
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
