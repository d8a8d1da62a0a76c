package game.dieter_stein.tintas;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.XSkin;

/**
 * Tintas: players pick up coloured pieces from a hex board by moving along
 * straight lines, collecting all seven of a colour or a majority of four colours.
 */
public class TintasGame extends BaseGame
{
  
  /**
   * Seven colours with seven pieces each, so a full set is 7*COLOUR_COUNT = 49 pieces.
   */
  private static final int COLOUR_COUNT = 7;
  private static final int MAX_RETRIES = 100;
  
  private int[] board;            // zero => empty, 1-7 => colour
  /**
   * Colour indices run 1..7, so column 0 of each player row is unused; row 0 reuses slot [0][0] as
   * the board total.
   */
  private int[][] counts;         // [player][colour] pieces collected; counts[0][0] is the number still on the board
  
  /**
   * Pawn position; -1 means the pawn is not yet on the board, so the next move must be an Add.
   */
  private int lastCell = -1;
  /**
   * Colour the mover must continue with; -1 means no follow-up is pending and any first piece on a
   * ray may be taken.
   */
  private int lastCol = -1;

  //------
  //-- Pre-game setup
  //------
  
  public TintasGame()
  {
  }
  
  @Override
  public void init(Object resolver, Object json) throws FactoryException
  {
    super.init(resolver, json);
    
    // Each cell on the board can hold 1 or zero pieces and that's it!
    board = new int[topology.cellCount()];
    counts = new int[numPlayers+1][COLOUR_COUNT+1];

    if (JSONUtilities.containsKey(json, "start"))
    {
      // Explicit setup - we still need to count pieces to make sure they match up!
      counts[0][0] = 0;   // should be 49 in the end, together with the captured pieces
      TintasColours[] colours = TintasColours.values();
      for (int col = 0; col < colours.length; col++)
      {
        List<Object> positions = JSONUtilities.findList(json, colours[col].name(), null);
        for (Object o : positions)
        {
          int cell = topology.descriptionToCell(o.toString()).cellId;
          if (cell >=0) board[cell] = col+1;
          counts[0][0]++;
        }
      }
      
      // Extract the pawn position, mover and player counts
      String pawnPos = JSONUtilities.findString(json, "PAWN", "OFF");
      if (!pawnPos.equals("OFF")) lastCell = topology.descriptionToCell(pawnPos).cellId;
      mover = JSONUtilities.findInt(json, "MOVER", 1);
      int pob = 0;
      List<Object> p1counts = JSONUtilities.findList(json, "PLAYER_1_COUNTS", null);
      for (int i =0; i < COLOUR_COUNT; i++)
      {
        counts[1][i+1] = ((Number) p1counts.get(i)).intValue();
        pob += counts[1][i+1];
      }
      List<Object> p2counts = JSONUtilities.findList(json, "PLAYER_2_COUNTS", null);
      for (int i =0; i < COLOUR_COUNT; i++)
      {
        counts[2][i+1] = ((Number) p2counts.get(i)).intValue();
        pob += counts[2][i+1];
      }
      // Board pieces plus captured pieces must come to 49, or the setup is rejected.
      if (pob + counts[0][0] != 7*COLOUR_COUNT)
        throw new IllegalArgumentException(counts[0][0] + " pieces added to board " + pob + " captured - expected " + (7*COLOUR_COUNT) + " total");
    }
    else
    {
      // All 49 pieces start on the board, which assumes liveCells() holds exactly 49 cells.
      counts[0][0] = 7*COLOUR_COUNT;  // pieces on the board
      Random r = new Random(seed);
      int retryCount = 0;
      do
      {
        // Randomly assign colours to the live cells of the board
        int[] cells = topology.liveCells().clone();
        int idx = 0;
        FastMaths.scramble(r, cells);
        // Cycling idx modulo 7 over the shuffled cells gives each colour an equal share, e.g. 49
        // cells give seven of each.
        for (int cell : cells) board[cell] = 1+(idx++ % COLOUR_COUNT);
      } while (!isValid() && (retryCount++ < MAX_RETRIES));
    }
  }
  
