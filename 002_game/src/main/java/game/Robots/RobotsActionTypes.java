/*
 * Lists every robots action with its step in x and y, the text shown for it, how it is displayed
 * and the key codes that select it. Positive dY points north, so N is (0, 1) and SW is (-1, -1).
 * Each shoot constant repeats the step of the matching move, and RobotsAction passes that step to
 * sightBlaster. T, P and WAIT have no step.
 */
package game.Robots;

import aiai.core.action.ActionDisplayType;

import java.awt.event.KeyEvent;

public enum RobotsActionTypes {
    N(0, 1, "N", ActionDisplayType.TRANSLATE, KeyEvent.VK_UP,  KeyEvent.VK_NUMPAD8, KeyEvent.VK_8),
    E(1, 0, "E", ActionDisplayType.TRANSLATE, KeyEvent.VK_RIGHT, KeyEvent.VK_NUMPAD6, KeyEvent.VK_6),
    S(0, -1, "S", ActionDisplayType.TRANSLATE, KeyEvent.VK_DOWN, KeyEvent.VK_NUMPAD2, KeyEvent.VK_2),
    W(-1, 0, "W", ActionDisplayType.TRANSLATE, KeyEvent.VK_LEFT, KeyEvent.VK_NUMPAD4, KeyEvent.VK_4),
    NE(1, 1, "NE", ActionDisplayType.TRANSLATE, KeyEvent.VK_NUMPAD9, KeyEvent.VK_9, KeyEvent.VK_PAGE_UP),
    SE(1, -1, "SE", ActionDisplayType.TRANSLATE, KeyEvent.VK_NUMPAD3, KeyEvent.VK_3, KeyEvent.VK_PAGE_DOWN),
    SW(-1, -1, "SW", ActionDisplayType.TRANSLATE, KeyEvent.VK_NUMPAD1, KeyEvent.VK_1, KeyEvent.VK_END),
    NW(-1, 1, "NW", ActionDisplayType.TRANSLATE, KeyEvent.VK_NUMPAD7, KeyEvent.VK_7, KeyEvent.VK_HOME),
    /**
     * Teleport, pass and last stand carry a zero step, and RobotsAction gives them no target cell.
     */
    T(0, 0, "Teleport", ActionDisplayType.TRANSLATE, KeyEvent.VK_T, KeyEvent.VK_TAB, KeyEvent.VK_NUMPAD0, KeyEvent.VK_0, KeyEvent.VK_INSERT),
    P(0, 0, "Pass", ActionDisplayType.PASS, KeyEvent.VK_P, KeyEvent.VK_SPACE, KeyEvent.VK_NUMPAD5, KeyEvent.VK_CLEAR),
    WAIT(0, 0, "Last Stand", ActionDisplayType.MODIFY, KeyEvent.VK_L),
    /**
     * Shots are bound to the letter block Q W E / A S D / Z X, each key placed like the direction
     * it fires in.
     */
    XN(0, 1, "Shoot N", ActionDisplayType.REMOVE, KeyEvent.VK_W),
    XE(1, 0, "Shoot E", ActionDisplayType.REMOVE, KeyEvent.VK_D),
    XS(0, -1, "Shoot S", ActionDisplayType.REMOVE, KeyEvent.VK_S),
    XW(-1, 0, "Shoot W", ActionDisplayType.REMOVE, KeyEvent.VK_A),
    XNE(1, 1, "Shoot NE", ActionDisplayType.REMOVE, KeyEvent.VK_E),
    XSE(1, -1, "Shoot SE", ActionDisplayType.REMOVE, KeyEvent.VK_X),
    XSW(-1, -1, "Shoot SW", ActionDisplayType.REMOVE, KeyEvent.VK_Z),
    XNW(-1, 1, "Shoot NW", ActionDisplayType.REMOVE, KeyEvent.VK_Q),
    ;

    final int dX, dY;
    final String description;
    /**
     * Each constant can have any number of codes; WAIT has just one.
     */
    final int[] keyPresses;
    final ActionDisplayType displayType;

    /**
     * The key codes come last as varargs so that each constant can list as many as it needs.
     */
    RobotsActionTypes(int dX, int dY, String description, ActionDisplayType displayType, int ... keyPresses) {
        this.dX = dX;
        this.dY = dY;
        this.description = description;
        this.keyPresses = keyPresses;
        this.displayType = displayType;
    }
}
