/*
 * Oracle met when a chosen piece of the player stands adjacent to a chosen piece of player 3 -
 * player, both indices unpacked from that player's extended state.
 */
package game.Santorini;

public class AdonisOracle extends SantoriniOracle
{
    final int adonis, manIdx, adonisIdx;
    AdonisOracle(SantoriniGame game, int player)
    {
        super(game, player);
        adonis = 3-player;
        int state = game.extendedPlayerState[adonis][0];
        // Low three bits give manIdx, the next three adonisIdx; state 17 (binary 010001) yields 1
        // and 2.
        manIdx = state&7;
        adonisIdx = (state>>3)&7;
    }
    @Override void configureFirstState(SantoriniGame game) {
        game.playerStateFlags[player] ^= 0x200000;
    }
    @Override boolean goalAchieved(SantoriniGame game) {
        int adonisMan = game.pieces[adonis][adonisIdx];
        int otherMan = game.pieces[player][manIdx];
        // A -1 position means the piece is absent, so the goal fails.
        if (adonisMan != -1 && otherMan != -1 && SantoriniConstants.isAdjacent[otherMan][adonisMan]) {
            return true;
        }
        return false;
    }

    @Override
    OracleDepth getDepth(SantoriniPowers power)
    {
        // Oreads cuts depth to ONE unless the tracked piece is index 1.
        if (power == SantoriniPowers.OREADS && manIdx != 1)
            return OracleDepth.ONE;
        return super.getDepth(power);
    }
}
