/*
 * Declares what a board renderer must provide: drawing a domain's state into a Graphics2D under a
 * set of display flags, overlaying action history, a single action or the actions of one piece,
 * and highlighting the last move, last turn, destinations and moves. It also declares a name-keyed
 * store of ImageSet images, a draggable image for a piece, a cell size, a flag for geometry
 * changes and a text label per cell.
 */
package aiai.core.graphics.drawable;

import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;

public interface Drawer {
	/**
	 * Choices for what the scoreboard shows when renderAction draws an action, including NONE.
	 */
	enum ActionDisplayOption { HEURISTIC_DELTA, HEURISTIC_ABSOLUTE, PRIORITY, NONE};
	void render(Graphics2D g, Domain myDomain, EnumSet<DisplayFlag> flags,
				boolean useAgentColors);
	BufferedImage renderOver(Color[] colorMap, double[] colorIntensity, boolean highlightUnchanged);
	void renderActionHistory(Domain myDomain, int[][] history, Graphics2D g,
								EnumSet<DisplayFlag> flags, boolean imgOnly);
	void renderAction(Graphics2D g, Domain myDomain, EnumSet<DisplayFlag> flags,
					  int curAction, ActionDisplayOption scoreboardOption, boolean imgOnly);
	
	void renderActionsForPiece(Graphics2D g, int row, int col, Domain myDomain, EnumSet<DisplayFlag> flags, int cellSize, boolean imgOnly);
 	int cellSize();
	ImageSet getDraggableImage(Domain myDomain, Controller c, int id, int pid, int cellSize, boolean imgOnly);
	/**
	 * add, get and containsKey together form the name-keyed ImageSet store.
	 */
	void add(String name, ImageSet image);
	ImageSet get(String name);
	boolean containsKey(String name);
	void highlightLastMove(Domain myDomain, Graphics2D g,
						 EnumSet<DisplayFlag> flags, int cellSize, boolean imgOnly);
	void highlightLastTurn(DomainWrapper dw, Graphics2D g,
						 EnumSet<DisplayFlag> flags, boolean imgOnly);
	
	void highlightDestinations(Domain myDomain, Graphics2D g, int cellSize, boolean imgOnly);
	void highlightMoves(Domain myDomain, Graphics2D g, boolean imgOnly);
	/**
	 * Lets callers ask whether the board geometry has changed.
	 */
	boolean geometryHasChanged();
	String textForCell(Domain dom, int cell);
}
