package game.Jotunheim;

import aiai.core.action.ActionInstance;
import aiai.core.domain.TurnType;
import game.Jotunheim.actions.KhioneFreeze;
import game.Jotunheim.state.JotunheimState;
import java.util.Arrays;

public final class JotunheimGame extends JotunheimBaseGame {

    int[] playerStateFlags;

    JotunheimPowers[] powers;

    JotunheimState state;

    JotunheimHeuristics heuristics;


    @Override
    public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth,
            final int numVisits) {
        return heuristics.recommendedMoveOrder(this);
    }

    @Override
    public boolean isHeuristic() { return true; }

    @Override
    public String getInitialStateDescription() {
        StringBuilder sb = new StringBuilder();
        // Players are indexed from 1, so powers[0] is skipped.
        for (int p = 1; p <= numPlayers; p++) {
            if (sb.length() > 0) sb.append("-");
            sb.append(powers[p]);
        }
        return sb.toString();
    }

    @Override
    public TurnType getTurnType() { return state.isRandom ? TurnType.RANDOM : TurnType.CHOICE; }

    @Override
    public String getTurnTypeDescription() { return getTurnType().toString(); }

    @Override
    public double[] randomActionWeights() {
        if (state.isRandom)
        {
            switch (state) {
            case DRAW_CARD: {
                // Low five bits of the mover's flags hold a card count; with two or more cards the
                // first outcome is weighted by that count and the second gets a single share, e.g.
                // 3 cards gives {0.75, 0.25}.
                int advCards = playerStateFlags[mover] & 0x1F;
                if (advCards == 0)  // no randomness required
                    return new double[] { 1.0 };
                double totalCards = advCards + 1.0;
                return new double[] { advCards / totalCards, 1.0 / totalCards };
            }

            case ROLL_DIE:
                switch (powers[mover]) {
                case ICARUS: {
                    // Outcome 1 has odds 0.5^(count-1), e.g. a count of 3 gives {0.75, 0.25}; a
                    // count of 1 makes the second outcome certain.
                    int n = (playerStateFlags[mover] & 0x1F) - 1;
                    double odds = Math.pow(0.5, n);
                    return new double[] { 1.0 - odds, odds };
                }

                case ICARUS_UNLIMITED: {
                    double[] result = new double[8];
                    double odds = 0.5;
                    for (int i = 0; i < 7; i++) {
                        result[i] = odds;
                        odds *= 0.5;
                    }
                    // The last outcome repeats the previous weight so the eight values sum to 1:
                    // 0.5+0.25+...+1/128 plus 1/128.
                    result[7] = result[6];
                    return result;
                }

                default:
                    throw new UnsupportedOperationException("Did not implement ICARUS_THROW for " + powers[mover]);
                }

            case KHIONE_FREEZE: {
                // Fills actions so the weights come out in the same order as the generated
                // KhioneFreeze actions, each carrying its own odds.
                generateActions();  // to populate actions
                double[] odds = new double[actions.size()];
                int i = 0;
                for (ActionInstance ai : actions)
                    odds[i++] = ((KhioneFreeze) ai).odds;
                return odds;
            }

            case ADVERSARY_MOVE:
            case IMIR_TAKE: {
                // Every generated action gets an equal share; the list must be non-empty or each
                // weight becomes NaN.
                int n = generateActions().size();
                double[] result = new double[n];
                Arrays.fill(result, 1.0/n);
                return result;
            }

            default:
                throw new UnsupportedOperationException("Did not implement randomness for " + state);
            }
        }

        // Choice turns fall back to a uniform spread over all legal actions.
        double[] weights = new double[numActions()];
        double evenWeight = 1.0 / weights.length;
        Arrays.fill(weights, evenWeight);
        return weights;
    }

    @Override
    public boolean isFogOfWar() {
        return false;
    }
}
