/*
 * Plays dots and boxes on a grid whose cells are dots (both coordinates even), line slots (one
 * coordinate odd) or boxes (both odd). init lists every line slot as an empty, and generateActions
 * offers one AddLine per remaining empty index. applyNthAction takes that empty and hands its cell
 * to applyActionForCell, which records the line, adds a side to each neighbouring box and claims
 * boxes that reach four sides. drawables and getOwnedPieceCounts read the results back from board.
 */
package game.DotsAndBoxes;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.StrictPlacementGame;

import java.util.Arrays;
import java.util.List;

public class DotsAndBoxesGame extends StrictPlacementGame {
  /**
   * For a line slot this holds the player who drew it, or 0 if undrawn; for a box it holds 0 to 3
   * sides drawn, or minus the owner once claimed.
   */
  int[] board;
  int[] counts;
  int boxCount;

  public DotsAndBoxesGame() { }
    
  private final static class AddLine extends Add {
    public AddLine(int cell) { super(cell); }
    public int toCell(Domain resolver) {
      StrictPlacementGame game = (StrictPlacementGame) resolver;
      // The action stores an index into the empties list, not a cell, so the same index names a
      // different cell as lines are taken.
      return game.peekEmpties(cell());
    }
  }

  public void init(Object resolver, Object json)
    throws FactoryException {
    super.init(resolver, json);
    int cellCount = topology.cellCount();
    board = new int[cellCount];
    clearEmpties();
    for (int cell=0; cell<cellCount; cell++) {
      int[] coords = topology.getCell(cell).gridPos;
      // Only slots with mixed coordinate parity, the lines, become playable.
      if ((coords[0]&1) != (coords[1]&1)) pushEmpties(cell);
    }
    counts = new int[numPlayers+1];
    // A grid of 2n+1 cells per side holds n boxes per side, so a 7 by 7 grid gives 3*3 = 9 boxes.
    int r = (topology.dimensions()[1] - 1)/2;
    int c = (topology.dimensions()[0] - 1)/2;
    boxCount = r*c;
    mover = 1;
  }

  public DotsAndBoxesGame(DotsAndBoxesGame target) {
    super(target);
    board = Arrays.copyOf(target.board, target.board.length);
    counts = Arrays.copyOf(target.counts, target.counts.length);
    boxCount = target.boxCount;
  }

  public List<ActionInstance> generateActions() {
    if (!actions.isEmpty()) return actions;
    /** Add all the empty cells... */
    for (int eidx=0; eidx<numEmpties(); eidx++) {
      actions.add(new AddLine(eidx));
    }
    return actions;
  }

  public void applyNthAction(int n) {
    int cell = popEmpties(n);
    applyActionForCell(cell);
    histCount++;
    // Clearing the cache makes the next generateActions rebuild the list from the remaining
    // empties.
    actions.clear();
    actionHashes = null;
  }

  public void applyActionForCell(int cell) {
    boolean playAgain = false;
    board[cell] = mover;
    hash ^= hashes[mover][cell];
    /** Scan neighbouring cells for completed scoring... */
    for (int scoreCell : topology.neighbours()[cell]) {
      if (board[scoreCell] < 0) continue;
      // Only box cells, with both coordinates odd, count their sides; dots are skipped.
      int[] scoreCoords = topology.getCell(scoreCell).gridPos;
      if ((scoreCoords[0]&1) == 0 || (scoreCoords[1]&1) == 0) continue;
      board[scoreCell]++;
      // A box with its fourth side stores -mover, which the < 0 test above then skips, scores for
      // the mover and keeps the turn; the score hash is keyed by the new total.
      if (board[scoreCell] >= 4) {
        board[scoreCell] = -mover;
        counts[mover]++;
        hash ^= hashes[mover][counts[mover]];
        playAgain = true;
      }
    }
    if (playAgain) {
      /** Check for game over... */
      int req = boxCount/2;
      if (counts[1] > req) winner = 1;
      else
        if (counts[2] > req) winner = 2;
        else
          if (numEmpties() == 0) winner = -1;
    } else {
      advancePlayer();
      // The side-to-move part of the hash is toggled only when the turn passes.
      hash ^= phashes[0];      
    }
  }

  public DotsAndBoxesGame deepCopy() { return new DotsAndBoxesGame(this); }
  public String getPlayerName(int playerId) {
    return AgentColour.forIndex(playerId+2).displayName;
  }
  public String stateDescription() {
    if (isTerminal()) {
      if (winner < 0) return "Draw "+counts[1]+" all";
      String pname = AgentColour.forIndex(winner+2).displayName;
      // winner^3 turns 1 into 2 and 2 into 1, giving the opponent's score.
      return pname+" won "+counts[winner]+" vs "+counts[winner^3];
    } else {
      String pname = getOwnerName();
      return pname+" to move "+counts[mover]+" vs "+counts[mover^3];
    }
  }
  public List<Skin> skins() {
    List<Skin> skins = super.skins();
    skins.add(new PencilLine());
    skins.add(new Claimed());
    return skins;
  }
  public List<DrawableItem> drawables(Object resolver) {
    List<DrawableItem> results = super.drawables(resolver);
    for (int cell : topology.liveCells()) {
      int[] coords = topology.getCell(cell).gridPos;
      if (board[cell] == 0) continue;
      // Boxes still holding a positive side count draw nothing; only claimed boxes get a Claimed
      // image.
      if ((coords[0]&1) == 1 && (coords[1]&1) == 1) {
        if (board[cell] < 0)
          results.add(new DrawableItem(cell, Claimed.key(-board[cell])));
      } else
        if ((coords[0]&1) == 0 && (coords[1]&1) == 1) {
          results.add(new DrawableItem(cell,
                                       PencilLine.key(board[cell], false)));
        } else
          if ((coords[0]&1) == 1 && (coords[1]&1) == 0) {
            results.add(new DrawableItem(cell,
                                         PencilLine.key(board[cell], true)));
          }
    }
    return results;
  }
  public int[] getOwnedPieceCounts() {
    int[] count = new int[numPlayers+1];
    for (int cell : topology.liveCells()) {
      int[] coords = topology.getCell(cell).gridPos;
      if (board[cell] == 0) continue;
      if ((coords[0]&1) == 1 && (coords[1]&1) == 1) {
        // Claimed boxes count for their owner, while every drawn line counts in slot 0 whoever
        // drew it.
        if (board[cell] < 0) count[-board[cell]]++;
      } else
        if ((coords[0]&1) == 0 && (coords[1]&1) == 1) {
          count[0]++;
        } else
          if ((coords[0]&1) == 1 && (coords[1]&1) == 0) {
            count[0]++;
          }
    }
    return count;
  }
}
