package game.richard_moxham.trig;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

/**
 * Trig - a hexagonal placement game
 * 
 * Rules:
 * 1. No stone can be placed on the centre point or on a spacer point
 * 2. A stone can only be added next to an existing stone or the centre point
 * 3. If a player completes a triangle of three points of their own colour
 * around a point of their opponent's colour, they capture it; if there is just
 * one such capture it is made automatically, otherwise the player chooses
 * 4. A player wins by connecting the centre to the edge, or by
 * enclosing the centre so that it cannot reach the edge
 */
public class Trig extends BaseGame {

  /**
   * Radial directions
   */
  private static final int
  NW = 0, E = 2, SW = 4,
  NE = 1, SE = 3, W = 5;
  
  int[] board; // The board of cell colours
  int[] captures; // Array of captures available to be selected from 
  /**
   * For each cell, the triangles it is a corner of, stored as {other corner, other corner,
   * enclosed cell}.
   */
  int[][][] triangles; // triangles each point takes part in
  /**
   * Holds {corner, corner, captured cell, placed cell} of the last automatic capture, or null.
   */
  int[] lastCapture; // if the last move made made a capture
  String winReason;
  
  public Trig() { }
  
  @Override
  public Trig deepCopy() { return new Trig(this); }
  
  public Trig(Trig that) {
    super(that);
    board = that.board.clone();
    // captures, triangles and lastCapture are only ever replaced and never written in place, so
    // copies can share them.
    captures = that.captures;
    winReason = that.winReason;
    triangles = that.triangles;
    lastCapture = that.lastCapture;
  }
  
  @Override
  public void init(Object resolver, Object json) throws FactoryException {
    super.init(resolver, json);
    board = new int[topology.cellCount()];
    captures = new int[0];
    triangles = new int[board.length][0][3];
    for (int cell:topology.liveCells()) { 
      if (!isSpacerCell(cell)) {
        int[][] rays = topology.radials()[cell];
        // Triangle size is limited by the shortest of the three rays.
        int MAX = Math.min(Math.min(rays[0].length, rays[2].length), rays[4].length);
        for (int x = 0; x < MAX; x++) {
          // Work out the three cell spaced arcs with each colour pointing
          // at the centre
          int p1 = rays[NW][x];
          // Corners x+1 steps out along NW, E and SW enclose the cell.
          int p2 = rays[E][x];
          int p3 = rays[SW][x];
          addPermutations (cell,p1,p2,p3);
          for (int y = 0; y < x; y++) {
            // Work out the skip arcs
            int p1r = topology.radials()[p1][E][y];
            int p2r = topology.radials()[p2][SW][y];
            int p3r = topology.radials()[p3][NW][y];
            addPermutations (cell,p1r,p2r,p3r);
          }
        }
        for (int x = 0; x < MAX; x++) {
          // The same construction with the other three directions: NE, SE and W.
          int p1 = rays[NE][x];
          int p2 = rays[SE][x];
          int p3 = rays[W][x];
          addPermutations (cell,p1,p2,p3);
          for (int y = 0;y < x;y++) {
            int p1r = topology.radials()[p1][SE][y];
            int p2r = topology.radials()[p2][W][y];
            int p3r = topology.radials()[p3][NE][y];
            addPermutations (cell,p1r,p2r,p3r);
          }
        }
      }
    }
  }
  
  /**
   * Registers the triangle under every corner, so it is found whichever corner is filled last.
   */
  void addPermutations(int cell, int p1, int p2, int p3) {
    addToTriangles(p1,p2,p3,cell);
    addToTriangles(p2,p3,p1,cell);
    addToTriangles(p3,p1,p2,cell);
  }

  private void addToTriangles(int p1, int p2, int p3, int cell) {
    // Add to the triangles available at this point
    triangles[p1] = Arrays.copyOf(triangles[p1],triangles[p1].length+1);
    triangles[p1][triangles[p1].length-1] = new int[] {p2,p3,cell};
  }

  private boolean isSpacerCell(int cell) {
    int[] coords = topology.getCell(cell).gridPos;
    // One cell in three is a spacer. TrigBoard uses the same formula to draw them.
    if (( coords[1]*2+coords[0] ) % 3 == 0) return true;
    return false;
  }

  /**
   * @return set of all moves that the moving player can play
   */
  @Override
  public List<ActionInstance> generateActions() {
    if ( !actions.isEmpty() ) return actions;
    
    // Generate selection of captures available
    if (captures.length>0) {
      // Pending capture choices replace the normal moves until one is taken.
      for (int cell : captures) { actions.add(new Add(cell)); }
      return actions;
    }
    
    // Check if there are any legal moves
    for (int cell : topology.liveCells()) {
      // The centre is taken to be the middle cell index.
      if (board[cell] == 0 && cell != board.length / 2 && !isSpacerCell(cell)) { // No pieces on spacer cells
        boolean canPlace = false;
        for (int ncell : topology.neighbours()[cell]) {
          canPlace |= (board[ncell] != 0) || (ncell == (board.length / 2)); // Ocha town
        }
        if (canPlace) {
          actions.add(new Add(cell));
        }
      }
    }

    if (actions.isEmpty()) {
      actions.add(new ForcedPass());
    }
    return actions;
  }

