package game.Santorini;

/**
 * Final, adds nothing; all behavior is inherited from SantoriniBaseGame.
 */
public final class SantoriniGame extends SantoriniBaseGame
{
}
