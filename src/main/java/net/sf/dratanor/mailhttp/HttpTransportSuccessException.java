package net.sf.dratanor.mailhttp;

import javax.mail.MessagingException;

/**
 * An exception thrown because a message was delivered successfully.
 */
public class HttpTransportSuccessException extends MessagingException {
    private static final long serialVersionUID = -6340629809552803552L;

    /**
     * @param message the message
     * @param exception the exception
     */
    public HttpTransportSuccessException(String message, Exception exception) {
        super(message, exception);
    }

    /**
     * @param message the message
     */
    public HttpTransportSuccessException(String message) {
        // Extends MessagingException so sendMessage can pass the delivered message's Location out
        // through its declared throws clause.
        super(message);
    }

    /**
     * Constructor
     */
    public HttpTransportSuccessException() {
        super();
    }
}
