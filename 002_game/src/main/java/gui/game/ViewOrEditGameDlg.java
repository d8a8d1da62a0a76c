/*
 * Shows one online game in a Swing window, built from a server JSON response, and lets the user
 * browse its moves and, for current games, make new ones. setDomain reads the first record into a
 * DomainWrapper plus turn, player and claim fields. The constructor builds toggles, the board
 * view, the move list and the action buttons that suit the list type. Every later change
 * (undo/redo, applied actions, polled server updates) ends in refreshGameState, which rebuilds
 * labels, special-move buttons, button states and the move list from currentGame. Moves before
 * lastComittedMoveIndex come from the server; later ones exist only locally.
 */
package gui.game;

import aiai.core.action.ActionInstance;
import aiai.core.action.OptionOptions;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.TurnType;
import aiai.core.swing.JSwitchBox;
import aiai.core.swing.Utils;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import gui.ChatWidget;
import gui.Main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import aiai.core.identity.Identity;
import remote.ListType;
import remote.RemoteCalls;

import utility.MessageAndGamePoller;
import utility.MessageOrGameListener;

/**
 * Viewing and game playing screen, for current games and the history.
 */

public class ViewOrEditGameDlg extends JFrame implements ActionListener, ItemListener, MessageOrGameListener {
  private static final long serialVersionUID = -5197763510672562602L;

  private final static String APPLY = "Apply";
  private final JSwitchBox showAvailable, showLast, showMovesFromPosition, animateDragAndDrop, showCoords, flipBoard;
  private final JPanel specials;
  private final JList<String> moves;
  private final RemoteGameViewOrEdit view;
  private String game_file;
  final ChatWidget chatWidget;
  int game_instance_id;
  final ListType listType;
  JLabel gameState;
  JLabel playerList;
  DomainWrapper currentGame;
  int lastComittedMoveIndex = -1; // any moves before this are committed to the game history
  /**
   * Position number whose turn it is according to the server, -1 when the record lacks it;
   * compared with playerPos and the domain owner.
   */
  int to_move;
  /**
   * Body of the last server response applied, so a poll returning the same text can be skipped.
   */
  String lastResponse;
  /**
   * 1-based seat of the logged-in user in the players list, or -1 when the user is not listed.
   */
  int playerPos;
  private int days_per_move;
  private String last_move;
  private String players;
  /**
   * Every button action, kept so showHideButtons can ask each one to update its enabled state
   * after any game change.
   */
  private final List<Changeable> actions = new ArrayList<Changeable>();

