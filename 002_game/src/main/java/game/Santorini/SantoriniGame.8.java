package game.Santorini;

import aiai.core.action.ActionInstance;

import game.Santorini.actions.Build;
import game.Santorini.actions.BuildDome;
import game.Santorini.actions.ChaosDraw;
import game.Santorini.actions.CheloneOptions;
import game.Santorini.actions.DirectionOptions;
import game.Santorini.actions.DoubleBuild;
import game.Santorini.actions.IcarusChoose;
import game.Santorini.actions.IcarusResult;
import game.Santorini.actions.KhioneFreeze;
import game.Santorini.actions.MnemosyneOptions;
import game.Santorini.actions.MnemosyneToken;
import game.Santorini.actions.MoveCaryatids;
import game.Santorini.actions.MoveTalus;
import game.Santorini.actions.NemesisSwap;
import game.Santorini.actions.Pass;
import game.Santorini.actions.PhilotesOptions;
import game.Santorini.actions.PlaceBuilder;
import game.Santorini.actions.PlaceToken;
import game.Santorini.actions.Push;
import game.Santorini.actions.RemoveTile;
import game.Santorini.actions.RemoveWorker;
import game.Santorini.actions.SantoriniCompositeAction;
import game.Santorini.actions.SelectWorker;
import game.Santorini.actions.SisyphusPush;
import game.Santorini.actions.SpecialTurn;
import game.Santorini.actions.Step;
import game.Santorini.actions.Swap;
import game.Santorini.actions.TunnelStep;
import game.Santorini.actions.TycheResult;
import game.Santorini.state.SantoriniState;
import java.util.Arrays;

/**
 * Game state for a Santorini variant with god powers. Each board cell packs flag bits, a piece
 * index, an owner and a height into one int, read back with flags, pieceIdx, owner and height and
 * written with value.
 */
public final class SantoriniGame extends SantoriniBaseGame {

    protected int board[];

    /**
     * pieces[player][id] holds the cell of that worker, or -1 when it is not on the board.
     * Deployment code scans for the first -1 slot.
     */
    int pieces[][];            // 1st index is the player, 2nd is piece id.
    int last;                // the last cell moved or deployed to

    int completeTowerCount;    // count how many complete towers are there quick access

    /**
     * Slot 0 holds game-wide bits such as 1 << 7, 1 << 9, 1 << 11 and 1 << 13. Slots 1..numPlayers
     * hold per-player bits. The low five bits (mask 0x1f) are a small counter or cell number, and
     * 0x2000 records that the power has been used.
     */
    int playerStateFlags[];
    int[][] extendedPlayerState;
    SantoriniPowers[] powers;
    SantoriniState state;

    public int turnNumber;
    public int turnNotes;
    public String positionAnnotation;

    public static final SantoriniPowers CHAOS_POWERS[];
    private static final int BF_KHIONE_FREEZE_SHIFTED;
    private static final int M_WORKER_BITS;

