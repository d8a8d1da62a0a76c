/*
 * Defines the boolean settings the GUI shows as check-box menu items. Each constant bundles its
 * label, tooltip, default value, whether a change redraws the domain, the Context key holding its
 * value, an access level, a mnemonic and a persist flag. addToMenu shows an item only when the
 * access level is accessible, ticks it from the current Context value, and attaches a listener
 * from Listeners.setToggle that acts on the same key. Mnemonics go through CommonOptionProvider's
 * shared registry, so toggles and ordinary options in one menu cannot claim the same letter.
 */
package aiai.gui.menus.optionprovider;

import static aiai.gui.menus.optionprovider.CommonOptionProvider.NO_MNEMONIC;

import aiai.Context;
import aiai.gui.utility.Listeners;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

public enum ToggleOption implements OptionProvider 
{
  /**
   * Arguments come in the order label, tooltip, default, rerender, key, access level, mnemonic,
   * persist. For example, AutoForcedMove defaults to false, does not redraw, is stored under
   * autoMoveWhenForced, uses access type ALWAYS and mnemonic F, and has persist set.
   */
  LogAllPlays("Log All Plays",                      "Log all plays to file for later analysis",                                  false, false, "logAllPlays",              OptionAccessType.NEVER,     'A',         true),
  AutoForcedMove("Make Forced Moves Automatically", "If only one move is available from a position, should the GUI play it automatically?", false, false, "autoMoveWhenForced",    OptionAccessType.ALWAYS,    'F',	       true),
  AutoForcedPass("Make Forced Passes Automatically","If only one move is available from a position, and it is a pass, should the GUI play it automatically?", true, false, "autoMoveWhenForcedPass", OptionAccessType.ALWAYS, NO_MNEMONIC, true),
  AutoRandom("Make Random Moves Automatically",     "If the next move is random, should the GUI play it automatically?",         true,  false, "autoMoveWhenRandom",       OptionAccessType.ALWAYS,   NO_MNEMONIC,	  true),
  UseOpenings("Use Opening Library",                "Select from an opening library, when one is available?",                    true,  true,  "useOpenings",              OptionAccessType.ADVANCED,  NO_MNEMONIC,   true),
  /**
   * These three hopeless/inevitable constants are the only ones here with persist false, and all
   * three use access type NEVER.
   */
  PassWhenHopeless("Pass when hopeless",						"If the AI finds no chance of winning, and pass is an option, then pass.",   false, false, "passWhenHopeless",         OptionAccessType.NEVER,     NO_MNEMONIC,   false),
  ResignWhenHopeless("Resign when hopeless",            "If the AI finds no chance of winning, resign immediately.",                              false, false, "resignWhenHopeless",       OptionAccessType.NEVER,     NO_MNEMONIC,   false),
  PassWhenInevitable("Pass when victory is inevitable", "If the AI finds pass is a win, pass in preference to other moves.",  false, false, "passWhenInevitable",       OptionAccessType.NEVER,     NO_MNEMONIC,   false),
  AutoAiMove("AI Moves Automatically",              "After a player move, should the AI will play without prompting?",                  true, false, "autoMoveForAI",            OptionAccessType.ALWAYS,    'M',         true),
  ShowBoardLabels("Show Board Labels",              "Show board labels around the edge of the board?",                                 false,  true, "showBoardLabels",          OptionAccessType.ADVANCED,  'L',	     true),
  ShowAdjacencies("Show Adjacencies",               "Show connections between board locations?",                                       false,  true, "showAdjacencies",          OptionAccessType.GAME_DEV,  'J',           true),
  ShowPlayerSides("Show Sides",                     "Show player sides, e.g. for connection games?",                                   false,  true, "showPlayerSides",          OptionAccessType.ADVANCED,  'S',	     true),
  ShowHandicaps("Show Handicaps",                   "Show handicap spots (go)?",                                                       false, true, "showHandicapPoints",       OptionAccessType.ADVANCED,  NO_MNEMONIC,   true),
  ShowBoard("Show Board",                           "Show the board layer?",                                                            true,  true, "showBoard",                 OptionAccessType.ADVANCED,  'B',	     true),
  ShowInnerBoardLabels("Show Inner Labels",         "Show board label in every board location?",                                       false, true, "showInnerBoardLabels",      OptionAccessType.ALWAYS,  'I',	     true),
  ShowGrid("Show Grid",                             "Show grid lines (cell outlines)?",                                                 true,  true, "showGrid",                  OptionAccessType.ADVANCED,  'G',	     true),
  ShowOrder("Show Order",                           "Show move order if enabled - may not make sense in all games",                    false,  true, "showOrder",                 OptionAccessType.GAME_DEV,  'O',	     true),
  ShowHoverText("Show Hover",                       "Show available moves when hovering over a piece (restart required)",              false, false, "showHoverText",             OptionAccessType.NEVER,    NO_MNEMONIC,     true),
  
