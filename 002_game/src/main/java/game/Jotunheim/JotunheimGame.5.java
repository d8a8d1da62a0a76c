package game.Jotunheim;
import game.Jotunheim.actions.DoubleBuild;
import game.Jotunheim.state.JotunheimState;

public final class JotunheimGame extends JotunheimBaseGame {
    protected int[] board;
    int[][] pieces;
    
    int last;
    int[] playerStateFlags;
    int[][] extendedPlayerState;
    
    JotunheimPowers[] powers;
    
    JotunheimState state;
    
    boolean stepNotDown;
    boolean stepNotUp;
    boolean stepAffectedByFreya;
    boolean onlyUp;
    boolean onlyUpHeroic;
    boolean bellerophonStepPossible;
    boolean stepAffectedByHypnus;
    boolean stepNotGround;
    private static volatile int[] $SWITCH_TABLE$game$Jotunheim$JotunheimPowers;

    /**
     * Generate builds for the given worker of the given player
     * @param player Player doing the build
     * @param worker Worker doing the build
     * @param implicitWorker If set, the build actions don't name the worker
     * @param mask Pre-filter the build locations (don't allow builds on any spot where mask bit is not 1)
     * @param defaultNext "Default" next state for build actions
     */
    private void buildMovesInternal(int player, int worker, boolean implicitWorker, int mask, JotunheimState defaultNext) {
        int allowed = JotunheimConstants.BITS_ALL_SPACES;
        boolean canBuildTiles = true;
        boolean canBuildLowDomes = false;
        // A height-3 dome is allowed unless both the worker's piece flag 0x80 and player 0's flag
        // 0x400 are set.
        boolean canBuildHighDomes = (flags(board[worker]) & 0x80) == 0 || (playerStateFlags[0] & 0x400) == 0;
        boolean canBuildOccupied = false;
        JotunheimState next = defaultNext;
        JotunheimState domeNext = defaultNext;
        int lastCell = -1;
        int neighbours[] = JotunheimConstants.onboardNeighbours[worker];
        int aresUnmoved = -1;
        boolean aresSpecial = false;
        
        // Perform any special, pre-build stuff
        switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[player].ordinal()]) {
            case 3:
                canBuildLowDomes = true;
                break;
            case 9:
                next = JotunheimState.KHIONE_PLACE;
                break;
            case 14:
                domeNext = next = JotunheimState.CHARYBDIS_PLACE;
                break;
            case 16:
                // The low five bits of playerStateFlags hold a cell index here; the next state
                // depends on who occupies that cell.
                if (player == owner(board[playerStateFlags[player] & 0x1F])) domeNext = next = JotunheimState.MOVE_CARYATIDS;
                break;
            case 17:
                if (owner(board[playerStateFlags[player] & 0x1F]) == 0) domeNext = next = JotunheimState.MOVE_CARYATIDS;
                break;
            case 29:
                if (state == JotunheimState.BUILD_OR_REMOVE) {
                    domeNext = JotunheimState.BUILD;
                    break;
                }
                canBuildTiles = false;
                canBuildLowDomes = true;
                addPassAction(player);
                break;
            case 30:
                if (odinRemoveBlocks(player, true)) {
                    next = domeNext = JotunheimState.ODIN_REMOVE_BLOCKS;
                }
                break;
            case 31:
                canBuildOccupied = true;
                break;
            case 37:
                if ((playerStateFlags[player] & 1) != 0) next = domeNext = JotunheimState.MOVE_BUILDER;
                break;
            case 41:
                if ((playerStateFlags[player] & 0x2000) == 0) next = domeNext = JotunheimState.EXTRA_RESCUER_ACT;
                break;
            case 43:
                domeNext = next = JotunheimState.MOVE_TALUS;
                break;
            case 49:
                domeNext = next = JotunheimState.OCEANUS_PLACE;
                break;
            case 52:
                if ((playerStateFlags[player] & 0x1F) == 3 && otherRescuer(mover, last) != -1) next = domeNext = JotunheimState.EXTRA_TURN;
                break;
            case 55:
                if ((playerStateFlags[player] & 0x1f) != 6) next = domeNext = JotunheimState.TYCHE_DRAW;
                break;
            case 56:
                domeNext = next = JotunheimState.KHIONE_THROW;
                break;
            case 57:
                if ((playerStateFlags[player] & 0x1F) >= 3 && state == JotunheimState.BUILD_OR_REMOVE && otherRescuer(mover, last) != -1) {
                    next = domeNext = JotunheimState.CHELONE_CHOICE;
                }
                break;
            case 61:
                next = JotunheimState.MNEMOSYNE_BUILD_TOKEN;
                break;
            case 62:
                next = domeNext = JotunheimState.MOVE_BUILDER_NOT_UP;
                break;
            case 63:
            case 121:
            case 136:
                if ((playerStateFlags[player] & 0x2000) == 0) next = domeNext = JotunheimState.CRAZE_WORKER;
                break;
            case 64:
                if ((playerStateFlags[player] & 0x2000) == 0) next = domeNext = JotunheimState.BUILD_DOME;
                if (state == JotunheimState.BUILD_DOME) {
                    addPassAction(player);
                    neighbours = JotunheimConstants.allCells;
                    canBuildTiles = false;
                    canBuildLowDomes = true;
                    if ((playerStateFlags[player] & 0x1F) != 0) domeNext = JotunheimState.END_OF_TURN;
                }
                break;
            case 65:
                if (state == JotunheimState.BUILD_DOME) {
                    canBuildTiles = false;
                    canBuildLowDomes = true;
                    domeNext = JotunheimState.BUILD_DOME;
                }
                break;
            case 66:
                if ((playerStateFlags[player] & 0x2000) == 0 && theseusRemoveWorker(player, true)) {
                    next = domeNext = JotunheimState.REMOVE_WORKER;
                }
                break;
            case 70:
                domeNext = JotunheimState.BUILD_OR_REMOVE;
                break;
            case 71:
                if (pieceIdx(board[worker]) == 1) {
                    if (state == JotunheimState.BUILD_OR_REMOVE) next = JotunheimState.BUILD;
                    else addPassAction(player);
                }
                break;
            case 90:
                if (nemesisSwap(player, true)) {
                    next = domeNext = JotunheimState.NEMESIS_SWAP;
                }
                break;
            case 93:
                if (Integer.bitCount(playerStateFlags[player] & 0x1F) == 2) next = domeNext = JotunheimState.END_OF_TURN;
                break;
            case 96:
                if (worker != last) canBuildTiles = false;
                break;
            case 97:
                if (worker == pieces[player][0]) {
                    canBuildLowDomes = true;
                    if (worker != last) canBuildTiles = false;
                }
                break;
            case 103:
                if (state == JotunheimState.BUILD_OR_REMOVE) {
                    domeNext = next = JotunheimState.BUILD;
                    break;
                }
                addPassAction(player);
                break;
            case 104:
                domeNext = next = JotunheimState.REMOVE;
                break;
            case 106:
                if (worker == pieces[player][0]) next = domeNext = JotunheimState.MOVE_BUILDER;
                break;
            case 107:
                lastCell = playerStateFlags[player] & 0x1f;
                // A stored value of 31 (all five low bits set) marks that no cell has been
                // recorded yet, so the build can still lead to a removal; otherwise a pass is
                // offered and perimeter cells are excluded.
                if (lastCell == 31) {
                    domeNext = next = JotunheimState.BUILD_OR_REMOVE;
                    break;
                }
                addPassAction(player);
                allowed &= ~JotunheimConstants.BITS_PERIMETER;
                break;
            case 108: {
                int count = playerStateFlags[player] & 0x1F;
                if (count == 4) {
                    int other = otherRescuer(player, worker);
                    if (other < 0 || height(board[other]) > 0) break;
                } else {
                    addPassAction(player);
                }
                if (count != 1) domeNext = next = JotunheimState.BUILD_OR_REMOVE;
            }   break;
            case 109: {
                int coins = playerStateFlags[player] & 0x1F;
                if (coins > 1) domeNext = next = JotunheimState.BUILD_OR_REMOVE;
                addPassAction(player);
            }   break;
            case 110:
                aresUnmoved = otherRescuer(mover, worker);
                if (aresUnmoved > 0) {
                    // Count the blocks the unmoved worker could remove, stopping at two
                    int count = 0;
                    boolean hasDome = false;
                    for (int cell: JotunheimConstants.onboardNeighbours[aresUnmoved]) {
                        int contents = board[cell];
                        int height = height(contents);
                        // Only unoccupied, unprotected cells at levels 1 to 3 count as removable;
                        // domes (height 4 and above) and empty ground are skipped.
                        if (height <= 0 || height >= 4 || owner(contents) != 0 || protectedCell(player, cell)) continue;
                        next = domeNext = JotunheimState.ARES_REMOVE_BLOCK;
                        // The count stops at two, so hasDome is only set from the first removable
                        // cell found.
                        if (++count == 2) break;
                        if (height == 3) hasDome = true;
                    }
                    // aresSpecial is set when the unmoved worker has no removable neighbour, or
                    // exactly one that is level 3, since capping that one with a dome would leave
                    // nothing to remove.
                    if (count == 0 || (count == 1 && hasDome)) aresSpecial = true;
                }
                break;
            case 111:
                if (implicitWorker && (playerStateFlags[player] & 0x10) != 0) {
                    castorPolluxBuilds(player);
                    return;
                }
                break;
            case 112:
                if (implicitWorker && (playerStateFlags[player] & 1) == 0) {
                    // Every worker other than the first one in the list that is still on the board
                    // (index >= 0) gets its own named build actions.
                    for (int man: pieces[player]) {
                        if (man != pieces[player][0] && man >= 0) {
                            buildMoves(player, man, false, JotunheimState.BUILD_OR_REMOVE);
                        }
                    }
                    return;
                }
                break;
            case 113:
                domeNext = JotunheimState.EXTRA_TURN;
                break;
            case 116:
            case 117:
            case 118:
                next = domeNext = JotunheimState.MOVE_WIND;
                break;
            case 124: {
                // A mask other than -1 means the caller has already narrowed the cells, so only
                // low domes are offered here.
                if (mask != -1) {
                    canBuildTiles = false;
                    canBuildLowDomes = true;
                    domeNext = JotunheimState.BUILD_OR_REMOVE;
                    break;
                }
                int cell = playerStateFlags[player] & 0x1F;
                int h = height(board[cell]);
                // A level-3 recorded cell is excluded from the mask for this build; a value of 7
                // in the height test gives the player a pass instead.
                if (h == 3) {
                    mask &= ~(1 << cell);
                    break;
                }
                if (h == 7) addPassAction(player);
            }   break;
            case 131:
                lastCell = playerStateFlags[player] & 0x1f;
                if (lastCell != 31) {
                    addPassAction(player);
                    break;
                }
                if (height(board[last]) == 0) {
                    next = domeNext = JotunheimState.BUILD_OR_REMOVE;
                }
                break;
            default:
                break;
        }

        // Actually generate the build actions
        int asWorker = implicitWorker ? -1 : worker;
        boolean changePlayer = (next == JotunheimState.END_OF_TURN);
        boolean domeChangePlayer = (domeNext == JotunheimState.END_OF_TURN);
        
        int builderPlayer = owner(board[worker]);
        // The curse is read from the owner of the building worker, not from the acting player,
        // since the two can differ.
        boolean limusCurse = (playerStateFlags[builderPlayer] & 0x100) != 0;
        
        JotunheimState domeNormalNext = domeNext;
        // While flag 0x80 is set on player 0, every dome build goes through GAEA_ADD_BUILDER;
        // domeNormalNext keeps the state to resume afterwards. The turn passes on only when the
        // builder is not Gaea, or Gaea's count in the low five bits has reached its limit.
        if ((playerStateFlags[0] & 0x80) != 0) {
            domeNext = JotunheimState.GAEA_ADD_BUILDER;
            domeChangePlayer = (powers[player] != JotunheimPowers.GAEA
                    || (playerStateFlags[player] & 0x1F) == JotunheimPowers.GAEA.count);
        }
        
        // Only cells in the worker's neighbour list (or every cell, when a power swaps in
        // allCells) are considered; each must pass the mask, occupancy, protection and
        // allowed-area tests in that order before any action is added.
        for (int cell: neighbours) {
            // If off the list, skip it
            if ((mask & 1 << cell) == 0) continue;
            int height = height(board[cell]);
            // If full or occupied, skip it
            if (height >= 4 || (owner(board[cell]) > 0 && (!canBuildOccupied || height >= 3))) continue;
            // Or if protected, obviously
            if (protectedCell(player, cell)) continue;
            // If it's not allowed, skip
            if ((allowed & 1 << cell) == 0) continue;
            // And generate the appropriate actions
            boolean tilesOkay = canBuildTiles && !(limusCurse && limusCell(builderPlayer, cell));
            switch (height) {
                case 0:
                case 1:
                    if (tilesOkay) {
                        // When the unmoved Ares worker could otherwise remove nothing useful, a
                        // build next to it is routed to ARES_REMOVE_BLOCK so the new block becomes
                        // a removal target; other builds keep the normal next state.
                        addBuildAction(asWorker, cell, (height + 1), changePlayer, aresSpecial && JotunheimConstants.isAdjacent[cell][aresUnmoved] ? JotunheimState.ARES_REMOVE_BLOCK : next);
                        if (powers[player] == JotunheimPowers.HEPHAESTUS) {
                            // The extra action's hash is taken for a build two levels up (height +
                            // 2), so a height-0 cell offers both a level-1 build and a
                            // level-0-to-2 double build.
                            long relhash = hashForBuild(cell, height + 2, asWorker, changePlayer);
                            actions.add(new DoubleBuild(relhash, cell, next));
                        }
                    }
                    if (canBuildLowDomes) addBuildDomeAction(asWorker, cell, (height + 4), domeNormalNext, domeChangePlayer, domeNext);
                    break;
                case 2:
                    if (tilesOkay) addBuildAction(asWorker, cell, (height + 1), changePlayer, next);
                    if (canBuildLowDomes) addBuildDomeAction(asWorker, cell, (height + 4), domeNormalNext, domeChangePlayer, domeNext);
                    if (powers[player] == JotunheimPowers.HEPHAESTUS && canBuildHighDomes) addBuildDomeAction(asWorker, cell, 7, domeNormalNext, domeChangePlayer, domeNext);
                    break;
                case 3:
                    // A dome on a level-3 cell next to the unmoved Ares worker ends the turn
                    // directly when aresSpecial is set, because that dome cannot be removed
                    // afterwards.
                    if (canBuildHighDomes) addBuildDomeAction(asWorker, cell, 7, domeNormalNext, domeChangePlayer, aresSpecial && JotunheimConstants.isAdjacent[cell][aresUnmoved] ? JotunheimState.END_OF_TURN : domeNext);
                    break;
            }
        }
    }

    /**
     * @param player Player whose flags we're concerned about
     * @param isPrize
     */
    void prepareForStep(int player, boolean isPrize) {
        prepareForStep(player, playerStateFlags[player], isPrize, state);
    }

    void prepareForStep(int player, int flags, boolean isPrize, JotunheimState moveState) {
        // Pre-process step-up/step-down/step-even data
        stepNotDown = ((flags & 0x40) != 0 || moveState == JotunheimState.MOVE_BUILDER_LEVEL);
        stepAffectedByHypnus = ((flags & 0x200) != 0);
        int athena = playerStateFlags[0] & 0x3;
        // The low two bits of player 0's flags name the Athena-style blocker; it blocks everyone
        // except itself.
        stepNotUp = (athena != 0 && athena != player) || moveState == JotunheimState.MOVE_BUILDER_NOT_UP || moveState == JotunheimState.MOVE_BUILDER_LEVEL;
        onlyUpHeroic = false;
        onlyUp = (moveState == JotunheimState.MOVE_BUILDER_UP || moveState == JotunheimState.MOVE_ODYSSEUS_UP
                || (!stepNotUp && !isPrize && (flags & 0x80) != 0 && canStepUp(player)));
        bellerophonStepPossible = (powers[player] == JotunheimPowers.RATATOSK && isPrize && (flags & 0x2000) == 0);
        stepAffectedByFreya = !isPrize && (flags & 0x20) != 0;
        stepNotGround = (flags & 0x400000) != 0;
    }

    private int bitmaskNextToFreyaPrize(int player) {
        int freyaPrize = pieces[3 - player][0];
        // Freya's prize sits at index 0 of the opponent's pieces (3 - player only works with two
        // players); -1 means it is off the board, so no bits are set.
        if (freyaPrize == -1) return 0;
        int bits = 0, idx = 0;
        for (int man: pieces[player]) {
            // Bit idx is set for each on-board worker of this player, other than the one at index
            // 0, that is adjacent to the prize. For example, workers at indices 1 and 2 that are
            // both adjacent give 0b110.
            bits |= (man == pieces[player][0] || man == -1 || !JotunheimConstants.isAdjacent[freyaPrize][man] ? 0 : 1) << idx++;
        }
        return bits;
    }

    boolean obstructedCell(int player, int cell) {
        int contents = board[cell];
        return height(contents) >= 4 || owner(contents) != 0 || protectedCell(player, cell);
    }
    
    int charybdisDest(int dest, boolean ignoreOccupation) {
        // Avoid calling owner unless Charybdis is in play, then check we don't have a free token
        if ((playerStateFlags[0] & 0x100) == 0) return -1;
        int destTokenOwner = flags(board[dest]) & 0x3;
        if (destTokenOwner == 0 || powers[destTokenOwner] != JotunheimPowers.CHARYBDIS) return -1;
        // When a token is still free, the pair is incomplete and no teleport applies.
        if (charybdisFreeToken(destTokenOwner) != -1) return -1;
        int[] saved = extendedPlayerState[destTokenOwner];
        // The two saved token cells are XORed with dest to get the other one. For example, tokens
        // 4 and 9 with dest 4 give 9.
        int otherToken = saved[0] ^ saved[1] ^ dest;
        if (ignoreOccupation) return otherToken;
        int otherContents = board[otherToken];
        if (owner(otherContents) != 0) return -1;
        return otherToken;
    }
    
    boolean workerTrappedByPaulArachne(int player, int man) {
        for (int c: JotunheimConstants.onboardNeighbours[man]) {
            int o = owner(board[c]);
            if (o == 0 || o == player || powers[o] != JotunheimPowers.PAUL_ARACHNE) continue;
            // Check what's in the space "after" the possibly trapped space
            // If Paul Arachne also holds it, we're trapped
            int d = JotunheimConstants.nextCell[c][man];
            if (d == -1) continue;
            if (owner(board[d]) == o) return true;
        }
        return false;
    }
    
    boolean workerSleepingDueToHypnus(int player, int idx) {
        for (int p = 1; p <= numPlayers; ++p) {
            if (p == player) continue;
            // Each of the low bits of a Hypnus player's flags marks a worker index of the other
            // players as asleep.
            if (powers[p] == JotunheimPowers.HYPNUS && (playerStateFlags[p] & (1 << idx)) != 0) return true;
        }
        return false;
    }
    
    boolean canStep(int player, int from, int to, boolean mustBeEmpty, boolean anyHeight) {
        if (stepDest(player, from, to, mustBeEmpty, anyHeight, true, false, 0) != -1) return true;
        return false;
    }
    
    int stepDest(int player, int from, int to, boolean mustBeEmpty, boolean anyHeight, boolean beHeroic, boolean multiStep, int multiStepOccupied) {
        if (to < 0) return -1;
        // Bits 3 to 6 of player 0's flags hold a blocked move direction; a step in that direction
        // is refused.
        if (((playerStateFlags[0] & 0x78) == JotunheimConstants.moveDirection[from][to] << 3)) return -1;
        boolean hermesMulti = multiStep && powers[player] == JotunheimPowers.HERMES;
        boolean noUp = stepNotUp || hermesMulti;
        boolean noDown = stepNotDown || hermesMulti;
        int fromContents = board[from];
        int height = height(fromContents);
        int toHeight = height(board[to]);
        // Onto a dome, a multi-step move treats the path as that height and continues; a single
        // step stops here.
        if (toHeight >= 4) {
            if (multiStep) {
                height = toHeight;
            } else {
                return -1;
            }
        }
        if (stepNotGround && height == 0) {
            return -1;
        }
        boolean ignoreFreya = ((powers[player].tricky & 0x20) != 0 || multiStep);
        if (owner(board[to]) != 0) {
            if (mustBeEmpty) return -1;
            ignoreFreya = true;
        }
        if (protectedCell(player, to, true, false)) return -1;
        if (toHeight > height + 1) {
            // bellerophon check
            if (!anyHeight && (!bellerophonStepPossible || !beHeroic || toHeight != height + 2)) return -1;
        }

        int dest = to;
        int otherToken = charybdisDest(to, true);
        // For a multi-step move, the Charybdis jump is skipped when either token cell has already
        // been visited in multiStepOccupied.
        if (otherToken != -1 && (!multiStep || (multiStepOccupied & (1 << otherToken | 1 << to)) == 0)) {
            toHeight = height(board[otherToken]);
            dest = otherToken;
        }
        // Height is compared at the final destination, so a Charybdis jump can turn a level step
        // into an upward one or the other way round.
        if (onlyUp && !multiStep && toHeight <= height) {
            // Special powers for moving between same-height spaces when onlyUp is set
            switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[player].ordinal()]) {
                case 111:
                case 112:
                    if ((playerStateFlags[player] & 0x1F) != 0) return -1;
                    break;
                default:
                    return -1;
            }
        }
        // The player whose index is in player 0's low two bits (the Athena holder) is exempt from
        // the no-up rule.
        if (noUp && toHeight > height && (playerStateFlags[0] & 0x3) != player) return -1;
        if (stepAffectedByFreya && !ignoreFreya) {
            // Can't move away from the Freya prize unless ignoring
            int freyaPrize = pieces[3 - player][0];
            if (freyaPrize != -1) {
                if (JotunheimConstants.isAdjacent[freyaPrize][from] && !JotunheimConstants.isAdjacent[freyaPrize][dest]) {
                    return -1;
                }
            }
        }
        // A downward step is blocked only when winningByMovingAllowed returns true. Pan may still
        // drop two or more levels.
        if (noDown && toHeight < height && (toHeight >= height - 1 || powers[player] != JotunheimPowers.PAN) && winningByMovingAllowed(player, dest, flags(fromContents))) {
            return -1;
        }
        if (!multiStep) {  // Handle special powers for single-step rules
            if (stepAffectedByHypnus && workerSleepingDueToHypnus(player, pieceIdx(fromContents))) {
                return -1;
            }
            if ((playerStateFlags[player] & 0x80000) != 0) {
                if (workerTrappedByPaulArachne(player, from)) {
                    return -1;
                }
            }
        }
        return dest;
    }
    
    private boolean canStepUp(int player) {
        return powers[player].canStepUp(this, player);
    }
}
