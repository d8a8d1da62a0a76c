/*
 * Defines the six standard chess pieces as enum constants. Each constant bundles a move Generator,
 * a PieceEvaluator, a notation letter, royal and jumper flags, skin options and reference text.
 * ChessPieceResolver looks pieces up through resolvePiece, and rules setup goes through
 * modifyRules, which hands the ChessImmutables to the piece's own generator. The skin is the only
 * field set after construction: skin() builds it on first call, and displayKey reuses it.
 */
package game.chess.piece.minimal;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ChessPieceSkin;
import game.chess.eval.DefaultEvaluation;
import game.chess.eval.PawnEvaluation;
import game.chess.eval.PieceEvaluator;
import game.chess.eval.RoyalEvaluation;
import game.chess.generator.Generator;
import game.chess.generator.Jumper;
import game.chess.generator.King;
import game.chess.generator.Pawn;
import game.chess.generator.Slider;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.skins.Default;
import game.chess.skins.SkinFileOption;

public enum ChessPieces implements Piece {
    KING(new King(), new RoyalEvaluation(), "K", true, false, new Default("img/wking.png"), "https://www.chessvariants.com/piececlopedia.dir/king.html"),
    QUEEN(new Slider(ChessConstants.ALL_DIRECTIONS), new DefaultEvaluation(), "Q", false, false, new Default("img/wqueen.png"), "https://www.chessvariants.com/piececlopedia.dir/queen.html"),
    BISHOP(new Slider(ChessConstants.DIAGONALS), new DefaultEvaluation(), "B", false, false, new Default("img/wbishop.png"), "https://www.chessvariants.com/piececlopedia.dir/bishop.html"),
    KNIGHT(new Jumper(ChessConstants.KNIGHT_MOVES), new DefaultEvaluation(), "N", false, true, new Default("img/wknight.png"), "https://www.chessvariants.com/piececlopedia.dir/knight.html"),
    ROOK(new Slider(ChessConstants.ORTHOGONALS), new DefaultEvaluation(), "R", false, false, new Default("img/wrook.png"), "https://www.chessvariants.com/piececlopedia.dir/rook.html"),
    PAWN(new Pawn(ChessConstants.PAWN_MOVES, ChessConstants.PAWN_CAPS), new PawnEvaluation(), "P", false, false, new Default("img/wpawn.png"), "https://www.chessvariants.com/piececlopedia.dir/pawn.html"),
    ;

    /**
     * The second argument is stored as pieceEvaluationGenerator. isPawn later tests that
     * evaluator's type, so choosing PawnEvaluation here is what makes a constant count as a pawn.
     */
    ChessPieces(Generator generator, PieceEvaluator cellWeightGenerator, String notation, boolean isRoyal, boolean isJumper, SkinFileOption skinOptions, String footnotes) {
        this.skinOptions = skinOptions;
        this.generator = generator;
        this.isRoyal = isRoyal;
        this.isJumper = isJumper;
        this.notation = notation;
        this.pieceEvaluationGenerator = cellWeightGenerator;
        this.footnotes = footnotes;
    }


    private final SkinFileOption skinOptions;

    private final Generator generator;
    private final boolean isRoyal, isJumper;

    private final String notation;
    private final PieceEvaluator pieceEvaluationGenerator;
    /**
     * Not final and starts as null, because the skin needs the constant itself and is created
     * lazily in skin().
     */
    private ChessPieceSkin skin;

    private final String footnotes;

    /**
     * The first check skips the lock once the skin exists. The second check, inside the lock,
     * stops two threads that both saw null from each building a ChessPieceSkin.
     */
    public ChessPieceSkin skin() {
        if (skin != null) return skin;
        synchronized (this) {
            if (skin != null) return skin;
            skin = new ChessPieceSkin(this, skinOptions);
        }
        return skin;
    }

    public Generator generator() {
        return generator;
    }

    public boolean isRoyal() {
        return isRoyal;
    }

    public boolean isJumper() {
        return isJumper;
    }

    public String notation() {
        return notation;
    }

    public PieceEvaluator pieceEvaluationGenerator() {
        return pieceEvaluationGenerator;
    }

    @Override
    public boolean isPawn() {
        return pieceEvaluationGenerator instanceof PawnEvaluation;
    }
    @Override
    public String footnotes() {
        return footnotes;
    }

    /**
     * Names are tried before notation letters, both ignoring case. For example "knight" matches
     * KNIGHT by name, and "n" finds no name but matches KNIGHT's "N". An unknown string or null
     * gives null, since equalsIgnoreCase(null) is false.
     */
    public static ChessPieces resolvePiece(String what) {
        for (ChessPieces piece : values()) if (piece.name().equalsIgnoreCase(what)) return piece;
        for (ChessPieces piece : values())
            if (piece.notation().equalsIgnoreCase(what)) return piece;
        return null;
    }

    public final void modifyRules(ChessImmutables data) {
        // Move-rule changes belong to the generator, so the piece only passes the data on.
        generator.modifyRules(data);
    }

    @Override
    public String displayKey(ChessEngine game, PieceState state, int idx) {
        return this.skin().key(state.owner, idx);
    }

    @Override
    public double modifyBaseValue(ChessImmutables data, double baseValue, boolean isEnd) {
        return baseValue;
    }
}
