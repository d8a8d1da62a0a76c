/*
 * A Swing panel that draws the game state held by Context's domain wrapper and turns mouse
 * presses, drags and releases into game actions. paintComponent lazily asks the domain for a
 * Drawer and a Controller sized to the device pixels whenever the redraw flag is set or the size
 * changes, and the mouse handlers rely on a first paint having created them. A press records the
 * cell under the pointer and may pick up a draggable image, a drag moves it, and a release asks
 * the controller which actions match the press and release points and applies one through
 * DomainNotifier. gameEndDisplay starts an end-of-game animation from a scheduler thread, and a
 * Swing timer then steps frames into a lock-guarded buffer that paint shows instead of the board
 * until the animation ends or a release interrupts it. A view made without arguments only shows
 * images handed to setImage.
 */
package aiai.gui;

import aiai.Context;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.TurnType;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.gui.actor.ActorManager;
import aiai.gui.animations.AnimationFactory;
import aiai.gui.animations.Animator;
import aiai.gui.menus.optionprovider.ToggleOption;
import aiai.gui.sidebar.GameInfo;
import aiai.gui.utility.DomainNotifier;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

/**
 * DomainView handles mouse click events and other raw events where needed, calling into the Controller
 * as necessary to describe these actions to the domain. The view redraws to reflect changes in the
 * domain and can play an animation at game end. This class also provides a hovering text display
 * where this is defined by the Domain.
 */
public class DomainView extends JPanel implements MouseListener, MouseMotionListener, ActionListener {
	private static final long serialVersionUID = -165998590298428380L;

	/**
	 * Volatile because activate sets it from the scheduler thread; when true, the next paint
	 * rebuilds the drawer and controller.
	 */
	private volatile boolean redrawGraphics = true;
	protected int cellWidth = 30;
	/**
	 * Device-pixel size seen at the last paint; it sets the off-screen render size in drawState
	 * and is the origin for flipping in getScaledX and getScaledY.
	 */
	protected int width = 700, height = 700;
	
	/**
	 * Raw panel positions: the last press, and the last release that produced no action, which is
	 * fed back to clickActions on the next release. -1 means none, and all four return to -1 after
	 * an action is applied or when the history count or domain name changes.
	 */
	int cellDownX;
	int cellDownY;
	int lastUpX;
	int lastUpY;
	int mouseMovedX, mouseMovedY;
	
	protected Drawer drawer;
	protected Controller controller;

	/**
	 * History count and domain name seen by the last drawState; a change to either clears the
	 * stored press and release positions.
	 */
	protected int lastCount = -1;
	protected String lastName = "";
	
	/**
	 * Cell index under the last press, or -1; it selects between the last-move highlight and the
	 * per-piece rendering in drawToScale.
	 */
	private int selectedCell = -1;
	
