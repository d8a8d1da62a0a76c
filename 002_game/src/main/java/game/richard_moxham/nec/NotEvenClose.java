/*
 * Implements a two-player placement game in which a player may only play on cells whose number of
 * neighbouring enemy stones has the parity their variant allows. Each player keeps a set of empty
 * live cells. generateActions filters that set through canPlace, and applyAction places stones,
 * merges groups and scores the groups left without liberties. Scoring happens after two
 * consecutive passes or once every live cell is filled. Turns follow a one-then-two pattern driven
 * by moveCount. The hash is kept in step with the mover, the pass counter and moveCount by XORing
 * each old key out and the new key in.
 */
package game.richard_moxham.nec;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.SelfSortingDomain;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.GroupGame;

import java.util.BitSet;
import java.util.List;

public final class NotEvenClose extends GroupGame implements SelfSortingDomain {

  private int lastToMove;
  /**
   * Indexed by player 1 and 2, with slot 0 unused. A placed stone clears its cell from both sets.
   */
  private BitSet[] empties;
  private int moveCount;
  /**
   * True for a player whose JSON game type is "NON", which restricts that player to cells with an
   * even number of enemy neighbours.
   */
  private boolean[] playOnEvens;
  
  /**
   * Game instance constructor
   */
  public NotEvenClose() { }

  /**
   * Copy constructor (for deepclone)
   * @param that source object
   */
  public NotEvenClose(NotEvenClose that) {
    super(that);
    lastToMove = that.lastToMove;
    // Only slots 1 and 2 are cloned, matching init. Slot 0 stays null, and each copy gets its own
    // BitSets.
    empties = new BitSet[numPlayers+1];
    empties[1] = (BitSet)that.empties[1].clone();
    empties[2] = (BitSet)that.empties[2].clone();
    moveCount = that.moveCount;
    playOnEvens = that.playOnEvens.clone();
  }
  
  @Override public final NotEvenClose deepCopy() { return new NotEvenClose(this); }
  
  @Override
  public final void init(Object resolver, Object json) throws FactoryException {
    super.init(resolver, json);
    empties = new BitSet[]{ null, new BitSet(topology.cellCount()), new BitSet(topology.cellCount())};
    for ( int cell:topology.liveCells() ) {
      empties[1].set(cell); empties[2].set(cell);
    }
    // Starting at 1 makes the first placement hand over the turn at once, so the opening player
    // places one stone.
    moveCount = 1;
    playOnEvens = new boolean[]{ false,
        JSONUtilities.findString(json, "p1GameType", "").equals("NON"),
        JSONUtilities.findString(json, "p2GameType", "").equals("NON")
    };
  }

  /**
   * @return set of all moves that the moving player can play
   */
  @Override
  public final List<ActionInstance> generateActions() {
    // Returns the cached list when it is already filled. nullMove empties it so the next call
    // rebuilds it.
    if ( actions.size() > 0 ) return actions;

    // Any spaces remaining?
    for (int cell=empties[mover].nextSetBit(0); cell>=0; cell = empties[mover].nextSetBit(cell+1)) {
      if (canPlace(cell)) { actions.add(new Add(cell)); }
    }
    
    // Forced pass?
    if (actions.size()==0) { actions.add(new ForcedPass()); }
    return actions;
  }

  private final boolean canPlace(int cell) {
    int count = countNeighbours(cell);
    if (playOnEvens[mover]) {
      // A NON player needs an even count, so zero enemy neighbours is allowed. For example, a
      // count of 2 passes here but is refused for NEC below.
      if ((count & 1)==0) { return true; } else { return false; }
    }
    // A NEC player may play with no enemy neighbours or an odd count. Counts 0, 1 and 3 pass,
    // while 2 and 4 are refused.
    if ((count != 0) && ((count & 1)!=1)) { return false; }  
    
    return true;
  }
  
  private final int countNeighbours(int cell) {
    int count = 0;
    for (int ncell:topology.neighbours()[cell]) {
      // mover ^ 0x3 turns 1 into 2 and 2 into 1, giving the opponent's colour.
      if (board[ncell] == (mover ^ 0x3)) { count++; }
    }
    
    return count;
  }
  
