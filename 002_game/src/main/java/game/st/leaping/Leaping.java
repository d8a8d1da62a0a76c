package game.st.leaping;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.JumpCapture;
import aiai.core.action.hashless.Remove;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import game.HeuristicGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A piece may jump an adjacent piece into the empty cell beyond, capturing the
 * jumped piece for the jumping player.
 * 
 */
public final class Leaping extends HeuristicGame implements PieceSkin
{
   /**
    * Colour 0 means empty, so 1..4 are the real colours, and MAX_COLOURS also sizes the per-colour
    * arrays.
    */
   private static final int MAX_COLOURS = 5;

   /**
    * The colour of the piece on each cell, 0 if empty.
    */
   private int[] board;

   /**
    * The 2D array of counts, referenced by [player][colour]. Each count is the
    * number of pieces of that colour captured by the player.
    */
   private int[][] counts;

   /**
    * The cell of the piece that just jumped and may jump again. -1 implies
    * none.
    */
   private int lastPiece = -1;

   /**
    * Indexed [player][colour][count]. The key for the current capture count is XORed in, so the
    * hash tracks each player's captured totals.
    */
   private long[][][] countHashes;

   /**
    * Default constructor.
    */
   public Leaping()
   {
   }

   @Override
   public Leaping deepCopy()
   {
      return new Leaping(this);
   }

   /**
    * Creates a new leaping game position from the given copy.
    * 
    * @param target
    *           The board to be copied.
    */
   public Leaping(final Leaping target)
   {
      super(target);
      // counts[0] stays null in the copy. Only players 1..numPlayers are copied, and the code
      // never reads index 0.
      this.board = target.board.clone();
      this.counts = new int[this.numPlayers + 1][];

      for (int who = 1; who <= this.numPlayers; ++who)
         this.counts[who] = target.counts[who].clone();

      this.lastPiece = target.lastPiece;
      // Hash keys are read-only after initHashes, so copies share them.
      this.countHashes = target.countHashes;
   }

   @Override
   public void init(final Object resolver, final Object json) throws FactoryException
   {
      super.init(resolver, json);

      final int cellCount = this.topology.cellCount();
      this.board = new int[cellCount];
      this.counts = new int[this.numPlayers + 1][MAX_COLOURS];

      // Load board with random values.
      final int total = this.topology.liveCells().length;

      // Colours 4, 3 and 2 each get floor(total / 4) cells, and colour 1 takes the rest. For
      // example, 30 live cells give 7, 7 and 7, and colour 1 gets 9.
      final int green = total / (MAX_COLOURS - 1);
      final int red = total / (MAX_COLOURS - 1);
      final int yellow = total / (MAX_COLOURS - 1);

      // Use the live cells from the topology.
      final int[] cells = this.topology.liveCells().clone();

      // Randomize.
      FastMaths.scramble(new Random(this.seed), cells);

      for (int i = 0; i < cells.length; ++i)
      {
         if (i < green)
         {
            // Load green first into enough slots for 1/4 total.
            this.board[cells[i]] = 4;
         }
         else if (i < green + red)
         {
            // Load red into enough slots for 1/4 total.
            this.board[cells[i]] = 3;
         }
         else if (i < green + red + yellow)
         {
            // Load yellow into enough slots for 1/4 total.
            this.board[cells[i]] = 2;
         }
         else
         {
            // The remaining cells get colour 1.
            this.board[cells[i]] = 1;
         }
      }
   }

   /**
    * Calculates the winner if there are no more moves.
    */
   @Override
   public boolean isTerminal()
   {
      // Terminal if a winner has been established.
      if (this.winner != 0) return true;

      // Generate all moves.
      generateActions();

      // If, after generation, there are no moves for this player ...
      if (this.actions.size() == 0)
      {
         // A player's score is the product of their captured counts. Any colour never captured
         // makes the score 0, so nobody wins with 0. Equal top scores give -1, a draw.
         this.winner = 0;

         // Score each player.
         int winningScore = 0;
         final int[] vals = calc();

         for (int i = 1; i < vals.length; ++i)
         {
            // If several players pass a tie score, a later higher score overrides the earlier
            // draw.
            if (vals[i] > winningScore)
            {
               // Set the winner.
               winningScore = vals[i];
               this.winner = i;
            }
            else if (vals[i] == winningScore)
               this.winner = -1;
         }
      }

      if (this.winner != 0) return true;

      return false;
   }

