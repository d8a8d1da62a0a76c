/*
 * Three bitboards hold the position. board[0] is a live-cell mask set once in init, and board[1]
 * and board[2] hold the stones of players 1 and 2, with the centre cell put in board[2] at the
 * start. generateActions offers an Add for each live cell that allHexAdjacentExclusive finds
 * around the occupied cells, or a ForcedPass when there are none. applyAction places the mover's
 * stone through set, which keeps the hash in step, then scores the runs through that stone with
 * checkLines and count, and hands on the turn. init must run before the other methods, since it
 * builds the context and the boards.
 */
package game.st.hexgame;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * 
 * This codebase is an implementation of Bravalath
 *
 */
public final class BravalathGame extends BaseGame
{
 private Context2D   context;
 /**
  * Indexed by player number. Index 0 is never changed after init, so it always equals the set of
  * live cells.
  */
 private IBitBoard2D[]  board;
 
 public BravalathGame()
 {
 }
 
 public final BravalathGame deepCopy()
 {
   return new BravalathGame(this);
 }
 
 public BravalathGame(BravalathGame that)
 {
    super(that);
    // The copy shares context, but the boards are deep-copied, so moves on either game leave the
    // other unchanged.
    context = that.context;
    this.board = new IBitBoard2D[] {
      that.board[0].deepCopy(),
      that.board[1].deepCopy(),
      that.board[2].deepCopy() };
 
 }
  
 public final void init(Object defn, Object init) throws FactoryException 
 {
   super.init(defn,init);
   this.context = new Context2D(topology.dimensions());
   this.board = new IBitBoard2D[] {
      context.createBitBoard2D(),
      context.createBitBoard2D(),
      context.createBitBoard2D() };
   // Unclickable centre cell
   int c = topology.cellCount()/2; 
   // Because the centre is in board[2], targetCells counts it as occupied, so the first moves go
   // next to it. owner, drawables and getOwnedPieceCounts also count it under player 2.
   board[2].set(c);
   // Mark every live cell in the clear set.
   for(int cell : topology.liveCells())
   {
     board[0].set(cell);
   }
 }

 public String name()
 {
   return super.defaultName();
 }
 
 /**
  * initial description of the game.
  */
 public String getInitialStateDescription()
 {
   return super.getInitialStateDescription();
 }
  

 /**
  * Create and cache all legal moves for the player.
  * 
  */
 public final List<ActionInstance> generateActions() 
 {
   // When the list already holds entries, it is returned as it is.
   if(!actions.isEmpty()) return actions;
       
   // Calculate the list of targetted cells.   
   final IBitBoard2D occupied = targetCells();
   
   // Adds are created in ascending cell order.
   for(int cell = occupied.nextSetBit(0); 
       cell >= 0; 
       cell = occupied.nextSetBit(cell+1))
   {
    actions.add(new Add(cell));   
   }
   
   if(actions.isEmpty()) actions.add(new ForcedPass());
   return actions;
 }
 
 private IBitBoard2D targetCells()
 {
   // The union is built on a copy so that the player boards stay untouched.
   final IBitBoard2D occupied = board[1].deepCopy();
   occupied.or(board[2]);
   // ANDing with board[0] below drops any candidate that isn't a live cell.
   final IBitBoard2D occupied2 = occupied.allHexAdjacentExclusive(context);
   // Only consider clear cells.
   occupied2.and(board[0]);
   return occupied2;
 }
 
public final void applyAction(final ActionInstance ai) 
 {
   if(ai.isPass())
   {
     // The turn still advances after a pass.
     winner = -1;
   }
   else
   {
     int to = ai.toCell(this);
     set(mover,to);
     // checkLines must run after set and before advancePlayer, because count compares ray cells
     // against mover, who must still be the placer.
     checkLines(to);
   }
   advancePlayer();
 }

 private void checkLines(int cell)
 {
   // A line of four wins; otherwise a line of three loses.
   boolean four = false;
   // Rays d and d+3 are used as opposite sides of the cell, so the run through it is count0 +
   // count1 + 1.
   for(int d=0; d<3; d++)
   {
     final int count0 = count(topology.radials()[cell][d]);
     final int count1 = count(topology.radials()[cell][d+3]);
     // A run of four or more wins at once, even if an earlier direction made three. For example,
     // two own stones one way and one the other give 2+1+1 = 4.
     if(count0+count1+1>=4)
     {
       winner = mover;
       return;
     }
    // four is set when some direction gives exactly three; == binds tighter than |.
    four = four | (count0+count1+1)==3;
  }
  // If there is no run of four, a three gives the win to the opponent: mover ^ 3 maps 1 to 2 and 2
  // to 1.
  if(four) winner = mover ^ 3;
 }
 
 private int count(int[] ray)
 {
   int i = 0;
   // Counts the leading ray cells owned by mover and stops at the first that isn't; an empty ray
   // gives 0.
   for(i = 0; i<ray.length; i++)
   {
     if(owner(ray[i])!=mover)
     {
       break;
     }
   }
   return i;
 }
 
 private final void set(int who,int cell)
 {
   board[who].set(cell);
   // The XOR keeps the hash incremental; doing it twice for the same player and cell would cancel
   // it out.
   hash = hash ^ hashes[who][cell];
 }

 private final int owner(int cell)
 {
   // board[0] is skipped because it marks live cells, not stones; a return of 0 means empty.
   for(int idx=1; idx<=numPlayers; idx++)
   {
     if(board[idx].get(cell))
     {
       return idx;
     }
   }
   return 0;
  }

 public final List<Skin> skins()
 {
   List<Skin> skins = super.skins();
   skins.add(new GoStoneSkin());
   return skins;
 }

 public final String stateDescription()
 {
   return super.stateDescription();
 }
 
 public final List<DrawableItem> drawables(Object async)
 {
   List<DrawableItem> drawables = super.drawables(async);
   
   // Draw a stone on every occupied cell.
   for(int cell : topology.liveCells())
   {
     int owner = owner(cell);
     if(owner!=0)
     {
      drawables.add(new DrawableItem(cell,GoStoneSkin.key(owner)));
     }
   }      
  return drawables;
 }

 public int[] getOwnedPieceCounts()
 {
   // counts[0] stays 0, and counts[2] includes the centre cell.
   int[] counts = new int[3];
   counts[1] = board[1].cardinality();
   counts[2] = board[2].cardinality();
   return counts;
 } 
  
 public final void initHashes(int pieceDim,int boardDim,int playerDim)
 {
   // All three tables come from one generator for this class, so reordering these calls changes
   // the values each table gets.
   Random r = HashGenerator.classRng(this.getClass());
   hashes = HashGenerator.hashArray2D(r,pieceDim, boardDim);   
   phashes = HashGenerator.hashArray1D(r,playerDim);
   chashes = HashGenerator.hashArray1D(r,playerDim+2);
 }
 
 public void nullMove()
 {
   defaultNullMove();
 }

}
