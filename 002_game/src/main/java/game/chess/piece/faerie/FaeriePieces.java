/*
 * Defines a catalogue of chess pieces as enum constants. Each constant bundles a move Generator, a
 * PieceEvaluator, a notation string, royal and jumper flags, a skin file option and a footnote
 * string, and exposes them through the Piece interface. Most constants build their Generator from
 * ChessConstants tables, either as one generator or as a Compound given several, and
 * ArrayUtils.join is used to hand a single Jumper or Rider more than one table. Callers find a
 * piece with resolvePiece, which tries constant names before notations. They then read moves from
 * generator(), scoring from pieceEvaluationGenerator() and graphics from skin(), which builds one
 * ChessPieceSkin per constant on first use and caches it. Each constant is a single instance for
 * the whole program, so its generator, evaluator and cached skin are shared by every user of that
 * constant.
 */
package game.chess.piece.faerie;

import aiai.core.utility.ArrayUtils;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ChessPieceSkin;
import game.chess.eval.DefaultEvaluation;
import game.chess.eval.PawnEvaluation;
import game.chess.eval.PieceEvaluator;
import game.chess.eval.RoyalEvaluation;
import game.chess.generator.Cannon;
import game.chess.generator.CazPrince;
import game.chess.generator.Compound;
import game.chess.generator.Crook;
import game.chess.generator.Dragoon;
import game.chess.generator.FireDemon;
import game.chess.generator.FlipRider;
import game.chess.generator.FreeStepper;
import game.chess.generator.Generator;
import game.chess.generator.HopSlider;
import game.chess.generator.JumpCaps;
import game.chess.generator.JumpSlider;
import game.chess.generator.Jumper;
import game.chess.generator.King;
import game.chess.generator.Lion;
import game.chess.generator.MetamachyKing;
import game.chess.generator.NoOp;
import game.chess.generator.Path;
import game.chess.generator.Pawn;
import game.chess.generator.RadialLion;
import game.chess.generator.RestrictedPath;
import game.chess.generator.Rider;
import game.chess.generator.RoyalSlider;
import game.chess.generator.Sissa;
import game.chess.generator.SkipSlider;
import game.chess.generator.Slider;
import game.chess.generator.SlipSlideSlipper;
import game.chess.generator.SlipSlider;
import game.chess.generator.SpottedSlider;
import game.chess.generator.VirginJumper;
import game.chess.generator.XangqiKing;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.skins.Faerie;
import game.chess.skins.FlippedFaerie;
import game.chess.skins.SkinFileOption;

/**
 * Fairy chess piece definitions: move generator, evaluation, notation, skin and footnotes for each piece.
 */
public enum FaeriePieces implements Piece {
    /**
     * Constructor arguments always run in this order: generator, evaluator, notation, isRoyal,
     * isJumper, skin option, footnotes. KING passes true for isRoyal and pairs it with
     * RoyalEvaluation. Every entry declared with isRoyal true in this enum does the same, because
     * isRoyal() returns the flag as given and never inspects the evaluator.
     */
    KING( new King(), new RoyalEvaluation(), "K", true, false, new Faerie( "img/wking.png" ), "https://www.chessvariants.com/piececlopedia.dir/king.html"),
    /**
     * QUEEN, BISHOP and ROOK differ only in the direction table handed to Slider. A plain slider
     * on a new set of directions therefore needs only a new ChessConstants table, and QUEEN_PR
     * further down builds the same Slider again under the notation "Q+".
     */
    QUEEN( new Slider( ChessConstants.ALL_DIRECTIONS), new DefaultEvaluation(), "Q", false, false, new Faerie( "img/wqueen.png" ), "https://www.chessvariants.com/piececlopedia.dir/queen.html"),
    BISHOP( new Slider( ChessConstants.DIAGONALS ), new DefaultEvaluation(), "B", false, false, new Faerie( "img/wbishop.png" ), "https://www.chessvariants.com/piececlopedia.dir/bishop.html"),
    /**
     * KNIGHT is the first entry whose isJumper argument is true. The flag is a plain constructor
     * argument and is not worked out from the generator. Each entry's value is chosen by hand, and
     * isJumper() reports it unchanged.
     */
    KNIGHT( new Jumper( ChessConstants.KNIGHT_MOVES), new DefaultEvaluation(), "N", false, true, new Faerie( "img/wknight.png" ), "https://www.chessvariants.com/piececlopedia.dir/knight.html"),
    ROOK( new Slider( ChessConstants.ORTHOGONALS ), new DefaultEvaluation(), "R", false, false, new Faerie( "img/wrook.png" ), "https://www.chessvariants.com/piececlopedia.dir/rook.html"),
    /**
     * Pawn is given three tables, and PAWN passes PAWN_MOVES as both the first and the third.
     * Because the evaluator is a PawnEvaluation, isPawn() returns true for this constant. The
     * generator plays no part in that test.
     */
    PAWN( new Pawn( ChessConstants.PAWN_MOVES, ChessConstants.PAWN_CAPS, ChessConstants.PAWN_MOVES), new PawnEvaluation(), "P", false, false, new Faerie( "img/wpawn.png" ), "https://www.chessvariants.com/piececlopedia.dir/pawn.html"),
    /**
     * VIKING_PAWN shares the notation "P" with PAWN, OMEGA_PAWN and XPAWN. resolvePiece("P") finds
     * no constant named P, scans notations in declaration order and returns PAWN. The other three
     * can be reached only by their constant names.
     */
    VIKING_PAWN( new Pawn( ChessConstants.VIKING_PAWN_MOVES, ChessConstants.VIKING_PAWN_CAPS, ChessConstants.VIKING_PAWN_MOVES), new PawnEvaluation(), "P", false, false, new Faerie( "img/wpawn.png" ), "Pawn for viking chess; both sides move in the same direction, https://www.chessvariants.com/large.dir/contest84/vikingchess.html"),
    /**
     * The four directional pawns each pass a matching MOVES table twice and a CAPS table of the
     * same prefix. SOUTH_PAWN's notation "SP" is also STEWARD's, and resolvePiece("sp") returns
     * SOUTH_PAWN because it is declared first.
     */
    LEFT_PAWN( new Pawn( ChessConstants.LEFT_PAWN_MOVES, ChessConstants.LEFT_PAWN_CAPS, ChessConstants.LEFT_PAWN_MOVES), new PawnEvaluation(), "LP", false, false, new Faerie( "img/wpawn.png" ), "Pawn for Besiege Chess that moves left, https://www.chessvariants.com/large.dir/besiegechess.html"),
    RIGHT_PAWN( new Pawn( ChessConstants.RIGHT_PAWN_MOVES, ChessConstants.RIGHT_PAWN_CAPS, ChessConstants.RIGHT_PAWN_MOVES), new PawnEvaluation(), "RP", false, false, new Faerie( "img/wpawn.png" ), "Pawn for Besiege Chess that moves right, https://www.chessvariants.com/large.dir/besiegechess.html"),
    NORTH_PAWN( new Pawn( ChessConstants.NORTH_PAWN_MOVES, ChessConstants.NORTH_PAWN_CAPS, ChessConstants.NORTH_PAWN_MOVES), new PawnEvaluation(), "NP", false, false, new Faerie( "img/wpawn.png" ), "Pawn for Besiege Chess variants that moves north, https://www.chessvariants.com/large.dir/besiegechess.html"),
    SOUTH_PAWN( new Pawn( ChessConstants.SOUTH_PAWN_MOVES, ChessConstants.SOUTH_PAWN_CAPS, ChessConstants.SOUTH_PAWN_MOVES), new PawnEvaluation(), "SP", false, false, new Faerie( "img/wpawn.png" ), "Pawn for Besiege Chess variants that moves south, https://www.chessvariants.com/large.dir/besiegechess.html"),

