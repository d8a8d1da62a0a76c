package game.Jotunheim;

public final class JotunheimGame extends JotunheimBaseGame {

    enum OracleResult {
        LURABLE, LURABLE_IF_HEROIC, UNLURABLE
    }

    enum OracleDepth {
        /**
         * Declaration order fixes each constant's ordinal and compareTo ordering.
         */
        ONE, UP_TO_TWO, EXACTLY_TWO, ONE_MOVE, END_OF_TURN_PRUNABLE, END_OF_TURN
    }
}
