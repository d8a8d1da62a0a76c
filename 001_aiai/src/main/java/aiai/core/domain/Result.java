package aiai.core.domain;

/**
 * How a game ended, either by reaching a terminal state or by being stopped early (resignation,
 * a claim, or a result proved by search).
 */
public enum Result {
    TERMINAL_WIN("Win"),
    TERMINAL_DRAW("Draw"),
    TERMINAL_LOSS("Loss"),
    /**
     * The first three mark a terminal state. The _IN_N results end the game before one is reached.
     */
    WIN_IN_N("Forced win"),
    DRAW_IN_N("Forced draw"),
    LOSS_IN_N("Forced loss"),
    RESIGNED("Resigned"),
    OPPONENT_RESIGNED("Opponent resigned"),
    CLAIMED("Claimed");

    private final String description;

    Result(final String description) {
        this.description = description;
    }

    /**
     * @return a short text for the result, shown as the state of an ended game.
     */
    public String description() {
        return description;
    }
}
