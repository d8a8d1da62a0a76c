/*
 * Draws a variable-size rectangular board game onto a Graphics2D: a felt background, a grid, the
 * piece images sorted by layer and depth, and overlays for action history, the last move, legal
 * moves, destinations and per-action labels. reset keeps the geometry in step with the game's
 * current rows and columns. It recomputes cell size and offsets and redraws the grid when the
 * dimensions change, and it rebuilds the skin images only when the cell size changes. Almost every
 * public entry point calls reset before VariableUtils.location turns cell ids into pixel
 * positions. The imageSets map is shared: skins fill it during reset, render and getDraggableImage
 * read it, and add/get/containsKey expose it. Action overlays look up actions by index into
 * generateActions, and most catch and print exceptions instead of passing them on.
 */
package game.variable;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionInstance;
import aiai.core.action.standard.CompositeAction;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FeltTexture;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.Shapes;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.graphics.drawable.ImageStack;
import aiai.core.graphics.drawable.ToolTipGenerator;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.Heuristic;

import world.board.skin.components.Grids;

/**
 * Renders a variable board game.
 */
public final class VariableBoardDrawer implements Drawer
{
//-------------------------------------------------------------------------

	private final Map<String, ImageSet> imageSets = new HashMap<>();
	/**
	 * Built once in the constructor at the full drawer size; reset never rebuilds it.
	 */
	private final BufferedImage background;
	/**
	 * Rebuilt by reset each time the row or column count changes, even when the cell size stays
	 * the same.
	 */
	private BufferedImage grid;

	private final int width;
	private final int height;
	private final EnumSet<DisplayFlag> displayFlags;

	/**
	 * Always even after reset, because both candidate sizes are halved, truncated and doubled.
	 */
	private int cellSize;
	private int offX, offY;
	/**
	 * These start at 0, so the constructor's first reset call always computes the geometry for the
	 * real board.
	 */
	private int lastRows, lastCols, lastCellSize;
	
//-------------------------------------------------------------------------

	/**
	 * Constructor
	 * 
	 * @param game
	 * @param w
	 * @param h
	 * @param flags
	 */
	public VariableBoardDrawer(final VariableBoardGame game, final int w, final int h, final EnumSet<DisplayFlag> flags)
	{
		width = w;
		height = h;
		displayFlags = flags;

		background = FeltTexture.createFeltBackground(width, height);

		// The constructor calls reset, so cellSize, the offsets, the grid and the image sets are
		// ready before the first render.
		reset(game);
	}	
	
	/**
	 * Reset graphical components together with game, in case
	 * the size of the model has changed
	 * @param game
	 */
	public void reset(final VariableBoardGame game)
	{
		final int rows = game.rows();
		final int cols = game.cols();
		
		// Only a change in rows or columns triggers any work, so callers can call reset before
		// every draw at little cost.
		if (rows == lastRows && cols == lastCols)
			return;

		lastRows = rows;
		lastCols = cols;

		// The largest even size that fits both ways. Example with width 800, height 600, 7 rows
		// and 9 columns: 600/7=85 becomes 84, and 800/9=88 stays 88, so the cell is 84. The
		// offsets then centre the board: offX=(800-756)/2=22 and offY=(600-588)/2=6.
		cellSize = Math.min((height/rows)/2*2, (width/cols)/2*2);
		offX = (width - cellSize*cols)/2;
		offY = (height - cellSize*rows)/2;

		grid = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = grid.createGraphics();
		Grids.rectangleGrid(g2d, width, height, offX, offY, cols, rows, cellSize, cellSize, null, new Color(25,10,0), new Color(255,250,125), false);
		g2d.dispose();

		// Skin images depend only on cell size, so a board that changes shape but keeps the same
		// cell size keeps its cached images.
		if (cellSize == lastCellSize)
			return;
		lastCellSize = cellSize;		

		// Clearing first drops images made for the old size, including any entries put in through
		// add.
		imageSets.clear();
		final List<Skin> skins = game.skins();
		for (final Skin s : skins)
			s.createGraphics(game.topology(), cellSize, cellSize, imageSets, game.numAgents(), displayFlags);
	}

//-------------------------------------------------------------------------

