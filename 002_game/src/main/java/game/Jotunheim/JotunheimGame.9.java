package game.Jotunheim;

import aiai.core.action.ActionInstance;
import aiai.core.utility.HashGenerator;
import game.Jotunheim.actions.Step;
import game.Jotunheim.state.JotunheimState;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class JotunheimGame extends JotunheimBaseGame {

    // Cell value layout (see value()):
    // 0x007 : height
    // 0x038 : owner
    // 0x1c0 : piece index (0 is the prize)
    // bits 9 and up : flags
    //        0x003: token owner
    //        0x00c: token style
    //        0x010: female
    //        0x040: mad
    //        0x080: tragic
    //        0x100: ortho maze
    //        0x200: diag maze
    //        0x400: frozen
    protected int[] board;
    int[][] pieces;  // pieces[player][piece]
    int last;
    int completeTowerCount;
    /**
     * Index 0 holds global flags (the low three bits count remaining setup placements),
     * indices 1 to numPlayers hold per-player flags.
     */
    int[] playerStateFlags;

    /**
     * State saved by Nyx while active: index 0 holds the saved global flags, the other
     * indices hold the saved power ordinals of the other players.
     */
    int[][] extendedPlayerState;
    JotunheimPowers[] powers;  // actual powers used by each player (after Circe)
    JotunheimPowers[] originalPowers;  // printed power on the card for each player
    JotunheimState state;
    int workerOutOfPosition;  // index of still-to-be-placed worker, or 0
    public int turnNumber;  // number of turns tracked
    JotunheimHeuristics heuristics;
    public String positionAnnotation;  // used to communicate some abnormal outcome to the GUI
    long[][] mhashes;   // hashes for worker positions
    long[][] shashes;   // hashes for styles of owned cells
    long[][] thashes;   // hashes for token existence
    long[][] fhashes;   // hashes for power-related flags
    private static volatile int[] $SWITCH_TABLE$game$Jotunheim$JotunheimPowers;
    private static volatile int[] $SWITCH_TABLE$game$Jotunheim$state$JotunheimState;
    private static volatile int[] $SWITCH_TABLE$game$Jotunheim$JotunheimGame$OracleResult;
    private static volatile int[] $SWITCH_TABLE$game$Jotunheim$JotunheimGame$OracleDepth;

    /**
     * Outcome of the Adonis oracle.
     */
    enum OracleResult {
        LURABLE,
        LURABLE_IF_HEROIC,
        UNLURABLE
    }

    /**
     * How deep the Adonis oracle searches the actions of the current turn.
     * Each extra level also checks all responses, so cost grows exponentially.
     */
    enum OracleDepth {
        ONE,
        UP_TO_TWO,
        EXACTLY_TWO,
        ONE_MOVE,
        END_OF_TURN_PRUNABLE,
        END_OF_TURN
    };


    @Override
    public void applyAction(ActionInstance ai) {
        applyOneAction(ai);
        postActionCleanup();
    }

    /**
     * Runs after every action, so the end-of-turn hook, turn advancement, setup counting, Circe
     * swaps and start-of-turn powers all happen in this order; moving a step can make a later one
     * see a stale state or mover.
     */
    void postActionCleanup() {
        JotunheimPowers power = powers[mover];
        if (state == JotunheimState.END_OF_TURN) {
            power.endOfTurn(this, mover);
        }
        if (state == JotunheimState.GERAS_SKIP_TURN) {
            state = JotunheimState.END_OF_TURN;
        }
        // finish the turn on end-of-turn states
        switch ($SWITCH_TABLE$game$Jotunheim$state$JotunheimState()[state.ordinal()]) {
            case 16:
                // A turn ends normally only when every worker is placed and no Adonis obligation
                // was failed; otherwise the mover loses at once.
                if (workerOutOfPosition == 0 && !failedAdonis(mover)) {
                    if (winner >= 1) {
                        return;
                    }
                    // Flag 0x200 with a Chaos holder whose saved marker is 1 diverts into a draw
                    // before the turn passes, leaving mover and turn number unchanged.
                    if ((playerStateFlags[0] & 0x200) != 0
                            && extendedPlayerState[findChaos()][0] == 1) {
                        state = JotunheimState.CHAOS_DRAW;
                        return;
                    }
                    // last is reset to -1 whenever the mover changes, so per-turn memory is not
                    // carried to the next player.
                    last = -1;
                    state = state.advanceState();
                    advancePlayer();
                    power = powers[mover];
                    turnNumber++;
                }
                else {
                    lose(mover);
                    return;
                }
                break;
            case 29:
                switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
                    case 52:
                        playerStateFlags[mover] &= ~0x001f;
                        // fall through
                    case 57:
                        last = otherRescuer(mover, last);
                        break;
                    case 55:
                        last = -1;
                        break;
                    default:
                        break;
                }
                if ((playerStateFlags[0] & 0x200) != 0
                        && extendedPlayerState[findChaos()][0] == 1) {
                    state = JotunheimState.CHAOS_DRAW_EXTRA_TURN;
                    return;
                }
                // fall through
            case 55:
                state = powers[mover] == JotunheimPowers.DIONYSUS ? JotunheimState.DIONYSUS_EXTRA_TURN
                        : JotunheimState.START_OF_TURN;
                turnNumber++;
                break;
            case 54:
                last = -1;
                state = state.advanceState();
                advancePlayer();
                power = powers[mover];
                turnNumber++;
                break;
            default:
                break;
        }
        if (state == JotunheimState.NEXT_SETUP) {
            // The low three bits of playerStateFlags[0] count setup placements left; XOR with old
            // ^ left swaps in the decremented count without touching higher bits. Example: flags
            // 0x203 with 3 left become 0x202.
            int old = playerStateFlags[0] & 7;
            int left = old - 1;
            if (left == 0) {
                // pieces[1][0] == -1 means player 1 has placed nothing yet, so the game goes to
                // ADD_BUILDER rather than straight to START_OF_TURN.
                state = pieces[1 /*player*/][0] == -1 ? JotunheimState.ADD_BUILDER : JotunheimState.START_OF_TURN;
            }
            else {
                state = JotunheimState.SETUP;
            }
            playerStateFlags[0] ^= (old ^ left);
            turnNumber++;
            advancePlayer();
            power = powers[mover];
        }
        if (state == JotunheimState.PRE_SETUP) {
            boolean beforeTheGame = pieces[1 /*player*/][0] == -1;
            // Before the game, powers flagged 8192 need setup; later, those flagged 8. If any
            // player has one, every player gets a setup placement, so the count equals numPlayers.
            int f = beforeTheGame ? 8192 : 8;
            int left = 0;
            for (int i = 1; i <= numPlayers; i++) {
                if ((powers[i].powerFlags & f) != 0) {
                    left = numPlayers;
                }
            }
            // Ors the count into the low three bits, which assumes they are zero here and
            // numPlayers is at most 7.
            playerStateFlags[0] |= left;
            state = left > 0 ? JotunheimState.SETUP
                    : beforeTheGame ? JotunheimState.ADD_BUILDER : JotunheimState.START_OF_TURN;
        }
        if (state == JotunheimState.START_OF_TURN || state == JotunheimState.DIONYSUS_EXTRA_TURN) {
            int other = 3 - mover;
            // Circe acts only when the printed card is Circe, and not when the mover is reduced to
            // MAN while the opponent holds Nyx.
            if (originalPowers[mover] == JotunheimPowers.CIRCE && (
                    power != JotunheimPowers.MAN || powers[other] != JotunheimPowers.NYX)) {
                // When the opponent's first two pieces are not both placed and adjacent, Circe
                // takes the opponent's power and leaves the opponent as MAN; once they are
                // adjacent again, the powers swap back.
                if (pieces[other][0] == -1 || pieces[other][1] == -1 ||
                        !JotunheimConstants.isAdjacent[pieces[other][0]][pieces[other][1]]) {
                    if (power == JotunheimPowers.CIRCE) {
                        power = powers[mover] = powers[other];
                        powers[other] = JotunheimPowers.MAN;
                        circeChangeOwner(other, mover);
                    }
                }
                else {
                    if (power != JotunheimPowers.CIRCE) {
                        powers[other] = power;
                        power = powers[mover] = JotunheimPowers.CIRCE;
                        circeChangeOwner(mover, other);
                        // Regaining Circe during a Dionysus extra turn clears last, since it
                        // referred to the power that was just returned.
                        if (state == JotunheimState.DIONYSUS_EXTRA_TURN) {
                            last = -1;
                        }
                    }
                }
            }

        }
        if (state == JotunheimState.START_OF_TURN) {
            switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[power.ordinal()]) {
                case 39: {
                    int myPrize = pieces[mover][0];
                    int oppPrize = pieces[3 - mover][0];
                    // For this power the mover's prize must be at least as high as the opponent's;
                    // a line of cells toward the opponent's prize is then scanned until blocked,
                    // and an unprotected enemy prize on it wins the game.
                    if (myPrize != -1 && height(board[myPrize]) >= height(board[oppPrize])) {
                        int d = JotunheimConstants.multimoveDirection[myPrize][oppPrize];
                        if (d != -1) {
                            for (int c = JotunheimConstants.nextCellInDirection[d][myPrize]; c != -1;
                                 c = JotunheimConstants.nextCellInDirection[d][c]) {
                                int val = board[c];
                                if (owner(val) != 0 && pieceIdx(val) == 0 && !protectedCell(mover, c)) {
                                    winner = mover;
                                    positionAnnotation = "Gungnir victory";
                                    return;
                                }
                                if (isObstructed(mover, c)) {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case 121:
                    // clear Austra bit
                    if ((playerStateFlags[mover] & 0x001f) != 0) {
                        playerStateFlags[mover] &= ~0x001f;
                        playerStateFlags[0] &= ~(1 << 24);
                    }
                    break;
                case 129: {
                    int[] eps = extendedPlayerState[mover];
                    // Even completeTowerCount restores the powers and global flags saved while
                    // odd; odd saves them once, sets global flags to 1088, turns the others into
                    // MAN and keeps only bits 0x301f of each player's flags.
                    if ((completeTowerCount & 1) == 0) {
                        // restore the saved powers and flags
                        if (eps != null) {
                            for (int i = 1; i <= numPlayers; i++) {
                                if (i != mover) {
                                    powers[i] = JotunheimPowers.values()[eps[i]];
                                    for (int k = 1; k <= numPlayers; k++) {
                                        if (k != i) {
                                            // Restored powers re-apply their flags to the other
                                            // players, except the bits in 0x301f.
                                            playerStateFlags[k] |= ~0x301f & (powers[i].flags);
                                        }
                                    }
                                }
                            }
                            playerStateFlags[0] = eps[0];
                            extendedPlayerState[mover] = null;
                        }
                    }
                    else {
                        // save the powers and flags, and strip the other players of their powers
                        if (eps == null) {
                            eps = extendedPlayerState[mover] = new int[numPlayers + 1];
                            eps[0] = playerStateFlags[0];
                            playerStateFlags[0] = 1088;
                            for (int i = 1; i <= numPlayers; i++) {
                                if (i != mover) {
                                    eps[i] = powers[i].ordinal();
                                    powers[i] = JotunheimPowers.MAN;
                                }
                                playerStateFlags[i] &= 0x301f;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            if ((playerStateFlags[mover] & 0x0020) != 0) { // Aphrodite status from Freya
                for (int i = 1; i <= numPlayers; i++) {
                    if (i != mover && powers[i] == JotunheimPowers.FREYA_APHRODITE) {
                        playerStateFlags[i] &= ~0x001F;
                        playerStateFlags[i] |= bitmaskNextToFreyaPrize(mover);
                    }
                }
            }
            if ((playerStateFlags[mover] & 0x0200) != 0) { // Highest of Hypnus
                int highest = -1;
                int maxHeight = -1;
                // A tie for the highest worker gives highest = -1, so no worker is marked; index
                // 0, the prize, is skipped.
                for (int i = 1; i < pieces[mover].length; i++) {
                    int man = pieces[mover][i];
                    if (man != -1) {
                        int h = height(board[man]);
                        if (h > maxHeight) {
                            maxHeight = h;
                            highest = i;
                        }
                        else if (h == maxHeight) {
                            highest = -1;
                        }
                    }
                }
                for (int i = 1; i <= numPlayers; i++) {
                    if (i != mover && powers[i] == JotunheimPowers.HYPNUS) {
                        playerStateFlags[i] &= ~0x001f;
                        if (highest != -1) {
                            playerStateFlags[i] |= (1 << highest);
                        }
                    }
                }
            }
            state = power.startState(this, mover);
            runOracle(mover);
        }
    }

    private void runOracle(int player) {
        // 0x200000 marks a pending Adonis check for this player
        if ((playerStateFlags[player] & 0x200000) != 0) {
            // Default depth is one action; the power cases only widen or skip the search, and
            // skipping returns before any copy is made.
            OracleDepth depth = OracleDepth.ONE;
            switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[player].ordinal()]) {
                case 16:
                case 20:
                case 62:
                    depth = OracleDepth.END_OF_TURN;
                    break;
                case 51:
                case 61:
                case 68:
                case 77:
                case 85:
                case 88:
                    depth = OracleDepth.ONE_MOVE;
                    break;
                case 54:
                    if (state != JotunheimState.MOVE_BUILDER) {
                        return;
                    }
                    break;
                case 67:
                    depth = OracleDepth.END_OF_TURN_PRUNABLE;
                    break;
                case 111:
                case 112:
                    depth = OracleDepth.EXACTLY_TWO;
                    break;
                case 130:
                    depth = OracleDepth.UP_TO_TWO;
                    break;
                default:
                    break;
            }
            // The oracle runs on a copy whose pending bit is cleared, so applying actions there
            // cannot start a nested oracle for the same player.
            var start = new JotunheimGame(this);
            start.playerStateFlags[player] ^= 0x200000;
            // LURABLE leaves the pending bit set; LURABLE_IF_HEROIC marks the opponent with 0x0010
            // and keeps it; UNLURABLE clears it.
            switch (adonisOracle(start, player, depth, (playerStateFlags[mover] & 0x002000) != 0)) {
                case LURABLE -> {
                }
                case LURABLE_IF_HEROIC -> {
                    playerStateFlags[3 - player] |= 0x0010;
                    return;
                }
                case UNLURABLE -> {
                    playerStateFlags[player] ^= 0x200000;
                    return;
                }
            }

        }


    }

    private OracleResult adonisOracle(JotunheimGame present, int player, OracleDepth depth,
                                      boolean heroicActionUsed) {
        // The lure holder is always the opponent, taken as 3 - player, and the low five bits of
        // its flags give the piece index of the lured worker.
        int adonis = 3 - player;
        int manIdx = playerStateFlags[adonis] & 0x001f;
        boolean lurableIfHeroic = false;

        boolean canRecurse = true;
        boolean mustRecurse = false;
        OracleDepth nextDepth = depth;
        switch (depth) {
            case ONE:
                canRecurse = false;
                break;
            case UP_TO_TWO:
                nextDepth = OracleDepth.ONE;
                break;
            case EXACTLY_TWO:
                nextDepth = OracleDepth.ONE;
                mustRecurse = true;
                break;
            case ONE_MOVE:
            case END_OF_TURN:
                mustRecurse = true;
                // fall-through
            case END_OF_TURN_PRUNABLE:
                break;
        }
        present.generateActions();
        for (ActionInstance action : present.actions) {
            // Actions with index 0x0401 are never tried as lure candidates.
            if (action.idx() == 0x0401) {
                continue;
            }
            var future = new JotunheimGame(present);
            future.applyAction(action);
            // Recursion goes only while nobody has won and the turn number is unchanged, so the
            // search never looks past the current turn; under ONE_MOVE a non-forced 0x03e8 step
            // ends the branch.
            boolean canRecurseAfterAction = canRecurse && future.winner == 0 &&
                    present.turnNumber == future.turnNumber && // stay within the current turn
                    (depth != OracleDepth.ONE_MOVE || action.idx() != 0x03e8 || ((Step) action).isForced());
            boolean recurseAfterAction = mustRecurse && canRecurseAfterAction;


            // A leaf is checked when recursion is impossible or not required: if the lured worker
            // ends next to the lure holder, the result is LURABLE unless a heroic action was still
            // unused and the 0x002000 flag is set, which only records LURABLE_IF_HEROIC.
            if (!canRecurseAfterAction || !recurseAfterAction) {
                if (future.nextToPower(future.pieces[player][manIdx], player, JotunheimPowers.ADONIS)) {

                    // In the prunable mode a satisfied position still recurses when it can, and an
                    // unsatisfied one stops, so only branches that already reach the lure holder
                    // are searched deeper.
                    if (depth == OracleDepth.END_OF_TURN_PRUNABLE && canRecurseAfterAction) {
                        recurseAfterAction = true;
                    }
                    else if (!heroicActionUsed && (future.playerStateFlags[player] & 0x002000) != 0) {
                        lurableIfHeroic = true;
                        recurseAfterAction = false;
                    }
                    else {
                        return OracleResult.LURABLE;
                    }

                }
                else {
                    recurseAfterAction = (depth != OracleDepth.END_OF_TURN_PRUNABLE);
                }
            }
            if (canRecurseAfterAction && recurseAfterAction) {
                switch (adonisOracle(future, player, nextDepth, heroicActionUsed)) {
                    case LURABLE:
                        return OracleResult.LURABLE;
                    case LURABLE_IF_HEROIC:
                        lurableIfHeroic = true;
                        break;
                    case UNLURABLE:
                        break;
                }
            }
        }
        // LURABLE returns at once on the first lure found; otherwise any heroic-only lure found
        // anywhere in the tree gives LURABLE_IF_HEROIC.
        return lurableIfHeroic ? OracleResult.LURABLE_IF_HEROIC : OracleResult.UNLURABLE;

    }

    @Override
    public JotunheimGame deepCopy() {
        return new JotunheimGame(this);
    }

    public String workerTraits(int man) {
        if (man == -1) {
            return "";
        }
        int flags = flags(board[man]);
        // 0x04D0 covers exactly the four traits listed below; any other flag bits alone give an
        // empty string.
        if ((flags & 0x04D0) == 0) {
            return "";
        }
        else {
            List<String> ts = new ArrayList<>();
            if ((flags & 0x0040) != 0) {
                ts.add("Mad");
            }
            if ((flags & 0x0080) != 0) {
                ts.add("Tragic");
            }
            if ((flags & 0x0400) != 0) {
                ts.add("Frozen");
            }
            if ((flags & 0x0010) != 0) {
                ts.add("Female");
            }
            return String.join(",", ts);
        }
    }

    public String cellTokens(int cell) {
        int cellFlags = flags(board[cell]);
        // 0x030F covers token owner, token style and both maze bits; orthogonal maze wins if both
        // maze bits are set.
        if ((cellFlags & 0x030F) == 0) {
            return "";
        }
        List<String> ts = new ArrayList<>();
        if ((cellFlags & 0x0100) != 0) {
            ts.add("Maze=Ortho");
        }
        else if ((cellFlags & 0x0200) != 0) {
            ts.add("Maze=Diag");
        }
        int tokenOwner = cellFlags & 3;
        if (tokenOwner != 0) {
            // Bits 2-3 select one of up to four styles from the token owner's power.
            ts.add(tokenOwner + "=" + powers[tokenOwner].styleOwnedBlocks()[(cellFlags & 12) >> 2]);
        }
        return String.join(",", ts);
    }

    static final int height(int value) {
        return value & 7;
    }

    static final int owner(int value) {
        return (value >>> 3) & 7;
    }

    static final int pieceIdx(int value) {
        return (value >>> 6) & 7;
    }

    static final int flags(int value) {
        return (value >>> 9);
    }

    static final int value(int flags, int pieceIdx, int owner, int height) {
        return (flags << 9) | (pieceIdx << 6) | (owner << 3) | height;
    }

    //===============================================================
    // Hashing code
    //===============================================================

    @Override
    public void initHashes() {
        Random r = HashGenerator.classRng(getClass());
        int numCells = topology.cellCount();
        // Each table is rebuilt only when missing or wrong-sized, so hashes stay stable across
        // copies with the same board size and player count.
        if (hashes == null || hashes.length != 8 || hashes[0].length != numCells) {
            // indexed by height 0-7
            hashes = HashGenerator.hashArray2D(r, 8, numCells);
        }
        if (phashes == null || phashes.length != numPlayers + 1) {
            // index 0 isn't used; Player 1 to 'numPlayers' values are used inside.
            phashes = HashGenerator.hashArray1D(r, numPlayers + 1);
        }
        if (mhashes == null || mhashes.length != numPlayers + 1 || mhashes[0].length != numCells) {
            mhashes = HashGenerator.hashArray2D(r, numPlayers + 1, numCells);
        }
        if (shashes == null || shashes.length != numPlayers + 1 || shashes[0].length != 5) {
            shashes = HashGenerator.hashArray2D(r, numPlayers + 1, 5);
        }
        if (thashes == null || thashes.length != 12 || thashes[0].length != numCells) {
            thashes = HashGenerator.hashArray2D(r, 12, numCells);
        }
        if (fhashes == null || fhashes.length != numPlayers + 1 || fhashes[0].length != 32) {
            fhashes = HashGenerator.hashArray2D(r, numPlayers + 1, 32);
        }
    }

    long hashForPlaceBuilder(int cell, boolean isPlayerChange) {
        long result = mhashes[mover][cell];
        if (isPlayerChange) {
            result ^= phashes[mover] ^ phashes[peekNextPlayer()];
        }
        return result;
    }

    long actionHashTweak(boolean isPlayerChange) {
        long result = isPlayerChange ? phashes[mover] ^ phashes[peekNextPlayer()] : 0;
        switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
            case 42: {
                int in = playerStateFlags[mover] & 0x001f;
                int out = in | 4;
                // The three step-state bits wrap to 0 once all are set, so the flag hash index
                // stays below 7.
                if (out == 7) {
                    out = 0;
                }
                result ^= (fhashes[mover][in] ^ fhashes[mover][out]);
                break;
            }
            default:
                break;
        }
        return result;

    }

    long hashForBuild(int cell, int newH, int asWorker, boolean isPlayerChange) {
        int contents = board[cell];
        int oldHeight = height(contents);
        int tokenInfo = ((flags(contents) & 0x000f));
        long result = hashes[oldHeight][cell] ^
                hashes[newH][cell];
        if (asWorker != -1) {
            result ^= mhashes[mover][asWorker];
        }
        if (tokenInfo != 0) {
            result ^= thashes[tokenInfo][cell];
        }
        switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
            case 37:
                if ((playerStateFlags[mover] & 0x0001) != 0) {
                    result ^= fhashes[mover][1];
                }
                break;
            case 93: {
                int bits = (playerStateFlags[mover] & 0x001f);
                result ^=
                        (fhashes[mover][bits]
                                ^
                                fhashes[mover][Integer.bitCount(bits) == 2 ? 0 : bits | (1 << pieceIdx(board[asWorker]))]

                        );
                break;
            }
            default:
                break;
        }
        // The tweak is combined with OR instead of XOR, unlike the other terms.
        return result | actionHashTweak(isPlayerChange);
    }

    long hashForRemove(int cell, boolean isPlayerChange) {
        return hashForRemove(cell, 1, isPlayerChange);
    }

    long hashForRemove(int cell, int blocks, boolean isPlayerChange) {
        int oldHeight = height(board[cell]);
        // Removing from a height of 4 or more drops by 4, otherwise by 1, and each extra block
        // lowers it by one more. Example: height 3 with 2 blocks gives 1.
        int newHeight = oldHeight - ((oldHeight >= 4) ? 4 : 1) - (blocks - 1);
        long result = hashes[oldHeight][cell] ^ hashes[newHeight][cell];
        switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
            case 37:
                if ((playerStateFlags[mover] & 0x0001) != 0) {
                    result ^= fhashes[mover][1];
                }
                break;
            default:
                break;
        }
        return result | actionHashTweak(isPlayerChange);
    }

    long hashForStep(int from, int to, boolean isPrizeFirstMove, boolean isForced,
                     boolean isPlayerChange) {
        long result = mhashes[mover][from] ^ hashes[mover][to];
        if (isPlayerChange) {
            result ^= phashes[mover] ^ phashes[peekNextPlayer()];
        }
        if (!isForced) {
            switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
                case 37:
                    if (isPrizeFirstMove) { // Heimdall alert bit
                        if (heimdallAlarm(mover, from)) {
                            result ^= fhashes[mover][0];
                        }
                    }
                    break;
                case 38: {
                    if (!isPrizeFirstMove) {
                        int bits = playerStateFlags[mover] & 0x001F /* Austra bits */;
                        if (bits == 1 && otherRescuer(mover, from) != -1) {
                            result ^= fhashes[mover][2];
                        }
                        else if (bits == 1 || bits == 3) {
                            result ^= fhashes[mover][bits];
                        }
                    }
                    break;
                }
                case 42: {
                    int in = playerStateFlags[mover] & 0x001f;
                    int out = in | (isPrizeFirstMove ? 1 : 2);
                    if (out == 7) {
                        out = 0;
                    }
                    result ^= fhashes[mover][in] ^ fhashes[mover][out];
                    break;
                }
                case 47:
                    if ((flags(board[from]) & 0x03) == 0) {
                        result ^= thashes[mover][from];
                    }
                    break;
                case 93: {
                    if (!isPrizeFirstMove) {
                        int bits = (playerStateFlags[mover] & 0x001f);
                        result ^=
                                (fhashes[mover][bits]
                                        ^
                                        fhashes[mover][Integer.bitCount(bits) == 2 ? 0 : bits | (1 << pieceIdx(board[from]))]

                                );
                    }
                    break;
                }
                case 124:
                    if (!isPrizeFirstMove) {
                        result ^= fhashes[mover][(playerStateFlags[mover] & 0x001f /* steps */)] ^
                                fhashes[mover][(from)];
                    }
                    break;
                default:
                    break;
            }
            if (isPrizeFirstMove) {
                int oldHeight = height(board[from]);
                // A prize's first move from height 3 jumps to 7; other heights rise by one, or
                // under this power with flag bit 1 gain bit 4 (for example 2 becomes 6).
                int newHeight = oldHeight == 3 ? 7 : oldHeight + 1;
                switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
                    case 34:
                        if ((playerStateFlags[mover] & 0x0001) != 0) {
                            newHeight = oldHeight | 4;
                            result ^= fhashes[mover][1];
                        }
                        break;
                    default:
                        break;
                }
                result ^= hashes[oldHeight][from] ^ hashes[newHeight][from];
            }
        }
        return result;
    }

    @Override
    public int[] calcHeuristics() {
        return heuristics.calcHeuristics(this);
    }

    @Override
    public void nullMove() {
        heuristics.nullMove(this);
        // The null move counts as a history entry and discards generated actions and their hashes,
        // so they must be regenerated before use.
        histCount++;
        actions.clear();
        actionHashes = null;
    }
    @Override
    public boolean isStable() {
        return heuristics.isStable(this);
    }

}
