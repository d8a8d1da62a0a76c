/*
 * Decides whether the current player can reach a goal, defined by a subclass's goalAchieved, by
 * searching forward through copies of the game state. runOracle answers the question for a whole
 * power sequence starting from a copy of the stored state. pruneActions filters the stored state's
 * action list to the actions that lead to the goal. Both set turnNotes bit 4 while searching, so a
 * prune requested from inside a search returns at once. The search depth comes from the player's
 * power, and whether the heroic action has been used changes both the depth and the result.
 */
package game.Santorini;

import aiai.core.action.ActionInstance;

import game.Santorini.actions.Resign;
import game.Santorini.actions.Step;

import java.util.ArrayList;
import java.util.List;

public abstract class SantoriniOracle {
    final SantoriniGame initialState;
    final int player;
    /**
     * Captured once from the starting state, so a search can tell a heroic action played inside it
     * apart from one used before it began.
     */
    final boolean heroicActionUsed;
    SantoriniOracle(SantoriniGame game, int player) {
        this.initialState = game;
        this.player = player;
        // 0x2000: heroic action used
        this.heroicActionUsed = (initialState.playerStateFlags[player]&0x2000) != 0;
    }

    /**
     * Hook run on the fresh copy before runOracle searches it; it does nothing here.
     */
    void configureFirstState(SantoriniGame game) {
    }

    /**
     * When true, a goal met partway through a ONE_MOVE, END_OF_TURN or EXACTLY_TWO search does not
     * count yet: the search goes on and only a goal still held where recursion stops returns YES.
     */
    boolean ephemeralGoal() {
        return true;
    }

    abstract boolean goalAchieved(SantoriniGame state);

    OracleResult runOracle() {
        SantoriniGame present = new SantoriniGame(initialState);
        configureFirstState(present);
        // 4: the oracle is running on this state
        present.turnNotes |= 4;
        // Searches the copy, so the stored state is never changed; the full depth for the power is
        // used, not remainingDepth.
        return oracle(present, getDepth(initialState.powers[player]), null);
    }

    void pruneActions() {
        // Bit 4 set means this state is already being searched, so pruning here would start a
        // nested search.
        if ((initialState.turnNotes & 4) != 0) {
            return;
        }
        OracleDepth depth = remainingDepth(initialState.powers[player]);
        if (depth == OracleDepth.NONE) {
            return;
        }
        // Toggled on here and toggled back after the loop, so the flag is restored to clear.
        initialState.turnNotes ^= 4;
        // Stays true only if every accepted action needs the heroic action.
        boolean allYesHeroic = true;
        ArrayList<ActionInstance> yes = new ArrayList<>(),
                no = new ArrayList<>(),
                misc = new ArrayList<>();
        // An action returning NO_DESPITE_HEROIC goes into no list, so it is dropped whenever some
        // action is accepted.
        for (ActionInstance action : initialState.actions) {
            switch (oracle(initialState, depth, action)) {
                case YES:
                    yes.add(action);
                    allYesHeroic = false;
                    break;
                case IF_HEROIC:
                    yes.add(action);
                    break;
                case NO:
                    (action.idx() == Resign.IDX ? misc : no).add(action);
                    break;
            }
        }
        initialState.turnNotes ^= 4;
        // With no accepted action the list is left as it was. For example, with A giving YES, B
        // giving IF_HEROIC and a Resign, the new list is A, B, Resign. If only B were accepted,
        // the actions that gave NO would follow as well.
        if (yes.size()>0) {
            initialState.actions.clear();
            initialState.actions.addAll(yes);
            initialState.actions.addAll(misc);
            if (allYesHeroic)
                initialState.actions.addAll(no);
        }
    }

    /**
     * Adjusts the power's full depth to the point the current state has reached within the turn.
     */
    OracleDepth remainingDepth(SantoriniPowers power) {
        OracleDepth depth = getDepth(power);
        switch (depth) {
            case ONE:
                if (initialState.state == power.startState(initialState, player)) {
                    return depth;
                }
                return OracleDepth.NONE;
            case UP_TO_TWO:
                // The decision being made now counts as one step, so UP_TO_THREE is returned. The
                // search then recurses as UP_TO_TWO and then ONE, giving three levels of actions.
                if (initialState.state.isMove) {
                    return OracleDepth.UP_TO_THREE;
                }
                return OracleDepth.NONE;
            case EXACTLY_TWO:
                if (!initialState.state.isMove) {
                    return OracleDepth.NONE;
                }
                if ((initialState.turnNotes&1)!=0) {
                    return OracleDepth.ONE;
                }
                return depth;
            // If bit 1 is clear this case falls through to default and keeps ONE_MOVE.
            case ONE_MOVE:
                if ((initialState.turnNotes&1)!=0) {
                    return OracleDepth.NONE;
                }
            default:
                return depth;
        }
    }

