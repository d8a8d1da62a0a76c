package game.Jotunheim;

import aiai.core.action.ActionInstance;

import game.Jotunheim.actions.Build;
import game.Jotunheim.actions.BuildDome;
import game.Jotunheim.actions.CheloneOptions;
import game.Jotunheim.actions.CustomStep;
import game.Jotunheim.actions.GerasPass;
import game.Jotunheim.actions.IcarusChoose;
import game.Jotunheim.actions.IcarusResult;
import game.Jotunheim.actions.JotunheimCompositeAction;
import game.Jotunheim.actions.Pass;
import game.Jotunheim.actions.RemoveTile;
import game.Jotunheim.actions.SpecialTurn;
import game.Jotunheim.actions.Step;
import game.Jotunheim.actions.TycheResult;
import game.Jotunheim.state.JotunheimState;
import java.util.HashMap;

public final class JotunheimGame extends JotunheimBaseGame {

    protected int[] board;
    int [][] pieces;
    int last;

    int[] playerStateFlags;

    JotunheimPowers[] powers;
    JotunheimState state;

    private static final int M_DOMED_OR_OCCUPIED;

    long[][] fhashes;

    void addBasicMovements(int player) {
        if (state.isAdd) placeBuilder(player, null);

        if (state.isMove) {
            stepMoves(player, state.advanceState());
            powers[player].extraRescuerMoves(this, player);
        }
        if (state.isBuild) {
            buildMoves(player, last, true, state.advanceState());

            int oldLength = actions.size();
            powers[player].extraBuilds(this, player);

            // Deduplication runs only when the power's extra builds added something, so the common
            // case skips building the hash map.
            if (oldLength != actions.size()) {
                // Drop duplicate actions that the extra builds may have added
                HashMap<Long, ActionInstance> actionSet = new HashMap<>(actions.size());

                // Actions are keyed by relativeHash(null); two actions with equal hashes collapse
                // to one, and the later one in list order wins. The rebuilt list follows HashMap
                // order, not the original order.
                for (ActionInstance action : actions) {
                    actionSet.put(action.relativeHash(null), action);
                }

                // The list is rewritten only when a duplicate was found; otherwise the original
                // order is kept.
                if (actionSet.size() < actions.size()) {
                    actions.clear();
                    actions.addAll(actionSet.values());
                }
            }
        }
        if (state.isRemove) {
            removeBlockMoves(player, last, true, state.advanceState());
        }

        // Bit 0x00004000 of the player's flags gates a post-pass over the already collected
        // actions, so it must run after every generator above has added its actions.
        if ((playerStateFlags[player] & 0x00004000) != 0) {
            oureaActionFilter(player);
        }

        // The Geras pass is offered only at the very start of the player's turn, when the current
        // state equals the power's start state; later states in the same turn get no Geras pass.
        if (gerasNeedPass(player) && state == powers[player].startState(this, player)) {
            addGerasPass(player);
        }

        switch (state) {
            case MOVE_PRIZE:
                stepPrize(player, powers[player].afterPrizeState(this, player));
                powers[player].extraPrizeMoves(this, player);
                break;// Prize Moves

            case EXTRA_RESCUER_ACT:
                addPassAction(player);

                actions.add(new SpecialTurn(fhashes[player][1], "Extra Rescuer Activation", JotunheimState.MOVE_BUILDER));
                break;

            case GAEA_ADD_WORKER:
                gaeaAddWorker(player);

                break;

            case GERAS_PASS:
                addGerasPass(player);
                addPassAction(player, false, 0, powers[player].startState(this, player));

                break;

            case MNEMOSYNE_UNDO:
                mnemosyneUndo(player);

                break;

            case MNEMOSYNE_WORKER:
                mnemosyneWorkerToken(player);

                break;

            case MNEMOSYNE_BUILD_DOME:
                mnemosyneBuildToken(player);

                break;

            case PROTEUS:
                // The setup actions to offer depend on whether pieces[1][0] is still -1, that is,
                // whether player 1's first piece slot is still empty.
                if (pieces[1][0] == -1)
                    powers[player].setupActionsEarly(this, player);
                else
                    powers[player].setupActionsLate(this, player);

                break;

            case SISYPHUS_PULL_DOME:
                // The low five bits of the player's flags hold a small counter (0 to 31) that
                // several states below reuse; here it is passed to sisyphusPullDome.
                int c = playerStateFlags[player] & 0x1F;

                addPassAction(player, false, 0, JotunheimState.BUILD_OR_REMOVE);
                sisyphusPullDome(player, false, c);

                break;

            case BUILD_IF_TRIGGERED:
                castorPolluxBuilds(player);
                addPassAction(player);

                break;

            case BUILD_CASTOR_POLLUX:
                castorPolluxBuilds(player);

                break;

            case ANYTHING:
                addAnything(player);

                break;

            case ONLY_MOVE_BUILDER: {
                c = playerStateFlags[player] & 0x1F;

                // This is the counter read from the low five bits. The expression indexes c - 3,
                // so it assumes c is at least 3, or the array index goes negative.
                long hash = fhashes[player][c] ^ fhashes[player][c - 3];

                actions.add(new CheloneOptions(hash, -3, "Chelone Extra Turn", JotunheimState.EXTRA_TURN));
                addPassAction(player);

                break;
            }

            case ICARUS_CHOOSE:
                // The "no throw" choice is left out only when flag 0x80 is set and the power can
                // step up a single level; the move choice and the throw values 2 to 8 are always
                // offered.
                if ((playerStateFlags[player] & 0x80) == 0 || !powers[player].canStepUpSingle(this, player))
                    actions.add(new IcarusChoose(fhashes[player][1], 0, JotunheimState.BUILD_OR_REMOVE));
                actions.add(new IcarusChoose(fhashes[player][1], 1, JotunheimState.MOVE_BUILDER));

                for (int i = 2; i <= 8; i++) {
                    actions.add(new IcarusChoose(fhashes[player][i], i, JotunheimState.ICARUS_THROW));
                }

                break;

            case ICARUS_THROW:
                switch (powers[player]) {
                    case ICARUS: {
                        // The XOR swaps the hash entry for the stored counter with the entry for
                        // 1, so the state hash reflects the counter being reset.
                        long hash = fhashes[player][playerStateFlags[player] & 0x1F] ^ fhashes[player][1];

                        actions.add(new IcarusResult(hash, false, JotunheimState.BUILD_OR_REMOVE));
                        actions.add(new IcarusResult(0L, true, JotunheimState.MOVE_BUILDER));

                        // These cases return rather than break. That skips nothing extra today,
                        // because the switch is the last statement in the method.
                        return;
                    }

                    case DAEDALUS:
                        for (int i = 1; i <= 8; i++) {
                            long hash = fhashes[player][2] ^ fhashes[player][i];

                            actions.add(new IcarusChoose(hash, i, JotunheimState.MOVE_BUILDER));
                        }

                        return;

                    default:
                        return;
                }

            case ODIN_REMOVE_BLOCKS:
                addPassAction(player);
                odinRemoveBlocks(player, false);

                break;

            case THESEUS_REMOVE_WORKER:
                addPassAction(player);
                theseusRemoveWorker(player, false);

                break;

            case TYCHE_DRAW:
                c = playerStateFlags[player] & 0x1F;

                // The "draw again" result exists only once the counter is above zero. It also XORs
                // in the swap from the current mover to the next player, because that result ends
                // the turn.
                if (c > 0) {
                    long hash = fhashes[player][c];

                    hash ^= fhashes[player][c - 1];

                    hash ^= phashes[mover] ^ phashes[peekNextPlayer()];

                    actions.add(new TycheResult(hash, true, JotunheimState.END_OF_TURN));
                }

                // The "stop" result always exists and moves the counter's hash entry to slot 6.
                long hash = fhashes[player][c];

                hash ^= fhashes[player][6];

                actions.add(new TycheResult(hash, false, JotunheimState.EXTRA_TURN));

                break;

            case REMOVE_BLOCK_MANIAE:
                maniaeSelectWorker(player);

                break;

            case SELECT_WORKER_NEMESIS:
                addPassAction(player);
                nemesisSwap(player, false);

                break;

            case ARES_REMOVE_BLOCK:
                aresRemoveBlockMoves(player, otherRescuer(player, last));

                break;

            case KRONOS_PLACE:
                khionePlace(player);

                break;

            case KHIONE_FREEZE:
                khioneRandomFreezes(player);

                break;

            case OCEANUS_PLACE:
                oceanusPlace(player);

                break;

            case AEOLUS_WIND:
                aeolusWind(player);

                break;

            case HELIOS_DOUBLE_MOVE:
                // prepareForStep is turned on only around the prize's own step and turned off
                // before the other pieces step. Reordering these calls would change which steps it
                // affects.
                prepareForStep(player, true);
                stepWorker(player, pieces[player][0], false, JotunheimState.END_OF_TURN);
                prepareForStep(player, false);

                // Only slots 1 and 2 are scanned; empty slots hold -1 and are skipped.
                for (int i = 1; i < 3; i++)
                    if (pieces[player][i] != -1)
                        stepWorker(player, pieces[player][i], false, JotunheimState.END_OF_TURN);

                break;

            case TALUS_MOVE_BUILDERS:
                talusMoves(player, last);
                break;

            case CHARYBDIS_PLACE:
                charybdisPlaceToken(player);

                break;

            case NOW_WHAT_DID_I_DO:
                chaosDraw(findChaos(), JotunheimState.CHAOS_END_OF_TURN);

                break;

            case CARYATIDS_BEFORE_MOVEMENT:
                caryatidsMoves(player, last);

                break;

            case DIONYSIS_ACTVATION:
                dionysusExtraTurn(player);

                break;

            case CHAOS_TURN:
                chaosDraw(findChaos(), JotunheimState.CHAOS_EXTRA_TURN);

                break;

            default:
                break;
        }
    }

