/*
 * Plays a two-player connection game on up to 64 hex cells using four bitboards, one per colour
 * and piece type. A turn is two half-moves in which the mover plays a ring and a dot in either
 * order, by dropping or stepping them. generateActions builds and caches legal DuploAdd and
 * DuploMove actions from the bitboards. applyAction updates the bitboards, flood-fills the played
 * layer to test for a win and advances the turn flags. drawables renders the same state as pieces,
 * reserve markers and edge markers.
 */
package game.jmagm.duplohex;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

import world.piece.skin.XSkin;

public class DuploHexGame extends BaseGame {
    // 0 = white ring, 1 = black ring, 2 = white dots, 3 = black dots
    final long[] board = new long[4];
    /**
     * ORing this into a player's ring layer (0 or 1) gives that player's dot layer (2 or 3).
     */
    static final int DOT_OFFSET = 2;
    
    /**
     * These flags say which piece types the mover may still play; init sets both true, and
     * applyAction narrows them to the other type after the first half-move.
     */
    boolean isRingMove, isDotMove;
    
    public DuploHexGame() {}

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        isRingMove = true;
        isDotMove = true;
    }
        
    /**
     * Each layer keeps one bit per cell in a long, so a topology with more than 64 cells is
     * rejected here.
     */
    public DuploHexGame(DuploHexGame target) {
        super(target);
        board[0] = target.board[0];
        board[1] = target.board[1];
        board[2] = target.board[2];
        board[3] = target.board[3];
        isRingMove = target.isRingMove;
        isDotMove = target.isDotMove;

        if(topology.cellCount() > 64) 
            throw new UnsupportedOperationException("Board size is too big for integer bitboards. Sorry.");
    }

    
    @Override
    public List<ActionInstance> generateActions() {
        // An already built list is returned as is; nullMove clears it to force a rebuild.
        if(!actions.isEmpty())
            return actions;
        
        long allRings = board[0] | board[1];
        long allDots = board[2] | board[3];
        long occupied = allRings | allDots;
        long empty = ~occupied;
        // Stuck cells hold both a ring and a dot; pieces there cannot move.
        long stuck = allRings & allDots;
        long noRing = ~allRings;
        long noDot = ~allDots;
        if(isRingMove) {
            int layer = PLAYER_OFFSET[mover];
            generateDrops(empty, layer);
            // A ring steps only onto a neighbour holding a dot but no ring, and never leaves a
            // cell it shares with a dot.
            generateMoves(board[layer] & ~stuck, noRing & allDots, layer);
        }
        
        if(isDotMove) {
            int layer = DOT_OFFSET | PLAYER_OFFSET[mover];
            generateDrops(empty, layer);
            // Dots mirror this: they step onto a neighbour holding a ring but no dot.
            generateMoves(board[layer] & ~stuck, noDot & allRings, layer);
        }
        
        /**
         * If nothing else is legal, allow drops onto any cell free in that layer.
         */
        if(actions.isEmpty()) {
            // The fallback allows drops onto any cell lacking that piece type, even one already
            // holding the other type.
            if(isRingMove) {
                int layer = PLAYER_OFFSET[mover];
                generateDrops(noRing, layer);
            }
            if(isDotMove) {
                int layer = DOT_OFFSET | PLAYER_OFFSET[mover];
                generateDrops(noDot, layer);
            }
        }
        
        return actions;
    }

    private void generateDrops(long legalDrops, int layer) {
        // Each action's relative hash is the piece hash for the layer and cell XORed with both
        // phashes entries.
        long mhash = phashes[1] ^ phashes[2];
        for(int cell = 0; cell < topology.cellCount(); ++cell) {
            if (((1L << cell) & legalDrops) != 0) {
                long relhash = hashes[layer][cell] ^ mhash;
                actions.add(new DuploAdd(relhash, cell, layer));
            }
        }
    }

    private void generateMoves(long movable, long validDestinations, int layer) {
        long mhash = phashes[1] ^ phashes[2];
        
        for(int cell = 0; cell < topology.cellCount(); ++cell) {
            
            // skip cells without a movable piece
            long cflag = 1L << cell;
            if((cflag & movable) == 0) continue;
            
            for(int ncell : topology.neighbours()[cell]) {
                long nflag = 1L << ncell;
                
                // only move to valid destinations
                if((nflag & validDestinations) != 0) {
                    // The hash XORs the layer's key at both source and destination, matching the
                    // bit that applyAction clears and the one it sets.
                    long relhash = hashes[layer][cell] ^ hashes[layer][ncell] ^ mhash;
                    ActionInstance ai = new DuploMove(relhash, cell, ncell, layer);
                    actions.add(ai);
                }
            }
        }
    }

    @Override
    public void applyAction(ActionInstance ai) {
        boolean isRing = false;
        int layer;
        
        // place the piece into its board layer
        if(ai instanceof DuploAdd) {
            int cell = ((DuploAdd)ai).cell();
            layer = ((DuploAdd)ai).layer;
            // Drops are generated only where the layer's bit is clear, so setting it never
            // overwrites a piece.
            board[layer] |= 1L << cell;
            
        }
        else {
            int from = ((DuploMove) ai).getFrom();
            int to = ((DuploMove) ai).getTo();
            layer = ((DuploMove) ai).getLayer();
            board[layer] |= 1L << to;
            board[layer] &= ~(1L << from);
        }
        isRing = layer < 2;

        // Wins are tested only once histCount exceeds twice the shorter side minus 2, e.g. above 8
        // on a 5 by 5 board, and only in the layer just played.
        if(histCount > Math.min(topology.dimensions()[0], topology.dimensions()[1]) * 2 - 2 && checkWin( layer )) {
            winner = mover;
        }
        
        // On an odd histCount the same mover continues with only the type not yet played; on an
        // even one both types reopen and mover flips between 1 and 2 via XOR with 3.
        if((histCount & 1) == 1) {
            isDotMove = isRing;
            isRingMove = !isRing;
        } else {
            isDotMove = true;
            isRingMove = true;
            mover ^= 3;
        }
        
    }

    @Override
    public DuploHexGame deepCopy() {
        return new DuploHexGame(this);
    }

    @Override
    public void initHashes() {
        initHashes(2*numPlayers + 1, topology.cellCount(), numPlayers + 1);
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        
        int numCells = topology.cellCount();
        
        // The mover's still-available piece types are shown on their reserve cells.
        if(isDotMove)
            results.add(new DrawableItem( DuploAdd.cellForLayer(topology, PLAYER_OFFSET[mover] | DOT_OFFSET), DotSkin.key(mover, false) ));
        if(isRingMove)
            results.add(new DrawableItem( DuploAdd.cellForLayer(topology, PLAYER_OFFSET[mover]), RingSkin.key(mover, false) ));
        
        // This finds the first layer whose edges connect; if winner is set but none does, winLayer
        // ends at 4 and no piece is highlighted.
        int winLayer = -1;
        if(winner > 0) {
            for(winLayer = 0; winLayer < board.length; ++winLayer) {
                if(checkWin(winLayer)) {
                    break;
                }
            }
        }
        
        for(int cell = 0; cell < numCells; ++cell) {
            long flag = 1L << cell;
            for(int layer = 0; layer < 4; ++layer) {
                // Even layers belong to player 1 and odd ones to player 2, since PLAYER_OFFSET[1]
                // is 0.
                int player = ((layer&1)== PLAYER_OFFSET[1]) ? 1:2;
                
                boolean isDot = layer >= 2;                
                // With no winner every piece is drawn normally; after a win only the winning layer
                // is, and the rest use the faded "x" image.
                boolean highlight = (winner == 0) | (layer == winLayer);
                
                if(isDot) {
                    if((flag & board[layer]) != 0) {
                        results.add(new DrawableItem(cell, DotSkin.key(player, !highlight)));
                    }
                } else {
                    if((flag & board[layer]) != 0) {
                        results.add(new DrawableItem(cell, RingSkin.key(player, !highlight) ));
                    }
                }
                
            }
        }
        int cols = topology.dimensions()[0];
        int rows = topology.dimensions()[1];
        
        // This whole block computes the four edges for display.
        long temp = 0;
        // This marks the last cell of every row, e.g. bits 2, 5 and 8 on a 3 by 3 board; shifting
        // left by one and adding bit 0 gives the row starts 0, 3 and 6, plus bit 9 past the board.
        for(int k = cols - 1; k < cols*rows; k+=cols) {
            temp |= 1L << k;
        }
        long RIGHT = temp;
        long LEFT = temp<<1 | 1;
        // Player 1's edges are the top and bottom rows and player 2's the left and right columns,
        // the same edges checkWin uses.
        long wstart = (1L << cols) - 1;
        long wend = wstart << (cols*(rows-1));
        long bstart = LEFT;
        long bend = RIGHT;
        
        // In Java, 1L << 64 equals 1L, so a full 64-cell board takes all ones instead of the
        // shifted mask.
        long LEGAL = topology.cellCount() < 64 ? (1L << topology.cellCount()) - 1 : -1L;
        long NOT_L = (~LEFT) & LEGAL;
        long NOT_R = (~RIGHT) & LEGAL;
        
        for(int cell = 0; cell < numCells; ++cell) {
            long flag = 1L << cell;
            if((flag & wstart) != 0) {
                results.add(new DrawableItem(cell, XSkin.class.getSimpleName() + "#1p" ));
            }
            if((flag & wend) != 0) {
                results.add(new DrawableItem(cell, XSkin.class.getSimpleName() + "#1p" ));
            }
            if((flag & bstart) != 0) {
                results.add(new DrawableItem(cell, XSkin.class.getSimpleName() + "#2p" ));
            }
            if((flag & bend) != 0) {
                results.add(new DrawableItem(cell, XSkin.class.getSimpleName() + "#2p" ));
            }
            if((flag & NOT_L) != 0) {
                results.add(new DrawableItem(cell, XSkin.class.getSimpleName() + "#1p" ));
            }
            if((flag & NOT_R) != 0) {
                results.add(new DrawableItem(cell, XSkin.class.getSimpleName() + "#2p" ));
            }
        }
        
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Every set bit in the four layers counts for its owner; index 0 is never incremented.
        int[] count = new int[numPlayers + 1];
        
        int numCells = topology.cellCount();
        for(int cell = 0; cell < numCells; ++cell) { 
            long flag = 1L << cell;
            for(int layer = 0; layer < 4; ++layer) {
                if((flag & board[layer]) == 0) continue;
                int player = ((layer&1)== PLAYER_OFFSET[1]) ? 1:2;
                count[player]++;
            }
        }
        return count;
    }
    /**
     * Maps player number to layer offset, player 1 to 0 and player 2 to 1; index 0 is unused.
     */
    private static final int[] PLAYER_OFFSET;
    static {
        PLAYER_OFFSET = new int[3];
        PLAYER_OFFSET[2] = 1;
    }

    
    /**
     * Flood-fills the given layer from its owner's start edge, returning true once a reached cell
     * lies on the opposite edge and false once a pass adds no cell.
     */
    private boolean checkWin(int winIndex) {
        int cols = topology.dimensions()[0];
        int rows = topology.dimensions()[1];
        
        
        int player = ((winIndex&1)== PLAYER_OFFSET[1]) ? 1:2;
        
        long temp = 0;
        for(int k = cols - 1; k < cols*rows; k+=cols) {
            temp |= 1L << k;
        }
        
        long LEGAL = topology.cellCount() < 64 ? (1L << topology.cellCount()) - 1 : -1L;
        long RIGHT = temp;
        long LEFT = temp<<1 | 1;
        // These masks stop shifts wrapping across row ends: a step landing in column 0 or the last
        // column from the far end of the neighbouring row is dropped.
        long NOT_L = (~LEFT) & LEGAL;
        long NOT_R = (~RIGHT) & LEGAL;

        long start, end;
        if(player == 1) {
            start = (1L << cols) - 1;
            end  = start << (cols*(rows-1));
        } else {
            start = LEFT;
            end = RIGHT;
        }
        long winLayer = board[winIndex];
        long connected = winLayer & start;
        boolean changed = true;
        // With player 2 holding bits 0, 1 and 2 of a 3 by 3 layer, pass one reaches bit 1 and pass
        // two reaches bit 2 on the right column, so the method returns true; an empty start set
        // adds nothing and returns false on the second iteration.
        do {
            if(!changed) return false;
            
            long next = connected;
            // The six shifts give the hex neighbours: one cell sideways, one row, and one row
            // minus one cell, each way, and each later shift also spreads from cells added earlier
            // in the same pass.
            next |=(next<<1 & winLayer& NOT_L);
            next |=(next<<cols&winLayer);
            next |=(next<<(cols-1)&winLayer&NOT_R);
            
            next |=(next>>>1 & winLayer&NOT_R);
            next |=(next>>>cols&winLayer);
            next |=(next>>>(cols-1)&winLayer&NOT_L);
            
            changed = next != connected;
            connected = next;
        } while ((connected&end) == 0);

        return true;
    }

    @Override
    public List<Skin> skins() {
        // Adds the ring, dot and X marker skins whose keys drawables uses.
        List<Skin> skins = super.skins();
        skins.add(new RingSkin());
        skins.add(new DotSkin());
        skins.add(new XSkin());
        return skins;
    }



    @Override
    public void nullMove() {
        // A pass mirrors applyAction's turn logic but toggles both flags unless both are allowed,
        // then clears the cached actions.
        if ((histCount & 1) == 1) {
            boolean both = isDotMove && isRingMove;
            isDotMove = both || !isDotMove;
            isRingMove = both || !isRingMove;
        } else {
            isDotMove = true;
            isRingMove = true;
            mover ^= 3;
        }
        
        // histCount is advanced here, and clearing actions and actionHashes makes the next
        // generateActions call rebuild them.
        histCount++;
        actions.clear();
        actionHashes = null;
    }

}
