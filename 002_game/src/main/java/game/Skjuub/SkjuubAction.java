package game.Skjuub;

public interface SkjuubAction {

    // Number identifying the action
    // -1 for add actions
    int getSignature();

    /**
     * Type tag lets callers branch on the action kind without instanceof checks.
     */
    SkjuubActionType getActionType();
}
