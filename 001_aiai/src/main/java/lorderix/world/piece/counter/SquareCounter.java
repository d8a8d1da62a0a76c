/*
 * SquareCounter is a counter with the same hashing scheme as BallCounter but draws with a square
 * skin. Its countType may be a number or a player name. A name is resolved through AgentColour to
 * a board index, and init throws if the result is not positive. hash() reads the shared
 * [count][countedOwner][owner] table at the current state. hash(context, action) reads the entry
 * for the count an increment, decrement or set would produce.
 */
package lorderix.world.piece.counter;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.AgentColour;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lorderix.Stateful;
import lorderix.action.ActionInstanceImpl;

import world.piece.skin.SquareCounterSkin;

public class SquareCounter extends BaseCounter
{
    /**
     * Shared by all SquareCounters and indexed as [count][countedOwner][owner].
     */
    static long[][][] hashes = null;
    public static final int MAX_BALLS = 40;

    public int countedOwner;

    public SquareCounter()
    {
        super("piece.BallCounter");
    }

    public SquareCounter(SquareCounter toCopy)
    {
        super(toCopy);
        this.countedOwner = toCopy.countedOwner;
    }

    @Override
    public Stateful deepCopy() {
        return new SquareCounter(this);
    }

    @Override
    public void init(Object context, Object definition) throws FactoryException
    {
        super.init(context, definition);


        if (renderer == null)
        {
            renderer = new SquareCounterSkin();
        }


        // A numeric countType is tried first.
        countedOwner = JSONUtilities.findInt(definition, "countType", mglDefaults());
        // A result of zero or less is treated as "no usable number", and the same field is then
        // read as a player name whose board index becomes the counted owner.
        if (countedOwner <=0 )
        {
            String ownerName = JSONUtilities.findString(definition, "countType", mglDefaults());
            countedOwner = AgentColour.forName(ownerName).boardIndex;
        }

        // Index 0 and below are rejected, so each SquareCounter counts for a real player board
        // index.
        if (countedOwner <=0 ) {
            throw new UnsupportedOperationException("BallCounter has not been initialised properly.  Set countType to player name");
        }



        int numPlayers = ((Game) context).numAgents()+1;

        // Same size rule as BallCounter: rebuild when absent, short of count slots, or short in
        // the owner dimension for this game's agent count plus one.
        if (hashes == null
            || hashes.length < MAX_BALLS
            || hashes[0][0].length < numPlayers ) {

            hashes = new long[MAX_BALLS][numPlayers][numPlayers];
            for (int b = 0; b < MAX_BALLS; b++) {
                for (int ot = 0; ot < numPlayers; ot++) {
                    for (int o = 0; o < numPlayers; o++) {
                        // Random values per count and owner pair, regenerated on every rebuild.
                        hashes[b][ot][o] = ThreadLocalRandom.current().nextLong();
                    }
                }
            }
        }
    }

     @Override
    public Map<String, Object> mglDefaults()
     {
         Map<String, Object> json = super.mglDefaults();
         json.put("countType", "");
         return json;
     }


    @Override
    public long hash()
    {
        // Valid only while count stays within 0 to 39 and both owner indices fit the table.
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
                // Looks one step ahead. For example, count 5 gives the entry at index 6, matching
                // the state after applyAction runs inc().
                return hashes[count+1][countedOwner][owner];
            }
            case DECREMENT:
            {
                return hashes[count-1][countedOwner][owner];
            }
            case SET:
            {
                // SET uses p1 directly as the new count. For example, setAction(7) gives the entry
                // at index 7 whatever the current count is.
                return hashes[impl.p1][countedOwner][owner];
            }
            default:
            {
                throw new UnsupportedOperationException("SquareCounter doesn't know what to do with action " + impl.actionType);
            }
        }
    }
}
