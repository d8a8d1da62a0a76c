/*
 * Runs a two-player game of sliding pieces and shots. Each turn is three actions, tracked by
 * histCount%3: a piece slides over empty cells, then that piece shoots twice along its lines. The
 * mover changes only after the third action, when lastPiece is reset to -1. board holds the whole
 * position (0 empty, 1 or 2 a player's piece, -1 a cell shot once, -2 shot twice), pieces holds
 * each piece's cell, and singles holds the once-shot cells that may be shot again. The first turn
 * is unrestricted, but later turns must move in relation to the singles and re-shoot one of them.
 */
package game.rey_alicea;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.HalfXSkin;
import world.piece.skin.XSkin;
import world.piece.skin.chess.ChessImageSkin;

public class MultiShot extends BaseGame
{
    /**
     * Pieces per player; player 1's pieces sit at indices 0..3 of pieces and player 2's at 4..7.
     */
    private static final int PIECE_COUNT = 4;
    /**
     * A shot at one cell; applyAction reads the target through cell().
     */
    private static final class Shoot extends Add
    {
        public Shoot(final int cell)
        {
            super(cell);
        }
    }
    /**
     * A slide whose from value is the mover's own piece number (0..3), not a cell; the real start
     * cell is looked up only when asked for.
     */
    private static final class MSMove extends Translate
    {
        public MSMove(final int from, final int to)
        {
            super(from, to);
        }

        @Override
        public int fromCell(final Domain resolver)
        {
            MultiShot game = (MultiShot) resolver;
            // Turns the piece number into an index in pieces using the mover's offset; for
            // example, piece 2 of player 2 is index 6.
            return game.pieces[getFrom()+OFFSETS[game.mover]];
        }

        @Override
        public int toCell(final Domain resolver)
        {
            return getTo();
        }
    }
    /**
     * Start index in pieces for each player: player 1 starts at 0 (the array default) and player 2
     * at PIECE_COUNT.
     */
    static final int[] OFFSETS = new int[3];
    static
    {
        OFFSETS[0]=-1;
        OFFSETS[2]=PIECE_COUNT;
    }
    /**
     * Cells of the two single shots, or -1; updated on shoot.
     */
    protected int[] singles = {-1,-1};
    /**
     * Piece moved in the first leg of the current turn, or -1.
     */
    protected int lastPiece = -1;
    protected int[] board;
    /**
     * Cell of each piece, indexed by piece number plus OFFSETS[owner], and kept in step with board
     * by applyAction.
     */
    protected int[] pieces;

    public MultiShot()
    {
        super();
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        // Both arrays are allocated before processMglStartSection runs, so any setPiecesForOwner
        // call it makes has arrays to write into.
        int numCells = topology.cellCount();
        board = new int[numCells];
        pieces = new int[2*PIECE_COUNT];
        processMglStartSection(json);
    }
    
    @Override
        public void setPiecesForOwner(final int owner,final String... posns)
        {
            // Positions fill consecutive slots from the owner's offset, so more than PIECE_COUNT
            // positions for player 1 would spill into player 2's slots.
            int pieceId = OFFSETS[owner];
            for (String s : posns)
            {
                final int cellId = topology.descriptionToCell(s).cellId;
                board[cellId] = owner;
                pieces[pieceId++] = cellId;
            }
        }
    
    public MultiShot(MultiShot target)
    {
        super(target);
        // The arrays are copied so the copy can change board and pieces without touching the
        // source; singles is copied element by element into the copy's own array.
        board = Arrays.copyOf(target.board,target.board.length);
        pieces = Arrays.copyOf(target.pieces,target.pieces.length);
        singles[0] = target.singles[0];
        singles[1] = target.singles[1];
        lastPiece = target.lastPiece;
    }

