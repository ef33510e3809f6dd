/*
 * Concrete checked exception that passes its message and cause to SigningException.
 */
package signing;

public class SigningFailedException extends SigningException
{

    public SigningFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
