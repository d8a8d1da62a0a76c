package aiai.core.domain;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.GifSequenceWriter;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ReflectionHelper;
import aiai.core.utility.json.JSONUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Utilities to help with domains.
 */
public class DomainUtils {
    /**
     * Find a direct child of this domain with the given hash code.
     *
     * @param domain Initial state of the domain.
     * @param hash   the hash that needs to match.
     * @return the index of the move found, -1 if not found.
     */
    public static final int childFromRelativeHash(Domain domain, long hash) {
        for (int i = 0; i < domain.numActions(); i++) {
            if (domain.relativeActionHash(i) == hash) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Look for an action with the right description.
     *
     * @param domain Initial state of the domain.
     * @param action Action description.
     * @return the index of the move found, -1 if not found.
     */
    public static final int actionIndex(Domain domain, String action) {
        int n = domain.numActions();
        for (int i = 0; i < n; i++) {
            // Matching ignores case, and the first match wins if several descriptions differ only
            // by case.
            if (domain.actionDescription(i).equalsIgnoreCase(action)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get list of names.
     *
     * @return comma seperated list of actions.
     */
    public static final String actionNames(Domain domain) {
        StringBuilder sb = new StringBuilder();
        int n = domain.numActions();
        for (int i = 0; i < n; i++) {
            // Every name is followed by a comma, including the last; this is used in error text
            // only.
            sb.append(domain.actionDescription(i)).append(",");
        }
        return sb.toString();
    }


    /**
     * Search the immediate Domains for the one with a matching move.
     *
     * @param masterDomain Initial state of the domain.
     * @param action Action description.
     * @return the index of the move found, -1 if not found.
     */
    public static final int searchActionIndex(Domain masterDomain, String action) {
        // The search runs on a copy, so prepareForSearch cannot change the caller's domain.
        Domain domain = masterDomain.deepCopy();
        domain.prepareForSearch();
        int n = domain.numActions();
        for (int i = 0; i < n; i++) {
            if (domain.actionDescription(i).equalsIgnoreCase(action)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Search the immediate Domains for the one with a matching move.
     *
     * @param domain  Initial state of the domain.
     * @param keyCode Key code to search by.
     * @return the index of the move found, -1 if not found.
     */
    public static final int actionFromKeyCode(Domain domain, int keyCode) {
        // do it manually.
        // Some games generate actions on the fly based on available squares etc. Some moves are not obvious.
        List<? extends ActionInstance> actions = domain.generateActions();
        // The index counts positions in generateActions, which may differ from numActions indexing
        // in domains that generate actions on the fly.
        int i = 0;
        for (ActionInstance ai : actions) {
            if (ai.isKeyCode(domain, keyCode)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Apply a named action.
     *
     * @param domain Initial state of the domain.
     * @param action Action description.
     * @throws IllegalArgumentException if the action is not valid
     */
    public static final void applyAction(Domain domain, String action) {
        int actionIndex = actionIndex(domain, action);
        if (actionIndex == -1) {
            // The message dumps the available actions and full state to help trace an unknown
            // move.
            throw new IllegalArgumentException("Can't find move " + action + " in list [" + actionNames(domain) + "], " +
                    "state: " + ReflectionHelper.dumpDomain(domain) + "\ntoString()=" + domain.toString());
        }
        domain.applyNthAction(actionIndex);
    }

    /**
     * Create a new copy of the initial state and apply the history of moves to it.
     *
     * @param initialState Initial state of the domain.
     * @param history      moves to apply to Domain.
     * @return a new Domain with a replay of the moves applied..
     */
    public static Domain newFromHistory(Domain initialState, int[] history) {
        Domain dom = initialState.deepCopy();
        for (int h : history) {
            // Indices past the current action count are rejected before applying. Negative indices
            // are not checked here.
            if (h >= dom.numActions()) {
                throw new UnsupportedOperationException("Index out of range!");
            } else {
                dom.applyNthAction(h);
            }
        }
        return dom;
    }

    /**
     * Check whether hashing is enabled in the config and the domain provides relative action hashes.
     *
     * @param initialState the domain being tested.
     * @return true if we can verify the hash in this game.
     */
    public static boolean isHashSafe(Domain initialState) {
        // Hashing is on by default unless the config sets useGuctHashing to false.
        boolean hashingEnabled = JSONUtilities.findBoolean(initialState.config(), "useGuctHashing", true);
        if (!hashingEnabled) {
            return false;
        }
        // a zero relative hash means the domain does not support hashing.
        if (initialState.relativeActionHash(0) == 0) {
            return false;
        }
        return true;
    }

    private static final int RANDOM_TEST_COUNT = 3;

    /**
     * Create a few versions, and check that the moves available are the same at their start.
     * If this is not the case, it may mean that there is a random starting component.
     *
     * @return true if we detect that there are differences in the starting condition. This may not be fool proof though.
     */
    public static boolean mayHaveRandomSetup(DomainWrapper dw) {
        // Each trial builds two instances from independent random seeds. RANDOM_TEST_COUNT of 3
        // means three random playouts are compared before answering false.
        for (int i = 0; i < RANDOM_TEST_COUNT; i++) {
            Domain dom1 = dw.newInstance(ThreadLocalRandom.current().nextLong());
            Domain dom2 = dw.newInstance(ThreadLocalRandom.current().nextLong());
            while (!dom1.isTerminal() && !dom2.isTerminal()) {
                if (dom1.numActions() != dom2.numActions()) {
                    return true;
                }
                for (int n = 0; n < dom1.numActions(); n++) {
                    if (!dom1.actionDescription(n).equals(dom2.actionDescription(n))) {
                        return true;
                    }
                }
                // Both states list identical actions here, so one random index is legal in each
                // and keeps them in step; a divergence found later points to a random setup.
                int n = ThreadLocalRandom.current().nextInt(dom1.numActions());
                // found matching list of moves, any move we apply to one, is applied to both
                // (they should be still logically the same state)
                dom1.applyNthAction(n);
                dom2.applyNthAction(n);
            }
            // The loop stops when either state ends, so a mismatch in terminal status is the only
            // remaining sign of a difference. Matching runs in all three trials give false, which
            // is not proof of a fixed setup.
            if (dom1.isTerminal() != dom2.isTerminal()) {
                // one finished before the other! Two logically different states.
                return true;
            }
        }
        return false;
    }

    /**
     * Detect if the game has a pie rule.
     */
    public static boolean hasPieRule(DomainWrapper dw) {
        Domain dom1 = dw.newInstance(ThreadLocalRandom.current().nextLong());

        // Only the first action of one random instance is tried, so a swap that becomes available
        // only after a different opening move is not detected.
        dom1.applyNthAction(0);

        if (canSwap(dom1)) return true;

        return false;
    }

    /**
     * Will find if a pass ends the game as the last move.
     */
    public static boolean passEndsGame(DomainWrapper dw) {
        Domain dom1 = dw.newInstance(ThreadLocalRandom.current().nextLong());

        int count = 0;
        // This makes at most 4 random moves (the pre-increment stops at 5) to reach a state where
        // passing is legal. It may stop without one, which the check below handles.
        while (!dom1.isTerminal() && !DomainUtils.canPass(dom1) && ++count < 5) {
            // move to a point where passing is an option.
            dom1.applyNthAction(ThreadLocalRandom.current().nextInt(dom1.numActions()));
        }

        // Each agent passes once in turn. The game ending during this round means consecutive
        // passes end it; if any agent cannot pass, the answer is false.
        for (int who = 0; who < dom1.numAgents(); who++) {
            // pass till game ends.
            if (!DomainUtils.canPass(dom1)) return false;
            List<? extends ActionInstance> actions = dom1.generateActions();
            // The index comes from generateActions, which here is assumed to match the numbering
            // used by applyNthAction.
            for (int mv = 0; mv < actions.size(); mv++) {
                if (actions.get(mv).isPass()) {
                    dom1.applyNthAction(mv);
                    break;
                }
            }
            if (dom1.isTerminal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if some query is supported.
     *
     * @return true if the status is not null, and we had no unsupported operation exception, for the given query.
     */
    public static boolean supportsQuery(Domain dom, String query) {
        try {
            Object result = dom.query(query);
            // Only a non-null result counts as support. A null result and an
            // UnsupportedOperationException both give false; other exceptions propagate.
            if (result != null)
                return true;
        } catch (UnsupportedOperationException uoe) {
            return false;
        }

        return false;
    }

    /**
     * Find the max game length, or fallback if none is provided as an option.
     */
    public static int maxGameLength(Domain dom, int fallback) {
        // A negative configured limit is treated as absent and replaced by the fallback.
        int gameLength = JSONUtilities.findInt(dom.config(),"gameMoveLimit", fallback);
        if (gameLength < 0) gameLength = fallback;
        return gameLength;
    }

    /**
     * Write the current Domain to the given file.
     *
     * @param outFile the file we want to save to.
     * @param dom     the current state of the Domain.
     * @param w       width of the image to save.
     * @param h       height of the image to save.
     */
    public static void drawBoard(File outFile, Domain dom, int w, int h) {
        try {
            BufferedImage last = renderBoard(dom, w, h);
            ImageIO.write(last, "png", outFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Render the current Domain into an image representation.
     *
     * @param dom     the current state of the Domain.
     * @param w       width of the image to save.
     * @param h       height of the image to save.
     * @return a representation of the thing ot be drawn.
     */
    private static BufferedImage renderBoard(Domain dom, int w, int h) {
        EnumSet<DisplayFlag> flags = flagsFromConfig(dom.config());

        Drawer drawer = dom.getDrawer(w, h, flags);
        // AVAILABLE_MOVE is added after the drawer is made, so the drawer is built without it but
        // each render is passed it. The same order is used in animateMoves.
        flags.add(DisplayFlag.AVAILABLE_MOVE);

        BufferedImage last = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        drawer.render(last.createGraphics(), dom, flags, false);

        return last;
    }

    /**
     * Render the current Domain into an image file, ensuring the given flags are to be set.
     *
     * @param outFile         the file to be written to.
     * @param dom             the current state of the Domain.
     * @param w               width of the image to save.
     * @param h               height of the image to save.
     * @param additionalFlags flags with extra information to add to those already set in the config. This can be null.
     */
    public static void drawBoardWithFlags(File outFile, Map<String, Object> domConfig, Domain dom, int w, int h, EnumSet<DisplayFlag> additionalFlags) {
        try {
            BufferedImage last = renderBoard(domConfig, dom, w, h, additionalFlags);

            ImageIO.write(last, "png", outFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Render the current Domain into an image, ensuring the given flags are to be set.
     *
     * @param domConfig       the configuration that is passed back to the game in the code. From this we may know flags to set.
     * @param dom             the current state of the Domain.
     * @param w               width of the image to save.
     * @param h               height of the image to save.
     * @param additionalFlags flags with extra information to add to those already set in the config. This can be null.
     * @return an image of the board, at the given size.
     */
    public static BufferedImage renderBoard(Map<String, Object> domConfig, Domain dom, int w, int h, EnumSet<DisplayFlag> additionalFlags) {
        EnumSet<DisplayFlag> flags = flagsFromConfig(domConfig);
        // A null additionalFlags leaves only the config flags. Requested flags are added and never
        // removed by config values.
        if (additionalFlags != null) {
            // if we have flags requesting particular ones, they will not be hidden.
            flags.addAll(additionalFlags);
        }
        Drawer drawer = dom.getDrawer(w, h, flags);

        BufferedImage last = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        drawer.render(last.createGraphics(), dom, flags, false);
        return last;
    }

    /**
     * Find flags for drawing the UI etc.
     */
    public static EnumSet<DisplayFlag> displayFlags(DomainWrapper dw) {
        return flagsFromConfig(dw.domConfig());
    }

    private static EnumSet<DisplayFlag> flagsFromConfig(Object domConfig) {
        // Starts from the uncluttered set and can only add flags. A config key set to false leaves
        // the default set as it is rather than removing a flag.
        EnumSet<DisplayFlag> flags = DisplayFlag.uncluttered();

        //
        // go through config options looking for flags like those in DisplayFlag.
        //
        for (DisplayFlag df : DisplayFlag.values()) {
            // Flags are looked up by their mglName key in the config.
            if (JSONUtilities.containsKey(domConfig, df.mglName)) {
                boolean show = JSONUtilities.findBoolean(domConfig, df.mglName, true);
                if (show)
                    flags.add(df);
            }
        }
        return flags;
    }

    /**
     * Create a new copy of the initial state and apply the history of moves to it.
     *
     * @param initialState Initial state of the domain.
     * @param history      moves to apply to Domain.
     * @return the hash when the final state is reached.
     */
    public static long finalHash(Domain initialState, int[] history) {
        Domain dom = initialState.deepCopy();
        for (int mv : history) {
            dom.applyNthAction(mv);
        }
        // There is no bounds check here, unlike newFromHistory.
        return dom.hash();
    }

    /**
     * Write all the images to the given gif file.
     *
     * @param outFile     output name should be an gif.
     * @param initialState Initial state of the domain.
     * @param history        moves to apply to the Domain.
     * @param start        index from which we start animating
     * @param w            width of the animation frame.
     * @param h            height of the animation frame.
     */
    public static void animateMoves(File outFile, Domain initialState, int[] history, int start, int w, int h) {
        try {
            try (ImageOutputStream output = new FileImageOutputStream(outFile)) {
                // The writer is built with an inter-frame value of 1000 and looping on, so the
                // animation repeats.
                GifSequenceWriter writer =
                        new GifSequenceWriter(output, BufferedImage.TYPE_INT_ARGB, 1000, true, true);

                EnumSet<DisplayFlag> flags = flagsFromConfig(initialState.config());
                Domain dom = initialState.deepCopy();
                // Moves before start are applied without drawing, so the first frame shows the
                // state at index start.
                for (int i = 0; i < start; i++) {
                    dom.applyNthAction(history[i]);
                }

                Drawer drawer = dom.getDrawer(w, h, flags);
                flags.add(DisplayFlag.AVAILABLE_MOVE);

                BufferedImage last = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                drawer.render(last.createGraphics(), dom, flags, false);
                writer.writeToSequence(last);

                for (int i = start; i < history.length; i++) {
                    dom.applyNthAction(history[i]);
                    BufferedImage boardImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    drawer.render(boardImage.createGraphics(), dom, flags, false);
                    // After the first full frame, each frame holds only the difference from the
                    // previous board, so the frames depend on their order.
                    writer.writeToSequence(ImageProcessing.diff(last, boardImage));
                    last = boardImage;
                }
                // The difference of an image with itself gives a no-change frame. Five of these
                // hold the final position at the end of the looped animation.
                BufferedImage nullImage = ImageProcessing.diff(last, last);
                for (int i = 0; i < 5; i++) {
                    writer.writeToSequence(nullImage);
                }
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Write all the images to a gif file.
     *
     * @param outFile    output file, should be a gif.
     * @param initialState Initial state of the domain.
     * @param history      descriptions of the moves to apply to the Domain.
     * @param w          width of the animation frame.
     * @param h          height of the animation frame.
     */
    public static void animateMoves(File outFile, Domain initialState, String[] history, int w, int h) {
        try {
            try (ImageOutputStream output = new FileImageOutputStream(outFile)) {
                GifSequenceWriter writer =
                        new GifSequenceWriter(output, BufferedImage.TYPE_INT_ARGB, 1000, true, true);

                EnumSet<DisplayFlag> flags = flagsFromConfig(initialState.config());
                Domain dom = initialState.deepCopy();
                Drawer drawer = dom.getDrawer(w, h, flags);
                flags.add(DisplayFlag.AVAILABLE_MOVE);

                BufferedImage last = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                drawer.render(last.createGraphics(), dom, flags, false);
                writer.writeToSequence(last);

                for (int i = 0; i < history.length; i++) {
                    // Moves are matched by description, so an unknown move throws
                    // IllegalArgumentException, which is caught below and ends the animation.
                    applyAction(dom, history[i]);
                    BufferedImage boardImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    drawer.render(boardImage.createGraphics(), dom, flags, false);
                    writer.writeToSequence(ImageProcessing.diff(last, boardImage));
                    last = boardImage;
                }
                BufferedImage nullImage = ImageProcessing.diff(last, last);
                for (int i = 0; i < 5; i++) {
                    writer.writeToSequence(nullImage);
                }
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param dom the current state of the Domain.
     * @return true if the list of active moves includes a pass move.
     */
    public static boolean canPass(Domain dom) {
        List<? extends ActionInstance> actions = dom.generateActions();
        for (ActionInstance ai : actions) {
            if (ai.isPass())
                return true;
        }
        return false;
    }

    /**
     * @param dom the current state of the Domain.
     * @return true if the list of active moves includes a swap move.
     */
    public static boolean canSwap(Domain dom) {
        List<? extends ActionInstance> actions = dom.generateActions();
        for (ActionInstance ai : actions) {
            if (ai.isSwapSides())
                return true;
        }
        return false;
    }

    /**
     * Find a swap move in the current state.
     *
     * @param dom the current state of the Domain.
     * @return the index of the swap move, -1 if not found.
     */
    public static int findSwap(Domain dom) {
        List<? extends ActionInstance> actions = dom.generateActions();
        for (int i = 0; i < actions.size(); i++) {
            ActionInstance ai = actions.get(i);
            if (ai.isSwapSides())
                return i;
        }
        return -1;
    }

    /**
     * Count the number of branches from start state.
     * This may be an over count as we may go via diff orders to get to the same state.
     *
     * @param domain  the current state of the Domain.
     * @return number of branches this Domain has.
     */
    public static int branchNumber(Domain domain) {
        // A terminal start counts as one branch, while a terminal state reached during recursion
        // adds 0 beyond the action that led to it.
        if (domain.isTerminal())
            return 1;
        Set<Long> seen = new HashSet<>();
        int owner = domain.getOwner();
        return recurseCountBranchNumber(seen, domain, owner);
    }

    private static int recurseCountBranchNumber(Set<Long> seen, Domain domain, int owner) {
        // The hash is recorded before the terminal and owner checks, so any state reached twice by
        // different move orders is counted only once through this set.
        if (!seen.add(domain.hash()))
            return 0;
        if (domain.isTerminal())
            return 0;
        // Counting stops at the first state owned by another player, so only the current owner's
        // consecutive moves are explored. For example, one owner move leading to the opponent's
        // turn adds 1 and recurses no deeper.
        if( domain.getOwner() != owner)
            return 0;

        int N = domain.numActions();
        // Each of the N actions counts as one branch, and the branches found beneath each child
        // are added on top. Children that repeat a seen hash add nothing beyond their single
        // count.
        int count = N;
        for( int n = 0; n < N; n++){
            Domain domCopy = domain.deepCopy();
            domCopy.applyNthAction(n);
            count += recurseCountBranchNumber(seen, domCopy, owner);
        }
        return count;
    }

    /**
     * By running the configured game in an alternative thread, the domain's initial classes get loaded and first hit costs are avoided.
     *
     * @param initialState the domain to warm up.
     */
    public static void preheatDomain(Domain initialState) {
        System.out.println("Preheat domain " + initialState.name());
        Thread t = new Thread("Preheat domain " + initialState.name()) {
            @Override
            public void run() {
                // Random playouts run on copies for about 500 ms, restarting from the initial
                // state whenever one ends. The caller does not wait for this thread.
                long end = System.currentTimeMillis() + 500;
                while (System.currentTimeMillis() < end) {
                    Domain dom = initialState.deepCopy();
                    while (!dom.isTerminal() && System.currentTimeMillis() < end) {
                        // This assumes every non-terminal state has at least one action;
                        // nextInt(0) would throw.
                        dom.applyNthAction(ThreadLocalRandom.current().nextInt(dom.numActions()));
                    }
                }
            }
        };
        t.start();
    }
}
