package game.NaviaDratp2;

/**
 * Pieces in Navia Dratp can be divided into:
 * - Gulleds
 * - Navia, the strong queen like piece
 * - Maseitai, support pieces that start in the keep
 */
public enum PieceType {
    /**
     * Only Maseitai changes the starting state in PieceDetails.
     */
    Gulled,
    Navia,
    Maseitai,

}