   private final int[] calc()
   {
      final int[] results = new int[this.numPlayers + 1];

      for (int who = 1; who <= this.numPlayers; ++who)
      {
         // The score is a product, so a single colour count of 0 makes the whole score 0.
         results[who] = 1;
         for (int val = 1; val < this.counts[who].length; ++val)
            results[who] *= this.counts[who][val];
      }
      return results;
   }

   /**
    * Add a line per player to the state output with the score and the count
    * of each captured colour.
    */
   @Override
   public String stateDescription()
   {
      final int[] vals = calc();

      final StringBuilder sb = new StringBuilder();
      sb.append(super.stateDescription());

      for (int who = 1; who <= this.numPlayers; ++who)
      {
         sb.append("\nPlayer ").append(who).append(": ").append(vals[who]);
         sb.append("(");
         for (int val = 1; val < this.counts[who].length; ++val)
         {
            if (val > 1) sb.append(",");
            sb.append(this.counts[who][val]);
         }
         sb.append(")");
      }
      return sb.toString();
   }

   /**
    * On the first move any piece may be removed. While a piece may continue
    * jumping, only that piece may jump, or the player may pass. Otherwise any
    * possible jump is allowed.
    */
   @Override
   public List<ActionInstance> generateActions()
   {
      // If not empty, they have been generated.
      if (this.actions.size() > 0) return this.actions;

      // The opening move removes any one piece. This leaves the first hole, and jumps need a hole.
      if (this.histCount == 0)
      {
         for (int cell = 0; (cell < this.board.length); cell++)
         {
            if (this.board[cell] != 0)
            {
               this.actions.add(new Remove(cell));
            }
         }
      }
      // The piece that just jumped may continue.
      else if (this.lastPiece >= 0)
      {
         // Generate all possible moves
         final int maxD = this.topology.numDirections();

         for (int d = 0; d < maxD; ++d)
         {
            // Generate any possible jumps
            final int vPos = this.topology.adjacencies()[this.lastPiece][d];
            if (vPos >= 0 && this.board[vPos] != 0)
            {
               final int lPos = this.topology.adjacencies()[vPos][d];
               if (lPos >= 0 && this.board[lPos] == 0)
               {
                  final ActionInstance ai = new JumpCapture(this.lastPiece, lPos, vPos);
                  this.actions.add(ai);
               }
            }
         }
         // During a chain the player may stop at any time, so a pass is always offered here.
         this.actions.add(new VoluntaryPass());
      }
      else
      {
         for (int cell = 0; (cell < this.board.length); cell++)
         {
            if (this.board[cell] != 0)
            {
               final int maxD = this.topology.numDirections();

               for (int d = 0; d < maxD; ++d)
               {
                  // Generate any possible jumps
                  final int vPos = this.topology.adjacencies()[cell][d];
                  if (vPos >= 0 && this.board[vPos] != 0)
                  {
                     final int lPos = this.topology.adjacencies()[vPos][d];
                     if (lPos >= 0 && this.board[lPos] == 0)
                     {
                        final ActionInstance ai = new JumpCapture(cell, lPos, vPos);
                        this.actions.add(ai);
                     }
                  }
               }
            }
         }
      }

      return this.actions;
   }