    /**
     * Applies one action, dispatched on its idx. Composite actions recurse into this method. Some
     * branches return early when chronusVictory reports a win, and then the state field is left
     * untouched.
     */
    private final void applyOneAction(ActionInstance ai) {
        switch (ai.idx()) {
            case 1000: {  // Move Action:
                Step move = (Step) ai;
                int from = move.getFrom();
                int to = move.getTo();
                // last is recorded before the board changes so that later token placements can
                // read the piece now on this cell.
                last = to;
                // The cell value is read before vacate so that the worker's packed bits survive
                // and can be handed to occupy at the destination.
                int fromV = board[from];
                vacate(from);
                occupy(from, fromV, to, move.origTo(), move.direction(), move.isForced());
                state = move.nextState;
                break;
            }
            case 1001: {
                Build action = (Build) ai;
                int cell = action.cell();
                int cellV = board[cell];
                // Only the token bits (mask 0x3c0) carry over a build. The low four bits are
                // rebuilt: they become the mover's id when a Clio charge is spent.
                int ntoken = flags(cellV) & 0x3c0, oldLore = playerStateFlags[mover] & 0x1f;
                if (powers[mover] == SantoriniPowers.CLIO && oldLore > 0) {
                    ntoken |= mover;
                    // Spends one Clio charge, replacing only the low five bits. For example, a
                    // lore of 3 becomes 2 and the other flag bits are kept.
                    playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | (oldLore - 1);
                }
                board[cell] = value(ntoken, pieceIdx(cellV), owner(cellV), height(cellV) + 1);
                buildUpdateState(action.worker, cell, action.nextState);
                break;
            }
            case 1002: {
                BuildDome action = (BuildDome) ai;
                int cell = action.cell();
                int cellV = board[cell];
                // A dome adds 4 to the height, so a level-3 tower (height 3) becomes 7. Only that
                // value counts as a complete tower.
                int nheight = height(cellV) + 4;
                int ntoken = flags(cellV) & 0x3c0;
                // The piece index and owner are zeroed because no worker can stand on a dome.
                board[cell] = value(ntoken, 0, 0, nheight);
                if (nheight == 7) {
                    completeTowerCount++;
                    gerasAnyIncrement();
                    if ((playerStateFlags[0] & (1 << 13)) != 0)
                        for (int o = 1; o <= numPlayers; o++)
                            if (powers[o] == SantoriniPowers.LOTOPHAGI)
                                playerStateFlags[o] = (playerStateFlags[o] & ~0x1f) | cell;
                    if (chronusVictory())
                        return;
                }
                if (state == SantoriniState.BUILD_DOME) {
                    playerStateFlags[mover] |= 0x2000;
                    if (powers[mover] == SantoriniPowers.POLYPHEMUS) {
                        int old = playerStateFlags[mover] & 0x1f;
                        // XOR with old ^ (old + 1) replaces the low counter with old + 1 without
                        // touching the other bits, for example 2 becomes 3. This holds only while
                        // old + 1 stays within the five-bit field.
                        playerStateFlags[mover] ^= old ^ (old + 1);
                    }
                }
                buildUpdateState(action.worker, cell, action.normalNextState);
                if ((playerStateFlags[0] & (1 << 7)) != 0) {
                    int savedmover = mover, nstate = action.normalNextState.ordinal();
                    for (int i = 1; i <= numPlayers; i++) {
                        // Visits the other players backwards from the mover. With 3 players and
                        // mover 2, i = 1..3 gives o = 1, 3, 2. Each Gaea that still has tokens
                        // left chains into the saved state.
                        int o = (savedmover + numPlayers - 1 - i) % numPlayers + 1;
                        if ((powers[o] == SantoriniPowers.GAEA || powers[o] == SantoriniPowers.GAEA_REPLACE) &&
                                (playerStateFlags[o] & 0x1f) != SantoriniPowers.GAEA.count) {
                            // Saves the interrupted mover, the next state's ordinal and the dome
                            // cell, so that play can return after Gaea adds her builder.
                            extendedPlayerState[o] = new int[]{mover, nstate, cell};
                            nstate = SantoriniState.GAEA_ADD_BUILDER.ordinal();
                            // The mover is switched here, before the state advances, so the next
                            // PlaceBuilder is applied for this Gaea player.
                            mover = o;  // Play with the order, before we advance to o.
                        }
                    }
                    state = action.nextState;
                }
                if ((playerStateFlags[0] & (1 << 9)) != 0) {
                    int oldMover = findChaos();

                    int[] eps = extendedPlayerState[oldMover];
                    // Marks the Chaos player's pending draw (eps[0] = 1) only once. A second dome
                    // before the draw leaves it unchanged.
                    if (eps[0] == 0)
                        extendedPlayerState[oldMover] = new int[]{1, eps[1], eps[2]};
                }
                break;
            }
            case 1003: {
                PlaceBuilder action = (PlaceBuilder) ai;
                SantoriniState nextState = action.nextState;
                int deployIdx = 0, cell = action.cell();
                // Jason's extra worker becomes the acting builder straight away, so last points at
                // it and the power is marked as used.
                if (powers[mover] == SantoriniPowers.JASON && (nextState == SantoriniState.MOVE_BUILDER || nextState == SantoriniState.MOVE_BUILDER_UP)) {
                    deployIdx = powers[mover].deploy;
                    last = cell;
                    playerStateFlags[mover] |= 0x2000;
                    state = nextState;
                } else if (state == SantoriniState.CADMUS_TOOTH || state == SantoriniState.CADMUS_ADD) {
                    deployIdx = powers[mover].deploy;
                    // Cadmus uses two slots starting at deploy. The second one is taken when the
                    // first is already on the board.
                    if (pieces[mover][deployIdx] != -1) deployIdx++;
                    state = nextState;
                } else if (state == SantoriniState.HYDRA_EOT) {
                    // Hydra skips occupied slots and also slots whose bit marks that worker as
                    // removed.
                    while (pieces[mover][deployIdx] != -1 || (playerStateFlags[mover] & (1 << deployIdx)) != 0)
                        deployIdx++;
                    state = nextState;
                } else if ((powers[mover] != SantoriniPowers.GAEA && powers[mover] != SantoriniPowers.GAEA_REPLACE) || extendedPlayerState[mover] == null) {
                    while (pieces[mover][deployIdx] != -1)
                        deployIdx++;
                } else {  // GAEA Deploy the next token
                    // Gaea's tokens are numbered by her five-bit counter. The increment moves the
                    // counter on for the next placement.
                    deployIdx = playerStateFlags[mover] & 0x1f;
                    playerStateFlags[mover]++;
                    boolean done = true;
                    for (int i = 1; i <= numPlayers; i++)
                        if ((powers[i] == SantoriniPowers.GAEA || powers[i] == SantoriniPowers.GAEA_REPLACE) && (playerStateFlags[i] & 0x1f) != SantoriniPowers.GAEA.count) {
                            done = false;
                            break;
                        }
                    // Once every Gaea has placed all her tokens, bit 7 is toggled off, ending the
                    // dome-triggered placement mode.
                    if (done) playerStateFlags[0] ^= 1 << 7;
                    state = nextState;
                    // GAEA_REPLACE lands on a complete dome. Subtracting 7 lowers the height to 0,
                    // on the assumption that height is stored in the lowest bits of the cell
                    // value.
                    if (powers[mover] == SantoriniPowers.GAEA_REPLACE) board[cell] -= 7;
                }
                pieces[mover][deployIdx] = cell;
                final int oldV = board[cell];

                int ntoken = flags(oldV);
                // Even slots of a power with powerFlags bit 0 are marked with 1 << 4. Circe
                // inherits this from the opposing power. 3 - mover assumes a two-player game.
                if ((deployIdx % 2) == 0 && ((powers[mover].powerFlags & 1) != 0
                        || powers[mover] == SantoriniPowers.CIRCE && (powers[3 - mover].powerFlags & 1) != 0))
                    ntoken |= 1 << 4;
                for (SantoriniPowers o : powers) {
                    // Whenever Hippolyta is in play, every worker gets 1 << 6 except Hippolyta's
                    // own slot-0 worker.
                    if (o == SantoriniPowers.HIPPOLYTA && (powers[mover] != SantoriniPowers.HIPPOLYTA || deployIdx != 0)) {
                        ntoken |= 1 << 6;
                        break;
                    }
                }
                if (powers[mover] == SantoriniPowers.AGAMEMNON && (deployIdx % 2) == 0)
                    ntoken |= 1 << 7;
                if (powers[mover] == SantoriniPowers.CADMUS_WORKER && deployIdx >= SantoriniPowers.CADMUS_WORKER.deploy)
                    ntoken ^= mover;
                board[cell] = value(ntoken, deployIdx, mover, height(oldV));
                // Deploying the mover's last slot ends their setup and hands play to the next
                // player. A state of END_OF_TURN instead defers this to normal turn handling.
                if (deployIdx == (powers[mover].deploy - 1) && state != SantoriniState.END_OF_TURN) {
                    advancePlayer();
                    turnNumber++;
                    turnNotes = 0;
                    // The state moves on only if the new mover already has a worker placed,
                    // meaning setup is finished for them.
                    if (pieces[mover][0] != -1)
                        state = state.advanceState();
                } else
                    gaeaUpdateState();
                break;
            }
            case 1004: {
                state = SantoriniState.GERAS_SKIP_TURN;
                gerasDecrement(mover);
                chronusVictory();
                if (powers[mover] == SantoriniPowers.ATHENA)
                    athenaUnlock(mover);

                break;
            }
            case 1005:
                state = ((Pass) ai).nextState;
                gaeaUpdateState();
                // The inner switch maps power ordinals through a lookup table, so the case numbers
                // are table entries, not ordinals.
                switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
                    case 124:
                        last = -1;
                        playerStateFlags[mover] &= ~31;
                        break;
                    default:
                        break;
                }
                break;
            case 1006: {
                MnemosyneOptions action = (MnemosyneOptions) ai;
                if (action.isUndo()) {
                    // eps holds the two workers' starting cells and the build cell. Each part that
                    // is undone is set to -1 in the copy.
                    int eps[] = extendedPlayerState[mover], bcell = eps[2];
                    int[] neps = new int[]{eps[0], eps[1], bcell};
                    if (action.undoBuild) {
                        int cellV = board[bcell];
                        // Clearing the low four flag bits removes the Mnemosyne marker from that
                        // cell. The height never goes below 0.
                        board[bcell] = value(flags(cellV) & ~0xf, pieceIdx(cellV),
                                owner(cellV), Integer.max(height(cellV) - 1, 0));
                        neps[2] = -1;
                    }
                    for (int i = 0; i < 2; i++)
                        if (action.undoMove[i]) {
                            int u = eps[i];
                            int opos = pieces[mover][i];
                            // The worker is placed on its remembered cell before its current cell
                            // is vacated, because occupy reads the old position.
                            occupy(opos, board[opos], u, true);
                            vacate(opos);
                            int ov = board[u];
                            board[u] = value(flags(ov) & ~0xf, pieceIdx(ov), owner(ov), height(ov));
                            neps[i] = -1;
                        }
                    extendedPlayerState[mover] = neps;
                }
                state = SantoriniState.MOVE_BUILDER;
                break;
            }
            case 1007: {
                MnemosyneToken action = (MnemosyneToken) ai;
                if (action.oldPos != -1) {
                    int all = board[action.oldPos];
                    board[action.oldPos] = value(flags(all) & ~0xf, pieceIdx(all), owner(all), height(all));
                }
                int all = board[action.newPos];
                board[action.newPos] = value(flags(all) | mover | (action.style << 2), pieceIdx(all), owner(all), height(all));
                extendedPlayerState[mover] = action.extendedState;
                state = action.nextState;
                break;
            }
            case 1008: {
                SelectWorker action = (SelectWorker) ai;
                int man = action.cell();
                // A selection of -1 means no worker, so iv is 0 and owner and pieceIdx read as 0.
                int iv = man == -1 ? 0 : board[man];
                if (state == SantoriniState.METIS) {
                    int opponent = (powers[mover] == SantoriniPowers.ORACLE) ? mover : (3 - mover);
                    int eps[] = Arrays.copyOf(extendedPlayerState[opponent], 2);
                    // Packs the chosen worker as index | owner << 3. For example, index 1 of
                    // player 2 gives 17.
                    eps[mover - 1] = pieceIdx(iv) | owner(iv) << 3;
                    extendedPlayerState[opponent] = eps;
                    advancePlayer();
                } else {
                    switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
                        case 66:
                            int oa = owner(iv);
                            board[man] = value(flags(iv) | (1 << 7), pieceIdx(iv), oa, height(iv));
                            // Picks the player after the target's owner, skipping the mover. For
                            // example, with mover 2 and owner 1 this gives 3.
                            int oplay = oa + 1;
                            if (oplay == mover) oplay++;
                            playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | oplay;
                            break;
                        case 71:
                            board[man] = value(flags(iv) | (1 << 6), pieceIdx(iv), owner(iv), height(iv));
                            playerStateFlags[mover] |= 0x2000;
                            break;
                        case 81: {
                            if (height(board[man]) == 7) completeTowerCount--;
                            board[man] ^= 1 << 2;
                            int cell = playerStateFlags[mover] & 31, iBuild = board[cell],
                                    h = height(iBuild) + 4;
                            // The selected cell's 1 << 2 flag is toggled, and the block is added
                            // to the remembered cell in the five-bit field. Reaching 7 counts as a
                            // tower.
                            board[cell] = value(flags(iBuild) & 0x3c0, 0, 0, h);
                            if (h == 7) {
                                completeTowerCount++;
                                if (chronusVictory())
                                    return;
                            }
                            break;
                        }
                        case 92: {
                            playerStateFlags[mover] |= 0x2000;
                            // The count is reset because every height outside the cells that are
                            // excluded drops one level. A dome (more than 4) loses its 4. Heights
                            // 0 and 4 stay as they are.
                            completeTowerCount = 0;
                            for (int i = 0; i < board.length; i++) if (i != man && !protectedCell(mover, i)) {
                                int all = board[i], oh = height(all);
                                if (oh != 0 && oh != 4) {
                                    board[i] = value(flags(all), pieceIdx(all), owner(all), oh - (oh > 4 ? 4 : 1));
                                }
                            }
                            break;
                        }
                        case 136:
                            playerStateFlags[mover] |= 0x2000;
                            int[] eps = extendedPlayerState[mover];
                            int idx = pieceIdx(iv);
                            if (eps == null)
                                extendedPlayerState[mover] = new int[]{idx << 3};
                            else {
                                playerStateFlags[owner(iv)] |= 1 << 21;
                                extendedPlayerState[mover] = new int[]{eps[0] | idx};
                            }
                            break;
                        case 137:
                            playerStateFlags[mover] |= 0x2000 | pieceIdx(iv) | (owner(iv) << 3);
                            playerStateFlags[0] |= 1 << 11;
                            break;
                        default:
                            break;
                    }
                }
                state = action.nextState;
                break;
            }
            case 1009: {
                SantoriniCompositeAction action = (SantoriniCompositeAction) ai;
                for (ActionInstance a : action.actions())
                    applyOneAction(a);
                state = action.nextState;
                // -2 means the composite action does not change last.
                if (action.last != -2) last = action.last;
                break;
            }
            case 1010: {
                PlaceToken action = (PlaceToken) ai;
                int cell = action.cell();
                int iv = board[cell];
                switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
                    case 7:
                        // Reads the piece that moved last, so board[last] must still hold a
                        // worker.
                        int to = pieceIdx(board[last]);
                        board[cell] = value((flags(iv) & 0x3c0) | mover | (to << 2), 0, 0, height(iv));
                        break;
                    case 8:
                    case 9:
                        board[cell] = value(flags(iv) | (action.style == 0 ? (1 << 9) : (1 << 8)), pieceIdx(iv), owner(iv), height(iv));
                        playerStateFlags[mover]++;
                        break;
                    case 16:
                        // Keeps the Charybdis token that is not being replaced, then adds the new
                        // cell. Execution then falls through to the plain token write.
                        extendedPlayerState[mover] = new int[]{extendedPlayerState[mover][1 - charybdisFreeToken(mover)], cell};
                        // falls through to the plain token placement
                    default:
                        board[cell] = value(flags(iv) & 0x3c0 | mover, 0, 0, height(iv));
                        break;
                    case 18:
                    case 19:
                        // The OR assumes the low five bits were clear before, since the cell is
                        // stored there.
                        playerStateFlags[mover] |= cell;
                        board[cell] = value(flags(iv) | mover, 0, 0, 1);
                        break;
                    case 20:
                        playerStateFlags[mover] |= cell;
                        board[cell] = value(flags(iv) | mover, 0, 0, 2);
                        break;
                }
                state = action.nextState;
                break;
            }
            case 1011: {
                Swap action = (Swap) ai;
                int oCell = action.getTo();
                int oValue = board[oCell];
                int cell = action.getFrom();
                int iValue = board[cell];
                switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
                    case 54: {
                        int iv = flags(iValue), ci = pieceIdx(iValue);
                        pieces[mover][ci] = oCell;
                        // The mover's worker leaves a dome behind (height + 4). Its worker bits,
                        // selected by the mask, move to the target cell at height 1.
                        board[cell] = value(iv & ~0x4df, 0, 0, height(iValue) + 4);
                        board[oCell] = value((flags(oValue) & ~0x4d0) | (iv & 0x4d0), ci, mover, 1);
                        break;
                    }
                    default:
                        vacate(oCell);
                        vacate(cell);
                        // Both cells are vacated first so that neither occupy call sees the other
                        // piece.
                        occupy(oCell, oValue, cell, true);
                        occupy(cell, iValue, oCell, false);
                }
                last = oCell;
                state = action.nextState;
                break;
            }
            case 1012: {
                CheloneOptions action = (CheloneOptions) ai;
                state = action.nextState;
                int old = playerStateFlags[mover] & 31;
                // Adjusts the five-bit counter by delta using the same XOR trick, which assumes
                // the result stays within 0..31.
                playerStateFlags[mover] ^= old ^ (old + action.delta);
                break;
            }
            case 1013: {
                Push action = (Push) ai;
                int cell = action.getTo();
                int iValue = board[cell];
                int oCell = action.getFrom();
                int oValue = board[oCell];
                int destCell = action.pushDest;
                // The victim is moved before the pusher arrives, so the cell is free for the
                // pusher.
                occupy(cell, iValue, destCell, true);
                vacate(cell);
                occupy(oCell, oValue, cell, false);
                vacate(oCell);
                last = cell;
                state = action.nextState;
                break;
            }
            case 1014: {
                SisyphusPush action = (SisyphusPush) ai;
                int cell = action.getTo();
                if (height(board[cell]) == 7) completeTowerCount--;
                // Toggling bit 2 changes the stored height by 4, moving a dome off the cell. The
                // dome is rebuilt at pushDest.
                board[cell] ^= 1 << 2;
                int oCell = action.getFrom();
                int oValue = board[oCell];
                int destCell = action.pushDest, dv = board[destCell];
                int dh = height(dv) + 4;
                board[destCell] = value(flags(dv) & 0x3c0, 0, 0, dh);
                occupy(oCell, oValue, cell, true);
                vacate(oCell);
                last = cell;
                if (dh == 7) {
                    completeTowerCount++;
                    if (chronusVictory())
                        return;
                }
                state = action.nextState;
                break;
            }
            case 1015: {
                DoubleBuild action = (DoubleBuild) ai;
                int cell = action.cell();
                int cellV = board[cell], ntoken = flags(cellV);
                ntoken &= 0x3c0;
                // A double build adds two levels at once and keeps only the token bits.
                board[cell] = value(ntoken, pieceIdx(cellV), owner(cellV), height(cellV) + 2);
                state = action.nextState;
                break;
            }
            case 1016: {
                RemoveTile action = (RemoveTile) ai;
                int cell = action.cell();
                int cellV = board[cell], ntoken = flags(cellV) & 0x3c0;
                if (powers[mover] == SantoriniPowers.MEDEA) {
                    playerStateFlags[mover] |= 0x2000;
                    board[cell] = value(ntoken, pieceIdx(cellV), owner(cellV), 0);
                } else
                    board[cell] = value(ntoken, pieceIdx(cellV), owner(cellV), height(cellV) - 1);
                state = action.nextState;
                break;
            }
            case 1017: {
                RemoveWorker action = (RemoveWorker) ai;
                int cell = action.cell();
                int cellV = board[cell];
                vacate(cell);
                int cellO = owner(cellV), i = pieceIdx(cellV);
                // Clears the worker's slot so that later scans treat it as off the board.
                pieces[cellO][i] = -1;
                if (powers[mover] == SantoriniPowers.THESEUS)
                    playerStateFlags[mover] |= 0x2000;
                if (cellO != mover && powers[cellO] == SantoriniPowers.HYDRA)
                    playerStateFlags[cellO] |= 1 << i;
                state = action.nextState;
                break;
            }
            case 1018: {
                MoveCaryatids action = (MoveCaryatids) ai;
                int from = action.getFrom(), to = action.getTo();
                int toV = board[to], fromV = board[from];
                int fromO = owner(fromV), fromW = pieceIdx(fromV);
                int delta = (powers[mover] == SantoriniPowers.TROJAN_HORSE) ? 2 : 1;
                if (fromO > 0) pieces[fromO][fromW] = to;
                // Trojan Horse moves two levels, Caryatids one. The destination gains exactly what
                // the source loses.
                board[from] = value(flags(fromV) & 0x3c0, 0, 0, height(fromV) - delta);
                // The low bits hold the token cell. XOR with from ^ to swaps from to to, provided
                // the field equals from.
                playerStateFlags[mover] ^= from ^ to;
                board[to] = value((flags(toV) & 0x3c0) | mover, fromW, fromO, height(toV) + delta);
                state = action.nextState;
                break;
            }
            case 1019: {
                MoveTalus action = (MoveTalus) ai;
                int from = action.getFrom(), to = action.getTo();
                int toV = board[to];
                if (from >= 0) {
                    int fromV = board[from];
                    board[from] = value(flags(fromV) & 0x3c0, pieceIdx(fromV), owner(fromV), height(fromV));
                }
                playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | to;
                board[to] = value((flags(toV) & 0x3c0) | mover, 0, 0, height(toV));
                state = action.nextState;
                break;
            }
            case 1020: {
                PhilotesOptions action = (PhilotesOptions) ai;
                int eps[] = extendedPlayerState[mover];
                // God 0 means no god is chosen. Otherwise that god's bit is added to the discarded
                // mask kept in eps[0].
                int discarded = action.god == 0 ? 0 : eps[0] | (1 << action.god);
                extendedPlayerState[mover] = Arrays.copyOf(eps, eps.length);
                extendedPlayerState[mover][0] = discarded;
                // The old power is torn down and its counter cleared before the replacement's
                // setupGame runs.
                powers[mover].lose(this, mover);
                playerStateFlags[mover] &= ~0x1f;
                if (action.god == 0)
                    powers[mover] = SantoriniPowers.MAN;
                else {
                    powers[mover] = SantoriniPowers.VALUES[eps[action.god]];
                    powers[mover].setupGame(this, mover);
                }
                state = action.nextState;
                break;
            }
            case 1021: {
                NemesisSwap action = (NemesisSwap) ai;
                // All four cells are saved and vacated before any occupy call, so the crossing
                // swaps do not overwrite each other.
                int pos0 = pieces[mover][0], pos1 = pieces[mover][1];
                int t0 = board[action.to0], t1 = board[action.to1];
                int f0 = board[pos0], f1 = board[pos1];
                vacate(action.to0);
                vacate(action.to1);
                vacate(pos0);
                vacate(pos1);
                occupy(pos0, f0, action.to0, true);
                occupy(pos1, f1, action.to1, true);
                occupy(action.to0, t0, pos0, true);
                occupy(action.to1, t1, pos1, true);
                state = SantoriniState.END_OF_TURN;
                break;
            }
            case 1022: {
                IcarusResult action = (IcarusResult) ai;
                state = action.nextState;
                if (!action.success)
                    playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | 1;
                if (powers[mover] == SantoriniPowers.ICARUS)
                    runAdonisOracle(mover);
                break;
            }
            case 1023: {
                SpecialTurn action = (SpecialTurn) ai;
                switch ($SWITCH_TABLE$game$Santorini$state$SantoriniState()[state.ordinal()]) {
                    case 40:
                        int opponent = (powers[mover] == SantoriniPowers.ORACLE) ? mover : (3 - mover);
                        int eps[] = Arrays.copyOf(extendedPlayerState[opponent], 2);
                        switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
                            // Reveals the mover's pick packed as value | mover << 3 into the
                            // opponent's two-slot record.
                            case 14: eps[mover - 1] = (playerStateFlags[mover] & 0x1f) | (mover << 3);
                             break;
                            case 90: eps[mover - 1] = 2 | mover << 3;
                             break;
                            default: eps[mover-1] = 0; break;
                        }
                        extendedPlayerState[opponent] = eps;
                        advancePlayer();
                        break;
                    default:
                        switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
                            case 73:
                                playerStateFlags[mover] |= 0x2000;
                                break;
                            case 92:
                                playerStateFlags[mover] |= 0x2000;
                                completeTowerCount = 0;
                                for (int i = 0; i < board.length; i++) if (!protectedCell(mover, i)) {
                                    int all = board[i], oh = height(all), o = owner(all);
                                    if (oh != 0 && oh != 4 && o != mover)
                                        board[i] = value(flags(all), pieceIdx(all), o, oh - (oh > 4 ? 4 : 1));
                                }
                                break;
                            case 139:
                                playerStateFlags[mover] |= 0x2000;
                                procrustesHeightChange(mover, true);
                                break;
                            default: break;
                        }
                        break;
                }
                state = action.nextState;
                break;
            }
            case 1024: {
                TunnelStep move = (TunnelStep) ai;
                int from = move.getFrom();
                int to = move.getTo();
                last = to;
                int fromV = board[from];
                // The origin is vacated only if it still holds exactly this worker's bits.
                if ((fromV & M_WORKER_BITS) == move.workerBits) vacate(from);
                // only place the worker if the destination is not obstructed
                if (!isObstructedForMovement(mover, to))
                    occupy(from, (fromV & ~M_WORKER_BITS) | move.workerBits, to, move.origTo(), move.direction(), move.isForced());
                if (powers[mover] == SantoriniPowers.PERSEUS)
                    playerStateFlags[mover] |= 0x2000;
                state = move.nextState;
                break;
            }
            case 1025:
                lose(mover);
                state = SantoriniState.END_OF_TURN;
                positionAnnotation = "Opponent resigned";
                break;
            case 1026: {
                TycheResult action = (TycheResult) ai;
                if (!action.advanced)
                    playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | 6;
                state = action.nextState;
                break;
            }
            case 1027: {
                IcarusChoose action = (IcarusChoose) ai;
                playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f)
                        | (action.coins + (powers[mover] == SantoriniPowers.ICARUS ? 1 : 0));
                state = action.nextState;
                if (powers[mover] == SantoriniPowers.ICARUS_UNLIMITED)
                    runAdonisOracle(mover);
                break;
            }
            case 1028: {
                KhioneFreeze action = (KhioneFreeze) ai;
                // The previous freeze is undone first, because its saved cell values in
                // extendedPlayerState are overwritten next.
                khioneUnfreeze(mover);  // unfreeze before we freeze
                playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | action.sky;
                // Stores pairs of (cell, original value) so that khioneUnfreeze can restore each
                // cell.
                int newInfo[] = extendedPlayerState[mover] = new int[2 * action.cells.length];
                int i = 0;
                for (int cell : action.cells) {
                    newInfo[i++] = cell;
                    newInfo[i++] = board[cell];
                    board[cell] |= BF_KHIONE_FREEZE_SHIFTED;
                }
                state = action.nextState;
                break;
            }
            case 1029: {
                ChaosDraw action = (ChaosDraw) ai;
                int oldMover = findChaos();
                int eps[] = extendedPlayerState[oldMover];
                // The current pool is eps[1] when set, otherwise eps[2]. The drawn power's bit is
                // toggled out of it.
                int old = eps[1] != 0 ? eps[1] : eps[2];
                old ^= 1 << action.power;
                extendedPlayerState[oldMover] = new int[]{0, old, eps[2]};
                powers[oldMover].lose(this, oldMover);
                playerStateFlags[oldMover] &= ~0x1f;
                powers[oldMover] = CHAOS_POWERS[action.power];
                powers[oldMover].setupGame(this, oldMover);
                state = action.nextState;
                break;
            }
            case 1030: {
                DirectionOptions action = (DirectionOptions) ai;
                state = action.nextState;
                switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
                    // Stores the direction in the low five bits, assuming those bits were all 1s
                    // before.
                    case 89: playerStateFlags[mover] ^= 31 ^ action.dir; break;
                    // Bits 3 to 6 of the global flags hold the direction.
                    case 117: playerStateFlags[0] = (playerStateFlags[0] & ~120) | (action.dir << 3); break;
                    default: break;
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown action " + ai.getClass().getCanonicalName() + ":" + ai.notation(this) + " encountered");
        }
    }

}