  /**
   * Scan for no more than 3 pieces of the same colour adjacent and connected
   * @return true if no connected group of one colour is larger than 3
   */
  private boolean isValid()
  {
    int[] stack = new int[board.length];
    // connected is shared across all start cells, so each cell is counted in only one group and a
    // group is sized only from its first visited cell.
    boolean[] connected = new boolean[board.length];
    int maxCount = 0;
    for (int cell : topology.liveCells())
    {
      int colour = board[cell];
      int ptr = 0;
      int groupsize = 0;
      stack[ptr++] = cell;
      connected[cell] = true;
      while (ptr > 0)
      {
        int pcell = stack[--ptr];
        groupsize++;
        for (int ncell : topology.neighbours()[pcell])
        {
          if ((board[ncell] == colour) && !connected[ncell])
          {
            connected[ncell] = true;
            stack[ptr++] = ncell;
          }
        }
      }
      maxCount = Math.max(maxCount, groupsize);
    }

    if (maxCount > 3)
      System.out.println("Rejected!  Size=" + maxCount);
    return (maxCount <= 3);
  }

  public TintasGame(TintasGame other)
  {
    super(other);
    counts = new int[other.counts.length][];
    for (int i =0; i < counts.length; i++) counts[i] = other.counts[i].clone();
    board = other.board.clone();
    lastCell = other.lastCell;
    lastCol = other.lastCol;
  }

  @Override
  public TintasGame deepCopy()
  {
    return new TintasGame(this);
  }
  
  //-------
  //-- Game Play
  //-------
  
  @Override
  public List<ActionInstance> generateActions()
  {
    // The action list is cached and built once per state.
    if (!actions.isEmpty()) return actions;
    
    if (lastCell >=0)
    {
      // The first occupied cell along each ray can be taken
      for (int[] ray: topology.radials()[lastCell])
      for (int cell : ray)
      {
        if (board[cell] == 0) continue;
        // Only the nearest piece on each ray can be taken; farther pieces are shadowed, and when
        // lastCol is set the nearest piece must match it.
        if ((lastCol == -1) || (lastCol == board[cell])) actions.add(new Translate(lastCell, cell));
        break;
      }
      // A pass is offered only during a continuation, never as the opening move of a turn.
      if (lastCol != -1) actions.add(new VoluntaryPass());   // NOP
    }
    
    // Is this the first move?
    if (actions.size() == 0)
    {
      for (int cell =0; cell < board.length; cell++)
      {
        if (board[cell] != 0) actions.add(new Add(cell));
      }
    }

    return actions;
  }
  
  @Override
  public void applyAction(ActionInstance ai)
  {
    if (ai instanceof Add)
    {
      Add add = (Add) ai;
      int cell = add.cell();
      int colour = board[cell];
      // Seven of one colour means the whole colour was collected, which wins at once.
      if (++counts[mover][colour] >= 7)
        winner = mover;
      else
      {
        // When the last piece leaves the board the majority rule decides the game.
        if (--counts[0][0] == 0)
          calcWinner();
      }
      board[cell] = 0;
      lastCell = cell;
      lastCol = -1;
      advancePlayer(); 
    }
    else
    {
      if (!ai.isPass())
      {
        Translate trans = (Translate) ai;
        int to = trans.getTo();
        int colour = board[to];
        if (++counts[mover][colour] >= 7)
          winner = mover;
        else
        {
          if (--counts[0][0] == 0)
            calcWinner();
        }
        board[to] = 0;
        lastCell = to;
        // The same player continues only if another piece of this colour can be reached
        boolean canMove = false;
        for (int[] ray: topology.radials()[lastCell])
        {
          for (int cell : ray)
          {
            if (board[cell] != 0)
            {
              // The turn continues only if the nearest piece on some ray has the colour just
              // taken.
              canMove |= colour == board[cell];
              break;
            }
          }
          if (canMove) break;
        }
        if (canMove)
          lastCol = colour;
        else
        {
          lastCol = -1;
          advancePlayer();
        }
      }
      else  
      {
        lastCol = -1;
        advancePlayer();
      }
    }
  }

