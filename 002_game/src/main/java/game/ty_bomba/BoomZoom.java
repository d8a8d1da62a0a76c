/*
 * Implements a two-player tower game on an 8×8 grid for minimax search. Each side has four towers
 * that can slide up to their height onto empty cells, knock one level off the first enemy tower in
 * reach, or leave over the far edge to score their height. generateActions builds and caches the
 * mover's legal moves. applyAction executes one, keeping the board, the piece-slot array, the XOR
 * hash and an incremental per-player heuristic in step. checkWinner settles the result when a side
 * has no towers left or, optionally, when a lead can no longer be overtaken. Moves find a tower's
 * slot from its cell, so board and pieces must always agree.
 */
package game.ty_bomba;

import aiai.core.action.ActionInstance;
import aiai.core.domain.SelfSortingDomain;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

public final class BoomZoom extends BaseGame implements MinimaxGame, SelfSortingDomain {
  private static final int COLS = 8;
  private static final int ROWS = 8;

  /**
   * Forward step deltas per player (straight, then the two diagonals); index 0 is null because
   * players are numbered from 1, and player 1 advances towards higher rows while player 2 advances
   * towards lower ones.
   */
  private static final int[][][] GOAL_VECTORS = {
    null,
    {{0, 1}, {-1, 1}, {1, 1}},
    {{0, -1}, {-1, -1}, {1, -1}},
  };
  
  /**
   * Slots in the pieces array owned by each player: slots 0–3 belong to player 1 and 4–7 to player
   * 2.
   */
  private static final int[][] PIECE_IDX = {
    null,
    {0, 1, 2, 3},
    {4, 5, 6, 7}
  };
  
  private static final int START_HEIGHT = 3;
  
  /**
   * Each cell holds (owner << 2) | height with height 1..3 in the low two bits, or 0 when empty;
   * player 2 at height 3 is 8|3 = 11.
   */
  int[] board;

  /**
   * Total height each player has borne off, indexed by player.
   */
  private int[] points;
  /**
   * Running heuristic per player, adjusted by subtracting a tower's pieceValue before it changes
   * and adding it back afterwards.
   */
  private int[] scores;
  /**
   * Cell of each tower slot, or -1 once the tower has been captured or borne off.
   */
  private int[] pieces;

  private int scoreWeight;
  private int rankWeight;
  private int tempoWeight;
  private boolean fastWins;

  public BoomZoom() {}
  
  @Override
  public BoomZoom deepCopy() {
    return new BoomZoom(this);
  }

  /**
   * Clones every array so that moves played on the copy, as in compare, leave this state
   * untouched.
   */
  public BoomZoom(BoomZoom that) {
    super(that);
    
    this.board = that.board.clone();
    this.points = that.points.clone();
    this.pieces = that.pieces.clone();
    this.scores = that.scores.clone();
    this.fastWins = that.fastWins;
    this.scoreWeight = that.scoreWeight;
    this.rankWeight = that.rankWeight;
    this.tempoWeight = that.tempoWeight;
  }
  
  @Override
  public final void init(final Object resolver, final Object json) throws FactoryException {
    super.init(resolver, json);

    final int cellCount = topology.cellCount();
    
    this.board = new int[cellCount];
    this.points = new int[numPlayers + 1];
    this.scores = new int[numPlayers + 1];
    // Player 1 starts on cells 2–5 and player 2 on the mirrored cells counted back from the last
    // cell; with 64 cells that is 58–61.
    this.pieces = new int[]{2, 3, 4, 5, cellCount - 1 - 5, cellCount - 1 - 4, cellCount - 1 - 3, cellCount - 1 - 2};
    
    for (int who = 1; who <= 2; who++) {
      for (int pidx : PIECE_IDX[who]) {
        board[pieces[pidx]] = (who << 2) | START_HEIGHT;
      }
    }
    
    this.scoreWeight = JSONUtilities.findInt(json, "scoreWeight", 10_000);
    this.rankWeight = JSONUtilities.findInt(json, "rankWeight", 32);
    this.tempoWeight = JSONUtilities.findInt(json, "tempoWeight", 1);
    this.fastWins = JSONUtilities.findBoolean(json, "fastWins", false);
  }

