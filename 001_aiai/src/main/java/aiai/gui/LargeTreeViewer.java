/*
 * A modal dialog, owned by the frame stored in Context as "mainWindow", that shows a search tree
 * image produced by TreeViews for the given search and domain. Its inner panel caches the image
 * and rebuilds it when the redraw flag is set or the size in device pixels changes, using
 * visualiser settings read from Context.
 */
package aiai.gui;

import aiai.Context;
import aiai.analysis.treeview.TreeViews;
import aiai.core.domain.Domain;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import search.Search;
import search.node.DisplayNode;

public class LargeTreeViewer extends JDialog {
	private static final long serialVersionUID = 4192010905731200412L;
	
	protected BufferedImage imgBackground=null;
	public String selectedFile=null;
	protected int width=0, height=0;

	protected final DisplayNode root;
	protected final Domain domain;
	protected final Search search;

	protected boolean redraw = false;

    public LargeTreeViewer(Search search, DisplayNode rootNode, Domain dom) {
        super((Frame) Context.get("mainWindow"), "LargeTreeViewer", Dialog.ModalityType.APPLICATION_MODAL);
        width = Context.viewWidth();
        height = Context.viewHeight();
        
        root = rootNode;
        domain=dom;
        this.search = search;
        setSize(width,height);
        this.setLayout(new BorderLayout());
        getContentPane().add(new Pain());

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        imgBackground=null;
    }
    
	/**
	 * The size is computed in device pixels from the graphics scale; for example, a 1000x700 panel
	 * at scale 1.5 gives 1500x1050. The image is built at that size and drawn scaled by 1/scale,
	 * so it fills the panel at full resolution.
	 */
	class Pain extends JPanel {
		private static final long serialVersionUID = 1L;
		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2d=(Graphics2D)g;
			AffineTransform t = g2d.getTransform();
			double scaleX = t.getScaleX();
			double scaleY = t.getScaleY();
			
			int w = (int)(scaleX *this.getWidth());
			int h = (int)(scaleY *this.getHeight());
			if (redraw || imgBackground == null || width != w || height != h) {
				width = w; height = h;
				try {
					// If drawing fails, the previous image stays. Width, height and the flag are
					// still updated, so no retry happens until the size changes.
					imgBackground = TreeViews.draw(search, domain, width, height, null, (Map<String,Object>)Context.get("searchVisualiserSettings"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				redraw = false;
			}
			
			if (imgBackground != null) {
				AffineTransform xform = AffineTransform.getScaleInstance(1/scaleX, 1/scaleY);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		        g2d.drawImage(imgBackground,xform, null);
			}
		}
	}
}
