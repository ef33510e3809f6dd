/*
 * Abstract checked exception that keeps its cause in its own field and returns it from getCause.
 */
package signing;

public abstract class SigningException extends Exception
{
    private Throwable cause;

    public SigningException(String message, Throwable cause)
    {
        super(message);
        this.cause = cause;
    }

    @Override
    public Throwable getCause()
    {
        return cause;
    }
}
