package lorderix;

/**
 * Something whose state changes during a game, so a game copy must copy it rather than share it.
 */
public interface Stateful
{
    /**
     * @return an independent copy of this object and its state.
     */
    Stateful deepCopy();
}
