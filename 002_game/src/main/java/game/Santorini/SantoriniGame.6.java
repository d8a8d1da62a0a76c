package game.Santorini;

import aiai.core.action.ActionInstance;

import game.Santorini.actions.CustomStep;
import game.Santorini.actions.SantoriniCompositeAction;
import game.Santorini.actions.Step;
import game.Santorini.actions.TunnelStep;
import game.Santorini.state.SantoriniState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SantoriniGame extends SantoriniBaseGame {
    protected int[] board;

    int[][] pieces;

    int last;

    int[] playerStateFlags;

    int[][] extendedPlayerState;

    SantoriniPowers[] powers;

    SantoriniState state;

    boolean stepAffectedByAphrodite;

    boolean onlyUp, onlyUpHeroic;

    boolean stepAffectedByHypnus;

    // Neighbour tables indexed by (Urania ? 4 : 0) | orthogonal (2) | diagonal (1)
    private static final int[][][] topologies;

    private static final int M_WORKER_BITS;

    long[][] thashes;

    long[][] fhashes;

    private boolean canStepUp(int player) {
        return powers[player].canStepUp(this, player);
    }

    void stepMoves(int player, SantoriniState next) {
        int orig;

        if (last >= 0) {
            switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[player].ordinal()]) {
            case 89:
                return;
            default:
                break;
            }
        }
        prepareForStep(player);
        if (last != -1) {
            switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[player].ordinal()]) {
            case 61:
                for (int man : pieces[player]) {
                    if (man != -1) {
                        stepWorker(player, man, SantoriniState.END_OF_TURN);
                    }
                }
                addPassAction(player);
                break;
            case 70:
                stepWorker(player, last, SantoriniState.END_OF_TURN);
                break;
            case 113:
                // The low five bits record which workers have moved; with none moved, the last
                // worker moves first and must then move another builder up.
                if ((playerStateFlags[player] & 31) == 0) {
                    stepWorker(player, last, SantoriniState.MOVE_BUILDER_UP);
                } else {
                    List<Integer> men = new ArrayList<Integer>();
                    for (int i = 0; i < pieces[player].length; i++) {
                        if ((playerStateFlags[player] & (1 << i)) == 0) {
                            int man = pieces[player][i];
                            if (man > -1)
                                men.add(man);
                        }
                    }
                    // When only one unmoved worker remains, its move ends the turn; otherwise
                    // further builder moves follow.
                    for (int man : men)
                        stepWorker(player, man,
                                men.size() == 1 ? SantoriniState.END_OF_TURN : SantoriniState.MOVE_BUILDER);
                }
                break;
            case 124:
                orig = otherWorker(player, last);
                if (orig != -1)
                    stepWorker(player, orig, next);
                break;
            case 84:
                orig = otherWorker(player, last);
                if (orig != -1) {
                    stepWorker(player, orig, SantoriniState.BUILD);
                }
                addPassAction(player);
                break;
            case 92:
                if (state == SantoriniState.MOVE_BUILDER) {
                    addPassAction(player, false, 0, SantoriniState.BUILD);
                }
                stepWorker(player, last, next);
                break;
            default:
                stepWorker(player, last, next);
                break;
            }
        } else {
            switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[player].ordinal()]) {
            case 62:
                for (int man : pieces[player]) {
                    if (man != -1) {
                        int allowedTo = cerberusNeighbours(player, man);
                        for (int to = 0; to < 25; to++) {
                            if ((allowedTo & (1 << to)) == 0)
                                continue;
                            if (canStep(player, man, to, true, false)) {
                                long hrel = hashForStep(man, to, false, false);
                                actions.add(new CustomStep(hrel, man, to, false, to, 0, next));
                            }
                        }
                    }
                }
                break;
            case 11:
                // Stepping by 2 offers only workers at even indices.
                for (int i = 0; i < pieces[player].length; i += 2) {
                    int man = pieces[player][i];
                    if (man != -1) {
                        stepWorker(player, man, next);
                    }
                }
                break;
            default:
                for (int man : pieces[player]) {
                    if (man != -1) {
                        stepWorker(player, man, next);
                    }
                }
                break;
            }
        }
    }

    // Neighbour table used to move the piece at man. "playerFlags" is the
    // player specific part of the worker flags derived from playerStateFlags.

    public final int[][] moveTopologyType(final int player, int man, boolean knownToBeMad, int playerFlags) {
        int orthoOK = 2;
        int diagOK = 1;
        int contents;
        if ((playerStateFlags[0] & 0x400) != 0)
            return SantoriniConstants.onboardNeighbours;
        contents = board[man];
        int boardFlags = flags(contents) | (knownToBeMad ? 0x40 : 0);
        // Bit 0x400 blocks all movement; bit 0x40 (also forced by knownToBeMad) removes orthogonal
        // steps, and with player flag 0x40000 bit 0x100 chooses whether diagonal or orthogonal
        // steps are removed.
        if ((boardFlags & 0x740) != 0) {
            if ((boardFlags & 0x400) != 0) {
                diagOK = 0;
                orthoOK = 0;
            } else {
                if ((boardFlags & 0x40) != 0)
                    orthoOK = 0;
                if ((playerFlags & 0x40000) != 0) {
                    if ((boardFlags & 0x100) != 0)
                        diagOK = 0;
                    else
                        orthoOK = 0;
                }
            }
        }
        // The low two flag bits name the player whose power affects this cell; a cell owned by the
        // mover is never restricted here.
        int new_owner = boardFlags & 3;
        if (new_owner != 0 && new_owner != player)
            switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[new_owner].ordinal()]) {
            case 7:
                if ((boardFlags & 0xC) != 0)
                    diagOK = 0;
                else
                    orthoOK = 0;
                break;
            case 17:
            case 18:
            case 43:
            case 52:
                diagOK = 0;
                orthoOK = 0;
                break;
            default:
                break;
            }

        if ((playerStateFlags[0] & 0x800) != 0)
            for (int cassandraPlayer = 1; cassandraPlayer <= numPlayers; ++cassandraPlayer)
                if (powers[cassandraPlayer] == SantoriniPowers.CASSANDRA) {
                    // The low five bits hold a packed worker id: owner in bits 3 and 4 and piece
                    // index in bits 0 to 2.
                    int cassIdx = playerStateFlags[cassandraPlayer] & 31;
                    // The packed id is split into owner (bits 3 and 4) and piece index (bits 0 to
                    // 2) to find the worker's cell.
                    if (man == pieces[cassIdx >> 3][cassIdx & 7]) {
                        diagOK = 0;
                        orthoOK = 0;
                    }
                }
        // Oracle: only the chosen worker may move
        if ((playerStateFlags[0] & 0x1000) != 0) {
            for (int oraclePlayer = 1; oraclePlayer <= numPlayers; ++oraclePlayer)
                if (powers[oraclePlayer] == SantoriniPowers.ORACLE) {
                    int id = extendedPlayerState[oraclePlayer][player - 1];
                    if (id >= 0) {
                        if (owner(contents) != (id >> 3) || pieceIdx(contents) != (id & 7)) {
                            diagOK = 0;
                            orthoOK = 0;
                        }
                    }
                }
        }
        return topologies[(powers[player] == SantoriniPowers.URANIA ? 4 : 0) | orthoOK | diagOK];
    }

    public final int[] moveTopology(final int player, int man) {
        return moveTopologyType(player, man, false, playerStateFlags[player])[man];
    }

    public int cerberusNeighbours(final int player, int man) {
        if (moveTopologyType(player, man, false, playerStateFlags[player]) == SantoriniConstants.noNeighbours)
            return 0;
        // The mover's own cell is excluded from every returned mask, so a worker can never be
        // offered its current cell.
        int spaceMask = ~(1 << man);
        int idx = pieceIdx(board[man]);
        int first = -1;
        int second = -1;
        for (int i = 0; i < pieces[player].length; ++i) {
            if (i != idx) {
                first = pieces[player][i];
                if (first != -1) {
                    // With exactly three workers per side, indices add up to 3, so 3 - i - idx is
                    // the third index (for example idx 0 and i 1 give 2).
                    second = pieces[player][3 - i - idx];
                    if (second == -1) {
                        return SantoriniConstants.onboardNeighbourBits[first] & spaceMask;
                    }
                    break;
                }
            }
        }
        if (first == -1) {
            return SantoriniConstants.onboardNeighbourBits[man];
        }
        // Adjacent partners allow cells next to either of them; otherwise only cells next to both
        // are allowed.
        if (SantoriniConstants.isAdjacent[first][second])
            return (SantoriniConstants.onboardNeighbourBits[first] | SantoriniConstants.onboardNeighbourBits[second])
                    & spaceMask;
        return SantoriniConstants.onboardNeighbourBits[first]
                & SantoriniConstants.onboardNeighbourBits[second] & spaceMask;
    }

    private ActionInstance BuildMove(int man, int start, int dest, int charybdisDest, int harpiesDest, int tunnelBits,
            ActionInstance prev, long hashMod, SantoriniState next) {
        // The hash is taken for the final cell after every displacement, so two paths ending in
        // the same cell on the same turn hash the same apart from hashMod.
        long hv = hashForStep(man, harpiesDest, false, next == SantoriniState.END_OF_TURN) ^ hashMod;
        ActionInstance ai = tunnelBits == 0 ? new Step(hv, start, dest, false, next)
                : new TunnelStep(hv, start, dest, false, tunnelBits, next);
        // A composite action is built when there is an earlier step to chain, a whirlpool moved
        // the worker, or harpies pushed it; otherwise the single step is returned as is.
        if (prev != null || charybdisDest != dest || harpiesDest != charybdisDest) {
            SantoriniCompositeAction.Builder b = new SantoriniCompositeAction.Builder();
            StringBuilder notation = new StringBuilder();
            if (prev != null) {
                b.addAction(prev);
                notation.append(prev.notation(this));
                notation.append(tunnelBits == 0 ? "->" : "->>");
                notation.append(topology().cellToDescription(dest));
            } else
                notation.append(ai.notation(this));
            b.addAction(ai);
            if (dest != charybdisDest) {
                if (tunnelBits == 0) {
                    b.addAction(new Step(-1, dest, charybdisDest, true, next));
                    notation.append("=>");
                } else {
                    b.addAction(new TunnelStep(-1, dest, charybdisDest, true, tunnelBits, next));
                    notation.append("=>>");
                    // only applied to first move
                    tunnelBits = 0;
                }
                notation.append(topology().cellToDescription(charybdisDest));
            }
            if (harpiesDest != charybdisDest) {
                if (tunnelBits == 0) {
                    b.addAction(new Step(-1, charybdisDest, harpiesDest, true, next));
                    notation.append("=>");
                } else {
                    b.addAction(new TunnelStep(-1, charybdisDest, harpiesDest, true, tunnelBits, next));
                    notation.append("=>>");
                }
                notation.append(topology().cellToDescription(harpiesDest));
            }
            b.setNotation(notation.toString());
            ai = b.Build(hv, man, harpiesDest, next);
        }
        return ai;
    }

    // Adds the move actions of the worker at man.

    void stepWorker(int player, int man, SantoriniState next) {
        int nmoves = powers[player].numMoves(this, player);
        if (nmoves <= 1) {
            int[][] topology = moveTopologyType(player, man, false, playerStateFlags[player]);
            for (int cell : topology[man]) {
                if (canStep(player, man, cell, true, false)) {
                    addMoveAction(man, cell, false, false, powers[player].stepNextState(this, player, man, cell, next));
                }
            }
        } else {
            multiStepWorker(player, man, nmoves, false, next);
        }

    }

    // Breadth-first search over the cells the worker can reach in up to nmoves
    // steps. Returns the bitmask of destinations or, with justCheckUp, the depth
    // at which an upward path was found (0 if none).

    int multiStepWorker(int player, int man, int nmoves, boolean justCheckUp, SantoriniState next) {
        int manContents = board[man];
        // index into pieces[player]
        int idx = pieceIdx(manContents);
        if (stepAffectedByHypnus && workerSleepingDueToHypnus(player, idx))
            return 0;
        int visited = 0;
        int visitedUp = 0;
        int exited = 0;
        int destinations = 0;
        int winners = 0;
        int wentUp = 0;
        int wentUpNext = 0;
        // This is not can step up, this is must step up ...
        boolean needUp = onlyUp || justCheckUp;
        // 0x3FFFFFF is 26 set bits, covering all 25 cells, so every mask starts unrestricted.
        int forceEnterable = 0x3FFFFFF;
        int moveExitable = 0x3FFFFFF;
        int finalExitable = 0x3FFFFFF;
        SantoriniPowers power = powers[player];
        int playerFlags = playerStateFlags[player];
        // The Aphrodite restriction applies only when bit 32 of the player flags is set and not
        // masked by the power's tricky bits, and never to Hermes.
        boolean checkAphrodite = (playerFlags & ~power.tricky & 32) != 0 && power != SantoriniPowers.HERMES;
        boolean harpies = (playerFlags & 0x10000) != 0;
        int manFlags = flags(manContents);
        int workerBits = manContents & M_WORKER_BITS;
        boolean isMad = (manFlags & 0x40) != 0;
        // The mover's own cell stays enterable so that powers which step back through the start
        // can reach it; powers that must not end there skip e == man explicitly.
        for (int c = 0; c < 25; ++c)
            if (c != man && isObstructedForMovement(player, c))
                forceEnterable &= ~(1 << c);
        int moveEnterable = forceEnterable;
        int disallowedFinal = 0;
        // Cells the mover cannot enter also block whirlpool exits; a whirlpool is usable only when
        // both its entry and its partner cell are free.
        int charybdisOccupied = ~forceEnterable;
        int charybdisBits = 0;
        int[] charybdisMap = null;
        if ((playerStateFlags[0] & 0x100) != 0) {
            charybdisMap = new int[25];
            for (int inCell = 0; inCell < 25; ++inCell) {
                int inBit = 1 << inCell;
                if ((charybdisOccupied & inBit) != 0)
                    continue;
                int outCell = charybdisDest(inCell, true);
                if (outCell != -1 && (charybdisOccupied & (1 << outCell)) == 0) {
                    charybdisBits |= inBit;
                    charybdisMap[inCell] = outCell;
                }
            }
        }

        SantoriniState actualNext = next;
        // first order considerations - reducing the exitable set
        switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[power.ordinal()]) {
        case 9:
            for (int c = 0; c < 25; ++c)
                if ((flags(board[c]) & 0x300) == 0)
                    finalExitable &= ~(1 << c);
                else
                    moveEnterable |= 1 << c;
            break;
        case 119:
            moveExitable &= SantoriniConstants.BITS_PERIMETER;
            break;
        case 121:
            for (int c = 0; c < 25; ++c) {
                if (c != man && owner(board[c]) != 0 && !isDomed(player, c))
                    moveEnterable |= 1 << c;
                else
                    finalExitable &= ~(1 << c);
            }
            break;
        case 125:
        case 126:
        case 127:
            for (int c = 0; c < 25; ++c) {
                if (height(board[c]) <= 0) {
                    continue;
                }
                finalExitable &= ~(1 << c);
            }
            break;
        case 128:
            if (height(manContents) == 0) {
                actualNext = SantoriniState.BUILD_ONCE_OR_TWICE;
            } else {
                moveExitable = 0;
                finalExitable = 0;
            }
            break;
        case 129:
            boolean all = true;
            for (int m : pieces[player]) {
                if (m != -1 && height(board[m]) != 0) {
                    all = false;
                    break;
                }
            }
            if (all) {
                actualNext = SantoriniState.BUILD_ONCE_OR_TWICE;
            } else {
                finalExitable = 0;
                moveExitable = 0;
            }
            break;
        case 132:
            int other = otherWorker(player, man);
            if (other == -1)
                moveExitable = 0;
            else
                moveExitable &= SantoriniConstants.onboardNeighbourBits[other];
            break;
        default:
            break;
        }

        // A second path row is kept only when a partial path may have to be extended again at a
        // cell already exited, as with a forced upward path or harpies pushing out of a restricted
        // exit set.
        int nextPath = (next != null && (needUp || (moveExitable != 0x3FFFFFF && harpies))) ? 1 : 0;
        ActionInstance[][] paths = next == null ? null : new ActionInstance[nextPath + 1][25];
        int[] actionIndex = new int[25];

        int toVisit = 1 << man;
        int toVisitNext = 0;
        int d;
        int depth = 1;
        while (true) {
            // Changes keyed on depth 2 take effect from the second step on, so the first step is
            // still judged under the starting rules.
            if (depth == 2) {
                switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[power.ordinal()]) {
                case 9:
                    playerFlags |= 0x40000;
                    break;
                case 128:
                case 129:
                    actualNext = SantoriniState.BUILD;
                    break;
                default:
                    break;
                }
                if (onlyUpHeroic) {
                    needUp = true;
                }
            }
            for (int s = 0; s < 25; ++s) {
                if ((toVisit & (1 << s)) == 0)
                    continue;
                int s_bit = 1 << s;
                int sHeight = height(board[s]);
                boolean upPathIn = (wentUp & s_bit) != 0;
                // The starting cell counts as occupied while stepping from it, so stepDest does
                // not treat the cell being left as free.
                int virtuallyOccupied = charybdisOccupied | s_bit;
                for (int e : moveTopologyType(player, s, isMad, playerFlags)[s]) {
                    if ((moveEnterable & (1 << e)) != 0
                            && (d = stepDest(player, s, e, false, false, false, true,
                                    virtuallyOccupied)) != -1) {
                        int curHeight = height(board[e]);
                        boolean winning = curHeight == 3 && sHeight < 3 && winningByMovingAllowed(player, e, manFlags);
                        boolean upPath = upPathIn | (curHeight > sHeight);
                        int e_bit = 1 << e;
                        boolean terminal = true, tunneling = false;
                        long hashMod = 0;

                        // a whirlpool moves the worker on to its partner cell
                        if ((charybdisBits & e_bit) != 0) {
                            d = charybdisMap[e];
                            curHeight = height(board[d]);
                            winning = curHeight == 3 && winningByMovingAllowed(player, d, manFlags);
                        }
                        switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[power.ordinal()]) {
                        case 57:
                        case 118:
                        case 123:
                        case 125:
                        case 126:
                        case 127:
                            if (e == man)
                                continue;
                            break;
                        case 120:
                            if (depth > 1)
                                hashMod ^= fhashes[player][1];
                            break;
                        case 124: {
                            int c = playerFlags & 31;
                            if (c != 3) {
                                hashMod ^= fhashes[player][c] ^ fhashes[player][c + 1];
                            }
                            if (stepAffectedByAphrodite
                                    && legalLastPosition(player, man) != legalLastPosition(player, d))
                                hashMod ^= thashes[player][idx];
                            break;
                        }
                        case 131:
                            if (depth < 2) {
                                winners |= 1 << d;
                                if (winning) {
                                    visited |= 1 << d;
                                    winning = false;
                                }
                            }
                            if (e == man)
                                continue;
                            break;
                        default:
                            break;
                        }
                        if (needUp && !upPath) {
                            terminal = false;
                        } else if (checkAphrodite && !legalLastPosition(player, e, idx)) {
                            terminal = false;
                        }
                        int d2 = d;
                        // harpies push the worker on in the same direction while
                        // it does not go up
                        if (harpies && !winning) {
                            int[] nextCells = SantoriniConstants.nextCellInDirection[SantoriniConstants.moveDirection[s][e]];
                            int following = nextCells[d2];
                            int fh;
                            // When d itself cannot be stood on, the comparison height is taken
                            // from the cell beyond it rather than from d.
                            if ((forceEnterable & (1 << d)) == 0 && following != -1) {
                                curHeight = height(board[following]);
                            }
                            while ((following != -1) && ((forceEnterable & (1 << following)) != 0)) {
                                if ((fh = height(board[following])) <= curHeight) {
                                    curHeight = fh;
                                    d2 = following;
                                    following = nextCells[following];
                                } else {
                                    break;
                                }
                            }
                        }
                        int d2_bit = 1 << d2;

                        switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[power.ordinal()]) {
                        case 9:
                        case 121:
                            if (((forceEnterable & (1 << s)) == 0 || (forceEnterable & (1 << d)) == 0))
                                tunneling = true;
                            if ((forceEnterable & d2_bit) == 0)
                                terminal = false;
                            break;
                        case 55:
                        case 56:
                            if (depth != nmoves && !needUp)
                                terminal = false;
                            hashMod = fhashes[player][1] ^ fhashes[player][playerFlags & 31];
                            break;
                        case 57:
                            hashMod = fhashes[player][2] ^ fhashes[player][playerFlags & 31];
                            break;
                        case 124:
                            if (d2 == man) {
                                continue;
                            }
                            break;
                        default:
                            break;
                        }
                        if (winning) {
                            if (!terminal || (winners & d2_bit) != 0) {
                                continue;
                            } else {
                                winners |= d2_bit;
                            }
                        } else if ((moveExitable & (1 << d)) != 0
                                && (finalExitable & (1 << d2)) != 0
                                && (((exited & d2_bit) == 0)
                                        || (needUp && upPath && (wentUpNext & d2_bit) == 0))) {
                            toVisitNext |= d2_bit;
                            exited |= d2_bit;
                            if (upPath)
                                wentUpNext |= d2_bit;
                            if ((destinations & d2_bit) != 0) {
                                // destination already found here ...
                                terminal = false;
                            }
                        } else if ((visited & d2_bit) != 0 && (!needUp || !upPath || (visitedUp & d2_bit) != 0)) {
                            // never step on a visited cell unless we haven't
                            // gone up on this one yet
                            continue;
                        }
                        visited |= d2_bit;
                        if (upPath)
                            visitedUp |= d2_bit;
                        ActionInstance ai = null;
                        if (next != null) {
                            ai = BuildMove(man, s, e, d, d2, tunneling ? workerBits : 0,
                                    depth > 1 ? paths[0][s] : null, hashMod, actualNext);
                            if (!winning) {
                                paths[nextPath][d2] = ai;
                            }
                        }
                        if (terminal) {
                            if (justCheckUp && upPath) {
                                return depth;
                            }
                            if (ai != null) {
                                // Replacing by actionIndex keeps one action per destination, so a
                                // winning move to a cell found earlier takes that action's slot
                                // instead of adding a duplicate.
                                if (winning && ((destinations & d2_bit) != 0)) {
                                    // a winning move replaces the earlier action to the same cell
                                    actions.set(actionIndex[d2], ai);
                                } else {
                                    actionIndex[d2] = actions.size();
                                    actions.add(ai);
                                }
                            }
                            destinations |= d2_bit;
                        }
                    }
                }
            }
            // If we've reached our max, or there weren't any
            // options this level
            if (depth == nmoves || toVisitNext == 0)
                return justCheckUp ? 0 : destinations;
            ++depth;
            toVisit = toVisitNext;
            toVisitNext = 0;
            wentUp = wentUpNext;
            // Rotating the two rows keeps paths[0] as the prefixes ending at this depth while
            // paths[1] starts as a copy, so a later, better (upward) path to the same cell can
            // overwrite it without losing the older prefix.
            if (nextPath != 0) {// copy the top row of paths/actions up to
                                // the next 'from' level
                paths[0] = paths[1];
                paths[1] = Arrays.copyOf(paths[0], 25);
            }
        }
    }

    boolean nextToPower(int player, int man, SantoriniPowers power) {
        if (man == -1)
            return false;
        for (int p = 1; p <= numPlayers; ++p) {
            if (p != player && powers[p] == power)
                for (int pos : pieces[p])
                    if (pos >= 0) {
                        if (SantoriniConstants.isAdjacent[man][pos])
                            return true;
                    }
        }
        return false;
    }

    boolean nextToAphrodite(int player, int man) {
        return nextToPower(player, man, SantoriniPowers.APHRODITE);
    }

    void athenaUnlock(int player) {
        // The lock in the low two bits of playerStateFlags[0] is cleared only by the player who
        // set it; XOR with the same value leaves 0.
        if ((playerStateFlags[0] & 3) == player)
            playerStateFlags[0] ^= player;
    }

}