	@Override
	public void render
	(
		final Graphics2D g2d, final Domain domain, final EnumSet<DisplayFlag> flags, final boolean isFlip
	) 
	{
		// Re-syncs the geometry with the domain first, so a board that grew or shrank since the
		// last frame draws at the right scale.
		final VariableBoardGame game = (VariableBoardGame)domain;
		reset(game);
		
		// Get the list of items to draw
		final List<DrawableItem> items = game.drawables(this);
		
		// Each item adds at most one entry, and the unused tail is trimmed before sorting.
		ImageStack[] stack = new ImageStack[items.size()*2];		
		
		// Draw the state
		int stackPtr = 0;
		for (int i=0; i < items.size(); ++i)
		{
			final DrawableItem item = items.get(i);
			final ImageSet imgSet = imageSets.get(item.key);
			if (imgSet != null)
			{
				final int itemLayer = imgSet.getLayer();
				final BufferedImage img = imgSet.getImage();			
				final Point off = imgSet.getOffset();
	
				// A negative cellId marks an item that belongs to no cell. It is drawn at its
				// image-set offset alone, with depth 0. Items whose key has no image set, or whose
				// cellId is at or past game.size(), are skipped.
				if (item.cellId < 0)
				{
					stack[stackPtr++] = new ImageStack(itemLayer, 0, img, off.x, off.y);
				}
				else
				if (item.cellId < game.size())
				{
					final XYZ posn = VariableUtils.location(game, cellSize, offX, offY, item.cellId);
					if (posn != null)
						stack[stackPtr++] = new ImageStack(itemLayer, posn.z, img, posn.x + off.x, posn.y + off.y);
				}
			}
		}
		
		// Trimming removes the null tail so the sort only compares real entries. The sort uses
		// ImageStack's natural ordering, and the array is then painted front to back in that
		// order, after the background and grid.
		stack = Arrays.copyOf(stack, stackPtr);
		Arrays.sort(stack);

		// Draw the image
		g2d.drawImage(background, 0, 0, null);
		g2d.drawImage(grid, 0, 0, null);

		if (isFlip)
		{
			// In flip mode each image is drawn with negative width and height from the mirrored
			// point (width - x, height - y), which turns the whole board by 180 degrees.
			for (int i = 0; i < stackPtr; i++)
				g2d.drawImage(stack[i].image, width - stack[i].x, height - stack[i].y, -stack[i].image.getWidth(), -stack[i].image.getHeight(), null);
		}
		else
		{
			for (int i = 0; i < stackPtr; i++)
				g2d.drawImage(stack[i].image, stack[i].x, stack[i].y, null);
		}
	}

//-------------------------------------------------------------------------

	@Override
	public void renderActionHistory
	(
		final Domain dom,
		final int[][] positionHistory,
		final Graphics2D g2d, 
		final EnumSet<DisplayFlag> flags,
		final boolean isFlip
	) 
	{
		// Entry i of positionHistory lists the cells touched by move i+1, and each of those cells
		// gets that number drawn on it.
		final VariableBoardGame game = (VariableBoardGame)dom;
		reset(game);
		
		for (int i=0; i < positionHistory.length; i++)
		{
			final String label = "" + (i + 1);
			// Three copies of the label, lighter, normal and darker, are drawn one pixel up-left,
			// one pixel down-right and then centred, which gives the number an embossed edge.
			final BufferedImage high = FontUtilities.createTextImage(label, 0.6, Color.ORANGE.brighter(), cellSize, cellSize);
			final BufferedImage front = FontUtilities.createTextImage(label, 0.6, Color.ORANGE, cellSize, cellSize);
			final BufferedImage low = FontUtilities.createTextImage(label, 0.6, Color.ORANGE.darker(), cellSize, cellSize);

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);				
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			for (final int cellId : positionHistory[i])
			{
				if (cellId < game.size())
				{
					final XYZ posn = VariableUtils.location(game, cellSize, offX, offY, cellId);
					
					// Subtracting half the image size centres the image on the location, which the
					// drawing code treats as the cell centre.
					g2d.drawImage(high, posn.x - high.getWidth()/2 - 1, posn.y - high.getHeight()/2 - 1, null);
					g2d.drawImage(low, posn.x - low.getWidth()/2 + 1, posn.y - low.getHeight()/2 + 1, null);
					g2d.drawImage(front, posn.x - front.getWidth()/2, posn.y - front.getHeight()/2, null);
				}
			}
		}
	}

