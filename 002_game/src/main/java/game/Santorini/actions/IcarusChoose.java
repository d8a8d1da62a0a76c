package game.Santorini.actions;

import aiai.core.action.standard.Option;

import game.Santorini.state.SantoriniState;

/**
 * The choice of how many coins a pushing-your-luck power stakes before its throw; the option
 * index is the number of coins.
 */
public class IcarusChoose extends Option
{
    public static final int IDX = 1027;

    public final int coins;
    public final SantoriniState nextState;

    public IcarusChoose(long relhash, int coins, SantoriniState nextState)
    {
        // The coin count is also the option index. The label is singular only for exactly one
        // coin, so zero reads "0 coins".
        super(relhash, coins, coins == 1 ? "1 coin" : coins + " coins");
        this.coins = coins;
        this.nextState = nextState;
    }

    @Override
    public int idx() { return IDX; }
}