    void addAnything(int player) {
        // The low three bits record which kinds of action were already used: bit 1 for a prize
        // step, bit 2 for a step, bit 4 for a build or remove. Once two of them are used (bitCount
        // at least 2), the next action ends the turn; for example, c=3 leaves only build or
        // remove, and that goes to END_OF_TURN.
        int c = playerStateFlags[player] & 0x1F;
        JotunheimState state = (Integer.bitCount(c) < 2 ? JotunheimState.ANYTHING : JotunheimState.END_OF_TURN);

        if ((c & 1) == 0)
            stepPrize(player, state);
        if ((c & 2) == 0)
            stepMoves(player, state);
        if ((c & 4) == 0) {
            // When last is -1 no builder is fixed yet, so the builds and removes are not marked
            // implicit, and removeBlockMoves loops over every builder.
            buildMoves(player, last, last != -1, state);
            removeBlockMoves(player, last, last != -1, state);
        }
    }

    boolean isDomed(int player, int c) {
        int h = board[c];

        // A height of 4 or more counts as a dome.
        if (height(h) >= 4) return true;

        // The low two flag bits on a cell hold the token owner's player index, and 0 means no
        // token.
        int token = flags(h) & 3;
        if (token != 0) {
            switch (powers[token]) {
                case KHIONE:
                    return true;

                case PROMETHEUS:
                    if (token != player) return true;
                    break;

                default:
                    break;
            }
        }

        return false;
    }

