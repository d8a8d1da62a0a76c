package game.Skjuub;

/**
 * Kinds of action a Skjuub move can be; PASS is used only when nothing else is legal.
 */
public enum SkjuubActionType {
    // Move piece
    SLIDE,

    // Alternative rotating move
    TUMBLE,

    // Add piece from supply
    ADD,

    // Remove piece, return it to supply
    REMOVE,

    // Move a row or a diagonal
    ROTATE,

    // Null action for when a player has no other moves
    PASS,
}