  /**
   * Player 1 wins by holding at least 4 pieces in at least 4 colours, otherwise player 2 wins.
   */
  private void calcWinner()
  {
    int p1count = 0;
    // Only player 1 is tested; if player 1 lacks four colours of four or more, player 2 wins by
    // default.
    for (int c = 1; c <= COLOUR_COUNT; c++)
      if (counts[1][c] >= 4) p1count++;
    winner = (p1count >= 4) ? 1 : 2;
  }
  //------
  //-- Skins
  //------
  
  @Override
  public List<DrawableItem> drawables(Object resolver)
  {
    List<DrawableItem> results = super.drawables(resolver);
    
    if (lastCell >= 0)
      results.add(new DrawableItem(lastCell, XSkin.key(2)));
    
    for (int cell = 0; cell < board.length; cell++)
    {
      if (board[cell] != 0)
        results.add(new DrawableItem(cell, ColorPieceSkin.key(board[cell])));
    }
    
    // Render the counts for each player
    for (int c =0; c < COLOUR_COUNT; c++)
    {
      // Count displays use three extra cells per colour after the board cells: player 1 count,
      // colour swatch, player 2 count.
      int cell = board.length + c*3;
      int col1 = 0;
      int col2 = 0;
      // Whichever player holds four or more of a colour is highlighted with their own colour;
      // player 2's check runs second.
      if (counts[1][c+1] >= 4) { col1 = 2; col2 = 1; }
      if (counts[2][c+1] >= 4) { col1 = 1; col2 = 2; }
      results.add(new DrawableItem(cell, NumberSkin.key(counts[1][c+1], col1)));
      results.add(new DrawableItem(cell+1, ColorPieceSkin.key(c+1)));
      results.add(new DrawableItem(cell+2, NumberSkin.key(counts[2][c+1], col2)));
    }
    
    return results;
  }

  //------
  //-- Display
  //------
  
  @Override
  public int[] getOwnedPieceCounts()
  {
    int[] count = new int[numPlayers+1];
    for (int cell = 0; cell < board.length; cell++)
    {
      if (board[cell] != 0) count[0]++;
    }
    for (int c =0; c < COLOUR_COUNT; c++)
    {
      count[1] += counts[1][c+1];
      count[2] += counts[2][c+1];
    }
    return count;
  }
  
  @Override
  public String getPlayerName(int playerId)
  {
    return "Player " + playerId;
  }

  @Override
  public String stateDescription()
  {
    TintasColours[] colours = TintasColours.values();
    StringBuilder sb = new StringBuilder();
    if (winner != 0)
    {
      sb.append(super.stateDescription());
    }
    else
    {
      if (lastCol != -1)
        sb.append(getPlayerName(mover) + " to move to " + colours[lastCol-1].fullName + " or pass");
      else
        sb.append(getPlayerName(mover) + " to move");
    }

    sb.append("\np1 : {");
    for (int c = 1; c <= COLOUR_COUNT; c++)
    {
      sb.append(colours[c-1].shortName + "=" + counts[1][c] + (c < COLOUR_COUNT ? "," : ""));
    }
    sb.append("}\np2 : {");
    for (int c = 1; c <= COLOUR_COUNT; c++)
    {
      sb.append(colours[c-1].shortName + "=" + counts[2][c] + (c < COLOUR_COUNT ? "," : ""));
    }
    sb.append("}");
    
    return sb.toString();
  }

  //-------
  //-- Skins
  //-------
  
  @Override
  public List<Skin> skins()
  {
    List<Skin> skins = super.skins();
    skins.add(new ColorPieceSkin());
    skins.add(new XSkin());
    skins.add(new NumberSkin());
    return skins;
  }
  
  //-----
  //-- Pass
  //-----
  
  @Override
  public void nullMove()
  {
    // A null move ends any pending continuation before the turn passes.
    lastCol = -1;
    defaultNullMove();
  }

}