    boolean isObstructed(int player, int to) {
        if (owner(board[to]) != 0 || isDomed(player, to)) return true;

        return false;
    }

    boolean isObstructedForMovement(int player, int to) {
        if ((board[to] & M_DOMED_OR_OCCUPIED) != 0 || protectedCell(player, to, true, false)) return true;

        return false;
    }

    boolean protectedCell(int player, int c, boolean move, boolean build) {
        // This extra rule applies only during MOVE_PRIZE, while flag 0x00800000 is set. It takes 3
        // - mover as the opponent, so it assumes two players.
        if ((playerStateFlags[player] & 0x00800000) != 0 && move && state == JotunheimState.MOVE_PRIZE) {
            int v = 3 - mover;

            int from = pieces[player][0];
            int pm = pieces[v][0];

            int mDir = JotunheimConstants.multimoveDirection[pm][c];

            // Cells in line behind the other prize, reachable along a run of obstructions, are protected
            if (mDir != -1 && height(board[pm]) >= height(board[c])) {
                int xv = JotunheimConstants.nextCellInDirection[mDir][pm];

                // The recursive call uses the build variant, so move is false and the MOVE_PRIZE
                // block cannot recurse again.
                while (xv != -1 && (xv == from ? protectedCell(player, xv) : isObstructed(v, xv))) {
                    if (xv == c) return true;

                    xv = JotunheimConstants.nextCellInDirection[mDir][xv];
                }
            }
        }
        int h = flags(board[c]);
        int owner = h & 3;

        if (owner == 0) return false;

        switch (powers[owner]) {
            case PROMETHEUS:
                if (owner != player) return true;
                break;

            case HEPHAESTUS:
                // A Hephaestus cell blocks everything except its own owner's movement.
                if (move && owner == player) return false;
                return true;

            case ARTEMIS:
                if (build) return true;
                break;

            case KHIONE:
                return true;

            case JORMUNGAND:
            case HARPIES:
                if (move && owner != player) return true;
                break;

            default:
                break;
        }

        return false;
    }

