package game.Jotunheim;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;

import game.Jotunheim.actions.Build;
import game.Jotunheim.actions.BuildDome;
import game.Jotunheim.actions.DoubleBuild;
import game.Jotunheim.actions.MnemosyneOptions;
import game.Jotunheim.actions.MnemosyneToken;
import game.Jotunheim.actions.Pass;
import game.Jotunheim.actions.PlaceBuilder;
import game.Jotunheim.actions.PlaceToken;
import game.Jotunheim.actions.RemoveTile;
import game.Jotunheim.actions.RemoveWorker;
import game.Jotunheim.actions.SelectWorker;
import game.Jotunheim.state.JotunheimState;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation-level game logic for Jotunheim: board, power-specific
 * actions, action filters and hashing.
 */
public final class JotunheimGame extends JotunheimBaseGame
{
    protected int[] board;
    /* pieces[p][m]: cells occupied by the workers of player p, -1 if off the board */
    int[][] pieces;
    int[]   playerStateFlags;
    /* Per-player power "registers" */
    int[][] extendedPlayerState;
    // Power of each player
    JotunheimPowers[] powers;
    private static final boolean[] booleanValues;
    boolean onlyUp;
    // Hashing
    long[][] mhashes;    // mhashes[p][cell], p is player
    long[][] shashes;    // shashes[p][m], p is player
    long[][] thashes;    // thashes[flag][cell]

    boolean odysseusBanishWorker(int player, boolean checkOnly) {
        // Cells we could go to
        int[] corners = new int[4];
        int numCorners = 0;
        for (int c : JotunheimConstants.boardCorners) {
            int contents = board[c];
            if (owner(contents) == 0 && height(contents) < 4 &&
                    !protectedCell(player, c))
                corners[numCorners++] = c;
        }
        if (numCorners < 1)
            return false;

        // Cells of opposing workers next to ours, which could be moved
        int cells = 0;
        // Each opponent has at most five workers, so this holds every opposing worker next to
        // ours.
        int[] sources = new int[(numPlayers - 1) * 5];
        int sourceCount = 0;
        for (int man : pieces[player]) {
            if (man != -1) {
                for (int cell : JotunheimConstants.onboardNeighbours[man]) {
                    // Cells are tracked in a 32-bit int mask, so cell indices must stay below 32.
                    int f = 1 << cell;
                    // A cell next to two of our workers is seen twice; the mask records it only
                    // once.
                    if ((cells & f) != 0)
                        continue;
                    cells |= f;

                    int cellContents = board[cell];
                    int owner = owner(cellContents);
                    if (owner != 0 && owner != player &&
                            !protectedCell(player, cell)) {
                        if (checkOnly)
                            return true;
                        sources[sourceCount++] = cell;
                    }
                }
            }
        }
        // With checkOnly set, reaching here means no opposing worker is next to ours.
        if (checkOnly)
            return false;

        // Check if any are adjacent and up
        boolean forceUp = onlyUp;
        // Bit 0x80 of the player's flags is tested before any worker may be forced up.
        if (!forceUp && (playerStateFlags[player] & 0x80) != 0)
            for (int man : pieces[player]) {
                if (man == -1)
                    continue;
                // A source is "up" when its height is exactly one above the height under our
                // worker.
                int targetHeight = height(board[man]) + 1;
                for (int s = 0; s < sourceCount; s++) {
                    int cell = sources[s];
                    if (JotunheimConstants.isAdjacent[man][cell] &&
                            height(board[cell]) == targetHeight) {
                        forceUp = true;
                        break;
                    }
                }
            }

        JotunheimState next;
        // The low five flag bits above 2 select the builder move states over the Odysseus ones.
        if (forceUp)
            next = (playerStateFlags[player] & 0x1f) > 2 ?
                    JotunheimState.MOVE_BUILDER_UP :
                    JotunheimState.MOVE_ODYSSEUS_UP;
        else
            next = (playerStateFlags[player] & 0x1f) > 2 ?
                    JotunheimState.MOVE_BUILDER :
                    JotunheimState.MOVE_ODYSSEUS;
        // Every source worker is paired with every free corner; this counts sourceCount down to
        // zero.
        while (sourceCount-- > 0)
            for (int k = 0; k < numCorners; k++)
                addMoveAction(
                        sources[sourceCount], corners[k], false, false, true,
                        next);

        // Actions are added to the list, so the result is false even when moves were produced.
        return false;
    }