	/**
	 * A single thread used only to run activate 300 ms after gameEndDisplay.
	 */
	private final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1,// thread pool size
			r -> new Thread(r, "Animation delayed start"));

	/**
	 * Set only for a view made by the no-argument constructor, which shows whatever image is
	 * handed to setImage instead of the current game.
	 */
	private final boolean imageOnly;
	/**
	 * Read once into a local in paintComponent, so a setImage between the null check and the draw
	 * cannot swap the image.
	 */
	private volatile BufferedImage shownImage = null;

	/**
	 * A view that shows images handed to setImage, e.g. the arena's last game. It takes no
	 * clicks and is not registered as the main board view.
	 */
	public DomainView() {
		imageOnly = true;
		setDoubleBuffered(true);
	}

	public void setImage(BufferedImage image) {
		shownImage = image;
		repaint();
	}

	/**
	 * The main board view registers itself in Context under "domainView". Setting non-null tooltip
	 * text registers the panel with Swing's ToolTipManager, which then consults
	 * getToolTipText(MouseEvent) for the real text.
	 */
	public DomainView(int w, int h) {
		imageOnly = false;
		setSize(new Dimension(w, h));
		setPreferredSize(new Dimension(w, h));
		setDoubleBuffered(true);
		addMouseListener(this);
		addMouseMotionListener(this);

		Context.put("domainView", this);
        if (ToggleOption.ShowHoverText.getValue()) {
			setToolTipText(" ");
			ToolTipManager.sharedInstance().setInitialDelay(500);
		}
		System.out.println("Domain view - reported w,h="+this.getWidth()+","+this.getHeight());
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		DomainWrapper dw = Context.getDomainWrapper();
		Domain dom = dw.domain();

		if (controller != null && !dw.isTerminal()) {
			Graphics2D g2d = (Graphics2D) this.getGraphics();
			int[] cells = controller.closestCell(dom, 
					getScaledX(g2d,e.getX()), getScaledY(g2d,e.getY()), true);
			if (cells != null && cells.length == 1 && cells[0] >= 0) {
				return drawer.textForCell(dw.domain(), cells[0]);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * A value in the domain configuration takes precedence over Context, which defaults to true;
	 * the configuration value is cast to Boolean.
	 */
	public static boolean checkFlag(String key) {
		DomainWrapper dw = Context.getDomainWrapper();
		Object o = dw.domConfig().get(key);
		if (o != null) {
			return (Boolean) o;
		} else {
			return Context.get(key, true);
		}
	}

	public static EnumSet<DisplayFlag> assembleDisplayFlags() {
		String[] keys = DisplayFlag.mglKeys();
		Map<String, Object> map = Context.get(keys);
		return DisplayFlag.flagsFromMgl(map);
	}

	/**
	 * Device size is the component size times the transform scale, e.g. 700 wide at scale 1.5
	 * gives 1050. At 100 or less in either direction it returns early, leaving the previous drawer
	 * and controller in place.
	 */
	private void prepareGraphics(Graphics2D g2d) {
		AffineTransform t = g2d.getTransform();
		double scaleX = t.getScaleX();
		double scaleY = t.getScaleY();

		int w = (int) (scaleX * this.getWidth());
		int h = (int) (scaleY * this.getHeight());

		if (w <= 100 || h <= 100) {
			System.out.println("Window is too small - waiting for bigger view!");
			return;
		}
		long start = System.currentTimeMillis();
		Domain domain = Context.getDomainWrapper().domain();

		this.drawer = domain.getDrawer(w, h, assembleDisplayFlags());
		long gotDrawer = System.currentTimeMillis();
		System.out.println("Got drawer after "+(gotDrawer-start)+"ms");

		this.controller = domain.getController(w, h);
		long gotController = System.currentTimeMillis();
		System.out.println("Got controller after "+(gotController-gotDrawer)+"ms");
	}
	
	private int getScaledHeight(Graphics2D g2d) {
		AffineTransform t = g2d.getTransform();
		double scaleY = t.getScaleY();
		
		return (int) (scaleY * this.getHeight());
	}
	
	private int getScaledWidth(Graphics2D g2d) {
		AffineTransform t = g2d.getTransform();
		double scaleX = t.getScaleX();
		
		return (int) (scaleX * this.getWidth());
	}
	
	/**
	 * Converts a panel coordinate to device pixels, flipped about height when flipView is set:
	 * height 1050, scale 1.5 and y 100 give 1050 - 150 = 900. Values of 0 or less, such as the -1
	 * "no position", pass through unscaled and unflipped.
	 */
	int getScaledY(Graphics2D g2d, int y) {
		if (y <= 0) {
			return y;
		}

		AffineTransform t = g2d.getTransform();
		double scaleY = t.getScaleY();
		return (isFlip() ? height-scale(scaleY,y)
				: scale(scaleY,y));
	}

	int getScaledX(Graphics2D g2d, int x) {
		if (x <= 0) return x;
		
		AffineTransform t = g2d.getTransform();
		double scaleX = t.getScaleX();
		
		return (isFlip() ? width - scale(scaleX,x)
				: scale(scaleX,x));
	}
	
	/**
	 * Read from Context on every call, so toggling flipView takes effect at the next paint or
	 * click.
	 */
	private static boolean isFlip() {
		return Context.get("flipView", false);
	}

	/**
	 * The cast truncates toward zero, so 1.5 × 99 = 148.5 becomes 148.
	 */
	private static int scale(double scale, int val) {
		return (int) (scale * val);
	}
	
	/**
	 * The new image's graphics has an identity transform, so drawState copies its off-screen
	 * render one to one; the render size is the width and height stored at the last paint.
	 */
	public BufferedImage getImage() {
		Graphics2D g2d = (Graphics2D) this.getGraphics();

		int w = getScaledWidth(g2d);
		int h = getScaledHeight(g2d);
		
		BufferedImage result = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d2 = result.createGraphics();
		
		drawState(g2d2);
		
		return result;
	}
	
	/**
	 * Makes the next paintComponent fetch a new drawer and controller even when the size has not
	 * changed.
	 */
	public void forceRedraw() {
		this.redrawGraphics = true;
		repaint();
	}
	
	/**
	 * Paints either the current domain state or, while an animation runs,
	 * the current animation frame.
	 * 
	 * @param g
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (imageOnly) {
			BufferedImage image = shownImage;
			if (image != null) g.drawImage(image, 0, 0, null);
			return;
		}
		
		Graphics2D g2d = (Graphics2D) g;		
		int w = getScaledWidth(g2d);
		int h = getScaledHeight(g2d);
					
		try {
			// width and height are updated before the size check, so a too-small panel draws
			// nothing and keeps redrawGraphics set, and the next paint tries again.
			if(redrawGraphics || drawer == null || this.width != w || this.height != h) {
				this.width = w;
				this.height = h;
				System.out.println("Rerendering at "+w+","+h);
				if (this.width <= 100 || this.height <= 100) {
					return;
				}
				prepareGraphics(g2d);
				redrawGraphics = false;
			}
			// A non-null animator means an animation is running, and the buffered frame replaces
			// the board.
			if(this.animator == null) {
				drawState(g2d);
			} else {
				drawFrame(g2d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders at device resolution into an image of width × height, then draws it through the
	 * inverse scale; at scale 2 a 1400×1400 render is drawn at a logical 700×700, which the
	 * panel's transform maps back to full device pixels.
	 */
	private void drawState(Graphics2D g2d) {
		AffineTransform t = g2d.getTransform();
		double scaleX = t.getScaleX();
		double scaleY = t.getScaleY();

		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D tempG2D = bi.createGraphics();
		drawToScale(g2d, tempG2D);
		tempG2D.dispose();
		
		if (scaleX == 1.0d && scaleY == 1.0d) {
			g2d.drawImage(bi, 0, 0, null);
		} else {
			AffineTransform xform = AffineTransform.getScaleInstance(1.0d / scaleX,
					1.0d / scaleY);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.drawImage(bi, xform, null);
		}
	}

	/**
	 * Layers are painted in order: the board, the optional order history, the last move when no
	 * cell is selected, the actions of the selected piece, the available moves or destinations,
	 * and the dragged image on top. trueG2d is used only to scale the drag position.
	 */
	private void drawToScale(Graphics2D trueG2d, Graphics2D g2d) {
		EnumSet<DisplayFlag> flags = assembleDisplayFlags();
		DomainWrapper dw = Context.getDomainWrapper();
		Domain dom = dw.domain();
		drawer.render(g2d, dom, assembleDisplayFlags(), isFlip());
		if (ToggleOption.ShowOrder.getValue()) {
			try {
				drawer.renderActionHistory(dom, dw.keyCellHistory(), g2d,flags, isFlip());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (selectedCell<0 && ToggleOption.ShowLast.getValue()) {
			try {
				int[] hist = dw.actionHistory();
				if (hist != null && hist.length > 0) {
					drawer.highlightLastMove(dw.previousState(), g2d, flags, hist[hist.length - 1], isFlip());
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (selectedCell>=0 && ToggleOption.ShowAvailableFromPos.getValue()) {
			drawer.renderActionsForPiece(g2d, width,height,dom, flags, selectedCell, isFlip());
		}
		if (ToggleOption.ShowAvailable.getValue()) {
			if (selectedCell >= 0) {
				drawer.highlightDestinations(dom, g2d, selectedCell, isFlip());
			} else {
				drawer.highlightMoves(dom, g2d, isFlip());
			}
		}

		if (dragImage != null && ToggleOption.DragAndDrop.getValue()) {
			// With flipView set, getScaledX already returns width minus the scaled position, so
			// subtracting it from width gives back the plain scaled position: width 700, scale 1,
			// dragX 100 gives 600 and then x = 100 plus the offset, keeping the image under the
			// pointer.
			int x = (isFlip() ? width - getScaledX(trueG2d, dragX) + dragImage.getOffset().x
							: getScaledX(trueG2d,dragX)+dragImage.getOffset().x);
			int y = (isFlip() ? height - getScaledY(trueG2d, dragY) + dragImage.getOffset().y
									: getScaledY(trueG2d,dragY)+dragImage.getOffset().y);
			g2d.drawImage(dragImage.getImage(), x, y, null);
		}
		if (lastCount != (dw.historyCount()) || !lastName.equals(dom.name())) {

			lastCount = dw.historyCount();
			lastName = dom.name();
			lastUpY = -1;
			lastUpX = -1;
			cellDownY = -1;
			cellDownX = -1;
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent me) {
	}

	@Override
	public void mouseEntered(MouseEvent me) {
	}

	@Override
	public void mouseExited(MouseEvent me) {
	}
	
	@Override
	public void mouseMoved(MouseEvent me) {
		mouseMovedX = me.getX();
		mouseMovedY = me.getY();
		
		DomainWrapper dw = Context.getDomainWrapper();
		Domain dom = dw.domain();
		Graphics2D g2d = (Graphics2D) this.getGraphics();

		int[] cells = controller.closestCell(dom, 
				getScaledX(g2d,mouseMovedX), getScaledY(g2d,mouseMovedY), true);
		if (cells != null && cells.length == 1 && cells[0] >= 0) {
			String hoverTextForCell = drawer.textForCell(dw.domain(), cells[0]);
			GameInfo pi = (GameInfo) Context.get("playerInfo");
			if (pi != null) {
				pi.setInspectionText(hoverTextForCell);
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		dragX = me.getX();
		dragY = me.getY();

		repaint();
	}

	
	/*
	 * Section for dragging actor to drop on another one.
	 */
	
	private ImageSet dragImage = null;
	private int dragX = -1;
	private int dragY = -1;
	
	
	@Override
	public void mousePressed(MouseEvent me) {
		if (ActorManager.isBusy()) {
			return;
		}
		try {
			DomainWrapper dw = Context.getDomainWrapper();
			Domain dom = dw.domain();

			cellDownX = me.getX();
			cellDownY = me.getY();
			Graphics2D g2d = (Graphics2D) this.getGraphics();
			int[] cells = controller.closestCell(dom,
					getScaledX(g2d,cellDownX), getScaledY(g2d,cellDownY), true);
			
			System.out.println("Clicked cells: "+Arrays.toString(cells));
			if (cells != null && cells.length == 1 && cells[0] >= 0) {
				selectedCell = cells[0];
			}

			if (selectedCell>=0 && !dw.isTerminal() && dom.getTurnType() == TurnType.CHOICE) {
				dragImage = drawer.getDraggableImage(dom, controller, selectedCell, cellDownX, cellDownY, isFlip());
				dragX = cellDownX;
				dragY = cellDownY;				
			}
			
			repaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		isInterrupted = true;
		dragImage = null;
		if (ActorManager.isBusy()) {
			return;
		}
		if (selectedCell != -1) {
			this.selectedCell = -1;
			repaint();			
		}
		// Infer the chosen action from the press and release positions; if
		// several actions match, the user picks one.
		try {
			DomainWrapper dw = Context.getDomainWrapper();
			Domain dom = dw.domain();

			if (dw.isTerminal()) {
				StatusBar.setMessage("Select Game > Restart to play again.");
				return;			
			} else if (dom.getTurnType() != TurnType.CHOICE) {
				StatusBar.setMessage("No free choice of actions here.  Sorry.");
				return;
			} else {
				Graphics2D g2d = (Graphics2D) this.getGraphics();
				String[] options = controller.clickActions(drawer, dom, 
						getScaledX(g2d,cellDownX), getScaledY(g2d,cellDownY), 
						getScaledX(g2d,me.getX()), getScaledY(g2d,me.getY()),
						getScaledX(g2d,lastUpX), getScaledY(g2d,lastUpY), isFlip());

				if (options == null || options.length == 0) {
					lastUpX = me.getX();
					lastUpY = me.getY();
					return;
				}
				String action = options[0];
				if (options.length > 1) {
					String moveLabel = (String) JOptionPane.showInputDialog(null,
							"Several moves match your criteria:", "Select move",
							JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
					if (moveLabel == null) {
						return;
					}
					action = moveLabel;
				}
				DomainNotifier.applyAction(action, null);
				cellDownX = -1;
				cellDownY = -1;
				lastUpX = -1;
				lastUpY = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * activate therefore runs on the scheduler thread, not the Swing event thread.
	 */
	public void gameEndDisplay() {
		scheduler.schedule(() -> { activate(); }, 300, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * With no animation only the redraw flag is set and no repaint is requested. Otherwise the
	 * timer fires every 20 ms, about 50 steps a second, on the Swing event thread.
	 */
	void activate() {
		this.animator = AnimationFactory.getAnimation(this.getWidth(), this.getHeight());
		
		if (animator == null) {
			redrawGraphics = true;
			return;
		}

		isInterrupted = false;
		timer = new Timer(20, this);
		timer.setInitialDelay(20);
		timer.start();
	}
	
	/*
	 * Animated drawing section.
	 */
	
	Animator animator = null;
	  // Timer for animation.
	 private Timer timer = null;
	
	 /**
	  * Shared between the timer steps and paint through animationFrameLock; created lazily at the
	  * panel's logical size.
	  */
	 private BufferedImage animationFrame;
	 
	private final Object animationFrameLock = new Object(); 
	  
	 private void setAnimationFrame(BufferedImage animationFrame) {
		 synchronized(animationFrameLock) {
			 this.animationFrame = animationFrame;
		 }
	 }

	 /**
	  * The first check returns an existing buffer without locking; otherwise it checks again under
	  * the lock before creating one, so concurrent callers share a single image.
	  */
	 private BufferedImage getAnimationFrame() {
		 if(animationFrame != null) return animationFrame;
		 
		 synchronized(animationFrameLock) {
			 if(animationFrame != null) return animationFrame;
			 animationFrame = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_ARGB);
			 return animationFrame;
		 }
	 }

	 /**
	  * Set by mouseReleased and cleared by activate; checked at each timer tick.
	  */
	 public volatile boolean isInterrupted;
	 
	  /**
	   * Handle a timer event. Do the next step of the animation; the animation
	   * ends when it has no more steps or has been interrupted.
	   * 
	   * @param e
	   */
	 @Override
	public void actionPerformed(ActionEvent e) {
	    BufferedImage bi = this.getAnimationFrame();
	   
	    if (animator != null) {
	      // The animation is running.
	    	boolean hasSteps = animator.step(bi);
	    	
	      if (hasSteps && !isInterrupted) {
			    setAnimationFrame(bi);	    
	      } else {
	        timer.stop();
	        animator = null;
	        redrawGraphics = true;
	        setAnimationFrame(null);
	      }
	    }
	    
	    repaint();
	  }
	 
	 /**
	  * Holds the lock so the frame cannot be cleared while it is drawn; it is drawn at 0,0 without
	  * scaling.
	  */
	 private void drawFrame(Graphics2D g2d) {
		 synchronized(animationFrameLock) {
			 if(animationFrame != null) {
				 g2d.drawImage(animationFrame, 0, 0, null);
			 }
		 }		 
	 }
}