//-------------------------------------------------------------------------

	@Override
	public void highlightLastMove
	(
		final Domain dom, final Graphics2D g2d, final EnumSet<DisplayFlag> flags, final int moveId, final boolean isFlip
	) 
	{
		final VariableBoardGame game = (VariableBoardGame)dom;
		reset(game);

		// Each row holds one pair of colours: the first marks the source cell and the second marks
		// the destination cell.
		final Color []HIGHLIGHTS[] = new Color[][]{{Colours.CYAN.getColour(), Colours.BLUE.getColour()},
												   {Colours.YELLOW.getColour(), Colours.GREEN.getColour()},
												   {Colours.MAGENTA.getColour(), Colours.RED.getColour()},};
		
		// Owners wrap around the three pairs. For example, owner 4 gives 4 % 3 = 1, which picks
		// yellow for the source and green for the destination.
		final int pIdx = dom.getOwner() % HIGHLIGHTS.length;
		
		final int cellCount = game.size();

		try
		{
			// moveId is an index into the actions that dom generates now, so the caller must pass
			// the state in which that move was legal.
			final ActionInstance last = (ActionInstance)dom.generateActions().get(moveId);
			final int from = last.fromCell(dom);
			final int to = last.toCell(dom);
			
			if (from >= 0 && from < cellCount)
			{
				final XYZ posn = VariableUtils.location(game, cellSize, offX, offY, from);
				// The outline is a cellSize square centred on the cell, with a glow width of
				// cellSize/20; for an 84-pixel cell that is 4.
				ImageProcessing.drawWithGlowingOutline(g2d, HIGHLIGHTS[pIdx][0], new Rectangle2D.Double(posn.x - cellSize/2, posn.y - cellSize/2, cellSize, cellSize), 1, cellSize/20, 2);
			}
			
			if (to >= 0 && to < cellCount)
			{
				final XYZ posn = VariableUtils.location(game, cellSize, offX, offY, to);
				ImageProcessing.drawWithGlowingOutline(g2d, HIGHLIGHTS[pIdx][1], new Rectangle2D.Double(posn.x - cellSize/2, posn.y - cellSize/2, cellSize, cellSize), 1, cellSize/20, 2);
			}
		}
		catch (final Exception e) 
		{
			e.printStackTrace();
		}
	}

//-------------------------------------------------------------------------

	@Override
	public void highlightLastTurn
	(
		final DomainWrapper dw, final Graphics2D g2d, final EnumSet<DisplayFlag> flags, final boolean isFlip
	) 
	{
		try
		{
			// With no history there is no previous turn to show.
			final int histCount = dw.historyCount();
			if (histCount == 0)
				return;
			
			final int []hist = dw.actionHistory();
			final int currentPlayer = dw.domain().getOwner();
			// Replay starts from the state one player-turn back, and the loop steps it forward one
			// recorded action at a time.
			Domain dom = dw.onePlayerTurnBefore();
			
			// The loop stops when the replay reaches the live history length or when control
			// returns to the player who is on move now. Only the moves made since that player's
			// last turn get highlighted.
			while (dom.historyCount() < histCount && dom.getOwner() != currentPlayer)
			{
				// dom.historyCount() is the index of the next recorded action. The move is
				// highlighted in the state where it was legal, and only then applied.
				highlightLastMove(dom, g2d, flags, hist[dom.historyCount()], false);
				dom.applyNthAction(hist[dom.historyCount()]);
			}
		}
		catch (final Exception e) 
		{
			e.printStackTrace();
		}
	}

