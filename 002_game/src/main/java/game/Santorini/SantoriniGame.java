package game.Santorini;

import aiai.core.action.ActionInstance;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;
import game.Santorini.actions.ChaosDraw;
import game.Santorini.actions.NemesisSwap;
import game.Santorini.actions.Resign;
import game.Santorini.actions.SelectWorker;
import game.Santorini.state.SantoriniState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class SantoriniGame extends SantoriniBaseGame {

    public int turnNumber;
    public int turnNotes;
    SantoriniHeuristics heuristics;
    // Misc
    public String positionAnnotation;
    protected int[] board;
    int[][] pieces; // [p][worker], -1 when not placed
    int last;
    // Turn data
    int completeTowerCount;
    int[] playerStateFlags;
    int[][] extendedPlayerState; // [p][1] is the current chaos deck bitmask, [p][2] the deck used when it runs out
    SantoriniPowers[] powers;
    SantoriniPowers[] originalPowers;
    SantoriniState state;
    int workerOutOfPosition;

    boolean stepNotDown;
    boolean stepNotUp;
    boolean stepAffectedByAphrodite;
    boolean onlyUp;
    boolean onlyUpHeroic;
    boolean bellerophonStepPossible;
    boolean stepAffectedByHypnus;
    int dionysusPlayerToMove;

    long[][] mhashes;
    long[][] shashes;
    long[][] thashes;
    long[][] fhashes;
    long[] lhashes;

    private static final String[] PLAYER_NAMES = { "", "Black", "Red", "Green" };
    private static final boolean[] booleanValues = { false, true };
    /**
     * Row 1 is 1/(n+1) and row 2 is 2/(n+1) capped at 1, e.g. n=3 gives 0.25 and 0.5.
     */
    private static final double[][] freezeOdds = {
        null,
        { 1.0, 0.5, 0.3333333333333333, 0.25, 0.2, 0.16666666666666666, 0.14285714285714285, 0.125 },
        { 1.0, 1.0, 0.6666666666666666, 0.5, 0.4, 0.3333333333333333, 0.2857142857142857, 0.25 },
    };
    /**
     * The index is a 3-bit pattern: bit 1 selects diagonal neighbours, bit 2 orthogonal ones and
     * bit 4 the Urania wrap-around set; 0 and 4 have no neighbours.
     */
    private static final int[][][] topologies = {
        SantoriniConstants.noNeighbours, SantoriniConstants.onboardDiagonalNeighbours,
        SantoriniConstants.onboardOrthogonalNeighbours, SantoriniConstants.onboardNeighbours,
        SantoriniConstants.noNeighbours, SantoriniConstants.uraniaDiagonalNeighbours,
        SantoriniConstants.uraniaOrthogonalNeighbours, SantoriniConstants.uraniaNeighbours,
    };
    private static final int M_WORKER_BITS = value(1232, 3, 3, 0);

    private static volatile int[] $SWITCH_TABLE$game$Santorini$SantoriniPowers;
    private static volatile int[] $SWITCH_TABLE$game$Santorini$state$SantoriniState;
    private static volatile int[] $SWITCH_TABLE$game$Santorini$SantoriniOracle$OracleResult;

    {
        this.powers = new SantoriniPowers[] { null, SantoriniPowers.MAN, SantoriniPowers.MAN, SantoriniPowers.MAN };
        this.state = SantoriniState.ADD_BUILDER;
        this.positionAnnotation = null;
    }

    public SantoriniGame() {
        // Nothing gets done here! Finish initialisation in init
    }

    // This initialises the game into a fresh state
    @Override
    public void init(Object resolver, Object flow) {
        seed = getOrCreateSeed(flow, seed);
        // The seed is printed so a game can be replayed.
        System.out.println("Random seed: 0x" + Long.toHexString(seed));
        turnNumber = 1;
        turnNotes = 0;
        numPlayers = JSONUtilities.findInt(flow, "numPlayers", mglDefaults());
        Object skins = JSONUtilities.searchValueForKey(flow, "skin");
        boolean readGodsFromConfig = JSONUtilities.findBoolean(flow, "gods", false);
        if (readGodsFromConfig) {
            Object godsConfig = JSONUtilities.searchValueForKey(flow, "namedGods");
            boolean experimental = JSONUtilities.findBoolean(flow, "experimentalGods", false);
            String[] names = null;
            if (godsConfig != null && godsConfig instanceof List) {
                names = ((List<String>)godsConfig).toArray(new String[0]);
                System.out.println("Named gods requested: " + Arrays.toString(names));
            } else {
                names = SantoriniPowerSelection.randomPowers(numPlayers, "PLAYABLE" + (experimental ? "" : " -Experimental"), seed);
                System.out.println("Random gods requested: " + Arrays.toString(names));
            }
            boolean hasRandom = false;
            String[] validation = new String[names.length];
            long seedForRandoms = seed;
            // Random powers are re-drawn until the combination is valid
            while (true) {
                int validationCount = 0;
                for (String powerName : names) {
                    if (powerName.startsWith("Random")) {
                        hasRandom = true;
                        powerName = SantoriniPowerSelection.randomPowers(1,
                                (experimental ? "" : "-Experimental ") +
                                (numPlayers > 2 ? numPlayers + "P " : "") +
                                "PLAYABLE (" + powerName.substring(6) + ")",
                                seedForRandoms++ ) [0];
                    }
                    validation[validationCount++] = powerName;
                }
                // hasRandom stays true once set. Without any Random entries one pass is enough;
                // otherwise names are drawn again until the combination validates, with
                // seedForRandoms advanced so each draw differs.
                if (!hasRandom || SantoriniPowerSelection.validateCombination(validation).isEmpty())
                    break;
            }
            int names_index = 1;
            for (String name : validation) {
                powers[names_index] = SantoriniPowers.toPower(name);
                addToMap((Map<String,Object>)skins, names_index, powers[names_index]);
                names_index++;
            }
        } else {
            for (int players = 1; players <= numPlayers; players++) {
                addToMap((Map<String,Object>)skins, players, SantoriniPowers.MAN);
            }
        }
        // Powers can change during play, so the starting powers are kept for name() and
        // findChaos().
        originalPowers = Arrays.copyOf(powers, numPlayers+1); // Kept for name() and findChaos()

        super.init(resolver, flow);

        int size = topology.cellCount();

        board = new int[size];
        last = -1;

        pieces = new int[numPlayers+1][];
        playerStateFlags = new int[numPlayers+1];
        extendedPlayerState = new int[numPlayers+1][];
        mover = 0;

        String[] cleanPowerNames = new String[numPlayers];
        int boardCurseDefault = -1;
        boolean heroicTokens = false;
        boolean nyx_present = false;
        for (int players = 1; players <= numPlayers; players++) {
            // Every worker starts unplaced at -1.
            pieces[players] = new int[powers[players].count];
            for (int i = 0; i < powers[players].count; i++) {
                pieces[players][i] = -1;
            }
            cleanPowerNames[players-1] = powers[players].name();
            powers[players].setupGame(this, players);
            playerStateFlags[0] |= powers[players].globalFlag;
            for(int others = 1; others <= numPlayers; others++)
                if(others != players)
                    playerStateFlags[others] |= powers[players].flags & ~0x301f; // Opponent flags
            if((powers[players].powerFlags & 0x200)!=0)
                winner = -1;
            if((powers[players].powerFlags & 0x20000)!=0)
                boardCurseDefault = 0;
            switch($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[players].ordinal()]) {
            case 7:
            case 26:
            case 41:
            case 52:
            case 137:
                boardCurseDefault = 0;
                break;
            case 17:
            case 18:
            case 43:
                heroicTokens = true;
                break;
            case 123:
                nyx_present = true;
                break;
            default:
            }
            // Once boardCurseDefault reaches 0 it stays 0; it remains -1 only if no power cleared
            // it and every mask is all ones.
            boardCurseDefault &= powers[players].boardCurseMask();
        }
        // setupGame may choose the first mover; player 1 is used when none did.
        if (mover == 0) mover = 1;

        playerStateFlags[0] |= 0x40;
        // 0x400 is set when every power kept the -1 default, or when Nyx meets a heroic-token
        // power.
        if(boardCurseDefault == -1 || (nyx_present && heroicTokens))
            playerStateFlags[0] |= 0x400;

        heuristics = new SantoriniHeuristics(this, flow);
        String combinationValidation = SantoriniPowerSelection.validateCombination(cleanPowerNames);
        // A combination reported as buggy or incompatible is marked invalid through winner -1.
        if(combinationValidation.contains("Bug") || combinationValidation.contains("Incompatible"))
            winner = -1;
        if(winner == -1)
            positionAnnotation = "Invalid game";

        // The state must be PRE_SETUP before postActionCleanup runs.
        state = SantoriniState.PRE_SETUP;
        postActionCleanup();
    }

    private static void addToMap(Map<String,Object> skin, int players, SantoriniPowers p) {
        System.out.println("Player " + PLAYER_NAMES[players] + " is " + p);
        if (skin != null) {
            skin.put("godsName#" + players, p.toString());
        }
    }

    public SantoriniGame(SantoriniGame shared) {
        super(shared);

        board = Arrays.copyOf(shared.board, shared.board.length);
        playerStateFlags = Arrays.copyOf(shared.playerStateFlags, shared.playerStateFlags.length);
        // Only the outer array is copied, so the per-player rows are shared with the source game.
        extendedPlayerState = Arrays.copyOf(shared.extendedPlayerState, shared.extendedPlayerState.length);
        last = shared.last;
        workerOutOfPosition = shared.workerOutOfPosition;
        turnNumber = shared.turnNumber;
        turnNotes = shared.turnNotes;

        pieces = new int[numPlayers+1][];
        for(int i = 1; i < pieces.length; i++)
            pieces[i] = Arrays.copyOf(shared.pieces[i], shared.pieces[i].length);

        this.state = shared.state;
        completeTowerCount = shared.completeTowerCount;
        powers = Arrays.copyOf(shared.powers, numPlayers+1);
        // originalPowers, heuristics and the hash tables are shared by reference because they are
        // not changed per position.
        originalPowers = shared.originalPowers;
        heuristics = shared.heuristics;

        mhashes = shared.mhashes;
        shashes = shared.shashes;
        thashes = shared.thashes;
        fhashes = shared.fhashes;
        lhashes = shared.lhashes;
    }

    @Override
    public <T extends SantoriniBaseGame> boolean isSamePosition(T toCompare) {
        if(!super.isSamePosition(toCompare)) return false;
        if(!(toCompare instanceof SantoriniGame)) return false;
        SantoriniGame that = (SantoriniGame)toCompare;

        // Both games must have boards of the same length.
        for(int i = 0; i < board.length; i++)
            if(board[i] != that.board[i]) return false;
        for(int i = 0; i < playerStateFlags.length; i++)
            if(playerStateFlags[i] != that.playerStateFlags[i]) return false;
        if (!Arrays.deepEquals(extendedPlayerState, that.extendedPlayerState)) return false;
        if (last != that.last) return false;
        if (workerOutOfPosition != that.workerOutOfPosition) return false;
        for(int players = 0; players < pieces.length; players++)
            if(pieces[players] != null)
                for(int i = 0; i < pieces[players].length; i++)
                    if(pieces[players][i] != that.pieces[players][i]) return false;
        if(state != that.state) return false;
        if(completeTowerCount != that.completeTowerCount) return false;

        return true;
    }

    @Override
    public <T extends SantoriniBaseGame> String reportPositionDifferences(T toCompare) {
        StringBuilder sb = new StringBuilder();
        sb.append(super.reportPositionDifferences(toCompare));
        if(!(toCompare instanceof SantoriniGame)) {
            sb.append("Type mismatch\n");
            return sb.toString();
        }
        SantoriniGame that = (SantoriniGame)toCompare;

        for(int i = 0; i < board.length; i++)
            if(board[i] != that.board[i]) sb.append("Board mismatch index " + i + ", " + board[i] + " vs " + that.board[i] + "\n");
        for(int i = 0; i < playerStateFlags.length; i++)
            if(playerStateFlags[i] != that.playerStateFlags[i]) sb.append("playerStateFlags mismatch index " + i + ", " + playerStateFlags[i] + " vs " + that.playerStateFlags[i] + "\n");
        if (!Arrays.deepEquals(extendedPlayerState, that.extendedPlayerState)) sb.append("extendedPlayerState mismatch " + Arrays.toString(extendedPlayerState) + " vs " + Arrays.toString(that.extendedPlayerState) + "\n");
        if (last != that.last) sb.append("last mismatch\n");
        if (workerOutOfPosition != that.workerOutOfPosition) sb.append("workerOutOfPosition mismatch\n");
        for(int players = 0; players < pieces.length; players++)
            if(pieces[players] != null)
                for(int i = 0; i < pieces[players].length; i++)
                    if(pieces[players][i] != that.pieces[players][i]) sb.append("pieces mismatch index [" + players + "][" + i + "], " + pieces[players][i] + " vs " + that.pieces[players][i] + "\n");
        if(state != that.state) sb.append("state mismatch\n");
        if(completeTowerCount != that.completeTowerCount) sb.append("completeTowerCount mismatch\n");

        return sb.toString();
    }

    @Override
    public Map<String, Object> mglDefaults() {
        Map<String, Object> defaults = super.mglDefaults();
        defaults.put("size", 5);
        defaults.put("gods", Boolean.FALSE);
        return defaults;
    }

    @Override
    public String name() {
        List < String > names = new ArrayList< String >(numPlayers);
        for (int players = 1; players <= numPlayers; players++)
            names.add(originalPowers[players].displayName);
        return "Santorini" + " (" + String.join(" vs ", names) + ")";
    }

    @Override
    public String stateDescription() {
        if(isTerminal()) return super.stateDescription();
        StringBuilder sb = new StringBuilder();
        sb.append(getOwnerName());
        sb.append(" " + state.prompt);
        powers[mover].modifyPrompt(this, mover, state, sb);
        return sb.toString();
    }

    @Override
    public String getPlayerName(int players) {
        return PLAYER_NAMES[players] + " (" + powers[players].displayName + ")";
    }

    int peekNextPlayer() {
        int thatPlayer = mover;
        do {
            // Players flagged 0x1000 are skipped; lose() makes sure at least one player stays
            // active before this runs.
            thatPlayer = (thatPlayer == numPlayers ? 1 : thatPlayer+1);
        } while((playerStateFlags[thatPlayer] & 0x1000) != 0);
        return thatPlayer;
    }

    private void advancePlayer() {
        int thatPlayer = mover;
        do {
            thatPlayer = (thatPlayer == numPlayers ? 1 : thatPlayer+1);
        } while((playerStateFlags[thatPlayer] & 0x1000) != 0);
        mover = thatPlayer;
    }

    public void lose(int whoLost) {
        playerStateFlags[whoLost] |= 0x1000;
        int activePlayers = 0;
        int samePower = 0;
        for (int players = 1; players <= numPlayers; players++)
            if((playerStateFlags[players] & 0x1000) == 0) {
                if(powers[players] == powers[whoLost])
                    samePower++;
                activePlayers++;
            }
        assert(activePlayers > 0);
        // When a single player remains the game ends here, so the loser's workers and board curses
        // are left in place.
        if (activePlayers == 1) {
            // Returns the only active player, e.g. with three players, mover 1 and player 2 out,
            // this yields 3.
            winner = peekNextPlayer();
            if(positionAnnotation == null)
                positionAnnotation = "Last player standing";
            return;
        }

        powers[whoLost].lose(this, whoLost);

        // samePower counts surviving players who share the loser's power. With none left, the
        // copied opponent flags are cleared from everyone; with exactly one left, they are cleared
        // only from that player.
        for (int players = 1; players <= numPlayers; players++)
            if(samePower < 1 || (samePower == 1 && powers[players] == powers[whoLost]))
                playerStateFlags[players] &= ~(powers[whoLost].flags & ~0x301f);
        // The global flag is withdrawn only when no survivor still holds the same power.
        if(samePower < 1)
            playerStateFlags[0] &= ~powers[whoLost].globalFlag;

        for (int i = 0; i < pieces[whoLost].length; i++)
            if (pieces[whoLost][i] != -1) {
                vacate(pieces[whoLost][i]);
                pieces[whoLost][i] = -1;
            }

        int spotMask = powers[whoLost].boardCurseMask();
        for (int i = 0; i < board.length; i++) {
            int way = board[i];
            int ef = flags(way) & spotMask;
            // The low two flag bits of a cell hold the owning player; cells owned by the loser
            // also lose the low four bits.
            if ((ef&3) == whoLost) ef &= ~0xf;
            board[i] = value(ef, pieceIdx(way), owner(way), height(way));
        }
    }

    @Override
    public List<ActionInstance> generateActions() {
        // Actions are built once per position and returned from the cache afterwards.
        if (actions.size() > 0) return actions;
        powers[mover].generate(this);
        // A player with no legal move is given only Resign.
        if (actions.size() == 0)
            addResign();
        return actions;
    }

    public void addResign() {
        long hrel = playerChangeHash();
        // The hash delta removes every placed worker of the mover.
        for (int p : pieces[mover])
            if (p != -1)
                hrel ^= mhashes[mover][p];
        actions.add(new Resign(hrel));
    }

    // Powers that Chaos can draw
    public static final SantoriniPowers[] CHAOS_POWERS;
    static {
        ArrayList<SantoriniPowers> chaos = new ArrayList<SantoriniPowers>();
        // A power qualifies for Chaos only with 0x10 set in powerFlags, 0x200 clear and no 0xc
        // bits in flags.
        for(SantoriniPowers p : SantoriniPowers.VALUES)
            if((p.powerFlags & 0x10) != 0)
                if((p.powerFlags & 0x200) == 0)
                    if((p.flags & 0xc) == 0)
                        chaos.add(p);
        CHAOS_POWERS = chaos.toArray(new SantoriniPowers[0]);
    }
    void chaosDraw(int player, SantoriniState next) {
        // Bit i of the deck marks CHAOS_POWERS[i] as still drawable, e.g. 0b101 allows draws of
        // indices 0 and 2.
        int deterministic = extendedPlayerState[player][1];
        long hrel = 0;
        if(powers[player] != SantoriniPowers.CHAOS) {
            // This loop has no bound, so the current power must be in CHAOS_POWERS whenever the
            // player is not CHAOS itself.
            for(int i = 0; ; i++)
                if(CHAOS_POWERS[i] == powers[player]) {
                    // Rows player|4 (5 to 7) hash the power in play, while rows 1 to 3 hash the
                    // cards left in the deck.
                    hrel ^= thashes[player | 4][i];

                    // Empty deck: refill it
                    if(deterministic == 0) {
                        // Refilling toggles every deck-card hash, so the hash stays in step with
                        // the refilled bitmask.
                        deterministic = extendedPlayerState[player][2];
                        for(int j = 0; j < CHAOS_POWERS.length; j++)
                            hrel ^= thashes[player][j];
                    }
                    break;
                }
        } else {
            // A player who is still CHAOS is making the opening draw, so play continues in setup
            // and the turn passes.
            next = SantoriniState.NEXT_SETUP;
            hrel ^= playerChangeHash();
        }

        for (int i=0; i < CHAOS_POWERS.length; i++)
            if((deterministic & (1<<i)) != 0) {
                // Each draw swaps the drawn card from the deck into play.
                final long hrel2 = hrel ^ thashes[player | 4][i] ^ thashes[player][i];
                actions.add(new ChaosDraw(hrel2, i, next));
            }
    }

    void circeChangeOwner(int thrall, int mistress) {
        int tmpFlags = playerStateFlags[mistress];
        playerStateFlags[mistress] = playerStateFlags[thrall];
        playerStateFlags[thrall] = tmpFlags;
        // The mistress takes over the thrall's extended state row, and the thrall is left with
        // null.
        extendedPlayerState[mistress] = extendedPlayerState[thrall];
        extendedPlayerState[thrall] = null;
        // XOR with 3 swaps owners 1 and 2 (1^3=2, 2^3=1), so cells owned by the thrall pass to the
        // other player.
        int submission = value(3, 0, 0, 0);
        for(int i : SantoriniConstants.allCells)
            if((flags(board[i]) &3) == thrall)
                board[i]^= submission;

        switch($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mistress].ordinal()]) {
        case 4:
            if((playerStateFlags[0] & 3) == thrall)
                playerStateFlags[0] ^= 3;
            break;
        case 59:
            khioneUnfreeze(mistress);
            break;
        case 63:
            for (int p = 1; p <= numPlayers; p++)
                board[pieces[p][0]] ^= value(64, 0, 0, 0);
            break;
        default:
        }
    }

    /**
     * In preScan mode it returns true at the first neighbour taller than 4 and adds nothing;
     * otherwise it adds one action per such neighbour and always returns false.
     */
    boolean sisyphusPullDome(int myself, boolean preScan, int idx) {
        final int lvl = height(board[idx]);
        long hrel = hashes[lvl][idx] ^ hashes[lvl+4][idx];
        for(int i : SantoriniConstants.onboardNeighbours[idx])
            if(height(board[i]) > 4) {
                if(preScan) return true;
                final int lvl2 = height(board[i]);
                final long hrel2 = hrel ^ hashes[lvl2][i] ^ hashes[lvl2-4][i];
                actions.add(new SelectWorker(hrel2, i, SantoriniState.BUILD));
            }
        return false;
    }

    private static final int M_DOMED_OR_OCCUPIED = value(0, 0, 3, 4);

    int findChaos() {
        for(int i = 1; i <= numPlayers; i++) {
            if(originalPowers[i] == SantoriniPowers.CHAOS) {
                if(powers[i] == SantoriniPowers.MAN)
                    return 3 - i;
                else
                    return i;
            }
        }
        return -1;
    }

    private void addNemesisSwap(int player, int other, int option, int to0, int to1) {
        Topology topo = topology();
        final int from0 = pieces[player][0];
        final int from1 = pieces[player][1];
        StringBuilder desc = new StringBuilder();
        desc.append("(");
        desc.append(topo.cellToDescription(from0));
        desc.append(",");
        desc.append(topo.cellToDescription(from1));
        desc.append(")<=>(");
        desc.append(topo.cellToDescription(to0));
        desc.append(",");
        desc.append(topo.cellToDescription(to1));
        desc.append(")");
        // Moves both workers of each player to the other's squares and passes the turn, all in one
        // hash delta.
        long hrel = mhashes[player][from0] ^ hashes[player][to0] ^ mhashes[player][from1] ^ hashes[player][to1] ^ mhashes[other][to0] ^ hashes[other][from0] ^ mhashes[other][to1] ^ hashes[other][from1] ^ playerChangeHash();
        actions.add(new NemesisSwap(hrel, option, desc.toString(), to0, to1));
    }

    private static final int BF_KHIONE_FREEZE_SHIFTED = value(1024, 0, 0, 0);

}
