/*
 * Reads a JSON-like game configuration once and turns it into the fixed rule data for a chess
 * variant. This covers the board topology and skin, the pieces in play, named zones, double-move
 * zones, promotion and demotion tables, castling entries, end conditions, constraints, evaluation
 * weights and display flags. It also fills tables of random long keys used to hash game state. The
 * constructor's order matters: pieces are found before the key tables are sized, and named zones
 * are built before the double-move and promotion zones that may refer to them. Each piece's
 * modifyRules is called last, once every other field is set.
 */
package game.chess;

import aiai.core.domain.GenericFactory;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.utility.random.FastRandom;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import game.chess.consequences.Consequence;
import game.chess.consequences.ConsequenceFactory;
import game.chess.consequences.NoOp;
import game.chess.constraint.Constraint;
import game.chess.constraint.ConstraintFactory;
import game.chess.end.EndCondition;
import game.chess.end.EndConditionFactory;
import game.chess.piece.Piece;
import game.chess.piece.PieceMap;
import game.chess.piece.PieceResolver;
import game.chess.piece.PieceResolverFactory;
import game.chess.piece.PieceSet;
import game.chess.promotion.PromotionFactory;
import game.chess.promotion.PromotionRule;
import game.chess.promotion.PromotionZone;
import game.chess.turn.TurnChangeFactory;
import game.chess.turn.TurnChanger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class ChessImmutables {
	
	/**
	 * Fixed start of the player entries in winnerHash; the slots below it are left for non-player
	 * outcomes such as none or draw.
	 */
	public static final int WINNER_HASH_OFFSET = 10;
	
	private static final String[] DEFAULT_NAMES = { "Neutral", "White", "Black" };
	/**
	 * Highest repetition count that gets its own key; repetitionHashes has this many plus one
	 * entries, for counts 0 through 10, and checkHash has this many columns per player.
	 */
	private static final int MAX_MAX_REPS = 10;
	/**
	 * Highest boring-turn count that gets its own key; boringTurnHashes holds 1001 entries, for
	 * counts 0 through 1000.
	 */
	private static final int MAX_BORING_TURNS = 1000;

	/**
	 * Sample of the expected "rules.doubleMoves" format, shown only in the exception raised when
	 * that entry is malformed.
	 */
	private static final String PAWN_MOVEMENT_EXAMPLE = "\t\t\t\"doubleMoves\": \r\n\t\t\t[\r\n\t\t\t\t{\r\n\t\t\t\t\t\"who\":\"White\", \r\n\t\t\t\t\t\"what\":\"Pawn\", \r\n\t\t\t\t\t\"zone\" : [ \"a2\", \"b2\", \"c2\", \"d2\", \"e2\", \"f2\", \"g2\", \"h2\"],\r\n\t\t\t\t},\r\n\t\t\t\t{ \r\n\t\t\t\t\t\"who\":\"Black\", \r\n\t\t\t\t\t\"what\":\"Pawn\", \r\n\t\t\t\t\t\"zone\" : [ \"a7\", \"b7\", \"c7\", \"d7\", \"e7\", \"f7\", \"g7\", \"h7\"],\r\n\t\t\t\t},\r\n\t\t\t],";
	
	/**
	 * Sample castling entry, shown only in the exceptions thrown by processCastleRules.
	 */
	private static final String CASTLING_EXAMPLE = """
			"who":"White", "label":"O-O-O", "king": { "from":"e1", "to":"b1" }, "rook": { "from":"a1", "to":"c1" }, "via": [ "c1", "d1" ] }""";
	
	/**
	 * Sample promotion entry, shown in the exceptions thrown by processPromotionZones and
	 * processDemotions.
	 */
	private static final String PROMOTION_ZONE_EXAMPLE = """
			{ "who":"White", "piece":"Pawn", "type" : "must", "zone" : [ "a8", "b8", "c8", "d8", "e8", "f8", "g8", "h8"] }""";
	
	private static final String END_CONDITION_EXAMPLE = "TODO";
	
	public final PieceResolver pieceResolver;
	/**
	 * Sized in the constructor as pieceCount by (numPlayers + 1) by 2 by cellCount; the player
	 * dimension keeps index 0 so that player numbers index it directly.
	 */
	public final long [][][][] onboardHashes;	//first dim: piece, second: who, third: pieceState, fourth: cell
	public final long [][][] offboardHashes;	//first dim: piece, second: who, third: promotional index  (or 2 * bbWidth for pieces taken by other player)

	public final long [] deferredPromotionHash;
	/**
	 * Indexed by piece, player (0..numPlayers) and cell, the same shape as penultimateCaptureHash.
	 */
	public final long [][][] lastCaptureHash;
	public final long [][][] penultimateCaptureHash;
	public final long [] boringTurnHashes;			//number of non-pawn non-capture moves without a pawn move or capture
	public final long [] phashes; 					//players for turn hash
	public final long [] repetitionHashes;			//indicates number of repetitions
	public final long doublePawnHash;				//current state of double advanced pawn
	/**
	 * The lastTo, lastVia, lastFrom and lastOrigin arrays each hold one key per topology cell,
	 * indexed by cell id.
	 */
	public final long [] lastToHash;
	public final long [] lastViaHash;
	public final long [] lastFromHash;
	public final long [] lastOriginHash;
	/**
	 * Holds four keys, indexes 0 to 3.
	 */
	public final long [] continuationCountHash;		//can continue partially completed move sequence (multijump)
	/**
	 * Length is WINNER_HASH_OFFSET + 1 + numPlayers; for two players that is 13 keys.
	 */
	public final long [] winnerHash;				//none, draw, or a player
	public final long [][] checkHash;				//player x number in check (0 inidicates N/A)

	
	//game params
	public final int numPlayers;
	/**
	 * Read from "extraBoardColumns", default 0.
	 */
	public final int offColumns;
	public final String name;
	/**
	 * Both default to -1 when the configuration omits "playoutMoveLimit" or "gameMoveLimit".
	 */
	public final int maxMovesInPlayout, maxMoves;
	/**
	 * Comes from getOrCreateSeed; the hash keys are drawn from a generator obtained for this
	 * class, not from this seed.
	 */
	public final long seed;
	public final Topology topology;	//graph on cells, equivalent to bitboard width
	public final Object config;
	public final Context2D bbContext;
	/**
	 * Not final: outer index is player 0..numPlayers, and each inner array grows by one entry per
	 * castling rule read for that player.
	 */
	public CastlingRequirements [][] castling;
	public final TurnChanger turnChanger;

	/**
	 * One PieceMap per player index 0..numPlayers, mapping a piece to the cells of its double-move
	 * zone.
	 */
	public final List<PieceMap<IBitBoard2D>> pieceDMZ;				//usage: pawn double move squares
	/**
	 * One map per player index 0..numPlayers from zone name to cells; later entries with the same
	 * name replace earlier ones.
	 */
	public final List<Map<String, IBitBoard2D>> namedZones;			//generalized zones
	/**
	 * Per player, each piece maps to its Promotion list, with the "may" entry of a config element
	 * placed before its "must" entry.
	 */
	public final List<PieceMap<List<Promotion>>> promotions;		//promotion rules
	/**
	 * Every resolvable piece maps to itself unless "rules.demotions" names another piece.
	 */
	public final PieceMap<Piece> demotions;
	/**
	 * Per player, the union of all "may" and "must" promotion cells for that player.
	 */
	public final IBitBoard2D [] allPromotionCells;
	public final PieceSet promotablePieces;
	public final PieceSet activePieces;
	public final PieceSet [] activePiecesByPlayer;			
	/**
	 * Filled with one empty map per player in the constructor; any values are added later, for
	 * example by modifyRules.
	 */
	public final List<PieceMap<BasePieceValues>> basePieceValues;
	
	public final EndCondition [] endConditions;
	public final Constraint [] constraints;
	public final PromotionRule promotionRule;
	
	//wt params
	public final String [] playerNames;
	public final int attackWt, moveWt, kingNotMovedWt, rookNotMovedWt, kingXRayThreatPenalty, kingEscapeWt, inCheckPenalty;
	public final int passedPawnWt, flankedPawnWt, doubledPawnPenalty, pawnIsolationPenalty, pawnSafetyWt, backwardPawnPenalty;
	public final int pieceSafetyWt, undefendedPiecePenalty, moveMinorPiecesEarlyWt, moveMajorPiecesLateWt, outpostWt;
	public final int trappedPiecePenalty, attackedByPawnPenalty;
	public final int kingGoodEarlyCellWt, kingCastledCellWt, kingBadEarlyCellPenalty, kingFreedomWt, threeCheckPenalty;
	public final int uniquePiecePenalty;
	public final int offboardWt;
	
	//flags
	public final boolean promoteToOffboardOnly, promoteWhenLeavingZone, isChess960;
	/**
	 * Not final; read from "ScharnaglNumber" with default -1.
	 */
	public int scharnaglNumber;
	public final boolean isChessPlus, showOffPieces;
	public final boolean isFogOfWar;
	public final boolean hasDrops;
	public final CaptureBehaviour captureBehaviour;
	public final Consequence consequence;
	/**
	 * Free-form per-game storage, empty after construction.
	 */
	public final Map<Object, Object> extras = new HashMap<>();
	
	public final boolean debug;
	public final int pieceImageIndex;
	public final boolean showPriority = false;
	public final boolean trace;
	public final Symmetry symmetry;
	public final boolean showAttacked, showHeuristics, allowKeyCellSelection;
	public final BoardSkin skin;
	public final boolean makeAllImageIndexes;
	/**
	 * Not final; defaults to true and is printed when the constructor runs.
	 */
	public boolean restrictMovesWhenInCheck;

	
	/**
	 * Fails with FactoryException from the factories, or with an unchecked exception when a piece
	 * name can't be resolved or a required array entry is missing or malformed.
	 */
	public ChessImmutables(Object config) throws FactoryException {
		this.config = config;
		this.name = JSONUtilities.objectFromPath(config, "detail.name").toString();
		// Passing -1 means the seed always comes from "randomSeed", or from FastRandom when that
		// key is absent, 0 or -1.
		this.seed = getOrCreateSeed(config, -1);
	
		Object topMap = JSONUtilities.searchValueForKey(config, "topology");
		// Falls back to the "topology.SquareAll" class when the config has no "topology" entry;
		// the skin lookup below falls back in the same way.
		this.topology = (Topology)GenericFactory.instance(null, topMap, "topology.SquareAll");
		
		this.bbContext = new Context2D(topology.dimensions()); 
		Object skinMap = JSONUtilities.searchValueForKey(config, "skin");
		this.skin = (BoardSkin)GenericFactory.instance(topology, skinMap, "skin.RectangleBoard");
		
		// Player numbers run from 1 to numPlayers; index 0 of the per-player arrays below is kept
		// for the neutral side.
		this.numPlayers = JSONUtilities.findInt(config, "numPlayers", 2);
		this.debug = JSONUtilities.findBoolean(config, "debug", false);
		
		this.maxMovesInPlayout = JSONUtilities.findInt(config, "playoutMoveLimit", -1);
		this.maxMoves = JSONUtilities.findInt(config, "gameMoveLimit", -1);
		
		this.pieceResolver = PieceResolverFactory.create(config);
		System.out.println("Resolver: " + pieceResolver.getClass().getCanonicalName());
		
		//need to count pieces for hash array
		this.activePieces = pieceResolver.emptySet();
		// Index 0 stays null here; only players 1..numPlayers get a set.
		this.activePiecesByPlayer = new PieceSet[1 + this.numPlayers];
		for (int who = 1; who <= numPlayers; who++) activePiecesByPlayer[who] = pieceResolver.emptySet();
		findPieces(config);
		// The key tables are sized from the resolver's full piece count, not from the number of
		// pieces found in the config.
		int maxPieces = pieceResolver.pieceCount();

		Random r = HashGenerator.classRng(this.getClass());
		// For an 8x8 board with two players this gives pieceCount by 3 by 2 by 64 keys; the
		// two-entry dimension is the piece state.
		this.onboardHashes = HashGenerator.hashArray4D(r, maxPieces, numPlayers + 1, 2, topology.cellCount());
		// The third size is twice the board width, so an 8-wide board gives 16 off-board slots per
		// piece and player.
		this.offboardHashes = HashGenerator.hashArray3D(r, maxPieces, numPlayers + 1, 2 * topology.dimensions()[0]);
		this.deferredPromotionHash = HashGenerator.hashArray1D(r, maxPieces);
		this.phashes = HashGenerator.hashArray1D(r, numPlayers + 1);
		this.repetitionHashes = HashGenerator.hashArray1D(r, MAX_MAX_REPS + 1);
		this.boringTurnHashes = HashGenerator.hashArray1D(r, MAX_BORING_TURNS + 1);
		this.doublePawnHash = HashGenerator.hashArray1D(r, 1)[0];
		this.lastToHash = HashGenerator.hashArray1D(r, topology.cellCount());
		this.lastViaHash = HashGenerator.hashArray1D(r, topology.cellCount());
		this.lastFromHash = HashGenerator.hashArray1D(r, topology.cellCount());
		this.lastOriginHash = HashGenerator.hashArray1D(r, topology.cellCount());
		this.continuationCountHash = HashGenerator.hashArray1D(r, 4);
		this.winnerHash = HashGenerator.hashArray1D(r, WINNER_HASH_OFFSET + 1 + numPlayers);
		this.checkHash = HashGenerator.hashArray2D(r, numPlayers + 1, MAX_MAX_REPS);
		this.lastCaptureHash = HashGenerator.hashArray3D(r, maxPieces, numPlayers + 1, topology.cellCount());
		this.penultimateCaptureHash = HashGenerator.hashArray3D(r, maxPieces, numPlayers + 1, topology.cellCount());
		// Each player starts with an empty castling array so processCastleRules can extend it with
		// Arrays.copyOf.
		this.castling = new CastlingRequirements[1 + this.numPlayers][0];
		
		// Runs after castling is allocated, because it writes into those arrays.
		processCastleRules(config);
		// Named zones come first, as double-move and promotion zones may name one.
		this.namedZones = new ArrayList<>();
		processNamedZones(config);
		this.pieceDMZ = new ArrayList<>();
		processsPawnMovement(config);
		this.promotions = new ArrayList<>();
		// Allocated and cleared before processPromotionZones, which ORs each zone into these
		// boards.
		this.allPromotionCells = new IBitBoard2D[1 + this.numPlayers];
		for (int who = 0; who <= numPlayers; who++) allPromotionCells[who] = bbContext.createBitBoard2D(); 
		this.promotablePieces = pieceResolver.emptySet();
		processPromotionZones(config);
		// Pieces named as promotion sources become active too, even if no board setup lists them.
		activePieces.addAll(promotablePieces);
		
		this.turnChanger = TurnChangeFactory.changer(JSONUtilities.objectFromPath(config, "rules.turnChanger"), topology);
		
		// Filled only after every piece lookup above, because processDemotions maps every
		// resolvable piece.
		this.demotions = pieceResolver.emptyMap();
		processDemotions(config);

		Object endConditionsJson = JSONUtilities.objectFromPath(config, "rules.endCondition");
		// End conditions are required: a missing or non-array "rules.endCondition" stops
		// construction.
		if (endConditionsJson == null || !(endConditionsJson instanceof List)) throw new UnsupportedOperationException("Expected array. End condition is " + END_CONDITION_EXAMPLE); 
		List<Object> endConditionList = (List<Object>)endConditionsJson;
		this.endConditions = new EndCondition [endConditionList.size()];
		for (int i = 0; i < endConditions.length; i++) {
			Object element = endConditionList.get(i);
			endConditions[i] = EndConditionFactory.endCondition(element, topology);
		}
		
		// Constraints are optional; anything other than an array leaves an empty constraint list.
		Object constraintsJson = JSONUtilities.objectFromPath(config, "rules.constraints");
		if (constraintsJson != null && constraintsJson instanceof List) {
			List<Object> constraintList = (List<Object>)constraintsJson;
			this.constraints = new Constraint [constraintList.size()];
			for (int i = 0; i < constraints.length; i++) {
				Object element = constraintList.get(i);
				constraints[i] = ConstraintFactory.createConstraint(element, topology);
			}
		} else {
			this.constraints = new Constraint [0];
		}
		
		Object promotionRuleJson = JSONUtilities.objectFromPath(config, "rules.promotionRule");
		// Without an explicit rule, promotion is handled by a PromotionZone built from the whole
		// config.
		if (promotionRuleJson == null) {
			this.promotionRule = new PromotionZone(config, topology);
		} else {
			this.promotionRule = PromotionFactory.promotionRule(promotionRuleJson, topology);
		}
		Object consequenceJson = JSONUtilities.objectFromPath(config, "rules.consequenceRule");
		if (consequenceJson == null) {
			// Without a "rules.consequenceRule" entry, a NoOp consequence is used.
			this.consequence = new NoOp();
		} else {
			this.consequence = ConsequenceFactory.create(consequenceJson, topology);
		}
		
		this.attackWt = JSONUtilities.findInt(config, "attackWt", 10);
		this.moveWt = JSONUtilities.findInt(config, "moveWt", 10);
		this.rookNotMovedWt = JSONUtilities.findInt(config, "rookNotMovedWt", 20);
		this.inCheckPenalty = JSONUtilities.findInt(config, "inCheckPenalty", 100);
		this.kingXRayThreatPenalty = JSONUtilities.findInt(config, "kingXRayThreatPenalty", 50);
		this.kingEscapeWt = JSONUtilities.findInt(config, "kingEscapeWt", 10);
		this.kingNotMovedWt = JSONUtilities.findInt(config, "kingNotMovedWt", 20);
		this.kingGoodEarlyCellWt = JSONUtilities.findInt(config, "kingGoodEarlyCellWt", 30);
		this.kingCastledCellWt = JSONUtilities.findInt(config, "kingCastledCellWt", 50);
		this.kingBadEarlyCellPenalty = JSONUtilities.findInt(config, "kingBadEarlyCellPenalty", 20);
		this.kingFreedomWt = JSONUtilities.findInt(config, "kingFreedomWt", 1);
		this.threeCheckPenalty = JSONUtilities.findInt(config, "threeCheckPenalty", 1000);
		this.uniquePiecePenalty = JSONUtilities.findInt(config, "uniquePiecePenalty", 100);
		this.passedPawnWt = JSONUtilities.findInt(config, "passedPawnWt", 100);
		this.flankedPawnWt = JSONUtilities.findInt(config, "flankedPawnWt", 30);
		this.doubledPawnPenalty = JSONUtilities.findInt(config, "doubledPawnPenalty", 30);
		this.pawnIsolationPenalty = JSONUtilities.findInt(config, "pawnIsolationPenalty", 10);
		this.pawnSafetyWt = JSONUtilities.findInt(config, "pawnSafetyWt", 10);
		this.undefendedPiecePenalty = JSONUtilities.findInt(config, "undefendedPiecePenalty", 100);
		this.moveMinorPiecesEarlyWt = JSONUtilities.findInt(config, "moveMinorPiecesEarlyWt", 100);
		this.moveMajorPiecesLateWt = JSONUtilities.findInt(config, "moveMajorPiecesLateWt", 100);
		this.outpostWt = JSONUtilities.findInt(config, "outpostWt", 7);
		// Read from the key "trappedPieceWt", not "trappedPiecePenalty".
		this.trappedPiecePenalty = JSONUtilities.findInt(config, "trappedPieceWt", 150);
		this.backwardPawnPenalty = JSONUtilities.findInt(config, "backwardPawnPenalty", 10);
		this.pieceSafetyWt = JSONUtilities.findInt(config, "pieceSafetyWt", 100);
		this.attackedByPawnPenalty = JSONUtilities.findInt(config, "attackedByPawnPenalty", 100);
		this.offboardWt = JSONUtilities.findInt(config, "offboardWt", 40);
		this.restrictMovesWhenInCheck = JSONUtilities.findBoolean(config, "restrictMovesWhenInCheck", true);
		
		System.out.println("restrictMovesWhenInCheck: " + restrictMovesWhenInCheck);
		this.promoteToOffboardOnly = JSONUtilities.findBoolean(config, "promoteToOffboardOnly", false);
		this.promoteWhenLeavingZone = JSONUtilities.findBoolean(config, "promoteWhenLeavingZone", false);
	
		this.isChess960 = JSONUtilities.findBoolean(config, "isChess960", false);
		this.scharnaglNumber = JSONUtilities.findInt(config, "ScharnaglNumber", -1);
		this.isChessPlus = JSONUtilities.findBoolean(config, "isChessPlus", false);
		this.hasDrops = JSONUtilities.findBoolean(config, "hasDrops", false);
		// Off-board pieces are shown by default when the variant is Chess Plus or has drops.
		this.showOffPieces = JSONUtilities.findBoolean(config, "showOffPieces", this.isChessPlus || this.hasDrops);
		this.trace = JSONUtilities.findBoolean(config, "trace", false);
		this.showAttacked = JSONUtilities.findBoolean(config, "showAttacked", false);
		this.showHeuristics = JSONUtilities.findBoolean(config, "showHeuristics", false);
		this.allowKeyCellSelection = JSONUtilities.findBoolean(config, "allowKeyCellSelection", false);
		this.makeAllImageIndexes = JSONUtilities.findBoolean(config, "makeAllImageIndexes", false);
		this.isFogOfWar = JSONUtilities.findBoolean(config, "isFogOfWar", false);
		
		this.offColumns = JSONUtilities.findInt(config, "extraBoardColumns", 0);
		this.pieceImageIndex = JSONUtilities.findInt(config, "pieceImageIndex", 0);
		// Config text is upper-cased before Enum.valueOf, so "destroy" and "DESTROY" both match;
		// an unknown name throws IllegalArgumentException.
		this.captureBehaviour = CaptureBehaviour.valueOf(JSONUtilities.findString(config, "captureBehaviour", "DESTROY").toUpperCase());
		this.symmetry = Symmetry.valueOf(JSONUtilities.findString(config, "symmetry", "NONE").toUpperCase());

		this.basePieceValues = new ArrayList<>();
		for (int who = 0; who <= numPlayers; who++) {
			basePieceValues.add(pieceResolver.emptyMap());
		}
		
		String tempNames[] = JSONUtilities.findStringArray(config, "playerNames");
		// An absent or empty "playerNames" array falls back to Neutral, White and Black, with
		// index 0 for the neutral side.
		this.playerNames = tempNames != null && tempNames.length != 0 ? tempNames : DEFAULT_NAMES;
		
		//should happen last
		for (Piece p : activePieces) {
			// Each active piece may change fields here, so this loop depends on every other field
			// already being set.
			p.modifyRules(this);
		}

	}
	
	
	/**
	 * Each "rules.zones" element names a zone for one player; its cells can be cell names, "all",
	 * or the name of an earlier zone of the same player.
	 */
	private void processNamedZones(Object json) {
		// One map per player index, including 0, so that later get(who) calls have a map to use.
		for (int who = 0; who <= numPlayers; who++) namedZones.add(new HashMap<>());
		
		Object zonesJson = JSONUtilities.objectFromPath(json, "rules.zones");
		if (zonesJson != null) {
			List<Object> temp = (List<Object>) zonesJson;
			for (Object element : temp) {
				int who = ChessUtils.resolvePlayer(JSONUtilities.findString(element, "who", ""));
				String zname = JSONUtilities.findString(element, "name", "");
				IBitBoard2D zone = bbContext.createBitBoard2D();

				String [] zoneCells = JSONUtilities.findStringArray(element, "zone");
				setBitboard(zone, who, zoneCells);
				namedZones.get(who).put(zname, zone);
			}
		}
	}
	
	/**
	 * Collects every piece listed under "onboard" or "offboard", searched by key anywhere in the
	 * config, into activePieces and into its owner's set.
	 */
	private void findPieces(Object json) {
		List<Object> onboard = (List<Object>)JSONUtilities.searchValueForKey(json, "onboard");
		if (onboard != null) {
			for (Object element : onboard) {
				int who = ChessUtils.resolvePlayer(JSONUtilities.findString(element, "who", ""));
				String what = JSONUtilities.findString(element, "what", "");
				Piece piece = pieceResolver.resolvePiece(what);
				if (piece == null) {
					// Message is HTML so that a dialog can show the valid names; the list comes
					// from pieceListWithBreaks.
					throw new IllegalArgumentException("<html><p>Can't find " + what + ".</p>" + 
							"<p>ValidPieces are:</p><p>" +
							 pieceListWithBreaks() + 
							 "</p></html>");
				}
				activePieces.add(piece);
				activePiecesByPlayer[who].add(piece);
			}
		}
		List<Object> offboard = (List<Object>)JSONUtilities.searchValueForKey(json, "offboard");
		// A missing "offboard" list simply ends the search after the onboard pieces.
		if (offboard == null) return;
		for (Object element : offboard) {
			int who = ChessUtils.resolvePlayer(JSONUtilities.findString(element, "who", ""));
			String what = JSONUtilities.findString(element, "what", "");
			Piece piece = pieceResolver.resolvePiece(what);
			if (piece == null) {
				throw new IllegalArgumentException("<html><p>Can't find " + what + ".</p>" + 
						"<p>ValidPieces are:</p><p>" +
						 pieceListWithBreaks() + 
						 "</p></html>");
			}
			activePieces.add(piece);
			activePiecesByPlayer[who].add(piece);
		}
	}
	
	
	/**
	 * Builds the per-player promotion lists and promotion cell masks, then records the promoting
	 * and target pieces as promotable or active.
	 */
	private void processPromotionZones(Object json) {
		for (int who = 0; who <= numPlayers; who++) promotions.add(pieceResolver.emptyMap());
		
		Object promotionsJson = JSONUtilities.objectFromPath(json, "rules.promotions");
		if (promotionsJson != null) {
			if (!(promotionsJson instanceof List)) throw new UnsupportedOperationException("Expected array. Promotion zone format is " + PROMOTION_ZONE_EXAMPLE);
			List<Object> temp = (List<Object>) promotionsJson;
			for (Object element : temp) {
				System.out.println(JSONUtilities.objectToString(element));
				int who = ChessUtils.resolvePlayer(JSONUtilities.findString(element, "who", ""));
				// The promoting piece defaults to "PAWN" when "what" is missing.
				Piece piece = pieceResolver.resolvePiece(JSONUtilities.findString(element, "what", "PAWN")); 
				IBitBoard2D may = bbContext.createBitBoard2D();
				IBitBoard2D must = bbContext.createBitBoard2D();
				setBitboard(must, who, JSONUtilities.findStringArray(element, "must"));
				setBitboard(may, who, JSONUtilities.findStringArray(element, "may"));
				String [] targetNames = JSONUtilities.findStringArray(element, "targets");
				PieceSet targets = pieceResolver.emptySet();
				
				// The keywords "all_pieces" and "owned_pieces" expand to every non-royal, non-pawn
				// piece other than the promoting piece itself, taken from the active sets as
				// filled so far.
				for (String t : targetNames) {
					if (t.equalsIgnoreCase("all_pieces")) {
						for (Piece p : this.activePieces) {
							if (!p.isRoyal() && !p.isPawn() && p != piece) targets.add(p);
						}
						continue;
					} else if (t.equalsIgnoreCase("owned_pieces")) {
						// Uses only the pieces already listed for this player, so pieces found
						// later in the config are not included.
						for (Piece p : this.activePiecesByPlayer[who]) {
							if (!p.isRoyal() && !p.isPawn() && p != piece) targets.add(p);
						}
						continue;
					}
					Piece targetPiece = pieceResolver.resolvePiece(t);
					if (targetPiece == null) System.out.println("Can't resolve " + t + " as a piece");
					targets.add(targetPiece);
				}

				//each piece maps to a list of promotions, one per promotion zone entry
				List<Promotion> plist = this.promotions.get(who).get(piece);
				// Several config elements for the same player and piece add to one shared list
				// rather than replacing it.
				if (plist == null) {
					plist = new ArrayList<>();
					promotions.get(who).put(piece, plist);
				} 

				//order may, must
				if (!may.isEmpty()) {
					Promotion promo = new Promotion(piece, may, false, targets);
					plist.add(promo);
				}
				if (!must.isEmpty()) {
					Promotion promo = new Promotion(piece, must, true, targets);
					plist.add(promo);
				}
				allPromotionCells[who].or(must);
				allPromotionCells[who].or(may);

				promotablePieces.add(piece);
				// Targets become active so that later loops, including the modifyRules pass, see
				// them.
				activePieces.addAll(targets);
			}
		}
		
		// Each [from, to] pair marks "from" as promotable and "to" as active; an unresolvable name
		// throws and lists the valid pieces.
		Object promotionRuleJson = JSONUtilities.objectFromPath(json, "rules.promotionRule");
		if (promotionRuleJson != null) {
			String [][] promotionPairs = JSONUtilities.find2DStringArray(promotionRuleJson, "promotions");
			if (promotionPairs != null) {
				for (String [] pair : promotionPairs) {
					Piece key = pieceResolver.resolvePiece(pair[0]);
					Piece value = pieceResolver.resolvePiece(pair[1]);
					if (key == null || value == null) {
						String list = pieceListWithBreaks();
						throw new IllegalArgumentException("Can't find promotion (" + pair[0] + "," + pair[1] + ").\n" + 
								"ValidPieces are:\n" +
								list);
					}
					
					promotablePieces.add(key);
					activePieces.add(value);
				}
			}
		}
	}
	
	/**
	 * Builds a comma-separated list of every resolvable piece name, starting a new line once the
	 * running length passes 100 characters; with nine-letter names, each adds 10, so a break
	 * follows every eleventh name.
	 */
	private String pieceListWithBreaks() {
		StringBuilder full = new StringBuilder();
		int count = 0;
		for (Piece p : pieceResolver.values()) {
			full.append(p.name());
			full.append(",");
			count += p.name().length() + 1;
			if (count > 100) {
				full.append("\n");
				count = 0;
			}
		}
		return full.toString();
	}
	
	/**
	 * A single entry that is not a cell description is either "all" or a zone name of the same
	 * player; otherwise every entry must be a cell name, whose cell id bit is set.
	 */
	private void setBitboard(IBitBoard2D board, int who, String [] cells) {
		if (cells.length == 1 && topology.descriptionToCell(cells[0]) == null) {
			if ("all".equalsIgnoreCase(cells[0])) {
				// flip inverts every bit, so a freshly created board becomes all cells.
				board.flip(bbContext);
				return;
			}
			// ORs in the named zone of this player, which is why processNamedZones must run before
			// any other zone is read.
			board.or(namedZones.get(who).get(cells[0]));
			return;
		}
		for (String cell : cells) {
			board.set(topology.descriptionToCell(cell).cellId);
		}
	}
	
	/**
	 * Starts with every piece mapped to itself so that lookups on pieces with no rule still return
	 * a piece.
	 */
	private void processDemotions(Object json) {
		for (Piece p : pieceResolver.values()) {
			demotions.put(p, p);
		}
		Object demotionsJson = JSONUtilities.objectFromPath(json, "rules.demotions");
		if (demotionsJson != null) {
			if (!(demotionsJson instanceof List)) throw new UnsupportedOperationException("Expected array. Promotion zone format is " + PROMOTION_ZONE_EXAMPLE);
			List<Object> demotionList = (List<Object>)demotionsJson;
			for (Object element : demotionList) {
				Piece from = pieceResolver.resolvePiece(JSONUtilities.findString(element, "from", ""));
				Piece to = pieceResolver.resolvePiece(JSONUtilities.findString(element, "to", ""));
				// A later entry with the same "from" piece replaces the earlier mapping.
				demotions.put(from, to);
			}
		}
	}
	
	/**
	 * Builds, per player and piece, the cells from which a double move is allowed; several entries
	 * for the same player and piece are ORed into one board.
	 */
	private void processsPawnMovement(Object json) {
		for (int who = 0; who <= numPlayers; who++) pieceDMZ.add(pieceResolver.emptyMap());
		
		Object doubleMovesJson = JSONUtilities.objectFromPath(json, "rules.doubleMoves");
		
		if (doubleMovesJson != null) {
			if (!(doubleMovesJson instanceof List)) throw new UnsupportedOperationException("Expected array. Pawn movement format is " + PAWN_MOVEMENT_EXAMPLE);
			List<Object> temp = (List<Object>) doubleMovesJson;
			for (Object element : temp) { 
				Piece piece = pieceResolver.resolvePiece(JSONUtilities.findString(element, "what", "PAWN")); 
				int who = ChessUtils.resolvePlayer(JSONUtilities.findString(element, "who", ""));
				// A negative player number from resolvePlayer rejects the entry.
				if (who < 0) throw new UnsupportedOperationException("Expected valid player. Pawn movement format is " + PAWN_MOVEMENT_EXAMPLE);
				PieceMap<IBitBoard2D> map = this.pieceDMZ.get(who);
				IBitBoard2D cells = map.get(piece);
				if (cells == null) {
					cells = bbContext.createBitBoard2D();
					map.put(piece, cells);
				}
				String [] zone = JSONUtilities.findStringArray(element, "zone");
				setBitboard(cells, who, zone);
			}
		}
	}
	
	private void processCastleRules(Object json) {
		Object castleJson = JSONUtilities.objectFromPath(json, "rules.castle");
		
		if (castleJson != null) {
			if (!(castleJson instanceof List)) throw new UnsupportedOperationException("Expected array. Castling format is " + CASTLING_EXAMPLE);
			List<Object> temp = (List<Object>) castleJson;
			for (Object element : temp) {
				int player = ChessUtils.resolvePlayer(JSONUtilities.findString(element, "who", ""));
				if (player < 0) throw new UnsupportedOperationException("Expected valid player. Castling format is " + CASTLING_EXAMPLE);
				// Grows the player's array by one slot for each entry, keeping rules in config
				// order.
				castling[player] = Arrays.copyOf(castling[player], castling[player].length + 1);
				castling[player][castling[player].length - 1] = new CastlingRequirements(element, topology);
			}
		}
	}
		
	/**
	 * 0 and -1 mean no seed: the config's "randomSeed" is tried next, and FastRandom supplies one
	 * if that also yields 0 or -1.
	 */
	private static long getOrCreateSeed(Object config, long currentSeed) {
		long seed = currentSeed;
		if (seed == 0 || seed == -1) {
			seed = JSONUtilities.findLong(config, "randomSeed", -1);
		}
		if (seed == 0 || seed == -1) {
			seed = FastRandom.seed();
		}
		
		return seed;
	}
	
	
	/**
	 * Returns null when the player has no zone with that name; owner must be in 0..numPlayers.
	 */
	public IBitBoard2D namedZone(int owner, String zoneName) {
		return namedZones.get(owner).get(zoneName);
	}
	
}
