package aiai.gui.sidebar;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.gui.utility.ControlUtilities;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Panel to display the domain, player and inspection details.
 * 
 *
 */
public class GameInfo extends JPanel implements PropertyChangeListener {
	
	private static final long serialVersionUID = -7523922118246738066L;

	private final DomainInfo domainInfo;

	private final List<ActorInfo> playerInfo;

	private final InspectionInfo inspectionText;

	/**
	 * Something to keep all the content pinned at the top
	 */
	private final Component glue;

	public GameInfo(int w, int h) {
		// Could make this into a list for each player + one for details
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		
		Domain dom = Context.getDomainWrapper().domain();
		
		// split screen according to number of agents
		final int DOM_H = h/5;
		final int PLAYER_H = h/8;
		// Space left for inspection after the domain and player panels, less 100 for borders and
		// glue; it can go negative with many agents.
		final int INSP_H = h - DOM_H - (PLAYER_H * dom.numAgents()) - 100;
		
		this.domainInfo = new DomainInfo(w, DOM_H);
		this.add(ControlUtilities.leftJustify(this.domainInfo));

		this.playerInfo = new ArrayList<>();
		reinitialisePlayerInfo(w, PLAYER_H);
		// -1 and empty text only refresh the header of each panel.
		update(-1, "");

		// Can all components start at the top of the panel providing spacing below.
		glue = Box.createVerticalGlue();
		add(glue);

		// Details relating to inspection (separated by spacer)
		inspectionText = new InspectionInfo(w, INSP_H);
		this.add(ControlUtilities.leftJustify(inspectionText));

		// Add into mutable context
		Context.put("playerInfo", this);
	}

	/**
	 * Adds or removes player panels to match the number of agents.
	 */
	private void reinitialisePlayerInfo(int w, int h) {
		Domain dom = Context.getDomainWrapper().domain();
		int players = dom.numAgents();
		
		if (players < this.playerInfo.size()) {
			while (players < this.playerInfo.size()) {
				// Removes from the end so remaining panels keep ids 1..n matching their list
				// positions.
				ActorInfo panel = this.playerInfo.remove(this.playerInfo.size()-1);
				this.remove(panel);
			}
			this.revalidate();
			this.repaint();
		}
		else
		if (players > this.playerInfo.size()) {
			// Add per player information
			while (players > this.playerInfo.size()) {
				// Player ids are 1-based, so the next id is the current count plus one.
				ActorInfo actorInfo = new ActorInfo(this.playerInfo.size()+1, w, h);
				this.playerInfo.add(actorInfo);
				// Inserted after the domain panel at index 0, keeping player panels ahead of the
				// glue.
				this.add(actorInfo, this.playerInfo.size());				
			}
			this.revalidate();
			this.repaint();
		}

		// Every panel is refreshed, since names and actor types may change even when the count
		// does not.
		for (ActorInfo panel : this.playerInfo) {
			panel.resetPlayerDetails();
		}
	}
	
	public void setInspectionText(String text){
		this.inspectionText.updateText(text);
	}

	/**
	 * Update the text 
	 */
	public void update(int player, String description) {
		
		this.domainInfo.update();
		
		for (ActorInfo panel : this.playerInfo) {
			panel.updateText(description);
		}		
	}
	
	/**
	 * A change in players has happened so the player info needs updating
	 */
	public static void playersChanged() {
		GameInfo info = (GameInfo) Context.get("playerInfo");
		if (info != null) {
			info.domainInfo.update();
			// Panel sizes are capped at 300 by 100 when added after start-up.
			info.reinitialisePlayerInfo(Math.min(info.getWidth(), 300), Math.min(info.getHeight(), 100));
		}
		
	}

	/**
	 * Converts search HTML to plain lines; the sidebar panels turn newlines back into breaks.
	 */
	private static String clean(String src) {
		
		return src.replace("<html>", "")
				.replace("</html>", "")
				.replace("<br>", "\n");
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		switch (event.getPropertyName()) {
		
		case "feelGoodAB":
		case "feelGoodUCT":
			String feelgood = (String)event.getNewValue();
			Domain dom = Context.getDomainWrapper().domain();
			int player = dom.getOwner();
			// The owner is 1-based, hence the minus one; an owner outside the list throws.
			this.playerInfo.get(player-1).searchProgress(clean(feelgood));
			break;
		case "finish":
			 feelgood = (String)event.getNewValue();
			 dom = Context.getDomainWrapper().domain();
			 player = dom.getOwner();
			this.playerInfo.get(player-1).searchEnd(clean(feelgood));
			break;
		case "upperLimit":
		case "upperBound":
		case "lowerLimit":
		case "current":
		default:
			break;
		}
	}
}
