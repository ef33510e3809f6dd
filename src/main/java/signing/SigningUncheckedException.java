/*
 * Runtime exception that stores its cause in its own field instead of passing it to super, and
 * returns it from getCause.
 */
package signing;

public class SigningUncheckedException extends RuntimeException
{
    private Throwable cause;

    public SigningUncheckedException(String message, Throwable cause)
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
