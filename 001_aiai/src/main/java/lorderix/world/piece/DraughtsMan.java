/*
 * A draughts piece that steps or jumps over a board topology, with jump chains and promotion to
 * king. setBoardProperties must run before any moves are generated, because it sets the forward
 * directions and the promotion region from the owner. addActions and hasActions build on canMove,
 * and applyAction moves, captures and promotes. After a capture, applyAction sets mustJump and
 * keeps the same agent to move while a further jump is open. hash(dom, ai) mirrors applyAction's
 * branches to predict the hash after a move without changing the board, drawing on static tables
 * shared by every DraughtsMan.
 */
package lorderix.world.piece;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.utility.FactoryException;
import aiai.core.world.topology.Topology;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import lorderix.Stateful;
import lorderix.action.ActionInstanceImpl;
import lorderix.action.BoardActionType;
import lorderix.action.DefaultActions;
import lorderix.agent.Agent;
import lorderix.game.MglGame;
import lorderix.world.board.Board;

import world.piece.skin.DraughtsManSkin;

/**
 * A simple draughts or chequers man, no simultaneous capture.
 * Data lumped into class and we don't have a distinct class for kings.
 */

public class DraughtsMan extends ActingPiece
{
    /**
     * Shared [owner][cell] tables, one for men and one for kings; mustJumpHash is XORed in while a
     * jump chain is pending.
     */
    static long        manHashes[][]  = null, kingHashes[][] = null;
    static long        mustJumpHash;
    /**
     * Directions start as the owner's forward directions and become "diagonal" on promotion;
     * copies share these arrays by reference.
     */
    int                _directions[], _promotionZone[];
    public boolean     isPromoted     = false;
    public boolean     mustJump       = false;

    private final int                 NO_MOVE                = 0;
    private final int                 STEP_MOVE              = 1;
    private final int                 JUMP_MOVE              = 2;
    /**
     * Its direction of -1 is what applyAction treats as passing, which ends the jump chain and
     * hands over the turn.
     */
    private final ActionInstanceImpl  PASS_CONTINUATION_MOVE = new ActionInstanceImpl(STEP_MOVE, this, DefaultActions.VOLUNTARY_PASS, -1, -1, null);

    public DraughtsMan()                              { super("piece.DraughtsMan");           }

    @Override
    public void setBoardProperties(Game game)
    {
        Topology tp = game.topology();
        // Owner 1 moves top-wards and is promoted in "top", owner 2 moves bottom-wards and is
        // promoted in "bottom", and any other owner throws.
        switch (owner)
        {
            case 1:
                _directions    = tp.findDirections("top-wards").directions;
                _promotionZone = tp.findRegion("top").cellIds;
                break;
            case 2:
                _directions    = tp.findDirections("bottom-wards").directions;
                _promotionZone = tp.findRegion("bottom").cellIds;
                break;
            default: throw new UnsupportedOperationException("Unknown owner" + owner);
        }
    }

    public DraughtsMan(DraughtsMan targ)
    {
        super(targ);

        _directions    = targ._directions;
        _promotionZone = targ._promotionZone;
        isPromoted     = targ.isPromoted;
        mustJump       = targ.mustJump;
    }

    @Override
    public void init(Object dom, Object gameDefn) throws FactoryException
    {
        super.init(dom, gameDefn);

        if (renderer == null)
            renderer = new DraughtsManSkin();

        int maxPlayerId  = ((Game)dom).numAgents() + 1;
        int numCells     = ((Game)dom).topology().cellCount();

        // All three values are regenerated together so the man, king and must-jump hashes always
        // come from the same build.
        if (manHashes == null || manHashes.length < maxPlayerId || manHashes[0].length < numCells)
        {
            manHashes  = newOwnerCellHash(maxPlayerId, numCells);
            kingHashes = newOwnerCellHash(maxPlayerId, numCells);
            mustJumpHash = ThreadLocalRandom.current().nextLong();
        }
    }

    @Override
    public void addActions(List<ActionInstance> actions, Domain dom)
    {
        if (cell < 0)
            return;

        int  moveType;
        for (int dirn : _directions)
        {
            moveType  = canMove((MglGame)dom, dirn);
            // At the start of a turn both steps and jumps are listed, so captures are not
            // compulsory. During a jump chain only jumps are listed, together with the pass added
            // below.
            if ((moveType == STEP_MOVE) && !mustJump || (moveType == JUMP_MOVE))
                actions.add(new ActionInstanceImpl(mustJump ? STEP_MOVE : (moveType == JUMP_MOVE) ? 5 : 10, this, BoardActionType.TRANSLATE, dirn, -1, null));
        }

        // The pass lets the player end a capture chain early.
        if (mustJump)
            actions.add(PASS_CONTINUATION_MOVE);
    }

    @Override
    public boolean hasActions(Domain dom)
    {
        if (cell < 0)
            return false;

        // A pending chain always offers at least the pass move.
        if (mustJump)
            return true;

        for (int dirn : _directions)
            if (canMove((MglGame)dom, dirn) != NO_MOVE)
                return true;

        return false;
    }

    protected int canMove(MglGame game, int dirn)
    {
        Board bd = game.board();
        // Neighbour off the board gives NO_MOVE, an empty neighbour gives STEP, and an own piece
        // gives NO_MOVE. An opponent gives JUMP only when the cell beyond it exists and is empty.
        int next = bd.nextCell(cell, dirn);
        if (next < 0)
            return NO_MOVE;
        int nowner = bd.cellOwner(next);
        if (nowner == 0)
            return STEP_MOVE;
        else if (nowner == owner)
            return NO_MOVE;
        int landing = bd.nextCell(next, dirn);
        if (landing >= 0 && bd.cellOwner(landing) == 0)
            return JUMP_MOVE;
        return NO_MOVE;
    }