    boolean protectedCell(int player, int c) {
        return protectedCell(player, c, false, true);
    }

    boolean limusCell(int player, int xl) {
        if ((playerStateFlags[player] & 0x00000100) == 0) return false;

        for (int l = 1; l <= numPlayers; l++) {
            if (l == player) continue;

            if (powers[l] != JotunheimPowers.LIMUS) continue;

            for (int s : pieces[l]) {
                if (s < 0) continue;

                if (JotunheimConstants.isAdjacent[s][xl]) return true;
            }
        }
        return false;
    }

    public int otherRescuer(int player, int man) {
        // If man is neither builder, the result is builder slot 1.
        return pieces[player][1] == man ? pieces[player][2] : pieces[player][1];
    }

    public void addPassAction(int player, boolean flipPlayer, long h, JotunheimState state) {
        // When flipPlayer is true, the hash also swaps the current mover's key for the next
        // player's key, so the pass ends the turn in the hash as well as in the state.
        h ^= flipPlayer ? phashes[mover] ^ phashes[peekNextPlayer()] : 0;

        actions.add(new Pass(h, state));
    }

    public void addPassAction(int player) {
        addPassAction(player, true, 0, JotunheimState.END_OF_TURN);
    }

    public void addGerasPass(int player) {
        long h = phashes[player] ^ phashes[peekNextPlayer()];

        actions.add(new GerasPass(h));
    }

    public ActionInstance applyHarpies(int player, int from, int xl, int xd, ActionInstance action, JotunheimState state) {
        int owner = owner(board[from]);

        if ((playerStateFlags[owner] & 0x00010000) == 0) return action;

        return skate(player, from, xl, xd, action, false, state);
    }

    public ActionInstance skate(int player, int from, int xl, int xd, ActionInstance action, boolean forceHarpies, JotunheimState state) {
        // The action is applied to a copy so the slide can be judged on the resulting board; this
        // game is left untouched.
        JotunheimGame result = new JotunheimGame(this);
        result.applyAction(action);

        // No slide happens once the game has a winner, or when the mover has flag 0x00001000.
        // Otherwise it needs forced Harpies or the Harpies flag on the owner of the piece at the
        // source cell.
        if (result.winner <= 0 && (result.playerStateFlags[mover] & 0x00001000) == 0
                && (forceHarpies || (result.playerStateFlags[owner(board[from])] & 0x00010000) != 0)) {
            int[] skates = JotunheimConstants.nextCellInDirection[xd];

            int to = xl;
            int cLevel = height(result.board[to]);

            // Keep sliding in the same direction until blocked
            for (int next = skates[to]; next != -1; next = skates[to]) {
                int nLevel = height(result.board[next]);

                // A normal Harpies slide stops before any step upward. A forced slide stops only
                // before a dome-height cell. Both stop at obstructed cells.
                if ((forceHarpies ? nLevel >= 4 : nLevel > cLevel) || result.isObstructed(mover, next)) break;

                to = next;
                cLevel = nLevel;
            }

            if (to != xl) {
                JotunheimCompositeAction.Builder ca = new JotunheimCompositeAction.Builder();

                ca.addAction(action);
                ca.addAction(new Step(-1, xl, to, false, true, null));
                ca.expandKeyCells();

                // When the moved piece is the prize, last is reset to -1 so no builder is implied.
                if (from == pieces[player][0])
                    ca.setLast(-1);

                // The composite hash is the original action's hash XOR the forced step's delta, so
                // it matches the board after both steps.
                long h = action.relativeHash(this) ^ hashForStep(xl, to, false, true, false);

                return ca.Build(h, from, xl, state);
            }
        }
        return action;
    }

