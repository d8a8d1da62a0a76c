package game.st.xmaslights;

import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.StrictPlacementGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.NoughtSkin;

/*********************************************************************************************************************
 * 
 * Players claim cells on a tree of lights whose colours shift along each row every turn.
 * A player who holds a majority of four colours wins.
 * 
 *********************************************************************************************************************
 */
public class XmasLightsGame extends StrictPlacementGame
  {
  /**
   * Colour 0 is reserved, so random sequences use only values 1..7.
   */
  private static final int NUM_COLOURS = 8;
  
  /** For each row, a random sequence of colours */
  private int[][] sequences;
  
  /** For each row and column, the cell id */
  private int[][] cells;
  
  /**
   * How many cells in the whole tree start with each colour; a majority of colour c needs
   * colCounts[c]/2+1 pieces.
   */
  private int[] colCounts;
  
  /** The state of the board. Zero means empty, >0 is a player number */
  private int[] board;
  
  /** Half the rounded-up number of cells per colour; wins are checked only once enough moves have been made */
  private int winningScore;
  
  /** The cell descriptions for each row, top to bottom */
  private static final String[][] ROW_CELLS =
    {
    { "f9"                                                    },
    { "e8","f8","g8"                                          },
    { "d7","e7","f7","g7","h7"                                },
    { "d6","e6","f6","g6","h6"                                },
    { "c5","d5","e5","f5","g5","h5","i5"                      },
    { "c4","d4","e4","f4","g4","h4","i4"                      },
    { "b3","c3","d3","e3","f3","g3","h3","i3","j3"            },
    { "b2","c2","d2","e2","f2","g2","h2","i2","j2"            },
    { "a1","b1","c1","d1","e1","f1","g1","h1","i1","j1","k1"  }
    };

  // Steps each row's colour sequence shifts per turn
  private static final int[] SHIFTS = {0,-1,1,0,-1,1,0,-1,1};

  /*********************************************************************************************************************
   * Default constructor.
   *********************************************************************************************************************
   */
  public XmasLightsGame()
    {
    }
  
  /*********************************************************************************************************************
   * @throws FactoryException 
   * @see game.BaseGame#init(java.lang.Object, java.lang.Object)
   *********************************************************************************************************************
   */
  @Override
  public void init(final Object resolver, final Object json) throws FactoryException
    {
    super.init(resolver, json);
    
    // Seeded from the game seed so that every copy and replay gets the same colour sequences.
    final Random rand = new Random(seed);
    
    this.sequences = new int[ROW_CELLS.length][];
    this.cells = new int[ROW_CELLS.length][];
    this.colCounts = new int[NUM_COLOURS];
    
    clearEmpties();
    
    for(int r=0; r<sequences.length; ++r)
      {
      sequences[r] = new int[ROW_CELLS[r].length];
      cells[r] = new int[ROW_CELLS[r].length];
      for(int c=0; c<sequences[r].length; ++c)
        {
        // Values run 1..NUM_COLOURS-1; 0 never appears, which keeps the "col > 0" checks true.
        this.sequences[r][c] = 1 + rand.nextInt(NUM_COLOURS-1);
        this.cells[r][c] = topology.descriptionToCell(ROW_CELLS[r][c]).cellId;
        
        // Each tree cell becomes a legal empty cell for placement; cells not listed in ROW_CELLS
        // are never offered.
        pushEmpties(cells[r][c]);
        
        // Counts are taken from the initial layout; shifting only rotates a row, so per-colour
        // totals stay fixed.
        this.colCounts[sequences[r][c]]++;
        }
      }
    
    this.board = new int[topology.cellCount()];
    // With 55 cells and 8 colours this gives (55+7)/8 = 7, halved to 3.
    this.winningScore = ((topology.cellCount() + NUM_COLOURS - 1 ) / NUM_COLOURS) / 2;  // Cells per colour rounded up, halved
    
    // Player 1 always moves first.
    this.mover = 1;  // White goes first
    }
  
  /*********************************************************************************************************************
   * @see game.BaseGame#stateDescription()
   *********************************************************************************************************************
   */
  @Override
  public String stateDescription()
    {
    if (winner != 0)
      return super.stateDescription();
    
    return "Claim a majority of any colour to win\n" + super.stateDescription();
    }
  
  /*********************************************************************************************************************
   * Copy constructor.
   *********************************************************************************************************************
   */
  public XmasLightsGame(final XmasLightsGame that)
    {
    super(that);
    this.board = that.board.clone();
    // Rows, cell ids and counts are shared between copies and must not be written after init.
    this.sequences = that.sequences;  // Immutable, so doesn't need cloning
    this.cells = that.cells;          // Immutable, so doesn't need cloning
    this.winningScore = that.winningScore;
    this.colCounts = that.colCounts;
    }
  
  /*********************************************************************************************************************
   * @see aiai.core.domain.Domain#deepCopy()
   *********************************************************************************************************************
   */
  @Override
  public XmasLightsGame deepCopy()
    {
    return new XmasLightsGame(this);
    }
  
  /*********************************************************************************************************************
   * @see aiai.core.domain.Domain#skins()
   *********************************************************************************************************************
   */
  @Override
  public List<Skin> skins()
    {
    final List<Skin> skins = super.skins();
    skins.add(new NoughtSkin());  // Standard
    skins.add(new LightPieceSkin());  // Bespoke
    return skins;
    }
  
  /*********************************************************************************************************************
   * @see aiai.core.domain.Domain#drawables()
   *********************************************************************************************************************
   */
  @Override
  public List<DrawableItem> drawables(final Object resolver)
    {
    final List<DrawableItem> results = super.drawables(resolver);
    
    System.out.println("Board type is " + skin.getClass().getName());
    final int numCells = topology.cellCount();
    for(int r=0; r<sequences.length; ++r)
      for(int c=0; c<sequences[r].length; ++c)
        {
        final int cell = cells[r][c];
        // Colour shown is the one in force after the latest move, hence histCount-1.
        final int col = getColour(r, c, histCount-1);
        
        if (col>0)
          results.add(new DrawableItem(cell, LightPieceSkin.key(col)));
        }
        
    // Owner markers are drawn after the lights so they sit on top.
    for(int cell=0; cell<numCells; ++cell)
      {
      final int owner = board[cell];
      if (owner != 0)
        results.add(new DrawableItem(cell, NoughtSkin.class.getSimpleName() + "#" + owner));
      }
    
    return results;
    }
  
  /*********************************************************************************************************************
   * @see aiai.core.domain.BasePieceGrid#getOwnedPieceCounts()
   *********************************************************************************************************************
   */
  @Override
  public int[] getOwnedPieceCounts()
    {
    return super.countPieces(board);
    }
  
  /*********************************************************************************************************************
   * Get the current colour of a particular piece at a particular time 
   *********************************************************************************************************************
   */
  private final int getColour(final int row, final int col, final int turns)
    {
    // Each row rotates by SHIFTS[row] steps per turn; Java's remainder can be negative, so it is
    // corrected below. For a 3-cell row with shift -1 at turn 4, col 0 gives -4 % 3 = -1, then 2.
    int index = (col + (turns * SHIFTS[row])) % sequences[row].length;
    if (index < 0)
      index += sequences[row].length;
      
    return sequences[row][index];
    }

  /*********************************************************************************************************************
   * @see game.StrictPlacementGame#applyActionForCell(int)
   *********************************************************************************************************************
   */
  @Override
  public void applyActionForCell(final int cell)
    {
    board[cell] = mover;
    
    // With winningScore 3 the check starts once histCount exceeds 5; earlier no colour majority is
    // thought reachable.
    if (histCount > (2 * winningScore) - 1)
      checkWinner();
    
    advancePlayer();
    }
  
  /*********************************************************************************************************************
   * See if somebody has won the game.
   *********************************************************************************************************************
   */
  private void checkWinner()
    {
    // The number of pieces with each colour
    final int[][] pcols = new int[numPlayers+1][NUM_COLOURS];
    final int[] counts = new int[numPlayers+1];
    final boolean[] colsClaimed = new boolean[NUM_COLOURS];
    
    for(int r=0; r<sequences.length; ++r)
      for(int c=0; c<sequences[r].length; ++c)
        {
        final int cell = cells[r][c];
        final int owner = board[cell];
        if (owner != 0)
          {
          // Colours are read at the current histCount, one shift ahead of what drawables shows.
          final int col = getColour(r, c, histCount);
          
          // Once any player reaches a majority in a colour it is marked claimed, so no other
          // player can also score it.
          if (col > 0 && colsClaimed[col] == false && ++pcols[owner][col] >= ((colCounts[col] / 2) + 1))  // Pre-increment counts this piece first
            {
            // The numbers of pieces we have of this colour means we now have a majority
            colsClaimed[col] = true;  // Stop us counting it again
            counts[owner]++;
            }
          }
        }
    
    // Now see if either player has the required number of colours
    if (counts[1] >= 4)
      winner = 1;
    else if (counts[2] >= 4)
      winner = 2;
    }
  }
