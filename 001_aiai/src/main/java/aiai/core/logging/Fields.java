package aiai.core.logging;

/**
 * The fields of a game record in the play logs, in the order GameLogger writes them.
 */
public enum Fields {
    /**
     * Declaration order is the record's field order, so moving a constant reorders the logged
     * fields.
     */
    Seed,
    Result,
    PlayerCount,
    Moves
}