  /**
   * Applies the specified action to the current state.
   * @param ai the specified action.
   */
  @Override
  public final void applyAction(ActionInstance ai) {
    if (ai.isPass()) {
      // Passing?
      updatePasses(consecutivePasses + 1);
      // Two passes in a row end the game on the current score.
      if (consecutivePasses >= 2) { calcWinner(); }
      advancePlayer();
      
    } else {
      // Play the stone
      updatePasses(0);
      int to = ai.toCell(this);
      empties[mover].clear(to);
      empties[mover ^ 0x3].clear(to);
      board[to] = mover;
      hash ^= hashes[mover][to];
      merge(to);
      
      // Adjust null move
      lastToMove = mover; 
      // Trace: after init moveCount is 1, so player 1's stone advances and advancePlayer resets
      // the count to 0. Player 2's first stone then only bumps it to 1, so player 2 moves again,
      // and the second stone advances.
      if (moveCount == 0) {
        hash ^= hashes[0][moveCount]; moveCount++; hash ^= hashes[0][moveCount];
      } else {
        advancePlayer();
      }
      
      // Can't move, end of game
      if ((winner==0) && (empties[1].cardinality()==0) && (empties[2].cardinality()==0)) { calcWinner(); }
    }

  }

  @Override
  public void advancePlayer() {
    // Swaps the moveCount key out and in, and the mover key out and in, so the hash matches the
    // state after super.advancePlayer changes mover.
    hash ^= hashes[0][moveCount]; moveCount = 0; hash ^= hashes[0][moveCount]; 
    hash ^= phashes[mover];
    super.advancePlayer();
    hash ^= phashes[mover];
  }
  
  private final void updatePasses(int newVal) {
    hash ^= chashes[consecutivePasses];
    consecutivePasses = newVal;
    hash ^= chashes[consecutivePasses];
  }
  
  private final void calcWinner() {
    double[] scores = countScores();
    // A tie sets winner to -1.
    if (scores[1] > scores[2]) { winner = 1; }
    else if (scores[2] > scores[1]) { winner = 2; }
    else { winner = -1; }
  }
  
  private double[] countScores() {
    double[] scores = new double[numPlayers+1];
    // Group ids run from 1 to nextId inclusive. Entries whose count is not positive are skipped.
    for ( int gid=1; gid<=nextId; gid++ ) {
      if ( this.groupCounts[gid]<=0 ) continue;
      if ( groupHasLiberties(gid) ) continue;

      // All zero-liberty groups will lose though they may have been several colours in origin they are now identical
      int owner = board[groupCell(gid)];
      // If the groupd would be dead count towards the opposition
      scores[owner ^ 0x3] += groupCounts[gid];
    }
    return scores;
  }
  
  @Override
  public final List<DrawableItem> drawables(Object resolver) {
    List<DrawableItem> results = super.drawables(resolver);
    int numCells = topology.cellCount();
    for ( int cell=0; cell<numCells; cell++ ) {
      switch (board[cell]) {
      case 0: // Empty
        continue;

      default: // The rest
        results.add(new DrawableItem(cell, ManSkin.key(board[cell]) ));
      }
    }
    return results;
  }

  @Override
  public int[] getOwnedPieceCounts() { return super.countPieces(board); }

  @Override
  public final String getPlayerName(int playerId) {
    switch (playerId) {
    case 1 : return AgentColour.BLACK.displayName + (playOnEvens[1] ? "(NON)" : "(NEC)");
    case 2 : return AgentColour.GREEN.displayName + (playOnEvens[2] ? "(NON)" : "(NEC)");
    default: return "";
    }
  }

  @Override
  public String stateDescription() { 
    double[] scores = countScores();
    return getPlayerName(1)+ ": "+(scores[1])+"\n"+getPlayerName(2)+ ": "+(scores[2])+"\n" + super.stateDescription();
  }
  

  @Override
  public final List<Skin> skins() {
    List<Skin> skins = super.skins();
    skins.add(new ManSkin());
    return skins;
  }
  
  @Override
  public String name() {
    return (playOnEvens[1] ? "NON" : "NEC") + (playOnEvens[2] ? "NON" : "NEC")+"("+topology.getClass().getSimpleName()+" size "+topology.parameters().get("size").toString()+")" ;
  }

  @Override
  public int compare(int a, int b) {
    NotEvenClose ga = new NotEvenClose(this); ga.applyNthAction(a);
    NotEvenClose gb = new NotEvenClose(this); gb.applyNthAction(b);
    // Scores are whole cell counts, so the cast loses nothing. The result is positive when action
    // b leaves the mover more points than a, which orders higher-scoring actions first.
    return (int) (10 * (gb.countScores()[mover] - ga.countScores()[mover]));
  }

  @Override
  public void nullMove() {
    // Does the same turn bookkeeping as a placed stone, but without a stone. It then advances
    // histCount and drops the cached actions and their hashes.
    lastToMove = mover;
    if (moveCount == 0) {
      hash ^= hashes[0][moveCount]; moveCount++; hash ^= hashes[0][moveCount];
    } else {
      advancePlayer();
    }
    histCount++;
    actions.clear(); actionHashes=null;  
  }

}
