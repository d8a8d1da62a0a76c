/*
 * Action that puts piece pidx of an owner onto a given cell. Its notation and display origin are
 * read from the game, and applyMe changes the game's shared state. That state is the piece
 * locations, the hash, the add counter and the turn.
 */
package game.panades.cornerbase.actions;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

import game.panades.cornerbase.CornerbaseGame;

public class AddPiece extends Add implements CornerbaseAction
{
    final int      owner;

    final int      pidx;

    public AddPiece(final int owner, final int pidx, final int cell)
    {
        super(cell);
        this.pidx = pidx;
        this.owner = owner;
    }

    @Override
    public String notation(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // The notation is the full piece name followed by the cell description, with no parent
        // decoration.
        return game.pieceMapping[this.pidx].name() + game.topology().cellToDescription(this.cell());
    }

    @Override
    public int fromCell(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        return game.offboardDisplayCell(this.pidx);
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
        // XOR out the key for the piece's old location, store the new location, then XOR in its
        // key. The first XOR must read the location before it is overwritten.
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        game.pieceLocations[this.owner][this.pidx] = this.cell();
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        game.numAdds++;
        // Every add also XORs phashes[0] into the hash, so two adds cancel each other's
        // contribution.
        game.hash ^= game.phashes[0];
        // Captures run before checkWin, so the win check sees the board after removals. The turn
        // advances last, with the piece index as cause.
        game.killSurroundedEnemies();
        game.checkWin();
        game.advanceTurn(rootCause());
    }

    @Override
    public int pieceIndex()
    {
        return this.pidx;
    }

    @Override
    public String decoratedNotation(final CornerbaseGame game, final String notation)
    {
        return notation;
    }

    @Override
    public int rootCause()
    {
        return this.pidx;
    }
}
