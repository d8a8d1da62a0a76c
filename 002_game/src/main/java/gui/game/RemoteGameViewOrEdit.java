package gui.game;

import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.TurnType;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.Environment;
import aiai.core.utility.json.JSONUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Game board panel for the view/edit dialog. Renders the domain through a Drawer, and turns a
 * mouse press followed by a release into an action through the Controller.
 */
public final class RemoteGameViewOrEdit extends JPanel implements MouseListener, MouseMotionListener
{
  private static final long serialVersionUID = -165998590298428380L;
  
  /**
   * Size of the last rendered image in device pixels (component size times the transform scale).
   * -1 means nothing has been rendered yet.
   */
  private int width=-1; 
  private int height=-1;
  
  /**
   * Device-space coordinates of the last press and release. -1 marks them as unset, and the
   * scaling helpers pass values of 0 or below through unchanged.
   */
  private int cellDownX, cellDownY, lastUpX, lastUpY;
   
  private Drawer drawer;
  private Controller controller;
  /**
   * History count of the domain last drawn. A change clears the stored press/release coordinates.
   */
  private int lastCount=-1;
  /**
   * Cell chosen by the last press, or -1. While it is set, its actions are drawn and the last-turn
   * highlight is hidden.
   */
  private int selectedCell = -1; 
  
  // cache the flags we were using for our last image 
  private EnumSet<DisplayFlag> flags=null; 
  
  private final ViewOrEditGameDlg parent;

  public RemoteGameViewOrEdit(ViewOrEditGameDlg parent)
  {
    Dimension dm = Environment.getScaledScreenResolution(); 
    Dimension scaled = new Dimension(dm.width*6/10,dm.height*8/10);
    setSize(scaled);
    setPreferredSize(scaled);
    this.parent = parent;
    this.addMouseListener(this);
    this.addMouseMotionListener(this);
  }
  
  /**
   * Starts from the uncluttered defaults. Each flag named in the domain config is switched on or
   * off as its boolean says, and flags the config does not name keep their default.
   */
  final EnumSet<DisplayFlag> assembleDisplayFlags()
  {
    EnumSet<DisplayFlag> results = DisplayFlag.uncluttered();
    
    Map<String,Object> conf = parent.dw().domConfig();
    for (DisplayFlag df : DisplayFlag.values())
    {
      if (JSONUtilities.containsKey(conf,df.mglName))
      {
        boolean show = JSONUtilities.findBoolean(conf,df.mglName,true);
        if (show) results.add(df); else results.remove(df);
      }
    }
    
    if (parent.labelCells())
    {
      System.out.println("Labelling inner cells (hopefully");
      results.add(DisplayFlag.INNER_LABELS);
    }
    return results;
  }
  
  /**
   * Height in device pixels. With a 1.5 transform scale, a 400-pixel-high panel gives 600.
   */
  private final int getScaledHeight(final Graphics2D g2d)
  {
    AffineTransform t = g2d.getTransform();
    double scaleY = t.getScaleY();
    return (int) (scaleY*getHeight());
    
  }
  
  private final int getScaledWidth(final Graphics2D g2d)
  {
    AffineTransform t = g2d.getTransform();
    double scaleX = t.getScaleX();
    return (int) (scaleX*getWidth());       
  }
  
  // we have to convert x and y through the scale and through the flip, since both our screen coordinates
  // and our click coordinates pass through here
  private final int getScaledY(final Graphics2D g2d, final int y)
  {
    if (y<=0) return y;
    AffineTransform t = g2d.getTransform();
    double scaleY = t.getScaleY();                
    // When flipped, y is measured from the far edge of the rendered image. For example, height
    // 600, scale 1.5 and y 100 give 600-150 = 450.
    return parent.isFlip() ? height - scale(scaleY,y) : scale(scaleY,y);          
  }
  
  private final int getScaledX(final Graphics2D g2d, final int x)
  {
    if (x<=0) return x;
    AffineTransform t = g2d.getTransform();
    double scaleX = t.getScaleX();                
    return parent.isFlip() ? width - scale(scaleX,x) : scale(scaleX,x);       
  }

  private final static int scale(double scale, int val)
  {
    return (int)(scale * val);
  }
  
