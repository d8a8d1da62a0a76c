/*
 * Holds the fixed setup of a Go game, built once from a JSON-style config object: the topology,
 * board skin, move limits, rule options, a bitboard of orthogonal neighbours for each cell, and
 * random hash tables. The constructor creates the topology first because the bitboard context, the
 * skin, the adjacency table and every hash table size depend on it. All fields are final, but the
 * getters return the arrays themselves. Any caller that writes into one of them therefore changes
 * it for every holder of this object.
 */
package game.go;

import aiai.core.domain.GenericFactory;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import java.util.Random;

public final class GoImmutables {
  // Game Rules
  private final double komi;
  private final WinType winCondition;
  private final KoType koType;
  private final int capturesRequired;
  private final int handicap;
  private final boolean isOneEyedGo;
  // Hashes
  private final long[][] hashes;  
  private final long[] phashes;  
  private final long[] chashes;  
  private final long[] turnHashes;  
  // General Description
  private final int numPlayers;
  private final int maxMovesInPlayout;
  private final int maxMoves;
  // Topology
  private final Topology topology;
  // Skins
  private final BoardSkin boardSkin;
  // Config
  private final Object config;
  // Contexts
  private final IBitBoard2D[] ADJACENCIES;
  private final Context2D context;
    
	//-------------------------------------------------------------------------
  
	final double getKomi() {return komi;}
  final WinType getWinCondition() {return winCondition;}
	final KoType getKoType() {return koType;}
	final int getCapturesRequired() {return capturesRequired;}
	final int getHandicap() {return handicap;}
  final boolean isOneEyedGo() {return isOneEyedGo;}
	
	final long[][] getHashes() {return hashes;}
	final long[] getPhashes() {return phashes;}
	final long[] getChashes() {return chashes;}
	
  final int getNumPlayers() {return numPlayers;}
  final int getMaxMovesInPlayout() {return maxMovesInPlayout;}
  final int getMaxMoves() {return maxMoves;}
  
  final Topology getTopology() {return topology;}  
  final BoardSkin getBoardSkin() {return boardSkin;}  
  final Object getConfig() {return config;}
  final Context2D getContext() {return context;}
  final IBitBoard2D[] getAdjacencies() {return ADJACENCIES;}
  final long[] getTurnHashes() {return turnHashes;}
  
	//-------------------------------------------------------------------------

  GoImmutables(final Object json) throws FactoryException
  {
    config = json;
    final Object topMap = JSONUtilities.searchValueForKey(json, "topology");
    // This must come first: the context, skin, adjacency array and hash sizes below all read this
    // topology.
    topology = (Topology) GenericFactory.instance(this, topMap, "topology.SquareOrtho");
    context = new Context2D(topology.dimensions());

    // Calculate Skins
    final Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
    boardSkin = (BoardSkin)GenericFactory.instance(topology, skinMap, "skin.GoBoard");
    
    // General Description
    numPlayers = 2;
    
    // Set Move Limits
    maxMovesInPlayout = JSONUtilities.findInt(json, "playoutMoveLimit", -1);
    maxMoves = JSONUtilities.findInt(json, "gameMoveLimit", -1);
    
    // Game Rules
    komi = JSONUtilities.findDouble(json, "komi", 5.5);
    // The config text is upper-cased before lookup, so "capture" selects CAPTURE; a name that
    // matches no constant makes Enum.valueOf throw IllegalArgumentException out of the
    // constructor.
    winCondition = WinType.valueOf(JSONUtilities.findString(json, "winCondition", WinType.TERRITORY.name()).toUpperCase());
    koType = KoType.valueOf(JSONUtilities.findString(json, "koType", KoType.KO.name()).toUpperCase());
    capturesRequired = JSONUtilities.findInt(json, "capturesRequired", -1);
    handicap = JSONUtilities.findInt(json, "handicap", 0);     
    
    isOneEyedGo = JSONUtilities.findBoolean(json, "isOneEyedGo", false);

    // Calculate Adjacencies
    ADJACENCIES = new IBitBoard2D[topology.cellCount()];
    for(int cell: topology.liveCells())
      ADJACENCIES[cell] = context.createBitBoard2D(cell).allOrthAdjacent(context).immutableCopy();
    
    // Calculate Hashes
    final Random rng = HashGenerator.classRng(this.getClass());
    // One row per player id from 0 to numPlayers, each row holding one value per cell.
    hashes = HashGenerator.hashArray2D(rng, numPlayers+1, topology.cellCount());
    phashes = HashGenerator.hashArray1D(rng, numPlayers+1);
    // Two entries more than phashes, which gives five values with two players.
    chashes = HashGenerator.hashArray1D(rng, numPlayers+3);
    // Four values per cell, for example 1444 entries on a 361-cell board.
    turnHashes = HashGenerator.hashArray1D(rng, topology.cellCount()*4);
  }
  
	//-------------------------------------------------------------------------

}
