/*
 * Holds the help text of the online client as one HTML string and shows it in a scrolling dialogue
 * each time the action runs. It has no identityChange, so it stays enabled whether or not anyone
 * is logged in.
 */
package actions;

import aiai.gui.dialogue.ScrollingTextDialogue;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shows the manual of the online client: what each button and dialog does.
 */
public class OnlinePlayManualAction extends AbstractAction {

	/**
	 * Used both as the action's name and as the dialogue title.
	 */
	private static final String TITLE = "Online Play Manual";
	private static final long serialVersionUID = -7757283406392718530L;

	/**
	 * The bold names are the titles of the actions, such as All Active Games, My Completed Games,
	 * Open Games, View Game History, Broadcast Message and Reset Password, so a renamed TITLE
	 * should be renamed here too. What the text says about accounts matches the shown actions: Log
	 * In stores the checked username and password, Log Out clears the stored password, and Create
	 * Account leaves the user to log in afterwards. The limits it quotes, the four-character
	 * minimums and -1 for no time limit, are only text here; nothing in this class checks them.
	 */
	private static final String MANUAL =
		"<html><body>"
		+ "<h2>Playing games online</h2>"
		+ "<p>This program plays turn-based games against other people through the game website. "
		+ "Every game is stored on the site, so a move can be made whenever it suits you, and the "
		+ "other players are told that it is their turn.</p>"

		+ "<h3>Your account</h3>"
		+ "<ul>"
		+ "<li><b>Create Account</b>: choose a username (4 or more letters or digits), a password "
		+ "(4 or more characters) and give your email address. Then log in with them.</li>"
		+ "<li><b>Log In</b>: the username and password are checked by the site and kept on this "
		+ "computer, so you stay logged in the next time the program starts.</li>"
		+ "<li><b>Log Out</b>: forgets the password kept on this computer.</li>"
		+ "<li><b>Reset Password</b>: the site sends a new password to the email address of the "
		+ "account; log in with it.</li>"
		+ "</ul>"

		+ "<h3>The main window</h3>"
		+ "<p>The table lists your games in progress. The player to move has a star; your name is red "
		+ "when it is your move, and the button then reads <b>Move</b> instead of <b>View</b>. Below "
		+ "the table are your new messages and the notices of this program. The program asks the "
		+ "site regularly for new moves and messages and brings the table up to date.</p>"

		+ "<h3>Starting a game</h3>"
		+ "<ul>"
		+ "<li><b>Challenge</b>: choose a game file, drag the players you want to play from the "
		+ "list of users into the list of players (you are in it already), and say how many days "
		+ "each player has for a move (-1 for no limit). If you list fewer players than the game "
		+ "needs, the challenge is open and anyone can join it.</li>"
		+ "<li><b>Open Games</b>: the challenges that still wait for players; <b>Join</b> takes a "
		+ "seat. The game starts when every seat is taken.</li>"
		+ "</ul>"

		+ "<h3>Making a move</h3>"
		+ "<p>Press <b>Move</b> to open the game. Make your moves on the board (or with the move "
		+ "list button); moves not yet sent are shown in red in the list of moves. Then upload them, "
		+ "either keeping the window open or closing it. Nothing reaches the other players until "
		+ "the moves are uploaded, so a move can be taken back with the arrow buttons before that. "
		+ "The arrow buttons also step through the moves of the game. Resign ends the game as a "
		+ "loss; when another player has let the time for a move run out, Claim ends the game in "
		+ "your favour. The game window has its own chat, and notes that only you can read.</p>"

		+ "<h3>Lists</h3>"
		+ "<ul>"
		+ "<li><b>My Completed Games</b>: your finished games; view them, save them to a file, or "
		+ "send a message to the other players.</li>"
		+ "<li><b>All Active Games</b>: your games in progress, with buttons to move or view, to "
		+ "resign (or decline a challenge you have not played in yet), to message the other players "
		+ "and, once the player to move has let the time for a move run out, to claim.</li>"
		+ "<li><b>View Game History</b>: all games played with one game file.</li>"
		+ "</ul>"

		+ "<h3>Messages</h3>"
		+ "<ul>"
		+ "<li><b>Broadcast Message</b>: a message to every user.</li>"
		+ "<li><b>Message Player(s)</b>: a message to one or more users (comma separated).</li>"
		+ "<li>Double click a message to reply to it.</li>"
		+ "<li><b>Message History</b>: your messages of the last week.</li>"
		+ "</ul>"

		+ "<h3>Ratings</h3>"
		+ "<p>Every finished game changes the Elo rating of its players for that game file. "
		+ "<b>My Ratings</b> shows yours, <b>View Game Ratings</b> those of all players of one "
		+ "game.</p>"
		+ "</body></html>";

	/**
	 * Unlike the Managed actions, this constructor does not register with Main, and AbstractAction
	 * starts out enabled.
	 */
	public OnlinePlayManualAction() {
		super(TITLE, null);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	// A new dialogue is built on every call; none is kept between calls.
    	new ScrollingTextDialogue(TITLE, MANUAL).setVisible(true);
    }

}
