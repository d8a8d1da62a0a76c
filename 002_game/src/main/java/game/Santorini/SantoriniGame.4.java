package game.Santorini;

import aiai.core.action.ActionInstance;

import game.Santorini.actions.Build;
import game.Santorini.actions.DirectionOptions;
import game.Santorini.actions.KhioneFreeze;
import game.Santorini.actions.MoveCaryatids;
import game.Santorini.actions.MoveTalus;
import game.Santorini.actions.PlaceBuilder;
import game.Santorini.actions.PlaceToken;
import game.Santorini.actions.RemoveWorker;
import game.Santorini.actions.SantoriniCompositeAction;
import game.Santorini.actions.SpecialTurn;
import game.Santorini.state.SantoriniState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class SantoriniGame extends SantoriniBaseGame {

    protected int[] board;
    int[][] pieces;
    int last;
    int[] playerStateFlags;
    int[][] extendedPlayerState;

    SantoriniPowers[] powers;
    SantoriniState state;

    private static final int BF_KHIONE_FREEZE_SHIFTED;
    private static final double[][] freezeOdds;

    boolean onlyUp;
    int dionysusPlayerToMove;

    long[][] mhashes;
    long[][] shashes;
    long[][] thashes;
    long[][] fhashes;

    public void talusMoves(int player, int worker) {
        addPassAction(player);

        // The low five bits hold the talus cell, with 0x1F reserved for a token that is off the
        // board.
        int talusEncoded = playerStateFlags[player] & 0x1F;
        int talus = talusEncoded;
        long baseHash = playerChangeHash();

        if (talusEncoded == 0x1F)
        {
            // 0x1F means off board
            talus = -1;
        } else {
            // The old token position is XORed out before checking ownership, so the hash is
            // adjusted even when the token on that cell no longer belongs to this player.
            baseHash ^= thashes[player][talus];
            // The token on that cell no longer belongs to this player
            if ((flags(board[talus]) & 0x03) != player) {
                talus = -1;
            }
        }

        for (int cell : SantoriniConstants.onboardNeighbours[worker]) {
            int cellValue = board[cell];
            int h = height(cellValue);
            // Target cells must be below a dome, unoccupied and free of any token.
            if (h < 4 && owner(cellValue) == 0 && (flags(cellValue) & 3) == 0) {
                long hrel = baseHash ^ thashes[player][cell];
                actions.add(new MoveTalus(hrel, talus, cell, SantoriniState.END_OF_TURN));
            }
        }
    }

    public void caryatidsMoves(int player, int worker) {
        addPassAction(player);
        int caryatids = playerStateFlags[player] & 0x1F;
        int contents = board[caryatids];
        if ((flags(contents) & 3) != player) {
            // Token on this cell is not owned by player
            return;
        }
        int visitor = owner(contents);
        // Trojan Horse may only move the token to ground level; otherwise the limit is the token's
        // own height, capped at 2.
        int maxHeight = powers[player]==SantoriniPowers.TROJAN_HORSE ? 0 : Math.min(2, height(contents));
        // A worker standing on the token cell moves with it, so its hash is moved from the old
        // cell to each new cell as well.
        long baseHash = playerChangeHash() ^ thashes[player][caryatids]
                ^ (visitor==0 ? 0 : mhashes[visitor][caryatids]);
        for (int cell:(powers[player]==SantoriniPowers.CARYATIDS ? SantoriniConstants.onboardOrthogonalNeighbours : SantoriniConstants.onboardNeighbours)[caryatids]) {
            int cellValue = board[cell];
            if (height(cellValue) <= maxHeight && owner(cellValue) == 0 && (flags(cellValue) & 3) == 0) {
                long hrel = baseHash ^ thashes[player][cell] ^ (visitor==0 ? 0 : mhashes[visitor][cell]);
                actions.add(new MoveCaryatids(hrel, caryatids, cell, SantoriniState.END_OF_TURN));
            }
        }
    }

    public void metisMoves(int player) {
        int metis = powers[player] == SantoriniPowers.ORACLE ? player : 3 - player;
        SantoriniState next = metis == player ? SantoriniState.METIS : SantoriniState.MOVE_BUILDER;

        boolean checkUp = false;
        int [] eps = extendedPlayerState[metis];
        // A worker already chosen this turn, packed as owner<<3 | index, is the only one offered.
        int cur = eps[player - 1];
        if (cur != -1) {
            addSelectWorker(player, pieces[cur >> 3][cur & 7], true, next);
            return;
        }

        if (powers[player] == SantoriniPowers.GAIA) {
            int idx = playerStateFlags[player] & 0x1F;
            if (idx != SantoriniPowers.GAIA.count) {
                long hrel = playerChangeHash() ^ shashes[player][idx];
                actions.add(new SpecialTurn(hrel, "Offboard Piece", next));
            }
        }
        else if (powers[player] == SantoriniPowers.DIONYSUS) {
            if ((playerStateFlags[player] &  0x2000) == 0) {
                long hrel = playerChangeHash() ^ shashes[player][2];
                actions.add(new SpecialTurn(hrel, "Offboard Piece", next));
            }
        }
        // While the up-only restriction applies, each worker is tentatively stored as the chosen
        // one so canStepUp can test it, and workers that cannot step up are skipped.
        if ((playerStateFlags[player] & 0x80) != 0) {
            extendedPlayerState[metis] = new int[] {-1, -1};
            prepareForStep(player);
            checkUp = onlyUp;
        }
        for (int i=0;i<pieces[player].length;i++) {
            if (pieces[player][i] != -1) {
                if (checkUp) {
                    extendedPlayerState[metis][player - 1] = i | (player << 3);
                    if (!canStepUp(player)) {
                        continue;
                    }
                }
                addSelectWorker(player, pieces[player][i], true, next);
            }
        }
        if (powers[player] == SantoriniPowers.ERIS) {
            // Eris may also select the other player's workers, except the one recorded in the low
            // three bits of that player's entry.
            int skip = (eps[metis-1] & 7);
            for (int i=0;i<pieces[metis].length;i++) {
                if (skip == i) continue;
                if (pieces[metis][i] != -1) {
                    addSelectWorker(player, pieces[metis][i], true, next);
                }
            }
        }

        // Restore the saved state
        extendedPlayerState[metis] = eps;
    }

    public void procrustesMoves(int player) {
        boolean found = false;
        for (int p=1;p<=numPlayers;p++) {
            if (p==player) continue;
            for (int m : pieces[p]) {
                if (m == -1) continue;
                if (height(board[m]) == 1) continue;
                if (protectedCell(player, m)) continue;
                for (int c : SantoriniConstants.onboardNeighbours[m]) {
                    if (height(board[c]) != 1) continue;
                    if (isObstructed(player, c)) continue;
                    found = true;
                    addMoveAction(m, c, false, true, SantoriniState.PROCRUSTES);
                }
            }
        }
        // A pass is offered only when no worker can be lowered while actually in the Procrustes
        // state, so other states get no extra pass.
        if (!found && (state == SantoriniState.PROCRUSTES)) {
            addPassAction(player, false, fhashes[player][0], SantoriniState.MOVE_BUILDER);
        }
    }

    public long procrustesHeightChange(int player, boolean apply) {
        long hashMod = 0;
        for (int p=1;p<=numPlayers;p++) {
            if (p==player) continue;
            for (int m : pieces[p]) {
                if (m == -1) continue;
                if (protectedCell(player, m)) continue;
                int contents = board[m];
                int h = height(contents);
                if (h != 1) {
                    if (apply) {
                        board[m] = value(flags(contents),
                            pieceIdx(contents),
                            owner(contents),
                            1);
                    } else {
                        // Without apply only the hash change is computed, swapping each worker's
                        // height hash from h to 1, leaving the board untouched.
                        hashMod ^= hashes[h][m] ^ hashes[1][m];
                    }
                }
            }
        }
        return hashMod;
    }

    public void khioneRandomFreezes(int player) {
        // Sized for up to five workers per opposing player; only opposing workers adjacent to at
        // least one of this player's workers are recorded.
        int [] workers = new int [5 * (numPlayers - 1)];
        int [] count = new int[workers.length];
        int allAlive = 0;
        int n = 0;
        for (int p=1;p<=numPlayers;p++) {
            if (p==player) continue;
            for (int man : pieces[p]) {
                if (man == -1) continue;
                ++allAlive;
                int c = 0;
                for (int m : pieces[player]) {
                    if (m != -1) {
                        if (SantoriniConstants.isAdjacent[man][m]) {
                            ++c;
                        }
                    }
                }
                if (c>0) {
                    workers[n] = man;
                    count[n++] = c;
                }
            }
        }
        long changeHash = playerChangeHash();
        int origSky = playerStateFlags[player]&0x1F;
        // The starting freeze counter and the tokens placed last turn are XORed out so that each
        // outcome hash only needs its new tokens and counter XORed in.
        long baseHash = changeHash ^ fhashes[player][origSky];
        int [] savedState = extendedPlayerState[player];
        for (int i = 0; i < savedState.length; i+=2) {
            baseHash ^= thashes[player][savedState[i]];
        }
        // If every living opposing worker is adjacent, only the all-frozen subset carries the
        // extra player-change hash and leads to an extra turn; otherwise no subset matches because
        // -1 is never reached by bm.
        int allFrozen = n == allAlive ? (1<<n)-1 : -1;
        // Enumerates every subset of the candidate workers; bit i set means workers[i] is frozen.
        // With n=3 this yields 8 outcomes, each weighted by its probability.
        for (int bm = 0; bm < (1<<n); ++bm) {
            double p = 1.0;
            int sky = origSky;
            long myHash = baseHash;
            int [] cells = new int[Integer.bitCount(bm)];
            int j = 0;
            for (int i = 0; i < n; i++) {
                if ((bm & (1<<i)) == 0) {
                    // A worker not frozen lowers the remaining sky count by its adjacency count; a
                    // frozen one resets sky to 3. The order of workers therefore affects each
                    // outcome's odds.
                    p *= 1.0 - freezeOdds[count[i]][sky];
                    // Once an outcome becomes impossible the rest of the subset cannot change
                    // that, so it is dropped without adding an action.
                    if (p <= 0.0) break;
                    sky -= count[i];
                } else {
                    p *= freezeOdds[count[i]][sky];
                    cells[j++] = workers[i];
                    myHash ^= thashes[player][workers[i]];
                    sky = 3;
                }
            }
            if (p > 0) {
                myHash ^= fhashes[player][sky];
                if (bm == allFrozen) {
                    actions.add(new KhioneFreeze(myHash ^ changeHash, cells, p, sky, SantoriniState.EXTRA_TURN));
                } else {
                    actions.add(new KhioneFreeze(myHash, cells, p, sky, SantoriniState.END_OF_TURN));
                }
            }
        }
    }

    private void khioneUnfreeze(int player) {
        int [] oldInfo = extendedPlayerState[player];
        // Odd entries hold the old contents of frozen workers; their owner and index locate the
        // worker's current cell, which may be gone (-1).
        for (int i = 1; i < oldInfo.length; i += 2) {
            int oldContents = oldInfo[i];
            int man = pieces[owner(oldContents)][pieceIdx(oldContents)];
            if (man == -1) continue;
            board[man] &= ~BF_KHIONE_FREEZE_SHIFTED;
        }
    }

    public void oceanusPlace(int player) {
        if (powers[player] == SantoriniPowers.OCEANUS) {
            int [][] spaces = new int [4][25];
            int [] count = new int [4];
            for (int cell = 0; cell < 25; ++cell) {
                int cellValue = board[cell];
                int h = height(cellValue);
                if (h < 4 && owner(cellValue) == 0 && (flags(cellValue) & 3) == 0) {
                    spaces[h][count[h]++] = cell;
                }
            }
            // Tokens go only on the lowest height that has any free cell; e.g. with no free ground
            // cells but some at height 1, only those are offered.
            for (int i = 0; i < count.length; ++i) {
                if (count[i] > 0) {
                    long baseHash = playerChangeHash();
                    for (int j = 0; j < count[i]; ++j) {
                        long hrel = baseHash ^ thashes[mover][spaces[i][j]];
                        actions.add(new PlaceToken(hrel, spaces[i][j], SantoriniState.END_OF_TURN));
                    }
                    return;
                }
            }
        }
        else {
            long baseHash = playerChangeHash();
            addPassAction(player);
            int other = otherWorker(player, last);
            if (other == -1) return;
            int otherHeight = height(board[other]);
            for (int cell : SantoriniConstants.onboardNeighbours[other]) {
                int cellValue = board[cell];
                int h = height(cellValue);
                // The token may go next to the other worker on any free cell no higher than that
                // worker.
                if (h <= otherHeight && owner(cellValue) == 0 && (flags(cellValue) & 3) == 0) {
                    long hrel = baseHash ^ thashes[mover][cell];
                    actions.add(new PlaceToken(hrel, cell, SantoriniState.END_OF_TURN));
                }
            }
        }
    }

    public void khionePlace(int player) {
        addPassAction(player);
        // The token key packs the player in the low two bits and the last-moved worker's index
        // from bit 2 up.
        int tokenInfo = player | (pieceIdx(board[last])<<2);
        long baseHash = playerChangeHash();
        for (int cell : SantoriniConstants.onboardNeighbours[last]) {
            if (isObstructed(player, cell)) continue;
            if ((flags(board[cell]) & 3) != 0) continue;
            long hrel = baseHash ^ thashes[tokenInfo][cell];
            actions.add(new PlaceToken(hrel, cell, SantoriniState.END_OF_TURN));
        }
    }

    public void cadmusAdd(int player) {
        addPassAction(player);
        long baseHash = playerChangeHash();
        SantoriniState next = SantoriniState.CADMUS_ADD;
        if (player>=pieces.length) {
            System.err.println("Bad player number");
        } else if (powers[player] != SantoriniPowers.CADMUS_WORKER) {
            System.err.println("Wrong power " + powers[player]);
        } else if (SantoriniPowers.CADMUS_WORKER.count > pieces[player].length) {
            System.err.println("Bad number of pieces " + pieces[player].length);
        }
        int remaining = 0;
        // Counts undeployed extra workers; when only one is left, adding it ends the turn, so the
        // player-change hash is toggled back.
        for (int i=SantoriniPowers.CADMUS_WORKER.deploy;i<SantoriniPowers.CADMUS_WORKER.count;i++) {
            if (pieces[player][i] == -1) ++remaining;
        }
        if (remaining==0) return;
        if (remaining == 1) {
            next = SantoriniState.END_OF_TURN;
            baseHash ^= playerChangeHash();
        }
        for (int cell : SantoriniConstants.allCells) {
            int contents = board[cell];
            if (owner(contents) != 0) continue;
            if ((flags(contents)&3) != player) continue;
            // Workers may be added only on empty cells holding this player's own token, which is
            // replaced by the worker.
            long hrel = baseHash  ^ thashes[player][cell] ^ mhashes[player][cell];
            actions.add(new PlaceBuilder(hrel, cell, next));
        }
    }

    public void cadmusRemove(int player) {
        // Remove all deployed extra workers in one action, or pass if there are none
        SantoriniState next = pieceIdx(board[last]) < SantoriniPowers.CADMUS_WORKER.deploy ?
                SantoriniState.CADMUS_TOOTH : SantoriniState.CADMUS_ADD;
        ActionInstance remove = null;
        long baseHash = 0;
        long switchHash = playerChangeHash();
        // Each deployed extra worker is removed; several are chained into one composite action
        // whose hash is cumulative.
        for (int i=SantoriniPowers.CADMUS_WORKER.deploy;i<SantoriniPowers.CADMUS_WORKER.count;i++) {
            int oldSkel = pieces[player][i];
            if (oldSkel != -1) {
                baseHash ^= mhashes[player][oldSkel];
                long hrel = baseHash ^ switchHash;
                ActionInstance action = new RemoveWorker(hrel, oldSkel, next);
                if (remove == null) {
                    remove = action;
                } else {
                    SantoriniCompositeAction.Builder b = new SantoriniCompositeAction.Builder();
                    b.addAction(remove);
                    b.addAction(action);
                    remove = b.Build(hrel, -1, -1, next);
                }
            }
        }
        if (remove == null) {
            addPassAction(player, false, 0, SantoriniState.CADMUS_TOOTH);
        } else {
            actions.add(remove);
        }
    }

    public void cadmusTooth(int player) {
        addPassAction(player, false, 0, SantoriniState.CADMUS_ADD);
        for (int cell : SantoriniConstants.onboardNeighbours[last]) {
            int contents = board[cell];
            if (owner(contents) != 0) continue;
            if (height(contents)>=4) continue;
            if ((flags(contents)&3) != 0) continue;
            actions.add(new PlaceToken(thashes[player][cell], cell, SantoriniState.CADMUS_ADD));
        }
    }

    public void aeolusWind(int player) {
        // Bits 3 to 6 of player 0's flags hold the wind direction; 8 means lull, so all eight
        // directions are offered, otherwise only lull.
        int windDir = (playerStateFlags[0]&0x78)>>3;
        long baseHash = playerChangeHash() ^ thashes[mover][windDir];
        addPassAction(player);
        if (windDir == 8) {
            for (int d=0;d<8;d++) {
                long hrel = baseHash ^ thashes[player][d];
                actions.add(new DirectionOptions(hrel, d, topology().directionName(d), SantoriniState.END_OF_TURN));
            }
        } else {
            long hrel = baseHash ^ thashes[player][8];
            actions.add(new DirectionOptions(hrel, 8, "Lull", SantoriniState.END_OF_TURN));
        }
    }

    public int findOpposingPower(int player, SantoriniPowers power) {
        for (int p=1;p<=numPlayers;++p) {
            if (player==p) continue;
            if (powers[p] == power) return p;
        }
        return -1;
    }

    private void gerasModifyPasses(int player, int delta) {
        int inCount = playerStateFlags[player] & 0x1F;
        int outCount = inCount + delta;
        // XORing in and out replaces the low five bits with the new count capped at 31; a negative
        // result is not clamped here.
        playerStateFlags[player] ^= inCount ^ (outCount > 31 ? 31 : outCount);
    }

    public void gerasDecrement(int player) {
        gerasModifyPasses(findOpposingPower(player, SantoriniPowers.GERAS), -1);
    }

    public void gerasIncrement(int player) {
        gerasModifyPasses(player, 1);
    }

    private void gerasAnyIncrement() {
        for (int p=1;p<=numPlayers;++p) {
            if (powers[p] == SantoriniPowers.GERAS) {
                gerasModifyPasses(p, 1);
                return;
            }
        }
    }

    public boolean gerasNeedPass(int player) {
        // A Geras pass is required only when this player's 0x8000 flag is set and the opposing
        // Geras still has passes.
        if (((playerStateFlags[player] & 0x8000) != 0) 
            && ((playerStateFlags[findOpposingPower(player, SantoriniPowers.GERAS)]&0x1F) > 0)) {
            return true;
        }
        return false;
    }

    int dionysusFlags(int dionysus, int other) {
        // Combines the Dionysus player's up-only bit with the other player's flags and marks them
        // with 0x2000.
        return (playerStateFlags[dionysus]&0x80) | playerStateFlags[other] | 0x2000;
    }
    
    public void dionysusExtraTurn(int player) {
        if (gerasNeedPass(player)) {
            addGerasPass(player);
        } else {
            addPassAction(player);
        }
        int p = 1;
        SantoriniState myState = SantoriniState.MOVE_BUILDER;
        // When the up-only restriction applies, the first opponent able to move up is found; moves
        // then start from that player and must go up, or from player 1 if none can.
        if ((playerStateFlags[player] & 0x80) != 0) {
            while (true) {
                if (p <= numPlayers) {
                    if (player == p) {
                        ++p;
                        continue;
                    }
                    dionysusPlayerToMove = p;
                    prepareForStep(p, dionysusFlags(player, p), myState);
                    if (!onlyUp) {
                        ++p;
                        continue;
                    }
                }
                dionysusPlayerToMove = player;
                if (onlyUp) {
                    myState = SantoriniState.MOVE_BUILDER_UP;
                    break;
                }
                myState = SantoriniState.MOVE_BUILDER_NOT_UP;
                p = 1;
                break;
            }
        }
        for (;p<=numPlayers;++p) {
            if (player == p) continue;
            prepareForStep(p, dionysusFlags(player, p), myState);
            for (int man : pieces[p]) {
                if (man < 0) continue;
                if (protectedCell(player, man)) continue;
                stepWorker(player, man, SantoriniState.BUILD);
            }
        }
    }

    public boolean legalLastPosition(int player, int worker) {
        return legalLastPosition(player, worker, pieceIdx(board[worker]));
    }

    public boolean legalLastPosition(int player, int worker, int idx) {
        // Restrictions apply only with the 0x20 flag; being next to Aphrodite always allows the
        // position.
        if ((playerStateFlags[player]&0x20) == 0 || nextToAphrodite(player, worker)) return true;
        for (int p=1;p<=numPlayers;++p) {
            if (p==player) continue;
            if (powers[p] != SantoriniPowers.APHRODITE) continue;
            if ((playerStateFlags[p] & (1<<idx)) == 0) continue;
            return false;
        }
        return true;
    }

    Set<Integer> medusaPetrifications(int player) {
        Set<Integer> result = new TreeSet<Integer>();
        for (int man : pieces[player]) {
            if (man < 0) continue;
            int myHeight = height(board[man]);
            if (myHeight < 1) continue;
            for (int cell : SantoriniConstants.onboardNeighbours[man]) {
                int contents = board[cell]; 
                int p = owner(contents);
                if (p == 0) continue; // Empty Cell
                if (p == player) continue; // Friendly
                int h = height(contents);
                if (h >= myHeight) continue; // Can't petrify
                if (protectedCell(player, cell)) continue;
                if (limusCell(player, cell)) continue;
                result.add(cell);
            }
        }
        return result;
    }

    void castorPolluxBuilds(int player) {
        List<Integer> men = new ArrayList<Integer>();

        for (int i = 0; i  < pieces[player].length; i++) {
            // Workers whose bit is set in the flags have already built and are skipped; with one
            // worker left, its build ends the turn.
            if ((playerStateFlags[player] & (1<<i)) != 0)
                continue;
            int man = pieces[player][i];
            if (man > -1) {
                men.add(man);
            }
        }
        for (int man : men) {
            buildMoves(player, man, false, men.size()==1 ? SantoriniState.END_OF_TURN : SantoriniState.BUILD);
        }
        if (men.size()==0) {
            // Building with no workers on the board means pass.
            addPassAction(player);
        }
    }

    void buildMoves(int player, int worker, boolean implicitWorker, SantoriniState defaultNext) {
        buildMoves(player, worker, implicitWorker, -1, defaultNext);
    }

    void buildMoves(int player, int worker, boolean implicitWorker, int mask, SantoriniState defaultNext) {
        boolean tryAllWorkers = worker < 0;
        if (!tryAllWorkers) {
            // Castor and Pollux build with every worker except the one just moved.
            if (powers[player] == SantoriniPowers.CASTOR_POLLUX) {
                for (int man : pieces[player]) {
                   if (man == -1 || man == worker) continue;
                    buildMovesInternal(player, man, false, mask, defaultNext);
                }
                return;
            } else if (powers[player]==SantoriniPowers.MEDUSA) {
                // Medusa with a nonzero low counter may build with any worker.
                if ((playerStateFlags[player] & 0x1F) != 0) {
                    tryAllWorkers = true;
                }
            }
        }
        if (tryAllWorkers) {
            for (int man : pieces[player]) {
                if (man == -1) continue;
                buildMovesInternal(player, man, false, mask, defaultNext);
            }
            return;
        }
        buildMovesInternal(player, worker, implicitWorker, mask, defaultNext);
    }
}
