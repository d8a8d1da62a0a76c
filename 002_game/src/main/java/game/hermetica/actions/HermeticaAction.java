/*
 * Common contract for the game's actions. applyMe changes a Hermetica state directly, and each
 * implementation reports one of the type indices below through idx().
 */
package game.hermetica.actions;

import aiai.core.action.ActionInstance;

import game.hermetica.Hermetica;

public interface HermeticaAction extends ActionInstance {
    void applyMe(final Hermetica game);

    int ADD_ADEPT_IDX = 0;
    int ADD_WATER_IDX = 1;
    int ADD_FIRE_IDX = 2;
    int ADD_EARTH_IDX = 3;
    int ADD_SHIELD_IDX = 4;
    int ADD_WALL_IDX = 5;
    int MOVE_ADEPT_IDX = 6;
    int MOVE_WATER_IDX = 7;
    int MOVE_FIRE_ALL_IDX = 8;
    int MOVE_FIRE_ONLY_IDX = 9;
    int MOVE_EARTH_IDX = 10;
    int MOVE_SHIELD_IDX = 11;
    int MOVE_WALL_IDX = 12;
    int FIRE_SHOOT_IDX = 13;
    int EARTH_CAPTURE_IDX = 14;
    int EARTH_PUSH_IDX = 15;
    int EARTH_PUSH_SHIELD_IDX = 16;
    int WATER_RELOCATE_IDX = 17;
    /**
     * Resign, SkipRemainingActions and SkipRemainingSteps all report SKIP_IDX.
     */
    int SKIP_IDX = 18;
    int ABANDON_GAME_IDX = 19;
}
