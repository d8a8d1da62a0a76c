package game.Santorini;

import aiai.core.action.ActionInstance;

import game.Santorini.actions.Build;
import game.Santorini.actions.BuildDome;
import game.Santorini.actions.CheloneOptions;
import game.Santorini.actions.CustomStep;
import game.Santorini.actions.GerasPass;
import game.Santorini.actions.IcarusChoose;
import game.Santorini.actions.IcarusResult;
import game.Santorini.actions.Pass;
import game.Santorini.actions.PlaceBuilder;
import game.Santorini.actions.RemoveTile;
import game.Santorini.actions.RemoveWorker;
import game.Santorini.actions.Resign;
import game.Santorini.actions.SantoriniCompositeAction;
import game.Santorini.actions.Step;
import game.Santorini.actions.TycheResult;
import game.Santorini.state.SantoriniState;
import java.util.HashMap;

/**
 * Represents a board configuration and legal moves in a game of Santorini.
 *
 */
public final class SantoriniGame extends SantoriniBaseGame {

    protected int[] board;
    int[][] pieces;
    int last;
    int[] playerStateFlags;
    SantoriniPowers[] powers;
    SantoriniState state;
    private static final int M_DOMED_OR_OCCUPIED;
    long[][] mhashes, fhashes;

    void addBasicMovements(int curPlayer) {
        int oldLength;
        if (state.isAdd) placeBuilder(curPlayer, null);
        if (state.isMove) {
            stepMoves(curPlayer, state.advanceState());
            powers[curPlayer].extraMoves(this, curPlayer);
        }
        if (state.isBuild) {
            buildMoves(curPlayer, last, true, state.advanceState());

            oldLength = actions.size();
            powers[curPlayer].extraBuilds(this, curPlayer);

            // drop duplicate actions added by the power's extra builds
            if (oldLength != actions.size()) {
                // Actions are keyed by their relative hash, so two actions with the same hash
                // count as duplicates and only the last one put survives. The rebuilt list does
                // not keep the original order.
                HashMap<Long, ActionInstance> actionSet = new HashMap<>(actions.size());
                for (ActionInstance action : actions)
                    actionSet.put(action.relativeHash(null), action);
                // The list is rebuilt only when a duplicate was found; otherwise the original
                // order is left as it was.
                if (actionSet.size() < actions.size()) {
                    actions.clear();
                    actions.addAll(actionSet.values());
                }
            }
        }
        // The Geras pass is offered only at the power's start state, so it appears once per turn
        // and not on later sub-steps.
        if (gerasNeedPass(curPlayer)) {
            if (state == powers[curPlayer].startState(this, curPlayer)) addGerasPass(curPlayer);
        }
        switch (state) {
            case CADMUS_ADD:
                cadmusAdd(curPlayer);
                break;
            case CADMUS_REMOVE:
                cadmusRemove(curPlayer);
                break;
            case CADMUS_TOOTH:
                cadmusTooth(curPlayer);
                break;
            case CHOOSE_CHARYBDIS:
                charybdisPlaceToken(curPlayer);
                break;
            case CHOOSE_GAEA:
                gaeaAddWorker(curPlayer);
                break;
            case CHOOSE_OCEANUS:
                oceanusPlace(curPlayer);
                break;
            case CHOOSE_PHILOTES:
                philotesCards(curPlayer);
                break;
            case CHOOSE_XENOPHANES:
                khionePlace(curPlayer);
                break;
            case CARYATIDS_MOVE:
                caryatidsMoves(curPlayer, last);
                break;
            case AEOLUS_WIND:
                aeolusWind(curPlayer);
                break;
            case DIONYSUS_EXTRA_TURN:
                dionysusExtraTurn(curPlayer);
                break;
            case DIONYSUS_PLACE:
                addPassAction(curPlayer);
                break;
            case GAEA_MOVE:
                removeBlockMoves(curPlayer, otherWorker(curPlayer, last));
                break;
            case GERAS_PASS:
                addGerasPass(curPlayer);
                addPassAction(curPlayer, false, 0, powers[curPlayer].startState(this, curPlayer));
                break;
            case HYDRA_PROMETHEUS_ELIGIBLE:
                hydraMoves(curPlayer, last);
                break;
            case KHIONE_FREEZE:
                khioneRandomFreezes(curPlayer);
                break;
            case MANIAE_SELECT:
                maniaeSelectWorker(curPlayer);
                break;
            case MEDEA_REMOVE:
                addPassAction(curPlayer);
                medeaRemoveBlocks(curPlayer, false);
                break;
            case METIS_PASS:
                metisMoves(curPlayer);
                break;
            case MNEMOSYNE_BUILD_TOKEN:
                mnemosyneBuildToken(curPlayer);
                break;
            case MNEMOSYNE_UNDO:
                mnemosyneUndo(curPlayer);
                break;
            case MNEMOSYNE_WORKER_TOKEN:
                mnemosyneWorkerToken(curPlayer);
                break;
            case NEMESIS_SWAP:
                addPassAction(curPlayer);
                nemesisSwap(curPlayer, false);
                break;
            case PHOBOS_SCARE:
                addPassAction(curPlayer);
                phobosScareWorker(curPlayer, false);
                break;
            case PROCRUSTES:
                procrustesMoves(curPlayer);
                break;
            case SISYPHUS_PULL:
                addPassAction(curPlayer, false, 0, SantoriniState.BUILD);
                sisyphusPullDome(curPlayer, false, playerStateFlags[curPlayer] & 31);
                break;
            case SPAWN_PLACEMENT:

                // A value of -1 in the second player's first worker slot means that player has not
                // placed yet, so the early setup actions apply; otherwise the late ones do.
                if (pieces[1][0] == -1)
                    powers[curPlayer].setupActionsEarly(this, curPlayer);
                else
                    powers[curPlayer].setupActionsLate(this, curPlayer);
                break;
            case SPHINX_MOVE:
                talusMoves(curPlayer, last);
                break;
            case SPLIT_OPPONENT_SHIELD:
                addPassAction(curPlayer);
                break;
            case THESEUS_REMOVE:
                addPassAction(curPlayer);
                theseusRemoveWorker(curPlayer, false);
                break;
            case TYCHE_CHOOSE:
                long hrel;
                // The low five bits of the player's state flags hold a counter that indexes
                // fhashes; each action hash XORs out the current counter hash and XORs in the
                // target one.
                int c = playerStateFlags[curPlayer] & 31;
                // The end-of-turn result needs a lower counter to step back to, so it is skipped
                // when the counter is 0.
                if (c > 0) {
                    hrel = fhashes[curPlayer][c]
                            ^ fhashes[curPlayer][c - 1]
                            ^ playerChangeHash();
                    actions.add(new TycheResult(hrel, true, SantoriniState.END_OF_TURN));
                }
                // The extra-turn result moves the counter hash from c to slot 6 and keeps the same
                // player, so no player-change hash is added.
                hrel = fhashes[curPlayer][c]
                        ^ fhashes[curPlayer][6];
                actions.add(new TycheResult(hrel, false, SantoriniState.EXTRA_TURN));
                break;
            case ICARUS_ACTIVATE:
                long icHash = fhashes[curPlayer][1];
                switch (powers[curPlayer]) {
                    case CHORONZON:
                        actions.add(new IcarusChoose(0, 0, SantoriniState.MOVE_BUILDER));
                        // Here choices 1 to 6 map to fhashes slots 2 to 7, one above the choice.
                        for (int i = 1; i < 7; i++) {
                            hrel = icHash ^ fhashes[curPlayer][i + 1];
                            actions.add(new IcarusChoose(hrel, i, SantoriniState.ICARUS_THROW));
                        }
                        break;
                    case ICARUS:
                        // The stay-on-ground option is offered when flag bit 7 is clear or no
                        // single step up is possible.
                        if ((playerStateFlags[curPlayer] & 1 << 7) == 0 || !powers[curPlayer].canStepUpSingle(this, curPlayer)) {
                            hrel = icHash ^ fhashes[curPlayer][1];
                            actions.add(new IcarusChoose(hrel, 0, SantoriniState.BUILD));
                        }
                        actions.add(new IcarusChoose(0, 1, SantoriniState.MOVE_BUILDER));
                        // Here slots 2 to 8 are the throw options, and each hash is XORed against
                        // slot 1.
                        for (int i = 2; i <= 8; i++) {
                            hrel = icHash ^ fhashes[curPlayer][i];
                            actions.add(new IcarusChoose(hrel, i, SantoriniState.ICARUS_THROW));
                        }
                        break;
                    default:
                        break;
                }
                break;
            case ICARUS_THROW:
                switch (powers[curPlayer]) {
                    case CHORONZON:
                        hrel = fhashes[curPlayer][playerStateFlags[curPlayer] & 31]
                                ^ fhashes[curPlayer][1]
                                ^ playerChangeHash();

                        // The move-again result has hash 0, so it leaves the position hash
                        // unchanged; only the end-of-turn result adds the player change.
                        actions.add(new IcarusResult(0, true, SantoriniState.MOVE_BUILDER));
                        actions.add(new IcarusResult(hrel, false, SantoriniState.END_OF_TURN));

                        actions.add(new Resign(0));
                        break;
                    case ICARUS:
                        hrel = fhashes[curPlayer][playerStateFlags[curPlayer] & 31]
                                ^ fhashes[curPlayer][1];
                        actions.add(new IcarusResult(hrel, false, SantoriniState.BUILD));
                        actions.add(new IcarusResult(0, true, SantoriniState.MOVE_BUILDER));
                        break;
                    case HEPHAESTUS:
                        for (int i = 1; i <= 8; i++) {
                            hrel = fhashes[curPlayer][2]
                                    ^ fhashes[curPlayer][i];
                            actions.add(new IcarusChoose(hrel, i, SantoriniState.MOVE_BUILDER));
                        }
                        break;
                    default:
                        break;
                }
                break;
            case CHAOS_DRAW:
                chaosDraw(findChaos(), SantoriniState.CHAOS_END_OF_TURN);
                break;
            case CHAOS_EXTRA_TURN:
                chaosDraw(findChaos(), SantoriniState.CHAOS_EXTRA_TURN);
                break;
            case CHELONE_CHOICE:
                c = playerStateFlags[curPlayer] & 31;
                // This reads slot c - 3, so the counter must be at least 3 in this state or the
                // index goes negative.
                hrel = fhashes[curPlayer][c]
                        ^ fhashes[curPlayer][c - 3];
                actions.add(new CheloneOptions(hrel, -3, "Chelone Extra Turn", SantoriniState.EXTRA_TURN));
                addPassAction(curPlayer);
                break;
            default:
                break;
        }
    }

