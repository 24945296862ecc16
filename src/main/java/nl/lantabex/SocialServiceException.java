/*
 * Checked exception that signals that a social service is unavailable, with optional message and
 * cause through the four standard constructors.
 */
package nl.lantabex;

public class SocialServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public SocialServiceException() {
        super();
    }

    public SocialServiceException(String detailMessage) {
        super(detailMessage);
    }

    public SocialServiceException(Throwable throwable) {
        super(throwable);
    }

    public SocialServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