  @Override
  public final List<ActionInstance> generateActions() {
    // A non-empty list means moves for this position were already generated; nullMove clears it so
    // a new list is built.
    if (!this.actions.isEmpty()) {
      return this.actions;
    }
    
    // Marks enemy cells already offered as Boom targets so that two towers reaching the same enemy
    // yield only one action.
    final boolean[] capturees = new boolean[this.topology.cellCount()];
    
    for (final int pidx : PIECE_IDX[mover]) {
      final int cell = this.pieces[pidx];
      
      if (cell < 0) {
        continue;
      }
      
      final int stackHeight = (this.board[cell] & 3);
      
      for (int d = 0; d < 8; d++) {
        final int[] ray = this.topology.radials()[cell][d];
        
        ridx: for (int ridx = 0; ridx < ray.length; ridx++) {
          // A tower slides at most its own height, so a height-2 tower considers only the first
          // two cells of each ray.
          if (ridx >= stackHeight) {
            break;
          }
          
          final int r = ray[ridx];
          
          if (this.board[r] == 0) {
            this.actions.add(new Zoom(cell, r));
          } else if (mover != (this.board[r] >> 2)){
            // The first enemy on a ray is a target and also blocks the cells beyond it; a friendly
            // tower simply blocks.
            if (!capturees[r]) {
              this.actions.add(new Boom(r));
            }
            
            capturees[r] = true;
            break ridx;
          } else {
            break ridx;
          }
        }
      }
      
      if (canCross(cell, stackHeight)) {
        this.actions.add(new BearOff(cell, -1));
      }
    }
    
    return this.actions;
  }
  
  /**
   * Walks each forward delta for up to stackHeight steps and succeeds if a step passes the far
   * edge before leaving the side edges or hitting an occupied cell; for example, player 1 at
   * height 3 on row 6 with row 7 empty crosses on the second step.
   */
  private final boolean canCross(final int cell, final int stackHeight) {
    for (final int[] delta : GOAL_VECTORS[mover]) {
      final int[] coords = this.topology.getCell(cell).gridPos.clone();
      
      for (int h = 0; h < stackHeight; h++) {
        coords[0] += delta[0];
        coords[1] += delta[1];

        // The crossing test comes before the board lookup, so the row index used below is always
        // on the grid.
        if ((mover == 1 && coords[1] >= ROWS) || (mover == 2 && coords[1] < 0)) {
          return true;
        }
          
        // Assumes row-major cell numbering, row * COLS + column, for the 8-wide grid.
        if (coords[0] < 0 || coords[0] >= COLS ||
            this.board[coords[1]*COLS + coords[0]] != 0) 
        {
          break;
        }
      }
    }
    
    return false;
  }
  
  @Override
  public final void applyAction(final ActionInstance ai) {
    switch (ai.idx()) {
      case Zoom.IDX: {
        final int from = ai.fromCell(this);
        final int to = ai.toCell(this);
        
        // Remove the tower's old positional value; the new one is added after it lands.
        this.scores[mover] -= pieceValue(from);

        this.board[to] = this.board[from];
        this.hash ^= this.hashes[this.board[to]][to]; 
        
        // board[from] still holds the moved tower at this point, so this XOR removes it from its
        // old cell; clearing the cell first would use the empty code instead.
        this.hash ^= this.hashes[this.board[from]][from];
        this.board[from] = 0;
        
        // Must run while pieces still records the old cell, because the slot is found by matching
        // that cell.
        final int pidx = getIndexForCell(mover, from);
        this.pieces[pidx] = to;

        this.scores[mover] += pieceValue(to);
      } break;
      
      case Boom.IDX: {
        final int from = ai.fromCell(this);
        final int height = (this.board[from] & 3);
        final int owner = this.board[from] >> 2;
        
        // Here the owner is the enemy being hit, so the heuristic adjusted is theirs rather than
        // the mover's.
        if (height > 1) {
          this.scores[owner] -= pieceValue(from);
          this.hash ^= this.hashes[this.board[from]][from];
          // Height sits in the low two bits, so subtracting one lowers the tower and leaves the
          // owner bits alone; 11 becomes 10.
          this.board[from] -= 1;
          this.hash ^= this.hashes[this.board[from]][from];
          this.scores[owner] += pieceValue(from);
        } else {
          this.scores[owner] -= pieceValue(from);
          this.hash ^= this.hashes[this.board[from]][from];
          this.board[from] = 0;
          
          final int pidx = getIndexForCell(owner, from);
          
          this.pieces[pidx] = -1;
          
          // Only a removal can empty a side, so the winner is checked only on this branch.
          checkWinner();
        }
      } break;
      
      case BearOff.IDX: {
        final int from = ai.fromCell(this);
        final int height = (this.board[from] & 3);
        
        this.scores[mover] -= pieceValue(from);
        // A borne-off tower scores its full height, and the heuristic gains height × scoreWeight
        // in place of its positional value.
        this.points[mover] += height;
        
        this.hash ^= this.hashes[this.board[from]][from];
        this.board[from] = 0;
        final int pidx = getIndexForCell(mover, from);
          
        this.pieces[pidx] = -1;
        this.scores[mover] += height * this.scoreWeight;
        
        checkWinner();
      } break;
    }
    
    advancePlayer();
    // The same player key is toggled after every move, so the hash alternates side-to-move
    // regardless of who moved.
    this.hash ^= this.phashes[0];
  }
  
