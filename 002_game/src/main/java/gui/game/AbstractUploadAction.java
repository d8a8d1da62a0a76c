/*
 * Toolbar action base that sends the game's locally made moves to the server, covering those made
 * since the parent's last committed move. actionPerformed lists those moves for confirmation and
 * plays out any pending random turns itself. It then posts the game description, state, side to
 * move, move list and, if the game ended, per-player scores. Subclasses supply the icons and what
 * happens on success. updateState enables the action only when there is something to send and
 * swaps the icon to match; both methods read the parent dialog's dw(), playerPos,
 * lastComittedMoveIndex and game_instance_id.
 */
package gui.game;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.TurnType;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

public abstract class AbstractUploadAction extends AbstractAction implements Changeable
{
	private static final long serialVersionUID = 6963300810879369227L;

	protected final ViewOrEditGameDlg parent;

	/** @param parent is the game dialog in which this action will exist
	 */

	public AbstractUploadAction(ViewOrEditGameDlg parent, Icon enabledIcon)
		{
		// Empty text so only the icon shows; updateState later picks the enabled or disabled icon.
		super("", enabledIcon);
		this.parent = parent;
		}

	protected abstract Icon disabledIcon();
	protected abstract Icon enabledIcon();

	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			DomainWrapper currentGame = parent.dw();
			// HTML list-item separator, so each move becomes its own bullet in the confirmation
			// message below.
			String summary = assembleMoves("</li><li>");

			// Warn the user if it's still their move once the moves are uploaded
			boolean stillMyMove = !currentGame.isTerminal() && currentGame.domain().getOwner() == parent.playerPos
			 		&& currentGame.domain().getTurnType() != TurnType.RANDOM;

			if ( JOptionPane.showConfirmDialog(parent,
					"<html>"
				  + (stillMyMove ? "<p color=red>It is still your move!</p>" : "")
				  + "<p>This will send the following moves to the server:</p>"
				  + "<ul><li>" + summary + "</li></ul>"
				  + "<p>Are you sure?</p>"
				  + "</html>",
						"Upload Moves", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
				return;

			// Random turns are resolved locally before uploading, so the server gets a position
			// where a player is to move or the game is over; the loop repeats because one random
			// event can be followed by another.
			if (!currentGame.isTerminal() && currentGame.domain().getTurnType() == TurnType.RANDOM)
				{
				// Each random move is drawn with FastMaths.selectRandom over the domain's
				// randomActionWeights, using the generator the wrapper returns from
				// randomForOnline.
				Random random = currentGame.randomForOnline();
				while (!currentGame.isTerminal() && currentGame.domain().getTurnType() == TurnType.RANDOM)
					{
					int move = FastMaths.selectRandom(random, currentGame.domain().randomActionWeights());
					currentGame.applyAction(move);
					}
				}

			Map<String,Object> body = new HashMap<>();
			body.put("mgl", currentGame.fullMglDescription(true));
			body.put("to_move", currentGame.domain().getOwner());
			body.put("state_description", currentGame.stateDescription());
			body.put("game_over", currentGame.isTerminal());
			// Rebuilt after the random loop, so it reflects the history as it now stands rather
			// than the text the user confirmed.
			body.put("action_description", assembleMoves(","));
			List<Integer> results = new ArrayList<>();
			// Scores are sent only for a finished game, one per player numbered from 1; with two
			// agents the list is [mcScore(1), mcScore(2)]. Otherwise results stays an empty list.
			if (currentGame.isTerminal())
				{
				for(int p=1; p<=currentGame.domain().numAgents(); ++p)
					results.add(currentGame.domain().mcScore(p));
				}
			body.put("results", results);
			try
				{
				String json = JSONUtilities.objectToString(body);
				WebResponse response = RemoteCalls.move(Identity.getUsername(), Identity.getPassword(), parent.game_instance_id, json);
				if (response.isSuccess())
					successBehaviour();
				else
					RemoteCalls.showError("Upload ", response);
				}
			catch (IOException ex)
				{
				ex.printStackTrace();
				RemoteCalls.showException("Upload", ex);
				}
			}
		catch (Exception e1)
			{
			// Failures outside the upload call are only printed; the user sees no message.
			e1.printStackTrace();
			}
		}

	protected abstract void successBehaviour();

	/** @return a human-readable block of text, explaining what actions are about to be uploaded */
	private String assembleMoves(String separator)
		{
		String[] moves = parent.dw().movesSoFar();

		StringBuilder actionsTaken = new StringBuilder();
		Domain dom = parent.dw().domain();
		// Moves from lastComittedMoveIndex up to historyCount are those not yet sent; with a
		// committed index of 4 and a history count of 6, this yields moves[4] and moves[5].
		for (int i = parent.lastComittedMoveIndex; i < dom.historyCount(); ++i)
			{
			// The separator goes only between entries, so an empty result means nothing is queued.
			if (actionsTaken.length() > 0)
				actionsTaken.append(separator);
			actionsTaken.append(moves[i]);
			}

		// If it is random numbers we're waiting for, include that on the appropriate line
		try
			{
			// A pending random turn adds a "(random events)" entry, telling the user the upload
			// will also roll those.
			if (!parent.dw().isTerminal() && dom.getTurnType() == TurnType.RANDOM)
				{
				if (actionsTaken.length() > 0)
					actionsTaken.append(separator);
				actionsTaken.append("(random events)");
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}

		return actionsTaken.toString();
		}

	@Override
	public void updateState()
		{
		// Starts false, so an exception while reading the game leaves the action disabled.
		boolean isEnabled = false;
		try
			{
			int historyCount = parent.dw().domain().historyCount();
			boolean movesQueuedToSend   = historyCount >  parent.lastComittedMoveIndex;
			// Equal counts mean the local history matches what the server already has.
			boolean inPresent           = historyCount == parent.lastComittedMoveIndex;
			boolean isRandomTurn        = !parent.dw().isTerminal() && parent.dw().domain().getTurnType() == TurnType.RANDOM;
			boolean underPlayerControl  = !parent.dw().isTerminal() && parent.playerPos == parent.dw().domain().getOwner();

			System.out.println("== UpdateAction: movesQueuedToSend: " + movesQueuedToSend
					                         + ", inPresent: " + inPresent
					                         + ", isRandomTurn: " + isRandomTurn
					                         + ", underPlayerControl: " + underPlayerControl);

			// Enabled when there are queued moves, or when the player is at the present position
			// and waiting on a random turn (e.g. dice rolls / card deals)
			isEnabled = movesQueuedToSend || (underPlayerControl && inPresent && isRandomTurn);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}

		setEnabled(isEnabled);
		// The icon is swapped along with the enabled state because subclasses give a distinct
		// disabled icon.
		this.putValue(Action.SMALL_ICON, isEnabled? enabledIcon() : disabledIcon());
		}
	}
