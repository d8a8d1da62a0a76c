/*
 * Builds and shows the main application frame when run. The frame's size and position are restored
 * from values in Context that savePosition writes, clamped to the scaled screen. The frame is
 * filled with the menus, a DomainView with a TabbedSideBar to its right, and a status bar below.
 * It refreshes the display, then registers a key dispatcher and stores the frame in Context as
 * "mainWindow", which dialogs use as their owner. setTitle and savePosition work on the static
 * frame, and savePosition needs it to have been created.
 */
package aiai.gui;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.icons.main.AiAiImage;
import aiai.core.utility.Environment;
import aiai.gui.menus.AIMenu;
import aiai.gui.menus.CategoriesMenu;
import aiai.gui.menus.DebugMenu;
import aiai.gui.menus.FileMenu;
import aiai.gui.menus.GameAnalysisMenu;
import aiai.gui.menus.GameMenu;
import aiai.gui.menus.HelpMenu;
import aiai.gui.menus.PositionAnalysisMenu;
import aiai.gui.menus.ReportsMenu;
import aiai.gui.menus.ResearchMenu;
import aiai.gui.menus.SettingsMenu;
import aiai.gui.menus.TuningMenu;
import aiai.gui.sidebar.TabbedSideBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import springutils.GuiGlobals;

public class MainWindow implements Runnable {
	
	private static JMenuBar mainMenuBar;
	static JFrame frame;

    @Override
    public void run() {
        createAndShowGUI();
    }



    private static void createAndShowGUI() {
        //Create and set up the window.
        frame = new JFrame("Ai Ai General Game Player");
        GuiGlobals.setDefaultDialogParent(frame);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The vertical box puts the main panel above the status bar.
        frame.getContentPane().setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.PAGE_AXIS ));

        JFrame.setDefaultLookAndFeelDecorated(true);
        frame.setIconImage(AiAiImage.image());
        Dimension d = Environment.getScaledScreenResolution();
        int screenW = (int) d.getWidth();
        int screenH = (int) d.getHeight();
        // Width and height default to 90% of the screen, with floors of 800 and 640. For example,
        // a 1920x1080 screen gives 1728x972.
        int w = Math.max(800, Context.get("formLastWidth", (int)(screenW * 0.9)));
        int h = Math.max(640, Context.get("formLastHeight", (int)(screenH * 0.9)));
        // The saved x is kept between 0 and screenW - w. The default centres the frame: (1920 -
        // 1728) / 2 = 96.
        int x = Math.min(screenW - w, Math.max(0, Context.get("formLastX", (screenW - w) / 2)));
        int y = Math.min(screenH - h, Math.max(0, Context.get("formLastY", (screenH - h) / 2)));
        boolean maximise = Context.get("formLastMaximised", false);
        
	    mainMenuBar = new JMenuBar();
        frame.setJMenuBar(mainMenuBar);
        FileMenu.createMenu(mainMenuBar);
        GameMenu.createMenu(mainMenuBar);
        CategoriesMenu.createMenu(mainMenuBar);
        AIMenu.createMenu(mainMenuBar);
        SettingsMenu.createMenu(mainMenuBar);
        GameAnalysisMenu.createMenu(mainMenuBar);
        PositionAnalysisMenu.createMenu(mainMenuBar);
        ReportsMenu.createMenu(mainMenuBar);
        TuningMenu.createMenu(mainMenuBar);
        ResearchMenu.createMenu(mainMenuBar);
        DebugMenu.createMenu(mainMenuBar);
        HelpMenu.createMenu(mainMenuBar);

	    JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());


        frame.getContentPane().add(panel);
        

	    // The domain view gets four fifths of the width and the side bar one fifth. For example, w
	    // = 1728 gives 1382 and 345.
	    Component domainView = new DomainView(w * 4 / 5, h - mainMenuBar.getHeight() - StatusBar.predictHeight());
	    panel.add(domainView, BorderLayout.CENTER);
	    
	    Component stateBar = new TabbedSideBar(w / 5, h - mainMenuBar.getHeight() - StatusBar.predictHeight());
	    
	    panel.add(stateBar, BorderLayout.LINE_END);

        StatusBar statusBar = new StatusBar();
        frame.getContentPane().add(statusBar);
        
        // Failures while refreshing are printed so that the window still appears.
        try {
            DisplayController.enableDisableControls();
            DisplayController.refreshView("");
			setTitle(Context.getDomainWrapper().titleDescription());
		} catch (Exception e) {
			e.printStackTrace();
		}
	    // pack is called first; then the restored size and location override it unless the frame
	    // starts maximised.
	    frame.pack();
	    if (maximise)
	    	frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH );
	    else {
	    	frame.setSize(w, h);
	    	frame.setLocation(x,y);
	    }
	    	
	    // Stores the current bounds back into Context at once.
	    savePosition();
	    
	    //Display the window.
		  frame.setVisible(true);
		  // Only on state changes: when the frame leaves the maximised state, it is enlarged to at
		  // least 250 plus a quarter of the screen in each direction. For example, 1920x1080 gives
		  // 730x520.
		  frame.addWindowStateListener(event -> {
	            if ((event.getNewState() & JFrame.MAXIMIZED_BOTH) != JFrame.MAXIMIZED_BOTH) {
	                //The window isn't maximized, so you can customize the size.
	                //Smallest dimensions allowed, derived from the screen size.
	            	int minW = 250 + Toolkit.getDefaultToolkit().getScreenSize().width / 4;
	            	int minH = 250 + Toolkit.getDefaultToolkit().getScreenSize().height / 4;
	                if (frame.getWidth() < minW || frame.getHeight() < minH) {
	                    frame.setSize(minW, minH);
	                }
	            }
	        });

		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(new DomainKeyEventDispatcher());

		// Stored only after the frame is visible.
		Context.put("mainWindow", frame);


    }
    /**
     * Looks the path up as a class resource. If it is not found, the error is printed and the path
     * is used as a file name.
     */
    protected static ImageIcon createImageIcon(String path) {
        URL imgURL = MainWindow.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find image file: " + path);
            return new ImageIcon(path);
        }
    }



 

    /**
     * Does nothing before the frame exists. A null or empty title gives the default caption.
     */
    public static final void setTitle(String title) {
		if (frame == null) return;
		if (title==null || title.isEmpty()) frame.setTitle("Ai Ai 4.2.0.0 General Game Player");
		else frame.setTitle("Ai Ai 4.2.0.0 - " + title);
    }
    
    public static final void savePosition() {
        Point pos = frame.getLocation();
        Context.put("formLastX", (int)pos.getX());
        Context.put("formLastY", (int)pos.getY());
        Dimension dim = frame.getSize();
        Context.put("formLastWidth", (int)dim.getWidth());
        Context.put("formLastHeight", (int)dim.getHeight());
        // Any maximised bit counts, so a frame maximised only horizontally or only vertically is
        // also saved as maximised.
        boolean isMax = (frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) > 0;
        Context.put("formLastMaximised", isMax);
        System.out.println("Saving coordinates: " + pos.toString() + ", dimension: " + dim.toString() + ", maximised state: " + isMax);
	}
}