//-------------------------------------------------------------------------

	private void renderOneAction(final Graphics2D g2d, final Domain dom, final ActionInstance ai)
	{
		// location may return null for cells without a position, such as a negative from or to, so
		// each case checks the points it needs before drawing.
		final VariableBoardGame game = (VariableBoardGame)dom;
		
		final XYZ from = VariableUtils.location(game, cellSize, offX, offY, ai.fromCell(dom));
		final XYZ to = VariableUtils.location(game, cellSize, offX, offY, ai.toCell(dom));
		
		switch(ai.displayType())
		{
		case ADD: 		if (to != null) highlightAdd(g2d, to); 			break;
		case REMOVE: 	if (from != null) highlightRemove(g2d, from);	break;
		case TRANSLATE: if (from != null && to != null) highlightMove(g2d, ai.displayStyle(), from, to); break;
		case EXCHANGE: 	if (from != null && to != null) highlightSwap(g2d, from, to); break;
		// A composite action draws the overlays of its sub-actions in list order, recursing for
		// nested composites.
		case COMPOSITE: {
			for (final ActionInstance a : ((CompositeAction)ai).actions())
				renderOneAction(g2d, dom, a);
			} break;
		default: /* Do nothing, nothing to draw.*/ break;
		}
	}
	
	@Override
	public void renderAction
	(
		final Graphics2D g2d, 
		final Domain dom, 
		final EnumSet<DisplayFlag> flags,
		final int n,
		final ActionDisplayOption option, 
		final boolean isFlip
	)
	{
		final VariableBoardGame game = (VariableBoardGame)dom;
		reset(game);
		
		try 
		{
			// Index n must match the current generateActions order.
			final ActionInstance ai = (ActionInstance)dom.generateActions().get(n);
			renderOneAction(g2d, dom, ai);
			final int from = ai.fromCell(dom);
			final int to = ai.toCell(dom);
			
			// The label goes on the destination cell, or on the source cell when the action has no
			// destination, as with a removal.
			final XYZ cell = VariableUtils.location(game, cellSize, offX, offY, to >= 0 ? to : from);
			if (cell == null) return;
			
			switch (option)
			{

			// Runs the action on a deep copy, so dom itself is not changed. Player slots start at
			// index 1, so index 0 is skipped. The owner's gain counts as positive and every other
			// player's gain as negative.
			case HEURISTIC_DELTA:
				if (dom.isHeuristic())
				{
					final Domain domCopy = dom.deepCopy();
					domCopy.applyNthAction(n);
					final int []values1 = ((Heuristic)dom).calcHeuristics();
					final int []values2 = ((Heuristic)domCopy).calcHeuristics();
					
					int total = 0;
					// Example with owner 1, values before {0,10,8} and after {0,13,7}: (13-10) -
					// (7-8) = 3 + 1 = 4.
					for (int p = 1; p < values1.length; ++p)
						total +=  (p == dom.getOwner() ? 1 : -1) * (values2[p] - values1[p]);
					drawString(g2d, cell, total + "");
				}
				break;
				
			case HEURISTIC_ABSOLUTE:
				if (dom.isHeuristic())
				{
					final Domain domCopy = dom.deepCopy();
					domCopy.applyNthAction(n);
					final int []values2 = ((Heuristic)domCopy).calcHeuristics();
					
					int total = 0;
					// The same sign rule, applied to the values after the move: with {0,13,7} and
					// owner 1 the total is 13 - 7 = 6.
					for (int p = 1; p < values2.length; ++p)
						total +=  (p == dom.getOwner() ? 1 : -1) * values2[p];
					drawString(g2d, cell, total + "");
				}
				break;
				
			case PRIORITY:
				drawString(g2d, cell, ai.priority() + "");
				break;
				
			default: /* Do nothing */
				break;
			}
		}
		catch (final Exception e) 
		{
			e.printStackTrace();
		}
	}

//-------------------------------------------------------------------------

	private void drawString(final Graphics2D g2d, final XYZ posn, final String label)
	{		
		// The text is scaled into a cellSize box and centred on posn, the same way as the history
		// labels.
		final BufferedImage front = FontUtilities.createShadowedText(label, 0.9, Color.GRAY, cellSize, cellSize);

		g2d.drawImage(front, posn.x - front.getWidth()/2, posn.y - front.getHeight()/2, null);
	}

