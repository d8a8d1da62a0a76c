/*
 * Builds a modal dialog that turns one or more comma-separated hexadecimal code points into a
 * glyph image, using the chosen font, style, foreground and background colours, scale factor and
 * an optional caption. render lays out the caption and hands each code point to renderOneGlyph,
 * which draws it into a double-size scratch image, trims it and centres it in its cell. Combo box
 * changes and the Test button rebuild the 200 by 200 preview, while Save writes the same design at
 * 32, 64 and 200 pixels. The caller reads userCancelled after the dialog is hidden.
 */
package aiai.gui.dialogue;

import aiai.Context;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.swing.StandardDialogs;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GlyphGenerator extends JDialog implements ActionListener 
{
    /**
     * Size of the image refreshPreview asks render for; the preview label's preferred size is set
     * to the same 200 by 200 separately.
     */
    private static int DISPLAY_WIDTH = 200;
    private static int DISPLAY_HEIGHT = 200;
    private static final long serialVersionUID = -1L;   
    private static final String BUTTON_TEXT_OK = "Save...";
    private static final String BUTTON_TEXT_TEST = "Test";
    private static final String BUTTON_TEXT_CANCEL = "Close";

    private final JComboBox<String> fontList;
    private final JComboBox<Colours> colourList;
    private final JComboBox<Colours> bgColourList;
    private final JTextField glyph;
    private final JTextField text;
    private final JTextField scale;
    private final JLabel preview;
    private final JCheckBox bold;
    private final JCheckBox italic;
    private final JCheckBox raised;
    private final JCheckBox sideBySide;
    private final String[] fonts;

    /**
     * Starts false and is set only by Close, so hiding the dialog any other way leaves it false.
     */
    public boolean userCancelled = false;

    public GlyphGenerator() {
        // Application modality makes setVisible(true) block the caller until the dialog is hidden;
        // the owner window is fetched from the shared Context under mainWindow.
        super((Frame)Context.get("mainWindow"), "Generate Glyph", Dialog.ModalityType.APPLICATION_MODAL);
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
        getContentPane().add(top);

        GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Every installed font family name becomes an entry in the font list.
        fonts = gEnv.getAvailableFontFamilyNames();

        top.add(new JLabel("Preview:"));
        preview = new JLabel();
        preview.setPreferredSize(new Dimension(200,200));
        preview.setBorder(BorderFactory.createLoweredBevelBorder());
        preview.setHorizontalAlignment(SwingConstants.CENTER);
        
        top.add(preview);

        top.add(new JLabel("Select font"));
        fontList = new JComboBox<>(fonts);
        top.add(fontList);
        fontList.setActionCommand("FONT");
        // If no family with this name is installed, the non-editable combo box keeps its current
        // selection, the first family. The listener is added only after this call, so the initial
        // selection does not build a preview; the same order holds for both colour lists.
        fontList.setSelectedItem("Symbola");
        fontList.addActionListener(this);
        
        JPanel fontStyleArea = new JPanel();
        fontStyleArea.setLayout(new BoxLayout(fontStyleArea,BoxLayout.LINE_AXIS));
        top.add(fontStyleArea);
        // The style check boxes have no listeners, so toggling them changes the preview only on
        // the next Test press or combo change.
        bold = new JCheckBox("Bold");
        fontStyleArea.add(bold);
        italic = new JCheckBox("Italic");
        fontStyleArea.add(italic);
        raised = new JCheckBox("Raised");
        fontStyleArea.add(raised);
        sideBySide = new JCheckBox("Side by Side");
        fontStyleArea.add(sideBySide);
        
        top.add(new JLabel("Select colour"));
        colourList = new JComboBox<>(Colours.values());
        top.add(colourList);
        colourList.setActionCommand("COLOUR");
        colourList.setSelectedItem(Colours.BLACK);
        colourList.addActionListener(this);
        
        // Background colour list; renderOneGlyph paints a background only when the selected
        // entry's colour is non-null.
        top.add(new JLabel("Select colour"));
        bgColourList = new JComboBox<>(Colours.values());
        top.add(bgColourList);
        bgColourList.setActionCommand("BGCOLOUR");
        bgColourList.setSelectedItem(Colours.TRANSPARENT);
        bgColourList.addActionListener(this);
        
        top.add(new JLabel("Select glyph:"));
        // Takes one or more hexadecimal code points separated by commas, for example 2654,265A,
        // which render splits on the commas.
        glyph = new JTextField();
        top.add(glyph);
        
        top.add(new JLabel("Select scale factor:"));
        scale = new JTextField();
        scale.setText("1.0");
        top.add(scale);
        
        top.add(new JLabel("Select text:"));
        text = new JTextField();
        text.setText("");
        top.add(text);
        
        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new BoxLayout(buttonArea,BoxLayout.LINE_AXIS));
        top.add(buttonArea);
        JButton b1 = new JButton(BUTTON_TEXT_OK);
        b1.setActionCommand(BUTTON_TEXT_OK);
        b1.addActionListener(this);
        buttonArea.add(b1);

        JButton b2 = new JButton(BUTTON_TEXT_TEST);
        b2.setActionCommand(BUTTON_TEXT_TEST);
        b2.addActionListener(this);
        buttonArea.add(b2);
        
        JButton b3 = new JButton(BUTTON_TEXT_CANCEL);
        b3.setActionCommand(BUTTON_TEXT_CANCEL);
        b3.addActionListener(this);
        buttonArea.add(b3);

        pack();
        this.setLocationRelativeTo((Frame)Context.get("mainWindow"));
    }
    
    /**
     * Returns null when no code point has been entered, otherwise an ARGB image of the requested
     * size. A caption, if given, is drawn centred at the top, and the height left below it is the
     * area the glyphs share.
     */
    private BufferedImage render(int width, int imageHeight)
    {
       
        if (glyph.getText().isEmpty()) return null;
        BufferedImage composite = new BufferedImage(width,imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = composite.createGraphics();
        int height = imageHeight;

        String textVal = text.getText();
        if (textVal != null && !textVal.isEmpty()) {
            // The caption font size is the image width divided by the caption length, so 200
            // pixels and a four-character caption give size 50; the rendered text's height is then
            // taken off the glyph area.
            BufferedImage textImg = FontUtilities.createTextImage(textVal, new Font("Arial",Font.PLAIN,width /textVal.length()), Color.BLACK);
            g2d.drawImage(textImg, (width-textImg.getWidth())/2, 0, null);
            height -= textImg.getHeight();
        }
        
        String[] hexCharsAsStrings = glyph.getText().split(",");
        int count = 0;
        // Each piece is parsed as base 16 and turned into the chars of that code point. Any
        // exception while parsing or drawing a piece, including an unparsable scale factor, is
        // caught by the empty catch and that piece is skipped; count only advances after a
        // side-by-side piece is drawn.
        for (String g : hexCharsAsStrings)
        {
            try {
                String display = String.valueOf(Character.toChars(Integer.parseInt(g,16)));
                if (sideBySide.isSelected()) {
                    // With n pieces each cell is width/n by height/n, laid along the row and
                    // centred vertically in the glyph area: for a 200 by 200 image with no caption
                    // and two pieces, cells are 100 by 100 at x 0 and 100, with y offset (200 -
                    // 100) / 2 = 50.
                    renderOneGlyph(g2d, display, (width/hexCharsAsStrings.length)*count, imageHeight-height+((height-height/hexCharsAsStrings.length)/2),(width/hexCharsAsStrings.length),(height/hexCharsAsStrings.length));
                    count++;
                } else {
                    // Without side by side, every glyph is drawn over the same area below any caption, so
                    // several code points overlap into one composite image.
                    renderOneGlyph(g2d, display, 0, imageHeight-height, width, height);
                }
            } catch (Exception e) {}
        }
        return composite;
    }
    
    /**
     * Draws one string centred in the cell whose top-left corner on g2d is (xoff, yoff). The
     * drawing happens in a scratch image twice the cell size, so large or scaled glyphs have room
     * before being trimmed back to their visible pixels.
     */
    private void renderOneGlyph(Graphics2D g2d, String display, int xoff, int yoff, int width, int height)
    {
        BufferedImage imgPiece = new BufferedImage(width*2,height*2, BufferedImage.TYPE_INT_ARGB);
        String font = (String)fontList.getSelectedItem();
        Color colour = ((Colours)colourList.getSelectedItem()).getColour();
        
        Graphics2D gfx = (Graphics2D)imgPiece.getGraphics();
        gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
        gfx.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);

        int style = Font.PLAIN;
        if (bold.isSelected()) style |= Font.BOLD;
        if (italic.isSelected()) style |= Font.ITALIC;
        
        // The best-fitting font for the cell is found first; a scale factor other than 1.0 then
        // multiplies its size, so size 40 with scale 1.5 becomes 60, truncated to an int.
        Font best = FontUtilities.findBestFontForLabelList(gfx,font,style,width,height,display);
        double scaleFactor = Double.parseDouble(scale.getText());
        if (scaleFactor != 1.0) {
           best = new Font(font,style,(int)(best.getSize()*scaleFactor));
        }
        gfx.setFont(best);
        // The baseline starts a quarter of the cell in from the left and a quarter of the cell
        // above the bottom of the double-size image: for a 100 by 100 cell that is (25, 175) in a
        // 200 by 200 scratch image.
        int x = width/4;
        int y = 2*height - height/4;

        Color bgColour = ((Colours)bgColourList.getSelectedItem()).getColour();
        if (bgColour != null)
        {
            // A background equal to the glyph colour is darkened so the glyph stays
            // distinguishable from it.
            if (bgColour.equals(colour)) bgColour = bgColour.darker();
            gfx.setPaint(bgColour);
            gfx.fillRect(0,0,2*width,2*height);
        }
        // For the raised effect a brighter copy is drawn three pixels up and left and a darker
        // copy three pixels down and right, then the normal colour is drawn on top between them.
        if (raised.isSelected()) {
            gfx.setColor(colour.brighter().brighter());
            gfx.drawString(display, x-3, y-3);
        }
        
        if (raised.isSelected()) {
           gfx.setColor(colour.darker().darker());
           gfx.drawString(display, x+3, y+3);
        }
        
        gfx.setColor(colour);
        gfx.drawString(display, x, y);
        if (bgColour != null)
        {
            // Called only after a background was painted, starting from the top-left corner, with
            // the glyph colour and a fully transparent colour as arguments.
            ImageProcessing.avoidFill(imgPiece, 0, 0, colour, new Color(0,0,0,0));
        }
        BufferedImage result = ImageProcessing.centre(imgPiece, width, height);
        result = ImageProcessing.trim(imgPiece);
        // The trimmed image is centred by halving the spare width and height, so a 60 by 80 result
        // in a 100 by 100 cell lands 20 right and 10 down from the cell corner.
        g2d.drawImage(result, xoff+(width-result.getWidth())/2, yoff + (height-result.getHeight())/2, null);
    }
    
    private void refreshPreview()
    {
        BufferedImage image = render(DISPLAY_WIDTH,DISPLAY_HEIGHT);
        // When render returns null because no code point is entered, the previous preview icon
        // stays.
        if (image != null) preview.setIcon(new ImageIcon(image));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Save and Close return early; every other command, including the three combo boxes and
        // Test, falls through to rebuild the preview.
        switch(e.getActionCommand())
        {
        case  BUTTON_TEXT_OK:
            try {
                String file = StandardDialogs.persistentSelectFile("glyphGenerator", false, ".png files", "png");
                if (file != null && ! file.isEmpty())  {
                  // Any .png in the chosen name is stripped and re-added, so choosing star.png
                  // writes star.png at 32 pixels, star64.png at 64 and star200.png at 200.
                  file = file.replace(".png","");
                  ImageIO.write(render(32,32), "png",new File(file+".png"));
                  ImageIO.write(render(64,64), "png",new File(file+"64.png"));
                  ImageIO.write(render(200,200), "png",new File(file+"200.png"));
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        case BUTTON_TEXT_CANCEL:
            userCancelled = true;
            setVisible(false);
            return;
        }
        refreshPreview();
    }
}
