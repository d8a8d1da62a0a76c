/*
 * Runs a two-player stone game on a grid in three phases: the first move picks komi, the second
 * assigns the Vertical and Horizontal sides, and every later move places either colour on an empty
 * cell or passes. After each placement, claimGroups traces connected same-colour groups. Once a
 * group can no longer reach past its own bounding box through empty cells, its stones are credited
 * to Vertical or Horizontal by the box's shape. generateActions and applyNthAction share one index
 * layout and one set of hash terms, and empties must stay in step with both. Scoring runs once
 * consecutive passes reach the player count.
 */
package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.Option;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.domain.Domain;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import world.piece.skin.GoStoneSkin;
import world.piece.skin.SquareBackgroundSkin;

public class Carteso extends BaseGame {

  /**
   * Owner codes stored in owners and used to index counts; they are also the values of the two
   * side options, and VHSkin draws owner 1 as a vertical bar and owner 2 as a horizontal one.
   */
  final int V = 1, H = 2;
  private double komi;
  private boolean p1isVertical;
  private int[] colours, owners;
  /**
   * Live empty cells in no particular order; only the first numEmpties entries are current, and
   * popEmpties reorders them.
   */
  int[] empties;
  /**
   * counts is indexed by owner code and totals the stones claimed for each.
   */
  private int numEmpties, counts[];
  /**
   * Cell of the latest placement, used for highlighting; it is -1 after a pass or null move.
   */
  private int lastCell = -1;
  /**
   * XDIM and YDIM index gridPos, while ACTL and THRY select the group's own bounding box or the
   * box reachable through empty cells; ACTL is also reused as index 0 into phashes and chashes.
   */
  private static final int XDIM = 0, YDIM = 1, ACTL = 0, THRY = 1;

  public static class VHSkin implements PieceSkin {

    /**
     * Builds three images keyed 0 to 2 at the smaller of width and height; with size 100, L is 70
     * and S is 20, so the horizontal bar fills a 69 by 19 rectangle at (16, 41) inside a 70 by 20
     * white outline.
     */
    @Override
    public int createGraphics(Topology topology, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
      int size = Math.min(width, height);
      for (int i = 0; i <= 2; ++i) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int L = 7*size/10, S = 2*size/10;
        // 2 = horizontal bar, 1 = vertical bar, 0 = dot
        if (i == 2) {
          g.setColor(Color.BLACK);
          g.fillRect((size-L)/2+1, (size-S)/2+1, L-1, S-1);
          g.setColor(Color.WHITE);
          g.drawRect((size-L)/2, (size-S)/2, L, S);
        } else if (i == 1) {
          g.setColor(Color.BLACK);
          g.fillRect((size-S)/2+1, (size-L)/2+1, S-1, L-1);
          g.setColor(Color.WHITE);
          g.drawRect((size-S)/2, (size-L)/2, S, L);
        } else {
          g.setColor(Color.BLACK);
          g.fillOval(size/3+1, size/3+1, size/3-1, size/3-1);
          g.setColor(Color.WHITE);
          g.drawOval(size/3, size/3, size/3, size/3);
        }
        // Offsets of minus half the size centre the image on the cell.
        var imageSet = new ImageSet(-size/2, -size/2, 16, image);
        imageSets.put(key(i), imageSet);
      }

      return width;
    }

    /**
     * drawables passes owner codes here, so owners 1 and 2 show the vertical and horizontal bars.
     */
    public static final String key(int i) {
      return VHSkin.class.getCanonicalName() + "#" + i;
    }

