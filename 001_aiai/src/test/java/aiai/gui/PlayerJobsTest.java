/*
 * Drives the one main window through its menus, board and buttons as a player would, from a single
 * test thread that hands every Swing call to the event thread. The tests share that window, the
 * Context maps and the current DomainWrapper, and they run in @Order sequence; most start with
 * newGame so that an earlier test's game, seats or settings do not leak in. Modal dialogs are
 * opened with invokeLater and then found by polling (dialog, await), because invokeAndWait would
 * block until the dialog closed. start snapshots Context's two maps, the dialog parent and
 * user.name, and closeAndReset puts them back after closing every window.
 */
package aiai.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import aiai.Context;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.graphics.XYZ;
import aiai.core.skin.Skin;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;
import aiai.gui.actor.ActorManager;
import aiai.gui.dialogue.MglMetadataEditor;
import aiai.gui.menus.DebugMenu;
import aiai.gui.menus.GameAnalysisMenu;
import aiai.gui.menus.PositionAnalysisMenu;
import aiai.gui.menus.ResearchMenu;
import aiai.gui.menus.TuningMenu;
import aiai.gui.menus.optionprovider.file.LoadOption;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import springutils.GuiGlobals;

/**
 * The game player's jobs driven through the window as aiai.Main builds it: start, moves by
 * clicking the board, an AI reply, the undo/redo/restart buttons, and the File menu's load and
 * save of games, positions and configs (its file choosers answered by the test).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a dialog left open must not hang the build
class PlayerJobsTest {

	private static final String TTT = "mgl/TicTacToe.mgl";
	/**
	 * One copy per map that contextMaps returns, kept in the same order, so closeAndReset can pair
	 * them back up by index.
	 */
	private static final List<Map<String, Object>> saved = new ArrayList<>();
	private static JFrame oldParent;
	private static String oldUser;

	/**
	 * A fresh folder for each test method, so the .mgs, .mgc, .mgl and .png files saved through
	 * the File menu never meet across tests.
	 */
	@TempDir
	Path tmp;

	/**
	 * The order counts: user.name and the Context snapshot come before anything changes them, and
	 * the role is set before the window so that every menu is built with its super-user items.
	 */
	@BeforeAll
	static void start() throws Exception {
		// a user with no saved <user>.mgs/.mgc in the app folder, as in a fresh checkout
		oldUser = System.getProperty("user.name");
		System.setProperty("user.name", "playerJobsTest");
		// Taken before the role and the domain are put, so the restore in closeAndReset undoes
		// those as well.
		for (Map<String, Object> m : contextMaps())
			saved.add(copy(m));
		oldParent = GuiGlobals.getDefaultDialogParent();
		// a role that sees every menu and option, e.g. File > Save Configuration
		Context.put("userRole", "SUPER_USER");
		// as aiai.Main: the domain first, then the window on the event thread
		Context.setDomain();
		// invokeAndWait returns once MainWindow has run; flush then lets the repaints and rebuilds
		// it queued finish before the first test looks.
		SwingUtilities.invokeAndWait(new MainWindow());
		flush();
	}

	@AfterAll
	static void closeAndReset() throws Exception {
		// Other showing windows go first, so a dialog left open by a failed test does not outlive
		// its frame.
		for (Window w : Window.getWindows())
			if (w.isShowing() && w != MainWindow.frame)
				onEdt(w::dispose);
		if (MainWindow.frame != null)
			onEdt(MainWindow.frame::dispose);
		List<Map<String, Object>> maps = contextMaps();
		// The maps are cleared and refilled rather than replaced, so the same objects stay in
		// Context's static fields.
		for (int i = 0; i < maps.size(); i++) {
			maps.get(i).clear();
			maps.get(i).putAll(saved.get(i));
		}
		GuiGlobals.setDefaultDialogParent(oldParent);
		System.setProperty("user.name", oldUser);
	}

	@Test
	@Order(1)
	void startShowsMenusBoardStatusAndSideBar() throws Exception {
		assertTrue(MainWindow.frame.isShowing());
		List<String> menus = new ArrayList<>();
		JMenuBar bar = MainWindow.frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		assertEquals(Arrays.asList("File", "Game", "Categories", "AI", "Settings", "Analysis(Game)",
				"Analysis(Position)", "Reports", "Tuning", "Research", "Debug", "Help/Info"), menus);
		for (String m : menus)
			assertTrue(menuOf(m).getItemCount() > 0, m + " is empty");
		// a plain user does not get the developer menus
		Context.put("userRole", "USER");
		// A bare bar built with the USER role; if none of the five developer menus adds itself, it
		// keeps zero menus.
		JMenuBar userBar = new JMenuBar();
		for (Consumer<JMenuBar> dev : Arrays.<Consumer<JMenuBar>>asList(GameAnalysisMenu::createMenu,
				PositionAnalysisMenu::createMenu, TuningMenu::createMenu, ResearchMenu::createMenu, DebugMenu::createMenu))
			onEdt(() -> dev.accept(userBar));
		// Restored before the assertion, so a failure here does not leave later tests with a plain
		// user.
		Context.put("userRole", "SUPER_USER");
		assertEquals(0, userBar.getMenuCount());

		DomainView dv = (DomainView) Context.get("domainView");
		assertTrue(dv.isShowing() && dv.getWidth() > 100 && dv.getHeight() > 100);
		assertNotNull(dv.drawer, "the board was never drawn");
		// Paints the view into an image and samples every seventh pixel in both directions; more
		// than five distinct colours count as a drawn board, whereas a blank panel would give one
		// or two.
		BufferedImage shot = new BufferedImage(dv.getWidth(), dv.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> dv.paint(shot.createGraphics()));
		Set<Integer> colours = new HashSet<>();
		for (int x = 0; x < shot.getWidth(); x += 7)
			for (int y = 0; y < shot.getHeight(); y += 7)
				colours.add(shot.getRGB(x, y));
		assertTrue(colours.size() > 5, "board not drawn: " + colours.size() + " colours");

		StatusBar status = (StatusBar) Context.get("statusBar");
		assertTrue(status.isShowing() && SwingUtilities.isDescendingFrom(status, MainWindow.frame));
		for (String b : new String[] {"undoButton", "redoButton", "restartButton", "passButton"})
			assertTrue(SwingUtilities.isDescendingFrom((Component) Context.get(b), status), b);
		// with nothing else to say, the status bar shows one of the sayings in proverbs.mgc
		String[] quotes = JSONUtilities.findStringArray(JSONUtilities.stringToMap(FileUtils.loadResFile("proverbs.mgc")), "quotes");
		assertTrue(Arrays.stream(quotes).anyMatch(q -> texts(status).contains("<html>" + q + "</html>")), texts(status));
		DomainWrapper dw = Context.getDomainWrapper();
		// Undo is expected to be enabled exactly when the game has history.
		assertEquals(dw.historyCount() > 0, ((Component) Context.get("undoButton")).isEnabled());
		String side = texts((Component) Context.get(Context.KEY_SIDE_PANEL));
		assertTrue(side.contains(dw.domain().name()), side);
		assertTrue(texts(player(dw.domain().getOwner())).contains("TO MOVE"));
		assertTrue(MainWindow.frame.getTitle().contains(dw.titleDescription()));
	}

	@Test
	@Order(2)
	void clickingTheBoardPlaysMovesToTheEnd() throws Exception {
		// White plays b2, c2 and a2, completing the a2-b2-c2 row on the fifth move, while Black's
		// a1 and a3 block nothing.
		newGame();
		assertTrue(texts(player(1)).contains("TO MOVE"));
		click("b2");
		DomainWrapper dw = Context.getDomainWrapper();
		assertArrayEquals(new String[] {"b2"}, dw.movesSoFar());
		assertTrue(texts(player(2)).contains("TO MOVE"), texts(player(2)));
		assertFalse(texts(player(1)).contains("TO MOVE"));
		for (String move : new String[] {"a1", "c2", "a3", "a2"})
			click(move);
		assertTrue(dw.isTerminal());
		assertEquals("White won", dw.stateDescription());
		assertTrue(texts((Component) Context.get("statusBar")).contains("White won"));
		assertTrue(texts(player(1)).contains("WON"));
		// After the end the click must change nothing, so the history stays at the five moves
		// played.
		click("c3"); // no moves after the end
		assertEquals(5, dw.historyCount());
	}

	@Test
	@Order(3)
	void anAiInTheOtherSeatAnswersAHumanMove() throws Exception {
		newGame();
		// as AI > Set Thinking Time, then AI > Play 1st
		Context.put(Context.KEY_AI_THINK_TIME, 0.1);
		ActorManager.setAllThinkingTimes(0.1);
		Context.put("useOpenings", false); // a search, not a book move from earlier games
		onEdt(() -> item("AI", "Play 1st").doClick());
		assertTrue(ActorManager.aiForPlayer(1).isHuman());
		assertFalse(ActorManager.aiForPlayer(2).isHuman());
		click("b2");
		DomainWrapper dw = Context.getDomainWrapper();
		// Waits for both the second move and the AI going idle, so the side-bar check and the next
		// test never race a search still running.
		await(() -> dw.historyCount() == 2 && !ActorManager.isBusy(), "the AI did not answer");
		assertEquals("b2", dw.movesSoFar()[0]);
		await(() -> texts(player(1)).contains("TO MOVE"), "side bar not updated after the AI move");
		// Back to two humans, leaving the seats as newGame expects them.
		onEdt(() -> item("AI", "Player vs Player").doClick());
	}

	@Test
	@Order(4)
	void undoRedoAndRestartButtonsActOnTheGame() throws Exception {
		newGame();
		AbstractButton undo = (AbstractButton) Context.get("undoButton");
		AbstractButton redo = (AbstractButton) Context.get("redoButton");
		AbstractButton restart = (AbstractButton) Context.get("restartButton");
		// The start hash is compared after the restart, showing it returns to the same position
		// and not merely an empty history.
		long start = Context.getDomainWrapper().domain().hash();
		assertFalse(undo.isEnabled() || redo.isEnabled() || restart.isEnabled());
		click("b2");
		click("a1");
		DomainWrapper dw = Context.getDomainWrapper();
		long twoMoves = dw.domain().hash();
		assertTrue(undo.isEnabled() && restart.isEnabled() && !redo.isEnabled());

		// Undo takes back only the last move (a1), after which redo is the only way forward and
		// must reproduce the same hash.
		onEdt(undo::doClick);
		assertArrayEquals(new String[] {"b2"}, dw.movesSoFar());
		assertTrue(redo.isEnabled());
		assertTrue(texts(player(2)).contains("TO MOVE"));
		onEdt(redo::doClick);
		assertEquals(twoMoves, dw.domain().hash());
		assertFalse(redo.isEnabled());

		// Restart first asks for confirmation in a modal pane; setting YES on that pane closes it
		// as the button would.
		SwingUtilities.invokeLater(restart::doClick);
		JOptionPane confirm = find(dialog(), JOptionPane.class);
		onEdt(() -> confirm.setValue(JOptionPane.YES_OPTION));
		// Restart installs a new DomainWrapper, so its identity is what tells that the restart
		// happened.
		await(() -> Context.getDomainWrapper() != dw, "restart did not restart");
		flush();
		assertEquals(0, Context.getDomainWrapper().historyCount());
		assertEquals(start, Context.getDomainWrapper().domain().hash());
		assertFalse(undo.isEnabled() || restart.isEnabled());
	}

	@Test
	@Order(5)
	void fileMenuLoadsGamesAndSavesAndReloadsPositionsAndConfigs() throws Exception {
		newGame();
		click("b2");
		DomainWrapper before = Context.getDomainWrapper();
		// File > Load: a game definition
		menuFile("Load Game", new File(TTT).getAbsoluteFile());
		await(() -> Context.getDomainWrapper() != before, "File > Load did not load the .mgl");
		assertEquals(0, Context.getDomainWrapper().historyCount());
		assertEquals(before.domain().name(), Context.getDomainWrapper().domain().name());

		click("b2");
		click("a1");
		File mgs = tmp.resolve("position.mgs").toFile();
		// Given "position" without extension, the save is expected to land in position.mgs.
		menuFile("Save position", tmp.resolve("position").toFile()); // the extension is added
		await(mgs::exists, "File > Save position wrote nothing");

		File mgc = tmp.resolve("settings.mgc").toFile();
		// 0.25 goes into the saved configuration; 3.0 is set later so that loading the position
		// can be seen to leave it alone and loading the configuration to bring 0.25 back.
		Context.put(Context.KEY_AI_THINK_TIME, 0.25);
		menuFile("Save Configuration", mgc);
		await(mgc::exists, "File > Save Configuration wrote nothing");

		// An AI seat and a different game are set up before the loads, so the assertions can show
		// what each file restores: the position brings back TicTacToe and its moves, the
		// configuration brings back two human seats.
		onEdt(() -> item("AI", "Play 1st").doClick());
		Context.put(Context.KEY_AI_THINK_TIME, 3.0);
		onEdt(() -> new LoadOption().doLoad("mgl/Hex.mgl"));
		assertEquals(0, Context.getDomainWrapper().historyCount());

		menuFile("Load Game", mgs);
		await(() -> Context.getDomainWrapper().historyCount() == 2, "the saved position did not load");
		assertArrayEquals(new String[] {"b2", "a1"}, Context.getDomainWrapper().movesSoFar());
		assertEquals(before.domain().name(), Context.getDomainWrapper().domain().name());
		assertEquals(3.0, Context.get(Context.KEY_AI_THINK_TIME, 0.0));

		// Kept to detect the configuration load, which installs a new DomainWrapper just as the
		// game loads do.
		DomainWrapper position = Context.getDomainWrapper();
		menuFile("Load Game", mgc);
		await(() -> Context.getDomainWrapper() != position, "the saved config did not load");
		flush();
		assertEquals(0.25, Context.get(Context.KEY_AI_THINK_TIME, 0.0));
		assertEquals(before.domain().name(), Context.getDomainWrapper().domain().name());
		assertTrue(ActorManager.aiForPlayer(1).isHuman() && ActorManager.aiForPlayer(2).isHuman());
	}

	@Test
	@Order(6)
	void debugInfoReportsAHumanAndAnAiSeat() throws Exception {
		newGame();
		onEdt(() -> item("AI", "Play 1st").doClick());
		// Opened with invokeLater because the dialog may be modal; dialog() then waits for it to
		// show.
		SwingUtilities.invokeLater(item("Debug", "Game Play Debugging information")::doClick);
		JDialog d = dialog();
		String title = d.getTitle();
		String text = texts(d);
		// The seat-2 AI's search description must appear in the dialog, next to "Human" for seat
		// 1.
		String ai = ActorManager.aiForPlayer(2).getSearch().toString();
		// Disposed and the seats reset before the assertions, so a failure leaves no open dialog
		// or AI seat behind.
		onEdt(d::dispose);
		onEdt(() -> item("AI", "Player vs Player").doClick());
		assertEquals("Game Play Debugging information", title);
		assertTrue(text.contains("-- AI INFORMATION --\n--------------------\nHuman\n"), text);
		assertTrue(text.contains(ai), text);
		assertTrue(text.contains("-- Game information --"), text);
	}

	@Test
	@Order(7)
	void classDescriptionListsTheClassesAndDescribesTheChosenOne() throws Exception {
		String name = "world.board.skin.HexBoard";
		SwingUtilities.invokeLater(item("Help/Info", "Class Description")::doClick);
		JDialog select = dialog();
		JOptionPane pane = find(select, JOptionPane.class);
		assertTrue(Arrays.asList(pane.getSelectionValues()).contains(name));
		// The list and its set of distinct entries have equal sizes only when no class name
		// appears twice.
		assertEquals(pane.getSelectionValues().length, new HashSet<>(Arrays.asList(pane.getSelectionValues())).size(), "a class listed twice");
		// as the OK button does with the list's selection
		onEdt(() -> {
			pane.setInputValue(name);
			pane.setValue(JOptionPane.OK_OPTION);
		});
		await(() -> !select.isShowing(), "the class list stayed open");
		JDialog d = dialog();
		String title = d.getTitle();
		String text = texts(d);
		onEdt(d::dispose);
		assertEquals("Class Description", title);
		assertTrue(text.contains("\"name\": \"" + name + "\""), text);
	}

	@Test
	@Order(8)
	void settingsHelpAndDebugDialogsAreTitledAfterTheirMenuItems() throws Exception {
		// Each pair is a menu and an item whose dialog must carry the item's text as its title.
		for (String[] job : new String[][] {{"Settings", "Win/Draw Horizon settings"}, {"Help/Info", "Documented Definitions"},
				{"Debug", "Game State (via reflection)"}}) {
			SwingUtilities.invokeLater(item(job[0], job[1])::doClick);
			JDialog d = dialog();
			String title = d.getTitle();
			onEdt(d::dispose);
			assertEquals(job[1], title);
		}
	}

	@Test
	@Order(9)
	void gameRulesShowAuthorDescriptionAndInstructions() throws Exception {
		newGame();
		// The three strings are expected to come from the TicTacToe file's author, description and
		// instructions.
		SwingUtilities.invokeLater(item("Game", "Rules")::doClick);
		JDialog d = dialog();
		String title = d.getTitle();
		String text = texts(d);
		onEdt(d::dispose);
		assertEquals("Rules", title);
		assertTrue(text.contains("Traditional") && text.contains("Three in a row on a 3x3 board.")
				&& text.contains("Three of your pieces in a row"), text);
	}

	@Test
	@Order(9)
	void gameListShowsEachGamesAuthor() throws Exception {
		// the external games' classes, built as README says, so that their files load too
		game.GameDefinitionsTest.buildExternalGames();
		// Opening can take several seconds, and await's 30 s limit covers it.
		SwingUtilities.invokeLater(item("Help/Info", "Game List")::doClick);
		JDialog d = dialog();
		String text = texts(d);
		onEdt(d::dispose);
		assertTrue(text.contains("Tic-Tac-Toe,Traditional,mgl/TicTacToe.mgl"), text);
	}

	@Test
	@Order(10)
	void categoriesListAuthorsAndOthersAndLoadTheirGames() throws Exception {
		// Each author submenu must list at least two games.
		JMenu byAuthor = submenu(menuOf("Categories"), "By Author");
		assertTrue(byAuthor.getItemCount() > 0);
		for (Component c : byAuthor.getMenuComponents())
			assertTrue(((JMenu) c).getItemCount() >= 2, ((JMenu) c).getText());
		JMenu others = submenu(menuOf("Categories"), "Others");
		for (String letters : new String[] {"A-I", "J-R", "S-Z"})
			assertTrue(submenu(others, letters).getItemCount() > 0, letters);
		// an author's game loads from its item
		JMenuItem game = submenu(byAuthor, "Nick Bentley").getItem(0);
		DomainWrapper before = Context.getDomainWrapper();
		onEdt(game::doClick);
		await(() -> Context.getDomainWrapper() != before, "the author's game did not load");
		assertTrue(Context.getDomainWrapper().getFileName().endsWith("/" + game.getText()), Context.getDomainWrapper().getFileName());
		// a category view shows its games and launches the one chosen
		newGame();
		// The category view is modal, so it is opened with invokeLater and its Launch button
		// pressed on the event thread.
		SwingUtilities.invokeLater(item(submenu(menuOf("Categories"), "Awards"), "Combinatorial 2018")::doClick);
		JDialog view = dialog();
		assertEquals("Combinatorial 2018 Category View", view.getTitle());
		assertTrue(texts(view).contains("Jotunheim"), texts(view));
		onEdt(() -> button(view, "Launch").doClick());
		await(() -> Context.getDomainWrapper().getFileName().endsWith("Jotunheim.mgl"), "the category's game did not load");
	}

	@Test
	@Order(11)
	void fileMenuFindsRecentRandomAndSearchedGames() throws Exception {
		newGame();
		// TicTacToe (from newGame) then Hex gives a recent list with the newest first: Hex at
		// index 0, TicTacToe at 1.
		onEdt(() -> new LoadOption().doLoad("mgl/Hex.mgl"));
		flush();
		JMenu recent = submenu(menuOf("File"), "Recent Files");
		assertEquals("mgl/Hex.mgl", recent.getItem(0).getText());
		assertEquals(TTT, recent.getItem(1).getText());
		// This load runs within the click on the event thread, so the name can be checked at once,
		// without await.
		onEdt(recent.getItem(1)::doClick);
		assertEquals(TTT, Context.getDomainWrapper().getFileName());

		DomainWrapper ttt = Context.getDomainWrapper();
		onEdt(() -> item("File", "Load Random Game").doClick());
		await(() -> Context.getDomainWrapper() != ttt, "no random game loaded");
		assertTrue(Context.getDomainWrapper().getFileName().endsWith(".mgl"));

		// Search for game: part of a file name, folded to lowercase as typed
		SwingUtilities.invokeLater(item("File", "Search for game")::doClick);
		JDialog find = dialog();
		// The typed text is all lowercase while the wanted file is KnightThrough.mgl; the list
		// fills on its own, hence the await.
		onEdt(() -> find(find, javax.swing.JTextField.class).setText("knightthr"));
		javax.swing.JList<?> hits = find(find, javax.swing.JList.class);
		await(() -> hits.getModel().getSize() > 0, "nothing found");
		onEdt(() -> {
			hits.setSelectedIndex(0);
			button(find, "OK").doClick();
		});
		await(() -> Context.getDomainWrapper().getFileName().endsWith("KnightThrough.mgl"), "the found game did not load");
	}

	@Test
	@Order(12)
	void santoriniGameWithMeasuredPowersSavesItsSettingsAndImage() throws Exception {
		DomainWrapper before = Context.getDomainWrapper();
		// closing a powers dialog from its frame starts no game
		for (String start : new String[] {"Start Jotunheim game", "Start Santorini game (2 player)"}) {
			SwingUtilities.invokeLater(item("Game", start)::doClick);
			JDialog closed = dialog();
			onEdt(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
			await(() -> !closed.isShowing(), start + ": the dialog did not close");
			assertSame(before, Context.getDomainWrapper(), start);
		}

		// Game > Start Santorini game (2 player), with the dialog's proposal
		SwingUtilities.invokeLater(item("Game", "Start Santorini game (2 player)")::doClick);
		JDialog powers = dialog();
		assertEquals("Select powers", powers.getTitle());
		onEdt(() -> button(powers, "OK").doClick());
		await(() -> Context.getDomainWrapper() != before, "no Santorini game started");
		DomainWrapper dw = Context.getDomainWrapper();
		String state = dw.stateDescription();
		assertFalse(dw.titleDescription().contains("(Man vs Man)"), dw.titleDescription());

		// File > Save game settings writes the game's whole definition (it has no file) as a game file
		File mgl = tmp.resolve("santorini.mgl").toFile();
		// Given "santorini", the game definition is expected in santorini.mgl; reloading it must
		// reproduce the same state description.
		menuFile("Save game settings", tmp.resolve("santorini").toFile());
		await(mgl::exists, "File > Save game settings wrote nothing");
		menuFile("Load Game", mgl);
		await(() -> Context.getDomainWrapper() != dw, "the saved settings did not load");
		assertEquals(state, Context.getDomainWrapper().stateDescription());

		File png = tmp.resolve("board.png").toFile();
		SwingUtilities.invokeLater(item("File", "Save Image")::doClick);
		// Save Image asks for a caption before its file chooser, so the chooser is answered
		// separately through menuChooser.
		JOptionPane caption = find(dialog(), JOptionPane.class);
		onEdt(() -> {
			caption.setInputValue("the start");
			caption.setValue(JOptionPane.OK_OPTION);
		});
		await(() -> !caption.isShowing(), "caption prompt still open");
		menuChooser(tmp.resolve("board").toFile());
		await(() -> png.length() > 0, "File > Save Image wrote nothing");
		DomainView dv = (DomainView) Context.get("domainView");
		// The saved image must be taller than the view's own image, which only a caption strip
		// added below or above it would make it.
		assertTrue(javax.imageio.ImageIO.read(png).getHeight() > dv.getImage().getHeight(), "no caption strip");
	}

	@Test
	@Order(13)
	void reviewOpensASavedPosition() throws Exception {
		newGame();
		click("b2");
		File mgs = tmp.resolve("review.mgs").toFile();
		// Saved directly through the DomainWrapper, so only the menu's opening of a saved position
		// is exercised here.
		Context.getDomainWrapper().save(mgs.getPath(), true, null);
		menuFile("Review position", mgs);
		JDialog review = dialog();
		String title = review.getTitle();
		onEdt(review::dispose);
		assertEquals("Game Review", title);
	}

	@Test
	@Order(14)
	void aiMenuPlaysOnceAndLetsTheAiPlayBothSides() throws Exception {
		newGame();
		Context.put(Context.KEY_AI_THINK_TIME, 0.1);
		ActorManager.setAllThinkingTimes(0.1);
		Context.put("useOpenings", false);
		// Settings > AI Moves Automatically off: the AI waits for AI > Play Once
		JMenuItem auto = item("Settings", "AI Moves Automatically");
		// Toggles the setting off; the same item toggles it back on later in this test.
		onEdt(auto::doClick);
		assertFalse(Context.get("autoMoveForAI", true));
		onEdt(() -> item("AI", "Play 1st").doClick());
		click("b2");
		DomainWrapper dw = Context.getDomainWrapper();
		// Half a second gives an automatic move the chance to happen; a history of one shows that
		// none did.
		Thread.sleep(500);
		assertEquals(1, dw.historyCount());
		onEdt(() -> item("AI", "Play Once").doClick());
		await(() -> dw.historyCount() == 2 && !ActorManager.isBusy(), "Play Once made no move");
		onEdt(auto::doClick);
		assertTrue(Context.get("autoMoveForAI", false));
		// AI > Ai vs Ai: one AI move sets the two AIs playing the game out
		onEdt(() -> item("AI", "Ai vs Ai").doClick());
		assertFalse(ActorManager.aiForPlayer(1).isHuman() || ActorManager.aiForPlayer(2).isHuman());
		onEdt(() -> item("AI", "Play Once").doClick());
		await(dw::isTerminal, "the AIs did not play the game out");
		// Waits for the last search to stop, so Player vs Player is not set while an AI still
		// thinks.
		await(() -> !ActorManager.isBusy(), "an AI still thinks");
		onEdt(() -> item("AI", "Player vs Player").doClick());
	}

	// ---- helpers ----

	/** A fresh Tic-Tac-Toe through the File menu's load code, two humans. */
	private static void newGame() throws Exception {
		// LoadOption's own load code, run on the event thread, so the game is replaced just as
		// File > Load would replace it.
		onEdt(() -> new LoadOption().doLoad(TTT));
		onEdt(() -> item("AI", "Player vs Player").doClick());
		flush();
		assertEquals(0, Context.getDomainWrapper().historyCount());
	}

	/** Presses and releases the mouse on the cell the move ends in, at its position on the board skin. */
	private static void click(String move) throws Exception {
		// The flush first lets the board catch up with the last move, so the actions read below
		// match what is drawn.
		flush();
		DomainView dv = (DomainView) Context.get("domainView");
		Domain dom = Context.getDomainWrapper().domain();
		int cell = 4; // the centre, for a move that is not on offer
		// Scans the legal moves for the one written as move; if several match, the last one's cell
		// wins, and if none match the centre is used.
		for (ActionInstance ai : dom.generateActions())
			if (ai.notation(dom).equals(move))
				cell = ai.toCell(dom);
		XYZ at = null;
		// The position comes from the first board skin only, so a game drawn with several skins is
		// clicked on the first.
		for (Skin s : ((Game) dom).skins())
			if (s instanceof BoardSkin && at == null)
				at = ((BoardSkin) s).getPositions().get(cell);
		final XYZ p = at;
		onEdt(() -> {
			long now = System.currentTimeMillis();
			// A press with button 1 down, then a release 50 ms later with no buttons down, the
			// pair that the view takes as a click.
			dv.dispatchEvent(new MouseEvent(dv, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			dv.dispatchEvent(new MouseEvent(dv, MouseEvent.MOUSE_RELEASED, now + 50, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		});
		flush();
	}

	/** Clicks a File menu item and answers its file chooser with the given file. */
	private static void menuFile(String itemPrefix, File file) throws Exception {
		JMenuItem it = item("File", itemPrefix);
		// invokeLater, because the chooser is modal and would block the test thread until
		// answered.
		SwingUtilities.invokeLater(it::doClick);
		menuChooser(file);
	}

	/** Answers the file chooser that an item already clicked opens. */
	private static void menuChooser(File file) throws Exception {
		// dialog() returns whatever JDialog is showing, so the assertion names it when it is not a
		// file chooser.
		JDialog d = dialog();
		JFileChooser fc = find(d, JFileChooser.class);
		assertNotNull(fc, "not a file chooser: " + d.getTitle() + " " + texts(d));
		// Selecting the file and approving it does what the chooser's approve button does; the
		// chooser then closes, which await confirms.
		onEdt(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		await(() -> !d.isShowing(), "chooser still open");
	}

	/**
	 * Looks only at the menu's direct children, with an exact text match.
	 */
	private static JMenu submenu(JMenu menu, String name) {
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenu && ((JMenu) c).getText().equals(name))
				return (JMenu) c;
		throw new AssertionError("no submenu " + name + " in " + menu.getText());
	}

	/**
	 * Searches the whole component tree and returns the first button with exactly this text.
	 */
	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * Depth-first and including c itself, so the buttons come back in the order they were added.
	 */
	private static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found.addAll(all(child, type));
		return found;
	}

	private static JMenu menuOf(String name) {
		JMenuBar bar = MainWindow.frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals(name))
				return bar.getMenu(i);
		throw new AssertionError("no menu " + name);
	}

	private static JMenuItem item(String menu, String prefix) {
		return item(menuOf(menu), prefix);
	}

	/**
	 * A prefix match on the menu's direct children, first match winning; a JMenu is a JMenuItem
	 * too, so a submenu can also match.
	 */
	private static JMenuItem item(JMenu menu, String prefix) {
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(prefix))
				return (JMenuItem) c;
		throw new AssertionError("no item " + prefix + " in " + menu.getText());
	}

	private static Component player(int p) {
		// For example, player 1's side-bar panel is kept under "playerInfo.1".
		return (Component) Context.get("playerInfo." + p);
	}

	private static JDialog dialog() throws Exception {
		// A one-slot array, because the lambda may only write to an effectively final variable;
		// with several dialogs showing, the last in Window.getWindows order is returned.
		JDialog[] found = new JDialog[1];
		await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					found[0] = (JDialog) w;
			return found[0] != null;
		}, "no dialog opened");
		return found[0];
	}

	/**
	 * Depth-first, returning the first match or null when the tree holds none.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The text of every label and text component under c. */
	private static String texts(Component c) {
		StringBuilder sb = new StringBuilder();
		if (c instanceof JLabel && ((JLabel) c).getText() != null)
			sb.append(((JLabel) c).getText()).append('\n');
		if (c instanceof JTextComponent)
			sb.append(((JTextComponent) c).getText()).append('\n');
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				sb.append(texts(child));
		return sb.toString();
	}

	/**
	 * Like Runnable, but its run may throw checked exceptions, which onEdt carries back.
	 */
	private interface EdtAction {
		void run() throws Exception;
	}

	/**
	 * An Exception thrown on the event thread is rethrown on the caller's thread; an Error such as
	 * a failed assertion is not caught here and comes back from invokeAndWait wrapped in
	 * InvocationTargetException. Calling this from the event thread itself makes invokeAndWait
	 * throw.
	 */
	private static void onEdt(EdtAction a) throws Exception {
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				a.run();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		if (thrown[0] != null)
			throw thrown[0];
	}

	/** Lets the event thread finish what is queued (repaints, menu rebuilds). */
	private static void flush() throws Exception {
		// Each empty task runs only after everything queued before it, and three rounds also cover
		// work that those queued tasks queue in turn.
		for (int i = 0; i < 3; i++)
			onEdt(() -> { });
	}

	private static void await(BooleanSupplier done, String message) throws Exception {
		// Help/Info > Game List loads every game on the event thread before it opens: 7.4-8.5 s on two busy cores
		long end = System.currentTimeMillis() + 30_000;
		// Polls every 20 ms until done holds, and fails with the message once the 30 s run out.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail(message);
			Thread.sleep(20);
		}
		// The flush lets whatever the awaited change queued run before the caller checks it.
		flush();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> contextMaps() throws Exception {
		List<Map<String, Object>> maps = new ArrayList<>();
		// Reads Context's private static maps by reflection; f.get(null) because the fields are
		// static.
		for (String name : new String[] {"dictionary", "gamePreferences"}) {
			Field f = Context.class.getDeclaredField(name);
			f.setAccessible(true);
			maps.add((Map<String, Object>) f.get(null));
		}
		return maps;
	}

	/** Lists (the actors) are changed in place, so they are copied too. */
	private static Map<String, Object> copy(Map<String, Object> m) {
		// A shallow copy, except that list values are copied one level so that later in-place
		// changes to them do not reach the snapshot.
		Map<String, Object> c = new HashMap<>();
		for (Map.Entry<String, Object> e : m.entrySet())
			c.put(e.getKey(), e.getValue() instanceof List ? new ArrayList<>((List<?>) e.getValue()) : e.getValue());
		return c;
	}

	@Test
	@Order(15)
	void mglEditorReportsASaveThatWroteNothing() throws Exception {
		// a game file without the "detail" map that Save keeps the categories in
		Path folder = Files.createDirectories(Path.of(FileUtils.getAppLocation(), "mgl", "editorTest"));
		Files.writeString(folder.resolve("Bare.mgl"), "{\"class\": \"game.LineGames\"}");
		try {
			MglMetadataEditor editor = mglEditorOn("Bare.mgl");
			// invokeLater, because Save answers with a modal error pane that the test must find
			// and close.
			SwingUtilities.invokeLater(button(editor, "Save")::doClick);
			JOptionPane error = find(dialog(), JOptionPane.class);
			int type = error.getMessageType();
			// The pane's own window is disposed, as the editor itself was never shown.
			onEdt(() -> SwingUtilities.getWindowAncestor(error).dispose());
			onEdt(editor::dispose);
			assertEquals(JOptionPane.ERROR_MESSAGE, type);
		} finally {
			deleteAll(folder);
		}
	}

	@Test
	@Order(15)
	void mglEditorSavesNoOtherGameIntoAFileItCannotRead() throws Exception {
		Path folder = Files.createDirectories(Path.of(FileUtils.getAppLocation(), "mgl", "editorTest"));
		Files.writeString(folder.resolve("Good.mgl"), "{\"class\": \"game.LineGames\", \"detail\": {\"name\": \"Good\"}}");
		// Unreadable content; after Save with this file selected, it must still hold exactly these
		// bytes.
		Path broken = Files.writeString(folder.resolve("Broken.mgl"), "{\"class\": ");
		try {
			MglMetadataEditor editor = mglEditorOn("Good.mgl");
			onEdt(() -> select(editor, "Broken.mgl"));
			onEdt(() -> button(editor, "Save").doClick());
			onEdt(editor::dispose);
			assertEquals("{\"class\": ", Files.readString(broken));
		} finally {
			deleteAll(folder);
		}
	}

	/** The metadata editor (not shown) with the file of mgl/editorTest selected. */
	private static MglMetadataEditor mglEditorOn(String file) throws Exception {
		MglMetadataEditor[] editor = new MglMetadataEditor[1];
		// The editor is built and selected on the event thread; the array lets the lambda hand it
		// back.
		onEdt(() -> editor[0] = new MglMetadataEditor());
		onEdt(() -> select(editor[0], file));
		return editor[0];
	}

	private static void select(MglMetadataEditor editor, String file) {
		JTree tree = find(editor, JTree.class);
		for (Object o : Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration())) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) o;
			// Only a node whose parent is the editorTest folder counts, so a same-named file
			// elsewhere in the tree is never picked; the last such node found is selected.
			if (file.equals(n.getUserObject()) && "editorTest".equals(((DefaultMutableTreeNode) n.getParent()).getUserObject()))
				tree.setSelectionPath(new TreePath(n.getPath()));
		}
	}

	private static void deleteAll(Path folder) throws Exception {
		// Deletes the files directly inside and then the folder; try-with-resources closes the
		// listing before the folder itself is deleted.
		try (java.util.stream.Stream<Path> files = Files.list(folder)) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.delete(f);
		}
		Files.delete(folder);
	}
}
