/*
 * A horizontal strip for the bottom of a window. It holds a left toolbar of game and file actions
 * and player-position buttons, a progress bar and message label in the middle, and a right toolbar
 * of move controls. Most buttons are stored in Context under fixed names, and the bar itself under
 * statusBar, so other code can find and change them; the static setMessage reaches the label that
 * way. Progress and message updates arrive through propertyChange, keyed by property name. A
 * static initializer loads a list of proverbs, and setMessage shows one of them when given an
 * empty message.
 */
package aiai.gui;

import aiai.Context;
import aiai.core.icons.main.GlyphImages;
import aiai.core.utility.Environment;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.menus.optionprovider.categories.AddRemoveFavourite;
import aiai.gui.menus.optionprovider.file.ChooseGameOption;
import aiai.gui.menus.optionprovider.file.LoadRandomOption;
import aiai.gui.menus.optionprovider.file.SaveGamePositionOption;
import aiai.gui.utility.ControlUtilities;
import aiai.gui.utility.Listeners;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

/**
 * This widget appears at the bottom of windows happening to be a convenient
 * place to hang the thinking options
 */
public class StatusBar extends JPanel implements PropertyChangeListener {
	/**
	 * Number of option-button slots; OPTION_CONTEXTS holds the Context key for each, option0 to
	 * option15.
	 */
	public final static int MAX_OPTIONS = 16;
	public final static String[] OPTION_CONTEXTS = new String[MAX_OPTIONS];
	static {
		for (int i = 0; i < MAX_OPTIONS; i++) {
			OPTION_CONTEXTS[i] = "option" + i;
		}
	}
	private static final long serialVersionUID = -7523922118246738066L;
	private final JProgressBar progressBar;
	private final JLabel feelGood;

	
	public StatusBar() {
		super();

		// All three sizes share the fixed height from predictHeight, and the maximum width is the
		// screen width.
		setMinimumSize(new Dimension(100, predictHeight()));
		setPreferredSize(new Dimension(-1, predictHeight()));
		setMaximumSize(new Dimension(Environment.screenWidth(),predictHeight()));
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		JButton b;
		JToolBar leftTools = new JToolBar("Permanent controls");
		leftTools.setFloatable(false);
		b = ControlUtilities.makeNavigationButton(GlyphImages.RANDOM, "RANDOM", "Start random game", "Random game", (new LoadRandomOption()).toListener());
		leftTools.add(b);
		b = ControlUtilities.makeNavigationButton(GlyphImages.OPEN, "OPEN", "Choose game...", "Choose game", (new ChooseGameOption()).toListener());
		leftTools.add(b);
		b = ControlUtilities.makeNavigationButton(GlyphImages.SAVE_AS, "SAVE", "Save...", "Save game", (new SaveGamePositionOption()).toListener());
		leftTools.add(b);
		b = ControlUtilities.makeNavigationButton(GlyphImages.NOT_FAVOURITE, "FAVOURITE", "Add to favourites", "Add to favourites", (new AddRemoveFavourite()).toListener());
		// The favourite button is stored in Context before AddRemoveFavourite.refresh() is called.
		Context.put("statusBarFavourite",b); 
		leftTools.add(b);
		AddRemoveFavourite.refresh();
		// Adds the play-first, play-second, all-AI and all-human buttons and registers them with
		// PlayerPositionManager.
		PlayerPositionManager.addToTools(leftTools);
		add(leftTools);

		add(Box.createHorizontalGlue());

		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		add(progressBar);

		add(Box.createHorizontalStrut(20));

		// Starts as blank spaces, which gives the label some width before any message arrives.
		feelGood = new JLabel("                              \n                              \n                              \n");
		add(feelGood);

		add(Box.createHorizontalGlue());

		JToolBar toolBar = new JToolBar("Still draggable");
		toolBar.setFloatable(false);
		// Option buttons start with no icon or text. Each forwards to Listeners.option with its
		// slot number and is published under OPTION_CONTEXTS[i].
		for (int i = 0; i < MAX_OPTIONS; i++) {
			JButton ab = new JButton();
			ab.addActionListener(Listeners.option(i));
			toolBar.add(ab);
			Context.put(OPTION_CONTEXTS[i], ab);
		}

		b = ControlUtilities.makeNavigationButton(GlyphImages.PASS, "PASS", "Pass (special move)", "Pass", Listeners.pass());
		toolBar.add(b);
		Context.put("passButton", b);
		
		b = ControlUtilities.makeNavigationButton(GlyphImages.SWAP, "SWAP", "Swap (special move)", "Swap", Listeners.swap());
		toolBar.add(b);
		Context.put("swapButton", b);
		
		b = ControlUtilities.makeNavigationButton(GlyphImages.FORCED, "FORCED", "Forced move (only one available)", "Random", Listeners.forced());
		toolBar.add(b);
		Context.put("forcedButton", b);
		
		b = ControlUtilities.makeNavigationButton(GlyphImages.RANDOM, "RANDOM", "Random turn", "Random", Listeners.random());
		toolBar.add(b);
		b.setText("Random move");
		Context.put("randomMoveButton", b);

		// The left toolbar is already in the panel; reseed and restart are appended after this
		// separator, following the position buttons.
		leftTools.addSeparator();

		b = ControlUtilities.makeNavigationButton(GlyphImages.RESEED, "RESEED", "Restart game (new seed)", "Reseed", Listeners.reseed());
		leftTools.add(b); 
		Context.put("reseedButton", b);
		b = ControlUtilities.makeNavigationButton(GlyphImages.RESTART, "RESTART", "Restart game (same seed)", "Restart", Listeners.restart());
		leftTools.add(b);
		Context.put("restartButton", b);	
		b = ControlUtilities.makeNavigationButton(GlyphImages.REDO, "REDO", "redo one move", "Redo", Listeners.redo());
		toolBar.add(b);
		Context.put("redoButton", b);		
		b = ControlUtilities.makeNavigationButton(GlyphImages.UNDO, "UNDO", "undo one move", "Undo", Listeners.undo());
		toolBar.add(b);
		Context.put("undoButton", b);		
		toolBar.addSeparator();
		b = ControlUtilities.makeNavigationButton(GlyphImages.STOP, "STOP", "Stop thinking/move now", "Stop", Listeners.stopThinking());
		toolBar.add(b);
		Context.put("stopButton", b);
		// The stop button starts hidden.
		b.setVisible(false);	
		toolBar.add(ControlUtilities.makeNavigationButton(GlyphImages.HINT, "HINT", "Hint/Analyse", "Hint", Listeners.hint()));
		toolBar.add(ControlUtilities.makeNavigationButton(GlyphImages.THINK, "PLAY", "make one move", "Play", Listeners.moveOnce()));

		add(toolBar);

		// Published last, after every field is set, so setMessage only reaches a bar whose fields
		// are all in place.
		Context.put("statusBar", this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// current and upperBound must carry Integer values and the message properties String
		// values, or the casts throw. lowerLimit, upperLimit and unknown names are ignored, and
		// finish also resets the bar to 0 so the next run starts empty.
		switch (event.getPropertyName()) {
		case "current":
			progressBar.setValue((int) event.getNewValue());
			break;
		case "lowerLimit":
		case "upperLimit":
			break;
		case "upperBound":
			progressBar.setMaximum((int) event.getNewValue());
			break;
		case "finish":
			feelGood.setText((String) event.getNewValue());
			progressBar.setValue(0);
			break;
		case "feelGoodUCT":
		case "feelGoodAB":
			feelGood.setText((String) event.getNewValue());
			break;
		}
	}

	
	static {
		// temp keeps the empty array if loading or parsing fails, so the final field proverbs is
		// assigned exactly once either way. The assignment is legal even though the field is
		// declared below.
		String temp[] = new String[0];
		try {
			String mglDefinitionString = FileUtils.loadResFile("proverbs.mgc");
			Map<String, Object> allConfig = JSONUtilities
					.stringToMap(mglDefinitionString);
			temp = JSONUtilities.findStringArray(allConfig, "quotes");
		} catch (Exception e) {
			System.out.println("Proverbs disabled: "+e.getMessage());
		}
		proverbs = temp;
	}
	
	private static final String[] proverbs;

	/**
	 * Does nothing until a StatusBar has been constructed and stored in Context. null clears the
	 * label, and an empty string picks a random proverb wrapped in html tags so JLabel renders its
	 * markup. Any other text is shown as given, and so is an empty string when no proverbs loaded.
	 */
	public static void setMessage(String message) {

		StatusBar bar = (StatusBar) Context.get("statusBar");
		if (bar != null) {
			if (message == null)
				bar.feelGood.setText(message);
			else if (message.isEmpty() && proverbs.length > 0) {
				// nextInt(length) returns 0 to length-1, so with 10 proverbs any index from 0 to 9
				// can be chosen.
				int proverbIdx = ThreadLocalRandom.current().nextInt(proverbs.length);
				bar.feelGood.setText("<html>" + proverbs[proverbIdx] + "</html>");
			} else
				bar.feelGood.setText(message);
		}
	}

	/**
	 * Being static, it lets callers know the height before any bar exists; it always returns 64.
	 */
	public static int predictHeight() {
		return 64 ;
	}

}