    @Override
    public void applyAction(Domain dom, ActionInstance ai)
    {
        MglGame            game  = (MglGame)dom;
        int              dirn  = ((ActionInstanceImpl)ai).p1;
        // Cleared first, so every branch ends the chain unless a further jump is found below.
        mustJump               = false;
        if (dirn < 0)
        {
            game.nextAgent(true);
            return;
        }
        Board bd = game.board();
        int  next   = bd.nextCell(cell, dirn), landing;
        // The target is empty, so this is a step: move, maybe promote, and end the turn.
        if (bd.cellOwner(next) == 0)
        {
            bd.translate(cell, next, true);
            cell = next;
            checkPromote(game);
            game.nextAgent(true);
            return;
        }
        landing = bd.nextCell(next, dirn);
        // A jump: move to the landing cell, then remove the captured piece from the cell jumped
        // over.
        bd.translate(cell, landing, true);
        bd.remove(next, true);
        cell = landing;
        // Promotion ends the turn even if more captures would be possible from the landing cell.
        if (checkPromote(game))
        {
            game.nextAgent(true);
            return;
        }
        // Reversing straight back is excluded. If any other jump is open, mustJump is set and the
        // method returns without advancing the agent, so the same player moves again.
        for (int newDirn : _directions)
            if (newDirn != bd.topology().opp(dirn) && canMove(game, newDirn) == JUMP_MOVE)
            {
                mustJump = true;
                return;
            }
        game.nextAgent(true);
    }

    private boolean inZone(int nextCell)
    {
        for (int i = 0; i < _promotionZone.length; i++)
            if (_promotionZone[i] == nextCell) return true;

        return false;
    }

    /**
     * Judges a jump as if the move were already made, treating the vacated start cell and the
     * captured cell as empty. hash(dom, ai) needs this because the board still holds both pieces
     * at that point.
     */
    private boolean canJumpFrom(Board bd, int from, int dirn, int vacated, int captured)
    {
        int over = bd.nextCell(from, dirn);
        if (over < 0 || over == vacated || over == captured)
            return false;
        int nowner = bd.cellOwner(over);
        if (nowner == 0 || nowner == owner)
            return false;
        int land = bd.nextCell(over, dirn);
        return land >= 0 && (land == vacated || land == captured || bd.cellOwner(land) == 0);
    }

    private boolean checkPromote(Game game)
    {
        if (inZone(cell))
        {
            isPromoted   = true;
            // The king gets the topology's "diagonal" directions in place of the forward-only set,
            // and isPromoted switches hash() to kingHashes.
            _directions  = game.topology().findDirections("diagonal").directions;
            return true;
        }
        return false;
    }

    @Override
    public Stateful deepCopy() {    return new DraughtsMan(this);               }

    @Override
    public long hash()
    {
        long   result = isPromoted ? kingHashes[owner][cell] : manHashes[owner][cell];
        if (mustJump)
            result   ^= mustJumpHash;
        return result;
    }

    private static final long hash(int cell, boolean isPromoted, boolean mustJump, int owner, int toMove)
    {
        // Unlike the instance hash(), this also folds in the hash of the agent to move.
        long result = isPromoted ? kingHashes[owner][cell] : manHashes[owner][cell];
        if (mustJump)
            result  ^= mustJumpHash;
        result      ^= Agent.getHash(toMove);
        return result;
    }

    @Override
    public final long hash(Domain dom, ActionInstance ai)
    {
        // Each branch matches a branch of applyAction: pass, step, jump ending in promotion, jump
        // with a pending chain, and plain jump.
        int         dirn = ((ActionInstanceImpl)ai).p1;
        MglGame      game = (MglGame)dom;
        long      endHash = 0;
        if (dirn < 0)
        {
            endHash = hash(cell, isPromoted, false, owner, game.nextAgent(false));
            return endHash;
        }
        Board      bd = game.board();
        int      next = bd.nextCell(cell, dirn);
        if (bd.cellOwner(next) == 0)
        {
            // A step gives a king if the man is already promoted or is entering its promotion
            // zone.
            endHash = hash(next, isPromoted | inZone(next), false, owner, game.nextAgent(false));
            return endHash;
        }
        // The jump result starts from the board's hash for the captured cell, combined by XOR with
        // the piece's hash at the landing cell.
        endHash         = bd.hash(next);
        int landing     = bd.nextCell(next, dirn);
        if (!isPromoted && inZone(landing))
        {
            endHash  ^= hash(landing, true, false, owner, game.nextAgent(false));
            return endHash;
        }
        boolean contJump = false;
        // This checks jumps from landing, treating the start cell and the captured cell as empty.
        for (int newDirn : _directions)
            if (newDirn != bd.topology().opp(dirn) && canJumpFrom(bd, landing, newDirn, cell, next))
                contJump = true;
        if (contJump)
        {
            // A pending chain keeps the current agent, matching applyAction's early return without
            // nextAgent.
            endHash ^= hash(landing, isPromoted, true, owner, game.currentAgent());   // Agent has no change!
            return endHash;
        }
        endHash     ^= hash(landing, isPromoted, false, owner, game.nextAgent(false));
        return endHash;
    }

}
