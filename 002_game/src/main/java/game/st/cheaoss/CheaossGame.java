/*
 * Sets up and plays a two-player board game with randomly chosen piece types on the inherited
 * topology. init draws the piece types from a seeded Random, places two rows of pieces for each
 * player from a board layout table, and reads heuristic weights from the options. Pieces live in
 * the pieces array, and board maps each cell to a piece index plus one, with 0 for an empty cell.
 * applyAction updates both arrays together and XORs piece hashes in and out of the running hash.
 * Every non-pass action ends in checkForWinner, which settles the game by which side still owns a
 * royal piece.
 */
package game.st.cheaoss;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import game.HeuristicGame;
import game.st.cheaoss.moves.Capture;
import game.st.cheaoss.moves.CheaossAction;
import game.st.cheaoss.moves.Detonate;
import game.st.cheaoss.moves.Move;
import game.st.cheaoss.moves.StaticCapture;
import game.st.cheaoss.pieces.PieceClassification;
import game.st.cheaoss.pieces.PieceSkin;
import game.st.cheaoss.pieces.PieceState;
import game.st.cheaoss.pieces.PieceType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Cheaoss, a symmetrical chess-variant.
 */
public class CheaossGame extends HeuristicGame
{
    // number of piece colours in the current game
    public int numColours;

    /**
     * Additional Params used for Heuristic calculations
     */
    public int royalScore;
    public int sniperScore;

    public int moveScore;
    public int attackScore;
    public int multiKingScore;
    public int multiKingPenalty;
    public int basePieceScore;

    /**
     * Game data
     */
    public PieceState[] pieces;
    public int[]       board;
    public PieceType[] pieceTypes;

    public CheaossGame()
    {
    }

    /**
     * For any given player, return their name
     *
     * @param playerId The ID of the player in question
     * @return Their name
     */
    public String getPlayerName(int playerId)
    {
        // Player 1 is "Round"; every other id, including 2, gives "Square".
        return playerId==1 ? "Round" : "Square";
    }

    @Override
    public void init(Object resolver, Object options) throws FactoryException
    {
        // Every random draw below goes through rand, so the same seed always reproduces the same
        // piece types.
        seed = getOrCreateSeed(options, seed);
        Random rand = new Random(seed);

        // skinMap is written to below, so the options must carry a "skin" map.
        Map<String, Object> skinMap = (Map<String, Object>) JSONUtilities.searchValueForKey(options, "skin");
        numColours = JSONUtilities.findInt(options, "numColours", 4);

        // how many piece types we need: the royal one, then distinct random types until all are filled
        final int numPieces = Colours.countForColours(numColours);
        // Slot 0 is always the royal type, and seeding all with it keeps the later draws from
        // repeating it.
        pieceTypes = new PieceType[numPieces];
        pieceTypes[0] = PieceType.royalPiece();

        Object pieceCounts = JSONUtilities.searchValueForKey(options, "pieceCounts");
        EnumSet<PieceType> all = EnumSet.of(pieceTypes[0]);

        int idx = 1;
        // With the default counts of 1, the strong type lands in slot 1, the type taken from
        // weakPieces in slot 2, the weird type in slot 3, and normal types fill the rest;
        // addPieces stops at the array end, so counts too large for the space are cut short.
        idx = addPieces(rand, all, idx, JSONUtilities.findInt(pieceCounts, PieceClassification.STRONG.name(), 1), PieceType.strongPieces());
        idx = addPieces(rand, all, idx, JSONUtilities.findInt(pieceCounts, PieceClassification.SLOW.name(), 1), PieceType.weakPieces());
        idx = addPieces(rand, all, idx, JSONUtilities.findInt(pieceCounts, PieceClassification.WEIRD.name(), 1), PieceType.weirdPieces());
        idx = addPieces(rand, all, idx, pieceTypes.length-idx, PieceType.normalPieces());

        List<PieceType> powerList = Arrays.asList(pieceTypes);
        // The list is a view over pieceTypes and is placed in the skin options before super.init
        // runs.
        skinMap.put("pieces", powerList);

        super.init(resolver, options);
        // topology is only read after super.init; each board entry holds a piece index plus one.
        board = new int[topology.cellCount()];
        int[] dims = topology.dimensions();
        int cols = dims[0];
        int rows = dims[1];

        // This allows two full rows for each player. Each row holds one piece per column, so
        // the array needs 4 slots for every column.
        pieces = new PieceState[cols * 4];
        int pieceCt = 0;
        // setup initial positions
        for (int r = 0; r < 2; r++)
        {
            for (int c = 0; c < cols; c++)
            {
                int cell = topology.calcCellId(c, r);
                // Player 1 fills rows 0 and 1 in row-major order, so with 8 columns the cell (3,1)
                // gets slot 11 and board value 12.
                pieces[pieceCt] = new PieceState(this, cell, 1, CheaossBoard.BOARDS[numColours][c][r]);
                board[cell] = ++pieceCt; // indices offset by 1 - 0 means no piece
            }
        }

        for (int r = 0; r < 2; r++)
        {
            for (int c = 0; c < cols; c++)
            {
                // Player 2 mirrors this from the far edge: r = 0 is row rows-1, and its slots
                // continue from 2 * cols.
                int cell = topology.calcCellId(c, rows - 1 - r);
                pieces[pieceCt] = new PieceState(this, cell, 2, CheaossBoard.BOARDS[numColours][c][rows - 1 - r]);
                board[cell] = ++pieceCt; // indices offset by 1 - 0 means no piece
            }
        }

        royalScore = JSONUtilities.findInt(options, "royalScore",1);
        moveScore = JSONUtilities.findInt(options, "moveScore",1);
        attackScore = JSONUtilities.findInt(options, "attackScore",2);
        sniperScore = JSONUtilities.findInt(options, "sniperScore",5);
        multiKingScore = JSONUtilities.findInt(options, "multiKingScore",20);
        multiKingPenalty = JSONUtilities.findInt(options, "multiKingPenalty",5);
        basePieceScore = JSONUtilities.findInt(options, "basePieceScore",5);
        // Player 1 moves first.
        mover = 1;
    }