    @Override
    public boolean isTerminal()
    {
        try
        {
            if(winner!=0)
                return true;
            if(numActions()!=0)
                return false;
            // A mover with no legal action loses: 3^mover turns 1 into 2 and 2 into 1.
            winner = 3^mover;
            return true;
        }
        catch (Exception e)
        {
            // Any failure while counting actions is printed, and the position is then treated as
            // over.
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public String stateDescription()
    {
        if (isTerminal())
            return super.stateDescription();
        StringBuilder sb = new StringBuilder();
        // Player 1 is named White here and player 2 Black; lastPiece is non-negative only between
        // the move and the last shot.
        sb.append(mover==1? "White to " : "Black to ");
        sb.append(lastPiece>=0? "shoot " : "move");
        return sb.toString();
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        if (actions.size()>0)
            return actions;
        // First action of the first turn: each cell that any of the mover's pieces can reach by
        // sliding over empty cells, in any direction, is a legal destination. An adjacency of -1
        // marks the board edge and ends the slide.
        if (histCount==0)
        {
            // generate leg-1 actions
            for(int pieceId=0;pieceId<PIECE_COUNT;++pieceId)
            {
                for(int d=0;d<topology.numDirections();++d)
                {
                    int cell = pieces[pieceId+OFFSETS[mover]];
                    cell = topology.adjacencies()[cell][d];
                    for(;cell>=0 && board[cell]==0;cell=topology.adjacencies()[cell][d])
                    {
                        actions.add(new MSMove(pieceId,cell));
                    }
                }
            }
            return actions;
        }
        // Second action of the first turn: the first single may land on any empty cell in line
        // with the piece just moved.
        if(histCount==1)
        {
            // generate leg-2 actions: shoot any empty cell in line of the moved piece
            for(int d=0;d<topology.numDirections();++d)
            {
                int cell = pieces[lastPiece+OFFSETS[mover]];
                for(cell = topology.adjacencies()[cell][d];cell>=0 && board[cell]==0;cell=topology.adjacencies()[cell][d])
                {
                    actions.add(new Shoot(cell));
                }
            }
            return actions;
        }
        // subsequent turns consist of legs of 3
        switch(histCount%3)
        {
        // shadows is a per-cell bit mask over global piece indices 0..7. Cells reached by an empty
        // ray from a single get 255, which allows every piece. Where such a ray stops on one of
        // the mover's pieces, the empty cells beyond that piece in the same direction get only
        // that piece's bit.
        case 0:
            // first leg generates moves toward shadow
            
            int[]shadows = new int[topology.cellCount()];
            for(int s=0;s<=1;++s)
            {
                for(int d=0;d<topology.numDirections();++d)
                {
                    int cell = singles[s];
                    for(cell=topology.adjacencies()[cell][d];cell>=0 && board[cell]==0;cell=topology.adjacencies()[cell][d])
                    {
                        shadows[cell]=255;
                    }
                    if(cell>=0 && board[cell]==mover)
                    {
                        int piece=0;
                        // Finds the global index of the piece on this cell; it must be present,
                        // because the cell holds one of the mover's pieces.
                        for(;piece<pieces.length && pieces[piece]!=cell; ++piece)
                        {
                        }
                        for(cell=topology.adjacencies()[cell][d];cell>=0 && board[cell]==0;cell=topology.adjacencies()[cell][d])
                        {
                            if(board[cell]==0)
                                shadows[cell]|=(1<<piece);
                        }
                    }
                }
            }
            
            // A piece may end only on a cell it can slide to whose mask includes its own bit; for
            // example, player 2's piece 1 needs bit 1<<5.
            for(int pieceId=0;pieceId<PIECE_COUNT;++pieceId)
            {
                for(int d=0;d<topology.numDirections();++d)
                {
                    int p = pieceId+OFFSETS[mover];
                    int pflag = 1<<p;
                    int cell = pieces[p];
                    for(cell=topology.adjacencies()[cell][d];cell>=0 && board[cell]==0;cell=topology.adjacencies()[cell][d])
                    {
                        if((shadows[cell] & pflag)!=0)
                            actions.add(new MSMove(pieceId,cell));
                    }
                }
            }
            break;
        // Second action of a later turn: from the moved piece, look past empty cells in each
        // direction; the first occupied cell is a target only if it is one of the two singles.
        case 1:
            for(int d=0;d<topology.numDirections();++d)
            {
                int cell = pieces[lastPiece+OFFSETS[mover]];
                for(cell=topology.adjacencies()[cell][d];cell>=0 && board[cell]==0;cell=topology.adjacencies()[cell][d])
                {}
                if(cell>=0)
                    if(cell==singles[0]||cell==singles[1])
                        actions.add(new Shoot(cell));
            }
            break;
        // Third action, and also the second single of the first turn (histCount 2): any empty cell
        // in line with the moved piece can be shot.
        case 2:
            // shoot any empty cell in line of the moved piece
            for(int d=0;d<topology.numDirections();++d)
            {
                int cell = pieces[lastPiece+OFFSETS[mover]];
                for(cell=topology.adjacencies()[cell][d];cell>=0 && board[cell]==0;cell=topology.adjacencies()[cell][d])
                {
                    actions.add(new Shoot(cell));
                }
            }
            break;
        
        }
        return actions;
    }

    @Override
    public void applyAction(final ActionInstance ai)
    {
        switch(histCount%3)
        {
        case 0:
        {
            MSMove act = (MSMove)ai;
            // getFrom is the piece number. lastPiece keeps it for the two shots that follow, and
            // its hash marker stays in until the third action removes it.
            int pieceId = act.getFrom()+OFFSETS[mover];
            int from = pieces[pieceId];
            board[from] = 0;
            board[act.getTo()] = mover;
            pieces[pieceId] = act.getTo();
            lastPiece = act.getFrom() ;
            hash ^= hashes[0][lastPiece];
            hash ^= hashes[mover][from] ^ hashes[mover][act.getTo()];
            break;
        }
        case 1:
        {
                Shoot act = (Shoot)ai;
                int cell = act.cell();
                // On the first turn this shot records the first single. Later it must hit a
                // single, and that slot is cleared because the cell becomes a double.
                if(histCount==1)
                    singles[0]=cell;
                else if(cell==singles[0])
                    singles[0]=-1;
                else if(cell==singles[1])
                    singles[1]=-1;
                // An empty cell becomes -1 and uses hash row 3; a cell already shot goes one lower
                // and uses row 4.
                if(board[cell]==0)
                {
                    hash ^= hashes[3][cell];
                    board[cell]-=1;
                }
                else
                {
                    hash ^= hashes[4][cell];
                    board[cell]-=1;
                }
        break;
        }
        case 2:
        {
            Shoot act = (Shoot)ai;
            int cell = act.cell();
            // On the first turn this is the second single; later the new shot refills whichever
            // slot the previous shot cleared, checking slot 0 first.
            if(histCount==2)
                singles[1]=cell;
            else if(singles[0]==-1)
                singles[0]=cell;
            else if(singles[1]==-1)
                singles[1]=cell;
            
            if(board[cell]==0)
            {
                hash ^= hashes[3][cell];
                board[cell]-=1;
            }
            else
            {
                hash ^= hashes[4][cell];
                board[cell]-=1;
            }
            // Removes the mid-turn marker added at the move, which ends the turn.
            hash ^= hashes[0][lastPiece];
            lastPiece = -1;
        }
        }

        // The player changes only after the third action, because lastPiece is reset only there.
        if(lastPiece==-1)
        {
            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];
        }
    }

    @Override
    public MultiShot deepCopy()
    {
        return new MultiShot(this);
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        // A cell shot once is drawn as a half X and a cell shot twice as a full X; pieces use
        // chess images keyed by owner.
        List<DrawableItem> results = super.drawables(resolver);
        for (int cell : topology.liveCells())
        {
            switch(board[cell])
            {
            case -2 : 
                results.add(new DrawableItem(cell, XSkin.key(0)));
                break;
            case -1 : 
                results.add(new DrawableItem(cell, new StringBuilder().append(HalfXSkin.class.getSimpleName()).append("#").append(0).toString()));
                break;
            case 1:
            case 2 : 
                results.add(new DrawableItem(cell, ChessImageSkin.key(board[cell], 1)));
                break;
            default:
            }
        }
        return results;
    }

    @Override
    protected void initHashes()
    {
        // Hash rows: 0 for the mid-turn piece, 1 and 2 for players, 3 and 4 for shots.
        initHashes(numPlayers + 3, topology.cellCount(), numPlayers+1);
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // count[0] totals shot cells of either kind, and the player entries count their pieces.
        int[] count = new int[numPlayers + 1];
        for (int cell : topology.liveCells())
        {
            switch(board[cell])
            {
            case -1 :
            case -2:
                ++count[0];
                break;
            case 1 : 
                ++count[1];
                break;
            case 2 : 
                ++count[2];
                break;
            default:
            }
        }
        return count;
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new ChessImageSkin());
        skins.add(new XSkin());
        skins.add(new HalfXSkin());
        return skins;
    }

    @Override
    public void nullMove()
    {
        // Passes the turn without an action, swapping the player hash around advancePlayer; adding
        // 3 to histCount leaves histCount%3 unchanged.
        hash ^= phashes[mover];
        // The first turn, which lays the two singles, is left to the next player.
        if (histCount > 2)
            histCount += 3;
        advancePlayer();
        hash ^= phashes[mover];
        // Clears the cached actions and their hashes so the new mover's list is rebuilt.
        actions.clear();
        actionHashes = null;
    }
}
