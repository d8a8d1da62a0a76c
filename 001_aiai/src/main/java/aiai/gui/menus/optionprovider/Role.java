/*
 * Defines the user roles, each holding the text the role dialogue shows, a description and a fixed
 * set of OptionAccessType values. canAccess checks whether a type is in that set, so which options
 * a role sees comes only from these sets. SUPER_USER holds every type, including NEVER.
 */
package aiai.gui.menus.optionprovider;

import java.util.EnumSet;

/**
 * User roles; each grants a set of option access levels. The role text is what the role dialogue
 * shows and uses as its action command.
 */
public enum Role
{
  USER("User", "plays games; only the everyday options are shown.",
       EnumSet.of(OptionAccessType.ALWAYS)),
  PRO("Pro", "plays games, with the advanced display and AI options.",
      EnumSet.of(OptionAccessType.ALWAYS, OptionAccessType.ADVANCED)),
  /**
   * GAME_DEV and AI_DEV both hold ANY_DEV but not each other's type, so an AI_DEV option is hidden
   * from a game designer.
   */
  GAME_DEV("Game Designer", "writes and tests games; analysis, tuning and debugging options are shown.",
           EnumSet.of(OptionAccessType.ALWAYS, OptionAccessType.ADVANCED, OptionAccessType.GAME_DEV, OptionAccessType.ANY_DEV)),
  AI_DEV("AI Developer", "works on the AIs; search analysis, tuning and research options are shown.",
         EnumSet.of(OptionAccessType.ALWAYS, OptionAccessType.ADVANCED, OptionAccessType.AI_DEV, OptionAccessType.ANY_DEV)),
  SUPER_USER("Superuser", "sees every option, including unfinished ones.",
             EnumSet.allOf(OptionAccessType.class));

  public final String role;
  public final String description;
  /**
   * Each set is built once per constant and only read afterwards.
   */
  private final EnumSet<OptionAccessType> access;

  private Role(String role, String description, EnumSet<OptionAccessType> access)
  {
    this.role = role;
    this.description = description;
    this.access = access;
  }

  public boolean canAccess(OptionAccessType type)
  {
    return access.contains(type);
  }
}
