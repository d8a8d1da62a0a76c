/*
 * Runs a configurable tafl board game for a minimax search engine. init reads piece placements and
 * rule flags from JSON into a packed board array, per-side bitboards and two running hashes.
 * generateActions lists sliding and jumping moves for each piece type, and applyAction lets each
 * action move pieces and call performCaptures. It then applies the repetition, no-capture and
 * length limits, recomputes king reachability, and either keeps the same mover for a berserk
 * follow-up capture or passes the turn. calcHeuristics scores a position for both sides, and
 * recommendedMoveOrder filters moves for the search. addPiece, removePiece, movePiece and
 * setWinner change the board, the bitboards and both hashes together, which keeps them in step.
 */
package game.tafl;

import aiai.core.action.ActionInstance;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.tafl.actions.CommanderMove;
import game.tafl.actions.GuardMove;
import game.tafl.actions.HirdmanMove;
import game.tafl.actions.KingMove;
import game.tafl.actions.KnightJump;
import game.tafl.actions.KnightMove;
import game.tafl.actions.Pass;
import game.tafl.actions.Resign;
import game.tafl.actions.SoldierMove;
import game.tafl.actions.TaflAction;
import game.tafl.actions.VariegatedMove;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class TaflGames
        extends BaseGame
        implements MinimaxGame {

    /**
     * Rule flags, cell tables and heuristic weights built in init. Copies share this object by
     * reference rather than duplicating it.
     */
    public TaflImmutables data;

    // Standard Piece Codes
    public static final int KING_TYPE = 1; // Defender only
    public static final int GUARD_TYPE = 2;
    public static final int SOLDIER_TYPE = 3;
    public static final int HIRDMAN_TYPE = 4;
    public static final int COMMANDER_TYPE = 5;
    public static final int VARIEGATED_TYPE = 6;
    public static final int KNIGHT_TYPE = 7;

    // 幾乎必勝時的額外分數
    private static final int DELAYED_WIN_WT = 1000000;

    // 無吃子步數雜湊表的大小
    private static final int MAX_MAX_MOVES_WITHOUT_CAPTURE = 2000;

    // Current state:
    public int king;
    /**
     * Each entry packs the owner into the bits above the low four and the piece type into the low
     * four bits. For example, owner 2 with type 3 is stored as 35, and 0 means an empty cell.
     */
    int[] board;
    /**
     * Cell of the piece that must keep capturing this turn, or -1 when no berserk follow-up is
     * pending.
     */
    private int berserkerCell;
    /**
     * Live piece counts per player, indexed by player id. It is seeded only from the JSON piece
     * lists, so the king is not included in it.
     */
    int[] actualPieceCounts;
    int movesWithoutCapture;
    /**
     * Every stateHash seen so far. It is allocated only when the no-repetition rule is on.
     */
    HashSet<Long> playHashes;
    int numKingMoves;
    IBitBoard2D kingsPath;
    /**
     * Tracks the same changes as hash except the moves-without-capture term, so positions that
     * differ only in that counter compare equal for repetition.
     */
    long stateHash;
    /**
     * mhashes is indexed by the current moves-without-capture count, and whashes by the winner id,
     * with draws folded to index 0.
     */
    long[] mhashes, whashes;
    private int reachableWins;
    private int kingfreedoms;

    /**
     * One move object is preallocated for every live from/to pair, so king and soldier moves reuse
     * instances instead of allocating on each generation. Copies share these tables by reference.
     */
    private KingMove[][] KING_MOVES;
    private SoldierMove[][] SOLDIER_MOVES;

    /**
     * Index 0 holds the king alone, and indexes 1 and 2 hold each player's other pieces.
     * calcFreedoms floods across these.
     */
    private IBitBoard2D[] bitboards;
    private String resultReason;

    /**
     * Leaves every field unset, so init must run before the game is used.
     */
    public TaflGames() {
    }

    @Override
    public TaflGames deepCopy() {
        return new TaflGames(this);
    }

    /**
     * The board, the counts and the bitboards are copied deeply so the copy can be played
     * independently. data, the move tables, the hash tables and kingsPath are shared, and
     * kingsPath is safe to share because setKingsPath replaces it rather than editing it.
     */
    public TaflGames(TaflGames that) {
        super(that);
        this.board = that.board.clone();
        this.actualPieceCounts = that.actualPieceCounts.clone();
        this.movesWithoutCapture = that.movesWithoutCapture;
        this.numKingMoves = that.numKingMoves;
        this.bitboards = new IBitBoard2D[that.bitboards.length];
        for (int i = 0; i < that.bitboards.length; i++) {
            this.bitboards[i] = that.bitboards[i].deepCopy();
        }
        this.king = that.king;
        this.berserkerCell = that.berserkerCell;
        this.kingsPath = that.kingsPath;
        this.stateHash = that.stateHash;

        this.data = that.data;
        this.resultReason = that.resultReason;
        this.reachableWins = that.reachableWins;
        this.kingfreedoms = that.kingfreedoms;

        this.KING_MOVES = that.KING_MOVES;
        this.SOLDIER_MOVES = that.SOLDIER_MOVES;

        this.actions.clear();
        this.actions.addAll(that.actions);
        this.actionHashes = (that.actionHashes == null)
                ? null
                : that.actionHashes.clone();
        this.mhashes = that.mhashes;
        this.whashes = that.whashes;
        // playHashes stays null in a copy when the repetition rule is off, matching init.
        if (data.noRepetitions) {
            this.playHashes = new HashSet<>(that.playHashes);
        }
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        // Pieces are placed before the base-camp loops below because those loops find attacker
        // cells by reading the board.
        this.board = new int[topology.cellCount()];
        this.data = new TaflImmutables(json, this);
        berserkerCell = -1;
        actualPieceCounts = new int[numPlayers + 1];
        bitboards = new IBitBoard2D[numPlayers + 1];
        for (int i = 0; i <= numPlayers; i++) {
            bitboards[i] = data.context.createBitBoard2D();
        }

        // The king defaults to the centre cell when the JSON gives no "king" entry.
        String kingCell = JSONUtilities.findString(json, "king", topology.cellToDescription(data.centreCell));
        king = topology.descriptionToCell(kingCell).cellId;
        // The king is added directly rather than through processPieceCells, so it is left out of
        // maxPieceCounts and actualPieceCounts.
        addPiece(king, data.defender, KING_TYPE);
        processPieceCells(json, "guard", data.defender, GUARD_TYPE);
        processPieceCells(json, "defenderGuard", data.defender, GUARD_TYPE);
        processPieceCells(json, "defender", data.defender, SOLDIER_TYPE);
        processPieceCells(json, "defenderSoldier", data.defender, SOLDIER_TYPE);
        processPieceCells(json, "defenderHirdman", data.defender, HIRDMAN_TYPE);
        processPieceCells(json, "defenderVariegated", data.defender, VARIEGATED_TYPE);
        processPieceCells(json, "defenderCommander", data.defender, COMMANDER_TYPE);
        processPieceCells(json, "defenderKnight", data.defender, KNIGHT_TYPE);
        processPieceCells(json, "attackerGuard", data.attacker, GUARD_TYPE);
        processPieceCells(json, "attacker", data.attacker, SOLDIER_TYPE);
        processPieceCells(json, "attackerSoldier", data.attacker, SOLDIER_TYPE);
        processPieceCells(json, "attackerHirdman", data.attacker, HIRDMAN_TYPE);
        processPieceCells(json, "attackerVariegated", data.attacker, VARIEGATED_TYPE);
        processPieceCells(json, "attackerCommander", data.attacker, COMMANDER_TYPE);
        processPieceCells(json, "attackerKnight", data.attacker, KNIGHT_TYPE);

        // Every base camp blocks everyone:
        if (data.blockingBaseCamps) {
            // Every cell an attacker starts on becomes blocked and an invalid endpoint for the
            // king table (index 0) and for both sides. This holds even after its attacker has left
            // the cell.
            for (int cell : topology.liveCells()) {
                if (who(cell) == data.attacker) {
                    data.blockedCells[0][cell] = true;
                    data.blockedCells[data.defender][cell] = true;
                    data.blockedCells[data.attacker][cell] = true;
                    data.invalidEndpoints[0][cell] = true;
                    data.invalidEndpoints[data.defender][cell] = true;
                    data.invalidEndpoints[data.attacker][cell] = true;
                }
            }
        }

        // Every base camp is hostile:
        if (data.hostileBaseCamps) {
            for (int cell : topology.liveCells()) {
                if (who(cell) == data.attacker) {
                    data.hostileCells[0][cell] = true;
                    data.hostileCells[data.defender][cell] = true;
                    data.hostileCells[data.attacker][cell] = true;
                }
            }
        }

        // The set is seeded after all pieces are placed, so the starting position's hash is
        // included in it.
        if (data.noRepetitions) {
            playHashes = new HashSet<>();
            playHashes.add(hash);
        }

        KING_MOVES = new KingMove[topology.cellCount()][topology.cellCount()];
        SOLDIER_MOVES = new SoldierMove[topology.cellCount()][topology.cellCount()];
        for (int i : topology.liveCells()) {
            for (int j : topology.liveCells()) {
                KING_MOVES[i][j] = new KingMove(i, j);
                SOLDIER_MOVES[i][j] = new SoldierMove(i, j);
            }
        }
        // The king's lines and flood-fill values must exist before the first generateActions or
        // calcHeuristics call reads them.
        setKingsPath();
        calcFreedoms();
    }

    /**
     * Each cell listed under key gets a piece of the given owner and type and raises both the
     * maximum and the live count for that owner. A missing key adds nothing.
     */
    private void processPieceCells(Object json, String key, int who, int type) {
        String[] cellnames = JSONUtilities.findStringArray(json, key);
        if (cellnames == null) {
            return;
        }
        for (int i = 0; i < cellnames.length; i++) {
            int cell = topology.descriptionToCell(cellnames[i]).cellId;
            addPiece(cell, who, type);
            data.maxPieceCounts[who]++;
            actualPieceCounts[who]++;
        }
    } // end processPieceCells()

    int who(int cell) {
        return board[cell] >>> 4;
    }

    int type(int cell) {
        return board[cell] & 0x0F;
    }

    /**
     * Does not change any piece count. The king always lands in bitboard 0 whatever its owner.
     */
    public void addPiece(int cell, int who, int type) {
        int value = (who << 4) | type;
        board[cell] = value;
        modifyAllHashes(hashes[value][cell]);
        bitboards[type == KING_TYPE ? 0 : who].set(cell);
    }

    /**
     * Any removal counts as a capture, so the no-capture counter is reset to 0 and its hash term
     * is swapped to match.
     */
    public void removePiece(int cell) {
        int who = who(cell);
        bitboards[who].clear(cell);
        actualPieceCounts[who]--;
        modifyAllHashes(hashes[board[cell]][cell]);
        board[cell] = 0;

        modifyFullHash(mhashes[movesWithoutCapture]); // 之前的
        movesWithoutCapture = 0;
        modifyFullHash(mhashes[movesWithoutCapture]); // 之後的
    }

    /**
     * Moves the packed value unchanged and swaps its hash term from the old cell to the new one.
     * It does not check captures or touch the no-capture counter.
     */
    public void movePiece(int from, int to) {
        int val = board[from];
        int index = type(from) == KING_TYPE ? 0 : who(from);
        modifyAllHashes(hashes[val][from]);
        board[from] = 0;
        bitboards[index].clear(from);
        bitboards[index].set(to);
        board[to] = val;
        modifyAllHashes(hashes[val][to]);
    }

    @Override
    public List<ActionInstance> generateActions() {
        // The cached list is returned as it stands until something clears it, for example
        // nullMove.
        if (!actions.isEmpty()) {
            return actions;
        }
        // With no berserk follow-up pending, the king is generated first so that its moves fill
        // indexes 0 to numKingMoves-1. recommendedMoveOrder relies on that. On the attacker's turn
        // numKingMoves is 0.
        if (berserkerCell < 0) {
            if (mover == data.defender) {
                generate(king);
            }
            numKingMoves = actions.size();
            for (int cell : topology.liveCells()) {
                if (cell == king) {
                    continue;
                }
                if (who(cell) == mover) {
                    generate(cell);
                }
            }
        } else {
            // During a berserk follow-up only the berserker may act: only its capturing moves are
            // kept, and Pass lets the player stop.
            generate(berserkerCell);
            removeNonCaptures();
            actions.add(new Pass());
        }
        // A side with no legal move receives only Resign.
        if (actions.isEmpty()) {
            actions.add(new Resign());
        }
        return actions;
    }

    /**
     * Applies each action to a fresh deep copy and drops those whose apply reports no capture. It
     * walks backwards so each removal does not shift entries still to be checked.
     */
    private void removeNonCaptures() {
        for (int i = actions.size() - 1; i >= 0; i--) {
            TaflAction action = (TaflAction) actions.get(i);
            TaflGames game = this.deepCopy();
            if (!action.apply(game)) {
                actions.remove(i);
            }
        }
    }

    private void generate(int cell) {
        switch (type(cell)) {
            case KING_TYPE:
                generateKingMoves(cell);
                break;
            case GUARD_TYPE:
                generateGuardMoves(cell);
                break;
            case SOLDIER_TYPE:
                generateSoldierMoves(cell);
                break;
            case HIRDMAN_TYPE:
                generateHirdmanMoves(cell);
                break;
            case COMMANDER_TYPE:
                generateCommanderMoves(cell);
                break;
            case VARIEGATED_TYPE:
                generateVariegatedMoves(cell);
                break;
            case KNIGHT_TYPE:
                generateKnightMoves(cell);
                break;
        }
    }

    /**
     * Slides along each ray until it meets an occupied or blocked cell or uses up kingRange steps.
     * Cells marked as invalid endpoints are passed through but never added as destinations. Index
     * 0 of the tables is the king's own rule set.
     */
    final private void generateKingMoves(int from) {
        for (int[] ray : topology.radials()[from]) {
            int count = 0;
            for (int cell : ray) {
                if ((board[cell] == 0) && !data.blockedCells[0][cell]) {
                    if (!data.invalidEndpoints[0][cell]) {
                        actions.add(KING_MOVES[from][cell]);
                    }
                    if (++count >= data.kingRange) {
                        break;
                    }
                } else {
                    break;
                }
            }
            // 特殊規則: 國王跳鐵
            if (data.jumpingKing && ray.length > 1) {
                // The jump leaps over an enemy soldier next to the king onto the empty cell behind
                // it. It is allowed only from the centre or when it lands on an escape cell.
                int via = ray[0], to = ray[1];
                if (board[to] == 0 && isEnemySoldier(via)) {
                    if (!data.blockedCells[0][via] && !data.invalidEndpoints[0][to]) {
                        if (from == data.centreCell || data.escapeCells[to]) {
                            actions.add(new KnightJump(from, ray[0], ray[1]));
                        }
                    }
                }
            }
        }
    } // end generateKingMoves()

    /**
     * Uses the same sliding walk as the king, but with the mover's tables and pieceRange.
     */
    final private void generateVariegatedMoves(int pieceCell) {
        for (int[] ray : topology.radials()[pieceCell]) {
            int count = 0;
            for (int cell : ray) {
                if ((board[cell] == 0) && !data.blockedCells[mover][cell]) {
                    if (!data.invalidEndpoints[mover][cell]) {
                        actions.add(new VariegatedMove(pieceCell, cell));
                    }
                    if (++count >= data.pieceRange) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    } // end generateVariegatedMoves()

    final private void generateGuardMoves(int pieceCell) {
        for (int[] ray : topology.radials()[pieceCell]) {
            int count = 0;
            for (int cell : ray) {
                if ((board[cell] == 0) && !data.blockedCells[mover][cell]) {
                    if (!data.invalidEndpoints[mover][cell]) {
                        actions.add(new GuardMove(pieceCell, cell));
                    }
                    if (++count >= data.pieceRange) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    } // end generateGuardMoves()

    /**
     * With pieceRange 1, each ray yields at most its first empty cell. A larger range lets the
     * piece keep sliding until something stops it.
     */
    final private void generateSoldierMoves(int pieceCell) {
        for (int[] ray : topology.radials()[pieceCell]) {
            int count = 0;
            for (int cell : ray) {
                if ((board[cell] == 0) && !data.blockedCells[mover][cell]) {
                    if (!data.invalidEndpoints[mover][cell]) {
                        // Slight memory saving optimisation:
                        actions.add(SOLDIER_MOVES[pieceCell][cell]);
                    }
                    if (++count >= data.pieceRange) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    } // end generateSoldierMoves()

    final private void generateHirdmanMoves(int pieceCell) {
        for (int[] ray : topology.radials()[pieceCell]) {
            int count = 0;
            for (int cell : ray) {
                if ((board[cell] == 0) && !data.blockedCells[mover][cell]) {
                    if (!data.invalidEndpoints[mover][cell]) {
                        actions.add(new HirdmanMove(pieceCell, cell));
                    }
                    if (++count >= data.pieceRange) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    } // end generateHirdmanMoves()

    /**
     * Commander moves also include a jump over an adjacent enemy soldier to the empty cell behind
     * it, encoded as a plain CommanderMove to the far cell.
     */
    final private void generateCommanderMoves(int pieceCell) {
        for (int[] ray : topology.radials()[pieceCell]) {
            int count = 0;
            for (int cell : ray) {
                if ((board[cell] == 0) && !data.blockedCells[mover][cell]) {
                    if (!data.invalidEndpoints[mover][cell]) {
                        actions.add(new CommanderMove(pieceCell, cell));
                    }
                    if (++count >= data.pieceRange) {
                        break;
                    }
                } else {
                    break;
                }
            }
            // 再次: 指揮官可以以跳鐵代替:
            if (ray.length > 1 && board[ray[1]] == 0
                    && isEnemySoldier(ray[0]) && !data.blockedCells[mover][ray[0]]
                    && !data.invalidEndpoints[mover][ray[1]]) {
                actions.add(new CommanderMove(pieceCell, ray[1]));
            }
        }
    } // end generateCommanderMoves()

    private boolean isEnemySoldier(int cell) {
        // mover ^ 3 swaps the two player ids, mapping 1 to 2 and 2 to 1.
        if (who(cell) == (mover ^ 3) && type(cell) == SOLDIER_TYPE) {
            return true;
        }
        return false;
    }

    /**
     * Like the commander, the knight slides and may also jump an adjacent enemy soldier, recorded
     * as a KnightJump through that cell.
     */
    final private void generateKnightMoves(int pieceCell) {
        for (int[] ray : topology.radials()[pieceCell]) {
            int count = 0;
            for (int cell : ray) {
                if ((board[cell] == 0) && !data.blockedCells[mover][cell]) {
                    if (!data.invalidEndpoints[mover][cell]) {
                        actions.add(new KnightMove(pieceCell, cell));
                    }
                    if (++count >= data.pieceRange) {
                        break;
                    }
                } else {
                    break;
                }
            }
            // 又一次: 騎士可以跳鐵:
            if (ray.length > 1 && board[ray[1]] == 0
                    && isEnemySoldier(ray[0]) && !data.blockedCells[mover][ray[0]]
                    && !data.invalidEndpoints[mover][ray[1]]) {
                actions.add(new KnightJump(pieceCell, ray[0], ray[1]));
            }
        }
    } // end generateKnightMoves()

    @Override
    public void applyAction(ActionInstance ai) {
        // The previous turn's berserker marker is taken out of both hashes before the action runs,
        // so a marker is hashed only while a follow-up is pending.
        if (berserkerCell >= 0) {
            modifyAllHashes(hashes[0][berserkerCell]);
        }
        berserkerCell = -1;
        TaflAction action = (TaflAction) ai;
        // apply moves the piece and reports whether anything was captured, which drives the
        // berserk check below.
        boolean wasCapture = action.apply(this);

        // HashSet.add returns false when stateHash was already present, so a repeated position
        // ends the game as a draw or as a loss for the mover.
        if (stillPlaying() && data.noRepetitions && !playHashes.add(stateHash)) {
            if (data.drawFortsAllowed) {
                drawGame("Draw fort constructed.");
            } else {
                forfeitGame("Loss by repetition.");
            }
        }
        modifyFullHash(mhashes[movesWithoutCapture]); // 之前的
        // Because && short-circuits, the counter never increments when the limit is 0. If a
        // capture reset it to 0, it becomes 1 here. With a limit of 50 the draw comes when the
        // counter reaches 51.
        if (stillPlaying() && data.maxMovesWithoutCapture > 0 && ++movesWithoutCapture > data.maxMovesWithoutCapture) {
            drawGame(data.maxMovesWithoutCapture + " moves without capture.");
        }
        modifyFullHash(mhashes[movesWithoutCapture]); // 之後的
        // maxMoves of 0 disables the game-length limit.
        if (stillPlaying() && maxMoves > 0 && histCount > maxMoves) {
            drawGame("Game length limit exceeded.");
        }
        if (stillPlaying()) {
            // calcFreedoms can end the game through the surround or exit-fort rules. Both calls
            // also refresh values used by the heuristic and by move filtering.
            calcFreedoms();
            setKingsPath();
        }
        // After a capture that can be followed by another, the same player stays to move and the
        // landing cell is hashed as the berserker, so the follow-up is a distinct position.
        if (stillPlaying() && data.berserkCaptures && wasCapture && canCaptureAgain(action.toCell(this))) {
            berserkerCell = action.toCell(this);
            modifyAllHashes(hashes[0][berserkerCell]);
            return;
        }
        // The old mover's hash term is removed before advancing and the new one added after, so
        // exactly one player term stays in the hash.
        modifyAllHashes(phashes[mover]);
        advancePlayer();
        modifyAllHashes(phashes[mover]);
    }

    private final boolean stillPlaying() {
        // A winner of 0 means undecided. Draws are stored as -1, so they also end play.
        if (winner == 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean canCaptureAgain(int cell) {
        // The copy still has the current mover, since the player has not advanced yet, so generate
        // produces that piece's own moves.
        TaflGames game = this.deepCopy();
        game.actions.clear();
        game.generate(cell);
        game.removeNonCaptures();
        // generate and removeNonCaptures leave only capturing moves, and applyAction adds Pass
        // only in the berserk branch. A count above 0 therefore means at least one capturing move
        // is available.
        if (game.actions.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getPlayerName(int playerId) {
        if (playerId == data.attacker) {
            return "Attacker";
        }
        if (playerId == data.defender) {
            return "Defender";
        }
        return super.getPlayerName(playerId);
    }

    /**
     * Checks the four orthogonal neighbours of the landing cell. For each one holding an enemy
     * piece, it tries the normal capture rules first, and tries a shield wall only when those
     * fail.
     */
    public boolean performCaptures(int to, int type) {
        boolean isCapture = false;
        int enemy = mover ^ 3;
        for (int d = 0; d < 4; d++) {
            int victimCell = topology.adjacencies()[to][d];
            if (victimCell >= 0 && who(victimCell) == enemy) {
                boolean captured
                        = checkCapture(to, type, d)
                        || (data.shieldWallsAllowed && checkShieldWallCapture(to, type, d));
                isCapture |= captured;
            }
        }
        return isCapture;
    }

    /**
     * An off-board cell (negative id) is hostile only when edge captures are enabled. Guards are
     * never captured. An enabled centre is hostile except when the defender is moving and the king
     * stands on it. Otherwise the victim side's hostile-cell table is used, with the king's own
     * table for the king, or a capturing piece of the mover.
     */
    private boolean isHostileSquare(int cell, int victimType) {
        if (cell < 0) {
            return data.custodialCaptureWithEdge;
        } // 以邊綁架
        if (victimType == GUARD_TYPE) {
            return false;
        } // 衛兵不會被綁架
        if (data.captureAgainstCentre && cell == data.centreCell) {
            if (mover == data.defender && cell == king) // 國王不會抓住自己
            {
                return false;
            }
            return true;
        }
        if (victimType == KING_TYPE) {
            if (data.hostileCells[0][cell] || isHostilePiece(cell)) {
                return true;
            } else {
                return false;
            }
        } else {
            if (data.hostileCells[mover ^ 3][cell] || isHostilePiece(cell)) {
                return true;
            } else {
                return false;
            }
        }
    } // end isHostileSquare()

    /**
     * A square counts as a hostile piece when it holds a mover's piece that is not a guard; the
     * king counts only when kingCanCapture is set.
     */
    private boolean isHostilePiece(int cell) {
        if (who(cell) == mover && type(cell) != GUARD_TYPE
                && (type(cell) != KING_TYPE || data.kingCanCapture)) {
            return true;
        }
        return false;
    }

    /**
     * Only applies when the capturing piece stands on a border cell. Starting next to it, every
     * cell up to the first hostile square must hold an enemy, and each of those cells must have
     * the mover's pieces or the board edge on both flanks. Then every piece in that run except
     * kings and guards is removed.
     */
    private boolean checkShieldWallCapture(int attackerCell, int attackerType, int dirn) {
        if (!isBorder(attackerCell)) {
            return false;
        }
        int enemy = mover ^ 3;
        int[] ray = topology.radials()[attackerCell][dirn];
        for (int r : ray) {
            if (isHostileSquare(r, SOLDIER_TYPE)) {
                break;
            }
            int left = topology.adjacencies()[r][L[dirn]];
            int right = topology.adjacencies()[r][R[dirn]];
            if (who(r) != enemy) {
                return false;
            }
            if (left >= 0 && who(left) != mover) {
                return false;
            }
            if (right >= 0 && who(right) != mover) {
                return false;
            }
        }
        for (int r : ray) {
            if (isHostileSquare(r, SOLDIER_TYPE)) {
                break;
            }
            switch (type(r)) {
                case KING_TYPE:
                case GUARD_TYPE:
                    break;
                default:
                    removePiece(r);
            }
        }
        return true;
    }

    /**
     * L[d] and R[d] are the adjacency indexes one step before and after d in cyclic order. For d =
     * 0 they are 3 and 1, and the shield wall uses them as the two flanks.
     */
    private static final int[] L = new int[]{3, 0, 1, 2}, R = new int[]{1, 2, 3, 0};

    /**
     * A cell with fewer than four neighbours is treated as lying on the board edge.
     */
    private boolean isBorder(int attackerCell) {
        if (topology.neighbours()[attackerCell].length < 4) {
            return true;
        }
        return false;
    }

    /**
     * The ray from the attacker in direction dirn starts at the victim, and the cell beyond it is
     * the far side of the sandwich. That cell is -1 when the victim is on the edge, so
     * isHostileSquare applies the edge rule to it.
     */
    private boolean checkCapture(int attackerCell, int attackerType, int dirn) {
        int[] ray = topology.radials()[attackerCell][dirn];
        int victimCell = ray[0];
        int victimType = type(victimCell);
        int sandwichCell = (ray.length > 1) ? ray[1] : -1;
        int[] adj = topology.adjacencies()[victimCell];

        switch (victimType) {
            case KING_TYPE:
                // Capturing the king ends the game through setWinner and leaves the king on the
                // board.
                switch (data.kingCapture) {
                    case TRAP:
                        return checkKingTrapCapture(adj);
                    case CUSTODY:
                        return checkKingCustodyCapture(attackerCell, sandwichCell);
                    case HISTORIC:
                        return adjacentOrInCentre(victimCell, adj)
                                ? checkKingTrapCapture(adj)
                                : checkKingCustodyCapture(attackerCell, sandwichCell);
                    default:
                        return false;
                }
            case GUARD_TYPE:
                return false;
            // A hirdman needs at least three hostile neighbours. For example, on an edge with edge
            // capture enabled, two capturing pieces plus the off-board side reach 3.
            case HIRDMAN_TYPE: {
                int count = 0;
                for (int cell : adj) {
                    if (isHostileSquare(cell, victimType)) {
                        count++;
                    }
                }
                if (count >= 3) {
                    removePiece(victimCell);
                    return true;
                }
                return false;
            }
            default:
                // A custodial capture needs hostile squares on both sides of the victim, and the
                // attacker's own cell counts as one of them.
                boolean isCaptured
                        = isHostileSquare(attackerCell, victimType)
                        && isHostileSquare(sandwichCell, victimType);
                if (isCaptured) {
                    removePiece(victimCell);

                    // 變擺魚的特殊規則
                    if (victimType == VARIEGATED_TYPE) {
                        // A captured variegated piece normally switches sides and reappears for
                        // the mover. It stays removed only when variegatedKills is on and both
                        // flanking pieces are variegated.
                        if (!data.variegatedKills || attackerType != VARIEGATED_TYPE
                                || ray.length < 2 || type(ray[1]) != VARIEGATED_TYPE) {
                            addPiece(victimCell, mover, victimType);
                        }
                    }
                    return true;
                }
                return false;
        }
    }

    /**
     * Returns true when the cell is the centre or touches it. The HISTORIC rule uses this to
     * choose full surround over custody.
     */
    private boolean adjacentOrInCentre(int pos, int[] adj) {
        for (int cell : adj) {
            if (cell == data.centreCell) {
                return true;
            }
        }
        if (pos == data.centreCell) {
            return true;
        }
        return false;
    }

    /**
     * Every adjacent entry, including off-board ones, must be hostile to the king for the trap to
     * close.
     */
    private boolean checkKingTrapCapture(int[] adj) {
        boolean isCaptured = true;
        for (int test : adj) {
            isCaptured = isCaptured && isHostileSquare(test, KING_TYPE);
        }
        if (isCaptured) {
            setWinner(data.attacker, "The King is dead.");
            return true;
        }
        return false;
    }

    /**
     * Applies the same two-sided sandwich used for ordinary pieces, but with the king's
     * hostile-cell table.
     */
    private boolean checkKingCustodyCapture(int attackerCell, int sandwichCell) {
        boolean isCaptured
                = isHostileSquare(attackerCell, KING_TYPE)
                && isHostileSquare(sandwichCell, KING_TYPE);
        if (isCaptured) {
            setWinner(data.attacker, "The King is dead.");
            return true;
        }
        return isCaptured;
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new TaflManSkin());
        return skins;
    } // end skins()

    @Override
    public String stateDescription() {
        if (!stillPlaying()) {
            return super.stateDescription() + "\n" + resultReason;
        } else {
            return super.stateDescription();
        }
    }
    
    /**
     * Attacker pieces are drawn with skin side 1 and defender pieces with side 0, keyed by their
     * piece type.
     */
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        for (int cell : topology.liveCells()) {
            if (who(cell) != 0) {
                if (who(cell) == data.attacker) {
                    drawables.add(
                        new DrawableItem(cell, 
                            TaflManSkin.key(data.isNauticalTheme, 1, type(cell)))
                    );
                }
                if (who(cell) == data.defender) {
                    drawables.add(
                        new DrawableItem(cell, 
                            TaflManSkin.key(data.isNauticalTheme, 0, type(cell)))
                    );
                }
            }
        }
       return drawables;
    } // end drawables()

    /**
     * Counts pieces by owner straight from the board, so unlike actualPieceCounts this total
     * includes the king.
     */
    @Override
    public int[] getOwnedPieceCounts() {
        int[] count = new int[numPlayers + 1];
        for (int cell = 0; cell < board.length; cell++) {
            if (board[cell] > 0) {
                count[who(cell)]++;
            }
        }
        return count;
    }

    // Zobrist
    // 另有勝方雜湊與無吃子步數雜湊.
    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim) {
        Random r = HashGenerator.classRng(this.getClass());
        // 48 rows cover every packed board value with an owner from 0 to 2, the largest being 39.
        // Row 0 is never used for a real piece, so it is reused as the berserker marker.
        hashes = HashGenerator.hashArray2D(r, 48, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        whashes = HashGenerator.hashArray1D(r, playerDim + 2);
        // One value for each possible no-capture count, from 0 to 1999.
        mhashes = HashGenerator.hashArray1D(r, MAX_MAX_MOVES_WITHOUT_CAPTURE);
    }

    @Override
    public int[] calcHeuristics() {

        int[] scores = new int[3];

        // 國王位置 (守方)
        scores[data.defender] += data.kingPosWt * data.kingLocationWeights[king];

        int escapes = 0, blockedRays = 0;
        // For each ray from the king, escape cells are counted up to the first attacker piece;
        // defender pieces do not stop the scan. A ray that meets an attacker also adds to
        // blockedRays.
        for (int[] ray : topology.radials()[king]) {
            for (int r : ray) {
                if (who(r) == data.attacker) {
                    blockedRays++;
                    break;
                }
                if (data.escapeCells[r]) {
                    escapes++;
                }
            }
        }
        // 守方考慮逃生路線...
        scores[data.defender] += data.defenderLosWt * escapes;

        if (escapes > 1) {
            // 如果我地將會有超過1中逃生方法, 就要考慮下一回合
            // 對手可能會對住關心
            scores[data.defender] += DELAYED_WIN_WT;
        }

        // 反之:
        scores[data.defender] += data.reachableWinsWt * reachableWins;
        if (reachableWins == 0) {
            scores[data.attacker] += DELAYED_WIN_WT / 10;
        }

        // 國王嘅自由度都頗有效:
        scores[data.defender] += data.kingFreedomWt * kingfreedoms / topology.liveCells().length;

        // ... and screwing up our freedom is quite fun:
        scores[data.attacker] += data.directBlockWt * blockedRays;

        // King liberties: empty neighbouring cells.
        int libCt = 0;
        for (int c : topology.neighbours()[king]) {
            if (board[c] == 0) {
                libCt++;
            }
        } // 只係跟住自由度變化黎調 score...
        scores[data.defender] += data.kingLibertyWt * libCt;

        // The per-row and per-column extremes below hold cell ids rather than coordinates. 0 marks
        // a row or column with no piece of that side yet.
        int ROWS = topology.dimensions()[1], COLS = topology.dimensions()[0];
        int[][] rightmost = new int[numPlayers + 1][ROWS];
        int[][] leftmost = new int[numPlayers + 1][ROWS];
        int[][] countPerRow = new int[numPlayers + 1][ROWS];
        int[][] upmost = new int[numPlayers + 1][COLS];
        int[][] bottommost = new int[numPlayers + 1][COLS];
        int[][] countPerCol = new int[numPlayers + 1][COLS];
        int[] pieceCounts = new int[numPlayers + 1];
        int[] pieceScores = new int[numPlayers + 1];

        for (int cell = 0; cell < board.length; cell++) {
            if (board[cell] <= 0) {
                continue;
            }
            int who = who(cell);
            int[] coords = topology.getCell(cell).gridPos;
            upmost[who][coords[0]] = upmost(upmost[who][coords[0]], cell);
            bottommost[who][coords[0]] = bottommost(bottommost[who][coords[0]], cell);
            countPerCol[who][coords[0]]++;
            rightmost[who][coords[1]] = rightmost(rightmost[who][coords[1]], cell);
            leftmost[who][coords[1]] = leftmost(leftmost[who][coords[1]], cell);
            countPerRow[who][coords[1]]++;
            pieceCounts[who]++;
            pieceScores[who] += (who == data.attacker)
                    ? data.attackerPieceWt
                    : data.defenderPieceWt;
            if (type(cell) == KING_TYPE) {
                pieceScores[data.defender] += data.pieceSquareTable[0][cell];
            } else {
                pieceScores[who] += data.pieceSquareTable[who][cell];
            }
        }

        scores[0] += pieceScores[0];
        // Each side's material and piece-square total is divided by its starting count. For
        // example, 24 attackers at weight 100 with no table bonus give 2400 / 24 = 100.
        scores[1] += pieceScores[1] / data.maxPieceCounts[1];
        scores[2] += pieceScores[2] / data.maxPieceCounts[2];

        for (int who = 1; who <= 2; who++) {
            // Integer halves and quarters of the starting count: with 24 pieces, 12 or fewer costs
            // decimatedPenalty and 6 or fewer also costs annihilatedPenalty.
            if (pieceCounts[who] <= (data.maxPieceCounts[who] / 2)) {
                scores[who] -= data.decimatedPenalty;
            }
            if (pieceCounts[who] <= (data.maxPieceCounts[who] / 4)) {
                scores[who] -= data.annihilatedPenalty;
            }
        }

        // Our machine loves to control all columns and rows - they're great
        // places to make a fort of course, but also important in hunting
        // for victims:
        for (int col = 0; col < COLS; col++) {
            // A line holding only defender pieces scores the full controlledLineWt, while one
            // holding only attacker pieces scores half of it.
            if (countPerCol[data.attacker][col] == 0 && countPerCol[data.defender][col] > 0) {
                scores[data.defender] += data.controlledLineWt;
            }
            if (countPerCol[data.defender][col] == 0 && countPerCol[data.attacker][col] > 0) {
                scores[data.attacker] += (data.controlledLineWt / 2);
            }
            if (upmost[data.defender][col] > upmost[data.attacker][col]) {
                scores[data.defender] += data.outsideCordonWt;
            }
            // The second test also rewards the defender when the attacker has no piece in the
            // column at all (extreme still 0) but the defender does.
            if (bottommost[data.defender][col] < bottommost[data.attacker][col]
                    || (bottommost[data.attacker][col] == 0 && bottommost[data.defender][col] != 0)) {
                scores[data.defender] += data.outsideCordonWt;
            }
        }
        for (int row = 0; row < ROWS; row++) {
            if (countPerRow[data.attacker][row] == 0 && countPerRow[data.defender][row] > 0) {
                scores[data.defender] += data.controlledLineWt;
            }
            if (countPerRow[data.defender][row] == 0 && countPerRow[data.attacker][row] > 0) {
                scores[data.attacker] += (data.controlledLineWt / 2);
            }
            if (rightmost[data.defender][row] > rightmost[data.attacker][row]) {
                scores[data.defender] += data.outsideCordonWt;
            }
            if (leftmost[data.defender][row] < leftmost[data.attacker][row]
                    || (leftmost[data.attacker][row] == 0 && leftmost[data.defender][row] != 0)) {
                scores[data.defender] += data.outsideCordonWt;
            }
        }

        return scores;
    } // end calcHeuristics()

    private static int upmost(int oldVal, int cell) {
        return Math.max(oldVal, cell);
    }

    /**
     * A stored 0 means no value yet, so the first cell seen replaces it.
     */
    private static int bottommost(int oldVal, int cell) {
        if (oldVal == 0) {
            return cell;
        }
        return Math.min(oldVal, cell);
    }

    private static int leftmost(int oldVal, int cell) {
        if (oldVal == 0) {
            return cell;
        }
        return Math.min(oldVal, cell);
    }

    private static int rightmost(int oldVal, int cell) {
        return Math.max(oldVal, cell);
    }

    /**
     * Passes the turn without moving. It swaps the player hash term, clears any berserker marker
     * and drops the cached actions and their hashes, so the next generateActions rebuilds them.
     */
    @Override
    public void nullMove() {
        modifyAllHashes(phashes[mover]);
        advancePlayer();
        modifyAllHashes(phashes[mover]);
        if (berserkerCell >= 0) {
            modifyAllHashes(hashes[0][berserkerCell]);
        }
        berserkerCell = -1;
        histCount++;
        actions.clear();
        actionHashes = null;
    }

    @Override
    public boolean isStable() {
        return true;
    }

    @Override
    public boolean isHeuristic() {
        return true;
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
        // A single action needs no ordering, so an empty array is returned.
        if (numActions() == 1) {
            return new int[0];
        }
        if (!data.filterMoves) {
            return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
        }
        // The king moves' count is passed along so that the permutation can treat the first
        // numKingMoves entries, the king moves placed first by generateActions, as a separate
        // group.
        int[] order = FastMaths.permutationWithPartition(ThreadLocalRandom.current(), numActions(), numKingMoves);

        // 這個量. 計算可能的國王移動的數字 - 請參閱generateActions()
        int end = order.length;
        int oidx = 0;
        // Compacts the important moves to the front. For example, with order [4,1,3,0] where moves
        // 1 and 0 are unimportant, slot 1 takes 0, then takes 3, and end stops at 2, giving [4,3].
        while (oidx < end) {
            if (isImportantMove(actions.get(order[oidx]))) {
                oidx++;
                continue;
            }
            // Replace with the last candidate and re-check this slot.
            order[oidx] = order[--end];
        }
        // When nothing or everything passed the filter, the full permutation is returned so the
        // search still has moves.
        return (end == 0 || end == order.length) ? order : Arrays.copyOf(order, end);
    } // end recommendedMoveOrder()

    /**
     * 篩選。移動到國王的路徑或相鄰的位置;捕獲 到 較大的位置值增益
     */
    private boolean isImportantMove(ActionInstance ai) {
        // A move counts when it is made by the king, or when it lands on one of the king's open
        // lines, next to an enemy, or on a cell with a higher piece-square value. A negative
        // destination rules out the last three tests.
        int to = ai.toCell(this), from = ai.fromCell(this);
        if (from == king || (to >= 0 && (kingsPath.get(to) || maybeCapture(to) || bigGain(from,to)))) {
            return true;
        }
        return false;
    }

    /**
     * 比較進攻/防禦硬幣的gain方法.
     */
    private boolean bigGain(int from, int to) {
        // Actions without real from or to cells, such as Pass or Resign, never count as a gain.
        if( from < 0 || to < 0 ) {
            return false;
        }
        if( data.pieceSquareTable[mover][to] - data.pieceSquareTable[mover][from] > 0 ) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 檢查 是不是一個敵人在旁邊, 結合一個暴力的評估
     * 就包到"IMPORTANT"
     */
    private boolean maybeCapture(int cell) {
        // Being next to an enemy is only a cheap hint that a capture might follow; the capture
        // itself is not checked.
        for (int ncell : topology.neighbours()[cell]) {
            if (who(ncell) == (mover ^ 3)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void prepareForSearch() {
    }

    /**
     * Marks the empty cells the king can see along each ray, stopping before the first occupied
     * cell. It builds a new bitboard each time rather than editing the old one.
     */
    private void setKingsPath() {
        IBitBoard2D path = data.context.createBitBoard2D();
        for (int[] ray : topology.radials()[king]) {
            for (int r : ray) {
                if (board[r] != 0) {
                    break;
                }
                path.set(r);
            }
        }
        kingsPath = path;
    }

    private void calcFreedoms() {
        // The flood starts from the king and spreads through cells that hold no non-king piece.
        // The result gives the number of cells the king can reach, counting its own, and how many
        // of them are escapes.
        IBitBoard2D visited = bitboards[0].deepCopy();
        IBitBoard2D empty = bitboards[1].deepCopy();
        empty.or(bitboards[2]);
        empty.flip(data.context);
        accrete(visited, empty);
        kingfreedoms = visited.cardinality();
        IBitBoard2D corners = data.escapes.deepCopy();
        corners.and(visited);
        reachableWins = corners.cardinality();

        // Surrounded?
        if (data.surroundingWins) {
            // The flood here is blocked only by attackers. If it reaches no escape and contains
            // every defender piece, the attackers have enclosed the whole defence and win.
            visited = bitboards[0].deepCopy();
            IBitBoard2D interior = bitboards[data.attacker].deepCopy();
            interior.flip(data.context);
            accrete(visited, interior);
            IBitBoard2D internalDefenders = bitboards[data.defender].deepCopy();
            internalDefenders.and(visited);

            // Any exit?
            corners = data.escapes.deepCopy();
            corners.and(visited);
            if (corners.cardinality() == 0
                    && internalDefenders.equals(bitboards[data.defender])) {
                setWinner(data.attacker, "The king and all defenders are surrounded.");
            }
        }

        // Building a fort along the edge:
        if (data.exitFortsWin) {
            // The exit-fort test needs the king on a border cell with at least one empty
            // neighbour, and returns early otherwise.
            if (!isBorder(king)) {
                return;
            }

            // There must be at least one adjacent vacant square for victory...
            int kingVacancies = 0;
            for (int ncell : topology.neighbours()[king]) {
                if (board[ncell] == 0) {
                    kingVacancies++;
                }
            }
            if (kingVacancies <= 0) {
                return;
            }
            // The flood from the king is blocked only by defender pieces. If no attacker lies
            // inside the region it reaches, the defenders win.
            visited = bitboards[0].deepCopy();
            IBitBoard2D interior = bitboards[data.defender].deepCopy();
            interior.flip(data.context);
            accrete(visited, interior);
            IBitBoard2D internalAttackers = bitboards[data.attacker].deepCopy();
            internalAttackers.and(visited);

            // Any attackers inside the fort?
            if (internalAttackers.cardinality() == 0) {
                setWinner(data.defender, "The defenders have built an exit fort.");
            }
        }
    }

    /**
     * Repeatedly adds the orthogonal neighbours of visited and masks the result with free, until
     * the count stops changing. For example, a king in a corridor with two empty cells grows from
     * 1 to 3 cells and then stays at 3. A seed outside free is dropped by the first mask.
     */
    private void accrete(IBitBoard2D visited, IBitBoard2D free) {
        int lastCount = 1;
        while (true) {
            visited.or(visited.allOrthAdjacent(data.context));
            visited.and(free);
            int cardinality = visited.cardinality();
            if (cardinality == lastCount) {
                break;
            }
            lastCount = cardinality;
        }
    }

    @Override
    public void reify() {
    }

    /**
     * Updates both running hashes. Use it for changes that belong to the position itself.
     */
    private void modifyAllHashes(long delta) {
        hash ^= delta;
        stateHash ^= delta;
    }

    /**
     * Updates only the full hash. Use it for the no-capture counter, which must not affect
     * repetition detection.
     */
    private void modifyFullHash(long delta) {
        hash ^= delta;
    }

    public void drawGame(String reason) {
        // -1 records a draw, which setWinner hashes with the index 0 entry.
        setWinner(-1, reason);
    }

    public void forfeitGame(String reason) {
        // The opponent of the current mover is declared winner.
        setWinner(mover ^ 3, reason);
    }

    public void claimVictory(String reason) {
        setWinner(mover, reason);
    }

    /**
     * 將勝利者分配給遊戲並設置哈希更新。
     *
     * @param who 勝利方的ID
     * @param reason 結果的理由
     */
    private final void setWinner(int who, String reason) {
        resultReason = reason;
        winner = who;
        // Negative winner ids are clamped to index 0, so every outcome adds exactly one winner
        // term to the hashes.
        modifyAllHashes(whashes[Math.max(who, 0)]);
    }
}