    boolean isDomed(int otherPlayer, int startCell) {
        int val = board[startCell];
        // Height 4 means a dome.
        if (height(val) >= 4)
            return true;
        // The low two flag bits name the player whose power marks this cell; 0 means no marker.
        int duplicatePiece = flags(val) & 3;
        if (duplicatePiece != 0) {
            switch (powers[duplicatePiece]) {
                case GAEA:
                    return true;
                case GAEA_ESCAPE:
                    // A Gaea escape marker blocks every player but its owner.
                    if (duplicatePiece != otherPlayer) return true;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    boolean isObstructed(int otherPlayer, int startCell) {
        if (owner(board[startCell]) == 0 && !isDomed(otherPlayer, startCell)) {
            return false;
        } 
        return true;
    }

    boolean isObstructedForMovement(int otherPlayer, int startCell) {
        // A fast mask test for a dome or a worker comes first; the power markers are checked only
        // on cells that pass it.
        if ((board[startCell] & M_DOMED_OR_OCCUPIED) == 0 && !protectedCell(otherPlayer, startCell, true, false)) {
            return false;
        } 
        return true;
    }

    /**
     * onMove and onBuild choose which of the powers' protections apply. Markers of other powers do
     * not protect the cell.
     */
    boolean protectedCell(int otherPlayer, int startCell, boolean onMove, boolean onBuild) {
        int val = flags(board[startCell]);
        int duplicatePiece = val & 3;
        if (duplicatePiece == 0)
            return false;
        switch (powers[duplicatePiece]) {
            case PANACEA:
                // Panacea protects against everything except its own owner's moves.
                if (onMove && duplicatePiece == otherPlayer) return false;
                return true;
            case GERAS:
                if (onMove && duplicatePiece != otherPlayer) return true;
                break;
            case MEDEA_PROTECT:
                if (onMove && duplicatePiece != otherPlayer) return true;
                break;
            case GAEA_ESCAPE:
                if (duplicatePiece != otherPlayer) return true;
                break;
            case GAEA:
                return true;
            case CADMUS:
                // Cadmus markers block only building, never movement.
                return onBuild;
            case CALYPSO:
                if (onMove && duplicatePiece != otherPlayer) return true;
                break;
            case NYX:
                // Nyx protects against everything except its own owner's moves and non-build
                // actions.
                if (duplicatePiece == otherPlayer && !onBuild) return false;
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * This form checks for build-style interaction, for example removing or forcing a piece, not
     * movement.
     */
    boolean protectedCell(int otherPlayer, int startCell) {
        return protectedCell(otherPlayer, startCell, false, true);
    }

    boolean limusCell(int otherPlayer, int cell) {
        // Bit 8 of this player's flags turns the Limus check on. Without it no cell counts.
        if ((playerStateFlags[otherPlayer] & 1 << 8) == 0)
            return false;
        for (int p = 1; p <= numPlayers; p++)
            if (p != otherPlayer && powers[p] == SantoriniPowers.LIMUS)
                for (int l : pieces[p]) {
                    // Negative entries are unplaced workers and are skipped.
                    if (l >= 0 && SantoriniConstants.isAdjacent[l][cell])
                        return true;
                }
        return false;
    }

    public int otherWorker(int player, int man) {
        // This assumes two workers. If man is neither of them, the first worker is returned.
        return pieces[player][0] == man ? pieces[player][1] : pieces[player][0];
    }

    public void addPassAction(int player, boolean change, long hash, SantoriniState nextAction) {
        // A pass hands the turn over only when change is true. Otherwise just the given hash is
        // kept, so the same player continues into nextAction.
        long hrel = hash ^ (change ? playerChangeHash() : 0);
        actions.add(new Pass(hrel, nextAction));
    }

    public void addPassAction(int otherPlayer) {
        addPassAction(otherPlayer, true, 0, SantoriniState.END_OF_TURN);
    }

    public void addGerasPass(int otherPlayer) {
        actions.add(new GerasPass(playerChangeHash()));
    }

    public ActionInstance applyHarpies(int otherPlayer, int source, int dest, int direction, ActionInstance base, SantoriniState nextState) {
        int moverPiece = owner(board[source]);
        // Nothing extra happens unless the mover has bit 16 (sliding) set or Charybdis bit 8 is
        // set in the shared flags in slot 0.
        if ((playerStateFlags[moverPiece] & (1 << 16)) == 0 && (playerStateFlags[0] & 1 << 8) == 0) {
            return base;
        }

        // Sliding and Charybdis are resolved on a copy, so the real board stays as it was while
        // actions are being listed.
        SantoriniGame sim = new SantoriniGame(this);
        sim.applyOneAction(base);

        // Bit 12 of otherPlayer's flags stops any follow-up once the base move has been applied.
        // The same check is made again after Charybdis.
        if ((sim.playerStateFlags[otherPlayer] & 1 << 12) != 0) {
            return base;
        }
        SantoriniCompositeAction.Builder builder = new SantoriniCompositeAction.Builder();
        builder.addAction(base);

        boolean needAdd = false;
        int finalDest = dest;
        int tmp;
        // Apply Charybdis
        if ((sim.playerStateFlags[0] & 1 << 8) != 0) {
            tmp = sim.charybdisDest(dest, false);
            if (tmp != -1) {
                // -1 marks a forced relocation with no hash of its own; the combined hash is
                // computed at the end.
                ActionInstance charybdisAction = new Step(-1, dest, tmp, true, null);
                sim.applyOneAction(charybdisAction);
                builder.addAction(charybdisAction);
                finalDest = tmp;
                needAdd = true;
            }
        }

        // slide on in the move direction while the path is not higher and not obstructed
        tmp = finalDest;
        // A slide is skipped once the simulated move has already produced a winner.
        if (sim.winner <= 0 && (sim.playerStateFlags[otherPlayer] & 1 << 12) == 0 && (sim.playerStateFlags[moverPiece] & 1 << 16) != 0) {
            int[] directions = SantoriniConstants.nextCellInDirection[direction];
            int curh = height(sim.board[tmp]);
            for (int following = directions[tmp]; following != -1; following = directions[tmp]) {
                int fh = height(sim.board[following]);
                // The slide stops before a higher cell or an obstructed one, so it can only stay
                // level or go down. Example: heights 1,1,0,2 from the destination stop on the 0.
                if (fh > curh || sim.isObstructed(otherPlayer, following))
                    break;
                tmp = following;
                curh = fh;
            }
            if (tmp != finalDest) {
                builder.addAction(new Step(-1, finalDest, tmp, true, null));
                needAdd = true;
            }
        }

        if (!needAdd)
            return base;

        builder.expandKeyCells();
        // The composite hash treats the whole chain as one step from dest to the final cell tmp.
        long hrel = base.relativeHash(this)
                ^ hashForStep(dest, tmp, true, false);
        return builder.Build(hrel, source, dest, nextState);
    }

    private void addMoveActionHelper(ActionInstance base, int source, int dest, int direction, boolean allowMultiple, SantoriniState nextAction) {
        ActionInstance action = base;
        if (!allowMultiple) {
            // Follow-up effects apply only to single moves. Multi-cell custom moves are added
            // unchanged.
            action = applyHarpies(mover, source, dest, direction, action, nextAction);
        }

        actions.add(action);
    }

    public void addMoveAction(int src, int dest, boolean changePlayer, boolean allowMultiple, SantoriniState nextAction) {
        ActionInstance baseAction;
        int direction = SantoriniConstants.moveDirection[src][dest];
        // The loop runs exactly once; it only gives the break below a place to exit from.
        for (int actualDest = dest;;) {
            if (direction == -1) {
                // For a move two cells away, the direction is taken from the first leg through the
                // middle cell.
                int middle = SantoriniConstants.middleCell[src][dest];
                if (middle != -1) {
                    direction = SantoriniConstants.moveDirection[src][middle];
                }
                else if (!allowMultiple)
                    throw new AssertionError("Move without a direction");
                baseAction = new CustomStep(hashForStep(src, dest, allowMultiple, changePlayer), src, dest, allowMultiple, actualDest, direction, nextAction);
            }
            else {
                baseAction = new Step(hashForStep(src, dest, allowMultiple, changePlayer), src, dest, allowMultiple, nextAction);
            }

            if (!allowMultiple)
                switch (powers[mover]) {
                    default:
                        break;
                    case CUPID:
                        // XOR with 2 pairs worker slot 0 with 2 and 1 with 3. The partner is
                        // pulled into the vacated source cell.
                        int quasi = pieces[mover][pieceIdx(board[src]) ^ 2];
                        // If the partner is missing or protected, no move is generated at all for
                        // this destination.
                        if (quasi == -1 || protectedCell(mover, quasi))
                            return;
                        SantoriniCompositeAction.Builder builder = new SantoriniCompositeAction.Builder();
                        builder.addAction(baseAction);
                        builder.addAction(new Step(-1, quasi, src, true, null));
                        builder.setLast(actualDest);
                        long hrel = baseAction.relativeHash(this)
                                ^ hashForStep(quasi, src, true, false);
                        baseAction = builder.Build(hrel, src, actualDest, nextAction);
                        break;
                    case ANTEROS:
                        int count = 0;
                        for (int q : pieces[mover]) {
                            if (q != -1 && q != src && !protectedCell(mover, q)) {
                                count++;

                                builder = new SantoriniCompositeAction.Builder();
                                builder.addAction(baseAction);
                                builder.addAction(new Step(-1, q, src, true, null));
                                builder.setLast(actualDest);
                                builder.setJoinCharacter("&");

                                hrel = baseAction.relativeHash(this)
                                        ^ hashForStep(q, src, true, false);
                                addMoveActionHelper(builder.Build(hrel, src, actualDest, nextAction), src, actualDest, direction, allowMultiple, nextAction);
                            }
                        }
                        // When at least one companion pull was added, the plain move is left out.
                        if (count > 0)
                            return;
                        break;
                    case APHRODITE:
                    case PEITHO:
                        // Bit 5 set, with the mover leaving a cell next to Aphrodite for one that
                        // is not, means the move must drag a neighbour. The plain move is then not
                        // offered.
                        boolean protectedEros = (playerStateFlags[mover] & 1 << 5) != 0 &&
                                nextToAphrodite(mover, src) && !nextToAphrodite(mover, actualDest);
                        for (int c : SantoriniConstants.onboardNeighbours[src]) {
                            int val = board[c];
                            if (protectedCell(mover, c))
                                continue;
                            int otherPlayer = owner(val);
                            // Peitho may drag its own workers too, unless the forced-drag rule is
                            // active; other powers drag only opponents.
                            if (otherPlayer != 0 && ((powers[mover] == SantoriniPowers.PEITHO && !protectedEros) || otherPlayer != mover)) {
                                builder = new SantoriniCompositeAction.Builder();
                                builder.addAction(baseAction);
                                builder.addAction(new Step(-1, c, src, true, null));
                                builder.setLast(actualDest);
                                builder.setJoinCharacter("&");

                                hrel = baseAction.relativeHash(this)
                                        ^ hashForStep(c, src, true, false);
                                addMoveActionHelper(builder.Build(hrel, src, actualDest, nextAction), src, actualDest, direction, allowMultiple, nextAction);
                            }
                        }
                        if (protectedEros)
                            return;
                        break;
                }

            // Normal booring case
            addMoveActionHelper(baseAction, src, actualDest, direction, allowMultiple, nextAction);
            break;
        }

    }

    public void addBuildAction(int man, int dest, int newHeight, long hex, boolean clearPiece, SantoriniState nextAction) {
        ActionInstance instance;
        long hrel = hashForBuild(dest, newHeight, man, hex, clearPiece);
        instance = new Build(hrel, dest, man, nextAction);
        actions.add(instance);
    }

    public void addBuildDomeAction(int man, int dest, int newHeight, long hex, SantoriniState capBuild, boolean clearPiece, SantoriniState nextAction) {
        ActionInstance instance;
        long hrel = hashForBuild(dest, newHeight, man, hex, clearPiece);
        instance = new BuildDome(hrel, dest, man, capBuild, nextAction);
        actions.add(instance);
    }

    public void removeBlockMoves(int otherPlayer, int baseCell) {
        addPassAction(otherPlayer);
        for (int c : SantoriniConstants.onboardNeighbours[baseCell]) {
            int base = board[c];
            int h = height(base);
            if (h > 0) {
                // Only cells that are neither unbuilt, domed, occupied nor protected can lose a
                // block.
                if (h < 4 && owner(base) == 0
                        && !protectedCell(otherPlayer, c)) {
                    long hrel = hashForRemove(c, true);
                    actions.add(new RemoveTile(hrel, c, SantoriniState.END_OF_TURN));
                }
            }
        }
    }

    public void hydraMoves(int player, int targetCell) {
        int[] men = pieces[player];
        int pFlags = playerStateFlags[player];
        if (powers[player] == SantoriniPowers.HYDRA4) {
            boolean mod = false;
            boolean[] mods = new boolean[men.length];
            int[] neighbouring = new int[men.length];
            for (int i = 0; i < men.length; i++) {
                if (men[i] == -1)
                    continue;
                // Each worker's neighbour cells are kept as a bitmask over the 25 cells.
                neighbouring[i] = SantoriniConstants.onboardNeighbourBits[men[i]];
                for (int j = i + 1; j < men.length; j++) {
                    if (men[j] == -1)
                        continue;
                    if (SantoriniConstants.isAdjacent[men[i]][men[j]]) {
                        mod = true;
                        mods[j] = true;
                        mods[i] = true;
                    }
                }
            }

            // With no two heads adjacent, nothing has to change and the turn just passes.
            if (!mod) {
                addPassAction(player);
                return;
            }

            int[] occupancy = new int[men.length];
            for (int i = 0; i < men.length; i++) {
                // This is a 26-bit mask with every bit set, so all 25 cells start as allowed.
                occupancy[i] = 67108863;
                for (int j = 0; j < men.length; j++)
                    if (i != j) {
                        // A worker may go only where it touches no other worker, so the heads end
                        // up apart.
                        occupancy[i] &= ~neighbouring[j];
                    }
            }

            for (int c = 0; c < 25; c++) {
                int base = board[c];
                if (height(base) != 0 || isObstructed(player, c)) continue;
                for (int i = 0; i < men.length; i++) {
                    if (!mods[i]) continue;
                    if ((occupancy[i] & (1 << c)) != 0) addMoveAction(men[i], c, true, true, SantoriniState.END_OF_TURN);
                }
            }

            // If no head can move apart, each adjacent head is offered for removal instead.
            if (actions.size() == 0) {
                long baseHash = playerChangeHash();
                for (int i = 0; i < men.length; i++) {
                    if (!mods[i]) continue;
                    int m = men[i];
                    long hrel = baseHash ^ mhashes[player][m];
                    actions.add(new RemoveWorker(hrel, m, SantoriniState.END_OF_TURN));
                }
            }
            return;
        }
        // The last slot is free when it is empty and its bit in the flags is clear. An empty slot
        // with a clear flag bit earlier in the loop also counts.
        boolean free = men[men.length - 1] == -1 && (pFlags & 1 << men.length - 1) == 0;
        for (int i = 0; i < men.length - 1; i++) {
            if (men[i] != -1) {
                if (protectedCell(player, men[i])) continue;
                for (int j = i + 1; j < men.length; j++) {
                    if (men[j] != -1
                            && SantoriniConstants.isAdjacent[men[i]][men[j]]
                            && !protectedCell(player, men[j])) {
                        // When two unprotected heads touch, one of them must be removed, and this
                        // takes the place of any growth.
                        long baseHash = playerChangeHash();
                        for (int m : men) {
                            if (m != -1 && !protectedCell(player, m)) {
                                long hrel = baseHash
                                        ^ mhashes[player][m];
                                actions.add(new RemoveWorker(hrel, m, SantoriniState.END_OF_TURN));
                            }
                        }
                        return;
                    }
                }
            } else free |= (pFlags & 1 << i) == 0;
        }
        if (free) {
            boolean dead = true;
            int maxH = 3;
            int[] indices = new int[8];
            int count = 0;
            for (int c : SantoriniConstants.onboardNeighbours[targetCell]) {
                if (isObstructed(player, c)) {
                    continue;
                }
                dead = false;
                int base = board[c];
                int h = height(base);
                // Only the lowest reachable neighbours are kept. Finding a lower height restarts
                // the list. Example: heights 2,1,1,0 leave only the 0.
                if (h < maxH) {
                    maxH = h;
                    count = 0;
                }
                if (h <= maxH)
                    indices[count++] = c;
            }

            long hrel;
            for (int i = 0; i < count; i++) {
                hrel = hashForPlaceBuilder(indices[i], true);
                actions.add(new PlaceBuilder(hrel, indices[i], SantoriniState.END_OF_TURN));
            }
            // With no free neighbour, the turn passes so there is still a legal action.
            if (dead)
                addPassAction(player);
        } else
            addPassAction(player);
    }
}