//-------------------------------------------------------------------------
	
	/**
	 * Draws a shadowed arrow from p1 to p2, coloured and dashed according to the style.
	 * 
	 * @param g2d
	 * @param style
	 * @param p1
	 * @param p2
	 */
	private void highlightMove
	(
		final Graphics2D g2d, 
		final ActionDisplayStyle style, 
		final XYZ p1, 
		final XYZ p2
	)
	{
		// The stroke set here stays on g2d after return unless the dashed branch replaces it.
		final Stroke stroke = new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT);
		g2d.setStroke(stroke);
		
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		dx *= (cellSize/2)/Math.sqrt(dx*dx + dy*dy);
		dy *= (cellSize/2)/Math.sqrt(dx*dx + dy*dy);
		
		// A black copy one pixel up-left and a white copy one pixel down-right frame the coloured
		// arrow, so it stands out on light and dark squares alike.
		g2d.setColor(Color.BLACK);
		g2d.draw(Shapes.createArrowShape(cellSize, p1.x - 1, p1.y - 1, p2.x - 1, p2.y - 1));
		g2d.setColor(Color.WHITE);
		g2d.draw(Shapes.createArrowShape(cellSize, p1.x + 1, p1.y + 1, p2.x + 1, p2.y + 1));

		// Blue marks coloured styles and orange marks the rest. Dashed styles use 9-pixel dashes
		// with 3-pixel gaps at the same width of 5.
		g2d.setColor(style.isColoured ? Color.BLUE : Color.ORANGE);
		if (style.isDashed)
		{
			final float[] dash = {9.0f, 3.0f};
			final BasicStroke dashed = new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT, 5, dash, 0);
			g2d.setStroke(dashed);
		}		
		g2d.draw(Shapes.createArrowShape(cellSize, p1.x, p1.y, p2.x, p2.y));
	}
	
//-------------------------------------------------------------------------

	/**
	 * Draws a shadowed double-headed arrow between p1 and p2.
	 * 
	 * @param g2d
	 * @param p1
	 * @param p2
	 */
	private void highlightSwap(final Graphics2D g2d, final XYZ p1, final XYZ p2)
	{
		final Stroke stroke = new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT);
		g2d.setStroke(stroke);
		
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		dx *= (cellSize/2)/Math.sqrt(dx*dx + dy*dy);
		dy *= (cellSize/2)/Math.sqrt(dx*dx + dy*dy);
		
		// The same shadow layering as highlightMove, but the main double arrow is always orange
		// and solid.
		g2d.setColor(Color.BLACK);
		g2d.draw(Shapes.createDoubleArrowShape(p1.x - 1, p1.y - 1, p2.x - 1, p2.y - 1));
		g2d.setColor(Color.WHITE);
		g2d.draw(Shapes.createDoubleArrowShape(p1.x + 1, p1.y + 1, p2.x + 1, p2.y + 1));
		
		g2d.setColor(Color.ORANGE);
		g2d.draw(Shapes.createDoubleArrowShape(p1.x, p1.y, p2.x, p2.y));
	}

//-------------------------------------------------------------------------

	/**
	 * Draws an "X" at the given position.
	 * 
	 * @param g2d
	 * @param posn
	 */
	private void highlightRemove(final Graphics2D g2d, final XYZ posn)
	{
		// A removal is shown as an X, drawn like the other shadowed labels.
		drawString(g2d, posn, "X");
	}

//-------------------------------------------------------------------------

	/**
	 * Draws a shadowed dot at the given position.
	 * 
	 * @param g2d
	 * @param posn
	 */
	private void highlightAdd(final Graphics2D g2d, final XYZ posn)
	{
		if (posn == null)
			return;
		
		// The dot is a third of a cell across, for example 28 pixels when cellSize is 84, and gets
		// the same black, white and orange layering as the arrows.
		final int sz = cellSize / 3;
		
		g2d.setColor(Color.BLACK);
		g2d.fillOval(posn.x - sz/2 - 1, posn.y - sz/2 - 1, sz, sz);
		g2d.setColor(Color.WHITE);
		g2d.fillOval(posn.x - sz/2 + 1, posn.y - sz/2 + 1, sz, sz);
		g2d.setColor(Color.ORANGE);
		g2d.fillOval(posn.x - sz/2, posn.y - sz/2, sz, sz);
	}