    /**
     * A power not listed keeps ONE, so it searches a single action with no recursion.
     */
    OracleDepth getDepth(SantoriniPowers power) {
        OracleDepth depth = OracleDepth.ONE;
        if ((initialState.playerStateFlags[player] & 0x2000) != 0) {
            return OracleDepth.ONE_MOVE; // heroic action already used
        }
        switch (power) {
            case PHOBOS:
            case OREADS:
            case CARYATIDS:
            case HELIOS_FORDHAM:
            case CENTAUR_EXTRA:
            case EPIMETHEUS:
            case ANTAEUS_OTHER:
                depth = OracleDepth.END_OF_TURN;
                break;
            case HYDRA:
            case HYDRA4:
            case THESEUS:
            case MEDUSA:
                depth = OracleDepth.END_OF_TURN_PRUNABLE;
                break;
            case PYGMALION_GALATEA:
            case ICARUS:
            case MNEMOSYNE_OPEN:
            case ODYSSEUS:
            case CHARON:
            case CHARON_NOT_HIGHER:
            case SIREN:
            case JASON:
            case ACHILLES:
            case PANDORA:
            case PHILOTES:
            case PROCRUSTES:
            case PROCRUSTES2:
                depth = OracleDepth.ONE_MOVE;
                break;
            case CASTOR_POLLUX:
            case TERPSICHORE:
                depth = OracleDepth.EXACTLY_TWO;
                break;
            case HERMES:
                depth = OracleDepth.UP_TO_TWO;
                break;
        }
        return depth;
    }

    /**
     * Returns YES as soon as one action path meets the goal. A path that needs the heroic action
     * gives IF_HEROIC instead, which ranks above NO_DESPITE_HEROIC, which ranks above NO.
     */
    private OracleResult oracle(
            SantoriniGame present, // game state to build from
            OracleDepth depth, // how many steps of power to attempt for
            ActionInstance nextAction // optionally, a given action
    ) {

        boolean ifHeroic = false, canRecurse = true,
                mustRecurseOnFailure = false, mustRecurseOnSuccess = false,
                heroicWasTried = false;
        OracleDepth nextDepth = depth;
        switch (depth) {
            case NONE:
                return OracleResult.NO;
            case ONE:
                canRecurse = false;
                break;
            case UP_TO_TWO:
                nextDepth = OracleDepth.ONE;
                break;
            case UP_TO_THREE:
                nextDepth = OracleDepth.UP_TO_TWO;
                break;
            // Falls through on purpose, so EXACTLY_TWO also sets both recurse flags while its next
            // depth drops to ONE.
            case EXACTLY_TWO:
                nextDepth = OracleDepth.ONE;
            case ONE_MOVE:
            case END_OF_TURN:
                mustRecurseOnFailure = true;
                mustRecurseOnSuccess = ephemeralGoal();
                break;

        }

        present.generateActions();
        // When one action is given, only that action is tried at this level. Deeper levels try
        // every generated action.
        List<ActionInstance> actions = (nextAction == null) ? present.actions : new ArrayList<ActionInstance>() {{
            add(nextAction);
        }};
        for (ActionInstance action : actions) {
            if (action.idx() == Resign.IDX) {
                continue; // we *are* the power -- it would only move us along in the tree
            }
            SantoriniGame future = new SantoriniGame(present);
            future.applyAction(action); // play the action

            // Recursion stops once the game is won or the turn passes. Under ONE_MOVE, an ordinary
            // Step ends the search unless it was forced.
            boolean canRecurseAfterAction = canRecurse
                    && (future.winner == 0)
                    && (present.turnNumber == future.turnNumber)
                    && (depth != OracleDepth.ONE_MOVE || action.idx() != Step.IDX || ((Step) action).isForced());
            boolean success = goalAchieved(future);
            boolean recurseAfterAction = (success ? mustRecurseOnSuccess : mustRecurseOnFailure) && canRecurseAfterAction;

            // Reached when this action's path will not be searched further by the default rule.
            if (!canRecurseAfterAction || !recurseAfterAction) {
                if (success) {
                    // A prunable search follows only branches where the goal still holds, and it
                    // keeps going while more actions remain in the turn.
                    if (depth == OracleDepth.END_OF_TURN_PRUNABLE && canRecurseAfterAction) { // from this well, there is hope
                        recurseAfterAction = true;
                    } else {
                        // Success counts outright unless this very path first used the heroic
                        // action.
                        if (heroicActionUsed || (future.playerStateFlags[player] & 0x2000) == 0) {
                            return OracleResult.YES;
                        }
                        ifHeroic = true;
                        recurseAfterAction = false;
                    }
                } else {
                    // A failed prunable branch is abandoned. For other depths a failure is
                    // searched deeper, but only if recursion is possible.
                    recurseAfterAction = depth != OracleDepth.END_OF_TURN_PRUNABLE;
                }
            }

            if (canRecurseAfterAction && recurseAfterAction) {
                // NO and NO_DESPITE_HEROIC from deeper levels are ignored, so one failing branch
                // never stops the loop.
                switch (oracle(future, nextDepth, null)) {
                    case YES:
                        return OracleResult.YES;
                    case IF_HEROIC:
                        ifHeroic = true;
                        break;
                }
            }

            if (!heroicActionUsed && (future.playerStateFlags[player] & 0x2000) != 0) {
                heroicWasTried = true;
            }

        }

        if (ifHeroic) {
            return OracleResult.IF_HEROIC;
        }
        if (heroicWasTried) {
            return OracleResult.NO_DESPITE_HEROIC;
        }
        return OracleResult.NO;

    }

    /**
     * IF_HEROIC means the goal is reachable only by using the heroic action. NO_DESPITE_HEROIC
     * means the heroic action was tried and still failed.
     */
    enum OracleResult {
        YES, IF_HEROIC, NO, NO_DESPITE_HEROIC
    }

    /**
     * Each value sets how far the search may recurse and when it must.
     */
    enum OracleDepth {
        NONE, ONE,
        UP_TO_TWO, UP_TO_THREE,
        EXACTLY_TWO, ONE_MOVE,
        END_OF_TURN_PRUNABLE, END_OF_TURN
    }
}
