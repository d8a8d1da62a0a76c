package game.Jotunheim;

import aiai.core.action.ActionInstance;

import game.Jotunheim.actions.Build;
import game.Jotunheim.actions.BuildDome;
import game.Jotunheim.actions.ChaosDraw;
import game.Jotunheim.actions.CheloneOptions;
import game.Jotunheim.actions.DoubleBuild;
import game.Jotunheim.actions.IcarusChoose;
import game.Jotunheim.actions.IcarusResult;
import game.Jotunheim.actions.JotunheimCompositeAction;
import game.Jotunheim.actions.KhioneFreeze;
import game.Jotunheim.actions.MnemosyneOptions;
import game.Jotunheim.actions.MnemosyneToken;
import game.Jotunheim.actions.MoveCaryatids;
import game.Jotunheim.actions.MoveTalus;
import game.Jotunheim.actions.MoveWind;
import game.Jotunheim.actions.NemesisSwap;
import game.Jotunheim.actions.Pass;
import game.Jotunheim.actions.PlaceBuilder;
import game.Jotunheim.actions.PlaceToken;
import game.Jotunheim.actions.Push;
import game.Jotunheim.actions.RemoveTile;
import game.Jotunheim.actions.RemoveWorker;
import game.Jotunheim.actions.SelectWorker;
import game.Jotunheim.actions.SisyphusPush;
import game.Jotunheim.actions.SpecialTurn;
import game.Jotunheim.actions.Step;
import game.Jotunheim.actions.Swap;
import game.Jotunheim.actions.TunnelStep;
import game.Jotunheim.actions.TycheResult;
import game.Jotunheim.state.JotunheimState;

/**
 * Game state for one position: a board array of packed cell values, per-player piece locations,
 * per-player flag words and optional extra per-player data; applyOneAction mutates all of these in
 * place.
 */
public final class JotunheimGame extends JotunheimBaseGame {
    protected int[] board;
    int[][] pieces;
    int last, completeTowerCount;
    int[] playerStateFlags;
    int[][] extendedPlayerState;
    JotunheimPowers[] powers;
    JotunheimState state;
    public int turnNumber;
    public String positionAnnotation;
    public static final JotunheimPowers[] CHAOS_POWERS;
    private static final int BF_KHIONE_FREEZE_SHIFTED;
    private static final int M_WORKER_BITS;
    private static volatile int[] $SWITCH_TABLE$game$Jotunheim$JotunheimPowers;
    private static volatile int[] $SWITCH_TABLE$game$Jotunheim$state$JotunheimState;

