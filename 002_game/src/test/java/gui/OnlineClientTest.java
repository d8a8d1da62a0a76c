/*
 * Drives the Swing online client end to end against a game site that the class launches as a
 * separate Java process, reaching it through system properties set before any client class reads
 * them. The tests run in a fixed @Order and build on one another: accounts, game #1, bert's
 * changed password and whoever is logged in all carry over from one test to the next. Each step
 * queues a button click on the event thread, then polls with await until the expected window or
 * text shows, and @AfterEach requires that only the main window is left. The site's output is
 * gathered into siteLog, where tests look for the mailed password and request lines. The helpers
 * at the end find components by walking the component tree, including button values held in table
 * cells, and collect all visible text for the assertions.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import aiai.core.identity.Identity;
import aiai.core.utility.json.JSONUtilities;
import gui.game.AddNoteAction;
import gui.game.MovePickerAction;
import gui.game.NextAction;
import gui.game.PrevAction;
import gui.game.RulesAction;
import gui.game.SaveAsAction;
import gui.game.ToEndAction;
import gui.game.ToStartAction;
import gui.game.ResignAction;
import gui.game.UploadAction;
import remote.RemoteCalls;
import utility.MessageAndGamePoller;
import utility.MessageOrGameListener;

/**
 * Runs each job of the online client once, from its button in the main window, against the
 * stand-in site (stubs/site/GameSite.java) started for this class: two users, anna and bert,
 * meet through an open challenge of Tic-Tac-Toe; anna moves, bert resigns.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineClientTest {

	static final String ANNA = "anna", BERT = "bert", ANNA_PWD = "annapass";
	static Process site;
	/**
	 * StringBuffer rather than StringBuilder because the drain thread appends to it while test
	 * threads read and search it, and StringBuffer's methods are synchronized.
	 */
	static final StringBuffer siteLog = new StringBuffer();
	/**
	 * bertPwd is not final because resetPasswordAndLogOut replaces it with the mailed password,
	 * which every later login as BERT needs; priorUser keeps the stored "alias/uid" so stop can
	 * put it back.
	 */
	static String bertPwd = "bertpass", priorUser;
	static MainWindow main;

	@BeforeAll
	static void start() throws Exception {
		// The temporary directory is both the site's working directory and the parent of the
		// preferences root, so neither leaves files behind in the project.
		Path dir = Files.createTempDirectory("onlinetest");
		// Runs the site's source file with the java launcher of the JRE running the tests. Stderr
		// is merged into stdout so a single reader sees every line.
		site = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				new File("stubs/site/GameSite.java").getAbsolutePath(), "0").directory(dir.toFile())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(site.getInputStream()));
		String trust = null, line;
		// Only lines before "Serving " are read here; the rest of that line is the base URL. The
		// truststore path sits between the 12-character "Truststore: " prefix and " (password", so
		// "Truststore: /t/ts.jks (password x)" gives "/t/ts.jks".
		while ((line = out.readLine()) != null && !line.startsWith("Serving ")) {
			siteLog.append(line).append('\n');
			if (line.startsWith("Truststore: ")) trust = line.substring(12, line.lastIndexOf(" (password"));
		}
		// line is null when the output ended before any "Serving " line, meaning the process quit;
		// the log collected so far goes into the failure message.
		assertTrue(line != null && trust != null, "site did not start:\n" + siteLog);
		// The pipe must keep being read, or the site could block once the buffer fills; the thread
		// is a daemon so it never keeps the JVM alive after the tests end.
		Thread drain = new Thread(() -> out.lines().forEach(l -> siteLog.append(l).append('\n')));
		drain.setDaemon(true);
		drain.start();
		// Read once, when the client classes (RemoteCalls, Preferences, SSL) first load.
		System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
		System.setProperty("remote.baseUrl", line.substring("Serving ".length()));
		System.setProperty("javax.net.ssl.trustStore", trust);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Read after userRoot is set, and restored in stop.
		priorUser = Preferences.userNodeForPackage(Identity.class).get("alias/uid", null);
		// If Preferences had loaded earlier (PlayerJobsTest before this class), a login stored in the user home would apply.
		Identity.setUsername(ANNA);
		Identity.setPassword(ANNA, "");
		// invokeAndWait builds and shows the window on the event thread before the first test
		// runs; it is stored in Main.mainWindow as well as in this class's field.
		onEdt(() -> {
			Main.mainWindow = main = new MainWindow();
			main.setVisible(true);
		});
	}

	@AfterAll
	static void stop() throws Exception {
		onEdt(() -> {
			// Every window is disposed, modal dialogs included, so nothing left over keeps the
			// event thread busy after the class.
			for (Window w : Window.getWindows()) w.dispose();
		});
		springutils.GuiGlobals.setDefaultDialogParent(null);
		// In case Preferences had loaded before the temp root was set: leave no test login behind.
		Preferences prefs = Preferences.userNodeForPackage(Identity.class);
		// Both users' stored passwords are removed; the uid is restored to what priorUser held, or
		// removed if there was none.
		prefs.remove("alias/" + ANNA + "/pwd");
		prefs.remove("alias/" + BERT + "/pwd");
		if (priorUser == null) prefs.remove("alias/uid");
		else prefs.put("alias/uid", priorUser);
		// site is still null when the process failed to start.
		if (site != null) site.destroy();
	}

	@AfterEach
	void nothingLeftOpen() throws Exception {
		try {
			// equals(List.of(main)) holds only when exactly one window is showing and that window
			// is main.
			await("only the main window", () -> showing().equals(List.of(main)) ? 1 : null);
		} finally {
			// A failed job may leave its dialogs open: close them for the next one.
			onEdt(() -> showing().stream().filter(w -> w != main).forEach(Window::dispose));
		}
	}

	@Test
	@Order(1)
	void createAccount() throws Exception {
		click(button(main, "Create Account"));
		Window dlg = window("Create new account");
		// The password field is counted here because JPasswordField extends JTextField, so indexes
		// 0, 1 and 2 are name, password and email.
		List<JTextField> fields = all(dlg, JTextField.class);
		setText(fields.get(0), ANNA);
		setText(fields.get(1), ANNA_PWD);
		setText(fields.get(2), "anna@example.org");
		click(button(dlg, "OK"));
		awaitText(main, "Create Account succeeded: Account anna created");
		// The second account is made straight through RemoteCalls, not through the dialog.
		assertTrue(RemoteCalls.newAccount(BERT, bertPwd, "bert@example.org", false).isSuccess());
	}

	@Test
	@Order(2)
	void logIn() throws Exception {
		// Challenge stays disabled until a login succeeds, and Log In turns disabled once it has.
		assertFalse(button(main, "Challenge").isEnabled());
		logInAs(ANNA, ANNA_PWD);
		assertTrue(button(main, "Challenge").isEnabled());
		assertFalse(button(main, "Log In").isEnabled());
	}

	@Test
	@Order(3)
	void broadcastAndMessagePlayer() throws Exception {
		click(button(main, "Broadcast Message"));
		Window in = window("Input");
		setText(all(in, JTextField.class).get(0), "Hello everyone");
		click(button(in, "OK"));
		// Two users exist at this point, the two accounts from createAccount.
		awaitText(main, "Broadcast Message succeeded: Message sent to 2 user(s)");

		click(button(main, "Message Player(s)"));
		Window dlg = window("Send message");
		setText(all(dlg, JTextField.class).get(0), BERT);
		// The message body is the first text component that is not a JTextField, which is how it
		// is told apart from the recipient field.
		setText(all(dlg, JTextComponent.class).stream().filter(c -> !(c instanceof JTextField)).findFirst().get(),
				"Fancy a game?");
		click(button(dlg, "OK"));
		Window ok = window("Success");
		assertTrue(text(ok).contains("Send message to 1 users"));
		click(button(ok, "OK"));
	}

	@Test
	@Order(4)
	void challenge() throws Exception {
		click(button(main, "Challenge"));
		Window dlg = window("New Challenge");
		click(button(dlg, "File..."));
		// The chooser is found by its type in any showing window, since no window title is relied
		// on here.
		JFileChooser chooser = await("file chooser", () -> showing().stream()
				.flatMap(w -> all(w, JFileChooser.class).stream()).findFirst().orElse(null));
		onEdt(() -> {
			// Selection and approval run on the event thread, like any other change to a Swing
			// component.
			chooser.setSelectedFile(new File("mgl/TicTacToe.mgl").getAbsoluteFile());
			chooser.approveSelection();
		});
		// The chosen path lands in field 0 asynchronously, so it is polled. Field 2 takes the name
		// "friendly", which Open Games and the game history are later checked for.
		await("file chosen", () -> all(dlg, JTextField.class).get(0).getText().endsWith("TicTacToe.mgl") ? 1 : null);
		setText(all(dlg, JTextField.class).get(2), "friendly");
		click(button(dlg, "OK"));
		// Only anna is listed, so the game waits for a second player; the dialog asks first.
		Window warn = window("User list warning");
		assertTrue(text(warn).contains("This will start an open challenge"));
		click(button(warn, "Yes"));
		awaitText(main, "Challenge succeeded: Challenge #1 created, open for 1 more player(s)");
	}

	@Test
	@Order(5)
	void resetPasswordAndLogOut() throws Exception {
		// The reset is for BERT while ANNA is still logged in.
		click(button(main, "Reset Password"));
		Window in = window("Input");
		setText(all(in, JTextField.class).get(0), BERT);
		click(button(in, "OK"));
		awaitText(main, "Reset Password succeeded: A new password has been sent");
		Matcher m = await("reset mail", () -> {
			// The site prints the new password to its output; the regex captures the token after
			// "is", up to the first whitespace. Matching runs over the StringBuffer directly as a
			// CharSequence.
			Matcher r = Pattern.compile("a new password for bert is (\\S+)").matcher(siteLog);
			return r.find() ? r : null;
		});
		bertPwd = m.group(1);

		click(button(main, "Log Out"));
		awaitText(main, "anna logged out");
		assertFalse(Identity.isLoggedIn());
		assertFalse(button(main, "Challenge").isEnabled());
		// The mailed password is the one that logs bert in now.
		logInAs(BERT, bertPwd);
	}

	@Test
	@Order(6)
	void openGamesAndJoin() throws Exception {
		// BERT joins the "friendly" challenge, which starts game #1 with two players.
		click(button(main, "Open Games"));
		Window dlg = window("Open Games");
		assertTrue(text(dlg).contains("friendly"));
		click(button(dlg, "Join"));
		awaitText(main, "Join 0  succeeded: Joined game #1, which has now started");
		// The list refreshes after the join and finds no open game left.
		click(button(window("List Open Games Successful"), "OK"));
		click(button(dlg, "Close"));
	}

	@Test
	@Order(7)
	void myGamesInProgressAndAllActiveGames() throws Exception {
		// The main window's table holds the user's games in progress; anna is to move.
		MessageAndGamePoller.notifyChange();
		// gameButton returns null until the row and button exist, which keeps await polling.
		await("game #1 in the table", () -> gameButton(1, "View"));
		assertTrue(text(main).contains("anna*"));
		// A game of two other players runs on the site too; it is none of bert's games.
		assertTrue(RemoteCalls.newAccount("cara", "carapass", "cara@example.org", false).isSuccess());
		assertTrue(RemoteCalls.newAccount("dave", "davepass", "dave@example.org", false).isSuccess());
		assertTrue(RemoteCalls.issueChallenge("cara", "carapass", "{\"mgl\": {}, \"num_players\": 2, \"player_list\": "
				+ "[\"cara\", \"dave\"], \"game_name\": \"Tic-Tac-Toe\", \"game_file\": \"mgl/TicTacToe.mgl\"}").isSuccess());

		click(button(main, "All Active Games"));
		Window dlg = window("Games in Progress");
		String listed = text(dlg);
		assertTrue(listed.contains("#1: anna") && !listed.contains("cara"), listed);
		// Refresh fetches the same list again
		click(button(dlg, "Refresh"));
		// An empty invokeAndWait returns only after the click queued by invokeLater before it has
		// run.
		onEdt(() -> { });
		assertEquals(listed, text(dlg));
		click(button(dlg, "Close"));
	}

	@Test
	@Order(8)
	void pollerNoticesNewMessage() throws Exception {
		// Starts at -1 so that even a callback with count 0 changes it; accumulateAndGet with max
		// keeps the largest count seen, so a later call with a smaller count cannot hide an
		// earlier one.
		AtomicInteger messages = new AtomicInteger(-1);
		MessageOrGameListener listener = (games, count) -> messages.accumulateAndGet(count, Math::max);
		MessageAndGamePoller.addToListeners(listener);
		try {
			// ANNA sends through RemoteCalls while the GUI is logged in as BERT, who should
			// receive it.
			assertTrue(RemoteCalls.sendMessageToPlayer(ANNA, ANNA_PWD, "Your move soon", BERT).isSuccess());
			MessageAndGamePoller.notifyChange();
			await("poll", () -> messages.get() >= 1 ? 1 : null);
			awaitText(main, "Your move soon");
		} finally {
			// Removed in finally so the listener cannot affect later tests even if this one fails.
			MessageAndGamePoller.removeFromListeners(listener);
		}
	}

	@Test
	@Order(9)
	void viewGameMoveUploadAndAddNote() throws Exception {
		click(button(main, "Log Out"));
		logInAs(ANNA, ANNA_PWD);
		// The Move button shows because ANNA is the player to move in game #1.
		click(await("Move button", () -> gameButton(1, "Move")));
		Window game = window("View/Move in Online Game");

		click(actionButton(game, MovePickerAction.class));
		Window chooser = window("Move selection");
		// "Make move" plays the chooser's default selection; "1. " then appears in the game
		// window's move list.
		click(button(chooser, "Make move"));
		await("move made", () -> text(game).contains("1. ") ? 1 : null);
		click(actionButton(game, UploadAction.class));
		Window confirm = window("Upload Moves");
		click(button(confirm, "Yes"));
		awaitText(game, "Moves sent for #1");
		Map<String, Object> detail = JSONUtilities.stringToMap(
				RemoteCalls.instanceDetail(ANNA, ANNA_PWD, 1).responseBody);
		// After the upload the site records player 2 as the one to move.
		assertEquals(2, JSONUtilities.findInt(detail, "to_move", -1));
		// The upload tells the poller, and the main window then offers bert's move to view.
		await("View button", () -> gameButton(1, "View"));

		click(actionButton(game, AddNoteAction.class));
		Window in = window("Input");
		setText(all(in, JTextField.class).get(0), "watch the centre");
		click(button(in, "OK"));
		awaitText(game, "watch the centre");
		onEdt(game::dispose);
	}

	@Test
	@Order(10)
	void resign() throws Exception {
		click(button(main, "Log Out"));
		logInAs(BERT, bertPwd);
		// It is now BERT's turn, so game #1 shows a Move button for him.
		click(await("Move button", () -> gameButton(1, "Move")));
		Window game = window("View/Move in Online Game");
		click(actionButton(game, ResignAction.class));
		click(button(window("Resign"), "Yes"));
		awaitText(main, "You have successfully resigned from game #1");
		await("game window closed", () -> game.isShowing() ? null : 1);
		MessageAndGamePoller.notifyChange();
		// Once the poller has run, the resigned game is no longer in the main table.
		await("game gone from the table", () -> all(main, JTable.class).get(0).getRowCount() == 0 ? 1 : null);
	}

	@Test
	@Order(11)
	void completedGamesAndGameHistory() throws Exception {
		click(button(main, "My Completed Games"));
		Window dlg = window("Completed Games");
		assertTrue(text(dlg).contains("GAME OVER"));
		assertTrue(text(dlg).contains("(anna won)"));
		click(button(dlg, "Close"));

		click(button(main, "View Game History"));
		// pickGame handles the selection dialog that opens before the history window.
		pickGame();
		Window hist = window("History for mgl/TicTacToe.mgl");
		assertTrue(text(hist).contains("friendly"));
		click(button(hist, "Close"));
	}

	@Test
	@Order(12)
	void ratings() throws Exception {
		click(button(main, "My Ratings"));
		Window mine = window("Ratings for bert");
		// (?s) lets ".*" cross the line breaks that text() puts between components.
		assertTrue(text(mine).matches("(?s).*TicTacToe.mgl\\s*1484\\s*0\\s*0\\s*1.*"), text(mine));
		click(button(mine, "Close"));

		click(button(main, "View Game Ratings"));
		pickGame();
		Window game = window("Ratings for mgl/TicTacToe.mgl");
		assertTrue(text(game).matches("(?s).*anna\\s*1516\\s*1\\s*0\\s*0.*bert\\s*1484\\s*0\\s*0\\s*1.*"), text(game));
		click(button(game, "Close"));
	}

	@Test
	@Order(13)
	void messageHistory() throws Exception {
		click(button(main, "Message History"));
		Window dlg = window("Message history for bert");
		String t = text(dlg);
		assertTrue(t.contains("Broadcast from anna") && t.contains("Hello everyone"), t);
		assertTrue(t.contains("Private message from anna to bert") && t.contains("Fancy a game?"), t);
		click(button(dlg, "Close"));
	}

	@Test
	@Order(14)
	void manualAndLogOut() throws Exception {
		click(button(main, "Online Play Manual"));
		Window dlg = window("Online Play Manual");
		assertTrue(text(dlg).contains("Create Account"));
		click(button(dlg, "Close"));

		click(button(main, "Log Out"));
		awaitText(main, "bert logged out");
		assertFalse(Identity.isLoggedIn());
		// After logging out, Log In is enabled again.
		assertTrue(button(main, "Log In").isEnabled());
	}

	@Test
	@Order(15)
	void finishedGameStepsThroughItsMovesShowsRulesAndSaves() throws Exception {
		logInAs(ANNA, ANNA_PWD);
		click(button(main, "My Completed Games"));
		Window hist = window("Completed Games");
		// The Completed Games dialog has its own table, so rowButton is used with that window
		// rather than main.
		click(await("View button of game #1", () -> rowButton(hist, 1, "View")));
		Window game = window("View Online Game");
		assertTrue(text(game).contains("Game #1"), text(game));
		AbstractButton prev = actionButton(game, PrevAction.class);
		// Prev is disabled only at the start, so its state shows where the viewer is: enabled at
		// the end, disabled after To Start, enabled again after one step.
		click(actionButton(game, ToEndAction.class));
		await("at the end", () -> prev.isEnabled() ? 1 : null);
		click(actionButton(game, ToStartAction.class));
		await("at the start", () -> prev.isEnabled() ? null : 1);
		click(actionButton(game, NextAction.class));
		await("one move on", () -> prev.isEnabled() ? 1 : null);

		click(actionButton(game, RulesAction.class));
		Window rules = window("Rules");
		assertTrue(text(rules).contains("Traditional") && text(rules).contains("Three in a row"), text(rules));
		onEdt(rules::dispose);

		// The chooser is given "game" with no extension, yet the file awaited is game.mgs, so the
		// test expects the save to add ".mgs".
		File saved = Files.createTempDirectory("onlinesave").resolve("game.mgs").toFile();
		click(actionButton(game, SaveAsAction.class));
		JFileChooser chooser = await("file chooser", () -> showing().stream()
				.flatMap(w -> all(w, JFileChooser.class).stream()).findFirst().orElse(null));
		onEdt(() -> {
			chooser.setSelectedFile(new File(saved.getParentFile(), "game"));
			chooser.approveSelection();
		});
		await("saved game", () -> saved.length() > 0 ? 1 : null);
		// Loading the saved file back must give one history entry.
		assertEquals(1, new aiai.core.domain.DomainWrapper(saved.getPath(), -1, -1, null, false).historyCount());
		onEdt(game::dispose);
		click(button(hist, "Close"));
		click(button(main, "Log Out"));
		awaitText(main, "anna logged out");
	}

	// ---- driving the windows ---------------------------------------------------------------

	static void logInAs(String user, String pwd) throws Exception {
		// The user field is the first JTextField that is not a JPasswordField, since the password
		// field is a JTextField too.
		click(button(main, "Log In"));
		Window dlg = window("Log In");
		setText(all(dlg, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().get(), user);
		setText(all(dlg, JPasswordField.class).get(0), pwd);
		click(button(dlg, "OK"));
		awaitText(main, "Log In succeeded: Logged in as " + user);
		assertTrue(Identity.isLoggedIn() && Identity.getUsername().equals(user));
	}

	/** Picks the first (only) game file in the game selection dialog. */
	static void pickGame() throws Exception {
		Window sel = window("Select Game");
		// The first combo box must already hold the TicTacToe file before OK is clicked.
		assertTrue(String.valueOf(all(sel, JComboBox.class).get(0).getSelectedItem()).contains("mgl/TicTacToe.mgl"));
		click(button(sel, "OK"));
	}

	/** The Move/View button of a game in the main window's table, if it shows that text. */
	static AbstractButton gameButton(int id, String label) {
		return rowButton(main, id, label);
	}

	/** A button in the row of a game in a window's table, if one shows that text. */
	static AbstractButton rowButton(Container c, int id, String label) {
		// Column 0 of the first table holds the game id as an Integer; every other cell in that
		// row is checked for a button with the label. Returns null when there is none, so callers
		// can poll.
		JTable t = all(c, JTable.class).get(0);
		for (int r = 0; r < t.getRowCount(); r++)
			if (Integer.valueOf(id).equals(t.getValueAt(r, 0)))
				for (int k = 1; k < t.getColumnCount(); k++)
					if (t.getValueAt(r, k) instanceof AbstractButton b && b.getText().equals(label))
						return b;
		return null;
	}

	static AbstractButton actionButton(Container c, Class<?> action) {
		// Buttons are matched by the class of their Action, not by their text; an AssertionError
		// is thrown when none matches.
		return all(c, AbstractButton.class).stream().filter(b -> action.isInstance(b.getAction())).findFirst()
				.orElseThrow(() -> new AssertionError("no button for " + action.getSimpleName()));
	}

	/** A button by its text, among the components or in the cells of a table. */
	static AbstractButton button(Container c, String label) {
		// Buttons in table cells are model values rather than child components, so the tree walk
		// misses them and they are added from getValueAt.
		List<AbstractButton> l = all(c, AbstractButton.class);
		for (JTable t : all(c, JTable.class))
			for (int r = 0; r < t.getRowCount(); r++)
				for (int k = 0; k < t.getColumnCount(); k++)
					if (t.getValueAt(r, k) instanceof AbstractButton b) l.add(b);
		// The first match wins, tree order before table cells; a missing label is an
		// AssertionError that names the container.
		return l.stream().filter(b -> label.equals(b.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + label + " in " + c.getName()));
	}

	/** Clicks later on the event thread, since the click may open a modal dialog. */
	static void click(AbstractButton b) {
		// Returns at once, so callers wait for the effect of the click with window, awaitText or
		// await.
		SwingUtilities.invokeLater(b::doClick);
	}

	static void setText(JTextComponent c, String s) throws Exception {
		onEdt(() -> c.setText(s));
	}

	static void onEdt(Runnable r) throws Exception {
		// Blocks until r has run; an exception thrown inside reaches the caller wrapped in
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	static List<Window> showing() {
		List<Window> l = new ArrayList<>();
		for (Window w : Window.getWindows())
			if (w.isShowing()) l.add(w);
		return l;
	}

	static Window window(String title) throws Exception {
		// Polls until a showing window has exactly this title; the first match in getWindows order
		// is returned.
		return await("window " + title, () -> showing().stream().filter(w -> title.equals(title(w))).findFirst()
				.orElse(null));
	}

	static String title(Window w) {
		// Windows that are neither Dialog nor Frame have no title here and never match.
		return w instanceof Dialog d ? d.getTitle() : w instanceof Frame f ? f.getTitle() : null;
	}

	static void awaitText(Container c, String part) throws Exception {
		await("\"" + part + "\"", () -> text(c).contains(part) ? 1 : null);
	}

	interface Probe<T> {
		/**
		 * Unlike Supplier, get may throw checked exceptions.
		 */
		T get() throws Exception;
	}

	/** Polls until the probe gives a value (10 s at most). */
	static <T> T await(String what, Probe<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		// A one-element array carries the probe's value out of the lambda, since captured locals
		// must be effectively final.
		Object[] box = new Object[1];
		while (true) {
			// The probe runs on the event thread so it sees Swing state consistently. An
			// exception, such as get(0) on an empty component list, counts as "not yet" instead of
			// failing.
			onEdt(() -> {
				try {
					box[0] = probe.get();
				} catch (Exception e) {
					box[0] = null;
				}
			});
			if (box[0] != null) {
				@SuppressWarnings("unchecked")
				T t = (T) box[0];
				return t;
			}
			// On timeout the message lists the titles of open windows and the main window's text,
			// to show what the client was doing.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; open: " + showing().stream()
						.map(OnlineClientTest::title).toList() + "; main window shows:\n" + text(main));
			// Polls about every 20 ms until the 10 000 ms deadline.
			Thread.sleep(20);
		}
	}

	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> l = new ArrayList<>();
		// isInstance filters and cast narrows, so the list holds only T.
		collect(root, type::isInstance, c -> l.add(type.cast(c)));
		return l;
	}

	static void collect(Component c, Predicate<Component> p, java.util.function.Consumer<Component> sink) {
		// Depth-first, parent before children; the root itself is included when it matches.
		if (p.test(c)) sink.accept(c);
		// a table's renderer pane holds stamps of the last painted cells, not shown components
		if (c instanceof Container k && !(c instanceof javax.swing.CellRendererPane))
			for (Component child : k.getComponents()) collect(child, p, sink);
	}

	/** All the text a window shows: labels, buttons, lists, tables, text fields and panes. */
	static String text(Container root) {
		StringBuilder b = new StringBuilder();
		// Each piece of text ends with a newline, so assertions can match across components.
		collect(root, c -> true, c -> {
			if (c instanceof javax.swing.JLabel l) b.append(l.getText()).append('\n');
			else if (c instanceof AbstractButton a) b.append(a.getText()).append('\n');
			else if (c instanceof JTextComponent t) b.append(plain(t)).append('\n');
			else if (c instanceof JList<?> l)
				for (int i = 0; i < l.getModel().getSize(); i++) b.append(l.getModel().getElementAt(i)).append('\n');
			else if (c instanceof JTable t)
				for (int r = 0; r < t.getRowCount(); r++)
					for (int k = 0; k < t.getColumnCount(); k++) b.append(cell(t.getValueAt(r, k))).append('\n');
			else if (c instanceof javax.swing.JOptionPane o) b.append(o.getMessage()).append('\n');
		});
		return b.toString();
	}

	static String plain(JTextComponent t) {
		try {
			// Reads the whole Document; getText is only used if that read fails.
			return t.getDocument().getText(0, t.getDocument().getLength());
		} catch (Exception e) {
			return t.getText();
		}
	}

	static String cell(Object v) {
		// Arrays are joined with spaces, each element converted the same way, so {"#1", a button
		// "View"} gives "#1 View".
		if (v instanceof Object[] a) return String.join(" ", java.util.Arrays.stream(a).map(OnlineClientTest::cell).toList());
		return v instanceof AbstractButton b ? b.getText() : String.valueOf(v);
	}

	@Test
	@Order(16)
	void pollerReplacesTheViewedGameOnTheEventThread() throws Exception {
		String body = "{\"mgl\": {}, \"num_players\": 2, \"player_list\": [\"anna\", \"bert\"], \"game_name\": \"Tic-Tac-Toe\", \"game_file\": \"mgl/TicTacToe.mgl\"}";
		// Both players are named, so the game starts at once; its id comes from the response, not
		// from a count of earlier games.
		int id = JSONUtilities.findInt(JSONUtilities.stringToMap(RemoteCalls.issueChallenge(ANNA, ANNA_PWD, body).responseBody), "game_instance_id", -1);
		// A local game plays the moves and sends the full description, with to_move naming the
		// next player: 2 after ANNA's move, 1 after BERT's.
		aiai.core.domain.DomainWrapper played = new aiai.core.domain.DomainWrapper("mgl/TicTacToe.mgl", -1, -1, null, false);
		played.applyAction(0);
		assertTrue(RemoteCalls.move(ANNA, ANNA_PWD, id, JSONUtilities.objectToString(Map.of("mgl", played.fullMglDescription(true), "to_move", 2))).isSuccess());
		logInAs(ANNA, ANNA_PWD);
		click(await("View button", () -> gameButton(id, "View")));
		gui.game.ViewOrEditGameDlg game = (gui.game.ViewOrEditGameDlg) window("View/Move in Online Game");
		// Stepping back to the start makes isPresentOrFuture false, which is what shows later
		// whether the game was replaced.
		click(actionButton(game, ToStartAction.class));
		await("back before the committed move", () -> game.isPresentOrFuture() ? null : 1);
		// bert moves, and the window is told while the event thread is still busy: its game stays as it is until that thread is free.
		played.applyAction(0);
		boolean[] replacedWhileBusy = new boolean[1];
		// The whole block runs on the event thread and holds it for up to 3 s, so nothing queued
		// there can run. If isPresentOrFuture turns true meanwhile, the game was replaced off that
		// thread.
		onEdt(() -> {
			try {
				assertTrue(RemoteCalls.move(BERT, bertPwd, id, JSONUtilities.objectToString(Map.of("mgl", played.fullMglDescription(true), "to_move", 1))).isSuccess());
				game.notifyChange(1, 0);
				for (long end = System.currentTimeMillis() + 3000; !replacedWhileBusy[0] && System.currentTimeMillis() < end; Thread.sleep(20))
					replacedWhileBusy[0] = game.isPresentOrFuture();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertFalse(replacedWhileBusy[0], "game replaced off the event thread");
		// Once the event thread is free, the update must arrive: the view is back at the present
		// and shows the second move.
		await("update shown", () -> game.isPresentOrFuture() && text(game).contains("2. ") ? 1 : null);
		onEdt(game::dispose);
		click(button(main, "Log Out"));
		awaitText(main, "anna logged out");
	}

	@Test
	@Order(17)
	void aCallWithoutABodyIsSentAsAGet() throws Exception {
		// Only output after this offset is searched, so earlier calls to the same page cannot
		// match.
		int from = siteLog.length();
		assertTrue(RemoteCalls.listGames(ANNA, ANNA_PWD).isSuccess());
		// The site writes its log line asynchronously; the probe returns the log from the offset
		// on once the page name has appeared.
		String log = await("the site's line for the call", () -> siteLog.indexOf("game/list_games.php", from) >= 0 ? siteLog.substring(from) : null);
		// The site logs each request as method, path and status.
		assertTrue(log.contains("GET game/list_games.php -> 200"), log);
	}
}