    /**
     * Fills up to count slots from start with distinct types from candidates, redrawing any type
     * already in all, and returns the next free slot; the redraw loop only ends once it draws a
     * type not yet in all.
     */
    int addPieces(Random rand, EnumSet<PieceType> all, int start, int count, PieceType[] candidates)
    {
        int idx = start;
        for (int n=count;idx < pieceTypes.length && n > 0; n--)
        {
            PieceType candidate = candidates[rand.nextInt(candidates.length)];
            while (all.contains(candidate))
                candidate = candidates[rand.nextInt(candidates.length)];
            pieceTypes[idx++] = candidate;
            all.add(candidate);
        }

        return idx;
    }

    /**
     * Copies board and every piece, so applying actions on the copy leaves target unchanged; only
     * pieceTypes is shared.
     */
    public CheaossGame(CheaossGame target)
    {
        super(target);
        this.board = Arrays.copyOf(target.board, target.board.length);
        this.numColours = target.numColours;
        this.pieceTypes = target.pieceTypes; // not modifiable

        pieces = new PieceState[target.pieces.length];
        for (int p=0;p<pieces.length;p++)
        {
            pieces[p] = target.pieces[p]==null ? null : target.pieces[p].deepCopy();
        }

        royalScore = target.royalScore;
        moveScore = target.moveScore;
        attackScore = target.attackScore;
        sniperScore = target.sniperScore;
        multiKingScore = target.multiKingScore;
        multiKingPenalty = target.multiKingPenalty;
        basePieceScore = target.basePieceScore;
    }

    /**
     * hashFor uses row (owner - 1) * numColours + colour index, so players 1 and 2 take the first
     * 2 * numColours rows.
     */
    public void initHashes()
    {
        // each entry is ((players + 1) * colours) x NumberCellPositions
        initHashes((numPlayers + 1) * numColours, this.topology.cellCount(), numPlayers+1);
    }

    /**
     * @return All actions available to the current mover
     */
    public List<ActionInstance> generateActions()
    {
        // A non-empty list is returned as is, so repeated calls in the same position don't
        // generate again.
        if (actions.size() > 0) return actions;

        for (PieceState piece : pieces)
        {
            // Only the mover's live pieces add actions, each through its own type's generate.
            if (piece != null && piece.getOwner()==mover)
                piece.getType().generate(this, actions, piece);
        }

        if (actions.size() == 0)
        {
            // With no legal action the mover gets a forced pass, and applying a pass hands the win
            // to the opponent.
            actions.add(new ForcedPass(-1L));
        }

        return actions;
    }

    public void applyAction(ActionInstance rawAi)
    {
        if (rawAi.isPass())
        {
            // mover ^ 3 swaps 1 and 2; this returns before checkForWinner.
            winner = mover ^ 3;
            return;
        }
        else
        {
            CheaossAction action = (CheaossAction)rawAi;
            switch(action.actionType())
            {
                case STATIC_CAPTURE:
                {
                    StaticCapture m = (StaticCapture)rawAi;

                    int to = m.toCell(this);
                    // The capturing piece stays where it is; only the target cell is cleared.
                    capture(to);

                    mover ^= 3;
                    // phashes[0] marks whose turn it is in the hash.
                    hash ^= phashes[0]; // toggle move
                    break;
                }
                case MOVE:
                {
                    Move m = (Move)rawAi;

                    int from = m.fromCell(this);
                    int to = m.toCell(this);

                    // Capturing first removes the victim's hash and slot before the mover takes
                    // its cell.
                    capture(to);
                    translate(from, to);
                    // cleanup reads the piece now standing on to.
                    cleanup(to);

                    mover ^= 3;
                    hash ^= phashes[0]; // toggle move
                    break;
                }
                case DETONATE:
                {
                    // the detonating piece and everything on neighbouring cells is removed
                    Detonate m = (Detonate)rawAi;

                    final int from = m.fromCell(this);
                    // The detonating piece and every neighbour are removed whatever their owner;
                    // capture ignores empty cells.
                    capture(from);

                    int[] neighbours = topology.neighbours()[from];
                    for (int ncell : neighbours)
                        capture(ncell);

                    mover ^= 3;
                    hash ^= phashes[0]; // toggle move
                    break;
                }
            }
        }

        // Checked after each non-pass action so that a royal lost in any capture ends the game.
        checkForWinner();
    }

