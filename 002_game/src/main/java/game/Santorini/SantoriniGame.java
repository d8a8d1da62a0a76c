/*
 * Holds one position of a Santorini game with god powers, and both produces and applies its moves.
 * Each cell is one packed int (height, worker owner, worker slot, flag bits; see value() near the
 * end), and pieces maps each player's worker slots back to cells. playerStateFlags keeps one flag
 * word per player plus a global word at index 0, and extendedPlayerState keeps extra per-power
 * arrays. generateActions asks the mover's power to fill the action list; the power calls back
 * into the generators here, each of which gives every action a relative hash made by XOR-ing the
 * tables built in initHashes. applyAction runs applyOneAction to change the position for one
 * action, then postActionCleanup ends turns, hands play to the next player still in the game,
 * walks the setup phases and does start-of-turn power bookkeeping.
 */
package game.Santorini;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.domain.TurnType;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;
import game.Santorini.actions.Build;
import game.Santorini.actions.BuildDome;
import game.Santorini.actions.ChaosDraw;
import game.Santorini.actions.CheloneOptions;
import game.Santorini.actions.CustomStep;
import game.Santorini.actions.DirectionOptions;
import game.Santorini.actions.DoubleBuild;
import game.Santorini.actions.GerasPass;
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
import game.Santorini.actions.Resign;
import game.Santorini.actions.SantoriniCompositeAction;
import game.Santorini.actions.SelectWorker;
import game.Santorini.actions.SisyphusPush;
import game.Santorini.actions.SpecialTurn;
import game.Santorini.actions.Step;
import game.Santorini.actions.Swap;
import game.Santorini.actions.TunnelStep;
import game.Santorini.actions.TycheResult;
import game.Santorini.state.SantoriniState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public final class SantoriniGame extends SantoriniBaseGame {

    /**
     * Counts turns from 1; it is raised on each hand-over to another player, on each extra turn,
     * on each setup step and when a placement turn ends.
     */
    public int turnNumber;
    /**
     * Bit 1 is set by occupy when the mover moves one of their own workers, and bit 2 when that
     * move goes up; the word is cleared at each turn change unless bit 4 is set.
     */
    public int turnNotes;
    /**
     * Shared, not copied, by the copy constructor, so every copy of a game uses the same
     * heuristics object.
     */
    SantoriniHeuristics heuristics;
    // Misc
    public String positionAnnotation;
    /**
     * One packed int per cell, built by value(): bits 0-2 height (4 to 7 mean a dome, 7 a dome on
     * level 3), bits 3-5 worker owner (0 for none), bits 6-8 the worker's slot in pieces, and bits
     * from 9 up the flags, whose low two bits name a token owner.
     */
    protected int[] board;
    /**
     * Row 0 stays null; row p has one slot per piece of that power (powers[p].count). Board cells
     * point back to slots through pieceIdx, so a worker's cell and slot must change together, as
     * occupy does and as RemoveWorker does by writing -1.
     */
    int[][] pieces; // [p][worker], -1 when not placed
    /**
     * Cell of the worker that moved or built most recently this turn, or -1. lhashes is indexed by
     * last + 1, so -1 maps to entry 0, and the turn hand-over resets it to -1.
     */
    int last;
    // Turn data
    int completeTowerCount;
    /**
     * Index 0 is a global word and index p a word for player p. Many powers keep a counter or a
     * cell number in the low five bits; bit 0x1000 marks a player who has lost and makes
     * peekNextPlayer and advancePlayer skip them. In the global word the low two bits hold the
     * Athena player whose climb blocks others, bits 3 to 6 the wind direction read by stepDest,
     * and during setup the low three bits count the players still to run setup.
     */
    int[] playerStateFlags;
    /**
     * Besides the chaos deck, each power gives its row its own layout (Mnemosyne start cells,
     * Khione frozen workers, Gaea return data and so on). The copy constructor shares the rows, so
     * a row that a copy may hold must be replaced by a new array rather than written into.
     */
    int[][] extendedPlayerState; // [p][1] is the current chaos deck bitmask, [p][2] the deck used when it runs out
    /**
     * Current power of each player, index 0 unused. It can change during play (Chaos draws, Circe,
     * Philotes, Nyx), so name() and findChaos read originalPowers instead.
     */
    SantoriniPowers[] powers;
    SantoriniPowers[] originalPowers;
    /**
     * Phase of the current turn; generateActions, applyOneAction and postActionCleanup all branch
     * on it.
     */
    SantoriniState state;
    /**
     * Bitmask by worker slot of the workers that ended a move where legalLastPosition fails;
     * reaching END_OF_TURN with any bit set makes the mover lose.
     */
    int workerOutOfPosition;

    /**
     * The step restriction fields below are filled by prepareForStep and read by stepDest and
     * multiStepWorker, so prepareForStep must run for the right player and state before any step
     * is checked.
     */
    boolean stepNotDown;
    boolean stepNotUp;
    boolean stepAffectedByAphrodite;
    boolean onlyUp;
    boolean onlyUpHeroic;
    boolean bellerophonStepPossible;
    boolean stepAffectedByHypnus;
    /**
     * Opponent whose workers dionysusExtraTurn is currently testing, or the Dionysus player once
     * that test is over.
     */
    int dionysusPlayerToMove;

    /**
     * Hash tables filled by initHashes and shared between copies: mhashes[player][cell] for a
     * worker on a cell, shashes[player][slot] for choosing a worker, thashes[code][cell or index]
     * for tokens and other per-player markers (code is player | style << 2 for styled tokens),
     * fhashes[player][value] for a player's counter, and lhashes[cell + 1] for the value of last.
     */
    long[][] mhashes;
    long[][] shashes;
    long[][] thashes;
    long[][] fhashes;
    long[] lhashes;

    /**
     * Indexed by player number, so entry 0 is an unused placeholder.
     */
    private static final String[] PLAYER_NAMES = { "", "Black", "Red", "Green" };
    /**
     * Both values of a boolean, walked by the three nested loops in mnemosyneUndo.
     */
    private static final boolean[] booleanValues = { false, true };
    /**
     * freezeOdds[count][sky] is the chance khioneRandomFreezes gives to freezing a worker that is
     * next to count Khione workers. Row 1 holds 1/(sky + 1) and row 2 holds 2/(sky + 1) capped at
     * 1; both reach 1.0 when sky is below count, so a not-frozen branch gets chance 0 and stops
     * before sky can go negative. Row 0 is never read.
     */
    private static final double[][] freezeOdds = {
        null,
        { 1.0, 0.5, 0.3333333333333333, 0.25, 0.2, 0.16666666666666666, 0.14285714285714285, 0.125 },
        { 1.0, 1.0, 0.6666666666666666, 0.5, 0.4, 0.3333333333333333, 0.2857142857142857, 0.25 },
    };
    /**
     * Read by moveTopologyType at index (Urania ? 4 : 0) | orthoOK | diagOK, where orthoOK is 2
     * and diagOK is 1 when allowed: 3 gives all neighbours, 2 orthogonal only, 1 diagonal only, 0
     * none, and 4 to 7 the same four for Urania.
     */
    private static final int[][][] topologies = {
        SantoriniConstants.noNeighbours, SantoriniConstants.onboardDiagonalNeighbours,
        SantoriniConstants.onboardOrthogonalNeighbours, SantoriniConstants.onboardNeighbours,
        SantoriniConstants.noNeighbours, SantoriniConstants.uraniaDiagonalNeighbours,
        SantoriniConstants.uraniaOrthogonalNeighbours, SantoriniConstants.uraniaNeighbours,
    };
    /**
     * Mask of the bits a worker carries with it: flag bits 0x4d0 (1232 is 0x4d0), the slot bits
     * and the low two owner bits. TunnelStep and multiStepWorker use it to move a worker's
     * identity without the cell's height or tokens.
     */
    private static final int M_WORKER_BITS = value(1232, 7, 3, 0);


    {
        // Up to three players default to MAN before init runs; index 0 is always null.
        this.powers = new SantoriniPowers[] { null, SantoriniPowers.MAN, SantoriniPowers.MAN, SantoriniPowers.MAN };
        this.state = SantoriniState.ADD_BUILDER;
        this.positionAnnotation = null;
    }

    /**
     * Leaves the game unusable until init, or the copy constructor, fills the arrays.
     */
    public SantoriniGame() {
        // Nothing gets done here! Finish initialisation in init
    }

    // This initialises the game into a fresh state
    @Override
    public void init(Object resolver, Object flow) {
        // Reads or creates the seed and logs it; the same seed drives the random god choices
        // below.
        seed = getOrCreateSeed(flow, seed);
        System.out.println("Random seed: 0x" + Long.toHexString(seed));
        turnNumber = 1;
        turnNotes = 0;
        // numPlayers must be known before the powers and every per-player array are sized.
        numPlayers = JSONUtilities.findInt(flow, "numPlayers", mglDefaults());
        Object skins = JSONUtilities.searchValueForKey(flow, "skin");
        boolean readGodsFromConfig = JSONUtilities.findBoolean(flow, "gods", false);
        // With gods on, names come from the namedGods list or a random draw; any entry starting
        // with "Random" is then replaced by a draw from the filter written after those six
        // characters.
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
                    // validation is overwritten in full on each pass, since it has exactly
                    // names.length slots.
                    validation[validationCount++] = powerName;
                }
                if (!hasRandom || SantoriniPowerSelection.validateCombination(validation).isEmpty())
                    break;
            }
            // Player numbers start at 1, so validation[0] becomes player 1's power.
            int names_index = 1;
            for (String name : validation) {
                powers[names_index] = SantoriniPowers.toPower(name);
                addToMap((Map<String,Object>)skins, names_index, powers[names_index]);
                names_index++;
            }
        } else {
            // Without gods every player is recorded as a plain MAN and powers keeps its defaults.
            for (int players = 1; players <= numPlayers; players++) {
                addToMap((Map<String,Object>)skins, players, SantoriniPowers.MAN);
            }
        }
        originalPowers = Arrays.copyOf(powers, numPlayers+1); // Kept for name() and findChaos()

        // topology is only read after this call returns, to size the board.
        super.init(resolver, flow);

        int size = topology.cellCount();

        // Every cell starts at zero: ground level, no worker, no flags.
        board = new int[size];
        last = -1;

        pieces = new int[numPlayers+1][];
        playerStateFlags = new int[numPlayers+1];
        extendedPlayerState = new int[numPlayers+1][];
        // mover is 0 before the setupGame calls; if it is still 0 after the loop, player 1 starts.
        mover = 0;

        String[] cleanPowerNames = new String[numPlayers];
        // boardCurseDefault starts at -1; any power with flag 0x20000, or one of the cases listed
        // below, sets it to 0, and each power's boardCurseMask is ANDed in. It stays -1 only when
        // none of those applied and every mask kept all bits.
        int boardCurseDefault = -1;
        boolean heroicTokens = false;
        boolean nyx_present = false;
        // For each player: empty worker slots, the power's own setup, and the flag bits it puts on
        // the game and on its opponents.
        for (int players = 1; players <= numPlayers; players++) {
            pieces[players] = new int[powers[players].count];
            for (int i = 0; i < powers[players].count; i++) {
                pieces[players][i] = -1;
            }
            cleanPowerNames[players-1] = powers[players].name();
            powers[players].setupGame(this, players);
            // A power's globalFlag goes into the global word; its flags, minus the per-player bits
            // in 0x301f, go to every other player.
            playerStateFlags[0] |= powers[players].globalFlag;
            for(int others = 1; others <= numPlayers; others++)
                if(others != players)
                    playerStateFlags[others] |= powers[players].flags & ~0x301f; // Opponent flags
            // Power flag 0x200 sets winner to -1, which below marks the game invalid.
            if((powers[players].powerFlags & 0x200)!=0)
                winner = -1;
            if((powers[players].powerFlags & 0x20000)!=0)
                boardCurseDefault = 0;
            switch(powers[players]) {
            case DIKE:
            case LIMUS:
            case URANIA:
            case CETO:
            case ATE:
                boardCurseDefault = 0;
                break;
            case PERSEUS:
            case CARYATIDS:
            case EUROPA_TALUS:
                heroicTokens = true;
                break;
            case NYX:
                nyx_present = true;
                break;
            default:
            }
            boardCurseDefault &= powers[players].boardCurseMask();
        }
        if (mover == 0) mover = 1;

        // Global bit 0x40 is required by chronusVictory.
        playerStateFlags[0] |= 0x40;
        // Bit 0x400 makes moveTopologyType skip every movement curse and return full neighbours,
        // and stops Tragic workers (flag 0x80) from winning by moving.
        if(boardCurseDefault == -1 || (nyx_present && heroicTokens))
            playerStateFlags[0] |= 0x400;

        // A combination whose report contains either marker word checked here also gets winner -1;
        // the game is then labelled invalid but still set up.
        heuristics = new SantoriniHeuristics(this, flow);
        String combinationValidation = SantoriniPowerSelection.validateCombination(cleanPowerNames);
        if(combinationValidation.contains("Bug") || combinationValidation.contains("Incompatible"))
            winner = -1;
        if(winner == -1)
            positionAnnotation = "Invalid game";

        // postActionCleanup turns PRE_SETUP into SETUP, ADD_BUILDER or START_OF_TURN.
        state = SantoriniState.PRE_SETUP;
        postActionCleanup();
    }

    /**
     * Logs the power and, when a skin map was given, stores it under "godsName#" plus the player
     * number.
     */
    private static void addToMap(Map<String,Object> skin, int players, SantoriniPowers p) {
        System.out.println("Player " + PLAYER_NAMES[players] + " is " + p);
        if (skin != null) {
            skin.put("godsName#" + players, p.toString());
        }
    }

    /**
     * Copies a position so search can branch from it. board, playerStateFlags, the pieces rows and
     * powers are copied; extendedPlayerState copies only its outer array, so its rows are shared;
     * originalPowers, heuristics and the hash tables are shared outright. Code that changes an
     * extendedPlayerState row must therefore assign a new array.
     */
    public SantoriniGame(SantoriniGame shared) {
        super(shared);

        board = Arrays.copyOf(shared.board, shared.board.length);
        playerStateFlags = Arrays.copyOf(shared.playerStateFlags, shared.playerStateFlags.length);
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
        originalPowers = shared.originalPowers;
        heuristics = shared.heuristics;

        mhashes = shared.mhashes;
        shashes = shared.shashes;
        thashes = shared.thashes;
        fhashes = shared.fhashes;
        lhashes = shared.lhashes;
    }

    /**
     * After the base comparison, compares board, flag words, extended state, last,
     * workerOutOfPosition, pieces, state and tower count; turnNumber, turnNotes and powers are not
     * compared here.
     */
    @Override
    public <T extends SantoriniBaseGame> boolean isSamePosition(T toCompare) {
        if(!super.isSamePosition(toCompare)) return false;
        if(!(toCompare instanceof SantoriniGame)) return false;
        SantoriniGame that = (SantoriniGame)toCompare;

        for(int i = 0; i < board.length; i++)
            if(board[i] != that.board[i]) return false;
        for(int i = 0; i < playerStateFlags.length; i++)
            if(playerStateFlags[i] != that.playerStateFlags[i]) return false;
        if (!Arrays.deepEquals(extendedPlayerState, that.extendedPlayerState)) return false;
        if (last != that.last) return false;
        if (workerOutOfPosition != that.workerOutOfPosition) return false;
        // Row 0 of pieces is null and is skipped.
        for(int players = 0; players < pieces.length; players++)
            if(pieces[players] != null)
                for(int i = 0; i < pieces[players].length; i++)
                    if(pieces[players][i] != that.pieces[players][i]) return false;
        if(state != that.state) return false;
        if(completeTowerCount != that.completeTowerCount) return false;

        return true;
    }

    /**
     * Reports, one line each, every mismatch that isSamePosition checks, so a copy that differs
     * can be traced field by field.
     */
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

    /**
     * Adds a board size of 5 and gods off to the base defaults; init reads its options with these
     * as fallback.
     */
    @Override
    public Map<String, Object> mglDefaults() {
        Map<String, Object> defaults = super.mglDefaults();
        defaults.put("size", 5);
        defaults.put("gods", Boolean.FALSE);
        return defaults;
    }

    /**
     * Uses originalPowers so the title keeps the starting gods while powers change during play.
     */
    @Override
    public String name() {
        List < String > names = new ArrayList< String >(numPlayers);
        for (int players = 1; players <= numPlayers; players++)
            names.add(originalPowers[players].displayName);
        return "Santorini" + " (" + String.join(" vs ", names) + ")";
    }

    /**
     * Terminal positions use the base text; otherwise the owner name, the state's prompt and any
     * wording the mover's power adds.
     */
    @Override
    public String stateDescription() {
        if(isTerminal()) return super.stateDescription();
        StringBuilder sb = new StringBuilder();
        sb.append(getOwnerName());
        sb.append(" " + state.prompt);
        powers[mover].modifyPrompt(this, mover, state, sb);
        return sb.toString();
    }

    /**
     * Colour from PLAYER_NAMES plus the current power's display name.
     */
    @Override
    public String getPlayerName(int players) {
        return PLAYER_NAMES[players] + " (" + powers[players].displayName + ")";
    }

    /**
     * Next player after mover in the cycle 1..numPlayers, skipping those with lost bit 0x1000; if
     * every other player has lost, it comes back to mover. Nothing changes, so hash code can use
     * it to describe a hand-over.
     */
    int peekNextPlayer() {
        int thatPlayer = mover;
        do {
            thatPlayer = (thatPlayer == numPlayers ? 1 : thatPlayer+1);
        } while((playerStateFlags[thatPlayer] & 0x1000) != 0);
        return thatPlayer;
    }

    /**
     * Same walk as peekNextPlayer, but makes the result the mover.
     */
    private void advancePlayer() {
        int thatPlayer = mover;
        do {
            thatPlayer = (thatPlayer == numPlayers ? 1 : thatPlayer+1);
        } while((playerStateFlags[thatPlayer] & 0x1000) != 0);
        mover = thatPlayer;
    }

    /**
     * Marks whoLost out. If one player is left, that player wins and nothing else is undone.
     * Otherwise the loser's power cleans up, its opponent flags and global flag are removed unless
     * another active player still has the same power, its workers leave the board and its tokens
     * are cleared.
     */
    public void lose(int whoLost) {
        playerStateFlags[whoLost] |= 0x1000;
        int activePlayers = 0;
        int samePower = 0;
        // Counts active players and, among them, those with the loser's power; the loser is
        // already marked, so samePower excludes it.
        for (int players = 1; players <= numPlayers; players++)
            if((playerStateFlags[players] & 0x1000) == 0) {
                if(powers[players] == powers[whoLost])
                    samePower++;
                activePlayers++;
            }
        assert(activePlayers > 0);
        // With one active player left, peekNextPlayer finds that player from any mover, because
        // every other player is skipped.
        if (activePlayers == 1) {
            winner = peekNextPlayer();
            if(positionAnnotation == null)
                positionAnnotation = "Last player standing";
            return;
        }

        powers[whoLost].lose(this, whoLost);

        // With no other holder, every player loses the loser's opponent flags. With exactly one
        // other holder, only players of that power (the loser and that holder) lose them, since
        // the holder still gives the same flags to everyone else; with two or more nothing is
        // cleared.
        for (int players = 1; players <= numPlayers; players++)
            if(samePower < 1 || (samePower == 1 && powers[players] == powers[whoLost]))
                playerStateFlags[players] &= ~(powers[whoLost].flags & ~0x301f);
        if(samePower < 1)
            playerStateFlags[0] &= ~powers[whoLost].globalFlag;

        for (int i = 0; i < pieces[whoLost].length; i++)
            if (pieces[whoLost][i] != -1) {
                vacate(pieces[whoLost][i]);
                pieces[whoLost][i] = -1;
            }

        // Token flags are masked to what the loser's power leaves behind, and a token owned by the
        // loser loses its owner and style bits (the low four); height, worker and slot bits stay.
        int spotMask = powers[whoLost].boardCurseMask();
        for (int i = 0; i < board.length; i++) {
            int way = board[i];
            int ef = flags(way) & spotMask;
            if ((ef&3) == whoLost) ef &= ~0xf;
            board[i] = value(ef, pieceIdx(way), owner(way), height(way));
        }
    }

    /**
     * A non-empty cached list is returned as is. If the power produces nothing, Resign is added,
     * so the list is never empty.
     */
    @Override
    public List<ActionInstance> generateActions() {
        if (actions.size() > 0) return actions;
        powers[mover].generate(this);
        if (actions.size() == 0)
            addResign();
        return actions;
    }

    /**
     * Resign's hash removes the mover's workers and hands play on, matching lose(), which takes
     * them off the board.
     */
    public void addResign() {
        long hrel = playerChangeHash();
        for (int p : pieces[mover])
            if (p != -1)
                hrel ^= mhashes[mover][p];
        actions.add(new Resign(hrel));
    }

    // Powers that Chaos can draw
    public static final SantoriniPowers[] CHAOS_POWERS;
    static {
        ArrayList<SantoriniPowers> chaos = new ArrayList<SantoriniPowers>();
        for(SantoriniPowers p : SantoriniPowers.VALUES)
            if((p.powerFlags & 0x10) != 0)
                if((p.powerFlags & 0x200) == 0)
                    if((p.flags & 0xc) == 0)
                        chaos.add(p);
        CHAOS_POWERS = chaos.toArray(new SantoriniPowers[0]);
    }
    /**
     * Adds one ChaosDraw per card in the player's deck mask (row entry 1). If the player holds a
     * drawn power, that card's marker is hashed out, and an empty deck is refilled from the full
     * deck in entry 2; while the player still holds CHAOS itself, the draw goes on to NEXT_SETUP
     * and hands play on. Example: deck 0b101 gives draws of powers 0 and 2, and applying draw 2
     * leaves deck 0b001.
     */
    void chaosDraw(int player, SantoriniState next) {
        int deterministic = extendedPlayerState[player][1];
        long hrel = 0;
        if(powers[player] != SantoriniPowers.CHAOS) {
            // Finds the slot of the power currently held, to take its marker out of the hash.
            for(int i = 0; ; i++)
                if(CHAOS_POWERS[i] == powers[player]) {
                    hrel ^= thashes[player | 4][i];

                    // Empty deck: refill it
                    if(deterministic == 0) {
                        deterministic = extendedPlayerState[player][2];
                        for(int j = 0; j < CHAOS_POWERS.length; j++)
                            hrel ^= thashes[player][j];
                    }
                    break;
                }
        } else {
            next = SantoriniState.NEXT_SETUP;
            hrel ^= playerChangeHash();
        }

        for (int i=0; i < CHAOS_POWERS.length; i++)
            if((deterministic & (1<<i)) != 0) {
                final long hrel2 = hrel ^ thashes[player | 4][i] ^ thashes[player][i];
                actions.add(new ChaosDraw(hrel2, i, next));
            }
    }

    /**
     * Gives mistress the thrall's flag word and extended row (swapping the flag words), then moves
     * the thrall's tokens to her. XOR with 3 in the token owner bits turns owner 1 into 2 and 2
     * into 1, which fits a two-player game. Athena's lock is carried over the same way, Khione's
     * frozen workers are thawed, and for Maenads the Mad bit of each player's first worker is
     * toggled.
     */
    void circeChangeOwner(int thrall, int mistress) {
        int tmpFlags = playerStateFlags[mistress];
        playerStateFlags[mistress] = playerStateFlags[thrall];
        playerStateFlags[thrall] = tmpFlags;
        extendedPlayerState[mistress] = extendedPlayerState[thrall];
        extendedPlayerState[thrall] = null;
        int submission = value(3, 0, 0, 0);
        for(int i : SantoriniConstants.allCells)
            if((flags(board[i]) &3) == thrall)
                board[i]^= submission;

        switch(powers[mistress]) {
        case ATHENA:
            if((playerStateFlags[0] & 3) == thrall)
                playerStateFlags[0] ^= 3;
            break;
        case KHIONE_FREEZE:
            khioneUnfreeze(mistress);
            break;
        case MAENADS:
            for (int p = 1; p <= numPlayers; p++)
                board[pieces[p][0]] ^= value(64, 0, 0, 0);
            break;
        default:
        }
    }

    /**
     * Offers Sisyphus picking a neighbour of idx whose height is above 4 (a dome on at least one
     * block). The hash moves that dome off the neighbour (height minus 4) and onto idx (height
     * plus 4), as the SISYPHUS SelectWorker case does. With preScan it only reports whether such a
     * neighbour exists and adds nothing.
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

    /**
     * Owner bits 0-1 and height bit 2: non-zero when the cell holds a worker or any dome (height 4
     * to 7).
     */
    private static final int M_DOMED_OR_OCCUPIED = value(0, 0, 3, 4);

    /**
     * Player who currently plays Chaos: the original Chaos player, or, if that player is now MAN
     * (as after Circe took the power), the other player of a two-player game (3 - i). Returns -1
     * when nobody started as Chaos.
     */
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

    /**
     * Adds a NemesisSwap trading the player's two workers with two of the other player's: worker 0
     * goes to to0, worker 1 to to1, and the other player's workers come back to the vacated cells.
     * The notation reads "(a,b)<=>(c,d)" and the hash also hands play on.
     */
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
        long hrel = mhashes[player][from0] ^ hashes[player][to0] ^ mhashes[player][from1] ^ hashes[player][to1] ^ mhashes[other][to0] ^ hashes[other][from0] ^ mhashes[other][to1] ^ hashes[other][from1] ^ playerChangeHash();
        actions.add(new NemesisSwap(hrel, option, desc.toString(), to0, to1));
    }

    /**
     * Flag 0x400 in packed position, the bit workerTraits shows as "Frozen"; KhioneFreeze sets it
     * and khioneUnfreeze clears it.
     */
    private static final int BF_KHIONE_FREEZE_SHIFTED = value(1024, 0, 0, 0);

    /**
     * Odysseus may move adjacent opponent workers to free corners; a corner qualifies if
     * unoccupied, not domed and not protected. Candidates are distinct neighbours of his workers
     * (j dedupes by cell bit) holding an unprotected opponent worker not yet in the mask of row
     * entry 0, where bit (owner - 1) * 5 + slot marks a worker already moved, as occupy records.
     * Each candidate gets a forced move to each corner. With checkOnly it returns true at the
     * first candidate; otherwise it returns false.
     */
    boolean odysseusBanishWorker(int player, boolean checkOnly) {
        int corners[] = new int[4];
        int i = 0, nc = 0;
        for (int c: SantoriniConstants.boardCorners) {
            int contents = board[c];
            if (owner(contents)==0 && height(contents)<4 && !protectedCell(player, c)) corners[nc++] = c;
        }
        if (nc < 1) return false;
        final int mask = extendedPlayerState[player][0];
        int j = 0;
        int[] possible = new int[(numPlayers-1)*5];
        for (int m: pieces[player]) {
            if (m==-1) continue;
            for (int c: SantoriniConstants.onboardNeighbours[m]) {
                int b = 1<<c;
                if ((j & b)!=0) continue;
                j |= b;
                int v = board[c];
                int cowner = owner(v);
                if (cowner==0 || cowner==player) continue;
                if (protectedCell(player, c)) continue;
                if ((mask & (1<<((cowner-1)*5+pieceIdx(v))))!=0) continue;
                if (checkOnly) return true;
                possible[i++] = c;
            }
        }
        if (!checkOnly) while (i-- > 0) {
            int from = possible[i];
            for (int ci = 0; ci < nc; ci++) {
                addMoveAction(from, corners[ci], false, true, SantoriniState.MOVE_ODYSSEUS);
            }
        }
        return false;
    }

    /**
     * Theseus may remove an opponent worker exactly two levels above one of his workers; th < 4
     * limits this to his workers on levels 0 and 1, e.g. from level 1 he can remove an adjacent
     * worker on level 3. Each removal ends the turn; with checkOnly it only reports whether one
     * exists.
     */
    boolean theseusRemoveWorker(int player, boolean checkOnly) {
        for (int man: pieces[player]) {
            if (man < 0) continue;
            int th = height(board[man]) + 2;
            if (th<4) for (int c: SantoriniConstants.onboardNeighbours[man]) {
                int contents = board[c];
                if (height(contents) != th) continue;
                int owner = owner(contents);
                if (owner==0 || owner==player) continue;
                if (!protectedCell(player, c)) {
                    if (checkOnly) return true;
                    long h = mhashes[owner][c] ^ playerChangeHash();
                    actions.add(new RemoveWorker(h, c, SantoriniState.END_OF_TURN));
                }
            }
        }
        return false;
    }

    /**
     * Hash change for handing the move on: swaps the mover's and next player's keys and resets
     * last to -1 (lhashes[last + 1] out, lhashes[0] in). Every action that ends the turn includes
     * it.
     */
    long playerChangeHash() {
        return phashes[mover] ^ phashes[peekNextPlayer()] ^ lhashes[last+1] ^ lhashes[0];
    }

    /**
     * The hash is keyed by the chosen worker's owner and slot, not its cell, with an optional
     * hand-over.
     */
    void addSelectWorker(int player, int man, boolean isPlayerChange, SantoriniState next) {
        int contents = board[man];
        long h = shashes[owner(contents)][pieceIdx(contents)];
        if (isPlayerChange) {
            h ^= playerChangeHash();
        }
        actions.add(new SelectWorker(h, man, next));
    }

    /**
     * Offers choosing a worker for the crazing powers. The player's own workers are included with
     * three players, or when Dyne, Polyphemus or Atalanta is in the game. Adonis picks in two
     * steps: first one of his own workers without a hand-over, then, once his row holds the first
     * pick, an opponent worker with his own excluded.
     */
    void maniaeSelectWorker(int player) {
        boolean selfCraze = (numPlayers == 3);
        for (int p = 1; p <= numPlayers; p++) {
            switch (powers[p]) {
            case DYNE: case POLYPHEMUS: case ATALANTA: selfCraze = true; break;
            default:
            }
        }

        if (powers[player] == SantoriniPowers.ADONIS) {
            if (extendedPlayerState[player] == null) {
                addPassAction(player);
                for (int man: pieces[player]) {
                    if (man == -1) continue;
                    if (protectedCell(player, man)) continue;
                    addSelectWorker(player, man, false, SantoriniState.CRAZE_WORKER);
                }
                return;
            } else {
                selfCraze = false;
            }
        } else addPassAction(player);

        for (int p = 1; p <= numPlayers; p++) {
            if (p == player) {
                if (!selfCraze) continue;
            }
            for (int man: pieces[p]) {
                if (man == -1) continue;
                if (protectedCell(player, man)) continue;
                addSelectWorker(player, man, true, SantoriniState.END_OF_TURN);
            }
        }
    }

    /**
     * Phobos may push an opponent worker next to his other worker one cell straight away from it,
     * if the cell beyond is on the board and not blocked for him. With checkOnly it only reports
     * whether a push exists.
     */
    boolean phobosScareWorker(int player, boolean checkOnly) {
        int other = otherWorker(player, last);
        if (other==-1) return false;
        for (int c: SantoriniConstants.onboardNeighbours[other]) {
            int dest = SantoriniConstants.nextCell[other][c];
            if (dest==-1) continue;
            int owner = owner(board[c]);
            if (owner == 0 || owner==player) continue;
            if (protectedCell(player, c)) continue;
            if (obstructedCell(player, dest)) continue;
            if (checkOnly) return true;
            addMoveAction(c, dest, true, true, SantoriniState.END_OF_TURN);
        }
        return false;
    }

    /**
     * Medea may strip every block from a cell next to her workers that holds a worker on levels 1
     * to 3, unless it carries her own token. The hash drops the cell straight to height 0,
     * matching RemoveTile, which sets height 0 for Medea.
     */
    boolean medeaRemoveBlocks(int player, boolean checkOnly) {
        for (int m: pieces[player]) {
            if (m==-1) continue;
            for (int c: SantoriniConstants.onboardNeighbours[m]) {
                int contents = board[c];
                int owner = owner(contents);
                if (owner == 0) continue;
                int height = height(contents);
                if (height==0 || height >= 4 || (flags(contents)&3)==(player)) continue;
                if (protectedCell(player, c)) continue;
                if (checkOnly) return true;
                long h = hashes[height][c] ^ hashes[0][c] ^ playerChangeHash();
                actions.add(new RemoveTile(h, c, SantoriniState.END_OF_TURN));
            }
        }
        return false;
    }

    /**
     * True when the two workers differ in any carried trait bit (0x4d0); then placing them onto
     * two targets in either order gives different positions.
     */
    private boolean differentWorkerFlags(int i, int j) {
        if (((flags(board[i]) ^ flags(board[j])) & 0x4d0)!=0) return true;
        return false;
    }

    /**
     * Nemesis may swap both her workers with two workers of an opponent who has no worker next to
     * hers. neighbours collects, as bits, the owners found around her workers; those opponents are
     * skipped, as are opponents with fewer than two unprotected workers. Each pair of targets
     * gives one swap, plus the crossed pairing when either pair's traits differ or she has flag
     * bit 20. Example: plain workers on both sides give only worker 0 to a, worker 1 to b.
     */
    boolean nemesisSwap(int player, boolean checkOnly) {
        if (pieces[player][0] < 0 || pieces[player][1] < 0) return false;
        // Check if cannot swap
        int neighbours = 0;
        for (int m: pieces[player]) {
            for (int c: SantoriniConstants.onboardNeighbours[m]) {
                if (protectedCell(player, c)) continue;
                neighbours |= 1<<owner(board[c]);
            }
        }
        boolean differentFlags = differentWorkerFlags(pieces[player][0], pieces[player][1]) || (playerStateFlags[player]&(1<<20))!=0;
        int choice = 0;
        for (int p = 1; p <= numPlayers; p++) {
            if (player==p || (neighbours & (1<<p))!=0) continue;
            int cout = 0;
            int cops[] = new int[pieces[p].length];
            for (int man: pieces[p]) {
                if (man<0) continue;
                if (protectedCell(player, man)) continue;
                cops[cout++] = man;
            }
            if (cout < 2) continue;
            if (checkOnly) return true;
            for (int oi = 0; oi < cout-1; oi++) {
                for (int oj = oi+1; oj < cout; oj++) {
                    addNemesisSwap(player, p, choice++, cops[oi], cops[oj]);
                    if (differentFlags || differentWorkerFlags(cops[oi], cops[oj])) {
                        addNemesisSwap(player, p, choice++, cops[oj], cops[oi]);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps only the builds next to an opponent Ourea worker when some but not all builds are; if
     * none or all are, the list stays as it is. Non-build actions are always kept.
     */
    void oureaActionFilter(int player) {
        int oureaNeighbours = 0;
        for (int p = 1; p <= numPlayers; p++) {
            if (p == player) continue;
            if (powers[p]==SantoriniPowers.OUREA) {
                for (int m: pieces[p]) {
                    if (m==-1) continue;
                    oureaNeighbours |= SantoriniConstants.onboardNeighbourBits[m];
                }
            }
        }
        List<ActionInstance> keep = new ArrayList<ActionInstance>();
        boolean anyAdj = false;
        boolean allAdj = true;
        for (ActionInstance action: actions) {
            if ((action instanceof Build) || (action instanceof BuildDome) || (action instanceof DoubleBuild)) {
                boolean adj = (oureaNeighbours & (1<<((Add)action).cell())) != 0;
                anyAdj |= adj;
                allAdj &= adj;
                if (adj) keep.add(action);				
            } else {
                keep.add(action);
            }
        }
        if (anyAdj && !allAdj) {
            // Drop builds that are not next to an Ourea worker
            actions.clear();
            actions.addAll(keep);
        }
    }

    /**
     * Runs after a dome while a Gaea deploys: the row holds {player to return to, ordinal of the
     * state to resume, dome cell}, as BuildDome stores it. A pass returns play, with a hash
     * hand-over only if that player differs. GAEA may place a worker on an empty ground neighbour
     * of the dome; GAEA_REPLACE places it on the dome cell itself, whose height-7 key is removed
     * because PlaceBuilder lowers that cell by 7.
     */
    void gaeaAddWorker(int player) {
        int ot = extendedPlayerState[player][0];
        SantoriniState onext = SantoriniState.values()[extendedPlayerState[player][1]];
        int oc = extendedPlayerState[player][2];

        long h = player==ot ? 0 : phashes[player] ^ phashes[ot] ^ lhashes[0] ^ lhashes[last+1];
        actions.add(new Pass(h, onext));
        if (powers[player]==SantoriniPowers.GAEA) {
            for (int c: SantoriniConstants.onboardNeighbours[oc]) {
                int contents = board[c];
                if (owner(contents)==0 && height(contents)==0 && !protectedCell(player, c, true, false)) {
                    long hh = h ^ hashForPlaceBuilder(c, false);
                    actions.add(new PlaceBuilder(hh, c, onext));
                }
            }
        } else {
            long hh = h ^ hashForPlaceBuilder(oc, false) ^ hashes[7][oc];
            actions.add(new PlaceBuilder(hh, oc, onext));
        }
    }

    /**
     * Offers Mnemosyne's undo choices. Her row holds the start cells of her two workers and her
     * build cell, each marked by her token of style 0, 1 or 2 (player | style << 2). A worker undo
     * needs that worker on the board and its start cell empty with the matching token; the build
     * undo needs height above 0 and the style-2 token. The all-false choice, hash 0, is always
     * included.
     */
    void mnemosyneUndo(int player) {
        int[] saved = extendedPlayerState[player];
        int build = saved[2];
        int h = 0;
        boolean buildToken = build != -1;
        if (buildToken) {
            int contents = board[build];
            h = height(contents);
            buildToken = h>0 && (player | 8)==(flags(contents)&15);
        }
        long hHash = buildToken ? hashes[h][build] ^ hashes[h-1][build] ^ thashes[player | 8][build] : 0;
        long mHash[] = new long[2];
        for (int i = 0; i < 2; i++) {
            int worker = saved[i];
            boolean moveToken = worker != -1 && pieces[player][i] != -1;
            if (moveToken) {
                int contents = board[worker];
                moveToken = owner(contents)==0 && (player | (i<<2))==(flags(contents)&15);
            }
            if (moveToken) {
                mHash[i] = mhashes[player][worker] ^ mhashes[player][pieces[player][i]] ^ thashes[player | (i<<2)][worker];
            }
        }
        // One option per combination of undoing each worker move and the build
        for (boolean i: booleanValues) {
            if (i && mHash[0]==0) continue;
            for (boolean j: booleanValues) {
                if (j && mHash[1]==0) continue;
                for (boolean b: booleanValues) {
                    if (b && !buildToken) continue;
                    long h1 = i ? mHash[0] : 0;
                    long h2 = j ? mHash[1] : 0;
                    long h3 = b ? hHash : 0;
                    long hrel = h1 ^ h2 ^ h3;
                    ActionInstance action = new MnemosyneOptions(hrel, new boolean[]{i, j}, b);
                    actions.add(action);
                }
            }
        }
    }

    /**
     * After a move, offers a pass on to BUILD, or marking the cell the worker left (saved[4]) with
     * the style token of its slot (saved[3]), both stored by occupy, if that cell has no token.
     * The old token of that style is removed only if it is still hers and of that style.
     */
    void mnemosyneWorkerToken(int player) {
        addPassAction(player, false, 0, SantoriniState.BUILD);
        int saved[] = extendedPlayerState[player];
        int idx = saved[3];
        int worker = saved[4];
        if ((flags(board[worker]) & 3)==0) {
            int oldWorker = saved[idx];
            if (oldWorker != -1 && (player | (idx<<2))!=(flags(board[oldWorker])&15)) oldWorker=-1;
            long h = thashes[player | (idx<<2)][worker];
            actions.add(new MnemosyneToken(h, oldWorker, worker, idx, new int[]{idx==0 ? worker : saved[0], idx==1 ? worker : saved[1], saved[2]}, SantoriniState.BUILD));
        }
    }

    /**
     * After a build, offers ending the turn or marking the built cell saved[3], stored by
     * buildUpdateState, with her style-2 token; the old cell in saved[2] is cleared only if its
     * token is still hers.
     */
    void mnemosyneBuildToken(int player) {
        addPassAction(player);
        int saved[] = extendedPlayerState[player];
        int build = saved[3];
        if ((flags(board[build]) & 3)==0) {
            int oldBuild = saved[2];
            if (oldBuild != -1 && (flags(board[oldBuild]) & 3)!=player) oldBuild=-1;
            long h = thashes[player | 8][build] ^ playerChangeHash();
            actions.add(new MnemosyneToken(h, oldBuild, build, 2, new int[]{saved[0], saved[1], build}, SantoriniState.END_OF_TURN));
        }
    }

    /**
     * Philotes chooses a card: option 0, "Draw All", resets the discard mask and plays as MAN, and
     * each card i not yet discarded (bit i clear in eps[0]) becomes power VALUES[eps[i]] in its
     * start state. Each hash swaps the fhashes key of the old discard mask for the new one.
     */
    void philotesCards(int player) {
        int[] eps = extendedPlayerState[player];
        int cardMask = eps[0];
        long baseHash = fhashes[player][cardMask];
        long h = baseHash ^ (cardMask==0 ? thashes[player][0] : 0) ^ fhashes[player][0];
        actions.add(new PhilotesOptions(h, 0, "Draw All", SantoriniState.MOVE_BUILDER));
        for (int i = 1; i < eps.length; i++) {
            if (((1<<i) & cardMask)==0) {
                SantoriniPowers p = SantoriniPowers.VALUES[eps[i]];
                long h2 = baseHash ^ fhashes[player][cardMask | (1<<i)];
                actions.add(new PhilotesOptions(h2, i, p.getDisplayName(), p.startState(this, player)));
            }
        }
    }

    /**
     * Free Token positions: -1 if there are no positions, 0 for first, 1 for second
     */
    int charybdisFreeToken(int player) {
        // Equal saved cells report slot 1 as free; otherwise a slot is free when its cell no
        // longer carries this player's token.
        int[] saved = extendedPlayerState[player];
        if (saved[0] == saved[1]) return 1;
        if ((flags(board[saved[0]]) & 3) != player) return 0;
        if ((flags(board[saved[1]]) & 3) != player) return 1;
        return -1;
    }

    /**
     * Charybdis may place a token on any cell without a token, worker or dome, ending the turn;
     * when both tokens already stand only the pass is offered.
     */
    void charybdisPlaceToken(int player) {
        addPassAction(player);
        if (charybdisFreeToken(player) == -1) return;
        long phc = playerChangeHash();
        for (int c: SantoriniConstants.allCells) {
            if ((flags(board[c]) & 3) == 0 && !isObstructed(player, c)) {
                long h = phc ^ thashes[mover][c];
                actions.add(new PlaceToken(h, c, SantoriniState.END_OF_TURN));
            }
        }
    }

    /**
     * Shared generator for ordinary turns: adds placements, steps and builds by the state's isAdd,
     * isMove and isBuild flags, then the power's extras, a Geras pass at the turn's start when
     * owed, and the actions of the state-specific phases below.
     */
    void addBasicMovements(int curPlayer) {
        int oldLength;
        if (state.isAdd) placeBuilder(curPlayer, null);
        if (state.isMove) {
            stepMoves(curPlayer, state.advanceState());
            powers[curPlayer].extraMoves(this, curPlayer);
        }
        if (state.isBuild) {
            buildMoves(curPlayer, last, true, state.advanceState());

            // Extra builds from a power can repeat a standard build, so actions with equal
            // relative hashes are merged, keeping the last one added for each hash. Rebuilding the
            // list from the map changes its order.
            oldLength = actions.size();
            powers[curPlayer].extraBuilds(this, curPlayer);

            // drop duplicate actions added by the power's extra builds
            if (oldLength != actions.size()) {
                HashMap<Long, ActionInstance> actionSet = new HashMap<>(actions.size());
                for (ActionInstance action : actions)
                    actionSet.put(action.relativeHash(null), action);
                if (actionSet.size() < actions.size()) {
                    actions.clear();
                    actions.addAll(actionSet.values());
                }
            }
        }
        // A player owing Geras a pass gets it only in the state their turn starts in.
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
            case CHARYBDIS_PLACE:
                charybdisPlaceToken(curPlayer);
                break;
            case GAEA_ADD_BUILDER:
                gaeaAddWorker(curPlayer);
                break;
            case OCEANUS_PLACE:
                oceanusPlace(curPlayer);
                break;
            case PHILOTES_CARDS:
                philotesCards(curPlayer);
                break;
            case KHIONE_PLACE:
                khionePlace(curPlayer);
                break;
            case MOVE_CARYATIDS:
                caryatidsMoves(curPlayer, last);
                break;
            case MOVE_WIND:
                aeolusWind(curPlayer);
                break;
            case DIONYSUS_EXTRA_TURN:
                dionysusExtraTurn(curPlayer);
                break;
            case BUILD_MAYBE:
                addPassAction(curPlayer);
                break;
            case ARES_REMOVE_BLOCK:
                removeBlockMoves(curPlayer, otherWorker(curPlayer, last));
                break;
            case START_OF_TURN_GERAS:
                addGerasPass(curPlayer);
                addPassAction(curPlayer, false, 0, powers[curPlayer].startState(this, curPlayer));
                break;
            case HYDRA_EOT:
                hydraMoves(curPlayer, last);
                break;
            case KHIONE_THROW:
                khioneRandomFreezes(curPlayer);
                break;
            case CRAZE_WORKER:
                maniaeSelectWorker(curPlayer);
                break;
            case MEDEA_REMOVE_BLOCK:
                addPassAction(curPlayer);
                medeaRemoveBlocks(curPlayer, false);
                break;
            case METIS:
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
            case SCARE_WORKER:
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
            case SETUP:

                // Powers run setup either before any worker is placed (player 1's first slot still
                // empty) or after.
                if (pieces[1][0] == -1)
                    powers[curPlayer].setupActionsEarly(this, curPlayer);
                else
                    powers[curPlayer].setupActionsLate(this, curPlayer);
                break;
            case MOVE_TALUS:
                talusMoves(curPlayer, last);
                break;
            case CASTOR_POLLUX_BUILD_OR_PASS:
                addPassAction(curPlayer);
                break;
            case REMOVE_WORKER:
                addPassAction(curPlayer);
                theseusRemoveWorker(curPlayer, false);
                break;
            case TYCHE_DRAW:
                // Tyche: c counts her advance cards. With c > 0 the first action ends the turn;
                // the other sets the counter to 6 and gives an extra turn. randomActionWeights
                // relies on this order.
                long hrel;
                int c = playerStateFlags[curPlayer] & 31;
                if (c > 0) {
                    hrel = fhashes[curPlayer][c]
                            ^ fhashes[curPlayer][c - 1]
                            ^ playerChangeHash();
                    actions.add(new TycheResult(hrel, true, SantoriniState.END_OF_TURN));
                }
                hrel = fhashes[curPlayer][c]
                        ^ fhashes[curPlayer][6];
                actions.add(new TycheResult(hrel, false, SantoriniState.EXTRA_TURN));
                break;
            // Choice of flight length. Choronzon offers 0 (plain move) and 1 to 6 (a throw).
            // Icarus offers 0 (straight to building, only with flag bit 7 clear or no climb
            // possible), 1 (normal move, hash 0) and 2 to 8 (a throw). IcarusChoose stores the
            // choice in the low five bits, plus 1 for Icarus.
            case ICARUS_CHOOSE:
                long icHash = fhashes[curPlayer][1];
                switch (powers[curPlayer]) {
                    case CHORONZON:
                        // The counter goes from its current value to the choice itself, which is
                        // the flight's length.
                        icHash = fhashes[curPlayer][playerStateFlags[curPlayer] & 31];
                        actions.add(new IcarusChoose(icHash ^ fhashes[curPlayer][0], 0, SantoriniState.MOVE_BUILDER));
                        for (int i = 1; i < 7; i++) {
                            hrel = icHash ^ fhashes[curPlayer][i];
                            actions.add(new IcarusChoose(hrel, i, SantoriniState.ICARUS_THROW));
                        }
                        break;
                    case ICARUS:
                        if ((playerStateFlags[curPlayer] & 1 << 7) == 0 || !powers[curPlayer].canStepUpSingle(this, curPlayer)) {
                            hrel = icHash ^ fhashes[curPlayer][1];
                            actions.add(new IcarusChoose(hrel, 0, SantoriniState.BUILD));
                        }
                        actions.add(new IcarusChoose(0, 1, SantoriniState.MOVE_BUILDER));
                        for (int i = 2; i <= 8; i++) {
                            hrel = icHash ^ fhashes[curPlayer][i];
                            actions.add(new IcarusChoose(hrel, i, SantoriniState.ICARUS_THROW));
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Throw outcomes, in the order randomActionWeights weights them: Choronzon success,
            // failure ending the turn, then resign; Icarus failure (counter back to 1, on to
            // BUILD) then success; Icarus Unlimited eight flight lengths 1 to 8.
            case ICARUS_THROW:
                switch (powers[curPlayer]) {
                    case CHORONZON:
                        hrel = fhashes[curPlayer][playerStateFlags[curPlayer] & 31]
                                ^ fhashes[curPlayer][1]
                                ^ playerChangeHash();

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
                    case ICARUS_UNLIMITED:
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
            // The draw belongs to whoever holds Chaos, which need not be the mover.
            case CHAOS_DRAW:
                chaosDraw(findChaos(), SantoriniState.CHAOS_END_OF_TURN);
                break;
            case CHAOS_DRAW_EXTRA_TURN:
                chaosDraw(findChaos(), SantoriniState.CHAOS_EXTRA_TURN);
                break;
            // Chelone with at least three counters (checked in buildMovesInternal) may pay three
            // for an extra turn, or pass.
            case CHELONE_CHOICE:
                c = playerStateFlags[curPlayer] & 31;
                hrel = fhashes[curPlayer][c]
                        ^ fhashes[curPlayer][c - 3];
                actions.add(new CheloneOptions(hrel, -3, "Chelone Extra Turn", SantoriniState.EXTRA_TURN));
                addPassAction(curPlayer);
                break;
            default:
                break;
        }
    }

    /**
     * Any dome counts, and so does a cell under a GAEA token; a GAEA_ESCAPE token counts for
     * everyone except its owner.
     */
    boolean isDomed(int otherPlayer, int startCell) {
        int val = board[startCell];
        if (height(val) >= 4)
            return true;
        int duplicatePiece = flags(val) & 3;
        if (duplicatePiece != 0) {
            switch (powers[duplicatePiece]) {
                case GAEA:
                    return true;
                case GAEA_ESCAPE:
                    if (duplicatePiece != otherPlayer) return true;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Blocked for a worker or placement: any worker, or anything isDomed accepts.
     */
    boolean isObstructed(int otherPlayer, int startCell) {
        if (owner(board[startCell]) == 0 && !isDomed(otherPlayer, startCell)) {
            return false;
        } 
        return true;
    }

    /**
     * The mask catches any worker or dome in one test; protectedCell is then asked as for a move.
     */
    boolean isObstructedForMovement(int otherPlayer, int startCell) {
        if ((board[startCell] & M_DOMED_OR_OCCUPIED) == 0 && !protectedCell(otherPlayer, startCell, true, false)) {
            return false;
        } 
        return true;
    }

    /**
     * Decided by the power of the token owner named in the cell's low flag bits: PANACEA protects
     * from everyone except its owner's moves; GERAS, MEDEA_PROTECT and CALYPSO from other players'
     * moves; GAEA_ESCAPE from other players always; GAEA always; CADMUS from builds only; NYX
     * always, except its owner when not building. No token, or any other power, leaves the cell
     * open.
     */
    boolean protectedCell(int otherPlayer, int startCell, boolean onMove, boolean onBuild) {
        int val = flags(board[startCell]);
        int duplicatePiece = val & 3;
        if (duplicatePiece == 0)
            return false;
        switch (powers[duplicatePiece]) {
            case PANACEA:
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
                return onBuild;
            case CALYPSO:
                if (onMove && duplicatePiece != otherPlayer) return true;
                break;
            case NYX:
                if (duplicatePiece == otherPlayer && !onBuild) return false;
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Default check is the one for a build.
     */
    boolean protectedCell(int otherPlayer, int startCell) {
        return protectedCell(otherPlayer, startCell, false, true);
    }

    /**
     * Only players with flag 0x100 are hindered; for them a cell next to any opponent Limus worker
     * counts.
     */
    boolean limusCell(int otherPlayer, int cell) {
        if ((playerStateFlags[otherPlayer] & 1 << 8) == 0)
            return false;
        for (int p = 1; p <= numPlayers; p++)
            if (p != otherPlayer && powers[p] == SantoriniPowers.LIMUS)
                for (int l : pieces[p]) {
                    if (l >= 0 && SantoriniConstants.isAdjacent[l][cell])
                        return true;
                }
        return false;
    }

    /**
     * Assumes two worker slots: returns slot 1's cell when man is in slot 0, otherwise slot 0's
     * cell, which may be -1.
     */
    public int otherWorker(int player, int man) {
        return pieces[player][0] == man ? pieces[player][1] : pieces[player][0];
    }

    /**
     * change folds in the hand-over hash.
     */
    public void addPassAction(int player, boolean change, long hash, SantoriniState nextAction) {
        long hrel = hash ^ (change ? playerChangeHash() : 0);
        actions.add(new Pass(hrel, nextAction));
    }

    /**
     * Plain pass that ends the turn and hands play on.
     */
    public void addPassAction(int otherPlayer) {
        addPassAction(otherPlayer, true, 0, SantoriniState.END_OF_TURN);
    }

    /**
     * Uses the hand-over hash; applyOneAction turns it into a skipped turn and spends one of the
     * Geras player's passes.
     */
    public void addGerasPass(int otherPlayer) {
        actions.add(new GerasPass(playerChangeHash()));
    }

    /**
     * Wraps a move with its follow-ups when Harpies (mover's flag 1 << 16) or Charybdis (global
     * bit 8) can act. It plays the move on a copy and, unless the mover has lost there, adds a
     * whirlpool jump from dest when charybdisDest gives one, then, while no one has won, a Harpies
     * slide in the same direction over cells no higher than the last and not obstructed. If
     * nothing was added the plain move is returned; otherwise the hash is the base hash plus a
     * forced step from dest to the final cell.
     */
    public ActionInstance applyHarpies(int otherPlayer, int source, int dest, int direction, ActionInstance base, SantoriniState nextState) {
        int moverPiece = owner(board[source]);
        if ((playerStateFlags[moverPiece] & (1 << 16)) == 0 && (playerStateFlags[0] & 1 << 8) == 0) {
            return base;
        }

        SantoriniGame sim = new SantoriniGame(this);
        sim.applyOneAction(base);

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
                ActionInstance charybdisAction = new Step(-1, dest, tmp, true, null);
                sim.applyOneAction(charybdisAction);
                builder.addAction(charybdisAction);
                finalDest = tmp;
                needAdd = true;
            }
        }

        // slide on in the move direction while the path is not higher and not obstructed
        tmp = finalDest;
        if (sim.winner <= 0 && (sim.playerStateFlags[otherPlayer] & 1 << 12) == 0 && (sim.playerStateFlags[moverPiece] & 1 << 16) != 0) {
            int[] directions = SantoriniConstants.nextCellInDirection[direction];
            int curh = height(sim.board[tmp]);
            for (int following = directions[tmp]; following != -1; following = directions[tmp]) {
                int fh = height(sim.board[following]);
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
        long hrel = base.relativeHash(this)
                ^ hashForStep(dest, tmp, true, false);
        return builder.Build(hrel, source, dest, nextState);
    }

    /**
     * Only single moves go through applyHarpies; allowMultiple moves are added as they are.
     */
    private void addMoveActionHelper(ActionInstance base, int source, int dest, int direction, boolean allowMultiple, SantoriniState nextAction) {
        ActionInstance action = base;
        if (!allowMultiple) {
            action = applyHarpies(mover, source, dest, direction, action, nextAction);
        }

        actions.add(action);
    }

    /**
     * Adds a move from src to dest for the mover: a Step for a one-cell move, or a CustomStep for
     * a jump whose direction comes from its middle cell; a move with neither is only accepted with
     * allowMultiple. Single moves of some powers get extra pieces: Cupid drags his partner worker
     * into src, and Anteros, Aphrodite and Peitho add one variant per worker that may be pulled
     * into src. The loop body runs once.
     */
    public void addMoveAction(int src, int dest, boolean changePlayer, boolean allowMultiple, SantoriniState nextAction) {
        ActionInstance baseAction;
        int direction = SantoriniConstants.moveDirection[src][dest];
        for (int actualDest = dest;;) {
            if (direction == -1) {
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
                        // Slots are paired by XOR 2 (0 with 2, 1 with 3); without an unprotected
                        // partner on the board Cupid's move is not added at all.
                        int quasi = pieces[mover][pieceIdx(board[src]) ^ 2];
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
                        // Anteros's plain move is dropped when at least one pull variant was
                        // added.
                        if (count > 0)
                            return;
                        break;
                    case APHRODITE:
                    case PEITHO:
                        // protectedEros: under the Aphrodite rule (flag 0x20) and leaving her
                        // side. Then Peitho may not pull her own workers and the plain move is
                        // dropped; otherwise Peitho may pull any worker and Aphrodite only
                        // opponents.
                        boolean protectedEros = (playerStateFlags[mover] & 1 << 5) != 0 &&
                                nextToAphrodite(mover, src) && !nextToAphrodite(mover, actualDest);
                        for (int c : SantoriniConstants.onboardNeighbours[src]) {
                            int val = board[c];
                            if (protectedCell(mover, c))
                                continue;
                            int otherPlayer = owner(val);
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

    /**
     * Tile build; hashForBuild handles height, token, last and the optional hand-over, and man is
     * the building worker or -1.
     */
    public void addBuildAction(int man, int dest, int newHeight, long hex, boolean clearPiece, SantoriniState nextAction) {
        ActionInstance instance;
        long hrel = hashForBuild(dest, newHeight, man, hex, clearPiece);
        instance = new Build(hrel, dest, man, nextAction);
        actions.add(instance);
    }

    /**
     * applyOneAction uses BuildDome's normalNextState for buildUpdateState and switches to its
     * nextState only while a Gaea placement is pending.
     */
    public void addBuildDomeAction(int man, int dest, int newHeight, long hex, SantoriniState capBuild, boolean clearPiece, SantoriniState nextAction) {
        ActionInstance instance;
        long hrel = hashForBuild(dest, newHeight, man, hex, clearPiece);
        instance = new BuildDome(hrel, dest, man, capBuild, nextAction);
        actions.add(instance);
    }

    /**
     * Ares: pass, or remove one block (levels 1 to 3, no worker, unprotected) next to baseCell,
     * his unmoved worker; each removal ends the turn.
     */
    public void removeBlockMoves(int otherPlayer, int baseCell) {
        addPassAction(otherPlayer);
        for (int c : SantoriniConstants.onboardNeighbours[baseCell]) {
            int base = board[c];
            int h = height(base);
            if (h > 0) {
                if (h < 4 && owner(base) == 0
                        && !protectedCell(otherPlayer, c)) {
                    long hrel = hashForRemove(c, true);
                    actions.add(new RemoveTile(hrel, c, SantoriniState.END_OF_TURN));
                }
            }
        }
    }

    /**
     * Hydra's end-of-turn step. For HYDRA4, mods marks workers with a neighbouring friendly
     * worker; with none, only a pass. Otherwise each marked worker may move (forced, ending the
     * turn) to an empty ground cell next to none of her other workers, and if no such move exists
     * one marked worker must be removed.
     */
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

            if (!mod) {
                addPassAction(player);
                return;
            }

            int[] occupancy = new int[men.length];
            for (int i = 0; i < men.length; i++) {
                // 67108863 is 2^26 - 1, bits 0 to 25, enough for the 25 cells; each worker's mask
                // then loses the neighbours of every other worker.
                occupancy[i] = 67108863;
                for (int j = 0; j < men.length; j++)
                    if (i != j) {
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
        // Plain Hydra: free is true when some slot is empty and its bit in her flags is clear
        // (those bits mark heads lost to opponents). Two adjacent unprotected workers force
        // removing one; otherwise a free slot lets her grow a worker on the lowest unobstructed
        // neighbour of targetCell, and only a pass remains when there is none.
        boolean free = men[men.length - 1] == -1 && (pFlags & 1 << men.length - 1) == 0;
        for (int i = 0; i < men.length - 1; i++) {
            if (men[i] != -1) {
                if (protectedCell(player, men[i])) continue;
                for (int j = i + 1; j < men.length; j++) {
                    if (men[j] != -1
                            && SantoriniConstants.isAdjacent[men[i]][men[j]]
                            && !protectedCell(player, men[j])) {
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
            // maxH starts at 3 and drops to each lower height found, resetting the list, so only
            // cells of the lowest height stay; e.g. neighbours of heights 2, 1, 3, 1 leave the two
            // level-1 cells.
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
            if (dead)
                addPassAction(player);
        } else
            addPassAction(player);
    }

    /**
     * Europa's Talus token: the low five bits hold its cell. Offers a pass or moving it to an
     * adjacent cell with no worker, token or dome. The old cell's key is removed from the hash
     * even when the token there is no longer hers, but only a token she still owns is given as the
     * source.
     */
    public void talusMoves(int player, int worker) {
        addPassAction(player);

        int talusEncoded = playerStateFlags[player] & 0x1F;
        int talus = talusEncoded;
        long baseHash = playerChangeHash();

        if (talusEncoded == 0x1F)
        {
            // 0x1F means off board
            talus = -1;
        } else {
            baseHash ^= thashes[player][talus];
            // The token on that cell no longer belongs to this player
            if ((flags(board[talus]) & 0x03) != player) {
                talus = -1;
            }
        }

        for (int cell : SantoriniConstants.onboardNeighbours[worker]) {
            int cellValue = board[cell];
            int h = height(cellValue);
            if (h < 4 && owner(cellValue) == 0 && (flags(cellValue) & 3) == 0) {
                long hrel = baseHash ^ thashes[player][cell];
                actions.add(new MoveTalus(hrel, talus, cell, SantoriniState.END_OF_TURN));
            }
        }
    }

    /**
     * Caryatids/Trojan Horse token, cell in the low five bits: it moves, with any worker on it, to
     * a neighbour (orthogonal only for CARYATIDS) without worker or token and no higher than
     * maxHeight, which is 0 for Trojan Horse and otherwise the token cell's height capped at 2.
     * MoveCaryatids shifts 1 level (2 for Trojan Horse) along with it.
     */
    public void caryatidsMoves(int player, int worker) {
        addPassAction(player);
        int caryatids = playerStateFlags[player] & 0x1F;
        int contents = board[caryatids];
        if ((flags(contents) & 3) != player) {
            // Token on this cell is not owned by player
            return;
        }
        int visitor = owner(contents);
        int maxHeight = powers[player]==SantoriniPowers.TROJAN_HORSE ? 0 : Math.min(2, height(contents));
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

    /**
     * Worker choice for Oracle and similar powers. metis is the player whose row stores choices:
     * the Oracle herself, or otherwise the other player of a two-player game. Row entry player - 1
     * holds the chosen worker as owner << 3 | slot, or -1. An existing choice is offered alone;
     * otherwise Gaia and Dionysus may get an off-board special turn, and each worker on the board
     * is offered.
     */
    public void metisMoves(int player) {
        int metis = powers[player] == SantoriniPowers.ORACLE ? player : 3 - player;
        SantoriniState next = metis == player ? SantoriniState.METIS : SantoriniState.MOVE_BUILDER;

        boolean checkUp = false;
        int [] eps = extendedPlayerState[metis];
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
        // With flag 0x80 the player must climb when able. The row is replaced by a fresh {-1, -1},
        // and each worker is recorded in it in turn so canStepUp judges that worker alone; workers
        // that cannot climb are left out. The saved row is put back at the end.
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
        // Eris may also choose one of metis's workers, except the slot named in the low bits of
        // eps[metis - 1].
        if (powers[player] == SantoriniPowers.ERIS) {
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

    /**
     * Procrustes moves opponent workers not on level 1 onto a neighbouring unobstructed level-1
     * cell, staying in PROCRUSTES so moves can repeat; once none is found in that state, a pass
     * continues to MOVE_BUILDER.
     */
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
        if (!found && (state == SantoriniState.PROCRUSTES)) {
            addPassAction(player, false, fhashes[player][0], SantoriniState.MOVE_BUILDER);
        }
    }

    /**
     * Each unprotected opponent worker not on level 1 is set to level 1 when apply is true;
     * otherwise the height change is only added to the returned hash.
     */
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
                        hashMod ^= hashes[h][m] ^ hashes[1][m];
                    }
                }
            }
        }
        return hashMod;
    }

    /**
     * Khione's freeze throw. Candidates are opponent workers next to at least one of hers, count
     * being how many of hers touch each. Each subset bm is one outcome: candidates are taken in
     * order, a frozen one multiplies p by freezeOdds[count][sky] and resets sky to 3, a free one
     * multiplies by the complement and lowers sky by count. Outcomes with p = 0 are dropped.
     * Example: sky 3, one candidate next to one of hers: freeze 0.25 (sky 3), no freeze 0.75 (sky
     * 2).
     */
    public void khioneRandomFreezes(int player) {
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
        // Start hash: hand-over, old sky key out, and the old frozen tokens, at the even entries
        // of the saved row, out.
        long baseHash = changeHash ^ fhashes[player][origSky];
        int [] savedState = extendedPlayerState[player];
        for (int i = 0; i < savedState.length; i+=2) {
            baseHash ^= thashes[player][savedState[i]];
        }
        // allFrozen only matches a subset when every opponent worker on the board is a candidate;
        // that outcome gives an extra turn without a hand-over.
        int allFrozen = n == allAlive ? (1<<n)-1 : -1;
        for (int bm = 0; bm < (1<<n); ++bm) {
            double p = 1.0;
            int sky = origSky;
            long myHash = baseHash;
            int [] cells = new int[Integer.bitCount(bm)];
            int j = 0;
            for (int i = 0; i < n; i++) {
                if ((bm & (1<<i)) == 0) {
                    p *= 1.0 - freezeOdds[count[i]][sky];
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

    /**
     * Odd entries of the saved row hold each frozen worker's packed value at freeze time; the
     * worker is found again by owner and slot, so it is thawed wherever it now stands.
     */
    private void khioneUnfreeze(int player) {
        int [] oldInfo = extendedPlayerState[player];
        for (int i = 1; i < oldInfo.length; i += 2) {
            int oldContents = oldInfo[i];
            int man = pieces[owner(oldContents)][pieceIdx(oldContents)];
            if (man == -1) continue;
            board[man] &= ~BF_KHIONE_FREEZE_SHIFTED;
        }
    }

    /**
     * Oceanus places a token on a cell without worker, token or dome, at the lowest height (0 to
     * 3, tried in order) that has such a cell. Tethys and Ceto may instead pass or place next to
     * their other worker, on a cell no higher than that worker.
     */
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
                if (h <= otherHeight && owner(cellValue) == 0 && (flags(cellValue) & 3) == 0) {
                    long hrel = baseHash ^ thashes[mover][cell];
                    actions.add(new PlaceToken(hrel, cell, SantoriniState.END_OF_TURN));
                }
            }
        }
    }

    /**
     * Places a token styled by the slot of the last worker (player | slot << 2) next to it, or
     * passes; DIKE's builds lead here.
     */
    public void khionePlace(int player) {
        addPassAction(player);
        int tokenInfo = player | (pieceIdx(board[last])<<2);
        long baseHash = playerChangeHash();
        for (int cell : SantoriniConstants.onboardNeighbours[last]) {
            if (isObstructed(player, cell)) continue;
            if ((flags(board[cell]) & 3) != 0) continue;
            long hrel = baseHash ^ thashes[tokenInfo][cell];
            actions.add(new PlaceToken(hrel, cell, SantoriniState.END_OF_TURN));
        }
    }

    /**
     * Cadmus places an extra worker (slots deploy to count) on a cell holding his token and no
     * worker; when only one slot is left the placement goes to END_OF_TURN.
     */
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
            long hrel = baseHash  ^ thashes[player][cell] ^ mhashes[player][cell];
            actions.add(new PlaceBuilder(hrel, cell, next));
        }
    }

    /**
     * One action removes every deployed extra worker, chained into a composite with a running
     * hash; with none, a pass goes to CADMUS_TOOTH.
     */
    public void cadmusRemove(int player) {
        // Remove all deployed extra workers in one action, or pass if there are none
        SantoriniState next = pieceIdx(board[last]) < SantoriniPowers.CADMUS_WORKER.deploy ?
                SantoriniState.CADMUS_TOOTH : SantoriniState.CADMUS_ADD;
        ActionInstance remove = null;
        long baseHash = 0;
        long switchHash = playerChangeHash();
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

    /**
     * Cadmus may plant a token next to the last worker, on a cell with no worker, dome or token,
     * or pass; both go on to CADMUS_ADD.
     */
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

    /**
     * Aeolus: wind in global bits 3 to 6, where 8 means none. With no wind he may set any of the
     * eight directions; with wind he may only calm it back to 8. The hash swaps the thashes keys
     * of the old and new direction.
     */
    public void aeolusWind(int player) {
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

    /**
     * Replaces the low five bits with inCount + delta, capped at 31: XOR with inCount clears them
     * and XOR with the new count sets it. Example: count 2 and delta 1 give 3.
     */
    private void gerasModifyPasses(int player, int delta) {
        int inCount = playerStateFlags[player] & 0x1F;
        int outCount = inCount + delta;
        playerStateFlags[player] ^= inCount ^ (outCount > 31 ? 31 : outCount);
    }

    /**
     * A Geras pass spends one of the opposing Geras player's stored passes.
     */
    public void gerasDecrement(int player) {
        gerasModifyPasses(findOpposingPower(player, SantoriniPowers.GERAS), -1);
    }

    public void gerasIncrement(int player) {
        gerasModifyPasses(player, 1);
    }

    /**
     * Each complete tower adds one pass to the first Geras player found.
     */
    private void gerasAnyIncrement() {
        for (int p=1;p<=numPlayers;++p) {
            if (powers[p] == SantoriniPowers.GERAS) {
                gerasModifyPasses(p, 1);
                return;
            }
        }
    }

    /**
     * The player has flag 0x8000 and the opposing Geras has stored passes; such a player cannot
     * win by moving and gets a Geras pass at the turn's start.
     */
    public boolean gerasNeedPass(int player) {
        if (((playerStateFlags[player] & 0x8000) != 0) 
            && ((playerStateFlags[findOpposingPower(player, SantoriniPowers.GERAS)]&0x1F) > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Flags used to judge an opponent worker moved by Dionysus: its owner's flags, Dionysus's
     * climb bit 0x80, and 0x2000.
     */
    int dionysusFlags(int dionysus, int other) {
        return (playerStateFlags[dionysus]&0x80) | playerStateFlags[other] | 0x2000;
    }

    /**
     * Dionysus's extra turn moves opponent workers, each step continuing to BUILD, after a pass
     * (or a Geras pass when owed). With flag 0x80, the first opponent whose workers can climb
     * starts the generation under MOVE_BUILDER_UP; if none can, every opponent is generated from
     * player 1 under MOVE_BUILDER_NOT_UP.
     */
    public void dionysusExtraTurn(int player) {
        if (gerasNeedPass(player)) {
            addGerasPass(player);
        } else {
            addPassAction(player);
        }
        int p = 1;
        SantoriniState myState = SantoriniState.MOVE_BUILDER;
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

    /**
     * Same check with the slot read from the board.
     */
    public boolean legalLastPosition(int player, int worker) {
        return legalLastPosition(player, worker, pieceIdx(board[worker]));
    }

    /**
     * Aphrodite rule for a player with flag 0x20: a cell is legal when it is next to an Aphrodite
     * worker, or when no opponent Aphrodite has bit idx set for that worker (set at the start of
     * turn from bitmaskNextToAphrodite).
     */
    public boolean legalLastPosition(int player, int worker, int idx) {
        if ((playerStateFlags[player]&0x20) == 0 || nextToAphrodite(player, worker)) return true;
        for (int p=1;p<=numPlayers;++p) {
            if (p==player) continue;
            if (powers[p] != SantoriniPowers.APHRODITE) continue;
            if ((playerStateFlags[p] & (1<<idx)) == 0) continue;
            return false;
        }
        return true;
    }

    /**
     * Cells of opponent workers Medusa may petrify: next to one of her workers on level 1 or
     * higher, strictly lower than it, not protected and not Limus-blocked. A TreeSet keeps them
     * sorted so order and hashes repeat.
     */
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

    /**
     * Castor and Pollux build with each worker not yet used this turn (bit i clear in the flags);
     * with one worker left its build ends the turn.
     */
    void castorPolluxBuilds(int player) {
        List<Integer> men = new ArrayList<Integer>();

        for (int i = 0; i  < pieces[player].length; i++) {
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

    /**
     * worker below 0 means all workers may build. Castor and Pollux, given a worker, build with
     * the others instead; Medusa with a non-zero counter builds with all; mask limits the target
     * cells.
     */
    void buildMoves(int player, int worker, boolean implicitWorker, int mask, SantoriniState defaultNext) {
        boolean tryAllWorkers = worker < 0;
        if (!tryAllWorkers) {
            if (powers[player] == SantoriniPowers.CASTOR_POLLUX) {
                for (int man : pieces[player]) {
                   if (man == -1 || man == worker) continue;
                    buildMovesInternal(player, man, false, mask, defaultNext);
                }
                return;
            } else if (powers[player]==SantoriniPowers.MEDUSA) {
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

    /**
     * Move generators.
     */

    private void buildMovesInternal(final int player, final int man, final boolean asPlayer, final int allBuildableCells, final SantoriniState defaultNext)
    {
        // Lists every build the worker at man may make. The power switch picks the next states for
        // tiles and domes, may widen or narrow the cells (buildability, neighbours), allow domes
        // at any level or building under workers, or fold extra state changes into hashMod. Each
        // neighbour passing the height, worker, protection and mask checks then gets tiles, a
        // double build or a dome by its height.
        int buildability = 67108863;
        boolean buildTiles = true, enableLowerDomes = false, enableHigherDomes = true;
        SantoriniState tileNextState = defaultNext, domeNextState = defaultNext;
        int[] neighbours = SantoriniConstants.onboardNeighbours[man];
        int aresUnmoved = -1;
        boolean toggledHigherLower = false;
        boolean canBuildUnderWorkers = false;
        long hashMod = 0L;

        switch (powers[player])
            {
            case ATLAS:
                enableLowerDomes = true;
                break;
            case DIKE:
                tileNextState = SantoriniState.KHIONE_PLACE;
                break;
            case PHOBOS:
                if (phobosScareWorker(player, true))
                    { tileNextState = domeNextState = SantoriniState.SCARE_WORKER; }
                break;
            case CENTAUR_EXTRA:
                tileNextState = domeNextState = SantoriniState.MOVE_BUILDER_EOT;
                // Centaur's build makes worker slot 1 the next last, so the hash swaps last's key.
                hashMod ^= lhashes[last + 1] ^ lhashes[pieces[player][1] + 1];
                break;
            case CHARYBDIS:
                tileNextState = domeNextState = SantoriniState.CHARYBDIS_PLACE;
                break;
            case CARYATIDS:
                if (player == owner(board[playerStateFlags[player] & 0x1f]))
                    { tileNextState = domeNextState = SantoriniState.MOVE_CARYATIDS; }
                break;
            case CARYATIDS2:
                if (owner(board[playerStateFlags[player] & 0x1f]) == 0)
                    { tileNextState = domeNextState = SantoriniState.MOVE_CARYATIDS; }
                break;
            case TROJAN_HORSE:
                tileNextState = domeNextState = SantoriniState.MOVE_CARYATIDS;
                break;
            case ZEUS:
                canBuildUnderWorkers = true;
                break;
            case ASTERIA:
                // Asteria's flag bit 0, set when her move went down, gives a dome anywhere in a
                // following BUILD_DOME step.
                if ((playerStateFlags[player] & 1) != 0)
                    { tileNextState = domeNextState = SantoriniState.BUILD_DOME; }
                if (state == SantoriniState.BUILD_DOME)
                    { addPassAction(player); neighbours = SantoriniConstants.allCells; buildTiles = false; enableLowerDomes = true;
                    domeNextState = SantoriniState.END_OF_TURN; }
                break;
            case HYDRA:
            case HYDRA4:
                tileNextState = domeNextState = SantoriniState.HYDRA_EOT;
                break;
            case URANIA:
                neighbours = SantoriniConstants.uraniaNeighbours[man];
                break;
            case EUROPA_TALUS:
                tileNextState = domeNextState = SantoriniState.MOVE_TALUS;
                break;
            case CADMUS_WORKER:
                tileNextState = domeNextState = SantoriniState.CADMUS_TOOTH;
                for (int p = SantoriniPowers.CADMUS_WORKER.deploy; p < SantoriniPowers.CADMUS_WORKER.count; ++p)
                    if (pieces[player][p] != -1)
                        { tileNextState = domeNextState = SantoriniState.CADMUS_REMOVE; break; }
                break;
            case OCEANUS:
            case TETHYS:
            case CETO:
                tileNextState = domeNextState = SantoriniState.OCEANUS_PLACE;
                break;
            case TYCHE:
                if ((playerStateFlags[player] & 0x1f) != 6)
                    { tileNextState = domeNextState = SantoriniState.TYCHE_DRAW; }
                break;
            case KHIONE_FREEZE:
                tileNextState = domeNextState = SantoriniState.KHIONE_THROW;
                break;
            case CHELONE:
                // Chelone needs three counters, the first build of the turn and a second worker on
                // the board.
                if ((playerStateFlags[player] & 0x1f) >= 3 && state == SantoriniState.BUILD && otherWorker(mover, last) != -1)
                    { tileNextState = domeNextState = SantoriniState.CHELONE_CHOICE; }
                break;
            case ANTAEUS_OTHER:
                if ((playerStateFlags[player] & 0x2000) == 0)
                     { tileNextState = domeNextState = SantoriniState.MOVE_BUILDER_NOT_UP; }
                break;
            case MNEMOSYNE_OPEN:
                tileNextState = SantoriniState.MNEMOSYNE_BUILD_TOKEN;
                break;
            case EPIMETHEUS:
                tileNextState = domeNextState = SantoriniState.MOVE_BUILDER_NOT_UP;
                break;
            case MANIAE:
            case ADONIS:
            case ATE:
                if ((playerStateFlags[player] & 0x2000) == 0)
                    { tileNextState = domeNextState = SantoriniState.CRAZE_WORKER; }
                break;
            case POLYPHEMUS:
                if ((playerStateFlags[player] & 0x2000) == 0)
                    { tileNextState = domeNextState = SantoriniState.BUILD_DOME; }
                // In BUILD_DOME Polyphemus may dome any cell at any level; only with a non-zero
                // counter does that dome end the turn.
                if (state == SantoriniState.BUILD_DOME)
                    { addPassAction(player); neighbours = SantoriniConstants.allCells; buildTiles = false; enableLowerDomes = true;
                    if ((playerStateFlags[player] & 0x1f) != 0)
                        { domeNextState = SantoriniState.END_OF_TURN; } }
                break;
            case GIGANTES:
                if (state == SantoriniState.BUILD_DOME)
                    { buildTiles = false; enableLowerDomes = true; domeNextState = SantoriniState.BUILD_DOME; }
                break;
            case MEDEA:
                if ((playerStateFlags[player] & 0x2000) == 0 && medeaRemoveBlocks(player, true))
                    { tileNextState = domeNextState = SantoriniState.MEDEA_REMOVE_BLOCK; }
                break;
            case THESEUS:
                if ((playerStateFlags[player] & 0x2000) == 0 && theseusRemoveWorker(player, true))
                    { tileNextState = domeNextState = SantoriniState.REMOVE_WORKER; }
                break;
            case MEDUSA:
                // Fold the petrified workers into the hash of every build
                for (final int cell : medusaPetrifications(player))
                {
                    final int contents = board[cell];
                    final int p = owner(contents);
                    final int h = height(contents);
                    // Each petrified worker becomes one block: height h to h + 1 and its worker
                    // key removed; Hydra also records the lost head in its counter key.
                    hashMod ^= hashes[h][cell] ^ hashes[h + 1][cell] ^ mhashes[p][cell];
                    if (powers[p] == SantoriniPowers.HYDRA)
                        { hashMod ^= fhashes[p][playerStateFlags[p]] ^ fhashes[p][playerStateFlags[p] | 1 << pieceIdx(contents)]; }
                }
                break;
            case ANTAEUS_DOUBLE:
                if ((playerStateFlags[player] & 1) != 0 && otherWorker(player, last) != -1)
                    { tileNextState = domeNextState = SantoriniState.EXTRA_TURN; }
                break;
            case NEMESIS:
                if (nemesisSwap(player, true))
                    { tileNextState = domeNextState = SantoriniState.NEMESIS_SWAP; }
                break;
            // Hebe's worker that did not move makes no tiles, only level-3 domes.
            case HEBE:
                if (man != last)
                    { buildTiles = false; }
                break;
            // Selene's slot-0 worker may dome at any level, and makes only domes when it did not
            // move.
            case SELENE:
                if (man == pieces[player][0])
                    { enableLowerDomes = true;
                    if (man != last)
                        { buildTiles = false; } }
                break;
            // Demeter, Hestia and Perses keep the first build's cell in the low five bits, 31
            // meaning none yet. On the second build a pass is allowed, and Demeter may not use
            // that cell again while Hestia may not use the perimeter.
            case DEMETER:
                {
                    final int type = (playerStateFlags[player] & 0x1f);
                    if (type == 31) 
                        { tileNextState = domeNextState = SantoriniState.BUILD; break; }
                    addPassAction(player);
                    buildability &= ~(1 << type);
                }
                break;
            case HESTIA:
                {
                    final int type = (playerStateFlags[player] & 0x1f);
                    if (type == 31) 
                        { tileNextState = domeNextState = SantoriniState.BUILD; break; }
                    addPassAction(player);
                    buildability &= ~SantoriniConstants.BITS_PERIMETER;
                }
                break;
            // Triptolemus counts builds down in the low bits (buildUpdateState decrements). At 4
            // more builds follow only when his other worker is on level 0, and buildUpdateState
            // then hands building to it; below 4 a pass is offered. Builds continue while the
            // count is not 1; Heracles below does the same at 3.
            case TRIPTOLEMUS:
                {
                    final int type = (playerStateFlags[player] & 0x1f);
                    if (type == 4) {
                        int other = otherWorker(player, man);
                        if (other < 0 || height(board[other]) > 0)
                            { break; }
                    }
                    else
                        { addPassAction(player); }
                    if (type != 1) { tileNextState = domeNextState = SantoriniState.BUILD; }
                }
                break;
            case HERACLES:
                {
                    final int type = (playerStateFlags[player] & 0x1f);
                    if (type == 3) {
                        int other = otherWorker(player, man);
                        if (other < 0 || height(board[other]) > 0)
                            { break; }
                    }
                    else
                        { addPassAction(player); }
                    if (type != 1) { tileNextState = domeNextState = SantoriniState.BUILD; }
                }
                break;
            case PLUTUS:
                {
                    // Plutus: coins in the low bits; each build spends one in buildUpdateState,
                    // and another build follows while more than one is left.
                    final int coins = (playerStateFlags[player] & 0x1f);
                    if (coins > 1)
                        { tileNextState = domeNextState = SantoriniState.BUILD; }
                    addPassAction(player);
                }
                break;
            case ARES:
                aresUnmoved = otherWorker(mover, man);
                if (aresUnmoved != -1)
                {
                    // aresTargets counts removable blocks (levels 1 to 3, empty, unprotected) next
                    // to the unmoved worker, stopping at two, and aresDome records a level-3 one.
                    // With none, a new tile next to that worker creates a target, so such builds
                    // lead to ARES_REMOVE_BLOCK; with only a level-3 one, doming it removes the
                    // target, so that dome ends the turn.
                    int aresTargets = 0;
                    boolean aresDome = false;
                    for (final int cell : SantoriniConstants.onboardNeighbours[aresUnmoved])
                    {
                        final int cellValue = board[cell];
                        final int h = height(cellValue);
                        if (h <= 0 || h >= 4 || owner(cellValue) != 0 || protectedCell(player, cell))
                            { continue; }
                        tileNextState = domeNextState = SantoriniState.ARES_REMOVE_BLOCK;
                        if (++aresTargets == 2)
                            { break; }
                        if (h == 3)
                            { aresDome = true; }
                    }
                    // Building next to the unmoved worker decides whether a block can still be removed
                    if (aresTargets == 0 || (aresTargets == 1 && aresDome))
                        { toggledHigherLower = true; }
                }
                break;
            case CASTOR_POLLUX:
                // Castor and Pollux, after both moved, build with each unused worker instead.
                if (asPlayer && (playerStateFlags[player] & 0x10) != 0)
                    { castorPolluxBuilds(player); return; }
                break;
            case TERPSICHORE:
                // Terpsichore with flag bit 0 clear builds with every worker.
                if (asPlayer && (playerStateFlags[player] & 0x1) == 0)
                    { for (final int m : pieces[player])
                        if (m >= 0)
                            { buildMoves(player, m, false, SantoriniState.BUILD); }
                    return; }
                break;
            case DIONYSUS:
                domeNextState = SantoriniState.EXTRA_TURN;
                break;
            case AEOLUS:
                tileNextState = domeNextState = SantoriniState.MOVE_WIND;
                break;
            case PERSES:
                {
                    final int type = (playerStateFlags[player] & 0x1f);
                    if (type != 31)
                        { addPassAction(player); break; }
                    if (height(board[last]) == 0)
                        { tileNextState = domeNextState = SantoriniState.BUILD; }
                }
                break;
            case NEREUS:
                if (height(board[last]) == 0)
                    { enableLowerDomes = true; }
                break;
            case IASO:
                {
                    final int other = otherWorker(player, last);
                    if (other != -1)
                    {
                        if ((playerStateFlags[player] & 0x1f) != 0)
                            { hashMod ^= fhashes[player][0]; }
                        else if (height(board[other]) == 0)
                            { hashMod ^= fhashes[player][0] ^ lhashes[last + 1] ^ lhashes[other + 1];
                            tileNextState = domeNextState = SantoriniState.MOVE_BUILDER; }
                    }
                }
                break;
            case ENYO:
                {
                    // Enyo builds only next to unprotected opponent workers. On her second build
                    // (flag bit 0) only such cells and no level-3 domes are allowed, plus a pass;
                    // on the first, a second build follows if such a cell is below level 3 and
                    // unobstructed, and while a Gaea placement is pending a dome may also lead on.
                    final boolean noDouble = ((playerStateFlags[player] & 0x1) != 0);
                    int buildFlags = 0;
                    for (int p2 = 1; p2 <= numPlayers; ++p2)
                        if (p2 != player)
                            for (int pos : pieces[p2])
                                if (pos != -1 && !protectedCell(player, pos))
                                    { buildFlags |= SantoriniConstants.onboardNeighbourBits[pos]; }
                    buildFlags &= (allBuildableCells & SantoriniConstants.onboardNeighbourBits[man]);
                    if (noDouble)	// second move
                        { buildability = buildFlags; enableHigherDomes = false; addPassAction(player); break; }
                    for (int n : SantoriniConstants.onboardNeighbours[man])
                        if ((buildFlags & (1 << n)) != 0)
                             if (height(board[n]) > 2 || isObstructed(player, n))
                                { buildFlags ^= (1 << n); }

                    if (buildFlags != 0)
                        { tileNextState = domeNextState = SantoriniState.BUILD; }
                    else if ((playerStateFlags[0] & 0x80) != 0)
                        { domeNextState = SantoriniState.BUILD; }
                }
                break;
            default:
                break;
        }

        // henchman is -1 when the build is made as the player rather than by a named worker;
        // buildUpdateState then leaves last alone.
        final int henchman = asPlayer ? -1 : man;
        final boolean endTurnTile = (tileNextState == SantoriniState.END_OF_TURN);
        boolean endTurnDome = (domeNextState == SantoriniState.END_OF_TURN);

        final int worker = owner(board[man]);
        final boolean liminal = ((playerStateFlags[worker] & 0x100) != 0);

        final SantoriniState domeNormalState = domeNextState;
        // Global bit 0x80 (a Gaea deploying): every dome goes to GAEA_ADD_BUILDER, and its hash
        // hands play on unless the builder is a Gaea with tokens still to place.
        if ((playerStateFlags[0] & 0x80) != 0)
            { // Disables any Ares special move action
            toggledHigherLower = false;
            domeNextState = SantoriniState.GAEA_ADD_BUILDER;
            endTurnDome = (powers[player] != SantoriniPowers.GAEA && powers[player] != SantoriniPowers.GAEA_REPLACE) || ((playerStateFlags[player] & 0x1f) == SantoriniPowers.GAEA.count);
            }
        int heightLimit = 3;
        // Flag 0x4000000 limits builds to one level above the worker's own height.
        if ((playerStateFlags[player] & 0x4000000) != 0)
            { heightLimit = Math.min(heightLimit, height(board[man] + 1)); }

        for (final int pos : neighbours)
            if ((allBuildableCells & (1 << pos)) != 0)
            {
                final int buildTile = height(board[pos]);
                // Cells above the limit are skipped, and so are worker cells unless Zeus builds
                // under a worker below level 3.
                if (buildTile > heightLimit || (owner(board[pos]) > 0 && (!canBuildUnderWorkers || buildTile >= 3)))
                    { continue; }	// can't build on workers
                if (protectedCell(player, pos))
                    { continue; }
                if ((buildability & (1 << pos)) == 0) { continue; }

            // Tiles need buildTiles and, for a player hindered by Limus (flag 0x100), a cell away
            // from Limus workers.
            final boolean buildPermitted =
                    (buildTiles && (!liminal || !limusCell(worker, pos)));

            switch (buildTile)
            {
            case 0:
            case 1:
                // The next state switches to ARES_REMOVE_BLOCK for a tile next to Ares's unmoved
                // worker while the toggle is on. Hephaestus, and Antaeus on ground cells, also get
                // a two-level DoubleBuild.
                if (buildPermitted)
                    { addBuildAction(henchman, pos, buildTile + 1, hashMod, endTurnTile, (toggledHigherLower && SantoriniConstants.isAdjacent[pos][aresUnmoved]) ? SantoriniState.ARES_REMOVE_BLOCK : tileNextState);
                    if (powers[player] == SantoriniPowers.HEPHAESTUS || (buildTile == 0 && powers[player] == SantoriniPowers.ANTAEUS_DOUBLE))
                        { final long hRel = hashForBuild(pos, buildTile + 2, henchman, 0L, endTurnTile);
                        actions.add(new DoubleBuild(hRel, pos, tileNextState)); } }
                if (enableLowerDomes)
                    { addBuildDomeAction(henchman, pos, buildTile + 4, hashMod, domeNormalState, endTurnDome, domeNextState); }
                break;
            case 2:
                if (buildPermitted)
                    { addBuildAction(henchman, pos, 3, hashMod, endTurnTile, tileNextState); }
                if (enableLowerDomes)
                    { addBuildDomeAction(henchman, pos, 6, hashMod, domeNormalState, endTurnDome, domeNextState); }
                break;
            case 3:
                if (enableHigherDomes)
                    { addBuildDomeAction(henchman, pos, 7, hashMod, domeNormalState, endTurnDome, (toggledHigherLower && SantoriniConstants.isAdjacent[pos][aresUnmoved]) ?  SantoriniState.END_OF_TURN : domeNextState); }
                break;
            default:
                break;
            }
            }
    }

    /**
     * Uses the player's own flags and the current state.
     */
    void prepareForStep(int player)
    {
        prepareForStep(player, playerStateFlags[player], state);
    }

    /**
     * stepNotDown comes from flag 0x40 or the LEVEL/NOT_DOWN states; stepNotUp from another
     * player's Athena lock or the NOT_UP/LEVEL states. onlyUp holds for MOVE_BUILDER_UP, Wraith,
     * or flag 0x80 when a climb exists. Bellerophon's two-level climb stays possible until his
     * flag 0x2000 is set.
     */
    void prepareForStep(final int player, int playerFlags, SantoriniState state)
    {
        stepNotDown = ((playerFlags & 0x40) != 0 || state == SantoriniState.MOVE_BUILDER_LEVEL 
                || state == SantoriniState.MOVE_BUILDER_NOT_DOWN);

        stepAffectedByHypnus = (playerFlags & 0x80200) != 0;

        final int athena = (playerStateFlags[0] & 0x3);
        stepNotUp = (athena != 0 && athena != player) || state == SantoriniState.MOVE_BUILDER_NOT_UP || state == SantoriniState.MOVE_BUILDER_LEVEL;
        onlyUp = (state == SantoriniState.MOVE_BUILDER_UP || powers[player] == SantoriniPowers.WRAITH 
                || (!stepNotUp && (playerFlags & 0x80) != 0 && canStepUp(player)));
        onlyUpHeroic = false;
        bellerophonStepPossible = (powers[player] == SantoriniPowers.BELLEROPHON && (playerFlags & 0x2000) == 0);
        stepAffectedByAphrodite = (playerFlags & 0x20) != 0;
    }

    /**
     * Bit i is set when worker slot i is on the board next to an opponent Aphrodite.
     */
    private int bitmaskNextToAphrodite(int player)
    {
        int bits = 0;
        int b = 0;
        for (final int m : pieces[player])
            bits |= (m != -1 && nextToAphrodite(player, m) ? 1 : 0) << b++;
        return bits;
    }

    /**
     * Find if a cell is blocked to worker.
     */
    boolean obstructedCell(int player, int dest)
    {
        // Blocked for placing or pushing: a dome, any worker or a protected cell.
        final int destPiece = board[dest];
        return (height(destPiece) >= 4 || owner(destPiece) != 0 || protectedCell(player, dest));
    }

    /**
     * Charybdis whirlpools: with global bit 0x100 and both of Charybdis's tokens placed, entering
     * one token cell leads to the other. The partner is saved[0] ^ saved[1] ^ dest, e.g. tokens on
     * 7 and 12 with dest 7 give 12. Unless ignoreOccupation, the jump only happens to an
     * unoccupied partner; -1 means no jump.
     */
    int charybdisDest(int dest, boolean ignoreOccupation)
    {
        if ((playerStateFlags[0] & 0x100) != 0)
        {
            final int ch = (flags(board[dest]) & 0x3);
            if (ch!= 0 && powers[ch] == SantoriniPowers.CHARYBDIS && charybdisFreeToken(ch) == -1)
            {
                final int ball = (extendedPlayerState[ch][0]) ^ extendedPlayerState[ch][1] ^ dest;
                if (ignoreOccupation) { return ball; }
                final int ballContents = board[ball];
                if (owner(ballContents) == 0) { return ball; }
            }
        }
        return -1;
    }

    /**
     * Check for Hypnus and sleep tokens.
     */

    boolean workerSleepingDueToHypnus(final int player, final int workerID)
    {

        // Hypnus check
        for (int p = 1; p <= numPlayers; ++p)
            if (p != player && powers[p] == SantoriniPowers.HYPNUS && (playerStateFlags[p] & (1 << workerID)) != 0)
                { return true; }

        // Deimos check
        for (int p = 1; p <= numPlayers; ++p)
            if (p != player && powers[p] == SantoriniPowers.DEIMOS && (playerStateFlags[p] & (1 << workerID + 1)) != 0
                    && (playerStateFlags[p] & (0x001f)) != 31)
                { return true; }

        // No opponent Hypnus holds bit workerID, and no opponent Deimos holds bit workerID + 1
        // with its counter other than 31, so the worker may move.
        return false;
    }

    /**
     * Check for worker capability to step to a given cell
     * @param mustBeEmpty
     *		Whether the destination must be unoccupied.
     */
    boolean canStep(final int player, final int man, final int dest, final boolean mustBeEmpty, boolean anyHeight)
    {
        // stepDest with heroics allowed and single-step rules.
        return (stepDest(player, man, dest, mustBeEmpty, anyHeight, true, false, 0) != -1);	
    }

    /**
     * Get a worker's step destination.
     * @return
     * 		The destination, or -1 if stepping is not permitted.
     */
    int stepDest(final int player, final int man, int dest, boolean mustBeEmpty, boolean anyHeight, boolean beHeroic, boolean multiStep, int multiStepOccupied)
    {
        // Returns dest when the worker at man may step there, checking in turn: wind across the
        // travel direction, climbs barred by stepNotUp, Hermes multi-steps, flag 0x800000 off the
        // perimeter or a Lotophagi tower nearby, domes, occupied cells when mustBeEmpty,
        // protection, climbing too high, onlyUp, the Athena lock, Aphrodite, barred descents and
        // Hypnus sleep.
        if (dest < 0) { return -1; }
        // A jump takes its direction from its middle cell. Wind value 8 (none) shifted by 3
        // matches no direction 0 to 7, and a move with no direction gives -8, which never equals
        // the masked wind bits.
        int travelMode = SantoriniConstants.moveDirection[man][dest];
        if (travelMode == -1)
        {
            int mid = SantoriniConstants.middleCell[man][dest];
            if (mid != -1) { travelMode = SantoriniConstants.moveDirection[man][mid]; }
        }

        // Blocked direction of travel
        if ((playerStateFlags[0] & 0x078) == (travelMode << 3))
            { return -1; }

        final int manPiece = board[man];
        int heightLimit = height(manPiece);

        final int destPiece = board[dest];
        final int destHeight = height(destPiece);
        final boolean hermesMulti = multiStep && powers[player] == SantoriniPowers.HERMES;
        boolean noUp = stepNotUp || hermesMulti;

        if (!noUp)
        {
            final int mover = owner(manPiece);
            if ((playerStateFlags[mover] & 0x800000) != 0 && destHeight > 1 && !SantoriniConstants.isPerimeter[man])
                { noUp = true; }
            else if (completeTowerCount > 0 && (playerStateFlags[0] & 0x2000) != 0 && powers[mover] != SantoriniPowers.LOTOPHAGI)
                { for (int p = 1; p <= numPlayers; ++p)
                    if (powers[p] == SantoriniPowers.LOTOPHAGI)
                    { if (SantoriniConstants.isAdjacent[man][(playerStateFlags[p] & 0x1f)])
                        { noUp = true; } break; } }
        }

        boolean stepDownBlocked = stepNotDown || hermesMulti;

        // Bellerophon
        boolean bellerophon =  (bellerophonStepPossible && beHeroic);

        // Pegasus may step to any height
        if (powers[player] == SantoriniPowers.PEGASUS)
            { anyHeight = true; }

        // A dome blocks a single step; a multi-step may cross it, taking its height as the new
        // limit.
        if (destHeight >= 4)
            { if (!multiStep) { return -1; } else { heightLimit = destHeight; } }

        boolean ignoreAphrodite = ((powers[player].tricky & 0x20) != 0) || multiStep;

        if (owner(destPiece) != 0)
        {
            if (mustBeEmpty)
                { return -1; }
            ignoreAphrodite = true;
        }

        if (protectedCell(player, dest, true, false))
            { return -1; }
        // Example: from level 1, level 2 is allowed; level 3 only for Bellerophon while heroic, or
        // with anyHeight (as for Pegasus).
        if (destHeight > heightLimit + 1 && !anyHeight && (!bellerophon || destHeight != heightLimit + 2))
            { return -1; }

        if (onlyUp && !multiStep && destHeight <= heightLimit)
            { switch (powers[player]) {
            case CASTOR_POLLUX:
            case TERPSICHORE:
                if ((playerStateFlags[player] & 0x1f) != 0) { return -1; } break;
            default: return -1; } }

        // The Athena player herself is not bound by her own lock.
        if (noUp && destHeight > heightLimit && (playerStateFlags[0] & 0x3) != player)
            { return -1; }

        if (stepAffectedByAphrodite && !ignoreAphrodite)
            if (!legalLastPosition(player, dest, pieceIdx(manPiece)))
                { return -1; }

        // A barred descent is refused when winningByMovingAllowed holds for dest; Pan dropping two
        // or more levels skips this check.
        if (stepDownBlocked && destHeight < heightLimit)
        {
            if (destHeight >= heightLimit - 1 || powers[player] != SantoriniPowers.PAN)
            {
                if (winningByMovingAllowed(player, dest, flags(manPiece))) { return -1; }
            }
        }

        if (!multiStep && stepAffectedByHypnus && workerSleepingDueToHypnus(player, pieceIdx(manPiece)))
            { return -1; }

        return dest;
    }

    private boolean canStepUp(int player) {
        return powers[player].canStepUp(this, player);
    }

    /**
     * Boreas gets no further steps once a worker has moved this turn. After a first move (last
     * set) each power continues its own way; otherwise each worker on the board may step, except
     * for Cerberus, whose workers move within cerberusNeighbours, and Centaur, who moves slots 0
     * and 2 only.
     */
    void stepMoves(int player, SantoriniState next) {
        int orig;

        if (last >= 0) {
            switch (powers[player]) {
            case BOREAS:
                return;
            default:
                break;
            }
        }
        prepareForStep(player);
        if (last != -1) {
            switch (powers[player]) {
            // Antaeus may move any worker again to end the turn, or pass.
            case ANTAEUS_OTHER:
                for (int man : pieces[player]) {
                    if (man != -1) {
                        stepWorker(player, man, SantoriniState.END_OF_TURN);
                    }
                }
                addPassAction(player);
                break;
            case EPIMETHEUS:
                stepWorker(player, last, SantoriniState.END_OF_TURN);
                break;
            case CASTOR_POLLUX:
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
                    for (int man : men)
                        stepWorker(player, man,
                                men.size() == 1 ? SantoriniState.END_OF_TURN : SantoriniState.MOVE_BUILDER);
                }
                break;
            // Hermes continues with the other worker.
            case HERMES:
                orig = otherWorker(player, last);
                if (orig != -1)
                    stepWorker(player, orig, next);
                break;
            case ANTAEUS_DOUBLE:
                orig = otherWorker(player, last);
                if (orig != -1) {
                    stepWorker(player, orig, SantoriniState.BUILD);
                }
                addPassAction(player);
                break;
            // Pandora may skip her move in MOVE_BUILDER and go straight to BUILD.
            case PANDORA:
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
            switch (powers[player]) {
            case CERBERUS:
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
            case CENTAUR_EXTRA:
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
        // Picks the neighbour table for moving the worker at man. Frozen (0x400) allows no step;
        // Mad (0x40, or knownToBeMad) forbids orthogonal steps; with player flag 0x40000 a maze
        // cell 0x100 allows only orthogonal steps, otherwise only diagonal. Opponent tokens of
        // Dike narrow it by style, those of Perseus, Caryatids, Europa's Talus and Ceto block it,
        // and Cassandra's or the Oracle's choices can stop it. Global bit 0x400 skips all of this.
        int orthoOK = 2;
        int diagOK = 1;
        int contents;
        if ((playerStateFlags[0] & 0x400) != 0)
            return SantoriniConstants.onboardNeighbours;
        contents = board[man];
        int boardFlags = flags(contents) | (knownToBeMad ? 0x40 : 0);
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
        int new_owner = boardFlags & 3;
        if (new_owner != 0 && new_owner != player)
            switch (powers[new_owner]) {
            case DIKE:
                if ((boardFlags & 0xC) != 0)
                    diagOK = 0;
                else
                    orthoOK = 0;
                break;
            case PERSEUS:
            case CARYATIDS:
            case EUROPA_TALUS:
            case CETO:
                diagOK = 0;
                orthoOK = 0;
                break;
            default:
                break;
            }

        if ((playerStateFlags[0] & 0x800) != 0)
            for (int cassandraPlayer = 1; cassandraPlayer <= numPlayers; ++cassandraPlayer)
                if (powers[cassandraPlayer] == SantoriniPowers.CASSANDRA) {
                    int cassIdx = playerStateFlags[cassandraPlayer] & 31;
                    // Cassandra's low bits hold owner << 3 | slot of the worker she stops.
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

    /**
     * Neighbour cells the worker at man may step to under the current flags.
     */
    public final int[] moveTopology(final int player, int man) {
        return moveTopologyType(player, man, false, playerStateFlags[player])[man];
    }

    /**
     * Cerberus moves one worker within reach of his others. With one other on the board the reach
     * is that worker's neighbours; with two adjacent others the union of their neighbours,
     * otherwise the intersection; with none, man's own neighbours. pieces[3 - i - idx] is the
     * third slot of 0, 1, 2, e.g. idx 0 and i 1 give slot 2. man's own cell is removed.
     */
    public int cerberusNeighbours(final int player, int man) {
        if (moveTopologyType(player, man, false, playerStateFlags[player]) == SantoriniConstants.noNeighbours)
            return 0;
        int spaceMask = ~(1 << man);
        int idx = pieceIdx(board[man]);
        int first = -1;
        int second = -1;
        for (int i = 0; i < pieces[player].length; ++i) {
            if (i != idx) {
                first = pieces[player][i];
                if (first != -1) {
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
        if (SantoriniConstants.isAdjacent[first][second])
            return (SantoriniConstants.onboardNeighbourBits[first] | SantoriniConstants.onboardNeighbourBits[second])
                    & spaceMask;
        return SantoriniConstants.onboardNeighbourBits[first]
                & SantoriniConstants.onboardNeighbourBits[second] & spaceMask;
    }

    /**
     * Builds the action for one path segment: a Step (or TunnelStep when tunnelling) from start to
     * dest, wrapped in a composite with the earlier path prev, a whirlpool jump to charybdisDest
     * and a Harpies slide to harpiesDest when any apply. Notation joins own steps with "->" and
     * forced ones with "=>" ("->>" and "=>>" in tunnels); the hash covers the worker going from
     * man to harpiesDest plus hashMod, with a hand-over when next ends the turn.
     */
    private ActionInstance BuildMove(int man, int start, int dest, int charybdisDest, int harpiesDest, int tunnelBits,
            ActionInstance prev, long hashMod, SantoriniState next) {
        long hv = hashForStep(man, harpiesDest, false, next == SantoriniState.END_OF_TURN) ^ hashMod;
        ActionInstance ai = tunnelBits == 0 ? new Step(hv, start, dest, false, next)
                : new TunnelStep(hv, start, dest, false, tunnelBits, next);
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
        // Single-step powers try each cell of the move topology, and the power may redirect the
        // next state per destination; powers with more moves use multiStepWorker.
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
        // Bitmasks over the 25 cells: toVisit holds the cells to leave at this depth, exited those
        // already queued to go on, visited those already reached, destinations and winners the
        // cells ended on and won on, and wentUp/visitedUp the paths that climbed. Power-specific
        // masks limit which cells may be entered (moveEnterable), left (moveExitable) or continued
        // from (finalExitable).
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
        int forceEnterable = 0x3FFFFFF;
        int moveExitable = 0x3FFFFFF;
        int finalExitable = 0x3FFFFFF;
        SantoriniPowers power = powers[player];
        int playerFlags = playerStateFlags[player];
        boolean checkAphrodite = (playerFlags & ~power.tricky & 32) != 0 && power != SantoriniPowers.HERMES;
        boolean harpies = (playerFlags & 0x10000) != 0;
        int manFlags = flags(manContents);
        int workerBits = manContents & M_WORKER_BITS;
        boolean isMad = (manFlags & 0x40) != 0;
        // forceEnterable: cells free of workers, domes and move protection; man's own cell is
        // always kept, so a path may pass back through it.
        for (int c = 0; c < 25; ++c)
            if (c != man && isObstructedForMovement(player, c))
                forceEnterable &= ~(1 << c);
        int moveEnterable = forceEnterable;
        int disallowedFinal = 0;
        int charybdisOccupied = ~forceEnterable;
        int charybdisBits = 0;
        int[] charybdisMap = null;
        // With whirlpools in play, charybdisMap[in] gives the partner cell for each free token
        // cell whose partner is also free.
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
        switch (power) {
        // Daedalus may enter maze cells even when blocked and continue only from them; Triton
        // continues only from the perimeter; Graeae enter cells of undomed workers and continue
        // only from such cells; Perses, Nereus and Amphitrite continue only from ground cells;
        // Chiron and Tartarus on the ground go to a build-once-or-twice follow-up, otherwise take
        // no second step; Harmonia continues only next to her other worker.
        case DAEDALUS:
            for (int c = 0; c < 25; ++c)
                if ((flags(board[c]) & 0x300) == 0)
                    finalExitable &= ~(1 << c);
                else
                    moveEnterable |= 1 << c;
            break;
        case TRITON:
            moveExitable &= SantoriniConstants.BITS_PERIMETER;
            break;
        case GRAEAE:
            for (int c = 0; c < 25; ++c) {
                if (c != man && owner(board[c]) != 0 && !isDomed(player, c))
                    moveEnterable |= 1 << c;
                else
                    finalExitable &= ~(1 << c);
            }
            break;
        case PERSES:
        case NEREUS:
        case AMPHITRITE:
            for (int c = 0; c < 25; ++c) {
                if (height(board[c]) <= 0) {
                    continue;
                }
                finalExitable &= ~(1 << c);
            }
            break;
        case CHIRON:
            if (height(manContents) == 0) {
                actualNext = SantoriniState.BUILD_ONCE_OR_TWICE;
            } else {
                moveExitable = 0;
                finalExitable = 0;
            }
            break;
        case TARTARUS:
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
        case HARMONIA:
            int other = otherWorker(player, man);
            if (other == -1)
                moveExitable = 0;
            else
                moveExitable &= SantoriniConstants.onboardNeighbourBits[other];
            break;
        default:
            break;
        }

        // Two rows of path actions are kept only when the search tracks climbs or Harpies meet
        // limited exits; each depth then reads row 0 and writes row 1.
        int nextPath = (next != null && (needUp || (moveExitable != 0x3FFFFFF && harpies))) ? 1 : 0;
        ActionInstance[][] paths = next == null ? null : new ActionInstance[nextPath + 1][25];
        int[] actionIndex = new int[25];

        int toVisit = 1 << man;
        int toVisitNext = 0;
        int d;
        int depth = 1;
        while (true) {
            // From the second step on, Daedalus moves as if flag 0x40000 were set, Chiron and
            // Tartarus end in a single BUILD, and a heroic climb requirement starts.
            if (depth == 2) {
                switch (power) {
                case DAEDALUS:
                    playerFlags |= 0x40000;
                    break;
                case CHIRON:
                case TARTARUS:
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
                int virtuallyOccupied = charybdisOccupied | s_bit;
                for (int e : moveTopologyType(player, s, isMad, playerFlags)[s]) {
                    if ((moveEnterable & (1 << e)) != 0
                            && (d = stepDest(player, s, e, false, false, false, true,
                                    virtuallyOccupied)) != -1) {
                        int curHeight = height(board[e]);
                        // winning: climbing onto level 3 from below where the win restrictions
                        // allow it.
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
                        // Several powers may not end on their start cell; Nike's later steps and
                        // Hermes's level steps change their counter keys. Typhon marks every
                        // first-step cell as a winner cell, so no later path wins there, and a
                        // first step that would win becomes a plain move.
                        switch (power) {
                        case ARTEMIS:
                        case ICARUS_UNLIMITED:
                        case WRAITH:
                        case NYX:
                        case PERSES:
                        case NEREUS:
                        case AMPHITRITE:
                            if (e == man)
                                continue;
                            break;
                        case NIKE:
                            if (depth > 1)
                                hashMod ^= fhashes[player][1];
                            break;
                        case HERMES: {
                            int c = playerFlags & 31;
                            if (c != 3) {
                                hashMod ^= fhashes[player][c] ^ fhashes[player][c + 1];
                            }
                            if (stepAffectedByAphrodite
                                    && legalLastPosition(player, man) != legalLastPosition(player, d))
                                hashMod ^= thashes[player][idx];
                            break;
                        }
                        case TYPHON:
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
                        // A path that has not climbed cannot end while a climb is required, nor on
                        // a cell that breaks the Aphrodite rule; such paths may still continue.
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

                        // Tunnelling through blocked cells (Daedalus, Graeae) uses TunnelStep and
                        // cannot end on a blocked cell; Icarus and Choronzon end only at the
                        // chosen depth unless climbing is required; Hermes may not end where the
                        // worker started.
                        switch (power) {
                        case DAEDALUS:
                        case GRAEAE:
                            if (((forceEnterable & (1 << s)) == 0 || (forceEnterable & (1 << d)) == 0))
                                tunneling = true;
                            if ((forceEnterable & d2_bit) == 0)
                                terminal = false;
                            break;
                        case CHORONZON:
                        case ICARUS:
                            if (depth != nmoves && !needUp)
                                terminal = false;
                            hashMod = fhashes[player][1] ^ fhashes[player][playerFlags & 31];
                            break;
                        case ICARUS_UNLIMITED:
                            hashMod = fhashes[player][2] ^ fhashes[player][playerFlags & 31];
                            break;
                        case HERMES:
                            if (d2 == man) {
                                continue;
                            }
                            break;
                        default:
                            break;
                        }
                        // Each cell is a winning end at most once, and a winning path that cannot
                        // end is dropped. Otherwise a cell is queued for the next depth the first
                        // time it is left, or again on the first climbing path to it when a climb
                        // is required, and a destination already found there is not added again. A
                        // visited cell is skipped unless this is its first climbing path.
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
                        // With justCheckUp the first terminal climbing path returns its depth at
                        // once.
                        if (terminal) {
                            if (justCheckUp && upPath) {
                                return depth;
                            }
                            if (ai != null) {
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
            if (nextPath != 0) {// copy the top row of paths/actions up to
                                // the next 'from' level
                paths[0] = paths[1];
                paths[1] = Arrays.copyOf(paths[0], 25);
            }
        }
    }

    /**
     * True when an opponent holding the given power has a worker next to man.
     */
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

    /**
     * XOR with player clears the low two bits when they hold that player.
     */
    void athenaUnlock(int player) {
        if ((playerStateFlags[0] & 3) == player)
            playerStateFlags[0] ^= player;
    }

    /**
     * Placement options: powers with flag 2 place on the perimeter, with flag 4 on the edge
     * opposite their first worker; Cadmus places his extra workers next to one of his first two;
     * others anywhere unoccupied. Each placement hashes a hand-over.
     */
    void placeBuilder(int playerToMove, SantoriniState nextState) {
        if ((powers[playerToMove].powerFlags & 6) != 0) {
            int oppositeToPos = (powers[playerToMove].powerFlags & 4) == 0 ? -1 : pieces[playerToMove][0];
            for (int cell = 0; cell < board.length; cell++) {
                if (owner(board[cell]) == 0 && SantoriniConstants.isPerimeter[cell]
                        && (oppositeToPos == -1 || SantoriniConstants.isOppositeEdge[oppositeToPos][cell])) {
                    long hrel = hashForPlaceBuilder(cell, true);
                    actions.add(new PlaceBuilder(hrel, cell, nextState));
                }
            }
        } else {
            switch(powers[playerToMove]) {
            case CADMUS:
                // Finds the first empty slot; slots 0 and 1 are placed normally, later slot i goes
                // next to slot i % 2.
                for (int i = 0; ; i++) {
                    if (pieces[playerToMove][i] == -1) {
                        if (i < 2) break;
                        // extra workers go next to one of the first two
                        for (int cell : SantoriniConstants.onboardNeighbours[pieces[playerToMove][i%2]]) {
                            if (owner(board[cell]) == 0) {
                                long hrel = hashForPlaceBuilder(cell, true);
                                actions.add(new PlaceBuilder(hrel, cell, nextState));					
                            }
                        }
                        return;
                    }
                }
                break;
            }
            for (int cell = 0; cell < board.length; cell++) {
                if (owner(board[cell]) == 0) {
                    long hrel = hashForPlaceBuilder(cell, true);
                    actions.add(new PlaceBuilder(hrel, cell, nextState));					
                }
            }
        }
    }

    /**
     * A move counts as forced when the worker does not belong to the mover.
     */
    public void occupy(int from, int oldcellValue, int newCell) {
        occupy(from, oldcellValue, newCell, owner(oldcellValue) != mover);
    }

    public void occupy(int from, int oldcellValue, int newCell, boolean isForced) {
        occupy(from, oldcellValue, newCell, newCell, SantoriniConstants.moveDirection[from][newCell], isForced);
    }

    /**
     * Puts the worker in oldcellValue onto newCell, keeping the target's height and flags and
     * carrying the worker's trait bits (0x4d0); pieces is updated, but from is left to the caller
     * to vacate. Forced moves only run power bookkeeping and can win only by a whirlpool or Eros;
     * the mover's own moves record turn notes and power state, check the Aphrodite rule and then
     * test for a win.
     */
    public void occupy(int from, int oldcellValue, int newCell, int origTo, int direction, boolean isPassive) {
        int tValue = board[newCell];
        int newHeight = height(tValue);
        int idx = pieceIdx(oldcellValue);
        int oldHeight = height(oldcellValue);
        int owner = owner(oldcellValue);
        int flags = flags(tValue) | (flags(oldcellValue) & 0x4d0);
        board[newCell] = value(flags, idx, owner, newHeight);
        pieces[owner][idx] = newCell;

        // do supporting info updates
        boolean win = false;
        if (isPassive) {
            if (mover != owner) {
                switch(powers[mover]) {
                case ODYSSEUS:
                    // Odysseus marks the moved opponent worker in his mask, so
                    // odysseusBanishWorker will not offer it again.
                    playerStateFlags[mover] |= 0x2000;
                    extendedPlayerState[mover] = new int[] {extendedPlayerState[mover][0] | (1 << ((owner - 1) * 5 + idx))};
                    last = -1;
                    break;
                case CHARON:
                // Charon's jump leaves last on the middle cell, where his worker stands.
                case CHARON_NOT_HIGHER: playerStateFlags[mover] |= 1; last = SantoriniConstants.middleCell[from][newCell]; break;
                case BOREAS: {
                    int[] eps = Arrays.copyOf(extendedPlayerState[mover], numPlayers);
                    eps[owner-1] |= 1 << idx;
                    extendedPlayerState[mover] = eps; 
                    break;
                }
                case KAIROS: playerStateFlags[mover] |= 0x2000; last = -1; break;
                case PROCRUSTES2: last = -1; break;
                }
            } else {
                switch(powers[mover]) {
                case TERPSICHORE: { 
                    int other = pieces[owner][idx ^1];
                    if (other >= 0) last = other;
                    break;
                }
                }
                // removing someone from a charybdis!
                if (from == charybdisDest(newCell, false)) {
                    winner = 0;
                    if (newHeight == 3) {
                        win = true;
                        positionAnnotation = "Whirlpool victory";
                    }
                    else if (powers[mover] == SantoriniPowers.EROS) {
                        int other = pieces[owner][idx ^ 1];
                        if (other != -1 && height(board[other]) == newHeight && (newHeight == 1 || numPlayers == 3) && SantoriniConstants.isAdjacent[newCell][other]) {
                            win = true;
                            positionAnnotation = "Eros victory";							
                        }
                    }
                }				
            }
            if (!win) 
                return;
        }
        else {
            // Bit 1: the mover moved; bit 2: the move went up.
            turnNotes |= 1;
            if (newHeight > oldHeight) {
                turnNotes |= 2;
            }

            // A move clears the mover's entry in every Oracle's row.
            if ((playerStateFlags[0] & 0x1000) != 0) {
                for (int p = 1; p <= numPlayers; p++) {
                    switch(powers[p]) {
                    case ORACLE: {
                        int[] eps = Arrays.copyOf(extendedPlayerState[p], 2);
                        eps[mover - 1] = -1;
                        extendedPlayerState[p] = eps;
                        break;
                    }
                    }
                }
            }

            switch(powers[mover]) {
            case ASTERIA:
            case ANTAEUS_DOUBLE: playerStateFlags[mover] &= ~0x1f; playerStateFlags[mover] |= (oldHeight > newHeight ? 1 : 0); break;
            case ANTAEUS_OTHER: if (state == SantoriniState.MOVE_BUILDER_NOT_UP) playerStateFlags[mover] |= 0x2000; break;
            case MNEMOSYNE_OPEN: {
                    int[] data = extendedPlayerState[mover];
                    extendedPlayerState[mover] = new int[] {data[0], data[1],  data[2], idx, from};
                    break;
                }
            case SISYPHUS: playerStateFlags[mover] &= ~0x1f; playerStateFlags[mover] |= from; break;
            case NIKE: playerStateFlags[mover] |= (playerStateFlags[mover] & 1) == 0 ? 1 : 0x2000; break;
            case HERMES: { 
                    int c = (playerStateFlags[mover] & 0x1f);
                    if (newHeight == oldHeight && c != 3) playerStateFlags[mover]++; 
                }
                break;
            case TYPHON: {
                    playerStateFlags[mover] |= (playerStateFlags[mover] & 1) == 0 ? 1 : 2; 
                }
                break;
            }
            // If the new cell breaks the Aphrodite rule the mover either gets another move or
            // loses; the slot stays marked out of position until a later move fixes it.
            if (!legalLastPosition(owner, newCell)) {
                if (!powers[mover].canMoveAgain(this, mover, newCell)) {
                    lose(mover);
                    return;
                }
                workerOutOfPosition |= 1 << idx;
            }
            else { 
                workerOutOfPosition &= ~(1 << idx);
            }
            // Flag 0x100000: every power with that flag records in its row which slot the mover
            // moved.
            if ((playerStateFlags[mover] & 0x100000) != 0 && mover == owner) {
                for (int p = 1; p <= numPlayers; p++) {
                    if ((powers[p].flags & 0x100000) != 0) {
                        int[] old = extendedPlayerState[p];
                        if (old[mover - 1] != idx) {
                            int[] eps = Arrays.copyOf(old, old.length);
                            eps[mover - 1] = idx;
                            extendedPlayerState[p] = eps;
                        }
                    }
                }
            }

            // Base win: the mover's own worker climbs onto level 3 from below; the cases below
            // adjust it.
            win = newHeight == 3 && oldHeight < 3 && owner == mover;
            switch(powers[mover]) {
            case PAN: if (oldHeight - newHeight >= 2) { win = true; positionAnnotation = "Pan victory"; } break;
            case ATHENA:
                athenaUnlock(mover);
                if (newHeight > oldHeight) playerStateFlags[0] |= mover;
                break;
            case GEMINI: 
                if (win) { 
                    int count = 0;
                    for (int pos : pieces[mover]) {
                        if (pos != -1 && height(board[pos]) == 3) count++; 
                    }
                    if (count < 2) win = false;
                }
                break;
            case BELLEROPHON: if (height(board[origTo]) == oldHeight + 2) playerStateFlags[mover] |= 0x2000; break;
            case PEGASUS: if (height(board[origTo]) != oldHeight + 1) win = false; break;
            case PROMETHEUS:
            case EIRENE: playerStateFlags[mover] &= ~0x1f; playerStateFlags[mover] |= idx; break;
            case EROS: {
                int other = pieces[mover][idx ^ 1];
                if (other != -1 && height(board[other]) == newHeight && (newHeight == 1 || numPlayers == 3) 
                        && SantoriniConstants.isAdjacent[newCell][other]) {
                    win = true;
                    positionAnnotation = "Eros victory";
                }
                break;
            }
            case BIA: {
                // Bia kills an unprotected opponent worker on the cell beyond newCell in the move
                // direction; a Hydra records the lost head.
                int deathZone = SantoriniConstants.nextCellInDirection[direction][newCell];
                if (deathZone == -1) break;
                int dzValue = board[deathZone];
                int victim = owner(dzValue);
                if (victim > 0 && victim != mover && !protectedCell(owner, deathZone)) {
                    vacate(deathZone);
                    int vidx = pieceIdx(dzValue);
                    pieces[victim][vidx] = -1;
                    if (powers[victim] == SantoriniPowers.HYDRA) playerStateFlags[victim] |= 1 << vidx;
                }
            } break;
            case ECHO: {
                int fromContents = board[from];
                int fromFlags = flags(fromContents);
                // Echo leaves her token on the cell she left if it has none.
                if ((fromFlags & 3) == 0)
                    board[from] = value(fromFlags | mover, 0, 0, height(fromContents));
                break;
            }
            case CASTOR_POLLUX: playerStateFlags[mover] |= 1 << idx; break;
            case TERPSICHORE: {
                playerStateFlags[mover] ^= 1; 
                int other = pieces[mover][idx ^ 1];
                if (other >= 0) last = other; 
                break;
            }
            case TYPHON: if (win && (playerStateFlags[mover] & 0x1f) == 1) win = false; break;
            }
        }
        // A win stands only if the restrictions allow it and no worker is out of position and no
        // Adonis duty failed; otherwise the mover loses instead.
        if (win && winningByMovingAllowed(owner, newCell, flags)) {
            if (workerOutOfPosition == 0 && !failedAdonis(mover)) {
                winner = owner;
                if (positionAnnotation == null) positionAnnotation = "Standard win";
            }
            else {
                lose(mover);
                playerStateFlags[mover] &= ~0x200000;
                positionAnnotation = "Constraint failure";
            }
        }
    }

    /**
     * False when a rule keeps this worker from winning on newCell: an adjacent opponent Erinyes
     * worker (flag 0x400000), flag 0x800 without Old Hera adjacent, a perimeter cell (flag 0x400)
     * or an inner cell (flag 0x1000000), an owed Geras pass, a Dionysus extra turn, or a Tragic
     * worker under global bit 0x400.
     */
    private boolean winningByMovingAllowed(int owner, int newCell, int flags) {
        if ((playerStateFlags[owner] & 0x400000) != 0) {
            for (int p = 1; p <= numPlayers; p++) {
                if (p != owner && powers[p] == SantoriniPowers.ERINYES) {
                    int man = pieces[p][playerStateFlags[p] & 0x1f];
                    if (man != -1 && SantoriniConstants.isAdjacent[newCell][man]) return false;					
                }
            }
        }
        return !((playerStateFlags[owner] & 0x800) != 0 && !nextToPower(owner, newCell, SantoriniPowers.OLDHERA)) 
                && !((playerStateFlags[owner] & 0x400) != 0 && SantoriniConstants.isPerimeter[newCell]) 
                && !((playerStateFlags[owner] & 0x1000000) != 0 && !SantoriniConstants.isPerimeter[newCell])
                && !gerasNeedPass(owner)
                && state != SantoriniState.DIONYSUS_EXTRA_TURN 
                && !((flags & 0x80) != 0 && (playerStateFlags[0] & 0x400) != 0);
    }

    /**
     * A player with flag 0x200000 must keep the worker Adonis chose next to Adonis's worker.
     * Adonis's row (player 3 - player) packs the player's slot in bits 0-2, Adonis's slot in bits
     * 3-5 and a heroic marker 0x80. The check applies when the player's 0x2000 bit is set or the
     * marker is clear, and fails unless both workers are on the board and adjacent.
     */
    boolean failedAdonis(int player) {
        if ((playerStateFlags[player] & 0x200000) != 0) {
            int adonis = 3 - player;
            int v = extendedPlayerState[adonis][0];
            if ((playerStateFlags[player] & 0x2000) != 0 || (v & 0x80) == 0) {
                int adonisMan = pieces[adonis][(v >> 3) & 7];
                int otherMan = pieces[player][v & 7];
                if (adonisMan != -1 && otherMan != -1 && SantoriniConstants.isAdjacent[otherMan][adonisMan]) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the worker: owner and slot cleared, trait bits 0x4d0 dropped, height and other flags
     * kept.
     */
    public void vacate(int cell) {
        int fValue = board[cell];
        int oldHeight = height(fValue);		
        board[cell] = value(flags(fValue) & ~0x4d0, 0, 0, oldHeight);
    }

    /**
     * Records the builder as last (Achilles marks his power used), sets the next state and updates
     * per-power counters: first-build cells, Triptolemus and Heracles counts with the switch to
     * the other worker, Castor/Pollux used workers, Terpsichore's alternation, Plutus coins and
     * Iaso's extra move; Siren's row is cleared at turn end.
     */
    private void buildUpdateState(int worker, int cell, SantoriniState nextState) {
        if (worker != -1) {
            if (powers[mover] == SantoriniPowers.ACHILLES) playerStateFlags[mover] |= 0x2000;
            last = worker;
        }
        state = nextState;
        switch(state) {
        case BUILD:
            switch(powers[mover]) {
            case DEMETER: case HESTIA: case PERSES: playerStateFlags[mover] &= ~0x1f; playerStateFlags[mover] |= cell; break;
            // XOR with count ^ (count - 1) replaces the low bits with count - 1, e.g. 4 becomes 3.
            case TRIPTOLEMUS: int count = playerStateFlags[mover] & 0x1f; if (count == 4) last = otherWorker(mover, last); playerStateFlags[mover] ^= count ^ (count-1); break;
            case HERACLES: int count3 = playerStateFlags[mover] & 0x1f; if (count3 == 3) last = otherWorker(mover, last); playerStateFlags[mover] ^= count3 ^ (count3-1); break;
            case CASTOR_POLLUX: playerStateFlags[mover] |= (1 << pieceIdx(board[worker])) | 0x10; break;
            case TERPSICHORE: last = otherWorker(mover, last); playerStateFlags[mover] ^= 1; if (last == -1) state = SantoriniState.END_OF_TURN; break;
            case ENYO: playerStateFlags[mover] |= 1; break;
            }
            break;
        case END_OF_TURN:
            if (powers[mover] == SantoriniPowers.SIREN) {
                extendedPlayerState[mover] = new int[numPlayers];
            }
            break;
        }
        switch(powers[mover]) {
        case CENTAUR_EXTRA: last = pieces[mover][1]; break;
        case MNEMOSYNE_OPEN: 
            if (state == SantoriniState.MNEMOSYNE_BUILD_TOKEN) {
                int[] data = extendedPlayerState[mover];
                extendedPlayerState[mover] = new int[] {data[0], data[1], data[2], cell};
            }
            break;
        case PLUTUS: int coins = playerStateFlags[mover] & 0x1f; playerStateFlags[mover] ^= coins ^ (coins-1); break;
        case IASO: if (nextState == SantoriniState.MOVE_BUILDER) last = otherWorker(mover, last); playerStateFlags[mover] |= 1; break;
        }		
    }

    /**
     * Chronus wins at the fifth complete tower unless he owes Geras a pass; the first Chronus
     * found is the winner.
     */
    boolean chronusVictory() {
        if (completeTowerCount >= 5 && (playerStateFlags[0] & 0x40) != 0) {
            for (int p = 1; p <= numPlayers; p++) {
                if (powers[p] == SantoriniPowers.CHRONUS) { 
                    if (gerasNeedPass(p)) return false;
                    winner = p;
                    state = SantoriniState.END_OF_TURN;
                    positionAnnotation = "Chronus victory";
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After a Gaea placement, returns play to the player saved in her row and clears the row.
     */
    void gaeaUpdateState() {
        if ((powers[mover] == SantoriniPowers.GAEA || powers[mover] == SantoriniPowers.GAEA_REPLACE) && extendedPlayerState[mover] != null) {
            int nextMover = extendedPlayerState[mover][0];
            extendedPlayerState[mover] = null;
            mover = nextMover;
        }
    }

    /**
     * Builds a prompt from the kinds of action available, e.g. owner name plus " to build or
     * pass". Returns null when any action is of a kind not listed or there is nothing to do; pass
     * is left out with ignorePass.
     */
    String generatePrompt(boolean ignorePass) {
        generateActions();
        TreeSet<String> possible = new TreeSet<String>();
        boolean canPass = false;
        for (ActionInstance ai :actions) {
            switch(ai.idx()) {
            case Step.IDX: case SantoriniCompositeAction.IDX: case TunnelStep.IDX: 
                if (ai.notation(this).contains("->")) possible.add("move a worker");
                else if (ai.notation(this).contains("=>")) possible.add("force a worker");
                break;
            case Build.IDX: case BuildDome.IDX: case DoubleBuild.IDX: possible.add("build"); break;
            case PlaceBuilder.IDX: possible.add("place a worker"); break;
            case Pass.IDX: canPass = true; break;
            case SelectWorker.IDX: possible.add("choose a worker"); break;
            case RemoveTile.IDX: possible.add("remove a block"); break;
            case RemoveWorker.IDX: possible.add("remove a worker"); break;
            case Resign.IDX: possible.add("resign"); break;
            default: return null;
            }
        }
        List<String> thingsToDo = new ArrayList<String>(possible);
        if (!ignorePass && canPass) thingsToDo.add("pass");
        if (thingsToDo.size() == 0) return null;
        StringBuilder sb = new StringBuilder();
        sb.append(this.getOwnerName()).append(" to ");		
        if (thingsToDo.size() > 1) {
            // Joins with commas and "or" before the last item: a, b and c give "a, b or c".
            for (int i = 0; i < thingsToDo.size()-2; i++) sb.append(thingsToDo.get(i)).append(", ");					
            sb.append(thingsToDo.get(thingsToDo.size()-2)).append(" or ");
        }
        sb.append(thingsToDo.get(thingsToDo.size()-1));
        return sb.toString();
    }

    /**
     * Applies one action; composite actions recurse into their parts. Each case changes board and
     * pieces, adjusts the mover's power state and sets state; turn hand-over is left to
     * postActionCleanup.
     */
    private final void applyOneAction(ActionInstance ai) {
        switch (ai.idx()) {
            case Step.IDX: {  // Move Action:
                Step move = (Step) ai;
                int from = move.getFrom();
                int to = move.getTo();
                last = to;
                int fromV = board[from];
                // The cell value is read before vacate so the worker's bits travel to the new
                // cell.
                vacate(from);
                occupy(from, fromV, to, move.origTo(), move.direction(), move.isForced());
                state = move.nextState;
                break;
            }
            case Build.IDX: {
                Build action = (Build) ai;
                int cell = action.cell();
                int cellV = board[cell];
                // Only flag bits 0x3c0 survive a build, so a token in the low four bits is
                // removed; Clio spends one counter to put her own token on it.
                int ntoken = flags(cellV) & 0x3c0, oldLore = playerStateFlags[mover] & 0x1f;
                if (powers[mover] == SantoriniPowers.CLIO && oldLore > 0) {
                    ntoken |= mover;
                    playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | (oldLore - 1);
                }
                board[cell] = value(ntoken, pieceIdx(cellV), owner(cellV), height(cellV) + 1);
                buildUpdateState(action.worker, cell, action.nextState);
                break;
            }
            case BuildDome.IDX: {
                BuildDome action = (BuildDome) ai;
                int cell = action.cell();
                int cellV = board[cell];
                int nheight = height(cellV) + 4;
                int ntoken = flags(cellV) & 0x3c0;
                // A dome clears worker owner and slot; height 7 is a complete tower.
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
                        playerStateFlags[mover] ^= old ^ (old + 1);
                    }
                }
                buildUpdateState(action.worker, cell, action.normalNextState);
                // Global bit 7 (Gaea deploying): walks the players backwards from the builder, o =
                // (mover + n - 1 - i) % n + 1, e.g. two players and mover 1 visit 2 then 1. Each
                // Gaea with tokens left saves {player to return to, state ordinal, cell} and
                // becomes mover, so the chain unwinds through gaeaUpdateState.
                if ((playerStateFlags[0] & (1 << 7)) != 0) {
                    int savedmover = mover, nstate = action.normalNextState.ordinal();
                    for (int i = 1; i <= numPlayers; i++) {
                        int o = (savedmover + numPlayers - 1 - i) % numPlayers + 1;
                        if ((powers[o] == SantoriniPowers.GAEA || powers[o] == SantoriniPowers.GAEA_REPLACE) &&
                                (playerStateFlags[o] & 0x1f) != SantoriniPowers.GAEA.count) {
                            extendedPlayerState[o] = new int[]{mover, nstate, cell};
                            nstate = SantoriniState.GAEA_ADD_BUILDER.ordinal();
                            mover = o;  // Play with the order, before we advance to o.
                        }
                    }
                    state = action.nextState;
                }
                // Global bit 9: a dome schedules a Chaos draw for the end of turn by setting row
                // entry 0 to 1.
                if ((playerStateFlags[0] & (1 << 9)) != 0) {
                    int oldMover = findChaos();

                    int[] eps = extendedPlayerState[oldMover];
                    if (eps[0] == 0)
                        extendedPlayerState[oldMover] = new int[]{1, eps[1], eps[2]};
                }
                break;
            }
            case PlaceBuilder.IDX: {
                PlaceBuilder action = (PlaceBuilder) ai;
                SantoriniState nextState = action.nextState;
                // Chooses the slot: Jason's extra worker goes to slot deploy and moves at once;
                // Cadmus uses his first free extra slot; Hydra skips slots marked lost; Gaea uses
                // her counter; others take the first empty slot.
                int deployIdx = 0, cell = action.cell();
                if (powers[mover] == SantoriniPowers.JASON && (nextState == SantoriniState.MOVE_BUILDER || nextState == SantoriniState.MOVE_BUILDER_UP)) {
                    deployIdx = powers[mover].deploy;
                    last = cell;
                    playerStateFlags[mover] |= 0x2000;
                    state = nextState;
                } else if (state == SantoriniState.CADMUS_TOOTH || state == SantoriniState.CADMUS_ADD) {
                    deployIdx = powers[mover].deploy;
                    if (pieces[mover][deployIdx] != -1) deployIdx++;
                    state = nextState;
                } else if (state == SantoriniState.HYDRA_EOT) {
                    while (pieces[mover][deployIdx] != -1 || (playerStateFlags[mover] & (1 << deployIdx)) != 0)
                        deployIdx++;
                    state = nextState;
                } else if ((powers[mover] != SantoriniPowers.GAEA && powers[mover] != SantoriniPowers.GAEA_REPLACE) || extendedPlayerState[mover] == null) {
                    while (pieces[mover][deployIdx] != -1)
                        deployIdx++;
                } else {  // GAEA Deploy the next token
                    deployIdx = playerStateFlags[mover] & 0x1f;
                    playerStateFlags[mover]++;
                    boolean done = true;
                    for (int i = 1; i <= numPlayers; i++)
                        if ((powers[i] == SantoriniPowers.GAEA || powers[i] == SantoriniPowers.GAEA_REPLACE) && (playerStateFlags[i] & 0x1f) != SantoriniPowers.GAEA.count) {
                            done = false;
                            break;
                        }
                    if (done) playerStateFlags[0] ^= 1 << 7;
                    state = nextState;
                    if (powers[mover] == SantoriniPowers.GAEA_REPLACE) board[cell] -= 7;
                }
                pieces[mover][deployIdx] = cell;
                final int oldV = board[cell];

                int ntoken = flags(oldV);
                // Even slots get flag 0x10 (Female) for powers with flag 1, or for Circe facing
                // one; Hippolyta in play marks others Mad (0x40) except her own slot 0;
                // Agamemnon's even slots are Tragic (0x80); Cadmus's extra workers clear his token
                // under them.
                if ((deployIdx % 2) == 0 && ((powers[mover].powerFlags & 1) != 0
                        || powers[mover] == SantoriniPowers.CIRCE && (powers[3 - mover].powerFlags & 1) != 0))
                    ntoken |= 1 << 4;
                for (SantoriniPowers o : powers) {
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
                // Placing the last deploy slot ends the placement turn: next player, and once that
                // player's workers are placed, the next state.
                if (deployIdx == (powers[mover].deploy - 1) && state != SantoriniState.END_OF_TURN) {
                    advancePlayer();
                    turnNumber++;
                    turnNotes = 0;
                    if (pieces[mover][0] != -1)
                        state = state.advanceState();
                } else
                    gaeaUpdateState();
                break;
            }
            // The skipped turn becomes END_OF_TURN in postActionCleanup; the Geras player loses a
            // stored pass and Chronus is checked.
            case GerasPass.IDX: {
                state = SantoriniState.GERAS_SKIP_TURN;
                gerasDecrement(mover);
                chronusVictory();
                if (powers[mover] == SantoriniPowers.ATHENA)
                    athenaUnlock(mover);

                break;
            }
            case Pass.IDX:
                state = ((Pass) ai).nextState;
                gaeaUpdateState();
                switch (powers[mover]) {
                    case HERMES:
                        last = -1;
                        playerStateFlags[mover] &= ~31;
                        break;
                    default:
                        break;
                }
                break;
            case MnemosyneOptions.IDX: {
                MnemosyneOptions action = (MnemosyneOptions) ai;
                if (action.isUndo()) {
                    // Undoing the build lowers the cell one level (not below 0) and clears its
                    // token; undoing a move occupies the saved start, vacates the current cell and
                    // clears the start's token.
                    int eps[] = extendedPlayerState[mover], bcell = eps[2];
                    int[] neps = new int[]{eps[0], eps[1], bcell};
                    if (action.undoBuild) {
                        int cellV = board[bcell];
                        board[bcell] = value(flags(cellV) & ~0xf, pieceIdx(cellV),
                                owner(cellV), Integer.max(height(cellV) - 1, 0));
                        neps[2] = -1;
                    }
                    for (int i = 0; i < 2; i++)
                        if (action.undoMove[i]) {
                            int u = eps[i];
                            int opos = pieces[mover][i];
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
            case MnemosyneToken.IDX: {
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
            case SelectWorker.IDX: {
                SelectWorker action = (SelectWorker) ai;
                int man = action.cell();
                int iv = man == -1 ? 0 : board[man];
                // In METIS the chosen worker is stored as slot | owner << 3 in the Oracle's row,
                // or the other player's, and play passes on.
                if (state == SantoriniState.METIS) {
                    int opponent = (powers[mover] == SantoriniPowers.ORACLE) ? mover : (3 - mover);
                    int eps[] = Arrays.copyOf(extendedPlayerState[opponent], 2);
                    eps[mover - 1] = pieceIdx(iv) | owner(iv) << 3;
                    extendedPlayerState[opponent] = eps;
                    advancePlayer();
                } else {
                    switch (powers[mover]) {
                        case MELPOMENE:
                            // Melpomene marks the worker Tragic and stores in her counter the
                            // player number after its owner, skipping herself.
                            int oa = owner(iv);
                            board[man] = value(flags(iv) | (1 << 7), pieceIdx(iv), oa, height(iv));
                            int oplay = oa + 1;
                            if (oplay == mover) oplay++;
                            playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | oplay;
                            break;
                        case MANIAE:
                            board[man] = value(flags(iv) | (1 << 6), pieceIdx(iv), owner(iv), height(iv));
                            playerStateFlags[mover] |= 0x2000;
                            break;
                        case SISYPHUS: {
                            // Sisyphus moves the dome off the chosen cell (height bit 2 cleared)
                            // onto the cell in his counter.
                            if (height(board[man]) == 7) completeTowerCount--;
                            board[man] ^= 1 << 2;
                            int cell = playerStateFlags[mover] & 31, iBuild = board[cell],
                                    h = height(iBuild) + 4;
                            board[cell] = value(flags(iBuild) & 0x3c0, 0, 0, h);
                            if (h == 7) {
                                completeTowerCount++;
                                if (chronusVictory())
                                    return;
                            }
                            break;
                        }
                        case PANDORA: {
                            playerStateFlags[mover] |= 0x2000;
                            completeTowerCount = 0;
                            // Pandora lowers every other unprotected cell one level, or removes a
                            // dome from a dome on blocks; ground and a dome on ground stay, and
                            // the tower count resets.
                            for (int i = 0; i < board.length; i++) if (i != man && !protectedCell(mover, i)) {
                                int all = board[i], oh = height(all);
                                if (oh != 0 && oh != 4) {
                                    board[i] = value(flags(all), pieceIdx(all), owner(all), oh - (oh > 4 ? 4 : 1));
                                }
                            }
                            break;
                        }
                        case ADONIS:
                            playerStateFlags[mover] |= 0x2000;
                            int[] eps = extendedPlayerState[mover];
                            // Adonis's first pick stores his slot in bits 3-5; the second adds the
                            // opponent's slot and gives that opponent flag bit 21.
                            int idx = pieceIdx(iv);
                            if (eps == null)
                                extendedPlayerState[mover] = new int[]{idx << 3};
                            else {
                                playerStateFlags[owner(iv)] |= 1 << 21;
                                extendedPlayerState[mover] = new int[]{eps[0] | idx};
                            }
                            break;
                        case ATE:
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
            case SantoriniCompositeAction.IDX: {
                SantoriniCompositeAction action = (SantoriniCompositeAction) ai;
                for (ActionInstance a : action.actions())
                    applyOneAction(a);
                state = action.nextState;
                if (action.last != -2) last = action.last;
                break;
            }
            case PlaceToken.IDX: {
                PlaceToken action = (PlaceToken) ai;
                int cell = action.cell();
                int iv = board[cell];
                switch (powers[mover]) {
                    case DIKE:
                        int to = pieceIdx(board[last]);
                        board[cell] = value((flags(iv) & 0x3c0) | mover | (to << 2), 0, 0, height(iv));
                        break;
                    case ARIADNE:
                    case DAEDALUS:
                        board[cell] = value(flags(iv) | (action.style == 0 ? (1 << 9) : (1 << 8)), pieceIdx(iv), owner(iv), height(iv));
                        playerStateFlags[mover]++;
                        break;
                    case CHARYBDIS:
                        // Charybdis keeps the token not being replaced (entry 1 - free slot) and
                        // the new cell, then places like any other token.
                        extendedPlayerState[mover] = new int[]{extendedPlayerState[mover][1 - charybdisFreeToken(mover)], cell};
                        // falls through to the plain token placement
                    default:
                        board[cell] = value(flags(iv) & 0x3c0 | mover, 0, 0, height(iv));
                        break;
                    case CARYATIDS:
                    case CARYATIDS2:
                        // Caryatids store the cell in the low five bits and start as a level-1
                        // token; Trojan Horse starts at level 2.
                        playerStateFlags[mover] |= cell;
                        board[cell] = value(flags(iv) | mover, 0, 0, 1);
                        break;
                    case TROJAN_HORSE:
                        playerStateFlags[mover] |= cell;
                        board[cell] = value(flags(iv) | mover, 0, 0, 2);
                        break;
                }
                state = action.nextState;
                break;
            }
            case Swap.IDX: {
                Swap action = (Swap) ai;
                int oCell = action.getTo();
                int oValue = board[oCell];
                int cell = action.getFrom();
                int iValue = board[cell];
                switch (powers[mover]) {
                    case PYGMALION_GALATEA: {
                        int iv = flags(iValue), ci = pieceIdx(iValue);
                        pieces[mover][ci] = oCell;
                        // Pygmalion turns the worker's cell into a dome (height + 4), and the
                        // target becomes a level-1 cell holding the worker.
                        board[cell] = value(iv & ~0x4df, 0, 0, height(iValue) + 4);
                        board[oCell] = value((flags(oValue) & ~0x4d0) | (iv & 0x4d0), ci, mover, 1);
                        break;
                    }
                    default:
                        vacate(oCell);
                        vacate(cell);
                        occupy(oCell, oValue, cell, true);
                        occupy(cell, iValue, oCell, false);
                }
                last = oCell;
                state = action.nextState;
                break;
            }
            case CheloneOptions.IDX: {
                CheloneOptions action = (CheloneOptions) ai;
                state = action.nextState;
                int old = playerStateFlags[mover] & 31;
                playerStateFlags[mover] ^= old ^ (old + action.delta);
                break;
            }
            case Push.IDX: {
                Push action = (Push) ai;
                int cell = action.getTo();
                int iValue = board[cell];
                int oCell = action.getFrom();
                int oValue = board[oCell];
                int destCell = action.pushDest;
                // The pushed worker moves first so its cell is free for the pusher.
                occupy(cell, iValue, destCell, true);
                vacate(cell);
                occupy(oCell, oValue, cell, false);
                vacate(oCell);
                last = cell;
                state = action.nextState;
                break;
            }
            case SisyphusPush.IDX: {
                SisyphusPush action = (SisyphusPush) ai;
                int cell = action.getTo();
                // Sisyphus's push takes the dome off the target cell and drops it on pushDest
                // (height + 4).
                if (height(board[cell]) == 7) completeTowerCount--;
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
            case DoubleBuild.IDX: {
                DoubleBuild action = (DoubleBuild) ai;
                int cell = action.cell();
                int cellV = board[cell], ntoken = flags(cellV);
                ntoken &= 0x3c0;
                board[cell] = value(ntoken, pieceIdx(cellV), owner(cellV), height(cellV) + 2);
                state = action.nextState;
                break;
            }
            case RemoveTile.IDX: {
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
            case RemoveWorker.IDX: {
                RemoveWorker action = (RemoveWorker) ai;
                int cell = action.cell();
                int cellV = board[cell];
                vacate(cell);
                int cellO = owner(cellV), i = pieceIdx(cellV);
                pieces[cellO][i] = -1;
                if (powers[mover] == SantoriniPowers.THESEUS)
                    playerStateFlags[mover] |= 0x2000;
                if (cellO != mover && powers[cellO] == SantoriniPowers.HYDRA)
                    playerStateFlags[cellO] |= 1 << i;
                state = action.nextState;
                break;
            }
            case MoveCaryatids.IDX: {
                MoveCaryatids action = (MoveCaryatids) ai;
                int from = action.getFrom(), to = action.getTo();
                int toV = board[to], fromV = board[from];
                int fromO = owner(fromV), fromW = pieceIdx(fromV);
                int delta = (powers[mover] == SantoriniPowers.TROJAN_HORSE) ? 2 : 1;
                if (fromO > 0) pieces[fromO][fromW] = to;
                board[from] = value(flags(fromV) & 0x3c0, 0, 0, height(fromV) - delta);
                // XOR with from ^ to swaps the stored cell in the low bits, which held from.
                playerStateFlags[mover] ^= from ^ to;
                board[to] = value((flags(toV) & 0x3c0) | mover, fromW, fromO, height(toV) + delta);
                state = action.nextState;
                break;
            }
            case MoveTalus.IDX: {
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
            case PhilotesOptions.IDX: {
                PhilotesOptions action = (PhilotesOptions) ai;
                int eps[] = extendedPlayerState[mover];
                // Option 0 resets the discard mask and plays as MAN; any other card joins the mask
                // and its power is set up.
                int discarded = action.god == 0 ? 0 : eps[0] | (1 << action.god);
                extendedPlayerState[mover] = Arrays.copyOf(eps, eps.length);
                extendedPlayerState[mover][0] = discarded;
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
            case NemesisSwap.IDX: {
                NemesisSwap action = (NemesisSwap) ai;
                int pos0 = pieces[mover][0], pos1 = pieces[mover][1];
                int t0 = board[action.to0], t1 = board[action.to1];
                int f0 = board[pos0], f1 = board[pos1];
                vacate(action.to0);
                vacate(action.to1);
                vacate(pos0);
                vacate(pos1);
                // All four cells are vacated first, so no occupy meets a worker still standing.
                occupy(pos0, f0, action.to0, true);
                occupy(pos1, f1, action.to1, true);
                occupy(action.to0, t0, pos0, true);
                occupy(action.to1, t1, pos1, true);
                state = SantoriniState.END_OF_TURN;
                break;
            }
            case IcarusResult.IDX: {
                IcarusResult action = (IcarusResult) ai;
                state = action.nextState;
                // A failed flight resets the counter to 1.
                if (!action.success)
                    playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | 1;
                if (powers[mover] == SantoriniPowers.ICARUS)
                    runAdonisOracle(mover);
                break;
            }
            case SpecialTurn.IDX: {
                SpecialTurn action = (SpecialTurn) ai;
                // In METIS this records an off-board choice and passes play on; elsewhere it runs
                // the Gigantes, Pandora or Procrustes special turn.
                switch (state) {
                    case METIS:
                        int opponent = (powers[mover] == SantoriniPowers.ORACLE) ? mover : (3 - mover);
                        int eps[] = Arrays.copyOf(extendedPlayerState[opponent], 2);
                        switch (powers[mover]) {
                            case ORACLE: eps[mover - 1] = (playerStateFlags[mover] & 0x1f) | (mover << 3);
                             break;
                            case CASSANDRA: eps[mover - 1] = 2 | mover << 3;
                             break;
                            default: eps[mover-1] = 0; break;
                        }
                        extendedPlayerState[opponent] = eps;
                        advancePlayer();
                        break;
                    default:
                        switch (powers[mover]) {
                            case GIGANTES:
                                playerStateFlags[mover] |= 0x2000;
                                break;
                            case PANDORA:
                                playerStateFlags[mover] |= 0x2000;
                                completeTowerCount = 0;
                                for (int i = 0; i < board.length; i++) if (!protectedCell(mover, i)) {
                                    int all = board[i], oh = height(all), o = owner(all);
                                    if (oh != 0 && oh != 4 && o != mover)
                                        board[i] = value(flags(all), pieceIdx(all), o, oh - (oh > 4 ? 4 : 1));
                                }
                                break;
                            case PROCRUSTES:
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
            case TunnelStep.IDX: {
                TunnelStep move = (TunnelStep) ai;
                int from = move.getFrom();
                int to = move.getTo();
                last = to;
                int fromV = board[from];
                // Vacates only if the start still holds this worker and places only if the
                // destination is free, so tunnelling through occupied cells leaves those workers
                // in place.
                if ((fromV & M_WORKER_BITS) == move.workerBits) vacate(from);
                // only place the worker if the destination is not obstructed
                if (!isObstructedForMovement(mover, to))
                    occupy(from, (fromV & ~M_WORKER_BITS) | move.workerBits, to, move.origTo(), move.direction(), move.isForced());
                if (powers[mover] == SantoriniPowers.PERSEUS)
                    playerStateFlags[mover] |= 0x2000;
                state = move.nextState;
                break;
            }
            case Resign.IDX:
                lose(mover);
                state = SantoriniState.END_OF_TURN;
                positionAnnotation = "Opponent resigned";
                break;
            case TycheResult.IDX: {
                TycheResult action = (TycheResult) ai;
                if (!action.advanced)
                    playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | 6;
                state = action.nextState;
                break;
            }
            case IcarusChoose.IDX: {
                IcarusChoose action = (IcarusChoose) ai;
                // Icarus stores the choice plus 1.
                playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f)
                        | (action.coins + (powers[mover] == SantoriniPowers.ICARUS ? 1 : 0));
                state = action.nextState;
                if (powers[mover] == SantoriniPowers.ICARUS_UNLIMITED)
                    runAdonisOracle(mover);
                break;
            }
            case KhioneFreeze.IDX: {
                KhioneFreeze action = (KhioneFreeze) ai;
                khioneUnfreeze(mover);  // unfreeze before we freeze
                playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f) | action.sky;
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
            case ChaosDraw.IDX: {
                ChaosDraw action = (ChaosDraw) ai;
                int oldMover = findChaos();
                int eps[] = extendedPlayerState[oldMover];
                // Draws from the current deck, or from the full deck when it is empty; the drawn
                // bit is cleared and the pending-draw marker reset.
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
            case DirectionOptions.IDX: {
                DirectionOptions action = (DirectionOptions) ai;
                state = action.nextState;
                switch (powers[mover]) {
                    // Boreas's low bits go from 31 to dir.
                    case BOREAS: playerStateFlags[mover] ^= 31 ^ action.dir; break;
                    // 120 is 0x78, the wind bits.
                    case AEOLUS: playerStateFlags[0] = (playerStateFlags[0] & ~120) | (action.dir << 3); break;
                    default: break;
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown action " + ai.getClass().getCanonicalName() + ":" + ai.notation(this) + " encountered");
        }
    }

    @Override
    public void applyAction(ActionInstance ai) {
        applyOneAction(ai);
        postActionCleanup();
    }

    /**
     * Runs after every action: end-of-turn power hooks, turn hand-over or extra turns, the setup
     * walk, and at START_OF_TURN the Circe, Nyx, Ate, Aphrodite, Hypnus and Deimos bookkeeping
     * before picking the power's start state.
     */
    void postActionCleanup() {
        SantoriniPowers power = powers[mover];
        if (state == SantoriniState.END_OF_TURN)
            power.endOfTurn(this, mover);
        if (state == SantoriniState.GERAS_SKIP_TURN)
            state = SantoriniState.END_OF_TURN;
        advance: {
            switch (state) {
            case END_OF_TURN:
                // Ending a turn with a worker out of position or a failed Adonis duty loses.
                if (workerOutOfPosition == 0 && !failedAdonis(mover)) {
                    playerStateFlags[mover] &= ~0x200000;
                    if (winner >= 1)
                        return;
                    if ((playerStateFlags[0] & 0x200) != 0 && extendedPlayerState[findChaos()][0] == 1) {
                        state = SantoriniState.CHAOS_DRAW;
                        return;
                    }
                    break;
                }
                lose(mover);
                return;
            case EXTRA_TURN:
                switch (powers[mover]) {
                case TYCHE:
                    last = -1;
                    break;
                case CHELONE:
                    last = otherWorker(mover, last);
                    break;
                default:
                    break;
                }
                if ((playerStateFlags[0] & 0x200) != 0 && extendedPlayerState[findChaos()][0] == 1) {
                    state = SantoriniState.CHAOS_DRAW_EXTRA_TURN;
                    return;
                }
                // fall through
            case CHAOS_EXTRA_TURN:
                // An extra turn keeps the mover and starts a new turn; Dionysus gets his special
                // one.
                state = powers[mover] == SantoriniPowers.DIONYSUS ? SantoriniState.DIONYSUS_EXTRA_TURN
                        : SantoriniState.START_OF_TURN;
                turnNumber++;
                if ((turnNotes & 4) == 0)
                    turnNotes = 0;
                break advance;
            case CHAOS_END_OF_TURN:
                break;
            default:
                break advance;
            }
            // hand the turn to the next player
            last = -1;
            // last was reset just before, so the next player starts with no worker remembered.
            state = state.advanceState();
            advancePlayer();
            power = powers[mover];
            turnNumber++;
            if ((turnNotes & 4) == 0)
                turnNotes = 0;
        }
        // Setup count in the global low three bits: each NEXT_SETUP lowers it and passes to the
        // next player; at 0 play goes to placing workers or starting turns.
        if (state == SantoriniState.NEXT_SETUP) {
            int old = (playerStateFlags[0] & 7) >> 0;
            int left = old - 1;
            if (left == 0)
                state = pieces[1][0] == -1 ? SantoriniState.ADD_BUILDER : SantoriniState.START_OF_TURN;
            else
                state = SantoriniState.SETUP;
            playerStateFlags[0] ^= (old ^ left) << 0;
            turnNumber++;
            if ((turnNotes & 4) == 0)
                turnNotes = 0;
            advancePlayer();
            power = powers[mover];
        }
        // Setup runs for every player when any power needs early (flag 0x2000, before placement)
        // or late (flag 8) setup.
        if (state == SantoriniState.PRE_SETUP) {
            boolean early = pieces[1][0] == -1;
            int f = early ? 8192 : 8;
            int left = 0;
            for (int p = 1; p <= numPlayers; p++)
                if ((powers[p].powerFlags & f) != 0)
                    left = numPlayers;
            playerStateFlags[0] |= left << 0;
            state = left > 0 ? SantoriniState.SETUP : early ? SantoriniState.ADD_BUILDER : SantoriniState.START_OF_TURN;
        }
        if (state == SantoriniState.START_OF_TURN || state == SantoriniState.DIONYSUS_EXTRA_TURN) {
            // Circe uses 3 - mover as her opponent.
            int other = 3 - mover;
            if (originalPowers[mover] == SantoriniPowers.CIRCE && !(power == SantoriniPowers.MAN && powers[other] == SantoriniPowers.NYX)) {
                // Circe takes the opponent's power while the opponent's workers stand next to each other
                if (pieces[other][0] != -1 && pieces[other][1] != -1
                        && SantoriniConstants.isAdjacent[pieces[other][0]][pieces[other][1]]) {
                    if (power != SantoriniPowers.CIRCE) {
                        powers[other] = power;
                        power = powers[mover] = SantoriniPowers.CIRCE;
                        circeChangeOwner(mover, other);
                        if (state == SantoriniState.DIONYSUS_EXTRA_TURN)
                            last = -1;
                    }
                } else if (power == SantoriniPowers.CIRCE) {
                    power = powers[mover] = powers[other];
                    powers[other] = SantoriniPowers.MAN;
                    circeChangeOwner(other, mover);
                }
            }
        }
        if (state == SantoriniState.START_OF_TURN) {
            switch (power) {
            case NYX: {
                int [] eps = extendedPlayerState[mover];
                // Nyx: while the tower count is even, saved opponent powers and the global word
                // come back; while odd, they are saved in her row, opponents become MAN, flags
                // drop to the per-player bits 0x301f and the global word becomes 1088 (0x440).
                if ((completeTowerCount & 1) == 0) {
                    // restore the saved opponent powers and shared flags
                    if (eps != null) {
                        for (int p = 1; p <= numPlayers; p++)
                            if (p != mover) {
                                powers[p] = SantoriniPowers.VALUES[eps[p]];
                                for (int p2 = 1; p2 <= numPlayers; p2++)
                                    if (p2 != p)
                                        playerStateFlags[p2] |= ~0x301f & powers[p].flags;
                            }
                        playerStateFlags[0] = eps[0];
                        extendedPlayerState[mover] = null;
                    }
                } else {
                    // save the opponent powers and shared flags, then strip the opponents' powers
                    if (eps == null) {
                        if ((playerStateFlags[0] & 0x1000) != 0)
                            extendedPlayerState[3 - mover] = new int [] {-1, -1};
                        eps = extendedPlayerState[mover] = new int[numPlayers + 1];
                        eps[0] = playerStateFlags[0];
                        playerStateFlags[0] = 1088;
                        for (int p = 1; p <= numPlayers; p++) {
                            if (p != mover) {
                                eps[p] = powers[p].ordinal();
                                powers[p] = SantoriniPowers.MAN;
                            }
                            playerStateFlags[p] &= 0x301f;
                        }
                    }
                }
                break;
            }
            case ATE:
                if ((playerStateFlags[mover] & 0x1f) != 0) {
                    playerStateFlags[mover] &= ~0x1f;
                    playerStateFlags[0] &= ~0x800;
                }
                break;
            default:
                break;
            }
            // For a player under Aphrodite (flag 0x20), each opponent Aphrodite records which of
            // that player's workers start next to her.
            if ((playerStateFlags[mover] & 0x20) != 0)
                switch (powers[mover]) {
                case THANATOS:
                case HYPNUS:
                    break;
                default:
                    for (int p = 1; p <= numPlayers; p++)
                        if (p != mover && powers[p] == SantoriniPowers.APHRODITE) {
                            playerStateFlags[p] &= ~0x1f;
                            playerStateFlags[p] |= bitmaskNextToAphrodite(mover);
                        }
                    break;
                }
            if ((playerStateFlags[mover] & 0x200) != 0) {
                // the single highest worker, or -1 on a tie
                int highest = -1;
                int maxHeight = -1;
                for (int i = 0; i < pieces[mover].length; i++) {
                    int pc = pieces[mover][i];
                    if (pc == -1)
                        continue;
                    int h = height(board[pc]);
                    if (h > maxHeight) {
                        maxHeight = h;
                        highest = i;
                    } else if (h == maxHeight)
                        highest = -1;
                }
                for (int p = 1; p <= numPlayers; p++)
                    if (p != mover && powers[p] == SantoriniPowers.HYPNUS) {
                        playerStateFlags[p] &= ~0x1f;
                        if (highest != -1)
                            playerStateFlags[p] |= (1 << highest);
                    }
            }
            // Deimos: if exactly one of the mover's workers is next to his unmoved worker, that
            // slot is marked as bit slot + 1.
            if ((playerStateFlags[mover] & 0x80000) != 0)
                for (int p = 1; p <= numPlayers; p++)
                    if (p != mover && powers[p] == SantoriniPowers.DEIMOS && (playerStateFlags[p] & 0x1f) != 31) {
                        int unmoved = pieces[p][1 - (playerStateFlags[p] & 1)];
                        int neighbours = 0;
                        int stuck = 0;
                        if (unmoved != -1)
                            for (int i = 0; i < pieces[mover].length; i++) {
                                int pc = pieces[mover][i];
                                if (pc != -1 && SantoriniConstants.isAdjacent[unmoved][pc]) {
                                    neighbours++;
                                    stuck = i;
                                }
                            }
                        playerStateFlags[p] &= ~0x1e;
                        if (neighbours == 1) {
                            playerStateFlags[p] |= (1 << stuck + 1);
                        }
                    }
            // Philotes, or Circe holding Philotes's cards, first chooses a card.
            state = power.startState(this, mover);
            if ((originalPowers[mover] == SantoriniPowers.PHILOTES && extendedPlayerState[mover] != null)
                    || (originalPowers[mover] == SantoriniPowers.CIRCE && originalPowers[3 - mover] == SantoriniPowers.PHILOTES && extendedPlayerState[mover] != null)) {
                state = SantoriniState.PHILOTES_CARDS;
                powers[mover] = SantoriniPowers.PHILOTES;
            }
            runAdonisOracle(mover);
        }
    }

    /**
     * Adonis duty (flag 0x200000) is judged by AdonisOracle: YES keeps it, IF_HEROIC marks
     * Adonis's row with 0x80, any other answer drops the duty.
     */
    private void runAdonisOracle(int player) {
        if ((playerStateFlags[player] & 0x200000) != 0) {
            if (powers[player] == SantoriniPowers.ICARUS_UNLIMITED && state != SantoriniState.MOVE_BUILDER)
                return;
            AdonisOracle oracle = new AdonisOracle(this, player);
            switch (oracle.runOracle()) {
            case YES:
                break;
            case IF_HEROIC:
                extendedPlayerState[3 - player] = new int [] { 0x80 | extendedPlayerState[3 - player][0] };
                break;
            default:
                playerStateFlags[player] ^= 0x200000;
                break;
            }
        }
    }

    @Override
    public SantoriniGame deepCopy() {
        return new SantoriniGame(this);
    }

    /**
     * Comma-separated trait names of the worker at p; empty for -1 or no traits.
     */
    public String workerTraits(int p) {
        if (p == -1)
            return "";
        int f = flags(board[p]);
        if ((f & (0x40|0x80|0x400|0x10)) == 0)
            return "";
        List<String> ts = new ArrayList<>();
        if ((f & 0x40) != 0) ts.add("Mad");
        if ((f & 0x80) != 0) ts.add("Tragic");
        if ((f & 0x400) != 0) ts.add("Frozen");
        if ((f & 0x10) != 0) ts.add("Female");
        return String.join(",", ts);
    }

    /**
     * Comma-separated token names: maze type, then the owner's style name for a token.
     */
    public String cellTokens(int p) {
        int cf = flags(board[p]);
        if ((cf & (0x300|0xf)) == 0)
            return "";
        List<String> ts = new ArrayList<>();
        if ((cf & 0x100) != 0)
            ts.add("Maze=Ortho");
        else if ((cf & 0x200) != 0)
            ts.add("Maze=Diag");

        int tb = (cf & 3);
        if (tb != 0)
            ts.add("" + tb + "=" + powers[tb].styleOwnedBlocks()[(cf & 0xc) >> 2]);
        return String.join(",", ts);
    }

    /**
     * Bits 0-2.
     */
    final static int height(int n) {
        return n & 7;
    }

    /**
     * Bits 3-5.
     */
    final static int owner(int n) {
        return (n >>> 3) & 7;
    }

    /**
     * Bits 6-8.
     */
    final static int pieceIdx(int n) {
        return (n >>> 6) & 7;
    }

    /**
     * Everything from bit 9, by unsigned shift.
     */
    final static int flags(int n) {
        return (n >>> 9);
    }

    /**
     * Inverse of the four getters; e.g. value(0, 1, 2, 3) is 64 | 16 | 3 = 83.
     */
    final static int value(int flags, int pidx, int owner, int height) {
        return (flags << 9) | (pidx << 6) | (owner << 3) | height;
    }

    /**
     * Builds each table only if missing or of the wrong size, in a fixed order from one generator
     * obtained for this class.
     */
    @Override
    public void initHashes() {
        Random r = HashGenerator.classRng(getClass());
        int numCells = topology.cellCount();
        if (hashes == null || hashes.length != 8 || hashes[0].length != numCells)
            hashes = HashGenerator.hashArray2D(r, 8, numCells);
        if (phashes == null || phashes.length != numPlayers + 1)
            phashes = HashGenerator.hashArray1D(r, 1 + numPlayers);	// +1 because we start at 1
        if (mhashes == null || mhashes.length != numPlayers + 1 || mhashes[0].length != numCells)
            mhashes = HashGenerator.hashArray2D(r, numPlayers + 1, numCells);
        if (shashes == null || shashes.length != numPlayers + 1 || shashes[0].length != 5)
            shashes = HashGenerator.hashArray2D(r, numPlayers + 1, 5);
        if (thashes == null || thashes.length != 12 || thashes[0].length != numCells)
            thashes = HashGenerator.hashArray2D(r, 12, numCells);
        if (fhashes == null || fhashes.length != numPlayers + 1 || fhashes[0].length != 32)
            fhashes = HashGenerator.hashArray2D(r, numPlayers + 1, 32);
        if (lhashes == null || lhashes.length != numCells + 1)
            lhashes = HashGenerator.hashArray1D(r, numCells + 1);
    }

    /**
     * Hash of adding the mover's worker at newCell, plus either a hand-over or last moving to
     * newCell.
     */
    long hashForPlaceBuilder(int newCell, boolean playerChange) {
        long h = mhashes[mover][newCell];
        if (playerChange)
            h ^= playerChangeHash();
        else
            h ^= lhashes[last + 1] ^ lhashes[newCell + 1];
        return h;
    }

    /**
     * Hash of raising cell from its height to h, with the cell's token key, last becoming the
     * builder pc (Hermes adds a marker), an optional hand-over, and the Lotophagi cell key when h
     * is 7.
     */
    long hashForBuild(int cell, int h, int pc, long mod, boolean playerChange) {
        int g = board[cell];
        int ogh = height(g);
        int f = flags(g) & 0xf;
        long hash = mod;
        hash ^= hashes[ogh][cell];
        hash ^= hashes[h][cell];
        int newLast = last;
        if (pc != -1) {
            if (powers[mover] == SantoriniPowers.HERMES)
                hash ^= thashes[mover][2];
            newLast = pc;
        }
        if (playerChange)
            hash ^= playerChangeHash();
        else
            hash ^= lhashes[last + 1] ^ lhashes[newLast + 1];
        if (f != 0)
            hash ^= thashes[f][cell];
        if (h == 7 && (playerStateFlags[0] & 0x2000) != 0)
            for (int p = 1; p <= numPlayers; p++)
                if (powers[p] == SantoriniPowers.LOTOPHAGI) {
                    hash ^= fhashes[p][playerStateFlags[p] & 0x1f];
                    hash ^= fhashes[p][cell];
                }
        return hash;
    }

    /**
     * Hash of lowering cell one level, with an optional hand-over.
     */
    long hashForRemove(int cell, boolean playerChange) {
        int og = board[cell];
        int oh = height(og);
        long hash = hashes[oh    ][cell];	// subtract
        hash ^= hashes[oh - 1][cell];	// add
        if (playerChange)
            hash ^= playerChangeHash();
        return hash;
    }

    /**
     * Hash of the worker leaving from for to, keyed by mover even for forced moves, with last or a
     * hand-over and power changes: Asteria/Antaeus down flag, Prometheus/Eirene moved slot, Bia's
     * victim, Echo's token, Odysseus's mask bit, Boreas's token.
     */
    long hashForStep(int from, int to, boolean forced, boolean playerChange) {
        int og = board[from];
        long hash = mhashes[mover][from];	// subtract
        hash ^= mhashes[mover][to];	// add
        if (playerChange)
            hash ^= playerChangeHash();
        else if (!forced)
            hash ^= lhashes[last + 1] ^ lhashes[to + 1];
        switch (powers[mover]) {
        case ASTERIA:
        case ANTAEUS_DOUBLE:
            if (forced)
                break;
            hash ^= fhashes[mover][playerStateFlags[mover] & 0x1f];
            hash ^= fhashes[mover][height(og) > height(board[to]) ? 1 : 0];
            break;
        case PROMETHEUS:
            if (forced)
                break;
            hash ^= fhashes[mover][playerStateFlags[mover] & 1];
            hash ^= fhashes[mover][pieceIdx(og)];
            break;
        case EIRENE:
            if (forced)
                break;
            hash ^= fhashes[mover][playerStateFlags[mover] & 0x1f];
            hash ^= fhashes[mover][pieceIdx(og)];
            break;
        case BIA: {
            if (forced)
                break;
            // the cell beyond the destination, in the direction of the step
            int d = SantoriniConstants.nextCell[from][to];
            if (d == -1)
                break;
            int dg = board[d];
            int od = owner(dg);
            if (od <= 0 || od == mover || protectedCell(mover, d))
                break;
            hash ^= mhashes[od][d];	// subtract
            if (powers[od] == SantoriniPowers.HYDRA)
                hash ^= fhashes[od][playerStateFlags[od]] ^ fhashes[od][playerStateFlags[od] | (1 << pieceIdx(dg))];
            break;
        }
        case ECHO:
            if (!forced && (flags(og) & 3) == 0)
                hash ^= thashes[mover][from];
            break;
        case ODYSSEUS:
            if (forced) {
                int own = owner(og);
                if (own != mover && own != 0)
                    hash ^= fhashes[mover][(own - 1) * 5 + pieceIdx(og)];
            }
            break;
        case BOREAS:
            if (forced)
                hash ^= thashes[mover][to];
            break;
        default:
            break;
        }
        return hash;
    }

    @Override
    public int[] calcHeuristics() {
        return heuristics.calcHeuristics(this);
    }

    /**
     * Passes the turn for search and clears cached actions so they are generated again.
     */
    @Override
    public void nullMove() {
        heuristics.nullMove(this);
        histCount++;
        actions.clear();
        actionHashes = null;
    }

    @Override
    public boolean isStable() {
        return heuristics.isStable(this);
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
        return heuristics.recommendedMoveOrder(this, searchPlayer, maxDepth, currentDepth, numVisits);
    }

    @Override
    public boolean isHeuristic() {
        return true;
    }

    @Override
    public String getInitialStateDescription() {
        StringBuilder sb = new StringBuilder();
        for (int p = 1; p <= numPlayers; p++) {
            if (sb.length() > 0)
                sb.append("-");
            sb.append(powers[p]);
        }
        return sb.toString();
    }

    @Override
    public TurnType getTurnType() {
        // Random states are resolved with randomActionWeights.
        return state.isRandom ? TurnType.RANDOM : TurnType.CHOICE;
    }

    @Override
    public String getTurnTypeDescription() {
        return getTurnType().toString();
    }

    /**
     * Weights follow the order in which the generators add the actions.
     */
    @Override
    public double[] randomActionWeights() {
        double [] odds;
        if (state.isRandom) {
            switch (state) {
            // Tyche with a advance cards: the first action has weight a / (a + 1), e.g. 2 cards
            // give 2/3 and 1/3.
            case TYCHE_DRAW: {
                int advCards = playerStateFlags[mover] & 0x1f;
                if (advCards == 0)
                    return new double [] { 1.0 };
                double totalCards = advCards + 1.0;
                return new double [] { advCards / totalCards, 1.0 / totalCards };
            }
            case ICARUS_THROW:
                switch (powers[mover]) {
                // Choronzon with d = counter - 1: odds0 is the product of asc/under starting at
                // 5/7, odds1 sums the cases with one factor 2/under, and resign gets the rest. For
                // d = 2: 20/42 success, 20/42 failure, 2/42 resign.
                case CHORONZON: {
                    int d = (playerStateFlags[mover] & 0x1f) - 1;
                    double odds0 = 1.0;
                    double under = 7.0; 
                    double asc = 5.0;
                    for (int i = 0; i < d; i++) {
                        odds0 *= asc / under;
                        asc -= 1.0;
                        under -= 1.0;
                    }
                    double odds1 = 0.0;
                    for (int k = 0; k < d; k++) {
                        double odds1k = 1.0;
                        under = 7.0;
                        asc = 5.0;
                        for (int i = 0; i < d; i++) {
                            if (i == k)
                                odds1k *= 2.0 / under;
                            else {
                                odds1k *= asc / under;
                                asc -= 1.0;
                            }
                            under -= 1.0;
                        }
                        odds1 += odds1k;
                    }
                    double leftover = 1 - odds0 - odds1;
                    return new double [] { odds0, odds1, leftover };
                }
                case ICARUS: {
                    // Icarus: success 0.5^q with q = counter - 1, e.g. counter 3 gives 0.25.
                    int q = (playerStateFlags[mover] & 0x1f) - 1;
                    double p = Math.pow(0.5, q);
                    return new double [] { 1 - p, p };
                }
                case ICARUS_UNLIMITED: {
                    // Icarus Unlimited: 1/2, 1/4, ... 1/128 and a last 1/128, summing to 1.
                    odds = new double[8];
                    double p = 1.0 / 2;
                    for (int i = 0; i < 7; i++) {
                        odds[i] = p;
                        p *= 0.5;
                    }
                    odds[7] = odds[6];
                    return odds;
                }
                default:
                    throw new UnsupportedOperationException("Did not implement ICARUS_THROW for " + powers[mover]);
                }
            case KHIONE_THROW: {
                // Khione: each KhioneFreeze carries its own odds.
                generateActions();
                odds = new double[actions.size()];
                int i = 0;
                for (ActionInstance ai : actions)
                    odds[i++] = ((KhioneFreeze) ai).odds;
                return odds;
            }
            case CHAOS_DRAW:
            // Each chaos card is equally likely.
            case CHAOS_DRAW_EXTRA_TURN: {
                int ways = generateActions().size();
                odds = new double[ways];
                Arrays.fill(odds,  1.0 / ways);
                return odds;
            }
            default:
                throw new UnsupportedOperationException("Did not implement randomness for " + state);
            }
        } else {
            // Non-random states get uniform weights.
            odds = new double[numActions()];
            double p = 1.0 / odds.length;
            Arrays.fill(odds, p);
        }
        return odds;
    }
}