    /**
     * Compound is given two separately built Jumpers here. The trailing true on the second Jumper
     * also appears in ALFIL_KAMIL and ANGLICAN_BISHOP, and each of their footnotes describes that
     * component as a move made without capturing.
     */
    TEMPLAR_KNIGHT( new Compound( new Jumper( ChessConstants.KNIGHT_MOVES ), new Jumper( ChessConstants.JUMPS_23, true ) ), new DefaultEvaluation(), "TN", false, true, new Faerie( "img/whorse.png" ), "Jumps and captures as a Knight, but may also move without capturing as a Zebra (3,2)-leaper.  This adds more mobility on larger boards."),
    /**
     * ALFIL_MOVES and DABBABAH_MOVES reach one Jumper through ArrayUtils.join, while WAZIR_MOVES
     * gets its own Jumper inside the Compound. The join runs once, when the constant is created
     * during class initialisation, not on each move generation.
     */
    OMEGA_CHAMPION( new Compound( new Jumper( ArrayUtils.join( ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES ) ), new Jumper( ChessConstants.WAZIR_MOVES ) ), new DefaultEvaluation(), "OC", false, true, new Faerie( "img/wchampion.png" ), "Champion from Omega chess https://www.chessvariants.com/large.dir/omega/rules.html"),
    /**
     * OMEGA_WIZARD and OPULENT_WIZARD are built from the same classes and tables and share the
     * moon image; only notation and footnote differ. Each constant calls new for its own generator
     * objects, so the two never share a generator instance.
     */
    OMEGA_WIZARD( new Compound( new Jumper( ChessConstants.JUMPS_13 ), new Jumper( ChessConstants.FERZ_MOVES ) ), new DefaultEvaluation(), "OW", false, true, new Faerie( "img/wmoon.png" ), "Wizard from Omega chess https://www.chessvariants.com/large.dir/omega/rules.html"),
    /**
     * OMEGA_PAWN uses the four-argument Pawn constructor with a trailing true, which no other Pawn
     * entry passes. It keeps notation "P", so resolvePiece reaches it only through the name
     * OMEGA_PAWN.
     */
    OMEGA_PAWN( new Pawn( ChessConstants.PAWN_MOVES, ChessConstants.PAWN_CAPS, ChessConstants.PAWN_MOVES, true ), new PawnEvaluation(), "P", false, false, new Faerie( "img/wpawn.png" ), "Like a normal Pawn, but may take an initial double OR triple-step forward."),
    /**
     * OPULENT_KNIGHT uses the same two tables as NW and the same image file. Here they are two
     * Jumpers inside a Compound, whereas NW passes them to one Jumper through ArrayUtils.join.
     */
    OPULENT_KNIGHT( new Compound( new Jumper( ChessConstants.KNIGHT_MOVES ), new Jumper( ChessConstants.WAZIR_MOVES ) ), new DefaultEvaluation(), "OPN", false, true, new Faerie( "img/wknightwazir.png" ), "Knight from Opulent chess https://www.chessvariants.com/rules/opulent-chess"),
    OPULENT_WIZARD( new Compound( new Jumper( ChessConstants.JUMPS_13 ), new Jumper( ChessConstants.FERZ_MOVES ) ), new DefaultEvaluation(), "OPW", false, true, new Faerie( "img/wmoon.png" ), "Wizard from Opulent chess https://www.chessvariants.com/rules/opulent-chess"),
    /**
     * OPULENT_LION, DUCK and HALF_DUCK_CWDA all join JUMPS_11, JUMPS_02 and JUMPS_03, in that
     * order, into a single Jumper. Only notation, image and footnote tell the three apart.
     */
    OPULENT_LION( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_11, ChessConstants.JUMPS_02, ChessConstants.JUMPS_03 ) ), new DefaultEvaluation(), "OPL", false, true, new Faerie( "img/wlion.png" ), "Lion from Opulent chess https://www.chessvariants.com/rules/opulent-chess"),
    /**
     * Compound takes four generators in this entry, against two or three elsewhere. The leaping
     * parts are kept as separate Jumpers rather than one joined table, as CENTAUR does for its
     * Knight and Man tables.
     */
    CAZ_LION( new Compound( new Jumper( ChessConstants.KNIGHT_MOVES ), new Jumper( ChessConstants.MAN_MOVES ), new Jumper( ChessConstants.ALFIL_MOVES ), new Jumper( ChessConstants.DABBABAH_MOVES ) ), new DefaultEvaluation(), "CLi", false, true, new Faerie( "img/wlion.png" ), "Lion from Cazaux variants https://www.chessvariants.com/rules/metamachy"),
    /**
     * CAZ_PRINCE uses DefaultEvaluation, so isPawn() reports false for it even though its footnote
     * refers to the Pawn. The test depends only on the evaluator's type.
     */
    CAZ_PRINCE( new CazPrince( ChessConstants.CAZ_UP ), new DefaultEvaluation(), "CPr", false, false, new Faerie( "img/wchancellor1.png" ), "https://www.chessvariants.com/piececlopedia.dir/pawn.html"),
    /**
     * The Path here gets a second argument, true, which the Path entries XHORSE and CAVALIER_PAWN
     * do not pass. ROYAL_PRINCE is royal through its isRoyal argument, with RoyalEvaluation set
     * beside it.
     */
    ROYAL_PRINCE( new Compound( new Jumper( ChessConstants.MAN_MOVES ), new Path( ChessConstants.STEPS_RPRINCE, true ) ), new RoyalEvaluation(), "RPr", true, false, new Faerie( "img/wchancellor1.png" ), "Additional royal piece used in Tamerlane II." ),
    /**
     * CORPORAL puts a Pawn generator inside a Compound but uses DefaultEvaluation. isPawn()
     * therefore returns false for it, and anything keyed on isPawn treats it as an ordinary piece
     * despite its Pawn component.
     */
    CORPORAL( new Compound( new Pawn( ChessConstants.PAWN_MOVES, ChessConstants.PAWN_CAPS, ChessConstants.PAWN_MOVES ) , new Jumper( ChessConstants.FIDEPAWN_AGGRESSIVE_JUMPS, true ) ), new DefaultEvaluation(), "Cor", false, false, new Faerie( "img/wsergeant.png" ), "Weird Pawn for certain Cazaux games -- moves and captures diagonally forward, moves forward like a FIDE Pawn" ),
    /**
     * CAZ_GAZELLE and CAZ_WOLF pass the same two tables, in the same order, to the same Jumper
     * class. Notation, image and footnote are all that differ between them.
     */
    CAZ_GAZELLE( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_2ALL, ChessConstants.JUMPS_3ALL ) ), new DefaultEvaluation(), "CGz", false, true, new Faerie( "img/antelope.png" ), "2-3 square orthogonal and diagonal leaper" ),
    /**
     * UNICORNIO_PATHS feeds this SlipSlider, GRANT_RHINO's SlipSlider and SHOWJUMPER's
     * SlipSlideSlipper. Editing that one table changes the movement of all three pieces at once.
     */
    CAZ_UNICORNIO( new SlipSlider( ChessConstants.UNICORNIO_PATHS ), new DefaultEvaluation(), "CU", false, false, new Faerie( "img/wunicorn.png" ), "Leaps as a Knight, then slides as a Bishop outward.  First appeared in the ancient Grante Acedrex." ),
    DUCHESS( new Jumper( ArrayUtils.join( ChessConstants.MAN_MOVES, ChessConstants.JUMPS_2ALL, ChessConstants.JUMPS_3ALL ) ), new DefaultEvaluation(), "Dch", false, true, new Faerie( "img/whalfqueen.png" ),  "Moves as Man plus 2-3 square orthogonal and diagonal leaper" ),
    /**
     * SORCERESS, PAOVAO and CB_LION each build a Cannon over ALL_DIRECTIONS with true. Among the
     * Cannon entries in this enum, JCANNON is the only one constructed with false.
     */
    SORCERESS( new Cannon( ChessConstants.ALL_DIRECTIONS, true ), new DefaultEvaluation(), "Sorc", false, false, new Faerie( "img/wduchess.png" ), "Combines Pao and Vao movement https://www.chessvariants.com/piececlopedia.dir/pao.html https://www.chessvariants.com/piececlopedia.dir/vao.html"),
    /**
     * TROLL gives Compound three parts: a Jumper over JUMPS_3ALL, a JumpCaps over the aggressive
     * pawn jumps, and a flagged Jumper over the passive ones. Its footnote speaks of Pawn
     * abilities, but the evaluator is DefaultEvaluation, so isPawn() is false.
     */
    TROLL( new Compound( new Jumper( ChessConstants.JUMPS_3ALL ), new JumpCaps( ChessConstants.FIDEPAWN_AGGRESSIVE_JUMPS ), new Jumper( ChessConstants.FIDEPAWN_PASSIVE_JUMPS, true ) ), new DefaultEvaluation(), "Tr", false, true, new Faerie( "img/wfrog.png" ), "Omni-directional 3-leaper with Pawn move and capture capabilities" ),
    /**
     * TEMPLAR and HEROINE differ only in the Slider's direction table. Both join KNIGHT_MOVES with
     * MAN_MOVES for the leaping part, the same pair CENTAUR and NG pass to a lone Jumper.
     */
    TEMPLAR( new Compound( new Slider( ChessConstants.DIAGONALS ), new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.MAN_MOVES ) ) ), new DefaultEvaluation(), "Tpl", false, true, new Faerie( "img/wtemplar.png" ), "Triple compound of Bishop, Knight and King." ),
    HEROINE( new Compound( new Slider( ChessConstants.ORTHOGONALS ), new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.MAN_MOVES ) ) ), new DefaultEvaluation(), "Hr", false, true, new Faerie( "img/wheroine.png" ), "Triple compound of Rook, Knight and King." ),
    /**
     * TEMPLAR_RIDER swaps TEMPLAR's Knight table for a Rider over KNIGHT_MOVES and keeps MAN_MOVES
     * in a separate Jumper. It shares its image file with HEROINE_RIDER.
     */
    TEMPLAR_RIDER( new Compound( new Slider( ChessConstants.DIAGONALS ), new Jumper( ChessConstants.MAN_MOVES ) ,  new Rider( ChessConstants.KNIGHT_MOVES ) ), new DefaultEvaluation(), "TplR", false, true, new Faerie( "img/wtemplarrider.png" ), "Triple compound of Bishop, Nightrider and King." ),
    HEROINE_RIDER( new Compound( new Slider( ChessConstants.ORTHOGONALS ), new Jumper( ChessConstants.MAN_MOVES ) ,  new Rider( ChessConstants.KNIGHT_MOVES ) ), new DefaultEvaluation(), "HrR", false, true, new Faerie( "img/wtemplarrider.png" ), "Triple compound of Rook, Nightrider and King." ),
    /**
     * GRIFFON_PATHS is one of the most reused tables here. EAGLE, GRIFFON, GRYPHON and
     * ELEPHANT_BIRD give it to a bare SlipSlider, while the Griffon compounds, CAZ_WYVERN,
     * CAVALIER, SPOTTED_GRIFFON, QUEEN_SPOTTED_GRIFFON and CHAINSAW build on it too. Any edit to
     * that table reaches all of them.
     */
    EAGLE( new SlipSlider( ChessConstants.GRIFFON_PATHS ), new DefaultEvaluation(), "Eag", false, false, new Faerie( "img/wsoaringeagle.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/piececlopedia.dir/griffon.html"),
    /**
     * RHINO shares MANTICORE_PATHS with MANTICORE, DUKE, SPOTTED_MANTICORE and every Manticore
     * compound. It differs from MANTICORE only in notation, image and footnote.
     */
    RHINO( new SlipSlider( ChessConstants.MANTICORE_PATHS ), new DefaultEvaluation(), "Rh", false, false, new Faerie( "img/wrhino.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/page/MSmanticore"),
    /**
     * MetamachyKing is given a step table, plus a trailing true in TIGER_KING's case. META_KING,
     * TIGER_KING and GRANT_KING carry the same footnote text, so the step table and that flag are
     * what set them apart.
     */
    META_KING( new MetamachyKing( ChessConstants.STEPS_METAKING ), new RoyalEvaluation(), "MK", true, false, new Faerie( "img/wking.png" ), "King that may leap out of danger, but only on its first move."),
    TIGER_KING( new MetamachyKing( ChessConstants.STEPS_TIGERKING, true ), new RoyalEvaluation(), "TigK", true, false, new Faerie( "img/wking.png" ), "King that may leap out of danger, but only on its first move."),


    /**
     * CAZ_CROC builds the same generator as VAO, a Cannon over DIAGONALS with true. Its notation
     * "Cr" matches CAMEL_RIDER's and CANVASSER's "CR" when case is ignored, so resolvePiece("CR")
     * returns CAZ_CROC, the earliest of the three.
     */
    CAZ_CROC( new Cannon( ChessConstants.DIAGONALS, true ), new DefaultEvaluation(), "Cr", false, false, new Faerie( "img/wcrocodile.png" ), "Xiangqi Cannon. Moves like a rook, but must jump when capturing. https://www.chessvariants.com/xiangqi.html"),
    /**
     * MAASAI passes XPAWN's three tables and keeps PawnEvaluation, so isPawn() is true. Its
     * notation "Ma" is also MAASAI_PAWN's, and resolvePiece returns MAASAI for it because MAASAI
     * comes first.
     */
    MAASAI( new Pawn( ChessConstants.XPAWN_MOVES, ChessConstants.XPAWN_CAPS, ChessConstants.XPAWN_MOVES), new PawnEvaluation(), "Ma", false, false, new Faerie( "img/wchinesepawn.png" ), "Xiangqi Pawn, moves and captures one space forwards, until it crosses the river... https://www.chessvariants.com/xiangqi.html"),
    /**
     * PROMOTED_MAASAI, like XPROMOTEDPAWN, is a plain Jumper with DefaultEvaluation. Replacing a
     * pawn entry by its promoted entry therefore turns isPawn() from true to false.
     */
    PROMOTED_MAASAI( new Jumper( ChessConstants.XPROMOTEDPAWN_JUMPS ), new DefaultEvaluation(), "Ma+", false, false, new Faerie( "img/wpromotedchinesepawn.png" ), "Xiangqi Pawn (promoted), moves and captures one space forwards or sideways https://www.chessvariants.com/xiangqi.html"),
    /**
     * The skin option is chosen per entry. HUNTER and HAWKER take FlippedFaerie, as do the
     * Shogi-style generals, riders, runners and Pashtuns, the Sastik pair, the charging pieces,
     * HUNTRESS and HAWKRESS. The remaining entries use Faerie.
     */
    HUNTER( new Slider( ChessConstants.SLIDES_BAT_PR ), new DefaultEvaluation(), "Hu", false, false, new FlippedFaerie( "img/whunter.png" ), "Slides forward as a Rook, backward as a Bishop. First appeared in Maka Dai Dai Shogi as the Bat, and in Tenjiku Shogi as the Multi-General."),
    HAWKER( new Slider( ChessConstants.SLIDES_TILE ), new DefaultEvaluation(), "Hw", false, false, new FlippedFaerie( "img/whawker.png" ), "Slides forward as a Bishop, backward as a Rook. First appeared in Maka Dai Dai Shogi as the Free Tile."),
    /**
     * CAZ_WOLF repeats CAZ_GAZELLE's joined JUMPS_2ALL and JUMPS_3ALL tables. It is kept as a
     * separate constant so that it resolves by its own name and notation "CazW".
     */
    CAZ_WOLF( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_2ALL, ChessConstants.JUMPS_3ALL ) ), new DefaultEvaluation(), "CazW", false, true, new Faerie( "img/wolf.png" ), "Alfil + Dabbabah + Trebuchet + Tripper."),
    /**
     * SPIDER joins three tables for one Jumper. ArrayUtils.join is called with either two or three
     * arrays across this enum, and every call runs once, during enum initialisation.
     */
    SPIDER( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_2ALL, ChessConstants.JUMPS_12, ChessConstants.JUMPS_CHEETAH ) ), new DefaultEvaluation(), "Spi", false, true, new Faerie( "img/wspider.png" ), "Squirrel + Cheetah."),
    /**
     * CAZ_WYVERN and GRIFFON_MANTICORE give Compound the Griffon SlipSlider and the Manticore
     * SlipSlider in the same order. Only notation, image and footnote differ between them.
     */
    CAZ_WYVERN( new Compound( new SlipSlider( ChessConstants.GRIFFON_PATHS ), new SlipSlider( ChessConstants.MANTICORE_PATHS ) ), new DefaultEvaluation(), "CWyv", false, false, new Faerie( "img/wdragon.png" ), "Compound piece (Griffon + Manticore)."),
    /**
     * COUNTESS joins MAN_MOVES with JUMPS_3ALL into a single Jumper and marks itself as a jumper.
     * Its footnote names the three pieces whose moves it combines.
     */
    COUNTESS( new Jumper( ArrayUtils.join( ChessConstants.MAN_MOVES, ChessConstants.JUMPS_3ALL ) ), new DefaultEvaluation(), "Cts", false, true, new Faerie( "img/wcountess.png" ), "King + Trebuchet + Tripper."),

    /**
     * MAASAI_PAWN is the only Pawn entry whose first and third tables differ: STEPS_MAASAI first,
     * DASH_MAASAI third. Its footnote describes its double-steps separately from its single steps.
     * Its capture table is the ordinary PAWN_CAPS.
     */
    MAASAI_PAWN( new Pawn( ChessConstants.STEPS_MAASAI, ChessConstants.PAWN_CAPS, ChessConstants.DASH_MAASAI), new PawnEvaluation(), "Ma", false, false, new Faerie( "img/wchinesepawn.png" ), "Captures like a normal Pawn, double-steps only forward, single steps forward, left and right."),
    /**
     * SHIP and SNAKETONGUE each have their own path table, and all of their movement comes from
     * SHIP_PATHS and SNAKETONGUE_PATHS. The footnotes describe the step-then-slide shape those
     * tables are meant to hold.
     */
    SHIP( new SlipSlider( ChessConstants.SHIP_PATHS ), new DefaultEvaluation(), "Ship", false, false, new Faerie( "img/wship.png" ), "Steps one square diagonally, then slides outward vertically as a Rook." ),
    SNAKETONGUE( new SlipSlider( ChessConstants.SNAKETONGUE_PATHS ), new DefaultEvaluation(), "SnT", false, false, new Faerie( "img/wsnake.png" ), "Steps one square vertically, then slides outward as a Bishop." ),
    /**
     * GRIFFON and GRYPHON construct identical SlipSliders and share one footnote. resolvePiece
     * tells them apart only by name or by their notations "Griffon" and "Gryphon", each of which
     * equals its own constant's name ignoring case.
     */
    GRIFFON( new SlipSlider( ChessConstants.GRIFFON_PATHS ), new DefaultEvaluation(), "Griffon", false, false, new Faerie( "img/wgriffon.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/piececlopedia.dir/griffon.html"),
    MANTICORE( new SlipSlider( ChessConstants.MANTICORE_PATHS ), new DefaultEvaluation(), "Manticore", false, false, new Faerie( "img/wmanticore.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/page/MSmanticore"),
    /**
     * Each Griffon and Manticore compound in this block passes the path generator first and the
     * plain Slider second. The Slider's table picks the Bishop, Rook or Queen part.
     */
    BISHOP_GRIFFON( new Compound( new SlipSlider( ChessConstants.GRIFFON_PATHS), new Slider( ChessConstants.DIAGONALS) ), new DefaultEvaluation(), "Bishop-Griffon", false, false, new Faerie( "img/wbishopgriffon.png" ), "Compound piece (Bishop+Griffon)."),
    ROOK_GRIFFON( new Compound( new SlipSlider( ChessConstants.GRIFFON_PATHS), new Slider( ChessConstants.ORTHOGONALS) ), new DefaultEvaluation(), "Rook-Griffon", false, false, new Faerie( "img/wrookgriffon.png" ), "Compound piece (Rook+Griffon)."),
    QUEEN_GRIFFON( new Compound( new SlipSlider( ChessConstants.GRIFFON_PATHS), new Slider( ChessConstants.ALL_DIRECTIONS) ), new DefaultEvaluation(), "Queen-Griffon", false, false, new Faerie( "img/wqueengriffon.png" ), "Compound piece (Queen+Griffon)."),
    /**
     * GRIFFON_MANTICORE repeats CAZ_WYVERN's generator exactly. The long notations in this block,
     * such as "Griffon-Manticore", contain a hyphen, so a lookup must include it to match.
     */
    GRIFFON_MANTICORE( new Compound( new SlipSlider( ChessConstants.GRIFFON_PATHS), new SlipSlider( ChessConstants.MANTICORE_PATHS) ), new DefaultEvaluation(), "Griffon-Manticore", false, false, new Faerie( "img/wgriffonmanticore.png" ), "Compound piece (Griffon+Manticore)."),
    BISHOP_MANTICORE( new Compound( new SlipSlider( ChessConstants.MANTICORE_PATHS), new Slider( ChessConstants.DIAGONALS)), new DefaultEvaluation(), "Bishop-Manticore", false, false, new Faerie( "img/wbishopmanticore.png" ), "Compound piece (Bishop+Manticore)."),
    ROOK_MANTICORE( new Compound( new SlipSlider( ChessConstants.MANTICORE_PATHS), new Slider( ChessConstants.ORTHOGONALS)), new DefaultEvaluation(), "Rook-Manticore", false, false, new Faerie( "img/wrookmanticore.png" ), "Compound piece (Rook+Manticore)."),
    QUEEN_MANTICORE( new Compound( new SlipSlider( ChessConstants.MANTICORE_PATHS), new Slider( ChessConstants.ALL_DIRECTIONS) ), new DefaultEvaluation(), "Queen-Manticore", false, false, new Faerie( "img/wqueenmanticore.png" ), "Compound piece (Queen+Manticore)."),
    /**
     * SlipSlideSlipper is given the same path tables that SlipSlider uses. DUKE takes
     * MANTICORE_PATHS and CAVALIER takes GRIFFON_PATHS, so each pairs with MANTICORE or GRIFFON
     * and differs from it only in generator class.
     */
    DUKE( new SlipSlideSlipper( ChessConstants.MANTICORE_PATHS ), new DefaultEvaluation(), "Duke", false, false, new Faerie( "img/wduke.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/piececlopedia.dir/duke.html"),
    CAVALIER( new SlipSlideSlipper( ChessConstants.GRIFFON_PATHS ), new DefaultEvaluation(), "Cavalier", false, false, new Faerie( "img/wchampion2.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/piececlopedia.dir/cavalier.html"),
    /**
     * SISSA is configured entirely by its generator class, which is constructed with no table.
     * Notation "Sissa" equals its constant name ignoring case, so either lookup pass finds it.
     */
    SISSA( new Sissa(), new DefaultEvaluation(), "Sissa", false, false, new Faerie( "img/wsissa.png" ), "https://www.chessvariants.com/piececlopedia.dir/sissa.html"),
    /**
     * Crook is handed the same DIAGONALS and ORTHOGONALS tables that BISHOP and ROOK give to
     * Slider. Any difference in movement between these entries comes from the generator class, not
     * from the direction table.
     */
    CROOKED_BISHOP( new Crook( ChessConstants.DIAGONALS ), new DefaultEvaluation(), "CrookedBishop", false, false, new Faerie( "img/wcrookedbishop.png" ), "https://www.chessvariants.com/piececlopedia.dir/crookedbishop.html"),
    CROOKED_ROOK( new Crook( ChessConstants.ORTHOGONALS ), new DefaultEvaluation(), "CrookedRook", false, false, new Faerie( "img/wcrookedrook.png" ), "https://www.chessvariants.com/piececlopedia.dir/crookedrook.html"),
    /**
     * Each chiral pair reads separate LEFT_ and RIGHT_ tables, so both sides must be edited to
     * keep them mirrored. The Ancaa and Griffon pairs use Faerie skins, whereas the Sastik pair
     * below uses FlippedFaerie.
     */
    LEFT_ANCAA( new SlipSlider( ChessConstants.LEFT_ANCAA_PATHS ), new DefaultEvaluation(), "LAn", false, false, new Faerie( "img/wleftancaa.png" ), "Chiral bent slider for the Bent Bozos army."),
    RIGHT_ANCAA( new SlipSlider( ChessConstants.RIGHT_ANCAA_PATHS ), new DefaultEvaluation(), "RAn", false, false, new Faerie( "img/wrightancaa.png" ), "Chiral bent slider for the Bent Bozos army."),
    LEFT_GRIFFON( new SlipSlider( ChessConstants.LEFT_GRIFFON_PATHS ), new DefaultEvaluation(), "LGrf", false, false, new Faerie( "img/wleftgriffon.png" ), "Chiral bent slider for the Bent Bozos army."),
    RIGHT_GRIFFON( new SlipSlider( ChessConstants.RIGHT_GRIFFON_PATHS ), new DefaultEvaluation(), "RGrf", false, false, new Faerie( "img/wrightgriffon.png" ), "Chiral bent slider for the Bent Bozos army."),
    /**
     * LEFT_SASTIK and RIGHT_SASTIK are the only chiral entries built on Jumper rather than
     * SlipSlider. They are also the only chiral entries marked with isJumper true.
     */
    LEFT_SASTIK( new Jumper( ChessConstants.LEFT_SASTIK_MOVES), new DefaultEvaluation(), "LSas", false, true, new FlippedFaerie( "img/wleftsastik.png" ), "Chiral jumper for the Bent Bozos army."),
    RIGHT_SASTIK( new Jumper( ChessConstants.RIGHT_SASTIK_MOVES), new DefaultEvaluation(), "RSas", false, true, new FlippedFaerie( "img/wrightsastik.png" ), "Chiral jumper for the Bent Bozos army."),


    /**
     * In this block isJumper is true for the Crab-, Barc- and Knight-based path pieces and false
     * for FORTRESS, whose footnote begins with a one-square step. The flag is written per entry
     * and is not read from the path tables.
     */
    CRABIFFON( new SlipSlider( ChessConstants.POWERFUL_CRAB_PATHS ), new DefaultEvaluation(), "Cbf", false, true, new Faerie( "img/wcrabiffon.png" ), "Jumps as a Crab, then slides outward as a Rook -- slides upward from forward jumps, and sideways from backward jumps." ),
    CRABOZO( new SlipSlider( ChessConstants.SWIMMING_CRAB_PATHS ), new DefaultEvaluation(), "Cbz", false, true, new Faerie( "img/wcrabozo.png" ), "Jumps as a Crab, then slides outward as a Bishop." ),
    BARCIFFON( new SlipSlider( ChessConstants.BARCIFFON_PATHS ), new DefaultEvaluation(), "Bif", false, true, new Faerie( "img/wbarciffon.png" ), "Jumps as a Barc, then slides outward as a Rook -- slides sideways from forward jumps, and downward from backward jumps." ),
    BARCOZO( new SlipSlider( ChessConstants.BARCOZO_PATHS ), new DefaultEvaluation(), "Boz", false, true, new Faerie( "img/wbarcozo.png" ), "Jumps as a Barc, then slides outward as a Bishop." ),
    FORTRESS( new SlipSlider( ChessConstants.FORTRESS_PATHS ), new DefaultEvaluation(), "Fort", false, false, new Faerie( "img/wfortress.png" ), "Steps one square diagonally, then slides outward horizontally as a Rook." ),
    /**
     * CRABIFFON_WAZIR adds a WAZIR_MOVES Jumper to CRABIFFON's SlipSlider through Compound. It
     * reuses CRABIFFON's image file, so only the notation separates the two on screen.
     */
    CRABIFFON_WAZIR( new Compound( new SlipSlider( ChessConstants.POWERFUL_CRAB_PATHS ), new Jumper( ChessConstants.WAZIR_MOVES) ), new DefaultEvaluation(), "CbfW", false, true, new Faerie( "img/wcrabiffon.png" ), "Moves as a Wazir, or jumps as a Crab, then slides outward as a Rook -- slides upward from forward jumps, and sideways from backward jumps." ),
    SPIDER_CRAB( new SlipSlider( ChessConstants.SPIDER_CRAB_PATHS ), new DefaultEvaluation(), "SCrab", false, true, new Faerie( "img/wspidercrab.png" ), "Jumps as a Crab, then slides outward as a Rook." ),
    SPIDER_BARC( new SlipSlider( ChessConstants.SPIDER_BARC_PATHS ), new DefaultEvaluation(), "SBarc", false, true, new Faerie( "img/wspiderbarc.png" ), "Jumps as a Barc, then slides outward as a Rook." ),
    CAVALRY( new SlipSlider( ChessConstants.CAVALRY_PATHS ), new DefaultEvaluation(), "Cav", false, true, new Faerie( "img/wcavalry.png" ), "Jumps as a Knight, then slides outward as a Rook -- vertically after Narrow Knight jumps, sideways after Wide Knight jumps." ),
    /**
     * GRYPHON and GRIFFON build the same generator over GRIFFON_PATHS. They are separate constants
     * with distinct notation and image.
     */
    GRYPHON( new SlipSlider( ChessConstants.GRIFFON_PATHS ), new DefaultEvaluation(), "Gryphon", false, false, new Faerie( "img/wgryphon.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/piececlopedia.dir/griffon.html" ),
    /**
     * OSPREY has its own OSPREY_PATHS table, while its footnote is the same text as MANTICORE's.
     */
    OSPREY( new SlipSlider( ChessConstants.OSPREY_PATHS ), new DefaultEvaluation(), "Osprey", false, false, new Faerie( "img/wbird.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/page/MSmanticore" ),

    /**
     * FlipRider takes a single jump table, and BETZA_RHINO and MIRROR_RHINO differ only in that
     * table. DOUBLE_RHINO gives Compound both FlipRiders, MIRROR_RHINO's table first.
     */
    BETZA_RHINO( new FlipRider( ChessConstants.BETZA_RHINO_JUMPS ), new DefaultEvaluation(), "BRh", false, false, new Faerie( "img/wrhino.png" ), "Alternates Wazir and Ferz steps." ),
    MIRROR_RHINO( new FlipRider( ChessConstants.MIRROR_RHINO_JUMPS ), new DefaultEvaluation(), "MRh", false, false, new Faerie( "img/wmrhino.png" ), "Alternates Ferz and Wazir steps." ),
    DOUBLE_RHINO( new Compound( new FlipRider( ChessConstants.MIRROR_RHINO_JUMPS ), new FlipRider( ChessConstants.BETZA_RHINO_JUMPS ) ), new DefaultEvaluation(), "DRh", false, false, new Faerie( "img/wdoublerhino.png" ), "Alternates Ferz/Wazir or Wazir/Ferz steps." ),


    /**
     * FLYING_ELEPHANT and OSTRICH build the same SlipSlider over FLYING_ELEPHANT_PATHS. Notation,
     * image and footnote distinguish them.
     */
    FLYING_ELEPHANT( new SlipSlider( ChessConstants.FLYING_ELEPHANT_PATHS ), new DefaultEvaluation(), "Air", false, false, new Faerie( "img/wairavata.png" ), "Leaps as an Alfil, then slides as a Rook outward.  Named after the flying elephant that carries the deity Indra in Hindu mythology." ),
    ASTROLOGER( new SlipSlider( ChessConstants.ASTROLOGER_PATHS ), new DefaultEvaluation(), "Ast", false, false, new Faerie( "img/wmoon.png" ), "Leaps as a Camel, then slides as a Bishop." ),
    TIGER( new SlipSlider( ChessConstants.TIGER_PATHS ), new DefaultEvaluation(), "Tig", false, false, new Faerie( "img/wtiger.png" ), "Leaps as a Zebra, then slides as a Bishop." ),

    /**
     * SpottedSlider is handed the same GRIFFON_PATHS and MANTICORE_PATHS tables that SlipSlider
     * gets. The spotted entries therefore differ from GRIFFON and MANTICORE only in generator
     * class.
     */
    SPOTTED_GRIFFON( new SpottedSlider(ChessConstants.GRIFFON_PATHS), new DefaultEvaluation(), "SGrif", false, false, new Faerie( "img/wspottedgriffon.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/piececlopedia.dir/griffon.html"),
    SPOTTED_MANTICORE( new SpottedSlider(ChessConstants.MANTICORE_PATHS), new DefaultEvaluation(), "SMant", false, false, new Faerie( "img/wspottedmanticore.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/page/MSmanticore"),
    ROOK_SPOTTED_MANTICORE( new Compound( new SpottedSlider(ChessConstants.MANTICORE_PATHS), new Slider( ChessConstants.ORTHOGONALS ) ), new DefaultEvaluation(), "RSMant", false, false, new Faerie( "img/wrookspottedmanticore.png" ), "Rook + Spotted Manticore."),
    /**
     * The generator is a SpottedSlider over GRIFFON_PATHS given to Compound with an ALL_DIRECTIONS
     * Slider. It is the queen-range counterpart of CHAINSAW, which uses ORTHOGONALS with the same
     * path table.
     */
    QUEEN_SPOTTED_GRIFFON( new Compound( new SpottedSlider(ChessConstants.GRIFFON_PATHS), new Slider( ChessConstants.ALL_DIRECTIONS ) ), new DefaultEvaluation(), "QSMant", false, false, new Faerie( "img/wqueenspottedgryphon.png" ), "Queen + Spotted Manticore."),
    /**
     * CHAINSAW and ROOK_SPOTTED_MANTICORE share one shape: a SpottedSlider plus an orthogonal
     * Slider. Only the path table and the display fields differ.
     */
    CHAINSAW( new Compound( new SpottedSlider(ChessConstants.GRIFFON_PATHS), new Slider( ChessConstants.ORTHOGONALS ) ), new DefaultEvaluation(), "CSaw", false, false, new Faerie( "img/wchainsaw.png" ), "Rook + Spotted Griffon." ),

    /**
     * QUINTESSENCE_JUMPS drives QUINTESSENCE, LEELOO and PENTERE. The latter two add an orthogonal
     * or an all-direction Slider inside a Compound, so one table edit changes all three.
     */
    QUINTESSENCE( new FlipRider(ChessConstants.QUINTESSENCE_JUMPS), new DefaultEvaluation(), "Quin", false, false, new Faerie( "img/wnightrider.png" ), "Bent Nightrider, turning 90 degrees back and forth after each Knight jump." ),
    LEELOO( new Compound( new FlipRider(ChessConstants.QUINTESSENCE_JUMPS), new Slider( ChessConstants.ORTHOGONALS ) ), new DefaultEvaluation(), "Lee", false, false, new Faerie( "img/wchancellor2.png" ), "Quintessence + Rook."),
    PENTERE( new Compound( new FlipRider(ChessConstants.QUINTESSENCE_JUMPS), new Slider( ChessConstants.ALL_DIRECTIONS ) ), new DefaultEvaluation(), "Pent", false, false, new Faerie( "img/wamazon.png" ), "Quintessence + Queen."),

    /**
     * SHOWPONY passes CAVALRY_PATHS and SHOWJUMPER passes UNICORNIO_PATHS to SlipSlideSlipper.
     * Both are marked non-jumping, while CAVALRY, the SlipSlider over CAVALRY_PATHS, is marked as
     * a jumper.
     */
    SHOWPONY( new SlipSlideSlipper( ChessConstants.CAVALRY_PATHS ), new DefaultEvaluation(), "ShPo", false, false, new Faerie( "img/whorse.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/piececlopedia.dir/duke.html"),
    SHOWJUMPER( new SlipSlideSlipper( ChessConstants.UNICORNIO_PATHS ), new DefaultEvaluation(), "ShJu", false, false, new Faerie( "img/wpegasus.png" ), "One of a family of pieces that steps, then slides. https://www.chessvariants.com/piececlopedia.dir/duke.html"),

    /**
     * OSTRICH is built exactly like FLYING_ELEPHANT, and its footnote is the first sentence of
     * that entry's footnote.
     */
    OSTRICH( new SlipSlider( ChessConstants.FLYING_ELEPHANT_PATHS ), new DefaultEvaluation(), "Ost", false, false, new Faerie( "img/wostrich.png" ), "Leaps as an Alfil, then slides as a Rook outward." ),
    /**
     * GRANT_GIRAFFE builds the same Jumper over JUMPS_23 as ZEBRA. GRANT_CROC builds the same
     * Slider over DIAGONALS as BISHOP. In both pairs only notation, image and footnote differ.
     */
    GRANT_GIRAFFE( new Jumper( ChessConstants.JUMPS_23 ), new DefaultEvaluation(), "GGir", false, true, new Faerie( "img/wgiraffe.png" ), "http://chess-history.example/acedrex.htm"),
    /**
     * GRANT_RHINO repeats CAZ_UNICORNIO's SlipSlider over UNICORNIO_PATHS. FO_GRANT_RHINO swaps in
     * FO_UNICORNIO_PATHS and keeps everything else except notation and footnote.
     */
    GRANT_RHINO( new SlipSlider( ChessConstants.UNICORNIO_PATHS ), new DefaultEvaluation(), "GrRh", false, false, new Faerie( "img/wrhino.png" ), "Leaps as a Knight, then slides as a Bishop outward.  First appeared in the ancient Grante Acedrex. http://chess-history.example/acedrex.htm"),
    FO_GRANT_RHINO( new SlipSlider( ChessConstants.FO_UNICORNIO_PATHS ), new DefaultEvaluation(), "FOGrRh", false, false, new Faerie( "img/wrhino.png" ), "Leaps as a Knight, then slides as a Bishop outward and forward.  First appeared in the ancient Grante Acedrex. http://chess-history.example/acedrex.htm"),
    ELEPHANT_BIRD( new SlipSlider( ChessConstants.GRIFFON_PATHS ), new DefaultEvaluation(), "ElBi", false, false, new Faerie( "img/wsoaringeagle.png" ), "http://chess-history.example/acedrex.htm"),
    GRANT_CROC( new Slider( ChessConstants.DIAGONALS ), new DefaultEvaluation(), "Croc", false, false, new Faerie( "img/wcrocodile.png" ), "http://chess-history.example/acedrex.htm"),

    /**
     * GRANT_LION is the only entry using GRANT_LION_JUMPS. It is a plain Jumper marked as a
     * jumper.
     */
    GRANT_LION( new Jumper( ChessConstants.GRANT_LION_JUMPS ), new DefaultEvaluation(), "GLn", false, true, new Faerie( "img/wlion.png" ), "http://chess-history.example/acedrex.htm"),
    /**
     * GRANT_KING is the MetamachyKing entry over STEPS_GRANTKING, with no trailing flag. It is
     * royal and uses RoyalEvaluation.
     */
    GRANT_KING( new MetamachyKing( ChessConstants.STEPS_GRANTKING ), new RoyalEvaluation(), "GrK", true, false, new Faerie( "img/wking.png" ), "King that may leap out of danger, but only on its first move."),
    /**
     * QUINT_KING and BARODA_KING give Compound the plain King generator plus a VirginJumper,
     * rather than using MetamachyKing as META_KING and GRANT_KING do. They differ from each other
     * only in the VirginJumper table and their display fields.
     */
    QUINT_KING( new Compound( new King(), new VirginJumper( ChessConstants.QUINT_KING_JUMPS ) ), new RoyalEvaluation(), "QuK", true, false, new Faerie( "img/wking.png" ), "King that may leap out of danger, but only on its first move."),
    BARODA_KING( new Compound( new King(), new VirginJumper( ChessConstants.JUMPS_12 ) ), new RoyalEvaluation(), "BaK", true, false, new Faerie( "img/wking.png" ), "King that may leap as a Knight, but only on its first move."),


// Xiangqi etc
    XCHARIOT( new Slider( ChessConstants.ORTHOGONALS ), new DefaultEvaluation(), "R*", false, false, new Faerie( "img/wrook.png" ), "Xiangqi Chariot, similar to a Western Rook, https://www.chessvariants.com/xiangqi.html"),
    /**
     * Path is handed a step table. XHORSE and CAVALIER_PAWN build identical Path generators and
     * share one footnote, so only notation and image separate them.
     */
    XHORSE( new Path( ChessConstants.STEPS_XKNIGHT ), new DefaultEvaluation(), "H", false, false, new Faerie( "img/wknight.png" ), "Xiangqi Horse, similar to a Western Knight, but cannot jump, https://www.chessvariants.com/xiangqi.html"),
    /**
     * XPAWN keeps notation "P", so resolvePiece("P") returns PAWN instead. XPAWN is found only by
     * its name. It shares its three tables with MAASAI.
     */
    XPAWN( new Pawn( ChessConstants.XPAWN_MOVES, ChessConstants.XPAWN_CAPS, ChessConstants.XPAWN_MOVES), new PawnEvaluation(), "P", false, false, new Faerie( "img/wpawn.png" ), "Xiangqi Pawn, moves and captures one space forwards, until it crosses the river... https://www.chessvariants.com/xiangqi.html"),
    XPROMOTEDPAWN( new Jumper( ChessConstants.XPROMOTEDPAWN_JUMPS ), new DefaultEvaluation(), "P+", false, false, new Faerie( "img/wberolinapawn.png" ), "Xiangqi Pawn (promoted), moves and captures one space forwards or sideways https://www.chessvariants.com/xiangqi.html"),
    /**
     * XCANNON and PAO are both a Cannon over ORTHOGONALS with true and share the cannon image.
     * JCANNON uses the same direction table with false.
     */
    XCANNON( new Cannon( ChessConstants.ORTHOGONALS, true ), new DefaultEvaluation(), "C", false, false, new Faerie( "img/wcannon.png" ), "Xiangqi Cannon. Moves like a rook, but must jump when capturing. https://www.chessvariants.com/xiangqi.html"),
    /**
     * RestrictedPath, like XangqiKing, is given an area name as a string literal. "Home" and
     * "Palace" are not checked by the compiler, so a misspelt name would still compile.
     */
    XELEPHANT( new RestrictedPath( ChessConstants.STEPS_XELEPHANT, "Home" ), new DefaultEvaluation(), "E", false, false, new Faerie( "img/welephant.png" ), "Xiangqi Elephant, https://www.chessvariants.com/xiangqi.html"),
    XADVISOR( new RestrictedPath( ChessConstants.STEPS_XADVISOR, "Palace" ), new DefaultEvaluation(), "A", false, false, new Faerie( "img/wferz.png" ), "Xiangqi Advisor, https://www.chessvariants.com/xiangqi.html"),
    /**
     * XGENERAL's notation "G" is also used by GUARD and GUARD_PR. Since no constant is named G,
     * resolvePiece("g") returns XGENERAL, the first of the three in declaration order.
     */
    XGENERAL( new XangqiKing( "Palace", ChessConstants.XGENERAL_MOVES ), new RoyalEvaluation(), "G", true, false, new Faerie( "img/wking.png" ), "Xiangqi General, royal piece similar to a Western King, https://www.chessvariants.com/xiangqi.html"),
	PAO( new Cannon( ChessConstants.ORTHOGONALS , true ), new DefaultEvaluation(), "Pao", false, false, new Faerie( "img/wcannon.png" ), "https://www.chessvariants.com/piececlopedia.dir/pao.html" ),
	VAO( new Cannon( ChessConstants.DIAGONALS , true ), new DefaultEvaluation(), "Vao", false, false, new Faerie( "img/wvao.png" ), "https://www.chessvariants.com/piececlopedia.dir/vao.html"),
	/**
	 * PAOVAO, SORCERESS and CB_LION build the same Cannon. CB_LION's notation "XPV" and
	 * SORCERESS's "Sorc" keep them apart from PAOVAO's "PV".
	 */
	PAOVAO( new Cannon( ChessConstants.ALL_DIRECTIONS , true ), new DefaultEvaluation(), "PV", false, false, new Faerie( "img/wpaovao.png" ), "Combines Pao and Vao movement https://www.chessvariants.com/piececlopedia.dir/pao.html https://www.chessvariants.com/piececlopedia.dir/vao.html"),
    CAVALIER_PAWN( new Path( ChessConstants.STEPS_XKNIGHT ), new DefaultEvaluation(), "CavP", false, false, new Faerie( "img/whorse.png" ), "Xiangqi Horse, similar to a Western Knight, but cannot jump, https://www.chessvariants.com/xiangqi.html"),
    /**
     * JGENERAL reuses XangqiKing and the "Palace" area, with JGENERAL_MOVES in place of
     * XGENERAL_MOVES. Like XGENERAL it is royal and uses RoyalEvaluation.
     */
    JGENERAL( new XangqiKing( "Palace", ChessConstants.JGENERAL_MOVES ), new RoyalEvaluation(), "JG", true, false, new Faerie( "img/wking.png" ), ""),
    /**
     * JCANNON is the one Cannon entry built with false. It shares the cannon image with XCANNON
     * and PAO.
     */
    JCANNON( new Cannon( ChessConstants.ORTHOGONALS , false ), new DefaultEvaluation(), "JC", false, false, new Faerie( "img/wcannon.png" ), ""),
// Shogi(ish) pieces
    GOLD( new Jumper( ChessConstants.GOLD_MOVES ), new DefaultEvaluation(), "GG", false, false, new FlippedFaerie( "img/wgoldgeneral.png" ), "Westernised version of the Shogi Gold General https://www.chessvariants.com/piececlopedia.dir/goldgeneral.html"),
    /**
     * SILVER and COPPER read Jumper tables, while the matching riders read the separate
     * SLIDES_SILVER and SLIDES_COPPER tables. A general and its rider stay in step only if both
     * tables are edited together.
     */
    SILVER( new Jumper( ChessConstants.SILVER_MOVES ), new DefaultEvaluation(), "S", false, false, new FlippedFaerie( "img/wsilvergeneral.png" ), "Westernised version of the Shogi Silver General https://www.chessvariants.com/piececlopedia.dir/silvergeneral.html"),
    COPPER( new Jumper( ChessConstants.JUMPS_CG ), new DefaultEvaluation(), "CoG", false, false, new FlippedFaerie( "img/wcoppergeneral.png" ), "Westernised version of the Shogi Copper General."),
    /**
     * WLION and LION both build Lion around a NoOp generator and use notation "Li".
     * resolvePiece("Li") returns WLION because it is declared first. LION_HAWK and BUDDHIST_SPIRIT
     * hand Lion a SkipSlider instead of NoOp.
     */
    WLION( new Lion( new NoOp() ), new DefaultEvaluation(), "Li", false, true, new Faerie( "img/wlion.png" ), "Westernised version of the Chu Shogi Lion https://www.chessvariants.com/piececlopedia.dir/lion.html"),

// Shogi rider pieces
    DRAGON_HORSE( new Compound( new Slider( ChessConstants.DIAGONALS ), new Jumper( ChessConstants.WAZIR_MOVES ) ), new DefaultEvaluation(), "+B", false, false, new Faerie( "img/wpromotedbishop.png" ), "https://www.chessvariants.com/piececlopedia.dir/dragonhorse.html"),
    /**
     * DRAGON_KING pairs an orthogonal Slider with FERZ_MOVES, the mirror of DRAGON_HORSE's
     * diagonal Slider with WAZIR_MOVES. DRAGON_HORSE's notation "+B" is shared with
     * ANGLICAN_BISHOP, and resolvePiece returns DRAGON_HORSE for it.
     */
    DRAGON_KING( new Compound( new Slider( ChessConstants.ORTHOGONALS ), new Jumper( ChessConstants.FERZ_MOVES ) ), new DefaultEvaluation(), "+R", false, false, new Faerie( "img/wpromotedrook.png" ), "https://www.chessvariants.com/piececlopedia.dir/dragonking.html"),
    /**
     * The four riders here take their directions from SLIDES_ tables and use FlippedFaerie skins.
     * Each has a _PR copy below with the same generator and skin and a "+" added to its notation.
     */
    GOLD_RIDER( new Slider( ChessConstants.SLIDES_GOLD ), new DefaultEvaluation(), "GRi", false, false, new FlippedFaerie( "img/wgoldrider.png" ), "Slider that moves in the same directions as Shogi's Gold General https://www.chessvariants.com/piececlopedia.dir/goldgeneral.html" ),
    SILVER_RIDER( new Slider( ChessConstants.SLIDES_SILVER ), new DefaultEvaluation(), "SRi", false, false, new FlippedFaerie( "img/wsilverrider.png" ), "Slider that moves in the same directions as Shogi's Silver General https://www.chessvariants.com/piececlopedia.dir/silvergeneral.html" ),
    COPPER_RIDER( new Slider( ChessConstants.SLIDES_COPPER ), new DefaultEvaluation(), "CRi", false, false, new FlippedFaerie( "img/wcopperrider.png" ), "Slider that moves in the same directions as Shogi's Copper General." ),
    /**
     * DRUNKEN_RIDER reads SLIDES_RUSHING_BIRD, a table whose name differs from the piece's. Its
     * footnote ties it to the Shogi Drunken Elephant.
     */
    DRUNKEN_RIDER( new Slider( ChessConstants.SLIDES_RUSHING_BIRD ), new DefaultEvaluation(), "DrRi", false, false, new FlippedFaerie( "img/wdrunkenrider.png" ), "Slider that moves in the same directions as Shogi's Drunken Elephant."),

    /**
     * Apart from the notation suffix, each _PR entry here is argument-for-argument equal to its
     * unpromoted twin. The two are separate constants with separate generator instances, so
     * editing one entry's moves leaves the other as it was.
     */
    GOLD_RIDER_PR( new Slider( ChessConstants.SLIDES_GOLD ), new DefaultEvaluation(), "GRi+", false, false, new FlippedFaerie( "img/wgoldrider.png" ), "Slider that moves in the same directions as Shogi's Gold General https://www.chessvariants.com/piececlopedia.dir/goldgeneral.html" ),
    SILVER_RIDER_PR( new Slider( ChessConstants.SLIDES_SILVER ), new DefaultEvaluation(), "SRi+", false, false, new FlippedFaerie( "img/wsilverrider.png" ), "Slider that moves in the same directions as Shogi's Silver General https://www.chessvariants.com/piececlopedia.dir/silvergeneral.html" ),
    COPPER_RIDER_PR( new Slider( ChessConstants.SLIDES_COPPER ), new DefaultEvaluation(), "CRi+", false, false, new FlippedFaerie( "img/wcopperrider.png" ), "Slider that moves in the same directions as Shogi's Copper General." ),
    DRUNKEN_RIDER_PR( new Slider( ChessConstants.SLIDES_RUSHING_BIRD ), new DefaultEvaluation(), "DrRi+", false, false, new FlippedFaerie( "img/wdrunkenrider.png" ), "Slider that moves in the same directions as Shogi's Drunken Elephant."),


// Shogi Pashtun pieces (two steps, may 'leap' intervening squares)
    GOLD_PASHTUN( new Jumper( ChessConstants.GOLD_PASHTUN_MOVES ), new DefaultEvaluation(), "GPsh", false, false, new FlippedFaerie( "img/wgoldpashtun.png" ), "Two-step version of the Shogi Gold General.  May leap over intervening squares. https://www.chessvariants.com/piececlopedia.dir/goldgeneral.html"),
    /**
     * The Pashtun entries are plain Jumpers over two-step tables, yet each passes false for
     * isJumper. Their footnotes describe leaping over intervening squares, which shows again that
     * the flag and the generator are set independently.
     */
    SILVER_PASHTUN( new Jumper( ChessConstants.SILVER_PASHTUN_MOVES ), new DefaultEvaluation(), "SPsh", false, false, new FlippedFaerie( "img/wsilverpashtun.png" ), "Two-step version of the Shogi Silver General.  May leap over intervening squares. https://www.chessvariants.com/piececlopedia.dir/silvergeneral.html"),
    COPPER_PASHTUN( new Jumper( ChessConstants.COPPER_PASHTUN_MOVES ), new DefaultEvaluation(), "CPsh", false, false, new FlippedFaerie( "img/wcopperpashtun.png" ), "Two-step version of the Shogi Copper General.  May leap over intervening squares."),
    DRUNKEN_GENERAL( new Jumper( ChessConstants.DRUNKEN_GENERAL_MOVES ), new DefaultEvaluation(), "DGen", false, false, new FlippedFaerie( "img/wdrunkenpashtun.png" ), "Two-step version of the Shogi Drunken Elephant.  May leap over intervening squares."),

    /**
     * The promoted Pashtuns repeat their unpromoted generators and images and add "+" to the
     * notation. This block follows the same pattern as the rider _PR block.
     */
    GOLD_PASHTUN_PR( new Jumper( ChessConstants.GOLD_PASHTUN_MOVES ), new DefaultEvaluation(), "GPsh+", false, false, new FlippedFaerie( "img/wgoldpashtun.png" ), "Two-step version of the Shogi Gold General.  May leap over intervening squares. https://www.chessvariants.com/piececlopedia.dir/goldgeneral.html"),
    SILVER_PASHTUN_PR( new Jumper( ChessConstants.SILVER_PASHTUN_MOVES ), new DefaultEvaluation(), "SPsh+", false, false, new FlippedFaerie( "img/wsilverpashtun.png" ), "Two-step version of the Shogi Silver General.  May leap over intervening squares. https://www.chessvariants.com/piececlopedia.dir/silvergeneral.html"),
    COPPER_PASHTUN_PR( new Jumper( ChessConstants.COPPER_PASHTUN_MOVES ), new DefaultEvaluation(), "CPsh+", false, false, new FlippedFaerie( "img/wcopperpashtun.png" ), "Two-step version of the Shogi Copper General.  May leap over intervening squares."),
    DRUNKEN_GENERAL_PR( new Jumper( ChessConstants.DRUNKEN_GENERAL_MOVES ), new DefaultEvaluation(), "DGen+", false, false, new FlippedFaerie( "img/wdrunkenpashtun.png" ), "Two-step version of the Shogi Drunken Elephant.  May leap over intervening squares."),

// Shogi Runner pieces (slide without capturing, capture only as the base piece)
    GOLD_RUNNER( new Compound( new Slider( ChessConstants.SLIDES_GOLD, -1, true ), new JumpCaps( ChessConstants.GOLD_MOVES ) ), new DefaultEvaluation(), "GRun", false, false, new FlippedFaerie( "img/wgoldrunner.png" ), "Slides as a Gold Rider without capturing, captures only as a Gold. https://www.chessvariants.com/piececlopedia.dir/goldgeneral.html"),
    /**
     * Each runner gives Compound a Slider built with -1 and true, the same extra arguments as
     * PRINCE_CONSORT's Queen slider, plus a JumpCaps over the general's own table. The footnotes
     * describe sliding without capture and capturing only as the general.
     */
    SILVER_RUNNER( new Compound( new Slider( ChessConstants.SLIDES_SILVER, -1, true ), new JumpCaps( ChessConstants.SILVER_MOVES ) ), new DefaultEvaluation(), "SRun", false, false, new FlippedFaerie( "img/wsilverrunner.png" ), "Slides as a Silver Rider without capturing, captures only as a Silver. https://www.chessvariants.com/piececlopedia.dir/silvergeneral.html"),

    /**
     * HONORABLE_HORSE and HUMP use Faerie rather than FlippedFaerie, though their footnotes
     * describe forward-only moves. The skin option is picked per entry, not derived from the
     * table.
     */
    HONORABLE_HORSE( new Jumper( ChessConstants.HH_MOVES ), new DefaultEvaluation(), "HH", false, false, new Faerie( "img/whorse.png" ), "Westernised version of the Shogi Knight https://www.chessvariants.com/piececlopedia.dir/shogiknight.html"),
    HUMP( new Jumper( ChessConstants.HUMP_MOVES ), new DefaultEvaluation(), "Hump", false, false, new Faerie( "img/whump.png" ), "Forward-only Camel, the 3,1 version of the Shogi Knight https://www.chessvariants.com/piececlopedia.dir/shogiknight.html"),
    /**
     * ChessConstants.UP gives LANCE its single sliding direction. HORNED_FALCON uses the same
     * constant as the first argument to its RadialLion.
     */
    LANCE( new Slider( ChessConstants.UP ), new DefaultEvaluation(), "L", false, false, new Faerie( "img/wlance.png" ), "Slides orthogonally but only forward https://www.chessvariants.com/piececlopedia.dir/lance.html"),
    /**
     * MITRE and PRINCESS read the SLIDES_RH_SOLDIER and SLIDES_IRON tables, whose names do not
     * match the pieces. The footnotes describe forward-only diagonal and forward-only Queen
     * slides.
     */
    MITRE( new Slider( ChessConstants.SLIDES_RH_SOLDIER ), new DefaultEvaluation(), "Mtr", false, false, new Faerie( "img/whalfbishop.png" ), "Slides diagonally but only forward, like the Ramshead Soldier in Tai Shogi."),
    PRINCESS( new Slider( ChessConstants.SLIDES_IRON ), new DefaultEvaluation(), "Pri", false, false, new Faerie( "img/whalfqueen.png" ), "Forward-only Queen, slides forward and diagonally forward only."),

// Shogi pieces with additional leaps
    GOLDSOW( new Jumper( ChessConstants.GOLDSOW_MOVES ), new DefaultEvaluation(), "GSow", false, false, new FlippedFaerie( "img/wgoldsow.png" ), "Gold General with additional forward-only Dabbabah leap.  May leap over intervening squares. https://www.chessvariants.com/piececlopedia.dir/goldgeneral.html"),
    /**
     * SILVERBOAR and GOLDSOW have their own combined tables instead of joining the general's table
     * with an extra leap. Their isJumper stays false like the other Shogi-style Jumper entries.
     */
    SILVERBOAR( new Jumper( ChessConstants.SILVERBOAR_MOVES ), new DefaultEvaluation(), "SBoar", false, false, new FlippedFaerie( "img/wsilverboar.png" ), "Silver General with additional forward-only Alfil leaps.  May leap over intervening squares. https://www.chessvariants.com/piececlopedia.dir/silvergeneral.html"),


// Chu Shogi pieces / leapers
    DRUNK_ELEPHANT( new Jumper( ChessConstants.JUMPS_DE ), new DefaultEvaluation(), "DE", false, false, new Faerie( "img/wairavata.png" ), "Piece from Chu Shogi, strong on defence."),
    /**
     * BLIND_TIGER's JUMPS_BT table is not used by any other entry. Its footnote notes the piece
     * cannot move directly forward.
     */
    BLIND_TIGER( new Jumper( ChessConstants.JUMPS_BT ), new DefaultEvaluation(), "BT", false, false, new Faerie( "img/wtiger.png" ), "Piece from Chu Shogi, cannot move directly forward."),
    /**
     * FLYING_OX slides over S_FWD_BK. Its footnote describes vertical and diagonal slides without
     * horizontal ones.
     */
    FLYING_OX( new Slider( ChessConstants.S_FWD_BK ), new DefaultEvaluation(), "FO", false, false, new Faerie( "img/wox.png" ), "Piece from Chu Shogi.  Slides vertically or diagonally, but not horizontally."),
    /**
     * FreeStepper is configured with the number 2 alone, the only generator here built from just a
     * count. The footnote reads that count as two King steps that may not capture twice or return
     * to the start square.
     */
    HAWKLET( new FreeStepper( 2 ), new DefaultEvaluation(), "Hklt", false, false, new Faerie( "img/wbird2.png" ), "2-step area mover -- moves twice as a King, but cannot capture twice or return to its starting square."),
    /**
     * FLYING_STAG gives Compound a VERTICAL Slider and a MAN_MOVES Jumper. PEGASUS and DRAGON_FLY
     * reuse the same VERTICAL table with Knight-style jumpers instead.
     */
    FLYING_STAG( new Compound( new Slider( ChessConstants.VERTICAL ), new Jumper( ChessConstants.MAN_MOVES ) ), new DefaultEvaluation(), "FStg", false, false, new Faerie( "img/wverticalmovergeneral.png" ), "Piece from Chu Shogi.  Slides vertically or moves like a non-royal King."),

    /**
     * STALLION gives Compound a JUMPS_12 Jumper and a GOLD_MOVES Jumper but passes false for
     * isJumper. It also uses a Faerie skin, not the FlippedFaerie used by GOLD.
     */
    STALLION( new Compound( new Jumper( ChessConstants.JUMPS_12 ), new Jumper( ChessConstants.GOLD_MOVES ) ), new DefaultEvaluation(), "Stal", false, false, new Faerie( "img/wstallion.png" ), "Moves as a Gold General or a Knight." ),
    /**
     * JumpSlider takes SLIDES_GOLD and the number 1, and the footnote reads the 1 as how many
     * pieces may be leapt while sliding. SkipSlider and HopSlider entries below are also given
     * small counts as their second argument.
     */
    GARUDA( new JumpSlider( ChessConstants.SLIDES_GOLD, 1 ), new DefaultEvaluation(), "Garu", false, false, new Faerie( "img/wgaruda.png" ), "Slider that moves in the same directions as Shogi's Gold General, and may leap over 1 piece while sliding." ),

// Maka Dai Dai Free pieces
    FREE_COPPER( new Slider( ChessConstants.SLIDES_COPPER ), new DefaultEvaluation(), "FrC", false, false, new FlippedFaerie( "img/wfreecopper.png" ), "Piece from Maka Dai Dai Shogi.  Slides vertically or forward diagonally."),
    /**
     * WHALE slides over S_REV_CHARIOT. WHALE_PR repeats it with notation "Wha+", just as
     * FREE_COPPER_PR repeats FREE_COPPER.
     */
    WHALE( new Slider( ChessConstants.S_REV_CHARIOT ), new DefaultEvaluation(), "Wha", false, false, new FlippedFaerie( "img/wwhale.png" ), "Piece from Chu Shogi.  Slides vertically or backward diagonally."),
    FREE_COPPER_PR( new Slider( ChessConstants.SLIDES_COPPER ), new DefaultEvaluation(), "FrC+", false, false, new FlippedFaerie( "img/wfreecopper.png" ), "Piece from Maka Dai Dai Shogi.  Slides vertically or forward diagonally."),
    WHALE_PR( new Slider( ChessConstants.S_REV_CHARIOT ), new DefaultEvaluation(), "Wha+", false, false, new FlippedFaerie( "img/wwhale.png" ), "Piece from Chu Shogi.  Slides vertically or backward diagonally."),


// Minor pieces
    BEROLINA_PAWN( new Pawn( ChessConstants.BEROLINA_PAWN_MOVES, ChessConstants.BEROLINA_PAWN_CAPS, ChessConstants.BEROLINA_PAWN_MOVES ), new PawnEvaluation(), "BP", false, false, new Faerie( "img/wberolinapawn.png" ), "https://www.chessvariants.com/piececlopedia.dir/berolina.html"),
    /**
     * BEROLINA_PAWN_PLUS keeps BEROLINA_PAWN's move table and swaps in its own capture table. Both
     * use notation "BP", so resolvePiece returns BEROLINA_PAWN for it.
     */
    BEROLINA_PAWN_PLUS( new Pawn( ChessConstants.BEROLINA_PAWN_MOVES, ChessConstants.BEROLINA_PAWN_PLUS_CAPS, ChessConstants.BEROLINA_PAWN_MOVES ), new PawnEvaluation(), "BP", false, false, new Faerie( "img/wsergeant.png" ), "https://www.chessvariants.com/piececlopedia.dir/berolina-plus.html"),
    /**
     * SERGEANT uses its own MOVES and CAPS tables with PawnEvaluation, so isPawn() is true. It
     * shares the sergeant image with BEROLINA_PAWN_PLUS and CORPORAL.
     */
    SERGEANT( new Pawn( ChessConstants.SERGEANT_MOVES, ChessConstants.SERGEANT_CAPS, ChessConstants.SERGEANT_MOVES ), new PawnEvaluation(), "SeP", false, false, new Faerie( "img/wsergeant.png" ), "https://www.chessvariants.com/piececlopedia.dir/sergeant.html"),
    /**
     * STEWARD's notation "SP" was already taken by SOUTH_PAWN, so resolvePiece returns SOUTH_PAWN
     * for it. STEWARD is reached by its name.
     */
    STEWARD( new Pawn( ChessConstants.STEWARD_MOVES, ChessConstants.STEWARD_CAPS, ChessConstants.STEWARD_MOVES ), new PawnEvaluation(), "SP", false, false, new Faerie( "img/wsteward.png" ), "4-directional pawn"),
    /**
     * META_PAWN passes PAWN's exact three tables to Pawn. Only notation, image and footnote
     * distinguish it from PAWN.
     */
    META_PAWN( new Pawn( ChessConstants.PAWN_MOVES, ChessConstants.PAWN_CAPS, ChessConstants.PAWN_MOVES ), new PawnEvaluation(), "MP", false, false, new Faerie( "img/wchinesepawn.png" ), "Like a FIDE Pawn, but may take a forward double-step at any time." ),
    /**
     * URDABEG uses PawnEvaluation with its own tables. It reports isPawn() true like the other
     * Pawn-generator entries that carry that evaluator.
     */
    URDABEG( new Pawn( ChessConstants.URDABEG_MOVES, ChessConstants.URDABEG_CAPS, ChessConstants.URDABEG_MOVES ), new PawnEvaluation(), "Urd", false, false, new Faerie( "img/wberolinapawn.png" ), "Moves and captures like a Pawn both forward and backward." ),
    /**
     * POLICE is a plain Jumper over POLICE_MOVES with DefaultEvaluation. It is marked as a jumper,
     * unlike the other short-step Jumper entries FERZ, WAZIR, MAN and GUARD.
     */
    POLICE( new Jumper( ChessConstants.POLICE_MOVES ), new DefaultEvaluation(), "Pol", false, true, new Faerie( "img/wman.png" ), "Piece from Baroda Chess.  Jumps two squares forward or forward diagonally." ),

    /**
     * ALFIL's notation "A" is also XADVISOR's. resolvePiece("A") returns XADVISOR because it
     * appears earlier in the enum.
     */
    ALFIL( new Jumper( ChessConstants.ALFIL_MOVES ), new DefaultEvaluation(), "A", false, true, new Faerie( "img/welephant.png" ), "https://www.chessvariants.com/piececlopedia.dir/alfil.html"),
    /**
     * Rider and Jumper are handed the same ALFIL_MOVES table here and in ALFIL. This
     * Jumper-then-Rider pairing recurs for Barc, Brac, Camel, Carb, Crab and Dabbabah.
     */
    ALFIL_RIDER( new Rider( ChessConstants.ALFIL_MOVES ), new DefaultEvaluation(), "AA", false, true, new Faerie( "img/welephantrider.png" ), "https://www.chessvariants.com/piececlopedia.dir/alfil.html"),
    ANTELOPE( new Jumper( ChessConstants.JUMPS_34 ), new DefaultEvaluation(), "Antelope", false, true, new Faerie( "img/antelope.png" ), "https://www.chessvariants.com/piececlopedia.dir/antelope.html"),
    BARC( new Jumper( ChessConstants.JUMPS_BARC ), new DefaultEvaluation(), "Barc", false, true, new Faerie( "img/Barc.png" ), "https://www.chessvariants.com/piececlopedia.dir/barc.html"),
    BARC_RIDER( new Rider( ChessConstants.JUMPS_BARC ), new DefaultEvaluation(), "BarcBarc", false, true, new Faerie( "img/wbarcrider.png" ), "https://www.chessvariants.com/piececlopedia.dir/barc.html"),
    BRAC( new Jumper( ChessConstants.JUMPS_BRAC ), new DefaultEvaluation(), "Brac", false, true, new Faerie( "img/Brac.png" ), "Asymmetric Crab variant"),
    BRAC_RIDER( new Rider( ChessConstants.JUMPS_BRAC ), new DefaultEvaluation(), "BracBrac", false, true, new Faerie( "img/wbracrider.png" ), "Asymmetric Crab variant"),
    CAMEL( new Jumper( ChessConstants.JUMPS_13 ), new DefaultEvaluation(), "Ca", false, true, new Faerie( "img/wcamel.png" ), "https://www.chessvariants.com/piececlopedia.dir/camel.html"),
    /**
     * CAMELRIDER and CAMEL_RIDER both build a Rider over JUMPS_13. They are separate constants
     * found by different names and by the notations "CaCa" and "CR".
     */
    CAMELRIDER( new Rider( ChessConstants.JUMPS_13 ), new DefaultEvaluation(), "CaCa", false, false, new Faerie( "img/wcamelrider.png" ), "https://www.chessvariants.com/piececlopedia.dir/camel.html"),
    CARB( new Jumper( ChessConstants.JUMPS_CARB ), new DefaultEvaluation(), "Carb", false, true, new Faerie( "img/Carb.png" ), "Asymmetric Crab variant"),
    CARB_RIDER( new Rider( ChessConstants.JUMPS_CARB ), new DefaultEvaluation(), "CarbCarb", false, true, new Faerie( "img/wcarbrider.png" ), "Asymmetric Crab variant"),
    CRAB( new Jumper( ChessConstants.JUMPS_CRAB ), new DefaultEvaluation(), "Crab", false, true, new Faerie( "img/Crab.png" ), "https://www.chessvariants.com/piececlopedia.dir/crab.html"),
    CRAB_RIDER( new Rider( ChessConstants.JUMPS_CRAB ), new DefaultEvaluation(), "CrabCrab", false, true, new Faerie( "img/wcrabrider.png" ), "https://www.chessvariants.com/piececlopedia.dir/crab.html"),
    DABBABAH( new Jumper( ChessConstants.DABBABAH_MOVES ), new DefaultEvaluation(), "D", false, true, new Faerie( "img/wwarmachine.png" ), "https://www.chessvariants.com/piececlopedia.dir/dabbabah.html"),
    DABBABAH_RIDER( new Rider( ChessConstants.DABBABAH_MOVES ), new DefaultEvaluation(), "DD", false, true, new Faerie( "img/wwarmachinerider.png" ), "https://www.chessvariants.com/piececlopedia.dir/dabbabah.html"),
    /**
     * FERZ, like WAZIR, MAN and GUARD, is a Jumper over a one-step table with isJumper false.
     * Multi-square leapers such as ALFIL and DABBABAH are marked true.
     */
    FERZ( new Jumper( ChessConstants.FERZ_MOVES ), new DefaultEvaluation(), "F", false, false, new Faerie( "img/wferz.png" ), "https://www.chessvariants.com/piececlopedia.dir/ferz.html"),
    FLAMINGO( new Jumper( ChessConstants.JUMPS_16 ), new DefaultEvaluation(), "Flamingo", false, true, new Faerie( "img/flamingo.png" ), "https://www.chessvariants.com/piececlopedia.dir/flamingo.html"),
    GIRAFFE( new Jumper( ChessConstants.JUMPS_14 ), new DefaultEvaluation(), "Giraffe", false, true, new Faerie( "img/wgiraffe.png" ), "https://www.chessvariants.com/piececlopedia.dir/giraffe.html"),
    /**
     * GUARD and GUARD_PR share notation "G" with XGENERAL, which wins in resolvePiece. These two
     * are reachable only by name.
     */
    GUARD( new Jumper( ChessConstants.MAN_MOVES ), new DefaultEvaluation(), "G", false, false, new Faerie( "img/wguard.png" ), "https://www.chessvariants.com/piececlopedia.dir/man.html"),
    GUARD_PR( new Jumper( ChessConstants.MAN_MOVES ), new DefaultEvaluation(), "G", false, false, new Faerie( "img/wguard.png" ), "https://www.chessvariants.com/piececlopedia.dir/man.html"),
    MAN( new Jumper( ChessConstants.MAN_MOVES ), new DefaultEvaluation(), "M", false, false, new Faerie( "img/wman.png" ), "https://www.chessvariants.com/piececlopedia.dir/man.html"),
    /**
     * NARROW_KNIGHT and WIDE_KNIGHT use tables of their own. KNAVE, DEBTOR, FIBNIF, PEGASUS and
     * the Hartebeest pair then build on them or on similar narrow and wide tables.
     */
    NARROW_KNIGHT( new Jumper( ChessConstants.NARROW_KNIGHT_MOVES ), new DefaultEvaluation(), "Nar", false, true, new Faerie( "img/wnarrowknight.png" ), "Limited Knight -- only uses the longest forward/backward jumps"),
    WIDE_KNIGHT( new Jumper( ChessConstants.WIDE_KNIGHT_MOVES ), new DefaultEvaluation(), "WN", false, true, new Faerie( "img/wwideknight.png" ), "Limited Knight -- only uses the longest sideways jumps"),
    /**
     * NIGHTRIDER is a Rider over the same KNIGHT_MOVES table that KNIGHT gives to Jumper.
     * AMAZON_RIDER, UNICORN and the rider compounds reuse the same Rider form.
     */
    NIGHTRIDER( new Rider( ChessConstants.KNIGHT_MOVES ), new DefaultEvaluation(), "NN", false, true, new Faerie( "img/wnightrider.png" ), "https://www.chessvariants.com/piececlopedia.dir/knightrider.html"),
    WAZIR( new Jumper( ChessConstants.WAZIR_MOVES ), new DefaultEvaluation(), "W", false, false, new Faerie( "img/wwazir.png" ), "https://www.chessvariants.com/piececlopedia.dir/wazir.html"),
    /**
     * WAZIR_PR copies WAZIR exactly, including notation "W". resolvePiece("W") therefore returns
     * WAZIR.
     */
    WAZIR_PR( new Jumper( ChessConstants.WAZIR_MOVES ), new DefaultEvaluation(), "W", false, false, new Faerie( "img/wwazir.png" ), "https://www.chessvariants.com/piececlopedia.dir/wazir.html"),
    ZEBRA( new Jumper( ChessConstants.JUMPS_23 ), new DefaultEvaluation(), "Z", false, true, new Faerie( "img/wzebra.png" ), "https://www.chessvariants.com/piececlopedia.dir/zebra.html"),
    /**
     * CARPENTER and CARPENTER_PR join KNIGHT_MOVES and DABBABAH_MOVES for one Jumper. They differ
     * only in the "+" on the notation.
     */
    CARPENTER( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.DABBABAH_MOVES ) ), new DefaultEvaluation(), "Crp", false, true, new Faerie( "img/wknightdabbabah.png" ), "Compund piece (Knight/Dabbabah)"),
    CARPENTER_PR( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.DABBABAH_MOVES ) ), new DefaultEvaluation(), "Crp+", false, true, new Faerie( "img/wknightdabbabah.png" ), "Compund piece (Knight/Dabbabah)"),
    /**
     * QUEEN_PR is QUEEN's generator under notation "Q+". resolvePiece("q+") reaches it in the
     * notation pass.
     */
    QUEEN_PR( new Slider( ChessConstants.ALL_DIRECTIONS ), new DefaultEvaluation(), "Q+", false, false, new Faerie( "img/wqueen.png" ), "https://www.chessvariants.com/piececlopedia.dir/queen.html"),


// Compound Major
    KNAVE( new Jumper( ChessConstants.KNAVE_MOVES ), new DefaultEvaluation(), "Knv", false, false, new Faerie( "img/wknave.png" ), "Jumps as a Narrow Knight or sideways as a Dabbabah."),
    /**
     * DEBTOR reads DEBTOR_MOVES, the table KNEADER and CONTRAKNEADER also use. A change here
     * alters all three pieces.
     */
    DEBTOR( new Jumper( ChessConstants.DEBTOR_MOVES ), new DefaultEvaluation(), "Dbt", false, false, new Faerie( "img/wdebtor.png" ), "Jumps as a Wide Knight or vertically as a Dabbabah."),
    /**
     * KNEADER and CONTRAKNEADER use the same two tables with their roles swapped. KNEADER flags
     * the KNAVE Jumper and gives JumpCaps DEBTOR_MOVES, while CONTRAKNEADER gives JumpCaps
     * KNAVE_MOVES and flags the DEBTOR Jumper.
     */
    KNEADER( new Compound( new Jumper( ChessConstants.KNAVE_MOVES , true), new JumpCaps( ChessConstants.DEBTOR_MOVES ) ), new DefaultEvaluation(), "Knd", false, false, new Faerie( "img/wkneader.png" ), "Moves as a Knave without capturing, captures as a Debtor."),
    CONTRAKNEADER( new Compound( new JumpCaps( ChessConstants.KNAVE_MOVES ), new Jumper( ChessConstants.DEBTOR_MOVES, true ) ), new DefaultEvaluation(), "Ckn", false, false, new Faerie( "img/wcontrakneader.png" ), "Moves as a Knave without capturing, captures as a Debtor."),
    /**
     * AMAZON gives Compound an all-direction Slider and a Knight Jumper. AMAZON_RIDER swaps the
     * Jumper for a Rider over the same table.
     */
    AMAZON( new Compound( new Slider( ChessConstants.ALL_DIRECTIONS), new Jumper( ChessConstants.KNIGHT_MOVES ) ), new DefaultEvaluation(), "NQ", false, true, new Faerie( "img/wamazon.png" ), "https://www.chessvariants.com/piececlopedia.dir/amazon.html"),
    AMAZON_RIDER( new Compound( new Slider( ChessConstants.ALL_DIRECTIONS), new Rider( ChessConstants.KNIGHT_MOVES ) ), new DefaultEvaluation(), "NNQ", false, true, new Faerie( "img/wamazonrider.png" ), "https://www.chessvariants.com/piececlopedia.dir/amazon.html"),
    ALFIL_FERZ( new Jumper( ArrayUtils.join( ChessConstants.FERZ_MOVES, ChessConstants.ALFIL_MOVES )), new DefaultEvaluation(), "AF", false, true, new Faerie( "img/welephantferz.png" ), "Combined piece"),
    ALFIL_RIDER_WAZIR( new Compound( new Jumper( ChessConstants.WAZIR_MOVES ), new Rider( ChessConstants.ALFIL_MOVES ) ), new DefaultEvaluation(), "AAW", false, true, new Faerie( "img/welephantriderwazir.png" ), "Combined piece (Wazir/Alfil-Rider)"),
    /**
     * ALFIL_KAMIL flags the DABBABAH Jumper and leaves the ALFIL Jumper plain. Its footnote
     * describes the flagged part as a non-capturing move, matching the same flag in
     * TEMPLAR_KNIGHT.
     */
    ALFIL_KAMIL( new Compound( new Jumper( ChessConstants.DABBABAH_MOVES , true), new Jumper( ChessConstants.ALFIL_MOVES) ), new DefaultEvaluation(), "EK", false, true, new Faerie( "img/welephant.png" ), "For Shatranj Kamil 64.  Moves and captures as Alfil, moves without capturing as Dabbabah."),
    ALIBABA( new Jumper( ArrayUtils.join( ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES )), new DefaultEvaluation(), "AD", false, true, new Faerie( "img/welephantwarmachine.png" ), "https://www.chessvariants.com/piececlopedia.dir/alibaba.html"),
    /**
     * ALIBABA_RIDER, DRAGON and CB_DRAGON all build a Rider over joined ALFIL and DABBABAH tables.
     * ALIBABA_RIDER and DRAGON share notation "AADD", and resolvePiece returns ALIBABA_RIDER for
     * it.
     */
    ALIBABA_RIDER( new Rider( ArrayUtils.join( ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES )), new DefaultEvaluation(), "AADD", false, true, new Faerie( "img/welephantwarmachinerider.png" ), "https://www.chessvariants.com/piececlopedia.dir/alibaba.html"),
    /**
     * ANGLICAN_BISHOP's "+B" notation loses to DRAGON_HORSE in resolvePiece. Its generator adds a
     * flagged WAZIR Jumper to a diagonal Slider.
     */
    ANGLICAN_BISHOP( new Compound( new Slider( ChessConstants.DIAGONALS ), new Jumper( ChessConstants.WAZIR_MOVES, true ) ), new DefaultEvaluation(), "+B", false, false, new Faerie( "img/wpromotedbishop.png" ), "For Caissa Brittania.  Moves and captures as a Bishop, moves without capturing as a Wazir."),
    BARC_FERZ( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_BARC, ChessConstants.FERZ_MOVES )), new DefaultEvaluation(), "FBarc", false, true, new Faerie( "img/wbarcferz.png" ), "Combined piece"),
    BARC_WAZIR( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_BARC, ChessConstants.WAZIR_MOVES )), new DefaultEvaluation(), "WBarc", false, true, new Faerie( "img/wbarcwazir.png" ), "Combined piece"),
    BARC_ALFIL( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_BARC, ChessConstants.ALFIL_MOVES )), new DefaultEvaluation(), "ABarc", false, true, new Faerie( "img/wbarcalfil.png" ), "Combined piece"),
    BARC_DABBABAH( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_BARC, ChessConstants.DABBABAH_MOVES )), new DefaultEvaluation(), "DBarc", false, true, new Faerie( "img/wbarcdabbabah.png" ), "Combined piece"),
    BRAC_FERZ( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_BRAC, ChessConstants.FERZ_MOVES )), new DefaultEvaluation(), "FBrac", false, true, new Faerie( "img/wbracferz.png" ), "Combined piece"),
    BRAC_WAZIR( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_BRAC, ChessConstants.WAZIR_MOVES )), new DefaultEvaluation(), "WBrac", false, true, new Faerie( "img/wbracwazir.png" ), "Combined piece"),
    /**
     * BD's constant name and notation are both "BD", so resolvePiece matches it in the name pass.
     * NF, NFD, NG, NW and NWD behave the same way.
     */
    BD( new Compound( new Slider( ChessConstants.DIAGONALS ), new Jumper( ChessConstants.DABBABAH_MOVES) ), new DefaultEvaluation(), "BD", false, true, new Faerie( "img/Bishop-Dabbabah.png" ), "Combined piece (Bishop/Dabbabah)"),
    /**
     * The Bison family starts from JUMPS_13 joined with JUMPS_23. BISAZON, BISONBISHOP and BISOOK
     * then give Compound that Jumper plus a Slider, while BISON_GUARD joins MAN_MOVES into the
     * same array.
     */
    BISON( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_13, ChessConstants.JUMPS_23 )), new DefaultEvaluation(), "Bi", false, true, new Faerie( "img/bison.png" ), "https://www.chessvariants.com/piececlopedia.dir/bison.html"),
    BISAZON( new Compound( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_13, ChessConstants.JUMPS_23 )), new Slider( ChessConstants.ALL_DIRECTIONS) ), new DefaultEvaluation(), "BiAz", false, true, new Faerie( "img/wbisazon.png" ), "Bison + Queen."),
    BISONBISHOP( new Compound( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_13, ChessConstants.JUMPS_23 )), new Slider( ChessConstants.DIAGONALS) ), new DefaultEvaluation(), "BiBi", false, true, new Faerie( "img/wbisonbishop.png" ), "Bison + Bishop."),
    BISOOK( new Compound( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_13, ChessConstants.JUMPS_23 )), new Slider( ChessConstants.ORTHOGONALS) ), new DefaultEvaluation(), "Biso", false, true, new Faerie( "img/wbisook.png" ), "Bison + Rook."),
    BISON_GUARD( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_13, ChessConstants.JUMPS_23, ChessConstants.MAN_MOVES ) ), new DefaultEvaluation(), "BiGu", false, true, new Faerie( "img/wbisonguard.png" ), "Bison + Guard."),
    BUFFALO( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_12, ChessConstants.JUMPS_13, ChessConstants.JUMPS_23 )), new DefaultEvaluation(), "Bu", false, true, new Faerie( "img/buffalo.png" ), "https://www.chessvariants.com/piececlopedia.dir/buffalo.html"),
    CALIPH( new Compound( new Slider( ChessConstants.DIAGONALS ), new Jumper( ChessConstants.JUMPS_13) ), new DefaultEvaluation(), "BCa", false, true, new Faerie( "img/Caliph.png" ), "https://www.chessvariants.com/piececlopedia.dir/caliph.html"),
    CAMAZON( new Compound( new Jumper( ChessConstants.JUMPS_13 ), new Slider( ChessConstants.ALL_DIRECTIONS) ), new DefaultEvaluation(), "Cam", false, true, new Faerie( "img/wcamazon.png" ), "Camel plus Queen"),
    CAMAZON_RIDER( new Compound( new Rider( ChessConstants.JUMPS_13 ), new Slider( ChessConstants.ALL_DIRECTIONS) ), new DefaultEvaluation(), "CamR", false, true, new Faerie( "img/wcamazonrider.png" ), "Camel plus Queen"),
    CAMEL_FERZ( new Compound( new Jumper( ChessConstants.JUMPS_13), new Jumper( ChessConstants.FERZ_MOVES)), new DefaultEvaluation(), "CF", false, true, new Faerie( "img/wcamelferz.png" ), "Combined piece"),
    CAMEL_WAZIR( new Compound( new Jumper( ChessConstants.JUMPS_13), new Jumper( ChessConstants.WAZIR_MOVES )), new DefaultEvaluation(), "CW", false, true, new Faerie( "img/wcamelwazir.png" ), "Combined piece"),
    CAMEL_GUARD( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_13, ChessConstants.MAN_MOVES)), new DefaultEvaluation(), "CG", false, true, new Faerie( "img/wcamelguard.png" ), "Compound piece (Camel/Guard)"),
    /**
     * CAMEL_RIDER's notation "CR" matches CAZ_CROC's "Cr" when case is ignored, and CANVASSER also
     * uses "CR". All three collide, and resolvePiece returns CAZ_CROC, the earliest.
     */
    CAMEL_RIDER( new Rider( ChessConstants.JUMPS_13 ), new DefaultEvaluation(), "CR", false, true, new Faerie( "img/wcamelrider.png" ), "Camel Rider (repeated Camel leaps)"),
    CANVASSER( new Compound( new Slider( ChessConstants.ORTHOGONALS ), new Jumper( ChessConstants.JUMPS_13) ), new DefaultEvaluation(), "CR", false, true, new Faerie( "img/Canvasser.png" ), "https://www.chessvariants.com/piececlopedia.dir/canvassr.html"),
    CARDINAL( new Compound( new Slider( ChessConstants.DIAGONALS), new Jumper( ChessConstants.KNIGHT_MOVES ) ), new DefaultEvaluation(), "NB", false, true, new Faerie( "img/wcardinal2.png" ), "https://www.chessvariants.com/piececlopedia.dir/bishop-knight.html"),
    CB_DRAGON( new Rider( ArrayUtils.join( ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES )), new DefaultEvaluation(), "Dragon", false, true, new Faerie( "img/wdragon.png" ), "Combined piece (Alfil/Dabbabah rider)"),
    /**
     * CHARGING_KNIGHT, CHARGING_ROOK and COLONEL use FlippedFaerie skins. CHARGING_ROOK and
     * COLONEL share the SLIDES_SIDE_DRAGON Slider but pair it with different Jumper tables.
     */
    CHARGING_KNIGHT( new Jumper( ChessConstants.CKNIGHT_MOVES), new DefaultEvaluation(), "ChN", false, true, new FlippedFaerie( "img/wforwardknightbackwardsprince.png" ), "Steps backward as a King or jumps forward as a Knight"),
    CHARGING_ROOK( new Compound( new Slider( ChessConstants.SLIDES_SIDE_DRAGON ), new Jumper( ChessConstants.JUMPS_CHROOK) ), new DefaultEvaluation(), "ChR", false, true, new FlippedFaerie( "img/wforwardrookbackwardsprince.png" ), "Steps backward as a King or slides sideways or forward as a Rook"),
    COLONEL( new Compound( new Jumper( ChessConstants.COLONEL_MOVES ), new Slider( ChessConstants.SLIDES_SIDE_DRAGON ) ), new DefaultEvaluation(), "Cnl", false, true, new FlippedFaerie( "img/wforwardchancellorprince.png" ), "Jumps forward as a Knight, slides forward and sideways as a Rook, and steps backward and forward diagonally as a King"),
    /**
     * DARTER gives Compound a Jumper over DARTER_MOVES and a Rider over DARTER_BACK. The two
     * tables split its moves into single jumps and repeated jumps.
     */
    DARTER( new Compound( new Jumper( ChessConstants.DARTER_MOVES ) , new Rider( ChessConstants.DARTER_BACK ) ), new DefaultEvaluation(), "Dar", false, true, new Faerie( "img/wbird2.png" ), "Steps as a Wazir, jumps vertically forward as a Knight, or backwards as an Alfil-Rider."),
    /**
     * DAYRIDER flags its MAN_MOVES Jumper, the same flag TEMPLAR_KNIGHT and ALFIL_KAMIL use for
     * non-capturing parts. Its footnote gives the reason: a King move added so the Rider is not
     * colourbound.
     */
    DAYRIDER( new Compound( new Rider( ArrayUtils.join( ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES ) ), new Jumper( ChessConstants.MAN_MOVES, true ) ), new DefaultEvaluation(), "DRi", false, true, new Faerie( "img/wdragon.png" ), "Alfil/Dabbabah-Rider with non-capturing King move to avoid being colourbound."),
    DRAGON_FLY( new Compound( new Slider( ChessConstants.VERTICAL ), new Jumper( ChessConstants.WIDE_KNIGHT_MOVES ) ), new DefaultEvaluation(), "DrF", false, true, new Faerie( "img/wpegasus.png" ), "Jumps as a Wide Knight or slides vertically."),
    DRAGON_WARRIOR( new Compound( new Rider( ArrayUtils.join( ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES ) ), new Jumper( ChessConstants.WAZIR_MOVES ) ), new DefaultEvaluation(), "DrW", false, true, new Faerie( "img/wdragon.png" ), "Combined piece (Alfil/Dabbabah rider + Wazir)"),
    /**
     * Dragoon is given STEPS_DRAGOON and true. Its footnote limits the Knight jump to the first
     * move and forbids capturing with it.
     */
    DRAGOON( new Dragoon( ChessConstants.STEPS_DRAGOON, true ), new DefaultEvaluation(), "Drg", false, true, new Faerie( "img/wman.png" ), "Moves like a non-royal King, but may also jump forward as a Knight on its first move only (this move may not be a capture)."),
    /**
     * CB_LION repeats PAOVAO's Cannon exactly and differs only in notation "XPV", the lion image
     * and the footnote.
     */
    CB_LION( new Cannon( ChessConstants.ALL_DIRECTIONS, true ), new DefaultEvaluation(), "XPV", false, false, new Faerie( "img/wlion.png" ), "A PAOVAO with alternate graphics."),
    CENTAUR( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.MAN_MOVES )), new DefaultEvaluation(), "NM", false, true, new Faerie( "img/wknightguard.png" ), "https://www.chessvariants.com/piececlopedia.dir/centaur.html"),
    CHAMPION( new Jumper( ArrayUtils.join( ChessConstants.WAZIR_MOVES, ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES ) ), new DefaultEvaluation(), "WAD", false, true, new Faerie( "img/champion.png" ), "https://www.chessvariants.com/piececlopedia.dir/champion.html"),
    /**
     * COBISON and COMUEZZIN each give Compound a JUMPS_12 Jumper plus one long-leap Jumper. Their
     * footnotes name the Knight as the JUMPS_12 part.
     */
    COBISON( new Compound( new Jumper( ChessConstants.JUMPS_15 ), new Jumper( ChessConstants.JUMPS_12) ), new DefaultEvaluation(), "CoB", false, true, new Faerie( "img/wcobison.png" ), "Knight + Zemel"),
    COMUEZZIN( new Compound( new Jumper( ChessConstants.JUMPS_12 ), new Jumper( ChessConstants.JUMPS_53) ), new DefaultEvaluation(), "CoM", false, true, new Faerie( "img/wcomuezzin.png" ), "Knight + Gimel"),
    CRAB_ALFIL( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_CRAB, ChessConstants.ALFIL_MOVES) ), new DefaultEvaluation(), "ACrab", false, true, new Faerie( "img/wcrabalfil.png" ), "Combined piece"),
    CRAB_DABBABAH( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_CRAB, ChessConstants.DABBABAH_MOVES) ), new DefaultEvaluation(), "DCrab", false, true, new Faerie( "img/wcrabdabbabah.png" ), "Combined piece"),
    CRAB_FERZ( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_CRAB, ChessConstants.FERZ_MOVES) ), new DefaultEvaluation(), "FCrab", false, true, new Faerie( "img/wcrabferz.png" ), "Combined piece"),
    CRAB_WAZIR( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_CRAB, ChessConstants.WAZIR_MOVES) ), new DefaultEvaluation(), "WCrab", false, true, new Faerie( "img/wcrabwazir.png" ), "Combined piece"),
    CARB_FERZ( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_CARB, ChessConstants.FERZ_MOVES) ), new DefaultEvaluation(), "FCarb", false, true, new Faerie( "img/wcarbferz.png" ), "Combined piece"),
    CARB_WAZIR( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_CARB, ChessConstants.WAZIR_MOVES) ), new DefaultEvaluation(), "WCarb", false, true, new Faerie( "img/wcarbwazir.png" ), "Combined piece"),
    /**
     * DUCK's name and notation both equal "duck" ignoring case, so the name pass finds it first.
     * It shares its generator construction with OPULENT_LION and HALF_DUCK_CWDA.
     */
    DUCK( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_11, ChessConstants.JUMPS_02, ChessConstants.JUMPS_03) ), new DefaultEvaluation(), "Duck", false, true, new Faerie( "img/duck.png" ), "Combined piece (1,1/0,2/0,3 jumper)"),
    /**
     * DRAGON repeats ALIBABA_RIDER's generator and notation. Only the constant name DRAGON reaches
     * it through resolvePiece.
     */
    DRAGON( new Rider( ArrayUtils.join( ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES )), new DefaultEvaluation(), "AADD", false, true, new Faerie( "img/dragon.png" ), "Combined piece (Alfil/Dabbabah rider)"),
    FAALCON( new Compound( new Jumper( ChessConstants.FERZ_MOVES), new Rider( ChessConstants.ALFIL_MOVES)), new DefaultEvaluation(), "Flc", false, true, new Faerie( "img/welephantriderferz.png" ), "Combined piece (Ferz/Alfil-Rider)"),
    FERZBABA_RIDER( new Compound( new Jumper( ChessConstants.FERZ_MOVES), new Rider( ChessConstants.DABBABAH_MOVES)), new DefaultEvaluation(), "FBR", false, true, new Faerie( "img/wwarmachineriderferz.png" ), "Combined piece (Ferz/Dabbabah-Rider)"),
    FAD( new Jumper( ArrayUtils.join( ChessConstants.FERZ_MOVES, ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES )), new DefaultEvaluation(), "FAD", false, true, new Faerie( "img/welephantferzwarmachine.png" ), "Combined piece (Ferz/Alfil/Dabbabah)"),
    FIBNIF( new Jumper( ArrayUtils.join( ChessConstants.NARROW_KNIGHT_MOVES, ChessConstants.FERZ_MOVES )), new DefaultEvaluation(), "Fib", false, true, new Faerie( "img/wnarrowknightferz.png" ), "Compund piece (Narrow Knight/Ferz)"),
    GAZELLE( new Compound( new Jumper( ChessConstants.JUMPS_12 ), new Jumper( ChessConstants.JUMPS_23) ), new DefaultEvaluation(), "Gaz", false, true, new Faerie( "img/wgazelle.png" ), "Knight plus Zebra"),
    GIMEL( new Jumper( ChessConstants.JUMPS_53), new DefaultEvaluation(), "Gi", false, true, new Faerie( "img/wgimel.png" ), "(5,3) leaper"),
    GIMEL_GUARD( new Jumper( ArrayUtils.join( ChessConstants.MAN_MOVES, ChessConstants.JUMPS_53) ), new DefaultEvaluation(), "GiG", false, true, new Faerie( "img/wgimelguard.png" ), "(5,3) leaper + Guard"),
    GIMEL_RIDER( new Rider( ChessConstants.JUMPS_53 ), new DefaultEvaluation(), "GiR", false, true, new Faerie( "img/wgimelrider.png" ), "(5,3) rider"),
    GIMAZON( new Compound( new Jumper( ChessConstants.JUMPS_53 ), new Slider( ChessConstants.ALL_DIRECTIONS ) ), new DefaultEvaluation(), "Gim", false, true, new Faerie( "img/wgimazon.png" ), "(5,3) leaper plus Queen"),
    GIRAFFAZON( new Compound( new Jumper( ChessConstants.JUMPS_14 ), new Slider( ChessConstants.ALL_DIRECTIONS ) ), new DefaultEvaluation(), "GrA", false, true, new Faerie( "img/wgiraffazon.png" ), "(4,1) leaper plus Queen"),
    GIRAFFE_GUARD( new Jumper( ArrayUtils.join( ChessConstants.MAN_MOVES, ChessConstants.JUMPS_14 ) ), new DefaultEvaluation(), "GrG", false, true, new Faerie( "img/wgiraffeguard.png" ), "(4,1) leaper + Guard"),
    GIRAFFAZON_RIDER( new Compound( new Rider( ChessConstants.JUMPS_14 ), new Slider( ChessConstants.ALL_DIRECTIONS ) ), new DefaultEvaluation(), "GrAR", false, true, new Faerie( "img/wgiraffazonrider.png" ), "(4,1) rider plus Queen"),
    GIRAFFE_RIDER( new Rider( ChessConstants.JUMPS_14 ), new DefaultEvaluation(), "GrR", false, true, new Faerie( "img/wgirafferider.png" ), "(4,1) leaper rider"),
    GIROOK( new Compound( new Jumper( ChessConstants.JUMPS_14 ), new Slider( ChessConstants.ORTHOGONALS ) ), new DefaultEvaluation(), "GiR", false, true, new Faerie( "img/wgirook.png" ), "(4,1) leaper plus Rook"),
    GIRISHOP( new Compound( new Jumper( ChessConstants.JUMPS_14 ), new Slider( ChessConstants.DIAGONALS ) ), new DefaultEvaluation(), "GiB", false, true, new Faerie( "img/wgirishop.png" ), "(4,1) leaper plus Bishop"),
    GIROOK_RIDER( new Compound( new Rider( ChessConstants.JUMPS_14 ), new Slider( ChessConstants.ORTHOGONALS ) ), new DefaultEvaluation(), "GiRR", false, true, new Faerie( "img/wgirookrider.png" ), "(4,1) rider plus Rook"),
    GIMAZON_RIDER( new Compound( new Rider( ChessConstants.JUMPS_53 ), new Slider( ChessConstants.ALL_DIRECTIONS ) ), new DefaultEvaluation(), "GimR", false, true, new Faerie( "img/wgimazonrider.png" ), "(5,3) rider plus Queen"),
    GIMOOK( new Compound( new Jumper( ChessConstants.JUMPS_53 ), new Slider( ChessConstants.ORTHOGONALS ) ), new DefaultEvaluation(), "GimK", false, true, new Faerie( "img/wgimook.png" ), "(5,3) leaper plus Rook"),
    GIMISHOP( new Compound( new Jumper( ChessConstants.JUMPS_53 ), new Slider( ChessConstants.DIAGONALS ) ), new DefaultEvaluation(), "GimB", false, true, new Faerie( "img/wgimishop.png" ), "(5,3) leaper plus Bishop"),
    GIMOOK_RIDER( new Compound( new Rider( ChessConstants.JUMPS_53 ), new Slider( ChessConstants.ORTHOGONALS ) ), new DefaultEvaluation(), "GimKR", false, true, new Faerie( "img/wgimookrider.png" ), "(5,3) rider plus Queen"),
    GLAMAZON( new Compound( new Jumper( ChessConstants.JUMPS_12 ), new Jumper( ChessConstants.JUMPS_23), new Slider( ChessConstants.ALL_DIRECTIONS ) ), new DefaultEvaluation(), "Glam", false, true, new Faerie( "img/wglamazon.png" ), "Knight plus Zebra plus Queen"),
    GNU( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.JUMPS_13 ) ), new DefaultEvaluation(), "CN", false, true, new Faerie( "img/wgnu.png" ), "https://www.chessvariants.com/piececlopedia.dir/gnus.html"),
    /**
     * HALF_QUEEN, HALF_BISHOP and HALF_ROOK use the three-argument Slider with 0 and false,
     * whereas the Runners and PRINCE_CONSORT use -1 and true. HALF_QUEEN's notation "SQ" is shared
     * with SQUIRREL, and resolvePiece returns HALF_QUEEN.
     */
    HALF_QUEEN( new Slider( ChessConstants.ALL_DIRECTIONS, 0, false ), new DefaultEvaluation(), "SQ", false, false, new Faerie( "img/whalfqueen.png" ), "Queen with limited range"),
    HALF_BISHOP( new Slider( ChessConstants.DIAGONALS , 0, false ), new DefaultEvaluation(), "SB", false, false, new Faerie( "img/whalfbishop.png" ), "Bishop with limited range"),
    HALF_DUCK( new Jumper( ArrayUtils.join( ChessConstants.DABBABAH_MOVES, ChessConstants.FERZ_MOVES )), new DefaultEvaluation(), "HD", false, true, new Faerie( "img/wwarmachineferz.png" ), "Combined piece (Dabbabah/Ferz)"),
    /**
     * HALF_DUCK_CWDA's notation "HD" matches HALF_DUCK's, and HASDRUBAL's "Hd" matches both when
     * case is ignored. resolvePiece("HD") returns HALF_DUCK, the first of the three.
     */
    HALF_DUCK_CWDA( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_11, ChessConstants.JUMPS_02, ChessConstants.JUMPS_03 ) ), new DefaultEvaluation(), "HD", false, true, new Faerie( "img/whalfduck2.png" ), "Combined piece (Dabbabah/Ferz/(0,3)-Leaper)"),
    HALF_ROOK( new Slider( ChessConstants.ORTHOGONALS, 0, false ), new DefaultEvaluation(), "SR", false, false, new Faerie( "img/whalfrook.png" ), "Rook with limited range"),
    KINGFISHER( new Compound( new Jumper( ChessConstants.MAN_MOVES ), new Rider( ArrayUtils.join( ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES ) ) ), new DefaultEvaluation(), "KF", false, true, new Faerie( "img/wbird.png" ), "Combined piece (Man/Alfil-Rider/Dabbabah-Rider)"),
    /**
     * LAME_DUCK, ONYX and SQUIRE give SkipSlider a direction table and 1. The footnotes read that
     * as hopping over the adjacent square, with each piece adding a short-step or Knight Jumper
     * through Compound.
     */
    LAME_DUCK( new Compound( new SkipSlider( ChessConstants.ORTHOGONALS , 1), new Jumper( ChessConstants.FERZ_MOVES ) ), new DefaultEvaluation(), "LaD", false, false, new Faerie( "img/wpromotedrook.png" ), "Slides like a Rook but hops over the adjacent squares, or steps one square diagonally."),
    LOOKOUT( new Compound( new Jumper( ChessConstants.JUMPS_12 ), new Jumper( ChessConstants.JUMPS_14) ), new DefaultEvaluation(), "LoK", false, true, new Faerie( "img/wlookout.png" ), "Knight plus Giraffe"),
    MARSHAL( new Compound( new Slider( ChessConstants.ORTHOGONALS ), new Jumper( ChessConstants.KNIGHT_MOVES ) ), new DefaultEvaluation(), "NR", false, true, new Faerie( "img/wchancellor2.png" ), "https://www.chessvariants.com/piececlopedia.dir/rook-knight.html"),
    MARSHAL_RIDER( new Compound( new Slider( ChessConstants.ORTHOGONALS ), new Rider( ChessConstants.KNIGHT_MOVES ) ), new DefaultEvaluation(), "NNR", false, true, new Faerie( "img/wmarshalrider.png" ), "https://www.chessvariants.com/piececlopedia.dir/rook-knight.html"),
    MUSHROOM( new Jumper( ChessConstants.JUMPS_SHROOM ), new DefaultEvaluation(), "Shr", false, true, new Faerie( "img/wmushroom.png" ), "Leaps in a mushroom-shaped pattern"),
    NARROW_KNIGHT_FERZ( new Jumper( ArrayUtils.join( ChessConstants.NARROW_KNIGHT_MOVES, ChessConstants.FERZ_MOVES )), new DefaultEvaluation(), "NarF", false, true, new Faerie( "img/wnarrowknightferz.png" ), "Compund piece (Narrow Knight/Ferz)"),
    HIGH_PRIESTESS( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.FERZ_MOVES, ChessConstants.ALFIL_MOVES )), new DefaultEvaluation(), "HiP", false, true, new Faerie( "img/whighpriestess.png" ), "Compund piece (Knight/Ferz/Alfil)"),
    KANGAROO( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.ALFIL_MOVES )), new DefaultEvaluation(), "Roo", false, true, new Faerie( "img/wzemel.png" ), "Compund piece (Knight/Alfil)"),
    MINISTER( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.WAZIR_MOVES, ChessConstants.DABBABAH_MOVES )), new DefaultEvaluation(), "Min", false, true, new Faerie( "img/wknightwazirdabbabah.png" ), "Compund piece (Knight/Wazir/Dabbabah)"),
    JUMPING_GENERAL( new Jumper( ArrayUtils.join( ChessConstants.MAN_MOVES, ChessConstants.DABBABAH_MOVES, ChessConstants.ALFIL_MOVES)), new DefaultEvaluation(), "JuG", false, true, new Faerie( "img/wjumpinggeneral.png" ), "Compund piece (Ferz/Alfil/Wazir/Dabbabah)"),
    NF( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.FERZ_MOVES )), new DefaultEvaluation(), "NF", false, true, new Faerie( "img/wknightferz.png" ), "Compund piece (Knight/Ferz)"),
    NFD( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.FERZ_MOVES, ChessConstants.DABBABAH_MOVES )), new DefaultEvaluation(), "NFD", false, true, new Faerie( "img/wknightferz.png" ), "Compund piece (Knight/Ferz/Dabbabah)"),
    NG( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.MAN_MOVES )), new DefaultEvaluation(), "NG", false, true, new Faerie( "img/wknightguard.png" ), "Compund piece (Knight/Guard)"),
    NW( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.WAZIR_MOVES )), new DefaultEvaluation(), "NW", false, true, new Faerie( "img/wknightwazir.png" ), "Compund piece (Knight/Wazir)"),
    NWD( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.WAZIR_MOVES, ChessConstants.DABBABAH_MOVES )), new DefaultEvaluation(), "NWD", false, true, new Faerie( "img/wknightwazirdabbabah.png" ), "Compund piece (Knight/Wazir/Dabbabah)"),
    /**
     * BULL joins the same three tables, in the same order, as MINISTER and NWD. The three differ
     * only in notation, image and footnote.
     */
    BULL( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.WAZIR_MOVES, ChessConstants.DABBABAH_MOVES ) ), new DefaultEvaluation(), "Bull", false, true, new Faerie( "img/bull.png" ), "Compund piece (Knight/Wazir/Dabbabah)"),
    ONYX( new Compound( new SkipSlider( ChessConstants.DIAGONALS , 1), new Jumper( ChessConstants.WAZIR_MOVES ) ), new DefaultEvaluation(), "Onyx", false, false, new Faerie( "img/wcardinal1.png" ), "Slides like a Bishop but hops over the adjacent squares, or steps one square orthogonally."),
    PEGASUS( new Compound( new Slider( ChessConstants.VERTICAL ), new Jumper( ChessConstants.NARROW_KNIGHT_MOVES ) ), new DefaultEvaluation(), "Pg", false, true, new Faerie( "img/wpegasus.png" ), "Narrow Knight plus vertical slides."),
    ROOKFIFTY( new Compound( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_17, ChessConstants.JUMPS_55) ), new Slider( ChessConstants.ORTHOGONALS )), new DefaultEvaluation(), "RoF", false, true, new Faerie( "img/wrookfifty.png" ), "(7,1) and (5,5) leaper plus Rook"),
    ROOKFIFTY_RIDER( new Compound( new Rider( ArrayUtils.join( ChessConstants.JUMPS_17, ChessConstants.JUMPS_55) ), new Slider( ChessConstants.ORTHOGONALS )), new DefaultEvaluation(), "RoFR", false, true, new Faerie( "img/wrookfiftyrider.png" ), "(7,1) and (5,5) rider plus Rook"),
    ROOTFIFTY( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_17, ChessConstants.JUMPS_55) ), new DefaultEvaluation(), "RF", false, true, new Faerie( "img/wrootfifty.png" ), "(7,1) and (5,5) leaper"),
    ROOTFIFTY_RIDER( new Rider( ArrayUtils.join( ChessConstants.JUMPS_17, ChessConstants.JUMPS_55) ), new DefaultEvaluation(), "RFR", false, true, new Faerie( "img/wrootfiftyrider.png" ), "(7,1) and (5,5) rider"),
    /**
     * PRINCE_CONSORT gives Compound an all-direction Slider built with -1 and true plus a
     * MAN_MOVES Jumper. Its footnote reads the pair as Queen moves with King captures, the same
     * split the Runners make.
     */
    PRINCE_CONSORT( new Compound( new Slider( ChessConstants.ALL_DIRECTIONS , -1, true), new Jumper( ChessConstants.MAN_MOVES ) ), new DefaultEvaluation(), "PC", false, false, new Faerie( "img/wking.png" ), "Moves like a Queen, captures like a King."),
    /**
     * ROYAL_KNIGHT and KNIGHT_KING are the only entries here passing true for both isRoyal and
     * isJumper. Both use RoyalEvaluation.
     */
    ROYAL_KNIGHT( new Jumper( ChessConstants.KNIGHT_MOVES ), new RoyalEvaluation(), "RN", true, true, new Faerie( "img/wknight.png" ), "Royal Knight"),
    /**
     * ROYAL_BISHOP, ROYAL_QUEEN and ROYAL_ROOK use RoyalSlider instead of Slider over the usual
     * direction tables. Each is royal with RoyalEvaluation.
     */
    ROYAL_BISHOP( new RoyalSlider( ChessConstants.DIAGONALS), new RoyalEvaluation(), "RB", true, false, new Faerie( "img/wbishop.png" ), "Royal Knight"),
    ROYAL_QUEEN( new RoyalSlider( ChessConstants.ALL_DIRECTIONS), new RoyalEvaluation(), "RQ", true, false, new Faerie( "img/wqueen.png" ), "Royal Queen"),
    ROYAL_ROOK( new RoyalSlider( ChessConstants.ORTHOGONALS), new RoyalEvaluation(), "RR", true, false, new Faerie( "img/wrook.png" ), "Royal Rook"),
    KNIGHT_KING( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.MAN_MOVES )), new RoyalEvaluation(), "NK", true, true, new Faerie( "img/wknightguard.png" ), "Royal Centaur (Knight + King) -- https://www.chessvariants.com/piececlopedia.dir/centaur.html" ),
    SCOUT( new Jumper( ArrayUtils.join( ChessConstants.WAZIR_MOVES, ChessConstants.JUMPS_03 )), new DefaultEvaluation(), "Sco", false, true, new Faerie( "img/wscout.png" ), "Wazir + (0,3) leaper."),
    SQUIRE( new Compound( new SkipSlider( ChessConstants.ALL_DIRECTIONS , 1), new Jumper( ChessConstants.JUMPS_12 ) ), new DefaultEvaluation(), "Sqr", false, false, new Faerie( "img/wfalcon.png" ), "Slides like a Queen but hops over the adjacent squares, or jumps like a Knight."),
    /**
     * SQUIRREL's notation "SQ" is already HALF_QUEEN's, so resolvePiece returns HALF_QUEEN for it.
     * SQUIRREL is found by its name.
     */
    SQUIRREL( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.ALFIL_MOVES, ChessConstants.DABBABAH_MOVES )), new DefaultEvaluation(), "SQ", false, true, new Faerie( "img/wsquirrel.png" ), "https://www.chessvariants.com/piececlopedia.dir/squirrel.html"),
    UNICORN( new Compound( new Slider( ChessConstants.DIAGONALS), new Rider( ChessConstants.KNIGHT_MOVES ) ), new DefaultEvaluation(), "U", false, true, new Faerie( "img/wunicorn.png" ), "https://www.chessvariants.com/page/MSunicorn-2" ),
    WADER( new Compound( new Jumper( ChessConstants.WAZIR_MOVES ), new Rider( ChessConstants.DABBABAH_MOVES ) ), new DefaultEvaluation(), "Wdr", false, true, new Faerie( "img/wwarmachineriderwazir.png" ), "Combined piece (Wazir/Dabbabah-Rider)"),
    WAFFLE( new Jumper( ArrayUtils.join( ChessConstants.WAZIR_MOVES, ChessConstants.ALFIL_MOVES)), new DefaultEvaluation(), "AW", false, true, new Faerie( "img/welephantwazir.png" ), "https://www.chessvariants.com/piececlopedia.dir/waffle.html"),
    WARMACHINE_FERZ( new Jumper( ArrayUtils.join( ChessConstants.DABBABAH_MOVES, ChessConstants.FERZ_MOVES) ), new DefaultEvaluation(), "WF", false, true, new Faerie( "img/wwarmachineferz.png" ), "Compound piece (Dabbabbah/Ferz)"),
    /**
     * WOODY_ROOK and WARMACHINE_DABBABAH join DABBABAH_MOVES and WAZIR_MOVES in the same order and
     * share the image file. Only notation and footnote differ between them.
     */
    WOODY_ROOK( new Jumper( ArrayUtils.join( ChessConstants.DABBABAH_MOVES, ChessConstants.WAZIR_MOVES)), new DefaultEvaluation(), "WR", false, true, new Faerie( "img/wwarmachinewazir.png" ), "Compound piece (Dabbabbah/Wazir)"),
    WARMACHINE_DABBABAH( new Jumper( ArrayUtils.join( ChessConstants.DABBABAH_MOVES, ChessConstants.WAZIR_MOVES)), new DefaultEvaluation(), "WDa", false, true, new Faerie( "img/wwarmachinewazir.png" ), "Compound piece (Dabbabah/Wazir)"),
    /**
     * WYVERN gives Compound three parts: a Narrow Knight Jumper, a diagonal Slider and a HopSlider
     * over HORIZONTAL with 1. This is the only HopSlider in the enum.
     */
    WYVERN( new Compound( new Jumper( ChessConstants.NARROW_KNIGHT_MOVES ), new Slider( ChessConstants.DIAGONALS), new HopSlider( ChessConstants.HORIZONTAL, 1) ), new DefaultEvaluation(), "Wyv", false, true, new Faerie( "img/wdragon.png" ), "Jumps as a Narrow Knight, slides as a Bishop, or slides horizontally but skipping adjacent squares."),
    ZEBRA_FERZ( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_23, ChessConstants.FERZ_MOVES)), new DefaultEvaluation(), "ZF", false, true, new Faerie( "img/wzebraferz.png" ), "Combined piece"),
    ZEBRA_WAZIR( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_23, ChessConstants.WAZIR_MOVES)), new DefaultEvaluation(), "ZW", false, true, new Faerie( "img/wzebrawazir.png" ), "Combined piece"),
    ZEBRAZON( new Compound( new Jumper( ChessConstants.JUMPS_23 ), new Slider( ChessConstants.ALL_DIRECTIONS) ), new DefaultEvaluation(), "Zaz", false, true, new Faerie( "img/wzebrazon.png" ), "Zebra + Queen."),
    ZEBROOK( new Compound( new Jumper( ChessConstants.JUMPS_23 ), new Slider( ChessConstants.ORTHOGONALS) ), new DefaultEvaluation(), "Zro", false, true, new Faerie( "img/wzebrook.png" ), "Zebra + Rook."),
    ZEBISHOP( new Compound( new Jumper( ChessConstants.JUMPS_23 ), new Slider( ChessConstants.DIAGONALS) ), new DefaultEvaluation(), "Zbi", false, true, new Faerie( "img/wzebishop.png" ), "Zebra + Bishop."),
    ZEBRA_GUARD( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_23, ChessConstants.MAN_MOVES) ), new DefaultEvaluation(), "ZGu", false, true, new Faerie( "img/wzebraguard.png" ), "Zebra + Guard."),
    ZEBRA_RIDER( new Rider( ChessConstants.JUMPS_23), new DefaultEvaluation(), "ZR", false, true, new Faerie( "img/wzebrarider.png" ), "Multiple (2,3) leaps"),
    ZEMEL( new Jumper( ChessConstants.JUMPS_15), new DefaultEvaluation(), "Ze", false, true, new Faerie( "img/wzemel.png" ), "(5,1) leaper"),
    ZEMEL_GUARD( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_15, ChessConstants.MAN_MOVES ) ), new DefaultEvaluation(), "ZeG", false, true, new Faerie( "img/wzemelguard.png" ), "(5,1) leaper + Guard"),
    ZEMEL_RIDER( new Rider( ChessConstants.JUMPS_15 ), new DefaultEvaluation(), "ZeR", false, true, new Faerie( "img/wzemelrider.png" ), "(5,1) rider"),
    ZEMAZON( new Compound( new Jumper( ChessConstants.JUMPS_15 ), new Slider( ChessConstants.ALL_DIRECTIONS ) ), new DefaultEvaluation(), "ZeM", false, true, new Faerie( "img/wzemazon.png" ), "(5,1) rider plus Queen"),
    ZEMOOK( new Compound( new Jumper( ChessConstants.JUMPS_15 ), new Slider( ChessConstants.ORTHOGONALS ) ), new DefaultEvaluation(), "ZeMK", false, true, new Faerie( "img/wzemook.png" ), "(5,1) leaper plus Rook"),
    ZEMISHOP( new Compound( new Jumper( ChessConstants.JUMPS_15 ), new Slider( ChessConstants.DIAGONALS ) ), new DefaultEvaluation(), "ZeB", false, true, new Faerie( "img/wzemishop.png" ), "(5,1) leaper plus Bishop"),
    ZEMOOK_RIDER( new Compound( new Rider( ChessConstants.JUMPS_15 ), new Slider( ChessConstants.ORTHOGONALS ) ), new DefaultEvaluation(), "ZeMKR", false, true, new Faerie( "img/wzemookrider.png" ), "(5,1) rider plus Rook"),
    /**
     * HALF_BISHBABA, HASDRUBAL and HAMILCAR start from a Slider built with 0 and false, the same
     * arguments as the HALF_ pieces, and add Jumper or Rider parts through Compound.
     */
    HALF_BISHBABA( new Compound( new Slider( ChessConstants.DIAGONALS, 0, false ), new Jumper( ChessConstants.DABBABAH_MOVES) ), new DefaultEvaluation(), "HBB", false, false, new Faerie( "img/whalfbishbaba.png" ), "Half Bishop plus Dabbabah."),
    HASDRUBAL( new Compound( new Slider( ChessConstants.ORTHOGONALS, 0, false ), new Rider( ChessConstants.JUMPS_BARC) ), new DefaultEvaluation(), "Hd", false, false, new Faerie( "img/whasdrubal.png" ), "Half Rook plus Barc-Rider."),
    HAMILCAR( new Compound( new Slider( ChessConstants.ALL_DIRECTIONS, 0, false ), new Rider( ChessConstants.JUMPS_BARC), new Jumper( ChessConstants.JUMPS_CRAB)  ), new DefaultEvaluation(), "Ham", false, false, new Faerie( "img/whamilcar.png" ), "Half Queen plus Barc-Rider plus Crab."),

    CHAMPIGNON( new Compound( new Jumper( ChessConstants.JUMPS_SHROOM ), new Slider( ChessConstants.ORTHOGONALS ) ), new DefaultEvaluation(), "Chmp", false, true, new Faerie( "img/wchampignon.png" ), "Mushroom + Rook."),
    SNAIL( new Jumper( ChessConstants.JUMPS_SNAIL ), new DefaultEvaluation(), "Sna", false, true, new Faerie( "img/wsnail.png" ), "Leaps one square orthogonally or two squares orthogonally forward."),
    LOBSTER( new Jumper( ChessConstants.JUMPS_LOBSTER ), new DefaultEvaluation(), "Lob", false, true, new Faerie( "img/wlobster.png" ), "Leaps one square diagonally backward or two squares diagonally forward."),
    HERMIT_CRAB( new Jumper( ChessConstants.JUMPS_HERMIT_CRAB ), new DefaultEvaluation(), "Herm", false, true, new Faerie( "img/whermitcrab.png" ), "Snail + Crab."),
    WILDEBEEST( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.JUMPS_13 ) ), new DefaultEvaluation(), "Wb", false, true, new Faerie( "img/wwildebeest.png" ), "https://www.chessvariants.com/piececlopedia.dir/gnus.html"),
    WILDEBISHOP( new Compound( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.JUMPS_13 ) ), new Slider( ChessConstants.DIAGONALS) ), new DefaultEvaluation(), "WBi", false, true, new Faerie( "img/wwildebishop.png" ), "Wildebeest + Bishop."),
    WILDEROOK( new Compound( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.JUMPS_13 ) ), new Slider( ChessConstants.ORTHOGONALS) ), new DefaultEvaluation(), "WRo", false, true, new Faerie( "img/wwilderook.png" ), "Wildebeest + Rook."),
    WILDEZON( new Compound( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.JUMPS_13 ) ), new Slider( ChessConstants.ALL_DIRECTIONS) ), new DefaultEvaluation(), "WQ", false, true, new Faerie( "img/wwildezon.png" ), "Wildebeest + Queen."),
    WILDEGUARD( new Jumper( ArrayUtils.join( ChessConstants.KNIGHT_MOVES, ChessConstants.MAN_MOVES, ChessConstants.JUMPS_13) ), new DefaultEvaluation(), "WGu", false, true, new Faerie( "img/wwildeguard.png" ), "Wildebeest + King."),
    WILDERAFFE( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_14, ChessConstants.JUMPS_12, ChessConstants.JUMPS_13 ) ), new DefaultEvaluation(), "Wrf", false, true, new Faerie( "img/wwilderaffe.png" ), "Knight + Camel + Giraffe."),

    /**
     * LION builds the same Lion around NoOp as WLION but comes later. The shared notation "Li"
     * resolves to WLION, so LION is found by its name.
     */
    LION( new Lion( new NoOp() ), new DefaultEvaluation(), "Li", false, true, new Faerie( "img/wlion.png" ), "https://www.chessvariants.com/rules/chu-shogi"),
    /**
     * RadialLion is given a direction table, an inner generator and a count: 2 here and for
     * SOARING_EAGLE, 3 for TEACHING_KING and LION_DOG. LION_DOG passes NoOp as the inner
     * generator.
     */
    HORNED_FALCON( new RadialLion( ChessConstants.UP, new Slider( ChessConstants.S_HORNED_FALCON ), 2 ), new DefaultEvaluation(), "HFa", false, true, new Faerie( "img/whornedfalcon.png" ), "https://www.chessvariants.com/rules/chu-shogi"),
    SOARING_EAGLE( new RadialLion( ChessConstants.L_SOARING_EAGLE, new Slider( ChessConstants.S_SOARING_EAGLE ), 2 ), new DefaultEvaluation(), "SEa", false, true, new Faerie( "img/wsoaringeagle.png" ), "https://www.chessvariants.com/rules/chu-shogi"),
    /**
     * LION_HAWK and BUDDHIST_SPIRIT construct identical Lions around a SkipSlider over DIAGONALS
     * with 2. Their display fields are all that differ.
     */
    LION_HAWK( new Lion( new SkipSlider( ChessConstants.DIAGONALS, 2 ) ), new DefaultEvaluation(), "LHa", false, true, new Faerie( "img/wlion.png" ), "https://www.chessvariants.com/rules/tenjiku-shogi"),
    BUDDHIST_SPIRIT( new Lion( new SkipSlider( ChessConstants.DIAGONALS, 2 ) ), new DefaultEvaluation(), "BSp", false, true, new Faerie( "img/wbuddhistspirit.png" ), "https://www.chessvariants.com/rules/maka-dai-dai-shogi"),
    TEACHING_KING( new RadialLion( ChessConstants.ALL_DIRECTIONS, new SkipSlider( ChessConstants.ALL_DIRECTIONS, 3 ), 3 ), new DefaultEvaluation(), "TKi", false, true, new Faerie( "img/wteachingking.png" ), "https://www.chessvariants.com/rules/maka-dai-dai-shogi"),
    LION_DOG( new RadialLion( ChessConstants.ALL_DIRECTIONS, new NoOp(), 3 ), new DefaultEvaluation(), "LDog", false, true, new Faerie( "img/wliondog.png" ), "https://www.chessvariants.com/rules/maka-dai-dai-shogi"),
    /**
     * FireDemon is given S_SIDES and is the only generator of its class here. Like the other
     * Lion-style entries it uses DefaultEvaluation and is marked as a jumper.
     */
    FIRE_DEMON( new FireDemon( ChessConstants.S_SIDES ), new DefaultEvaluation(), "FDe", false, true, new Faerie( "img/wfiredemon.png" ), "https://www.chessvariants.com/rules/tenjiku-shogi"),
    TREBUCHET( new Jumper( ChessConstants.JUMPS_03 ), new DefaultEvaluation(), "Tre", false, true, new Faerie( "img/wtrebuchet.png" ), "3,0-leaper."),
    TRIPPER( new Jumper( ChessConstants.JUMPS_33 ), new DefaultEvaluation(), "Trip", false, true, new Faerie( "img/wtripper.png" ), "3,3-leaper."),
    /**
     * CHEETAH's JUMPS_CHEETAH table is also joined into SPIDER and CHEETAH_GUARD. Its footnote
     * lists the leapers whose moves the table is meant to cover.
     */
    CHEETAH( new Jumper( ChessConstants.JUMPS_CHEETAH ), new DefaultEvaluation(), "Chee", false, true, new Faerie( "img/wcheetah.png" ), "Leaps to any square exactly three squares away -- in other words, as a Trebuchet, Tripper, Camel or Zebra.  Invented by Ralf Tenney as the Titan."),
    TRILBY( new Jumper( ChessConstants.JUMPS_3ALL ), new DefaultEvaluation(), "Trb", false, true, new Faerie( "img/wtrilby.png" ), "3,3-leaper + 3,0-leaper."),
    /**
     * TRILBY_RIDER is the Rider counterpart of TRILBY over the same JUMPS_3ALL table. Its footnote
     * says it repeats jumps in one direction.
     */
    TRILBY_RIDER( new Rider( ChessConstants.JUMPS_3ALL ), new DefaultEvaluation(), "TrbR", false, true, new Faerie( "img/wtrilbyrider.png" ), "Repeatedly jumps as a 3,3-leaper + 3,0-leaper in the same direction."),
    MORTAR( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_03, ChessConstants.JUMPS_12 ) ), new DefaultEvaluation(), "Mrt", false, true, new Faerie( "img/wmortar.png" ), "Knight + Trebuchet."),
    CAMPUCHET( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_03, ChessConstants.JUMPS_13 ) ), new DefaultEvaluation(), "Cmpt", false, true, new Faerie( "img/wcampuchet.png" ), "Camel + Trebuchet."),
    ZEBUCHET( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_03, ChessConstants.JUMPS_23 ) ), new DefaultEvaluation(), "Zebt", false, true, new Faerie( "img/wzebuchet.png" ), "Zebra + Trebuchet."),
    CATAPULT( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_33, ChessConstants.JUMPS_12 ) ), new DefaultEvaluation(), "Cata", false, true, new Faerie( "img/wcatapult.png" ), "Knight + Tripper."),
    CAMPER( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_33, ChessConstants.JUMPS_13 ) ), new DefaultEvaluation(), "Cmpr", false, true, new Faerie( "img/wcamper.png" ), "Camel + Tripper."),
    BALLISTA( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_03, ChessConstants.MAN_MOVES ) ), new DefaultEvaluation(), "Blst", false, true, new Faerie( "img/wballista.png" ), "Trebuchet + Guard."),
    MANGONEL( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_33, ChessConstants.MAN_MOVES ) ), new DefaultEvaluation(), "Mang", false, true, new Faerie( "img/wmangonel.png" ), "Tripper + Guard."),
    CHEETAH_GUARD( new Jumper( ArrayUtils.join( ChessConstants.JUMPS_CHEETAH, ChessConstants.MAN_MOVES ) ), new DefaultEvaluation(), "CheG", false, true, new Faerie( "img/wcheetahguard.png" ), "Cheetah + Guard."),
    /**
     * CRAM, MARC, ZREB and BERZ each read a dedicated table. Their footnotes relate them to the
     * Crab and Barc shapes built from Camel or Zebra jumps.
     */
    CRAM( new Jumper( ChessConstants.JUMPS_CRAM ), new DefaultEvaluation(), "Cram", false, true, new Faerie( "img/wcram.png" ), "Like a Crab, but using Camel jumps."),
    MARC( new Jumper( ChessConstants.JUMPS_MARC ), new DefaultEvaluation(), "Marc", false, true, new Faerie( "img/wmarc.png" ), "Like a Barc, but using Camel jumps."),
    ZREB( new Jumper( ChessConstants.JUMPS_ZREB ), new DefaultEvaluation(), "Zreb", false, true, new Faerie( "img/wzreb.png" ), "Like a Crab, but using Zebra jumps."),
    BERZ( new Jumper( ChessConstants.JUMPS_BERZ ), new DefaultEvaluation(), "Berz", false, true, new Faerie( "img/wberz.png" ), "Like a Barc, but using Zebra jumps."),

    NARROW_CAMEL( new Jumper( ChessConstants.NARROW_CAMEL_MOVES), new DefaultEvaluation(), "NrCa", false, true, new Faerie( "img/wnarrowcamel.png" ), "Limited Camel -- only uses the longest forward/backward jumps"),
    WIDE_CAMEL( new Jumper( ChessConstants.WIDE_CAMEL_MOVES ), new DefaultEvaluation(), "WCam", false, true, new Faerie( "img/wwidecamel.png" ), "Limited Camel -- only uses the longest sideways jumps"),
    NARROW_ZEBRA( new Jumper( ChessConstants.NARROW_ZEBRA_MOVES ), new DefaultEvaluation(), "NrZe", false, true, new Faerie( "img/wnarrowzebra.png" ), "Limited Zebra -- only uses the longest forward/backward jumps"),
    WIDE_ZEBRA( new Jumper( ChessConstants.WIDE_ZEBRA_MOVES ), new DefaultEvaluation(), "WZeb", false, true, new Faerie( "img/wwidezebra.png" ), "Limited Zebra -- only uses the longest sideways jumps"),
    /**
     * HARTEBEEST and COHARTEBEEST use combined tables of their own rather than joining the narrow
     * and wide tables above. Those tables have to be kept consistent by hand.
     */
    HARTEBEEST( new Jumper( ChessConstants.HARTEBEEST_MOVES), new DefaultEvaluation(), "Htb", false, true, new Faerie( "img/whartebeest.png" ), "Wide Knight + Narrow Camel."),
    COHARTEBEEST( new Jumper( ChessConstants.COHARTEBEEST_MOVES), new DefaultEvaluation(), "CoHtb", false, true, new Faerie( "img/wcohartebeest.png" ), "Narrow Knight + Wide Camel."),
    /**
     * HINNY and COHINNY read JUMPS_HINNY and JUMPS_COHINNY, dedicated tables. Their footnotes name
     * the pairs of pieces each table combines.
     */
    HINNY( new Jumper( ChessConstants.JUMPS_HINNY ), new DefaultEvaluation(), "Hin", false, true, new Faerie( "img/whinny.png" ), "Cram + Barc."),
    COHINNY( new Jumper( ChessConstants.JUMPS_COHINNY ), new DefaultEvaluation(), "CoHin", false, true, new Faerie( "img/wcohinny.png" ), "Marc + Crab."),

    /**
     * HUNTRESS and HAWKRESS close the list with FlippedFaerie skins and their own SLIDES_ tables.
     * Their footnotes describe moves that differ forward from backward.
     */
    HUNTRESS( new Slider( ChessConstants.SLIDES_HUNTRESS ), new DefaultEvaluation(), "Hnts", false, false, new FlippedFaerie( "img/whuntress.png" ), "Slides forward and sideways as a Rook, backward as a Bishop."),
    HAWKRESS( new Slider( ChessConstants.SLIDES_HAWKRESS ), new DefaultEvaluation(), "Hwks", false, false, new FlippedFaerie( "img/whawkress.png" ), "Slides forward as a Bishop, backward and sideways as a Rook.")
    ;

    /**
     * Kept only so skin() can build the ChessPieceSkin when it is first needed; the constructor
     * never creates the skin itself.
     */
    private final SkinFileOption skinOptions;
	/**
	 * One generator instance per constant, handed out unchanged by generator() and used by
	 * modifyRules.
	 */
	private final Generator generator;
	/**
	 * Reported as-is by isRoyal(). The royal entries pair it with RoyalEvaluation.
	 */
	private final boolean isRoyal;
    /**
     * A hand-set flag that is not derived from the generator and is reported unchanged by
     * isJumper().
     */
    private final boolean isJumper;
    /**
     * Not unique across constants. resolvePiece's notation pass returns the first declared match
     * and ignores case.
     */
    private final String notation;
    /**
     * Its runtime type is what isPawn() tests, so choosing PawnEvaluation here is what makes an
     * entry count as a pawn.
     */
    private final PieceEvaluator pieceEvaluationGenerator;
