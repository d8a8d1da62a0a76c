package aiai.gui.menus.optionprovider;

import aiai.Context;

/**
 * Who may see an option; whether it is shown depends on the user role stored in Context.
 */
public enum OptionAccessType
{
  /** Every user. */
  ALWAYS,
  /** Pro users and all developer roles. */
  ADVANCED,
  /** Game designers (and super users). */
  GAME_DEV,
  /** AI developers (and super users). */
  AI_DEV,
  /** Any developer role. */
  ANY_DEV,
  /** Hidden from everyone but super users. */
  NEVER;

  /**
   * An unset or empty "userRole" counts as USER, as in DisplayController.
   */
  public boolean isAccessible()
  {
    // The stored role must be a Role constant name such as "AI_DEV", not the display text "AI
    // Developer". Role.valueOf throws for any other text.
    String roleName = (String) Context.get("userRole");
    Role role = (roleName == null || roleName.isEmpty()) ? Role.USER : Role.valueOf(roleName);
    return role.canAccess(this);
  }
}