    private void addMoveActionHelper(ActionInstance ai, int from, int xd, int dir,
                                     boolean forceAction, JotunheimState state) {
        ActionInstance action = ai;

        if (!forceAction) {
            action = applyHarpies(mover, from, xd, dir, action, state);
        }

        actions.add(action);
    }

    public void addMoveAction(final int from, final int xd, final boolean prize, boolean advanceMover,
                              final boolean forceAction, final JotunheimState state) {
        boolean actualPrize = prize && !forceAction;

        int dir = JotunheimConstants.moveDirection[from][xd];
        int xl = xd;

        long h = hashForStep(from, xd, actualPrize, forceAction, advanceMover);
        ActionInstance action;

        // A direction of -1 means the destination is not a plain adjacent step. Jormungand uses a
        // wrap direction, and other powers take the direction from the middle cell of a two-cell
        // jump.
        if (dir == -1) {
            if (powers[mover] == JotunheimPowers.JORMUNGAND) {
                dir = JotunheimConstants.wrapDirection[from][xd];
            } else {
                int cell = JotunheimConstants.middleCell[from][xd];

                if (cell != -1)
                    dir = JotunheimConstants.moveDirection[from][cell];
                else if (!forceAction)
                    throw new AssertionError("Move without a direction");
            }

            // A CustomStep keeps both the final cell and the direction, so later slides can use
            // them.
            action = new CustomStep(h, from, xd, actualPrize, forceAction, xd, dir, state);
        } else
            action = new Step(h, from, xd, actualPrize, forceAction, state);

        if (!forceAction) {
            // When the destination redirects, the final cell changes and the hash is recomputed
            // for it, while the direction and the original destination are kept.
            int nxl = charybdisDest(xd, false);
            if (nxl != -1) {
                h = hashForStep(from, nxl, actualPrize, forceAction, advanceMover);

                xl = nxl;
                action = new CustomStep(h, from, xl, actualPrize, forceAction, xd, dir, state);
            }

            switch (powers[mover]) {
                case HORUS:
                    if (!prize) {
                        int step = pieces[mover][0];

                        if (JotunheimConstants.isAdjacent[step][from]) {
                            JotunheimCompositeAction.Builder ca = new JotunheimCompositeAction.Builder();

                            ca.addAction(action);
                            ca.addAction(new Step(-1, step, from, false, true, null));
                            ca.setLast(xl);
                            ca.setJoinCharacter("&");

                            h = action.relativeHash(this) ^ hashForStep(step, from, false, true, false);
                            addMoveActionHelper(ca.Build(h, from, xl, state), from, xl, dir, forceAction, state);
                        }
                    }

                    break;

                case JIZO:
                    if (!prize) {
                        for (int step : pieces[mover]) {
                            if (step == -1 || step == from || step == pieces[mover][0]) continue;

                            JotunheimCompositeAction.Builder ca = new JotunheimCompositeAction.Builder();

                            ca.addAction(action);
                            ca.addAction(new Step(-1, step, from, false, true, null));
                            ca.setLast(xl);
                            ca.setJoinCharacter("&");

                            h = action.relativeHash(this) ^ hashForStep(step, from, false, true, false);
                            addMoveActionHelper(ca.Build(h, from, xl, state), from, xl, dir, forceAction, state);
                        }

                        // For Jizo the plain move is never added; only the swap-back variants are.
                        return;
                    }

                    break;

                case BIFROST:
                    if (!prize) {
                        // This maps a piece's board index to the slot whose piece is pulled back
                        // into the vacated cell.
                        int[] idx = {0, 3, 4, 1, 2};
                        int step = pieces[mover][idx[pieceIdx(board[from])]];

                        // With no paired piece, no move is added at all.
                        if (step == -1) return;

                        JotunheimCompositeAction.Builder ca = new JotunheimCompositeAction.Builder();

                        ca.addAction(action);
                        ca.addAction(new Step(-1, step, from, false, true, null));
                        ca.setLast(xl);

                        h = action.relativeHash(this) ^ hashForStep(step, from, false, true, false);
                        action = ca.Build(h, from, xl, state);
                    }
                    break;

                case SKADI:
                    ActionInstance ai = skate(mover, from, xd, dir, action, true, state);

                    // A Skadi slide adds the slid variant as well as the plain move.
                    if (ai != action) {
                        addMoveActionHelper(ai, from, xl, dir, forceAction, state);
                    }

                    break;

                case INESA:
                case VALKYRIES:
                    if (!prize) {
                        for (int step : JotunheimConstants.onboardNeighbours[from]) {
                            if (pieceIdx(board[step]) == 0) continue;
                            // Only Valkyries may pull their own pieces; Inesa skips the mover's
                            // own pieces.
                            if (powers[mover] != JotunheimPowers.VALKYRIES && owner(board[step]) == mover) continue;

                            JotunheimCompositeAction.Builder ca = new JotunheimCompositeAction.Builder();

                            ca.addAction(action);
                            ca.addAction(new Step(-1, step, from, false, true, null));
                            ca.setLast(xl);
                            ca.setJoinCharacter("&");

                            h = action.relativeHash(this) ^ hashForStep(step, from, false, true, false);
                            addMoveActionHelper(ca.Build(h, from, xl, state), from, xl, dir, forceAction, state);
                        }
                    }

                    break;

                default:
                    break;
            }
        }

        addMoveActionHelper(action, from, xl, dir, forceAction, state);
    }