    /**
     * Applies one action to this position by dispatching on ai.idx(); each case casts ai to the
     * class matching that index, so an index paired with a different class fails with a
     * ClassCastException, and an unknown index throws UnsupportedOperationException.
     */
    private void applyOneAction(final ActionInstance ai) {
        switch (ai.idx()) {
            case 1003: // place a worker
            {
                final PlaceBuilder cai = (PlaceBuilder) ai;
                final JotunheimState nextState = cai.nextState;
                final int cell = cai.cell();
                final int oldValue = board[cell];
                int idx = 0;
                // Under this power, placing with a BUILD_OR_REMOVE next state always uses slot
                // deploy, one past the normal slots 0..deploy-1, and records the cell in last so
                // the following build or removal refers to it.
                if (nextState == JotunheimState.BUILD_OR_REMOVE && powers[mover] == JotunheimPowers.JASON) {
                    idx = powers[mover].deploy;
                    last = cell;
                    playerStateFlags[mover] |= 0x2000;
                    state = nextState;
                } else {
                    // When extra state exists for this power, the slot index is the count held in
                    // the low five bits of the mover's flags, and that count is bumped right after
                    // it is read.
                    if (powers[mover] == JotunheimPowers.GAEA && extendedPlayerState[mover] != null) {
                        idx = playerStateFlags[mover] & 0x1f;
                        ++playerStateFlags[mover];
                        boolean gaeaDone = true;
                        // Placement counts as done only when every player with this power has
                        // placed exactly GAEA.count pieces; only then is bit 0x80 of the shared
                        // flags toggled.
                        for (int p = 1; p <= numPlayers; ++p) {
                            if (powers[p] == JotunheimPowers.GAEA && (playerStateFlags[p] & 0x1f) != JotunheimPowers.GAEA.count) {
                                gaeaDone = false;
                                break;
                            }
                        }
                        if (gaeaDone) playerStateFlags[0] ^= 0x80;
                        state = nextState;
                    } else if (powers[mover] == JotunheimPowers.THORS_GOATS && extendedPlayerState[mover] != null) {
                        final int dzValue = extendedPlayerState[mover][0];
                        idx = pieceIdx(dzValue);
                        pieces[mover][idx] = cell;
                        board[cell] = value(
                                flags(oldValue) | flags(dzValue) & 0x4d0,
                                idx,
                                mover,
                                height(oldValue));
                        extendedPlayerState[mover] = null;
                        state = cai.nextState;
                        if (powers[mover] == JotunheimPowers.THORS_GOATS) playerStateFlags[mover] |= 1;
                        // This break skips the generic slot assignment and deployment-complete
                        // check below, since the worker is already on the board.
                        break;
                    } else {
                        while (pieces[mover][idx] != -1) ++idx;
                    }
                }
                pieces[mover][idx] = cell;
                int extraFlags = 0;
                // With power flag bit 1 set, pieces at even nonzero slots (2, 4, ...) get flag 16,
                // while slots 0 and odd slots do not.
                if ((powers[mover].powerFlags & 1) != 0 && idx > 0 && (idx & 1) == 0) {
                    extraFlags = 16;
                }
                // If any player holds this power, the new piece gets flag 0x40, except slot 0
                // placed by a player who holds it.
                for (JotunheimPowers p : powers) {
                    if (p == JotunheimPowers.ATE && !(powers[mover] == JotunheimPowers.ATE && idx == 0)) {
                        extraFlags |= 0x40;
                        break;
                    }
                }
                board[cell] = value(flags(oldValue) | extraFlags, idx, mover, height(oldValue));
                // Placing the last deployable slot ends this player's placement phase; the state
                // advances only once slot 0 is filled for the player who is mover after
                // advancePlayer.
                if (idx == powers[mover].deploy - 1) {
                    advancePlayer();
                    ++turnNumber;
                    if (pieces[mover][0] != -1) state = state.advanceState();
                    break;
                }
                gaeaUpdateState();
                break;
            }
            case 1004: // skip your turn
                state = JotunheimState.GERAS_SKIP_TURN;
                gerasDecrement(mover);
                chronusVictory();
                if (powers[mover] == JotunheimPowers.ATHENA) athenaUnlock(mover);
                break;
            case 1005: // pass (choose not to do something optional)
                state = ((Pass) ai).nextState;
                // The switch tables map enum ordinals to fixed case numbers, so each case number
                // below stands for one specific power.
                switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
                    case 38:
                    case 93:
                        // With no break here, control falls into default, which only breaks.
                        playerStateFlags[mover] &= ~0x1f;
                    default:
                        break;
                }
                gaeaUpdateState();
                break;
            case 1013: // push a worker
            {
                final Push cai = (Push) ai;
                final int to = cai.getTo();
                final int tValue = board[to];
                final int from = cai.getFrom();
                final int fValue = board[from];
                final int push = cai.pushDest;
                // Order matters: the pushed worker is moved to pushDest before the pusher takes
                // its cell, and tValue and fValue are read first because occupy and vacate
                // overwrite the board.
                occupy(to, tValue, push, true);
                vacate(to, false);
                occupy(from, fValue, to, false);
                vacate(from, pieceIdx(fValue) == 0);
                last = to;
                state = cai.nextState;
                break;
            }
            case 1014: // push tile while being Sisyphus
            {
                final SisyphusPush cai = (SisyphusPush) ai;
                final int to = cai.getTo();
                // Adding 4 by XOR, which marks the tile being pushed, must not leave a complete
                // tower (height 7) counted, so the count is dropped before the bit is flipped.
                if (height(board[to]) == 7) --completeTowerCount;
                board[to] ^= 4;
                final int from = cai.getFrom();
                final int fValue = board[from];
                final int push = cai.pushDest;
                final int pValue = board[push];
                // The pushed tile adds 4 to the height of the destination; a destination at height
                // 3 becomes 7 and is counted as a complete tower.
                final int pHeight = height(pValue) + 4;
                board[push] = value(flags(pValue) & 0x3e0, 0, 0, pHeight);
                occupy(from, fValue, to, true);
                vacate(from, false);
                last = to;
                if (pHeight == 7) {
                    ++completeTowerCount;
                    // Returns without setting state if the tower completion ends the game.
                    if (chronusVictory()) return;
                }
                state = cai.nextState;
                break;
            }
            case 1011: // swap workers
            {
                final Swap cai = (Swap) ai;
                final int to = cai.getTo();
                final int tValue = board[to];
                final int from = cai.getFrom();
                final int fValue = board[from];
                switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
                    case 51:
                        final int fromFlags = flags(fValue);
                        final int idx = pieceIdx(fValue);
                        pieces[mover][idx] = to;
                        // For this power the worker rises by 4 onto the vacated cell, which keeps
                        // only masked flags, while the target cell takes the worker's flag bits at
                        // height 1.
                        board[from] = value(fromFlags & ~0x4df, 0, 0, height(fValue) + 4);
                        board[to] = value(flags(tValue) & ~0x4d0 | fromFlags & 0x4d0, idx, mover, 1);
                        break;
                    default:
                        vacate(to, false);
                        vacate(from, false);
                        occupy(to, tValue, from, true);
                        occupy(from, fValue, to, false);
                }
                last = to;
                state = cai.nextState;
                break;
            }
            case 1018: // move caryatids
            {
                final MoveCaryatids cai = (MoveCaryatids) ai;
                final int from = cai.getFrom();
                final int to = cai.getTo();
                final int toContents = board[to];
                final int fromContents = board[from];
                final int o = owner(fromContents);
                final int i = pieceIdx(fromContents);
                if (o > 0) pieces[o][i] = to;
                board[from] = value(flags(fromContents) & 0x3e0, 0, 0, height(fromContents) - 1);
                // The low bits of the mover's flags hold a cell number; XOR with from^to replaces
                // from with to only if they held from, for example 5 ^ 5 ^ 9 gives 9.
                playerStateFlags[mover] ^= from ^ to;
                // The moved piece carries a height of one, so from loses a level and to gains one,
                // and the mover is stored in the flag bits.
                board[to] = value(flags(toContents) & 0x3e0 | mover, i, o, height(toContents) + 1);
                state = cai.nextState;
                break;
            }
            case 1002: // build a dome
            {
                final BuildDome cai = (BuildDome) ai;
                final int cell = cai.cell();
                final int oldValue = board[cell];
                final int height = cai.height;
                final int flags = flags(oldValue) & 0x3e0;
                board[cell] = value(flags, 0, 0, height);
                // Height 7 is a complete tower; a win found by chronusVictory stops the update
                // before the state changes.
                if (height == 7) {
                    ++completeTowerCount;
                    gerasAnyIncrement();
                    if (chronusVictory()) return;
                }
                if (state == JotunheimState.BUILD_DOME) {
                    playerStateFlags[mover] |= 0x2000;
                    if (powers[mover] == JotunheimPowers.POLYPHEMUS) {
                        final int domeCount = playerStateFlags[mover] & 0x1f;
                        // XOR with count^(count+1) increments the dome count held in the low five
                        // bits without touching the other bits; for example 3 becomes 4.
                        playerStateFlags[mover] ^= domeCount ^ (domeCount + 1);
                    }
                }
                buildUpdateState(cai.worker, cell, cai.normalNextState);
                if (powers[mover] == JotunheimPowers.SIGYN) {
                    // last is pointed at slot 0 of the other player, which assumes exactly two
                    // players, numbered 1 and 2.
                    last = pieces[3 - mover][0];
                }
                // While a placement is still pending, this walks the players in reverse turn order
                // and chains saved states, so each pending player returns to the previous one and
                // the first player resumes the normal next state at the end.
                if ((playerStateFlags[0] & 0x80) != 0) {
                    int previous = mover;
                    int savedState = cai.normalNextState.ordinal();
                    for (int i = 1; i <= numPlayers; ++i) {
                        // For i from 1 to numPlayers this yields mover-1, mover-2 and so on,
                        // wrapping within 1..numPlayers; with 3 players and mover 1 it gives 3,
                        // then 2, then 1.
                        final int p = 1 + (mover + numPlayers - 1 - i) % numPlayers;
                        if (powers[p] == JotunheimPowers.GAEA && (playerStateFlags[p] & 0x1f) != JotunheimPowers.GAEA.count) {
                            extendedPlayerState[p] = new int[]{previous, savedState, cell};
                            savedState = JotunheimState.GAEA_ADD_BUILDER.ordinal();
                            previous = p;
                        }
                    }
                    mover = previous;
                    state = cai.nextState;
                }
                if ((playerStateFlags[0] & 0x200) != 0) {
                    final int chaos = findChaos();
                    final int[] eps = extendedPlayerState[chaos];
                    // A zero first entry is changed to 1 so the stored data records that a dome
                    // was built; the other two entries are kept.
                    if (eps[0] == 0) extendedPlayerState[chaos] = new int[]{1, eps[1], eps[2]};
                }
                break;
            }
            case 1019: // move Talus
            {
                final MoveTalus cai = (MoveTalus) ai;
                final int from = cai.getFrom();
                final int to = cai.getTo();
                final int toContents = board[to];
                // A negative from means a first placement, with nothing to clear.
                if (from >= 0) {
                    final int fromContents = board[from];
                    board[from] = value(flags(fromContents) & 0x3e0, pieceIdx(fromContents), owner(fromContents), height(fromContents));
                }
                playerStateFlags[mover] = playerStateFlags[mover] & ~0x1f | to;
                board[to] = value(flags(toContents) & 0x3e0 | mover, 0, 0, height(toContents));
                state = cai.nextState;
                break;
            }
            case 1020: // move wind
            {
                final MoveWind cai = (MoveWind) ai;
                // Bits 3-6 of the shared flags hold the wind direction; XOR swaps the old value
                // for the new one in a single step.
                final int oldDir = playerStateFlags[0] & 0x78;
                playerStateFlags[0] ^= cai.direction << 3 ^ oldDir;
                int from = JotunheimConstants.directionCells[oldDir >>> 3];
                final int fromContents = board[from];
                // Toggling 0x20 on the old direction's cell assumes the flag was set there, so it
                // ends up cleared.
                board[from] = value(flags(fromContents) ^ 0x20, pieceIdx(fromContents), owner(fromContents), height(fromContents));
                int to = cai.getFrom();
                final int toContents = board[to];
                board[to] = value(flags(toContents) | 0x20, pieceIdx(toContents), owner(toContents), height(toContents));
                state = cai.nextState;
                break;
            }
            case 1001: // build a single tile
            {
                final Build cai = (Build) ai;
                final int cell = cai.cell();
                final int oldValue = board[cell];
                int flags = flags(oldValue) & 0x3e0;
                if (powers[mover] == JotunheimPowers.CLIO) {
                    final int count = playerStateFlags[mover] & 0x1f;
                    if (count > 0) {
                        // A nonzero count spends one marker, storing the mover in the low flag
                        // bits of the cell.
                        flags |= mover;
                        playerStateFlags[mover] &= ~0x1f;
                        playerStateFlags[mover] |= count - 1;
                    }
                }
                board[cell] = value(flags, pieceIdx(oldValue), owner(oldValue), height(oldValue) + 1);
                buildUpdateState(cai.worker, cell, cai.nextState);
                break;
            }
            case 1015: // build two tiles
            {
                final DoubleBuild cai = (DoubleBuild) ai;
                final int cell = cai.cell();
                final int oldValue = board[cell];
                int flags = flags(oldValue);
                flags &= 0x3e0;
                // Builds two levels at once, clearing any worker from the cell.
                board[cell] = value(flags, 0, 0, height(oldValue) + 2);
                state = cai.nextState;
                break;
            }
            case 1027: // Icarus chooses coins
            {
                final IcarusChoose cai = (IcarusChoose) ai;
                playerStateFlags[mover] = playerStateFlags[mover] & ~0x1f | cai.coins;
                state = cai.nextState;
                // This power resolves its attempt immediately.
                if (powers[mover] == JotunheimPowers.ICARUS_UNLIMITED) runOracle(mover);
                break;
            }
            case 1022: // Icarus result
            {
                final IcarusResult cai = (IcarusResult) ai;
                state = cai.nextState;
                if (!cai.success) {
                    // A failed attempt resets the coin count to 1.
                    playerStateFlags[mover] = playerStateFlags[mover] & ~0x1f | 1;
                }
                break;
            }
            case 1021: // swap both workers with two other cells
            {
                final NemesisSwap cai = (NemesisSwap) ai;
                final int from0 = pieces[mover][0];
                final int from1 = pieces[mover][1];
                final int to0Contents = board[cai.to0];
                final int to1Contents = board[cai.to1];
                final int from0Contents = board[from0];
                final int from1Contents = board[from1];
                // All four cells are emptied before any are filled, so overlapping source and
                // target cells cannot overwrite a worker that has just moved.
                vacate(cai.to0, false);
                vacate(cai.to1, false);
                vacate(from0, false);
                vacate(from1, false);
                occupy(from0, from0Contents, cai.to0, true);
                occupy(from1, from1Contents, cai.to1, true);
                occupy(cai.to0, to0Contents, from0, true);
                occupy(cai.to1, to1Contents, from1, true);
                state = JotunheimState.END_OF_TURN;
                break;
            }
            case 1023: // forgo move and do something else instead
            {
                final SpecialTurn cai = (SpecialTurn) ai;
                state = cai.nextState;
                switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
                    case 34:
                        playerStateFlags[mover] |= 1;
                        break;
                    case 38:
                        playerStateFlags[mover] |= 0x2001;
                        break;
                    case 65:
                        playerStateFlags[mover] |= 0x2000;
                        break;
                    case 41:
                        playerStateFlags[mover] |= 0x2000;
                        last = -1;
                        break;
                    case 88: {
                        playerStateFlags[mover] |= 0x2000;
                        completeTowerCount = 0;
                        // completeTowerCount is reset here but is not recounted in this loop.
                        for (int cell = 0; cell < board.length; ++cell) {
                            if (protectedCell(mover, cell)) continue;
                            final int contents = board[cell];
                            int height = height(contents);
                            // Skips cells that are empty (height 0) and those with a bare dome
                            // (height 4); a dome over a tower loses 4, a plain level loses 1.
                            if (height == 0 || height == 4) continue;
                            int oo = owner(contents);
                            if (oo == mover) continue;
                            board[cell] = value(
                                    flags(contents),
                                    pieceIdx(contents),
                                    oo,
                                    height - (height > 4 ? 4 : 1));
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1008: // select a worker
            {
                final SelectWorker cai = (SelectWorker) ai;
                int man = cai.cell();
                final int manValue = board[man];
                switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
                    case 121:
                        playerStateFlags[mover] |= 0x2000 | pieceIdx(manValue) | (owner(manValue) << 3);
                        playerStateFlags[0] |= 0x1000000;
                        break;
                    case 136:
                        playerStateFlags[mover] |= 0x2000 | pieceIdx(manValue);
                        playerStateFlags[owner(manValue)] |= 0x200000;
                        break;
                    case 88:
                        playerStateFlags[mover] |= 0x2000;
                        completeTowerCount = 0;
                        for (int cell = 0; cell < board.length; ++cell) {
                            if (cell == man || protectedCell(mover, cell)) continue;
                            final int contents = board[cell];
                            final int height = height(contents);
                            if (height == 0 || height == 4) continue;
                            board[cell] = value(
                                    flags(contents),
                                    pieceIdx(contents),
                                    owner(contents),
                                    height - (height > 4 ? 4 : 1));
                        }
                        break;
                    case 59:
                        board[man] = value(flags(manValue) | 0x80, pieceIdx(manValue), owner(manValue), height(manValue));
                        final int o = owner(manValue);
                        // Selects a player index other than the mover, starting from the owner
                        // plus one.
                        int p = 1 + o;
                        if (p == mover) ++p;
                        playerStateFlags[mover] = playerStateFlags[mover] & ~0x1f | p;
                        break;
                    case 63:
                        board[man] = value(flags(manValue) | 0x40, pieceIdx(manValue), owner(manValue), height(manValue));
                        playerStateFlags[mover] |= 0x2000;
                        break;
                    case 76:
                        if (height(board[man]) == 7) --completeTowerCount;
                        // Same XOR-by-4 tile push as the earlier push case, but the destination is
                        // the cell held in the mover's low flag bits.
                        board[man] ^= 4;
                        // the destination cell is kept in the player's flags
                        man = playerStateFlags[mover] & 0x1f;
                        final int destValue = board[man];
                        final int destHeight = height(destValue) + 4;
                        board[man] = value(flags(destValue) & 0x3e0, 0, 0, destHeight);
                        if (destHeight == 7) {
                            ++completeTowerCount;
                            if (chronusVictory()) return;
                        }
                    // The previous case falls through into default, which only breaks.
                    default:
                        break;
                }
                state = cai.nextState;
                break;
            }
            case 1016: // remove a tile
            {
                final RemoveTile cai = (RemoveTile) ai;
                final int cell = cai.cell();
                final int oldValue = board[cell];
                final int flags = flags(oldValue) & 0x3e0;
                switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
                    case 42:
                        playerStateFlags[mover] |= 4;
                        break;
                    case 37:
                        playerStateFlags[mover] &= ~1;
                        last = otherRescuer(mover, last);
                        break;
                    case 111:
                        // Sets the bit for the rescuer's piece index together with 0x10.
                        playerStateFlags[mover] |= 1 << pieceIdx(board[cai.rescuer]) | 0x10;
                        break;
                    default:
                        break;
                }
                final int oldHeight = height(board[cell]);
                // One dome level or block is removed, plus one per extra count; for example height
                // 3 with count 2 gives 3-1-1 = 1.
                final int newHeight = oldHeight - (oldHeight >= 4 ? 4 : 1) - (cai.count - 1);
                board[cell] = value(flags, pieceIdx(oldValue), owner(oldValue), newHeight);
                if (oldHeight == 7) --completeTowerCount;
                if (cai.rescuer != -1) last = cai.rescuer;
                state = cai.nextState;
                break;
            }
            case 1010: // place a token
            {
                final PlaceToken cai = (PlaceToken) ai;
                final int to = cai.cell();
                final int toContents = board[to];
                switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
                    case 16:
                    case 17:
                        playerStateFlags[mover] |= to;
                        board[to] = value(flags(toContents) | mover, 0, 0, 1);
                        break;
                    case 14:
                        // Keeps one of the two stored token cells, chosen by charybdisFreeToken,
                        // and the new token cell; the case then falls through into default.
                        this.extendedPlayerState[mover] = new int[]{this.extendedPlayerState[mover][1 - charybdisFreeToken(mover)], to};
                        // falls through to place the token
                    default:
                        board[to] = value(flags(toContents) & 0x3e0 | mover, 0, 0, height(toContents));
                        break;
                    case 10:
                    case 11:
                        board[to] = value(
                                flags(toContents) | (cai.style == 0 ? 512 : 256),
                                pieceIdx(toContents),
                                owner(toContents),
                                height(toContents));
                        playerStateFlags[mover] ++;
                        break;
                    case 9:
                        board[to] = value(
                                (flags(toContents) & 0x3e0) | mover | pieceIdx(board[last]) << 2,
                                0,
                                0,
                                height(toContents));
                        break;
                }
                state = cai.nextState;
                break;
            }
            case 1017: // remove a worker
            {
                final RemoveWorker cai = (RemoveWorker) ai;
                final int deathZone = cai.cell();
                final int dzValue = board[deathZone];
                vacate(deathZone, false);
                // Marks the owner's slot empty, which is the -1 that placement later looks for.
                pieces[owner(dzValue)][pieceIdx(dzValue)] = -1;
                switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
                    case 35:
                        playerStateFlags[mover] |= 1;
                        // The removed worker's cell value is saved so it can be placed back later.
                        this.extendedPlayerState[mover] = new int[]{dzValue};
                        break;
                    case 66:
                        playerStateFlags[mover] |= 0x2000;
                        break;
                    default:
                        break;
                }
                state = cai.nextState;
                break;
            }
            case 1006: // Mnemosyne undo options
            {
                final MnemosyneOptions cai = (MnemosyneOptions) ai;
                if (cai.isUndo()) {
                    final int[] data = extendedPlayerState[mover];
                    int buildPos = data[2];
                    int newData[] = new int[]{data[0], data[1], buildPos};
                    if (cai.undoBuild) {
                        int contents = board[buildPos];
                        // Clearing the low four flag bits removes the marker; the height never
                        // goes below 0.
                        board[buildPos] = value(flags(contents) & ~0xF,
                                pieceIdx(contents),
                                owner(contents),
                                Integer.max(height(contents) - 1, 0));
                        newData[2] = -1;
                    }
                    // Each undone move sends worker idx back to the cell stored for it, and -1
                    // then records that it has been undone.
                    for (int idx = 0; idx < 2; ++idx) {
                        if (cai.undoMove[idx]) {
                            int movePos = data[idx];
                            int cur = pieces[mover][idx];
                            occupy(cur, board[cur], movePos, true);
                            vacate(cur, false);
                            int contents = board[movePos];
                            board[movePos] = value(flags(contents) & ~0xF,
                                    pieceIdx(contents),
                                    owner(contents),
                                    height(contents));
                            newData[idx] = -1;
                        }
                    }
                    extendedPlayerState[mover] = newData;
                }
                state = JotunheimState.MOVE_BUILDER;
                break;
            }
            case 1007: // place Mnemosyne token
            {
                final MnemosyneToken cai = (MnemosyneToken) ai;
                if (cai.oldPos != -1) {
                    final int contents = board[cai.oldPos];
                    board[cai.oldPos] = value(
                            flags(contents) & ~0xF,
                            pieceIdx(contents),
                            owner(contents),
                            height(contents));
                }
                final int contents = board[cai.newPos];
                board[cai.newPos] = value(
                        flags(contents) | mover | (cai.style << 2),
                        pieceIdx(contents),
                        owner(contents),
                        height(contents));
                this.extendedPlayerState[mover] = cai.extendedState;
                state = cai.nextState;
                break;
            }
            case 1012: // Chelone options
            {
                final CheloneOptions cai = (CheloneOptions) ai;
                state = cai.nextState;
                final int count = playerStateFlags[mover] & 0x1f;
                // Adds the delta to the five-bit counter without disturbing other bits.
                playerStateFlags[mover] ^= count ^ (count + cai.delta);
                break;
            }
            case 1028: // freeze cells
            {
                final KhioneFreeze cai = (KhioneFreeze) ai;
                khioneUnfreeze(mover);
                // Stores pairs of cell and old value so unfreezing can restore them; any previous
                // freeze is undone first so only one set exists at a time.
                int[] newInfo = extendedPlayerState[mover] = new int[cai.cells.length * 2];
                int i = 0;
                for (int c : cai.cells) {
                    newInfo[i++] = c;
                    newInfo[i++] = board[c];
                    board[c] |= BF_KHIONE_FREEZE_SHIFTED;
                }
                state = cai.nextState;
                break;
            }
            case 1025: // resign
                lose(mover);
                state = JotunheimState.END_OF_TURN;
                positionAnnotation = "Opponent resigned";
                break;
            case 1026: { // Tyche result
                final TycheResult cai = (TycheResult) ai;
                if (!cai.advanced) {
                    playerStateFlags[mover] = playerStateFlags[mover] & ~0x1f | 6;
                }
                state = cai.nextState;
                break;
            }
            case 1029: { // Chaos draws a new power
                final ChaosDraw cai = (ChaosDraw) ai;
                final int p1 = findChaos();
                int[] eps = extendedPlayerState[p1];
                // A zero entry 1 means the working deck is empty, so it is refilled from the full
                // deck in entry 2, and the drawn power's bit is then removed by XOR.
                int deck = eps[1] == 0 ? eps[2] : eps[1];
                deck ^= 1 << cai.power;
                extendedPlayerState[p1] = new int[]{0, deck, eps[2]};
                // The old power is removed before the new one is set up, so per-power state does
                // not carry over; the low five flag bits are cleared in between.
                powers[p1].lose(this, p1);
                playerStateFlags[p1] &= ~0x1f;
                powers[p1] = CHAOS_POWERS[cai.power];
                powers[p1].setupGame(this, p1);
                state = cai.nextState;
                break;
            }
            case 1024: { // step through a tunnel
                final TunnelStep cai = (TunnelStep) ai;
                final int from = cai.getFrom();
                final int to = cai.getTo();
                last = to;
                final int fromValue = board[from];
                // The source is vacated only if its worker bits match, since the tunnel may carry
                // a different worker.
                if ((fromValue & M_WORKER_BITS) == cai.workerBits)
                    vacate(from, false);
                if (cai.isPrizeFirstMove) {
                    final int newFromValue = board[from];
                    int h = height(newFromValue) + 1;
                    // A level built to height 4 becomes 7, topping it with a dome to complete the
                    // tower.
                    if (h == 4) h = 7;
                    if (h == 7) {
                        ++completeTowerCount;
                        chronusVictory();
                    }
                    board[from] = value(flags(newFromValue) & 0x3e0, 0, 0, h);
                }
                if (!isObstructedForMovement(mover, to)) {
                    occupy(from,
                            (fromValue & ~M_WORKER_BITS) | cai.workerBits,
                            to, cai.origTo(), cai.direction(), cai.isForced());
                }
                if (powers[mover] == JotunheimPowers.VITHAR) {
                    playerStateFlags[mover] |= 0x2000;
                }
                state = cai.nextState;
                break;
            }
            case 1000: // move
            {
                final Step cai = (Step) ai;
                final int from = cai.getFrom();
                final int to = cai.getTo();
                final int fromValue = board[from];
                vacate(from, false);
                if (pieceIdx(fromValue) == 0 && !cai.isForced()) {
                    if (cai.isPrizeFirstMove) {
                        final int newFromValue = board[from];
                        int h = height(newFromValue) + 1;
                        if (powers[mover] == JotunheimPowers.TROLL && (playerStateFlags[mover] & 1) != 0) {
                            playerStateFlags[mover] ^= 1;
                            // Adds a dome on top, height + 4 with the new level removed, instead
                            // of the usual level, spending the one-time flag.
                            h = h - 1 | 4;
                        } else if (h == 4) h = 7;
                        if (h == 7) {
                            ++completeTowerCount;
                            chronusVictory();
                        }
                        board[from] = value(flags(newFromValue) & 0x3e0, 0, 0, h);
                    }
                    switch ($SWITCH_TABLE$game$Jotunheim$state$JotunheimState()[cai.nextState.ordinal()]) {
                        case 21:
                            break;
                        default:
                            // State 21 leaves last unchanged; otherwise last is the build origin,
                            // or -1 when no build follows.
                            last = cai.nextState.isBuild ? to : -1;
                            break;
                    }
                } else {
                    last = to;
                }
                occupy(from, fromValue, to, cai.origTo(), cai.direction(), cai.isForced());
                state = cai.nextState;
                break;
            }
            case 1009: // multiple actions
            {
                final JotunheimCompositeAction cai = (JotunheimCompositeAction) ai;
                for (ActionInstance a : cai.actions()) {
                    applyOneAction(a);
                }
                state = cai.nextState;
                // -2 means the composite leaves last as its sub-actions set it.
                if (cai.last != -2) last = cai.last;
                break;
            }
            default:
            {
                throw new UnsupportedOperationException("Unknown action " + ai.getClass().getCanonicalName() + ":" + ai.notation(this) + " encountered");
            }
        }
    }
    
}