  ShowLast("Highlight Last Move",                   "Highlight last move from/to squares if enabled - may not make sense in all games", false,  true, "highlightPrevious",       OptionAccessType.ALWAYS, 'H',	           true),
  ShowAvailableFromPos("Highlight Moves from Position",	"Click and hold on a position to see available moves", 							false, true, "highlightMovesFromPos",    OptionAccessType.ADVANCED,  NO_MNEMONIC,   true),
  ShowAvailable("Show Available Moves",             "Highlight available moves.",                                                       true,  true, "highlightAvailableMoves",   OptionAccessType.ALWAYS,    NO_MNEMONIC,     true),
  DragAndDrop("Animate drag and drop of moving pieces.", "",                                                                         true,   false, "highlightDragAndDrop",   OptionAccessType.ALWAYS,    NO_MNEMONIC,     true),
  
  FlipView("Flip View",                        "",                                                                                    false, true, "flipView",                  OptionAccessType.ALWAYS,  NO_MNEMONIC,  true),

  /**
   * The keys of these feedback-panel toggles start with a capital letter, unlike the others. The
   * key string is passed exactly as written to Context and Listeners.setToggle, so it must be
   * copied exactly.
   */
  ShowHistory("Show History",                       "If enabled, show historical moves in feedback panel.",                            false, false, "ShowHistory",               OptionAccessType.ADVANCED,  NO_MNEMONIC,   true),
  ShowRules("Show Rules",                           "If enabled, show rules in feedback panel.",                                       false, false, "ShowRules",                 OptionAccessType.ADVANCED,  NO_MNEMONIC,   true),
  ShowSearchTable("Show Search Table",              "If enabled, show search table in feedback panel.",                                false, false, "ShowSearchTable",           OptionAccessType.ADVANCED,  NO_MNEMONIC,   true),
  ShowSearchTree("Show Search Tree",                "If enabled, show search tree in feedback panel.",                                 false, false, "ShowSearchTree",            OptionAccessType.ADVANCED,  NO_MNEMONIC,   true),
  ShowABFeedback("Show AB Feedback",                "If enabled, show Alpha beta search feedback in feedback panel.",                  false, false, "ShowABFeedback",            OptionAccessType.AI_DEV,   NO_MNEMONIC,   true),
  
  
  
  SaveConfigOnExit("Save Config on Exit",           "Save current state on exit?",                                                      true, false, "saveConfigOnExit",          OptionAccessType.NEVER,     'C',	     true);

  /**
   * Context key under which the value is read and toggled.
   */
  private final String key;
  private final String displayName;
  private final String tooltip;
  private final OptionAccessType type;
  private final boolean defaultValue;
  /**
   * Passed to Listeners.setToggle as redrawDomain by the one-argument addToMenu.
   */
  private final boolean rerender;
  private final char mnemonic;
  /**
   * Exposed through isPersist for callers; addToMenu does not use it.
   */
  private final boolean persist;
  

  /**
   * The parameter order differs from the field order declared above, so new constants must follow
   * this signature and not the field list.
   */
  private ToggleOption(String displayName, String tooltip, boolean defaultValue, boolean rerender, String key, OptionAccessType type, char mnemonic, boolean persist)
  {
    this.key = key;
    this.displayName = displayName;
    this.tooltip = tooltip;
    this.type = type;
    this.defaultValue = defaultValue;
    this.rerender = rerender;
    this.mnemonic = mnemonic;
    this.persist = persist;
  }

  @Override
  public String displayName()   { return displayName; }
  
  public OptionAccessType accessLevel()
  {
  	return type;
  }

  @Override
  public char mnemonic() { return mnemonic; }

  @Override
  public KeyStroke accelerator()
  {
    // Toggles never get an accelerator, so only the mnemonic gives keyboard access.
    return null;
  }

  @Override
  public String tooltip()
  {
    return tooltip;
  }
  
  public String keyName()
  { 
  	return key;
  }
  
  public boolean defaultValue()
  {
    return defaultValue;
  }

  @Override
  public boolean addToMenu(JMenu menu)
  {
    return addToMenu(menu, rerender, null);
  }

  /**
   * Lets callers override the redraw flag and pass a message to the listener; the one-argument
   * form uses the constant's rerender flag and a null message.
   */
  protected boolean addToMenu(JMenu menu, boolean redrawDomain, String message)
  {
    // Inaccessible toggles return false before touching the mnemonic registry, so they reserve no
    // letter.
    if(!type.isAccessible()) return false;
    
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(displayName);
    
    KeyStroke ks = accelerator();
    if(ks!=null) item.setAccelerator(ks);
    
    // Registered under the menu's text. NO_MNEMONIC, or a clash with another option in that menu,
    // yields -1, and the item is left without a mnemonic.
    int mn = CommonOptionProvider.verifyMnemonic(displayName(), menu.getText(), mnemonic);
    if(mn>0) item.setMnemonic((char)mn);
    
    // The tick reflects the stored value at the time the menu is built.
    item.setSelected(getValue());
    item.addItemListener(Listeners.setToggle(key, redrawDomain, message));
    menu.add(item);
    
    return true;
  }

  public boolean getValue()
  {
    // Context is queried with defaultValue as the fallback argument; for example, ShowGrid passes
    // true and ShowOrder passes false.
    return Context.get(keyName(), defaultValue());
  }
  
  public boolean isPersist()
  {
  	return persist;
  }

 }
