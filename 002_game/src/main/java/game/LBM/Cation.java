/*
 * Plays a connection game on a grid in which each player adds a stone, but while any of the
 * mover's stones stands in a crosscut, the mover must instead move one such stone to an empty
 * cell. generateActions builds adds or translations, filtering out some moves into crosscuts,
 * offers a side swap on the second move, and falls back to removing a cut stone or a forced pass.
 * applyAction updates board and the GroupGame group data through ungroup and merge. checkWin then
 * tests whether the mover's group joins its two edges.
 */
package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.Remove;
import aiai.core.action.standard.SwapSides;
import aiai.core.action.standard.Translate;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.GroupGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

public class Cation extends GroupGame {
  private int lastMove = -1;
  /**
   * Cyclic previous and next indices over eight adjacencies; the loops use only even d, so only
   * even entries are read, and d 0, for example, is flanked by 7 and 1.
   */
  private static final int L[] = new int[8], R[] = new int[8];
  static {
    L[0] = 7; L[2] = 1; L[3] = 2; L[4] = 3; L[5] = 4; L[6] = 5; L[7] = 6;
    R[0] = 1; R[1] = 2; R[2] = 3; R[3] = 4; R[4] = 5; R[5] = 6; R[6] = 7;
  }

  public Cation() { }

  @Override
  public void init(Object resolver, Object json) throws FactoryException {
    super.init(resolver, json);
  }

  public Cation(Cation that) {
    super(that);
    lastMove = that.lastMove;
  }

  @Override
  public List<ActionInstance> generateActions() {
    if (actions.size() > 0) return actions;

    // Empty cells that would be crosscuts for the mover, computed once for the filters below.
    boolean[] crosscuts = new boolean[board.length];
    // add action
    int[] empties = new int[board.length];
    int numEmpties = 0;
    // transfer action
    int[] cuts = new int[board.length];
    int numCuts = 0;
    for (int cell = 0; cell < board.length; ++cell) {
      if (board[cell] == 0) {
        empties[numEmpties++] = cell;
        crosscuts[cell] = isCrosscut(cell);
      } else if (board[cell] == mover && isCrosscut(cell)) {
        cuts[numCuts++] = cell;
      }
    }

    // With no own stone in a crosscut the mover adds a stone; otherwise every move translates one
    // of the cut stones.
    if (numCuts <= 0) {
      for (int i = 0; i < numEmpties; ++i) {
        var cell = empties[i];
        // filter some bad moves in the simple case
        if (!crosscuts[cell] || !crosscutWithLast(cell)) {
          actions.add(new Add(hashes[mover][cell], cell));
        }
      }
    } else if (numEmpties > 0) {
      for (int c = 0; c < numCuts; ++c) {
        for (int i = 0; i < numEmpties; ++i) {
          var cell = empties[i];
          // A destination is skipped if it would still be a crosscut once the moving stone has
          // left its origin.
          if (!crosscuts[cell] || !crosscutAfterTranslate(cuts[c], cell)) {
            long relHash = hashes[mover][cuts[c]] ^ hashes[mover][cell];
            actions.add(new Translate(relHash, cuts[c], cell));
          }
        }
      }
    }

    // On the second move the player may turn the opponent's first stone into their own colour.
    if (histCount == 1) {
      long relHash = hashes[mover][lastMove] ^ hashes[mover^3][lastMove];
      actions.add(new SwapSides(relHash, lastMove));
    }
    
    // Removing a cut stone is offered only when no add, translation or swap exists, for example
    // when there are cuts but no empty cells.
    if (actions.size() == 0) {
      for (int c = 0; c < numCuts; ++c) {
        long relHash = hashes[mover][cuts[c]];
        actions.add(new Remove(relHash, cuts[c]));
      }
    }

    if (actions.size() == 0) {
      actions.add(new ForcedPass(phashes[0]));
    }
    
    return actions;
  }

  /**
   * Temporarily clears from, which holds a mover stone because cuts lists only those, and restores
   * it before returning, so board ends unchanged.
   */
  private boolean crosscutAfterTranslate(int from, int to) {
    board[from] = 0;
    boolean isCrosscut = isCrosscut(to);
    board[from] = mover;
    return isCrosscut;
  }