   @Override
   public void applyAction(final ActionInstance ai)
   {
      if (ai.isPass())
      {
         // A pass only happens mid-chain, so lastPiece is >= 0 here and its chain marker key is
         // XORed out.
         this.hash ^= this.hashes[0][this.lastPiece];
         this.lastPiece = -1;
      }
      else if (ai instanceof Remove)
      {
         final int cell = ((Remove) ai).cell();
         final int val = this.board[cell];
         // The value is read before the cell is cleared, so the removed colour's key is XORed out.
         this.hash ^= this.hashes[val][cell];
         this.board[cell] = 0;
      }
      else
      {
         final JumpCapture hop = (JumpCapture) ai;
         final int from = hop.getFrom();
         final int to = hop.getTo();
         final int via = hop.capture(this);

         // Move
         final int val = this.board[from];

         this.hash ^= this.hashes[val][to];
         this.board[to] = val;
         // board[from] still holds val here, so this XORs out the mover's old cell key before the
         // cell is zeroed.
         this.hash ^= this.hashes[this.board[from]][from];
         this.board[from] = 0;

         // Capture
         this.hash ^= this.countHashes[this.mover][this.board[via]][this.counts[this.mover][this.board[via]]];
         ++this.counts[this.mover][this.board[via]];
         this.hash ^= this.countHashes[this.mover][this.board[via]][this.counts[this.mover][this.board[via]]];
         this.hash ^= this.hashes[this.board[via]][via];
         this.board[via] = 0;

         // The previous chain marker is cleared first, so at most one marker key is ever in the
         // hash.
         if (this.lastPiece >= 0)
         {
            this.hash ^= this.hashes[0][this.lastPiece];
            this.lastPiece = -1;
         }

         final int maxD = this.topology.numDirections();

         // If the landed piece can jump again, the turn continues with it. Otherwise lastPiece
         // stays -1 and the turn passes.
         for (int d = 0; d < maxD && this.lastPiece == -1; ++d)
         {
            // Generate any possible jumps
            final int vPos = this.topology.adjacencies()[to][d];
            if (vPos >= 0 && this.board[vPos] != 0)
            {
               final int lPos = this.topology.adjacencies()[vPos][d];
               if (lPos >= 0 && this.board[lPos] == 0)
               {
                  this.lastPiece = to;
                  this.hash ^= this.hashes[0][this.lastPiece];
                  break;
               }
            }
         }
      }

      // Advance.
      if (this.lastPiece < 0)
      {
         // Remove the player id.
         this.hash ^= this.phashes[this.mover];
         // Change the player.
         advancePlayer();
         // Add the new player id.
         this.hash ^= this.phashes[this.mover];
      }
   }

   @Override
   public List<Skin> skins()
   {
      final List<Skin> skins = super.skins();
      skins.add(this);
      return skins;
   }

   @Override
   public List<DrawableItem> drawables(final Object resolver)
   {
      final List<DrawableItem> results = super.drawables(resolver);
      final Drawer drawer = (Drawer) resolver;

      for (final int cell : this.topology.liveCells())
      {
         // While a chain runs, every piece except the jumping one is drawn with the shrunken "x"
         // image.
         final boolean isActive = (cell == this.lastPiece || this.lastPiece == -1);

         final String qualifier = isActive ? "" : "x";
         // Draw the cached image.
         if (this.board[cell] != 0)
         {
            results.add(new DrawableItem(cell, key(this.board[cell]) + qualifier));
         }
      }

      for (int who = 1; who <= this.numPlayers; ++who)
      {
         // Create the count images or reuse them.
         for (int val = 1; val < 5; ++val)
         {
            // Each player's four colour tallies are drawn on fixed cells near a board corner, with
            // player 1 mirrored to the far corner.
            final int loc = cellForColour(val, who);
            results.add(new DrawableItem(loc, key(val)));
            drawText
                  (results,
                     drawer,
                     Integer.toString(this.counts[who][val]),
                     Integer.toString(this.counts[who][val]),
                     loc,
                     Color.BLACK);
         }
      }

      return results;
   }

   private static void drawText(
         final List<DrawableItem> result,
         final Drawer drawer,
         final String key,
         final String value,
         final int cell,
         final Color colour)
   {
      // Text images are cached by their string, so each distinct count is rendered only once.
      if (!drawer.containsKey(key))
      {
         final BufferedImage bi = FontUtilities.createTextImage(value, 1.0, colour, drawer.cellSize(), drawer.cellSize());

         drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
      }

      result.add(new DrawableItem(cell, key));
   }

