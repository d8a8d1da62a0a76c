package lorderix.ops;

/**
 * Raised when an op or its MGL definition cannot be worked with.
 */
public class OpException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so ops can throw it from act without declaring it.
     */
    public OpException(String message)
    {
        super(message);
    }
}