    // Always ends turn
    boolean theseusRemoveWorker(int player, boolean checkOnly) {
        for (int man : pieces[player]) {
            if (man < 0)
                continue;
            // Only workers exactly two levels above ours are taken, for example height 1 under our
            // worker gives target 3.
            int targetHeight = height(board[man]) + 2;
            // A target of 4 or more is skipped, so our worker must stand at height 0 or 1.
            if (targetHeight >= 4)
                continue;
            for (int cell : JotunheimConstants.onboardNeighbours[man]) {
                int cellContents = board[cell];
                int height = height(cellContents);
                if (height == targetHeight) {
                    int owner = owner(cellContents);
                    if (owner != 0 && owner != player &&
                            !protectedCell(player, cell)) {
                        if (checkOnly)
                            return true;
                        // The hash removes the worker from its cell and hands the turn to the next
                        // player.
                        long relhash = mhashes[owner][cell] ^ phashes[player] ^
                                phashes[peekNextPlayer()];
                        actions.add(new RemoveWorker(relhash, cell,
                                JotunheimState.END_OF_TURN));
                    }
                }
            }
        }
        return false;
    }

    void addSelectWorker(int player, int man, boolean isPlayerChange,
                                 JotunheimState next) {
        int contents = board[man];
        // The select hash is keyed by the worker's owner and piece index, not by the selecting
        // player.
        long selectHash = shashes[owner(contents)][pieceIdx(contents)];
        if (isPlayerChange)
            selectHash ^= phashes[player] ^ phashes[peekNextPlayer()];
        actions.add(new SelectWorker(selectHash, man, next));
    }

