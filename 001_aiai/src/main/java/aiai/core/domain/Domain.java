package aiai.core.domain;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;

import java.util.EnumSet;
import java.util.List;

import search.Searchable;

/**
 * Base interface for representing a domain to be solved.
 */
public interface Domain extends Searchable {
    /**
     * Returns a name for the domain, which can be reported with solutions.
     */
    String name();

    /**
     * Configuration data should go here, or null if none. This will enable loading back in the exact same game again.
     */
    Object config();

    /**
     * Returns the seed used to generate this Domain. Returns 0 if there was no seed.
     */
    long getSeed();

    /**
     * Returns a nicely formatted representation of the starting state of the match.
     * This should show the user any hidden things that need to be in the Domain's state for the implementation,
     * but are not really needed to represent what is going on.
     * For example:
     * the random seed, starting positions of pieces, current hidden information etc.
     * Ideally this method should output any info needed to reproduce this exact same match from the java code.
     */
    String getInitialStateDescription();

    /**
     * Returns an entry that can draw the Domain in a rectangle of the given size.
     *
     * @param width
     *            Width the Domain will be drawn at.
     * @param height
     *            Height the Domain will be drawn at.
     * @param flags
     *            Flags to control colors etc. in the Domain.
     */
    Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags);

    /**
     * @param player  playerID, which can help with controllers that handle hidden information.
     * @param seed seed for randomness
     * @return controller for the Domain.
     */
    Controller getController(int player, int seed);

    /**
     * Returns a name for a player.
     *
     * @param playerId 0 or 1 for now.
     */
    String getPlayerName(int playerId);

    /**
     * Returns a 'nice' name for the generator of this Domain, be that an Agent or a human.
     */
    String getOwnerName();

    /**
     * Returns true if we should prompt the player with a resignation dialogue.
     * This may be simple - if it's AI, don't, if it's a person, do.
     */
    boolean shouldResign(int owner);

    /**
     * Current state of Domain, as a string. This may only include things that could be known by a player
     * who is not looking at the screen.
     */
    String stateDescription();

    /**
     * @return number of actions that have been applied to this Domain since its initial state.
     */
    int historyCount();

    /**
     * @return a description of the nth action available in the current state.
     */
    String actionDescription(int index);

    /**
     * @param nthAction Applies action specified in action object if it is legal, otherwise
     *                  fall back to the move index. The second will typically mean a deterministic move and
     *                  may play the wrong action in non-deterministic Domains.
     */
    void applyActionOrIndex(int nthAction, ActionInstance action);

    /**
     * @return all actions available for the current state.
     * This may only return a single 'blank' action for a non-deterministic Domain, and leave the action specifics to be resolved later.
     */
    List<? extends ActionInstance> generateActions();

    /**
     * @return the type of the current turn.
     */
    TurnType getTurnType();

    /**
     * @return a description of the current turn.
     * This needs to show any hidden information that a perfect opponent would know. Just naming the new opponent should be enough.
     */
    String getTurnTypeDescription();

    /**
     * @return random weights vector to be used for nodes that haven't been visited yet.
     */
    double[] randomActionWeights();

    /**
     * @return a deep copy of the state. All data should be re-instantiated, so any
     * resources are cleared and can be re-attained if continued in a new thread.
     */
    @Override
    Domain deepCopy();

    /**
     * A generic query. Result is an object to be inserted into a json output.
     * Supports methods like: getMoves() etc. to report what is actually there.
     * This uses quite a lot of reflection when implemented, so should be kept to debugging etc.
     * Some move orderes may also use it to look at game specific features.
     */
    Object query(String query);

    /**
     * @return an int[] with the number of owned entities per player for this Domain. Used in evaluation function.
     */
    int[] getOwnedPieceCounts();

    /**
     * @return if it is safe to use the hash method as per GUCT.
     */
    boolean supportsZobristHashing();

    /**
     * @return if the game has hidden information, and it would be wrong to show this full version to a person watching.
     */
    boolean isFogOfWar();
}