  public ViewOrEditGameDlg(String webResponseBody, ListType listType)
      throws JSONParserException, IOException, Exception {
    super(listType == ListType.CURRENT
        ? "View/Move in Online Game"
        : "View Online Game");
    this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    ((JPanel) this.getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    this.listType = listType;
    lastResponse = webResponseBody;
    // setDomain runs before view is assigned, so its view null check skips invalidation here; it
    // also sets game_instance_id, which the summary and chat widget read below.
    players = setDomain(webResponseBody);

    JPanel topPanel = Utils.addPanel(this.getContentPane(), 3);
    JPanel sliderPanel = Utils.addPanel(topPanel, 2);

    JPanel gamePanel = Utils.addPanel(topPanel, 3);

    JPanel controlPanel = Utils.addPanel(topPanel, 2);

    JPanel summary = Utils.addPanel(gamePanel, 2);
    populateSummary(summary);

    showCoords = addToggle(sliderPanel, "Label cells: ON", "Label cells: OFF", false);
    showAvailable = addToggle(sliderPanel, "Show all: ON", "Show all: OFF", false);
    showLast = addToggle(sliderPanel, "Show last: ON", "Show last: OFF", true);
    showMovesFromPosition = addToggle(sliderPanel, "Show moves: ON", "Show moves: OFF", false);
    animateDragAndDrop = addToggle(sliderPanel, "Drag & Drop: ON", "Drag & Drop: OFF", true);
    flipBoard = addToggle(sliderPanel, "Flip Board: ON", "Flip Board: OFF", false);
    view = new RemoteGameViewOrEdit(this);
    JPanel gameAndMoves = new JPanel(new BorderLayout());
    this.moves = new JList<>(new DefaultListModel<>());
    gameAndMoves.add(view, BorderLayout.CENTER);
    gameAndMoves.add(new JScrollPane(moves), BorderLayout.LINE_END);
    gamePanel.add(gameAndMoves);

    this.moves.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        // A double-click on row i passes i + 1 as a history length, leaving the board just after
        // that move.
        if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2) {
          // Double-click detected
          int index = moves.getSelectedIndex();
          if (index >= 0)
            undoRedoMovesTo(index + 1);
        }
      }
    });

    controlPanel.add(Box.createGlue());
    JPanel buttonPanel = Utils.addPanel(controlPanel, 2);
    controlPanel.add(Box.createGlue());

    addActionButton(buttonPanel, new RulesAction(this));
    if (listType != ListType.GUEST) {
      addActionButton(buttonPanel, new AddNoteAction(this));
      addActionButton(buttonPanel, new SendMessageAction(this));
      buttonPanel.add(Box.createGlue());
    }

    if (listType == ListType.CURRENT) {
      addActionButton(buttonPanel, new MovePickerAction(this));
      addActionButton(buttonPanel, new UploadAction(this));
      addActionButton(buttonPanel, new UploadCloseAction(this));
      addActionButton(buttonPanel, new ResignAction(this));
      // canClaim is evaluated once here, so the Claim button is added only if the claim condition
      // holds when the window opens.
      if (canClaim()) {
        addActionButton(buttonPanel, new ClaimAction(this));
      }
      buttonPanel.add(Box.createGlue());
    }

    addActionButton(buttonPanel, new PrevAction(this));
    addActionButton(buttonPanel, new NextAction(this));
    addActionButton(buttonPanel, new ToStartAction(this));
    addActionButton(buttonPanel, new ToEndAction(this));
    buttonPanel.add(Box.createGlue());
    if (listType == ListType.HISTORY) {
      addActionButton(buttonPanel, new SaveAsAction(this));
      buttonPanel.add(Box.createGlue());
    }
    addActionButton(buttonPanel, new CloseAction(this));
    buttonPanel.add(Box.createGlue());

    // The special-move panel exists only for current games; for other lists it stays null and
    // refreshSpecialMoves returns at once.
    if (listType == ListType.CURRENT) {
      this.specials = Utils.addPanel(controlPanel, 2);
      controlPanel.add(Box.createGlue());

      refreshSpecialMoves();
    } else {
      this.specials = null;
    }

    if (listType != ListType.GUEST) {
      chatWidget = new ChatWidget(topPanel, game_instance_id);
      chatWidget.updateMessages();
      MessageAndGamePoller.addToListeners(this);
    } else {
      chatWidget = null;
    }

    this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    // Both callbacks remove the listener so polling stops whether the user closes the window or it
    // is disposed in code.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        MessageAndGamePoller.removeFromListeners(ViewOrEditGameDlg.this);
      }

      public void windowClosed(WindowEvent e) {
        MessageAndGamePoller.removeFromListeners(ViewOrEditGameDlg.this);
      }
    });

    // Runs after every button has been added, so each action gets its initial enabled state.
    showHideButtons();
    populateMoves();
    this.pack();
    setLocationRelativeTo(Main.mainWindow);
  }

  /**
   * A claim needs a positive days_per_move, another player to move, and a last_move timestamp
   * older than that many days. For example, days_per_move 3 and a last move ten days ago gives
   * true. An empty or unparseable last_move throws inside the try, is printed, and yields false.
   */
  final boolean canClaim() {
    if (days_per_move <= 0) {
      return false;
    }
    if (to_move != playerPos) {
      try {
        LocalDateTime dt = LocalDateTime.parse(last_move);
        if (dt.isBefore(LocalDateTime.now().minus(days_per_move, ChronoUnit.DAYS)))
          return true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * historyLength is a history length, not a list position: a double-click on row 0 passes 1, so
   * the game stands just after that move. Undo runs first so a later redo only moves forward; redo
   * stops early once nothing remains to redo.
   */
  void undoRedoMovesTo(int historyLength) {
    try {
      while (currentGame.domain().historyCount() > historyLength) {
        currentGame.undoMove();
      }
      while (currentGame.canRedo() && currentGame.domain().historyCount() < historyLength) {
        currentGame.redoMove();
      }
      refreshGameState();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Missing keys fall back to -1 or an empty string. The players field is assigned here as well as
   * returned. lastComittedMoveIndex is reset to the loaded history length, so a server game with
   * 12 moves marks moves 13 and later as local.
   */
  @SuppressWarnings("unchecked")
  final String setDomain(String webResponseBody)
      throws JSONParserException, IOException, Exception {
    Map<String, Object> instanceDetails = JSONUtilities.stringToMap(webResponseBody);
    List<Map<String, Object>> jsonList = (List<Map<String, Object>>) instanceDetails.get("records");
    // Only the first record is read; an empty records list throws IndexOutOfBoundsException to the
    // caller.
    Map<String, Object> json = jsonList.get(0);
    game_instance_id = JSONUtilities.findInt(json, "game_instance_id", -1);
    game_file = JSONUtilities.findString(json, "game_file", "");
    to_move = JSONUtilities.findInt(json, "to_move", -1);
    players = JSONUtilities.findString(json, "players", "");
    playerPos = findPlayer(players, Identity.getUsername());
    Map<String, Object> mgl = (Map<String, Object>) json.get("mgl");
    currentGame = new DomainWrapper(game_file, mgl);
    if (view != null)
      view.invalidateDomain(currentGame.domain());
    lastComittedMoveIndex = currentGame.domain().historyCount();

    // claim details
    days_per_move = JSONUtilities.findInt(json, "days_per_move", -1);
    last_move = JSONUtilities.findString(json, "last_move", "");
    
    return players;
  }

  /**
   * Replays a copy of the initial state alongside the descriptions, so each row knows which player
   * made that move. Rows before historyCount are black, rows after the present are gray, and red
   * overrides both from lastComittedMoveIndex onward. For example, with committed 5, history 3 and
   * 7 moves, rows 1–3 are black, 4–5 gray and 6–7 red. The star marks row 3, and the user's own
   * moves are underlined.
   */
  private void populateMoves() {
    try {
      @SuppressWarnings("unchecked")
      DefaultListModel<String> model = (DefaultListModel<String>) moves.getModel();
      model.clear();
      Domain dom = currentGame.initialState().deepCopy();
      int historyCount = currentGame.domain().historyCount();
      final String[] moveDescriptions = currentGame.pastAndFutureMoves();

      for (int m = 0; m < moveDescriptions.length; m++) {
        String colour = "black";
        if (m >= historyCount)
          colour = "gray";
        if (m >= lastComittedMoveIndex)
          colour = "red";
        boolean isPresent = (m == historyCount - 1);
        model.addElement("<html><span color=" + colour + ">" + (dom.getOwner() == playerPos ? "<u>" : "")
            + (m + 1) + ". " + moveDescriptions[m]
            + (isPresent ? "*" : "") + (dom.getOwner() == playerPos ? "</u>" : "") + "</span></html>");
        // Applied after the row is built so that getOwner above reflects the player making this
        // move, not the next one.
        DomainUtils.applyAction(dom, moveDescriptions[m]);
      }
      if (moveDescriptions.length > 0)
        moves.ensureIndexIsVisible(moveDescriptions.length - 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void addActionButton(JPanel panel, Changeable action) {
    actions.add(action);
    panel.add(new JButton(action));
  }

  /**
   * Compares names without case but also without trimming, so a list like "a, b" only matches "b"
   * with its leading space; returns a 1-based seat.
   */
  private static int findPlayer(String players, String username) {
    String[] parray = players.split(",");

    for (int i = 0; i < parray.length; i++) {
      if (username.equalsIgnoreCase(parray[i]))
        return i + 1; // i.e. 1, 2, 3 ...
    }
    return -1;
  }

  private final void showHideButtons() {
    for (Changeable c : actions)
      c.updateState();
  }

  /**
   * Built once at construction; the title and Last turn label are not rebuilt by refreshGameState.
   */
  private void populateSummary(JPanel summary) {
    summary.add(new JLabel("Game #" + game_instance_id + ": " + currentGame.domain().name()));
    summary.add(Box.createHorizontalStrut(20));
    this.playerList = new JLabel();
    refreshPlayerList();
    summary.add(playerList);
    summary.add(Box.createGlue());
    // Must be created before updateGameStateString, which writes into it.
    this.gameState = new JLabel();
    updateGameStateString();
    String initialState = currentGame.domain().getInitialStateDescription();
    if (initialState != null && !initialState.isEmpty()) {
      summary.add(new JLabel(initialState));
      summary.add(Box.createHorizontalStrut(20));
    }
    summary.add(gameState);
    summary.add(Box.createHorizontalStrut(20));
    summary.add(Box.createGlue());

    String[] movesSoFar = currentGame.movesSoFar();

    if (movesSoFar.length > 0) {
      StringBuilder latestMoves = new StringBuilder();
      int currentPlayer = currentGame.domain().getOwner();
      // Replays from one player turn back, collecting committed moves until the owner becomes the
      // current player again. The loop stops at lastComittedMoveIndex so local moves never appear
      // as the last turn.
      Domain dom = currentGame.onePlayerTurnBefore();
      while (dom.historyCount() < lastComittedMoveIndex && dom.getOwner() != currentPlayer) {
        if (latestMoves.length() > 0) {
          latestMoves.append(',');
        }
        latestMoves.append(movesSoFar[dom.historyCount()]);
        DomainUtils.applyAction(dom, movesSoFar[dom.historyCount()]);
      }
      if (latestMoves.length() > 0)
        summary.add(new JLabel("Last turn: " + latestMoves.toString()));
    }
  }

  private void refreshPlayerList() {
    String[] plist = players.split(",");
    if (!currentGame.isTerminal()) {
      for (int i = 0; i < plist.length; i++) {
        // getOwner is 1-based while i is 0-based, hence the -1; the mover gets a star, and
        // finished games show plain names.
        plist[i] = currentGame.domain().getOwner() - 1 == i
            ? "<span color=black>" + plist[i] + "*</span>"
            : "<span color=gray>" + plist[i] + "</span>";
      }
    }
    playerList.setText("<html>Players: " + String.join(",", plist) + "</html>");
  }

  private void refreshSpecialMoves() {
    if (this.specials == null)
      return;
    specials.removeAll();
    boolean canMove = canMove();
    if (!canMove)
      return;

    // Each button's command carries the index into this list; actionPerformed applies by that
    // index, so it depends on generateActions returning the same order at click time.
    List<? extends ActionInstance> ais = currentGame.domain().generateActions();
    for (int i = 0; i < ais.size(); i++) {
      ActionInstance ai = ais.get(i);
      String notation = ai.notation(currentGame.domain());
      if (ai.isSwapSides())
        specials.add(specialButton("SWAP", i));
      else if (ai.isPass())
        specials.add(specialButton("PASS", i));
      else if (ai instanceof OptionOptions)
        specials.add(specialButton(notation, i));
    }
    specials.revalidate();
  }

  private JButton specialButton(String notation, int i) {
    JButton button = new JButton(notation);
    button.addActionListener(this);
    // Produces commands like "Apply,3", which actionPerformed splits on the comma.
    button.setActionCommand(APPLY + "," + i);
    return button;
  }

  private JSwitchBox addToggle(JPanel parent, String on, String off, boolean defVal) {
    JSwitchBox widget = new JSwitchBox(on, off);
    parent.add(widget);
    // Set before the listener is attached; attaching first would fire itemStateChanged while view
    // is still null.
    widget.setSelected(defVal);
    widget.addItemListener(this);
    return widget;
  }

  /**
   * These accessors read the switches on demand, so a toggle takes effect on the repaint that
   * itemStateChanged triggers.
   */
  final boolean showLast() {
    return showLast.isSelected();
  }

  final boolean labelCells() {
    return showCoords.isSelected();
  }

  final boolean showAvailableFromPos() {
    return showMovesFromPosition.isSelected();
  }

  final boolean animateDragAndDrop() {
    return animateDragAndDrop.isSelected();
  }

  final boolean showAvailable() {
    return showAvailable.isSelected();
  }

  final boolean showTerminal() {
    return true;
  }

  final boolean isFlip() {
    return flipBoard.isSelected();
  }

  final DomainWrapper dw() {
    return currentGame;
  }

  /**
   * Single refresh point after any change to currentGame; every label, button and the move list is
   * rebuilt from the wrapper before the board repaints.
   */
  final void refreshGameState() {
    updateGameStateString();
    refreshPlayerList();
    refreshSpecialMoves();
    showHideButtons();
    populateMoves();
    view.repaint();
  }

  /**
   * Fits a multi-line description into one label. For example, "A\r\n\r\nB" becomes "A\n\nB", then
   * "A\nB", then "A \ B".
   */
  private void updateGameStateString() {
    gameState.setText(currentGame.stateDescription()
        .replace("\r\n", "\n")
        .replace("\n\n", "\n")
        .replace("\n", " \\ "));
  }

  final void applyAction(String action) {
    currentGame.applyAction(action);
    refreshGameState();
  }

  /**
   * True only when the game is live, the server's to_move matches both the domain owner and the
   * user's seat, the board is not behind committed history and the turn is not random. Browsing an
   * earlier committed position therefore disables moving.
   */
  final boolean canMove() {
    try {
      if (currentGame.isTerminal())
        return false;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    Domain dom = currentGame.domain();
    if (to_move != dom.getOwner())
      return false;
    if (dom.historyCount() < lastComittedMoveIndex)
      return false;
    if (dom.getTurnType() == TurnType.RANDOM)
      return false;

    // can move if player is playing the to_move position
    if (playerPos == to_move) {
      return true;
    }
    return false;
  }

  /**
   * True unless the user is browsing a position inside committed history.
   */
  public boolean isPresentOrFuture() {
    Domain dom = currentGame.domain();
    if (dom.historyCount() >= lastComittedMoveIndex)
      return true;
    return false;
  }

  @Override
  public final void itemStateChanged(ItemEvent e) {
    view.repaint();
  }

  @Override
  public final void notifyChange(int gameMoveCount, int messageCount) {
    // Chat messages are refreshed on every notification; the game itself is fetched separately
    // below.
    SwingUtilities.invokeLater(() -> chatWidget.updateMessages());
    // The network call runs off the event thread so a slow server does not freeze the window. Only
    // the result is handed back through invokeLater.
    final Thread worker = new Thread(() -> {
      try {
        WebResponse response = RemoteCalls.instanceDetail(Identity.getUsername(), Identity.getPassword(),
            game_instance_id);
        // A poll whose body matches the last one is skipped, so unchanged games cost no reparse or
        // redraw. The check, the new fields and the refresh run on the event thread, which reads
        // those fields, one poll after another.
        if (response.isSuccess()) {
          SwingUtilities.invokeLater(() -> {
            try {
              if (!lastResponse.equals(response.responseBody)) {
                lastResponse = response.responseBody;
                // Rebuilding the wrapper discards any local moves not yet uploaded and resets
                // lastComittedMoveIndex to the server's history.
                setDomain(lastResponse);
                long t = System.currentTimeMillis();
                refreshGameState();
                chatWidget.localInfoMessage("Update received and processed in " + (System.currentTimeMillis() - t) + "ms.");
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          });
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    // Daemon so a pending refresh does not keep the JVM alive after the application exits.
    worker.setDaemon(true);
    worker.setName("View or edit game refresh thread");
    worker.start();

  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    try {
      String actionCommand = e.getActionCommand();
      String options[] = actionCommand.split(",");

      switch (options[0]) {
        case APPLY:
          currentGame.applyAction(Integer.parseInt(options[1]));
          refreshGameState();
          return;
      }
      System.out.println("Unexpected message " + actionCommand + " in AiSelectionDialog/actionPerformed");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
