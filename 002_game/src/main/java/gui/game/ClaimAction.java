/*
 * Action that lets a player end an online game by claim. It fetches the game's current record from
 * the server and rebuilds it locally. It then ends that copy with Result.CLAIMED, passing the side
 * to move as stored by the server, and sends the resulting description and state back through
 * RemoteCalls.claim. Afterwards it closes the parent game dialog. Whether the action is available
 * comes from the parent's canClaim().
 */
package gui.game;

import aiai.core.domain.DomainWrapper;
import aiai.core.domain.Result;
import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

public class ClaimAction extends AbstractAction implements Changeable
{
	private static final long serialVersionUID = -3539081899122675909L;
	private final ViewOrEditGameDlg parent;

	private final static Icon disabledIcon = GlyphImages.CLAIM.toIcon(IconDecorations.LOWLIGHT);
	private final static Icon enabledIcon  = GlyphImages.CLAIM.toIcon(IconDecorations.NONE);

	public ClaimAction(ViewOrEditGameDlg parent)
		{
		super("", enabledIcon);
		this.parent = parent;
		this.putValue(Action.SHORT_DESCRIPTION, "Claim game");
		}

	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			// Built from the server's copy rather than the dialog's local game, so moves not yet
			// uploaded are not part of the claimed game.
			DomainWrapper dw = endGamePrematurely(parent.game_instance_id, Result.CLAIMED, Identity.getUsername() + " ended the game (slow play)");
			WebResponse result = RemoteCalls.claim(
							Identity.getUsername(),
							Identity.getPassword(),
							parent.game_instance_id,
							dw.fullMglDescription(true),
							dw.stateDescription());
			// Reports the outcome, success or failure, and the dialog then closes either way; only
			// an exception keeps it open.
			RemoteCalls.messageOnCompletion("Claim #" + parent.game_instance_id + " ", result);

			// don't let users continue to make moves after claiming
			parent.setVisible(false);
			parent.dispose();
			}
		catch (IOException ex)
			{
			ex.printStackTrace();
			RemoteCalls.showException("Claim", ex);
			}
		catch (Exception e1)
			{
			e1.printStackTrace();
			}
		}

	/** @return the game loaded from the server, ended with the given result and reason.
	 * The caller is responsible for sending this back to the server to mark the game as claimed. */
	private static DomainWrapper endGamePrematurely(int gameId, Result result, String reason) throws Exception
		{
		WebResponse response = RemoteCalls.instanceDetail(Identity.getUsername(), Identity.getPassword(), gameId);
		Map<String, Object> body = JSONUtilities.stringToMap(response.responseBody);
		List<Map<String, Object>> jsonList = (List<Map<String, Object>>) body.get("records");
		// Only the first record is used; an empty list throws here, which the caller's generic
		// catch only prints.
		Map<String, Object> json = jsonList.get(0);

		// Missing fields fall back to "" for the game file and -1 for the side to move.
		String game_file = JSONUtilities.findString(json, "game_file", "");
		Map<String,Object> mgl = (Map<String,Object>) json.get("mgl");
		int to_move = JSONUtilities.findInt(json, "to_move", -1);
		DomainWrapper dw = new DomainWrapper(game_file, mgl);
		dw.endGame(result, to_move, reason);
		return dw;
		}

	@Override
	public void updateState()
		{
		// Availability is decided entirely by the parent dialog, and the icon follows it.
		boolean isEnabled = parent.canClaim();
		setEnabled(isEnabled);
		this.putValue(Action.SMALL_ICON, isEnabled? enabledIcon : disabledIcon);
		}
	}