// Populate lazily.
	private ChessPieceSkin skin;
    /**
     * Free text shown with the piece, returned unchanged by footnotes().
     */
    private final String footnotes;

	/**
	 * Stores every argument as given; the evaluator parameter is named cellWeightGenerator but is
	 * kept in pieceEvaluationGenerator. Enum constructors run once per constant during class
	 * initialisation, so each generator, evaluator and joined table above is created exactly once.
	 */
	FaeriePieces( Generator generator, PieceEvaluator cellWeightGenerator, String notation, boolean isRoyal, boolean isJumper, SkinFileOption skinOptions, String footnotes ) {
		this.skinOptions = skinOptions;
		this.generator = generator;
		this.isRoyal = isRoyal;
        this.isJumper = isJumper;
		this.notation = notation;
		this.pieceEvaluationGenerator = cellWeightGenerator;
        this.footnotes = footnotes;
	}

    /**
     * Lazily creates and caches the skin. The first check avoids locking once the skin exists, and
     * the second check under the lock keeps two threads that race on the first call from each
     * building a ChessPieceSkin. The monitor is the enum constant itself.
     */
    @Override
    public ChessPieceSkin skin() {
        if( skin != null ) {
            return skin;
        }
        synchronized ( this ) {
            // A second thread that waited on the lock finds the skin already built here and
            // returns it instead of building another.
            if( skin != null ) {
                return skin;
            }
            // The constant passes itself and its skinOptions, so each piece gets exactly one skin
            // and every later call returns that same object.
            skin = new ChessPieceSkin( this, skinOptions );
        }
        return skin;
    }

	/**
	 * Returns the shared generator instance, so every caller sees the same object and any state it
	 * holds.
	 */
	@Override
	public Generator generator() {
		return generator;
	}

	/**
	 * Reports the flag given at construction and never looks at the generator or the evaluator.
	 */
	@Override
	public boolean isRoyal() {
		return isRoyal;
	}

    /**
     * Returns the hand-set flag. For example, FERZ uses a Jumper but reports false, while ALFIL
     * reports true.
     */
    @Override
    public boolean isJumper() {
        return isJumper;
    }

    /**
     * May return a string shared with other constants, such as "P" for PAWN and XPAWN, so it does
     * not identify a piece uniquely.
     */
    @Override
    public String notation() {
        return notation;
    }

    /**
     * Returns the evaluator passed at construction; its type also decides isPawn().
     */
    @Override
    public PieceEvaluator pieceEvaluationGenerator() {
        return pieceEvaluationGenerator;
    }

    /**
     * Decided by evaluator type alone. PAWN, MAASAI and the Berolina pawns return true, while
     * CORPORAL, which contains a Pawn generator, returns false. Subclasses of PawnEvaluation would
     * also count, since instanceof accepts them.
     */
    @Override
    public boolean isPawn() {
        return pieceEvaluationGenerator instanceof PawnEvaluation;
    }

	/**
	 * Returns the footnote string exactly as it was passed to the constructor.
	 */
	@Override
    public String footnotes() {
        return footnotes;
    }

    /**
     * Searches values() twice, first by constant name and then by notation, both ignoring case, so
     * a name match wins over any notation match. For example, "queen" hits QUEEN in the first
     * pass, "q+" hits QUEEN_PR in the second, and "CR" returns CAZ_CROC as the first
     * case-insensitive notation match. A null argument matches nothing because
     * equalsIgnoreCase(null) is false.
     */
    public static FaeriePieces resolvePiece(String what) {
		for( FaeriePieces piece : values() ) {
			// Names are compared through name(), so a lookup must use the underscored constant
			// spelling, such as OMEGA_PAWN, to reach entries whose notation is shadowed.
			if( piece.name().equalsIgnoreCase( what ) ) {
				return piece;
			}
		}
		for( FaeriePieces piece : values() ) {
			// Reached only when no name matched. Declaration order decides ties between shared
			// notations.
			if( piece.notation().equalsIgnoreCase( what ) ) {
				return piece;
			}
		}
		// Returned for unknown strings and for null, so callers must check the result before using
		// it.
		return null;
	}

	/**
	 * Declared final so no constant body can override it; the piece passes the rules data straight
	 * to its generator.
	 */
	@Override
	public final void modifyRules(ChessImmutables data) {
		generator.modifyRules(data);
	}

    /**
     * The game argument is not used. The key comes from the skin for the piece's owner and the
     * given index, and calling skin() here builds the skin on first display if it does not exist
     * yet.
     */
    @Override
    public String displayKey( ChessEngine game, PieceState state, int idx ) {
        return skin().key( state.owner, idx );
    }

    /**
     * Every constant returns baseValue unchanged, whatever data and isEnd are.
     */
    @Override
    public double modifyBaseValue(ChessImmutables data, double baseValue, boolean isEnd) {
        return baseValue;
    }
}
