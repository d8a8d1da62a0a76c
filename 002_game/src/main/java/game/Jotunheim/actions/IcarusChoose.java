package game.Jotunheim.actions;

import aiai.core.action.standard.Option;

import game.Jotunheim.state.JotunheimState;

/**
 * The choice of how many coins a pushing-your-luck power stakes before its throw; the option
 * index is the number of coins.
 */
public class IcarusChoose extends Option
{
    public static final int IDX = 1027;

    public final int coins;
    public final JotunheimState nextState;

    public IcarusChoose(long relhash, int coins, JotunheimState nextState)
    {
        // A count of 1 gives "1 coin"; every other count, including 0, gives the plural, as in "0
        // coins".
        super(relhash, coins, coins == 1 ? "1 coin" : coins + " coins");
        this.coins = coins;
        this.nextState = nextState;
    }

    @Override
    public int idx() { return IDX; }
}