    /**
     * If the piece just moved is a Uniquorn and at least two Uniquorns are on the board, all of
     * them are captured, the mover included; the counting loop stops at two.
     */
    private void cleanup(int to)
    {
        PieceState piece = pieces[board[to]-1];
        PieceType type = piece.getType();
        switch(type)
        {
            case Uniquorn:
            {
                int count = 0;
                for (PieceState p : pieces)
                {
                    if (p!=null && p.getType()==PieceType.Uniquorn)
                        if (++count >= 2) break;
                }

                if (count >= 2)
                {
                    // kill them all as there can be only one
                    for (PieceState p : pieces)
                    {
                        if (p!=null && p.getType()==PieceType.Uniquorn)
                            capture(p.getCell());
                    }
                }

                break;
            }

            default:
            {
                break;
            }

        }
    }

    private void translate(int from, int to)
    {
        board[to] = board[from];
        // Read the slot before board[from] is cleared.
        int pidx = (board[from] - 1);

        // hashFor reads the piece's current cell, so the old hash must be XORed out before setCell
        // and the new one XORed in after.
        hash ^= hashFor(pieces[pidx]);

        board[from] = 0;
        pieces[pidx].setCell(this, to);

        hash ^= hashFor(pieces[pidx]);
    }

    /**
     * Removes the piece's hash, then empties its slot; slots are never reused, so the other pieces
     * keep their indices.
     */
    private void capture(int to)
    {
        if (board[to]!=0)
        {
            final int cidx = (board[to] - 1);
            hash ^= hashFor(pieces[cidx]);

            pieces[cidx] = null;
            board[to] = 0;
        }
    }

    private void checkForWinner()
    {
        // Indexed by owner 1 or 2; index 0 is unused.
        boolean[] hasRoyal = new boolean[3];
        for (PieceState piece : pieces)
        {
            if (piece != null)
            {
                hasRoyal[piece.getOwner()] |= piece.getType().isRoyal();
            }
        }

        if (!hasRoyal[1] && !hasRoyal[2])
        {
            // Both royals gone at once, as a detonation can do, ends the game with winner -1; if
            // both sides still have one, winner is left untouched.
            winner = -1;
        }
        else if (!hasRoyal[1])
        {
            winner = 2;
        }
        else if (!hasRoyal[2])
            {
            winner = 1;
        }
    }

    private long hashFor(PieceState piece)
    {
        // With 4 colours, an owner-2 piece of colour index 1 uses row (2-1)*4+1 = 5.
        return hashes[(piece.getOwner() - 1) * numColours + piece.getColour().index][piece.getCell()];
    }

    public CheaossGame deepCopy()
    {
        return new CheaossGame(this);
    }

    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        // Adds a skin built from the chosen piece types.
        skins.add(new PieceSkin(this.pieceTypes));
        return skins;
    }

    public List<DrawableItem> drawables(Object currentSettings)
    {
        List<DrawableItem> results = super.drawables(currentSettings);

        for(PieceState piece : pieces)
        {
            if (piece != null)
            {
                // One drawable per live piece, keyed by owner, type and colour.
                String key = PieceSkin.key(piece.getOwner(), piece.getType(), piece.getColour());
                results.add(new DrawableItem(piece.getCell(), key));
            }
        }

        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Index 0 stays 0 since owners are 1 and 2.
        int[] count = new int[numPlayers + 1];
        for (PieceState piece : pieces)
            if (piece != null) count[piece.getOwner()]++;

        return count;
    }

    /**
     * Each live piece gives its owner basePieceScore plus its type's cellScore; royal pieces are
     * also counted per owner for the bonuses below.
     */
    public int[] calcHeuristics()
    {
        int[] scores = new int[numPlayers+1];
        int[] rcounts = new int[numPlayers+1];
        for (PieceState piece : pieces)
        {
            if (piece != null)
            {
                scores[piece.getOwner()] += basePieceScore;
                scores[piece.getOwner()] += piece.getType().cellScore(this, piece);

                if (piece.getType().isRoyal()) rcounts[piece.getOwner()]++;
            }
        }

        for (int p=1;p<=2;p++)
        {
            // Each royal adds multiKingPenalty to the opponent, and more than one royal adds
            // multiKingScore to its owner; with the defaults, player 1 holding two royals gains 20
            // while player 2 gains 10.
            scores[p^3] += (multiKingPenalty * rcounts[p]);
            if (rcounts[p] > 1)
                scores[p] += multiKingScore;

        }

        return scores;
    }

    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
    {
        // The ordering depends only on the actions generated for the current position.
        return FastMaths.priorityOrdering(generateActions());
    }

    public boolean isStable()
    {
        // A position counts as stable when the mover has no Capture or StaticCapture available.
        for (ActionInstance ai : generateActions())
        {
            if (ai instanceof Capture || ai instanceof StaticCapture)
                return false;
        }

        return true;
    }
}