  /**
   * Applies the specified action to the current state.
   * @param ai the specified action.
   */
  @Override
  public void applyAction(ActionInstance ai) {
    lastCapture = null;
    if (ai.isPass()) {
      // Passing?
      winner = -1;
    } else if (captures.length > 0) {
      // Capturing
      int to = ai.toCell(this);
      board[to] = mover;
      // Flips the stone: removes the opponent's hash and adds the mover's.
      hash ^= hashes[mover ^ 0x3][to] ^ hashes[mover][to] ^ phashes[0];
      captures = new int [0];
      checkWins(to);
    } else {
      // Play the stone
      int to = ai.toCell(this);
      board[to] = mover;
      hash ^= hashes[mover][to] ^ phashes[0];
      

      checkCaptures(to);
      checkWins(to);
    }
    // With two or more captures pending, the same player stays on move to choose one.
    if (captures.length < 2) { // No second capture present
      advancePlayer();
    }
  }

  private void checkWins(int to) {
    // Check if the mover has won yet
    // Cannot win till move 7 as a fake circle is present from the start
    if (histCount < 7) return;
    boolean[] isVisited = new boolean[board.length];
    int[] stack = new int[board.length];
    boolean isEdge = false;
    boolean isCentre = false;
    int count = 0;
    stack[count++] = to;
    isVisited[to] = true;
    // Flood fill over the mover's stones connected to the placed one. It notes whether any of them
    // touches the centre, or has fewer than six neighbours and so lies on the edge.
    for (int ptr=0;ptr<count;ptr++) {
      for (int ncell : topology.neighbours()[stack[ptr]]) {
        if (board[ncell] == mover) {
          if (!isVisited[ncell]) {
            isVisited[ncell] = true;
            stack[count++] = ncell;
          }
        }
        isCentre |= (ncell == (board.length / 2));
        isEdge |= (topology.neighbours()[stack[ptr]].length < 6);
      }
    }
    if (isEdge && isCentre) {
      winner = mover;
      winReason = "Edge via "+Arrays.toString(Arrays.copyOf(stack, count));
      return;
    }
    // Otherwise, flood from the centre through every cell outside that group. Reaching an edge
    // cell means the centre is not enclosed.
    boolean[] isReachableFromCentre = new boolean[board.length];
    count = 0;
    isEdge = false;
    stack[count++] = board.length/2;
    isReachableFromCentre[stack[0]] = true;
    for (int centrePtr=0;centrePtr<count;centrePtr++) {
      for (int ncell:topology.neighbours()[stack[centrePtr]]) {
        if ((!isVisited[ncell]) && (!isReachableFromCentre[ncell])) {
          isReachableFromCentre[ncell] = true;
          stack[count++] = ncell;
        }
        isEdge |= (topology.neighbours()[stack[centrePtr]].length < 6);
        if (isEdge) return;
      }
    }
    if (!isEdge) {
      winner = mover;
      winReason = "Circle via "+Arrays.toString(Arrays.copyOf(stack, count));
    }
  }

  private void checkCaptures(int cell) {
    // Check for captures now available 
    int[] caps = new int[triangles[cell].length];
    int count = 0;
    int[] lc = null;
    // Each matching triangle adds its target. A target enclosed by two triangles appears twice,
    // counts as two captures, and is left to the player to choose.
    for (int[] tri:triangles[cell]) {
      if (board[tri[0]]==mover && board[tri[1]]==mover && board[tri[2]]==(mover ^ 0x3)) {
        // Extract the coords
        caps[count++] = tri[2];
        lc = tri;
      }
    }
    // Exactly one capture is made automatically
    if (count==1 && lc!=null) {
      hash ^= hashes[mover ^ 0x3][caps[0]];
      hash ^= hashes[mover][caps[0]];
      board[caps[0]] = mover;
      // The captured stone can join the mover's stones, so it is checked for a win too.
      checkWins(caps[0]);
      lastCapture = Arrays.copyOf(lc, lc.length+1);
      lastCapture[lc.length] = cell;
    } else {
      // With no capture this is an empty array. With several, the player chooses on the next
      // action.
      captures = Arrays.copyOf(caps, count);
    }
  }
  
  @Override
  public List<DrawableItem> drawables(Object resolver) {
    List<DrawableItem> results = super.drawables(resolver);
    for (int cell = 0; cell < board.length; cell++) {
      switch (board[cell]) {
      case 0: // Empty
        continue;
      default: // The rest
        results.add(new DrawableItem(cell, TrigPieceSkin.key(board[cell])));
      }
    }
    return results;
  }

  @Override
  public int[] getOwnedPieceCounts() {
    return super.countPieces(board);
  }

  @Override
  public String getPlayerName(int playerId) {
    return (playerId==1 ? "Black" : "White");
  }

  @Override
  public String stateDescription() {
    if (winner != 0) {
      return super.stateDescription() + (winReason != null ? "\n" + winReason : "");
    }
    if (captures.length != 0) {
      StringBuilder sb = new StringBuilder();
      sb.append(getOwnerName()).append(" to capture ");
      for (int c:captures) { sb.append(topology.cellToDescription(c)).append(" "); }
      return sb.toString();
    } else {
      return getOwnerName()+" to add a piece";
    }
  }

  @Override
  public List<Skin> skins() {
    List<Skin> skins = super.skins();
    skins.add(new TrigPieceSkin());
    return skins;
  }

  @Override
  public void nullMove() {
    // A null move discards any pending capture choice.
    captures = new int[0];
    lastCapture = null;
    advancePlayer();
    hash ^= phashes[0];
    histCount++;
    actions.clear(); actionHashes=null;
  }
}
