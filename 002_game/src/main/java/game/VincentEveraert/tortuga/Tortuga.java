/*
 * Plays a two-player hex-board game in which pieces only move forward and jumping a piece changes
 * its owner. A player wins by reaching their goal cell, or when the opponent has no action.
 * generateActions builds the legal list in priority order: continuation jumps of lastPiece, then
 * compulsory enemy jumps at the start of a turn, then drops in the hatching-day variant, then
 * steps and friendly or neutral jumps, and finally a forced pass. applyAction changes board, off,
 * lastPiece and seqType and XORs the matching hash keys in and out, so a jump chain or a drop run
 * can last several actions within one turn. advancePlayer clears that state when the turn ends,
 * and stateDescription and drawables read the same fields to describe the position.
 */
package game.VincentEveraert.tortuga;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.Translate;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.BottomFirstGameDrawer;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public class Tortuga extends BaseGame
{
          
    /**
     * Size of each reserve in the hatching-day variant; offHashes needs one key for each count
     * from 0 to 8.
     */
    private static final int PIECES_PER_SIDE = 8;
    /**
     * Indexed by player id, so row 0 stays empty and players 1 and 2 index it directly.
     */
    private static final String[][] START_PIECES = {{}, {"d1", "c2", "b3", "a4", "b4", "a5", "a6", "a7"}, {"g1", "g2", "g3", "g4", "f4", "f5", "e6", "d7"}};
    /**
     * Cell ids where each player may drop a reserve piece, indexed by player like START_PIECES.
     */
    private static final int[][] LEGAL_DROPS = {{}, {3, 9, 15, 22, 28, 35, 42}, {6, 13, 20, 26, 33, 39, 45}};
    /**
     * Moving or jumping onto GOALS[mover] wins at once; entry 0 is never used.
     */
    private static final int[] GOALS = {-1, 27, 21};
    
    /**
     * Direction indices into topology.radials()[cell].
     */
    private static final int NW=0, NE=1, E=2, SE=3, SW=4, W=5;
    /**
     * Each side has three forward directions, and they are opposite to the other side's, so a
     * piece never moves back toward its own start.
     */
    private static final int[][] FORWARDS = {{}, {NE,E,SE}, {SW,W,NW}};
    
    /**
     * NEUTRAL is both the cell value of an unowned piece and an XOR mask to the opponent: 1^3
     * gives 2 and 2^3 gives 1.
     */
    private static final int NEUTRAL = 3;
    private static final int DROP_SEQ = 3;
    private static final int NO_SEQ = 0;

    /**
     * One key per seqType value from 0 to 3, XORed out and in whenever seqType changes.
     */
    private long[] seqHashes;
    /**
     * offHashes[player][count] encodes how many pieces that player still holds; a change in count
     * swaps one key for another.
     */
    private long[][] offHashes;
    
    /** The state of the board. */
    int[] board;    
        
    /** The number of 'missing' pieces; ie, pieces that haven't been given to the board yet */
    private int off[];
    
    /** Cell of the piece continuing a jump sequence, or -1 when not in a jump sequence. */
    private int lastPiece;
    
    /** What type of sequence we're in: the owner of the first piece jumped this turn, DROP_SEQ or NO_SEQ. */
    private int seqType;

    /**
     * When true, the board starts empty and each side brings its pieces in by dropping them onto
     * its LEGAL_DROPS cells.
     */
    private boolean isHatchingDay;
    
    /**
     * Counts calls to advancePlayer; recommendedMoveOrder only uses the values 0 and 1.
     */
    private int playerTurn;
    
    /**
     * Action indices picked at random in init; openings[p] is indexed by how many pieces p has on
     * the board.
     */
    private int[][] openings;
    
    
    
    //===========================================================================
    //
    //  Standard initialization and copy
    //
    //===========================================================================

    public Tortuga() { }
              
    @Override
    public Tortuga deepCopy()
    {
        return new Tortuga(this);
    }
        
    /**
     * board and off are cloned because applyAction writes into them. The hash tables and openings
     * are only filled when created, so copies share them.
     */
    public Tortuga(Tortuga that)
    {
        super(that);
        this.board = that.board.clone();
        off = that.off.clone();
        lastPiece = that.lastPiece;
        seqType = that.seqType;
        isHatchingDay = that.isHatchingDay;
        this.seqHashes = that.seqHashes;
        this.offHashes = that.offHashes;
        this.playerTurn = that.playerTurn;
        this.openings = that.openings;
    }
        
    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);

        // A missing flag means the standard setup with all pieces already on the board.
        isHatchingDay = JSONUtilities.findBoolean(json, "isHatchingDay", false);
        
        board = new int[topology.cellCount()];
        if (!isHatchingDay)
        {
            // The standard setup starts with empty reserves; index 0 is unused.
            off = new int[numPlayers+1];
            for (int who = 1; who <= 2; who++)
                for (String cellDesc : START_PIECES[who])
                {
                    int cell = topology.descriptionToCell(cellDesc).cellId;
                    board[cell] = who;
                }
        }
        else
        {
            // The hatching-day setup leaves the board empty and gives each side a full reserve.
            off = new int[]{0, PIECES_PER_SIDE, PIECES_PER_SIDE};
        }
        
        lastPiece = -1;
        seqType = NO_SEQ;
        
        // An unseeded Random, so the opening choices differ between instances.
        Random r = new Random();
        openings = new int[3][];
        // Player 1 gets two entries and player 2 gets four, matching how many drops canDrop allows
        // in each side's first turn (see recommendedMoveOrder).
        openings[1] = new int[]{r.nextInt(7), r.nextInt(7)};
        openings[2] = new int[]{r.nextInt(7), r.nextInt(7), r.nextInt(6), r.nextInt(5)};
 
    }
        
    //===========================================================================
    //
    //  Rules
    //
    //===========================================================================
    
    @Override
    public List<ActionInstance> generateActions()
    {
        // The list stays cached until it is cleared, so repeated calls on one position do not
        // rebuild it.
        if (!actions.isEmpty())  
            return actions;
        

    	
        //Check jumps
        if (lastPiece != -1)
        {
            //We're in some form of sequence            
            for (int d : FORWARDS[mover])
            {
                // ray[0] is the adjacent cell in direction d and ray[1] the cell beyond it, which
                // is the landing cell of a jump.
                int[] ray = topology.radials()[lastPiece][d];

                if (ray.length > 1 && board[ray[1]] == 0)
                {
                    //we've got a space to hop over to
                    if (board[ray[0]] == NEUTRAL)
                    {
                        // Jumping a neutral piece gives the mover a choice: claim it, or hand it
                        // to the opponent.
                        actions.add(new Jump(lastPiece, d, mover));
                        actions.add(new Jump(lastPiece, d, mover^NEUTRAL));
                    }
                    else
                    {
                        //Here, we have to follow the rules as outlined
                        if (!isEnemySequence() && board[ray[0]] == mover)
                            actions.add(new Jump(lastPiece, d, mover));
                        else if (!isFriendSequence() && board[ray[0]] == (mover^NEUTRAL))
                            actions.add(new Jump(lastPiece, d, NEUTRAL));
                    }

                }
            }
            
            // In the middle of a chain only the jumping piece may act; applyAction sets lastPiece
            // only when at least one of these jumps exists.
            return actions;
        }
        
        // Enemy jumps are compulsory only at the start of a turn, not after a drop has begun it.
        if (seqType == NO_SEQ)
        {
        	//At the start of a turn, look for enemy jumps
            for (int cell : topology.liveCells())
            {
                // An enemy piece that is jumped becomes neutral, never the mover's.
                if (board[cell] == mover)
                {
                    for (int d : FORWARDS[mover])
                    {
                        int[] ray = topology.radials()[cell][d];
                        //An enemy next to us with an empty space behind it
                        if (ray.length > 1 && board[ray[0]] == (mover^NEUTRAL) && board[ray[1]] == 0)
                            actions.add(new Jump(cell, d, NEUTRAL));
                    }
                }
            }
        }
          
        //Jumping an enemy is compulsory
        if (!actions.isEmpty())
        	return actions;
        
        //OK nobody can jump an enemy

        //Step one is to check for a drop.
        if (isHatchingDay && canDrop())
        {
            // Every vacant drop cell is a choice; entries already filled are skipped.
            for (int cell : LEGAL_DROPS[mover])
            {
                if (board[cell] == 0)
                    actions.add(new Drop(cell));
            }
            
            //Within a drop sequence, only further drops or a pass are allowed
            if (seqType == DROP_SEQ)
            {
                // The pass is added last, so numActions()-1 points to it in a drop sequence.
                actions.add(new VoluntaryPass(-1L));
                return actions;
            }
        }
        
        //Moves: step to an empty neighbour, or jump a friendly or neutral piece
        //If nothing at all is possible, we are stuck and must pass
        for (int cell : topology.liveCells())
        {
            // Enemy jumps are not offered here: had any existed at the start of the turn, the
            // method would already have returned.
            if (board[cell] == mover)
            {
                for (int d : FORWARDS[mover])
                {
                    int[] ray = topology.radials()[cell][d];
                    // A step goes to an empty adjacent cell; a jump is only tried when that cell
                    // is occupied.
                    if (ray.length > 0 && board[ray[0]] == 0)
                    {
                        actions.add(new Translate(-1L, cell, ray[0]));
                    }
                    else if (ray.length > 1 && board[ray[1]] == 0)
                    {
                        //we've got a space to hop over to
                        if (board[ray[0]] == NEUTRAL)
                        {
                            actions.add(new Jump(cell, d, mover));
                            actions.add(new Jump(cell, d, mover^NEUTRAL));
                        }
                        else if (board[ray[0]] == mover)
                        {
                            actions.add(new Jump(cell, d, mover));
                        }
                    }
                }
            }
        }
        // With no action at all, the mover must pass, and applyAction counts this as a loss.
        if (actions.isEmpty())
        	actions.add(new ForcedPass(-1L));

        return actions;
    }
    
    private final boolean canDrop()
    {
        // With an empty reserve there is nothing to drop.
        if (off[mover] > 0)
        {
        	//No drop once two or more drops ahead of the enemy
            if (off[mover^NEUTRAL] - off[mover] < 2)
                return true;
        }
        
        return false;
    }
    
    private final boolean isFriendSequence()
    {
        // True when the first piece jumped this turn belonged to the mover; later jumps may then
        // not cross enemy pieces.
        if (seqType == mover)
            return true;
        
        return false;
    }

    private final boolean isEnemySequence()
    {
        // True when the turn began by jumping an opponent piece; later jumps may then not cross
        // the mover's own pieces.
        if (seqType == (mover^NEUTRAL))
            return true;
        
        return false;
    }
    
    @Override
    public void applyAction(ActionInstance ai)
    {
        switch (ai.idx())
        {
        	// Ends a drop sequence early; the pieces already dropped stay.
        	case VoluntaryPass.IDX:
        	{
                advancePlayer();                
                break;
        	}
        	case ForcedPass.IDX:
        	{
        		//Loss by stalemate
                winner = mover^NEUTRAL;
                advancePlayer();                
                break;  
        	}
        	case Translate.IDX:
        	{
                // The hash loses the key of the piece on the from cell and gains it on the to
                // cell, so it stays in step with board.
                int from = ai.fromCell(this);
                int to = ai.toCell(this);
                
                int save = board[from];  // Or, board[to]
                hash ^= hashes[save][from];
                board[from] = 0;
                board[to] = save;
                hash ^= hashes[save][to];

                // Reaching the goal by a plain step also wins.
                if (to == GOALS[mover])
                    winner = mover;                   
                                
                advancePlayer();                
                break;                         	   
        	}

            case Drop.IDX:
            {
                // The key for the old reserve count goes out and the key for the new one goes in;
                // example: 8 to 7 removes offHashes[p][8] and adds offHashes[p][7].
                hash ^= offHashes[mover][off[mover]];
                off[mover]--;
                hash ^= offHashes[mover][off[mover]];
                
                board[ai.toCell(this)] = mover;
                hash ^= hashes[mover][ai.toCell(this)];
                // If seqType is already DROP_SEQ, the same key goes out and back in, so the hash
                // does not change.
                hash ^= seqHashes[seqType];
                seqType = DROP_SEQ;
                hash ^= seqHashes[seqType];
                
                //No more drops are possible
                if (!canDrop())
                    advancePlayer();
                //Otherwise end the turn only if no drop cell is vacant
                else
                {
                	// The turn also ends when every drop cell is occupied, since generateActions
                	// would then offer only a pass.
                	boolean isAtLeastOneVacancy = false;
                	
	                for (int cell : LEGAL_DROPS[mover])
	                {
	                    if (board[cell] == 0)
	                    {
	                    	isAtLeastOneVacancy = true;
	                    	break;
	                    }
	                }
	                
	                if (!isAtLeastOneVacancy)
	                	advancePlayer();
	                
	                //Otherwise, we're in drop sequence
                }
                
                break;
            }
            
            case Jump.IDX:
            {
                // The cast is needed to read the jump's direction and the owner it gives the
                // victim.
                Jump j = (Jump) ai;

                //The first cell of the ray is the one hopped over
                //Confirmed that board[ray[1]] is empty bc thats how generate action works
                int victim = topology.radials()[j.from][j.direction][0];
                int to = topology.radials()[j.from][j.direction][1];
                
                // The jumping piece is lifted before the victim is converted, and landed on to
                // afterwards.
                int save = board[j.from];  // Or, board[to]
                hash ^= hashes[save][j.from];
                board[j.from] = 0;
                
                
                //The first jump of a turn sets the sequence type to the owner of the jumped piece
                if (seqType == NO_SEQ || seqType == DROP_SEQ)
                {
                	// seqType takes the victim's owner before the conversion. Example: mover 1
                	// jumping a neutral first sets seqType to 3, so both isFriendSequence and
                	// isEnemySequence are false and any continuation stays open.
                	hash ^= seqHashes[seqType];
                    seqType = board[victim];
                    hash ^= seqHashes[seqType];
                }                                
   
                //The jumped piece takes its new owner
                hash ^= hashes[board[victim]][victim];
                board[victim] = j.newOwner;
                hash ^= hashes[board[victim]][victim];
                
                //Place
                board[to] = save; 
                hash ^= hashes[save][to];
                
                //Did we win?
                if (to == GOALS[mover])
                {
                    // A win ends the action at once, without checking for continuations or passing
                    // the turn.
                    winner = mover;
                    break;
                }

               //Check for jumps from new position                
               boolean hasContinuation = false;
               
                // Repeats the continuation test of generateActions from the landing cell, using
                // the seqType just set.
                for (int d : FORWARDS[mover])
                {
                    int[] ray = topology.radials()[to][d];

                    if (ray.length > 1 && board[ray[1]] == 0)
                    {
                        //we've got a space to hop over to
                        hasContinuation |= (board[ray[0]] == NEUTRAL);
                        // Own pieces may be jumped unless the chain began on an enemy; enemy
                        // pieces may be jumped unless it began on a friend.
                        hasContinuation |= (board[ray[0]] == mover && !isEnemySequence());
                        hasContinuation |= (board[ray[0]] == (mover^NEUTRAL) && !isFriendSequence());
                    }
                }
                                                                                
                //Advance the current player if the piece we moved is out of options
                //Even after a drop, if we can keep jumping, keep jumping
                if (hasContinuation)
                {
                	//Remove old
                	if (lastPiece >= 0)
                		hash ^= hashes[0][lastPiece];
                	
                    lastPiece = to;
                    //Add new
                    hash ^= hashes[0][lastPiece];
                }
                else
                    advancePlayer();  
                
                break;
            }
        }
    }
          
    @Override
    public void advancePlayer()
    {
    	// Removes the chain-piece marker, if there is one, before lastPiece is cleared.
    	if (lastPiece >= 0)
    		hash ^= hashes[0][lastPiece];
    	lastPiece = -1;
        // seqType drops back to NO_SEQ with its key swap, so the next turn starts with enemy jumps
        // compulsory again.
        hash ^= seqHashes[seqType];
        seqType = NO_SEQ;
        hash ^= seqHashes[seqType];
        
    	// The old mover's key goes out and the new mover's key goes in.
    	hash ^= phashes[mover];
        lastPlayer = mover;
        mover = peekNextPlayer();
        hash ^= phashes[mover];
        playerTurn++;
    }
    
    @Override
    public String getPlayerName(int playerId)
    {
        switch (playerId)
        {
            case 1:  return "Green";
            case 2:  return "Red";
            // Names the neutral owner value too, which base player ids do not cover.
            case NEUTRAL:  return "Neutral";
        }
        return super.getPlayerName(playerId);
    }
    
    

    //===========================================================================
    //
    //  Display
    //
    //===========================================================================
          
    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new PieceSkin());
        return skins;
    }
    
    @Override
    public String stateDescription()
    {
       // Terminal positions use the base description.
       if (isTerminal())           
           return super.stateDescription();

       // Fills actions so that later checks read the current list.
       generateActions();
       
       StringBuilder sb = new StringBuilder();
       sb.append(getOwnerName());
       
       if (lastPiece != -1)
       {
    	   // The text follows the jumping rule for the chain: a neutral start allows any piece, a
    	   // friendly start allows friend or neutral, an enemy start allows enemy or neutral.
    	   if (seqType == NEUTRAL)
        		sb.append(" to continue jumping (any).");
    	   else if (seqType  == mover)
    		   sb.append(" to continue jumping (friend/neutral).");
    	   else
    		   sb.append(" to continue jumping (enemy/neutral).");
       }
       else
       {
    	   // A compulsory enemy jump is reported alone, without listing the other kinds.
    	   if (mustJumpEnemy()) 
    	   {
    		   sb.append(" to jump an enemy.");
    		   return sb.toString();
    	   }
    	   
    	   generateActions();
    	      
    	   // types counts how many distinct kinds of action exist, so the sentence below can
    	   // choose its separators.
    	   boolean canAdd=false, canMove=false, canJump=false, canPass=false;
    	   int types=0;
    	   
           for (ActionInstance ai : actions)
           {
           	switch(ai.idx())
           	{
           	case VoluntaryPass.IDX:
           		 if (!canPass)
            		 { 
            			 types++;
            			 canPass = true;
            		 }
           		break;	
           	case ForcedPass.IDX:
           		// A forced pass is the only action when present, so it has its own sentence.
           		return getOwnerName() + " must pass (loss by stalemate).";	
           	case Translate.IDX:
           		 if (!canMove)
           		 { 
           			 types++;
           			 canMove = true;
           		 }
           		break;     	   	
           	case Drop.IDX:
            	 if (!canAdd)
            	 { 
            		 types++;
            		 canAdd = true;
            	 }
           		break;  
           	case Jump.IDX:
           		if (!canJump)
           		{
           			types++;
           			canJump = true;
           		}
           		break;
           	}
           }
           
      	   	// Each kind found decrements types. When none are left the sentence ends, when one is
      	   	// left "or" (or ", or pass." if that last one is the pass) is added, and otherwise a
      	   	// comma. Example: moves and jumps give "Green to move or jump a turtle."
      	   	sb.append(" to");
    	   
     	   if (canAdd)
     	   {
     		   types--;
     		   sb.append(" add").append(types == 0 ? " a turtle." : types == 1 ? (canPass ? " a turtle, or pass." : " or"): ",");
     	   }

    	   if (canMove)
    	   {
    		   types--;
    		   sb.append(" move").append(types == 0 ? " a turtle." : types == 1 ? (canPass ? " a turtle, or pass." : " or"): ",");
    	   }

    	   if (canJump)
    	   {
    		   types--;
    		   sb.append(" jump").append(types == 0 ? " a turtle." : types == 1 ? (canPass ? " a turtle, or pass." : " or"): ",");
    	   }
       }
       return sb.toString();
    }
    
    private final boolean mustJumpEnemy()
    {
        // Like the compulsory branch of generateActions, this only applies at the start of a turn.
        if (seqType != NO_SEQ)
            return false;
               
        for (int cell : topology.liveCells())
        {
            // Only the mover's pieces are tested; canJumpEnemy reads forward directions from
            // mover.
            if (board[cell] == mover)
            {
                if (canJumpEnemy(cell))
                    return true;
            }
        }
        return false;
    }
    
    private final boolean canJumpEnemy(int cell)
    {
        for (int d : FORWARDS[mover])
        {
            int[] ray = topology.radials()[cell][d];
            // An opponent piece must be adjacent and the cell beyond it empty.
            if (ray.length > 1 && board[ray[0]] == (mover^NEUTRAL) && board[ray[1]] == 0)
                return true;
        }
        
        return false;
    }

    
  @Override
  public List<DrawableItem> drawables(Object resolver)
    {
          List<DrawableItem> drawables = super.drawables(resolver);
          Drawer drawer = (Drawer) resolver;
          
          for (int cell = 0 ; cell < board.length ; cell++)
          {
              if (board[cell] != 0) 
              {
                  // The "x" suffix selects a different skin key for pieces that cannot act now:
                  // every piece but the chain piece during a jump chain, all pieces in a drop
                  // sequence, opponent pieces, and, when an enemy jump is compulsory, pieces
                  // unable to make one. Because && binds tighter than ||, the final two conditions
                  // form a single term.
                  String mod = (
                		  (lastPiece != -1 && cell != lastPiece)
                		  || (lastPiece == -1 && seqType == DROP_SEQ) 
                	   || board[cell] == (mover^NEUTRAL) 
                	   || (lastPiece == -1 && mustJumpEnemy()) && !canJumpEnemy(cell)) ? "x" : "";
                  drawables.add(new DrawableItem(cell, PieceSkin.key(board[cell])+mod));
              }
          }
          
          
          if (isHatchingDay)
          {
        	  // The reserve stacks are marked the same way while a jump chain is in progress.
        	  String mod = (lastPiece != -1 && !mustJumpEnemy()) ? "x" : "";
          
	          if (off[1] > 0)
	          {
	              // Player 1's reserve is drawn on the first extra position after the board cells
	              // and its count on the next one; player 2 uses the two after that.
	              final int cell = topology.cellCount();
	              drawables.add(new DrawableItem(cell, PieceSkin.key(1)+mod));
	              drawText(drawables, drawer, Integer.toString(off[1]), cell + 1);
	          }
	          
	          if (off[2] > 0)
	          {
	              final int cell = topology.cellCount()+2;
	              drawables.add(new DrawableItem(cell, PieceSkin.key(2)+mod));
	              drawText(drawables, drawer, Integer.toString(off[2]), cell + 1);
	          }
          }
          
          return drawables;
    }
    
    @Override
    public int[] getOwnedPieceCounts()
    {        
        return super.countPieces(board);
    }   
       
    @Override
    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
    {
        return new BottomFirstGameDrawer(this, width, height, flags);
    }

    private static void drawText(List<DrawableItem> result, Drawer drawer, String key, int cell)
    {
        // Each count string is rendered into the drawer only once and then reused by key.
        if (!drawer.containsKey(key))
        {
            java.awt.image.BufferedImage textImage = FontUtilities.createTextImage
            (
                key, 
                1.0, 
                Colours.WHITE.getColour(200), 
                drawer.cellSize(), 
                drawer.cellSize()
            );                
            // The negative half-size offsets centre the text image on its cell.
            drawer.add(key, new ImageSet(-textImage.getWidth()/2, -textImage.getHeight()/2, 16, textImage));
        }
        
        result.add(new DrawableItem(cell, key));        
    }
    
    
    //===========================================================================
    //
    //  Required in order for 'repeats' to work
    //  Could just be dimensions for pieces, board, move
    //
    //===========================================================================
    
    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        // A class-seeded generator gives the same keys on every run, so equal positions hash
        // equally across instances.
        Random r = HashGenerator.classRng(getClass());
        // Row 0 of hashes is also used as the chain-piece marker in applyAction and advancePlayer.
        hashes = HashGenerator.hashArray2D(r, 2*pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);

        chashes = HashGenerator.hashArray1D(r, playerDim+2);  
        
        //No sequence, player 1 sequence, player 2 sequence, drop sequence
        seqHashes = HashGenerator.hashArray1D(r, 4);
        
        //Per player, one per possible number of pieces off the board
        offHashes = HashGenerator.hashArray2D(r, numPlayers+1, PIECES_PER_SIDE+1);		
    }
    
    /**
     * The cell holding the mover's pieces that are not yet on the board
     */
    final int offCell()
    {
    	// Player 1 gives cellCount and player 2 gives cellCount+2, the same extra positions that
    	// drawables uses for the reserves.
    	return topology.cellCount() + 2*(mover-1);
    }
    
    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
    {
    	if (isHatchingDay)
    	{
        	// on is how many pieces the mover has already dropped, which selects the next opening
        	// entry while the first drops of each side are made.
        	int on = PIECES_PER_SIDE-off[mover];
    		switch(playerTurn)
    		{
    		case 0:
    		
    			// The returned value is an index into the generated action list. Example: player 1
    			// with on 1 uses openings[1][1] for its second drop of the turn.
    			return new int[]{openings[mover][on]};
    		case 1:
    			int enemyOn = PIECES_PER_SIDE-off[mover^NEUTRAL];
    			// Cells 3 and 42 are the first and last entries of player 1's drop list; in this
    			// case the last action, the pass of a drop sequence, is preferred.
    			if (enemyOn == 1 && on == 2 && (board[3] == (mover^NEUTRAL) || board[42] == (mover^NEUTRAL)))
    				return new int[]{numActions()-1};
    			else
    				return new int[]{openings[mover][on]};

    		}
    	}
    	// After the first two turns, or outside the hatching-day variant, the base ordering
    	// applies.
    	return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
    }
    
    /**
     * Takes one piece from the mover's reserve if a drop is allowed, then passes the turn
     */
    @Override
    public void nullMove()
    {
        //Just drop one
        if (off[mover] > 0 && canDrop())
        {
        	// The reserve count and its key change the same way as in a Drop, but no cell is
        	// filled.
        	hash ^= offHashes[mover][off[mover]];
            off[mover]--;
            hash ^= offHashes[mover][off[mover]];
        }

        advancePlayer();
        histCount++;
        // The position has changed, so the cached actions and their hashes are dropped and rebuilt
        // on the next request.
        actions.clear();
        actionHashes = null;
    }

}
