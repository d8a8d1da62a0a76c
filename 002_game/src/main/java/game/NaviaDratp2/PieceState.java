package game.NaviaDratp2;

/********************************************
 * Enumerator represents status of a piece  *
 * 0 - keep or deck - before start or off   *
 * 1 - on board and undratped               *
 * 2 - graveyard                            *
 * 3 - on board and dratped                 *
 *******************************************/
public enum PieceState {
    /**
     * Each state carries the key name of its cost weight.
     */
    KEEP("keepCostWt"),
    BATTLEFIELD("undratpedCostWt"),
    GRAVEYARD("graveyardCostWt"),
    DRATPED("dratpedCostWt");

    final String keyName;

    PieceState(String keyName) {
        this.keyName = keyName;
    }

}
