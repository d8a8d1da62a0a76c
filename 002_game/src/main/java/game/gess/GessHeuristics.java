/*
 * Holds Gess search tuning values, each read from a JSON object by key, with a default when the
 * key is absent, plus two fixed tables of rank and direction weights. Every field is final and is
 * set once in the constructor.
 */
package game.gess;

import aiai.core.utility.json.JSONUtilities;

public class GessHeuristics {
    /**
     * Row 0 is empty; row 1 runs from 0 down to -19 across 20 ranks, and row 2 is its mirror.
     */
    final int[][] RANK_WEIGHTS= {
            {},
            {0, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12, -13, -14, -15, -16, -17, -18, -19, },
            {-19, -18, -17, -16, -15, -14, -13, -12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, },
    };
    final int moveKingPriorityPenalty;
    final int attackKingPriorityBoost;
    final int friendCapturePriorityPenalty;
    final int enemyCapturePriorityBoost;
    /**
     * Row 2 is row 1 rotated by four places, so row 1's -20 at index 1 sits at index 5 in row 2.
     */
    final int[][] DIRECTION_WEIGHTS= {
            {},
            {-10, -20, -10, -5, 0, 0, 0, -5},
            {0, 0, 0, -5, -10, -20, -10, -5},
    };
    final int singleWt;
    final int loopWt;
    final int moveRestriction;
    final boolean isLazy;
    final int mobilityWt;
    final int attackRangeWt;
    final int edgePriorityPenalty;
    final int damageKingPriorityPenalty;

    public GessHeuristics(Object json){
        this.singleWt = JSONUtilities.findInt(json, "singleWt", 1);
        this.loopWt = JSONUtilities.findInt(json, "loopWt", 100);
        this.moveRestriction = JSONUtilities.findInt(json, "moveRestriction", Integer.MAX_VALUE);
        this.mobilityWt = JSONUtilities.findInt(json, "mobilityWt", 1);
        this.attackRangeWt = JSONUtilities.findInt(json, "attackRangeWt", 1);
        this.isLazy = JSONUtilities.findBoolean(json, "isLazy", true);
        // The JSON holds a power-of-two exponent, so the default 16 yields 65536. Penalties stay
        // positive and boosts are negated (an enemy capture gives -1024), matching Glide, where an
        // enemy capture lowers the priority.
        this.moveKingPriorityPenalty = 1<<JSONUtilities.findInt(json, "moveKingPriorityPenalty", 16);
        this.damageKingPriorityPenalty = 1<<JSONUtilities.findInt(json, "damageKingPriorityPenalty", 17);
        this.attackKingPriorityBoost = -(1<<JSONUtilities.findInt(json, "attackKingPriorityBoost", 16));
        this.friendCapturePriorityPenalty = 1<<JSONUtilities.findInt(json, "friendCapturePriorityPenalty", 10);
        this.enemyCapturePriorityBoost = -(1<<JSONUtilities.findInt(json, "enemyCapturePriorityBoost", 10));
        this.edgePriorityPenalty = 1<<JSONUtilities.findInt(json, "edgePriorityPenalty", 7);
    }
}
