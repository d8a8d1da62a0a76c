package game.Santorini;

/**
 * Final concrete game; all behavior comes from SantoriniBaseGame unchanged.
 */
public final class SantoriniGame extends SantoriniBaseGame {

}