    @Override
    public String[] displayKeys(Object state) {
      return null;
    }
    
  }

  /**
   * A placement of one colour; eidx is the slot in empties when the action was generated and stays
   * valid only until empties next changes.
   */
  public static final class CartesoAdd extends Add {
    final int colour, eidx;

    @Override
    public String notation(Domain resolver) {
      return (colour == 2 ? "B" : "W") + super.notation(resolver);
    }

    public CartesoAdd(long relhash, int colour, int eidx, int cell) {
      super(relhash, cell);
      this.colour = colour;
      this.eidx = eidx;
    }    
  }

  public Carteso() { }

  @Override
  public void init(Object resolver, Object json) throws FactoryException {
    super.init(resolver, json);
    
    // Every live cell starts empty.
    empties = new int[topology.cellCount()]; numEmpties = 0;
    for (var cell : topology.liveCells()) {
      empties[numEmpties++] = cell;
    }

    colours = new int[topology.cellCount()];
    owners = new int[topology.cellCount()];
    // Keeps the current komi when the JSON has no komi entry; the first move overwrites it in any
    // case.
    komi = JSONUtilities.findDouble(json, "komi", komi);
    p1isVertical = true;
    counts = new int[1+numPlayers];
  }

  /**
   * Arrays are cloned so that moves on the copy leave this state unchanged.
   */
  public Carteso(Carteso that) {
    super(that);
    colours = that.colours.clone();
    owners = that.owners.clone();
    empties = that.empties.clone();
    p1isVertical = that.p1isVertical;
    counts = that.counts.clone();
    lastCell = that.lastCell;
    numEmpties = that.numEmpties;
    komi = that.komi;
  }

  @Override
  public Carteso deepCopy() { return new Carteso(this); }

  @Override
  public List<ActionInstance> generateActions() {
    if (!actions.isEmpty()) return actions;
    
    switch (histCount) {
      case 0:
        // Eleven options give komi 0.5 to 10.5; applyNthAction derives komi from the chosen index,
        // not from the option's value.
        for (int i=0; i<=10; ++i) actions.add(new Option(hashes[ACTL][i], i, "Komi=" + i + ".5"));
        break;
      case 1:
        actions.add(new Option(phashes[2], V, "Play Vertical"));
        actions.add(new Option(phashes[1], H, "Play Horizontal"));
        break;
      default:
        // Two actions per empty cell in a fixed order: colour 1 at index 2*eidx and colour 2 at
        // 2*eidx+1, with the pass last at 2*numEmpties. applyNthAction decodes exactly this
        // layout.
        for (int eidx = 0; eidx < numEmpties; ++eidx) {
          // The relative hash is the same xor that applyNthAction applies: it places the stone and
          // moves the pass-counter term from consecutivePasses back to zero.
          long whash = hashes[1][empties[eidx]] ^ phashes[ACTL] ^ chashes[consecutivePasses] ^ chashes[ACTL];
          actions.add(new CartesoAdd(whash, 1, eidx, empties[eidx]));
          long bhash = hashes[2][empties[eidx]] ^ phashes[ACTL] ^ chashes[consecutivePasses] ^ chashes[ACTL];
          actions.add(new CartesoAdd(bhash, 2, eidx, empties[eidx]));          
        }
        // A pass moves the pass-counter term up by one.
        long passHash = phashes[ACTL] ^ chashes[consecutivePasses] ^ chashes[consecutivePasses+1];
        actions.add(new VoluntaryPass(passHash));
        break;
    }
    return actions;
  }

  @Override
  public void applyNthAction(int n) {
    if (histCount == 0) {
      komi = n + 0.5;
      advancePlayer();
    } else if (histCount == 1) {
      // Player 2 chooses: "Play Vertical" (index 0) makes player 2 Vertical, "Play Horizontal"
      // (index 1) makes player 1 Vertical. Vertical moves first.
      p1isVertical = n == 1;
      if (p1isVertical) advancePlayer();
    } else {
      // For example, n=5 gives eidx 2 and colour 2; any n of 2*numEmpties or more is the pass.
      if (n >= 0 && n < 2*numEmpties) {
        int eidx = n >> 1;
        int colour = 1 + (n & 1);
        // Removes the cell by swapping in the last entry, which changes the slots of other cells;
        // clearing actions below forces the list to be regenerated.
        var cell = popEmpties(eidx);
        hash ^= hashes[colour][cell] ^ phashes[ACTL] ^ chashes[consecutivePasses] ^ chashes[ACTL];
        consecutivePasses = 0;
        colours[cell] = colour;
        lastCell = cell;
  
        // This runs before advancePlayer, so mover is still the player who placed the stone, which
        // the square-box owner choice in claimGroups depends on.
        claimGroups();
        advancePlayer();
      } else {
        hash ^= phashes[ACTL] ^ chashes[consecutivePasses] ^ chashes[consecutivePasses+1];
        ++consecutivePasses;
        // Scoring happens only once every player has passed in a row.
        if (consecutivePasses >= numPlayers) checkWinner();
        lastCell = -1;
        advancePlayer();
      }
    }
    
    ++histCount;
    // Cached actions depend on empties and consecutivePasses, so they are dropped after every
    // move.
    actions.clear();
    actionHashes = null;
  }

  @Override
  public void applyAction(ActionInstance ai) {
    // Actions must be applied by index, because the index alone encodes the empties slot and the
    // colour.
    throw new UnsupportedOperationException("use applyAction(n) instead");
  }

  /**
   * Constant-time removal that does not keep order; idx must be below numEmpties.
   */
  public int popEmpties(int idx) {
    var cell = empties[idx];
    empties[idx] = empties[--numEmpties]; // swap
    return cell;
  }

  private void checkWinner() {
    // counts[1] is Vertical's total and komi is added to counts[2]. For example, 20 against 15
    // with komi 4.5 gives 20 > 19.5, so whichever player is Vertical wins.
    if (counts[1] > (counts[2] + komi)) {
      winner = p1isVertical ? 1 : 2; 
    } else if ((counts[2] + komi) > counts[2]) {
      winner = p1isVertical ? 2 : 1;
    } else {
      winner = -1;
    }
  }

  private void claimGroups() {
    // stack holds each group's cells first and then the cells reached through empty cells;
    // knownGroups stops a group from being traced again from another of its stones.
    int[] stack = new int[colours.length];
    boolean[] knownGroups = new boolean[colours.length];

    for (int cell = 0; cell < colours.length; ++cell) {
      int colour = colours[cell];
      // Skips empty cells, stones that are already owned, and groups already traced in this call.
      if (knownGroups[cell] || colour == 0 || owners[cell] != 0) continue;
      
      int[][] lo = {{Integer.MAX_VALUE, Integer.MAX_VALUE}, {Integer.MAX_VALUE, Integer.MAX_VALUE}};
      int[][] hi = {{Integer.MIN_VALUE, Integer.MIN_VALUE}, {Integer.MIN_VALUE, Integer.MIN_VALUE}};
      boolean[] connected = new boolean[colours.length];
      int sptr = 0, eptr = 0;

      stack[eptr++] = cell;
      connected[cell] = true;
      // The first breadth-first pass follows same-colour neighbours only, so it yields the group's
      // actual bounding box.
      while (sptr < eptr) {
        int pcell = stack[sptr++];
        int[] coords = topology.getCell(pcell).gridPos;
        lo[XDIM][ACTL] = Math.min(lo[XDIM][ACTL], coords[XDIM]);
        lo[YDIM][ACTL] = Math.min(lo[YDIM][ACTL], coords[YDIM]);
        hi[XDIM][ACTL] = Math.max(hi[XDIM][ACTL], coords[XDIM]);
        hi[YDIM][ACTL] = Math.max(hi[YDIM][ACTL], coords[YDIM]);
        if (colours[pcell] == colour) knownGroups[pcell] = true;

        for (var ncell : topology.neighbours()[pcell]) {
          if (!connected[ncell] && colours[ncell] == colour) {
            connected[ncell] = true;
            stack[eptr++] = ncell;
          }
        }
      }
      // The first esave stack entries are exactly the group, and only these are used when
      // assigning ownership.
      int esave = eptr;

      // The second pass restarts at the group's first cell and also spreads through empty cells,
      // so it reaches everything the group could still connect to.
      sptr = 0;
      while (sptr < eptr) {
        int pcell = stack[sptr++];
        int[] coords = topology.getCell(pcell).gridPos;
        lo[XDIM][THRY] = Math.min(lo[XDIM][THRY], coords[XDIM]);
        lo[YDIM][THRY] = Math.min(lo[YDIM][THRY], coords[YDIM]);
        hi[XDIM][THRY] = Math.max(hi[XDIM][THRY], coords[XDIM]);
        hi[YDIM][THRY] = Math.max(hi[YDIM][THRY], coords[YDIM]);

        // Stops as soon as the reachable area leaves the group's box; for example, a group
        // spanning x 2 to 4 stops once a reached empty cell at x 5 is processed.
        if (lo[XDIM][ACTL] > lo[XDIM][THRY] || lo[YDIM][ACTL] > lo[YDIM][THRY]
            || hi[XDIM][ACTL] < hi[XDIM][THRY] || hi[YDIM][ACTL] < hi[YDIM][THRY]) {
          break;
        }

        for (var ncell : topology.neighbours()[pcell]) {
          if (!connected[ncell] && (colours[ncell] == colour || colours[ncell] == 0)) {
            connected[ncell] = true;
            stack[eptr++] = ncell;
          }
        }
      }

      // Only a group whose reachable area stays inside its own box is claimed; otherwise it stays
      // unowned and is traced again after a later placement.
      if (lo[XDIM][ACTL] != lo[XDIM][THRY] || lo[YDIM][ACTL] != lo[YDIM][THRY]
          || hi[XDIM][ACTL] != hi[XDIM][THRY] || hi[YDIM][ACTL] != hi[YDIM][THRY]) {
        continue;
      }

      // A box wider than tall goes to H and a taller one to V; for example, stones from (2,5) to
      // (4,5) give dx 2 and dy 0, so H. For a square box the owner comes from mover: with
      // p1isVertical true and mover 1, it is 2.
      int dx = hi[XDIM][ACTL] - lo[XDIM][ACTL];
      int dy = hi[YDIM][ACTL] - lo[YDIM][ACTL];
      int owner = p1isVertical ? mover ^ 3 : mover;
      if (dx > dy) owner = H;
      if (dx < dy) owner = V;

      // Only the group's own stones are claimed, not the empty cells or same-colour cells reached
      // in the second pass.
      for (int sidx = 0; sidx < esave; ++sidx) {
        int scell = stack[sidx];
        if (colours[scell] == colour && owners[scell] == 0) {
          owners[scell] = owner;
          ++counts[owner];
        }
      }
    }
  }

  @Override
  public List<DrawableItem> drawables(Object resolver) {
    List<DrawableItem> results = super.drawables(resolver);
    
    if (lastCell >= 0) {
      results.add(new DrawableItem(lastCell, SquareBackgroundSkin.key(SquareBackgroundSkin.TileType.TO)));
    }

    for (int cell = 0; cell < colours.length; ++cell) {
      if (colours[cell] != 0) {
        results.add(new DrawableItem(cell, GoStoneSkin.key(colours[cell])));
      }
    }

    // Owner markers are added after the stones, so they are drawn over them.
    for (int cell = 0; cell < owners.length; ++cell) {
      if (owners[cell] != 0) {
        results.add(new DrawableItem(cell, VHSkin.key(owners[cell])));
      }
    }

    return results;
  }

  @Override
  public int[] getOwnedPieceCounts() {
    return super.countPieces(colours);
  }

  @Override
  public String getPlayerName(int playerId) {
    // Sides are fixed only after the second move, so earlier names are generic.
    if (histCount < 2) {
      return playerId == 1 ? "Player 1" : "Player 2";
    } else {
      switch (playerId) {
        case 1: return p1isVertical ? "Vertical (p1)" : "Horizontal (p1)";
        case 2: return p1isVertical ? "Horizontal (p2)" : "Vertical (p2)";
        default: return "";
      }
    }
  }

  @Override
  public String stateDescription() {
    if (winner != 0) {
      // counts[1] and counts[2] are the Vertical and Horizontal totals.
      return super.stateDescription() + ". Scores: v=" + counts[1] + ", h=" + counts[2] + ", komi=" + komi;
    } else {
      return getPlayerName(mover) + " to move.  Scores: v=" + counts[1] + ", h=" + counts[2] + ", komi=" + komi;
    }
  }

  @Override
  public List<Skin> skins() {
    List<Skin> skins = super.skins();
    skins.add(new GoStoneSkin());
    skins.add(new VHSkin());
    skins.add(new SquareBackgroundSkin());
    return skins;
  }
  
  @Override
  public void nullMove() {
    // Changes the turn and the hash like a move, but leaves the board and consecutivePasses as
    // they are.
    lastCell = -1;
    advancePlayer();
    hash ^= phashes[ACTL];
    ++histCount;    
    actions.clear();
    actionHashes = null;
  }
}