  /**
   * Ends the game when either side has all four slots at -1, giving the win to the higher points
   * total and setting winner to -1 on equal points.
   */
  private final void checkWinner() {
    if ((this.pieces[0] == -1 && this.pieces[1] == -1 && this.pieces[2] == -1 && this.pieces[3] == -1) ||
        (this.pieces[4] == -1 && this.pieces[5] == -1 && this.pieces[6] == -1 && this.pieces[7] == -1)) {
       if (this.points[1] > this.points[2]) {
        winner = 1;
      } else if (this.points[2] > this.points[1]) {
        winner = 2;
      } else {
        winner = -1;
      }
    } else if (this.fastWins) {
      final int[] remaining = new int[numPlayers + 1];

      for (int who = 1; who <= 2; who++) {
        for (int pidx : PIECE_IDX[who]) {
          final int cell = this.pieces[pidx];
          
          if (cell != -1) {
            remaining[who] += this.board[cell] & 3;
          }
        }
      }
      
      if (this.points[1] > (this.points[2] + remaining[2])) {
        winner = 1;
      } else if (this.points[2] > (this.points[1] + remaining[1])) {
        winner = 2;
      }
    }
  }
  
  /**
   * Searches the owner's four slots, starting at (who − 1) × 4.
   */
  private final int getIndexForCell(final int who, final int cell) {
    final int offset = (who - 1) << 2;
    
    if (cell == this.pieces[offset]) {
      return offset;
    }
    
    if (cell == this.pieces[offset + 1]) {
      return offset + 1;
    }
    
    if (cell == this.pieces[offset + 2]) {
      return offset + 2;
    }
    
    // The last slot is returned without a check, so the cell must hold one of who's towers.
    return offset + 3;
  }
  
  @Override
  public final List<Skin> skins() {
    final List<Skin> skins = super.skins();
    
    skins.add(new BoomZoomPiece());
    
    return skins;
  }
  
  @Override
  public final String stateDescription() {
    return super.stateDescription();
  }
  
  @Override
  public final List<DrawableItem> drawables(final Object resolver) {
    final List<DrawableItem> drawables = super.drawables(resolver);
    
    System.out.println("=======================================");
    
    // Adds one drawable per live tower, using the skin key for its owner and height; stdout lines
    // trace the piece state each time this runs.
    for (final int cell : this.pieces) {
      if (cell >= 0) {
        final int who = this.board[cell] >> 2;
        final int height = this.board[cell] & 3;

        System.out.println(topology.cellToDescription(cell) + "... who: " + who + ", ht=" + height);
        drawables.add(new DrawableItem(cell, BoomZoomPiece.key(who, height)));
      } else {
        System.out.println("OFF");
      }
    }
    
    final int[] remaining = new int[numPlayers + 1];

    for (int who = 1; who <= 2; who++) {
      for (int pidx : PIECE_IDX[who]) {
        final int cell = this.pieces[pidx];

        System.out.println(pidx + "->" + topology.cellToDescription(cell) + ": " + who);
        
        if (cell != -1) {
          remaining[who] += this.board[cell] & 3;
        }
      }
    }

    System.out.println("points[p1]=" + this.points[1] + ", points[p2]=" + this.points[2] + ", remaining[p2]=" + remaining[2]);
    System.out.println("points[p2]=" + this.points[2] + ", points[p1]=" + this.points[1] + ", remaining[p1]=" + remaining[1]);
    System.out.println("---------------------------------------");
    
    // Score labels are placed at indices beyond the board cells; the drawer caches each label
    // image by key, so each distinct score is rendered once.
    drawText(drawables, (Drawer) resolver, 
             "w" + points[1], 
             Integer.toString(points[1]), this.topology.cellCount() + 2, Colours.WHITE.getColour());

    drawText(drawables, (Drawer) resolver, 
             "b" + points[2], 
             Integer.toString(points[2]), this.topology.cellCount() + 3, Colours.BLACK.getColour());
    
    return drawables;
  }

