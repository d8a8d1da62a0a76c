/*
 * Sidebar panel for one player: an icon beside an HTML text pane. The icon is a human or computer
 * image, tinted with the colour inferred for that player. Every text change rebuilds a header from
 * the current domain in baseStringbuilder and then appends the given text, so the status, actor
 * name and play stats always reflect the domain at that moment. The constructor registers the
 * panel in Context under "playerInfo." plus the id. resetPlayerDetails re-reads the player name
 * and actor to refresh both icon and text.
 */
package aiai.gui.sidebar;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.utility.ResourceUtilities;
import aiai.gui.actor.ActorInterface;
import aiai.gui.actor.ActorManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Panel to display the details of one player.
 * 
 *
 */
public class ActorInfo extends JPanel {
	
	private static final long serialVersionUID = 7494315688857550325L;

	/**
	 * Fancy text
	 */
	private final JTextPane feelGood;

	
	private final int playerId;
	
	private final JLabel label;

	private final BufferedImage human;

	private final BufferedImage computer;
	
	public ActorInfo(int playerId, int width, int height) {
		this.playerId = playerId;
		
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		setBorder(BorderFactory.createEtchedBorder());
		this.setPreferredSize(new Dimension(width-10, height));

		Domain dom = Context.getDomainWrapper().domain();
		String playerName = dom.getPlayerName(playerId);

		// Both images must be loaded before loadPlayerIcon runs, because it copies one of them.
		this.human = loadScaled(width, "human200.png");
		this.computer = loadScaled(width, "computer200.png");
		
		this.label = new JLabel(loadPlayerIcon(playerId, playerName));
		this.add(label);

		feelGood = new JTextPane();
		feelGood.setContentType( "text/html" );
		feelGood.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(feelGood);
		this.add(scrollPane);
		// Shows the status header followed by five line breaks until a real description arrives.
		this.updateText("<br/><br/><br/><br/><br/>");

		Context.put("playerInfo."+playerId, this);
	}
	
	/**
	 * Scales the drawable to a square one fifth of the panel width, so width 300 gives 60x60.
	 * Returns null if the image cannot be read.
	 */
	private static BufferedImage loadScaled(int width, String file) {

		try {
			URL	url = ResourceUtilities.locateResource("/res/drawable/", file);
			BufferedImage imgBitmap = ImageIO.read(url);
			return ImageProcessing.scaledImage(imgBitmap, width / 5, width / 5, ImageProcessing.Fit.TRUNCATE);
		} catch (IOException e) {
			e.printStackTrace();
			return null;	
		}
	}

	private ImageIcon loadPlayerIcon(int pid, String playerName) {
		Colours colour = Colours.inferPlayerColour(pid, playerName);
		ActorInterface actor = ActorManager.getActors().get(pid);
				
		// The tint is applied to the result of deepCopy, not to the stored human or computer
		// template.
		BufferedImage img = ImageProcessing.deepCopy(actor.isHuman() ? this.human : this.computer);
		// With no inferred colour the icon keeps the untinted template.
		if (colour != null) {
			ImageProcessing.changeOpaquePixels(img, img.getWidth(), img.getHeight(), colour.asColourArray());			
		}
		return new ImageIcon(img, playerName);
	}
	
	public void resetPlayerDetails() {
		Domain dom = Context.getDomainWrapper().domain();
		String playerName = dom.getPlayerName(this.playerId);
		
		this.label.setIcon(loadPlayerIcon(playerId, playerName));

		updateText("");
	}
	
	/**
	 * Newlines in the description become <br/>. A null or empty description leaves only the
	 * header. Any exception while setting the text is swallowed, keeping the previous content.
	 */
	public void updateText(String description) {
		try {
			StringBuilder sb = baseStringbuilder();
			
			if (description!=null && !description.isEmpty()) {
				sb.append("<br/>").append(description.replace("\n", "<br/>"));
			}
			
			feelGood.setText(sb.toString());
		} catch (Exception e) {
		}
		
	}

	/**
	 * At a terminal state, mcScore -1, 0 or 1 adds LOST, DREW or WON, and any other score adds
	 * nothing. Otherwise TO MOVE is added when this player owns the turn. Failures are printed,
	 * and whatever was built so far is returned.
	 */
	private StringBuilder baseStringbuilder() {
		StringBuilder sb = new StringBuilder();
		try {
			DomainWrapper dw = Context.getDomainWrapper();
			Domain domain = dw.domain();
			String actorName = ActorManager.getActors().get(this.playerId).getActorName();
			if (domain.isTerminal()) {
				switch (domain.mcScore(playerId)) {
				case -1:
					sb.append("=== LOST ===<br/>");
					break;
				case 0:
					sb.append("=== DREW ===<br/>");
					break;
				case 1:
					sb.append("=== WON ===<br/>");
					break;
				default:
					// nothing
				}
			}
			else if (this.playerId == domain.getOwner()) {
				sb.append("=== TO MOVE ===<br/>");
			}
			// Removes "search." from class-style actor names, so "search.UCT" shows as "UCT as
			// <player name>".
			sb.append(actorName.replace("search.", "")).append(" as ").append(domain.getPlayerName(this.playerId)).append("<br/>");
			sb.append(dw.getPlayStats(actorName));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sb;
	}

	/**
	 * The progress text is appended after a plain newline, without updateText's <br/> conversion
	 * or exception guard.
	 */
	public void searchProgress(String progress) {
		StringBuilder sb = baseStringbuilder();
		sb.append("\n").append(progress);
		this.feelGood.setText(sb.toString());
	}

	public void searchEnd(String end) {
		StringBuilder sb = baseStringbuilder();
		sb.append("\n").append(end);
		this.feelGood.setText(sb.toString());
	}
}