  /**
   * The same test as isCrosscut plus the requirement that a flank is lastMove; with lastMove -1 it
   * is always false, because both flanks must be on the board.
   */
  private boolean crosscutWithLast(int cell) {
    int[] ncells = topology.adjacencies()[cell];
    for (int d = 0; d < 8; d+=2) {
      boolean isConnection = ncells[d] >= 0 && board[ncells[d]] == mover;
      isConnection &= ncells[R[d]] == lastMove || ncells[L[d]] == lastMove;
      isConnection &= ncells[L[d]] >= 0 && board[ncells[L[d]]] == (mover^3);
      isConnection &= ncells[R[d]] >= 0 && board[ncells[R[d]]] == (mover^3);
      if (isConnection) return true;
    }
    return false;
  }

  /**
   * A cell is a crosscut when, for some even direction d, the neighbour at d belongs to the mover
   * and both neighbours at d-1 and d+1 hold the opponent; negative off-board indices never match.
   */
  private boolean isCrosscut(int cell) {
    int[] ncells = topology.adjacencies()[cell];
    for (int d = 0; d < 8; d+=2) {
      boolean isConnection = ncells[d] >= 0 && board[ncells[d]] == mover;
      isConnection &= ncells[L[d]] >= 0 && board[ncells[L[d]]] == (mover^3);
      isConnection &= ncells[R[d]] >= 0 && board[ncells[R[d]]] == (mover^3);
      if (isConnection) return true;
    }
    return false;
  }

  @Override
  public void applyAction(ActionInstance ai) {
    // A pass changes only the turn; board, hash and lastMove stay as they are.
    if (ai.isPass()) {
      advancePlayer();
      return;
    } else if (ai.isSwapSides()) {
      // xor with 3 swaps 1 and 2, recolouring the first stone, and the hash swaps the same cell
      // between the two colour entries.
      board[lastMove] ^= 3;
      hash ^= hashes[mover][lastMove] ^ hashes[mover^3][lastMove];
      advancePlayer();
      return;
    }
    
    // An add has no origin and a removal no destination. The origin is cleared and ungrouped
    // before the destination is set and merged.
    int from = ai.fromCell(this);
    int to = ai.toCell(this);
    if (from >= 0) {
      board[from] = 0;
      ungroup(from);      
    }
    if (to >= 0) {
      board[to] = mover;
      merge(to);
    }

    // When there is no destination, lastMove becomes negative.
    lastMove = to;
    checkWin();
    advancePlayer();
  }

  private void checkWin() {
    // Skips the edge check early in the game; on an 8 by 8 board it starts at histCount 15.
    if (histCount < Math.min(topology.dimensions()[0], topology.dimensions()[1])*2 - 1) return;
    int[] side1, side2;
    // Player 1 must join S to N, and player 2 E to W.
    if (mover == 1) {
      side1 = topology.findRegion("S").cellIds;
      side2 = topology.findRegion("N").cellIds;
    } else {
      side1 = topology.findRegion("E").cellIds;
      side2 = topology.findRegion("W").cellIds;
    }
    for (int cell1 : side1) {
      if (board[cell1] == mover) {
        for (int cell2 : side2) {
          // A win is any mover stone on the first edge that shares a group id with any cell of the
          // second edge.
          if (cellGroups[cell1] == cellGroups[cell2]) {
            winner = mover;
            return;
          }
        }
      }
    }
  }

  @Override
  public Cation deepCopy() { return new Cation(this); }

  @Override
  public List<DrawableItem> drawables(Object resolver) {
    List<DrawableItem> results = super.drawables(resolver);
    int numCells = topology.cellCount();
    for (int cell = 0; cell < numCells; ++cell) {
      switch (board[cell]) {
        case 0: break;
        // The stone key uses the board value xor 3, so player 1 is drawn with key 2.
        default: results.add(new DrawableItem(cell, 
          GoStoneSkin.class.getSimpleName() + "#" + (board[cell] ^ 3)));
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
    switch (playerId) {
      case 1: return AgentColour.BLACK.displayName;
      case 2: return AgentColour.WHITE.displayName;
      default: return "";
    }
  }

  @Override
  public List<Skin> skins() {
    List<Skin> skins = super.skins();
    skins.add(new GoStoneSkin());
    return skins;
  }

  @Override
  public void nullMove() {
    // Clears lastMove so that the next add filter sees no previous move.
    lastMove = -1;
    advancePlayer();
    ++histCount;
    actions.clear();
    actionHashes = null;
  }

}