    // Pass, or select a worker other than a player's first one
    void maniaeSelectWorker(int player) {
        addPassAction(player);
        // With three players every player's own workers may also be selected; the powers matched
        // below allow it too.
        boolean selfCraze = numPlayers == 3;
        for (int p = 1; p <= numPlayers; p++)
            switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[p].ordinal()]) {
                case 18:
                case 113:
                    selfCraze = true;
                    break;
                default:
                    break;
            }
        // ADONIS turns own-worker selection off again, whatever the earlier checks set.
        if (powers[player] == JotunheimPowers.ADONIS)
            selfCraze = false;

        for (int p = 1; p <= numPlayers; p++) {
            if (p == player && !selfCraze)
                continue;
            for (int man : pieces[p]) {
                // Each player's first worker is never selectable, nor are workers off the board.
                if (man == -1 || man == pieces[p][0])
                    continue;
                if (!protectedCell(player, man))
                    addSelectWorker(player, man, true,
                            JotunheimState.END_OF_TURN);
            }
        }
    }

    boolean odinRemoveBlocks(int player, boolean checkOnly) {
        // Only workers 1 and 2 are checked, so worker 0 never has blocks removed.
        for (int i = 1; i < 3; i++) {
            int cell = pieces[player][i];
            if (cell != -1) {
                int contents = board[cell];
                int height = height(contents);
                // Blocks go only under a worker standing at height 2 or more.
                if (height >= 2 && !protectedCell(player, cell)) {
                    if (checkOnly)
                        return true;

                    actions.add(new RemoveTile(hashForRemove(cell, height,
                            false), cell, -1, height,
                            JotunheimState.ODIN_MOVE_ANY));
                }
            }
        }
        return false;
    }

    // Whether the workers on cells i and j differ in the flag bits 0x4d0
    private boolean differentWorkerFlags(int i, int j) {
        if (((flags(board[i]) ^ flags(board[j])) & 0x4d0) != 0)
            return true;
        else
            return false;
    }

    // if checkOnly, return true iff we can do a powered swap
    boolean nemesisSwap(int player, boolean checkOnly) {
        // Both of our first two workers must be on the board, since their neighbours are read
        // below.
        if (pieces[player][0] < 0 || pieces[player][1] < 0)
            return false;

        // First test for players adjacent to each worker
        int neighbours = 0;
        // The mask gathers the owners of all unprotected cells next to our workers; bit 0 stands
        // for empty cells.
        for (int man : pieces[player])
            for (int cell : JotunheimConstants.onboardNeighbours[man])
                if (!protectedCell(player, cell))
                    neighbours |= 1 << owner(board[cell]);

        // Find out if our workers differ
        boolean differentFlags =
                differentWorkerFlags(pieces[player][0], pieces[player][1]);

        // The choice counts up over all swaps added in this call, across every opponent.
        int choice = 0;
        for (int p = 1; p <= numPlayers; p++) {
            // Only players with no unprotected worker next to ours
            if (player == p || ((neighbours & (1 << p)) != 0))
                continue;
            // Find unprotected cells with opposing workers
            int count = 0;
            int[] otherPieces = new int[pieces[p].length];
            for (int man : pieces[p])
                if (man >= 0 && !protectedCell(player, man))
                    otherPieces[count++] = man;

            // A swap needs at least two unprotected opposing workers.
            if (count < 2)
                continue;
            if (checkOnly)
                return true;

            for (int i = 0; i < count - 1; i++)
                for (int j = i + 1; j < count; j++) {
                    addNemesisSwap(player, p, choice++, otherPieces[i],
                            otherPieces[j]);
                    // The reversed swap is added only when flags differ, since otherwise both
                    // orders give the same result.
                    if (differentFlags || differentWorkerFlags(otherPieces[i],
                            otherPieces[j]))
                        addNemesisSwap(player, p, choice++, otherPieces[j],
                                otherPieces[i]);
                }
        }
        return false;
    }

    // If some but not all builds are next to an Ourea worker,
    // only the builds next to it are kept
    void oureaActionFilter(int player) {
        // Keeps the last opponent with OUREA found; 0 if none.
        int ourea = 0;
        for (int p = 1; p <= numPlayers; p++)
            if (p != player &&
                    powers[p] == JotunheimPowers.OUREA)
                ourea = p;
        List<ActionInstance> keep = new ArrayList<>();
        boolean anyAdj = false;
        boolean allAdj = true;
        for (ActionInstance action : actions) {
            // Non-build actions are always kept and play no part in the adjacency tests.
            if (!(action instanceof Build || action instanceof BuildDome ||
                    action instanceof DoubleBuild)) {
                keep.add(action);
                continue;
            }

            int cell = ((Add) action).cell();
            boolean adj = false;
            for (int p : pieces[ourea])
                if (p >= 0)
                    adj |= JotunheimConstants.isAdjacent[p][cell];
            anyAdj |= adj;
            allAdj &= adj;
            if (adj)
                keep.add(action);
        }
        // If every build or no build is adjacent, the list stays as it was.
        if (anyAdj && !allAdj) {
            actions.clear();
            actions.addAll(keep);
        }
    }

    void gaeaAddWorker(int player) {
        // {nextplayer, nextturn state, last cell}
        int nextPlayer = extendedPlayerState[player][0];
        JotunheimState nextState =
                JotunheimState.values()[extendedPlayerState[player][1]];
        int cell = extendedPlayerState[player][2];

        // The pass and every placement also hand the turn to the stored next player.
        long playerChangeHash = phashes[player] ^ phashes[nextPlayer];
        actions.add(new Pass(playerChangeHash, nextState));
        for (int c : JotunheimConstants.onboardNeighbours[cell]) {
            int contents = board[c];
            // A new worker goes only on an empty, level-0 neighbour of the stored last cell.
            if (owner(contents) == 0 && height(contents) == 0 &&
                    !protectedCell(player, c, true, false)) {
                long relhash =
                        hashForPlaceBuilder(c, false) ^ playerChangeHash;
                actions.add(new PlaceBuilder(relhash, c, nextState));
            }
        }
    }

    void mnemosyneUndo(int player) {
        // {0-1: cells (-1 if not moved), 2: build (-1 if not built), 3: worker
        // (modulo 2) with token (else -1), 4: cell with token}
        int[] saved = extendedPlayerState[player];

        int build = saved[2];
        int oldHeight = 0;
        boolean buildToken = build != -1;
        if (buildToken) {
            int contents = board[build];
            oldHeight = height(contents);
            // The build token counts only on a built cell whose low four flag bits equal player |
            // 8.
            buildToken = oldHeight > 0 &&
                    ((player | 8) == (flags(contents) & 0xf));
        }
        // The hash lowers the cell by one level and lifts the build token off it.
        long buildHash = buildToken ?
                hashes[oldHeight][build] ^
                hashes[oldHeight - 1][build] ^
                thashes[player | 8][build] : 0;

        long[] moveHashes = new long[2];
        for (int idx = 0; idx < 2; idx++) {
            int worker = saved[idx];
            // A worker token counts only if the worker moved and is still on the board.
            boolean workerToken = worker != -1 &&
                    pieces[player][idx] != -1;
            if (workerToken) {
                int contents = board[worker];
                // The cell must be empty and carry this worker's token, player | (idx << 2).
                workerToken = owner(contents) == 0 &&
                              ((player | (idx << 2)) == (flags(contents) & 0xf));
            }
            if (workerToken)
                moveHashes[idx] = mhashes[player][worker] ^
                                  mhashes[player][pieces[player][idx]] ^
                                  thashes[player | (idx << 2)][worker];
        }

        // Add a complex Mnemosyne action
        for (boolean f : booleanValues) {
            // A zero hash means no token for that choice, so setting f, m or b is skipped. The
            // eight flag combinations include the all-false one.
            if (f && moveHashes[0] == 0)
                continue;
            for (boolean m : booleanValues) {
                if (m && moveHashes[1] == 0)
                    continue;
                for (boolean b : booleanValues) {
                    if (b && !buildToken)
                        continue;
                    long relhash = (f ? moveHashes[0] : 0) ^
                            (m ? moveHashes[1] : 0) ^
                            (b ? buildHash : 0);
                    actions.add(new MnemosyneOptions(relhash, new boolean[]{f, m}, b));
                }
            }
        }
    }

    void mnemosyneWorkerToken(int player) {
        // {0-1: cells (-1 if not moved), 2: build (-1 if not built), 3: worker
        // (modulo 2) with token, 4: cell with token}
        addPassAction(player, false, 0,
                JotunheimState.BUILD_OR_REMOVE);
        int[] saved = extendedPlayerState[player];
        int idx = saved[3];
        int worker = saved[4];
        // Placing is skipped if any token already sits on the cell, as shown by its low two flag
        // bits.
        if (0 != (3 & flags(board[worker])))
            return;
        int oldWorker = saved[idx];
        // The old cell is dropped when it no longer carries this worker's token.
        if (oldWorker != -1 && ((player | (idx << 2)) != (flags(board[oldWorker]) & 0xf)))
            oldWorker = -1;
        // The token is placed without a player change; the turn goes on to BUILD_OR_REMOVE.
        long relhash = thashes[player | (idx << 2)][worker];
        actions.add(new MnemosyneToken(relhash, oldWorker, worker,idx,
                new int[] {idx == 0 ? worker : saved[0],
                        idx == 1 ? worker : saved[1],
                        saved[2]}, JotunheimState.BUILD_OR_REMOVE));
    }

    void mnemosyneBuildToken(int player) {
        // {0-1: cells (-1 if not moved), 2: build (-1 if not built), 3: cell
        // with token}
        addPassAction(player);
        int[] saved = extendedPlayerState[player];
        int build = saved[3];
        if (0 != (3 & flags(board[build])))
            return;
        int oldBuild = saved[2];
        // The old build counts only if its low two flag bits show this player.
        if (oldBuild != -1 && (3 & flags(board[oldBuild])) != player)
            oldBuild = -1;
        // The build token ends the turn, so the hash also carries the player change.
        long relhash = thashes[player | 8][build] ^ phashes[player] ^
                phashes[peekNextPlayer()];
        actions.add(new MnemosyneToken(relhash, oldBuild, build, 2,
                new int[] {saved[0], saved[1], build},
                JotunheimState.END_OF_TURN));
    }

    // Index of a token of the player that is free to be placed,
    // or -1 if both are on the board
    int charybdisFreeToken(int player) {
        int[] saved = extendedPlayerState[player];
        // If both saved cells are the same, token 1 is free.
        if (saved[0] == saved[1])
            return 1;
        if ((flags(board[saved[0]]) & 3) != player)
            return 0;
        if ((flags(board[saved[1]]) & 3) != player)
            return 1;
        return -1;
    }

    void charybdisPlaceToken(int player) {
        addPassAction(player);
        if (charybdisFreeToken(player) == -1)
            return;
        long baseHash = phashes[peekNextPlayer()];
        for (int cell : JotunheimConstants.allCells) {
            // Cells already holding a token of any player are skipped.
            if (0 != (3 & flags(board[cell])))
                continue;
            if (isObstructed(player, cell))
                continue;
            actions.add(new PlaceToken(baseHash ^ thashes[mover][cell], cell,
                    JotunheimState.END_OF_TURN));
        }
    }
}
