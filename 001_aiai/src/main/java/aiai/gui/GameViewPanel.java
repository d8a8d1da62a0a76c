/*
 * A Swing panel that shows one game position from a DomainWrapper, lets callers step back and
 * forth through the loaded moves, and paints the board in layers. Each loadGame variant replaces
 * the wrapper and resets the move list, the highlighted action, the domain copy used for overlays,
 * the outcome text and the display flags, then asks for a repaint. The navigation methods change
 * moveCount, replay the wrapper to that many moves and repaint, without rebuilding the background.
 * paintComponent rebuilds the cached background through prepareGraphics when it is flagged,
 * missing or the panel was resized, draws it, then draws the live state with drawState, retrying
 * once after an IllegalArgumentException.
 */
package aiai.gui;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.JPanel;

public class GameViewPanel extends JPanel {
    /**
     * Set by the loads and by forceRedraw. paintComponent clears it after rebuilding the
     * background and sets it again to retry after drawState fails.
     */
    public boolean redrawGraphics=true;
    private static final long serialVersionUID = -1893714857076634383L;
    /**
     * If the width or height in pixels is below this, prepareGraphics and paintComponent draw
     * nothing.
     */
    private static final int MIN_DIMENSION = 100;
    /**
     * The size paintComponent last built the background for; a mismatch with the current size
     * forces a rebuild.
     */
    protected int width = 0;
    protected int height = 0;
    protected BufferedImage imgBackground = null;
    /**
     * When not null, drawState paints this over the rendered state.
     */
    protected BufferedImage imgBase = null;
    protected DomainWrapper wrapper = null;
    /**
     * Moves of the loaded game. moveCount is how many of them are currently played on the wrapper,
     * normally 0 to moveList.length.
     */
    String [] moveList;
    int moveCount;
    /**
     * Shown centred at the top only when showGameState is set.
     */
    String outcome;
    private final boolean showGameState;
    /**
     * Fixed domain copy taken at load time, so the action history and highlight are drawn from it
     * while navigation changes the wrapper.
     */
    Domain movementDomain=null;
    /**
     * -1 means no action is highlighted.
     */
    int actionIndex=-1;
    Drawer drawer;
    EnumSet<DisplayFlag> displayFlags;
	/**
	 * The size and domain name the current drawer was created for; prepareGraphics recreates the
	 * drawer only when one of them changes or the background is null.
	 */
	int lastW=-1, lastH=-1;
	String lastDom="";

    /**
     * The size is taken from the panel stored in Context under "domainView" only when both w and h
     * are -1. The chosen size is fixed as the minimum, preferred and maximum size.
     */
    public GameViewPanel(final int w,  final int h ,boolean showGameState, Drawer.ActionDisplayOption option, EnumSet<DisplayFlag> displayFlags) {
    	this.showGameState = showGameState;
    	this.displayFlags = displayFlags;
    	this.option = option;
    	Dimension dim;
    	if (w != -1 && h != -1) {
    		dim = new Dimension(w, h);	
    	} else {
    		JPanel frame = (JPanel) Context.get("domainView");
    		dim = new Dimension(frame.getWidth(), frame.getHeight());
    	}
        width = dim.width;
        height = dim.height;
        
        this.setMinimumSize(dim);
        this.setPreferredSize(dim);
        this.setMaximumSize(dim);
    }

    /**
     * When overrideRandom is true the flags come from the settings in Context; otherwise the
     * uncluttered set is used. Every loadGame variant later replaces them with the wrapper's own
     * flags.
     */
    public GameViewPanel(int width, int height, boolean showGameState, boolean overrideRandom, Drawer.ActionDisplayOption option) {
        this(width, height, showGameState, option, overrideRandom ? 
    			DisplayFlag.flagsFromMgl(Context.get(DisplayFlag.mglKeys())) 
    			: DisplayFlag.uncluttered());
    }

    public GameViewPanel(boolean showGameState, boolean overrideRandom, Drawer.ActionDisplayOption option) {
        this(-1, -1, showGameState, option, overrideRandom ? 
    			DisplayFlag.flagsFromMgl(Context.get(DisplayFlag.mglKeys())) 
    			: DisplayFlag.uncluttered());
    }
    
    public GameViewPanel(boolean showGameState, Drawer.ActionDisplayOption option, EnumSet<DisplayFlag> displayFlags) {
        this(-1, -1, showGameState, option, displayFlags);
    }
  
