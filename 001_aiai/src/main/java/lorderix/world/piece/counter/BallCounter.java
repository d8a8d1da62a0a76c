/*
 * BallCounter is a counter that tracks a count for one owner, countedOwner, and draws with a ball
 * skin. Init reads countedOwner from the "countType" definition entry and ensures a shared hash
 * table indexed by count, counted owner and owner. hash() gives the value for the current state.
 * hash(context, action) gives the value the counter would have after an increment, decrement or
 * set, without changing it, matching what BaseCounter.applyAction then does.
 */
package lorderix.world.piece.counter;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.utility.FactoryException;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lorderix.Stateful;
import lorderix.action.ActionInstanceImpl;
import lorderix.world.piece.BasePiece;

import world.piece.skin.BallCounterSkin;

public class BallCounter extends BaseCounter
{
    /**
     * Shared by all BallCounters and indexed as [count][countedOwner][owner].
     */
    static long[][][] hashes = null;
    /**
     * Sets the count dimension of the table, so only counts 0 to 39 have entries.
     */
    public static final int MAX_BALLS = 40;

    public int countedOwner;

    public BallCounter()
    {
        super("piece.BallCounter");
    }

    public BallCounter(BallCounter toCopy)
    {
        super(toCopy);
        this.countedOwner = toCopy.countedOwner;
    }

    @Override
    public Stateful deepCopy() {
        return new BallCounter(this);
    }

    @Override
    public void init(Object context, Object definition) throws FactoryException
    {
        super.init(context, definition);

        if (renderer == null)
        {
            renderer = new BallCounterSkin();
        }

        // The owner being counted is resolved from the "countType" field through
        // BasePiece.getOwnerId.
        countedOwner = BasePiece.getOwnerId(context, definition, "countType");

        int numPlayers = ((Game) context).numAgents()+1;

        // Rebuilt when absent, when it has too few count slots, or when its owner dimension is
        // smaller than the agent count plus one. Only the last dimension is checked because both
        // owner dimensions are built the same size.
        if (BallCounter.hashes == null
                || BallCounter.hashes.length < MAX_BALLS
                || BallCounter.hashes[0][0].length < numPlayers ) {

            BallCounter.hashes = new long[MAX_BALLS][numPlayers][numPlayers];
            for (int b = 0; b < MAX_BALLS; b++) {
                for (int ot = 0; ot < numPlayers; ot++) {
                    for (int o = 0; o < numPlayers; o++) {
                        // Each combination gets an independent random 64-bit value, so hashes
                        // differ between runs.
                        BallCounter.hashes[b][ot][o] = ThreadLocalRandom.current().nextLong();
                    }
                }
            }
        }
    }

     @Override
    public Map<String, Object> mglDefaults()
     {
         Map<String, Object> json = super.mglDefaults();
         // Defaults to an empty countType.
         json.put("countType", "");
         return json;
     }


    @Override
    public long hash()
    {
        return hashes[count][countedOwner][owner];
    }

    @Override
    public long hash(Domain context, ActionInstance actionInstance)
    {
        ActionInstanceImpl impl = (ActionInstanceImpl) actionInstance;
        switch ((CounterActions)impl.actionType)
        {
            case INCREMENT:
            {
                // The counter has not moved yet, so the lookup is one step ahead. For example,
                // count 3 gives the entry at index 4, the value after inc().
                return hashes[count+1][countedOwner][owner];
            }
            case DECREMENT:
            {
                return hashes[count-1][countedOwner][owner];
            }
            case SET:
            {
                return hashes[impl.p1][countedOwner][owner];
            }
            default:
            {
                throw new UnsupportedOperationException("BallCounter doesn't know what to do with action " + impl.actionType);
            }
        }
    }
}
