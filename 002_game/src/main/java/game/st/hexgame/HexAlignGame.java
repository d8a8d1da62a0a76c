/*
 * Three bitboards hold the position: a live-cell mask in board[0], and the stones of players 1 and
 * 2 in board[1] and board[2], with the centre preset in board[2]. applyAction places the mover's
 * stone, runs checkJumps on the three pairs of opposite rays, where doJump may move a stone across
 * the new one, then runs checkLines for both players. set, clear and doJump keep the hash in step
 * with every bit they change. init must run first, since it builds the context and the boards and
 * reads lineSize.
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
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * 
 * Hex-board alignment game: a line of the configured length wins,
 * and a placed stone can make a neighbouring line jump across it.
 *
 */
public final class HexAlignGame extends BaseGame
{
 /**
  * The run length needed to win, shifted for and ANDed with in checkLines.
  */
 private int lineSize;
 private Context2D   context;
 private IBitBoard2D[]  board;
 
 public HexAlignGame()
 {
 }
 
 public final HexAlignGame deepCopy()
 {
   return new HexAlignGame(this);
 }
 
 public HexAlignGame(HexAlignGame that)
 {
    super(that);
    // The copy shares context, but the boards are deep-copied.
    this.context = that.context;
    this.board = new IBitBoard2D[] {
      that.board[0].deepCopy(),
      that.board[1].deepCopy(),
      that.board[2].deepCopy() };
    this.lineSize = that.lineSize;   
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
   board[2].set(c);
   // Mark every live cell in the clear set.
   for(int cell : topology.liveCells())
   {
     board[0].set(cell);
   }
   // Read from init, the second argument, not from defn; it defaults to 5.
   lineSize = JSONUtilities.findInt(init,"lineLength",5);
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
   if(!actions.isEmpty()) return actions;
       
   // Calculate the list of targetted cells.   
   final IBitBoard2D occupied = targetCells();
   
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
   final IBitBoard2D occupied = board[1].deepCopy();
   occupied.or(board[2]);
   // ANDing with board[0] below keeps only live cells.
   final IBitBoard2D occupied2 = occupied.allHexAdjacentExclusive(context);
   // Only consider clear cells.
   occupied2.and(board[0]);
   return occupied2;
 }
 
 public final void applyAction(final ActionInstance ai) 
 {
   if(ai.isPass())
   {
     // The pass still goes through the turn rule below.
     winner = -1;
   }
   else
   {
     int to = ai.toCell(this);
     set(mover,to);
     // The three axes are handled in order, so a jump on one axis is seen by the next axis and by
     // checkLines.
     checkJumps(topology.radials()[to][0],topology.radials()[to][3]);
     checkJumps(topology.radials()[to][1],topology.radials()[to][4]);
     checkJumps(topology.radials()[to][2],topology.radials()[to][5]); 
     checkLines();
   }
   // The turn passes only after every second placement.
   if((histCount & 1) == 1)
   {
    advancePlayer();
   }    
 }


 private void checkLines()
 {
  // Both players are checked because a jump can move an opponent's stone into a line. mover is
  // checked first, so mover wins if both have a line.
  for(int who : new int[]{mover,mover^3})
  {
   IBitBoard2D world = board[who];
   IBitBoard2D temp = world.deepCopy();
   // After k rounds of shift and AND, a bit survives only where that cell and the k cells before
   // it on the axis are all own stones, so after lineSize-1 rounds any bit means a full run. With
   // lineSize 5 this takes four rounds; with lineSize 1 or less no round runs and any stone wins.
   for(int shift=0; shift<lineSize-1; shift++)
   {
    temp.shiftEast(context);
    temp.and(world);
   }
   if(temp.cardinality()>0)
   {
     winner = who;
     return;
   }
   // The same test runs on the north axis and then on the north-west one.
   temp = world.deepCopy();
   for(int shift=0; shift<lineSize-1; shift++)
   {
    temp.shiftNorth(context);
    temp.and(world);
   }
   if(temp.cardinality()>0)
   {
     winner = who;
     return;
   }
   temp = world.deepCopy();
   for(int shift=0; shift<lineSize-1; shift++)
   {
    temp.shiftNorthWest(context);
    temp.and(world);
   }
   if(temp.cardinality()>0)
   {
     winner = who;
     return;
   }
  }
 }
 
 private final void set(int who,int cell)
 {
   board[who].set(cell);
   hash = hash ^ hashes[who][cell];
 }
 
 private final void clear(int cell)
 {
   // Every player board holding the cell is cleared and its key XORed out of hash; board[0] stays
   // set.
   for(int idx=1; idx<=numPlayers; idx++)
   {
    if(board[idx].get(cell))
    {
     board[idx].clear(cell);
     hash = hash ^ hashes[idx][cell];
    }
   }
 }

 private final int owner(int cell)
 {
   for(int idx=1; idx<=numPlayers; idx++)
   {
     if(board[idx].get(cell))
     {
       return idx;
     }
   }
   return 0;
  }

 private void checkJumps(int[] line1,int[] line2)
 {
   // An empty ray means no cell lies that way, so no jump can happen.
   if((line1.length==0) || (line2.length==0)) return;
   
   // A jump needs one neighbour empty and the opposite one occupied. Both empty or both occupied
   // leave the board unchanged.
   if(isEmpty(line1[0]) && notEmpty(line2[0]))
   {
     doJump(line1[0],line2);
   }
   else if(isEmpty(line2[0]) && notEmpty(line1[0]))
   {
     doJump(line2[0],line1);
   }
 }

 // Moves the last stone of the contiguous run along the ray to dest.
 private void doJump(int dest,int[] ray)
 {
   // pos ends on the last occupied cell before the first empty one, or on the ray's end if every
   // cell is occupied. It is never -1, because checkJumps only calls this when ray[0] is occupied.
   // For example, with stones on ray cells 0 and 1 and cell 2 empty, the stone on cell 1 moves to
   // dest.
   int pos = -1;
   for(int rcell : ray)
   { 
     if(isEmpty(rcell))
     {
       break;
     }
     pos = rcell;
   }
   set(owner(pos),dest);
   // set has already read owner(pos), so the stone keeps its owner; clear must come after that
   // read.
   clear(pos);
 }
 
 private boolean isEmpty(int cell)
 {
   return (owner(cell)==0);
 }
 
 private boolean notEmpty(int cell)
 {
   return (owner(cell)!=0);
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
   int[] counts = new int[3];
   // counts[0] stays 0, and counts[2] includes the preset centre cell.
   counts[1] = board[1].cardinality();
   counts[2] = board[2].cardinality();
   return counts;
 } 
  
 public final void initHashes(int pieceDim,int boardDim,int playerDim)
 {
   // All three tables come from one generator for this class, so the order of these calls decides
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
