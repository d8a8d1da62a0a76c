/*
 * Generates leaper moves that finish on the other board: each shift is turned by the owner's
 * orientation and applied to the piece's grid position, and the resulting cell is passed through
 * ChessGenUtils.aliceShift before being cached per owner and cell. generate and threaten both walk
 * that cached map and shift each entry again to get the intermediate cell. They test the
 * intermediate and landing cells separately and add each move as a two-cell path. init must run
 * before any other call, because getJumpMap reads the cache array that init stores in
 * game.data.extras.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * A generator which has directions to leap jump.
 */
public final class AliceJumper implements Generator
{

    // ------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------
    private final int[][] shifts;

    /**
     * Create an instance which jumps relative to its orientation
     * 
     * @param shifts {x,y} arrays, relative to side owning piece
     */
    public AliceJumper(final int[][] shifts)
    {
        // Shifts are kept unrotated and turned for the owner only when read, so one instance
        // serves every player.
        this.shifts = shifts;
    }

    // ------------------------------------------------------------------
    // IMPLEMENTATION
    // ------------------------------------------------------------------
    /**
     * @{inheritDoc
     */
    @Override
    public final void generate(final ChessEngine game, final PieceState jumper, final boolean isInCheck, final boolean justOne)
    {
        final int from = jumper.cell;
        final int who = jumper.owner;

        // The map is cached, so repeat calls for the same owner and cell reuse the board built on
        // first use.
        final IBitBoard2D jumps = getJumpMap(game, who, from);
        for (int end = jumps.nextSetBit(0); end >= 0; end = jumps.nextSetBit(end + 1))
        {
            // Each set bit is already a shifted landing cell, and shifting it once more yields
            // via, the cell tested for emptiness or capture before landing on end.
            final int via = ChessGenUtils.aliceShift(game.topology(),end);
            if (game.isLegalPassiveEndpoint(jumper, end) && game.isLegalPassiveEndpoint(jumper, via))
            {
                // Quiet jump: both via and end must pass isLegalPassiveEndpoint.
                game.addMultiMove(jumper, from, new int[] { via, end });
            }
            else if (game.canCapture(jumper, via) && game.isLegalPassiveEndpoint(jumper, end))
            {
                // A capture is judged on the jumped-to cell, and the counterpart on the other
                // board must be free before the move is added.
                game.addMultiMove(jumper, from, new int[] { via, end });
            }
        }
    }


    /**
     * @{inheritDoc
     */
    @Override
    public final void threaten(final ChessEngine game, final PieceState jumper, final ThreatMap threatMap)
    {
        final int from = jumper.cell;
        final int who = jumper.owner;

        threatMap.piecePresent(jumper);

        final IBitBoard2D jumps = getJumpMap(game, who, from);
        for (int end = jumps.nextSetBit(0); end >= 0; end = jumps.nextSetBit(end + 1))
        {
            final int via = ChessGenUtils.aliceShift(game.topology(),end);

            // via is marked as attacked and end only as threatened, so the threat map keeps the
            // capture cell apart from the relocation cell.
            threatMap.attack(jumper, via);
            threatMap.threaten(jumper, end);

            if (game.isLegalPassiveEndpoint(jumper, end) && game.isLegalPassiveEndpoint(jumper, via))
            {
                // Only a jump whose via and end are both legal passive endpoints counts as a
                // reachable move; capture jumps are not recorded as moves here.
                threatMap.moveTo(jumper, end);
            }
        }

    }

    /**
     * Calculates the screen/topology x shift from board relative coordinates
     * 
     * @param who
     * @param dx
     * @param dy
     * @return
     */
    private final static int transformX(int who, int dx, int dy)
    {
        // orientation depends on the owning player
        switch (who)
        {
            // Player 1 uses shifts unchanged, player 2 negates them, and players 3 and 4 swap the
            // axes; for shift {1,2} the x part is +1 for who 1, -1 for who 2, +2 for who 3 and -2
            // for who 4.
            case 1:
                return dx;
            case 2:
                return -dx;
            case 3:
                return dy;
            case 4:
                return -dy;
            default:
                return dx;
        }
    }

    /**
     * Calculates the screen/topology y shift from board relative coordinates
     * 
     * @param who
     * @param dx
     * @param dy
     * @return
     */
    private final static int transformY(int who, int dx, int dy)
    {
        // orientation depends on the owning player
        switch (who)
        {
            // Pairs with transformX; for shift {1,2} the y part is +2 for who 1, -2 for who 2, +1
            // for who 3 and -1 for who 4.
            case 1:
                return dy;
            case 2:
                return -dy;
            case 3:
                return dx;
            case 4:
                return -dx;
            default:
                return dx;
        }
    }

    /**
     * @{inheritDoc
     */
    @Override
    public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
    {
    	// Returns the cached board itself whatever pieceType and isAttacks are, so a caller that
    	// modifies it alters the cache.
    	return getJumpMap(game, who, from);
    }

    /**
     * Gets, and caches, the jump {@link IBitBoard2D} map for this jumper+owner+cell
     * 
     * @param who
     * @param from
     * @return
     */
    private final IBitBoard2D getJumpMap(final ChessEngine game, final int who, final int from)
    {
        // Indexed [owner][cell], with owner rows running from 0 to numPlayers as sized in init.
        final IBitBoard2D[][] jumpMap = (IBitBoard2D[][]) game.data.extras.get(this);
        final Topology t = game.topology();

        // Built lazily on the first request for this owner and cell.
        if (jumpMap[who][from] == null)
        {
            jumpMap[who][from] = game.data.bbContext.createBitBoard2D();
            final int[] pos = t.getCell(from).gridPos;

            for (final int[] shift : shifts)
            {
                final int x = pos[0] + transformX(who, shift[0], shift[1]);
                final int y = pos[1] + transformY(who, shift[0], shift[1]);
                // Targets for which onBoard fails are dropped, so cells near the edge get fewer
                // entries.
                if (t.onBoard(x, y))
                {
                    // The cached bit is the shifted cell, not the grid target, which is why
                    // generate and threaten shift it again.
                    jumpMap[who][from].set(ChessGenUtils.aliceShift(t, t.calcCellId(x, y)));
                }
            }
        }

        return jumpMap[who][from];
    }

    /**
     * @{inheritDoc
     */
    @Override
    public final void init(final ChessImmutables data, final Topology t)
    {
    	// One row per player number plus index 0, by every cell; all entries start null and are
    	// filled by getJumpMap.
    	final IBitBoard2D[][] jumpMap = new IBitBoard2D[data.numPlayers+1][t.cellCount()];
    	data.extras.put(this, jumpMap);
    }


    /**
     * @{inheritDoc
     */
    @Override
    public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
    {
        description.append("Leaps over intervening pieces.<br/>");
        description.append("From the 1st player's perspective, can make the following jumps:<br/>");
        boolean first = true;
        for (final int[] shift : shifts)
        {
            if (!first)
            {
                description.append(",");
            }
            first = false;
            final int dx = transformX(who, shift[0], shift[1]);
            final int dy = transformY(who, shift[0], shift[1]);
            // Each shift prints as {dx,dy} with a plus sign only on positive values; shift {1,-2}
            // for who 1 prints {+1,-2}, and a zero prints as 0.
            description.append("{").append(dx > 0 ? "+" : "").append(dx).append(",").append(dy > 0 ? "+" : "").append(dy)
                    .append("}");
        }

        description.append("<br/>Relocates to the other board after movement/capture.");
    }


	/**
	 * Leaves the shared rules unchanged.
	 */
	@Override
	public void modifyRules(ChessImmutables mut) {
	}
}
