package game.nestor.green;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.Translate;

import java.util.List;

/**
   The base Green rules but where pieces are not added
   but simply translated around until neither player can
   make a legal translation.
*/

public class GreenestGame extends GreenGame
{
  // On deck
  public GreenestGame()
  {
  }


  /**
   * Copies all state through the GreenGame copy constructor; this class adds no fields of its own.
   */
  public GreenestGame(final GreenestGame o)
  {
    super(o);
  }


  @Override public GreenestGame deepCopy()
  {
    return new GreenestGame(this);
  }


  @Override public List<ActionInstance> generateActions()
  {
    // Actions are cached until the state changes, so a non-empty list is returned as is.
    if (actions.size()>0) return actions;

    for(int cell = 0; cell < board.length; cell++)
    if (board[cell] != 0)
    for(final int[] ray : topology.radials()[cell])
    for(final int scell : ray)
    if (board[scell] == CAPTURES[board[cell]])
      {
      // A piece slides along each ray past empty cells and stops at the first occupied cell, which
      // it may take only if it holds the piece named by CAPTURES.
      final long relHash = calcHash(cell,scell);
      actions.add(new Translate(relHash,cell,scell));
      break;
      }
    else if (board[scell] != 0)
      break;

    // If we cannot move then we should pass
    if (actions.isEmpty())
      {
      // The pass hash swaps the mover and the consecutive-pass count, so the hash for a pass
      // tracks both turn and pass streak.
      final long relHash = phashes[mover]^phashes[peekNextPlayer()]^
                           cphashes[consecutivePasses]^cphashes[consecutivePasses+1];
      actions.add(new ForcedPass(relHash));
      }

    return actions;
  }

  @Override public int mcScore(final int who)
  {
    return who == winner ? 1 : -1;
  }

  @Override void decideWinner()
  {
    // A game that lasts exactly 35 moves is a win for the solver; any other length ends with code
    // -3, shown through STATE_DESCRIPTIONS.
    if (histCount == 35)
      winner = mover;
    else
      winner = -3;
  }


  @Override public String stateDescription()
  {
    if (winner!=0)
      if (winner <= 0)
        return STATE_DESCRIPTIONS[-winner];
      else
        return getPlayerName(winner) + (winner>0?" won":" lost");
    else
      return getPlayerName(mover) + " to move";
  }


  /**
   * Only records the last player; the mover is left unchanged, which matches peekNextPlayer
   * returning the current mover.
   */
  @Override public void advancePlayer()
  {
    lastPlayer = mover;
  }


  @Override public int peekNextPlayer()
  {
    return mover;
  }
}
