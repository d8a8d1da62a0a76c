/*
 * Decides whether to offer a resignation or a draw once a search node has a proven result. It
 * shows a yes/no dialog and, if accepted, ends the game through the domain wrapper. The
 * resignation and draw horizons are read from Context under "resignationHorizon" and
 * "drawHorizon". Offers are made only when the horizon is positive and the proven result lies
 * within that many moves, and each offer is logged whatever the answer.
 */
package aiai.gui.utility;

import aiai.Context;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.Result;

import javax.swing.JOptionPane;

import search.node.Node;
import search.node.SolvingNode;

public class Terminator
    {
    /**
     * A value of -1 turns the offer off, because an offer needs a horizon greater than zero; the
     * same holds for the draw default below.
     */
    public final static int DEFAULT_WIN_HORIZON = -1;
    public final static int DEFAULT_DRAW_HORIZON = -1;
    
    public static void checkForcedResult(DomainWrapper dw, Domain dom, Node n)
        {
        // Only solving nodes carry a proven score, so any other node type returns without doing
        // anything.
        if (n instanceof SolvingNode)
            {
            SolvingNode s = (SolvingNode)n;
            if (s.isKnown())
                {
                // The player who owns the proven score is the one who resigns in the loss branch
                // and the one who proposes in the draw branch.
                String doomedPlayer = dom.getPlayerName(s.scoreOwner());
                if (s.ownerLoses())
                    {
                    int horizon = Context.get("resignationHorizon",DEFAULT_WIN_HORIZON);
                    if (horizon > 0)
                        {
                        // For example, with a horizon of 3, a loss proven at depth 2 opens the
                        // dialog, while one at depth 5 shows nothing.
                        if (s.depth()<=horizon)
                            {
                            int response = JOptionPane.showConfirmDialog(null,doomedPlayer+" would like to resign now.","Lost position",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
                            if (response == JOptionPane.YES_OPTION)
                                {
                                dw.endGame(Result.LOSS_IN_N,s.scoreOwner(),"Loss in "+s.depth()+" for "+doomedPlayer);
                                }
                            // The offer is logged after the dialog whether it was accepted or
                            // declined.
                            dw.logOfferMade();
                            }
                        }
                    }
                else
                    {
                    // A known score in which the owner neither loses nor wins is treated as a
                    // draw.
                    if (!s.ownerWins())
                        {
                        int horizon = Context.get("drawHorizon",DEFAULT_DRAW_HORIZON);
                        if (horizon >0)
                            {
                            if (s.depth()<=horizon)
                                {
                                int response = JOptionPane.showConfirmDialog(null,doomedPlayer+" would like to offer a draw.","Drawn position",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
                                if (response == JOptionPane.YES_OPTION)
                                    {
                                    // A draw passes -1 as the player because no single side loses.
                                    dw.endGame(Result.DRAW_IN_N,-1,"Draw in "+s.depth());
                                    }
                                dw.logOfferMade();
                                }
                            }
                        }
                    }
                };
            };
        }
    }