  @Override
  public final void paintComponent(final Graphics g)
  {
    super.paintComponent(g);
    final Graphics2D g2d = (Graphics2D)g; 
    
    // these could be larger or smaller than the actual sizes 
    int w = getScaledWidth(g2d);
    int h = getScaledHeight(g2d);
     
    // check to see if we should invalidate
    final EnumSet<DisplayFlag> newFlags = assembleDisplayFlags();
    // The drawer and controller are rebuilt on first paint, on a resize or scale change, and on a
    // flag change. They are built for the exact device size, so a stale one would misplace cells.
    if ((drawer==null) || (width!=w) || (height!=h) || ((!newFlags.equals(flags))))
    {
      width=w;
      height=h; 
      flags=newFlags;
      // Sizes of 100 or less skip painting entirely. The new size and flags are still stored, so
      // the next paint at a usable size triggers a rebuild.
      if ((width>100) && (height>100))
      {
        Domain domain = parent.dw().domain();
        invalidateDomain(domain); 
      }
      else return;
    }
    
    drawState(g2d);
  }

  /** render the state into a buffered image then flip and scale on screen as necessary */
  private final void drawState(final Graphics2D g2d)
  {
    // get an image to draw into
    BufferedImage bi = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
    Graphics2D tempG2D = bi.createGraphics();
    drawToScale(g2d, tempG2D);
    tempG2D.dispose();
    
    // now we decide whether we want to flip
    if (parent.isFlip())
      bi = ImageProcessing.rotate180(bi);
    
    // only scale on screen if we need to
    final AffineTransform t = g2d.getTransform();
    double scaleX = t.getScaleX();
    double scaleY = t.getScaleY();
    
    if ((scaleX==1.0)&&(scaleY==1.0)) // no need to scale
    {
      g2d.drawImage(bi,0,0,null);
    }
    else // apply the scaling
    {   
      // Undoes the graphics transform so that the device-sized image covers the component exactly
      // once.
      AffineTransform xform = AffineTransform.getScaleInstance(1.0/scaleX, 1.0/scaleY);
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g2d.drawImage(bi,xform,null);
    }
  }
  
