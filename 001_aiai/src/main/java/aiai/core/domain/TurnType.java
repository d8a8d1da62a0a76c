package aiai.core.domain;

/**
 * Who decides the next action: a player's choice, or chance (dice, draws), which searches treat
 * as a random node.
 */
public enum TurnType {
    CHOICE,
    /**
     * A search must handle RANDOM turns as chance nodes as well as CHOICE turns.
     */
    RANDOM
}
