package lorderix.world.piece;

import aiai.core.MglCompliant;
import aiai.core.domain.game.Game;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawable;
import aiai.core.world.piece.PieceSkin;

import lorderix.world.board.Board;

/**
 * A piece of an MGL game: its owner, its cell (-1 when off the board), its uid on the board, its
 * properties, hash and skin.
 */
public interface Piece extends MglCompliant, Drawable
{
    String name();

    int owner();

    /**
     * setBoardProperties needs the owner, so set the owner first.
     */
    void setOwner(int who);

    int cell();

    void setCell(Board board, int newCell);

    ImageSet imageSet();

    void setImageSet(ImageSet imgSet);

    /**
     * @return the index of the piece in the board's piece list (0 or less: none yet).
     */
    int uid();

    /**
     * Board code sets this, giving the piece's index in the board's piece list.
     */
    void setUid(int newUid);

    /**
     * Lets the piece read what it needs of the game (directions, zones) once its owner is known.
     */
    void setBoardProperties(Game game);

    String abbreviation();

    Object getProperty(String key);

    void setProperty(String key, Object value);

    /**
     * hashInCell and hashWithOwner give this value for another cell or owner without changing the
     * piece.
     */
    long hash();

    /**
     * @return the hash the piece would have in the given cell.
     */
    long hashInCell(int testCell);

    /**
     * @return the hash the piece would have with the given owner.
     */
    long hashWithOwner(int testOwner);

    PieceSkin skin();
}