    public void addBuildAction(int man, int xd, int nLevel, boolean advanceMover, JotunheimState state) {
        long h = hashForBuild(xd, nLevel, man, advanceMover);
        actions.add(new Build(h, xd, man, state));
    }

    public void addBuildDomeAction(int man, int xd, int nLevel, JotunheimState buildState, boolean advanceMover, JotunheimState state) {
        long h = hashForBuild(xd, nLevel, man, advanceMover);
        actions.add(new BuildDome(h, xd, nLevel, man, buildState, state));
    }

    public void removeBlockMoves(int player, int man, boolean implicit, JotunheimState nextState) {
        // When man is -1, this recurses once for each non-prize piece the player has, with
        // implicit false.
        if (man == -1) {
            for (int other : pieces[player]) {
                if (other == pieces[player][0] || other == -1) continue;

                removeBlockMoves(player, other, false, nextState);
            }

            return;
        }

        JotunheimState finalState = nextState;
        boolean under = false;

        switch (powers[player]) {
            case MAKER:
            case THESEUS:
                finalState = JotunheimState.BUILD;
                break;

            case ODIN:
                if (odinRemoveBlocks(player, true))
                    finalState = JotunheimState.ODIN_REMOVE_BLOCKS;
                break;

            case HYPNUS:
                if ((playerStateFlags[player] & 1) != 0)
                    finalState = JotunheimState.MOVE_BUILDER;
                break;

            case POSEIDON:
                if ((playerStateFlags[player] & 0x00002000) == 0)
                    finalState = JotunheimState.EXTRA_RESCUER_ACT;
                break;

            case RHEA:
                if (pieceIdx(board[man]) == 1)
                    finalState = JotunheimState.BUILD;
                break;

            case CARYATIDS:
                under = true;
                break;

            case PROTEUS:
            case SISYPHUS:
                // This reads the game's field state, not nextState. Outside BUILD_OR_REMOVE a pass
                // is also offered.
                if (state == JotunheimState.BUILD_OR_REMOVE)
                    finalState = JotunheimState.REMOVE;
                else
                    addPassAction(player);
                break;

            case ARES:
                finalState = JotunheimState.ARES_REMOVE_BLOCK;
                break;

            default:
                break;
        }

        for (int xd : JotunheimConstants.onboardNeighbours[man]) {
            final int bh = board[xd];
            int h = height(bh);

            // Normally only an unoccupied height-1 block can be removed. Caryatids may also remove
            // a block from under any occupied cell with height greater than 0.
            boolean remove = (under ? (h == 1 || (h > 0 && owner(bh) != 0)) :
                    (h == 1 && owner(bh) == 0));

            if (!remove) continue;

            if (!protectedCell(player, xd)) {
                long hash;

                // The hash advances the player only when this removal ends the turn.
                hash = hashForRemove(xd, finalState == JotunheimState.END_OF_TURN);

                actions.add(new RemoveTile(hash, xd, implicit ? -1 : man, finalState));
            }
        }

        powers[player].extraRemoves(this, player);
    }
}