  private final void drawToScale(final Graphics2D trueG2d, final Graphics2D g2d)
  {
    final Domain dom = parent.dw().domain();

    drawer.render(g2d,dom,flags,parent.isFlip());
    
    // if there's no cell selected, highlight the last turn
    if ((selectedCell<0) && (parent.showLast())) 
    {
      try 
      {
        int[] hist = parent.dw().actionHistory();
        if (hist.length>0)
        {        
          drawer.highlightLastTurn(parent.dw(),g2d,flags,parent.isFlip());
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }  
    }    
      
    // if a particular cell is selected, then show what we can do from that cell
    if ((selectedCell>=0) && (parent.showAvailableFromPos()))
    {      
      drawer.renderActionsForPiece(g2d,width,height,dom,flags,selectedCell,parent.isFlip());
    }  
    
    if (parent.showAvailable())
    {
      if (selectedCell>=0)
        drawer.highlightDestinations(dom,g2d,selectedCell,parent.isFlip());
      else
        drawer.highlightMoves(dom,g2d,parent.isFlip());
    }
    
    // if we are dragging a cell then draw the image going with the user's mouse
    if ((dragImage!=null) && (parent.animateDragAndDrop()))
    {
      g2d.drawImage(
        dragImage.getImage(),
        getScaledX(trueG2d, dragX)+dragImage.getOffset().x,
        getScaledY(trueG2d, dragY)+dragImage.getOffset().y,
        null);
    }
    
    // if it is a new domain since we last were drawn, update some variables
    if (lastCount != dom.historyCount())
    {
      lastCount=dom.historyCount();
      lastUpY = -1;
      lastUpX = -1;
      cellDownY = -1;
      cellDownX = -1;
    }  
      
    // on top of that we put various text descriptors 
    try 
    {
      if (parent.showTerminal())
      {
        if (parent.dw().isTerminal())
        {
          final BufferedImage message = ImageProcessing.trim(
            renderText(parent.dw().stateDescription(), Colours.RED.getColour(),width*2/3,height*2/3));
          overlayMessage(g2d, message);
        }     
        else  if (parent.isPresentOrFuture())
        {
          if (dom.getTurnType()==TurnType.RANDOM)
          {
            final BufferedImage message = ImageProcessing.trim(renderText(
              dom.getTurnTypeDescription()+"\n(Next action is random, and will be applied on upload.)", Colours.GOLD.getColour(), width*2/3,height*2/3));
            overlayMessage(g2d, message);
          }
        }        
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void overlayMessage(final Graphics2D g2d, final BufferedImage message)
  {
    // Translucent black band across the bottom of the image, behind the message.
    g2d.setColor(new Color(0,0,0,150));
    g2d.fillRect(0,height-message.getHeight(),width,message.getHeight());
    g2d.drawImage(message,(width-message.getWidth())/2,height-message.getHeight(),null);
  }
  
  private static BufferedImage renderText(final String message, final Color colour, final int width, final int height)
  {
    // Text containing a newline takes the multi-line path even if it starts with <html>. An empty
    // message returns null.
    if (message.contains("\n"))
    {
      // multi-line version 
      String[] lines = message.split("\n");
      Font f = FontUtilities.bestFontForPrewrappedText(lines,width,height);
      return (FontUtilities.renderLines(lines,f,colour,width,height,FontUtilities.Justification.CENTRE_X));
    }
    else if (message.toLowerCase().startsWith("<html>"))
    {
        final BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        
        // set to highest quality rendering
        graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_DISABLE);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);
        
        JEditorPane jep = new JEditorPane("text/html",message);
        jep.setSize(width,height);
        jep.print(graphics);
        return image;
    }
    else if (!message.isEmpty()) 
    {
      // otherwise, assume a one-line text  
      Font f = FontUtilities.bestFontForLinearText(message,width,height);
      return (FontUtilities.createTextImage(message,f,colour));  
    }
    else return null;
  }

  
  @Override
  public void mouseClicked(MouseEvent me)
  {    
  }

  @Override
  public void mouseEntered(MouseEvent me)
  {   
  }

  @Override
  public void mouseExited(MouseEvent me)
  {   
  }

  @Override
  public void mouseMoved(MouseEvent me)
  {
  }
  
  private ImageSet dragImage = null;
  private int dragX = -1, dragY=-1; 

  @Override
  public void mouseDragged(MouseEvent me)
  {
    dragX = me.getX(); 
    dragY = me.getY();
    repaint();
  }

  @Override
  public void mousePressed(MouseEvent me)
  {
    try 
    {
      // Presses are ignored when the dialog does not allow a move. No cell is selected and no drag
      // starts.
      if (!parent.canMove()) return;

      final Domain dom = parent.dw().domain();
      
      cellDownX = me.getX();
      cellDownY = me.getY();
      
      Graphics2D g2d = (Graphics2D) getGraphics();
           
      // Press coordinates are converted to image space before lookup. A result that is not exactly
      // one non-negative cell leaves the selection as it was.
      int[] cells = controller.closestCell(dom, getScaledX(g2d, cellDownX), getScaledY(g2d, cellDownY),true);
                        
      // find the cell that's clicked
      if (cells!=null && (cells.length==1) && (cells[0]>=0)) selectedCell = cells[0];
      
      // in choice games, we might want to drag the peice we click on 
      if ((selectedCell>=0) && !parent.dw().isTerminal() && (dom.getTurnType()==TurnType.CHOICE))          
      {
        // now get a draggable version of that piece 
        dragImage = drawer.getDraggableImage(dom,controller,selectedCell,cellDownX,cellDownY,parent.isFlip());
        dragX = cellDownX; 
        dragY = cellDownY;
      }
      
      repaint();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  
  @Override
  public final void mouseReleased(MouseEvent me)
  {   
    int upX=-1, upY=-1;
    try 
    {
      // The selection and drag are cleared before the canMove check, so a release always ends a
      // drag.
      dragImage=null;
      selectedCell=-1;
      
      if (!parent.canMove()) return;
      
      Domain dom = parent.dw().domain();
      Graphics2D g2d = (Graphics2D) getGraphics();
      String[] options = 
        controller.clickActions(
            drawer,
            dom, 
            getScaledX(g2d, cellDownX), getScaledY(g2d, cellDownY), 
            getScaledX(g2d, me.getX()), getScaledY(g2d, me.getY()), 
            getScaledX(g2d, lastUpX), getScaledY(g2d, lastUpY),
            parent.isFlip());
      
      // Nothing happens when no action matches, but the release is kept for a move made with two
      // clicks. With several matches the user picks one, and cancelling applies none.
      if (options==null || options.length==0)
      {
        upX=me.getX();
        upY=me.getY();
        return;
      }
      String action = options[0];
      
      // if there is more than one possible option, then show them to the user and ask for a choice
      if (options.length>1)
      {
        String moveLabel = (String)JOptionPane.showInputDialog(
            this,
            "Several moves match your criteria:",
            "Select move",
            JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        if (moveLabel==null) return;
        action=moveLabel;
      }              
      parent.applyAction(action);
    }
    catch (Exception e) 
    {
      e.printStackTrace();
    }
    finally
    {
      // Press and release positions are reset whatever the outcome, including early returns and
      // exceptions, except a release that matched no action.
      cellDownX=-1;
      cellDownY=-1;
      lastUpX=upX;
      lastUpY=upY;  
      repaint();
    }
  }
  
  public void invalidateDomain(final Domain dom)
  {
    // Both objects are sized to the current device-pixel width and height. They must be rebuilt
    // whenever those values change.
    this.drawer = dom.getDrawer(width,height,assembleDisplayFlags());
    controller = dom.getController(width,height);
  }
}