//-------------------------------------------------------------------------
	
	@Override
	public void renderActionsForPiece
	(
		final Graphics2D g2d, final int w, final int h,
		final Domain dom, final EnumSet<DisplayFlag> flags, final int from, final boolean isFlip
	)
	{
		final VariableBoardGame game = (VariableBoardGame)dom;
		reset(game);
		
		try
		{
			// A translucent black layer (alpha 200) dims the whole w by h area so the piece's
			// actions stand out.
			g2d.setColor(new Color(0, 0, 0, 200));
			g2d.fillRect(0, 0, w, h);
			boolean found = false;

			final List<? extends ActionInstance> actions = dom.generateActions();

			// renderAction regenerates the actions and looks one up by index i, which relies on
			// generateActions returning the same order on every call.
			for (int i = 0; i < actions.size(); ++i)
			{
				if (actions.get(i).fromCell(dom) == from)
				{
					final Domain domCopy = dom.deepCopy();
					domCopy.applyNthAction(i);
					renderAction(g2d, dom, flags, i, ActionDisplayOption.NONE, false);

					found = true;
				}
			}

			// Actions that end on the cell are shown only when none start there, for example
			// placements onto an empty square.
			if (found) return;

			for (int i = 0; i < actions.size(); ++i)
			{
				if (actions.get(i).toCell(dom) == from)
				{
					final Domain domCopy = dom.deepCopy();
					domCopy.applyNthAction(i);
					renderAction(g2d, dom, flags, i, ActionDisplayOption.NONE, false);

					found = true;
				}
			}
		}
		catch (final Exception e) 
		{
			e.printStackTrace();
		}
	}

//-------------------------------------------------------------------------

	@Override
	public int cellSize()
	{
		// Reflects the last reset; it can change after any call that syncs the geometry with the
		// game.
		return cellSize;
	}
	
//-------------------------------------------------------------------------

	@Override
	public void add(final String key, final ImageSet image)
	{
		// Entries share the map that reset clears whenever the cell size changes.
		imageSets.put(key, image);
	}
	
//-------------------------------------------------------------------------

	@Override
	public ImageSet get(final String key)
	{
		return imageSets.get(key);
	}
	
//-------------------------------------------------------------------------

	@Override
	public boolean containsKey(final String key)
	{
		return imageSets.containsKey(key);
	}
	
//-------------------------------------------------------------------------

	/**
	 * @param domain
	 * @param controller
	 * @param cell
	 * @param clickX
	 * @param clickY
	 * @param isFlip
	 * @return An ImageSet if the user could move the piece.
	 */
	@Override
	public ImageSet getDraggableImage
	(
		final Domain domain, final Controller controller, final int cell, final int clickX, final int clickY, 
		final boolean isFlip
	)
	{
		final VariableBoardGame game = (VariableBoardGame)domain;
		reset(game);
		
		try
		{
			// Dragging is refused in a terminal state and on cells where no legal action starts.
			if (domain.isTerminal())
				return null;

			// Check whether any action starts from this cell.
			boolean isActive = false;
			
			for (final ActionInstance ai : domain.generateActions())
			{
				final int from = ai.fromCell(domain);
				if (from == cell)
				{
					isActive = true;
					break;
				}
			}

			if (!isActive)
				return null;

			final List<DrawableItem> items = ((Game)domain).drawables(this);
			// Scans from the end of the drawables list, so the last listed item on the cell that
			// has a known image is the one picked up.
			for (int i = items.size() - 1; i >= 0; --i)
			{
				final DrawableItem d = items.get(i);			
				if (d.cellId == cell && imageSets.containsKey(d.key))
				{
					final ImageSet set = imageSets.get(d.key);
					// In flip mode it returns a new ImageSet holding a 180-degree rotated copy,
					// keeping the original offset, so the cached set is not changed.
					if (isFlip)
						return new ImageSet(set.getOffset().x, set.getOffset().y, 16, ImageProcessing.rotate180(set.getImage()));
					else
						return set;				
				}
			}
		}
		catch (final Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}

//-------------------------------------------------------------------------

	@Override
	public void highlightDestinations
	(
		final Domain dom, final Graphics2D g2d, 
		final int from, 
		final boolean isFlip
	)
	{
		final VariableBoardGame game = (VariableBoardGame)dom;
		reset(game);
		
		try
		{
			if (dom.isTerminal())
				return;

			for (final ActionInstance ai : dom.generateActions())
			{
				if (ai.fromCell(dom) == from)
				{
					final int to = ai.toCell(dom);					
					if (to >= 0)
					{						
						final XYZ posn = VariableUtils.location(game, cellSize, offX, offY, to);
						// The square is inset by the outline thickness. For an 84-pixel cell:
						// thickness 4, square 80, and a black glow of width 8 under a white glow
						// of width 4.
						final int thickness = cellSize / 20;
						final int size = cellSize - thickness;

						ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(),  new Rectangle2D.Double(posn.x - size/2, posn.y - size/2, size, size), 1, thickness + 4, 2);
						ImageProcessing.drawWithGlowingOutline(g2d, Colours.WHITE.getColour(),  new Rectangle2D.Double(posn.x - size/2, posn.y - size/2, size, size), 1, thickness    , 2);								
					}
				}
			}
		}
		catch (final Exception e) 
		{
			e.printStackTrace();
		}
	}