   private final int cellForColour(final int colour, final int who)
   {
      int base = -1;

      switch (colour)
      {
         case 1:
            base = 1;
            break;
         case 2:
            // Yellow
            base = 2;
            break;
         case 3:
            // Red
            base = 1 + this.topology.dimensions()[0] - 1;
            break;
         case 4:
            // Green
            base = 2 + this.topology.dimensions()[0] - 1;
            break;
      }

      // Player 1 uses the mirrored cells at the far end.
      if (who == 1) base = this.topology.cellCount() - 1 - base;

      return base;
   }

   /**
    * All the counts of pieces on the board.
    */
   @Override
   public int[] getOwnedPieceCounts()
   {
      final int[] count = new int[this.numPlayers + 1];

      for (int cell = 0; cell < this.board.length; ++cell)
      {
         // Every piece is counted under index 0 because pieces have no owner, only a colour.
         if (this.board[cell] != 0) ++count[0];
      }

      return count;
   }

   /**
    * No display keys are used.
    */
   @Override
   public String[] displayKeys(final Object state)
   {
      return null;
   }

   /**
    * For the Leaping game create a set of tiles for each colour: the original
    * and a shrunken version for pieces that cannot move during a jump
    * sequence.
    */
   @Override
   public int createGraphics
         (
            final Topology t,
            final int width,
            final int height,
            final Map<String, ImageSet> imageSets,
            final int junk,
            final EnumSet<DisplayFlag> flags)
   {
      final int[] colourIndexes = new int[MAX_COLOURS];
      colourIndexes[1] = 1;
      colourIndexes[2] = 5;
      colourIndexes[3] = 4;
      colourIndexes[4] = 3;

      // Colour 0 is included, so keys for every value 0..4 exist, each with a shrunken "x"
      // variant.
      for (int who = 0; who <= MAX_COLOURS - 1; ++who)
      {
         final BufferedImage imgDisc = new DiscImage(width, colourIndexes[who]);

         final ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, imgDisc);

         imageSets.put(key(who), imgSetA);

         final ImageSet imgSetB = new ImageSet(-width / 2, -height / 2, 16, ImageProcessing.shrimpify(imgDisc, 50));

         imageSets.put(key(who) + "x", imgSetB);
      }

      return width;
   }

   public static String key(final int who)
   {
      return "Frog#" + who;
   }

   @Override
   public int[] calcHeuristics()
   {
      return calc();
   }

   /**
    * Build various pseudo-random hash structures for search hashing.
    */
   @Override
   public void initHashes()
   {
      initHashes(MAX_COLOURS, this.topology.cellCount(), this.numPlayers + 1);
   }

   /**
    * Builds the cell, count, player and chashes hash arrays.
    * 
    * @param pieceDim
    * @param boardDim
    * @param playerDim
    */
   @Override
   protected void initHashes(final int pieceDim, final int boardDim, final int playerDim)
   {
      final Random r = HashGenerator.classRng(getClass());

      // 2D array. First dimension is colour. Second dimension is cell.
      this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);

      // Three dim. First dim is player. Second dim is colour, third is count.
      this.countHashes = HashGenerator.hashArray3D(r, playerDim, MAX_COLOURS, boardDim);

      // The player specific hashes.
      this.phashes = HashGenerator.hashArray1D(r, playerDim);

      this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
   }

   @Override
   public void nullMove()
   {
      // Prior movements must be accounted for in the hash.
      if (this.lastPiece >= 0) this.hash ^= this.hashes[0][this.lastPiece];

      // Finished with all the jumps, so this player may move.
      this.lastPiece = -1;

      this.hash ^= this.phashes[this.mover];

      advancePlayer();

      this.hash ^= this.phashes[this.mover];
      ++this.histCount;
      resetActions();
   }

   /**
    * Every position is treated as stable.
    */
   @Override
   public boolean isStable()
   {
      return true;
   }
}