  @Override
  public int[] getOwnedPieceCounts() {
    // Index 0 stays zero, since owners are 1 and 2.
    final int[] count = new int[3];
    
    for (final int cell : this.pieces) {
      if (cell >= 0) {
        final int who = this.board[cell] >> 2;
        
        count[who]++;
      }
    }
    
    return count;
  }
  
  private static final void drawText(final List<DrawableItem> result, final Drawer drawer, 
                                     final String key, final String display, 
                                     final int cell, final Color colour) 
  {
    if (!drawer.containsKey(key)) {
      final BufferedImage bi = 
          FontUtilities.createTextImage(display, 1.0, colour, 
                                        display.length() * drawer.cellSize(),
                                        drawer.cellSize());
      
      drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
    }
    
    result.add(new DrawableItem(cell, key));
  }
  
  @Override
  public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
    final Random r = HashGenerator.classRng(getClass());
    
    // Piece codes are below 16 (the highest used is 11), so a 16 × board table covers every
    // encoded cell value.
    this.hashes = HashGenerator.hashArray2D(r, 16, boardDim);
    this.phashes = HashGenerator.hashArray1D(r, playerDim);
    this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
  }

  /**
   * Rewards advance quadratically and penalises the remaining moves quadratically. For player 1 at
   * height 3 on row 6: 32 × 3 × 21 = 2016, minus 1² = 2015 with the default weights. Assumes the
   * cell is occupied, because height is the divisor.
   */
  private int pieceValue(final int cell) {
    final int height = (this.board[cell] & 3);
    final int who = (this.board[cell] >> 2);
    int value = 0;
    final int[] coords = this.topology.getCell(cell).gridPos;
    
    // Rank counted from the player's own start row, so both sides score advance the same way.
    final int normalised = (who == 1) ? coords[1] : (ROWS - 1) - coords[1];
    
    value += (this.rankWeight * height) * ((normalised * (normalised+1)) / 2);
    
    // Integer ceiling of the remaining rows divided by height: the smallest number of full-height
    // slides needed to reach the edge.
    final int movesToEnd = ((ROWS - normalised + height - 1) / height);
    value -= (this.tempoWeight * movesToEnd) * movesToEnd;
    
    return value;
  }
  
  @Override
  public int[] calcHeuristics() {
    return this.scores;
  }

  /**
   * Passes the turn with the same hash toggle as a real move, then drops the cached actions and
   * action hashes so the next call regenerates them.
   */
  @Override
  public void nullMove() {
    advancePlayer();
    this.hash ^= this.phashes[0];
    this.histCount++;
    this.actions.clear();
    this.actionHashes = null;
  }

  @Override
  public boolean isStable() {
    return true;
  }

  /**
   * Plays each action on its own copy and compares the mover's borne-off points; if a bears off 3
   * and b scores nothing, the result is −3, so higher-scoring moves sort first.
   */
  @Override
  public int compare(final int a, final int b) {
    final BoomZoom g1 = deepCopy();
    final BoomZoom g2 = deepCopy();
    
    g1.applyNthAction(a);
    g2.applyNthAction(b);
    
    final int[] g1scores = g1.points;
    final int[] g2scores = g2.points;
    
    final int aScore = g1scores[mover];
    final int bScore = g2scores[mover];
    
    return bScore - aScore;
  }
}