//-------------------------------------------------------------------------

	@Override
	public void highlightMoves(final Domain dom, final Graphics2D g2d, final boolean isFlip)
	{
		final VariableBoardGame game = (VariableBoardGame)dom;
		reset(game);
		
		try
		{
			if (dom.isTerminal())
				return;

			for (final ActionInstance ai : dom.generateActions())
			{
				final int from = ai.fromCell(dom);
				final int to = ai.toCell(dom);
			
				// Actions with a valid source cell get a square outline on that source. Placements
				// with no source but a valid destination get a small dot instead.
				if (from >= 0 && from < game.size())
				{
					final XYZ posn = VariableUtils.location(game, cellSize, offX, offY, from);
					final int thickness = cellSize / 20;
					final int size = cellSize - thickness;

					ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(),  new Rectangle2D.Double(posn.x - size/2, posn.y - size/2, size, size), 1, thickness + 4, 2);
					ImageProcessing.drawWithGlowingOutline(g2d, Colours.WHITE.getColour(),  new Rectangle2D.Double(posn.x - size/2, posn.y - size/2, size, size), 1, thickness, 2);
				}
				else
				if (to >= 0 && to < game.size())
				{
					final XYZ posn = VariableUtils.location(game, cellSize, offX, offY, to);
					final int thickness = cellSize/20;
					// The dot is four outline thicknesses across, for example 16 pixels when
					// cellSize is 84.
					final int size = thickness * 4;
					
					ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(),  new Ellipse2D.Double(posn.x - size/2, posn.y - size/2, size, size), 1, size/20 + 4, 2);
					ImageProcessing.drawWithGlowingOutline(g2d, Colours.YELLOW.getColour(), new Ellipse2D.Double(posn.x - size/2, posn.y - size/2, size, size), 1, size/20, 2);
					g2d.fill(new Ellipse2D.Double(posn.x - size/2, posn.y - size/2, size, size));
				}
			}
		}
		catch (final Exception e) 
		{
			e.printStackTrace();
		}
	}

//-------------------------------------------------------------------------

	@Override
	public boolean geometryHasChanged()
	{
		// Always returns true, whether or not reset rebuilt anything.
		return true;
	}

//-------------------------------------------------------------------------

	@Override
	public BufferedImage renderOver(final Color[] colours, final double[] cellValues, final boolean isFlip)
	{
		// Always returns null; no overlay image is produced for the given colours and values.
		return null;
	}
	
//-------------------------------------------------------------------------

	@Override
	public String textForCell(final Domain dom, final int cell)
	{
		// Tooltip text comes from the domain only when it implements ToolTipGenerator; otherwise
		// there is none.
		if (dom instanceof ToolTipGenerator)
		{
			return ((ToolTipGenerator)dom).textForCell(cell);
		}
		else
		{
			return null;
		}
	}

//-------------------------------------------------------------------------

}
