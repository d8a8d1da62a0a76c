package game.st.crosshairs;

import aiai.core.action.ActionInstance;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Scores a position as a weighted sum of per-plane features, one total per player. Index 0 of the
 * result is unused because owners start at 1.
 */
public final class CrosshairsHeuristics
{

    //-------------------------------------------------------------------------

    /**
     * Weight to use for each plane in play
     */
    private final int liveWt;
    
    /**
     * Weight to use for each scaled height level of plane
     */
    private final int heightWt;
    
    /**
     * Weight to use for each plane in cloud
     */
    private final int cloudWt;
    
    /**
     * Weight to use for each un-attacked plane
     */
    private final int unattackedWt;
    
    /**
     * Weight to use for each vulnerable plane
     */
    private final int vulnerableWt;
    
    /**
     * Weight to use for each un-crowded plane
     */
    private final int notCrowdedWt;
    
    /**
     * Weight to use for per cell in plane Line-of-Sight
     */
    private final int losWt;
    
    /**
     * Weight to use for live uncloud planes attacking each other
     */
    private final int attackWt;
    
    //-------------------------------------------------------------------------

    /**
     * Constructor
     * @param json 
     */
    public CrosshairsHeuristics(final Object json)
    {   
        // Every weight can be overridden by a same-named JSON key. The hex literal applies only
        // when the key is absent.
        liveWt = JSONUtilities.findInt(json, "liveWt", 0x96);
        vulnerableWt = JSONUtilities.findInt(json, "vulnerableWt", 0xbe);
        cloudWt = JSONUtilities.findInt(json, "cloudWt", 0x4c);
        attackWt = JSONUtilities.findInt(json, "attackWt", 0x7d);
        heightWt = JSONUtilities.findInt(json, "heightWt", 0xfc);
        losWt = JSONUtilities.findInt(json, "losWt", 0x21);
        unattackedWt = JSONUtilities.findInt(json, "unattackedWt", 0x72);
        notCrowdedWt = JSONUtilities.findInt(json, "notCrowdedWt", 0x3d);
    }
    
    //-------------------------------------------------------------------------
    
    /**
     * @param game
     * @return score per-player
     */
    public int[] calcHeuristics(final CrosshairsGame game) 
    {
        // tempInt5: count non-move attacks on each plane (assume only one needed)
        final int[] planeCaptures = new int[game.piecesPerPlayer * 7];
        
        // score: score for each player
        final int[] scores = new int[game.numPlayers + 1];
        
        // tempInt1: second cell in line-of-sight - count to estimate collision chance
        final int[] reachable = new int[game.topology().cellCount()];
        
        // tempBS0: temp cell set used to count cells controlled by players
        final BitSet[] coverage = new BitSet[game.numPlayers + 1];
        // Slot 0 stays null. Owner 0 never appears, so it is never touched.
        for (int who = 1; who <= game.numPlayers; ++who)
            coverage[who] = new BitSet(game.topology().cellCount());
        
        // count planes that can reach each of the next two cells ahead
        for (int i = 0; i < game.pieces.length; ++i)
        {
            // First pass: how many live planes have each cell as one of their next two cells
            // ahead. Both later crowding checks read this count.
            final Plane p = game.pieces[i];
            if (p != null)
                if (p.location >= 0) 
                {
                    // radials()[cell][dir] is the ordered run of cells in that direction. It may
                    // hold fewer than two cells near the edge.
                    final int[] ahead = game.topology().radials()[p.location][p.direction];
                    for (int r = 0; r < 2 && r < ahead.length; ++r)
                    {
                        reachable[ahead[r]]++;
                    }
                }
        }
        
        // build heuristic evaluation
        for (final Plane active : game.pieces)
        {
            if (active != null)
            {
                // A location below 0 means the plane is not yet on the board. It still earns
                // liveWt in the else branch.
                if (active.location >= 0)
                {
                    scores[active.owner] += liveWt;
                    scores[active.owner] += (active.height * heightWt);
                    
                    if (game.isCloud[active.location])
                        scores[active.owner] += cloudWt;
                    
                    final int[] ahead = game.topology().radials()[active.location][active.direction];

                    // look a short distance ahead for crowding
                    if (ahead.length >= 1 && game.board[ahead[0]] == 0)
                    { 
                        // A count of 1 is this plane's own claim, so <= 1 means no other plane
                        // eyes the first cell.
                        if (reachable[ahead[0]] <= 1)
                        {
                            scores[active.owner] += notCrowdedWt;
                        }
                        
                        // The second bonus needs both cells ahead empty but tests the first cell's
                        // count again, not the second's. Two clear cells with no rival for the
                        // first gives 2 * notCrowdedWt.
                        if (ahead.length >= 2 && game.board[ahead[1]] == 0)
                        {
                            if (reachable[ahead[0]] <= 1)
                            {
                                scores[active.owner] += notCrowdedWt;
                            }
                        }
                    }
                    
                    // look in full ray-cast
                    int cell = -1;
                    int losCount = 0;
                    // Cells up to and including the first blocker count as covered. losCount
                    // counts only the empty, cloud-free cells before it.
                    for (int r = 0; r < ahead.length; ++r)
                    {
                        cell = ahead[r];
                        coverage[active.owner].set(cell);
                                
                        if (game.board[cell] != 0 || game.isCloud[cell])
                        {
                            break;
                        }
                        
                        losCount += 1;
                    }
                    
                    scores[active.owner] += losWt * losCount;
                    
                    // cell is still -1 only when the ray had no cells. Otherwise it is the blocker
                    // or the last cell scanned.
                    if (cell >= 0)
                        if (game.board[cell] != 0)
                        {
                            // board holds piece index + 1, so 0 means empty.
                            final int target = game.board[cell] - 1;
                            if (game.pieces[target].owner != active.owner)
                            {
                                // planeCaptures is sized piecesPerPlayer * 7 and indexed by piece
                                // index. It must cover game.pieces.length.
                                planeCaptures[target]++;
                                scores[active.owner] += attackWt;
                            }
                        }
                }
                else
                {
                    scores[active.owner] += liveWt;
                }
            }
        }
        
        // accumulate fraction of board controlled
        for (int who = 1; who <= game.numPlayers; ++who)
            scores[who] += coverage[who].cardinality();
        
        for (int i = 0; i < game.pieces.length; ++i)
        {
            final Plane p = game.pieces[i];
            if (p != null)
            {
                // Planes off the board, or on it with no enemy ray ending on them, score
                // unattackedWt. Exactly one attacker scores vulnerableWt. Two or more add nothing.
                if ((p.location < 0) || (planeCaptures[i] == 0))
                {
                    scores[p.owner] += unattackedWt;
                }
                else
                if (planeCaptures[i] == 1)
                {
                    scores[p.owner] += vulnerableWt;
                }
            }
        }

        return scores;
    }
    
    public final boolean isStable(final CrosshairsGame game)
    {
        return true;
    }
    
    /**
     * Gives a random ordering of indices 0..n-1 over the generated actions. The action list is
     * used only for its size.
     */
    public final int[] recommendedMoveOrder(final CrosshairsGame game)
    {
        final List<ActionInstance> actions = game.generateActions();
        final int numActions = actions.size();
        return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions);
    }
    
    //-------------------------------------------------------------------------
    
}