    /**
     * Builds a wrapper from SGF text and shows the final position with no highlight. Exceptions
     * are printed, and any fields set before the failure keep their new values.
     */
    public void loadGame(String sgf) {
        try {

            wrapper = DomainWrapper.defaultForTesting(sgf);
            actionIndex = -1;
            movementDomain = wrapper.domain().deepCopy();
            moveList = wrapper.movesSoFar();
            moveCount = moveList.length;
            outcome = wrapper.isTerminal() ? wrapper.stateDescription() : wrapper.summary() + "to move";
            redrawGraphics = true;
        	this.displayFlags = DomainUtils.displayFlags(wrapper);
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The action index and movementDomain are both taken before moveToShow is applied. The
     * highlight is therefore drawn against the pre-move state, while the wrapper shows the
     * position after the move. A null moveToShow leaves the wrapper unchanged.
     */
    public void loadGame(DomainWrapper dw, String moveToShow) {
        try {

            wrapper = dw.deepCopy();
        	this.displayFlags = DomainUtils.displayFlags(wrapper);
            actionIndex = DomainUtils.actionIndex(wrapper.domain(), moveToShow);
            movementDomain = wrapper.domain().deepCopy();
            if (moveToShow != null) wrapper.applyAction(moveToShow);
            moveList = wrapper.movesSoFar();
            moveCount = moveList.length;
            if (wrapper.isTerminal()) {
                outcome = wrapper.stateDescription();
            } else {
                String[] annotation = wrapper.annotation();
                // Uses the annotation of the last move when it is non-empty. For example, with 5
                // moves it reads annotation[4].
                if (moveList.length > 0 && (annotation[moveList.length - 1] != null && annotation[moveList.length - 1].length() > 0)) {
                    outcome = annotation[moveList.length - 1];
                } else {
                    outcome = wrapper.summary() + "to move";
                }
            }
            redrawGraphics = true;
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from DomainWrapper.cleanCopy and replays dw's moves on it. forceRedraw(true) also
     * drops the background, so prepareGraphics recreates the drawer.
     */
    public void loadGame(DomainWrapper dw) {
        try {
            wrapper = DomainWrapper.cleanCopy(dw);
        	this.displayFlags = DomainUtils.displayFlags(wrapper);
            String[] movePath = dw.movesSoFar();
            wrapper.playForward(movePath, movePath.length);
            actionIndex = -1;
            movementDomain = wrapper.domain().deepCopy();
            moveList = wrapper.movesSoFar();
            moveCount = moveList.length;
            if (wrapper.isTerminal()) {
                outcome = wrapper.stateDescription();
            } else {
                String[] annotation = wrapper.annotation();
                if (movePath.length > 0 && (annotation[movePath.length - 1] != null && annotation[movePath.length - 1].length() > 0)) {
                    outcome = annotation[movePath.length - 1];
                } else {
                    outcome = wrapper.summary() + "to move";
                }
            }
            forceRedraw(true);
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays a move list given as action numbers. The outcome text is always empty here, and on
     * failure the moves are printed as well.
     */
    public void loadGame(DomainWrapper dw, int[] filteredMoveList) {

        try {
        	wrapper = DomainWrapper.cleanCopy(dw);
        	this.displayFlags = DomainUtils.displayFlags(wrapper);
            wrapper.playForward(filteredMoveList,filteredMoveList.length);
            actionIndex = -1;
            movementDomain = wrapper.domain().deepCopy();

            moveList = wrapper.movesSoFar();
            moveCount = moveList.length;
            outcome = "";
            redrawGraphics = true;
            repaint();

        } catch (Exception e) {
            e.printStackTrace();

            System.out.println("moves: " + Arrays.toString(filteredMoveList));
        }
    }

    /**
     * Steps one move back by replaying the game from the start up to moveCount. At 0 nothing
     * changes. Each navigation method returns the resulting count.
     */
    public int up() {
        try {
            if (moveCount == 0) return moveCount;
            moveCount--;
            wrapper.playForward(moveList,moveCount);
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moveCount;
    }

    public int down() {
        try {
            // Already at the last move, so nothing changes.
            if (moveCount == moveList.length) return moveCount;
            moveCount++;
            wrapper.playForward(moveList,moveCount);
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moveCount;
    }

    public int start() {
        try {
            if (moveCount == 0) return moveCount;
            moveCount=0;
            wrapper.playForward(moveList,moveCount);
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moveCount;
    }

    /**
     * Unlike the other steps, this one also returns early when no game has been loaded.
     */
    public int end() {
        try {
            if (moveList==null || moveCount == moveList.length) return moveCount;
            moveCount=moveList.length;
            wrapper.playForward(moveList,moveCount);
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moveCount;

    }

    /**
     * The index is passed to playForward as given.
     */
    public int setIndex(int index) {
        try {
            if (moveCount == index) return moveCount;
            moveCount=index;
            wrapper.playForward(moveList,moveCount);
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moveCount;
    }

    /**
     * When true, the action history is drawn both into the background and again in drawState.
     */
    public boolean moveNumbers=false;
    final Drawer.ActionDisplayOption option;
 
	/**
	 * Renders the current domain into a new background image. On an IllegalArgumentException it
	 * clears the image and loops again, rethrowing on the second failure. Because the image is now
	 * null, the retry also recreates the drawer.
	 */
	public void prepareGraphics() {
		if (wrapper == null) return;
		int w = this.getWidth();
		int h = this.getHeight();
		if (w < MIN_DIMENSION || h < MIN_DIMENSION) return;

        // Prepare bitmaps, background, domain drawing object, etc.
        Domain domain = wrapper.domain();
        int tryCount = 0;
        Graphics2D g2d;
        do {
        	// Recreating the drawer is what adapts it to a new size or a different game.
        	if (imgBackground == null || w != lastW || h != lastH || !lastDom.equals(domain.name())) {
        		drawer = domain.getDrawer(w, h, displayFlags);
        		lastW = w; lastH = h;
				lastDom = domain.name();
        	}

	        imgBackground = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB );
	
	        g2d = (Graphics2D)imgBackground.getGraphics();
	        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON );
	        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);            
	        	
        	try {
	        	drawer.render(g2d,domain,displayFlags,false);
        	} catch (IllegalArgumentException e) {
        		if (++tryCount >= 2) throw e;
        		else imgBackground = null;
        	}
        } while (imgBackground == null);

        // This history is drawn from the wrapper's current domain, while drawState uses
        // movementDomain.
        try {
            if (moveNumbers) {
            	drawer.renderActionHistory(wrapper.domain(), wrapper.keyCellHistory(), g2d, displayFlags, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

	}
	
    /**
     * Nothing is drawn until a game is loaded and the panel is at least MIN_DIMENSION in both
     * directions.
     */
    public void paintComponent(Graphics g) {
        if (wrapper == null) return;
		if (this.getWidth() < MIN_DIMENSION || this.getHeight() < MIN_DIMENSION) return;

        Graphics2D g2d=(Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON );
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        int tryCount = 0;

            do {
	        	// Navigation only repaints. The cached background is reused, and drawState renders
	        	// the current position on top of it.
	        	if (redrawGraphics || imgBackground == null || width != this.getWidth() || height != this.getHeight()) {
		            width = this.getWidth();
		            height = this.getHeight();
		
		            prepareGraphics();
		            redrawGraphics = false;
		        }
	
	    		g2d.drawImage(imgBackground,0,0,null);
			
		        try {
		            drawState(g2d);
		        } catch (IllegalArgumentException e) {
		        	// The first failure flags a rebuild, so the loop runs prepareGraphics and
		        	// drawState again. A second failure is rethrown.
		        	if (++tryCount >= 2) throw e;
		        	else redrawGraphics = true;
				}
            } while (redrawGraphics);
            // redrawGraphics was true because of an exception being caught, so we need to redraw.
            // Exception may be fixed in prepareGraphics, and then maybe drawState will work.
        
        if (showGameState) {
            // Centres the text horizontally; the baseline is one text height below the top. For
            // example, an 800-pixel panel and 300-pixel text give x = 250.
            g2d.setFont(new Font("Arial", Font.PLAIN, 36));
            FontMetrics fm = g2d.getFontMetrics();
            g2d.setColor(Color.BLACK);
            
            Rectangle2D rect = fm.getStringBounds(outcome, g2d);
            g2d.drawString(outcome, (int)(getWidth() - rect.getWidth()) / 2, (int) rect.getHeight());
            System.out.println("Writing text " + outcome + " at (" + (int)(getWidth() - rect.getWidth()) / 2 + "," + rect.getHeight()+ ")");
        }
        
    }
    
    /**
     * Errors from the main render reach paintComponent's retry. Errors while drawing the history
     * or highlight are only printed.
     */
    void drawState(Graphics2D g2d) {
    	if (wrapper == null) return;
        Domain dom = wrapper.domain();
        drawer.render(g2d, dom, displayFlags, false);

        if (imgBase != null) {
            System.out.println("Applying overlay image...");
            g2d.drawImage(imgBase,0,0,null);
        }
        
        try {
            if (moveNumbers) {
                drawer.renderActionHistory(movementDomain, wrapper.keyCellHistory(), g2d, displayFlags, false);
            }

            if (actionIndex >= 0) {
                drawer.renderAction(g2d, movementDomain, displayFlags, actionIndex, option, false);
            }

       } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The result is a deep copy, so a caller cannot change the shown position through it. It needs
     * a loaded game.
     */
    public Domain domainCopy() {
        return wrapper.domain().deepCopy();
    }

	/**
	 * Passing true also discards the background, so the next paint recreates the drawer as well as
	 * the image.
	 */
	public void forceRedraw(boolean redrawBackGround) {
		redrawGraphics = true;
		if (redrawBackGround) imgBackground = null;
	}

}
