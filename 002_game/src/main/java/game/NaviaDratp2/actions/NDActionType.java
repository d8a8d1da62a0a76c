/*
 * Action categories returned by actionType; the actions here use MOVE, INVOKE or DRATP.
 */
package game.NaviaDratp2.actions;

public enum NDActionType { PASS, SUMMON, MOVE, INVOKE, DRATP, OTHER }
