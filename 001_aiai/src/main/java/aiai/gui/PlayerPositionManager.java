/*
 * Keeps the toolbar buttons and radio menu items that choose which seats humans take, and keeps
 * them in step with each other. Each is keyed by a side number: -1 for all human, 0 for all AI,
 * and a seat number from 1 upward for one human in that seat. addToTools registers buttons for
 * sides 1, 2, 0 and -1, and addToMenu rebuilds the radio group and restores its selection.
 * aiChange works out the side from the current actors and passes it to updateUIs, which marks that
 * side in both the menu and the toolbar.
 */
package aiai.gui;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;
import aiai.gui.actor.ActorManager;
import aiai.gui.menus.optionprovider.ai.AiOnlyOption;
import aiai.gui.menus.optionprovider.ai.HumansOnlyOption;
import aiai.gui.menus.optionprovider.ai.PlayPositionOption;
import aiai.gui.utility.ControlUtilities;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;

public class PlayerPositionManager {

	/**
	 * Shared by all callers; registering a side a second time replaces its earlier item.
	 */
	private static final Map<Integer,JRadioButtonMenuItem> menuItems = new HashMap<>();
	private static Map<Integer,JButton> toolbarItems = new HashMap<>();
	/**
	 * Holds the glyph for each toolbar button under the same key as toolbarItems, so updateUIs can
	 * redraw a button with a different decoration.
	 */
	private static Map<Integer,GlyphImages> toolbarGlyphs = new HashMap<>();

	public static void register(int side, JRadioButtonMenuItem item){
		menuItems.put(side,item);
	}

	public static void register(int side, JButton item, GlyphImages glx){
		toolbarItems.put(side,item);
		toolbarGlyphs.put(side,glx);
	}

	public static void addToMenu(JMenu m){
		// The old group is read before Context.put replaces it, so its selected label can be
		// carried over to the rebuilt menu.
		ButtonGroup group = (ButtonGroup) Context.get("playerPositionGroup");
		String lastSelection = ControlUtilities.getRadioGroupSelection(group);
		group = new ButtonGroup();
		Context.put("playerPositionGroup", group);

		new HumansOnlyOption().addToMenu(m);
		new AiOnlyOption().addToMenu(m);
		Domain d = Context.getDomainWrapper().domain();
		int N = d.numAgents();
		// Adds one seat option per agent, numbered from 1, after the all-human and all-AI options.
		for(int p=1;p<=N;++p){
			new PlayPositionOption(p).addToMenu(m);
		}

		System.out.println("PlayerPositionManager: Last selection is "+lastSelection);

		// Falls back in order: the previous label, then the label stored under
		// playerPositionGroupSelection, then the option for seat 1.
		if(!ControlUtilities.setRadioGroupSelection(group, lastSelection, false)){
			String selection = (String) Context.get("playerPositionGroupSelection");
			System.out.println("PlayerPositionManager: Can't find "+lastSelection+" will use "+selection+" instead");
			if (!ControlUtilities.setRadioGroupSelection(group, selection,  true)){
				System.out.println("PlayerPositionManager: give up; ready player one!");
				ControlUtilities.setRadioGroupSelection(group, new PlayPositionOption(1).displayName(),  true);
			}
		}
	}

	public static void addToTools(JToolBar bar) {
		JButton firstButton = makeNavigationButton(GlyphImages.PLAY_FIRST, "PLAY_FIRST", "Play first", "Play first",
				new PlayPositionOption(1).toListener());
		bar.add(firstButton);
		register(1,firstButton, GlyphImages.PLAY_FIRST);

		JButton secondButton = makeNavigationButton(GlyphImages.PLAY_SECOND, "PLAY_SECOND", "Play second", "Play second",
				new PlayPositionOption(2).toListener());
		bar.add(secondButton);
		register(2,secondButton, GlyphImages.PLAY_SECOND);

		JButton aiButton = makeNavigationButton(GlyphImages.ALL_AI, "AI vs AI", "AI vs AI", "AI vs AI",
				new AiOnlyOption().toListener());
		bar.add(aiButton);
		register(0,aiButton, GlyphImages.ALL_AI);

		JButton humanButton = makeNavigationButton(GlyphImages.ALL_HUMAN, "Human vs Human", "Human vs Human",
				"Human vs Human", new HumansOnlyOption().toListener());
		bar.add(humanButton);
		register(-1,humanButton, GlyphImages.ALL_HUMAN);
	}

	public static JButton makeNavigationButton(GlyphImages glyph, String actionCommand, String toolTipText,
			String altText, ActionListener listener) {
		//Create and initialize the button.
		JButton button = new JButton();
		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTipText);
		button.addActionListener(listener);

		// The icon is the undecorated glyph; updateUIs later swaps in highlighted or lowlighted
		// versions.
		button.setIcon(glyph.toIcon(IconDecorations.NONE));

		return button;
	}

	public static void updateUIs(int side){
		ButtonGroup group = (ButtonGroup) Context.get("playerPositionGroup");
		JRadioButtonMenuItem item = menuItems.get(side);
		// Either may be missing, for example a side with no registered menu item; the toolbar
		// below is updated anyway.
		if(group != null && item != null){
			ControlUtilities.setRadioGroupSelection(group,item.getText(),false);
		}

		for(Map.Entry<Integer,JButton> ent: toolbarItems.entrySet()){
			GlyphImages glx = toolbarGlyphs.get(ent.getKey());

			// Only the button whose key equals side is highlighted and the rest are lowlighted. A
			// side with no button, such as seat 3, leaves every button lowlighted.
			Icon iconSet = glx.toIcon(ent.getKey()==side ? IconDecorations.HIGHLIGHT : IconDecorations.LOWLIGHT);
			ent.getValue().setIcon(iconSet);
		}
	}

	public static void aiChange() {
		// Need to work out what the overall AI choice is.
		Domain d = Context.getDomainWrapper().domain();
		int N = d.numAgents();
		int firstHuman = -1;
		int humanCount = 0;
		for(int p=1;p <= N; ++p){
			if(ActorManager.aiForPlayer(p).isHuman()){
				if(firstHuman < 0) firstHuman = p;
				++humanCount;
			}
		}

		int selection = 0;

		// Example: with three agents where seats 2 and 3 are human, humanCount is 2 and selection
		// is -1 (all human). If only seat 2 is human, selection is 2; if none are, it is 0 (all
		// AI).
		switch(humanCount){
		case 0:
			selection = 0;
			break;
		case 1:
			selection = firstHuman;
			break;
		default:
			selection = - 1;
			break;
		}
		updateUIs(selection);
	}
}
